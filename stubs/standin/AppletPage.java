/*
 * Stand-in for the browser, its Java plug-in and the supervisor's page script, none of which can be
 * had on Java 17. It loads CallMonitor with the <param>s from a properties file, calls init(),
 * hands it a window that prints each call it gets, then turns each typed line such as
 * "startMonitor 3 12 4 1001" into a call of the applet's public method of that name. "quit" (or
 * the end of input) calls destroy() and exits.
 */
package standin;

import com.amivoice.callmonitor.CallMonitor;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.invoke.MethodType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Arrays;
import java.util.Properties;

import netscape.javascript.JSObject;

@SuppressWarnings("removal")
public class AppletPage {
    public static void main(String[] args) throws Exception {
        Properties parameters = new Properties();
        try (Reader in = new FileReader(args[0])) {
            parameters.load(in);
        }
        // Applet's constructor throws HeadlessException otherwise; no display is needed.
        System.setProperty("java.awt.headless", "false");
        CallMonitor applet = new CallMonitor();
        applet.setStub(new Stub(parameters));
        applet.init();
        applet.setWindow(new Window());

        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = input.readLine()) != null && !line.trim().equals("quit"); ) {
            if (!line.isBlank()) {
                call(applet, line.trim().split("\\s+"));
            }
        }
        applet.destroy();
        System.exit(0);
    }

    /** Calls the public method words[0] with the other words converted to its parameter types. */
    static void call(Object applet, String[] words) throws ReflectiveOperationException {
        for (Method method : applet.getClass().getMethods()) {
            if (method.getName().equals(words[0]) && method.getParameterCount() == words.length - 1) {
                Object[] values = new Object[words.length - 1];
                try {
                    for (int i = 0; i < values.length; i++) {
                        Class<?> type = MethodType.methodType(method.getParameterTypes()[i]).wrap().returnType();
                        values[i] = type.getMethod("valueOf", String.class).invoke(null, words[i + 1]);
                    }
                    method.invoke(applet, values);
                } catch (InvocationTargetException e) {
                    System.out.println("page: " + String.join(" ", words) + " failed: " + e.getCause());
                }
                return;
            }
        }
        System.out.println("page: the applet has no method " + words[0] + " with " + (words.length - 1) + " parameters");
    }

    /** The plug-in's side of the applet: its parameters. */
    public static class Stub implements AppletStub {
        private final Properties parameters;

        public Stub(Properties parameters) {
            this.parameters = parameters;
        }

        public String getParameter(String name) {
            return parameters.getProperty(name);
        }

        /**
         * Always true here, whereas a browser plug-in's stub reports active only between the
         * applet's start and stop.
         */
        public boolean isActive() {
            return true;
        }

        public URL getDocumentBase() {
            // null here, where a browser plug-in gives the page's URL.
            return null;
        }

        public URL getCodeBase() {
            return null;
        }

        public AppletContext getAppletContext() {
            // No AppletContext here, so the applet can't show documents or reach other applets
            // through it as it can in a browser.
            return null;
        }

        public void appletResize(int width, int height) {
        }
    }

    /** The page's window: prints each call the applet makes on it. */
    public static class Window extends JSObject {
        /**
         * Prints and returns null, where the browser's JSObject invokes the page's JavaScript
         * function of that name.
         */
        public Object call(String methodName, Object... args) {
            String list = Arrays.toString(args);
            System.out.println("window: " + methodName + "(" + list.substring(1, list.length() - 1) + ")");
            return null;
        }

        public Object eval(String s) {
            System.out.println("window: eval " + s);
            return null;
        }

        public Object getMember(String name) {
            System.out.println("window: get " + name);
            return null;
        }

        public void setMember(String name, Object value) {
            System.out.println("window: set " + name + " = " + value);
        }

        public void removeMember(String name) {
            System.out.println("window: remove " + name);
        }

        public Object getSlot(int index) {
            System.out.println("window: get [" + index + "]");
            return null;
        }

        public void setSlot(int index, Object value) {
            System.out.println("window: set [" + index + "] = " + value);
        }
    }
}

/*
 * Runs in the supervisor's page: init copies the page's parameters into a Configuration and starts
 * the SIP agent with it. The page's script then opens and ends monitoring through startMonitor and
 * stopMonitor and shapes playback with setVolume and setPan, all forwarded to the agent. setWindow
 * writes into the same Configuration object the agent was handed, so it takes effect even though
 * it comes after init; destroy stops the agent.
 */
package com.amivoice.callmonitor;

import com.belrorel.qlogger.monitor.sip.SipUAC;

import java.applet.Applet;

import netscape.javascript.JSObject;

/**
 * The applet a supervisor's page embeds. init reads the parameters into a Configuration and starts
 * the SIP agent; the page's script then calls the public methods below.
 */
@SuppressWarnings("removal")
public class CallMonitor extends Applet {
    private final Configuration configuration = new Configuration();
    private final SipUAC sipUAC = new SipUAC();

    @Override
    public void init() {
        configuration.sipIP = getParameter("sipIP");
        // A missing parameter gives null, and Integer.parseInt(null) throws NumberFormatException,
        // so init stops before the agent starts.
        configuration.sipPort = Integer.parseInt(getParameter("sipPort"));
        configuration.sipStackName = getParameter("sipStackName");
        configuration.systemName = getParameter("systemName");
        configuration.sipTransport = getParameter("sipTransport");
        configuration.rtpPort = Integer.parseInt(getParameter("rtpPort"));
        configuration.rtpRxBuffer = Integer.parseInt(getParameter("rtpRxBuffer"));
        // Anything but "true" in any case, or no parameter at all, gives false.
        configuration.drawMeter = Boolean.parseBoolean(getParameter("drawMeter"));

        // "3=127.0.0.1:5070,7=127.0.0.1:5071": system id = main SIP server's ip:port
        for (String entry : getParameter("sipConfiguration").split(",")) {
            String[] system = entry.trim().split("[=:]");
            configuration.sipConfiguration.put(Integer.parseInt(system[0]),
                    new SipConfiguration(system[1], Integer.parseInt(system[2])));
        }

        try {
            // A failed start is only printed, and init still returns normally.
            sipUAC.Start(configuration);
            System.out.println("callmonitor: SIP agent listening on " + configuration.sipIP + ":" + configuration.sipPort);
        } catch (Exception e) {
            System.out.println("callmonitor: SIP agent failed to start: " + e.getMessage());
            e.printStackTrace(System.out);
        }
    }

    @Override
    public void destroy() {
        try {
            sipUAC.Stop();
        } catch (Exception e) {
            System.out.println("callmonitor: SIP agent failed to stop: " + e.getMessage());
            e.printStackTrace(System.out);
        }
    }

    public void startMonitor(int systemid, int device, int channel, long callid) {
        sipUAC.sendInvite(null, systemid, device, channel, callid);
    }

    public void stopMonitor(int systemid, int device, int channel, long callid) {
        sipUAC.sendBye(null, systemid, device, channel, callid);
    }

    /** Gain in dB of what is played. */
    public void setVolume(float volume) {
        sipUAC.rtpReceiver.setRtpVol(volume);
    }

    /** Pan of what is played, from -1 (left) to 1 (right). */
    public void setPan(float pan) {
        sipUAC.rtpReceiver.setRtpPan(pan);
    }

    /** The page hands in its window, which receives drawMeter(level) calls. */
    public void setWindow(JSObject window) {
        configuration.jsObj = window;
    }
}

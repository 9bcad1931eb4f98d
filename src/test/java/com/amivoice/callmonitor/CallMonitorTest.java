package com.amivoice.callmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.AppletPage;
import standin.RecordingServer;

/**
 * Drives CallMonitor as the page does (parameters, init, setWindow, then its public methods) with
 * the recording system stand-in as the far end and stubs/asound.conf as the sound device.
 */
@SuppressWarnings("removal")
public class CallMonitorTest {
    private static final File PLAYED = new File("target/played.raw");
    /** Bytes of PCM played per chunk: rtpRxBuffer 1600 bytes of A-law, 100 ms. */
    private static final int CHUNK = 3200;
    /**
     * Shared by all tests with the one recorder and only ever appended to, so offsets into it stay
     * valid.
     */
    private static final ByteArrayOutputStream recorderLog = new ByteArrayOutputStream();
    private static RecordingServer recorder;

    private final List<Object> meter = Collections.synchronizedList(new ArrayList<Object>());
    private CallMonitor monitor;
    private int recorderMark;

    @BeforeClass
    public static void startRecordingSystem() throws Exception {
        // Applet's constructor throws HeadlessException in headless mode, so this must be set
        // before any CallMonitor is made.
        System.setProperty("java.awt.headless", "false");
        // A 1 kHz tone at half scale, mono 16 kHz: the stand-in converts it to 8 kHz 2-channel A-law.
        byte[] tone = new byte[2 * 16000];
        for (int i = 0; i < tone.length / 2; i++) {
            // 16 samples per cycle at amplitude 16384, half of full scale, which is drawMeter's
            // level 50.
            short sample = (short) (16384 * Math.sin(2 * Math.PI * 1000 * i / 16000));
            // Low byte first, matching bigEndian false in the format below; 16000 samples make one
            // second.
            tone[2 * i] = (byte) sample;
            tone[2 * i + 1] = (byte) (sample >> 8);
        }
        File wav = File.createTempFile("tone", ".wav");
        wav.deleteOnExit();
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(tone),
                new AudioFormat(16000, 16, 1, true, false), tone.length / 2), AudioFileFormat.Type.WAVE, wav);
        // Both playable channels use the same file; any other channel, such as 3-12-9, is refused.
        recorder = new RecordingServer("127.0.0.2", 5170, Map.of("3-12-4", wav, "3-12-5", wav), new PrintStream(recorderLog, true));
    }

    @AfterClass
    public static void stopRecordingSystem() {
        recorder.stop();
    }

    /**
     * Follows the page's order: parameters, init, then setWindow. The log mark and the deleted
     * PLAYED file keep earlier tests' log lines and audio out of this test's checks.
     */
    private void start(int sipPort, int rtpPort) {
        Properties parameters = new Properties();
        parameters.setProperty("sipIP", "127.0.0.1");
        parameters.setProperty("sipPort", Integer.toString(sipPort));
        parameters.setProperty("sipStackName", "CallMonitorTest");
        parameters.setProperty("systemName", "Supervisor");
        parameters.setProperty("sipTransport", "udp");
        parameters.setProperty("rtpPort", Integer.toString(rtpPort));
        parameters.setProperty("rtpRxBuffer", "1600");
        parameters.setProperty("drawMeter", "true");
        // Nothing listens for system 7; the space after the comma relies on init trimming each
        // entry.
        parameters.setProperty("sipConfiguration", "3=127.0.0.2:5170, 7=127.0.0.2:5171");
        recorderMark = recorderLog.size();
        PLAYED.delete();
        monitor = new CallMonitor();
        monitor.setStub(new AppletPage.Stub(parameters));
        monitor.init();
        monitor.setWindow(new AppletPage.Window() {
            @Override
            public Object call(String methodName, Object... args) {
                // Records a drawMeter level as its Integer and any other call by its name, so the
                // casts in monitorPlaysTheChannelAndMetersIt fail on a stray call.
                meter.add(methodName.equals("drawMeter") ? args[0] : methodName);
                return null;
            }
        });
    }

    @After
    public void shutDown() {
        if (monitor != null) {
            monitor.stopMonitor(3, 12, 5, 0);
            monitor.stopMonitor(3, 12, 4, 0);
            monitor.destroy();
        }
        // Clears the interrupt that refusedAndUnknownChannelsPlayNothing expects, so the next
        // test's sleeps don't throw.
        Thread.interrupted();
    }

    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(50)) {
            if (System.currentTimeMillis() > end) {
                fail("waited in vain for " + what);
            }
        }
    }

    /** What the recording system has logged since this test's monitor started. */
    private String recorderSaid() {
        return recorderLog.toString().substring(recorderMark);
    }

    private void awaitRecorder(String line) throws InterruptedException {
        await(line, () -> recorderSaid().contains(line));
    }

    /** The peak of each side of the last chunk played. */
    private static int[] peaks() {
        try (RandomAccessFile played = new RandomAccessFile(PLAYED, "r")) {
            byte[] chunk = new byte[CHUNK];
            // Reads the last CHUNK bytes; a shorter file makes seek throw, so callers wait for
            // audio first.
            played.seek(played.length() - chunk.length);
            played.readFully(chunk);
            int[] peaks = new int[2];
            for (int i = 0; i < chunk.length; i += 2) {
                // Little-endian 16-bit stereo: the sample index i / 2 alternates left and right,
                // so bytes 0-1 count for left, 2-3 for right and 4-5 for left again.
                peaks[i / 2 % 2] = Math.max(peaks[i / 2 % 2], Math.abs((short) ((chunk[i] & 0xFF) | (chunk[i + 1] << 8))));
            }
            return peaks;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void awaitPlaying() throws InterruptedException {
        long from = PLAYED.length();
        // Waiting for two chunks past the start means at least one whole chunk was played after
        // this call began.
        await("audio played", () -> PLAYED.length() >= from + 2 * CHUNK);
    }

    private static boolean free(int port) {
        try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", port))) {
            return true;
        } catch (SocketException e) {
            return false;
        }
    }

    @Test
    public void initStartsTheSipAgentAndDestroyFreesItsPort() throws InterruptedException {
        start(5160, 41000);
        assertFalse(free(5160));
        // The stack's receive thread, which stop needs, starts on its own.
        Thread.sleep(500);
        monitor.destroy();
        monitor = null;
        assertTrue(free(5160));
    }

    @Test
    public void monitorPlaysTheChannelAndMetersIt() throws Exception {
        start(5161, 41010);
        monitor.startMonitor(3, 12, 4, 2001);
        awaitRecorder("INVITE for 3-12-4 answered 200");
        awaitPlaying();
        int[] peaks = peaks();
        // Both sides of the half-scale tone must peak above 12000, which allows for A-law steps
        // and resampling.
        assertTrue("played level " + peaks[0], peaks[0] > 12000 && peaks[1] > 12000);
        await("meter levels", () -> meter.size() > 2);
        for (Object level : meter.toArray()) {
            // Half scale is level 50; the range allows for A-law steps and for where the samples
            // fall on the wave.
            assertTrue("meter level " + level, (Integer) level > 40 && (Integer) level <= 55);
        }
    }

    @Test
    public void volumeAndPanChangeWhatIsPlayed() throws Exception {
        start(5162, 41020);
        monitor.startMonitor(3, 12, 4, 2002);
        awaitPlaying();
        int full = peaks()[0];
        // -20 dB is a factor of 10^(-20/20) = 0.1 in amplitude, hence full / 10 with a tolerance
        // of full / 50.
        monitor.setVolume(-20);
        // First a chunk that shows the change, then two more, so that peaks reads a chunk played
        // wholly at the new gain.
        await("a quieter chunk", () -> peaks()[0] < full / 2);
        awaitPlaying();
        int[] quiet = peaks();
        assertEquals(full / 10.0, quiet[0], full / 50.0);
        assertEquals(quiet[0], quiet[1]);
        monitor.setPan(-1);
        // Full left must silence the right side while the left side stays at the quiet level.
        await("a chunk panned left", () -> peaks()[1] == 0);
        awaitPlaying();
        int[] left = peaks();
        assertEquals(quiet[0], left[0], full / 50.0);
        assertEquals(0, left[1]);
    }

    @Test(timeout = 30000)
    public void stopEndsEachCallAndFreesTheRtpPorts() throws Exception {
        start(5163, 41030);
        monitor.startMonitor(3, 12, 4, 2003);
        awaitPlaying();
        // A second call finds the RTP port taken: it stands without a receiver of its own.
        monitor.startMonitor(3, 12, 5, 2013);
        awaitRecorder("INVITE for 3-12-5 answered 200");
        monitor.stopMonitor(3, 12, 4, 2003);
        awaitRecorder("stream of 3-12-4 stopped");
        monitor.stopMonitor(3, 12, 5, 2013);
        awaitRecorder("stream of 3-12-5 stopped");
        // 41031 is the RTCP port, rtpPort + 1.
        assertTrue(free(41030) && free(41031));
        long played = PLAYED.length();
        Thread.sleep(300);
        // Nothing more is played 300 ms after both calls end.
        assertEquals(played, PLAYED.length());
    }

    @Test
    public void remoteHangUpIsAnswered() throws Exception {
        start(5164, 41040);
        monitor.startMonitor(3, 12, 4, 2004);
        // The recorder logs an ACK once the monitor has answered its 200, so the dialog exists
        // before hangUp.
        awaitRecorder("ACK for ");
        recorder.hangUp();
        // Logged when the monitor answers the recorder's BYE with 200.
        awaitRecorder("200 for BYE");
        // A far-end BYE must free the receiver's RTP and RTCP ports too.
        await("RTP ports freed", () -> free(41040) && free(41041));
        monitor.stopMonitor(3, 12, 4, 2004);
    }

    @Test
    public void refusedAndUnknownChannelsPlayNothing() throws Exception {
        start(5165, 41050);
        long played = PLAYED.length();
        // Channel 9 is not in the recorder's map, so it is refused with 404.
        monitor.startMonitor(3, 12, 9, 2005);
        try {
            // The refusal must interrupt this thread, which ran init and so started the agent;
            // shutDown clears the flag.
            Thread.sleep(5000);
            fail("the thread that started the agent was not interrupted");
        } catch (InterruptedException expected) {
        }
        awaitRecorder("INVITE for 3-12-9 answered 404");
        String said = recorderSaid();
        // System 5 is not in sipConfiguration: no INVITE goes out.
        monitor.startMonitor(5, 12, 4, 2007);
        Thread.sleep(300);
        assertEquals(said, recorderSaid());
        assertEquals(played, PLAYED.length());
        // The window got no call of any kind.
        assertTrue(meter.isEmpty());
    }
}

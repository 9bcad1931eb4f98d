/*
 * Stand-in for the jlibrtp library (no copy is served by Maven Central): a small working RTP
 * receiver. A thread reads each packet from the RTP socket, strips the RTP header (fixed part,
 * CSRC list, extension, padding) and hands the payload on at once. RTCP is not spoken: the RTCP
 * socket is only held and closed.
 */
package jlibrtp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.Arrays;

public class RTPSession {
    private final DatagramSocket rtpSocket;
    private final DatagramSocket rtcpSocket;
    private final Participant participant = new Participant();
    private volatile boolean naiveReception = false;
    private RTPAppIntf app;
    private Thread receiver;

    public RTPSession(DatagramSocket rtpSocket, DatagramSocket rtcpSocket) {
        this.rtpSocket = rtpSocket;
        this.rtcpSocket = rtcpSocket;
    }

    /**
     * With true, packets from any sender are accepted. With false only known participants are,
     * and since this replacement learns none (no RTCP), nothing is handed on.
     */
    public void naivePktReception(boolean doAccept) {
        naiveReception = doAccept;
    }

    /** Registers the application and starts receiving; the RTCP and debug callbacks are not used. */
    public int RTPSessionRegister(RTPAppIntf rtpApp, Object rtcpApp, Object debugApp) {
        app = rtpApp;
        receiver = new Thread(this::receive, "RTP receiver " + rtpSocket.getLocalPort());
        receiver.setDaemon(true);
        receiver.start();
        return 0;
    }

    public void endSession() {
        rtpSocket.close();
        rtcpSocket.close();
        if (receiver != null && receiver != Thread.currentThread()) {
            try {
                receiver.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void receive() {
        DatagramPacket packet = new DatagramPacket(new byte[65536], 65536);
        while (!rtpSocket.isClosed()) {
            try {
                rtpSocket.receive(packet);
            } catch (IOException e) {
                return;
            }
            byte[] payload = payload(packet.getData(), packet.getLength());
            if (payload != null && naiveReception) {
                app.receiveData(new DataFrame(payload), participant);
            }
        }
    }

    /** The payload of one RTP packet, or null when it is not RTP version 2 or is cut short. */
    static byte[] payload(byte[] b, int length) {
        if (length < 12 || (b[0] & 0xC0) != 0x80) {
            return null;
        }
        int start = 12 + 4 * (b[0] & 0x0F);
        if ((b[0] & 0x10) != 0) {
            start += start + 4 <= length ? 4 + 4 * (((b[start + 2] & 0xFF) << 8) | (b[start + 3] & 0xFF)) : length;
        }
        int end = (b[0] & 0x20) != 0 ? length - (b[length - 1] & 0xFF) : length;
        return start <= end ? Arrays.copyOfRange(b, start, end) : null;
    }
}

/*
 * Stand-in for the recording system's main SIP server, which can't be had here. It answers an
 * INVITE for a channel it was given ("systemid-device-channel=file.wav") with 100 Trying, then 200
 * OK, and streams that WAV to the offer's RTP address as PCMA (8 kHz, 2 channels, 20 ms a packet),
 * looping until the call ends; other channels get 404, and an INVITE with a To tag (a dialog it
 * doesn't know) gets 481. A BYE is answered 200 and stops the stream; the line
 * "bye" on standard input sends BYE on each open call. It prints one line per event.
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

import javax.sdp.MediaDescription;
import javax.sdp.SdpFactory;
import javax.sdp.SessionDescription;
import javax.sip.Dialog;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipFactory;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.header.CallIdHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ToHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

public class RecordingServer implements SipListener {
    private final String ip;
    private final int port;
    private final Map<String, File> channels;
    private final PrintStream log;
    private final SipStack stack;
    private final SipProvider provider;
    private final MessageFactory messageFactory;
    private final HeaderFactory headerFactory;
    private final AddressFactory addressFactory;
    /** Open calls by Call-ID. */
    private final Map<String, Call> calls = new Hashtable<String, Call>();

    /** Its own javax.sip.IP_ADDRESS keeps its stack apart from the monitor's in one JVM. */
    public RecordingServer(String ip, int port, Map<String, File> channels, PrintStream log) throws Exception {
        this.ip = ip;
        this.port = port;
        this.channels = channels;
        this.log = log;
        Properties properties = new Properties();
        properties.setProperty("javax.sip.STACK_NAME", "RecordingSystem" + port);
        properties.setProperty("javax.sip.IP_ADDRESS", ip);
        SipFactory sipFactory = SipFactory.getInstance();
        sipFactory.setPathName("gov.nist");
        stack = sipFactory.createSipStack(properties);
        messageFactory = sipFactory.createMessageFactory();
        headerFactory = sipFactory.createHeaderFactory();
        addressFactory = sipFactory.createAddressFactory();
        provider = stack.createSipProvider(stack.createListeningPoint(ip, port, "udp"));
        provider.addSipListener(this);
        log.println("recorder: listening on " + ip + ":" + port + " for " + channels.keySet());
    }

    /** ip port systemid-device-channel=file.wav ... */
    public static void main(String[] args) throws Exception {
        Map<String, File> channels = new Hashtable<String, File>();
        for (int i = 2; i < args.length; i++) {
            String[] channel = args[i].split("=", 2);
            channels.put(channel[0], new File(channel[1]));
        }
        RecordingServer server = new RecordingServer(args[0], Integer.parseInt(args[1]), channels, System.out);
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = input.readLine()) != null; ) {
            if (line.trim().equals("bye")) {
                server.hangUp();
            }
        }
    }

    /** Sends BYE on each open call (the remote hang-up). */
    public void hangUp() {
        for (Call call : calls.values().toArray(new Call[0])) {
            try {
                call.dialog().sendRequest(provider.getNewClientTransaction(call.dialog().createRequest(Request.BYE)));
                log.println("recorder: BYE sent on " + call.channel());
            } catch (Exception e) {
                log.println("recorder: BYE failed on " + call.channel() + ": " + e);
            }
            end(call.callId());
        }
    }

    public void stop() {
        for (Call call : calls.values().toArray(new Call[0])) {
            end(call.callId());
        }
        stack.stop();
    }

    public void processRequest(RequestEvent event) {
        Request request = event.getRequest();
        String callId = ((CallIdHeader) request.getHeader(CallIdHeader.NAME)).getCallId();
        try {
            if (request.getMethod().equals(Request.ACK)) {
                log.println("recorder: ACK for " + callId);
                return;
            }
            ServerTransaction transaction = event.getServerTransaction() != null
                    ? event.getServerTransaction() : provider.getNewServerTransaction(request);
            if (request.getMethod().equals(Request.INVITE)) {
                invite(request, transaction, callId);
            } else {
                transaction.sendResponse(messageFactory.createResponse(Response.OK, request));
                log.println("recorder: " + request.getMethod() + " for " + callId + " answered 200");
                end(callId);
            }
        } catch (Exception e) {
            log.println("recorder: " + request.getMethod() + " failed: " + e);
        }
    }

    private void invite(Request request, ServerTransaction transaction, String callId) throws Exception {
        String channel = ((SipURI) request.getRequestURI()).getUser();
        if (((ToHeader) request.getHeader(ToHeader.NAME)).getTag() != null) {
            transaction.sendResponse(messageFactory.createResponse(Response.CALL_OR_TRANSACTION_DOES_NOT_EXIST, request));
            log.println("recorder: INVITE for " + channel + " with a To tag answered 481");
            return;
        }
        transaction.sendResponse(messageFactory.createResponse(Response.TRYING, request));
        File wav = channels.get(channel);
        if (wav == null) {
            transaction.sendResponse(messageFactory.createResponse(Response.NOT_FOUND, request));
            log.println("recorder: INVITE for " + channel + " answered 404");
            return;
        }
        SessionDescription offer = SdpFactory.getInstance().createSessionDescription(new String(request.getRawContent()));
        MediaDescription media = (MediaDescription) offer.getMediaDescriptions(false).get(0);
        InetSocketAddress target = new InetSocketAddress(offer.getConnection().getAddress(), media.getMedia().getMediaPort());
        DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName(ip));

        String answer = "v=0\r\no=RecordingSystem 0 0 IN IP4 " + ip + "\r\ns=-\r\nc=IN IP4 " + ip + "\r\nt=0 0\r\n"
                + "m=audio " + socket.getLocalPort() + " RTP/AVP 8\r\na=rtpmap:8 PCMA/8000\r\na=sendonly\r\n";
        Response ok = messageFactory.createResponse(Response.OK, request,
                headerFactory.createContentTypeHeader("application", "sdp"), answer.getBytes());
        ((ToHeader) ok.getHeader(ToHeader.NAME)).setTag(Integer.toHexString(socket.getLocalPort()));
        ok.addHeader(headerFactory.createContactHeader(addressFactory.createAddress("sip:" + channel + "@" + ip + ":" + port)));
        Call call = new Call(callId, channel, transaction, socket);
        calls.put(callId, call);
        transaction.sendResponse(ok);
        log.println("recorder: INVITE for " + channel + " answered 200, streaming " + wav + " to " + target);
        new Thread(() -> stream(call, wav, target), "stream " + channel).start();
    }

    private void end(String callId) {
        Call call = calls.remove(callId);
        if (call != null) {
            call.socket().close();
            log.println("recorder: stream of " + call.channel() + " stopped");
        }
    }

    /** Sends the WAV as PCMA, 160 frames (20 ms) a packet, from the start again at its end. */
    private void stream(Call call, File wav, InetSocketAddress target) {
        Random random = new Random();
        byte[] packet = new byte[12 + 320];
        packet[0] = (byte) 0x80;
        packet[1] = 8;
        int sequence = random.nextInt();
        int timestamp = random.nextInt();
        int ssrc = random.nextInt();
        long next = System.nanoTime();
        try {
            while (!call.socket().isClosed()) {
                try (AudioInputStream alaw = alaw(wav)) {
                    while (alaw.readNBytes(packet, 12, 320) == 320) {
                        for (int i = 0; i < 4; i++) {
                            packet[2 + i] = (byte) (sequence >> (8 * (1 - i)));
                            packet[4 + i] = (byte) (timestamp >> (8 * (3 - i)));
                            packet[8 + i] = (byte) (ssrc >> (8 * (3 - i)));
                        }
                        call.socket().send(new DatagramPacket(packet, packet.length, target));
                        sequence++;
                        timestamp += 160;
                        next += 20_000_000L;
                        Thread.sleep(Math.max(0, (next - System.nanoTime()) / 1_000_000L));
                    }
                }
            }
        } catch (Exception e) {
            if (!call.socket().isClosed()) {
                log.println("recorder: stream of " + call.channel() + " failed: " + e);
            }
        }
    }

    /** The WAV converted to 8 kHz 2-channel A-law; a mono WAV goes to both channels. */
    static AudioInputStream alaw(File wav) throws Exception {
        AudioInputStream pcm = AudioSystem.getAudioInputStream(new AudioFormat(8000, 16, 2, true, false),
                AudioSystem.getAudioInputStream(wav));
        return AudioSystem.getAudioInputStream(AudioFormat.Encoding.ALAW, pcm);
    }

    public void processResponse(ResponseEvent event) {
        log.println("recorder: " + event.getResponse().getStatusCode() + " for "
                + event.getClientTransaction().getRequest().getMethod());
    }

    public void processTimeout(TimeoutEvent event) {
        log.println("recorder: timeout");
    }

    public void processIOException(IOExceptionEvent event) {
        log.println("recorder: I/O error with " + event.getHost() + ":" + event.getPort());
    }

    public void processTransactionTerminated(TransactionTerminatedEvent event) {
    }

    public void processDialogTerminated(DialogTerminatedEvent event) {
    }

    private record Call(String callId, String channel, ServerTransaction invite, DatagramSocket socket) {
        Dialog dialog() {
            return invite.getDialog();
        }
    }
}

/*
 * Places outgoing SIP calls that only ask to receive audio, and runs one RTP receiver per answered
 * call. Start builds the SIP stack, factories, provider and session table, so it must run before
 * sendInvite or sendBye. sendInvite sends an INVITE with an SDP offer for the configured RTP port.
 * When a 200 OK arrives on a confirmed dialog, processResponse hands it to processInviteOK, which
 * sends the ACK, starts an RtpReceiver and stores the call under two keys. A call ends through
 * sendBye (local side) or processBye (remote side), and each of them stops the receiver and drops
 * the call's entries.
 */
package com.belrorel.qlogger.monitor.sip;

import com.amivoice.callmonitor.CallMonitor;
import com.amivoice.callmonitor.Configuration;
import com.belrorel.qlogger.monitor.rtp.RtpReceiver;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.TooManyListenersException;
import java.util.Vector;

import javax.sdp.Attribute;
import javax.sdp.Connection;
import javax.sdp.MediaDescription;
import javax.sdp.Origin;
import javax.sdp.SdpConstants;
import javax.sdp.SdpFactory;
import javax.sdp.SessionDescription;
import javax.sdp.SessionName;
import javax.sdp.TimeDescription;
import javax.sdp.Version;
import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.DialogState;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.InvalidArgumentException;
import javax.sip.ListeningPoint;
import javax.sip.ObjectInUseException;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipException;
import javax.sip.SipFactory;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ContentDispositionHeader;
import javax.sip.header.ContentTypeHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.MaxForwardsHeader;
import javax.sip.header.ToHeader;
import javax.sip.header.UserAgentHeader;
import javax.sip.header.ViaHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

public class SipUAC implements SipListener {
    /**
     * The thread that called Start; processResponse interrupts it on any final status other than
     * 200.
     */
    private Thread mainThread;
    private SdpFactory sdpFactory;
    private SipStack sipStack;
    private SipFactory sipFactory;
    private AddressFactory addressFactory;
    private HeaderFactory headerFactory;
    private MessageFactory messageFactory;
    private SipProvider sipProvider;
    private ListeningPoint listeningPoint;
    private UserAgentHeader userAgentHeader;
    private String localSipIP;
    private int localSipPort;
    /**
     * Source of the local names, the ports and the per-system SIP targets that every outgoing
     * request is built from.
     */
    private Configuration configuration;
    @SuppressWarnings("UnusedDeclaration")
    private Hashtable<Integer, Long> rtpList;
    /**
     * Each answered call appears twice here, once under its dialog id and once under
     * "fromDisplayName:toDisplayName", and both keys point to the same SipSession.
     */
    private Hashtable<String, SipSession> sessions;
    /**
     * Overwritten by every processInviteOK, so it holds only the most recently created receiver;
     * the receiver of each call is kept in its SipSession.
     */
    public RtpReceiver rtpReceiver;

    /**
     * Any exception propagates to the caller, and a Start that throws before the last line leaves
     * sessions null, so the other methods cannot be used.
     */
    public void Start(Configuration config) throws InvalidArgumentException, TooManyListenersException, SipException, ParseException {
        configuration = config;
        mainThread = Thread.currentThread();
        localSipIP = config.sipIP;
        localSipPort = config.sipPort;

        // Create SipStack object
        System.out.println("sipuac: initialize sip object");

        sdpFactory = SdpFactory.getInstance();
        sipFactory = SipFactory.getInstance();
        // The "gov.nist" path name selects the NIST reference implementation of JAIN SIP when the
        // stack and factories are created.
        sipFactory.setPathName("gov.nist");

        Properties properties = new Properties();
        properties.setProperty("javax.sip.STACK_NAME", config.sipStackName);
        properties.setProperty("javax.sip.IP_ADDRESS", config.sipIP);

        sipStack = sipFactory.createSipStack(properties);

        headerFactory = sipFactory.createHeaderFactory();
        addressFactory = sipFactory.createAddressFactory();
        messageFactory = sipFactory.createMessageFactory();
        // The stack listens on UDP at the configured local SIP address and port, and all requests
        // go out and replies come back through this one point.
        listeningPoint = sipStack.createListeningPoint(localSipIP, localSipPort, "udp");

        sipProvider = sipStack.createSipProvider(listeningPoint);
        sipProvider.addSipListener(this);

        ArrayList<String> userAgent = new ArrayList<String>();
        userAgent.add("Call Monitor");
        userAgent.add("-");
        // The version comes from the manifest of the package that holds CallMonitor.
        userAgent.add(CallMonitor.class.getPackage().getImplementationVersion());

        userAgentHeader = headerFactory.createUserAgentHeader(userAgent);
        sessions = new Hashtable<String, SipSession>();
    }

    /**
     * Stops only the stack; receivers of calls still in sessions are stopped only by sendBye or
     * processBye.
     */
    public void Stop() throws ObjectInUseException {
        sipStack.stop();
    }

    public void processDialogTerminated(DialogTerminatedEvent dialogTerminatedEvent) {
    }

    public void processIOException(IOExceptionEvent exceptionEvent) {
    }

    /**
     * Every request is logged, but BYE is the only method that is acted on; other requests get no
     * response from this code.
     */
    public void processRequest(RequestEvent requestEvent) {
        if (requestEvent.getDialog() != null) {
            System.out.println(">> SIP Request: Dialog Id=" + requestEvent.getDialog().getDialogId() + "\n" + requestEvent.getRequest().toString());
        } else {
            System.out.println(">> SIP Request: No Dialog\n" + requestEvent.getRequest().toString());
        }

        String method = requestEvent.getRequest().getMethod();
        if (method.equals("BYE")) {
            processBye(requestEvent);
        }
    }

    public void processResponse(ResponseEvent responseEvent) {
        Response response = responseEvent.getResponse();
        System.out.println("sipuac: receive SIP response");

        System.out.println("supuac: sip status code is " + response.getStatusCode());
        // Provisional 1xx responses only tell that the request is in progress.
        if (response.getStatusCode() < 200) {
            return;
        }
        // Every final status other than 200 takes the default branch.
        switch (response.getStatusCode()) {
            case Response.OK: {
                try {
                    Dialog dialog = responseEvent.getDialog();
                    System.out.println("sipuac: dialog state is " + dialog.getState().toString());
                    System.out.println("sipuac: dialog id is " + dialog.getDialogId());

                    // Only a CONFIRMED dialog leads to the ACK and a started receiver; a
                    // TERMINATED one is deleted, and any other state is just logged.
                    if (dialog.getState() == DialogState.CONFIRMED) {
                        System.out.println("sipuac: sip confirmed");
                        processInviteOK(responseEvent);
                    } else if (dialog.getState() == DialogState.TERMINATED) {
                        System.out.println("sipuat: sip terminated");
                        dialog.delete();
                    }

                } catch (Exception e) {
                    StringWriter stacktrace = new StringWriter();
                    PrintWriter writer = new PrintWriter(stacktrace);
                    e.printStackTrace(writer);
                    writer.close();

                    System.out.println(e.getMessage() + "\n" + stacktrace.toString());
                }
            }
            break;

            default: {
                System.err.println("sipuac: no acknowledge with ok reason " + response.toString());
                // The interrupt is the only signal of a failed INVITE; what it changes depends on
                // what the Start thread is doing at that moment.
                mainThread.interrupt();
            }
            break;
        }
    }

    public void processTimeout(TimeoutEvent timeoutEvent) {
        System.out.println("sipuac: processTimeout()");
    }

    public void processTransactionTerminated(TransactionTerminatedEvent transactionTerminateEvent) {
        System.out.println("sipuac: processTransTerminated()");
    }

    /**
     * Errors are only logged, and nothing is returned, so the caller learns the outcome only
     * through processResponse. For example, systemid 3, device 12 and channel 1 give the user
     * "3-12-1", sent to the main SIP address and port configured for system 3.
     */
    public void sendInvite(String from, int systemid, int device, int channel, long callid) {
        System.out.println("sipuac: sending INVITE for device -> " + systemid + "-" + device + "-" + channel);

        try {
            int rtpPort = configuration.rtpPort;
            if (from == null) {
                from = configuration.systemName;
            }

            // This URI is also used for the Contact header, so in-dialog requests from the far end
            // come back to this stack's address and port.
            SipURI fromUri = addressFactory.createSipURI(from, localSipIP);
            fromUri.setPort(localSipPort);
            Address fromAddress = addressFactory.createAddress(fromUri);
            fromAddress.setDisplayName(configuration.systemName);
            // callid serves as the From tag. The To tag is left to the far end, as this INVITE
            // starts a new dialog.
            FromHeader fromHeader = headerFactory.createFromHeader(fromAddress, Long.toString(callid));
            String toUser = Integer.toString(systemid) + "-" + Integer.toString(device) + "-" + Integer.toString(channel);
            String toHost = configuration.sipConfiguration.get(systemid).mainSipIP;
            int toPort = configuration.sipConfiguration.get(systemid).mainSipPort;

            SipURI toUri = addressFactory.createSipURI(toUser, toHost);
            toUri.setPort(toPort);
            Address toAddress = addressFactory.createAddress(toUri);
            toAddress.setDisplayName(toUser);
            ToHeader toHeader = headerFactory.createToHeader(toAddress, null);

            SipURI requestURI = addressFactory.createSipURI(toUser, toHost);
            requestURI.setPort(toPort);
            requestURI.setTransportParam(configuration.sipTransport);

            ArrayList<ViaHeader> viaHeaders = new ArrayList<ViaHeader>();
            ViaHeader viaHeader = headerFactory.createViaHeader(localSipIP, localSipPort, configuration.sipTransport, "branch1");
            viaHeaders.add(viaHeader);

            // The Call-ID comes fresh from the provider on each INVITE; the callid argument
            // appears only as the From tag.
            CallIdHeader callIdHeader = sipProvider.getNewCallId();
            // Sequence number 1, as the INVITE is the first request of the new dialog;
            // processInviteOK later acknowledges whatever number the 200 carries.
            CSeqHeader cSeqHeader = headerFactory.createCSeqHeader(1L, "INVITE");
            MaxForwardsHeader maxForwardsHeader = headerFactory.createMaxForwardsHeader(70);

            Address contactAddress = addressFactory.createAddress(fromUri);
            contactAddress.setDisplayName(configuration.systemName);
            ContactHeader contactHeader = headerFactory.createContactHeader(contactAddress);

            ContentTypeHeader contentTypeHeader = headerFactory.createContentTypeHeader("application", "sdp");
            ContentDispositionHeader contentDispositionHeader = headerFactory.createContentDispositionHeader("session;handling=required");

            // create the SDP body for the invite request
            SessionDescription sdp = sdpFactory.createSessionDescription();
            Version v = sdpFactory.createVersion(0);
            // Session id and version are both 0, with the origin and connection pointing at the
            // local SIP address where the audio is expected.
            Origin o = sdpFactory.createOrigin(configuration.systemName, 0L, 0L, "IN", "IP4", localSipIP);
            SessionName s = sdpFactory.createSessionName("-");
            Connection c = sdpFactory.createConnection("IN", "IP4", localSipIP);
            TimeDescription t = sdpFactory.createTimeDescription();
            Vector<TimeDescription> timeDescriptions = new Vector<TimeDescription>();
            timeDescriptions.add(t);

            Vector<MediaDescription> mediaDescriptions = new Vector<MediaDescription>();
            Vector<Attribute> attributes = new Vector<Attribute>();
            MediaDescription md = null;
            Attribute ma = null;
            int[] formats = null;

            // recvonly tells the far end that this side only receives audio. It and the rtpmap
            // lines go into the session-level attributes through setAttributes.
            ma = sdpFactory.createAttribute("recvonly", null);
            attributes.add(ma);

            // create audio descriptor
            formats = new int[]{SdpConstants.PCMA, SdpConstants.PCMU};
            // The media port is configuration.rtpPort, the same port RtpReceiver.Start binds
            // later, with RTCP on the next port.
            md = sdpFactory.createMediaDescription("audio", rtpPort,
                    SdpConstants.avpChannels[SdpConstants.PCMA], "RTP/AVP", formats);
            mediaDescriptions.add(md);

            // Each rtpmap line maps a payload type to its encoding name and clock rate, read from
            // the static SdpConstants tables.
            ma = sdpFactory.createAttribute("rtpmap", SdpConstants.PCMA + " "
                    + SdpConstants.avpTypeNames[SdpConstants.PCMA] + "/"
                    + SdpConstants.avpClockRates[SdpConstants.PCMA]);
            attributes.add(ma);

            ma = sdpFactory.createAttribute("rtpmap", SdpConstants.PCMU + " "
                    + SdpConstants.avpTypeNames[SdpConstants.PCMU] + "/"
                    + SdpConstants.avpClockRates[SdpConstants.PCMU]);
            attributes.add(ma);

            sdp.setVersion(v);
            sdp.setOrigin(o);
            sdp.setSessionName(s);
            sdp.setConnection(c);
            sdp.setTimeDescriptions(timeDescriptions);
            sdp.setMediaDescriptions(mediaDescriptions);
            sdp.setAttributes(attributes);

            // The SDP object becomes the body, typed application/sdp; Contact, User-Agent and
            // Content-Disposition are added after creation.
            Request request = messageFactory.createRequest(requestURI, "INVITE",callIdHeader, cSeqHeader, fromHeader, toHeader, viaHeaders, maxForwardsHeader, contentTypeHeader, sdp);
            request.addHeader(contactHeader);
            request.addHeader(userAgentHeader);
            request.addHeader(contentDispositionHeader);

            ClientTransaction inviteTid = sipProvider.getNewClientTransaction(request);
            inviteTid.setApplicationData(rtpPort);

            inviteTid.sendRequest();
        } catch (Exception e) {
            StringWriter stacktrace = new StringWriter();
            PrintWriter writer = new PrintWriter(stacktrace);
            e.printStackTrace(writer);
            writer.close();

            System.out.println(e.getMessage() + "\n" + stacktrace.toString());
        }
    }

    /**
     * The lookup key is "from:to", with from set to configuration.systemName when null.
     * processInviteOK keys by display names, and sendInvite always sets the From display name to
     * systemName, so a session is found only when from equals systemName or is null. For example,
     * systemName "mon" with 3, 12, 1 gives "mon:3-12-1".
     */
    public void sendBye(String from, int systemid, int device, int channel,@SuppressWarnings("UnusedParameters") long callid) {
        if (from == null) {
            from = configuration.systemName;
        }

        String toName = Integer.toString(systemid) + "-" + Integer.toString(device) + "-" + Integer.toString(channel);
        String sessionName = from + ":" + toName;

        SipSession session = sessions.get(sessionName);
        System.out.println("sipuac: sessionName=" + sessionName);
        System.out.println("sipuac: containKey=" + sessions.containsKey(sessionName));
        System.out.println("sipuac: sessionEmpty=: " + sessions.isEmpty());

        // Diagnostic dump only; each call is printed twice because it is stored under two keys.
        for (SipSession ss : sessions.values()) {
            System.out.println("\tCurrent DialogId: " + ss.getCurrentDialog().getDialogId());
            System.out.println("\tCurrent LocalTag: " + ss.getCurrentDialog().getLocalTag());
            System.out.println("\tCurrent RemoteTag: " + ss.getCurrentDialog().getRemoteTag());
            System.out.println("\tCurrent CallId: " + ss.getCurrentDialog().getCallId().getCallId());
            System.out.println("\tCurrent LocalParty: " + ss.getCurrentDialog().getLocalParty().toString());
            System.out.println("\tCurrent RemoteParty: " + ss.getCurrentDialog().getRemoteParty().toString());
            System.out.println("\tCurrent RemoteTarget: " + ss.getCurrentDialog().getRemoteTarget().toString());
        }

        // This catch absorbs the exception that a missing session causes here, so the null case is
        // reported below instead.
        try {
            System.out.println("sipuac: DialogId=" + session.getCurrentDialog().getDialogId());
        } catch (Exception ex) {
            System.out.println("sipuac: get DialogId error " + ex.getMessage());
        }

        // A BYE can be sent only inside an existing dialog, so both the session and its dialog
        // must be present.
        if (session != null && session.getCurrentDialog() != null) {
            try {
                Request bye = session.getCurrentDialog().createRequest("BYE");
                ClientTransaction ct = sipProvider.getNewClientTransaction(bye);

                session.getCurrentDialog().sendRequest(ct);
            } catch (Exception e) {
                StringWriter stacktrace = new StringWriter();
                PrintWriter writer = new PrintWriter(stacktrace);
                e.printStackTrace(writer);
                writer.close();

                System.out.println(e.getMessage() + "\n" + stacktrace.toString());
            } finally {
                if (session.getRtpReceiver() != null) {
                    session.getRtpReceiver().Stop();
                } else {
                    System.out.println("sipuac: RTP receiver is null");
                }
                System.out.println("sipuac: clear sessions");

                // Both keys of this call go; the entries of other calls stay.
                sessions.remove(session.getCurrentDialog().getDialogId());
                sessions.remove(sessionName);
                session = null;
            }
        } else {
            System.out.println("sipuac: session null");
        }

    }

    /**
     * Throws go back to processResponse, which logs them; if the ACK fails, no receiver is started
     * and nothing is stored.
     */
    private void processInviteOK(ResponseEvent responseEvent)
            throws InvalidArgumentException, SipException {

        Dialog dialog = responseEvent.getDialog();

        // Send ACK
        Response response = responseEvent.getResponse();
        CSeqHeader cSeqHeader = (CSeqHeader) response.getHeader("CSeq");
        // The ACK must carry the CSeq number of the INVITE that the 200 answers, which is read
        // from the response.
        Request ack = dialog.createAck(cSeqHeader.getSeqNumber());
        dialog.sendAck(ack);

        // Each call's receiver binds configuration.rtpPort and the next port. So while one call's
        // receiver holds them, Start for another call returns false, and that call is stored with
        // no receiver.
        rtpReceiver = new RtpReceiver();
        boolean rtpStarted = rtpReceiver.Start(configuration);

        ToHeader toHeader = (ToHeader) response.getHeader("To");
        FromHeader fromHeader = (FromHeader) response.getHeader("From");

        SipSession session = new SipSession();
        // A receiver that failed to start has released what it held, so the session gets none.
        if (rtpStarted) {
            session.setRtpReceiver(rtpReceiver);
        }
        session.setCurrentDialog(dialog);

        // The session is stored both by dialog id and by "from:to" display names
        System.out.println("sipuac: put dialogId -> " + dialog.getDialogId());
        sessions.put(dialog.getDialogId(), session);

        // The display names come from the 200's From and To headers: the systemName set in
        // sendInvite and the "systemid-device-channel" user, for example "mon:3-12-1", the same
        // key sendBye builds.
        String headerFrTo = fromHeader.getAddress().getDisplayName() + ":" + toHeader.getAddress().getDisplayName();
        System.out.println("sipuac: put header -> " + headerFrTo);
        sessions.put(headerFrTo, session);
    }

    /**
     * This answers a remote BYE with 200. The finally block removes both entries of the call and
     * stops its RTP receiver even when sending the response fails.
     */
    protected void processBye(RequestEvent requestEvent) {
        // A NullPointerException from a missing server transaction is caught below like any send
        // failure, and the cleanup still runs.
        try {
            System.out.println("sipuac: receive BYE on dialog " + requestEvent.getDialog().getDialogId());

            Response response = messageFactory.createResponse(Response.OK, requestEvent.getRequest());
            ServerTransaction st = requestEvent.getServerTransaction();
            st.sendResponse(response);
        } catch (Exception e) {
            StringWriter stacktrace = new StringWriter();
            PrintWriter writer = new PrintWriter(stacktrace);
            e.printStackTrace(writer);
            writer.close();

            System.out.println(e.getMessage() + "\n" + stacktrace.toString());
        } finally {
            System.out.println("sipuac: remove session" + requestEvent.getDialog().getDialogId());
            // Removing by dialog id returns the session; that session is still stored under its
            // "from:to" key, and the values view removal clears that key.
            SipSession session = sessions.remove(requestEvent.getDialog().getDialogId());
            if (session != null) {
                // Removing through values() deletes the entry under the "from:to" key, since that
                // key still maps to this session.
                sessions.values().remove(session);
                if (session.getRtpReceiver() != null) {
                    session.getRtpReceiver().Stop();
                }
            }
        }
    }
}

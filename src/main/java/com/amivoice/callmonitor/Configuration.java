/*
 * Shared by reference: CallMonitor.init fills it and hands it to SipUAC.Start, and
 * CallMonitor.setWindow later sets jsObj on that same object.
 */
package com.amivoice.callmonitor;

import java.util.Hashtable;

import netscape.javascript.JSObject;

/**
 * The applet's settings, filled from its parameters by CallMonitor.init. The field names are the
 * parameter names.
 */
public class Configuration {
    public String sipIP;
    public int sipPort;
    public String sipStackName;
    public String systemName;
    public String sipTransport;
    /** RTCP takes rtpPort + 1. */
    public int rtpPort;
    /** Bytes of A-law collected before each chunk is played. */
    public int rtpRxBuffer;
    public boolean drawMeter;
    /** The page's window, handed in through CallMonitor.setWindow. */
    public JSObject jsObj;
    /** The main SIP server of each recording system, by system id. */
    public Hashtable<Integer, SipConfiguration> sipConfiguration = new Hashtable<Integer, SipConfiguration>();
}

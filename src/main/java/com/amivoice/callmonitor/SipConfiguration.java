/*
 * A host and port for one system id, built by CallMonitor.init from the sipConfiguration
 * parameter.
 */
package com.amivoice.callmonitor;

/**
 * Where one recording system's main SIP server listens.
 */
public class SipConfiguration {
    public String mainSipIP;
    public int mainSipPort;

    public SipConfiguration(String mainSipIP, int mainSipPort) {
        this.mainSipIP = mainSipIP;
        this.mainSipPort = mainSipPort;
    }
}

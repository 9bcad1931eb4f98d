/*
 * Mutable pair of a call's dialog and its receiver; both are null until set, and nothing here
 * checks them or ties them together.
 */
package com.belrorel.qlogger.monitor.sip;

import com.belrorel.qlogger.monitor.rtp.RtpReceiver;

import javax.sip.Dialog;

/**
 * One monitored call: its dialog and the RTP receiver that plays it.
 */
public class SipSession {
    private Dialog currentDialog;
    private RtpReceiver rtpReceiver;

    public Dialog getCurrentDialog() {
        return currentDialog;
    }

    public void setCurrentDialog(Dialog currentDialog) {
        this.currentDialog = currentDialog;
    }

    public RtpReceiver getRtpReceiver() {
        return rtpReceiver;
    }

    public void setRtpReceiver(RtpReceiver rtpReceiver) {
        this.rtpReceiver = rtpReceiver;
    }
}

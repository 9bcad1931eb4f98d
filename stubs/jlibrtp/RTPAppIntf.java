/*
 * Stand-in for the jlibrtp library (no copy is served by Maven Central): the callback interface
 * that an application registers with an RTPSession.
 */
package jlibrtp;

public interface RTPAppIntf {
    /** Called for each received frame, here one RTP packet's payload. */
    void receiveData(DataFrame frame, Participant participant);

    void userEvent(int type, Participant[] participant);

    /** How many packets make one frame for a payload type; this replacement always hands one. */
    int frameSize(int payloadType);
}

/*
 * Stand-in for the jlibrtp library (no copy is served by Maven Central): the payload handed to
 * RTPAppIntf.receiveData.
 */
package jlibrtp;

public class DataFrame {
    private final byte[] data;

    DataFrame(byte[] data) {
        this.data = data;
    }

    /** The payload of the frame's packets, in order; a frame here is one packet. */
    public byte[] getConcatenatedData() {
        return data;
    }
}

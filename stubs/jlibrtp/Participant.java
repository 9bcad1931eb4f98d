/*
 * Stand-in for the jlibrtp library (no copy is served by Maven Central): the sender of an RTP
 * stream. This replacement keeps no participant data, since no caller reads any.
 */
package jlibrtp;

public class Participant {
}

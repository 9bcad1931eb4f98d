/*
 * Computes a chunk's level at construction and passes it to the page's drawMeter when run, on
 * whatever thread runs it.
 */
package com.belrorel.qlogger.monitor.rtp;

import netscape.javascript.JSObject;

/**
 * Hands the level of one played chunk to the page as drawMeter(level). The level is the chunk's
 * peak on a 0 to 100 scale, worked out when the drawer is made, since the play buffer is reused.
 */
public class MeterDrawer implements Runnable {
	private final int level;
	private final JSObject window;

	/**
	 * pcm holds signed 16-bit big-endian samples, the decoder's output; only its first length
	 * bytes are the chunk.
	 */
	public MeterDrawer(byte[] pcm, int length, JSObject window) {
		int peak = 0;
		for (int i = 0; i + 1 < length; i += 2) {
			// The high byte keeps its sign; the low byte is masked so it doesn't sign-extend.
			peak = Math.max(peak, Math.abs((short) ((pcm[i] << 8) | (pcm[i + 1] & 0xFF))));
		}
		// 16384 gives 16384 * 100 / 32768 = 50; only -32768 reaches 100, and 32767 gives 99.
		this.level = peak * 100 / 32768;
		this.window = window;
	}

	public void run() {
		window.call("drawMeter", level);
	}
}

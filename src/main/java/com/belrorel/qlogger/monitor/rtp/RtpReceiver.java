package com.belrorel.qlogger.monitor.rtp;

import com.amivoice.callmonitor.Configuration;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.DatagramSocket;
import java.nio.ByteBuffer;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.SourceDataLine;

import jlibrtp.DataFrame;
import jlibrtp.Participant;
import jlibrtp.RTPAppIntf;
import jlibrtp.RTPSession;

import netscape.javascript.JSObject;

/**
 * Receives one RTP audio stream through jlibrtp, collects the A-law payload into a fixed-size
 * buffer, and each time the buffer fills, decodes it to signed PCM and plays it on a
 * SourceDataLine.
 */
public class RtpReceiver implements RTPAppIntf {
	/**
	 * Each instance has its own. Start overwrites it with config.rtpRxBuffer.
	 */
	public int BufferSize = 24000;

	/**
	 * Actual RTP session member
	 */
	private RTPSession rtpSession = null;

	private int rtpPort = 0;
	private int rtcpPort = 0;

	private SourceDataLine auline = null;
	private byte[] playBuffer = new byte[BufferSize];
	private ByteBuffer audioBuffer = ByteBuffer.allocate(BufferSize);

	private AudioFormat inputFormat = null;
	private AudioInputStream inputStream = null;
	private AudioInputStream outputStream = null;

	private FloatControl panControl = null;
	private FloatControl gainControl = null;
	
	// Level meter output
	private JSObject jsObj;
	private boolean drawMeter;
	
	DatagramSocket rtpSocket = null;
	DatagramSocket rtcpSocket = null;

	public boolean Start(Configuration config) {
		rtpSocket = null;
		rtcpSocket = null;
		
		jsObj = config.jsObj;
		drawMeter = config.drawMeter;

		try {
			rtpPort = config.rtpPort;
			// RTCP takes the port right after RTP, so 5004 gives 5005. Both ports must be free, or
			// Start releases the one it got and returns false.
			rtcpPort = config.rtpPort + 1;

			rtpSocket = new DatagramSocket(rtpPort);
			rtcpSocket = new DatagramSocket(rtcpPort);

			// The buffers are resized only after both sockets have bound. If binding fails, the
			// previous size stays.
			BufferSize = config.rtpRxBuffer;
			playBuffer = new byte[BufferSize];
			audioBuffer = ByteBuffer.allocate(BufferSize);
			System.out.println("Set new RTP Buffer size to " + BufferSize);
		} catch (Exception e) {
			StringWriter stacktrace = new StringWriter();
			PrintWriter writer = new PrintWriter(stacktrace);
			e.printStackTrace(writer);
			writer.close();
			
			System.out.println("RTP session failed to obtain port " + rtpPort
					+ " and " + (rtpPort + 1));
			System.out.println("RTP session " + e.getMessage() + "\n" + stacktrace.toString());
			if (rtpSocket != null) {
				rtpSocket.close();
			}
			return false;
		}

		// Construct a new RTP session
		rtpSession = new RTPSession(rtpSocket, rtcpSocket);
		rtpSession.naivePktReception(true);
		rtpSession.RTPSessionRegister(this, null, null);

		// open audio stream
		inputFormat = new AudioFormat(AudioFormat.Encoding.ALAW, 8000, 8, 2, 2,16000, true);
		// This stream reads audioBuffer's backing array directly, so bytes put into audioBuffer
		// are the bytes that get decoded. For that reason audioBuffer must not be reallocated
		// after this point.
		ByteArrayInputStream bais = new ByteArrayInputStream(audioBuffer.array());
		// The length is in frames of 2 bytes, so a 24000-byte buffer gives 12000 frames.
		inputStream = new AudioInputStream(bais, inputFormat, BufferSize/ inputFormat.getFrameSize());
		// Each A-law byte decodes to a 16-bit sample, so one full buffer of 24000 bytes yields
		// 48000 PCM bytes.
		outputStream = AudioSystem.getAudioInputStream(AudioFormat.Encoding.PCM_SIGNED, inputStream);

		// open audio line
		DataLine.Info info = new DataLine.Info(SourceDataLine.class,outputStream.getFormat());

		try {
			auline = (SourceDataLine) AudioSystem.getLine(info);
			auline.open(outputStream.getFormat());
			auline.start();

			// The line must offer both PAN and MASTER_GAIN. Otherwise getControl throws, and Start
			// closes the line, ends the RTP session and returns false.
			panControl = (FloatControl) auline.getControl(FloatControl.Type.PAN);
			gainControl = (FloatControl) auline.getControl(FloatControl.Type.MASTER_GAIN);
		} catch (Exception e) {
			StringWriter stacktrace = new StringWriter();
			PrintWriter writer = new PrintWriter(stacktrace);
			e.printStackTrace(writer);
			writer.close();
			
			System.out.println(e.getMessage() + "\n" + stacktrace.toString());
			if (auline != null) {
				auline.close();
			}
			rtpSession.endSession();
			return false;
		}

		// End audio stream
		return true;
	}

	/**
	 * The RTP session ends first, so nothing more is written while drain lets queued samples
	 * finish playing before the line closes. This needs a successful Start, because both auline
	 * and rtpSession are dereferenced.
	 */
	public void Stop() {
		rtpSession.endSession();
		rtpSession = null;

		auline.drain();
		auline.close();
		auline = null;

		System.out.println("RTP Session closed");
	}

	@Override
	public void receiveData(DataFrame frame, Participant p) {
		byte[] data = frame.getConcatenatedData();
		int offset = 0;

		while (offset < data.length) {
			// Put in buffer
			int count = Math.min(audioBuffer.remaining(), data.length - offset);
			audioBuffer.put(data, offset, count);
			offset += count;

			// Play the sound, frame is the full RTP payload
			if (audioBuffer.position() >= BufferSize || !audioBuffer.hasRemaining()) {
				if (auline != null) {
					try {
						int nByteRead = 0;
						// Reads continue until the decoder reports end of stream (-1), so the
						// whole backing array is played. For 24000 bytes that is two reads of
						// 24000 PCM bytes.
						while (nByteRead >= 0) {
							nByteRead = outputStream.read(playBuffer, 0, Math.min(BufferSize, playBuffer.length));
							if (nByteRead > 0) {
								auline.write(playBuffer, 0, nByteRead);
								
								if (drawMeter) {
									try {
										//Create audiothread to draw metering
										Runnable md = new MeterDrawer(playBuffer, nByteRead, jsObj);
										Thread tmd = new Thread(md);
										tmd.start();
									} catch (Exception e) {
										StringWriter stacktrace = new StringWriter();
										PrintWriter writer = new PrintWriter(stacktrace);
										e.printStackTrace(writer);
										writer.close();
										
										System.out.println(e.getMessage() + "\n" + stacktrace.toString());
									}
								}						
							}
						}
						// This rewinds the stream so that the next full buffer is decoded from the
						// start of the backing array.
						outputStream.reset();
					} catch (IOException e) {
						StringWriter stacktrace = new StringWriter();
						PrintWriter writer = new PrintWriter(stacktrace);
						e.printStackTrace(writer);
						writer.close();
						
						System.out.println(e.getMessage() + "\n" + stacktrace.toString());
					}
				}
				// The buffer is cleared even when there is no line or the read failed. That audio
				// is dropped rather than kept.
				audioBuffer.clear();
			}
		}
	}

	/**
	 * Returning 1 means each DataFrame carries a single RTP packet.
	 */
	public int frameSize(int payloadType) {
		return 1;
	}

	public void userEvent(int type, Participant[] participant) {}
	
	public int getRtpPort() {
		return rtpPort;
	}

	public int getRtcpPort() {
		return rtcpPort;
	}

	/**
	 * This needs a successful Start. FloatControl rejects values outside its minimum and maximum
	 * with IllegalArgumentException, and pan runs from -1.0 to 1.0.
	 */
	public void setRtpPan(float s) {
		panControl.setValue(s);
	}
	
	/**
	 * This needs a successful Start. Gain is in decibels and must lie within the control's minimum
	 * and maximum.
	 */
	public void setRtpVol(float v) {
		gainControl.setValue(v);
	}
}

package com.selvibex;

import net.sourceforge.jaad.SampleBuffer;
import net.sourceforge.jaad.aac.Decoder;
import net.sourceforge.jaad.adts.ADTSDemultiplexer;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Decodes ADTS AAC frames to 16-bit PCM with javasound-aac's decoder. The decoder is set up from
 * the first frame's header, so one instance serves one stream. It hands back the channels the
 * decoder gives, which for a mono stream with parametric stereo are two.
 */
public class MyDecoderAac {
	private Decoder decoder;
	private SampleBuffer sampleBuffer = new SampleBuffer();

	/**
	 * Decodes the whole frames among the first length bytes of in, which must start at a frame
	 * header, and writes their samples to out, interleaved by channel. An incomplete frame at the
	 * end, such as the 4 header bytes StreamDownloader appends, is skipped.
	 *
	 * @return the number of samples written
	 */
	public int decode(byte[] in, int length, short[] out) throws IOException {
		ADTSDemultiplexer frames = new ADTSDemultiplexer(new ByteArrayInputStream(in, 0, length));
		if (decoder == null) {
			decoder = Decoder.create(frames.getDecoderInfo());
		}
		int written = 0;
		try {
			while (true) {
				decoder.decodeFrame(frames.readNextFrame(), sampleBuffer);

				ByteBuffer pcm = ByteBuffer.wrap(sampleBuffer.getData());
				pcm.order(sampleBuffer.isBigEndian() ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
				int samples = Math.min(pcm.remaining() / 2, out.length - written);
				pcm.asShortBuffer().get(out, written, samples);
				written += samples;
			}
		} catch (EOFException end) {
			return written;
		}
	}
}

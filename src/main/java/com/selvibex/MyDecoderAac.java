package com.selvibex;

import net.sourceforge.jaad.aac.AACException;
import net.sourceforge.jaad.aac.Decoder;
import net.sourceforge.jaad.aac.SampleBuffer;

import org.jcodec.codecs.aac.ADTSParser;
import org.jcodec.common.io.NIOUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Decodes ADTS AAC frames to 16-bit PCM. The decoder is set up from the first frame's header, so
 * one instance serves one stream.
 */
public class MyDecoderAac {
	private static final int ADTS_HEADER_SIZE = 7;
	private static final int ADTS_CRC_SIZE = 2;

	private Decoder decoder;
	private SampleBuffer sampleBuffer = new SampleBuffer();

	/**
	 * Decodes the whole frames among the first length bytes of in, which must start at a frame
	 * header, and writes their samples to out, interleaved by channel. An incomplete frame at the
	 * end, such as the 4 header bytes StreamDownloader appends, is skipped.
	 *
	 * @return the number of samples written
	 */
	public int decode(byte[] in, int length, short[] out) throws AACException {
		ByteBuffer input = ByteBuffer.wrap(in, 0, length);
		int written = 0;
		while (input.remaining() >= ADTS_HEADER_SIZE) {
			int frameStart = input.position();
			ADTSParser.Header header = ADTSParser.read(input);
			if (header == null || frameStart + header.getSize() > length) {
				break;
			}
			if (decoder == null) {
				decoder = new Decoder(NIOUtils.toArray(ADTSParser.adtsToStreamInfo(header)));
			}
			int payloadStart = input.position() + (header.getCrcAbsent() == 1 ? 0 : ADTS_CRC_SIZE);
			decoder.decodeFrame(Arrays.copyOfRange(in, payloadStart, frameStart + header.getSize()), sampleBuffer);

			ByteBuffer pcm = ByteBuffer.wrap(sampleBuffer.getData());
			pcm.order(sampleBuffer.isBigEndian() ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
			int samples = Math.min(pcm.remaining() / 2, out.length - written);
			pcm.asShortBuffer().get(out, written, samples);
			written += samples;

			input.position(frameStart + header.getSize());
		}
		return written;
	}
}

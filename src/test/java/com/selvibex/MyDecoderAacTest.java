package com.selvibex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * MyDecoderAac on the stand-in's stream: 2 s of a 440 Hz tone, stereo 22050 Hz, encoded with
 * noise-substitution bands as encoders do by default, in 45 ADTS frames of 1024 samples a channel
 * (the encoder adds one frame of priming).
 */
@RunWith(RobolectricTestRunner.class)
public class MyDecoderAacTest {
	@Test
	public void decodesEveryWholeFrameToTheTone() throws Exception {
		byte[] stream = Files.readAllBytes(Paths.get("stubs/server/standin/stream.aac"));
		short[] pcm = new short[100000];
		assertEquals(45 * 1024 * 2, new MyDecoderAac().decode(stream, stream.length, pcm));
		assertTone(pcm, 22050);
		// The first frame has 227 bytes; a cut frame after it is left out.
		assertEquals(1024 * 2, new MyDecoderAac().decode(stream, 260, pcm));
	}

	/** In each channel, the second from the given sample on is the tone: 440 Hz crosses zero 880 times. */
	public static void assertTone(short[] stereo, int from) {
		for (int channel = 0; channel < 2; channel++) {
			int crossings = 0;
			for (int i = 2 * (from + 1) + channel; i < 2 * (from + 22050); i += 2) {
				crossings += (stereo[i - 2] < 0) != (stereo[i] < 0) ? 1 : 0;
			}
			assertTrue(String.valueOf(crossings), crossings > 870 && crossings < 890);
		}
	}
}

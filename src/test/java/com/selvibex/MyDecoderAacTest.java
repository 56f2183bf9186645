package com.selvibex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * MyDecoderAac on the stand-in's stream: 2 s of a 440 Hz tone, mono 22050 Hz, in 45 ADTS frames of
 * 1024 samples each (the encoder adds one frame of priming).
 */
@RunWith(RobolectricTestRunner.class)
public class MyDecoderAacTest {
	@Test
	public void decodesEveryWholeFrameToTheTone() throws Exception {
		byte[] stream = Files.readAllBytes(Paths.get("stubs/server/standin/stream.aac"));
		short[] pcm = new short[100000];
		assertEquals(45 * 1024, new MyDecoderAac().decode(stream, stream.length, pcm));
		// 440 Hz crosses zero 880 times a second.
		int crossings = 0;
		for (int i = 22050; i < 44100; i++) {
			crossings += (pcm[i - 1] < 0) != (pcm[i] < 0) ? 1 : 0;
		}
		assertTrue(String.valueOf(crossings), crossings > 870 && crossings < 890);
		// The first frame has 266 bytes; a cut frame after it is left out.
		assertEquals(1024, new MyDecoderAac().decode(stream, 300, pcm));
	}
}

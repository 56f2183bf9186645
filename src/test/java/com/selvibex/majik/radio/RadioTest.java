/*
 * Checks the radio from the button down to the audio track, and also the stream reader and the
 * player on their own. PcmTrack replaces Robolectric's AudioTrack shadow for the whole class,
 * recording a copy of every 16-bit write and the track's sample rate in static fields that setUp
 * empties. The button test reads those writes to check the decoded tone, and the StreamDownloader
 * tests feed it temp files through file URIs. The remaining tests cover a failed start, an unbound
 * accessor, a connection dropped mid-chunk, and AudioTrackPlayer's write order and stop.
 */
package com.selvibex.majik.radio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.view.View;

import com.selvibex.MyDecoderAacTest;
import com.selvibex.TestApp;
import com.selvibex.core.AppManager;
import com.selvibex.core.R;
import com.selvibex.core.RadioAccessor;
import com.selvibex.majik.views.SetupView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * The radio (job 18): the button streams the stand-in's ADTS stream through RadioService,
 * StreamDownloader, MyDecoderAac and AudioTrackPlayer to the AudioTrack, and pauses on a second press.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RadioTest.PcmTrack.class)
public class RadioTest {
	/** Robolectric's track drops 16-bit writes; this one keeps what was written, in order. */
	@Implements(AudioTrack.class)
	public static class PcmTrack extends ShadowAudioTrack {
		/**
		 * Static, because Robolectric creates the shadow instances. It is written from the playing
		 * thread, hence copy-on-write, and cleared in setUp so tests don't see each other's
		 * writes.
		 */
		static final List<short[]> written = new CopyOnWriteArrayList<short[]>();
		/**
		 * Volatile so the test thread sees the rate that the writing thread stored last.
		 */
		static volatile int rate;
		@RealObject AudioTrack track;

		@Implementation
		protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
			rate = track.getSampleRate();
			written.add(Arrays.copyOfRange(data, offset, offset + size));
			return size;
		}
	}

	@Before
	public void setUp() throws Exception {
		PcmTrack.written.clear();
		TestApp.start();
	}

	@After
	public void tearDown() {
		TestApp.stop();
	}

	@Test
	public void radioButtonPlaysTheStreamAndPauses() throws Exception {
		Activity screen = TestApp.follow(TestApp.launch(SetupView.class));
		// Waits until AppManager has the stream URL from the brand's settings before pressing.
		assertTrue(TestApp.waitFor(() -> AppManager.instance().getStreamUrl() != null));
		View button = screen.findViewById(R.id.app_radio_button);
		button.performClick();
		// Two writes and a re-enabled button show that playback is under way and the start has
		// completed.
		assertTrue(TestApp.waitFor(() -> PcmTrack.written.size() >= 2 && button.isEnabled()));
		RadioAccessor radio = AppManager.getRadioServiceAccessor();
		assertTrue(radio.isInState(1));
		assertEquals(R.drawable.btn_radio_stop, shadowOf(button.getBackground()).getCreatedFromResId());
		// The track gets the stream's tone, whole frames of both channels at a time.
		assertTrue(TestApp.waitFor(() -> written().length >= 2 * 33075));
		assertTrue(PcmTrack.written.get(0).length % 2048 == 0);
		assertEquals(22050, PcmTrack.rate);
		MyDecoderAacTest.assertTone(written(), 11025);

		button.performClick();
		// Second press: the service state and the button's play drawable change once the button is
		// enabled again.
		assertTrue(TestApp.waitFor(() -> radio.isInState(3) && button.isEnabled()));
		assertEquals(R.drawable.btn_radio_play, shadowOf(button.getBackground()).getCreatedFromResId());
	}

	@Test
	public void downloaderCutsBeforeTheLastFrameMarkerAndAppendsTheFirstHeader() throws Exception {
		// 10 bytes before the first frame, then frames of 1000 bytes: FF F9, their number, 0xFF filler.
		byte[] data = new byte[10 + 12 * 1000];
		Arrays.fill(data, (byte) 0xFF);
		for (int frame = 0; frame < 12; frame++) {
			// Only the second byte is set, because the first is already 0xFF from the fill. This
			// gives FF F9 and then the frame number at each frame start: 10, 1010, 2010 and so on.
			data[10 + frame * 1000 + 1] = (byte) 0xF9;
			data[10 + frame * 1000 + 2] = (byte) frame;
		}
		StreamDownloader downloader = new StreamDownloader(file(data));
		// The header appended to each read is the first frame's first 4 bytes, FF F9 00 FF.
		byte[] header = Arrays.copyOfRange(data, 10, 14);
		// Worked through: reading starts at the first marker, byte 10, and 4092 bytes reach byte
		// 4102. The last marker inside that range is at 4010, so 4000 bytes come back plus the
		// header. The bytes after 4010 are kept for the next read, which returns 4010 to 8010.
		assertArrayEquals(concat(Arrays.copyOfRange(data, 10, 4010), header), downloader.read());
		assertArrayEquals(concat(Arrays.copyOfRange(data, 4010, 8010), header), downloader.read());
		downloader.close();
	}

	@Test
	public void downloaderHandsOnAFullBufferWithoutALaterMarker() throws Exception {
		// One frame marker, then 6000 bytes without one.
		byte[] data = new byte[6000];
		data[0] = (byte) 0xFF;
		data[1] = (byte) 0xF9;
		StreamDownloader downloader = new StreamDownloader(file(data));
		// There is no later marker to cut at, so all 4092 bytes go out, plus the first 4 bytes as
		// the header: 4096 in all.
		assertArrayEquals(concat(Arrays.copyOf(data, 4092), Arrays.copyOf(data, 4)), downloader.read());
		downloader.close();
	}

	@Test
	public void downloaderKeepsAnsweringNullAfterTheStreamEnds() throws Exception {
		// 100 zero bytes hold no frame marker.
		StreamDownloader downloader = new StreamDownloader(file(new byte[100]));
		// Two hundred calls check that reading past the end keeps returning null rather than
		// failing.
		for (int i = 0; i < 200; i++) {
			assertNull(downloader.read());
		}
		downloader.close();
	}

	@Test
	public void failedStartLeavesTheRadioStopped() throws Exception {
		// Binding and then closing a socket gives a port that nothing is listening on once the
		// stream connection is tried.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		AppManager.instance().saveSettings(Collections.singletonMap("stream_url", "http://localhost:" + closed.getLocalPort() + "/"));
		RadioService radio = Robolectric.setupService(RadioService.class);
		radio.play("url");
		// Checked right after play returns, with no wait: the failed connection must already have
		// left the service in state 2.
		assertTrue(radio.isInState(2));
	}

	@Test
	public void accessorAnswersFalseBeforeTheServiceIsBound() {
		assertFalse(new RadioServiceAccessor(TestApp.app()).isInState(2));
	}

	@Test
	public void droppedStreamEndsThePlayThread() throws Exception {
		// A chunked answer whose connection closes after 5000 bytes, inside its first chunk.
		ServerSocket server = new ServerSocket(0);
		new Thread(() -> {
			// Try-with-resources closes the client socket and the listener after the write, which
			// cuts the response off.
			try (ServerSocket s = server; Socket client = server.accept()) {
				BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream()));
				// Reads the request headers up to the blank line before answering.
				while (!request.readLine().isEmpty()) { }
				// The chunk size 2000 is hexadecimal, i.e. 8192 bytes, so the connection closes
				// after 5000 bytes, inside that chunk.
				client.getOutputStream().write(("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n2000\r\n"
						+ "\0".repeat(5000)).getBytes());
			} catch (IOException e) { }
		}).start();
		StreamingMediaPlayer player = new StreamingMediaPlayer();
		player.startStreaming("http://localhost:" + server.getLocalPort() + "/");
		// The player must stop working by itself once the stream breaks; stopStreaming is then
		// called on an already ended player.
		assertTrue(TestApp.waitFor(() -> !player.isWorking()));
		player.stopStreaming();
	}

	@Test
	public void playerWritesBuffersInOrderAndStops() throws Exception {
		// Built directly so that AudioTrackPlayer is tested without the decoder or the service;
		// its writes still reach PcmTrack.
		AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, 22050, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT, 4096, AudioTrack.MODE_STREAM);
		track.play();
		AudioTrackPlayer player = new AudioTrackPlayer(track);
		// playThread is private; it is read by reflection so the test can join it after stop.
		Field field = AudioTrackPlayer.class.getDeclaredField("playThread");
		field.setAccessible(true);
		Thread thread = (Thread) field.get(player);
		// The second argument is the count to write, so of {1, 2, 9} only {1, 2} reach the track.
		player.playThis(new short[] { 1, 2, 9 }, 2);
		player.playThis(new short[] { 3 }, 1);
		player.playThis(new short[] { 4, 5 }, 2);
		assertTrue(TestApp.waitFor(() -> PcmTrack.written.size() == 3));
		assertArrayEquals(new short[] { 1, 2 }, PcmTrack.written.get(0));
		assertArrayEquals(new short[] { 3 }, PcmTrack.written.get(1));
		assertArrayEquals(new short[] { 4, 5 }, PcmTrack.written.get(2));

		player.stop();
		// Waits up to 10 s for the thread to end after stop.
		thread.join(10000);
		assertFalse(thread.isAlive());
		assertEquals(AudioTrack.PLAYSTATE_STOPPED, track.getPlayState());
	}

	private static short[] written() {
		// Joins all recorded writes in order; each write grows the array by copying it.
		short[] all = new short[0];
		for (short[] buffer : PcmTrack.written) {
			all = Arrays.copyOf(all, all.length + buffer.length);
			System.arraycopy(buffer, 0, all, all.length - buffer.length, buffer.length);
		}
		return all;
	}

	private static String file(byte[] data) throws IOException {
		File file = File.createTempFile("stream", ".aac");
		file.deleteOnExit();
		Files.write(file.toPath(), data);
		// A file URI, so that StreamDownloader opens the temp file the same way it opens a stream
		// URL.
		return file.toURI().toString();
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] both = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, both, a.length, b.length);
		return both;
	}
}

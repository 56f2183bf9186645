/*
 * Puts a recording handler in as the JVM's default uncaught exception handler before the app
 * starts, so the DebugTools made during start-up keeps it as the handler to pass crashes on to.
 * tearDown restores the default found at the start. The first test crashes a fresh thread and
 * reads the dump from the app's files directory. The second builds its own DebugTools to check
 * installing and removing its hook.
 */
package com.selvibex.core.debug;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.selvibex.TestApp;
import com.selvibex.majik.views.SetupView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The crash dump (job 20): DebugTools, made once at start-up, writes an uncaught exception's stack
 * trace to crash_dump.txt and hands the crash to the handler that was there before.
 */
@RunWith(RobolectricTestRunner.class)
public class DebugToolsTest {
	private Thread.UncaughtExceptionHandler original;
	private final List<Throwable> handedOn = new ArrayList<Throwable>();
	/**
	 * Records each throwable passed on, so the test can see that the crash reached the earlier
	 * handler.
	 */
	private final Thread.UncaughtExceptionHandler previous = (t, e) -> handedOn.add(e);

	@Before
	public void setUp() throws Exception {
		original = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(previous);
		TestApp.start();
	}

	@After
	public void tearDown() {
		TestApp.stop();
		Thread.setDefaultUncaughtExceptionHandler(original);
	}

	@Test
	public void crashIsDumpedToFileAndHandedOn() throws Exception {
		Thread.UncaughtExceptionHandler hook = Thread.getDefaultUncaughtExceptionHandler();
		// App start has already put the dump hook in place over the recording handler.
		assertNotSame(previous, hook);
		TestApp.launch(SetupView.class);
		// Launching a screen must not replace the hook that start-up installed.
		assertSame(hook, Thread.getDefaultUncaughtExceptionHandler());

		Thread crashing = new Thread(() -> {
			throw new IllegalStateException("crash in test");
		});
		crashing.start();
		// The uncaught exception handler runs on the dying thread before it ends, so once join
		// returns the dump file has been written.
		crashing.join();

		String dump = new String(Files.readAllBytes(new File(TestApp.app().getFilesDir(), "crash_dump.txt").toPath()), "UTF-8");
		// The dump starts with the exception's toString, followed by its first frame, which is the
		// lambda in this class.
		assertTrue(dump, dump.startsWith("java.lang.IllegalStateException: crash in test\n\tat " + getClass().getName()));
		assertSame(IllegalStateException.class, handedOn.get(0).getClass());
	}

	@Test
	public void installsOnceAndUninstallsToPreviousHandler() {
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// The constructor installs the hook at once, so the following enableExceptionLogging call
		// leaves the same hook in place.
		DebugTools tools = new DebugTools();
		Thread.UncaughtExceptionHandler hook = Thread.getDefaultUncaughtExceptionHandler();
		assertNotSame(before, hook);
		tools.enableExceptionLogging();
		assertSame(hook, Thread.getDefaultUncaughtExceptionHandler());

		tools.disableExceptionLogging();
		assertSame(before, Thread.getDefaultUncaughtExceptionHandler());
		// A second disable still leaves the earlier handler, and a later enable installs a hook
		// again.
		tools.disableExceptionLogging();
		assertSame(before, Thread.getDefaultUncaughtExceptionHandler());
		tools.enableExceptionLogging();
		assertNotSame(before, Thread.getDefaultUncaughtExceptionHandler());
	}
}

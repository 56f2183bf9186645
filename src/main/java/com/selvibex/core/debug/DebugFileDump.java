/*
 * Appends crash text to a private file so successive reports accumulate; clone returns a fresh
 * instance because the object holds no state.
 */
package com.selvibex.core.debug;

import android.util.Log;

import com.selvibex.core.api.AppConfig;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * Appends each crash report to crash_dump.txt in the application's files directory.
 */
public class DebugFileDump implements DebugDumpOutputMethod {
	public static final String DUMP_FILE_NAME = "crash_dump.txt";

	@Override
	public DebugDumpOutputMethod clone() {
		return new DebugFileDump();
	}

	@Override
	public void output(String debugInfo) {
		File dumpFile = new File(AppConfig.instance().getContext().getFilesDir(), DUMP_FILE_NAME);
		try {
			// The true flag opens the file in append mode and creates it when absent, instead of
			// overwriting earlier dumps.
			Writer writer = new FileWriter(dumpFile, true);
			try {
				writer.write(debugInfo);
			} finally {
				// Closed in finally so the handle is released even when write throws.
				writer.close();
			}
		} catch (IOException e) {
			Log.e("DebugFileDump", "Can't write crash dump", e);
		}
	}
}

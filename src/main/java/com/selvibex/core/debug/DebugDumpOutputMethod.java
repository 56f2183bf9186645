package com.selvibex.core.debug;

/**
 * Where DebugTools writes a crash report. DebugTools takes a fresh clone for each crash.
 */
public interface DebugDumpOutputMethod {
	DebugDumpOutputMethod clone();

	void output(String debugInfo);
}

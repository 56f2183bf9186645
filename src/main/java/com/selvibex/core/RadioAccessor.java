package com.selvibex.core;

/**
 * What the screens need of the radio, whichever service plays it.
 */
public interface RadioAccessor {
	void play(String url);

	void pause();

	boolean isInState(int state);
}

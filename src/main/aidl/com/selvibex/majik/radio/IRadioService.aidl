package com.selvibex.majik.radio;

import com.selvibex.majik.radio.RadioState;

interface IRadioService {
	void play(String url);
	void stop();
	void pause();
	RadioState getState();
	boolean isInState(int state);
}

/*
 * Runs the radio as an Android service: onBind hands out an IRadioService stub whose every call
 * forwards to the service's own methods. Play, pause and stop drive one StreamingMediaPlayer
 * created in onCreate. Each records its outcome as an integer state in a RadioState, which callers
 * query through getState or isInState. Listeners are kept in a static list shared by all
 * instances.
 */
package com.selvibex.majik.radio;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.selvibex.core.AppManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class RadioService extends Service{
	
	private static final String TAG = "RadioService"; 
	
	private static List<RadioStateListener> listeners = new ArrayList<RadioStateListener>();
	
	private RadioState radioState;
	private StreamingMediaPlayer radioStreamer;

	@Override
	public IBinder onBind(Intent intent) {
		// A new stub is built for each bind, but all of them act on this same service instance.
		return new IRadioService.Stub() {
			@Override
			public void play(String url) throws RemoteException {
				RadioService.this.play(url);
			}
			@Override
			public void stop() throws RemoteException {
				RadioService.this.stop();
			}
			@Override
			public void pause() throws RemoteException {
				RadioService.this.pause();
			}

			@Override
			public RadioState getState() throws RemoteException {
				return RadioService.this.getRadioState();
			}

			@Override
			public boolean isInState(int state) throws RemoteException
					{
				return RadioService.this.isInState(state);
			}
		};
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		this.radioState = new RadioState();
		this.radioStreamer = new StreamingMediaPlayer();
		
		// State codes as used here: 1 after a play that started, 2 after creation and after stop,
		// 3 after pause.
		setState(2);
	}
	
	protected RadioState getRadioState(){
		return radioState;
	}
	
	public void play(String url) {
		try {
			// State 1 is set only if startStreaming returns without an IOException; on failure the
			// state keeps its previous value.
			radioStreamer.startStreaming(AppManager.instance().getStreamUrl());
			setState(1);
		} catch (IOException e) {
			Log.e(getClass().getName(), "Error starting to stream audio.", e);
		}
	}

	public void pause() {
		// Pause stops the stream just as stop does; only the recorded state, 3 instead of 2, tells
		// the two apart.
		radioStreamer.stopStreaming();
		setState(3);
	}
	
	public boolean isInState(int state){
		return radioState.getState() == state;	
	}

	public void stop() {
		radioStreamer.stopStreaming();
		setState(2);
	}

	protected void firePlayerStartEvent() {}
	protected void firePlayerPauseEvent() {}
	protected void firePlayerStopEvent() {}
	protected void firePlayingEvent() {}
	
	protected void setState(int state) {
		radioState.setState(state);
	}
	
	public static void addListener(RadioStateListener listener){
		listeners.add(listener);
	}
	
	public static void removeListener(RadioStateListener listener){
		listeners.remove(listener);
	}
}

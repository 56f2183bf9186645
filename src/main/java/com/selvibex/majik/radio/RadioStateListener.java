/*
 * Callback base with empty defaults, so a listener overrides only the radio events it needs.
 */
package com.selvibex.majik.radio;

public abstract class RadioStateListener{
	public void onStart(String url){}
	public void onStop(){}
	public void onPause(){}
	public void onError(int errorCode){}
}

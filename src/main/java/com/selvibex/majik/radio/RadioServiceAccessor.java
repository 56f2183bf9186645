/*
 * Forwards the RadioAccessor calls to the IRadioService stub of RadioService. Through its two
 * overrides, the base class receives the service class and a way to turn a binder into that stub.
 * Each call is skipped while getService returns null. A RemoteException is logged rather than
 * thrown, so callers do not see it.
 */
package com.selvibex.majik.radio;

import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.selvibex.core.RadioAccessor;

public class RadioServiceAccessor extends BaseServiceAccessor<IRadioService> implements RadioAccessor {

	private static final String TAG = "ServiceAccessor";
	private  static final String REMOTE_EXCEPTION = "RemoteException";
	
	public RadioServiceAccessor(Context context) {
		super(context);
	}

	public void play(String url) {
		try {
			if (getService() != null) {
				getService().play(url);
			}
		} catch (RemoteException e) {
			Log.e(TAG, REMOTE_EXCEPTION, e);
		}
	}

	public void pause() {
		try {
			if (getService() != null) {
				getService().pause();
			}
		} catch (RemoteException e) {
			Log.e(TAG, REMOTE_EXCEPTION, e);
		}
	}

	public void stop() {
		try {
			if (getService() != null) {
				getService().stop();
			}
		} catch (RemoteException e) {
			Log.e(TAG, REMOTE_EXCEPTION, e);
		}
	}
	
	/**
	 * Returns false while no service is bound, or when the remote call throws.
	 */
	public boolean isInState(int audioState) {
		boolean result = false;
		try {
			if (getService() != null) {
				result = getService().isInState(audioState);
			}
		} catch (RemoteException e) {
			Log.e(TAG, REMOTE_EXCEPTION, e);
		}
		return result;
	}
	
	@Override
	protected IRadioService createServiceStub(IBinder binder) {
		// asInterface turns the raw binder into a typed proxy for the calls above.
		return IRadioService.Stub.asInterface(binder);
	}

	@Override
	protected Class<?> getServiceClass() {
		return RadioService.class;
	}
}

package com.selvibex.majik.radio;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the service named by getServiceClass as soon as it is built. getService returns null until
 * the connection is made, and again after the service disconnects.
 */
public abstract class BaseServiceAccessor<T> {
	private T service;

	private ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			service = createServiceStub(binder);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			service = null;
		}
	};

	public BaseServiceAccessor(Context context) {
		context.bindService(new Intent(context, getServiceClass()), connection, Context.BIND_AUTO_CREATE);
	}

	protected abstract T createServiceStub(IBinder binder);

	protected abstract Class<?> getServiceClass();

	protected T getService() {
		return service;
	}
}

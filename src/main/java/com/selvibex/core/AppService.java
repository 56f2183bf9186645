package com.selvibex.core;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.selvibex.core.api.AsyncCallback;
import com.selvibex.core.api.PollsStorage;
import com.selvibex.core.entities.PollItem;
import com.selvibex.core.utils.ContextHandler;
import com.selvibex.core.utils.ViewUtils;

import java.util.List;

/**
 * Background service: while it runs, it asks the server for new polls and host content at a fixed
 * interval and posts a notification, which opens HostView, when new polls arrive.
 */
public class AppService extends Service {
	public static final long POLLS_REQUEST_INTERVAL = 60 * 1000;
	private static final int NEW_HOST_CONTENT_NOTIFICATION_ID = 1;

	private Handler handler = ContextHandler.instance().get();

	private Runnable pollsRequest = new Runnable() {
		@Override
		public void run() {
			// Polls belong to the signed-in user, so nothing is asked while nobody is.
			if (AppManager.instance().user().isAuthenticated()) {
				PollsStorage.instance().requestNewPolls(newPollsCallback);
			}
			// HostModel follows too, so the HostView that the notification opens shows what came.
			AppManager.instance().callRecurring(null);
			handler.postDelayed(this, POLLS_REQUEST_INTERVAL);
		}
	};

	private AsyncCallback<PollItem> newPollsCallback = new AsyncCallback<PollItem>() {
		@Override
		public void onResult(List<PollItem> newPolls) {
			if (!newPolls.isEmpty()) {
				NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				manager.notify(NEW_HOST_CONTENT_NOTIFICATION_ID, ViewUtils.getNotification(AppService.this,
						R.drawable.poll_unvoted, getString(R.string.new_host_content_info)));
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// HostView shows HostModel as it opens, so the recurring call fills it from the start.
		AppManager.instance().callRecurring(null);
		handler.postDelayed(pollsRequest, POLLS_REQUEST_INTERVAL);
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacks(pollsRequest);
		super.onDestroy();
	}
}

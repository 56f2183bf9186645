package com.selvibex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Adapter;
import android.widget.TextView;

import com.selvibex.core.AppManager;
import com.selvibex.core.AppService;
import com.selvibex.core.HostModel;
import com.selvibex.core.api.AppConfig;
import com.selvibex.core.api.PollsStorage;
import com.selvibex.core.blockedusers.BlockedUserKeeper;
import com.selvibex.core.utils.AppHttpUtils;
import com.selvibex.core.utils.ContextHandler;
import com.selvibex.core.views.CommonView;
import com.selvibex.facebook.FacebookUtils;
import com.selvibex.facebook.SessionEvents;
import com.selvibex.majik.radio.RadioService;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.StandInServer;

/**
 * Runs the app under Robolectric as Android would, against the stand-in server: it does the host's
 * part that Robolectric leaves out (creating started services, handing RadioService's binder to the
 * bind), runs the main looper while the app waits on the network, and prints what a screen shows.
 */
public class TestApp {
	public static StandInServer server;

	/**
	 * Starts a fresh stand-in server (its data as in the file) and points the app at it. The port is
	 * kept for the whole JVM, since twitter4j reads its URLs once.
	 */
	public static void start() throws Exception {
		resetStatics();
		String port = System.getProperty("standin.port");
		server = StandInServer.start(port == null ? 0 : Integer.parseInt(port));
		if (port == null) {
			port = String.valueOf(server.getPort());
			System.setProperty("standin.port", port);
			String base = "http://localhost:" + port;
			System.setProperty("twitter4j.restBaseURL", base + "/twitter/1/");
			System.setProperty("twitter4j.searchBaseURL", base + "/twitter/search/");
			System.setProperty("twitter4j.oauth.requestTokenURL", base + "/twitter/oauth/request_token");
			System.setProperty("twitter4j.oauth.authorizationURL", base + "/twitter/oauth/authorize");
			System.setProperty("twitter4j.oauth.accessTokenURL", base + "/twitter/oauth/access_token");
			System.setProperty("facebook.graph.url", base + "/graph");
		}
		AppManager.instance().init(app());
		AppManager.instance().setSettingsServerUrl("localhost:" + port);
		Application app = app();
		RadioService radio = Robolectric.setupService(RadioService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RadioService.class),
				radio.onBind(new Intent(app, RadioService.class)));
	}

	public static void stop() {
		if (server != null) {
			server.stop();
			server = null;
		}
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Launches an activity as the launcher or another screen would, and creates the services it starts. */
	public static <T extends Activity> T launch(Class<T> screen, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(screen,
				intent == null ? new Intent(app(), screen) : intent).setup();
		startServices();
		idle();
		return controller.get();
	}

	public static <T extends Activity> T launch(Class<T> screen) {
		return launch(screen, null);
	}

	/** Follows the last activity that this one started. */
	public static Activity follow(Activity from) throws Exception {
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null) {
			return null;
		}
		@SuppressWarnings("unchecked")
		Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
		return launch(screen, next);
	}

	private static void startServices() {
		Intent intent;
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			if (AppService.class.getName().equals(intent.getComponent().getClassName())) {
				Robolectric.buildService(AppService.class, intent).create().startCommand(0, 1);
			}
		}
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, for at most ten seconds. */
	public static boolean waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return false;
	}

	/** The texts a screen shows, one a line, and each list's rows as the list's adapter builds them. */
	public static String describe(Activity screen) {
		StringBuilder out = new StringBuilder(screen.getClass().getName()).append('\n');
		describe(screen.getWindow().getDecorView(), out, "  ");
		return out.toString();
	}

	private static void describe(View view, StringBuilder out, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(indent).append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof AdapterView) {
			Adapter adapter = ((AdapterView<?>) view).getAdapter();
			for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
				out.append(indent).append("row ").append(i).append(":\n");
				describe(adapter.getView(i, null, (ViewGroup) view), out, indent + "  ");
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				describe(((ViewGroup) view).getChildAt(i), out, indent);
			}
		}
	}

	/**
	 * The app's singletons outlive one test in Robolectric's reused sandbox; each test starts from
	 * none, as a new process would.
	 */
	private static void resetStatics() throws Exception {
		for (Class<?> type : new Class<?>[] { AppManager.class, AppConfig.class, HostModel.class,
				PollsStorage.class, BlockedUserKeeper.class, AppHttpUtils.class, CommonView.class,
				ContextHandler.class, FacebookUtils.class, SessionEvents.class }) {
			for (Field field : type.getDeclaredFields()) {
				int modifiers = field.getModifiers();
				if (Modifier.isStatic(modifiers) && !field.getType().isPrimitive()) {
					field.setAccessible(true);
					if (Collection.class.isAssignableFrom(field.getType())) {
						((Collection<?>) field.get(null)).clear();
					} else if (!Modifier.isFinal(modifiers)) {
						field.set(null, null);
					}
				}
			}
		}
	}
}

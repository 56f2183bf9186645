package com.selvibex.core;

import com.selvibex.core.navigation.NavigationConstants;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Says which screens, keyed by canonical class name, and which features, such as "radio_access",
 * need a signed-in user in each app type. Keys not in the table are open to everyone.
 */
public class AuthModel {
	public static final String RADIO_APP = "radio";

	private static AuthModel instance;

	private Map<String, Set<String>> authRequired = new HashMap<String, Set<String>>();

	private AuthModel() {
		// Host content is fetched, and polls are voted on, with the user's credentials. The
		// radio, news and tweets are open.
		authRequired.put(RADIO_APP, new HashSet<String>(Arrays.asList(NavigationConstants.HOST_VIEW)));
	}

	public static synchronized AuthModel instance() {
		if (instance == null) {
			instance = new AuthModel();
		}
		return instance;
	}

	public boolean isAuthenticationRequired(String appType, String key) {
		Set<String> keys = authRequired.get(appType);
		return keys != null && keys.contains(key);
	}
}

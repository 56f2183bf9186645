/*
 * Adds the brand's own view keys to the shared navigation constants; each key is the canonical
 * class name of its view, so tabs can match views by that name.
 */
package com.selvibex.majik.navigation;

import com.selvibex.core.navigation.NavigationConstants;
import com.selvibex.majik.views.FacebookFriendsView;
import com.selvibex.majik.views.settings.SettingsIFanView;
import com.selvibex.majik.views.settings.SettingsView;

public interface BrandNavigationConstants extends NavigationConstants{

    public String FRIENDS_VIEW = FacebookFriendsView.class.getCanonicalName();
    public String SETTINGS_VIEW = SettingsView.class.getCanonicalName();
    public String SETTINGS_IFAN_VIEW = SettingsIFanView.class.getCanonicalName();

}

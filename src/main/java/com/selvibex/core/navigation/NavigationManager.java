/*
 * Base class for screen navigation: a subclass supplies createManager and an initNavigationBar
 * that must set navigationBar before any other method uses it. init stores the activity and then
 * builds the bar. onViewChanged clears every tab's selection and starts an activity for the given
 * class.
 */
package com.selvibex.core.navigation;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

public abstract class NavigationManager implements NavigationConstants {

    protected Activity activity;
    protected NavigationBar navigationBar;

    public abstract NavigationManager createManager(Activity activity);
    public abstract void initNavigationBar();

    public void setTabSelection(String viewKey) {
        navigationBar.setActiveTab(viewKey);
    }

    public void init(Activity initActivity) {
        activity = initActivity;
        initNavigationBar();
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void addLayoutTo(ViewGroup layout) {
        // Removing the bar first lets this run again on the same layout without adding it twice;
        // addView still throws if the bar is attached to a different parent.
        layout.removeView(navigationBar.getLayout());
        layout.addView(navigationBar.getLayout());
    }

    public void onViewChanged(Class viewClass) {
        navigationBar.resetTabsSelection();
        goToNewView(viewClass);
    }

    private void goToNewView(Class viewClass) {
        // The intent targets the given class and is started from the current activity.
        Intent intent = new Intent(activity.getApplicationContext(), viewClass);
        activity.startActivity(intent);
    }

}

/*
 * Inflates the navigation_bar layout and adds each Tab's view to its tab container with equal
 * weight, keeping the tabs in a list for selection. setActiveTab clears every tab and then selects
 * those whose keys hold the given view key. getLayout hands the root view to whoever places the
 * bar.
 */
package com.selvibex.core.navigation;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.selvibex.core.R;
import com.selvibex.core.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class NavigationBar {

    private Context context;
    private List<Tab> tabs = new ArrayList<Tab>();

    private ViewGroup tabRootLayout;
    private ViewGroup tabsContainer;

    public NavigationBar(Context context) {
        this.context = context;

        initTabContainerLayout();
    }

    public void addTab(Tab tab) {
        tabs.add(tab);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // Weight 1 on every tab makes them share the container's space equally, so four tabs each
        // get a quarter.
        lp.weight = 1.0f;
        tabsContainer.addView(tab.getView(), lp);
    }

    public ViewGroup getLayout() {
        return tabRootLayout;
    }

    public void resetTabsSelection() {
        for ( Tab tab : tabs) {
            tab.setSelected(false);
        }
    }

    /**
     * Several tabs may end up selected if they share a key, and none are if no tab holds the key.
     */
    public void setActiveTab(String viewKey) {
        resetTabsSelection();

        for (Tab tab : tabs) {
           if(tab.shouldBeSelectedForView(viewKey)) {
               tab.setSelected(true);
           }
        }
    }

    private void initTabContainerLayout() {
        tabRootLayout = (ViewGroup)ViewUtils.loadLayout(context, R.layout.navigation_bar);
        // The inflated layout must contain a view with id navigation_tab_container, since addTab
        // adds every tab into it.
        tabsContainer = (ViewGroup)tabRootLayout.findViewById(R.id.navigation_tab_container);
    }

}

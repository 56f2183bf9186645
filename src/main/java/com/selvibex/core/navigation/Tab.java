/*
 * Inflates the tab layout, shows the given image in its image view and keeps the view keys the tab
 * is selected for. A click runs the supplied action and then marks the tab selected.
 */
package com.selvibex.core.navigation;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.selvibex.core.R;
import com.selvibex.core.utils.ViewUtils;

public class Tab {

    private Context context;
    private String[] viewsKeys;
    private int imageResourceId;
    private Runnable clickAction;

    private ViewGroup tabRootLayout;
    private ImageView imageView;

    public Tab(Context context, int imageResourceId, String[] viewKeys, Runnable tabClickAction) {
        this.context = context;
        this.imageResourceId = imageResourceId;
        this.clickAction = tabClickAction;
        this.viewsKeys = viewKeys;

        initTabViews();
        tabRootLayout.setOnClickListener(getTabOnClickListener());
    }

    public void setSelected(boolean isSelected) {
        imageView.setSelected(isSelected);
    }

    public void setEnable(boolean isEnabled) {
        imageView.setEnabled(isEnabled);
    }

    /**
     * Keys are matched with exact equals; a tab built with null keys is never selected this way.
     */
    public boolean shouldBeSelectedForView(String viewKey) {
        if (viewsKeys != null) {
            for (String key : viewsKeys) {
                if(key.equals(viewKey)) return true;
            }
        }
        return false;
    }

    public ViewGroup getView() {
        return tabRootLayout;
    }

    private View.OnClickListener getTabOnClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without an action, a click changes nothing, not even the selection.
                if(clickAction != null) {
                    clickAction.run();
                    // Only this tab is marked; clearing the other tabs is left to the action or to
                    // NavigationBar.
                    setSelected(true);
                }
            }
        };
    }

    private void initTabViews() {
        tabRootLayout = (ViewGroup) ViewUtils.loadLayout(context, R.layout.tab);
        imageView = (ImageView) tabRootLayout.findViewById(R.id.navigation_image_view);
        // setSelected and setEnable change only this image view's state, not the root layout.
        imageView.setImageResource(imageResourceId);
    }

}

/*
 * Lists the user's Facebook friends as matched by the app server, with the most recently online
 * first. init sets up the list, an ad banner and a progress dialog. If the user is not logged into
 * Facebook, init launches FacebookConnectView for a result, and a result code of 1 closes this
 * screen. getFriends runs from init when logged in and from every onResume while logged in. It
 * restores the session, fetches "/me/friends", reshapes the JSON, stores it on the user and sends
 * it to the server. The server's reply replaces items, which is sorted with FriendsSortByDate and
 * bound through a new adapter.
 */
package com.selvibex.facebook;

import android.app.ProgressDialog;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.selvibex.core.AppManager;
import com.selvibex.core.R;
import com.selvibex.core.UserDataManager;
import com.selvibex.core.ViewHolder;
import com.selvibex.core.api.AsyncCallback;
import com.selvibex.core.api.JSONParserUtils;
import com.selvibex.core.entities.FriendItem;
import com.selvibex.core.utils.AppHttpUtils;
import com.selvibex.core.utils.AppUtils;
import com.selvibex.core.utils.ViewUtils;
import com.selvibex.core.views.CommonView;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows the Facebook friends of a user.
 * 
 */
public class FacebookFriendsView extends CommonView {

  private ListView list;
  /**
   * Null until the first server reply, then replaced on each reply; the adapter reads this field
   * directly.
   */
  private List<FriendItem> items;

  private ProgressDialog progress;

  @Override
  protected int getLayoutId() {
    return R.layout.facebook_friends;
  }

  @Override
  protected void init() {
    // Any exception during setup, including from getFriends, ends in the load error message.
    try {
      super.init();

      initViews();

      UserDataManager user = AppManager.instance().user();

      if (!user.isLoggedInFacebook()) {
        Intent intent = new Intent(getApplicationContext(), FacebookConnectView.class);
        // The request code is 1, but onActivityResult looks only at the result code.
        startActivityForResult(intent, 1);
      } else {
        getFriends();
      }
    } catch (Exception e) {
      showLoadErrorMessage();
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // FacebookConnectView sets 1 only when cancelled; other results leave this screen open, so
    // onResume can load friends once the login flag is set.
    if (resultCode == 1) {
      finish();
    }
  }

  @Override
  protected boolean shouldUseRadio() {
    return true;
  }

  private void initViews() {
    initListView();
    initAdsBanner();

    // The dialog is created before init calls getFriends, which shows it.
    progress = ViewUtils.getProgressDialog(this, R.string.getting_friends, true);
  }

  @Override
  protected void onResume() {
    super.onResume();

    try {
      UserDataManager user = AppManager.instance().user();

      if (user.isLoggedInFacebook()) {
        getFriends();
      }
    } catch (Exception e) {
      // A failure here only hides the progress dialog, with no message shown.
      if (progress != null) {
        progress.dismiss();
      }
    }
  }

  private void initListView() {
    list = (ListView) findViewById(R.id.friends_list_view);
    list.setItemsCanFocus(false);
  }

  private void initAdsBanner() {
    // The banner is loaded from the ad URL returned by getTwitterAdsUrl.
    View webView = ViewUtils.getAdsWebView(this, AppUtils.instance().getTwitterAdsUrl());

    ViewGroup adsBannerContainer = (ViewGroup) findViewById(R.id.friends_ads_container);
    // Removing existing children first leaves the container holding exactly one banner.
    adsBannerContainer.removeAllViews();
    adsBannerContainer.addView(webView);
  }

  /**
   * Fill listView with data from FriendItmList.
   */
  private void fillListViewWithData() {
    list.setAdapter(new ArrayAdapter<FriendItem>(getApplicationContext(),
        android.R.layout.simple_list_item_1, items) {

      private LayoutInflater mInflater = LayoutInflater.from(FacebookFriendsView.this);

      @Override
      public int getCount() {
        return items.size();
      }

      @Override
      public FriendItem getItem(final int position) {
        return items.get(position);
      }

      @Override
      public View getView(final int position, View convertView, final ViewGroup parent) {
        ViewHolder.FriendListItem holder;

        if (convertView == null) {
          convertView = mInflater.inflate(R.layout.friends_item_layout, null);

          holder = new ViewHolder.FriendListItem();
          holder.setNameView((TextView) convertView.findViewById(R.id.friend_item_name));
          holder.setOnlineTimeView((TextView) convertView
              .findViewById(R.id.friend_item_online_time));

          convertView.setTag(holder);
        } else {
          holder = (ViewHolder.FriendListItem) convertView.getTag();
        }

        holder.getNameView().setText(items.get(position).getName());
        // Each row builds its own formatter from the SHORT_DATE_FORMAT pattern.
        SimpleDateFormat dateFormat = new SimpleDateFormat(SHORT_DATE_FORMAT);
        Date onlineTime = items.get(position).getOnlineTime();

        if (onlineTime != null) {
          holder.getOnlineTimeView().setText(dateFormat.format(onlineTime));
        } else {
          // Friends without an online time show "Unknown date" in place of a date.
          holder.getOnlineTimeView().setText("Unknown date");
        }

        return convertView;
      }
    });
  }

  /**
   * Gets the friends from Facebook, create a unique string out of them and send them to the server.
   */
  private void getFriends() {
    // A fresh Facebook object is given the session that SessionStore saved, so no login prompt is
    // shown here.
    Facebook facebook = new Facebook();

    SessionStore.restore(facebook, this);

    // Failures from show are swallowed so the request still starts.
    try {
      if (progress != null) {
        progress.show();
      }
    } catch (Throwable t) {
      // Ignore.
    }

    new AsyncFacebookRunner(facebook).request("/me/friends", new AsyncRequestListener() {

      @Override
      public void onComplete(JSONObject JsonData) {
        // Change the format of the Json Object received from Facebook in order to be suitable for
        // sending to the server.

        JSONArray changedJsonObj = JSONParserUtils.instance().changeJsonFriendsFormat(JsonData);

        // Store the friend object in it's string format.
        AppManager.instance().user().setFacebookFriends(changedJsonObj.toString());

        AsyncCallback<String> callback = new AsyncCallback<String>() {

          @Override
          public void onResult(String result) {
            // Construct the friends list from the server response.
            items = JSONParserUtils.instance().getFacebookFriends(result);

            // Sort the friends' list by last online time.
            Collections.sort(items, new FriendsSortByDate());

            fillListViewWithData();

            closeProgressDialog();
          }

          @Override
          public void onError(String code, Throwable t) {
            closeProgressDialog();
            ViewUtils.showShortToast(FacebookFriendsView.this, R.string.facebook_get_friend_error);
          }
        };

        UserDataManager user = AppManager.instance().user();

        // Sends the stored credentials, Facebook uid, name and the friends string, and the reply
        // comes back to the callback above.
        AppHttpUtils.getFriendsAssociate(callback, user.getUserCredentials(),
            user.getFacebookUID(), user.getName(), changedJsonObj.toString());
      }

    });
  }

  private void closeProgressDialog() {
    try {
      if (progress != null) {
        progress.dismiss();
      }
    } catch (Exception e) {
      // Ignore
    }
  }

  @Override
  protected String getActivityName() {
    return "friends";
  }

  /**
   * Sort FriendsItmList by Date of online last time.
   * 
   */
  private class FriendsSortByDate implements Comparator<FriendItem> {
    @Override
    public int compare(FriendItem o1, FriendItem o2) {
      // Null entries sort after all non-null ones, and two nulls compare as equal.
      if (o1 == null && o2 == null) {
        return 0;
      }

      if (o1 == null) {
        return 1;
      }

      if (o2 == null) {
        return -1;
      }

      Date time1 = o1.getOnlineTime();
      Date time2 = o2.getOnlineTime();

      // Friends without an online time go last.
      if (time1 == null || time2 == null) {
        // Two null times give 0 because time1 == time2. When only time1 is null the result is 1,
        // which puts o1 after o2.
        return time1 == time2 ? 0 : time1 == null ? 1 : -1;
      }

      // Arguments are reversed for newest first: with o1 at 10:00 and o2 at 12:00 the result is
      // positive, so the 12:00 friend comes first.
      return time2.compareTo(time1);
    }
  }
}

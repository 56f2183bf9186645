/*
 * Shows the user's Facebook friends, sorted by online time, with an ad banner above the list. If
 * the user is not marked as logged in to Facebook, init starts FacebookConnectView, and a result
 * code of 1 from it closes this screen too. getFriends restores the stored session, requests
 * /me/friends, and converts and saves the JSON. It then sends that JSON with the user's
 * credentials to the app server. The server's string reply is parsed into items, sorted with
 * FriendsSortByDate and bound to the list. Both init and onResume call getFriends when the user is
 * logged in, and each successful reply replaces the adapter.
 */
package com.selvibex.majik.views;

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
import com.selvibex.core.UserDataManager;
import com.selvibex.core.ViewHolder;
import com.selvibex.core.api.AsyncCallback;
import com.selvibex.core.api.JSONParserUtils;
import com.selvibex.core.entities.FriendItem;
import com.selvibex.core.utils.AppHttpUtils;
import com.selvibex.core.utils.AppUtils;
import com.selvibex.core.utils.ViewUtils;
import com.selvibex.core.views.CommonView;
import com.selvibex.facebook.AsyncRequestListener;
import com.selvibex.facebook.SessionStore;
import com.selvibex.core.R;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Activity for get Facebook Friends
 * and show him all friends.
 * 
 */
public class FacebookFriendsView extends CommonView {
	private ListView list;
	/**
	 * The adapter's getCount, getItem and getView all read this field rather than the list passed
	 * to its constructor.
	 */
	private List<FriendItem> items;
	private ProgressDialog progress;
	
	@Override
	protected int getLayoutId() {
		return R.layout.facebook_friends;
	}
    
	@Override
	protected void init() {
		try{
			super.init();
			initViews();
			final UserDataManager user = AppManager.instance().user();
			if( !user.isLoggedInFacebook()) {
				Intent intent = new Intent(getApplicationContext(), FacebookConnectView.class);
				// onActivityResult checks only the result code, not this request code.
				startActivityForResult(intent, 1);
			} else {	
				getFriends();
			}
		} catch (Exception e) {
			// Any exception during setup, including layout lookups, ends in the load error
			// message.
			showLoadErrorMessage();
		}
	}

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only 1, which FacebookConnectView sets on cancel, closes this screen; after a successful
		// login onResume loads the friends.
		if (resultCode == 1){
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
		progress = ViewUtils.getProgressDialog(this, R.string.getting_friends, true);
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		try {
			final UserDataManager user = AppManager.instance().user();
			if(user.isLoggedInFacebook()) {
				getFriends();
			}
		}catch (Exception e) {
			// If loading fails here, the progress dialog is hidden so it does not stay on screen.
			if(progress != null)
				progress.dismiss();
		}
	}
	
	
	private void initListView() {
		list = (ListView) findViewById(R.id.friends_list_view);
		list.setItemsCanFocus(false);
	}
	
	
	private void initAdsBanner() {
		View v = ViewUtils.getAdsWebView(this, AppUtils.instance().getTwitterAdsUrl());
		ViewGroup container = (ViewGroup)findViewById(R.id.friends_ads_container);
		// Existing children are removed so repeated calls leave a single banner.
		container.removeAllViews();	
		container.addView(v);
	}

	
	private void fillListViewWithData() {
	 list.setAdapter(new ArrayAdapter<FriendItem>(getApplicationContext(),
			 android.R.layout.simple_list_item_1, items) {
		 // Rows are inflated with the activity as context, while the adapter itself was given the
		 // application context.
		 private LayoutInflater mInflater = LayoutInflater.from(FacebookFriendsView.this);
		
		 @Override
		 public int getCount() {
			 return items.size();
		 }
		
		 @Override
		 public FriendItem getItem(int position) {
			 return items.get(position);
		 }

	 @Override
	 public View getView(int position, View convertView, ViewGroup parent) {
		 ViewHolder.FriendListItem holder;

     // Recycled rows keep their ViewHolder in the tag, so findViewById runs only when a row is
     // first inflated.
     if (convertView == null) {
         convertView = mInflater.inflate(R.layout.friends_item_layout, null);

         holder = new ViewHolder.FriendListItem();
         holder.setNameView((TextView)convertView.findViewById(R.id.friend_item_name));
         holder.setOnlineTimeView((TextView)convertView.findViewById(R.id.friend_item_online_time));
         convertView.setTag(holder);
     } else {
         holder = (ViewHolder.FriendListItem)convertView.getTag();
     }

     holder.getNameView().setText(items.get(position).getName());
     
     // A new formatter is built for every row bound.
     SimpleDateFormat dateFormat =  new SimpleDateFormat(SHORT_DATE_FORMAT);
      
     Date date = items.get(position).getOnlineTime();
     // A friend with no online time shows the literal text "Unknown date".
     if (date != null)
    	 holder.getOnlineTimeView().setText(dateFormat.format(date)); 
     else
    	 holder.getOnlineTimeView().setText("Unknown date");
     	
     
     return convertView;
       }
	 });
	}


	private void getFriends() {
		final Facebook facebook = new Facebook();
		// Each call uses a fresh Facebook object filled from the stored session.
		SessionStore.restore(facebook, this);

		try {
			if (progress != null)
				progress.show();
		} catch (Throwable t) {
		}

		new AsyncFacebookRunner(facebook).request("/me/friends", new AsyncRequestListener() {
			@Override
			public void onComplete(JSONObject jsonData) {
				// The reformatted array is stored as a string on the user, and the same string is
				// sent to the server below.
				JSONArray changedJsonObj = JSONParserUtils.instance().changeJsonFriendsFormat(jsonData);
				AppManager.instance().user().setFacebookFriends(changedJsonObj.toString());

				final AsyncCallback<String> callback = new AsyncCallback<String>() {
					@Override
					public void onResult(String result) {
						items = JSONParserUtils.instance().getFacebookFriends(result);
						// Sorting happens before the adapter is created, so the list appears
						// already ordered.
						Collections.sort(items, new FriendsSortByDate());
						fillListViewWithData();
						closeProgressDialog();
					}

					@Override
					public void onError(String message, Throwable throwable) {
						closeProgressDialog();
						ViewUtils.showShortToast(FacebookFriendsView.this,
								R.string.facebook_get_friend_error);
					}
				};

				final UserDataManager user = AppManager.instance().user();

				// The friends list shown comes from the server's reply to this call, not directly
				// from Facebook's response.
				AppHttpUtils.getFriendsAssociate(callback, user.getUserCredentials(),
						user.getFacebookUID(), user.getName(), changedJsonObj.toString());
			}
		});
	}
	
	private void closeProgressDialog(){
		try {
			if(progress != null) {
				progress.dismiss();
			}
		} catch (Exception e) {
		}
	}
	
	
	/**
	 * Orders friends with a null item last, then those with no online time, and the rest by newest
	 * online time first; for example, times 10 and 20 compare as 20 minus 10 positive, so the 20
	 * entry comes first.
	 */
	private class FriendsSortByDate implements Comparator<FriendItem> {
		@Override
		public int compare(FriendItem entity1, FriendItem entity2) {
			if (entity1 == null && entity2 == null)
			    return 0;
			else if (entity1 == null)
			    return 1;
			else if (entity2 == null)
			    return -1;
			// friends without an online time go last
			else if (entity1.getOnlineTime() == null && entity2.getOnlineTime() == null)
			    return 0;
			else if (entity1.getOnlineTime() == null)
			    return 1;
			else if (entity2.getOnlineTime() == null)
			    return -1;
			else
			    return entity2.getOnlineTime().compareTo(entity1.getOnlineTime());
		}
	}

	
	@Override
	protected String getActivityName() {
		return "friends";
	}
	

}

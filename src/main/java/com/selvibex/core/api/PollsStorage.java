/*
 * Keeps polls in memory and hands them out one at a time for display. init stores the Context used
 * for toasts and, for an authenticated user, loads the full poll list; requestNewPolls later asks
 * for polls since a seconds-based timestamp. Both responses pass through getPolls, which reads the
 * parsed JSON root, and then through fillPollStack, which pushes them onto a stack with one entry
 * per id. getNextDisplayedPoll pops that stack and refills it from the full list when it runs dry,
 * so the full list repeats in a cycle.
 */
package com.selvibex.core.api;

import android.content.Context;

import com.selvibex.core.AppManager;
import com.selvibex.core.R;
import com.selvibex.core.entities.PollItem;
import com.selvibex.core.entities.PollOptionItem;
import com.selvibex.core.utils.AppHttpUtils;
import com.selvibex.core.utils.ViewUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PollsStorage extends JSONParser{
	
	/**
	 * Full list from the initial load; only initPollsData replaces it, so polls from
	 * requestNewPolls reach the stack but never this list.
	 */
	private List<PollItem> polls = new ArrayList<PollItem>();
	
	private Stack<PollItem> pollsStack = new Stack<PollItem>(); 
	
	private static PollsStorage instance;
	
	private Context context;
	
	/**
	 * Unix time in seconds, as a string, sent to the server as the lower bound for new polls.
	 */
	private String pollsTimestamp;
	
	private final static String POLL = "poll";
	private final static String ID = "id";
	private final static String CREATED_AT = "created_at";
	private final static String UPDATED_AT = "updated_at";
	private final static String STARTS_AT = "starts_at";
	private final static String ENDS_AT = "ends_at";


	private final static String POLL_OPTIONS = "poll_options";
	private final static String ANSWER = "answer";
	private final static String LIVE = "live";
	private final static String POLL_ID = "poll_id";
	private final static String VOTES = "votes";
	private final static String QUESTION = "question";
	private final static String VIEWS = "views";
	
	
	private PollsStorage(){}

	public static PollsStorage instance() {
		if (instance == null){
			instance = new PollsStorage();
		}
		return instance;
	}
	
	public void init(Context context) {
		this.context = context;
		// Without an authenticated user no load starts, so the stack and list stay empty and
		// getNextDisplayedPoll returns null until polls arrive.
		if (AppManager.instance().user().isAuthenticated()) {
			this.initPollsData();
		}
	}	
	
	public void requestNewPolls(final AsyncCallback<PollItem> newPollsCallback) {
		AsyncCallback<String> callback = new AsyncCallback<String>(){
			@Override
			public void onResult(String result) {
				try {
					initRoot(result);
					List<PollItem> newPolls = getPolls();
					// A JSON error makes getPolls return null, so fillPollStack throws and the
					// catch shows the host-not-found toast instead of calling newPollsCallback.
					fillPollStack(newPolls);
					newPollsCallback.onResult(newPolls);
				} catch (Exception e) {
					ViewUtils.showShortToast(context, R.string.host_not_found);
				}
				

			}

			@Override
			public void onError(String message, Throwable t) {
				ViewUtils.showShortToast(context, R.string.server_error);
			}

		};

	    // Taking the timestamp before the request and again right after it is sent makes each call
	    // ask for polls since the previous call; a first call with no prior load uses the current
	    // time.
	    if (pollsTimestamp == null)	
	    	updatePollsTimestamp();
	    AppHttpUtils.getNewPolls(callback, pollsTimestamp, AppManager.instance().user().getUserCredentials());
	    updatePollsTimestamp();
	}	
	
	public PollItem getNextDisplayedPoll() {
		PollItem pollItem;
		if (!pollsStack.empty()) {
			pollItem = pollsStack.pop();
		}
		else {
			// Refilling from the full list makes display cycle; only an empty list gives null.
			if (polls.size() == 0) return null;
			fillPollStack(polls);
			pollItem = pollsStack.pop();
		}		
		return pollItem;
	}
	
	private void initPollsData() {
		this.updatePollsTimestamp();

		AsyncCallback<String> callback = new AsyncCallback<String>(){
			@Override
			public void onResult(String result) {
				try {
				    initRoot(result);
					List<PollItem> loadedPolls = getPolls();
					fillPollStack(loadedPolls);
					// The list is replaced only after the stack is filled, so a failed parse
					// leaves the previous list in place.
					polls = loadedPolls;
				} catch (Exception e) {
					ViewUtils.showShortToast(context, R.string.host_not_found);
				}
			}

			@Override
			public void onError(String message, Throwable t) {
				ViewUtils.showShortToast(context, R.string.server_error);
			}

		};
		
	    AppHttpUtils.getPolls(callback, AppManager.instance().user().getUserCredentials());
	    
	}

	private void updatePollsTimestamp() {
		pollsTimestamp = (System.currentTimeMillis() / 1000) + "";
	}
	
	public synchronized void fillPollStack(List<PollItem> polls) {
		for (PollItem pollItem: polls) {
			// A null entry stops the loop, so later polls in the same list are not pushed.
			if (pollItem == null)
				break;
			// Removing the older entry first lets the copy from the latest list sit on top of the
			// stack.
			checkOnDublicate(pollsStack, pollItem);
			pollsStack.push(pollItem);
		}		
	}

	private void checkOnDublicate(Stack<PollItem> pollsStack, PollItem pollItem) {
		int countOfPolls = pollsStack.size();
		for (int i = 0; i < countOfPolls; i++) {
			PollItem currentPollItem = pollsStack.get(i);
			if (currentPollItem.getId() == pollItem.getId()) {
				pollsStack.remove(i);
				break;
			}
		}
	}

	/**
	 * Each root entry must wrap its fields in a "poll" object; any missing or mistyped field turns
	 * the whole result into null rather than a partial list.
	 */
	private List<PollItem> getPolls() {
		List<PollItem> listOfPolls = new ArrayList<PollItem>();
			try {
				int count = getRoot().length();
				for (int i = 0; i < count; i++) {
					JSONObject pollInfo = getRoot().getJSONObject(i).getJSONObject(POLL);
					PollItem poll = new PollItem();
			    	poll.setId( pollInfo.getInt(ID) );
					poll.setCreatedAt( pollInfo.getString(CREATED_AT) );
					poll.setEndsAt( pollInfo.getString(ENDS_AT) );
					poll.setLive( pollInfo.getBoolean(LIVE) );
					poll.setQuestion( pollInfo.getString(QUESTION)  );
					poll.setStartsAt( pollInfo.getString(STARTS_AT) );

				    try {
						// On a parse failure updatedAt becomes null, while created_at, starts_at
						// and ends_at are kept as raw strings.
						SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
						Date date = formatter.parse(pollInfo.getString(UPDATED_AT));
						poll.setUpdatedAt(date);
					} catch (ParseException e) {
						poll.setUpdatedAt(null);
					}

					poll.setViews( pollInfo.getInt(VIEWS)  );
					List<PollOptionItem> pollOptions = getPollOptions(pollInfo);
					poll.setPollOptions( pollOptions );
					
					listOfPolls.add(poll);
				}					
			} catch (JSONException e) {
				listOfPolls = null;
			}		
		return listOfPolls;
	}
	
	private List<PollOptionItem> getPollOptions(JSONObject pollInfo) {
		List<PollOptionItem> listOfPollOptions = new ArrayList<PollOptionItem>();
		try {
			JSONArray pollOptions = pollInfo.getJSONArray(POLL_OPTIONS);
			int count = pollOptions.length();
			for (int i = 0; i < count; i++) {
				JSONObject pollOptionsInfo = pollOptions.getJSONObject(i);
				PollOptionItem pollOptionsItem = new PollOptionItem();
				pollOptionsItem.setAnswer( pollOptionsInfo.getString(ANSWER)  );
				pollOptionsItem.setCreatedAt( pollOptionsInfo.getString(CREATED_AT)  );
				pollOptionsItem.setId( pollOptionsInfo.getInt(ID)  );
				pollOptionsItem.setPollId( pollOptionsInfo.getInt(POLL_ID)  );
				pollOptionsItem.setUpdatedAt( pollOptionsInfo.getString(UPDATED_AT)  );
				pollOptionsItem.setVotes( pollOptionsInfo.getInt(VOTES)  );
				listOfPollOptions.add(pollOptionsItem);
			}					
		} catch (JSONException e) {
			listOfPollOptions = null;
		}		
		return listOfPollOptions;
	}


}

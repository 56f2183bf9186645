/*
 * Base activity that the app's screens extend: onCreate hides the title bar, inflates the subclass
 * layout from getLayoutId and calls init. The init method sets up shared app state once per
 * process, while the context in AppConfig is still missing. It also opens a Flurry session, sets
 * the content view and prepares the radio button and the navigation manager. On each start the
 * screen is checked against AuthModel, and UserEditOperation runs when access is denied. The menu
 * key toggles an animated bottom navigation bar. Subclasses that override init must call
 * super.init before touching views, because the content view is set inside it.
 */
package com.selvibex.core.views;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.flurry.android.FlurryAgent;
import com.selvibex.core.AppManager;
import com.selvibex.core.AuthModel;
import com.selvibex.core.R;
import com.selvibex.core.RadioAccessor;
import com.selvibex.core.api.AppConfig;
import com.selvibex.core.blockedusers.BlockedUserKeeper;
import com.selvibex.core.navigation.NavigationManager;
import com.selvibex.core.utils.AppHttpUtils;
import com.selvibex.core.utils.HttpUtils;
import com.selvibex.core.utils.ViewUtils;
import com.selvibex.core.utils.operations.UserEditOperation;

public abstract class CommonView extends Activity {
	/**
	 * SimpleDateFormat patterns with a 12-hour clock and AM/PM marker; subclasses such as
	 * NewsStorySynopsisView format row dates with the year variant.
	 */
	protected final String SHORT_DATE_FORMAT = "MMM d hh:mm a";
	protected final String SHORT_DATE_FORMAT_WITH_YEAR = "MMM d hh:mm a, yyyy";
	
	/**
	 * Static, so one instance is shared by every screen; it is created only in init's first-run
	 * branch and handed to AppHttpUtils there.
	 */
	private static HttpUtils httpUtils;
	protected ViewGroup rootLayout;
	
	private NavigationManager navigManager;
	private FrameLayout navigationContainer;
	
	protected ImageButton radioButton;
	protected  ProgressDialog radioProgress;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The layout is inflated before init so that setContentView in init and the container
		// lookup in onPrepareOptionsMenu both work on this same rootLayout.
		rootLayout = (ViewGroup) ViewUtils.loadLayout(this, getLayoutId());
		init();
    }

	protected abstract int getLayoutId();
	
	protected abstract String getActivityName();
	
	/**
	 * A subclass returning true must have a view with id app_radio_button in its layout, or
	 * initRadioButton throws when it is called from initViews and from onResume.
	 */
	protected boolean shouldUseRadio() {
		return false;
	}
	
	protected void init() {
		if (AppConfig.instance().getContext() == null) {
			AppManager.instance().init(getApplicationContext());
			
			httpUtils = new HttpUtils();
			AppHttpUtils.setHttp(httpUtils);
			
			AppConfig.instance().setContext(getApplicationContext());
			
			BlockedUserKeeper.init(getApplicationContext());
		}
		
		// Paired with onEndSession in onDestroy, so each activity instance opens and closes its
		// own session.
		FlurryAgent.onStartSession(this, AppConfig.instance().getFlurryKey());
		
        setContentView(rootLayout);
        
        // initViews comes after setContentView because initRadioButton finds the button with
        // findViewById, which only sees views once the content is set.
        initViews();
        initNavigationManager();
        
        registerCustomEvent(getActivityName());
	}
	
	protected void initNavigationManager() {
		navigManager = getNavigationManager();
		if (navigManager != null) {
			// Tabs are keyed by the activity's canonical class name, the same key used again in
			// onRestart.
			navigManager.setTabSelection(this.getClass().getCanonicalName());
		}
	}
	
	private NavigationManager getNavigationManager() {
		String navigationManager = AppManager.instance().getNavigationManager();
		
		NavigationManager manager = null;
		try {
			// The class name comes from AppManager and is instantiated through its no-arg
			// constructor; createManager then builds the instance bound to this activity. Any
			// exception in these steps (unknown class, failed cast, failed creation) returns null,
			// and every caller skips navigation when it is null.
			NavigationManager createdManager = (NavigationManager) Class.forName(navigationManager).newInstance();
			manager = createdManager.createManager(this);
		} catch (Exception e) {
		}        	
		
		return manager;
	}
	 
	@Override
    protected void onStart() {
    	super.onStart();
    	
    	// Each start is matched by a decrement in onStop, so AppManager's count reflects the
    	// started activities.
    	AppManager.incActivitiesStackCount();
    	
		// The check is keyed by this screen's class name; when the screen needs authentication and
		// the user is not signed in, the user-edit flow is started on every start.
		if (!passedAuthorizationChecking(this.getClass().getCanonicalName())) {
			new UserEditOperation(this).perform();
		}
    }
    
	@Override
    protected void onStop() {
    	super.onStop();
    	
    	AppManager.decActivitiesStackCount();
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	
    	FlurryAgent.onEndSession(this);
    }

    private void initViews() {
    	// The dialog is created for every screen, even screens without radio, because subclasses
    	// can read the protected field.
    	radioProgress = ViewUtils.getProgressDialog(this, R.string.radio_starting_message, true);
    	if (shouldUseRadio()) {
    		initRadioButton();
    	}
    }
    
    @Override
	protected void onResume() {
		super.onResume();
		if (shouldUseRadio()) {
			// The call is repeated on resume so the button image matches a radio state that may
			// have changed while this screen was hidden; re-running it only replaces the click
			// listener.
			initRadioButton();
        }
	}    
    
    private void initRadioButton() {
    	radioButton = (ImageButton) findViewById(R.id.app_radio_button);
    	
    	if (radioButton == null) {
    		throw new RuntimeException("Radio button must be on appropriate xml layout, which used radio");
    	}
    	
    	radioButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
    			// Radio access is checked under the fixed key "radio_access" rather than the
    			// screen name.
    			if (passedAuthorizationChecking("radio_access")) {
    				toogleRadio();
    			} else {
    				new UserEditOperation(CommonView.this).perform();
    			}
			}
		});
    	
    	initRadioButtonImage();
    }
    
    private void toogleRadio() {
		try {
			// Each branch disables the button in onPreExecute on the UI thread and re-enables it
			// in onPostExecute, so taps cannot start a second play or pause while the blocking
			// accessor call runs in doInBackground.
			final RadioAccessor radioAccessor = AppManager.getRadioServiceAccessor();
			if (radioAccessor != null) {		
				// state 1 means the radio is playing
				if (radioAccessor.isInState(1)) {
					new AsyncTask<Void, Void, Void>() {
						@Override 
						protected void onPreExecute() {
							radioButton.setEnabled(false);
							radioButton.setBackgroundResource(R.drawable.btn_radio_stop_disabled);
				        }			
						@Override
						protected Void doInBackground(Void... params) {			
							radioAccessor.pause();
							return null;
						}
						@Override  
						protected void onPostExecute(Void result) {
							radioButton.setEnabled(true);
							// After a pause the button offers play again; the started branch below
							// sets the stop image instead.
							radioButton.setBackgroundResource(R.drawable.btn_radio_play);
							
							registerCustomEvent("Radio was stopped event");
			            }
					}.execute();
				} else {		
					new AsyncTask<Void, Void, Void>() {
						@Override 
						protected void onPreExecute() {
							radioButton.setEnabled(false);
							radioButton.setBackgroundResource(R.drawable.btn_radio_play_disabled);
				        }			
						@Override
						protected Void doInBackground(Void... params) {			
							radioAccessor.play("url");			
							return null;
						}
						@Override  
						protected void onPostExecute(Void result) {
							radioButton.setEnabled(true);
							
							registerCustomEvent("Radio was started to playing");
							
							radioButton.setBackgroundResource(R.drawable.btn_radio_stop);
			            }
					}.execute();
				}
			}
		} catch (Exception e) {
			// Only exceptions thrown on this thread reach here, such as ones from getting the
			// accessor, checking its state or starting a task.
			registerErrorEvent((e != null)?e.getMessage():"Error with radio playing");
		}
    }
    
    protected void registerCustomEvent(String eventName) {
    	if (eventName != null) {
    		FlurryAgent.onEvent(eventName);
		}
    }
    
    protected void registerErrorEvent(String messageError){
    	// Messages that are null, equal to "null" in any case, or blank are dropped, so an
    	// exception with no message sends no error report.
    	if (messageError != null && !"null".equalsIgnoreCase(messageError) 
    		&& messageError.trim().length() != 0) {
    		
    		FlurryAgent.onError("Caught application error", 
    				messageError, getClass().getName());
    	}
    }
    
    protected void showLoadErrorMessage() {
    	ViewUtils.showShortToast(this, R.string.open_screen_error);
    }
    
    private boolean passedAuthorizationChecking(String accessedField) {
		// Access is allowed by default and is refused only when AuthModel requires authentication
		// for this app type and field and the user is not authenticated.
		boolean result = true;
		String appType = AppConfig.instance().getAppType();
		if (AuthModel.instance().isAuthenticationRequired(appType, accessedField)) {
			if (isNotUserAuthenticated()) {
				result = false;
			}
		}
		return result;
	}
    
    private boolean isNotUserAuthenticated() {
		return !AppManager.instance().user().isAuthenticated();
	}
    
    private void initRadioButtonImage(){
		try {
			RadioAccessor radioAccessor = AppManager.getRadioServiceAccessor();
			
			// A missing accessor shows the play image, the same as a radio that is not playing.
			if (radioAccessor != null && radioAccessor.isInState(1)) {
				radioButton.setBackgroundResource(R.drawable.btn_radio_stop);
			} else {
				radioButton.setBackgroundResource(R.drawable.btn_radio_play);
			}
		} catch (Exception e) {
			registerErrorEvent((e != null)?e.getMessage():"Error with radio");
		}
	}
    
    @Override
	protected void onRestart() {
    	if (navigManager != null) {
			// On returning to this activity, its own tab is marked as selected again before the
			// platform restart continues.
			navigManager.setTabSelection(this.getClass().getCanonicalName());
		}
		super.onRestart();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The container is looked up, filled and set to GONE only on the first menu preparation;
		// the toggle below then shows it at once on that first press.
		if (navigationContainer==null) {
			navigationContainer = (FrameLayout)rootLayout.findViewById(R.id.bottom_navig_conrol_container);
			
			if (navigManager != null) {
				navigManager.addLayoutTo(navigationContainer);				
			}
			navigationContainer.setVisibility(View.GONE);
		}
		
		// Each menu key press toggles the bar: GONE becomes shown, otherwise it is hidden. No
		// options panel opens for an empty menu, so the next press prepares the menu again.
		createAnimationForNavigationContainer();
		
		// Returning false when the menu has no visible items keeps the empty options panel from
		// opening.
		return super.onPrepareOptionsMenu(menu) && menu.hasVisibleItems();
	}
	
	private void createAnimationForNavigationContainer() {
		if (navigationContainer.getVisibility() == View.GONE) {
    		navigationContainer.setVisibility(View.VISIBLE);
    		
    		Animation show = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.show_navigation_bar);
    		navigationContainer.startAnimation(show);
    	
    	} else {
    		Animation hidden = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.hide_navigation_bar);
    		navigationContainer.startAnimation(hidden);    		
    		// The listener sets GONE only when the hide animation ends; until then the bar stays
    		// VISIBLE, so a press during the animation starts another hide instead of a show.
    		hidden.setAnimationListener(new HideAnimationListener(navigationContainer));
    	}
	}
	
	/**
	 * Only onAnimationEnd does work: it hides the given view so that the next toggle takes the
	 * show branch.
	 */
	private class HideAnimationListener implements Animation.AnimationListener {
		
		private View v = null; 
		
		public HideAnimationListener(View v) {
			this.v = v;
		}
		
		@Override
		public void onAnimationEnd(Animation animation) {
			v.setVisibility(View.GONE);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
			
		}

		@Override
		public void onAnimationStart(Animation animation) {

		}
	}
}

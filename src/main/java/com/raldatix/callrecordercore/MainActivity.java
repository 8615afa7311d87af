/*
 * Runs the main recordings screen. It hosts an inbox page and a saved page in a tabbed ViewPager,
 * with a navigation drawer and a one-view message banner. Banner messages live in three priority
 * queues: the activity-wide messageQueue, plus inbox and saved queues that are built lazily.
 * refreshMessageBanner shows the activity-wide head only when it beats both page heads; pages
 * fetch their own head through peekMessage. onCreate follows a fixed order: theme, settings,
 * layout, toolbar, drawer, pager, intent handling, then messages. Later steps rely on views and
 * the action bar that earlier steps set up.
 */
package com.raldatix.callrecordercore;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.raldatix.callrecorder.R;
import com.raldatix.callrecordercore.cloud.CloudUtils;
import com.raldatix.callrecordercore.devicefilter.DeviceInfo;
import com.raldatix.callrecordercore.messages.ErrorHeader;
import com.raldatix.callrecordercore.messages.WelcomeMessage;
import com.raldatix.callrecordercore.messages.WelcomeMessageFactory;
import com.raldatix.callrecordercore.preferences.MainPreferenceFragment;
import com.raldatix.callrecordercore.preferences.MainPreferencesActivity;
import com.raldatix.callrecordercore.wizardpager.welcome.WelcomeWizardActivity;

import java.util.ArrayList;
import java.util.PriorityQueue;

public class MainActivity extends BaseActivity
{

	private DrawerLayout drawerLayout;
	private ActionBarDrawerToggle drawerToggle;
	private ViewPager viewPager;
	private MainPagerAdapter pagerAdapter;
	protected NavigationView navigationView;
	protected ViewGroup messageContainer;
	/**
	 * Activity-wide banner messages. The click listeners added in addStartupMessages poll this
	 * queue's head, because the banner only ever shows that head.
	 */
	protected PriorityQueue<WelcomeMessage> messageQueue;
	protected WelcomeMessageFactory messageFactory;
	/**
	 * Stays null until getInboxQueue first builds it; use that getter rather than the field,
	 * except where the queue is known to exist.
	 */
	private PriorityQueue<WelcomeMessage> inboxQueue;
	private PriorityQueue<WelcomeMessage> savedQueue;
	/**
	 * Guards showEnableRecordingDialog so a second prompt is not stacked while one is open; both
	 * dialog buttons reset it.
	 */
	private boolean dialogShowing = false;
	/**
	 * One-shot flag set by the saved-search widget action and consumed by the first
	 * supportsSelection(1) call.
	 */
	private boolean searchSavedRequested = false;
	/**
	 * Set to the most recently created activity so finishMainActivity can close it from static
	 * code.
	 */
	private static MainActivity instance;
	/**
	 * Becomes false when setupLayout falls back to the layout without a drawer; setupDrawer then
	 * does nothing.
	 */
	private boolean drawerEnabled = true;

	/**
	 * Updated only by the pager's onPageSelected.
	 */
	private int currentPage = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The theme is applied before the superclass call and before any layout is inflated, so
		// the views built below pick it up.
		ServiceUtil.applyTheme(MainActivity.this);

		super.onCreate(savedInstanceState);

		AppSettings.initForCurrentApp(this);
		instance = this;

		AppRater.promptIfNeeded(this);

		// Must come before every findViewById call below, because the content view is not set
		// until here.
		setupLayout();

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		// The pager adapter constructor reads getSupportActionBar, so the toolbar must be
		// installed as the action bar before the adapter is created.
		setSupportActionBar(toolbar);
		setTitle(R.string.recordings);
		toolbar.setTitle(R.string.recordings);

		setupDrawer(toolbar);

		viewPager = (ViewPager) findViewById(R.id.viewPager);
		// The constructor attaches the adapter to the pager and registers it as the page listener.
		// The count 2 sizes its fragment array, so no more than two pages may be added.
		pagerAdapter = new MainPagerAdapter(this, viewPager, 2);

		// add inbox
		Bundle inboxArgs = new Bundle();
		// Type 0 is the inbox and type 1 the saved page, the same numbering used by
		// getMessageQueue, supportsSelection and titleForPosition.
		inboxArgs.putInt("type", 0);
		inboxArgs.putString("name", "Inbox");
		pagerAdapter.addPage(RecordSource.class, inboxArgs);

		// add saved
		Bundle savedArgs = new Bundle();
		savedArgs.putInt("type", 1);
		savedArgs.putString("name", "Saved");
		pagerAdapter.addPage(RecordSource.class, savedArgs);

		viewPager.setAdapter(pagerAdapter);

		TabLayout tabLayout = (TabLayout) findViewById(R.id.sliding_tabs);
		tabLayout.setupWithViewPager(viewPager);

		PermissionChecker.ensureCallPermissions(this);

		// Runs after the pages exist, so the setCurrentItem calls inside it have a page to move
		// to.
		handleIntentAction(getIntent());

		new Thread(new ClassBootstrapTask(this)).start();

		checkPackageIntegrity();

		RecordingNotificationManager.getInstance(getApplicationContext()).cancelNewCallNotification();
		// Prompts only when the recording service is not set to run.
		if (!AppSettings.getServiceRun(this))
		{
			showEnableRecordingDialog();
		}

		// The container, queue and factory must exist before addStartupMessages and
		// refreshMessageBanner. The banner call also builds the inbox queue for the first time.
		messageContainer = (ViewGroup) findViewById(R.id.msgContainer);
		messageQueue = new PriorityQueue<WelcomeMessage>();
		messageFactory = new WelcomeMessageFactory(MainActivity.this);
		addStartupMessages();
		refreshMessageBanner();

		// Opening the database runs its upgrade first, which sets the flag when durations are to be filled.
		new RecordingsManager(this, 1).closeDatabase();
		if (ServiceUtil.consumePendingFlag())
		{
			// consumePendingFlag reports the flag and consumes it, so the utility service is
			// started only once for each time the flag is set.
			startUtilsService(10);
		}
		showWelcomeIfNeeded();

		checkDropboxAuth();
	}

	private void setupLayout()
	{
		// Below API 21, inflating the drawer layout may throw, including NoClassDefFoundError.
		// That case falls back to a layout without a drawer and disables the drawer code.
		if (DeviceInfo.getSdkVersion() < 21)
		{
			try
			{
				setContentView(R.layout.activity_main);
			}
			catch (Exception | NoClassDefFoundError e)
			{
				drawerEnabled = false;
				DebugLog.error("MainActivity", "failed to inflate layout loading layout without drawer", e);
				setContentView(R.layout.activity_main_fallback);
			}
		}
		else
		{
			setContentView(R.layout.activity_main);
		}
	}

	/**
	 * Adds up to three activity-wide messages (factory ids 1, 10 and 50), each only when its
	 * setting or check calls for it.
	 */
	public void addStartupMessages()
	{
		getResources();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		if (AppSettings.syncProState(this))
		{
			messageQueue.add(messageFactory.createMessage(1));
		}
		boolean showPowerMessage = Boolean.valueOf(ServiceUtil.getBoolPref(this,
				"bat-optimization-message-visible", true));
		if (showPowerMessage && ServiceUtil.isAutoStartRequired(this))
		{
			WelcomeMessage powerMessage = messageFactory.createMessage(10);
			powerMessage.setClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					messageQueue.poll();
					refreshMessageBanner();
					refreshUi();
				}
			});
			messageQueue.add(powerMessage);
		}
		// The Bluetooth message's listener clears this flag, so once the message is dismissed it
		// is not added again on later starts.
		if (prefs.getBoolean("bluetooth_message_flag", false))
		{
			WelcomeMessage BluetoothMessage =
					messageFactory.createMessage(50);
			BluetoothMessage.setClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					ServiceUtil.setBoolPref(MainActivity.this, "bluetooth_message_flag", false);
					messageQueue.poll();
					refreshMessageBanner();
					refreshUi();
				}
			});
			messageQueue.add(BluetoothMessage);
		}

	}

	/**
	 * Shows the activity-wide head only when its priority value is lower than each non-empty page
	 * head. Example: main 10 with inbox 30 shows main. Main 10 with inbox 5 shows nothing here,
	 * and peekMessage then lets the inbox show its own head. A tie also leaves this banner empty
	 * and goes to the page.
	 */
	public void refreshMessageBanner()
	{
		WelcomeMessage mainTop = messageQueue.peek();
		WelcomeMessage inboxTop = getInboxQueue().peek();
		WelcomeMessage savedTop = getSavedQueue().peek();

		// Cleared on every call so the container never holds more than one message view.
		messageContainer.removeAllViews();

		if (mainTop != null)
		{
			if ((inboxTop == null || mainTop.getPriority() < inboxTop.getPriority())
					&& (savedTop == null || mainTop.getPriority() < savedTop.getPriority()))
			{
				messageContainer.addView(mainTop.createView(MainActivity.this, null));
			}
		}
	}

	private void checkDropboxAuth()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String token = prefs.getString("dropbox_auth_secret", "");
		// An auth dialog that cannot be cancelled is shown only when a non-empty value is stored
		// under this key.
		if (token != null && token.length() > 0)
		{
			DropboxAuthDialogFragment dialog = new DropboxAuthDialogFragment();
			dialog.setCancelable(false);
			dialog.show(getSupportFragmentManager(), "Cloud Auth Dialog");
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			// Only request code 45 is handled; any other result is ignored.
			case 45:
			{
				Log.d("MainActivity", "Permission request result");
				if (PermissionChecker.hasCallRecordingPermissions(this))
				{
					for (WelcomeMessage msg : inboxQueue)
					{
						// Priority 5 is the permission error header that getInboxQueue adds while
						// call-recording permissions are missing.
						if (msg.getPriority() == 5)
						{
							inboxQueue.remove(msg);
							refreshMessageBanner();
						}
					}
				}
				// The pages reload after the header is gone, so the inbox drops it too.
				pagerAdapter.resumeAll();
			}
		}
	}

	private void handleIntentAction(Intent intent)
	{
		// Maps the widget actions to pages: saved goes to page 1 and inbox to page 0. The
		// saved-search action also sets searchSavedRequested. A null or unknown action changes
		// nothing.
		String action = intent.getAction();
		if (action != null)
		{
			DebugLog.debug("MainActivity", action);
			if (action.equals("com.callrecorder.widget.saved"))
			{
				viewPager.setCurrentItem(1);
			}
			else if (action.equals("com.callrecorder.widget.inbox"))
			{
				viewPager.setCurrentItem(0);
			}
			else if (action.equals("com.callrecorder.widget.search.saved"))
			{
				searchSavedRequested = true;
				viewPager.setCurrentItem(1);
			}
		}
	}

	/**
	 * Returns true at most once per saved-search request, and only for type 1, because the flag is
	 * reset as it is read. Every other type gets false.
	 */
	@Override
	public boolean supportsSelection(int type)
	{
		boolean result = false;
		if (type == 1)
		{
			result = searchSavedRequested;
			searchSavedRequested = false;
		}
		return result;
	}

	@Override
	protected void onNewIntent(Intent newIntent)
	{
		// Intents delivered to an already running activity switch pages the same way as the one
		// that started it.
		handleIntentAction(newIntent);
		super.onNewIntent(newIntent);
	}

	/**
	 * Shows two alert dialogs meant for developers: one when the package name differs from the one
	 * AppSettings reports, and one when the build is not debuggable and AppSettings.getActive is
	 * false.
	 */
	private void checkPackageIntegrity()
	{
		if (!getPackageName().equals(AppSettings.getPackageName(getApplicationContext())))
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("WRONG PACKAGE NAME !!!!! Please check the manifest");
			builder.create().show();
		}
		// Tests the FLAG_DEBUGGABLE bit in the application flags.
		boolean _debug = ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
		if (!_debug && !AppSettings.getActive())
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("DUEBUG CHECK IS NOT WORKING !!!!! Please enable it and crate a new APK!!!!!!!");
			builder.create().show();
		}
	}

	/**
	 * When the drawer is disabled this leaves drawerLayout, drawerToggle and navigationView null.
	 * Code elsewhere that uses them must allow for that.
	 */
	protected void setupDrawer(Toolbar toolbar)
	{
		if (drawerEnabled)
		{
			drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
			// Both accessibility description ids are the recordings string. The open and close
			// callbacks are left empty, so the toggle only handles the icon and the toolbar
			// button.
			drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.recordings, R.string.recordings)
			{
				@Override
				public void onDrawerClosed(View view)
				{
				}

				@Override
				public void onDrawerOpened(View drawerView)
				{
				}
			};
			// Set the drawer toggle as the DrawerListener
			drawerLayout.setDrawerListener(drawerToggle);
			// Makes the toolbar icon match the drawer's current open or closed state.
			drawerToggle.syncState();


			// Reads the header background from the current theme's attribute; when the theme does
			// not define it, the resource id is 0. The TypedArray is recycled at once because it
			// is a shared, reused object.
			TypedArray ta = getTheme().obtainStyledAttributes(new int[]{R.attr.navViewHeaderBgDrawable});
			int resId = ta.getResourceId(0, 0);
			ta.recycle();
			navigationView = (NavigationView) findViewById(R.id.navigation_view);
			if (navigationView != null)
			{
				View headerView = navigationView.getHeaderView(0);
				headerView.setBackgroundResource(resId);
				navigationView.setNavigationItemSelectedListener(
						new NavigationView.OnNavigationItemSelectedListener()
						{
							@Override
							public boolean onNavigationItemSelected(MenuItem menuItem)
							{
								switch (menuItem.getItemId())
								{
									case R.id.drawer_cloud_settings:
										CloudUtils.openCloudSettings(MainActivity.this);
										break;
									case R.id.drawer_share:
										MainPreferenceFragment.shareApp(MainActivity.this);
										break;
									case R.id.drawer_voicerecorder:
										// A result of -1 opens the store link dialog; otherwise
										// the installed app's launch intent is started.
										if (AppSettings.getFirstInstallTime(MainActivity.this, "com.raldatix.audiorecorder") == -1)
										{
											AppSettings.showLinkDialogById(MainActivity.this, R.string.redirect_to_google_play_for_voice_recorder, "market://details?id=com.raldatix.audiorecorder");
										}
										else
										{
											Intent intent = getPackageManager().getLaunchIntentForPackage("com.raldatix.audiorecorder");
											ServiceUtil.startActivitySafely(MainActivity.this, intent, "MainActivity");
										}
										break;
									case R.id.drawer_pro:
										// Does nothing when this build is already pro.
										if (!AppSettings.isPro)
										{
											if (AppSettings.getFirstInstallTime(MainActivity.this, "com.raldatix.callrecorderpro") == -1)
											{
												AppSettings.showLinkDialogById(MainActivity.this, R.string.redirect_to_google_play, "market://details?id=com.raldatix.callrecorderpro");
											}
											else
											{
												Intent intent = getPackageManager().getLaunchIntentForPackage("com.raldatix.callrecorderpro");
												ServiceUtil.startActivitySafely(MainActivity.this, intent, "MainActivity");
											}
										}
										break;
									case R.id.drawer_settings:
										Intent intent = new Intent(MainActivity.this, MainPreferencesActivity.class);
										ServiceUtil.startActivitySafely(MainActivity.this, intent, "MainActivity");
										break;
								}
								// Returning false tells NavigationView not to show the tapped item
								// as selected.
								return false;
							}
						}
				);
			}
		}
	}

	public int getCurrentPage()
	{
		return currentPage;
	}

	/**
	 * Posts the welcome wizard launch when AppSettings asks for it. Returns true whenever the
	 * launch was posted, even though it runs later.
	 */
	protected boolean showWelcomeIfNeeded()
	{
		if (AppSettings.getWhatsNew(this))
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					Intent intent = new Intent(MainActivity.this, WelcomeWizardActivity.class);
					ServiceUtil.startActivitySafely(MainActivity.this, intent, "MainActivity");
				}
			});
			return true;
		}
		return false;
	}

	public static void finishMainActivity()
	{
		if (instance != null)
		{
			instance.finish();
		}
	}

	/**
	 * Passes a fling to the app bar's layout behavior. Does nothing when the layout has no app
	 * bar.
	 */
	public void collapseAppBar()
	{
		CoordinatorLayout mainContent = (CoordinatorLayout) this.findViewById(R.id.coordinator);
		AppBarLayout appbar = (AppBarLayout) this.findViewById(R.id.appBarLayout);
		if (appbar != null)
		{
			CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) appbar.getLayoutParams();
			AppBarLayout.Behavior behavior = (AppBarLayout.Behavior) lp.getBehavior();
			behavior.onNestedFling(mainContent, appbar, null, 0, -1000, true);
		}
	}

	@Override
	protected void refreshUi()
	{
		pagerAdapter.pauseAll();
	}

	private void showEnableRecordingDialog()
	{
		// Skipped while a prompt is already open, or when syncProState returns true. The enable
		// button turns on service-run and clears the new-call notification.
		if (!dialogShowing && !AppSettings.syncProState(this))
		{
			dialogShowing = true;
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder
					.setMessage(String.format("%s", getResources().getString(R.string.call_recording_is_not_enabled)))
					.setCancelable(false)
					.setPositiveButton(
							getResources().getString(R.string.enable),
							new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int id)
								{
									AppSettings.setServiceRun(MainActivity.this, true);
									RecordingNotificationManager.getInstance(MainActivity.this).cancelNewCallNotification();
									dialogShowing = false;
								}
							}
					)
					.setNegativeButton(
							getResources().getString(R.string.cancel),
							new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int id)
								{
									dialogShowing = false;
								}
							}
					);
			builder.create().show();
		}
	}

	/**
	 * Builds the inbox queue once. It adds the multiselect hint (id 30) when that hint is still
	 * enabled; otherwise it adds the rate message (id 40) if a prompt is due. The permission error
	 * header (id 5) is added when permissions are missing. Later permission changes reach this
	 * queue only through onRequestPermissionsResult.
	 */
	private PriorityQueue<WelcomeMessage> getInboxQueue()
	{
		if (inboxQueue == null)
		{
			inboxQueue = new PriorityQueue<WelcomeMessage>();


			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			WelcomeMessageFactory inboxMsgFactory = new WelcomeMessageFactory(MainActivity.this);

			// Show the multiselect hint first, otherwise the rate request when it is due
			if (prefs.getBoolean("multiselect-message-show", true))
			{
				WelcomeMessage multiselectMessage =
						inboxMsgFactory.createMessage(30);
				multiselectMessage.setClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						inboxQueue.poll();
						inboxQueue.poll();
						refreshMessageBanner();
						refreshUi();
					}
				});
				inboxQueue.add(multiselectMessage);
			}
			else if (RateKeys.isPromptDue(this, RateKeys.promptKey))
			{
				WelcomeMessage rateMessage =
						inboxMsgFactory.createMessage(40);
				rateMessage.setClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Turning the prompt key off keeps the rate message from being added again
						// in future sessions.
						RateKeys.setPromptEnabled(MainActivity.this, RateKeys.promptKey, false);
						inboxQueue.poll();
						refreshMessageBanner();
						refreshUi();
					}
				});
				inboxQueue.add(rateMessage);
			}
			if (!PermissionChecker.hasCallRecordingPermissions(this))
			{
				// The cast relies on id 5 producing an ErrorHeader. Its read-more link requests
				// permissions again, and the header is removed in onRequestPermissionsResult once
				// they are granted.
				ErrorHeader errorMsg = (ErrorHeader) inboxMsgFactory.createMessage(5);
				errorMsg.setReadMoreListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						PermissionChecker.ensureCallPermissions(MainActivity.this);
					}
				});
				inboxQueue.add(errorMsg);
			}
		}
		return inboxQueue;
	}

	private PriorityQueue<WelcomeMessage> getSavedQueue()
	{
		if (savedQueue == null)
		{
			savedQueue = new PriorityQueue<WelcomeMessage>();
		}
		return savedQueue;
	}

	/**
	 * Any type other than 0 or 1 yields null, so callers such as peekMessage must pass only those
	 * two.
	 */
	private PriorityQueue<WelcomeMessage> getMessageQueue(int type)
	{
		PriorityQueue<WelcomeMessage> queue = null;
		switch (type)
		{
			case 0:
				queue = getInboxQueue();
				break;
			case 1:
				queue = getSavedQueue();
				break;
		}
		return queue;
	}

	/**
	 * Returns the page's own head unless the activity-wide head has a lower priority value.
	 * Example: page 30 against main 10 returns null, while page 5 against main 10 returns the page
	 * message. With no page message the result is null.
	 */
	public WelcomeMessage peekMessage(int type)
	{
		WelcomeMessage peek = getMessageQueue(type).peek();
		WelcomeMessage mainPeek = messageQueue.peek();
		if (peek == null || (mainPeek != null && peek.getPriority() > mainPeek.getPriority()))
		{
			peek = null;
		}
		return peek;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// The recording service is started on every resume. The manual recording dialog is shown
		// again while a recording is in progress.
		startRecordingService();
		if (RecordingNotificationManager.isRecording)
		{
			ManualRecordingDialog.getInstance().show(this);
		}
	}

	/**
	 * The action code travels as the "action" extra to UtilsIntentService.
	 */
	private void startUtilsService(int action)
	{
		getResources();
		Intent intent = new Intent(this, UtilsIntentService.class);
		intent.putExtra("action", action);
		startService(intent);
	}

	/**
	 * Static and public so the fragment manager can recreate the dialog on its own. OK opens cloud
	 * settings at the Dropbox login; Later and dismissal do nothing.
	 */
	public static class DropboxAuthDialogFragment extends DialogFragment
	{
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			return new android.support.v7.app.AlertDialog.Builder(getContext())
					.setMessage(R.string.dropbox_request_auth)
					.setOnDismissListener(new DialogInterface.OnDismissListener()
					{
						@Override
						public void onDismiss(DialogInterface dialog)
						{
						}
					})
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int id)
						{
							CloudUtils.openCloudSettings(getActivity(), "cloud.dropbox.login");
						}
					})
					.setNegativeButton(R.string.later, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int id)
						{
						}
					})
					.create();
		}
	}

	private void startRecordingService()
	{
		startService(new Intent(this, AppSettings.resolveServiceClass(this)));
	}

	/**
	 * An inner class, so it can write the activity's currentPage, read its viewPager and post work
	 * with runOnUiThread. Every page fragment is cast to BaseFragment.
	 */
	public class MainPagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {

		final class PageInfo {
			private final Class<?> fragmentClass;
			private final Bundle arguments;

			PageInfo(Class<?> fragmentClass, Bundle args) {
				this.fragmentClass = fragmentClass;
				this.arguments = args;
			}
		}

		private final Context context;
		private final ActionBar actionBar;
		private final ViewPager viewPager;
		private final ArrayList<PageInfo> pages = new ArrayList<PageInfo>();
		private MainActivity activity;

		/**
		 * Indexed by page position and filled only as getItem creates fragments. Entries stay null
		 * until then, which is why every listener checks for null.
		 */
		private Fragment[] fragments;

		@Override
		public CharSequence getPageTitle(int position) {
			return titleForPosition(position);
		}

		public MainPagerAdapter(Activity activity, ViewPager pager, int fcount) {
			// The activity passed in must be a MainActivity because of these casts.
			super(((MainActivity) activity).getSupportFragmentManager());

			fragments = new Fragment[fcount];
			this.activity = (MainActivity) activity;
			context = activity;
			actionBar = this.activity.getSupportActionBar();
			viewPager = pager;
			viewPager.setAdapter(this);
			viewPager.addOnPageChangeListener(this);
		}

		public void addPage(Class<?> cls, Bundle args) {
			PageInfo info = new PageInfo(cls, args);
			pages.add(info);
			// The adapter is already attached to the pager by the constructor, so each added page
			// must be announced.
			this.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return pages.size();
		}

		@Override
		public Fragment getItem(int position) {
			PageInfo info = pages.get(position);
			// Creates the fragment by class name with the page's arguments, then records it so the
			// listeners and pauseAll or resumeAll can reach it.
			Fragment fragment = Fragment.instantiate(context, info.fragmentClass.getName(), info.arguments);
			fragments[position] = fragment;
			return fragment;
		}

		/**
		 * Called repeatedly while a scroll is running, with the position of the leftmost visible
		 * page; each call asks that page to load its content.
		 */
		@Override
		public void onPageScrolled(final int position, float positionOffset, int positionOffsetPixels) {
			BaseFragment page = (BaseFragment) fragments[position];
			if (page != null)
			{
				page.loadContent();
			}
		}

		/**
		 * The newly selected page has its state restored; every other created page gets
		 * refreshContent.
		 */
		@Override
		public void onPageSelected(final int position) {
			currentPage = position;
			for (int i = 0; i < fragments.length; i++) {
				final BaseFragment page = (BaseFragment) fragments[i];
				if (page != null) {
					if (i != position) {
						page.refreshContent();
					}
					else {
						page.restoreState(null);
					}
				}
			}
		}

		@Override
		public void onPageScrollStateChanged(int i) {
			// At the start of a drag, the page that is current before the drag has setupViews
			// called.
			if (i == ViewPager.SCROLL_STATE_DRAGGING) {

				int position = MainActivity.this.viewPager.getCurrentItem();
				final BaseFragment page = (BaseFragment) fragments[position];
				if (page != null)
					page.setupViews();
			}
		}

		/**
		 * Any position other than 0 or 1 gets an empty title.
		 */
		public String titleForPosition(int position) {
			String result = "";
			switch (position) {
				case 0:
					result = context.getResources().getString(R.string.inbox);
					break;
				case 1:
					result = context.getResources().getString(R.string.saved);
					break;
			}
			return result;
		}

		/**
		 * Despite the name, this posts updateViews to the UI thread for each page created so far.
		 */
		public void pauseAll() {
			for (int i = 0; i < fragments.length; i++) {
				final BaseFragment page = (BaseFragment) fragments[i];
				if (page != null) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							page.updateViews();
						}
					});
				}
			}
		}

		/**
		 * Despite the name, this posts clearContent to the UI thread for each page created so far.
		 */
		public void resumeAll() {
			for (int i = 0; i < fragments.length; i++) {
				final BaseFragment page = (BaseFragment) fragments[i];
				if (page != null) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							page.clearContent();
						}
					});
				}
			}
		}
	}

}

/*
 * Shows the details screen for one call recording and runs the actions offered on it. onCreate
 * sets up theme icons, the detail fragment, the optional cloud client and the database. initViews
 * and onNewIntent call loadRecording, which fills the recording fields from the launch intent or
 * from the newest inbox entry. onResume reloads the recording by id and calls buildMenu, which
 * lists the actions and sends clicks to them by matching the row title. Cloud saves and downloads
 * run on worker threads and post results back to the UI thread. In count-down mode the screen
 * closes itself after ten seconds unless the user taps an action.
 */
package com.raldatix.callrecordercore;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.raldatix.callrecorder.R;
import com.raldatix.callrecordercore.cloud.CloudException;
import com.raldatix.callrecordercore.cloud.CloudService;
import com.raldatix.callrecordercore.cloud.CloudServiceFactory;
import com.raldatix.callrecordercore.controls.ControlsFactory;
import com.raldatix.callrecordercore.controls.RecorderControls;
import com.raldatix.callrecordercore.player.PlayerActivity;
import com.raldatix.callrecordercore.player.PlayerActivityLowLevel;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class RecordingDetailsActivity extends AppCompatActivity {

	/**
	 * Set in onResume and read by click handlers through getInstance, so it refers to the last
	 * activity that resumed.
	 */
	private static RecordingDetailsActivity instance = null;
	/**
	 * Intent extra: when true, loadRecording ignores the other extras and shows the newest inbox
	 * recording.
	 */
	public static final String LOAD_LAST = "load-last";
	/**
	 * Sub-folder of the recording folder that holds copies downloaded only for playback.
	 */
	private static final String TEMP_DIR_NAME = ".tmp";
	private static final String TAG = "RecDetailsActivity";
	private BroadcastReceiver syncReceiver;
	private int contactIconRes, contactMedIconRes,detailsPlayRes;
	private int trashIconRes, shareIconRes, saveIconRes, editIconRes,
			callIconRes;
	private int autosaveAddIconRes,autosaveRemoveIconRes,contactAddIconRes,contactRemoveIconRes;
	private int historyIconRes, cloudUploadIconRes,pinIconRes;
	private int navigationBackIconRes;
	/**
	 * Row titles and their icon resources, kept in parallel: the same index in both lists
	 * describes one action row.
	 */
	private ArrayList<String> menuTitles;
	private ArrayList<Integer> menuActions;
	private boolean backToMain = false;
	private long contactId;
	private DetailsAdapter listAdapter;
	/**
	 * tempFileReady records that the playback copy in the temp folder has already been downloaded.
	 * countDownCancelled stops the auto-close timer. launchedExternal makes onPause close a
	 * count-down screen.
	 */
	private boolean loadLast, countDownMode, tempFileReady,countDownCancelled,launchedExternal;
	/**
	 * Starts at 0 and is replaced by the "id" extra or by the latest inbox recording; onResume
	 * only uses it when it is not negative.
	 */
	private int recordingId;
	private Recording recording;
	private String contactKey, recordingPath, tempDirPath;
	private RecordingsManager database;
	private Intent launchIntent;
	private String calledFrom = "";
	private AlertDialog errorDialog;
	private ProgressDialog progressDialog;
	private DialogHelper progressTracker;
	/**
	 * Checkbox states from the save-to-cloud dialog. They are fields so the positive-button
	 * listener can read them after the user has toggled the boxes.
	 */
	private boolean saveToCloudChecked = false;
	private boolean autoSaveToCloudChecked = false;
	/**
	 * Created once in initViews. onResume, onPause and onDestroy use it, so initViews must run
	 * before the first onResume.
	 */
	private RecorderControls adController =null;

	public static RecordingDetailsActivity getInstance() {
		return instance;
	}

	private CloudService cloudClient;
	private DownloadProgressDialog downloadDialog;
	private NetworkChecker uiRunner;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate so the theme attributes read below resolve
		// against it.
		ServiceUtil.applyTheme(this);
		super.onCreate(savedInstanceState);
		Log.d("RecDetailsActivity", "On Create");

		// The attribute order in this array sets the index used by each getResourceId call below.
		// Index 0 is contactIcon and index 15 is navigationBackIcon, so adding an attribute means
		// keeping both in step.
		TypedArray array = getTheme().obtainStyledAttributes(
				new int[] { R.attr.contactIcon, R.attr.contactMedIcon,
						R.attr.detailsPlay, R.attr.trashIcon, R.attr.shareIcon,
						R.attr.saveIcon, R.attr.editIcon, R.attr.callIcon,R.attr.autosaveAddIcon,
						R.attr.autosaveRemoveIcon,R.attr.contactAddIcon,R.attr.contactRemoveIcon,R.attr.historyIcon,
						R.attr.cloudUploadIcon, R.attr.pinIcon,R.attr.navigationBackIcon});

		// A value of 0 means the theme defines no drawable for that attribute.
		contactIconRes = array.getResourceId(0, 0);
		contactMedIconRes = array.getResourceId(1, 0);
		detailsPlayRes = array.getResourceId(2, 0);
		trashIconRes = array.getResourceId(3, 0);
		shareIconRes = array.getResourceId(4, 0);
		saveIconRes = array.getResourceId(5, 0);
		editIconRes = array.getResourceId(6, 0);
		callIconRes = array.getResourceId(7, 0);
		autosaveAddIconRes = array.getResourceId(8,0);
		autosaveRemoveIconRes = array.getResourceId(9,0);
		contactAddIconRes = array.getResourceId(10,0);
		contactRemoveIconRes = array.getResourceId(11,0);
		historyIconRes = array.getResourceId(12,0);
		cloudUploadIconRes = array.getResourceId(13,0);
		pinIconRes = array.getResourceId(14,0);
		navigationBackIconRes = array.getResourceId(15,0);

		progressTracker = new DialogHelper(this);
		resources = this.getResources();
		uiRunner = new NetworkChecker(this);

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		// Shared error dialog whose OK button only closes it; showError swaps its title and
		// message before each use.
		dialogBuilder.setPositiveButton(resources.getString(R.string.ok), new DialogInterface.OnClickListener(
			) {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		errorDialog = dialogBuilder.create();
		defaultPrefs =  PreferenceManager.getDefaultSharedPreferences(this);

		setContentView(R.layout.activity);

		ServiceUtil.applyToolbarStyle(this);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		// The details fragment is added here, and findDetailView lookups in initViews and
		// loadContactPhoto go through it.
		final FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();
		listFragment = new RecordingDetailFragment();
		ft.add(R.id.content, listFragment);
		ft.commit();

		// The factory may return null when no cloud service is set up, and every later cloud check
		// tests for null first.
		cloudClient = new CloudServiceFactory(this).createCloudService();
		if (cloudClient != null) {
			cloudClient.initialize();
		}
		// These three flags come from the first intent; onNewIntent refreshes loadLast and
		// countDownMode but leaves backToMain as it was.
		loadLast = getIntent().getBooleanExtra(LOAD_LAST, false);
		countDownMode = getIntent().getBooleanExtra("count_down", false);
		backToMain = getIntent().getBooleanExtra("back-to-main", false);

		database = new RecordingsManager(this);

		ServiceUtil.setServiceState(0);
	}

	/**
	 * Loads the recording before wiring the play controls. The button and the player area both
	 * start playback, inside the app unless the "external_player" preference is true.
	 */
	public void initViews() {
		loadRecording();

		((ImageButton) listFragment
				.findDetailView(R.id.btnPlay))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						play(!defaultPrefs.getBoolean("external_player", false));
					}

				});

		View playerView = listFragment.findDetailView(R.id.playerView);
		playerView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				play(!defaultPrefs.getBoolean("external_player",false));
			}
		});

		// The ad controller is built only once, so calling initViews again does not create a
		// second one in the container.
		if (adController == null) {
			adController = ControlsFactory.createForContext(this,defaultPrefs,
					(ViewGroup) findViewById(R.id.adContainer2));
			adController.show();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the toolbar home item is handled, yet true is returned for every item, so no other
		// menu handling runs after this.
		switch (item.getItemId()) {
			case android.R.id.home:
				// In count-down mode home always goes to the main screen, whatever backToMain or
				// loadLast say.
				if (countDownMode) {
					returnToMain();
				} else {
					finishOrReturn();
				}
				break;
		}
		return true;
	}

	@Override
	protected void onDestroy() {
		adController.hide();
		super.onDestroy();
	}

	@Override
	public void onNewIntent(Intent intent) {
		// A new intent replaces the cached launch intent, so launchIntent() and loadRecording read
		// the new extras and not the ones from getIntent().
		loadLast = intent.getBooleanExtra(LOAD_LAST, false);
		countDownMode = intent.getBooleanExtra("count_down",
				false);
		launchIntent = intent;
		loadRecording();
	}

	private Handler countDownHandler;
	SharedPreferences sharedPrefs=null;
	SharedPreferences defaultPrefs=null;

	/**
	 * The timer runs on ticks, but the label is changed through a Handler message carrying text;
	 * "-1" hides the label and any other text shows the seconds left.
	 */
	public void startCountDown() {
		TextView countDownText = (TextView) findViewById(R.id.count_down);

		countDownHandler = new Handler() {
            TextView countDownText = (TextView) findViewById(R.id.count_down);

			@Override
			public void handleMessage(Message msg) {
				String txt = (String) msg.obj;
                if(txt .equals("-1"))
                {
                    countDownText.setVisibility(View.GONE);
                }
                else
                {
					countDownText.setVisibility(View.VISIBLE);
                    countDownText.setText(txt);
                }
			}
        };

        // Ten-second timer with one-second ticks. With 7400 ms left the tick sends "7". Once
        // countDownCancelled is set, the next tick sends "-1" and marks the timer cancelled so
        // onFinish does not close the activity.
        new CountDownTimer(10000, 1000) {
            boolean cancelled = false;

			@Override
			public void onTick(long millisUntilFinished) {
				String time = "";
                Message msg = countDownHandler.obtainMessage();
                if (countDownCancelled) {
                    time = Integer.toString(-1);
                    cancelled = true;
                } else {
                    time = Integer.toString((int) (millisUntilFinished / 1000));
                }

                msg.obj = time;
                countDownHandler.sendMessage(msg);
			}

			@Override
			public void onFinish() {
                if (!cancelled) {
                    finish();
                }
			}
		}.start();
	}

	private RecordingDetailFragment listFragment;

	// Swaps a Dropbox string for its Google Drive counterpart when that service is in use
	private int resolveCloudString(int id) {
		// Ids outside these six cases are returned as given. With no cloud client, or a service
		// type other than 0 or 1, the Dropbox id is kept.
		switch (id) {
			case R.string.delete_recording_dropbox_and_device:
				if (cloudClient != null) {
					switch (cloudClient.getServiceType()) {
						case 0:
							id = R.string.delete_recording_dropbox_and_device;
							break;
						case 1:
							id = R.string.delete_recording_gdrive_and_device;
							break;
					}
				}
				break;
			case R.string.failed_to_delete_from_dropbox:
				if (cloudClient != null) {
					switch (cloudClient.getServiceType()) {
						case 0:
							id = R.string.failed_to_delete_from_dropbox;
							break;
						case 1:
							id = R.string.failed_to_delete_from_gdrive;
							break;
					}
				}
				break;
			case R.string.failed_to_download_from_dropbox:
				if (cloudClient != null) {
					switch (cloudClient.getServiceType()) {
						case 0:
							id = R.string.failed_to_download_from_dropbox;
							break;
						case 1:
							id = R.string.failed_to_download_from_gdrive;
							break;
					}
				}
				break;
			case R.string.rec_detail_dropbox_upload:
				if (cloudClient != null) {
					switch (cloudClient.getServiceType()) {
						case 0:
							id = R.string.rec_detail_dropbox_upload;
							break;
						case 1:
							id = R.string.rec_detail_gdrive_upload;
							break;
					}
				}
				break;
			case R.string.save_always_dropbox:
				if (cloudClient != null) {
					switch (cloudClient.getServiceType()) {
						case 0:
							id = R.string.save_always_dropbox;
							break;
						case 1:
							id = R.string.save_always_gdrive;
							break;
					}
				}
				break;
			case R.string.save_to_dropbox_too:
				if (cloudClient != null) {
					switch (cloudClient.getServiceType()) {
						case 0:
							id = R.string.save_to_dropbox_too;
							break;
						case 1:
							id = R.string.save_to_gdrive_too;
							break;
					}
				}
				break;
		}
		return id;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Published here so the click handlers in buildMenu can reach the activity through
		// getInstance.
		instance = this;
		RecordingNotificationManager.getInstance(this)	.clearCallNotification();
		adController.refresh();

		// An "id" extra of -1 or below leaves recordingId as loadRecording set it, which covers
		// the load-last case where the intent carries no id.
		Intent i = launchIntent();
		int id = i.getIntExtra("id", -1);
		if (id > -1) {
			recordingId = id;
		}

		TextView txtName = (TextView) findViewById(R.id.call_subject);

		String comment = "";
		// The database is closed in finally so a failed lookup does not leave it open.
		try {
			database.openReadableDatabase();
			comment = database.getCommentSubject(recordingId);
			recording = database.getRecordingById(recordingId);
		} finally {
			database.closeDatabase();
		}

		// An empty comment subject hides the subject line.
		if (comment.length() == 0) {
			txtName.setVisibility(View.GONE);
		} else {
			txtName.setVisibility(View.VISIBLE);
			txtName.setText(comment);
		}

		PreferenceManager.getDefaultSharedPreferences(this);

		// Registered on every resume and unregistered in onPause, so it only listens while the
		// screen is in front.
		this.syncReceiver = new SyncReceiver();

		LocalBroadcastManager.getInstance(this).registerReceiver(syncReceiver, new IntentFilter("com.raldatix.broadcast.sync.finished"));

		if (recordingId > -1) {
			try {
				database.openReadableDatabase();
				recording = database.getRecordingById(recordingId);
			} finally {
				database.closeDatabase();
			}

			// A recording that is no longer in the database closes the screen rather than building
			// a menu for it.
			if (recording == null) {
				finish();
				return;
			}
			buildMenu();
		}
	}

	/**
	 * When a cloud sync completes, reloads the recording by its id so the menu shows its new sync
	 * state. If the recording is gone the screen is closed.
	 */
	private class SyncReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.raldatix.broadcast.sync.finished")) {
				database.openReadableDatabase();
				recording = database.getRecordingById(recording.getRecordingId());
				database.closeDatabase();

				if (recording != null) {
					buildMenu();
				} else {
					finish();
				}
			}
		}
	}

	/**
	 * Fills recordingId, recordingPath, contactKey, contactId and recording, and sets
	 * appResources, which buildMenu needs, so this must run before buildMenu. It also clears
	 * tempFileReady, so the next cloud play downloads again.
	 */
	public void loadRecording() {
		countDownCancelled = false;
		// countDownCancelled is reset first so a timer started here is not stopped by an earlier
		// tap.
		if (countDownMode) {
			startCountDown();
		}
		int callType = 0;
		// In load-last mode the newest inbox recording is used. If there is none the screen goes
		// back to main and returns without touching the views.
		if (loadLast) {
			database.openReadableDatabase();
			recording = database.getLatestInboxRecording();
			if (recording == null) {
				returnToMain();
				database.closeDatabase();
				return;
			}
			// The contact is resolved before getPhotoPath is read, because that value serves as
			// the contact lookup key here.
			recording.resolveContact(this);
			recordingId = recording.getRecordingId();
			recordingPath = recording.getFilePath();
			contactKey = recording.getPhotoPath();
			contactId = recording.getContactId();
			displayName = database.getCommentSubject(recordingId);
			database.closeDatabase();
			callType = recording.getSourceType();
		} else {
			// Extras missing from the intent default to -1 for id, status and duration, and to 0
			// for times, contact id, call type and cloud state.
			Intent intent = launchIntent();

			recordingId = intent.getIntExtra("id", -1);
			String name = intent.getStringExtra("name");
			String phoneNumber = intent.getStringExtra("phoneNumber");
			recordingPath = intent.getStringExtra("path");
			long datelong = intent.getLongExtra("time", 0);
			int state = intent.getIntExtra("status", -1);
			contactKey = intent.getStringExtra("contactkey");
			contactId = intent.getLongExtra("contactid", 0);
			callType = intent.getIntExtra("call_type", 0);
			int durationSeconds = intent.getIntExtra("recording_duration", -1);
			int syncState = intent.getIntExtra("cloud_location", 0);
			String cloudPath = intent.getStringExtra("cloud_path");
			String cloudExtraPath = intent.getStringExtra("cloud_meta_path");
			calledFrom = intent.getStringExtra("called_from") != null ? intent
					.getStringExtra("called_from") : "";
			database.openReadableDatabase();
			displayName = database.getCommentSubject(recordingId);
			database.closeDatabase();
			recording = new Recording(this.getBaseContext(), recordingId,
					name, recordingPath, phoneNumber, datelong, state,
					contactKey, contactId, callType, durationSeconds,
					displayName, syncState, cloudPath, cloudExtraPath);
		}

		appResources = this.getResources();

		// The temp folder is "<recording_path preference>/.tmp", falling back to the default
		// recording path.
		tempDirPath = String.format("%s/%s", defaultPrefs.getString("recording_path", ServiceUtil.recordingsDir), TEMP_DIR_NAME );
		tempFileReady = false;
		loadContactPhoto(contactKey);
		setCallTypeIcon(callType);
	}

	private boolean isUnknownNumber(){
		return !hasValidPhoneNumber();
	}
	/**
	 * True when the contact key is non-empty and made only of digits, '#', '*' and '+'. For
	 * example "+15551234" passes, while a name or an empty key does not.
	 */
	private boolean hasValidPhoneNumber() {
		return recording != null && recording.getContactKey() != null && recording.getContactKey().length() != 0 && recording.getContactKey().matches("[[0-9][#][*][+]]*");
	}
	String displayName = "";
	private Resources resources = null;
	private Resources appResources = null;

	/**
	 * Rebuilds both lists from the current recording. Click handling compares row titles with
	 * resource strings, so each title must stay unique and the branches below must use the same
	 * strings and suffixes as the rows.
	 */
	private void buildMenu() {
		menuTitles = new ArrayList<String>();
		menuActions = new ArrayList<Integer>();

		// Call direction 0 only offers Save. Other recordings may offer an upload when the local
		// file is active, not synced and not pending, or a download-for-offline when only the
		// cloud copy exists.
		if (recording.getCallDirection() == 0) {
			menuTitles.add(appResources.getString(R.string.save));
			menuActions.add(saveIconRes);
		} else {
		if (cloudClient != null
					&& (cloudClient.isSignedIn() || cloudClient
							.isConnected()) && recording.isActive() && !recording.isSynced()
							&& !recording.isPending()) {
				menuTitles.add(appResources.getString(resolveCloudString(R.string.rec_detail_dropbox_upload)));
				menuActions.add(cloudUploadIconRes);
			}
		if (cloudClient != null
					&& (cloudClient.isSignedIn() || cloudClient.isConnected()
							)
					&& !recording.isActive() && recording.isSynced()) {
				menuTitles.add(appResources.getString(R.string.rec_detail_offline));
				menuActions.add( pinIconRes);
			}
		}

		menuTitles.add(appResources.getString(R.string.rec_detail_edit_comment));
		menuActions.add( editIconRes);
		menuTitles.add(appResources.getString(R.string.delete));
		menuActions.add(trashIconRes);
		// A free build in count-down mode marks Share as pro-only. That title then fails the exact
		// Share match and is caught by the "(only in pro)" branch in the click handler.
		if (!AppSettings.isProVariant && countDownMode) {
			menuTitles.add(appResources.getString(R.string.share) + " (" + appResources.getString(R.string.only_in_pro) + ")");
		} else {
			menuTitles.add(appResources.getString(R.string.share));
		}
		menuActions.add(shareIconRes);
		if (recording.getContactKey() != null && recording.getContactKey().length() > 0 && !isUnknownNumber()) {
			menuTitles.add(appResources.getString( R.string.rec_detail_call));
			menuActions.add( callIconRes);
		}

		// History is hidden when this screen was opened from the history screens.
		if (!isUnknownNumber() && !calledFrom.equals("history") && !calledFrom.equals("history_from_edit")) {
			menuTitles.add(appResources.getString(R.string.callsHistory));
			menuActions.add(historyIconRes);
		}

		// With a known contact, the ignore and record lists are read while the database is held
		// open and it is closed after the auto-save row.
		if (contactKey != null && !contactKey.isEmpty()) {
			menuTitles.add(appResources.getString(R.string.rec_detail_contact_card));
			menuActions.add( contactIconRes);
			// IGNORE list
			String filter = defaultPrefs.getString("default_mode", "0");
			int mode = new Integer(filter).intValue();
			database.openReadableDatabase();
			// Mode 0 means record everyone except ignored contacts, so the row offers to add or
			// remove the contact from the ignore list. In the other mode, being on the record list
			// shows the "ignore" title, which the click handler treats the same way through
			// toggleIgnoreList.
			if (mode == 0) {
				if (IgnoredContactList.getInstance(this).contains(contactId)) {
					menuTitles.add(appResources.getString(R.string.rec_detail_remove_from_ignore_list));
					menuActions.add( contactAddIconRes);
				} else {
					menuTitles.add(appResources.getString(R.string.rec_detail_ignore_list));
					menuActions.add(contactRemoveIconRes);
				}
			} else {
			if (RecordContactList.getInstance(this).contains(contactId)) {
					menuTitles.add(appResources.getString(R.string.rec_detail_ignore_list));
					menuActions.add(contactRemoveIconRes);
				} else {
					menuTitles.add(appResources.getString(R.string.rec_detail_remove_from_ignore_list));
					menuActions.add(contactAddIconRes);
				}
			}

			// While isProPromoDue is false, the auto-save row carries the pro suffix. The click
			// handler still matches it by contains and shows the store dialog.
			if (!AppSettings.isProPromoDue(this)) {
				menuTitles.add(appResources.getString(R.string.rec_detail_autosave_list)  + " (" + resources.getString(R.string.only_in_pro) + ")");
				menuActions.add(autosaveAddIconRes);
			} else {
				if (AutoSaveContactList.getInstance(this).contains(contactId)) {
					menuTitles.add(appResources.getString(R.string.rec_detail_remove_from_autosave_list));
					menuActions.add(autosaveRemoveIconRes);
				} else {
					menuTitles.add(appResources.getString(R.string.rec_detail_autosave_list));
					menuActions.add(autosaveAddIconRes);
				}
			}

			database.closeDatabase();
		} else if (!isUnknownNumber()) {
			menuTitles.add(appResources.getString(R.string.rec_detail_add_contact_card));
			menuActions.add(contactIconRes);
		}

		// The adapter is created once and later given new data, so the fragment keeps the same
		// list adapter when the menu is rebuilt.
		if (listAdapter == null) {
			listAdapter = new DetailsAdapter(this, R.layout.settings, menuTitles, menuActions);
			listFragment.setListAdapter(listAdapter);
		} else {
			listAdapter.setData(menuTitles, menuActions);
			listAdapter.notifyDataSetChanged();
		}

		String name = recording.lookupContactName(this);
		Uri uri = recording.buildPathUri(recordingPath);
		// The extension is taken from the file URI, and "m4a" is shown as "mp4". A size of
		// "0Bytes" shows only the extension; otherwise the label reads "mp4 <size>".
		String extension = MimeTypeMap.getFileExtensionFromUrl(uri.getEncodedPath());
		if (extension.equalsIgnoreCase("m4a")) extension = "mp4";
		// With no contact name the title is the number if it is valid, else "unknown"; with a name
		// it reads "Name (number)".
		if (name.equals("")) {
			if (hasValidPhoneNumber()) {
				this.setTitle(recording.getContactKey());
			} else {
				this.setTitle(resources.getString(R.string.unknown));
			}
		} else this.setTitle(String.format("%s (%s)", name, recording.getContactKey().toString()));

		TextView txtDate = (TextView) findViewById(R.id.call_time_txt);
		txtDate.setText(recording.formatDate(this, true));
		TextView duration = (TextView) findViewById(R.id.recording_duration_txt);
		duration.setText(recording.getFormattedDuration());

		TextView sizeTxt = (TextView) findViewById(R.id.call_size_txt);
		if (recording.getFormattedSize().equals("0Bytes")) {
			sizeTxt.setText(extension);
		} else {
			sizeTxt.setText(String.format("%s %s", extension, recording.getFormattedSize()));
		}
		final ListView listView = listFragment.getListView();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Any tap in count-down mode clears the call notification and stops the auto-close
				// timer.
				if (countDownMode) {
					RecordingNotificationManager.getInstance(getApplicationContext()).clearCallNotification();
					countDownCancelled = true;
				}

				Object item = listView.getItemAtPosition(position);
				String title = item.toString();

				if (title.equalsIgnoreCase(appResources.getString(R.string.app_name))) {
					Intent intent = new Intent(RecordingDetailsActivity.instance, AppSettings.resolver.resolve());
 					launchedExternal = true;
					ServiceUtil.startActivitySafely(RecordingDetailsActivity.this, intent, TAG);
				} else if (title.equalsIgnoreCase(appResources.getString(R.string.rec_detail_play))) {
					play(!defaultPrefs.getBoolean("external_player", false));
				} else if (title.equalsIgnoreCase(appResources.getString(R.string.delete))) {
					confirmDelete();
					launchedExternal = true;
				} else if (title.equalsIgnoreCase(appResources.getString(R.string.share))) {
					shareRecording(recordingId);
				} else if (title.equalsIgnoreCase(appResources.getString(R.string.save))) {
					// With a usable cloud client, Save asks through a dialog unless auto-save to
					// cloud is already on, in which case it uploads at once. Without a cloud
					// client it only saves locally.
					if (cloudClient != null	&& (cloudClient.isSignedIn() || cloudClient.isConnected())) {
						if (!AppSettings.getAutoSaveToCloud(getBaseContext())) {
							showSaveToCloudDialog();
						} else {
							saveToCloud();
						}
					} else {
						saveWithoutCloud();
					}
				} else if (title.equalsIgnoreCase(appResources.getString(R.string.rec_detail_offline))) {
					// The download runs only when the service-specific permissions are held, and
					// then only if uiRunner allows it. Otherwise the permissions are requested and
					// the user taps again.
					if (PermissionChecker.hasPermissionsForType(RecordingDetailsActivity.this, cloudClient.getServiceType())) {
						uiRunner.runIfAllowed(new Runnable() {
							@Override
							public void run() {
								downloadFromCloud();
							}
						});
					} else {
						PermissionChecker.ensurePermissionsForType(RecordingDetailsActivity.this,
								cloudClient.getServiceType());
					}
				} else if (title.equalsIgnoreCase(appResources.getString(R.string.rec_detail_edit_comment))) {
					openComments(recordingId);
				} else if (title.equalsIgnoreCase(appResources.getString(R.string.callsHistory))) {
					if (!isUnknownNumber()) {
						Intent intent = new Intent(RecordingDetailsActivity.this, AppSettings.resolver.getHistoryActivity());
						intent.setAction("history");
						intent.putExtra("phone-number", recording.getContactKey());
						ServiceUtil.startActivitySafely(RecordingDetailsActivity.this, intent, TAG);
					}
				} else if (title.equalsIgnoreCase(appResources.getString(R.string.rec_detail_call))) {
					callContact();
					launchedExternal = true;
				} else if (title.equalsIgnoreCase(appResources.getString(R.string.rec_detail_contact_card))) {
					recording.resolveContact(RecordingDetailsActivity.this);
					openContactCard();
				} else if (title.equalsIgnoreCase(appResources.getString(R.string.rec_detail_add_contact_card))) {
					addContact();
				} else if (title.equalsIgnoreCase(appResources.getString(R.string.rec_detail_remove_from_ignore_list)) || title.equalsIgnoreCase(appResources.getString(R.string.rec_detail_ignore_list))) {
					toggleIgnoreList(contactKey);
				} else if (title.contains(appResources.getString(R.string.rec_detail_remove_from_autosave_list)) || title.contains(appResources.getString(R.string.rec_detail_autosave_list))) {
					if (AppSettings.isProPromoDue(RecordingDetailsActivity.this)) {
						AutoSaveContactList.getInstance(RecordingDetailsActivity.getInstance()).toggleContact(RecordingDetailsActivity.getInstance(), contactKey, contactId);
					} else {
						AppSettings.showLinkDialogById(RecordingDetailsActivity.getInstance(), R.string.redirect_to_google_play, "market://details?id=com.raldatix.callrecorderpro");
					}
				} else if (title.contains( "(" + appResources.getString(R.string.only_in_pro) + ")")) {
					AppSettings.showLinkDialogById(getInstance(), R.string.redirect_to_google_play, "market://details?id=com.raldatix.callrecorderpro");
				} else if (title.equalsIgnoreCase( appResources.getString(resolveCloudString(R.string.rec_detail_dropbox_upload)))) {
					saveToCloud();
				}
			}

		});
	}

	/**
	 * The "save always" box appears only while the cloud box is checked and the auto-save hint is
	 * due. Yes uploads when the cloud box is checked, and also turns on auto-save if the second
	 * box was ticked. Otherwise it saves only locally.
	 */
	private void showSaveToCloudDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View view = getLayoutInflater().inflate(R.layout.dialog_with_checkbox, null);
		final CheckBox cb = (CheckBox) view.findViewById(R.id.cb_save_to_cloud_too);
		final CheckBox autoSaveCb = (CheckBox) view.findViewById(R.id.cb_automatic_save_to_cloud);
		cb.setText(resolveCloudString(R.string.save_to_dropbox_too));
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				saveToCloudChecked = isChecked;

				if (isChecked) {
					if (AppSettings.isAutoSaveHintDue(getBaseContext()) ){
						autoSaveCb.setText(resolveCloudString(R.string.save_always_dropbox));
						autoSaveCb.setVisibility(View.VISIBLE);
					}
				} else {
					autoSaveCb.setVisibility(View.GONE);
				}
				autoSaveCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton button, boolean isChecked) {
						autoSaveToCloudChecked = isChecked;
					}
				});

			}
		});

			builder.setView(view)
					.setPositiveButton(resources.getString(R.string.yes),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if (saveToCloudChecked) {
										if (autoSaveToCloudChecked) {
											AppSettings.setAutoSaveToCloud(getBaseContext(), true);
											AppSettings.incrementCheckboxCounter(getBaseContext());
										}
										saveToCloud();
									} else {
										saveWithoutCloud();
									}
								}
							})
					.setNegativeButton(resources.getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});

			builder.create().show();
	}

	/**
	 * Runs on a worker thread with its own RecordingsManager. Recordings that are not incoming are
	 * saved first on that still-open connection, then marked cloud-pending before it is closed and
	 * the cloud job started. Incoming recordings get their menu rebuilt on the UI thread.
	 */
	public void saveToCloud() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(resources.getString(R.string.processing));
		progressTracker.showDialog(this.progressDialog);
		new Thread(new Runnable() {

			@Override
			public void run() {
				RecordingsManager db = new RecordingsManager(RecordingDetailsActivity.this);
				db.openWritableDatabase();
				if (!recording.isIncoming()) {
					saveRecording(db);
				}
				db.markCloudPending(recording);
				db.closeDatabase();
				db.startCloudDownload();

				if (recording.isIncoming()) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							buildMenu();
						}
					});

				}
				progressTracker.dismissDialog(progressDialog);
			}
		}).start();
	}

	/**
	 * Shows the contact photo for the lookup key, or the medium contact icon when the key is empty
	 * or has no photo.
	 */
	public void loadContactPhoto(String contactKey) {
		ImageButton imageButton = (ImageButton) listFragment
				.findDetailView(R.id.imageView1);
		if (imageButton != null) {
			if ((contactKey != null) && !contactKey.isEmpty()) {
				Bitmap bitmap = Recording.loadPhoto(contactKey,
						this.getBaseContext(), 1);
				if (bitmap != null) {
					imageButton.setImageBitmap(bitmap);
				} else {
					imageButton.setImageResource(contactMedIconRes);
				}

			} else {
				imageButton.setImageResource(contactMedIconRes);
			}
		}
	}

	/**
	 * Call type 0 shows the incoming icon and 1 the outgoing icon; any other value leaves the
	 * image as it was.
	 */
	public void setCallTypeIcon(int callType) {
		ImageView view = (ImageView) findViewById(R.id.imageView2);
		if (view != null) {
			if (callType == 0)
				view.setImageResource(R.drawable.in_call);
			else if (callType == 1)
				view.setImageResource(R.drawable.out_call);
		}
	}

	/**
	 * Resolves the contact first. Opens the contact card when there is a lookup key, otherwise
	 * offers to add a contact for a valid number, and does nothing for unknown numbers.
	 */
	public void onContactPhotoClick(View v) {
		if (recording != null) {
			recording.resolveContact(this);
			if (!recording.getPhotoPath().isEmpty()) {
				openContactCard();
			} else if (!isUnknownNumber()) {
				addContact();

			}
		}
	}

	@Override
	protected void onPause() {
		adController.reset();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(syncReceiver);
		super.onPause();
		// In count-down mode, leaving for the dialer, delete or launcher action closes this screen
		// rather than keeping it behind.
		if (countDownMode && launchedExternal) {
			finish();
		}
	}

	/**
	 * The "default_mode" preference picks the list, as in buildMenu: "0" toggles the ignore list
	 * and any other value toggles the record list.
	 */
	public void toggleIgnoreList(String contactKey) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
		String filter = prefs.getString("default_mode", "0");
		if (filter.equals("0")) {
			IgnoredContactList.getInstance(this).toggleContact(this, contactKey, contactId);
		} else {
			RecordContactList.getInstance(this).toggleContact(this, contactKey, contactId);
		}
	}

	/**
	 * Tells other screens through a local broadcast that recording settings changed, then reloads
	 * the recording and rebuilds the menu here.
	 */
	protected void refreshOnSettingsChanged(){
		Intent intent = new Intent();
		intent.setAction("appstar.callrecorder.custom.intent.REFRASH.RECORDING.SETTINGS");
		ServiceUtil.sendLocalBroadcast(this,intent);
		loadRecording();
		buildMenu();
	}

	/**
	 * The message id also picks the list change that Yes applies; ids outside the three cases only
	 * close the dialog.
	 */
	public void confirmContactAction(final int messageId, final String contactKey, final long contactId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage(resources.getString(messageId)).setCancelable(false)
				.setPositiveButton(resources.getString(R.string.yes),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (messageId) {
									case R.string.are_you_sure_dont_record_contact:
										IgnoredContactList.getInstance(RecordingDetailsActivity.this).add(contactKey);
										RecordContactList.getInstance(RecordingDetailsActivity.this).remove(contactKey, contactId);
										refreshOnSettingsChanged();
										break;
									case R.string.are_you_sure_dont_save_contact:
										AutoSaveContactList.getInstance(RecordingDetailsActivity.this).remove(contactKey, contactId);
										refreshOnSettingsChanged();
										break;
									case R.string.are_you_sure_save_contact:
										AutoSaveContactList.getInstance(RecordingDetailsActivity.this).add(contactKey);
										refreshOnSettingsChanged();
										break;
								}
							}
						})
				.setNegativeButton(resources.getString(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});

		AlertDialog alert = builder.create();
		alert.show();
	}

	public void openContactCard() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The value from getPhotoPath is appended as a contacts lookup key to open that contact.
		Uri contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, recording.getPhotoPath());
		intent.setData(contactUri);
		ServiceUtil.startActivitySafely(this, intent, TAG);
	}

	public void addContact() {
		Intent intent = new Intent(Intent.ACTION_INSERT);
		intent.setType("vnd.android.cursor.dir/contact");
		intent.putExtra(ContactsContract.Intents.Insert.PHONE, recording.getContactKey());
		// Opens the contact editor with the phone number filled in; the result for request code
		// 100 is not read here.
		startActivityForResult(intent, 100);
	}
	private void openComments(int recordingId) {
		Intent intent = new Intent(this, CommentsActivity.class);
		intent.putExtra("id", recordingId);
		ServiceUtil.startActivitySafely(this, intent, TAG);

	}

	/**
	 * The "audio-player-impl" preference picks the player: "player-custom" opens
	 * PlayerActivityLowLevel and anything else opens PlayerActivity. The name falls back to the
	 * display name when no contact name is found.
	 */
	private void openPlayer(String path) {
		String contactName = "";
		Intent intent;
		if (recording != null) {
			contactName = recording.lookupContactName(this);
			if ("".equals(contactName)) {
				contactName = recording.getDisplayName();
			}
		}
		String impl = ServiceUtil.getStringPref(this,
				"audio-player-impl", "");
		if (impl.equals("player-custom")) {
			intent = new Intent(this, PlayerActivityLowLevel.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		} else {
			intent = new Intent(this, PlayerActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		}

		intent.putExtra("id", recordingId);
		intent.putExtra("contactkey", contactKey);
		intent.putExtra("filepath", path);
		intent.putExtra("name", contactName);
		intent.putExtra("duration", recording.getDurationSeconds());
		ServiceUtil.startActivitySafely(this, intent, TAG);
	}

	/**
	 * Shares the single recording file. The comment subject is used as the subject, or the app
	 * name when it is empty, and the comment is used as the text.
	 */
	private void shareRecording(int recordingId) {
		database.openReadableDatabase();
		String subject = database.getCommentSubject(recordingId);
		String description = database.getComment(recordingId);
		database.closeDatabase();

		if (subject.isEmpty()) subject = appResources.getString(R.string.app_name);

		List<String> fileList = new ArrayList<String>();
		fileList.add(recordingPath);

		ServiceUtil.shareRecordings(this, subject, description, fileList);
	}

	/**
	 * The text is set and the dialog shown through runOnUiThread, so worker threads can report
	 * errors.
	 */
	private void showError(final String message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				errorDialog.setTitle(resources.getString(R.string.error));
				errorDialog.setMessage(message);
				errorDialog.show();
			}
		});
	}

	/**
	 * Records the removal flags on the recording in the database, starts the cloud job and leaves
	 * the screen; the files are not touched directly here.
	 */
	private void deleteRecording(boolean removeLocal, boolean removeCloud) {
		ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(resources.getString(R.string.deleting) + "...");
		database.openWritableDatabase();
		database.updateCloudStatus(recording, removeLocal, removeCloud);
		database.closeDatabase();
		database.startCloudUpload();
		finishOrReturn();
	}

	public void confirmDelete() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		String msg = String.format(resources
				.getString(R.string.delete_this_recording));
		builder.setCancelable(true);

		// Synced recordings get a dialog whose mute option, labelled local-only, chooses which
		// flags go to deleteRecording.
		if (recording.isSynced()) {
			String cloudMsg = String.format(resources
					.getString(resolveCloudString(R.string.delete_recording_dropbox_and_device)));
			final MutableDialog d = new MutableDialog(this);
			d.setTitle(R.string.delete);
			d.setMessage(cloudMsg);
			d.setMuteText(R.string.local_only);
			d.setOkButton(this.resources.getString(R.string.yes), new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (d.isMuted()) {
						deleteRecording(false, true);
					} else {
						deleteRecording(true, true);
					}
				}
			});
			d.setCancelButton(this.resources.getString(R.string.cancel), new View.OnClickListener() {

				@Override
				public void onClick(View v) {

				}
			});
			d.show();
		} else {
			builder.setPositiveButton(resources.getString(R.string.yes),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							deleteRecording(false, true);
						}
					});
			builder.setNegativeButton(resources.getString(R.string.no),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});

			builder.setMessage(msg);

			builder.create().show();
		}
	}

	public void saveWithoutCloud() {
		saveRecording((RecordingsManager) null);
	}

	/**
	 * With null, the activity's database is opened and closed here. A passed-in database is left
	 * open for the caller to close. Both paths leave the screen afterwards.
	 */
	public void saveRecording(RecordingsManager database) {
		boolean needCleaning = true;
		if (database == null) {
			database = this.database;
		} else {
			needCleaning = false;
		}

		database.openWritableDatabase();
		database.saveRecording(recording);

		if (needCleaning) {
			database.closeDatabase();
		}
		finishOrReturn();
	}

	/**
	 * openPlayer true starts the in-app player; false hands the file to an outside player through
	 * ServiceUtil.
	 */
	private void saveAndOpen(String path, boolean openPlayer) throws FileNotFoundException {
		if (recording != null) {
			recording.buildPathUri(path);
			if (openPlayer) {
				openPlayer(path);
			} else {
				ServiceUtil.openRecordingInPlayer(this, path);
			}
		}
	}
	/**
	 * Downloads the cloud copy into the recording's own storage path and rebuilds the menu on
	 * success. Both failure types show the same error, and the progress dialog is closed either
	 * way.
	 */
	private void downloadFromCloud() {
		downloadDialog = new DownloadProgressDialog(this, resources.getString(R.string.downloading) + "...");
		progressTracker.showDialog(downloadDialog);

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
						cloudClient.downloadRecording(recording,
								new File(ServiceUtil.toStoragePath(recordingPath)),
								true, downloadDialog);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								buildMenu();
							}
						});
					} catch (FileNotFoundException e) {
						showError(resources.getString( resolveCloudString(R.string.failed_to_download_from_dropbox)));
					} catch (CloudException e) {
					showError(resources.getString(resolveCloudString(R.string.failed_to_download_from_dropbox)));
				}
				progressTracker.dismissDialog(downloadDialog);
			}
		}).start();
	}

	/**
	 * Does nothing without storage permission. A missing folder is created with a .nomedia file;
	 * an existing one has every file except .nomedia removed.
	 */
	private void clearTempDir() {
		if (PermissionChecker.hasStoragePermissions(this)) {
			File tempDir = new File(tempDirPath);
			if (!tempDir.exists()) {
				tempDir.mkdirs();
				File nomedia = new File(String.format("%s/%s", tempDirPath, ".nomedia"));
				try {
					nomedia.createNewFile();
				} catch (IOException e) {
					Log.e(TAG, "Failed to create '.nomedia' file", e);
				}
			} else {
				if (tempDir.list() != null) {
					for (String fileName : tempDir.list()) {
						if (!fileName.equals(".nomedia")) {
							new File(String.format("%s/%s", tempDirPath, fileName)).delete();
						}
					}
				}
			}
		}
	}
	private String getTempFilePath() {
		return String.format("%s/%s", tempDirPath, recording.getFileName());
	}

	/**
	 * Downloads into the temp folder only while tempFileReady is false, clearing earlier copies
	 * first. After a download, the temp file existing sets tempFileReady so later plays reuse it
	 * until loadRecording runs again.
	 */
	private void downloadAndPlay (final boolean openPlayer) {
		if (PermissionChecker.hasCloudPermissions(this)) {
			downloadDialog = new DownloadProgressDialog(this, resources.getString(R.string.downloading) + "...");
			progressTracker.showDialog(downloadDialog);

			new Thread(new Runnable() {
				@Override
				public void run() {
					String cachePath = "";
					try {
						cachePath = ServiceUtil.toStoragePath(getTempFilePath());
						if (!tempFileReady) {
							clearTempDir();
							cloudClient.downloadRecording(recording, new File(cachePath), false, downloadDialog);
						}
						if (new File(cachePath).exists()) {
							tempFileReady = true;
						}
						saveAndOpen(cachePath, openPlayer);
					} catch (FileNotFoundException e) {
						showError(resources.getString(resolveCloudString(R.string.failed_to_download_from_dropbox)));
					} catch (CloudException e) {
						showError(resources.getString(resolveCloudString(R.string.failed_to_download_from_dropbox)));
					}
					progressTracker.dismissDialog(downloadDialog);
				}
			}).start();
		}
	}
	public void play(boolean openPlayer) {
		// The shared player position is reset so each play request starts from 0.
		PlayerActivity.playbackPosition = 0;
		try {
			playOrDownload(openPlayer);
		} catch (FileNotFoundException e) {
			showError(resources.getString(R.string.cant_find_recording));
			Log.e("AutoCallRecorderLog", "File not found.");
			Toast.makeText(this, resources.getString(R.string.cant_find_recording), Toast.LENGTH_SHORT).show();
		}
	}

	public void playOrDownload(final boolean openPlayer) throws FileNotFoundException {
		// A recording that exists only in the cloud is played from a downloaded copy. The network
		// check runs only when no copy is cached yet. Every other recording is opened from its
		// storage path once storage permission is granted.
		if (cloudClient != null && cloudClient.isSignedIn() && recording.isSynced() && !recording.isActive()) {
			if (PermissionChecker.hasPermissionsForType(this,cloudClient.getServiceType() )) {
				if (!tempFileReady) {
					uiRunner.runIfAllowed(new Runnable() {
						@Override
						public void run() {
							downloadAndPlay(openPlayer);
						}
					});
				} else {
					downloadAndPlay(openPlayer);
				}
			} else {
				PermissionChecker.ensurePermissionsForType(this, cloudClient.getServiceType());
			}
		} else {
			if (!PermissionChecker.hasStoragePermissions(this)) {
				PermissionChecker.ensurePlayStoragePermission(this);
			} else {
				saveAndOpen(ServiceUtil.toStoragePath(recordingPath), openPlayer);
			}
		}

	}

	private void callContact() {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle(getResources()
				.getString(R.string.call));
		String uriString = "tel:" + recording.getContactKey();
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(uriString));
		ServiceUtil.startActivitySafely(this, intent, TAG);
	}

	/**
	 * Returns the intent from onNewIntent when there was one, otherwise the intent that created
	 * the activity.
	 */
	private Intent launchIntent() {
		if (launchIntent == null) {
			launchIntent = getIntent();
		}

		return launchIntent;
	}

	/**
	 * Starts the activity class held in AppSettings.mainActivityClass and finishes this one even if
	 * the launch throws a NullPointerException.
	 */
	private void returnToMain() {
		try {
			final Intent restore = new Intent(this, AppSettings.mainActivityClass);
			ServiceUtil.startActivitySafely(this, restore, TAG);
		} catch (NullPointerException e) {
			Log.e(TAG, "Failed to launch main activity", e);
		}
		finish();
	}

	/**
	 * Screens opened for the latest recording or with back-to-main go to the main screen; others
	 * just finish.
	 */
	private void finishOrReturn() {
		if (loadLast || backToMain) {
			returnToMain();
		} else {
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		finishOrReturn();
	}

	/**
	 * Returns null for a null recording. Otherwise it fills the extras that loadRecording reads.
	 * "phoneNumber" gets the contact key, and "contactkey" gets the lookup key from getPhotoPath,
	 * after resolving the contact when needed.
	 */
	public static Intent createIntent(Context context, Recording recording) {
		Intent intent = null;
		if (recording == null) {
			intent = null;
		} else {
			intent = new Intent(context, RecordingDetailsActivity.class);

			String name = recording.lookupContactName(context);
			String contactKey = recording.getContactKey();
			long datelong = recording.getDate().getTime();
			String path = recording.getFilePath();
			int id = recording.getRecordingId();
			if (!recording.isResolved()) {
				recording.resolveContact(context);
			}
			String contactId = recording.getPhotoPath();

			intent.putExtra("name", name);
			intent.putExtra("phoneNumber", contactKey);
			intent.putExtra("time", datelong);
			intent.putExtra("path", path);
			intent.putExtra("id", id);
			intent.putExtra("contactkey", contactId);
			intent.putExtra("contactid", recording.getContactId());
			intent.putExtra("status", recording.getCallDirection());
			intent.putExtra("call_type", recording.getSourceType());
			intent.putExtra("recording_duration", recording.getDurationSeconds());

			intent.putExtra("cloud_location", recording.getState());
			intent.putExtra("cloud_path", recording.getUriPath());
			intent.putExtra("cloud_meta_path", recording.getExtraPath());
		}
		return intent;
	}

	/**
	 * Horizontal, non-cancelable progress dialog passed to the cloud download so it can report
	 * progress while the worker thread runs.
	 */
	class DownloadProgressDialog extends ProgressDialog {
		public DownloadProgressDialog(Context context, String text) {
			super(context);
			setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			setCancelable(false);
			setMessage(text);
		}
	}
}

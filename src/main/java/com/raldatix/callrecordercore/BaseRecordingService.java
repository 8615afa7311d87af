/*
 * Runs as an Android service that turns call-state, user and Bluetooth broadcasts into starting
 * and stopping an AudioRecorder. Local broadcasts, system broadcasts and start commands all go
 * through handleIntent. For call events it calls setRecordingState: state 2 leads through
 * scheduleRecording and beginRecording to startRecorder, and state 0 leads through
 * scheduleStopCall to stopCall. Timed steps are scheduled on a one-thread executor, but each posts
 * its real work back to the main-thread Handler, so the recorder and the ScheduledFuture fields
 * are handled on that thread. Static fields such as activeState, currentState and
 * bluetoothConnected share call state with other classes, and subclasses answer hasSensor to
 * decide whether shake detection is set up.
 */
package com.raldatix.callrecordercore;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.sqlite.SQLiteException;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.raldatix.callrecorder.R;
import com.raldatix.callrecordercore.RecordingNotificationManager.NotificationState;
import com.raldatix.callrecordercore.cloud.CloudService;
import com.raldatix.callrecordercore.cloud.CloudServiceFactory;
import com.raldatix.callrecordercore.devicefilter.DeviceInfo;
import com.raldatix.callrecordercore.devicefilter.DeviceRules;
import com.raldatix.naudio.Conf;

import java.io.IOException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class BaseRecordingService extends Service {
    public static BaseRecordingService instance = null;
    /**
     * 2 while a start has reached beginRecording and recording was not skipped, 0 after a skip or
     * a stop request; setRecordingState reads it to drop non-zero states while ready is false.
     */
    public static int activeState = 0;
    /**
     * True only when beginRecording saw A2DP or SCO audio on a non-immediate start with disable_bt
     * on; a true value makes that call skip recording.
     */
    public static boolean bluetoothRouted = false;
    /**
     * Direction of the last non-immediate start; an immediate start copies it back into
     * callDirection, which stopCall resets to 0 after each call.
     */
    public static int savedCallDirection = 0;
    /**
     * Last state passed to setRecordingState; a CALL_NUMBER with state 2 that arrives while this
     * is 1 uses lastPhoneNumber instead of the intent's number.
     */
    public static int currentState = 0;
    /**
     * Kept up to date from the A2DP or ACL broadcasts; beginRecording also clears it after it
     * stops a recording because of Bluetooth.
     */
    public static boolean bluetoothConnected = false;
    /**
     * Set by beginRecording and cleared by a state-0 request or onDestroy; exposed through
     * isStarted.
     */
    private static boolean started = false;

    String label = "";
    /**
     * Taken from the CALL_NUMBER extra "callDirection"; value 1 makes the start path use
     * lastPhoneNumber and the delay for direction 1.
     */
    public int callDirection = 0;

    /**
     * Filled by OUTGOING_NUMBER broadcasts and by any state-2 request with a non-empty number, and
     * cleared when a CALL_NUMBER with state 0 arrives.
     */
    private String lastPhoneNumber;
    private SharedPreferences prefs;
    /**
     * Id returned by recorder.startRecording; 0 means no recording row exists, which makes
     * stopCall skip saving, duration and the details screen.
     */
    int recordingId = 0;
    /**
     * Set true at the end of onCreate and cleared after each CALL_NUMBER event.
     */
    public boolean ready = false;

    private Handler mainHandler;
    /**
     * One worker thread, so delayed start, stop and call-check tasks run one after another in
     * schedule order.
     */
    private ScheduledThreadPoolExecutor executor;
    /**
     * Pending or finished start task; scheduleRecording creates a new one only when this is null,
     * cancelled or done.
     */
    private ScheduledFuture<?> recordTask;
    private ScheduledFuture<?> stopTask;
    /**
     * Pending 5-second call-state check used on matching devices; scheduleStopCall cancels it.
     */
    private ScheduledFuture<?> autoStopTask;
    /**
     * Non-null from a successful construction in startRecorder until stopCall or a failed start
     * with IOException; onStartCommand treats null as no recording running.
     */
    private AudioRecorder recorder = null;
    private DeviceInfo storage;
    private DeviceRules recorderConfig;
    private Resources resources = null;
    private Context context = null;
    private AudioManager audioManager;
    private SensorManager sensorManager;
    private Sensor proximitySensor;
    private ShakeDetector shakeListener;

    private RecordingsManager recordingManager;
    private CallRecordingPolicy speakerController;
    private CloudServiceFactory cloudManagerFactory;
    private CloudService cloudClient;
    /**
     * Tracks whether startForeground has already been called, so later notifications are posted as
     * updates instead.
     */
    private boolean foregroundStarted = false;

    /**
     * Both preferences must hold: run_in_the_background defaults to false and service_run defaults
     * to true, so a fresh install does not run in the foreground.
     */
    private boolean shouldRunInBackground() {
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        return defaultPrefs.getBoolean("run_in_the_background", false)
                && defaultPrefs.getBoolean("service_run", true);
    }

    public static BaseRecordingService getInstance() {
        return instance;
    }

    /**
     * Decides in onCreate whether the accelerometer and the shake listener are created; without
     * them, shake handling is skipped everywhere.
     */
    abstract public boolean hasSensor();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // stopSelf only asks the system to stop, so the setup below still runs and onDestroy later
        // tears it down.
        if (!PermissionChecker.hasCallRecordingPermissions(this)) {
            stopSelf();
        } else {
            // we are starting in background
            if (shouldRunInBackground()) {
                showForegroundNotification();
            }
        }
        // Created during onCreate on the main thread, so every Runnable posted to it runs on the
        // main looper.
        mainHandler = new Handler();
        started = false;
        context = getBaseContext();
        resources = getResources();

        storage = new DeviceInfo(this);
        recorderConfig = new DeviceRules(storage);
        recordTask = null;
        stopTask = null;
        executor = new ScheduledThreadPoolExecutor(1);

        // Each custom action gets its own IntentFilter on the same receiver; the final local
        // manager is also captured by the shake listener to send its toggle.
        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter temp = new IntentFilter("appstar.callrecorder.custom.intent.CONTACTS.LIST");
        broadcastManager.registerReceiver(receiver, temp);
        temp = new IntentFilter("appstar.callrecorder.custom.intent.RECORDING.STATUS.NOTIFICATION");
        broadcastManager.registerReceiver(receiver, temp);
        temp = new IntentFilter("appstar.callrecorder.custom.intent.NEWCALL.STATUS.NOTIFICATION");
        broadcastManager.registerReceiver(receiver, temp);
        temp = new IntentFilter("appstar.callrecorder.custom.intent.DEFAULT.MODE");
        broadcastManager.registerReceiver(receiver, temp);
        temp = new IntentFilter("appstar.callrecorder.custom.intent.SPEAKER");
        broadcastManager.registerReceiver(receiver, temp);
        temp = new IntentFilter("appstar.callrecorder.custom.intent.START.STOP.RECORDING");
        broadcastManager.registerReceiver(receiver, temp);
        temp = new IntentFilter("appstar.callrecorder.custom.intent.REFRASH.RECORDING.SETTINGS");
        broadcastManager.registerReceiver(receiver, temp);
        temp = new IntentFilter("appstar.callrecorder.custom.intent.CALL_NUMBER");
        broadcastManager.registerReceiver(receiver, temp);
        temp = new IntentFilter("appstar.callrecorder.custom.intent.OUTGOING_NUMBER");
        broadcastManager.registerReceiver(receiver, temp);
        DebugLog.debug("RecordingService", "Receiver registered");
        // Older platforms get raw ACL connect and disconnect broadcasts; newer ones get the A2DP
        // profile state change, which carries EXTRA_STATE.
        if (DeviceInfo.getSdkVersion() < android.os.Build.VERSION_CODES.HONEYCOMB) {
            temp = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
            registerReceiver(receiver, temp);

            temp = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            registerReceiver(receiver, temp);
        } else {
            temp = new IntentFilter(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
            registerReceiver(receiver, temp);
        }

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Shake support is set up only when the subclass reports a sensor; otherwise sensorManager
        // stays null, which later checks rely on.
        if (hasSensor()) {
            sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
            proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            shakeListener = new ShakeDetector(this);
            shakeListener.setListener(new ShakeDetector.ShakeListener() {
                @Override
                public void onShake() {
                    // A shake while not recording unregisters the listener first, so one gesture
                    // triggers a single toggle, then sends the same broadcast as a manual start or
                    // stop.
                    if (AppSettings.syncState != NotificationState.RECORDING) {
                        sensorManager.unregisterListener(shakeListener);
                        Intent intent = new Intent();
                        intent.setAction("appstar.callrecorder.custom.intent.START.STOP.RECORDING");
                        broadcastManager.sendBroadcast(intent);
                    }
                }
            });
        }
        ready = true;
        AppSettings.initForCurrentApp(context);
        // Resets the shared notification manager before the audio, database and policy objects are
        // built.
        RecordingNotificationManager.getInstance(context).reset();
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // The policy object keeps a reference to this recordings manager; resetSpeakerController
        // rebuilds it with the same one.
        recordingManager = new RecordingsManager(this, 1);
        speakerController = new CallRecordingPolicy(this, recordingManager);
        // initialize client
        cloudManagerFactory = new CloudServiceFactory(this);
        // The factory may return null, so every later use of cloudClient checks for null first.
        cloudClient = cloudManagerFactory.createCloudService();
        if (cloudClient != null) {
            cloudClient.initialize();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With no recording in progress, each start command re-applies the background setting:
        // foreground notification when enabled, otherwise refreshNotification drops foreground
        // mode.
        if (recorder == null) {
            if (shouldRunInBackground()) {
                showForegroundNotification();
            } else {
                refreshNotification();
            }
        }
        if (intent != null) {
            handleIntent(this, intent);
        }
        // Returns whatever restart mode the base Service uses.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        started = false;
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // An active recording is stopped and saved here, on the main thread, while the database
        // is still open: a stop posted to this thread could only run after onDestroy.
        if (recordTask != null) {
            // A pending start is cancelled without interrupting it; a start already posted to the
            // main handler can no longer be stopped here.
            recordTask.cancel(false);
        }
        // Passes the field's current id, so a running recording is saved and its duration updated
        // before the database closes below.
        stopCall(false, recordingId);
        executor.shutdown();
        try {
            // awaitTermination waits up to 2000 ms for tasks already running; an interrupt instead
            // cancels them with shutdownNow.
            executor.awaitTermination(2000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            DebugLog.debug("RecordingService", "iterrupted");
            executor.shutdownNow();
        }
        // Static state outlives the instance, so it is reset to idle for the next service start.
        currentState = 0;
        RecordingNotificationManager.getInstance(context).cancelRecordingNotification();
        LocalBroadcastManager.getInstance(this)
                .unregisterReceiver(receiver);
        // Unregisters the system Bluetooth receiver registered in onCreate; the local one was
        // removed just above.
        unregisterReceiver(receiver);
        DebugLog.debug("RecordingService", "Receiver Unregistered");
        // Closed only after stopCall and the executor shutdown, since both may still write
        // recording rows.
        recordingManager.closeDatabase();
        Conf.destroyInstance();
        instance = null;

        super.onDestroy();
    }

    /**
     * Shared by the local and system registrations, so every action ends up in handleIntent on the
     * main thread.
     */
    public final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handleIntent(context, intent);
        }
    };

    /**
     * Dispatches on the action string; a null action is logged and ignored.
     */
    private void handleIntent(Context context, Intent intent) {
        String action = intent.getAction();
        DebugLog.debug("RecordingService", "Received Action: " + (action != null ? action : "null"));
        if (action == null) {
            return;
        }

        BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        if (action.equals("appstar.callrecorder.custom.intent.CONTACTS.LIST") || action.equals("appstar.callrecorder.custom.intent.DEFAULT.MODE")) {
            System.out.println("GOT THE INTENT");
            // Contact-list and default-mode changes rebuild the recording policy so its next
            // decisions come from a fresh object.
            resetSpeakerController();
        } else if (action.equals("appstar.callrecorder.custom.intent.RECORDING.STATUS.NOTIFICATION")) {
            RecordingNotificationManager.getInstance(this.context).updateNotification();
        } else if (action.equals("appstar.callrecorder.custom.intent.NEWCALL.STATUS.NOTIFICATION")) {
            RecordingNotificationManager.getInstance(this.context).refreshNewCallNotification();
        } else if (action.equals("appstar.callrecorder.custom.intent.SPEAKER")) {
            // The auto_speaker preference defaults to true when never set.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            speakerController.setAutoSpeaker(prefs.getBoolean("auto_speaker", true));
        } else if (action.equals("appstar.callrecorder.custom.intent.START.STOP.RECORDING")) {
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            // Toggle: with the recording-style notification and an idle phone, a state-0
            // CALL_NUMBER is built and handled directly, clearing call state as a hang-up would;
            // with recording style during a call, the recording stops at once; otherwise an
            // immediate start is requested with lastPhoneNumber.
            if (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE && RecordingNotificationManager.getInstance(this.context).useRecordingStyle) {
                PhoneStateBroadcastReceiver.callState = 0;
                Intent recordIntent = new Intent();
                recordIntent.setAction("appstar.callrecorder.custom.intent.CALL_NUMBER");
                recordIntent.putExtra("state", 0);
                this.handleIntent(this, recordIntent);
            } else if (RecordingNotificationManager.getInstance(this.context).useRecordingStyle) {
                AppSettings.syncState =
                        NotificationState.NOT_RECORDING;
                setRecordingState(0,
                        lastPhoneNumber, true);
            } else {
                AppSettings.syncState =
                        NotificationState.RECORDING;
                setRecordingState(2,
                        lastPhoneNumber, true);
            }
        } else if (action.equals("appstar.callrecorder.custom.intent.REFRASH.RECORDING.SETTINGS")) {
            resetSpeakerController();
        } else if (action.equals("appstar.callrecorder.custom.intent.OUTGOING_NUMBER")) {
            lastPhoneNumber = intent.getStringExtra("phoneNumber");
        } else if (action.equals("appstar.callrecorder.custom.intent.CALL_NUMBER")) {
            // A missing state extra counts as 0, so an intent without one ends the call.
            int state = intent.getIntExtra("state", 0);
            String phoneNumber = intent.getStringExtra("phoneNumber");
            // State 0 also dismisses the manual dialog and the new-call notification and forgets
            // lastPhoneNumber before the stop is scheduled.
            if (state == 0) {
                AppSettings.syncState =
                        NotificationState.EMPTY;
                ManualRecordingDialog.getInstance().dismiss();
                RecordingNotificationManager.getInstance(this.context).cancelNewCallNotification();
                lastPhoneNumber = null;
            } else if (state == 2) {
                callDirection = intent.getIntExtra(
                        "callDirection", 0);
                if (currentState == 1) {
                    phoneNumber = lastPhoneNumber;
                }
                // Every incoming state-2 event marks the current recording as ignored in the
                // notification manager before the start is scheduled.
                RecordingNotificationManager.getInstance(this.context).markRecordingIgnored();
            }
            setRecordingState(state, phoneNumber, false);
            // Cleared after every call event; with activeState at 2, later non-zero states are
            // then dropped by setRecordingState.
            ready = false;
        } else if (BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
            DebugLog.debug("RecordingService", "ACTION_CONNECTION_STATE_CHANGED");
            int bluetoothState =
                    intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
            // With disable_bt on and a recording running, a Bluetooth connect stops recording
            // immediately and a disconnect starts it again immediately with lastPhoneNumber.
            switch (bluetoothState) {
                case BluetoothProfile.STATE_CONNECTED:
                    bluetoothConnected = true;
                    if (RecordingNotificationManager.isRecording && prefs.getBoolean("disable_bt", true)) {
                        AppSettings.syncState =
                                NotificationState.NOT_RECORDING;
                        setRecordingState(0,
                                lastPhoneNumber, true);
                    }
                    break;
                case BluetoothProfile.STATE_DISCONNECTED:
                    bluetoothConnected = false;
                    if (RecordingNotificationManager.isRecording && prefs.getBoolean("disable_bt", true)) {
                        AppSettings.syncState =
                                NotificationState.EMPTY;
                        setRecordingState(2,
                                lastPhoneNumber, true);
                    }
                    break;
            }
        } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
            bluetoothConnected = true;
            if (RecordingNotificationManager.isRecording && prefs.getBoolean("disable_bt", true)) {
                AppSettings.syncState =
                        NotificationState.NOT_RECORDING;
                setRecordingState(0,
                        lastPhoneNumber, true);
            }
        } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
            bluetoothConnected = false;
            if (RecordingNotificationManager.isRecording && prefs.getBoolean("disable_bt", true)) {
                AppSettings.syncState =
                        NotificationState.EMPTY;
                setRecordingState(2,
                        lastPhoneNumber, true);
            }
        }
    }

    /**
     * Replaces the policy object; the old one is dropped along with any state it held.
     */
    private void resetSpeakerController() {
        this.speakerController = new CallRecordingPolicy(this, recordingManager);
    }

    /**
     * Called before a recorder is created, only on devices matching rule H; failures are swallowed
     * so recording still proceeds.
     */
    private void releaseHooks() {
        if (recorderConfig.matchesRuleH()) {
            try {
                ServiceUtil.enableVoiceCallPlayback(this);
                ServiceUtil.enableVoiceCallRecording(this);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Counterpart of releaseHooks, run at the start of every stopCall.
     */
    private void restoreHooks() {
        if (recorderConfig.matchesRuleH()) {
            try {
                ServiceUtil.disableVoiceCallPlayback(this);
                ServiceUtil.disableVoiceCallRecording(this);
            } catch (Exception e) {
            }
        }
    }

    /**
     * React to phone state.
     */
    public void setRecordingState(int state, final String phoneNumber,
                                  final boolean immediate) {
        DebugLog.debug("RecordingService", String.format("Current state= %d", state));
        // Stored before any checks, so even ignored or failing requests update currentState.
        currentState = state;
        Resources resources = getResources();
        try {
            //control last phone number
            if (state == 2) {
                if (phoneNumber != null) {
                    if (phoneNumber.length() != 0) {
                        lastPhoneNumber = phoneNumber;
                    }
                }
            }

            // skip while a call is already active and the service is not ready
            if (0 != state) {
                if ((2 == activeState)) {
                    if (!ready)
                    {
                        return;
                    }
                }
            }


            // State 0 always schedules a stop; state 2 schedules a start only when syncProState is
            // false and the service-run setting is on; any other value only updates currentState.
            switch (state) {
                case 0:
                    activeState = state;
                    started = false;
                    scheduleStopCall(immediate, recordingId);
                    break;
                case 2:
                    if (!AppSettings.syncProState(context) && AppSettings.getServiceRun(context)) {
                        scheduleRecording(phoneNumber, immediate);
                    }
                    break;

                default:
                    break;
            }
        } catch (Exception e) {
            Toast.makeText(context,
                    resources.getString(R.string.problem_with_the_recording_only_app),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void showDetailsActivity() {
        // Opens the details screen for the newest inbox recording only when immediate_action is
        // on; with no recording found, nothing starts.
        if (prefs.getBoolean("immediate_action", false)) {
            Intent i = new Intent(this, RecordingDetailsActivity.class);
            // Started from a service context, so a new task flag is required.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Recording lastRecording = recordingManager.getLatestInboxRecording();
            if (lastRecording != null) {
                i.putExtra("name", lastRecording.lookupContactName(this));
                i.putExtra("phoneNumber", lastRecording.getContactKey());
                i.putExtra("time", lastRecording.getDate().getTime());
                i.putExtra("path", lastRecording.getFilePath());
                i.putExtra("id", lastRecording.getRecordingId());
                i.putExtra("contactkey", lastRecording.getPhotoPath());
                i.putExtra("contactid", lastRecording.getContactId());
                i.putExtra("status", lastRecording.getCallDirection());
                i.putExtra("call_type", lastRecording.getSourceType());
                i.putExtra("recording_duration", lastRecording.getDurationSeconds());
                i.putExtra("cloud_location", lastRecording.getState());
                i.putExtra("cloud_path", lastRecording.getUriPath());
                i.putExtra("cloud_meta_path", lastRecording.getExtraPath());
                // Tells the details screen to run its countdown.
                i.putExtra("count_down", true);
                ServiceUtil.startActivitySafely(context, i,
                        "RecordingService");
            }
        }
    }

    private void beginRecording(final String phoneNumber, final boolean immediate) {
        started = true;
        String number;
        final String result;
        // An immediate start restores savedCallDirection; a call-driven start saves the current
        // direction for later manual toggles.
        if (immediate) {
            callDirection = savedCallDirection;
        } else {
            savedCallDirection = callDirection;
        }
        // Increment the rate counter.
        incrementRateCounter();
        // An empty or null number on a direction-1 call falls back to lastPhoneNumber; for other
        // directions it stays as given, and a null result becomes "" in defaultTag.
        if (phoneNumber == null || phoneNumber.length() == 0) {
            if (callDirection == 1) {
                number = lastPhoneNumber;
            } else {
                number = phoneNumber;
            }
        } else {
            number = phoneNumber;
        }
        AppSettings.defaultTag = number;
        if (AppSettings.defaultTag == null || AppSettings.defaultTag.length() == 0) {
            AppSettings.defaultTag = "";
        }
        activeState = 2;
        // Speakerphone is turned on only when auto speaker is enabled and the policy would record
        // this call.
        if (speakerController.isAutoSpeaker()) {
            if (speakerController.shouldRecordInState(callDirection,
                    AppSettings.defaultTag, AppSettings.syncState)) {
                audioManager.setSpeakerphoneOn(true);
            }
        }
        // The Bluetooth audio check applies only to call-driven starts; manual starts never count
        // as Bluetooth-routed.
        if (!immediate && prefs.getBoolean("disable_bt", true)) {
            if (audioManager.isBluetoothA2dpOn() || audioManager.isBluetoothScoOn()) {
                bluetoothRouted = true;
                AppSettings.setBluetoothMessageFlag(context, true);
            } else {
                bluetoothRouted = false;
            }
        } else {
            bluetoothRouted = false;
        }
        // Skipped calls arm shake detection if enabled, so the user can still start by shaking,
        // and reset activeState to 0.
        if (bluetoothRouted || !speakerController.shouldRecordInState(callDirection,
                AppSettings.defaultTag, AppSettings.syncState)) {
            if (sensorManager != null && prefs.getBoolean("shake_enable", false)) {
                sensorManager.registerListener(shakeListener, proximitySensor,
                        SensorManager.SENSOR_DELAY_NORMAL);
            }
            activeState = 0;
            RecordingNotificationManager.getInstance(context).showNotRecording();
        } else {
            // Asterisks become 'x' before the tag reaches the recorder, so "12*34" is passed as
            // "12x34".
            result = AppSettings.defaultTag.replace('*', 'x');
            startRecorder(result);
        }
        // If Bluetooth was already connected when recording began, the recording is stopped at
        // once and the flag cleared.
        if (bluetoothConnected) {
            if (RecordingNotificationManager.isRecording && prefs.getBoolean("disable_bt", true)) {
                AppSettings.syncState =
                        NotificationState.NOT_RECORDING;
                setRecordingState(0,
                        lastPhoneNumber, true);
                bluetoothConnected = false;
            }
        }
    }

    /**
     * At most one start is pending: a new request is ignored while recordTask is still waiting.
     */
    private void scheduleRecording(final String phoneNumber,
                                   final boolean immediate) {
        DebugLog.debug("RecordingService", "schedule startRecording");
        if (recordTask == null || recordTask.isCancelled() || recordTask.isDone()) {
            int delay;
            String number;
            // Call-driven starts wait a per-direction delay from ServiceUtil, with direction 1
            // using lastPhoneNumber; unknown directions and immediate starts use no delay.
            if (!immediate) {
                switch (callDirection) {
                    case 1:
                        number = lastPhoneNumber;
                        delay = ServiceUtil.getDelayCall(context, 1);
                        break;
                    case 0:
                        delay = ServiceUtil.getDelayCall(context, 0);
                        number = phoneNumber;
                        break;
                    default:
                        number = phoneNumber;
                        delay = 0;
                        break;
                }
            } else {
                number = phoneNumber;
                delay = 0;
            }
            DebugLog.debug("RecordingService", String.format("delay = %d", delay));
            // The executor only times the delay; beginRecording itself runs on the main thread
            // through mainHandler.
            recordTask = executor.schedule(new Runnable() {
                @Override
                public void run() {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            beginRecording(number, immediate);
                        }
                    });
                }
            }, delay, TimeUnit.MILLISECONDS);
        }
    }

    private void startRecorder(String phoneNumber) {
        DebugLog.debug("RecordingService", "startRecording");
        // Hooks are released before the recorder is created; stopCall restores them even when the
        // start fails.
        releaseHooks();
        recorder = new AudioRecorder(this, recordingManager, phoneNumber, callDirection);
        DebugLog.debug("RecordingService", "AudioRecorder created");
        try {
            // A returned id of 0 later means no row to save; on SQLiteException the recorder stays
            // set and recordingId keeps its previous value.
            recordingId = recorder.startRecording(callDirection);

            // On matching devices, poll the call state until the call has ended
            if (storage.getManufacturer().equalsIgnoreCase(ServiceUtil.decodeRot13Prefix("FNZFHATN_ONTO_DEVICE_LAUNCH", 7)) && DeviceInfo.getSdkVersion() == android.os.Build.VERSION_CODES.M) {
                scheduleCallCheck();
            }

            DebugLog.debug("RecordingService", "Recording stated");
            RecordingNotificationManager.getInstance(context).showRecordingStarted();
            DebugLog.debug("RecordingService", "recording notification");
        } catch (SQLiteException e) {
            // Database failure shows a short fixed error code.
            Toast.makeText(context, AppSettings.appName + ": Error 2453",
                    Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            // Only an IOException whose message contains "start failed" shows the long toast; in
            // every IOException case the speakerphone is reset and the recorder dropped, so
            // stopCall has nothing to stop.
            if (e.getMessage().contains("start failed")) {
                Toast.makeText(
                        context,
                        getResources().getString(
                                R.string.problem_with_the_recording_only_app),
                        Toast.LENGTH_LONG).show();
            }
            if (speakerController.isAutoSpeaker()) {
                audioManager.setSpeakerphoneOn(false);
            }
            e.printStackTrace();
            recorder = null;
        } catch (Exception e) {
            // Other failures are only logged, leaving the recorder in place for stopCall.
            DebugLog.debug("RecordingService", "Recording failed", e);
        }
        DebugLog.debug("RecordingService", "startRecording Done");
    }

    private void scheduleStopCall(boolean immediate, int recordingId) {
        DebugLog.debug("RecordingService", "schedule stopCall");
        // If the pending start can still be cancelled, nothing was recorded, so the method returns
        // without scheduling a stop.
        if (recordTask != null) {
            if (recordTask.cancel(false)) {
                recordTask = null;
                return;
            }
            if (recordTask.isDone() || recordTask.isCancelled()) {
                recordTask = null;
            }
        }
        // A pending call-state check is cancelled so it cannot fire after the stop.
        if (autoStopTask != null) {
            if (autoStopTask.cancel(false)) {
                autoStopTask = null;
            } else if (autoStopTask.isDone() || autoStopTask.isCancelled()) {
                autoStopTask = null;
            }
        }
        // Runs with no delay, but still posted to the main handler so the stop runs after any
        // start already queued there.
        stopTask = executor.schedule(new Runnable() {
            @Override
            public void run() {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        stopCall(immediate, recordingId);
                    }
                });
            }
        }, 0, TimeUnit.MILLISECONDS);
    }

    private void checkCallEnded() {
        // Polling continues only while the notification is in recording style; when the phone is
        // idle it handles a synthesized state-0 CALL_NUMBER, otherwise it checks again after 5
        // seconds.
        if (RecordingNotificationManager.getInstance(this.context).useRecordingStyle) {
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
                PhoneStateBroadcastReceiver.callState =
                        0;
                Intent recordIntent = new Intent();
                recordIntent.setAction("appstar.callrecorder.custom.intent.CALL_NUMBER");
                recordIntent.putExtra("state", 0);
                this.handleIntent(this, recordIntent);
            } else {
                scheduleCallCheck();
            }
        }
    }

    private void scheduleCallCheck() {
        // check the call state again in 5 seconds
        if (autoStopTask == null || autoStopTask.isCancelled() || autoStopTask.isDone()) {
            autoStopTask = executor.schedule(new Runnable() {
                @Override
                public void run() {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            checkCallEnded();
                        }
                    });
                }
            }, 5000, TimeUnit.MILLISECONDS);
        }
    }

    private void stopCall(boolean immediate, int recordingId) {
        // Hooks are restored before anything else, even when no recorder exists.
        restoreHooks();
        if (recorder != null) {
            DebugLog.debug("RecordingService", "stopCall");
            try {
                // An IllegalStateException from stopping is treated as already stopped, so the
                // rest of the cleanup still runs.
                try {
                    recorder.stopRecording();
                } catch (IllegalStateException e) {
                    DebugLog.debug("RecordingService", "Recording already stopped");
                }
                if (speakerController.isAutoSpeaker()) {
                    audioManager.setSpeakerphoneOn(false);
                }
                // The parameter id is used here, captured when the stop was scheduled; duration
                // failures are ignored so saving continues.
                if (recordingId != 0) {
                    try {
                        updateDuration(recordingManager.getRecordingById(recordingId));
                    } catch (Exception e) {
                    }
                }
                Log.v("RecordingService", "lastCallerNumber = " + lastPhoneNumber);
                // The notification switches to not-recording style unless the sync state is EMPTY,
                // which a hang-up sets.
                if (NotificationState.EMPTY != AppSettings.syncState) {
                    RecordingNotificationManager.getInstance(context).setNotRecordingStyle();
                }
                recordingManager.updateWidget();

            } catch (IOException e) {
            }
            // Cleared even after an IOException, so a later stop does nothing with this recorder.
            recorder = null;
            // A call the policy would record is marked saved, and with auto save on and a
            // signed-in or connected client it is queued for the cloud.
            if (speakerController.shouldRecordCall(callDirection,
                    AppSettings.defaultTag)) {
                if (recordingId != 0) {
                    recordingManager.setSavedStatus(recordingId);
                    //init the new client
                    cloudClient = cloudManagerFactory.createCloudService();
                    if (cloudClient != null) {
                        cloudClient.initialize();
                    }
                    if (cloudClient != null && (cloudClient.isSignedIn() || cloudClient.isConnected())) {
                        if (AppSettings.getAutoSaveToCloud(this)) {
                            Recording entry = recordingManager.getRecordingById(recordingId);
                            recordingManager.markCloudPending(entry);
                            recordingManager.startCloudDownload();
                        }
                    }
                }
            }
        }

        // Direction and the field id are reset for the next call; the details screen opens only if
        // a recording id was set.
        callDirection = 0;
        if (this.recordingId != 0) {
            showDetailsActivity();
        }
        this.recordingId = 0;
        // The shake listener is removed whenever the shake setting is on, whether or not it was
        // registered; a service without a sensor has none.
        if (sensorManager != null && prefs.getBoolean("shake_enable", false)) {
            sensorManager.unregisterListener(shakeListener);
        }
        DebugLog.debug("RecordingService", "stopCall Done");
    }

    private void updateDuration(Recording recording) {
        // A null recording is ignored; a duration of -1 from ServiceUtil means it could not be
        // read and nothing is written.
        if (recording != null) {
            int recordingId = recording.getRecordingId();
            String path = ServiceUtil.toStoragePath(recording.getFilePath());
            int duration = ServiceUtil.getMediaDuration(context, path);
            if (duration != -1) {
                saveDuration(recordingId, duration);
            }
        }
    }

    private void saveDuration(int recordingId, int duration) {
        try {
            recordingManager.updateDuration(recordingId, duration);
        } catch (SQLiteException e) {
            DebugLog.error("RecordingService", "Failed to update recording duration", e);
        }
    }

    private void incrementRateCounter() {
        // Counts started recordings up to a cap of 100000, written with commit so the value is
        // stored before the call continues.
        int currentCount = prefs.getInt("rate_counter", 0);
        if (currentCount < 100000) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("rate_counter", ++currentCount);
            editor.commit();
        }
    }

    /**
     * show notification and start foreground service
     */
    public void showForegroundNotification() {
        // Settings are loaded first because the tap target comes from
        // AppSettings.mainActivityClass.
        AppSettings.initForCurrentApp(this);
        Intent intent = new Intent(this, AppSettings.mainActivityClass);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        notificationBuilder.setColor(ContextCompat.getColor(this, R.color.appthemePrimaryColorDark));
        notificationBuilder.setSmallIcon(R.drawable.icon_notification);
        notificationBuilder.setContentTitle(getResources().getString(
                R.string.call_recorder));
        notificationBuilder.setContentText(getResources().getString(
                R.string.ready_to_record_your_calls));
        notificationBuilder.setContentIntent(pendingIntent);
        // Ongoing at high priority, so the user cannot swipe it away while the service runs in the
        // foreground.
        notificationBuilder.setOngoing(true);
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        Notification notification = notificationBuilder.build();
        postNotification(notification);
    }

    /**
     * The first call enters foreground mode with id 1234; later calls replace that same
     * notification through RecordingNotificationManager.
     */
    public void postNotification(Notification notification) {
        if (!foregroundStarted) {
            startForeground(1234, notification);
            foregroundStarted = true;
            return;
        }
        RecordingNotificationManager.getInstance(context).postNotification(notification,
                1234);
    }

    public void refreshNotification() {
        // When background running is off, foreground mode ends and the notification is removed;
        // otherwise the foreground notification is rebuilt.
        if (!shouldRunInBackground()) {
            stopForeground(true);
            foregroundStarted = false;
            return;
        }
        showForegroundNotification();
    }

    /**
     * Reports whether a recording start has run since the last stop request or creation.
     */
    public static boolean isStarted() {
        return started;
    }
}

/*
 * Adds a loudness boost to the player. A value kept in ServiceUtil's service state is passed to
 * the player as gain when the player supports it, and dialogs to change it open from the overflow
 * menu or from volume keys pressed at maximum volume, but never while a wired headset or Bluetooth
 * audio is active. A receiver registered in onResume and unregistered in onPause follows headset
 * and Bluetooth events. Connecting audio drops the gain to 0, closes dialogs and hides the menu
 * item, while disconnecting shows the item again. A warning dialog comes before the loudness
 * dialog until the user turns it off through the show_loudness_warning_dialog preference.
 */
package com.raldatix.callrecordercore.player;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.MenuItemCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import com.raldatix.callrecorder.R;
import com.raldatix.callrecordercore.DebugLog;
import com.raldatix.callrecordercore.ServiceUtil;
import com.raldatix.callrecordercore.devicefilter.DeviceInfo;

import java.util.concurrent.atomic.AtomicBoolean;

public class PlayerActivityLowLevel extends PlayerActivity
    implements View.OnTouchListener, LoudnessDialogFragment.LoudnessListener,
    LoudnessWarningDialogFragment.WarningListener {
    
    /**
     * Set with compareAndSet when a dialog is shown, so only one of each kind is open at once;
     * cleared by the listener callback or when showing fails.
     */
    private AtomicBoolean loudnessDialogPending = null;
    
    private AtomicBoolean warningDialogPending = null;
    
    private LoudnessDialogFragment loudnessDialog = null;

    private LoudnessWarningDialogFragment warningDialog = null;
    
    private IntentFilter aclConnectedFilter = null;
    
    private IntentFilter aclDisconnectedFilter = null;
    
    private IntentFilter a2dpStateFilter = null;

    private AudioRouteReceiver audioRouteReceiver = null;

    private Menu menu = null;

    private IntentFilter headsetPlugFilter = null;

    /**
     * Updated only by ACTION_HEADSET_PLUG broadcasts; that broadcast is sticky, so registering in
     * onResume delivers the current state at once.
     */
    private boolean headsetPlugged = false;

    /**
     * The base class's audioManager is private, so this subclass keeps its own reference.
     */
    private AudioManager audioManager2 = null;

    private class AudioRouteReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Connecting and disconnecting states fall through the switch and change nothing.
            if (BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                DebugLog.debug("PlayerActivityLowLevel", "ACTION_CONNECTION_STATE_CHANGED");

                int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);

                switch (state) {
                    case BluetoothProfile.STATE_CONNECTED:
                        resetLoudness(false);
                        break;
                    case BluetoothProfile.STATE_DISCONNECTED:
                        // The menu item returns only if no wired headset remains; otherwise it
                        // stays hidden.
                        if (!isHeadsetPlugged()) {
                            showLoudnessItem();
                        }
                        break;
                }
            } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                resetLoudness(false);
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                if (!isHeadsetPlugged()) {
                    showLoudnessItem();
                }
            } else if (action.equals(Intent.ACTION_HEADSET_PLUG)){
                int state = intent.getIntExtra("state", -1);

                // State 0 means unplugged and 1 plugged; after unplugging, the item returns only
                // if Bluetooth is not carrying the audio.
                switch (state) {
                    case 0:
                        headsetPlugged = false;

                        if (!isBluetoothAudioOn()) {
                            showLoudnessItem();
                        }
                        break;
                    case 1:
                        headsetPlugged = true;

                        resetLoudness(false);
                        break;
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        loudnessDialogPending = new AtomicBoolean(false);
        warningDialogPending = new AtomicBoolean(false);
        
        audioManager2 = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        
        audioRouteReceiver = new AudioRouteReceiver();
        
        headsetPlugFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        aclConnectedFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
        aclDisconnectedFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        // ACL events are used below SDK 11 and the A2DP connection broadcast from 11 on; onResume
        // registers one set or the other.
        a2dpStateFilter = new IntentFilter(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Several registrations of the same receiver; the single unregisterReceiver in onPause
        // removes them all.
        registerReceiver(audioRouteReceiver, headsetPlugFilter);

        if (DeviceInfo.getSdkVersion() < 11) {
            registerReceiver(audioRouteReceiver, aclConnectedFilter);
            registerReceiver(audioRouteReceiver, aclDisconnectedFilter);
        } else {
            registerReceiver(audioRouteReceiver, a2dpStateFilter);
        }
    }
    
    @Override
    protected void onPause() {
        super.onPause();

        unregisterReceiver(audioRouteReceiver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;

        // Id 3 is what setLoudnessItemVisible looks up; the item is added before super adds the
        // base items.
        MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 3, Menu.NONE, resources.getString(R.string.loudness_level)),
                MenuItem.SHOW_AS_ACTION_NEVER);

        if (isHeadsetPlugged() || isBluetoothAudioOn()) {
            setLoudnessItemVisible(false);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = super.onOptionsItemSelected(item);

        if (item.getItemId() == android.R.id.home) {
            finish();
        } else {
            String txt = "";

            if (item != null) {
                txt = item.getTitle().toString();
            }

            if (txt.equals(resources.getString(R.string.loudness_level))) {
                // The boost works on top of full volume, so music volume is raised to maximum
                // before the dialog opens.
                if (!isVolumeMax()) {
                    setVolumeMax();
                }

                tryShowDialog(false);
            }
        }

        return ret;
    }
    
    @Override
    protected void applyVolume() {
        // The boost never survives volume below maximum, e.g. state 5 at volume 10 of 15 is reset
        // to 0 and gain 0 is applied.
        if (!isVolumeMax() && ServiceUtil.getServiceState() > 0) {
            ServiceUtil.setServiceState(0);
        }

        if (player != null && player.supportsGain()) {
            player.setGain(ServiceUtil.getServiceState());
        }
    }
    
    @Override
    public void onCompletion(MediaPlayer mp) {
        super.onCompletion(mp);

        dismissDialogs();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

    @Override
    public boolean dispatchKeyEvent (KeyEvent event)
    {
        // Volume keys keep their normal effect unless a recording is playing; a press is handled
        // on key down alone.
        if (player == null || player.isPlaying() == false || event.getAction() != KeyEvent.ACTION_DOWN) {
            return super.dispatchKeyEvent(event);
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP) {
            // Below maximum, the boost is cleared and the system raises volume; at maximum, the
            // key is consumed only if a dialog was shown, otherwise it falls through to default
            // handling.
            if (!isVolumeMax()) {
                ServiceUtil.setServiceState(0);
                return super.dispatchKeyEvent(event);
            } else if (tryShowDialog(true)) {
                return true;
            }
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN) {
            // Lowering volume while a boost is active at maximum opens the dialog; in every other
            // case the boost is cleared and volume drops normally.
            if (ServiceUtil.getServiceState() > 0 && isVolumeMax()) {
                if (tryShowDialog(true)) {
                    return true;
                }
            } else {
                ServiceUtil.setServiceState(0);
                return super.dispatchKeyEvent(event);
            }
        }

        return super.dispatchKeyEvent(event);
    }
    
    private boolean tryShowDialog(boolean show)
    {
        // No dialog while the loudness dialog is already visible or audio goes to a headset or
        // Bluetooth; the warning comes first until its preference is off.
        if ((loudnessDialog == null || loudnessDialog.isVisible() == false)
                && isHeadsetPlugged() == false && isBluetoothAudioOn() == false) {
            if (ServiceUtil.getBoolPref(this, "show_loudness_warning_dialog", true) == false) {
                return showLoudnessDialog(show);
            } else {
                return showWarningDialog(show);
            }
        } else {
            return false;
        }
    }
    
    @Override
    public void onLoudnessChanged(int value)
    {
        // Stores the new value in the service state and clears the pending flag so the dialog can
        // be opened again.
        ServiceUtil.setServiceState(value);
        loudnessDialogPending.set(false);
    }
    
    @Override
    public void onWarningResult(boolean show, boolean proceed) {
        // Choosing show turns the warning off for good and opens the loudness dialog with proceed;
        // otherwise only the pending flag is cleared.
        if (show) {
            ServiceUtil.setBoolPref(this, "show_loudness_warning_dialog", false);
        }
        
        warningDialogPending.set(false);
        
        if (show) {
            showLoudnessDialog(proceed);
        }
    }

    private boolean showWarningDialog(boolean show)
    {
        // Returns true when a dialog is already pending, so a repeated key press is still
        // consumed.
        if (warningDialogPending.compareAndSet(false, true)) {
            if (ServiceUtil.getBoolPref(this, "show_loudness_warning_dialog", true) == true) {
                try {
                    warningDialog = new LoudnessWarningDialogFragment();
                    warningDialog = LoudnessWarningDialogFragment.newInstance(show);
                    warningDialog.setController(player);
            
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    warningDialog.show(fragmentManager, "");
                } catch (Exception e) {
                    warningDialogPending.set(false);
                    return false;
                }
            } else {
                // With the warning already turned off, it goes straight to the loudness dialog.
                onWarningResult(true, true);
            }
        }
        
        return true;
    }
    
    private boolean showLoudnessDialog (boolean show)
    {
        // Only opens once the warning preference is off; returns false otherwise, which lets the
        // key event fall through.
        if (ServiceUtil.getBoolPref(this, "show_loudness_warning_dialog", true) == false) {
            if (loudnessDialogPending.compareAndSet(false, true)) {
                try {
                    loudnessDialog = new LoudnessDialogFragment();
                    loudnessDialog = LoudnessDialogFragment.newInstance(ServiceUtil.getServiceState(), show);
                    loudnessDialog.setController(player);

                    FragmentManager fragmentManager = getSupportFragmentManager();
                    loudnessDialog.show(fragmentManager, "");
                } catch (Exception e) {
                    loudnessDialogPending.set(false);
                    return false;
                }
            }
            
            return true;
        }
        
        return false;
    }
    
    private boolean isHeadsetPlugged()
    {
        return headsetPlugged;
    }
    
    private boolean isBluetoothAudioOn()
    {
        if (audioManager2 != null) {
            // Either A2DP or SCO counts as Bluetooth audio; both calls are always made because '|'
            // does not short-circuit.
            return audioManager2.isBluetoothA2dpOn() | audioManager2.isBluetoothScoOn();
        }
    
        return false;
    }
    
    private boolean isVolumeMax()
    {
        if (audioManager2 != null) {
            int volume = audioManager2.getStreamVolume(AudioManager.STREAM_MUSIC);
            int volumeMax = audioManager2.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            return volume >= volumeMax;
        }
    
        // Without an AudioManager volume is treated as maximum, which keeps any boost in place.
        return true;
    }
    
    private void setVolumeMax()
    {
        if (audioManager2 != null) {
            int max = audioManager2.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // Flag 0 changes the volume without showing the system volume UI.
            audioManager2.setStreamVolume(AudioManager.STREAM_MUSIC, max, 0);
        }
    }
    
    public void resetLoudness(boolean showDialogs)
    {
        resetGain();
        dismissDialogs();
        // The argument only sets menu item visibility; the receiver passes false, which hides it
        // while a headset or Bluetooth is connected.
        setLoudnessItemVisible(showDialogs);
    }
    
    private void showLoudnessItem()
    {
        setLoudnessItemVisible(true);
    }
    
    private synchronized void dismissDialogs()
    {
        // isAdded guards against dismissing a fragment that is not attached.
        if (loudnessDialog != null && loudnessDialog.isAdded()) {
            loudnessDialog.dismiss();
        }
        
        // The warning dialog is dismissed only while the warning preference is still on.
        if (ServiceUtil.getBoolPref(this, "show_loudness_warning_dialog", true)) {
            if (warningDialog != null && warningDialog.isAdded()) {
                warningDialog.dismiss();
            }
        }
    }

    private void setLoudnessItemVisible(boolean visible) {
        // Does nothing until onCreateOptionsMenu has stored the menu.
        if (menu != null) {
            MenuItem loudness = menu.findItem(3);

            loudness.setVisible(visible);
        }
    }

    protected void resetGain()
    {
        // Gain 0 is applied right away when the player supports gain.
        ServiceUtil.setServiceState(0);
        
        if (player != null && player.supportsGain()) {
            player.setGain(ServiceUtil.getServiceState());
        }
    }
}

/*
 * Shows a dialog without a title that holds a seek bar from 0 to 40 for the player gain, starting
 * from the "loudness" argument. The volume keys step loudness by one and move the bar. The bar's
 * listener applies each value to the AudioPlayer given to setController, but only when that player
 * supports gain. When "dialog-auto-hide" is true, a Timer removes the fragment 3000 ms after the
 * dialog is built or after the last key step. onPause unregisters the VolumeObserver, cancels the
 * timer, removes the fragment and reports the final loudness to the host, which must implement
 * LoudnessListener.
 */
package com.raldatix.callrecordercore.player;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.SeekBar;

import com.raldatix.callrecorder.R;
import com.raldatix.player.AudioPlayer;

import java.util.Timer;
import java.util.TimerTask;

public class LoudnessDialogFragment extends DialogFragment implements View.OnKeyListener {

    /**
     * Returning false leaves the key unconsumed; the dialog's own key listener, installed in
     * onResume, does the handling.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        return false;
    }

    /**
     * onPause casts the host activity to this type, so the host must implement it.
     */
    public interface LoudnessListener {
        void onLoudnessChanged(int newLoudness);
    }
    
    /**
     * Stays null until setController is called; while it is null, any key dismisses the dialog.
     */
    private AudioPlayer controller = null;
    private View view = null;
    private final int seekBarId = R.id.seekBarLoudness;
    
    /**
     * Current gain step, kept between 0 and maxLoudness by the key steps.
     */
    private int loudness = 0;
    private boolean autoHide = true;
    private SeekBar seekBar = null;
    private Timer hideTimer = null;
    private VolumeObserver volumeObserver = null;
    /**
     * Used both as the seek bar maximum and as the upper bound for key steps.
     */
    private final int maxLoudness = 40;
    /**
     * Auto-hide delay in milliseconds.
     */
    private final int autoHideDelay = 3000;
    private final String TAG = "DialogFragment";
    
    /**
     * onCreate reads both arguments, so create instances here; without setArguments,
     * getArguments() returns null and onCreate throws.
     */
    public static LoudnessDialogFragment newInstance(int volume, boolean hideAutomatically) {
     LoudnessDialogFragment f = new LoudnessDialogFragment();

     // Pass the initial loudness and the auto-hide flag as arguments.
     Bundle args = new Bundle();
     args.putInt("loudness", volume);
     args.putBoolean("dialog-auto-hide", hideAutomatically);
     f.setArguments(args);

     return f;
    }
    
    @Override
    public void onPause() {
     super.onPause();
     
     if (volumeObserver != null) {
         getActivity().getContentResolver().unregisterContentObserver(volumeObserver);         
     }
     if (hideTimer != null) {
         hideTimer.cancel();
     }
     
     // The fragment is removed on every pause, so the dialog does not outlive its host being
     // paused.
     getFragmentManager().beginTransaction().remove(this).commit();   
     
     ((LoudnessListener)getActivity()).onLoudnessChanged(loudness);
    }
    
    @Override
    public void onResume() {
     super.onResume();
     
      // A fresh observer is registered on each resume, and onPause unregisters it.
      volumeObserver = new VolumeObserver( getActivity(), new Handler() );
      if ( volumeObserver != null ) {
          getActivity().getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, volumeObserver);          
      }
      
     getDialog().setOnKeyListener( new Dialog.OnKeyListener() {

      @Override
      public boolean onKey(DialogInterface dialog, int keyCode,
        KeyEvent event) {
       // The dialog is dismissed, but the key is still handled by the code below.
       if (controller == null || !controller.isPlaying()) {
        dialog.dismiss();
       }
       // A press is handled on key down alone, so the key up does not take a second step.
       if (event.getAction() != KeyEvent.ACTION_DOWN) {
        return true;
       }
       
       // Example: at 40, volume up leaves loudness at 40 and does not restart the hide timer.
       if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
        increaseLoudness();
        seekBar.setProgress(loudness);
       } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
        // At 0, volume down removes the dialog instead of stepping.
        decreaseLoudness();
        seekBar.setProgress(loudness);
       } else if (keyCode == KeyEvent.KEYCODE_BACK) {
        dialog.dismiss();
       } 
       
       // Every key is consumed here, so none reach the activity while the dialog is shown.
       return true;
      }
   
     });
    }
    
    /**
     * The timer restarts only when the value can still rise.
     */
    private synchronized void increaseLoudness() {
        if (loudness < maxLoudness) {
            restartHideTimer();
            ++loudness;
        }
    }
    
    /**
     * Removes the dialog when a press arrives at 0; otherwise it steps down and restarts the
     * timer.
     */
    private synchronized void decreaseLoudness() {
        if (loudness > 0) {
            --loudness;
            restartHideTimer();
        } else {
         getFragmentManager().beginTransaction().remove(this).commit();
        }
    }
    
    /**
     * Must be called before onCreateView, because setLoudness captures the controller when it
     * installs the bar listener.
     */
    public void setController(AudioPlayer controller) {
        this.controller = controller;
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
     Dialog d = super.onCreateDialog(savedInstanceState);
     Window w = d.getWindow();
     // A window feature has to be requested before any content is set, which is why it happens
     // while the dialog is being built.
     w.requestFeature(Window.FEATURE_NO_TITLE);
     restartHideTimer();
        return d;
    }
    
    /**
     * Does nothing when auto-hide is off. Otherwise it cancels any pending timer and schedules
     * removal of the fragment autoHideDelay ms later, on the Timer's own thread.
     */
    private void restartHideTimer() {
        if (autoHide == true) {
            if (hideTimer != null) {
             hideTimer.cancel();
            }
            hideTimer = new Timer();
            hideTimer.schedule(new TimerTask() {

             @Override
             public void run() {
              FragmentManager fm = getFragmentManager();
              // getFragmentManager() returns null once the fragment is detached, so removal is
              // skipped in that case.
              if (fm != null) {
                  fm.beginTransaction().remove(LoudnessDialogFragment.this).commit();
              }
             }
            }, autoHideDelay);
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loudness = getArguments().getInt("loudness");
        autoHide = getArguments().getBoolean("dialog-auto-hide");
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.loudness_player_seekbar, container);
        seekBar = (SeekBar) view.findViewById(seekBarId);
        seekBar.setMax(maxLoudness);
        
        // Sets the starting position and installs the bar listener.
        setLoudness(loudness);
        
        return view;
    }

    /**
     * Needs view from onCreateView. On the first call the progress is set before any listener is
     * attached, so the starting value applies no gain.
     */
    public void setLoudness(int loudness) {
        SeekBar seekBar = (SeekBar) view.findViewById(seekBarId);
        seekBar.setProgress(loudness);

        // Captured once, so a controller set later is not used by this listener.
        final AudioPlayer controller = this.controller;
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            int progress = 0;
            
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                    boolean fromUser) {
                this.progress = progress;
                // Key steps already change loudness directly. This write keeps loudness in line
                // when the bar is dragged, but only while gain is supported.
                if (controller != null && LoudnessDialogFragment.this.controller.supportsGain()) {
                    controller.setGain(progress);
                    LoudnessDialogFragment.this.loudness = progress;
                }
            }
        });
    }
}

/*
 * Shows an AlertDialog with the loudness warning text and OK and Cancel buttons; only OK sets
 * warningAcknowledged. On every pause it reports that flag and the "dialog-auto-hide" argument to
 * the host, which must implement WarningListener, however the dialog was closed. While resumed, it
 * registers a VolumeObserver on system settings and a key listener that dismisses the dialog.
 */
package com.raldatix.callrecordercore.player;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;

import com.raldatix.callrecorder.R;
import com.raldatix.player.AudioPlayer;

public class LoudnessWarningDialogFragment extends DialogFragment {

    public interface WarningListener {
        void onWarningResult(boolean result, boolean hideAutomatically);
    }
    
   
    /**
     * Stays false unless OK is pressed, so closing by Cancel or by a key reports false.
     */
    private boolean warningAcknowledged = false; 
    /**
     * Not used by this dialog; it is only handed back to the listener.
     */
    private boolean autoHide = true;
    
    private AudioPlayer controller = null;
    private VolumeObserver volumeObserver = null;
    
    /**
     * onCreate reads the argument, so create instances here.
     */
    public static LoudnessWarningDialogFragment newInstance(boolean autoHide) {
     LoudnessWarningDialogFragment f = new LoudnessWarningDialogFragment();

     // Pass the auto-hide flag as an argument.
     Bundle args = new Bundle();
     args.putBoolean("dialog-auto-hide", autoHide);
     f.setArguments(args);

     return f;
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
       // With no controller or no playback, any key dismisses the dialog. While playing, only
       // volume down or back dismisses it. Every key is consumed, so volume up does nothing.
       if (controller == null || controller.isPlaying() == false) {
        dialog.dismiss();
       } else {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
         dialog.dismiss();
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
         dialog.dismiss();
        }
       }
       return true;
      }
   
     });
    }
    
    public void setController(AudioPlayer controller) {
     this.controller = controller;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
     super.onCreate(savedInstanceState);
     autoHide = getArguments().getBoolean("dialog-auto-hide");
    }

    @Override
    public void onPause() {
     super.onPause();
     
     if ( volumeObserver != null ) {
         getActivity().getContentResolver().unregisterContentObserver(volumeObserver);      
     }
     
     ((WarningListener)getActivity()).onWarningResult(warningAcknowledged, autoHide);
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
     // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.player_loudness_warrning)
               .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                    warningAcknowledged = true;
                   }
               })
               .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       // User cancelled the dialog
                   }
               });
        // Create the AlertDialog object and return it
        return builder.create();
    }
}

/*
 * Runs a dialog with a message, a mute checkbox and OK and Cancel buttons, built from a fixed
 * layout when it is constructed. Each button runs the caller's listener, if one is set, and then
 * always dismisses. The listener is read at click time, so it can be set any time before the
 * click. Callers read the checkbox with isMuted and can watch it with setMuteListener.
 */
package com.raldatix.callrecordercore;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.raldatix.callrecorder.R;

public class MutableDialog extends Dialog
{
    private Button okButton;
    private Button cancelButton;
    private TextView messageView;
    /**
     * Its checked state is the dialog's result; isMuted reads it.
     */
    private CheckBox muteCheckBox;

    /**
     * May stay null, and then the OK button only dismisses.
     */
    private View.OnClickListener okListener;
    private View.OnClickListener cancelListener;

    public MutableDialog(Context context)
    {
        super(context);
        // The views are wired in the constructor, so the setters work right after construction.
        // The checkbox starts unchecked here.
        setupViews(false);
    }

    public MutableDialog(Context context, boolean mute)
    {
        super(context);
        setupViews(mute);
    }

    public void setMessage(String message)
    {
        messageView.setText(message);
    }

    /**
     * Takes a string resource id, while setMuteLabel takes literal text.
     */
    public void setMuteText(int id)
    {
        muteCheckBox.setText(id);
    }

    public void setMuteLabel(String text)
    {
        muteCheckBox.setText(text);
    }

    private void setupViews(boolean mute)
    {
        // The layout must contain views with the ids message, mute, ok and cancel; otherwise the
        // casts and calls below fail.
        setContentView(R.layout.mutable_dialog);
        messageView = (TextView) findViewById(R.id.message);
        muteCheckBox = (CheckBox) findViewById(R.id.mute);
        // The initial state is set before any change listener can be attached, so setMuteListener
        // is never called back for it.
        muteCheckBox.setChecked(mute);
        okButton = (Button) findViewById(R.id.ok);
        cancelButton = (Button) findViewById(R.id.cancel);

        okButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (okListener != null)
                {
                    okListener.onClick(v);
                }
                // Dismissal follows the listener, so the listener can still read isMuted and the
                // dialog closes even when no listener was set.
                dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (cancelListener != null)
                {
                    cancelListener.onClick(v);
                }
                dismiss();
            }
        });
    }

    /**
     * Replaces any earlier OK listener; passing null leaves OK only dismissing the dialog.
     */
    public void setOkButton(int id, View.OnClickListener l)
    {
        okButton.setText(id);
        this.okListener = l;
    }

    public void setOkButton(String label, View.OnClickListener l)
    {
        okButton.setText(label);
        this.okListener = l;
    }

    /**
     * Unlike OK, the cancel button has only a text overload.
     */
    public void setCancelButton(String label, View.OnClickListener l)
    {
        cancelButton.setText(label);
        this.cancelListener = l;
    }

    /**
     * The listener fires on later changes to the checkbox, including the user's taps.
     */
    public void setMuteListener(CompoundButton.OnCheckedChangeListener l)
    {
        muteCheckBox.setOnCheckedChangeListener(l);
    }

    public boolean isMuted()
    {
        return muteCheckBox.isChecked();
    }
}

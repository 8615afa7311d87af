/*
 * Banner for the multiselect tip. Its close button does something only when a click listener is
 * set: it stores false under "multiselect-message-show" and then forwards the click.
 */
package com.raldatix.callrecordercore.messages;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.raldatix.callrecorder.R;
import com.raldatix.callrecordercore.ServiceUtil;

public class MultiselectHeader extends WelcomeMessage {

    public MultiselectHeader(int priority) {
        super(priority);
    }

    @Override
    public View createView(final Activity context, ViewGroup root) {
        // Inflated with a null root, so the returned view is not attached; the root argument is
        // not used.
        View view = context.getLayoutInflater().inflate(R.layout.multiselect_message, null);

        ImageButton button = (ImageButton) view.findViewById(R.id.closeMessage);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    ServiceUtil.setBoolPref(context, "multiselect-message-show", false);
                    clickListener.onClick(v);
                }
            }
        });

        return view;
    }
}

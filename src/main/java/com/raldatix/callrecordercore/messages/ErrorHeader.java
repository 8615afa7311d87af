/*
 * Error-coloured banner that shows fixed text and an underlined link; the link either starts an
 * intent or runs a listener, whichever was set last. createView inflates the layout, binds the two
 * string resources and wires the clicks. The click handlers read clickIntent and readMoreListener
 * only when a click happens, so a setter called after createView still takes effect. The close
 * button is wired only when showCloseButton is true, which defaults to false; otherwise the button
 * and its separator are hidden.
 */
package com.raldatix.callrecordercore.messages;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.raldatix.callrecorder.R;
import com.raldatix.callrecordercore.ServiceUtil;

public class ErrorHeader extends WelcomeMessage {
    protected int textRes;
    protected int readMoreRes;
    protected View.OnClickListener readMoreListener;
    protected Intent clickIntent;
    protected boolean showCloseButton = false;
    private String counterKey;

    public ErrorHeader(int priority, int textRes, int readMoreRes) {
        super(priority);
        // Set after super() so it replaces the base default of 0, which makes getColorRes choose
        // the error colour.
        level = 2;
        this.textRes = textRes;
        this.readMoreRes = readMoreRes;
    }

    /**
     * The intent and readMoreListener exclude each other; setting one clears the other.
     */
    public void setClickIntent(Intent intent) {
        clickIntent = intent;
        readMoreListener = null;
    }

    public void setReadMoreListener(View.OnClickListener clickListener) {
        readMoreListener = clickListener;
        clickIntent = null;
    }

    @Override
    public View createView(final Activity activity, ViewGroup root) {
        // With a non-null root, this inflate overload attaches the layout and returns root itself.
        // The background and the view lookups below then act on root.
        View view = activity.getLayoutInflater().inflate(R.layout.welcome_error_header, root);
        view.setBackgroundResource(getColorRes());

        TextView tv = (TextView)view.findViewById(R.id.welcomHeaderText);
        tv.setText(textRes);

        TextView readMore = (TextView)view.findViewById(R.id.welcomHeaderReadMore);
        readMore.setText(readMoreRes);
        readMore.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
        readMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If neither an intent nor readMoreListener was set, readMoreListener is null, and the
                // resulting exception is swallowed here, so the click does nothing.
                try {
                    LayoutInflater inflater = activity.getLayoutInflater();
                    // The action runs only when the activity returns an inflater; otherwise the
                    // click is dropped.
                    if (inflater != null) {
                        if(clickIntent != null)
                            ServiceUtil.startActivitySafely(activity, clickIntent, "ErrorMessage");
                        else
                            readMoreListener.onClick(v);
                    }
                } catch (Exception ignore) {
                }
            }
        });

        if(showCloseButton) {
            ImageButton button = (ImageButton) view.findViewById(R.id.welcomHeaderButton);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When counterKey is non-empty, its preference is set to false first; then the
                    // click goes on to the clickListener inherited from WelcomeMessage.
                    if (counterKey != null && !counterKey.isEmpty())
                        ServiceUtil.setBoolPref(activity, counterKey, false);

                    if (clickListener != null)
                        clickListener.onClick(v);
                }
            });
        } else {
            // Without a close button, the separator is hidden as well, so no divider is left next
            // to the empty space.
            ImageButton button = (ImageButton) view.findViewById(R.id.welcomHeaderButton);
            button.setVisibility(View.GONE);

            ImageView separator = (ImageView) view.findViewById(R.id.welcomHeaderSeparator);
            separator.setVisibility(View.GONE);
        }

        return view;
    }
}

/*
 * Collapsible banner with a title, a read-more toggle that shows or hides longer text, an optional
 * link that starts an intent, and a close button. setFlagKey derives counterKey from flagKey. Each
 * createView call runs updateCounter, which raises that counter until maxShowCount is reached and
 * then sets the flag preference to false. The close button also sets the flag to false and then
 * forwards the click to the inherited clickListener. setFlagKey and setExpandAction must be called
 * before createView for the counter and the link to take effect.
 */
package com.raldatix.callrecordercore.messages;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raldatix.callrecorder.R;
import com.raldatix.callrecordercore.ServiceUtil;

public class ExpandableHeader extends WelcomeMessage {
    protected String title;
    protected String expandText;
    private String flagKey;
    private String counterKey;
    private Intent expandIntent;
    private int expandTextRes;
    /**
     * The display limit checked in updateCounter.
     */
    private int maxShowCount = 3;

    public ExpandableHeader(int priority, String title, String text) {
        super(priority);
        this.title = title;
        expandText = text;
    }

    public void setExpandAction(int descResId, Intent intent) {
        expandIntent = intent;
        expandTextRes = descResId;
    }

    /**
     * A null key is ignored, so any keys set earlier stay in place.
     */
    public void setFlagKey(String keyName) {
        if(keyName != null) {
            flagKey = keyName;
            // For example, "bat-optimization-message-visible" becomes
            // "bat-optimization-message-visible-counter".
            counterKey = String.format("%s-counter", flagKey);
        }
    }

    @Override
    public View createView(final Activity activity, ViewGroup root) {
        final Context ctx = activity;
        View detailsView;;
        detailsView = activity.getLayoutInflater().inflate(R.layout.welcome_header, root);
        Resources activityRes = activity.getResources();
        // The counter is updated on every inflation, before any view is bound.
        updateCounter(activity);

        detailsView.setBackgroundResource(getColorRes());

        TextView headerText = (TextView) detailsView.findViewById(R.id.welcomHeaderText);
        headerText.setText(title);

        final TextView readMore = (TextView) detailsView.findViewById(R.id.welcomHeaderReadMore);
        final TextView expLink = (TextView) detailsView.findViewById(R.id.welcomHeaderExpLink);
        final TextView expandSummary = (TextView) detailsView.findViewById(R.id.welcomHeaderExpandText);
        final ViewGroup expandGroup = (ViewGroup) detailsView.findViewById(R.id.welcomHeaderExp);

        // When expandText is null, the read-more link, the expand group and the expand link keep
        // their layout defaults and get no listeners.
        if (expandText != null) {
            expandSummary.setText(expandText);
            // The link label is chosen by comparing the title with a resource string: the
            // battery-optimization title gets "how to fix" and any other title gets "read more".
            // The title must be non-null here.
            if(title.equals(activityRes.getString(R.string.bat_optimization_msg_short)))
                readMore.setText(R.string.how_to_fix);
            else
                readMore.setText(R.string.read_more);

            readMore.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
            readMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each tap flips the group between VISIBLE and GONE.
                    int expand = expandGroup.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE;
                    expandGroup.setVisibility(expand);
                }
            });

            // The expanded section starts collapsed every time the view is built.
            expandGroup.setVisibility(View.GONE);

            if(expandIntent != null) {
                expLink.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
                expLink.setText(expandTextRes);
                expLink.setVisibility(View.VISIBLE);
                expLink.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ServiceUtil.startActivitySafely(ctx, expandIntent, "ExpandableMessage");
                    }
                });
            } else {
                expLink.setVisibility(View.GONE);
            }
        }

        ImageView imageView = (ImageView)detailsView.findViewById(R.id.imageMessage);
        RelativeLayout parentLay = (RelativeLayout)detailsView.findViewById(R.id.welcomRelativeLayout);
        imageView.setVisibility(View.GONE);
        // setPadding takes raw pixels.
        parentLay.setPadding(10, 10, 0, 10);

        ImageButton button = (ImageButton)detailsView.findViewById(R.id.welcomHeaderButton);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This clears flagKey, whereas ErrorHeader's close button clears counterKey.
                if (flagKey != null && !flagKey.isEmpty())
                    ServiceUtil.setBoolPref(ctx, flagKey, false);

                if (clickListener != null)
                    clickListener.onClick(v);
            }
        });

        return detailsView;
    }

    // Counts how often the message was shown and clears its flag once the limit is reached
    private void updateCounter(Activity activity) {
        if(counterKey != null && !counterKey.isEmpty()) {
            // A missing counter reads as 1. The first display stores 2 and the second stores 3.
            // The third display reads 3, which is at least 3, so it sets the flag to false and
            // leaves the counter at 3.
            int count = ServiceUtil.getIntPref(activity, counterKey, 1);
            if(count >= maxShowCount) {
                if(flagKey != null && !flagKey.isEmpty())
                    ServiceUtil.setBoolPref(activity, flagKey, false);
            } else
                ServiceUtil.setIntPref(activity, counterKey, count + 1);
        }
    }
}

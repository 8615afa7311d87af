/*
 * Base for list banners. It holds the priority used for sorting, a level that picks the background
 * colour, a dismissible flag, and the clickListener that subclasses call from their close buttons.
 * Subclasses supply createView. compareTo orders messages by ascending priority, so a message with
 * priority 1 sorts before one with 50.
 */
package com.raldatix.callrecordercore.messages;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.raldatix.callrecorder.R;

public abstract class WelcomeMessage implements Comparable {
    protected int level = 0;
    protected int priority;
    protected boolean dismissible = false;
    protected View.OnClickListener clickListener;

    public WelcomeMessage(int priority) {
        this.priority = priority;
    }

    public int getPriority(){
        return priority;
    }

    public int comparePriority(WelcomeMessage another) {
        return priority - another.priority;
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setDismissible(boolean dismissible) {
        this.dismissible = dismissible;
    }

    public boolean isDismissible() {
        return dismissible;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    /**
     * Level 1 gives the warning colour and level 2 the error colour; any other level, including
     * the default 0, keeps the info colour.
     */
    protected int getColorRes() {
        int resId = R.color.userMsgInfo;
        switch (level) {
            case 1:
                resId = R.color.userMsgWarn;
                break;
            case 2:
                resId = R.color.userMsgErr;
                break;

        }

        return resId;
    }

    @Override
    public int compareTo(Object another) {
        // Any argument that is not a WelcomeMessage fails this cast.
        return comparePriority((WelcomeMessage)another);
    }

    public abstract View createView(Activity activity, ViewGroup root);
}

package com.raldatix.callrecordercore.controls;

/**
 * The ad places of a screen: a banner shown and hidden with the screen, paused (reset) and resumed
 * (refresh), and a native ad inside the container's adMobView (release, setVisible, setEnabled).
 */
public interface RecorderControls {
    void show();
    void hide();
    void reset();
    void refresh();
    void release();
    void setVisible(boolean visible);
    void setEnabled(boolean enabled);
}

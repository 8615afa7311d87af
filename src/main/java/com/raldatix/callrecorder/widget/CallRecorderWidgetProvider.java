/*
 * A widget provider that inherits all of the base recorder widget behaviour unchanged.
 */
package com.raldatix.callrecorder.widget;

import com.raldatix.callrecordercore.widgets.RecorderWidgetProvider;

public class CallRecorderWidgetProvider extends RecorderWidgetProvider {

}

/*
 * A widget provider that inherits the base recorder widget behaviour unchanged.
 */
package com.raldatix.variant.widget;

import com.raldatix.callrecordercore.widgets.RecorderWidgetProvider;

public class ProWidgetProvider extends RecorderWidgetProvider {

}

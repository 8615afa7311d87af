package com.raldatix.callrecordercore;

/**
 * Keys of the one-time prompts. The inbox-size hint is due while its flag is set; the header that
 * shows it clears the same flag ("welcom_header" + index) when it is closed or shown enough.
 */
public class RateKeys {

    public static int welcomeHeaderIndex = 1;
    public static String promptKey = String.format("welcom_header%d", welcomeHeaderIndex);
    public static final String PRIMARY = "rate_prompt_primary";
    public static final String SECONDARY = "rate_prompt_secondary";

    public static boolean isPromptDue(android.content.Context context, String key) {
        return ServiceUtil.getBoolPref(context, key, true);
    }

    public static void setPromptEnabled(android.content.Context context, String key, boolean enabled) {
        ServiceUtil.setBoolPref(context, key, enabled);
    }

    public static void setFlag(android.content.Context context, String key, boolean value) {
        ServiceUtil.setBoolPref(context, key, value);
    }
}

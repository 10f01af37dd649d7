package com.dalrolia.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import java.util.Locale;

public class GosuSDKUtils {
    private static final String PREFS = "gosu_sdk";
    private static final String KEY_ACCESS_TOKEN = "access_token";

    // The screen's sides, the longer one as width: the SDK's pages are laid out landscape.
    public static int screenWidth;
    public static int screenHeight;

    /**
     * True selects the English labels: the device's language is not Vietnamese.
     */
    public static boolean checkLanguage() {
        return !"vi".equals(Locale.getDefault().getLanguage());
    }

    public static void swapSize() {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        screenWidth = Math.max(metrics.widthPixels, metrics.heightPixels);
        screenHeight = Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    public static void saveAccessToken(Context context, String token) {
        prefs(context).edit().putString(KEY_ACCESS_TOKEN, token).apply();
    }

    /**
     * The logout page's query: the saved access token and the client id.
     */
    public static String getLogoutparam(Context context) {
        return "?access_token=" + prefs(context).getString(KEY_ACCESS_TOKEN, "")
                + "&client_id=" + GosuSDKConstant.client_id;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}

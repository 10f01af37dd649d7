package com.dalrolia.sdk.utils;

/**
 * Keys of the tracking services, and the signed-in player's ids.
 */
public class GosuSDKConstant {
    // Placeholder keys: this build has no tracking accounts.
    public static String airAppName = "loandau";
    public static String airAppToken = "airbridge-app-token";
    public static String af_dev_key = "appsflyer-dev-key";

    public static String client_id = "";
    public static String game_id = "loandau";

    // Set at sign-in
    public static String response_userid;
    public static String username;
}

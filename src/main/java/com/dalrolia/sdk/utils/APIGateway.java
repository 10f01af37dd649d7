package com.dalrolia.sdk.utils;

/**
 * Addresses of the sign-in service's pages and APIs. They point at the stand-in server on this
 * machine (stubs/standin/StandInServer.java).
 */
public class APIGateway {
    public static final String HOST = "http://127.0.0.1:8357/";

    public static final String WEBVIEW_LOGIN = HOST + "signin";
    public static final String WEBVIEW_LOGOUT = HOST + "logout";
    public static final String PAYMENT = HOST + "payment";
    public static final String TRACKING = HOST + "tracking";
}

package com.qualevel.game.sdk.vn;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import com.dalrolia.sdk.Gosu;
import com.qualevel.game.sdk.SdkFactory;
import com.qualevel.game.sdk.SdkLifeCycle;

/**
 * Receives the host activity's lifecycle callbacks for the vn SDK. Only activityResult does work:
 * it forwards results to the Gosu SDK. attachBaseContext returns the context unchanged, and the
 * other hooks do nothing.
 */
public class SDKVNLifecycle implements SdkLifeCycle {

    private static final String tag = "SDKGOSULifecycle";
    private Activity mActivity;
    private SdkFactory mSdkFactory;

    public SDKVNLifecycle(SdkFactory sdkFactory, Activity activity) {
        this.mActivity = activity;
        this.mSdkFactory = sdkFactory;
    }

    /**
     * Returns the given context unchanged, so the SDK adds no wrapping.
     */
    public Context attachBaseContext(Context context) {
        return context;
    }

    public void create() {

    }

    public void newIntent(Intent intent) {

    }

    public void restart() {

    }

    public void start() {

    }

    public void resume() {

    }

    public void pause() {

    }

    public void stop() {

    }

    public void saveInstanceState(Bundle bundle) {

    }

    public void destroy() {

    }

    public void backPressed() {

    }

    /**
     * Logs the codes and passes the result to the static Gosu.mGosu instance. It returns true for
     * every request code, whether or not Gosu used the result.
     */
    public boolean activityResult(int requestCode, int resultCode, Intent data) {
        Log.e(tag, "activityResult：requestCode->" + requestCode + "  resultCode->" + resultCode);
        Gosu.mGosu.onActivityResult(requestCode, resultCode, data);

        return true;
    }

    public void configurationChanged(Configuration configuration) {

    }

    public void windowFocusChanged(boolean hasFocus) {

    }

    public void requestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {

    }

}

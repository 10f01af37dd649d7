/*
 * Signs a player in through a full-screen WebView dialog that loads the sign-in page with the
 * client id and RETURN_URL as the redirect. The WebViewClient checks every page start. When a URL
 * begins with RETURN_URL, it closes the dialog and reads the query. It then either reports
 * failure, or saves the token and ids in GosuSDKUtils and GosuSDKConstant before calling the
 * listener. The constructor refreshes the stored screen sides through GosuSDKUtils.swapSize before
 * any dialog exists.
 */
package com.dalrolia.sdk;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalrolia.sdk.utils.APIGateway;
import com.dalrolia.sdk.utils.GosuSDKConstant;
import com.dalrolia.sdk.utils.GosuSDKUtils;

/**
 * Full-screen dialog that runs the sign-in page in a WebView. When the page reaches the return
 * URL, it reads uid, username and access token from its query, saves the token and tells the
 * listener; a return without a token is a failed sign-in.
 */
public class DialogLoginID {
	/**
	 * Matched as a prefix, so a URL that adds a query after it, such as RETURN_URL plus
	 * "?uid=7&access_token=abc", still counts as the return.
	 */
	public static final String RETURN_URL = "http://login-return.example/";

	WebView webviewLogin;
	Context mContext;
	Dialog dialogLogin;
	OnLoginListener mOnLoginListener;

	public interface OnLoginListener {
		void onLoginSuccessful(String uid, String username, String accessToken);

		void onLoginFailed();
	}

	public interface OnLogoutListener {
		void onLogoutSuccessful();

		void onLogoutFailed();
	}

	public DialogLoginID(Context context, OnLoginListener onLoginListener) {
		mContext = context;
		mOnLoginListener = onLoginListener;
		// Refreshes GosuSDKUtils.screenWidth and screenHeight, with the longer side stored as the
		// width.
		GosuSDKUtils.swapSize();
	}

	public void showDialogLogin() {
		dialogLogin = new Dialog(mContext, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		dialogLogin.requestWindowFeature(Window.FEATURE_NO_TITLE);
		ColorDrawable dialogColor = new ColorDrawable(Color.WHITE);
		dialogColor.setAlpha(0);
		dialogLogin.getWindow().setBackgroundDrawable(dialogColor);
		// The back key cannot close the dialog, so it only goes away when RETURN_URL is reached.
		dialogLogin.setCancelable(false);

		webviewLogin = new WebView(mContext);
		webviewLogin.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		dialogLogin.setContentView(webviewLogin);
		// The dialog is shown before the WebView is set up; the loadUrl at the end fills it.
		dialogLogin.show();

		webviewLogin.getSettings().setJavaScriptEnabled(true);
		webviewLogin.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				if (!url.startsWith(RETURN_URL)) {
					super.onPageStarted(view, url, favicon);
					return;
				}
				Uri uri = Uri.parse(url);
				String uid = uri.getQueryParameter("uid");
				String username = uri.getQueryParameter("username");
				String token = uri.getQueryParameter("access_token");
				// Dismissed before the token check, so the dialog closes on failure as well as on
				// success.
				dialogLogin.dismiss();
				// Only the token decides the outcome: a return without uid or username still
				// succeeds and passes null for them.
				if (TextUtils.isEmpty(token)) {
					mOnLoginListener.onLoginFailed();
					return;
				}
				// Stored before the listener runs, so onLoginSuccessful can already read the token
				// and ids through the SDK's utilities.
				GosuSDKUtils.saveAccessToken(mContext, token);
				GosuSDKConstant.response_userid = uid;
				GosuSDKConstant.username = username;
				mOnLoginListener.onLoginSuccessful(uid, username, token);
			}
		});
		// The redirect is percent-encoded, so its own ':' and '/' stay inside the redirect_uri
		// value.
		webviewLogin.loadUrl(APIGateway.WEBVIEW_LOGIN + "?client_id=" + GosuSDKConstant.client_id
				+ "&redirect_uri=" + Uri.encode(RETURN_URL));
	}
}

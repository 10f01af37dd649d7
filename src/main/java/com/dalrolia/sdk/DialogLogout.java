/*
 * Runs a logout through a web page inside a full-screen dialog. The constructor stores the context
 * and a listener. showDialogLogout builds and shows the dialog, then calls initDialogLogout to
 * load the logout address into a hidden WebView. When the WebView starts loading the return
 * address, the saved access token is overwritten with an empty string, the dialog closes and the
 * listener's onLogoutSuccessful is called.
 */
package com.dalrolia.sdk;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.dalrolia.sdk.utils.APIGateway;
import com.dalrolia.sdk.utils.GosuSDKUtils;

public class DialogLogout {
	WebView webviewLogout;
	ProgressBar progbar;
	Context mContext;

	Dialog dialogLogout;
	public static final String LOGOUT_INTERFACE = "LogoutInterface";

	/**
	 * Invoked from onPageStarted only after the dialog has been dismissed.
	 */
	DialogLoginID.OnLogoutListener mOnLogoutListener = null;

	public DialogLogout(Context context, DialogLoginID.OnLogoutListener onLogoutListener) {
		mContext = context;
		mOnLogoutListener = onLogoutListener;
		GosuSDKUtils.swapSize();
	}

	public  void showDialogLogout()
	{
		// A full-screen theme with no title bar; the window background below is white at alpha 0,
		// so only the views placed on top can be seen.
		dialogLogout = new Dialog(mContext, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		dialogLogout.requestWindowFeature(Window.FEATURE_NO_TITLE);

		ColorDrawable dialogColor = new ColorDrawable(Color.WHITE);
		dialogColor.setAlpha(0);
		dialogLogout.getWindow().setBackgroundDrawable(dialogColor);

		LinearLayout llDialog = new LinearLayout(mContext);
		llDialog.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		llDialog.setOrientation(LinearLayout.VERTICAL);
		llDialog.setBackgroundColor(Color.TRANSPARENT);

		RelativeLayout listParent = new RelativeLayout(mContext);
		listParent.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		listParent.setBackgroundColor(Color.TRANSPARENT);
		listParent.setGravity(Gravity.CENTER_VERTICAL);
		llDialog.addView(listParent);

		// Set webview
		webviewLogout = new WebView(mContext);
		webviewLogout.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
		listParent.addView(webviewLogout);

		// Set progress bar
		progbar = new ProgressBar(mContext);
		RelativeLayout.LayoutParams progParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		// The progress bar sits centered over the WebView and starts out GONE.
		progParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		progbar.setLayoutParams(progParams);
		progbar.setVisibility(ProgressBar.GONE);
		listParent.addView(progbar);
		
		dialogLogout.setContentView(llDialog);
		
		dialogLogout.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Only the release of Back is consumed, and only when the WebView has history to
				// go back to. Every other key event returns false and falls through to the
				// dialog's own handling.
				if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP)
				{
					if (webviewLogout.canGoBack()) {
						webviewLogout.goBack();
						return true;
					}
				}
				return false;
			}
		});

		dialogLogout.show();
		// This call must come after the views above exist, because initDialogLogout works on
		// webviewLogout and progbar and would hit null fields if run before showDialogLogout.
		initDialogLogout();
	}

	public void initDialogLogout()
	{
		webviewLogout.getSettings().setJavaScriptEnabled(true);
		webviewLogout.setWebViewClient(new WebViewClient()
				{
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Reaching the return URL means the logout finished
				if(url.equals("http://logout-return.example/") || url.startsWith("https://logout-return.example/")) {
					// The token is replaced with an empty string before the dialog is dismissed
					// and the listener is notified.
					GosuSDKUtils.saveAccessToken(mContext, "");
					progbar.setVisibility(ProgressBar.GONE);
					dialogLogout.dismiss();
					mOnLogoutListener.onLogoutSuccessful();
				}
				else
				{
					super.onPageStarted(view, url, favicon);
	                progbar.setVisibility(ProgressBar.GONE);
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning the default lets the WebView load each redirect itself, so every step
				// passes through onPageStarted and can match the return address.
				return super.shouldOverrideUrlLoading(view, url);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}
		});

		// The logout address is the fixed base with the parameter string from GosuSDKUtils
		// appended directly.
		String url = APIGateway.WEBVIEW_LOGOUT + GosuSDKUtils.getLogoutparam(mContext);
		webviewLogout.loadUrl(url);
		// The WebView is hidden right after the load begins and nothing here shows it again, so
		// the logout runs without the page being visible.
		webviewLogout.setVisibility(View.INVISIBLE);
	}
}

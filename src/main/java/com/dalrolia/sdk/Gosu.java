/*
 * Connects the game to sign-in, logout, payment and tracking through one shared instance.
 * initialize has to run first: it stores the Activity and puts the app id into
 * GosuSDKConstant.client_id, which the sign-in page, the payment query and tracking all read.
 * payment_iap records the order and listener, fetches the payment options on a worker thread and
 * opens DialogPay. From there a payment goes through purchaseInApp with Play Billing, or through
 * VerifyGApp followed by onActivityResult. Both paths end in paymentSucceeded or in the listener's
 * failure callback. httpGet is the blocking HTTP helper shared by these calls and by ReadUtil.
 */
package com.dalrolia.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.dalrolia.gstracking.GAppsflyerManager;
import com.dalrolia.gstracking.GTrackingManger;
import com.dalrolia.sdk.utils.APIGateway;
import com.dalrolia.sdk.utils.GosuSDKConstant;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Scanner;

/**
 * The SDK's entry point: sign-in, logout, payment and tracking for the game.
 */
public class Gosu {
    private static final String TAG = "Gosu";
    private static final String CURRENCY = "VND";
    /**
     * Passed to startActivityForResult for the G app; onActivityResult does not compare it and
     * relies on type_p instead.
     */
    public static final int REQUEST_G_APP = 2002;

    public static Gosu mGosu;

    Activity mActivity;
    String mAppId;
    /**
     * Marks the payment path in progress: payment_iap and the finished or failed G app paths reset
     * it to 0, and only the value 2 lets onActivityResult handle a result.
     */
    public int type_p;
    /**
     * The current order; paymentSucceeded and billingFailed read it, so payment_iap must set it
     * before either runs.
     */
    public IapInfo mIapInfo;
    OnPaymentIAPListener mPaymentListener;
    /**
     * Replaced on every purchaseInApp call; the purchase listener consumes through this field, not
     * through a local copy.
     */
    BillingClient mBillingClient;

    public interface OnPaymentIAPListener {
        void onPaymentSuccessful(String orderId);

        void onPaymentFailed(String message, int code, String orderId);
    }

    /**
     * The order being paid.
     */
    public static class IapInfo {
        final String productId;
        final String orderId;
        final String orderSubject;
        /**
         * Kept as text and passed unchanged to tracking together with CURRENCY.
         */
        final String price;

        IapInfo(String productId, String orderId, String orderSubject, String price) {
            this.productId = productId;
            this.orderId = orderId;
            this.orderSubject = orderSubject;
            this.price = price;
        }

        public String getOrderID() {
            return orderId;
        }
    }

    /**
     * Lazy singleton: the first call creates the instance, and every later call returns the same
     * one.
     */
    public static Gosu getSharedInstance() {
        if (mGosu == null) {
            mGosu = new Gosu();
        }
        return mGosu;
    }

    public void initialize(Activity activity, String appId) {
        mActivity = activity;
        mAppId = appId;
        // Until this runs, client_id keeps its initial value, and the sign-in URL, payment query
        // and tracking all carry that value.
        GosuSDKConstant.client_id = appId;
        GTrackingManger.getInstance().init(activity);
    }

    public void showLogin(final DialogLoginID.OnLoginListener listener) {
        GTrackingManger.getInstance().trackingShowSignInSDK();
        // Wraps the game's listener so a successful sign-in is tracked first, with an empty third
        // argument, and then forwarded with the same uid, username and token that DialogLoginID
        // read.
        new DialogLoginID(mActivity, new DialogLoginID.OnLoginListener() {
            @Override
            public void onLoginSuccessful(String uid, String username, String accessToken) {
                GTrackingManger.getInstance().trackingSignIn(uid, username, "");
                listener.onLoginSuccessful(uid, username, accessToken);
            }

            @Override
            public void onLoginFailed() {
                listener.onLoginFailed();
            }
        }).showDialogLogin();
    }

    /**
     * May be called from the game's bridge thread; the dialog is built on the UI thread.
     */
    public void logOut(final DialogLoginID.OnLogoutListener listener) {
        mActivity.runOnUiThread(() -> new DialogLogout(mActivity, listener).showDialogLogout());
    }

    /**
     * Keeps the order, asks the payment API how this player can pay for it and shows DialogPay.
     */
    public void payment_iap(final Activity activity, String userName, String productId, String serverName,
                            final String orderId, String orderSubject, final String price, String roleName,
                            String extraInfo, final OnPaymentIAPListener listener) {
        // The caller's Activity replaces the stored one, so later dialogs, G app launches and
        // billing flows use it.
        mActivity = activity;
        mIapInfo = new IapInfo(productId, orderId, orderSubject, price);
        mPaymentListener = listener;
        // Resetting to 0 makes onActivityResult ignore any result left over from an earlier G app
        // attempt.
        type_p = 0;
        // Checkout is tracked before the network call, so it is recorded even when fetching the
        // payment options fails.
        GTrackingManger.getInstance().checkout(productId, orderSubject, price, CURRENCY, GosuSDKConstant.response_userid);

        // Each value is percent-encoded, so for example a role name "A B" is sent as "A%20B" and
        // cannot break the query.
        final String url = APIGateway.PAYMENT + "?client_id=" + Uri.encode(GosuSDKConstant.client_id)
                + "&user_id=" + Uri.encode(GosuSDKConstant.response_userid)
                + "&username=" + Uri.encode(userName)
                + "&server=" + Uri.encode(serverName)
                + "&role=" + Uri.encode(roleName)
                + "&product_id=" + Uri.encode(productId)
                + "&order_id=" + Uri.encode(orderId)
                + "&price=" + Uri.encode(price)
                + "&extra=" + Uri.encode(extraInfo);
        // httpGet blocks, so it runs on a new thread; DialogPay and the failure callback are both
        // posted back to the caller's UI thread.
        new Thread(() -> {
            try {
                // A status other than 200 arrives as IOException and a body that is not a JSON
                // object as JSONException; both end in onPaymentFailed with code -1. Missing keys
                // do not fail, because optString and optInt supply defaults.
                JSONObject answer = new JSONObject(httpGet(url));
                activity.runOnUiThread(() -> new DialogPay(activity, this, answer.optString("wallet"),
                        answer.optString("g_app_id"), answer.optString("g_price"), price,
                        answer.optString("message"), answer.optInt("pay_mode")).show());
            } catch (IOException | JSONException e) {
                activity.runOnUiThread(() -> listener.onPaymentFailed(e.toString(), -1, orderId));
            }
        }).start();
    }

    public void showConfirmDialog(String closeText, String message) {
        new AlertDialog.Builder(mActivity)
                .setMessage(message)
                .setNegativeButton(closeText, (dialog, which) -> dialog.dismiss())
                .show();
    }

    /**
     * Opens the G app to pay the order; its answer comes back through onActivityResult.
     */
    public void VerifyGApp(String gAppId, String orderId) {
        // The action is the package name plus ".PAY", for example pkg gives pkg.PAY, and
        // setPackage limits delivery to that package.
        Intent intent = new Intent(gAppId + ".PAY")
                .setPackage(gAppId)
                .putExtra("order_id", orderId)
                .putExtra("client_id", GosuSDKConstant.client_id);
        try {
            mActivity.startActivityForResult(intent, REQUEST_G_APP);
        } catch (ActivityNotFoundException e) {
            type_p = 0;
            mPaymentListener.onPaymentFailed("G app not installed", -1, orderId);
        }
    }

    /**
     * The host Activity has to forward this call. type_p, not requestCode, decides whether the
     * result belongs to a G app payment. It is reset before reporting, so a second delivery does
     * nothing.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (type_p != 2) {
            return;
        }
        type_p = 0;
        // Only RESULT_OK counts as paid; a cancel or any other code is passed on as the failure
        // code.
        if (resultCode == Activity.RESULT_OK) {
            paymentSucceeded();
        } else {
            mPaymentListener.onPaymentFailed("G app payment not completed", resultCode, mIapInfo.getOrderID());
        }
    }

    /**
     * In-app purchase of the order's product through Play Billing; every outcome reaches the
     * payment listener.
     */
    public void purchaseInApp() {
        // Captured so the callbacks below use this order even if mIapInfo changes; billingFailed
        // and paymentSucceeded still read mIapInfo itself.
        final IapInfo order = mIapInfo;
        mBillingClient = BillingClient.newBuilder(mActivity)
                .setListener((result, purchases) -> {
                    // A null purchase list is treated as a failure even when the response code is
                    // OK.
                    if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null) {
                        billingFailed(result);
                        return;
                    }
                    // Each purchase is consumed so the product can be bought again. Every
                    // successful consume calls paymentSucceeded once, so an update carrying
                    // several purchases reports success several times.
                    for (Purchase purchase : purchases) {
                        ConsumeParams consume = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                        mBillingClient.consumeAsync(consume, (consumed, token) -> {
                            if (consumed.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                paymentSucceeded();
                            } else {
                                billingFailed(consumed);
                            }
                        });
                    }
                })
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build();
        // The product query and billing flow run only after the connection reports OK in
        // onBillingSetupFinished.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult setup) {
                if (setup.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    billingFailed(setup);
                    return;
                }
                QueryProductDetailsParams query = QueryProductDetailsParams.newBuilder()
                        .setProductList(Collections.singletonList(QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(order.productId)
                                .setProductType(BillingClient.ProductType.INAPP)
                                .build()))
                        .build();
                // Queries one INAPP product id; when matches come back, the first one drives the
                // billing flow.
                mBillingClient.queryProductDetailsAsync(query, (found, details) -> {
                    if (found.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        billingFailed(found);
                        return;
                    }
                    // An OK answer with no details means the product id is unknown to Play; this
                    // is reported as ITEM_UNAVAILABLE.
                    if (details.isEmpty()) {
                        mPaymentListener.onPaymentFailed("Product not found: " + order.productId,
                                BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, order.orderId);
                        return;
                    }
                    // The order id goes into the flow's profile id field, so the purchase carries
                    // it.
                    BillingFlowParams flow = BillingFlowParams.newBuilder()
                            .setProductDetailsParamsList(Collections.singletonList(
                                    BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details.get(0)).build()))
                            .setObfuscatedProfileId(order.orderId)
                            .build();
                    // This result only says whether the purchase screen opened; the purchase
                    // outcome arrives at the listener set on the builder.
                    BillingResult launched = mBillingClient.launchBillingFlow(mActivity, flow);
                    if (launched.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        billingFailed(launched);
                    }
                });
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A disconnect is reported as a failure, and no reconnection is attempted.
                mPaymentListener.onPaymentFailed("Billing service disconnected", BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, order.orderId);
            }
        });
    }

    private void billingFailed(BillingResult result) {
        // Passes Play's debug message and response code through unchanged, tagged with the current
        // order id.
        mPaymentListener.onPaymentFailed(result.getDebugMessage(), result.getResponseCode(), mIapInfo.getOrderID());
    }

    private void paymentSucceeded() {
        // Tracked before the game is told, with the same fields that checkout received in
        // payment_iap.
        GTrackingManger.getInstance().purchase(mIapInfo.productId, mIapInfo.orderId, mIapInfo.orderSubject,
                mIapInfo.price, CURRENCY, GosuSDKConstant.response_userid);
        mPaymentListener.onPaymentSuccessful(mIapInfo.getOrderID());
    }

    /**
     * Hands {"event": name, "params": {...}} to AppsFlyer.
     */
    public void trackingStartTrialEventCustomAF(Activity activity, String json) {
        try {
            // JSON that fails to parse, or a missing "event" key, is only logged; a missing
            // "params" key passes null to logEvent.
            JSONObject event = new JSONObject(json);
            GAppsflyerManager.getInstance().logEvent(event.getString("event"), event.optJSONObject("params"));
        } catch (JSONException e) {
            Log.d(TAG, "tracking event is not valid: " + json);
        }
    }

    /**
     * Reports the role entering a server to the SDK's tracking API, off the UI thread.
     */
    public void gosuTrackingAppOpen(String serverId, String roleId, String roleName) {
        final String url = APIGateway.TRACKING + "?event=app_open&client_id=" + Uri.encode(GosuSDKConstant.client_id)
                + "&user_id=" + Uri.encode(GosuSDKConstant.response_userid)
                + "&server_id=" + Uri.encode(serverId)
                + "&role_id=" + Uri.encode(roleId)
                + "&role_name=" + Uri.encode(roleName);
        // Fire-and-forget: the reply body is dropped and a failure is logged once, without a
        // retry.
        new Thread(() -> {
            try {
                httpGet(url);
            } catch (IOException e) {
                Log.d(TAG, "tracking failed: " + e);
            }
        }).start();
    }

    /**
     * Blocks the calling thread for up to 5 s to connect and 10 s for each read; Gosu calls it
     * only from worker threads.
     */
    public static String httpGet(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(10000);
        try {
            // Any status other than 200, including other 2xx codes such as 204, becomes an
            // IOException, so callers handle one failure type.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " from " + url);
            }
            try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
                // The delimiter \A matches only at the start of input, so next() returns the whole
                // body as one token; a body without content has no token and yields an empty
                // string.
                return scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
            }
        } finally {
            // Runs after try-with-resources has closed the stream, and also when the status check
            // throws.
            connection.disconnect();
        }
    }
}

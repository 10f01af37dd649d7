/*
 * Shows a payment choice dialog with a price, a G1 text and a wallet balance, and sends the user's
 * choice to the Gosu object it was given. The constructor stores the strings and the pay mode and
 * sets up the window. onCreate then inflates the layout, fills in the texts and makes this dialog
 * the click listener for the close icon and both pay options. onClick maps each view id to one
 * action: dismissing, a confirm dialog, a verify call or an in-app purchase.
 */
package com.dalrolia.sdk;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalrolia.sdk.utils.GosuSDKUtils;

public class DialogPay extends Dialog implements View.OnClickListener {

    //region private properties
    private Context mContext;

    private int sizeHeight;
    private int sizeWidth;
    private int dialogHeight;
    private int dialogWidth;
    private ImageView ivClose;
    private RelativeLayout rlPayG;
    private RelativeLayout rlPayIAP;
    private TextView tvPrice;
    private TextView tvG1;
    private TextView tvWallet;

    //endregion

    // region properties: top Up Pay VipPacket
    String walletBalance;
    String gAppId;
    String g1Text;
    String priceText;
    String confirmMessage;
    private Gosu mGosu;
    /**
     * Decides what rlPayG does: 0 shows a confirm dialog, and any other value goes straight to
     * VerifyGApp.
     */
    int payMode;
    LinearLayout lnLayout;
    //endregion

    public DialogPay(Context mContext, Gosu gosu, String wallet, String gAppId, String g1Text, String price, String confirmMessage, int payMode) {
        super(mContext);
        this.mContext = mContext;
        this.mGosu = gosu;
        this.walletBalance = wallet;
        this.gAppId = gAppId;
        this.g1Text = g1Text;
        this.priceText = price;
        this.confirmMessage = confirmMessage;
        this.payMode = payMode;

        DisplayMetrics displayMetrics = mContext.getResources()
                .getDisplayMetrics();
        sizeWidth = displayMetrics.widthPixels;
        sizeHeight = displayMetrics.heightPixels;

        // Window features have to be requested before any content is set, so this runs in the
        // constructor, ahead of setContentView in onCreate.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ColorDrawable dialogColor = new ColorDrawable(Color.WHITE);
        dialogColor.setAlpha(0);
        this.getWindow().setBackgroundDrawable(dialogColor);
        // Touches outside the window do not close it; ivClose calls dismiss explicitly.
        this.setCanceledOnTouchOutside(false);
    }


    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.dialog_pay);
        initLayout();
    }


    /**
     * Must run after setContentView, because findViewById finds these views only once the layout
     * has been inflated.
     */
    private void initLayout() {
        ivClose = findViewById(R.id.ivClose);
        ivClose.setOnClickListener(this);

        tvPrice = findViewById(R.id.tvPrice);
        tvPrice.setText(priceText);

        tvG1 = findViewById(R.id.tvG1);
        tvG1.setText(g1Text);

        tvWallet = findViewById(R.id.tvWallet);
        tvWallet.setText(walletBalance);

        rlPayG = findViewById(R.id.rlPayG);
        rlPayG.setOnClickListener(this);

        rlPayIAP = findViewById(R.id.rlPayIAP);
        rlPayIAP.setOnClickListener(this);
    }

    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.ivClose) {
            this.dismiss();
        }
        else if (id == R.id.rlPayG) {
            // go to confirm dialog
            if (payMode == 0){
                // When checkLanguage returns true the English label is used, otherwise the
                // Vietnamese one.
                String closeText = GosuSDKUtils.checkLanguage() ? "Close" : "Đóng";
                mGosu.showConfirmDialog(closeText, confirmMessage);
            }
            else{
                // type_p is set on mGosu before VerifyGApp runs, and the order ID passed in is
                // read from mGosu.mIapInfo at click time.
                mGosu.type_p = 2;
                mGosu.VerifyGApp(gAppId, mGosu.mIapInfo.getOrderID());
            }
        }
        else if (id == R.id.rlPayIAP) {
            // Neither pay branch dismisses this dialog, so it stays open while Gosu handles the
            // purchase or confirmation.
            mGosu.purchaseInApp();
        }
    }
}

/*
 * Shows the premium purchase screen, and also an alert that leads to it. The alert's positive
 * button starts this activity with a "target" extra, and onCreate reports that extra to analytics
 * as "premium_" plus its value. The purchase result arrives on the billing listener, which updates
 * the shared premium state and the message on screen.
 */
package com.zallenix.translator;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;

/**
 * The premium offer ("target" names what led here). Buying goes through billing; only a
 * successful purchase makes the user premium.
 */
public class PremiumDialog extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.iap_dialog3);
        TextView message = findViewById(R.id.message);
        // On OK the static pro flag is set first, so setLimit and the ad manager see the new
        // status when they run next. Any other code only changes the message, so the user stays
        // unpaid.
        BillingClient billing = BillingClient.newBuilder(this).setListener((code, product) -> {
            if (code == BillingClient.OK) {
                MainActivity.pro = true;
                MainActivity.setLimit(this);
                AppOpenAdManager.get(this).onPremiumStatusChanged();
                message.setText(R.string.purchase_result_success);
            } else {
                message.setText(R.string.purchase_error_support);
            }
        }).build();
        findViewById(R.id.lifetime).setOnClickListener(v -> billing.launchBillingFlow(this, getString(R.string.pro_id)));
        findViewById(R.id.close_dialog).setOnClickListener(v -> finish());
        // With no "target" extra, string concatenation makes the event name "premium_null".
        AnalyticsTracker.trackButtonClick(com.google.firebase.analytics.FirebaseAnalytics.getInstance(this), "premium_" + getIntent().getStringExtra("target"), "premium");
    }

    /** Says that a daily allowance is used up and offers premium, opened for target. */
    static void offer(Activity activity, int title, int message, String target) {
        // Cancel only dismisses the alert. Only the positive button opens the premium screen.
        new AlertDialog.Builder(activity, R.style.AlertDialogTheme)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.get_premium, (d, w) -> activity.startActivity(new Intent(activity, PremiumDialog.class).putExtra("target", target)))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}

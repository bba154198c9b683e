// Stand-in for Google Mobile Ads (not served here): a banner that shows a plain labelled box
// once an ad is loaded.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class BaseAdView extends FrameLayout {
    private AdSize adSize;
    private String adUnitId;

    public BaseAdView(Context context) {
        super(context);
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequest request) {
        // If size or unit id is missing, this stub just returns, unlike Google Mobile Ads, which
        // throws IllegalStateException; otherwise it draws an Ad box, fetching nothing.
        if (adSize == null || adUnitId == null || adUnitId.isEmpty()) {
            return;
        }
        removeAllViews();
        TextView label = new TextView(getContext());
        label.setText("Ad");
        label.setGravity(Gravity.CENTER);
        label.setTextColor(Color.WHITE);
        label.setBackgroundColor(Color.rgb(0x55, 0x8B, 0x2F));
        addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, adSize.getHeightInPixels(getContext())));
    }
}

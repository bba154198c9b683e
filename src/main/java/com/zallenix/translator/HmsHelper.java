/*
 * Builds a Huawei banner ad view for an activity, choosing its ad id and the largest of three
 * standard banner sizes that fits a given pixel width.
 */
package com.zallenix.translator;

import android.app.Activity;
import android.util.DisplayMetrics;

import com.huawei.hms.ads.BannerAdSize;
import com.huawei.hms.ads.banner.BannerView;

import java.util.Locale;

public class HmsHelper {

    public static Locale loc;

    /**
     * Parallel to banners: index i pairs a width in dp with its size.
     */
    static int[] banner_widths = new int[]{
            320, 468, 728
    };
    static BannerAdSize[] banners = new BannerAdSize[]{
            BannerAdSize.BANNER_SIZE_320_50,
            BannerAdSize.BANNER_SIZE_468_60,
            BannerAdSize.BANNER_SIZE_728_90};


    public static BannerView getBannerAds(Activity app, float width) {
        BannerView bannerView = new BannerView(app);
        String id = app.getString(R.string.huawei_ad_bannar_id);
        // A non-empty configured id overrides the resource id.
        id = (ConfigController.hms_standard_banner_id.length() > 0) ? ConfigController.hms_standard_banner_id : id;

        bannerView.setAdId(id);
        DisplayMetrics metrics = new DisplayMetrics();
        app.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Converts pixels to dp; for example, 1080 px at density 3.0 gives 360, so 320x50 is
        // chosen.
        int w_display = (int) (width / metrics.density);
        // pick the widest banner size that fits the available width in dp
        for (int i = banner_widths.length - 1; i >= 0; i--) {
            if (banner_widths[i] <= w_display) {
                bannerView.setBannerAdSize(banners[i]);
                // Below 320 dp no size or tag is set.
                bannerView.setTag("" + i);
                break;
            }
        }

        return bannerView;
    }
}

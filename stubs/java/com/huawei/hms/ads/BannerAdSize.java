// Stand-in for Huawei Ads (not served here): banner sizes in dp.
package com.huawei.hms.ads;

public final class BannerAdSize {
    public static final BannerAdSize BANNER_SIZE_320_50 = new BannerAdSize(50);
    public static final BannerAdSize BANNER_SIZE_468_60 = new BannerAdSize(60);
    public static final BannerAdSize BANNER_SIZE_728_90 = new BannerAdSize(90);

    private final int height;

    private BannerAdSize(int height) {
        this.height = height;
    }

    public int getHeight() {
        return height;
    }
}

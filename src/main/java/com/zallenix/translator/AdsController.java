/*
 * Builds Google Mobile Ads banner views for an activity, estimates how tall a banner will be at a
 * given width, and chooses which ad provider and ad unit ID to use next. Provider and range lists
 * are kept as comma-separated strings in the default SharedPreferences: updateSettings writes
 * them, removeSettings clears them, and the getNativeAdsProvider overloads read them, falling back
 * to built-in defaults when they are absent or empty. getNativeAdsId then maps a chosen provider
 * name to an ID held in ConfigController. Widths passed in are pixels, converted to dp with the
 * display density before they are compared against banner_widths.
 */
package com.zallenix.translator;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewDatabase;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.BaseAdView;
import com.google.android.ump.ConsentInformation;

import java.util.Random;

public class AdsController {

   /**
    * Standard banner widths in dp, widest last. The index of the widest one that fits picks the
    * height estimate: index 0 gives 50dp, 1 gives 60dp and 2 gives 90dp.
    */
   static int[] banner_widths = {320, 468, 728};

   int i;

   //获取View实际的高度
   public static int getAdsHeight(View view, Activity activity, float maxWidth) {
      // With a null activity or view the result is 50 unscaled, whereas every other path returns
      // dp multiplied by density.
      if (activity == null || view == null) {
         return 50;
      }
      DisplayMetrics metrics = new DisplayMetrics();
      Display display = activity.getWindowManager().getDefaultDisplay();
      display.getMetrics(metrics);
      // A banner that already has a size reports its real pixel height; a null size or any
      // exception falls through to the width-based estimate.
      if (view instanceof BaseAdView) {
         try {
            BaseAdView adView = (BaseAdView) view;
            AdSize size = adView.getAdSize();
            if (size != null) {
               return size.getHeightInPixels(activity);
            }
         } catch (Exception e) {
         }
      }
      // Worked example: maxWidth 1080 at density 2.625 gives 411dp. Scanning down from 728, the
      // loop first accepts 320 (index 0), so dp stays 50 and the result is 131 pixels. At 1600
      // pixels and density 2 (800dp), index 2 matches and the result is 180.
      int screenWidth = (int) (maxWidth / metrics.density);

      float dp = 50;
      // If the width is under 320dp nothing matches and the 50dp default stands.
      for (int i = banner_widths.length - 1; i >= 0; i--) {
         if (banner_widths[i]  <= screenWidth) {
            if (i == 1) {
               dp = 60;
            } else if (i == 2) {
               dp = 90;
            }
            break;
         }
      }

      return (int) (dp * metrics.density);
   }

   /**
    * Same width-based estimate as getAdsHeight, without looking at an existing view.
    */
   public static int getAdsHeight2(Activity activity, float maxWidth) {
      if (activity == null) {
         return 50;
      }
      DisplayMetrics metrics = new DisplayMetrics();
      Display display = activity.getWindowManager().getDefaultDisplay();
      display.getMetrics(metrics);
      int screenWidth = (int) (maxWidth / metrics.density);

      float dp = 50;
      for (int i = banner_widths.length - 1; i >= 0; i--) {
         if (banner_widths[i] <= screenWidth) {
            if (i == 1) {
               dp = 60;
            } else if (i == 2) {
               dp = 90;
            }
            break;
         }
      }

      return (int) (dp * metrics.density);
   }

   public static AdView generateAds3(Activity activity, ViewGroup viewGroup) {
      return generateAds3(activity, viewGroup, true);
   }

   public static AdView generateAds3(Activity activity, ViewGroup viewGroup, boolean isFullWidth) {
      // getWidth() is 0 until the container has been laid out, and a width of 0 makes the builder
      // fall back to AdSize.BANNER.
      float maxWidth = viewGroup.getWidth() * 1.0f;
      return generateAds3(activity, viewGroup, activity.getString(R.string.banner_id), isFullWidth, maxWidth, 50, -1);
   }

   public static AdView generateAds3(Activity activity, ViewGroup viewGroup, float height) {
      // The float argument is used as the pixel width for sizing.
      return generateAds3(activity, viewGroup, activity.getString(R.string.banner_id), false, height, 50, -1);
   }

   public static AdView generateAds3(Activity activity, ViewGroup viewGroup, String admobId) {
      float maxWidth = viewGroup.getWidth() * 1.0f;
      return generateAds3(activity, viewGroup, admobId, true, maxWidth, 50, -1);
   }

   public static ViewGroup generateAds3(Activity activity, ViewGroup viewGroup, String admobId, boolean isFullWidth, float width) {
      return generateAds3(activity, viewGroup, admobId, isFullWidth, width, 50, -1);
   }

   public static AdView generateAds3(Activity activity, ViewGroup viewGroup, float width, float paddingBottom) {
      return generateAds3(activity, viewGroup, activity.getString(R.string.banner_id), false, width, paddingBottom, -1);
   }

   /**
    * Creates an AdView and starts loading it, but does not add it to viewGroup; the caller
    * attaches it. Returns null when WebViewDatabase.getInstance yields null or when any step
    * throws.
    */
   public static AdView generateAds3(Activity activity, ViewGroup viewGroup, String admobId, boolean isFullWidth, float width, float paddingBottom, int visibility) {
      try {
         if (WebViewDatabase.getInstance(activity) == null) {
            return null;
         }
         AdView adView = new AdView(activity);
         // A non-zero width of at least 320dp gets an anchored adaptive size spanning the whole
         // width; a width of 0 gets the fixed 320x50 BANNER.
         if (width != 0) {
            DisplayMetrics metrics = new DisplayMetrics();
            Display display = activity.getWindowManager().getDefaultDisplay();
            display.getMetrics(metrics);
            int maxWidth = (int) (width / metrics.density);

            // The loop only tests whether some standard width fits. Any match passes the same full
            // width to getAdSize and then breaks, so the size is set at most once. For a width
            // under 320dp no size is set; loadAd then throws because an ad size is required, and
            // the catch returns null.
            for (int i = banner_widths.length-1; i >= 0; i--) {
               if (banner_widths[i] <= maxWidth) {
                  AdSize adSize = getAdSize(activity, width);
                  adView.setAdSize(adSize);
                  break;
               }
            }
         } else {
            adView.setAdSize(AdSize.BANNER);
         }

         adView.setAdUnitId(admobId);
         AdRequest adRequest = new AdRequest.Builder().build();
         adView.loadAd(adRequest);

         return adView;
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * Inline adaptive size for the given pixel width, capped at 1.2 times the medium rectangle
    * height: 250dp × 1.2 = 300dp.
    */
   public static AdSize getAdSize2(Activity activity, float width) {
      Display display = activity.getWindowManager().getDefaultDisplay();
      DisplayMetrics outMetrics = new DisplayMetrics();
      display.getMetrics(outMetrics);
      int adWidth = (int) (width / outMetrics.density);
      int adHeight = (int) (AdSize.MEDIUM_RECTANGLE.getHeight() * 1.2f);
      return AdSize.getInlineAdaptiveBannerAdSize(adWidth, adHeight);

   }

   /**
    * Anchored adaptive size for the current orientation; for example, 1080 pixels at density 2.625
    * passes 411dp.
    */
   public static AdSize getAdSize(Activity activity, float width) {
      Display display = activity.getWindowManager().getDefaultDisplay();
      DisplayMetrics outMetrics = new DisplayMetrics();
      display.getMetrics(outMetrics);
      int adWidth = (int) (width / outMetrics.density);
      return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth);

   }

   /**
    * A null admobId throws here, before the try. An empty one falls back to R.string.banner_id.
    */
   public static AdView generateAds4(Activity activity, ViewGroup viewGroup, String admobId) {
      if (admobId.equals("")) {
         admobId = activity.getString(R.string.banner_id);
      }
      try {
         if (WebViewDatabase.getInstance(activity) == null) {
            return null;
         }
         AdView adView = new AdView(activity);
         adView.setAdUnitId(admobId);
         // Fixed 300x250 medium rectangle; the view is returned without being attached to
         // viewGroup.
         adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
         AdRequest adRequest = new AdRequest.Builder().build();
         adView.loadAd(adRequest);

         return adView;
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * Unlike generateAds3 and generateAds4, this method attaches the AdView to viewGroup itself, as
    * its only child, and uses the fixed 320x50 BANNER size. A null admobId throws before the try;
    * an empty one falls back to R.string.banner_id.
    */
   public static AdView generateAds5(Activity activity, ViewGroup viewGroup, String admobId) {
      if (admobId.equals("")) {
         admobId = activity.getString(R.string.banner_id);
      }
      try {
         if (WebViewDatabase.getInstance(activity) == null) {
            return null;
         }
         AdView adView = new AdView(activity);
         adView.setAdUnitId(admobId);
         // Clearing the container first keeps an earlier ad from staying beside the new one.
         if (viewGroup.getChildCount() > 0) {
            viewGroup.removeAllViews();
         }
         viewGroup.addView(adView);
         adView.setAdSize(AdSize.BANNER);
         AdRequest adRequest = new AdRequest.Builder().build();
         adView.loadAd(adRequest);
         return adView;
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * Stores the comma-separated range and provider lists that getNativeAdsProvider reads when rect
    * is false; commit() writes them synchronously before returning.
    */
   public static void updateSettings(Activity activity, String nativeRange, String admobProvider) {
      SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
      SharedPreferences.Editor editor = sp.edit();

      editor.putString("NATIVE_AD_RANGE_S2_V2", nativeRange);
      editor.putString("NEXT_AD_PROVIDER_S2_V2", admobProvider);
      editor.commit();
   }

   /**
    * Writes the same pair under the _S5 keys, which are separate from the ones updateSettings and
    * removeSettings use.
    */
   public static void updateSettings2(Activity activity, String nativeRange, String admobProvider) {
      SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
      SharedPreferences.Editor editor = sp.edit();

      editor.putString("NATIVE_AD_RANGE_S5", nativeRange);
      editor.putString("NEXT_AD_PROVIDER_S5", admobProvider);
      editor.commit();
   }

   /**
    * Clears both the standard and the RECT pairs, so the next reads fall back to the NATIVE_RANGE
    * and NATIVE_PROVIDER defaults.
    */
   public static void removeSettings(Activity activity) {
      SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
      SharedPreferences.Editor editor = sp.edit();

      editor.remove("NATIVE_AD_RANGE_S2_V2");
      editor.remove("NEXT_AD_PROVIDER_S2_V2");
      editor.remove("NATIVE_AD_RANGE_S2_RECT_V2");
      editor.remove("NEXT_AD_PROVIDER_S2_RECT_V2");
      editor.commit();
   }

   /**
    * Shared static holder that starts as null.
    */
   public static ConsentInformation consentInformation = null;

   /**
    * Prefix match, so an entry "en" accepts "en", "en_US" or "en-GB"; a null nowLang throws.
    */
   public static boolean supportLang(Context activity, String nowLang) {
      String[] langs = activity.getResources().getStringArray(R.array.admob_lang);
      for (String lang : langs) {
         if (nowLang.startsWith(lang)) {
            return true;
         }
      }
      return false;
   }

   /**
    * Ranges are cumulative thresholds and providers are names matched to them by position; with
    * "100,100" and "Banner,Max" the random pick always lands on Banner.
    */
   static final String NATIVE_RANGE = "100,100";
   static final String NATIVE_RANGE_RECT = "100,100";
   static final String NATIVE_PROVIDER = "Banner,Max";
   static final String NATIVE_PROVIDER_RECT = "Banner,Max";

   public static String getNativeAdsProvider(Activity activity, String currentProvider) {
      return getNativeAdsProvider(activity, currentProvider, false);
   }
   /**
    * Returns the provider that follows currentProvider in the stored list, or "" when it is last
    * or not found. The range list is parsed as well, so a non-numeric stored range throws
    * NumberFormatException.
    */
   public static String getNativeAdsProvider(Activity activity, String currentProvider, boolean rect) {

      SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
      String provider = sp.getString("NEXT_AD_PROVIDER_S2_V2", NATIVE_PROVIDER);
      String range = sp.getString("NATIVE_AD_RANGE_S2_V2", NATIVE_RANGE);
      if (rect) {
         provider = sp.getString("NEXT_AD_PROVIDER_S2_RECT_V2", NATIVE_PROVIDER_RECT);
         range = sp.getString("NATIVE_AD_RANGE_S2_RECT_V2", NATIVE_RANGE_RECT);

      }

      // An empty value in either list resets both to the standard defaults, even when rect is
      // true, so names and ranges stay paired.
      if (range.length() == 0 || provider.length() == 0) {
         range = NATIVE_RANGE;
         provider = NATIVE_PROVIDER;
      }

      String[] p = provider.split(",");
      // Math.min clamps each index to the last element, so a list shorter than six repeats its
      // final entry: "Banner,Max" yields Banner followed by five Max.
      String admob1 = p[Math.min(0, p.length -1)].trim();
      String admob2 = p[Math.min(1, p.length -1)].trim();
      String admob3 = p[Math.min(2, p.length -1)].trim();
      String admob4 = p[Math.min(3, p.length -1)].trim();
      String admob5 = p[Math.min(4, p.length -1)].trim();
      String admob6 = p[Math.min(5, p.length -1)].trim();

      String[] r = range.split(",");
      int range1 = Integer.parseInt(r[Math.min(0, r.length -1)].trim());
      int range2 = Integer.parseInt(r[Math.min(1, r.length -1)].trim());
      int range3 = Integer.parseInt(r[Math.min(2, r.length -1)].trim());
      int range4 = Integer.parseInt(r[Math.min(3, r.length -1)].trim());
      int range5 = Integer.parseInt(r[Math.min(4, r.length -1)].trim());
      int range6 = Integer.parseInt(r[Math.min(5, r.length -1)].trim());

      // Each step also requires the next entry to differ, which halts at the clamped repeats.
      // Tracing the defaults: "Banner" returns "Max"; "Max" matches admob2, but admob3 is also
      // Max, and each later check fails the same way until admob6 returns "".
      if (currentProvider.equals(admob1) && !admob2.equals(admob1)) {
         return admob2;
      } else if (currentProvider.equals(admob2) && !admob2.equals(admob3)) {
         return admob3;
      } else if (currentProvider.equals(admob3) && !admob4.equals(admob3)) {
         return admob4;
      } else if (currentProvider.equals(admob4) && !admob4.equals(admob5)) {
         return admob5;
      } else if (currentProvider.equals(admob5) && !admob6.equals(admob5)) {
         return admob6;
      } else if (currentProvider.equals(admob6)) {
         return "";
      }

      return "";
   }

   public static String getNativeAdsProvider(Activity activity) {
      return getNativeAdsProvider(activity, false);
   }

   /**
    * Draws seed in [0, last range) and returns the first provider whose cumulative threshold
    * exceeds it. Example: providers "A,B" with ranges "30,100" give A for seeds 0 to 29 and B for
    * seeds 30 to 99, roughly a 30/70 split.
    */
   public static String getNativeAdsProvider(Activity activity, boolean rect) {
      SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
      String provider = sp.getString("NEXT_AD_PROVIDER_S2_V2", NATIVE_PROVIDER);
      String range = sp.getString("NATIVE_AD_RANGE_S2_V2", NATIVE_RANGE);
      if (rect) {
         provider = sp.getString("NEXT_AD_PROVIDER_S2_RECT_V2", NATIVE_PROVIDER_RECT);
         range = sp.getString("NATIVE_AD_RANGE_S2_RECT_V2", NATIVE_RANGE_RECT);

      }

      if (range.length() == 0 || provider.length() == 0) {
         range = NATIVE_RANGE;
         provider = NATIVE_PROVIDER;
      }

      String[] p = provider.split(",");
      String admob1 = p[Math.min(0, p.length -1)].trim();
      String admob2 = p[Math.min(1, p.length -1)].trim();
      String admob3 = p[Math.min(2, p.length -1)].trim();
      String admob4 = p[Math.min(3, p.length -1)].trim();
      String admob5 = p[Math.min(4, p.length -1)].trim();
      String admob6 = p[Math.min(5, p.length -1)].trim();

      String[] r = range.split(",");
      int range1 = Integer.parseInt(r[Math.min(0, r.length -1)].trim());
      int range2 = Integer.parseInt(r[Math.min(1, r.length -1)].trim());
      int range3 = Integer.parseInt(r[Math.min(2, r.length -1)].trim());
      int range4 = Integer.parseInt(r[Math.min(3, r.length -1)].trim());
      int range5 = Integer.parseInt(r[Math.min(4, r.length -1)].trim());
      int range6 = Integer.parseInt(r[Math.min(5, r.length -1)].trim());

      // A last range of 0 or less makes nextInt throw IllegalArgumentException, which is not
      // caught here.
      int bound = Integer.parseInt(r[r.length - 1].trim());
      Random random = new Random(new Random().nextInt());
      int seed = random.nextInt(bound);
      // The inequality checks skip any entry whose threshold equals the previous one, so clamped
      // repeats and zero-width slots are never returned.
      if(range1 > seed)
         return admob1;
      else if(range2 > seed && range1 != range2)
         return admob2;
      else if(range3 > seed && range3 != range2)
         return admob3;
      else if(range4 > seed && range3 != range4)
         return admob4;
      else if(range5 > seed && range5 != range4)
         return admob5;
      else if(range6 > seed && range6 != range5)
         return admob6;

      return "";
   }

   public static String getNativeAdsId(String nextProvider, String currentId) {
      return getNativeAdsId(nextProvider, currentId, false);
   }
   /**
    * "Max" maps to the MAX standard banner or rectangle ID and "Banner" to the AdMob one, chosen
    * by rect; an unknown provider name, or a null or empty configured ID, keeps currentId.
    */
   public static String getNativeAdsId(String nextProvider, String currentId, boolean rect) {
      if(nextProvider.equals("Max")){
         if (rect == false) {
            if(ConfigController.max_standard_banner_id != null && ConfigController.max_standard_banner_id.length()>0){
               return ConfigController.max_standard_banner_id;
            }
         } else {
            if(ConfigController.max_rectangle_id != null && ConfigController.max_rectangle_id.length()>0){
               return ConfigController.max_rectangle_id;
            }
         }
      }else if(nextProvider.equals("Banner")){
         if (rect == false) {
            if(ConfigController.admob_standard_banner_id.length()>0){
               return ConfigController.admob_standard_banner_id;
            }
         } else {
            if(ConfigController.admob_rectangle_id != null && ConfigController.admob_rectangle_id.length()>0){
               return ConfigController.admob_rectangle_id;
            }
         }
      }
      return currentId;
   }

   /**
    * True when HMS Core (com.huawei.hwid) is installed.
    */
   public static boolean checkHMS(Context context) {
      return isExist("com.huawei.hwid", context);
   }

   /**
    * Check if the specified application is installed in the system
    *
    * @param packageName Package name of the app to be checked
    * @param context     Context
    * @return "true" is installed
    */
   public static boolean isExist(String packageName, Context context) {

      // getPackageInfo throws when the package is not installed, and any exception is reported as
      // false.
      PackageManager mPackageManager = context.getPackageManager();
      try {
         mPackageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
         return true;
      } catch (Exception ex) {
         return false;
      }
   }

   public static AdRequest generateAdRequest3(int hitCount) {
      Bundle extras = new Bundle();
      // hitCount 1 and 2 each choose their own colour extras; any other value, including 0 or a
      // negative, takes the last branch.
      if (hitCount == 1) {
         extras.putString("color_bg", "e2e2e2");
         extras.putString("color_bg_top", "e2e2e2");
         extras.putString("color_link", "6c6c6c");
         extras.putString("color_text", "6c6c6c");
         extras.putString("color_url", "6c6c6c");
      } else if (hitCount == 2) {
         extras.putString("color_bg", "123262");
         extras.putString("color_bg_top", "123262");
         extras.putString("color_link", "ffffff");
         extras.putString("color_text", "ffffff");
         extras.putString("color_url", "ffffff");
      } else {
         extras.putString("color_bg", "ffffff");
         extras.putString("color_bg_top", "ffffff");
         extras.putString("color_link", "000000");
         extras.putString("color_text", "000000");
         extras.putString("color_url", "000000");

      }
      return new AdRequest.Builder().build();
   }
}

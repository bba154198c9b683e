/*
 * Logs Firebase Analytics events for button clicks and for user input text; each call does nothing
 * when the FirebaseAnalytics instance is null.
 */
package com.zallenix.translator;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class AnalyticsTracker {
   private static final String EVENT_BUTTON_CLICK = "button_click_track";
   //参数
   private static final String PARAM_BUTTON_NAME = "button_name";
   private static final String PARAM_LAYOUT = "layout";

   public static void trackButtonClick(final FirebaseAnalytics firebaseAnalytics, final String name, final String layout) {
      if (firebaseAnalytics == null) {
         return;
      }
      final Bundle bundle = new Bundle();
      // Layout and name are joined with a pipe under button_name, so layout "main" and name "copy"
      // give "main|copy".
      bundle.putString(PARAM_BUTTON_NAME, layout + "|" + name);

      firebaseAnalytics.logEvent(EVENT_BUTTON_CLICK, bundle);
   }

   public static void trackInput(FirebaseAnalytics mFirebaseAnalytics, String srcContent) {
      if (mFirebaseAnalytics == null) {
         return;
      }

      Bundle bundle = new Bundle();
      bundle.putString("input_string", srcContent);
      // A null srcContent throws here.
      bundle.putInt("input_length", srcContent.length());
      mFirebaseAnalytics.logEvent("user_input", bundle);
   }
}

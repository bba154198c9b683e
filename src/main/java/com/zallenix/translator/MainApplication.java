package com.zallenix.translator;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.google.mlkit.common.MlKit;

public class MainApplication extends Application {

  /**
   * Counts activities between onStart and onStop. Zero means nothing is visible.
   */
  private int startedCount = 0;
  private boolean changingConfig = false;
  private boolean firstActivitySeen = false;
  // Set whenever the process leaves the foreground.  The next
  // foreground transition uses it to decide whether to refresh the
  // configuration, so in-app navigation does not trigger a refresh.
  private boolean wasInBackground = false;

  @Override
  public void onCreate() {
    super.onCreate();
    // ML Kit needs an explicit init call.
    MlKit.initialize(this);

    // Lifecycle callbacks arrive on the main thread, so these fields are only touched there.
    registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
      @Override
      public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // The first activity created in this process marks a cold
        // launch.  Unless that activity is MainActivity, the cold-start
        // ad is marked as already consumed.
        if (!firstActivitySeen) {
          firstActivitySeen = true;
          if (!(activity instanceof MainActivity)) {
            AppOpenAdManager.get(MainApplication.this).markColdStartConsumed();
          }
        }
      }

      @Override
      public void onActivityStarted(Activity activity) {
        startedCount++;
        // 0 -> 1 means process came to foreground.
        if (startedCount == 1) {
          if (changingConfig) {
            // Rotation / config change kept the process alive — not
            // a real background -> foreground.
            changingConfig = false;
            return;
          }
          // This runs on every real foreground transition, including the first launch. Only the
          // configuration refresh is limited to returns.
          AppOpenAdManager.get(MainApplication.this).onAppForeground(activity);
          // Refresh the configuration only when returning from the
          // background, not on the first launch.
          if (wasInBackground) {
            wasInBackground = false;
            ConfigController.getConfigurationIfNeeded(activity);
          }
        }
      }

      @Override
      public void onActivityStopped(Activity activity) {
        startedCount--;
        // 1 -> 0 means process went to background.
        if (startedCount == 0) {
          // A stop caused by rotation leaves wasInBackground unchanged and skips onAppBackground.
          // The recreated activity's start then returns early above.
          if (activity.isChangingConfigurations()) {
            changingConfig = true;
            return;
          }
          // Remember we left the foreground so the next
          // onActivityStarted() refreshes the configuration.
          wasInBackground = true;
          AppOpenAdManager.get(MainApplication.this).onAppBackground();
        }
      }

      @Override public void onActivityResumed(Activity activity) {}
      @Override public void onActivityPaused(Activity activity) {}
      @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
      @Override public void onActivityDestroyed(Activity activity) {}
    });
  }
}

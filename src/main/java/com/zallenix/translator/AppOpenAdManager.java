package com.zallenix.translator;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

import java.lang.ref.WeakReference;

/**
 * Singleton manager for AdMob App Open ads shown on cold start (behind a
 * loading overlay) and on resume (after the app was in the background).
 *
 * <p>A loaded ad is cached and discarded after 4 hours. The time of the last
 * app-open or interstitial show is stored in the default SharedPreferences
 * under {@link #LAST_APP_OPEN_SHOWN} (epoch ms).
 */
public class AppOpenAdManager {

	/** SharedPreferences key: epoch millis of the last app-open-ad show. */
	public static final String LAST_APP_OPEN_SHOWN = "last_app_open_shown";

	/**
	 * When false, log() drops every message, though callers still build the message strings.
	 */
	private static final boolean LOG_ENABLED = false;
	private static final String TAG = "AppOpenAdManager";
	/**
	 * 4 × 60 × 60 × 1000 = 14,400,000 ms. It is compared against elapsedRealtime, so time asleep
	 * counts and wall-clock changes do not.
	 */
	private static final long AD_EXPIRY_MS = 4L * 60L * 60L * 1000L; // 4h

	/**
	 * Callbacks the attached Activity handles.
	 */
	public interface Host {
		boolean isPremium();

		boolean isFirstLaunch();

		boolean isNetworkAvailable();

		/** A resume ad is about to be presented. */
		void onResumeAdWillShow();

		/** A resume ad has been dismissed. */
		void onResumeAdDismissed();

		/** A resume ad failed to show. */
		void onResumeAdFailedToShow();

		/** A cold-start ad has been dismissed. */
		void onColdStartAdDismissed();

		/** A cold-start ad was not shown. */
		void onColdStartAdNotShown();

		/** Show the blocking ad-loading overlay above the activity. */
		void onStartAdLoadingShow();

		/** Hide the blocking ad-loading overlay. */
		void onStartAdLoadingHide();
	}

	/**
	 * Created lazily by get(). It holds only the application context, never an activity.
	 */
	private static AppOpenAdManager instance;

	private final Context appContext;
	/**
	 * All posted work runs on the main thread: the cold-start timeout, deferred resume checks and
	 * deferred cold-start shows. The state fields are not synchronized.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Weak so a destroyed activity can be collected; every read checks get() for null.
	 */
	private WeakReference<MainActivity> hostRef;
	private AppOpenAd appOpenAd;
	/**
	 * elapsedRealtime when appOpenAd was cached; only meaningful while appOpenAd is non-null.
	 */
	private long adLoadedAtElapsed = 0L;

	// Set once startColdStartFlow has run with an attached activity.
	private boolean configReady = false;

	// Whether the app is currently in the foreground.
	private boolean appInForeground = false;

	private boolean isLoading = false;
	private boolean isShowingAppOpen = false;
	private boolean isInterstitialShowing = false;

	// The process start has been handled or began in another activity.
	private boolean coldStartConsumed = false;

	// Cold-start flow state.
	private boolean coldStartWaiting = false;
	/**
	 * Guards hideStartLoading so onStartAdLoadingHide is sent at most once per overlay show.
	 */
	private boolean showingStartLoading = false;
	/**
	 * Kept so this exact pending timeout can be removed from the handler.
	 */
	private Runnable coldStartTimeoutRunnable;

	// Resume state.
	private long backgroundAtElapsed = 0L;
	/**
	 * Cleared by the next onAppForeground, so it covers a single background/foreground cycle.
	 */
	private boolean skipNextResumeAd = false;

	// RAM preflight cache (-1 = not checked yet).
	private long deviceTotalMem = -1L;
	/**
	 * Limits the not-enough-RAM message to once per process.
	 */
	private boolean ramSkipLogged = false;

	private AppOpenAdManager(Context context) {
		this.appContext = context;
	}

	// ─────────────────────────── public API ───────────────────────────

	/** Attach the host Activity. Replaces any previous one. */
	public void attach(MainActivity activity) {
		// Re-attaching the same activity keeps the existing reference.
		if (hostRef != null && hostRef.get() == activity) {
			return;
		}
		hostRef = new WeakReference<>(activity);
		log("attach()");
	}

	/**
	 * Detach the given Activity if it is attached: hides the loading overlay
	 * and drops pending callbacks. Does not free the cached ad.
	 */
	public void detach(MainActivity activity) {
		// A stale activity detaching late must not clear a newer host that attached first.
		if (hostRef == null || hostRef.get() != activity) {
			return;
		}
		log("detach()");
		hideStartLoading();
		// Drops every pending post on this handler: the cold-start timeout, a deferred resume
		// check and a deferred cold-start show.
		handler.removeCallbacksAndMessages(null);
		hostRef = null;
	}

	/** True while an app-open ad is showing or the cold-start flow is waiting. */
	public boolean isBusy() {
		// An interstitial on screen does not count here; callers check it separately.
		return isShowingAppOpen || coldStartWaiting;
	}

	// True while the cold-start flow is waiting for an ad.
	public boolean isColdStartWaiting() {
		return coldStartWaiting;
	}

	/** Records that the process started into an activity other than MainActivity. */
	public void markColdStartConsumed() {
		coldStartConsumed = true;
		log("markColdStartConsumed: process started into another activity");
	}

	/**
	 * The app went to the background. Records the background timestamp for
	 * the resume gate, unless an ad is on screen, the cold-start flow is
	 * waiting or the next resume ad is skipped.
	 */
	public void onAppBackground() {
		// Cleared before the early return so a cold-start ad that arrives while backgrounded is
		// not shown.
		appInForeground = false;
		if (isShowingAppOpen || isInterstitialShowing || coldStartWaiting
				|| skipNextResumeAd) {
			// 0 marks a background that does not count. evaluateResume ignores a background time
			// of 0 or less, so returning from an ad never triggers a resume ad.
			backgroundAtElapsed = 0L;
			log("onAppBackground: not counted (ad busy or skipNextResumeAd set)");
			return;
		}
		backgroundAtElapsed = SystemClock.elapsedRealtime();
		log("onAppBackground: backgrounded at " + backgroundAtElapsed);
	}

	/**
	 * The app came back to the foreground. A resume ad is evaluated on the
	 * next main-loop tick.
	 */
	public void onAppForeground(Activity activity) {
		log("onAppForeground: " + activity);
		appInForeground = true;
		// Read and cleared before posting, so a second foreground without a counted background
		// sees 0 and shows nothing. The evaluation runs after the current main-thread message,
		// reading hostRef and configReady as they are then.
		final long bgAt = backgroundAtElapsed;
		backgroundAtElapsed = 0L;
		skipNextResumeAd = false;
		// Defer the decision by one tick.
		handler.post(() -> evaluateResume(activity, bgAt));
	}

	/** One-shot: skip the next resume-ad evaluation (the next background is not counted toward the gate). */
	public void skipNextResumeAd() {
		skipNextResumeAd = true;
		log("skipNextResumeAd requested");
	}

	/** Called when the Pro status changed. */
	public void onPremiumStatusChanged() {
		// Losing Pro changes nothing here; only becoming Pro drops the cached ad and ends a
		// cold-start wait.
		if (!configReady || hostRef == null) return;
		MainActivity activity = hostRef.get();
		if (activity == null) return;
		if (!activity.isPremium()) {
			log("onPremiumStatusChanged: no longer Pro");
			return;
		}
		log("onPremiumStatusChanged: became Pro — clearing cached ad");
		appOpenAd = null;
		if (coldStartWaiting) {
			log("Cold start: became Pro while waiting — ad not shown");
			endColdStartWaitNotShown();
		}
	}

	/**
	 * Marks the config as ready and starts the cold-start ad flow: for an app
	 * start, shows the loading overlay and shows a cached ad or loads one;
	 * otherwise may start a background load for a later resume ad.
	 *
	 * @param resetGate Whether this is an app start rather than a recreation,
	 *                  restore or in-app launch.
	 */
	public void startColdStartFlow(boolean resetGate) {
		MainActivity activity = hostRef == null ? null : hostRef.get();
		if (activity == null) {
			log("startColdStartFlow: no attached activity, ignoring");
			return;
		}
		configReady = true;
		// If onAppForeground already ran before this call, the start is not treated as a cold
		// start.
		if (!resetGate || appInForeground) {
			coldStartWaiting = false;
			log("Cold start: not an app start (recreation, restore or in-app launch) — skipping");
			return;
		}

		// This start consumes the cold start; any recorded background time is dropped.
		coldStartConsumed = true;
		// The foreground that follows this start then sees 0 and gets no resume ad on top of the
		// cold-start ad.
		backgroundAtElapsed = 0L;

		String skipReason = null;
		// The first failing check is logged as the reason.
		if (!ConfigController.show_app_open_ad) {
			skipReason = "show_app_open_ad=false";
		} else if (!ConfigController.show_app_open_start) {
			skipReason = "show_app_open_start=false";
		} else if (!hasEnoughRam()) {
			skipReason = "device RAM not above " + ConfigController.app_open_min_ram_gb + "GB";
		} else if (activity.isPremium()) {
			skipReason = "user is Pro";
		} else if (activity.isFirstLaunch()) {
			skipReason = "first launch";
		} else if (!activity.isNetworkAvailable()) {
			skipReason = "offline";
		}
		if (skipReason != null) {
			// The preload below still goes through loadAd. loadAd returns early on too little RAM
			// or when both app-open flags are off.
			coldStartWaiting = false;
			log("Cold start: no ad shown — " + skipReason);
			// Preload an ad for a later resume.
			if (ConfigController.show_app_open_resume
					&& activity.isPremium() == false && activity.isFirstLaunch() == false
					&& activity.isNetworkAvailable()) {
				log("Cold start skipped — starting a background load for a future resume ad");
				loadAd();
			}
			return;
		}

		log("Cold start: showing loading screen, loading ad (timeout=" + ConfigController.app_open_timeout_ms + "ms)");
		// The waiting state and overlay are set before loadAd so the load callbacks see
		// coldStartWaiting and can show the ad or end the wait.
		coldStartWaiting = true;
		showingStartLoading = true;
		activity.onStartAdLoadingShow();
		// Whichever comes first ends the wait: the ad shown, a failed load or this timeout. The
		// others then find coldStartWaiting false.
		scheduleColdStartTimeout();

		if (hasValidCachedAd()) {
			log("Cold start: valid cached ad present — showing it");
			// showColdStartAdIfWaiting needs appInForeground, which was false at the check above.
			// So the ad shows only if onAppForeground has run before this posted call.
			handler.post(this::showColdStartAdIfWaiting);
		} else {
			loadAd();
		}
	}

	/** Called when an interstitial starts showing. */
	public void notifyInterstitialShowStart() {
		// Written at both start and end, so the app-open interval counts from whichever came last.
		isInterstitialShowing = true;
		writeLastShown();
		log("Interstitial show start");
	}

	/** Called when an interstitial show ends. */
	public void notifyInterstitialShowEnd() {
		isInterstitialShowing = false;
		writeLastShown();
		log("Interstitial show end");
	}

	// ─────────────────────────── resume gate ───────────────────────────

	private void evaluateResume(Activity activity, long backgroundAt) {
		// Only the attached MainActivity instance gets resume ads; foregrounding into any other
		// activity is ignored.
		MainActivity current = hostRef == null ? null : hostRef.get();
		if (current == null || activity != current) {
			log("Resume: landing activity isn't the attached MainActivity — ignoring");
			return;
		}
		if (!configReady) {
			log("Resume: config not ready yet — ignoring");
			return;
		}
		if (backgroundAt <= 0L) {
			log("Resume: no real background time recorded — ignoring");
			return;
		}
		String skipReason = null;
		if (current.isFinishing() || current.isDestroyed()) {
			skipReason = "activity finishing/destroyed";
		} else if (!ConfigController.show_app_open_resume) {
			skipReason = "show_app_open_resume=false";
		} else if (current.isPremium()) {
			skipReason = "user is Pro";
		} else if (current.isFirstLaunch()) {
			skipReason = "first launch";
		} else if (isBusy()) {
			skipReason = "app-open busy (showing or cold start waiting)";
		} else if (isInterstitialShowing) {
			skipReason = "interstitial showing";
		} else if (!intervalPassed(current)) {
			skipReason = "min interval not passed";
		}
		if (skipReason != null) {
			log("Resume: no ad shown — " + skipReason);
			return;
		}

		// For example, 30 s → 30,000 ms. A setting of 0 or less turns the minimum-background check
		// off.
		long minBackgroundMs = ConfigController.app_open_resume_min_background_sec * 1000L;
		long backgroundDuration = SystemClock.elapsedRealtime() - backgroundAt;
		if (minBackgroundMs > 0L && backgroundDuration < minBackgroundMs) {
			log("Resume: no ad shown — background duration " + backgroundDuration + "ms < min " + minBackgroundMs + "ms");
			return;
		}

		// A resume never waits for a load; a missing or expired ad only starts a load for the next
		// resume.
		if (!hasValidCachedAd()) {
			// No cached ad to show now. Fire a background load so the next
			// resume has one ready.
			log("Resume: no cached ad available — starting a background load, nothing shown now");
			loadAd();
			return;
		}
		log("Resume: showing cached ad");
		showAd(current, false);
	}

	/**
	 * Uses wall-clock epoch millis, which, unlike elapsedRealtime, stay comparable across process
	 * restarts and reboots.
	 */
	private boolean intervalPassed(Context ctx) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		long lastEpoch = prefs.getLong(LAST_APP_OPEN_SHOWN, 0L);
		long now = System.currentTimeMillis();
		// Clock moved backwards → let the ad through.
		if (now < lastEpoch) return true;
		// A stored 0 (never shown) always passes. For example, a 600 s interval needs 600,000 ms
		// since the last show.
		return (now - lastEpoch) >= ConfigController.app_open_min_interval_sec * 1000L;
	}

	/** Whether the app is a debuggable build. */
	private boolean isDebuggable(Context ctx) {
		return (ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	// ─────────────────────────── loading & showing ───────────────────────────

	private void loadAd() {
		// RAM is checked before anything else and fails silently after the first log.
		if (!hasEnoughRam()) {
			return;
		}
		String skipReason = null;
		MainActivity current = hostRef == null ? null : hostRef.get();
		if (!configReady) {
			skipReason = "config not ready";
		} else if (!ConfigController.show_app_open_ad && !ConfigController.show_app_open_resume) {
			skipReason = "app-open disabled by config";
		} else if (current == null) {
			skipReason = "no attached activity";
		} else if (current.isPremium()) {
			skipReason = "user is Pro";
		} else if (current.isFirstLaunch()) {
			skipReason = "first launch";
		} else if (isLoading) {
			skipReason = "already loading";
		} else if (hasValidCachedAd()) {
			skipReason = "valid cached ad already present";
		}
		if (skipReason != null) {
			log("loadAd: skipped — " + skipReason);
			return;
		}

		isLoading = true;
		String adUnitId = resolveAdUnitId(current);
		log("loadAd: requesting app-open ad, unit=" + adUnitId);

		AppOpenAd.load(
				current,
				adUnitId,
				new AdRequest.Builder().build(),
				new AppOpenAd.AppOpenAdLoadCallback() {
					@Override
					public void onAdLoaded(AppOpenAd ad) {
						isLoading = false;
						appOpenAd = ad;
						adLoadedAtElapsed = SystemClock.elapsedRealtime();
						log("loadAd: ad loaded and cached");
						// Otherwise the ad stays cached for a later resume or cold start.
						if (coldStartWaiting) {
							showColdStartAdIfWaiting();
						}
					}

					@Override
					public void onAdFailedToLoad(LoadAdError error) {
						isLoading = false;
						// Drops any cached ad; the next trigger starts a fresh load.
						appOpenAd = null;
						log("loadAd: failed to load — " + error.getMessage());
						if (coldStartWaiting) {
							log("Cold start: load failed — ad not shown");
							endColdStartWaitNotShown();
						}
					}
				});
	}

	private boolean hasEnoughRam() {
		// Total RAM is read once. A missing service or any failure stores 0, which is never above
		// a non-negative minimum.
		if (deviceTotalMem < 0L) {
			try {
				ActivityManager am = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
				if (am != null) {
					ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
					am.getMemoryInfo(mi);
					deviceTotalMem = mi.totalMem;
				} else {
					deviceTotalMem = 0L;
				}
			} catch (Exception ignored) {
				deviceTotalMem = 0L;
			}
		}
		// For example, 2 GB → 2,147,483,648 bytes. The test is strictly greater, so a device
		// reporting exactly that amount is skipped.
		long requiredBytes = ConfigController.app_open_min_ram_gb * 1024L * 1024L * 1024L;
		boolean ok = (deviceTotalMem > requiredBytes);
		if (!ok && !ramSkipLogged) {
			ramSkipLogged = true;
			log("Device RAM " + (deviceTotalMem / (1024L*1024L)) + "MB not above "
					+ ConfigController.app_open_min_ram_gb + "GB — app-open ads skipped");
		}
		return ok;
	}

	private boolean hasValidCachedAd() {
		discardIfExpired();
		return appOpenAd != null;
	}

	private void discardIfExpired() {
		if (appOpenAd != null) {
			// The ad expires at exactly 4 h of elapsed time.
			if (SystemClock.elapsedRealtime() - adLoadedAtElapsed >= AD_EXPIRY_MS) {
				log("Cached ad expired (4h) — discarding");
				appOpenAd = null;
			}
		}
	}

	private void showAd(MainActivity activity, boolean coldStart) {
		// Blocks a second show while one is on screen.
		if (appOpenAd == null || isShowingAppOpen) {
			log("showAd: nothing to show (hasAd=" + (appOpenAd != null) + ", alreadyShowing=" + isShowingAppOpen + ")");
			return;
		}
		log((coldStart ? "Cold start" : "Resume") + ": showing app-open ad");
		// Set before show() so isBusy and the resume checks treat the ad as on screen right away.
		isShowingAppOpen = true;

		appOpenAd.setFullScreenContentCallback(new FullScreenContentCallback() {
			@Override public void onAdShowedFullScreenContent() {
				log("Ad shown");
				// The shown ad is dropped at once so it is never shown twice. loadAd below then
				// fetches the next one while this one is on screen.
				appOpenAd = null;
				writeLastShown();
				if (coldStart) {
					// The cold-start wait ends once the ad is on screen.
					coldStartWaiting = false;
					// Only the waiting state and the timeout end here; the overlay is kept until
					// dismissal.
					cancelColdStartTimeout();
				}
				loadAd();
			}

			@Override public void onAdDismissedFullScreenContent() {
				log("Ad dismissed");
				// Rewritten on dismissal, so the interval runs from when the ad closed.
				writeLastShown();
				isShowingAppOpen = false;
				if (coldStart) {
					hideStartLoading();
				}
				MainActivity current = hostRef == null ? null : hostRef.get();
				if (current != null) {
					if (coldStart) {
						current.onColdStartAdDismissed();
					} else {
						current.onResumeAdDismissed();
					}
				}
			}

			@Override public void onAdFailedToShowFullScreenContent(AdError error) {
				log("Ad failed to show — " + error.getMessage());
				appOpenAd = null;
				isShowingAppOpen = false;
				if (coldStart) {
					// coldStartWaiting is still true here, so this hides the overlay and sends
					// onColdStartAdNotShown.
					endColdStartWaitNotShown();
				} else {
					MainActivity current = hostRef == null ? null : hostRef.get();
					if (current != null) {
						current.onResumeAdFailedToShow();
					}
				}
				loadAd();
			}
		});

		// A cold-start show is already behind the overlay; only a resume needs the host told in
		// advance.
		if (!coldStart) {
			activity.onResumeAdWillShow();
		}
		appOpenAd.show(activity);
	}

	// ─────────────────────────── cold-start plumbing ───────────────────────────

	private void showColdStartAdIfWaiting() {
		// An ad arriving after the timeout or a failure is not shown now; it stays cached.
		if (!coldStartWaiting) {
			return;
		}
		MainActivity activity = hostRef == null ? null : hostRef.get();
		if (activity == null || activity.isFinishing() || activity.isDestroyed()
				|| appInForeground == false) {
			// The app left the foreground or the activity is gone. Keep the ad for a resume.
			log("Cold start: ad arrived but app left foreground / activity gone — not shown, kept cached");
			// appOpenAd is left in place, so a later resume can show it.
			endColdStartWaitNotShown();
			return;
		}
		showAd(activity, true);
	}

	private void onColdStartTimeout() {
		if (!coldStartWaiting) {
			return;
		}
		log("Cold start: timeout reached — ad not shown");
		endColdStartWaitNotShown();
	}

	private void endColdStartWaitNotShown() {
		// Timeout, load failure, show failure and a Pro change may all reach here. The guard makes
		// the host hear onColdStartAdNotShown only once per wait.
		if (!coldStartWaiting) {
			return;
		}
		coldStartWaiting = false;
		cancelColdStartTimeout();
		hideStartLoading();
		MainActivity activity = hostRef == null ? null : hostRef.get();
		if (activity != null) {
			activity.onColdStartAdNotShown();
		}
	}

	/**
	 * Cancels first so at most one timeout is pending. A zero or negative timeout fires on the
	 * next handler turn.
	 */
	private void scheduleColdStartTimeout() {
		cancelColdStartTimeout();
		coldStartTimeoutRunnable = this::onColdStartTimeout;
		handler.postDelayed(
				coldStartTimeoutRunnable,
				Math.max(0, ConfigController.app_open_timeout_ms));
	}

	private void cancelColdStartTimeout() {
		if (coldStartTimeoutRunnable != null) {
			handler.removeCallbacks(coldStartTimeoutRunnable);
			coldStartTimeoutRunnable = null;
		}
	}

	private void hideStartLoading() {
		if (showingStartLoading) {
			showingStartLoading = false;
			MainActivity activity = hostRef == null ? null : hostRef.get();
			if (activity != null) {
				activity.onStartAdLoadingHide();
			}
		}
	}

	// ─────────────────────────── persistence & misc ───────────────────────────

	private void writeLastShown() {
		// If no activity is attached, use the app context.
		MainActivity current = hostRef == null ? null : hostRef.get();
		// Default SharedPreferences are per package, so either context writes the same file.
		Context ctx = current != null ? current : appContext;
		PreferenceManager.getDefaultSharedPreferences(ctx)
				.edit()
				.putLong(LAST_APP_OPEN_SHOWN, System.currentTimeMillis())
				.apply();
	}

	private String resolveAdUnitId(Context ctx) {
		// Config value wins only when present; otherwise fall back to the build-time R ID.
		if (ConfigController.admob_app_open_id != null && ConfigController.admob_app_open_id.length() > 0) {
			// A null or empty config value falls back to the string resource.
			return ConfigController.admob_app_open_id;
		}
		return ctx.getString(R.string.admob_id_app_open);
	}

	private static void log(String msg) {
		if (LOG_ENABLED) Log.d(TAG, msg);
	}

	// ─────────────────────────── singleton ───────────────────────────

	public static synchronized AppOpenAdManager get(Context context) {
		// Lazy creation is synchronized. Any context works because only its application context is
		// kept.
		if (instance == null) {
			instance = new AppOpenAdManager(context.getApplicationContext());
		}
		return instance;
	}
}

/*
 * Fetches remote app settings as key=value text over HTTP, keeps them in the default
 * SharedPreferences, and copies them into public static fields that the rest of the app reads.
 * getConfigurationIfNeeded starts a background thread when the stored day code is older than
 * today's. That thread runs getConfiguration, which clears the known keys, stores the new lines,
 * then calls loadConfig, getAdsConfiguration and getAIConfiguration in that order. The two later
 * fetches therefore use links just loaded from the main response. Each of the three responses is
 * applied only when it carries a verify line naming this package. loadConfig also resets the daily
 * image-translate and AI limits through MainActivity when the day code changes.
 */
package com.zallenix.translator;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

/**
 * Every member is static, so the fields act as one process-wide settings store shared by the
 * caller thread and the fetch threads.
 */
public class ConfigController {
	/**
	 * These constants are SharedPreferences keys. For string settings, getConfiguration stores a
	 * response line under its text before the first =, so each constant must match the key name
	 * the server sends.
	 */
	public static final String FEEDBACK_EMAIL = "EMAIL";
	public static final String HOMEPAGE = "HOMEPAGE";
	public static final String TERMS_LINK = "terms_link";
	public static final String ADMOB_STANDARD_ID = "admob_standard_id";	
	public static final String ADMOB_NATIVE_BANNER_ID = "admob_native_banner_id";	
	public static final String FACEBOOK_NATIVE_RECTANGLE_ID = "facebook_native_rectangle_id";
	public static final String FACEBOOK_NATIVE_BANNER_ID = "facebook_native_banner_id";	
	public static final String ADMOB_NATIVE_ID = "admob_native_id";
	public static final String FLURRY_NATIVE_RECTANGLE_ID = "flurry_native_rectangle_id_v2";
	public static final String FLURRY_NATIVE_BANNER_ID = "flurry_native_banner_id_v2";
	public static final String HMS_NATIVE_RECTANGLE_ID = "huawei_native_rectangle_id";
	public static final String HMS_NATIVE_BANNER_ID = "huawei_native_banner_id";	
	public static final String HMS_STANDARD_BANNER_ID = "huawei_standatd_banner_id";
	public static final String HMS_STANDARD_RECTANGLE_ID = "huawei_standatd_rectangle_id";
	public static final String ADMOB_INTERSTITIAL_ID_OB = "ADMOB_OB_INTERSTITIAL_ID";
	public static final String ADMOB_REWARDED_VIDEO_ID_OB = "ADMOB_OB_REWARDED_VIDEO_ID";
	/**
	 * Boolean flag that getConfiguration removes at the start of every HTTP 200 config response
	 * and sets true after parsing it, whether or not the body was verified.
	 */
	public static final String CONFIG_INFO = "config";	
	/**
	 * Day code of the last HTTP 200 config response; while it is at or past today's code,
	 * getConfigurationIfNeeded does not fetch again.
	 */
	public static final String CONFIG_DATE = "config_date";	
	public static final String CONFIG_KEY_LINK = "config_key_link";
	/**
	 * When this is stored non-empty, it replaces the built-in ads settings URL in
	 * getAdsConfiguration; CONFIG_AI_LINK plays the same role for getAIConfiguration.
	 */
	public static final String ADS_CONFIG_LINK = "ads_config_link";
	
	public static final String ADMOB_STANDARD_BANNER_ID = "ADMOB_STANDARD_BANNER_ID";
	public static final String MAX_STANDARD_BANNER_ID = "MAX_STANDARD_BANNER_ID";
	public static final String ADMOB_RECTANGLE_ID = "ADMOB_RECTANGLE_ID";
	public static final String MAX_RECTANGLE_ID = "MAX_RECTANGLE_ID";
	public static final String MAX_INTERSTITIAL_ID = "MAX_INTERSTITIAL_ID";
	public static final String UPLOAD_IMAGE_SIZE_LIMIT = "UPLOAD_IMAGE_SIZE_LIMIT";
	public static final String IMAGE_TRANSLATE_LIMIT_STR = "IMAGE_TRANSLATE_LIMIT";
	public static final String IMAGE_TRANSLATE_LIMIT_STR2 = "IMAGE_TRANSLATE_LIMIT_OLD";
	public static final String IMAGE_TRANSLATE_SERVER_TIME = "IMAGE_TRANSLATE_SERVER_TIME";
	public static final String GOOGLE_IMG_LINK = "GOOGLE_IMG_LINK";
	public static final String BING_IMG_LINK = "BING_IMG_LINK";
	public static final String GOOGLE_OBJ_LINK = "GOOGLE_OBJ_LINK";
	public static final String BING_OBJ_LINK = "BING_OBJ_LINK";
	public static final String STOP_REFRESH_MAX = "STOP_REFERSH_MAX";
	public static final String IMAGE_SEARCH_LINK = "IMAGE_SEARCH_LINK";	
	public static final String AI_IMG_LINK = "AI_IMG_LINK";
	public static final String BING_OBJ_KEY = "BING_OBJ_KEY_V2";
	public static final String GOOGLE_OBJ_KEY = "GOOGLE_OBJ_KEY_V2";
	public static final String BING_IMAGE_KEY = "BING_IMAGE_KEY_V2";
	public static final String GOOGLE_IMAGE_KEY = "GOOGLE_IMAGE_KEY_V2";
	
	public static final String CONFIG_AI_LINK = "CONFIG_AI_LINK";
	public static final String COLLECT_AI_LINK = "COLLECT_AI_LINK";
	public static final String COLLECT_AI_LIMIT = "COLLECT_AI_LIMIT";
	public static final String SHOW_AI = "SHOW_AI";
	public static final String NEW_UPDATE = "NEW_UPDATE";
	public static final String NEW_UPDATE_MESSAGE = "NEW_UPDATE_MESSAGE";
	public static final String NEW_UPDATE_APP = "NEW_UPDATE_APP";
	public static final String IS_ASK_GDPR = "IS_ASK_GDPR";
	public static final String APPEND_LIMIT = "APPEND_LIMIT";
	public static final String APPEND_AREA_RANGE = "APPEND_AREA_RANGE";
	public static final String MAX_LINE_LIMIT = "MAX_LINE_LIMIT";
	
	public static final String AI_OPTIMISE_LIMIT_STR = "AI_OPTIMISE_LIMIT";
	
	public static final String ADMOB_APP_OPEN_ID = "ADMOB_APP_OPEN_ID";
	public static final String SHOW_APP_OPEN_AD = "SHOW_APP_OPEN_AD";
	public static final String SHOW_APP_OPEN_RESUME = "SHOW_APP_OPEN_RESUME";
	public static final String SHOW_APP_OPEN_START = "SHOW_APP_OPEN_START";
	public static final String APP_OPEN_MIN_INTERVAL = "APP_OPEN_MIN_INTERVAL";
	public static final String APP_OPEN_TIMEOUT = "APP_OPEN_TIMEOUT";
	public static final String APP_OPEN_RESUME_MIN_BACKGROUND = "APP_OPEN_RESUME_MIN_BACKGROUND";
	public static final String APP_OPEN_MIN_RAM_GB = "APP_OPEN_MIN_RAM_GB";
	
	
	// azure ai
	public static final String AZUREAI_KEY_PAID = "azureAIKeyPaid";
	/**
	 * In this class, these keys and AZUREAI_KEY_PAID are written only by getAIConfiguration, which
	 * removes all seven before each fetch. azureOpenAITrial, azureOpenAITimeout and
	 * azureAIMaxToken1 are stored as ints; the rest are stored as strings.
	 */
	public static final String AZUREAICOMMAND1 = "azureAICommand1";
	public static final String AZUREAICOMMAND2 = "azureAICommand2";
	public static final String AZUREAIMAXTOKEN1 = "azureAIMaxToken1";
	public static final String AZUREAILINK1 = "azureAILink1";
	public static final String AZUREOPENAITRIAL = "azureOpenAITrial";
	public static final String AZUREOPENAITIMEOUT = "azureOpenAITimeout";
	
	/**
	 * The _PRO values are Integer.MAX_VALUE and act as no cap. IMAGE_TRANSLATE_LIMIT and
	 * AI_OPTIMISE_LIMIT are the fallbacks loadConfig uses when no stored number parses.
	 */
	public static final int IMAGE_TRANSLATE_LIMIT_PRO = Integer.MAX_VALUE;
	public static final int IMAGE_TRANSLATE_LIMIT = 10;
	
	public static final int AI_OPTIMISE_LIMIT_PRO = Integer.MAX_VALUE;
	public static final int AI_OPTIMISE_LIMIT = 10;
	public static final int ANALYZER_LIMIT = 1000;
	public static final int ANALYZER_LIMIT_PRO = 2000;
	
	/**
	 * Static copies that loadConfig fills from preferences; until it runs they hold these initial
	 * values, and every ID string starts empty.
	 */
	public static String feedback_email = "";
	public static String homePage = "";
	public static String terms_link = "";
	public static String admob_standard_id = "";
	public static String admob_native_banner_id = "";
	public static String facebook_native_rectangle_id = "";
	public static String facebook_native_banner_id = "";
	public static String admob_native_id = "";
	public static String flurry_native_rectangle_id = "";	
	public static String flurry_native_banner_id = "";
	public static String hms_native_rectangle_id = "";
	public static String hms_native_banner_id = "";
	public static String hms_standard_banner_id = "";
	public static String hms_standard_rectangle_id = "";
	public static String admob_interstitial_id_ob = "";
	public static String admob_rewarded_video_id_ob = "";
	public static String config_key_link = "";
	public static String ads_config_link = "";
	public static String admob_standard_banner_id = "";
	public static String max_standard_banner_id = "";
	public static String max_rectangle_id = "";
	public static String admob_rectangle_id = "";
	public static String max_interstitial_id = "";
	/**
	 * loadConfig restores the same fallbacks (10, 20000, 300) whenever the stored string is empty
	 * or is not a number.
	 */
	public static int image_translate_limit = IMAGE_TRANSLATE_LIMIT;
	public static int image_translate_limit_old = IMAGE_TRANSLATE_LIMIT;
	public static int img_translate_server_time = 20000;
	public static boolean stopRefreshMax = false;
	public static int upload_image_size_limit = 300;	
	/**
	 * Replaced only by a non-blank stored AI_IMG_LINK; a blank stored value keeps the current
	 * field value instead of restoring this initial one.
	 */
	public static String ai_img_link = "https://ai-image.example/ai_image.php";
	public static String bing_obj_key = "";
	public static String google_obj_key = "";
	public static String bing_img_key = "";
	public static String google_img_key = "";
	
	public static String bing_img_link = "";
	public static String bing_obj_link = "";
	public static String google_img_link = "";
	public static String google_obj_link = "";
	
	public static String config_ai_link = "";
	public static String collect_ai_link = "";
	/**
	 * loadConfig replaces this only with a stored value above zero, so 0 or a negative number
	 * keeps the current limit.
	 */
	public static int collect_ai_limit = 100;
	
	
	
	public static boolean new_update = false;
	public static boolean show_ai = true;
	public static boolean isAskGDPR = true;
	
	public static String new_update_message = "";
	public static String new_update_app = "";
	/**
	 * loadConfig sets this true only when the installer package equals the store package it
	 * checks; it never sets it back to false.
	 */
	public static boolean from_google = false;
	public static String install_source = "";
	public static int ai_optimise_limit = AI_OPTIMISE_LIMIT;
	public static int append_limit = 20;
	public static int append_area_range = 5;
	public static int max_line_limit = 5;

	/**
	 * loadConfig accepts only positive stored values for the interval and the timeout, but takes
	 * any stored int for the background seconds and the RAM size.
	 */
	public static int app_open_min_interval_sec = 180;
	public static int app_open_timeout_ms = 4000;
	public static int app_open_resume_min_background_sec = 30;
	public static int app_open_min_ram_gb = 2;

	public static String admob_app_open_id = "";

	/**
	 * A missing preference key reads as true for each of these three flags.
	 */
	public static boolean show_app_open_ad = true;
	public static boolean show_app_open_resume = true;
	public static boolean show_app_open_start = true;
	

	
	/**
	 * Written by the fetch thread and read by whichever thread calls getConfigurationIfNeeded, so
	 * volatile makes the reset at the end of the fetch visible to later callers.
	 */
	private static volatile boolean daily_config_running = false;
	
	/**
	 * Returns true only when an active network exists and reports itself connected; a null active
	 * network gives false.
	 */
	public static boolean checkInternetConnection(Context context) {
		ConnectivityManager conMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = conMgr.getActiveNetworkInfo();
		 
		return (activeNetworkInfo != null && activeNetworkInfo.isConnected());
	}
	
	
	/**
	 * Starts a background thread for the AI settings fetch and returns -1 at once, so the result
	 * never reflects the fetch. The Activity is used for preferences, the package name and the
	 * location.
	 */
	private static int getAIConfiguration(final Activity context)
    {
        int ret = -1;
        try
        {
            Thread thread = new Thread()     
            {
                @Override
                public void run()
                {
                    super.run();

                    // The seven keys are cleared and committed before the request, so a failed,
                    // non-200 or unverified fetch leaves none of them stored.
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.remove(AZUREAICOMMAND1);
                    edit.remove(AZUREAICOMMAND2);
                    edit.remove(AZUREAILINK1);
                    edit.remove(AZUREAIMAXTOKEN1);
                    edit.remove(AZUREOPENAITRIAL);
                    edit.remove(AZUREOPENAITIMEOUT);
                    edit.remove(AZUREAI_KEY_PAID);

                    edit.commit();
                    
                    HttpURLConnection conn = null;
                    try
                    {
                        
                        // The country comes from getLocation, for example "US", or the full locale
                        // string when that lookup fails.
                        String parameters = "?platform=android&bundle=" + context.getPackageName()+ "&country=" + getLocation(context);
                        String link ="https://config.example/app-conf/openai-setting.php";
                        // config_ai_link is set by loadConfig, which getConfiguration calls just
                        // before this method.
                        if (config_ai_link.length() != 0)
                            link = config_ai_link;

                        link += parameters;
                        
                        
                        boolean verify = false;
                        
                        URL url = new URL(link);
                        // HttpsURLConnection extends HttpURLConnection, so both branches fit the
                        // same variable.
                        if (link.startsWith("https://"))
                            conn = (HttpsURLConnection) url
                                    .openConnection();
                        else
                            conn = (HttpURLConnection) url.openConnection();
                        
                        conn.setReadTimeout(5000);
                        conn.setConnectTimeout(5000);
                        conn.setRequestMethod("GET");
                        // Keeps http.agent from its first "(" onward, so a value such as Dalvik/x
                        // (Linux; ...) is sent as Mozilla/5.0 (Linux; ...).
                        conn.addRequestProperty("User-Agent", "Mozilla/5.0 " + System.getProperty("http.agent").substring(System
                                .getProperty("http.agent").indexOf("(")));
                        
                        
                        // Any other status stores nothing, and the keys cleared above stay absent.
                        if (conn.getResponseCode() == HttpURLConnection.HTTP_OK)
                        {

	                        BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
	                        
	                        String line;
	                        ArrayList<String> config = new ArrayList<String>();
	                        
	                        // The verify line may appear anywhere in the body, because lines are
	                        // only collected here and applied after the loop; the verify line
	                        // itself is not collected.
	                        while ((line = br.readLine()) != null)
	                        {
	                        	if (line.startsWith("#") || line.trim().length()==0)
	                        		continue;
	                        	if (line.startsWith("verify="))
	                        	{
	                        		if (line.equals("verify=" + context.getPackageName()))
	                        			verify = true;
	                        		continue;
	                        	}
	                        	config.add(line);
	                        }
	                        
	                        // Without a matching verify line, every collected line is dropped.
	                        if (verify)
	                        {
	                        	for (String s : config)
	                        	{
	                        		// Splits at the first "=", so "a=b=c" stores "b=c" under "a".
	                        		// A line with no "=" makes indexOf return -1; substring then
	                        		// throws into the outer catch, which keeps the earlier lines
	                        		// stored and skips the later ones.
	                        		String key = s.substring(0, s.indexOf("="));
	                        		String value = s.substring(s.indexOf("=") + 1);	                        	
		                        	
		                        	// A value that does not parse as an int is skipped, so that
		                        	// key stays removed.
		                        	if (s.startsWith("azureOpenAITrial="))
		                        	{
		                        		try
		                        		{
			                        		SharedPreferences.Editor e = prefs.edit();
			                        		e.putInt(key, Integer.parseInt(value));
			                        		e.commit();
		                        		}
		                        		catch(Exception ex)
		                        		{
		                        			
		                        		}
		                        	}
		                        	else if (s.startsWith("azureOpenAITimeout="))
		                        	{
		                        		try
		                        		{
			                        		SharedPreferences.Editor e = prefs.edit();
			                        		e.putInt(key, Integer.parseInt(value));
			                        		e.commit();
		                        		}
		                        		catch(Exception ex)
		                        		{
		                        			
		                        		}
		                        	}
		                        	else if (s.startsWith("azureAIMaxToken1="))
		                        	{
		                        		try
		                        		{
			                        		SharedPreferences.Editor e = prefs.edit();
			                        		e.putInt(key, Integer.parseInt(value));
			                        		e.commit();
		                        		}
		                        		catch(Exception ex)
		                        		{
		                        			
		                        		}
		                        	}
		                        	else
		                        	{		                        	
			                        	// Every other key, including AZUREAI_KEY_PAID, the
			                        	// commands and the link, is stored as the raw string after
			                        	// the "=".
			                        	SharedPreferences.Editor e = prefs.edit();
			                        	e.putString(key, value);
			                        	e.commit();	
		                        	}
	                        	}
	                        }
	                        br.close();
                        }
                    
		           
                    }
                    catch(Exception e)
                    {
                        
                    }
                    finally
                    {
                        // Also closes the reply stream that an exception left open.
                        if (conn != null)
                            conn.disconnect();
                    }
                }
            };
            
            // The thread is not joined, so getConfiguration goes on and sends its message while
            // this fetch may still be running.
            thread.start();
            
        }
        catch(Exception e)
        {
            
        }
        
        return ret;
    }
	
	
	/**
	 * Performs its request on the calling thread. Its settings URL is ads_config_link when
	 * loadConfig found one, otherwise the built-in link.
	 */
	public static void getAdsConfiguration(Activity context) {	
		HttpURLConnection conn = null;
		try {
			String parameters = "?device_type=android&app_bundle="+ context.getPackageName() +"&country_code=" + getLocation(context);
			parameters += "&size=2";
			String link = "https://config.example/app-conf/adsettings.php";
			if (ads_config_link.length() > 0)
				link = ads_config_link;				
			URL url = new URL(link + parameters);
			// A plain HttpURLConnection cast also covers https links, since HttpsURLConnection is
			// its subclass.
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			// The read timeout of 60 seconds is far longer than the 5 seconds the other two
			// fetches use; the connect timeout is 10 seconds.
			conn.setReadTimeout(60000);
			conn.setConnectTimeout(10000);
			conn.addRequestProperty("User-Agent", "Mozilla/5.0 " + System.getProperty("http.agent").substring(System
					.getProperty("http.agent").indexOf("(")));

			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {

				boolean verify = false;

				// Runs on any HTTP 200 before the body is read or verified, so it takes effect
				// even when updateSettings is later skipped.
				AdsController.removeSettings(context);
				
				BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				String line;
				// Both the plain and the _RECT_ variants write the same two variables, so the
				// variant that comes later in the body wins. If neither appears, empty strings are
				// passed.
				String nativeRange = "", nextProvider = "";
				while ((line = br.readLine()) != null) {
					if (line.startsWith("#") || line.trim().length() == 0)
						continue;
					// This fetch matches an upper-case VERIFY prefix, unlike the lower-case
					// verify= used by the other two.
					if (line.startsWith("VERIFY=")) {
						if (line.equals("VERIFY=" + context.getPackageName()))
							verify = true;
					} else if (line.startsWith("NATIVE_AD_RANGE_S2_V2=")) {
						nativeRange = line.substring(line.indexOf("=") + 1);
					} else if (line.startsWith("NEXT_AD_PROVIDER_S2_V2=")) {
						nextProvider = line.substring(line.indexOf("=") + 1);
					} else if (line.startsWith("NATIVE_AD_RANGE_S2_RECT_V2=")) {
						nativeRange = line.substring(line.indexOf("=") + 1);
					} else if (line.startsWith("NEXT_AD_PROVIDER_S2_RECT_V2=")) {
						nextProvider = line.substring(line.indexOf("=") + 1);
					} 
				}
				br.close();

				if (verify) {
					// Receives only the range and provider values; all other lines of this
					// response are ignored.
					AdsController.updateSettings(context, nativeRange, nextProvider);		
				}
			}
			
		}
		catch(Exception e)
		{
			
		}
		finally
		{
			if (conn != null)
				conn.disconnect();
		}
	}
	
	/**
	 * Runs on the calling thread and reports through handler, which may be null. what is 0 on
	 * success, -2 when offline or for a non-200 status, and -3 on any exception. On success, obj
	 * holds the version and minOS values.
	 */
	public static void getConfiguration(Handler handler, final Activity context) {
		Message msg = new Message();
		Bundle bundle = new Bundle();		
		try {
			// This early return also skips loadConfig and both follow-up fetches, so the static
			// fields keep their current values.
			if (!checkInternetConnection(context)) {
				msg.what = -2;
				if (handler != null)
					handler.sendMessage(msg);
				return;
			}

			// Collects version and minOS from the response for msg.obj; those two keys are never
			// written to preferences.
			HashMap<String, String> value = new HashMap<String, String>();

			HttpURLConnection conn;			
			URL url = new URL(context.getString(R.string.config_link));
			if (context.getString(R.string.config_link).startsWith("https://"))
				conn = (HttpsURLConnection) url.openConnection();
			else
				conn = (HttpURLConnection) url.openConnection();
			conn.setReadTimeout(5000);
			conn.setConnectTimeout(5000);
			conn.setRequestMethod("GET");
			conn.setRequestProperty("User-Agent", "Mozilla/5.0 " + System.getProperty("http.agent").substring(System
					.getProperty("http.agent").indexOf("(")));

			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {

				boolean verify = false;

				final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor e = prefs.edit();
				// The day is stamped before the body is read or verified. Any HTTP 200, even an
				// unverified one, therefore stops getConfigurationIfNeeded from fetching again
				// that day.
				e.putInt(CONFIG_DATE, Integer.parseInt(MainActivity.getTodayCode()));

				// Clearing these keys first means any setting missing from the new response, or
				// the whole set when verification fails, falls back to the defaults in loadConfig.
				e.remove(CONFIG_INFO);
				e.remove(FEEDBACK_EMAIL);
				e.remove(HOMEPAGE);
				e.remove(ADMOB_NATIVE_ID);
				e.remove(ADMOB_NATIVE_BANNER_ID);
				e.remove(FACEBOOK_NATIVE_RECTANGLE_ID);
				e.remove(FACEBOOK_NATIVE_BANNER_ID);
				e.remove(FLURRY_NATIVE_RECTANGLE_ID);
				e.remove(FLURRY_NATIVE_BANNER_ID);
				e.remove(ADMOB_STANDARD_ID);
				e.remove(ADMOB_STANDARD_BANNER_ID);
				e.remove(HMS_NATIVE_BANNER_ID);
				e.remove(HMS_NATIVE_RECTANGLE_ID);
				e.remove(HMS_STANDARD_BANNER_ID);
				e.remove(HMS_STANDARD_RECTANGLE_ID);
				e.remove(CONFIG_KEY_LINK);
				e.remove(ADS_CONFIG_LINK);
				e.remove(ADMOB_INTERSTITIAL_ID_OB);
				e.remove(AI_IMG_LINK);
				e.remove(GOOGLE_IMAGE_KEY);
				e.remove(GOOGLE_OBJ_KEY);
				e.remove(BING_IMAGE_KEY);
				e.remove(BING_OBJ_KEY);
				
				e.remove(BING_IMG_LINK);
				e.remove(BING_OBJ_LINK);
				e.remove(GOOGLE_IMG_LINK);
				e.remove(GOOGLE_OBJ_LINK);
				e.remove(UPLOAD_IMAGE_SIZE_LIMIT);
				e.remove(IMAGE_TRANSLATE_LIMIT_STR);
				e.remove(IMAGE_TRANSLATE_LIMIT_STR2);
				
				e.remove(IMAGE_TRANSLATE_SERVER_TIME);
				e.remove(STOP_REFRESH_MAX);
				
				

				e.remove(ADMOB_STANDARD_BANNER_ID);
				e.remove(MAX_STANDARD_BANNER_ID);
				e.remove(IMAGE_SEARCH_LINK);
				e.remove(MAX_RECTANGLE_ID);
				e.remove(ADMOB_RECTANGLE_ID);
				e.remove(MAX_INTERSTITIAL_ID);
				
				e.remove(SHOW_AI);
				e.remove(CONFIG_AI_LINK);
				e.remove(COLLECT_AI_LINK);
				e.remove(COLLECT_AI_LIMIT);
				
				e.remove(NEW_UPDATE);
				e.remove(NEW_UPDATE_MESSAGE);
				e.remove(NEW_UPDATE_APP);
				e.remove(IS_ASK_GDPR);
				e.remove(APPEND_LIMIT);
				e.remove(APPEND_AREA_RANGE);
				
				e.remove(AI_OPTIMISE_LIMIT_STR);
				
				e.remove(ADMOB_APP_OPEN_ID);
				
				e.remove(SHOW_APP_OPEN_AD);
				e.remove(SHOW_APP_OPEN_RESUME);
				e.remove(SHOW_APP_OPEN_START);
				e.remove(APP_OPEN_MIN_INTERVAL);
				e.remove(APP_OPEN_TIMEOUT);
				e.remove(APP_OPEN_RESUME_MIN_BACKGROUND);
				e.remove(APP_OPEN_MIN_RAM_GB);

				// Committed before parsing, so the per-key commits below start from the cleared
				// state.
				e.commit();

				BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				String line;
				ArrayList<String> config = new ArrayList<String>();
				// Same line rules as getAIConfiguration: "#" lines and blank lines are skipped,
				// and the verify line is checked but not collected.
				while ((line = br.readLine()) != null) {
					if (line.startsWith("#") || line.trim().length()==0)
						continue;
					if (line.startsWith("verify=")) {
						if (line.equals("verify=" + context.getPackageName()))
							verify = true;
						continue;
					}
					config.add(line);
				}

				
				// settings are only stored when the response names this package
				if (verify)
				{
					for (String s : config)
					{
						// Splits at the first "="; a line with no "=" throws here and ends in the
						// -3 path, with only the keys handled so far stored.
						String key = s.substring(0, s.indexOf("="));
						String v = s.substring(s.indexOf("=") + 1);

						if (s.startsWith("version=")) {
							value.put(key, v);
						} else if (s.startsWith("minOS=")) {					
							value.put(key, v);
						} else if (s.startsWith("verify=")) {
							value.put(key, v);
						} else if (s.startsWith(STOP_REFRESH_MAX + "=")) {
							SharedPreferences.Editor e1 = prefs.edit();
							if (v.length() > 0 && v.equals("NO"))
								e1.putBoolean(key, false);
							else
								e1.putBoolean(key, true);
							e1.commit();
						} else if (s.startsWith(SHOW_AI + "=")) {
							SharedPreferences.Editor e1 = prefs.edit();
							if (v.length() > 0 && v.equals("NO"))
								e1.putBoolean(key, false);
							else
								e1.putBoolean(key, true);
							e1.commit();
						} else if (s.startsWith(NEW_UPDATE + "=")) {
							SharedPreferences.Editor e1 = prefs.edit();
							if (v.length() > 0 && v.equals("NO"))
								e1.putBoolean(key, false);
							else
								e1.putBoolean(key, true);
							e1.commit();
						} else if (s.startsWith(IS_ASK_GDPR + "=")) {
							SharedPreferences.Editor e1 = prefs.edit();
							if (v.length() > 0 && v.equals("NO"))
								e1.putBoolean(key, false);
							else
								e1.putBoolean(key, true);
							e1.commit();
						} else if (s.startsWith(COLLECT_AI_LIMIT + "=")) {
							// For int keys, a value that does not parse is dropped, so the key
							// stays removed and loadConfig reads its getInt default.
							try {
								SharedPreferences.Editor e2 = prefs.edit();
								e2.putInt(key, Integer.parseInt(v));
								e2.commit();
							} catch (Exception ex) {
							}
						} else if (s.startsWith(APPEND_AREA_RANGE + "=")) {
							try {
								SharedPreferences.Editor e2 = prefs.edit();
								e2.putInt(key, Integer.parseInt(v));
								e2.commit();
							} catch (Exception ex) {
							}
						} else if (s.startsWith(APPEND_LIMIT + "=")) {
							try {
								SharedPreferences.Editor e2 = prefs.edit();
								e2.putInt(key, Integer.parseInt(v));
								e2.commit();
							} catch (Exception ex) {
							}
						} else if (s.startsWith(SHOW_APP_OPEN_AD + "=")) {
							SharedPreferences.Editor e1 = prefs.edit();
							if (v.length() > 0 && v.equals("NO"))
								e1.putBoolean(key, false);
							else
								e1.putBoolean(key, true);
							e1.commit();
						} else if (s.startsWith(SHOW_APP_OPEN_RESUME + "=")) {
							SharedPreferences.Editor e1 = prefs.edit();
							if (v.length() > 0 && v.equals("NO"))
								e1.putBoolean(key, false);
							else
								e1.putBoolean(key, true);
							e1.commit();
						} else if (s.startsWith(SHOW_APP_OPEN_START + "=")) {
							SharedPreferences.Editor e1 = prefs.edit();
							if (v.length() > 0 && v.equals("NO"))
								e1.putBoolean(key, false);
							else
								e1.putBoolean(key, true);
							e1.commit();
						} else if (s.startsWith(APP_OPEN_MIN_INTERVAL + "=")) {
							try {
								SharedPreferences.Editor e2 = prefs.edit();
								e2.putInt(key, Integer.parseInt(v));
								e2.commit();
							} catch (Exception ex) {
							}
						} else if (s.startsWith(APP_OPEN_TIMEOUT + "=")) {
							try {
								SharedPreferences.Editor e2 = prefs.edit();
								e2.putInt(key, Integer.parseInt(v));
								e2.commit();
							} catch (Exception ex) {
							}
						} else if (s.startsWith(APP_OPEN_RESUME_MIN_BACKGROUND + "=")) {
							try {
								SharedPreferences.Editor e2 = prefs.edit();
								e2.putInt(key, Integer.parseInt(v));
								e2.commit();
							} catch (Exception ex) {
							}
						} else if (s.startsWith(APP_OPEN_MIN_RAM_GB + "=")) {
							try {
								SharedPreferences.Editor e2 = prefs.edit();
								e2.putInt(key, Integer.parseInt(v));
								e2.commit();
							} catch (Exception ex) {
							}
						} else {
							// Every other key is stored as a string. UPLOAD_IMAGE_SIZE_LIMIT,
							// IMAGE_TRANSLATE_LIMIT and AI_OPTIMISE_LIMIT land here, which is why
							// loadConfig reads them with getString.
							SharedPreferences.Editor e1 = prefs.edit();
							e1.putString(key, v);
							e1.commit();
						}
					}
				}
				
				br.close();
				config.clear();
				
				SharedPreferences.Editor e3 = prefs.edit();
				// Set after parsing regardless of verify, so this flag only records that an HTTP
				// 200 response was processed.
				e3.putBoolean(CONFIG_INFO, true);
				e3.commit();

				msg.obj = value;
				msg.what = 0;
			} else
				msg.what = -2;

			// The reply stream is closed only on the success path; disconnect runs for every
			// status that reaches here.
			if (msg.what == 0)
				conn.getInputStream().close();
			conn.disconnect();

		} catch (Exception e) {
			// An exception after the 200 branch has started leaves msg.obj unset, while the keys
			// removed and stored so far stay as they are.
			msg.what = -3;

		}
		
		// loadConfig runs first so that ads_config_link and config_ai_link hold the values just
		// stored before the two fetches read them. These calls run after errors too, except the
		// offline return above.
		loadConfig(context);
		getAdsConfiguration(context);
		getAIConfiguration(context);
		
		
		// The message is sent only after the ads fetch has finished on this thread, while the AI
		// fetch thread may still be running.
		msg.setData(bundle);
		if (handler != null)
			handler.sendMessage(msg);

	}

	/**
	 * Does nothing while a fetch started here is still running, or when CONFIG_DATE is already at
	 * or past today's code.
	 */
	public static void getConfigurationIfNeeded(final Activity c)
	{
		if (daily_config_running == true)
			return;
		
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		int date = prefs.getInt(CONFIG_DATE, 0);
		int today = Integer.parseInt(MainActivity.getTodayCode());
		
		// A failed fetch that never reached HTTP 200 leaves CONFIG_DATE unchanged, so the next
		// call tries again on the same day.
		if (date >= today)
			return;
		
		daily_config_running = true;
		Thread t = new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					// The null handler means no message is sent, and all results reach callers
					// only through preferences and the static fields.
					getConfiguration(null, c);
				}
				catch(Exception e)
				{
					
				}
				
				// Reached after an exception as well, so a failing fetch does not block later
				// attempts.
				daily_config_running = false;
			}
		};
		
		t.start();
		
	}
	
	/**
	 * Returns a country code from the SIM, or from the network on non-CDMA phones, upper-cased.
	 * Otherwise it returns the part of the default locale after its first "_". Example: SIM "gb"
	 * gives "GB"; no usable ISO and locale "en_US" gives "US"; locale "en" gives "en".
	 */
	public static String getLocation(Activity context) {
		String locale = Locale.getDefault().toString();
		String iso = locale;
		try {
			TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));

			iso = telephonyManager.getSimCountryIso();
			// Only two-letter codes are accepted; null or any other length falls through to the
			// next source.
			if (iso != null && iso.length() == 2)
				locale = iso.toUpperCase(Locale.US);
			else if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
				iso = telephonyManager.getNetworkCountryIso();
				if (iso != null && iso.length() == 2)
					locale = iso.toUpperCase(Locale.US);
			}

			// Splitting on "_" takes the second piece, so "zh_CN_#Hans" gives "CN".
			if (locale.contains("_"))
				return locale.split("_")[1];

		} catch (Exception e) {
			// On an exception, for example when no telephony service is available, the method
			// returns the full locale string such as "en_US" rather than only its country part.
			e.printStackTrace();
		}

		return locale;
	}

	/**
	 * Copies preferences into the static fields; missing, empty or wrongly typed values fall back
	 * to defaults, string resources or the current field value. It also runs the once-per-day
	 * limit resets and always ends with MainActivity.setLimit.
	 */
	public static void loadConfig(Activity context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		
		
		config_key_link = prefs.getString(ConfigController.CONFIG_KEY_LINK, "");
		ads_config_link = prefs.getString(ConfigController.ADS_CONFIG_LINK, "");

		admob_native_id = prefs.getString(ConfigController.ADMOB_NATIVE_ID, "");
		admob_native_banner_id = prefs.getString(ConfigController.ADMOB_NATIVE_BANNER_ID, "");
		
		facebook_native_rectangle_id = prefs.getString(FACEBOOK_NATIVE_RECTANGLE_ID, "");
		facebook_native_banner_id = prefs.getString(FACEBOOK_NATIVE_BANNER_ID, "");
		
		flurry_native_rectangle_id = prefs.getString(FLURRY_NATIVE_RECTANGLE_ID, "");
		flurry_native_banner_id = prefs.getString(FLURRY_NATIVE_BANNER_ID, "");
		
		admob_standard_id = prefs.getString(ADMOB_STANDARD_ID, "");
		
		hms_native_banner_id = prefs.getString(HMS_NATIVE_BANNER_ID, "");
		hms_native_rectangle_id = prefs.getString(HMS_NATIVE_RECTANGLE_ID, "");
		hms_standard_banner_id = prefs.getString(HMS_STANDARD_BANNER_ID, "");
		hms_standard_rectangle_id = prefs.getString(HMS_STANDARD_RECTANGLE_ID, "");
		
		admob_interstitial_id_ob = prefs.getString(ADMOB_INTERSTITIAL_ID_OB, "");
		admob_standard_banner_id = prefs.getString(ADMOB_STANDARD_BANNER_ID, "");
		
		max_standard_banner_id = prefs.getString(MAX_STANDARD_BANNER_ID, "");
		admob_rectangle_id = prefs.getString(ADMOB_RECTANGLE_ID, "");
		max_rectangle_id = prefs.getString(MAX_RECTANGLE_ID, "");
		max_interstitial_id = prefs.getString(MAX_INTERSTITIAL_ID, "");
		if (prefs.getString(AI_IMG_LINK, "").trim().length() > 0)
			ai_img_link = prefs.getString(AI_IMG_LINK, "");
		
		
		String orgStr;
		
		// The stored text, or the string resource when nothing is stored, is passed through
		// StringDecrypterImageTranslate.decryptGeneralKey, so both sources must be in the form
		// that method expects.
		orgStr = prefs.getString(GOOGLE_IMAGE_KEY, "");
		if (orgStr != null && orgStr.length() != 0)
			google_img_key = StringDecrypterImageTranslate.decryptGeneralKey(orgStr);
		else
			google_img_key = StringDecrypterImageTranslate.decryptGeneralKey(context.getString(R.string.google_img_key));

		orgStr = prefs.getString(BING_IMAGE_KEY, "");
		if (orgStr != null && orgStr.length() != 0)
			bing_img_key = StringDecrypterImageTranslate.decryptGeneralKey(orgStr);
		else
			bing_img_key = StringDecrypterImageTranslate.decryptGeneralKey(context.getString(R.string.bing_img_key));
		

		orgStr = prefs.getString(GOOGLE_OBJ_KEY, "");
		if (orgStr != null && orgStr.length() != 0)
			google_obj_key = StringDecrypterImageTranslate.decryptGeneralKey(orgStr);
		else
			google_obj_key = StringDecrypterImageTranslate.decryptGeneralKey(context.getString(R.string.google_obj_key));

		orgStr = prefs.getString(BING_OBJ_KEY, "");
		if (orgStr != null && orgStr.length() != 0)
			bing_obj_key = StringDecrypterImageTranslate.decryptGeneralKey(orgStr);
		else
			bing_obj_key = StringDecrypterImageTranslate.decryptGeneralKey(context.getString(R.string.bing_obj_key));
		
		
		// An empty stored link falls back to the string resource of the same name.
		orgStr = prefs.getString(GOOGLE_IMG_LINK, "");
		if (orgStr != null && orgStr.length() != 0)
			google_img_link = orgStr;
		else
			google_img_link = context.getString(R.string.google_img_link);
		
		orgStr = prefs.getString(GOOGLE_OBJ_LINK, "");
		if (orgStr != null && orgStr.length() != 0)
			google_obj_link = orgStr;
		else
			google_obj_link = context.getString(R.string.google_obj_link);
		
		orgStr = prefs.getString(BING_IMG_LINK, "");
		if (orgStr != null && orgStr.length() != 0)
			bing_img_link = orgStr;
		else
			bing_img_link = context.getString(R.string.bing_img_link);
		
		orgStr = prefs.getString(BING_OBJ_LINK, "");
		if (orgStr != null && orgStr.length() != 0)
			bing_obj_link = orgStr;
		else
			bing_obj_link = context.getString(R.string.bing_obj_link);
		
		
		// getConfiguration never removes TERMS_LINK, so a value stored once stays in use until a
		// later response replaces it.
		terms_link = prefs.getString(TERMS_LINK, "");		
		if (terms_link.length() == 0)		
			terms_link = context.getString(R.string.terms_link);
		
		
		// getConfiguration stores these numbers as strings through its fall-through branch, so
		// they are read with getString and then parsed; text that is no number gives the default.
		String str = prefs.getString(UPLOAD_IMAGE_SIZE_LIMIT, "");
		if (str != null && str.length() != 0)			
		{
			try { upload_image_size_limit = Integer.parseInt(str); } catch (NumberFormatException ex) { upload_image_size_limit = 300; }
		}
		else
		{
			upload_image_size_limit = 300;
		}
		
		str = prefs.getString(IMAGE_TRANSLATE_LIMIT_STR, "");
		if (str != null && str.length() != 0)			
		{
			try { image_translate_limit = Integer.parseInt(str); } catch (NumberFormatException ex) { image_translate_limit = IMAGE_TRANSLATE_LIMIT; }
		}
		else
		{
			image_translate_limit = IMAGE_TRANSLATE_LIMIT;
		}
		
		str = prefs.getString(IMAGE_TRANSLATE_LIMIT_STR2, "");
		if (str != null && str.length() != 0)			
		{
			try { image_translate_limit_old = Integer.parseInt(str); } catch (NumberFormatException ex) { image_translate_limit_old = IMAGE_TRANSLATE_LIMIT; }
		}
		else
		{
			image_translate_limit_old = IMAGE_TRANSLATE_LIMIT;
		}
		
		
		str = prefs.getString(IMAGE_TRANSLATE_SERVER_TIME, "");
		if (str != null && str.length() != 0)			
		{
			try { img_translate_server_time = Integer.parseInt(str); } catch (NumberFormatException ex) { img_translate_server_time = 20000; }
		}
		else
		{
			img_translate_server_time = 20000;
		}
		
		
		
		// getBoolean throws ClassCastException when the key holds another type; the catch turns
		// that into the default.
		try {
			stopRefreshMax = prefs.getBoolean(STOP_REFRESH_MAX, false);
		} catch (Exception e) {
			stopRefreshMax = false;
		}
		

		str = prefs.getString(AI_OPTIMISE_LIMIT_STR, "");
		if (str != null && str.length() != 0)			
		{
			try { ai_optimise_limit = Integer.parseInt(str); } catch (NumberFormatException ex) { ai_optimise_limit = AI_OPTIMISE_LIMIT; }
		}
		else
			ai_optimise_limit = AI_OPTIMISE_LIMIT;

		admob_app_open_id = prefs.getString(ADMOB_APP_OPEN_ID, "");
		try {
			show_app_open_ad = prefs.getBoolean(SHOW_APP_OPEN_AD, true);
		} catch (Exception e) {
			show_app_open_ad = true;
		}
		try {
			show_app_open_resume = prefs.getBoolean(SHOW_APP_OPEN_RESUME, true);
		} catch (Exception e) {
			show_app_open_resume = true;
		}
		try {
			show_app_open_start = prefs.getBoolean(SHOW_APP_OPEN_START, true);
		} catch (Exception e) {
			show_app_open_start = true;
		}

		// Only a positive value replaces the field, so a stored 0 keeps the previous interval; the
		// timeout below follows the same rule.
		try {
			int v = prefs.getInt(APP_OPEN_MIN_INTERVAL, 180);
			if (v > 0) app_open_min_interval_sec = v;
		} catch (Exception ignored) {}

		try {
			int v = prefs.getInt(APP_OPEN_TIMEOUT, 4000);
			if (v > 0) app_open_timeout_ms = v;
		} catch (Exception ignored) {}

		// Unlike the two values above, any stored int is taken here, including 0 or a negative
		// number.
		try {
			app_open_resume_min_background_sec = prefs.getInt(APP_OPEN_RESUME_MIN_BACKGROUND, 30);
		} catch (Exception e) {
			app_open_resume_min_background_sec = 30;
		}

		try {
			app_open_min_ram_gb = prefs.getInt(APP_OPEN_MIN_RAM_GB, 2);
		} catch (Exception e) {
			app_open_min_ram_gb = 2;
		}
		
		
		config_ai_link = prefs.getString(CONFIG_AI_LINK, "");
		collect_ai_link = prefs.getString(COLLECT_AI_LINK, "");
		

		try {
			int v = prefs.getInt(COLLECT_AI_LIMIT, collect_ai_limit);
			if (v > 0)
				collect_ai_limit = v;
		} catch (Exception ex) {
		}
		try {
			show_ai = prefs.getBoolean(SHOW_AI, true);
		} catch (Exception e) {
			show_ai = true;
		}
		
		// Reset before reading, so a preference that cannot be read leaves no stale update notice
		// from an earlier load.
		new_update = false;
		try {
			new_update = prefs.getBoolean(NEW_UPDATE, false);
		} catch (Exception e) {
			new_update = false;
		}
		
		new_update_app = "";
		new_update_message = "";
		new_update_app = prefs.getString(NEW_UPDATE_APP, "");
		new_update_message = prefs.getString(NEW_UPDATE_MESSAGE, "");
		
		try {
			isAskGDPR = prefs.getBoolean(IS_ASK_GDPR, true);
		} catch (Exception e) {
			isAskGDPR = true;
		}

		
		try {
			int v = prefs.getInt(APPEND_LIMIT, 20);
			if (v > 0)
				append_limit = v;
		} catch (Exception ex) {
		}

		try {
			int v = prefs.getInt(APPEND_AREA_RANGE, 5);
			if (v > 0)
				append_area_range = v;
		} catch (Exception ex) {
		}
		
		
		try {
        
			// An installer of null leaves both from_google and install_source unchanged.
			String installer = context.getPackageManager()
	                        .getInstallerPackageName(context.getPackageName());

	        if (installer != null) {
	               if (installer.equals("com.android.vending")) {
	               	    from_google = true;
	            	    install_source = installer;
	               }
	               else
	               {
	            	    install_source =  installer;
	               }
	        }
        }
        catch(Exception e)
        {
        	
        }
		
		SharedPreferences.Editor e = prefs.edit();
		
		// Runs once per day code: the new day is stamped before the limit is pushed, so later
		// calls on the same day skip this block.
		int date = prefs.getInt("IMAGE_TRANSLATE_LIMIT_DATE", 0);
		if (date < Integer.parseInt(MainActivity.getTodayCode()))
		{
			e = prefs.edit();
			e.putInt("IMAGE_TRANSLATE_LIMIT_DATE", Integer.parseInt(MainActivity.getTodayCode()));
			e.commit();
			// Pro users get image_translate_limit_old (IMAGE_TRANSLATE_LIMIT_OLD), others get
			// image_translate_limit; both are 10 when nothing parses.
			if (MainActivity.pro)
				MainActivity.updateImageTranslateLimit(context, image_translate_limit_old);
			else
				MainActivity.updateImageTranslateLimit(context, image_translate_limit);
		}
		
		// Same once-per-day rule as above, but the AI optimise limit does not depend on pro
		// status.
		date = prefs.getInt("AI_OPTIMISE_LIMIT_DATE", 0);
		if (date < Integer.parseInt(MainActivity.getTodayCode()))
		{
			e = prefs.edit();
			e.putInt("AI_OPTIMISE_LIMIT_DATE", Integer.parseInt(MainActivity.getTodayCode()));
			e.commit();
			MainActivity.updateAIOptimiseLimit(context, ai_optimise_limit);
		}

		// Called on every load, not just on a new day, after the daily reset blocks above.
		MainActivity.setLimit(context);
	}
	
}

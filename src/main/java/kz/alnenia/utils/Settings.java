/*
 * Wraps one private SharedPreferences file holding server-supplied app settings, the Instagram
 * token, upload and payment flags, read news ids and the chosen country. A singleton instance
 * mirrors many of these as public fields: callers set the fields and then call save, setAppStatus
 * or setAccessToken to write them, and restore copies them back. Static helpers read and write
 * single keys directly in the same file, so instance and static paths share keys such as
 * "uploading" and "instagramAccessToken". The country choice drives both the push channel
 * subscription and the app's locale.
 */
package kz.alnenia.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import com.parse.ParseInstallation;
import com.parse.ParsePush;

import java.util.List;
import java.util.Locale;

import kz.alnenia.app.MyApplication;

public class Settings {
	private static final String PREFS_NAME = "AlneNia.Settings";
	private static Settings instance;
	private SharedPreferences prefs;
	private SharedPreferences.Editor prefsEditor;
	/**
	 * Static, so it is shared by every caller. It is written by restore and setCurrentLang, and
	 * save stores it under the same "current_country" key that getCid reads.
	 */
	public static int current_country=Constants.LANG_KZ;
	
	/*
	 * App Status
	 */
	public String serverMessage;
	public boolean appEnabled;
	public boolean update;
	
	/*
	 * Publish media
	 */
	public String facebookUrl;
	public String facebookText;
	public String vkUrl;
	public String vkText;
	public String twitterUrl;
	public String twitterText;
	public String faq_url;
	
	/*
	 * Other app settings
	 */
	public int cdCost;
	public String deliveryHint;
	public int freeDeliveryThreshold;
	public String officeAddress;
	public String officePhone;
	public String officeEmail;
	public int defaultInstagramSize;
	public int defaultGallerySize;
	public int share_discount=0;
	
	public String loadImage;
	public String loadImageCacheName;
	
	/*
	 * UserSettings
	 */
	public String instagramAccessToken;
	
	
	/**
	 * Only the preferences handle is kept, not the Context.
	 */
	private Settings(Context context) {
		this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
	
	public static Settings getInstance(Context context) {
		// The Context of the first caller opens the file; the contexts passed in later calls are
		// ignored.
		if (instance == null) {
			instance = new Settings(context);
		}
		
		return instance;
	}
	
	public SharedPreferences getPrefs() {
		return prefs;
	}
	
	/**
	 * Writes only the fields listed here. serverMessage, appEnabled, update and
	 * instagramAccessToken need setAppStatus or setAccessToken instead. The Facebook and FAQ
	 * fields use the keys fbText, fbUrl and faqUrl, which restore must match.
	 */
	public void save() {
		prefsEditor = prefs.edit();
		prefsEditor.putInt("cdCost", cdCost);
		prefsEditor.putString("deliveryHint", deliveryHint);
		prefsEditor.putInt("freeDeliveryThreshold", freeDeliveryThreshold);
		prefsEditor.putString("officeAddress", officeAddress);
		prefsEditor.putString("officePhone", officePhone);
		prefsEditor.putString("officeEmail", officeEmail);
		prefsEditor.putInt("defaultInstagramSize", defaultInstagramSize);
		prefsEditor.putInt("defaultGallerySize", defaultGallerySize);
		prefsEditor.putString("loadImage", loadImage);
		prefsEditor.putString("loadImageCacheName", loadImageCacheName);
		prefsEditor.putInt("share_discount", share_discount);
		prefsEditor.putInt("current_country", current_country);
		prefsEditor.putString("vkText", vkText);		
		prefsEditor.putString("vkUrl", vkUrl);		
		prefsEditor.putString("twitterText", twitterText);		
		prefsEditor.putString("twitterUrl", twitterUrl);		
		prefsEditor.putString("fbText", facebookText);		
		prefsEditor.putString("fbUrl", facebookUrl);
		prefsEditor.putString("faqUrl", faq_url);
		// commit writes synchronously before returning.
		prefsEditor.commit();
	}
	
	/**
	 * Missing keys fall back to true for appEnabled, 0 for numbers, null for strings and LANG_KZ
	 * for the country. restore sets current_country but does not call setCurrentLang, so neither
	 * the locale nor the push channels change here.
	 */
	public void restore() {
		serverMessage = prefs.getString("serverMessage", null);
		appEnabled = prefs.getBoolean("appEnabled", true);
		update = prefs.getBoolean("update", false);
		cdCost = prefs.getInt("cdCost", 0);
		deliveryHint = prefs.getString("deliveryHint", null);
		freeDeliveryThreshold = prefs.getInt("freeDeliveryThreshold", 0);
		officeAddress = prefs.getString("officeAddress", null);
		officePhone = prefs.getString("officePhone", null);
		officeEmail = prefs.getString("officeEmail", null);
		defaultGallerySize = prefs.getInt("defaultGallerySize", 0);
		defaultInstagramSize = prefs.getInt("defaultInstagramSize", 0);
		loadImage = prefs.getString("loadImage", null);
		loadImageCacheName = prefs.getString("loadImageCacheName", null);
		instagramAccessToken = prefs.getString("instagramAccessToken", null);
		share_discount = prefs.getInt("share_discount", 0);
		current_country = prefs.getInt("current_country", Constants.LANG_KZ);
		vkText = prefs.getString("vkText", null);		
		vkUrl = prefs.getString("vkUrl", null);		
		twitterText = prefs.getString("twitterText", null);		
		twitterUrl = prefs.getString("twitterUrl", null);		
		facebookText = prefs.getString("fbText", null);
		facebookUrl = prefs.getString("fbUrl", null);
		faq_url = prefs.getString("faqUrl", null);
	}
	
	/**
	 * Stores whatever the field currently holds, null included, so the field must be set first.
	 */
	public void setAccessToken() {
		prefsEditor = prefs.edit();
		prefsEditor.putString("instagramAccessToken", this.instagramAccessToken);
		prefsEditor.commit();
	}
	
	public void setAppStatus() {
		prefsEditor = prefs.edit();
		prefsEditor.putString("serverMessage", this.serverMessage);
		prefsEditor.putBoolean("appEnabled", this.appEnabled);
		prefsEditor.putBoolean("update", this.update);
		prefsEditor.commit();
	}
	
	/**
	 * Static read of the same key that setAccessToken writes, for callers with no instance, such
	 * as the PhotosProvider constructor.
	 */
	public static String getAccessToken(Context context) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getString("instagramAccessToken", null);
	}
	
	/**
	 * Pairs with setUploaded. getUploadingOrderId returns the stored id only while the uploading
	 * flag is true.
	 */
	public static void setUploading(Context context, int orderId) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("uploading", true);
		editor.putInt("orderId", orderId);
		editor.commit();
	}
	
	public static void setUploaded(Context context) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("uploading", false);
		editor.putInt("orderId", 0);
		editor.commit();
	}
	
	public static int getUploadingOrderId(Context context) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings.getBoolean("uploading", false)) {
			return settings.getInt("orderId", 0);
		}
		
		// 0 stands for no pending upload, both when the flag is off and when orderId is missing.
		return 0;
	}

	public static String getPaymentUrl(Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Gives an empty string when no URL has been stored.
		return pref.getString("payment_url", "");
	}
	
	public static void setPaymentUrl(Context context, String url) {
		SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		pref.edit().putString("payment_url", url).commit();
	}
	
	public static int getPaymentStatus(Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Reports the unpaid status until a status has been stored.
		return pref.getInt("payment_status", Constants.PAYMENT_UNPAID_STATUS);
	}
	
	public static void setPaymentStatus(Context context, int status) {
		SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		pref.edit().putInt("payment_status", status).commit();
	}
	
	public static void removeAccessToken(Context context) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// Passing null to putString removes the key, so getAccessToken returns null afterwards.
		editor.putString("instagramAccessToken", null);
		editor.commit();
	}
	/**
	 * In-memory copy of the comma-separated list. Only addReadNewsId fills it, so until the first
	 * add in this process getReadNewsIds reads the file instead.
	 */
	public static String readNewsIds;
	public static void addReadNewsId(int id) {
		addReadNewsId(MyApplication.getAppContext(), id);
	}
	public static void addReadNewsId(Context context, int id) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Reloads the stored list before appending, so the cache and the file match after each
		// add. Duplicates are not checked; for example "3,7" plus 9 becomes "3,7,9", and adding 7
		// again stores it twice.
		readNewsIds = settings.getString("readNewsIds", null);
		
		if (readNewsIds != null) {
			readNewsIds += "," + id;
		} else {
			readNewsIds = String.valueOf(id);
		}
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("readNewsIds", readNewsIds);
		editor.commit();
	}
	
	public static String[] getReadNewsIds() {
		return getReadNewsIds(MyApplication.getAppContext());
	}
	
	public static String[] getReadNewsIds(Context context) {
		String[] idsArray = null;
		
		// Returns null when nothing has been stored.
		if (readNewsIds != null) {
			idsArray = readNewsIds.split(",");
		} else {
			SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			String ids = settings.getString("readNewsIds", null);
			if (ids != null) {
				idsArray = ids.split(",");
			}
		}
		
		return idsArray;
	}
	
	/**
	 * One key per coupon id, for example cid 5 uses "isCoupon5".
	 */
	public void setCoupon(boolean is, int cid) {
		prefsEditor = prefs.edit();
		prefsEditor.putBoolean("isCoupon"+cid, is);
		prefsEditor.commit();
	}
	
	public boolean isCoupon(int cid) {
		// An id never set reads as true.
		return this.prefs.getBoolean("isCoupon"+cid,true);
	}

	public void setIsFirst(Boolean isFirst) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("isFirst", isFirst);
		editor.commit();
	}

	public Boolean isFirst() {
		// Defaults to true until setIsFirst stores a value; isClear below behaves the same way.
		return prefs.getBoolean("isFirst", true);
	}
	public void setIsClear(Boolean isClear) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("clear", isClear);
		editor.commit();
	}

	public Boolean isClear() {
		return prefs.getBoolean("clear", true);
	}
	
	public void setIsUploadingError(Boolean isUploadingError) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("uploadingError", isUploadingError);
		editor.commit();
	}

	public Boolean isUploadingError() {
		return prefs.getBoolean("uploadingError", false);
	}
	
	/**
	 * Reads the stored value, not the static current_country. The two differ when setCurrentLang
	 * ran on its own or restore has not run yet.
	 */
	public int getCid() {
		return prefs.getInt("current_country", Constants.LANG_KZ);
	}
	
	public void setCid(int cid, Context context) {
		// The locale and push channels are switched before the new id is stored.
		setCurrentLang(cid, context);
		
		this.prefsEditor = prefs.edit();
		this.prefsEditor.putInt("current_country", cid);
		this.prefsEditor.commit();
	}
	
	/**
	 * Unsubscribes from every push channel except "country-<cid>" and subscribes to that channel
	 * only if it is missing. For example, cid 2 with channels [country-1] unsubscribes country-1
	 * and subscribes country-2. Any exception from this step is swallowed, so the locale switch
	 * below still runs.
	 */
	public static void setCurrentLang(int cid, Context context) {
		current_country = cid;
		try {
			List<String> subscriptions = ParseInstallation.getCurrentInstallation().getList("channels");
			String current_cid = String.format("country-%d", current_country);
			
			Boolean subscribe = true;
			
			if (subscriptions != null && subscriptions.size() >= 1) {
				for (String channel : subscriptions) {
					if (current_cid.equals(channel))
						subscribe = false;
					else
						ParsePush.unsubscribeInBackground(channel);
				}
			}
			if (subscribe) {
				ParsePush.subscribeInBackground(current_cid);
			}
		} catch (Exception e) {}
		
		// LANG_KZ selects the empty language; every other id selects Russian.
		if (current_country == Constants.LANG_KZ) {
			setLang(context, "");			
		} else {
			setLang(context, "ru");
		}
	}
	
	
	public static void setLang(Context context, String lang) {	
	    // Any value other than "ru" is normalised to the empty string, so only two locales are
	    // ever applied.
	    String languageToLoad  = "";
	    if("ru".equals(lang)) {
	    	languageToLoad = "ru";
	    } else {
	    	languageToLoad = "";
	    }
	    
	    Locale locale = new Locale(languageToLoad); 
	    Locale.setDefault(locale);
	    Configuration config = new Configuration();
	    config.locale = locale;
	    // Locale.setDefault changes the process-wide default, while updateConfiguration changes
	    // the resources reached through this context.
	    context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
	}
	
	public Boolean isServiceStoped() {
		return prefs.getBoolean("isServiceStoped", false);
	}
	
	public void setServiceStoped(Boolean b) {
		this.prefsEditor = prefs.edit();
		this.prefsEditor.putBoolean("isServiceStoped", b);
		this.prefsEditor.commit();
	}
	
	/**
	 * Shares the "uploading" key with the static setUploading and setUploaded.
	 * setIsUploading(false) therefore also makes getUploadingOrderId return 0, even though the
	 * stored orderId is left in place.
	 */
	public Boolean isUploading() {
		return prefs.getBoolean("uploading", false);
	}
	
	public void setIsUploading(Boolean b) {
		this.prefsEditor = prefs.edit();
		this.prefsEditor.putBoolean("uploading", b);
		this.prefsEditor.commit();
	}

}

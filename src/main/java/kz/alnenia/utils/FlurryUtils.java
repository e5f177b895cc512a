package kz.alnenia.utils;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;

/**
 * Deals with Flurry analytics
 */
public class FlurryUtils {

    public static final String SELECT_PHOTOS_EVENT = "Selecting_Photos_Time";
    public static final String ORDER_EVENT = "Placing_Order_Time";

    /**
     * Notifes Flurry the news is read
     *
     * @param newsId    - news ID
     * @param newsTitle - news title
     */
    public static void readNews(int newsId, String newsTitle) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("News_ID", String.valueOf(newsId));
        params.put("News_Title", newsTitle);
        FlurryAgent.logEvent("News_Read", params);
    }

    /**
     * Notifies Flurry that image of additional product has been shown to user
     *
     * @param productId    - product's ID
     * @param productTitle - product's title
     */
    public static void showAdditionalProductImage(int productId, String productTitle) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("Product_ID", String.valueOf(productId));
        params.put("Product_Title", productTitle);
        FlurryAgent.logEvent("Product_Seen", params);
    }

    /**
     * Notifes Flurry that selecting photos has started
     */
    public static void startSelectPhotos() {
        FlurryAgent.logEvent(SELECT_PHOTOS_EVENT, null, true);
    }

    /**
     * Notifies Flurry that selecting photos is finished
     * @param photosCount - number of photos selected
     * @param viewType - type of view selected by user
     */
    public static void stopSelectPhotos(int photosCount, String viewType) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("Photos_Count", String.valueOf(photosCount));
        params.put("View_Type", viewType);
        FlurryAgent.endTimedEvent(SELECT_PHOTOS_EVENT, params);
    }

    /**
     * Notifies Flurry that oreder placing has started
     */
    public static void startOrder() {
        FlurryAgent.logEvent(ORDER_EVENT, null, true);
    }

    /**
     * Notifies Flurry that oreder placing is finished
     */
    public static void stopOrder() {
        FlurryAgent.endTimedEvent(ORDER_EVENT);
    }

}

/*
 * Holds values shared across the app: log tag, debug flag, analytics and backend keys, settings
 * name, request and result codes for activity results, and numeric codes for languages, image
 * sources, payment and delivery types. Codes in one group must stay distinct, because callers
 * compare them by value.
 */
package kz.alnenia.utils;

/**
 * Contains constants used by application
 */
public class Constants {

    public static final String APP_TAG = "AlneNia";

    public static final boolean DEBUG = false;

    public static final String FLURRY_KEY = "YOUR_FLURRY_API_KEY";

    public static final String PARSE_APPLICATION_ID = "YOUR_PARSE_APPLICATION_ID";

    public static final String PARSE_CLIENT_KEY = "YOUR_PARSE_CLIENT_KEY";

    public static final String ROCKET_URL = "http://developer.example";

    public static final String SETTINGS_NAME = "AlneNia.Settings";

    /**
     * The Instagram login request pairs with the custom result 99, which is kept apart from the
     * standard activity result codes.
     */
    public static final int REQUEST_INSTAGRAM_LOGIN = 1;
    public static final int RESULT_INSTAGRAM_ERROR = 99;

    /**
     * Request codes 2 to 8 continue after the Instagram login code 1, so each one names its result
     * uniquely.
     */
    public static final int REQUEST_SIZE_SELECT = 2;
    public static final int REQUEST_PAPER_SELECT = 3;
    public static final int REQUEST_DELIVERY_EDIT = 4;
    public static final int REQUEST_CITY_SELECT = 5;
    public static final int REQUEST_PAYMENT_SELECT = 6;
    public static final int REQUEST_ADDITIONAL_PRODUCTS_SELECT = 7;
    public static final int REQUEST_IMAGE_CROP = 8;

    public static final int DEFAULT_LIMIT = 18;

    /**
     * Paid is 1 and unpaid is 2, compared against payment status values.
     */
    public static final int PAYMENT_PAID_STATUS = 1;
    public static final int PAYMENT_UNPAID_STATUS = 2;

    public static final String DEFAULT_CITY = "Алматы";

    public static final int LANG_KZ = 1;
    public static final int LANG_RU = 2;

    /**
     * Payment type codes: cash is 2 and card is 1 or 4, depending on the country.
     */
    public static final int TYPE_CASH = 2;

    /**
     * FileUtils tags MediaStore images with TYPE_GALLERY (1), which tells them apart from
     * TYPE_INSTAGRAM (0).
     */
    public static final int TYPE_INSTAGRAM = 0;
    public static final int TYPE_GALLERY = 1;

    public static final String TAG_TEXT = "text";
    public static final String TAG_URL = "url";

    /**
     * Delivery method codes: courier is 1 and pickup is 2.
     */
    public static final int TYPE_COURIER = 1;
    public static final int TYPE_PICKUP = 2;

    public static final int KZ_TYPE_CARD = 1;
    public static final int RU_TYPE_CARD = 4;

    /**
     * Names that identify the social networks.
     */
    public static final String VK = "vk";
    public static final String TWITTER = "twitter";
    public static final String FACEBOOK = "facebook";

}

package kz.alnenia.share;

/**
 * Application ids of the social networks the order can be shared to
 */
public class SharingConstant {

    // VK application id
    public static final String API_ID = "YOUR_VK_APP_ID";

    // Facebook application id
    public static final String FB_APP_ID = "YOUR_FB_APP_ID";

}

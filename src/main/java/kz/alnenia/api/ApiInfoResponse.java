/*
 * Static helpers that turn an already-decoded JSON object into model objects and plain values the
 * app uses for sizes, delivery, cities, payment, paper, extra products, prices, messages, news and
 * countries. Each method reads its own key or nested object from the object it is given and shares
 * no state with the others, so they can be called in any order and as often as needed. On a parse
 * failure most methods log through Log.e and return a fallback: null for lists, objects, strings
 * and country ids, 0 for other ints, true for isAppEnabled and false for updateApp. getNews hands
 * each entry to ApiResponse.parseNews.
 */
package kz.alnenia.api;

import android.util.Log;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Iterator;

import kz.alnenia.models.AdditionalProduct;
import kz.alnenia.models.City;
import kz.alnenia.models.Country;
import kz.alnenia.models.DeliveryType;
import kz.alnenia.models.ImageCost;
import kz.alnenia.models.News;
import kz.alnenia.models.PaperType;
import kz.alnenia.models.PaymentType;
import kz.alnenia.models.Size;
import kz.alnenia.models.SizeType;
import kz.alnenia.utils.Common;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiInfoResponse {
    private static final String TAG = "AlneNia.ApiInfoResponse";

    /**
     * Reads the "sizes" object, whose keys name size types; only each type's title and icon are
     * kept, not the key itself, and types are added in the order keys() yields them. The designs
     * of each type go into a SparseArray. A single missing required field anywhere throws, and the
     * whole result becomes null rather than a partial list.
     */
    public static ArrayList<SizeType> getSizes(JSONObject data) {
        try {
            if (data != null) {
                ArrayList<SizeType> list = new ArrayList<>();

                JSONObject typesJson = data.getJSONObject("sizes");
                Iterator<String> iter = typesJson.keys();
                while (iter.hasNext()) {
                    String type = iter.next();
                    JSONObject typeJson = typesJson.getJSONObject(type);
                    String title = typeJson.getString("title");
                    // isNull is true both for a missing key and for a JSON null, so an absent icon
                    // gives null instead of throwing.
                    String icon = typeJson.isNull("icon") ? null : typeJson.getString("icon");

                    SizeType sizeType = new SizeType();
                    sizeType.title = title;
                    sizeType.iconUrl = icon;
                    // Starts as true and is cleared by any design that is not deleted, so a type
                    // counts as deleted only when all its designs are. For example, designs
                    // flagged [true, false] leave it false, and an empty "designs" array leaves it
                    // true.
                    sizeType.deleted = true;
                    sizeType.sizes = new SparseArray<>();

                    JSONArray sizesJson = typeJson.getJSONArray("designs");
                    int len = sizesJson.length();
                    for (int i = 0; i < len; i++) {
                        JSONObject sizeJson = sizesJson.getJSONObject(i);
                        int nid = sizeJson.getInt("id");
                        String sizeTitle = sizeJson.getString("title");
                        // Description is optional: if the key is absent or JSON null, it becomes
                        // null.
                        String description = sizeJson.has("description") && !sizeJson.isNull("description") ? sizeJson.getString("description") : null;
                        boolean fitsInstagram = sizeJson.getBoolean("fits_instagram");
                        boolean fitsGallery = sizeJson.getBoolean("fits_gallery");
                        int width = sizeJson.getInt("pixel_width");
                        int height = sizeJson.getInt("pixel_height");
                        int resize = sizeJson.getInt("resize_value");
                        String sizeIcon = sizeJson.isNull("icon") ? null : sizeJson.getString("icon");
                        String image = sizeJson.isNull("image") ? null : sizeJson.getString("image");
                        int weight = sizeJson.getInt("weight");
                        // Overwritten on every pass, so the type ends up with the weight of the
                        // last design in the array. With an empty array it keeps whatever SizeType
                        // starts with.
                        sizeType.weight = sizeJson.getInt("weight");
                        boolean deleted = sizeJson.getBoolean("deleted");
                        Size size = new Size(nid, sizeTitle, description, fitsInstagram, fitsGallery, width, height, resize, sizeIcon, image, weight, deleted);
                        // The type-level fit flags are only ever set to true here, so a type fits
                        // the gallery or Instagram when at least one of its designs does.
                        if (size.fitsGallery) {
                            sizeType.fitsGallery = true;
                        }
                        if (size.fitsInstagram) {
                            sizeType.fitsInstagram = true;
                        }
                        if (!size.deleted) {
                            sizeType.deleted = false;
                        }
                        // Keyed by array position, not by design id, so sizes.get(2) is the third
                        // design; finding a design by id needs a scan of the values.
                        sizeType.sizes.put(i, size);
                    }

                    list.add(sizeType);
                }

                return list;
            }
        } catch (JSONException ex) {
            Log.e(TAG, "Could not parse sizes array from response", ex);
        }

        return null;
    }

    /**
     * Maps the "delivery_types" array in order. Deleted entries are kept with their flag, so
     * callers filter them. An empty array gives an empty list, while null data or any bad entry
     * gives null.
     */
    public static ArrayList<DeliveryType> getDeliveryTypes(JSONObject data) {
        if (data != null) {
            ArrayList<DeliveryType> list = new ArrayList<>();

            try {
                JSONArray typesJson = data.getJSONArray("delivery_types");
                int len = typesJson.length();
                for (int i = 0; i < len; i++) {
                    JSONObject typeJson = typesJson.getJSONObject(i);
                    int id = typeJson.getInt("id");
                    String title = typeJson.getString("title");
                    boolean deleted = typeJson.getBoolean("deleted");

                    DeliveryType type = new DeliveryType(id, title, deleted);
                    list.add(type);
                }

                return list;
            } catch (JSONException ex) {
                Log.e(TAG, "Could not parse delivery types array from response", ex);
            }
        }

        return null;
    }

    /**
     * Builds one City per entry of "cities", keeping deleted cities with their flag. The
     * delivery-specific fields are required only when the matching delivery mode is enabled.
     */
    public static ArrayList<City> getCities(JSONObject data) {
        try {
            if (data != null) {
                ArrayList<City> list = new ArrayList<>();

                JSONArray citiesJson = data.getJSONArray("cities");
                int len = citiesJson.length();
                for (int i = 0; i < len; i++) {
                    JSONObject cityJson = citiesJson.getJSONObject(i);

                    int id = cityJson.getInt("id");
                    String title = cityJson.getString("title");
                    boolean isCash = cityJson.getBoolean("cash_payment");
                    boolean isEpay = cityJson.getBoolean("epay_payment");
                    boolean isCourierAvailable = cityJson.getBoolean("courier_delivery");
                    // The courier cost is read only when courier delivery is on; otherwise it is 0
                    // and the key may be absent.
                    int courierCost = isCourierAvailable ? cityJson.getInt("courier_delivery_cost") : 0;
                    boolean isPickupAvailable = cityJson.getBoolean("pickup_delivery");
                    int pickupDeliveryCost = 0;
                    String pickupDeliveryAddress = null;
                    double pickupLat = 0.0;
                    double pickupLon = 0.0;
                    // The pickup cost, address and coordinates are required only for pickup
                    // cities. Otherwise they stay 0, null, 0.0 and 0.0, so a zero cost does not by
                    // itself mean free pickup.
                    if (isPickupAvailable) {
                        pickupDeliveryCost = cityJson.getInt("pickup_delivery_cost");
                        pickupDeliveryAddress = cityJson.getString("pickup_delivery_address");
                        pickupLat = cityJson.getDouble("pickup_delivery_lat");
                        pickupLon = cityJson.getDouble("pickup_delivery_lon");
                    }

                    boolean deleted = cityJson.getBoolean("deleted");

                    City city = new City(id, title, isCash, isEpay, isCourierAvailable, courierCost, isPickupAvailable, pickupDeliveryCost, pickupDeliveryAddress, pickupLat, pickupLon, deleted);
                    list.add(city);
                }

                return list;
            }
        } catch (JSONException ex) {
            Log.e(TAG, "Could not parse cities array from response", ex);
        }

        return null;
    }

    /**
     * Unlike getSizes, every field here is read with getString or getBoolean and is required; a
     * missing icon or icon_retina on any entry makes the whole result null.
     */
    public static ArrayList<PaymentType> getPaymentTypes(JSONObject data) {
        if (data != null) {
            ArrayList<PaymentType> list = new ArrayList<>();

            try {
                JSONArray typesJson = data.getJSONArray("payment_types");
                int len = typesJson.length();
                for (int i = 0; i < len; i++) {
                    JSONObject typeJson = typesJson.getJSONObject(i);
                    int id = typeJson.getInt("id");
                    String title = typeJson.getString("title");
                    String icon = typeJson.getString("icon");
                    String iconRetina = typeJson.getString("icon_retina");
                    boolean deleted = typeJson.getBoolean("deleted");

                    PaymentType type = new PaymentType(id, title, icon, iconRetina, deleted);
                    list.add(type);
                }

                return list;
            } catch (JSONException ex) {
                Log.e(TAG, "Could not parse payment types array from response", ex);
            }
        }

        return null;
    }

    /**
     * Maps "paper_types" in order, with a required description on every entry. Deleted entries are
     * kept with their flag.
     */
    public static ArrayList<PaperType> getPaperTypes(JSONObject data) {
        if (data != null) {
            ArrayList<PaperType> list = new ArrayList<>();

            try {
                JSONArray typesJson = data.getJSONArray("paper_types");
                int len = typesJson.length();
                for (int i = 0; i < len; i++) {
                    JSONObject typeJson = typesJson.getJSONObject(i);

                    int id = typeJson.getInt("id");
                    String title = typeJson.getString("title");
                    String description = typeJson.getString("description");
                    boolean deleted = typeJson.getBoolean("deleted");

                    PaperType type = new PaperType(id, title, description, deleted);
                    list.add(type);
                }

                return list;
            } catch (JSONException ex) {
                Log.e(TAG, "Could not parse paper types array from response", ex);
            }
        }

        return null;
    }

    /**
     * Reads the "additional_articles" array. Each product's "images" array holds objects whose
     * "url" values are stored by position, 0 to n-1, in a SparseArray.
     */
    public static ArrayList<AdditionalProduct> getAdditionalProducts(JSONObject data) {
        if (data != null) {
            ArrayList<AdditionalProduct> list = new ArrayList<>();

            try {
                JSONArray productsJson = data.getJSONArray("additional_articles");
                int len = productsJson.length();
                for (int i = 0; i < len; i++) {
                    JSONObject productJson = productsJson.getJSONObject(i);
                    int id = productJson.getInt("id");
                    String title = productJson.getString("title");
                    String description = productJson.getString("description");
                    String icon = productJson.getString("icon");

                    JSONArray imagesJson = productJson.getJSONArray("images");
                    SparseArray<String> images = new SparseArray<>();
                    int ilen = imagesJson.length();
                    for (int j = 0; j < ilen; j++) {
                        images.put(j, imagesJson.getJSONObject(j).getString("url"));
                    }

                    int cost = productJson.getInt("cost");
                    int maxOrderCount = productJson.getInt("max_order_count");
                    boolean deleted = productJson.getBoolean("deleted");

                    AdditionalProduct product = new AdditionalProduct(id, title, description, icon, cost, maxOrderCount, deleted, images);
                    list.add(product);
                }

                return list;
            } catch (JSONException ex) {
                Log.e(TAG, "Could not parse additional articles from response", ex);
            }
        }

        return null;
    }

    /**
     * Each entry of "image_cost" ties a paper id and a size id to a cost. Entries are copied as
     * they come, so a repeated pair gives repeated ImageCost objects.
     */
    public static ArrayList<ImageCost> getImageCosts(JSONObject data) {
        if (data != null) {
            ArrayList<ImageCost> list = new ArrayList<>();

            try {
                JSONArray costsJson = data.getJSONArray("image_cost");
                int len = costsJson.length();
                for (int i = 0; i < len; i++) {
                    JSONObject costJson = costsJson.getJSONObject(i);
                    int paperId = costJson.getInt("paper_id");
                    int sizeId = costJson.getInt("size_id");
                    int cost = costJson.getInt("cost");

                    ImageCost imageCost = new ImageCost(paperId, sizeId, cost);
                    list.add(imageCost);
                }

                return list;
            } catch (JSONException ex) {
                Log.e(TAG, "Could not parse image costs from response", ex);
            }
        }

        return null;
    }

    /**
     * Reads size_info.gallery_default_id. It returns 0 both when size_info is absent and when the
     * field can't be parsed, so a real id of 0 can't be told apart from no value.
     */
    public static int getGalleryDefaultSize(JSONObject data) {
        if (data != null && data.has("size_info")) {
            try {
                return data.getJSONObject("size_info").getInt("gallery_default_id");
            } catch (JSONException ex) {
                Log.e(TAG, "Could not parse gallery default size id", ex);
            }
        }

        return 0;
    }

    /**
     * Same lookup as the gallery default, but for size_info.instagram_default_id, with the same
     * fallback of 0.
     */
    public static int getInstagramDefaultSize(JSONObject data) {
        if (data != null && data.has("size_info")) {
            try {
                return data.getJSONObject("size_info").getInt("instagram_default_id");
            } catch (JSONException ex) {
                Log.e(TAG, "Could not parse instagram default size id", ex);
            }
        }

        return 0;
    }

    /**
     * A top-level int that falls back to 0 when the key is absent or unreadable.
     */
    public static int getFreeDeliveryThreshold(JSONObject data) {
        if (data != null && data.has("free_delivery_threshold")) {
            try {
                return data.getInt("free_delivery_threshold");
            } catch (JSONException ex) {
                Log.e(TAG, "Could not parse free delivery threshold from response", ex);
            }
        }
        return 0;
    }

    /**
     * Reads the top-level "disc_cost" and returns 0 when it is absent or can't be read.
     */
    public static int getDiscCost(JSONObject data) {
        if (data != null && data.has("disc_cost")) {
            try {
                return data.getInt("disc_cost");
            } catch (JSONException ex) {
                Log.e(TAG, "Could not parse disc cost from response", ex);
            }
        }
        return 0;
    }

    /**
     * Missing "messages" quietly gives null. If "messages" is present but the delivery_hint key is
     * missing, the failure is logged and null is returned. The three office getters below follow
     * the same pattern.
     */
    public static String getDeliveryHint(JSONObject data) {
        if (data != null && data.has("messages")) {
            try {
                return data.getJSONObject("messages").getString("delivery_hint");
            } catch (JSONException ex) {
                Log.e(TAG, "Could not parse delivery hint from response", ex);
            }
        }
        return null;
    }

    /**
     * Reads messages.office_address, with the same null fallback as the delivery hint.
     */
    public static String getOfficeAddress(JSONObject data) {
        if (data != null && data.has("messages")) {
            try {
                return data.getJSONObject("messages").getString("office_address");
            } catch (JSONException ex) {
                Log.e(TAG, "Could not parse office address from response", ex);
            }
        }
        return null;
    }

    /**
     * Reads messages.office_phone, with the same null fallback as the delivery hint.
     */
    public static String getOfficePhone(JSONObject data) {
        if (data != null && data.has("messages")) {
            try {
                return data.getJSONObject("messages").getString("office_phone");
            } catch (JSONException ex) {
                Log.e(TAG, "Could not parse office phone from response", ex);
            }
        }
        return null;
    }

    /**
     * Reads messages.office_email, with the same null fallback as the delivery hint.
     */
    public static String getOfficeEmail(JSONObject data) {
        if (data != null && data.has("messages")) {
            try {
                return data.getJSONObject("messages").getString("office_email");
            } catch (JSONException ex) {
                Log.e(TAG, "Could not parse office email from response", ex);
            }
        }
        return null;
    }

    /**
     * Chooses one of load_images.large, medium or small from the screen size name given by Common.
     * "large" and "xlarge" map to large, "normal" and any unknown name map to medium, and "small"
     * maps to small. A missing or JSON-null entry gives null without logging, because isNull
     * covers both cases.
     */
    public static String getLoadImage(JSONObject data) {
        if (data != null && data.has("load_images") && !data.isNull("load_images")) {
            try {
                String size = Common.getScreenSizeName();
                if (size.equals("large") || size.equals("xlarge")) {
                    return data.getJSONObject("load_images").isNull("large") ? null : data.getJSONObject("load_images").getString("large");
                } else if (size.equals("normal")) {
                    return data.getJSONObject("load_images").isNull("medium") ? null : data.getJSONObject("load_images").getString("medium");
                } else if (size.equals("small")) {
                    return data.getJSONObject("load_images").isNull("small") ? null : data.getJSONObject("load_images").getString("small");
                } else {
                    return data.getJSONObject("load_images").isNull("medium") ? null : data.getJSONObject("load_images").getString("medium");
                }
            } catch (JSONException ex) {
                Log.e(TAG, "Could not parse load image from response", ex);
            }
        }
        return null;
    }

    /**
     * Defaults to true, so a response without an "application" block never disables the app. An
     * "application" block that lacks "enabled" is logged and also yields true.
     */
    public static boolean isAppEnabled(JSONObject data) {
        if (data != null && data.has("application")) {
            try {
                return data.getJSONObject("application").getBoolean("enabled");
            } catch (JSONException ex) {
                Log.e(TAG, "Could not parse application status from response", ex);
            }
        }
        return true;
    }

    /**
     * Returns true only when application.update is present and true. A missing block, a missing
     * key or an unreadable value all give false.
     */
    public static boolean updateApp(JSONObject data) {
        if (data != null && data.has("application")) {
            try {
                if (data.getJSONObject("application").has("update")){
                    return data.getJSONObject("application").getBoolean("update");
                }
            } catch (JSONException ex) {
                Log.e(TAG, "Could not parse application update status from response", ex);
            }
        }
        return false;
    }


    /**
     * Returns null when "application" is missing or its message is absent or JSON null; otherwise
     * it returns the message text.
     */
    public static String getDisabledMessage(JSONObject data) {
        if (data != null && data.has("application")) {
            try {
                return data.getJSONObject("application").isNull("message") ? null : data.getJSONObject("application").getString("message");
            } catch (JSONException ex) {
                Log.e(TAG, "Could not parse application status message from response", ex);
            }
        }
        return null;
    }

    /**
     * parseNews catches its own parse errors and returns null, so one malformed post adds a null
     * element instead of failing the list. The catch here is reached only when "news" is not an
     * array or an element is not an object.
     */
    public static ArrayList<News> getNews(JSONObject data) {
        if (data != null && data.has("news")) {
            try {
                JSONArray newsJson = data.getJSONArray("news");

                ArrayList<News> list = new ArrayList<>();
                int len = newsJson.length();
                for (int i = 0; i < len; i++) {
                    News news = ApiResponse.parseNews(newsJson.getJSONObject(i));
                    list.add(news);
                }

                return list;
            } catch (JSONException ex) {
                Log.e(TAG, "Could not parse news from response", ex);
            }
        }
        return null;
    }

    /**
     * Reads countries.list, where every entry needs an id, a name and a currency. The same
     * "countries" object also holds "current", which getCurrentCountryId reads.
     */
    public static ArrayList<Country> getCountries(JSONObject data) {

        if (data != null) {
            ArrayList<Country> list = new ArrayList<>();

            try {
                JSONArray countriesJson = data.getJSONObject("countries").getJSONArray("list");

                for (int i = 0; i < countriesJson.length(); i++) {
                    JSONObject countryJson = countriesJson.getJSONObject(i);

                    int id = countryJson.getInt("id");
                    String name = countryJson.getString("name");
                    String currency = countryJson.getString("currency");

                    Country country = new Country(id, name, currency);

                    list.add(country);
                }

                return list;
            } catch (JSONException ex) {
                Log.e(TAG, "Could not parse countries from response", ex);
            }
        }


        return null;

    }

    /**
     * Returns Integer so that null can mean no readable current country; the int getters use 0 for
     * that.
     */
    public static Integer getCurrentCountryId(JSONObject data) {
        if (data != null) {
            try {
                return data.getJSONObject("countries").getInt("current");
            } catch (JSONException ex) {
                Log.e(TAG, "Could not parse countries from response", ex);
            }
        }
        return null;

    }

    /**
     * Same country parsing as getCountries, but the list sits under "data" instead of "countries",
     * so it takes an object whose "data" holds "list" and "current". It catches every Exception,
     * including runtime ones, and returns null without logging.
     */
    public static ArrayList<Country> getCountriesOnFirstCall(JSONObject data) {

        if (data != null) {
            ArrayList<Country> list = new ArrayList<>();

            try {
                JSONArray countriesJson = data.getJSONObject("data").getJSONArray("list");

                for (int i = 0; i < countriesJson.length(); i++) {
                    JSONObject countryJson = countriesJson.getJSONObject(i);

                    int id = countryJson.getInt("id");
                    String name = countryJson.getString("name");
                    String currency = countryJson.getString("currency");

                    Country country = new Country(id, name, currency);

                    list.add(country);
                }

                return list;
            } catch (Exception ex) {
                // Parse failures are ignored here; callers get null
            }
        }


        return null;

    }

    /**
     * Returns share_data.<type>.<tagName> as a string; for example, type "a" and tag "b" read
     * share_data.a.b. Any missing level prints a stack trace instead of calling Log.e, and the
     * result stays null.
     */
    public static String getSocialData(JSONObject data, String type, String tagName) {
        String tagValue = null;
        if (data != null && data.has("share_data")) {
            try {
                JSONObject parentObj = data.getJSONObject("share_data");
                JSONObject typeObj = parentObj.getJSONObject(type);
                tagValue = typeObj.getString(tagName);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return tagValue;
    }

    /**
     * Reads the top-level "share_discount" and returns 0 when it is absent or can't be read.
     */
    public static int getShareDisc(JSONObject data) {

        if (data != null && data.has("share_discount")) {
            try {
                return data.getInt("share_discount");
            } catch (JSONException ex) {
                Log.e(TAG, "Could not parse share discount from response", ex);
            }
        }
        return 0;
    }

    /**
     * Counterpart of getCountriesOnFirstCall: reads data.current from the same object and returns
     * null when "data" is absent or "current" can't be read.
     */
    public static Integer getFirstCurrentCountryId(JSONObject data) {

        if (data != null && data.has("data")) {
            try {
                return data.getJSONObject("data").getInt("current");
            } catch (JSONException ex) {
                Log.e(TAG, "Could not parse current country id from response", ex);
            }
        }
        return null;
    }

    /**
     * Returns the top-level "faq_url" string, or null when it is absent or can't be read.
     */
    public static String getFAQUrl(JSONObject data) {
        if (data != null && data.has("faq_url")) {
            try {
                return data.getString("faq_url");
            } catch (JSONException ex) {
                Log.e(TAG, "Could not parse faq url from response", ex);
            }
        }
        return null;
    }
}

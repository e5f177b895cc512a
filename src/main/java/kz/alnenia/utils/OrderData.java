/*
 * Takes the JSON reply of the info request, writes its catalogue and settings into local storage,
 * and reports the first required piece that is missing. save() calls the catalogue writers in a
 * fixed order: sizes, delivery types, cities, payment types, paper types and image costs. It then
 * stores additional products and runs saveSettings, and returns the code of the first step that
 * fails. Each writer reads its list through ApiInfoResponse and hands it to the model's store
 * method. The settings step fills fields on the shared Settings instance and persists them only at
 * its end.
 */
package kz.alnenia.utils;

import android.content.Context;

import java.util.ArrayList;

import kz.alnenia.api.ApiInfoResponse;
import kz.alnenia.models.AdditionalProduct;
import kz.alnenia.models.City;
import kz.alnenia.models.DeliveryType;
import kz.alnenia.models.ImageCost;
import kz.alnenia.models.PaperType;
import kz.alnenia.models.PaymentType;
import kz.alnenia.models.SizeType;

import org.json.JSONObject;

public class OrderData {

    /**
     * Result codes of save(); ALL_DATA_PRESENT means every required list and setting was found,
     * and any other returned value names the first one that was missing.
     */
    public static final int ALL_DATA_PRESENT = 0;
    public static final int NO_SIZES = 1;
    public static final int NO_DELIVERY_TYPES = 2;
    public static final int NO_CITIES = 3;
    public static final int NO_PAYMENT_TYPES = 4;
    public static final int NO_PAPER_TYPES = 5;
    public static final int NO_IMAGE_COSTS = 6;
    public static final int NO_DELIVERY_HINT = 7;
    public static final int NO_OFFICE_ADDRESS = 8;
    public static final int NO_OFFICE_PHONE = 9;
    public static final int APP_DISABLED = 10;

    /**
     * Raw reply read by every writer; settings is the shared Settings object that the settings
     * step writes into.
     */
    private JSONObject data;
    private Settings settings;

    public OrderData(JSONObject response, Context context) {
        data = response;
        settings = Settings.getInstance(context);
    }

    /**
     * Steps run in order and stop at the first failure, and lists stored by earlier steps stay
     * stored. Example: sizes and delivery types present but cities empty stores both lists, stores
     * nothing after them and returns NO_CITIES.
     */
    public int save() {
        if (!saveSizes()) return NO_SIZES;

        if (!saveDeliveryTypes()) return NO_DELIVERY_TYPES;

        if (!saveCities()) return NO_CITIES;

        if (!savePaymentTypes()) return NO_PAYMENT_TYPES;

        if (!savePaperTypes()) return NO_PAPER_TYPES;

        if (!saveImageCosts()) return NO_IMAGE_COSTS;

        // Additional products are optional: whatever the reply yields is stored, and the result
        // code is not affected.
        saveAdditionalProducts();

        return saveSettings();
    }

    /**
     * A null or empty list counts as missing, so nothing is stored and false is returned; the next
     * five writers follow the same pattern.
     */
    private boolean saveSizes() {
        ArrayList<SizeType> sizes = ApiInfoResponse.getSizes(data);

        if (sizes != null && sizes.size() != 0) {
            SizeType.store(sizes);
        } else {
            return false;
        }

        return true;
    }

    private boolean saveDeliveryTypes() {
        ArrayList<DeliveryType> deliveryTypes = ApiInfoResponse.getDeliveryTypes(data);

        if (deliveryTypes != null && deliveryTypes.size() != 0) {
            DeliveryType.store(deliveryTypes);
        } else {
            return false;
        }

        return true;
    }

    private boolean saveCities() {
        ArrayList<City> cities = ApiInfoResponse.getCities(data);

        if (cities != null && cities.size() != 0) {
            // Cities are stored under the currently selected country taken from
            // Settings.current_country.
            City.store(cities, Settings.current_country);
        } else {
            return false;
        }

        return true;
    }

    private boolean savePaymentTypes() {
        ArrayList<PaymentType> paymentTypes = ApiInfoResponse.getPaymentTypes(data);

        if (paymentTypes != null && paymentTypes.size() != 0) {
            PaymentType.store(paymentTypes);
        } else {
            return false;
        }

        return true;
    }

    private boolean savePaperTypes() {
        ArrayList<PaperType> paperTypes = ApiInfoResponse.getPaperTypes(data);

        if (paperTypes != null && paperTypes.size() != 0) {
            PaperType.store(paperTypes);
        } else {
            return false;
        }

        return true;
    }

    private boolean saveImageCosts() {
        ArrayList<ImageCost> imageCosts = ApiInfoResponse.getImageCosts(data);

        if (imageCosts != null && imageCosts.size() != 0) {
            ImageCost.store(imageCosts);
        } else {
            return false;
        }

        return true;
    }

    private void saveAdditionalProducts() {
        ArrayList<AdditionalProduct> additionalProducts = ApiInfoResponse.getAdditionalProducts(data);
        AdditionalProduct.store(additionalProducts);
    }

    /**
     * The plain values are assigned first with no check; after them the delivery hint, office
     * address and office phone are required, in that order.
     */
    private int saveSettings() {
        settings.cdCost = ApiInfoResponse.getDiscCost(data);
        settings.freeDeliveryThreshold = ApiInfoResponse.getFreeDeliveryThreshold(data);

        settings.share_discount = ApiInfoResponse.getShareDisc(data);

        settings.vkText = ApiInfoResponse.getSocialData(data, Constants.VK, Constants.TAG_TEXT);
        settings.vkUrl = ApiInfoResponse.getSocialData(data, Constants.VK, Constants.TAG_URL);
        settings.twitterText = ApiInfoResponse.getSocialData(data, Constants.TWITTER, Constants.TAG_TEXT);
        settings.twitterUrl = ApiInfoResponse.getSocialData(data, Constants.TWITTER, Constants.TAG_URL);
        settings.facebookText = ApiInfoResponse.getSocialData(data, Constants.FACEBOOK, Constants.TAG_TEXT);
        settings.facebookUrl = ApiInfoResponse.getSocialData(data, Constants.FACEBOOK, Constants.TAG_URL);
        settings.faq_url = ApiInfoResponse.getFAQUrl(data);

        if (!saveDeliveryHint()) return NO_DELIVERY_HINT;

        if (!saveOfficeAddress()) return NO_OFFICE_ADDRESS;

        if (!saveOfficePhone()) return NO_OFFICE_PHONE;

        settings.defaultGallerySize = ApiInfoResponse.getGalleryDefaultSize(data);
        settings.defaultInstagramSize = ApiInfoResponse.getInstagramDefaultSize(data);

        settings.officeEmail = ApiInfoResponse.getOfficeEmail(data);

        // Reached only when all three required strings are present; on an earlier return the
        // fields already assigned stay in memory, but this call does not persist them.
        settings.save();

        return ALL_DATA_PRESENT;
    }

    /**
     * Assigns before checking, so on a missing hint the settings field is left null; the address
     * and phone helpers below work the same way.
     */
    private boolean saveDeliveryHint() {
        settings.deliveryHint = ApiInfoResponse.getDeliveryHint(data);
        if (settings.deliveryHint == null) {
            return false;
        } else {
            return true;
        }
    }

    private boolean saveOfficeAddress() {
        settings.officeAddress = ApiInfoResponse.getOfficeAddress(data);
        if (settings.officeAddress == null) {
            return false;
        } else {
            return true;
        }
    }

    private boolean saveOfficePhone() {
        settings.officePhone = ApiInfoResponse.getOfficePhone(data);
        if (settings.officePhone == null) {
            return false;
        } else {
            return true;
        }
    }

}

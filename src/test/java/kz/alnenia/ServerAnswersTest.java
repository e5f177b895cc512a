/*
 * Checks how the app's readers of server JSON handle answers from the test server and hand-built
 * JSON. The catalogue tests start from info and then take out or replace one part through
 * saveWith, which returns OrderData.save's result code. Other tests break single fields and expect
 * each ApiInfoResponse getter to give null, 0 or true instead of throwing. The rest read the
 * country list, order answers and a news post in the same way.
 */
package kz.alnenia;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import kz.alnenia.api.ApiInfoResponse;
import kz.alnenia.api.ApiResponse;
import kz.alnenia.models.News;
import kz.alnenia.utils.OrderData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** How the app reads the server's answers: the catalogue, the countries, orders and posts. */
public class ServerAnswersTest extends AppTestBase {

    /**
     * Passes "country_id=" and the number as fetch's second argument, parses the text and returns
     * what ApiResponse.getData takes from it; the tests treat that object as the catalogue.
     */
    private JSONObject info(int country) throws Exception {
        return ApiResponse.getData(new JSONObject(fetch(server.baseUrl() + "/api/info", "country_id=" + country)));
    }

    /** Saves the catalogue with one part taken out, e.g. "messages/office_phone", or replaced. */
    private int saveWith(JSONObject data, String path, Object value) throws Exception {
        // Printing and reparsing makes a deep copy, so the caller's object stays whole and each
        // call starts from the full catalogue, not from the previous call's edits.
        JSONObject copy = new JSONObject(data.toString());
        JSONObject parent = copy;
        String[] keys = path.split("/");
        // Walks every key but the last: for "messages/office_phone" the loop runs once and parent
        // becomes the "messages" object. A missing middle key makes getJSONObject throw.
        for (int i = 0; i < keys.length - 1; i++) {
            parent = parent.getJSONObject(keys[i]);
        }
        // The last key is always removed first, so a null value leaves the part out and any other
        // value replaces it.
        parent.remove(keys[keys.length - 1]);
        if (value != null) {
            parent.put(keys[keys.length - 1], value);
        }
        return new OrderData(copy, app).save();
    }

    @Test
    public void aCatalogueWithoutAPartSaysWhichPartIsMissing() throws Exception {
        JSONObject data = info(1);

        // An empty part fails like a missing one: sizes as an empty object and cities as an empty
        // array give the same codes as no sizes and no cities.
        assertEquals(OrderData.NO_SIZES, saveWith(data, "sizes", null));
        assertEquals(OrderData.NO_SIZES, saveWith(data, "sizes", new JSONObject()));
        assertEquals(OrderData.NO_CITIES, saveWith(data, "cities", null));
        assertEquals(OrderData.NO_CITIES, saveWith(data, "cities", new JSONArray()));
        assertEquals(OrderData.NO_PAPER_TYPES, saveWith(data, "paper_types", null));
        assertEquals(OrderData.NO_IMAGE_COSTS, saveWith(data, "image_cost", null));
        assertEquals(OrderData.NO_DELIVERY_HINT, saveWith(data, "messages/delivery_hint", null));
        assertEquals(OrderData.NO_OFFICE_ADDRESS, saveWith(data, "messages/office_address", null));
        assertEquals(OrderData.NO_OFFICE_PHONE, saveWith(data, "messages/office_phone", null));
        // The save still reports all data present without additional_articles.
        assertEquals(OrderData.ALL_DATA_PRESENT, saveWith(data, "additional_articles", null));
    }

    @Test
    public void malformedCataloguePartsGiveNullOrDefaults() throws Exception {
        JSONObject bad = info(1);
        bad.getJSONObject("sizes").getJSONObject("standard").getJSONArray("designs").getJSONObject(0).remove("pixel_width");
        bad.getJSONArray("cities").getJSONObject(0).remove("pickup_delivery_lat");
        bad.getJSONArray("image_cost").getJSONObject(0).put("cost", "free");
        bad.getJSONArray("paper_types").getJSONObject(0).remove("title");
        // put returns the same object, so the chained remove takes disc_cost off the catalogue
        // itself.
        bad.put("free_delivery_threshold", "a lot").remove("disc_cost");
        bad.put("size_info", new JSONObject()).put("load_images", JSONObject.NULL);
        bad.getJSONObject("share_data").remove("vk");
        // An application object holding only update still counts as enabled and has no disabled
        // message.
        bad.put("application", new JSONObject().put("update", true));

        assertNull(ApiInfoResponse.getSizes(bad));
        assertNull(ApiInfoResponse.getCities(bad));
        assertNull(ApiInfoResponse.getImageCosts(bad));
        assertNull(ApiInfoResponse.getPaperTypes(bad));
        assertEquals(0, ApiInfoResponse.getFreeDeliveryThreshold(bad));
        assertEquals(0, ApiInfoResponse.getDiscCost(bad));
        assertEquals(0, ApiInfoResponse.getGalleryDefaultSize(bad));
        assertNull(ApiInfoResponse.getLoadImage(bad));
        assertNull(ApiInfoResponse.getSocialData(bad, "vk", "url"));
        assertTrue(ApiInfoResponse.isAppEnabled(bad));
        assertTrue(ApiInfoResponse.updateApp(bad));
        assertNull(ApiInfoResponse.getDisabledMessage(bad));
    }

    @Test
    public void theBackgroundImageFollowsTheScreenSize() throws Exception {
        JSONObject data = info(1);
        JSONObject images = data.getJSONObject("load_images");

        // Robolectric's default qualifiers give the medium image; each "+" qualifier is added to
        // the current configuration, switching to large and then to small.
        assertEquals(images.getString("medium"), ApiInfoResponse.getLoadImage(data));
        RuntimeEnvironment.setQualifiers("+large");
        assertEquals(images.getString("large"), ApiInfoResponse.getLoadImage(data));
        RuntimeEnvironment.setQualifiers("+small");
        assertEquals(images.getString("small"), ApiInfoResponse.getLoadImage(data));
    }

    @Test
    public void theCountriesAnswerGivesTheListAndTheCurrentCountryIfServed() throws Exception {
        JSONObject kazakh = new JSONObject(fetch(server.baseUrl() + "/api/country?country=KZ", null));
        JSONObject american = new JSONObject(fetch(server.baseUrl() + "/api/country?country=US", null));

        // The US answer has the list but no current country, while the KZ answer gives country 1;
        // an answer holding only an error gives no list.
        assertEquals("Russia", ApiInfoResponse.getCountriesOnFirstCall(american).get(1).name);
        assertEquals(Integer.valueOf(1), ApiInfoResponse.getFirstCurrentCountryId(kazakh));
        assertNull(ApiInfoResponse.getFirstCurrentCountryId(american));
        assertNull(ApiInfoResponse.getCountriesOnFirstCall(new JSONObject("{\"error\":\"Down\"}")));
        // The catalogue repeats them, with the country asked for as current
        JSONObject russian = info(2);
        assertEquals(2, ApiInfoResponse.getCountries(russian).size());
        assertEquals(Integer.valueOf(2), ApiInfoResponse.getCurrentCountryId(russian));
    }

    @Test
    public void anAnswerWithoutAnOrderGivesNoIdAndAnUnpaidStatus() throws Exception {
        // Sent with only the country, the order is refused and the answer has no "data": id 0,
        // payment status 2 and no payment URL.
        JSONObject refused = new JSONObject(fetch(server.baseUrl() + "/api/order", "country_id=1"));
        assertFalse(refused.has("data"));
        assertEquals(0, ApiResponse.getOrderId(refused));
        assertEquals(2, ApiResponse.getOrderPaymentStatus(refused));
        assertNull(ApiResponse.getOrderEpayUrl(refused));

        // A hand-built answer whose data.order[0].id is 7 gives that id and status 0, still
        // without a payment URL.
        JSONObject cash = new JSONObject("{\"success\":true,\"data\":{\"order\":[{\"id\":7}]}}");
        assertEquals(7, ApiResponse.getOrderId(cash));
        assertEquals(0, ApiResponse.getOrderPaymentStatus(cash));
        assertNull(ApiResponse.getOrderEpayUrl(cash));
    }

    @Test
    public void aPostAnswerGivesTheNewsWithItsImages() throws Exception {
        // Post 4 is compared with the second news item of the country 2 catalogue, by title and
        // images.
        News news = ApiResponse.getNews(new JSONObject(fetch(server.baseUrl() + "/api/post/4", null)));
        JSONObject expected = info(2).getJSONArray("news").getJSONObject(1);

        assertEquals(4, news.nid);
        assertEquals(expected.getString("title"), news.title);
        assertEquals(expected.getJSONArray("images").length(), news.images.size());
        assertEquals(expected.getJSONArray("images").getJSONObject(1).getString("url"), news.images.get(1));
        assertNull(ApiResponse.getNews(new JSONObject(fetch(server.baseUrl() + "/api/post/99", null))));
        // put changes expected itself; with images set to JSON null, parseNews returns null.
        assertNull(ApiResponse.parseNews(expected.put("images", JSONObject.NULL)));
    }
}

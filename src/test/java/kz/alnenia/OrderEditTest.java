/*
 * Drives the order screen under Robolectric for a gallery order and checks how edits there change
 * the shown price, the receipt and the saved order. Every test first loads a country's catalogue
 * and books a gallery order through the base class before any screen or adapter is built. The
 * static helpers build the screen, find a laid-out photo row and type copies into a row's picker.
 * They also run each sub-screen the order screen starts: subScreen checks the started intent and
 * request code and builds the sub-screen from that same intent, and returnResult feeds the
 * sub-screen's result back to the order screen.
 */
package kz.alnenia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.standin.host.AppHost;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;

import kz.alnenia.adapters.SizeDesignListAdapter;
import kz.alnenia.adapters.SizeListAdapter;
import kz.alnenia.fragments.SizeFragment;
import kz.alnenia.models.Image;
import kz.alnenia.models.Size;
import kz.alnenia.models.SelectedAdditionalProduct;
import kz.alnenia.utils.OrderUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Editing a gallery order on OrderActivity (a tall screen, so the photo rows are laid out). */
@Config(qualifiers = "h2400dp")
public class OrderEditTest extends AppTestBase {

    /**
     * Builds the activity through its start-up lifecycle, then idles the main looper so work
     * posted during start-up has run before a test reads any view.
     */
    static OrderActivity orderScreen() {
        OrderActivity screen = Robolectric.buildActivity(OrderActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    static String text(Activity screen, int id) {
        // Throws ClassCastException if the id does not belong to a TextView.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The photo row at position i (the list's header is child 0). */
    static View row(OrderActivity screen, int i) {
        // Idling first lets the list lay out its rows again after a click or data change, so
        // getChildAt returns current views; getChildAt covers only rows that are on screen.
        shadowOf(Looper.getMainLooper()).idle();
        return ((ListView) screen.findViewById(R.id.photosList)).getChildAt(i + 1);
    }

    /** Types a number of copies into the row's picker, as the keyboard's Done does. */
    static void typeCopies(View row, int copies) {
        // The EditText inside this row's number picker, where a user types the count.
        EditText input = (EditText) row.findViewById(R.id.numberPicker).findViewById(R.id.np__numberpicker_input);
        // Focus, then text, then the Done action, in that order, as a user's keyboard delivers it;
        // the row label and the order price then follow the new count, as the first test checks.
        input.requestFocus();
        input.setText(String.valueOf(copies));
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    /** Runs a sub-screen from the intent the order screen started and hands its result back. */
    static <T extends Activity> T subScreen(OrderActivity screen, Class<T> type, int requestCode) {
        // The asserts fail at once if the click opened another screen or used another request code
        // (crop 8, paper 3, size 2, products 7 in these tests).
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        assertEquals(requestCode, started.requestCode);
        // Building from the started intent passes its extras, such as the crop's image-path, to
        // the sub-screen.
        T sub = Robolectric.buildActivity(type, started.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return sub;
    }

    static <T extends Activity> T next(Activity screen, Class<T> type) {
        // For screens started without a result; the given type is not checked against the started
        // intent.
        return Robolectric.buildActivity(type, shadowOf(screen).getNextStartedActivity()).setup().get();
    }

    static void returnResult(OrderActivity screen, Activity sub) {
        // Only a finished sub-screen has its final result, hence the assert; the result is
        // delivered against the sub-screen's own starting intent, and the idle lets the order
        // screen handle it and redraw.
        assertTrue(sub.isFinishing());
        shadowOf(screen).receiveResult(sub.getIntent(), shadowOf(sub).getResultCode(), shadowOf(sub).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void copiesAndUnselectedPhotosChangeThePriceAndTheReceipt() throws Exception {
        // Country 1 prices used below: 40 per 10x15 print and 500 for courier delivery.
        loadCatalogue(1);
        OrderUtils order = galleryOrder(2);
        OrderActivity screen = orderScreen();
        assertEquals("580 ₸", text(screen, R.id.txtOrderPrice)); // 2 x 40 + courier 500

        // Row 0 goes from 1 copy to 3, so the order holds 3 + 1 = 4 prints: 4 x 40 + 500 = 660.
        typeCopies(row(screen, 0), 3);
        assertEquals("copies", ((TextView) row(screen, 0).findViewById(R.id.txtCopiesText)).getText().toString());
        assertEquals("660 ₸", text(screen, R.id.txtOrderPrice));

        // The check button starts the receipt, which shows the print line from the same counts as
        // the price.
        screen.findViewById(R.id.btnOnOrderCheckInfo).performClick();
        ChequeActivity receipt = next(screen, ChequeActivity.class);
        assertEquals("40 ₸ x 4 pcs.", text(receipt, R.id.txtChequeCalc));
        assertEquals("160 ₸", text(receipt, R.id.txtChequeCalcValue));
        assertEquals("660 ₸", text(receipt, R.id.txtChequeTotalValue));

        // Unticking photo 1 keeps it in the order's list with selected false, and its copy stops
        // counting: 3 x 40 + 500 = 620.
        row(screen, 1).findViewById(R.id.chkPhotoSelected).performClick();
        assertFalse(order.selectedImages.get(1).selected);
        assertEquals("620 ₸", text(screen, R.id.txtOrderPrice));
        screen.findViewById(R.id.btnOnOrderCheckInfo).performClick();
        assertEquals("40 ₸ x 3 pcs.", text(next(screen, ChequeActivity.class), R.id.txtChequeCalc));

        // Tapping the picture opens a preview whose photo extra is the image's standard path as a
        // file URI.
        row(screen, 0).findViewById(R.id.imgPhoto).performClick();
        Intent preview = shadowOf(screen).getNextStartedActivity();
        assertEquals(PhotoActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals("file://" + order.selectedImages.get(0).standard, preview.getStringExtra("photo"));
        Robolectric.buildActivity(PhotoActivity.class, preview).setup();
    }

    @Test
    public void aCroppedPhotoTakesTheSizesAspect() throws Exception {
        loadCatalogue(1);
        OrderUtils order = galleryOrder(1);
        OrderActivity screen = orderScreen();

        // The crop button starts the crop screen for a result; its intent carries the path the
        // cropped file is saved to.
        row(screen, 0).findViewById(R.id.btnCrop).performClick();
        ImageCropActivity crop = subScreen(screen, ImageCropActivity.class, 8);
        String cropPath = crop.getIntent().getStringExtra("image-path");
        // Saving writes the crop and finishes the crop screen with a result, which returnResult
        // hands back.
        shadowOf(crop).clickMenuItem(R.id.save);
        returnResult(screen, crop);

        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // Reads only the saved file's dimensions, without decoding its pixels.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(cropPath, bounds);
        // Cross-multiplied so no division rounds: width/height must equal 1200/1800, the 2:3 shape
        // of 10x15; a 600 x 900 crop would pass, since 1200 x 900 = 1800 x 600.
        assertEquals(1200 * bounds.outHeight, 1800 * bounds.outWidth); // 10x15: 1200 x 1800 px
        Image cropped = order.selectedImages.get(0);
        assertTrue(cropped.cropped);
        assertEquals(cropPath, cropped.cropPath);
        // The crop is recorded both on the in-memory image and in the stored image found by id.
        assertTrue(Image.getById(cropped.getId()).cropped);
    }

    @Test
    public void anotherSizeAndPaperChangeThePhotoPrice() throws Exception {
        loadCatalogue(1);
        OrderUtils order = galleryOrder(2);
        OrderActivity screen = orderScreen();
        // Defaults: size 10x15 on paper 1 at 40 per photo.
        assertEquals("10x15", text(screen, R.id.txtSizeValue));
        assertEquals("40 ₸", text(screen, R.id.txtOnePhotoPriceValue));

        screen.findViewById(R.id.rowPaper).performClick();
        PaperSelectActivity papers = subScreen(screen, PaperSelectActivity.class, 3);
        // List item 1 is paper nid 2, which prices a photo at 45.
        shadowOf(papers.getListView()).performItemClick(1);
        returnResult(screen, papers);
        assertEquals(2, order.paper.nid);
        assertEquals("45 ₸", text(screen, R.id.txtOnePhotoPriceValue));

        screen.findViewById(R.id.rowSize).performClick();
        SizeSelectActivity sizes = subScreen(screen, SizeSelectActivity.class, 2);
        // The tab strip is the indicator's first child; its second tab shows the designed sizes,
        // whose fragment is found by the tag a FragmentPagerAdapter gives page 1 of the pager.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) sizes.findViewById(R.id.indicator)).getChildAt(0);
        tabs.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        SizeFragment designs = (SizeFragment) sizes.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":1");
        // Design 0 is Polaroid.
        shadowOf(designs.getListView()).performItemClick(0);
        returnResult(screen, sizes);

        assertEquals("Polaroid", text(screen, R.id.txtSizeValue));
        assertEquals(1, order.paper.nid); // Polaroid is printed on glossy paper only
        assertEquals("60 ₸", text(screen, R.id.txtOnePhotoPriceValue));
        // With a single paper left for this size, the paper row no longer takes clicks.
        assertFalse(screen.findViewById(R.id.rowPaper).isClickable());
    }

    @Test
    public void aRecycledSizeRowForASizeWithoutAPriceShowsNone() throws Exception {
        // Takes Polaroid's price (index 6 in country 1's image_cost, size_id 4) out of the server
        // data so the catalogue loads a size with no price; the finally puts it back even if
        // loading throws, so later tests see it again.
        JSONArray costs = server.countryInfo(1).getJSONArray("image_cost");
        JSONObject polaroid = (JSONObject) costs.remove(6);
        assertEquals(4, polaroid.getInt("size_id"));
        try {
            loadCatalogue(1);
        } finally {
            costs.put(polaroid);
        }
        galleryOrder(1);
        // Size 5 is priced at 50 and size 4 now has no price.
        ArrayList<Size> sizes = new ArrayList<>(Arrays.asList(Size.getById(5), Size.getById(4)));
        ListView parent = new ListView(app);

        SizeListAdapter list = new SizeListAdapter(app, sizes);
        View row = list.getView(0, null, parent);
        assertEquals(app.getString(R.string.cost, 50), ((TextView) row.findViewById(R.id.txtValue)).getText().toString());
        // Passing the position-0 row as convertView makes the adapter reuse it; the assert shows
        // the old 50 is blanked rather than left behind.
        list.getView(1, row, parent);
        assertEquals("", ((TextView) row.findViewById(R.id.txtValue)).getText().toString());

        SizeDesignListAdapter designs = new SizeDesignListAdapter(app, sizes);
        View design = designs.getView(0, null, parent);
        assertEquals(View.VISIBLE, design.findViewById(R.id.txtPrice).getVisibility());
        // The design adapter reuses its view the same way and hides the price view instead.
        designs.getView(1, design, parent);
        assertEquals(View.GONE, design.findViewById(R.id.txtPrice).getVisibility());
    }

    @Test
    public void discAndProductsAddToThePriceAndTheReceipt() throws Exception {
        loadCatalogue(1);
        OrderUtils order = galleryOrder(2);
        OrderActivity screen = orderScreen();

        // The disc adds 500 to the order price.
        screen.findViewById(R.id.tglOnDisk).performClick();
        assertTrue(order.includeDisc);
        assertEquals("1080 ₸", text(screen, R.id.txtOrderPrice)); // 80 + disc 500 + courier 500

        screen.findViewById(R.id.rowAdditionalProducts).performClick();
        AdditionalProductsSelectActivity products = subScreen(screen, AdditionalProductsSelectActivity.class, 7);
        ListView list = products.getListView();
        View frame = list.getChildAt(2);
        // Ticking a product that cannot be ordered shows the no-product dialog and resets the box
        // to unchecked; the dialog is dismissed before the next click.
        frame.findViewById(R.id.chkPhotoSelected).performClick(); // max_order_count 0
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.dlg_no_product_title), shadowOf(AppHost.showingAlert()).getTitle());
        assertFalse(((CheckBox) frame.findViewById(R.id.chkPhotoSelected)).isChecked());
        AppHost.showingAlert().dismiss();

        // Tapping a product's picture opens its image pager for product id 1; the title shows
        // picture 1 of its 2.
        list.getChildAt(0).findViewById(R.id.imgPhoto).performClick();
        Intent pictures = shadowOf(products).getNextStartedActivity();
        assertEquals(1, pictures.getIntExtra("product", 0));
        AdditionalProductImagePagerActivity pager = Robolectric.buildActivity(AdditionalProductImagePagerActivity.class, pictures).setup().get();
        assertEquals("1 of 2", pager.getSupportActionBar().getTitle().toString());

        // Product 1 costs 1500, so extras are 500 + 1500 = 2000 and the total is 80 + 2000 + 500 =
        // 2580.
        list.getChildAt(0).findViewById(R.id.chkPhotoSelected).performClick();
        shadowOf(products).clickMenuItem(R.id.save);
        returnResult(screen, products);
        assertEquals("2000 ₸", text(screen, R.id.txtExtraPriceValue));
        assertEquals("2580 ₸", text(screen, R.id.txtOrderPrice));

        screen.findViewById(R.id.btnOnOrderCheckInfo).performClick();
        ChequeActivity receipt = next(screen, ChequeActivity.class);
        assertEquals("500 ₸", text(receipt, R.id.txtChequeCDCostValue));
        assertEquals("1500 ₸ x 1 pcs.", text(receipt, R.id.txtChequeProductCalc));
        assertEquals("Фотоальбом", text(receipt, R.id.txtChequeProductTitle));
        assertEquals("2580 ₸", text(receipt, R.id.txtChequeTotalValue));
    }

    @Test
    public void faqShowsTheServersPageAndCancelDropsTheOrder() throws Exception {
        loadCatalogue(1);
        OrderUtils order = galleryOrder(2);
        // Products 1 and 2 are saved with the order so the cancel has stored product rows to
        // delete; the order id is read only after save.
        for (int product = 1; product <= 2; product++) {
            SelectedAdditionalProduct selected = new SelectedAdditionalProduct();
            selected.product = product;
            selected.count = 1;
            order.selectedProducts.add(selected);
        }
        order.save();
        long orderId = order.getOrder().getId();
        OrderActivity screen = orderScreen();

        screen.findViewById(R.id.orderFaqRow).performClick();
        FAQActivity faq = next(screen, FAQActivity.class);
        // The FAQ screen loads the server's /faq page in its WebView, and fetch checks that the
        // page is actually served.
        String url = shadowOf((android.webkit.WebView) faq.findViewById(R.id.webFaq)).getLastLoadedUrl();
        assertEquals(server.baseUrl() + "/faq", url);
        assertTrue(fetch(url, null).contains("Как заказать печать?"));

        // Cancel asks first; the positive button confirms.
        shadowOf(screen).clickMenuItem(R.id.cancel);
        shadowOf(Looper.getMainLooper()).idle();
        AppHost.showingAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Once confirmed, the booking, the selected images and the order's product rows are gone,
        // the order type is reset to -1, and the home screen starts while this one finishes.
        assertFalse(OrderUtils.isBookedOrder(1, 1));
        assertEquals(0, Image.getSelected(1).size());
        assertEquals(0, SelectedAdditionalProduct.getByOrder(orderId, 1).size());
        assertEquals(-1, OrderUtils.TYPE);
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void russianCopiesFollowRussianPlurals() throws Exception {
        // Country 2 shows Russian labels, whose form changes with the count: one form for 1,
        // another for 2 and a third for 5.
        loadCatalogue(2);
        galleryOrder(1);
        OrderActivity screen = orderScreen();
        // The label is found once before typing, so the later asserts also show that the row's
        // views are updated in place.
        TextView label = (TextView) row(screen, 0).findViewById(R.id.txtCopiesText);
        assertEquals("копия", label.getText().toString());
        typeCopies(row(screen, 0), 2);
        assertEquals("копии", label.getText().toString());
        typeCopies(row(screen, 0), 5);
        assertEquals("копий", label.getText().toString());
    }
}

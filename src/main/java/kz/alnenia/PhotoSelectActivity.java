/*
 * Lets the user pick photos for the current order type from a paged source. PhotosProvider
 * delivers batches into a PhotoGridAdapter that is handed OrderUtils' selectedImages list.
 * Scrolling to the end asks for the next batch, and loadingMore allows only one request at a time.
 * Every change to the selection recomputes the order price and shows or hides the price bar. The
 * options menu switches between logout and cancel according to photosSelected. Continue reports
 * the count to FlurryUtils and opens OrderActivity.
 */
package kz.alnenia;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;

import kz.alnenia.adapters.PhotoGridAdapter;
import kz.alnenia.app.BaseActivity;
import kz.alnenia.fragments.CancelOrderDialog;
import kz.alnenia.listeners.PhotosLoadingListener;
import kz.alnenia.models.Image;
import kz.alnenia.utils.Common;
import kz.alnenia.utils.Constants;
import kz.alnenia.utils.FlurryUtils;
import kz.alnenia.utils.OrderUtils;
import kz.alnenia.utils.PhotosProvider;
import kz.alnenia.utils.Settings;

public class PhotoSelectActivity extends BaseActivity {

    /**
     * Starts true so the scroll listener, which fires as soon as the grid lays out, cannot ask for
     * a page before the first batch from onResume arrives.
     */
    private boolean loadingMore = true;
    private PhotoGridAdapter photosAdapter;
    private OrderUtils order;

    GridView gridPhotos;
    ProgressBar prgPhotosLoading;
    RelativeLayout preliminaryPriceWrapper;
    TextView txtPreliminaryPrice;

    /**
     * Whether any photo is currently selected; drives the title, the price bar and which menu item
     * is visible.
     */
    private boolean photosSelected = false;
    /**
     * "#.##" prints at most two decimals, drops trailing zeros and has no grouping: 1200.0 gives
     * "1200", and 3.456 gives "3.46".
     */
    private final DecimalFormat df = new DecimalFormat("#.##");
    /**
     * Forces '.' as the decimal separator whatever the device locale is, so 3.5 never renders as
     * "3,5".
     */
    public PhotoSelectActivity() {
        DecimalFormatSymbols custom = new DecimalFormatSymbols();
        custom.setDecimalSeparator('.');
        df.setDecimalFormatSymbols(custom);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_select);

        order = OrderUtils.getInstance(this);
        setUi();

        // Resets the shared static paging offset, so this screen always starts from the first page
        // of photos.
        PhotosProvider.OFFSET = "0";

        // selectedImages in OrderUtils may already hold photos, for example when coming back to
        // this screen; the title, the price bar and the cancel item are then restored.
        if (order.selectedImages.size() > 0) {
            updateSelection(order.getImagesCount());
            photosSelected = true;
            supportInvalidateOptionsMenu();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        FlurryUtils.startSelectPhotos();

        // Photos load once per activity instance; later resumes keep the existing adapter and the
        // pages it already has.
        if (photosAdapter == null) {
            loadPhotos();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem logoutMenuItem = menu.findItem(R.id.logout);
        MenuItem cancelMenuItem = menu.findItem(R.id.cancel);

        // With a selection, only cancel shows. With none in an Instagram order, only
        // logout shows. Otherwise neither item is visible.
        if (photosSelected) {
            logoutMenuItem.setVisible(false);
            cancelMenuItem.setVisible(true);
        } else if (!photosSelected && OrderUtils.TYPE == Constants.TYPE_INSTAGRAM) {
            logoutMenuItem.setVisible(true);
            cancelMenuItem.setVisible(false);
        } else {
            logoutMenuItem.setVisible(false);
            cancelMenuItem.setVisible(false);
        }


        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.photo_select_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // If order.exists(), the user must answer a non-cancelable CancelOrderDialog.
            // Otherwise the selection and price are reset before returning to the main activity.
            case android.R.id.home: {

                if (order.exists()) {
                    CancelOrderDialog dialog = new CancelOrderDialog();
                    dialog.setCancelable(false);
                    dialog.show(getSupportFragmentManager(), "AlneNia.CancelOrderDialog");
                } else {
                    removeSelection();
                    Common.startMainActivity(this);
                }
                handled = true;
                break;
            }
            case R.id.logout: {
                // Deletes the stored access token, then leaves through normal back navigation.
                Settings.removeAccessToken(context);
                onBackPressed();
                handled = true;
                break;
            }
            case R.id.cancel: {
                // The menu is rebuilt after clearing, so the visibility of logout and cancel
                // follows photosSelected, which is now false.
                removeSelection();
                supportInvalidateOptionsMenu();
                handled = true;
                break;
            }
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    private void setUi() {
        ab.setTitle(getString(R.string.ac_photo_select));
        prgPhotosLoading = (ProgressBar) findViewById(R.id.prgPhotosLoading);
        gridPhotos = (GridView) findViewById(R.id.gridGallery);
        gridPhotos.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override public void onScrollStateChanged(AbsListView absListView, int scrollState) {
            }

            @Override public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The last grid cell is visible only when lastInScreen equals totalItemCount:
                // first item 20 plus 12 visible makes 32 of 32, which triggers a load. onScroll
                // fires repeatedly, so loadingMore blocks a second request until onLoaded clears
                // it.
                int lastInScreen = firstVisibleItem + visibleItemCount;

                if (lastInScreen == totalItemCount) {
                    if (!loadingMore) {
                        loadPhotos();
                    }
                }
            }
        });
        gridPhotos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                onGridItemSelect(position);
            }
        });

        preliminaryPriceWrapper = (RelativeLayout) findViewById(R.id.preliminaryPriceWrapper);
        txtPreliminaryPrice = (TextView) findViewById(R.id.txtPreliminaryPrice);
        Button btnContinue = (Button) findViewById(R.id.btnContinue);
        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports the number of selected images and the order type as text before moving
                // on.
                FlurryUtils.stopSelectPhotos(
                    order.selectedImages.size(),
                    Common.typeToString(context, OrderUtils.TYPE));
                startOrderActivity();
            }
        });
    }

    /**
     * The adapter's count after the toggle decides the state. The first selection sets
     * photosSelected. Deselecting the last photo runs removeSelection, which resets the title and
     * hides the price bar. Any nonzero count updates the title and price. The menu is rebuilt on
     * every tap.
     */
    private void onGridItemSelect(int position) {
        photosAdapter.toggleSelection(position);
        int count = photosAdapter.getSelectedCount();

        boolean hasCheckedItems = count > 0;
        if (hasCheckedItems && !photosSelected) {
            photosSelected = true;
        } else if (!hasCheckedItems && photosSelected) {
            removeSelection();
        }

        if (photosSelected) {
            updateSelection(count);
        }

        supportInvalidateOptionsMenu();
    }

    /**
     * Shows the count in the title through R.string.selected and makes the price bar visible.
     */
    private void updateSelection(int count) {
        ab.setTitle(getString(R.string.selected, count));
        updatePrice(true);
    }

    private void removeSelection() {
        ab.setTitle(getString(R.string.ac_photo_select));
        photosSelected = false;
        // The adapter is still null if no batch has arrived yet, for example when home is pressed
        // early; only the grid reset is skipped in that case.
        if (photosAdapter != null) {
            photosAdapter.removeSelection();
        }
        updatePrice(false);
    }

    /**
     * Recomputes the price from the order; a price of zero or less clears the order. The price
     * text is refreshed even when the bar is about to be hidden. While the bar is shown, the grid
     * gets 70dp of bottom padding to make room for it.
     */
    private void updatePrice(boolean show) {

        order.setPrice();
        if (order.price <= 0) order.clear();
        txtPreliminaryPrice.setText(getString(R.string.price, df.format(order.getPreliminaryPrice())));

        int p = getPadding(5);

        if(show){
            preliminaryPriceWrapper.setVisibility(View.VISIBLE);
            gridPhotos.setPadding(p, p, p, getPadding(70));
        } else {
            preliminaryPriceWrapper.setVisibility(View.GONE);
            gridPhotos.setPadding(p, p, p, p);
        }
    }

    /**
     * Converts dp to pixels by screen density, rounding to the nearest value: 70dp at density 1.5
     * gives 105.5, which truncates to 105, and 5dp at 2.0 gives 10.5, which truncates to 10.
     */
    private int getPadding(int dp){
        final float scale = getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    private void loadPhotos() {
        // The provider is fetched for the current order type and reads from the static OFFSET.
        // onStart blocks further scroll loads and shows the spinner.
        PhotosProvider pp = PhotosProvider.getInstance(context, OrderUtils.TYPE);
        pp.retrieve(new PhotosLoadingListener() {
            @Override
            public void onStart() {
                loadingMore = true;
                prgPhotosLoading.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoaded(ArrayList<Image> images) {
                // The first non-empty batch creates the adapter, passing order.selectedImages
                // along, and later batches are appended. An empty or null batch shows the
                // no-photos text only if the grid was never shown, so running out of pages later
                // leaves the existing photos in place.
                if (images != null && images.size() > 0) {
                    if (photosAdapter == null) {
                        photosAdapter = new PhotoGridAdapter(context, images, order.selectedImages);
                        gridPhotos.setAdapter(photosAdapter);
                        gridPhotos.setVisibility(View.VISIBLE);
                    } else {
                        photosAdapter.addPhotos(images);
                    }
                } else {
                    if (!gridPhotos.isShown()) {
                        findViewById(R.id.txtNoPhotos).setVisibility(View.VISIBLE);
                    }
                }
                // Cleared whether or not photos arrived, so the next scroll to the end asks again.
                loadingMore = false;
                prgPhotosLoading.setVisibility(View.GONE);
            }
        }, PhotosProvider.OFFSET);
    }

    private void startOrderActivity() {
        Intent i = new Intent(this, OrderActivity.class);
        startActivity(i);
    }
}

/*
 * Lists every additional product through ProductListAdapter. The save menu item stores the product
 * selection held in the shared OrderUtils instance and finishes with RESULT_OK. The Up button goes
 * back through onBackPressed without saving.
 */
package kz.alnenia;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import kz.alnenia.adapters.ProductListAdapter;
import kz.alnenia.app.BaseListActivity;
import kz.alnenia.models.AdditionalProduct;
import kz.alnenia.utils.OrderUtils;

public class AdditionalProductsSelectActivity extends BaseListActivity {
	protected static final String APP_TAG = "AlneNia";
    protected static final boolean DEBUG = false;

    private OrderUtils order;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_additional_products_select);

        order = OrderUtils.getInstance(this);

        // The action bar is fetched here and enabled for Up navigation, which
        // onOptionsItemSelected handles as android.R.id.home.
        ab = getSupportActionBar();
        ab.setHomeButtonEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);

        ab.setTitle(getString(R.string.ac_additional_products_select));

        getListView().setAdapter(new ProductListAdapter(this, AdditionalProduct.getAll()));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getSupportMenuInflater().inflate(R.menu.save_menu, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean is_handled;

        switch (item.getItemId()) {
        case android.R.id.home:
            onBackPressed();
            is_handled = true;
            break;
        case R.id.save:
            // save() is skipped when nothing is selected, but the activity still finishes with
            // RESULT_OK, so the caller gets the same result either way.
            if ( order.selectedProducts.size() > 0 )
                order.save();
            setResult(RESULT_OK, new Intent());
            finish();
            is_handled = true;
            break;
        default:
            is_handled = super.onOptionsItemSelected(item);
        }

        return is_handled;
    }
}

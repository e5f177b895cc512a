/*
 * Full-screen gallery of the extra images for one product. The product id comes from the launching
 * intent's "product" extra, its images fill a looping pager, and the "description" extra is shown
 * under them. The title reads as current position out of total and changes with each page. A tap
 * on an image comes back through the adapter's click listener and toggles both the action bar and
 * the description.
 */
package kz.alnenia;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import java.util.ArrayList;

import kz.alnenia.adapters.AdditionalProductImagePagerAdapter;
import kz.alnenia.app.BaseActivity;
import kz.alnenia.listeners.ImagePagerClickListener;
import kz.alnenia.models.AdditionalProductImage;
import kz.alnenia.viewpager.LoopViewPager;

public class AdditionalProductImagePagerActivity extends BaseActivity {

TextView txtDescription;

@Override
public void onCreate(Bundle savedInstanceState) {
    // Requested before super.onCreate and setContentView, because window features must be set
    // before content is added. The overlay lets the action bar float over the images.
    requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_additional_product_image_pager);
    ab.setBackgroundDrawable(getResources().getDrawable(R.drawable.ab_bg_black));

    LoopViewPager pager = (LoopViewPager) findViewById(R.id.pager);
    int product_id = getIntent().getIntExtra("product", 0);
    final ArrayList<AdditionalProductImage> images = AdditionalProductImage.getByProduct(product_id);

    AdditionalProductImagePagerAdapter adapter = new AdditionalProductImagePagerAdapter(this, images, new ImagePagerClickListener() {
        @Override
        public void onClick() {
            toggleUiVisibility();
        }
    });
    pager.setAdapter(adapter);
    pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float offset, int offsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Pager positions are zero-based, so the third of five images is titled with 3 and 5.
            ab.setTitle(getString(R.string.among, position+1, images.size()));
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    });

    // The listener only fires on later page changes, so the first page's title is set here. With
    // an empty list it still shows 1 against a total of 0.
    ab.setTitle(getString(R.string.among, 1, images.size()));

    txtDescription = (TextView) findViewById(R.id.description);
    txtDescription.setText(getIntent().getStringExtra("description"));

}

/**
 * Flips the action bar and the description, each by its own current state. A tap hides both when
 * both are showing and shows both when both are hidden.
 */
private void toggleUiVisibility() {
    if ( ab.isShowing() ) {
        ab.hide();
    }
    else {
        ab.show();
    }

    if ( txtDescription.isShown() ) {
        txtDescription.setVisibility(View.GONE);
    }
    else {
        txtDescription.setVisibility(View.VISIBLE);
    }
}

}

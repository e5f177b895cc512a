/*
 * Pages through the order's selected images in a looping pager, starting at the index in the
 * "position" extra, which defaults to 0. The title is formatted from R.string.among with the
 * 1-based page number and the list size. The same selectedImages list feeds both the adapter and
 * the count, so the title total always matches the pager.
 */
package kz.alnenia;

import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.view.Window;

import kz.alnenia.adapters.PhotoPagerAdapter;
import kz.alnenia.app.BaseActivity;
import kz.alnenia.utils.OrderUtils;
import kz.alnenia.viewpager.LoopViewPager;

public class PhotoPagerActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_pager);

        ab.setBackgroundDrawable(getResources().getDrawable(R.drawable.ab_bg_black));
        final OrderUtils order = OrderUtils.getInstance(this);
        final LoopViewPager pager = (LoopViewPager) findViewById(R.id.pager);
        pager.setAdapter(new PhotoPagerAdapter(this, order.selectedImages));

        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override public void onPageSelected(int position) {
                // position is zero-based, so the third of 10 images formats as 3 and 10.
                ab.setTitle(getString(R.string.among, position + 1, order.selectedImages.size()));
            }

            @Override public void onPageScrollStateChanged(int state) {
            }
        });

        // The title is also written here so it is right even if no page-selected callback follows
        // the jump, for example when opening at position 0.
        int currentPosition = getIntent().getIntExtra("position", 0);
        pager.setCurrentItem(currentPosition, false);
        ab.setTitle(getString(R.string.among, currentPosition + 1, order.selectedImages.size()));
    }

}

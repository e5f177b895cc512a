/*
 * Shows one photo full-screen. The image URL comes from the "photo" intent extra, and Universal
 * Image Loader draws it into a zoomable PhotoView using display options chosen by the current
 * OrderUtils.TYPE. The listener shows the progress bar while the load runs.
 */
package kz.alnenia;

import android.os.Bundle;
import android.widget.ProgressBar;

import com.actionbarsherlock.view.Window;
import com.nostra13.universalimageloader.core.ImageLoader;

import kz.alnenia.app.BaseActivity;
import kz.alnenia.app.MyApplication;
import kz.alnenia.listeners.ProgressImageLoadingListener;
import kz.alnenia.utils.OrderUtils;

import uk.co.senab.photoview.PhotoView;

public class PhotoActivity extends BaseActivity {

    @Override public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

        // Sits after requestWindowFeature because Android only accepts window features that are
        // requested before content is added by setContentView.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_pager_item);
        ab.setTitle(getString(R.string.ac_photo_item));
        ab.setBackgroundDrawable(getResources().getDrawable(R.drawable.ab_bg_black));

        PhotoView photoView = (PhotoView) findViewById(R.id.image);
        ProgressBar loader = (ProgressBar) findViewById(R.id.loader);
        ImageLoader.getInstance().displayImage(getIntent().getStringExtra("photo"), photoView, MyApplication.getDisplayImageOptions(OrderUtils.TYPE, false), new ProgressImageLoadingListener(loader));
    }
}

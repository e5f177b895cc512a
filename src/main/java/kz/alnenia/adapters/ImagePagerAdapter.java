/*
 * Subclasses supply a count and a URL for each position. instantiateItem inflates image_pager_item
 * and asks ImageLoader to load that URL into its PhotoView with the options fixed at construction.
 * It passes the page's ProgressBar to the loading listener. The page view is also the key object
 * the pager keeps: destroyItem removes that same view, and isViewFromObject compares by identity.
 */
package kz.alnenia.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import kz.alnenia.R;
import kz.alnenia.listeners.ProgressImageLoadingListener;

import uk.co.senab.photoview.PhotoView;

/**
 * Base of the image pagers: each page is a zoomable PhotoView that Universal Image Loader fills
 * from getImageUrl, with a progress bar while it loads.
 */
public abstract class ImagePagerAdapter extends PagerAdapter {
    private LayoutInflater inflater;
    private DisplayImageOptions displayOptions;

    protected ImagePagerAdapter(Context context, DisplayImageOptions displayOptions) {
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.displayOptions = displayOptions;
    }

    /**
     * Called for each page as it is built; it must return the image address for that position.
     */
    protected abstract String getImageUrl(int position);

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // attachToRoot is false because the view is added explicitly below and also returned as
        // the page key.
        View view = inflater.inflate(R.layout.image_pager_item, container, false);
        PhotoView photoView = (PhotoView) view.findViewById(R.id.image);
        ProgressBar loader = (ProgressBar) view.findViewById(R.id.loader);

        // The load runs asynchronously, so the page is attached to the container before its image
        // arrives.
        ImageLoader.getInstance().displayImage(getImageUrl(position), photoView, displayOptions, new ProgressImageLoadingListener(loader));

        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}

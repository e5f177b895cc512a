/*
 * Hands the url of each AdditionalProductImage to the shared pager base. After the base has built
 * and attached a page, it hooks a tap handler onto that page's PhotoView, so a tap on the image
 * calls the listener's onClick.
 */
package kz.alnenia.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import kz.alnenia.R;
import kz.alnenia.app.MyApplication;
import kz.alnenia.listeners.ImagePagerClickListener;
import kz.alnenia.models.AdditionalProductImage;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Pages through the images of an additional product; a tap on an image goes to the listener.
 */
public class AdditionalProductImagePagerAdapter extends ImagePagerAdapter {
    private ArrayList<AdditionalProductImage> images;
    private ImagePagerClickListener listener;

    public AdditionalProductImagePagerAdapter(Context context, ArrayList<AdditionalProductImage> images, ImagePagerClickListener listener) {
        // Uses the simple options: the images are cached in memory and on disc, with no EXIF
        // handling.
        super(context, MyApplication.getSimpleDisplayImageOptions());
        this.images = images;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    protected String getImageUrl(int position) {
        return images.get(position).url;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The base inflates the page, starts the image load and adds the view to the container.
        // This override only adds tap handling on top.
        View view = (View) super.instantiateItem(container, position);

        PhotoView photoView = (PhotoView) view.findViewById(R.id.image);
        photoView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
            @Override
            public void onViewTap(View view, float x, float y) {
                // listener may be null; a tap then does nothing.
                if (listener != null) listener.onClick();
            }
        });

        return view;
    }
}

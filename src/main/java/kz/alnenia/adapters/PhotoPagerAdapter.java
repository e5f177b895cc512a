/*
 * Pages through Image records, taking each one's getImage() address and using the display options
 * for the current OrderUtils.TYPE.
 */
package kz.alnenia.adapters;

import android.content.Context;

import java.util.ArrayList;

import kz.alnenia.app.MyApplication;
import kz.alnenia.models.Image;
import kz.alnenia.utils.OrderUtils;

/**
 * Pages through the order's photos (the cropped copy when there is one).
 */
public class PhotoPagerAdapter extends ImagePagerAdapter {
    private ArrayList<Image> images;

    public PhotoPagerAdapter(Context context, ArrayList<Image> images) {
        // Memory caching is off. Gallery photos still get EXIF orientation; Instagram photos still
        // get disc caching.
        super(context, MyApplication.getDisplayImageOptions(OrderUtils.TYPE, false));
        this.images = images;
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    protected String getImageUrl(int position) {
        return images.get(position).getImage();
    }
}

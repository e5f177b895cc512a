/*
 * Feeds the url of each NewsImage to the base pager, which loads it with the simple options that
 * cache in memory and on disc.
 */
package kz.alnenia.adapters;

import android.content.Context;

import java.util.ArrayList;

import kz.alnenia.app.MyApplication;
import kz.alnenia.models.NewsImage;

/**
 * Pages through the images of a news post.
 */
public class SimpleImagePagerAdapter extends ImagePagerAdapter {
    private ArrayList<NewsImage> images;

    public SimpleImagePagerAdapter(Context context, ArrayList<NewsImage> images) {
        super(context, MyApplication.getSimpleDisplayImageOptions());
        this.images = images;
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    protected String getImageUrl(int position) {
        return images.get(position).url;
    }
}

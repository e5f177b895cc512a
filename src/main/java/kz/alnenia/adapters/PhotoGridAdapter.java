/*
 * Shows a grid of photo thumbnails for picking images to print. The selection lives in two places
 * that are kept in step: selectedItems, keyed by mediaId, drives the overlay on each cell, and
 * order.selectedImages on the shared OrderUtils holds the Image objects. The map can be seeded
 * from a list passed to the constructor. toggleSelection and removeSelection update both places
 * and then redraw. Thumbnails are loaded on demand by the shared ImageLoader, and a cell is
 * reloaded only when its image changes.
 */
package kz.alnenia.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import kz.alnenia.R;
import kz.alnenia.app.MyApplication;
import kz.alnenia.models.Image;
import kz.alnenia.utils.OrderUtils;

public class PhotoGridAdapter extends BaseAdapter {
    private ArrayList<Image> photos;
    /**
     * Presence of a mediaId means selected. The shown code only ever stores true, so
     * getSelectedCount can use the map size.
     */
    private HashMap<String, Boolean> selectedItems;
    private OrderUtils order;
    private Context context;
    /**
     * Static but assigned in every constructor, so the last adapter built decides the options for
     * all instances.
     */
    private static DisplayImageOptions displayOptions;
    private ImageLoader imageLoader;
    private static LayoutInflater inflater = null;

    public PhotoGridAdapter(Context context, ArrayList<Image> photos,
                            ArrayList<Image> selectedPhotos) {
        this.context = context;
        this.displayOptions = MyApplication
                .getDisplayImageOptions(OrderUtils.TYPE);
        this.inflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.imageLoader = ImageLoader.getInstance();
        this.order = OrderUtils.getInstance(this.context);

        this.selectedItems = new HashMap<String, Boolean>();
        // Pre-marks photos that were already chosen. A null or empty list leaves nothing selected.
        if (selectedPhotos != null && !selectedPhotos.isEmpty()) {
            for (Image p : selectedPhotos) {
                this.selectedItems.put(p.mediaId, true);
            }
        }

        this.photos = photos;
    }

    @Override
    public int getCount() {
        // A null photo list shows as an empty grid.
        return photos != null ? photos.size() : 0;
    }

    @Override
    public Image getItem(int position) {
        return photos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        ViewHolder holder;
        if (convertView == null) {
            vi = inflater.inflate(R.layout.photo_grid_item, null);
            holder = new ViewHolder();
            holder.imgPhoto = (ImageView) vi.findViewById(R.id.imgPhoto);
            holder.selectedWrapper = (RelativeLayout) vi.findViewById(R.id.selectedWrapper);
            vi.setTag(holder);
        } else {
            holder = (ViewHolder) vi.getTag();
        }
        Image photo = photos.get(position);

        // The ImageView's tag holds the thumbnail URI it last showed. A recycled cell that already
        // shows this photo is therefore not loaded again, and only a changed or never-used cell
        // calls the loader.
        if (holder.imgPhoto.getTag() == null || !holder.imgPhoto.getTag().toString().equals(photo.getThumbnail())) {
            ImageAware imageAware = new ImageViewAware(holder.imgPhoto, false);
            imageLoader.displayImage(photo.getThumbnail(), imageAware,
                    displayOptions);
        }
        // Set after the check above, so the next bind of this view can compare against it.
        holder.imgPhoto.setTag(photo.getThumbnail());

        // containsKey is tested first because get on a missing key returns null, and unboxing it
        // would then throw.
        if (selectedItems.containsKey(photo.mediaId)
                && selectedItems.get(photo.mediaId)) {
            holder.selectedWrapper.setVisibility(View.VISIBLE);
        } else {
            holder.selectedWrapper.setVisibility(View.GONE);
        }

        return vi;
    }

    /**
     * Appends to the existing list, so it must be non-null here.
     */
    public void addPhotos(ArrayList<Image> photos) {
        this.photos.addAll(photos);
        notifyDataSetChanged();
    }

    /**
     * Selecting resets the image's copy count to 1, stamps selectedAt and appends it to the order.
     * Deselecting removes the map entry and removes the image from order.selectedImages through
     * equals. Both branches redraw so the overlay follows.
     */
    public void toggleSelection(int position) {
        Image image = getItem(position);
        if (!selectedItems.containsKey(image.mediaId)) {
            selectedItems.put(image.mediaId, true);
            image.count = 1;
            image.selected = true;
            image.selectedAt = new Date();

            order.selectedImages.add(image);
        } else {
            selectedItems.remove(image.mediaId);
            order.selectedImages.remove(image);
        }
        notifyDataSetChanged();
    }

    /**
     * Replaces both collections with new empty ones instead of clearing them. Code still holding
     * the old order.selectedImages list keeps its contents.
     */
    public void removeSelection() {
        selectedItems = new HashMap<String, Boolean>();
        order.selectedImages = new ArrayList<Image>();
        notifyDataSetChanged();
    }

    /**
     * Equals the number of distinct selected mediaIds, because the map only holds selected
     * entries.
     */
    public int getSelectedCount() {
        return selectedItems.size();
    }

    private static class ViewHolder {
        ImageView imgPhoto;
        RelativeLayout selectedWrapper;
    }
}

/*
 * Edits the photos already in an order, reading and changing order.selectedImages on the shared
 * OrderUtils directly. Each row lets the user set 1 to 99 copies, uncheck the photo, preview it
 * or, in a gallery order, crop it. A warning shows when the photo does not fit the order
 * size. selectedItems mirrors each Image.selected by mediaId and decides how a row is drawn.
 * Changes to the checkbox go through selectView, which updates the Image, the map and the
 * OrderActivity. Changes to the copy count write to Image.count and also ask the activity to
 * refresh with updateUi(false).
 */
package kz.alnenia.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.internal.nineoldandroids.animation.ObjectAnimator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.seppius.i18n.plurals.PluralResources;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import kz.alnenia.ImageCropActivity;
import kz.alnenia.OrderActivity;
import kz.alnenia.PhotoActivity;
import kz.alnenia.R;
import kz.alnenia.app.MyApplication;
import kz.alnenia.models.Image;
import kz.alnenia.utils.Constants;
import kz.alnenia.utils.FileUtils;
import kz.alnenia.utils.OrderUtils;

import net.simonvt.numberpicker.NumberPicker;

public class PhotoListAdapter extends BaseAdapter {
    private final static String TAG = "AlneNia.PhotoListAdapter";
    private OrderActivity activity;
    private OrderUtils order;
    private HashMap<String, Boolean> selectedItems;
    private static LayoutInflater inflater = null;
    private ImageLoader imageLoader;
    private static DisplayImageOptions displayOptions;
    /**
     * Static, and it stays null if its construction fails below. getView calls it with no null
     * check.
     */
    private static PluralResources pluralResources;

    public PhotoListAdapter(OrderActivity activity) {
        this.activity = activity;
        order = OrderUtils.getInstance(this.activity);
        this.displayOptions = MyApplication
                .getDisplayImageOptions(OrderUtils.TYPE);
        this.inflater = (LayoutInflater) this.activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.imageLoader = ImageLoader.getInstance();

        try {
            this.pluralResources = new PluralResources(this.activity.getResources());
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        this.selectedItems = new HashMap<String, Boolean>();
        // The map is filled here and in addPhotos. Every image later shown needs an entry, because
        // getView unboxes the lookup result for each row.
        for (Image i : order.selectedImages) {
            this.selectedItems.put(i.mediaId, i.selected);
        }
    }

    @Override
    public int getCount() {
        return order.selectedImages.size();
    }

    @Override
    public Image getItem(int position) {
        return order.selectedImages.get(position);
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
            vi = inflater.inflate(R.layout.photo_list_item, null);
            holder = new ViewHolder();
            holder.imgPhoto = (ImageView) vi.findViewById(R.id.imgPhoto);
            holder.imgWarn = (ImageView) vi.findViewById(R.id.imgWarn);
            holder.check = (CheckBox) vi.findViewById(R.id.chkPhotoSelected);
            holder.count = (NumberPicker) vi.findViewById(R.id.numberPicker);
            holder.copiesText = (TextView) vi.findViewById(R.id.txtCopiesText);
            holder.btnCrop = (Button) vi.findViewById(R.id.btnCrop);

            vi.setTag(holder);
        } else {
            holder = (ViewHolder) vi.getTag();
        }
        final Image photo = order.selectedImages.get(position);

        // Unlike the grid adapter, this always starts a load, even when the recycled view already
        // shows the same thumbnail.
        imageLoader.displayImage(photo.getThumbnail(),
                holder.imgPhoto, displayOptions);
        holder.imgPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPhotoPager(photo.getImage());
            }
        });

        // The warning applies only to gallery orders. There the photo is checked against order.size
        // width and height through fitsSize.
        if (OrderUtils.TYPE == Constants.TYPE_GALLERY && !photo.fitsSize(order.size.width, order.size.height)) {
            holder.imgWarn.setVisibility(View.VISIBLE);
        } else {
            holder.imgWarn.setVisibility(View.GONE);
        }

        // Copies range from 1 to 99, and the wheel stops at both ends instead of wrapping around.
        holder.count.setMaxValue(99);
        holder.count.setMinValue(1);
        holder.count.setWrapSelectorWheel(false);
        holder.count.setValue(photo.count);
        // A final copy is needed so the anonymous listener below can reach this row's views.
        final ViewHolder finalHolder = holder;
        // Listeners are replaced at every bind, so a recycled row always acts on the photo bound
        // to it now.
        holder.count.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                if (oldVal != newVal) {
                    photo.count = newVal;
                    // Updates the plural label at once, then has the activity recount the order.
                    finalHolder.copiesText.setText(pluralResources.getQuantityString(R.plurals.copies, photo.count));
                    activity.updateUi(false);
                }
            }
        });
        holder.copiesText.setText(pluralResources.getQuantityString(R.plurals.copies, photo.count));
        // The tag carries this row's mediaId for the checked-change listener.
        holder.check.setTag(photo.mediaId);
        holder.check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean state) {
                String mediaId = compoundButton.getTag().toString();
                // setChecked further down in getView also fires this listener. The guard skips the
                // toggle when Image.selected already matches, so drawing a row does not flip its
                // state.
                if (photo.selected != state) {
                    toggleSelection(mediaId);
                }
            }
        });
        if (OrderUtils.TYPE == Constants.TYPE_GALLERY) {
            holder.btnCrop.setVisibility(View.VISIBLE);
            holder.btnCrop.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The photo is saved before the crop starts; startCropImage saves it again
                    // after copying.
                    photo.save();
                    startCropImage(photo);
                }
            });
        }

        // Selected rows are fully opaque on white with the picker enabled. Unselected rows fade to
        // 25% alpha on a clear background with the picker disabled. A zero duration makes the
        // alpha jump at once instead of animating.
        if (selectedItems.get(photo.mediaId)) {
            ObjectAnimator.ofFloat(vi, "alpha", 0.25F, 1.0F).setDuration(0).start();
            vi.setBackgroundColor(Color.WHITE);
            holder.count.setEnabled(true);
            holder.check.setChecked(true);
        } else {
            ObjectAnimator.ofFloat(vi, "alpha", 1F, 0.25F).setDuration(0).start();
            vi.setBackgroundColor(Color.TRANSPARENT);
            holder.count.setEnabled(false);
            holder.check.setChecked(false);
        }

        return vi;
    }

    public void addPhotos(ArrayList<Image> photos) {
        order.selectedImages.addAll(photos);
        for (Image i : photos) {
            this.selectedItems.put(i.mediaId, i.selected);
        }
        notifyDataSetChanged();
    }

    /**
     * Flips the value stored for mediaId. The key must already be in the map, or unboxing null
     * throws.
     */
    public void toggleSelection(String mediaId) {
        selectView(mediaId, !selectedItems.get(mediaId));
    }

    private void selectView(String mediaId, boolean state) {
        // Only the first image with a matching mediaId is updated.
        for (Image i : order.selectedImages) {
            if (i.mediaId.equals(mediaId)) {
                i.selected = state;
                break;
            }
        }
        // The activity is refreshed first, then the map is updated and the list redrawn with the
        // new state.
        activity.updateUi(false);
        selectedItems.put(mediaId, state);

        notifyDataSetChanged();
    }

    /**
     * Copies the standard image to the cropped path so the crop works on a copy. If the copy
     * throws, the error is printed and the crop does not start. The crop screen gets the path,
     * the image id and the order size as aspectX/aspectY, and is started for result with
     * REQUEST_IMAGE_CROP on the OrderActivity.
     */
    private void startCropImage(Image image) {
        Intent i = new Intent(activity, ImageCropActivity.class);
        String dest = image.getCroppedImagePath();
        try {
            FileUtils.copyFile(image.standard, dest);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        image.save();
        i.putExtra("image-path", dest);
        i.putExtra("image-id", image.getId());
        i.putExtra("aspectX", order.size.width);
        i.putExtra("aspectY", order.size.height);
        activity.startActivityForResult(i, Constants.REQUEST_IMAGE_CROP);
    }

    /**
     * Opens PhotoActivity with the full image path, not the thumbnail.
     */
    private void startPhotoPager(String image) {
        Intent i = new Intent(activity, PhotoActivity.class);
        i.putExtra("photo", image);
        activity.startActivity(i);
    }

    private static class ViewHolder {
        ImageView imgPhoto, imgWarn;
        CheckBox check;
        NumberPicker count;
        Button btnCrop;
        TextView copiesText;
    }
}

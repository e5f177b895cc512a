/*
 * Persists photos picked for print orders, each row tagged with an order id, a source type and a
 * cid, and maps each row to a displayable URI and size check. Callers tag and save batches through
 * store, read them back with getByOrder or getNotSent, and clear them with deleteByOrder or
 * deleteImage. A crop overrides the source everywhere: once cropped is set, cropPath is used for
 * display and for the size check instead of the source fields. Which source field is shown depends
 * on type.
 */
package kz.alnenia.models;

import android.graphics.BitmapFactory;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kz.alnenia.utils.Constants;
import kz.alnenia.utils.FileUtils;

@Table(name = "Images")
public class Image extends Model {

    /**
     * Identity key used by equals and by deleteImage.
     */
    @Column(name = "media_id")
    public String mediaId;

    @Column(name = "cid")
    public int cid;

    @Column(name = "selected")
    public boolean selected;

    @Column(name = "thumbnail")
    public String thumbnail;

    @Column(name = "low")
    public String low;

    @Column(name = "standard")
    public String standard;

    @Column(name = "type")
    public int type;

    /**
     * Holds the owning order's id and is stored in column order_id; store and the queries below
     * match on it.
     */
    @Column(name = "order_id")
    public long order;

    @Column(name = "count")
    public int count;

    @Column(name = "sent_at")
    public Date sentAt;

    @Column(name = "selected_at")
    public Date selectedAt;

    @Column(name = "cropped")
    public boolean cropped;

    @Column(name = "crop_path")
    public String cropPath;

    @Column(name = "file_length")
    public int fileLength;

    public static Image getById(long id)
    {
        return new Select()
                .from(Image.class)
                .where("id = ?", id)
                .executeSingle();
    }

    /**
     * Filters by type only, so every row of that type is returned whatever its selected flag is.
     */
    public static List<Image> getSelected(int type)
    {
        return new Select()
                .from(Image.class)
                .where("type = ?", type)
                .execute();
    }

    public static ArrayList<Image> getByOrder(long order, int type)
    {
        List<Image> images = new Select()
                .from(Image.class)
                .where("order_id = ? AND type = ?", order, type)
                .execute();

        return (ArrayList<Image>) images;
    }

    public static ArrayList<Image> getByOrder(long order, int type, int cid)
    {
        List<Image> images = new Select()
                .from(Image.class)
                .where("order_id = ? AND type = ? AND cid = ?", order, type, cid)
                .execute();

        return (ArrayList<Image>) images;
    }

    /**
     * Collects the rows first so the crop files they point to can be removed, then deletes the
     * rows themselves; reversing the order would lose the paths. Uncropped rows keep their source
     * files.
     */
    public static void deleteByOrder(long order, int type) {
        List<Image> images = new Select()
                .from(Image.class)
                .where("order_id = ? AND type = ?", order, type)
                .execute();

        for (Image i : images) {
            if (i.cropped) {
                FileUtils.deleteFile(i.cropPath);
            }
        }

        new Delete()
                .from(Image.class)
                .where("order_id = ? AND type = ?", order, type)
                .execute();
    }

    /**
     * Returns null, not an empty list, when order is 0; otherwise returns rows of any type with no
     * sentAt for that order.
     */
    public static ArrayList<Image> getNotSent(long order) {
        ArrayList<Image> list = null;

        if(order != 0) {
            List<Image> images = new Select()
                    .from(Image.class)
                    .where("sent_at is null AND order_id = ?", order)
                    .execute();

            list = (ArrayList<Image>) images;
        }

        return list;
    }

    /**
     * Overwrites type, order and cid on every image, then saves them all in one transaction. If a
     * save throws, endTransaction runs without the success mark and the batch is rolled back.
     */
    public static void store(ArrayList<Image> images, long order, int type, int cid)
    {
        ActiveAndroid.beginTransaction();
        try {
            for(Image i : images) {
                i.type = type;
                i.order = order;
                i.cid = cid;
                i.save();
            }

            ActiveAndroid.setTransactionSuccessful();
        }
        finally {
            ActiveAndroid.endTransaction();
        }
    }

    public String getThumbnail() {
        String image = null;

        if (cropped) {
            image = "file://" + cropPath;
        }
        else {
            switch (type) {
                case Constants.TYPE_INSTAGRAM:
                    image = thumbnail;
                    break;

                case Constants.TYPE_GALLERY:
                    image = "file://" + standard;
                    break;
            }
        }

        return image;
    }

    /**
     * Same precedence as getThumbnail, but Instagram rows use the standard field instead of the
     * thumbnail.
     */
    public String getImage() {
        String image = null;

        if (cropped) {
            image = "file://" + cropPath;
        }
        else {
            switch (type) {
                case Constants.TYPE_INSTAGRAM:
                    image = standard;
                    break;

                case Constants.TYPE_GALLERY:
                    image = "file://" + standard;
                    break;
            }
        }
        return image;
    }

    /**
     * Builds a fresh name from the current millisecond on every call and sets no field; the caller
     * must store the result in cropPath and set cropped.
     */
    public String getCroppedImagePath() {

        return FileUtils.CROPPED_IMAGES_PATH + "/" + System.currentTimeMillis() + ".jpg";
    }

    /**
     * Decodes only the bounds, so no pixels are loaded. For example, an 800x600 file checked
     * against 1000x500 fails on width and returns false.
     */
    public boolean fitsSize(int minWidth, int minHeight) {
        boolean fits = true;

        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inJustDecodeBounds = true;
        if (cropped) {
            BitmapFactory.decodeFile(cropPath, bmOptions);
        }
        else {
            BitmapFactory.decodeFile(standard, bmOptions);
        }

        int photoW = bmOptions.outWidth;
        int photoH = bmOptions.outHeight;

        if (photoW < minWidth || photoH < minHeight) {
            fits = false;
        }

        return fits;
    }

    /**
     * Two images are equal when their mediaId strings match, whatever their row ids or other
     * fields.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Image)) return false;

        final Image image = (Image) o;

        return image.mediaId.equals(mediaId);
    }

    /**
     * Removes every row with this media id across all orders and types, without deleting any crop
     * file.
     */
    public static void deleteImage(String mediaId) {
        new Delete()
                .from(Image.class)
                .where("media_id = ?", mediaId)
                .execute();
    }
}

/*
 * Maps the SizeTypes table, the groups that Size rows point to through typeId, and replaces the
 * whole stored set in one step. getAllBySource reads live types for the Instagram or gallery
 * source, ordered by weight. store first deletes the cached icon files. Inside one database
 * transaction it then removes all SizeType rows, downloads each new type's icon when a URL is
 * given, and saves the type and its sizes with the new row id. An exception before the commit
 * rolls back the database deletion, but the deleted files stay deleted.
 */
package kz.alnenia.models;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.SparseArray;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import kz.alnenia.utils.Constants;
import kz.alnenia.utils.FileUtils;

@Table(name = "SizeTypes")
public class SizeType extends Model {

    private static final String TAG = "AlneNia.SizeType";

    @Column(name = "title")
    public String title;

    @Column(name = "icon")
    public String icon;

    @Column(name = "iconUrl")
    public String iconUrl;

    @Column(name = "fitsInstagram")
    public boolean fitsInstagram;

    @Column(name = "fitsGallery")
    public boolean fitsGallery;

    @Column(name = "weight")
    public int weight;

    @Column(name = "deleted")
    public boolean deleted;

    /**
     * Not a column, so it only lives in memory. store reads the sizes by keys 0 up to their count.
     */
    public SparseArray<Size> sizes;

    public SizeType() {
    }

    public SizeType(String title, String icon) {
        this.title = title;
        this.icon = icon;
    }

    public static List<SizeType> getAllBySource(int type) {
        From from = new Select().from(SizeType.class);

        switch (type) {
            case Constants.TYPE_INSTAGRAM:
                from = from.where("fitsInstagram = 1 AND deleted = 0");
                break ;
            case Constants.TYPE_GALLERY:
                from = from.where("fitsGallery = 1 AND deleted = 0");
                break ;

        }

        return from.orderBy("weight")
                .execute();
    }

    /**
     * Null or empty input returns before anything is deleted, so the current files and rows are
     * kept.
     */
    public static void store(ArrayList<SizeType> sizeTypes) {
        if (sizeTypes == null || sizeTypes.size() < 1) {
            return;
        }

        //delete local icons
        File f = new File(FileUtils.SIZE_ICONS_PATH);
        // listFiles returns null when the folder is missing or unreadable, and the loop is then
        // skipped. The .nomedia marker is kept so Android's media scanner keeps ignoring the
        // folder.
        if (f.listFiles() != null) {
            for (File file : f.listFiles()) {
                if (!file.getName().equals(".nomedia"))
                    file.delete();
            }
        }
        ActiveAndroid.beginTransaction();
        try {
            new Delete().from(SizeType.class).execute();
            for (SizeType sizeType : sizeTypes) {
                // The literal string "null" counts as a missing URL, so no download is tried and
                // icon keeps its current value.
                if (sizeType.iconUrl != null && !sizeType.iconUrl.equals("null")) {

                    //download and save icon
                    Bitmap icon = null;
                    // A failed download is only logged. icon stays null and is still passed to
                    // FileUtils.saveSizeIcon.
                    try {
                        InputStream in = new URL(sizeType.iconUrl).openStream();
                        icon = BitmapFactory.decodeStream(in);
                        in.close();
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    sizeType.icon = FileUtils.saveSizeIcon(icon);
                }
                // The type must be saved first because that gives it the row id the sizes below
                // need as typeId.
                sizeType.save();

                //save current sizes
                for (int i = 0, len = sizeType.sizes.size(); i < len; i++) {
                    Size size = sizeType.sizes.get(i);
                    size.typeId = sizeType.getId();
                    size.save();
                }
            }
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }
}

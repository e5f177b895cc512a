/*
 * Maps rows of the Sizes table through ActiveAndroid and lets a Size move between Android
 * components as a Parcelable. The static queries filter on the fitsInstagram or fitsGallery flag
 * chosen by a Constants type value and skip rows marked deleted. Any other type value applies no
 * filter. typeId links a size to its SizeType row. writeToParcel and the Parcel constructor must
 * handle the same fields in the same order.
 */
package kz.alnenia.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;

import java.util.List;

import kz.alnenia.utils.Constants;

@Table(name = "Sizes")
public class Size extends Model implements Parcelable {

    /**
     * This column is unique and resolves conflicts with REPLACE. Saving a second Size with the
     * same nid replaces the stored row instead of raising a constraint error.
     */
    @Column(name = "nid", unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
    public int nid;

    @Column(name = "title")
    public String title;

    @Column(name = "description")
    public String description;

    @Column(name = "fitsGallery")
    public boolean fitsGallery;

    @Column(name = "fitsInstagram")
    public boolean fitsInstagram;

    @Column(name = "width")
    public int width;

    @Column(name = "height")
    public int height;

    @Column(name="resize")
    public int resize;

    @Column(name = "icon")
    public String icon;

    @Column(name = "image")
    public String image;

    @Column(name = "weight")
    public int weight;

    @Column(name = "deleted")
    public boolean deleted;

    /**
     * Holds the row id of the owning SizeType. SizeType.store sets it before each size is saved,
     * and getAllByType matches on it.
     */
    @Column(name = "typeId")
    public long typeId;

    /**
     * ActiveAndroid needs this no-argument constructor to build objects from query rows.
     */
    public Size() {

    }

    public Size(int nid, String title, String description, boolean fitsInstagram, boolean fitsGallery, int width, int height, int resize, String icon, String image, int weight, boolean deleted) {
        this.nid = nid;
        this.title = title;
        this.description = description;
        this.fitsGallery = fitsGallery;
        this.fitsInstagram = fitsInstagram;
        this.width = width;
        this.height = height;
        this.resize = resize;
        this.icon = icon;
        this.image = image;
        this.weight = weight;
        this.deleted = deleted;
    }

    /**
     * Counts matching rows by loading them all and taking the list size. For TYPE_INSTAGRAM only
     * rows with fitsInstagram = 1 and deleted = 0 count. For a value other than the two constants
     * the switch adds no where clause, so every row is counted, deleted ones included.
     */
    public static int getCountByType(int type) {
        From from = new Select().from(Size.class);

        switch (type) {
            case Constants.TYPE_INSTAGRAM:
                from = from.where("fitsInstagram = 1 AND deleted = 0");
                break ;
            case Constants.TYPE_GALLERY:
                from = from.where("fitsGallery = 1 AND deleted = 0");
                break ;
        }

        return from.execute().size();
    }

    /**
     * Uses the same filter as getCountByType plus typeId = ?, so only live sizes of one SizeType
     * come back, sorted by ascending weight. An unknown type value drops the whole where clause,
     * including the typeId condition.
     */
    public static List<Size> getAllByType(long typeId, int type) {
        From from = new Select().from(Size.class);

        switch (type) {
            case Constants.TYPE_INSTAGRAM:
                from = from.where("fitsInstagram = 1 AND deleted = 0 AND typeId = ?", typeId);
                break ;
            case Constants.TYPE_GALLERY:
                from = from.where("fitsGallery = 1 AND deleted = 0 AND typeId = ?", typeId);
                break ;

        }

        return from.orderBy("weight")
                .execute();
    }

    /**
     * Picks the matching live size with the lowest nid, because executeSingle takes only the first
     * row of the nid-ordered result.
     */
    public static Size getDefault(int type) {
        From from = new Select().from(Size.class);

        switch (type) {
            case Constants.TYPE_INSTAGRAM:
                from = from.where("fitsInstagram = 1 AND deleted = 0");
                break ;
            case Constants.TYPE_GALLERY:
                from = from.where("fitsGallery = 1 AND deleted = 0");
                break ;

        }

        return from.orderBy("nid")
                .executeSingle();
    }

    /**
     * Looks up by nid, the unique column, not by the ActiveAndroid row id.
     */
    public static Size getById(int nid) {
        return new Select().from(Size.class).where("nid = ?", nid).executeSingle();
    }

    // Parcelable

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The row id is a Long that may be null for an unsaved size, so it goes through writeValue
        // here and readValue in the constructor.
        dest.writeValue(this.getId());

        dest.writeInt(this.nid);
        dest.writeLong(this.typeId);
        dest.writeString(this.title);
        dest.writeString(this.description);
        // Each boolean is written as one byte, 1 for true and 0 for false. Reading treats any
        // non-zero byte as true.
        dest.writeByte((byte) (this.fitsInstagram ? 1 : 0));
        dest.writeByte((byte) (this.fitsGallery ? 1 : 0));
        dest.writeInt(this.width);
        dest.writeInt(this.height);
        dest.writeInt(this.resize);
        dest.writeString(this.icon);
        dest.writeString(this.image);
        dest.writeInt(this.weight);
        dest.writeByte((byte) (this.deleted ? 1 : 0));
    }

    public static final Parcelable.Creator<Size> CREATOR = new Parcelable.Creator<Size>() {
        public Size createFromParcel(Parcel source) {
            return new Size(source);
        }

        public Size[] newArray(int size) {
            return new Size[size];
        }

    };

    private Size(Parcel in) {

        // Reads the row id first, matching the order in writeToParcel, so the copy keeps pointing
        // at the same database row.
        mId = (Long) in.readValue(Long.class.getClassLoader());

        this.nid = in.readInt();
        this.typeId = in.readLong();
        this.title = in.readString();
        this.description = in.readString();
        this.fitsInstagram = in.readByte() != 0;
        this.fitsGallery = in.readByte() != 0;
        this.width = in.readInt();
        this.height = in.readInt();
        this.resize = in.readInt();
        this.icon = in.readString();
        this.image = in.readString();
        this.weight = in.readInt();
        this.deleted = in.readByte() != 0;
    }

}

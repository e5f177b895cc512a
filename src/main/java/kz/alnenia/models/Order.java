/*
 * Persists print orders locally. Lookups find an order by row id, find the one still booked (nid
 * 0) for a type and optional cid, or find a server order not yet uploaded. The setters stamp
 * updatedAt and save right away, so each status change is written as soon as it is made.
 */
package kz.alnenia.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.Date;

@Table(name = "Orders")
public class Order extends Model {

    /**
     * Zero marks a booked order, the case getBooked queries for. getToUpload matches this against
     * the id it is given.
     */
    @Column(name = "nid")
    public int nid;

    @Column(name = "contact")
    public long contact;

    @Column(name = "price")
    public int price;

    @Column(name = "paid")
    public boolean paid;

    @Column(name = "type")
    public int type;

    @Column(name = "cid")
    public int cid;

    @Column(name = "size")
    public int size;

    @Column(name = "city")
    public int city;

    @Column(name = "paper")
    public int paper;

    @Column(name = "image_cost")
    public int imageCost;

    @Column(name = "payment")
    public int payment;

    @Column(name = "delivery")
    public int delivery;

    @Column(name = "uploading")
    public boolean uploading;

    @Column(name = "uploaded")
    public boolean uploaded;

    @Column(name = "created_at")
    public Date createdAt;

    @Column(name = "updated_at")
    public Date updatedAt;

    @Column(name = "processed_at")
    public Date processedAt;

    /**
     * Stored in column images_count.
     */
    @Column(name = "images_count")
    public int imgCount;

    @Column(name = "shared")
    public boolean shared;

    @Column(name = "isFull")
    public boolean isFull;

    @Column(name = "coupon")
    public String coupon;

    @Column(name = "discount")
    public float discount;

    @Column(name = "include_disc")
    public boolean includeDisc;

    public static Order getById(long id)
    {
        return new Select()
                .from(Order.class)
                .where("id = ?", id)
                .executeSingle();
    }

    /**
     * Ignores cid, so with several booked orders of one type it returns whichever the database
     * yields first.
     */
    public static Order getBooked(int type)
    {
        return new Select()
                .from(Order.class)
                .where("nid = 0 AND type = ?", type)
                .executeSingle();
    }

    public static Order getBooked(int type, int cid)
    {
        return new Select()
                .from(Order.class)
                .where("nid = 0 AND type = ? AND cid = ?", type, cid)
                .executeSingle();
    }

    /**
     * Returns null once the order is marked uploaded or when no row has that nid.
     */
    public static Order getToUpload(int orderId)
    {
        return new Select()
                .from(Order.class)
                .where("nid = ? AND uploaded = ?", orderId, 0)
                .executeSingle();
    }

    /**
     * Persists at once, so an interrupted upload leaves uploading true until setUploaded runs.
     */
    public void setUploading() {
        uploading = true;
        updatedAt = new Date();
        save();
    }

    /**
     * Clears uploading and sets uploaded in the same save.
     */
    public void setUploaded() {
        uploading = false;
        uploaded = true;
        updatedAt = new Date();
        save();
    }

    /**
     * Marks the order paid and saves immediately, without touching the upload flags.
     */
    public void setPaid() {
        paid = true;
        updatedAt = new Date();
        save();
    }
}

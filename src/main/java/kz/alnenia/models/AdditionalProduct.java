/*
 * Stores the extra products offered with an order, with their images in a second table. store
 * replaces both tables in one transaction, writing each product and then one
 * AdditionalProductImage row per image value, linked by the product's nid. getAll and getById read
 * products back without filling images.
 */
package kz.alnenia.models;

import android.util.SparseArray;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.List;

@Table(name = "AdditionalProducts")
public class AdditionalProduct extends Model {

    /**
     * nid is unique and a conflict replaces the old row, so saving a product with a known nid
     * overwrites it.
     */
    @Column(name = "nid", unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
    public int nid;

    @Column(name = "title")
    public String title;

    @Column(name = "description")
    public String description;

    @Column(name = "icon")
    public String icon;

    @Column(name = "cost")
    public int cost;

    @Column(name = "maxOrderCount")
    public int maxOrderCount;

    @Column(name = "deleted")
    public boolean deleted;

    /**
     * This is not a column, so it lives only in memory. store writes just its values as image
     * rows, and its keys are dropped.
     */
    public SparseArray<String> images;

    public AdditionalProduct() {
    }

    public AdditionalProduct(int nid, String title, String description, String icon, int cost, int maxOrderCount, boolean deleted, SparseArray<String> images) {
        this.nid = nid;
        this.title = title;
        this.description = description;
        this.icon = icon;
        this.cost = cost;
        this.maxOrderCount = maxOrderCount;
        this.deleted = deleted;
        this.images = images;
    }

    public static ArrayList<AdditionalProduct> getAll()
    {
        List<AdditionalProduct> products = new Select()
                .from(AdditionalProduct.class)
                .where("deleted = 0")
                .execute();

        // Products marked deleted are left out here.
        return (ArrayList<AdditionalProduct>) products;
    }

    public static AdditionalProduct getById(int nid)
    {
        // Unlike getAll, this also finds deleted products. It gives null when no row has the nid.
        return new Select()
                .from(AdditionalProduct.class)
                .where("nid = ?", nid)
                .executeSingle();
    }

    public static void store(ArrayList<AdditionalProduct> products)
    {
        ActiveAndroid.beginTransaction();
        try {
            // Both tables are emptied even when products is null or empty, so such a call clears
            // every product and image.
            new Delete().from(AdditionalProduct.class).execute();
            new Delete().from(AdditionalProductImage.class).execute();

            if(products != null && products.size() > 0) {
                for(AdditionalProduct p : products) {
                    p.save();
                    if (p.images != null) {
                        int len = p.images.size();
                        for (int i = 0; i < len; i++) {
                            AdditionalProductImage api = new AdditionalProductImage();
                            api.url = p.images.valueAt(i);
                            // Rows link by nid, not by row id. Product 7 with images {0: u1, 1:
                            // u2} gives two rows with product = 7.
                            api.product = p.nid;
                            api.save();
                        }
                    }
                }
            }

            ActiveAndroid.setTransactionSuccessful();
        }
        finally {
            // If anything throws before setTransactionSuccessful, ending the transaction rolls
            // back the deletes and the saves together.
            ActiveAndroid.endTransaction();
        }
    }
}

/*
 * Caches the price table keyed by paper id and size id. store replaces the whole table, and
 * getCost and get look up one price, getCost falling back to another paper of the same size.
 */
package kz.alnenia.models;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.util.ArrayList;

@Table(name = "ImageCosts")
public class ImageCost extends Model {

    @Column(name = "paperId")
    public int paperId;

    @Column(name = "sizeId")
    public int sizeId;

    @Column(name = "cost")
    public int cost;

    public ImageCost() {
    }

    public ImageCost(int paperId, int sizeId, int cost) {
        this.paperId = paperId;
        this.sizeId = sizeId;
        this.cost = cost;
    }

    /**
     * A null or empty list leaves the table untouched. The wipe runs after beginTransaction, so it
     * is rolled back together with any failed save.
     */
    public static void store(ArrayList<ImageCost> imageCosts)
    {
        if(imageCosts != null && imageCosts.size() > 0) {
            ActiveAndroid.beginTransaction();

            new Delete()
                    .from(ImageCost.class)
                    .execute();

            try {
                for(ImageCost ic : imageCosts) {
                    ic.save();
                }

                ActiveAndroid.setTransactionSuccessful();
            }
            finally {
                ActiveAndroid.endTransaction();
            }
        }
    }

    /**
     * Tries the exact pair first, then the lowest paperId priced for that size. For example, a
     * request for paper 5, size 2 with rows (3,2) and (7,2) returns (3,2). Returns null if the
     * size has no rows.
     */
    public static ImageCost getCost(int paperId, int sizeId) {
        ImageCost ic =  new Select()
                .from(ImageCost.class)
                .where("paperId = ? AND sizeId = ?", paperId, sizeId)
                .executeSingle();

        if (ic == null) {
            ic = new Select()
                    .from(ImageCost.class)
                    .where("sizeId = ?", sizeId)
                    .orderBy("paperId")
                    .executeSingle();
        }

        return ic;
    }

    /**
     * Exact match only; returns null when the pair is absent, with no fallback.
     */
    public static ImageCost get(int paperId, int sizeId) {
        return new Select()
                .from(ImageCost.class)
                .where("paperId = ? AND sizeId = ?", paperId, sizeId)
                .executeSingle();
    }
}

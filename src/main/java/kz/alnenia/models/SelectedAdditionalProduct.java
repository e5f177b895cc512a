/*
 * Persists the extra products picked for an order, each tagged with the order id, type and cid
 * like Image rows. store tags and saves a batch, getByOrder reads rows back by order and type with
 * an optional cid, and deleteByOrder clears them.
 */
package kz.alnenia.models;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@Table(name = "SelectedAdditionalProducts")
public class SelectedAdditionalProduct extends Model {

    @Column(name = "product")
    public int product;

    @Column(name = "selected_at")
    public Date selectedAt;

    @Column(name = "count")
    public int count;

    @Column(name = "type")
    public int type;

    /**
     * Stored in column order_id; all queries match on it.
     */
    @Column(name = "order_id")
    public long order;

    @Column(name = "cid")
    public int cid;

    /**
     * Rows of every cid for this order and type.
     */
    public static ArrayList<SelectedAdditionalProduct> getByOrder(long order, int type)
    {
        List<SelectedAdditionalProduct> p = new Select()
                .from(SelectedAdditionalProduct.class)
                .where("order_id = ? AND type = ?", order, type)
                .execute();

        return (ArrayList<SelectedAdditionalProduct>) p;
    }

    /**
     * Narrows to one cid; use this when several cids share an order and type.
     */
    public static ArrayList<SelectedAdditionalProduct> getByOrder(long order, int type, int cid)
    {
        List<SelectedAdditionalProduct> p = new Select()
                .from(SelectedAdditionalProduct.class)
                .where("order_id = ? AND type = ? AND cid = ?", order, type, cid)
                .execute();

        return (ArrayList<SelectedAdditionalProduct>) p;
    }

    /**
     * Matches on order alone, so rows of every type and cid under that order are removed.
     */
    public static void deleteByOrder(long order) {
        new Delete()
                .from(SelectedAdditionalProduct.class)
                .where("order_id = ?", order)
                .execute();
    }

    /**
     * Overwrites type, order and cid on each product, then saves in one transaction. A throwing
     * save rolls the whole batch back.
     */
    public static void store(ArrayList<SelectedAdditionalProduct> products, long order, int type, int cid)
    {
        ActiveAndroid.beginTransaction();
        try {
            for(SelectedAdditionalProduct sp : products) {
                sp.type = type;
                sp.order = order;
                sp.cid = cid;
                sp.save();
            }

            ActiveAndroid.setTransactionSuccessful();
        }
        finally {
            ActiveAndroid.endTransaction();
        }
    }
}

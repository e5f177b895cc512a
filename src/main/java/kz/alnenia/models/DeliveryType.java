/*
 * Stores the delivery types with titles and deleted flags. store replaces the whole table with the
 * given list.
 */
package kz.alnenia.models;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;

import java.util.ArrayList;

@Table(name = "DeliveryTypes")
public class DeliveryType extends Model {

    /**
     * A repeated nid replaces the earlier row, so duplicates inside one list leave only the last
     * one saved.
     */
    @Column(name = "nid", unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
    public int nid;

    @Column(name = "title")
    public String title;

    @Column(name = "deleted")
    public boolean deleted;

    public DeliveryType() {
    }

    public DeliveryType(int nid, String title, boolean deleted) {
        this.nid = nid;
        this.title = title;
        this.deleted = deleted;
    }

    public static void store(ArrayList<DeliveryType> deliveryList)
    {
        // Nothing is deleted for a null or empty list. Otherwise the delete and the saves share
        // one transaction, and an exception rolls both back.
        if(deliveryList != null && deliveryList.size() > 0) {
            ActiveAndroid.beginTransaction();
            try {
                new Delete()
                        .from(DeliveryType.class)
                        .execute();

                for(DeliveryType dt : deliveryList) {
                    dt.save();
                }

                ActiveAndroid.setTransactionSuccessful();
            }
            finally {
                ActiveAndroid.endTransaction();
            }
        }
    }
}

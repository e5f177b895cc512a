/*
 * Caches available payment methods keyed by server nid. getAll returns every stored row, and store
 * replaces the table.
 */
package kz.alnenia.models;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.List;

@Table(name = "PaymentTypes")
public class PaymentType extends Model {

    /**
     * A row with a repeated nid replaces the earlier one.
     */
    @Column(name = "nid", unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
    public int nid;

    @Column(name = "title")
    public String title;

    @Column(name = "icon")
    public String icon;

    @Column(name = "iconRetina")
    public String iconRetina;

    @Column(name = "deleted")
    public boolean deleted;

    public PaymentType() {
    }

    public PaymentType(int nid, String title, String icon, String iconRetina, boolean deleted) {
        this.nid = nid;
        this.title = title;
        this.icon = icon;
        this.iconRetina = iconRetina;
        this.deleted = deleted;
    }

    /**
     * Returns every row, including those whose deleted flag is set.
     */
    public static List<PaymentType> getAll()
    {
        return new Select()
                .from(PaymentType.class)
                .execute();
    }

    /**
     * The wipe runs before and outside the transaction. A null or empty list therefore clears the
     * table, and a failed save rolls back only the inserts, leaving the table empty.
     */
    public static void store(ArrayList<PaymentType> paymentList)
    {
        new Delete()
                .from(PaymentType.class)
                .execute();

        if(paymentList != null && paymentList.size() > 0) {
            ActiveAndroid.beginTransaction();
            try {
                for(PaymentType pt : paymentList) {
                    pt.save();
                }

                ActiveAndroid.setTransactionSuccessful();
            }
            finally {
                ActiveAndroid.endTransaction();
            }
        }
    }
}

/*
 * Caches paper types by server nid and picks those priced for a given print size by reading
 * ImageCost. getAll and getDefault both depend on the ImageCost table being loaded. store replaces
 * the whole table.
 */
package kz.alnenia.models;

import android.util.Log;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.List;

@Table(name = "PaperTypes")
public class PaperType extends Model {

    /**
     * A row with an existing nid replaces the old one on save.
     */
    @Column(name = "nid", unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
    public int nid;

    @Column(name = "title")
    public String title;

    @Column(name = "description")
    public String description;

    @Column(name = "deleted")
    public boolean deleted;

    public PaperType() {
    }

    public PaperType(int nid, String title, String description, boolean deleted) {
        this.nid = nid;
        this.title = title;
        this.description = description;
        this.deleted = deleted;
    }

    /**
     * Builds a literal IN list from the paperIds priced for the size. For example, cost rows for
     * papers 1 and 3 give nid IN (1,3). The papers come back ordered by nid, and a repeated
     * paperId in the list is harmless.
     */
    public static List<PaperType> getAll(int size)
    {
        List<ImageCost> icResult = new Select()
                .from(ImageCost.class)
                .where("sizeId = ?", size)
                .orderBy("paperId")
                .execute();

        String whereClause = "nid IN (";

        int count = icResult.size();
        for(int i = 0; i < count; i++) {
            ImageCost ic = icResult.get(i);
            whereClause += ic.paperId;
            if (i != count - 1) {
                whereClause += ",";
            }
        }

        whereClause += ")";

        return new Select()
                .from(PaperType.class)
                .where(whereClause)
                .orderBy("nid")
                .execute();
    }

    /**
     * A null or empty list keeps the current rows. The wipe sits inside the transaction, so a
     * failed save restores the old rows too.
     */
    public static void store(ArrayList<PaperType> paperList)
    {
        if(paperList != null && paperList.size() > 0) {
            ActiveAndroid.beginTransaction();

            new Delete()
                    .from(PaperType.class)
                    .execute();

            try {
                for(PaperType pt : paperList) {
                    pt.save();
                }

                ActiveAndroid.setTransactionSuccessful();
            }
            finally {
                ActiveAndroid.endTransaction();
            }
        }
    }

    public static PaperType getById(int nid) {
        return new Select()
                .from(PaperType.class)
                .where("nid = ?", nid)
                .executeSingle();
    }

    /**
     * Picks the paper with the lowest paperId priced for the size. Throws when the size has no
     * price at all, but returns null if that paper's row is absent.
     */
    public static PaperType getDefault(int sizeId) {
        Log.i("Paper type size: ", String.valueOf(sizeId));

        ImageCost ic = new Select()
                .from(ImageCost.class)
                .where("sizeId = ?", sizeId)
                .orderBy("paperId")
                .executeSingle();

        if (ic == null) {
            throw new RuntimeException("No paper type specified");
        }
        else {
            return getById(ic.paperId);
        }
    }
}

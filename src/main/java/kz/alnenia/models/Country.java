/*
 * Stores the countries, each with a name and currency. getAll returns them ordered by nid, and
 * store swaps the whole list in one transaction.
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

@Table(name = "Countries")
public class Country extends Model {

    /**
     * Saving a country whose nid already exists replaces that row.
     */
    @Column(name = "nid", unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
    public int nid;

    @Column(name = "name")
    public String name;

    @Column(name = "currency")
    public String currency;

    public Country() {
    }

    public Country(int nid, String name, String currency) {
        this.nid = nid;
        this.name = name;
        this.currency = currency;
    }

    public static List<Country> getAll()
    {
        // Ordering by nid gives the same order on each call, so a position in a list built from it
        // maps back to the same country.
        return new Select()
                .from(Country.class)
                .orderBy("nid")
                .execute();
    }

    public static void store(ArrayList<Country> countries)
    {
        // A null or empty list is ignored and leaves the stored countries as they were. Otherwise
        // the delete and the saves share one transaction.
        if(countries != null && countries.size() > 0) {
            ActiveAndroid.beginTransaction();
            try {
                new Delete()
                        .from(Country.class)
                        .execute();

                for(Country c : countries) {
                    c.save();
                }

                ActiveAndroid.setTransactionSuccessful();
            }
            finally {
                ActiveAndroid.endTransaction();
            }
        }
    }
}

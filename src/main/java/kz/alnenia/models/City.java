/*
 * Stores the cities of each country, with their payment, courier and pickup options and costs. All
 * reads filter on Settings.current_country through the cid column, so one table can hold several
 * countries while only the current one is seen. store replaces one country's cities at a time, and
 * getDefault prefers the city titled Constants.DEFAULT_CITY.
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

import kz.alnenia.utils.Constants;
import kz.alnenia.utils.Settings;

@Table(name = "Cities")
public class City extends Model {

    @Column(name = "nid")
    public int nid;

    @Column(name = "title")
    public String title;

    @Column(name = "isCashPaymentAvailable")
    public boolean isCashPaymentAvailable;

    @Column(name = "isEpayPaymentAvailable")
    public boolean isEpayPaymentAvailable;

    @Column(name = "isCourierAvailable")
    public boolean isCourierAvailable;

    @Column(name = "courierDeliveryCost")
    public int courierDeliveryCost;

    @Column(name = "isPickupAvailable")
    public boolean isPickupAvailable;

    @Column(name = "pickupDeliveryCost")
    public int pickupDeliveryCost;

    @Column(name = "pickupDeliveryAddress")
    public String pickupDeliveryAddress;

    @Column(name = "pickupLat")
    public double pickupLat;

    @Column(name = "pickupLon")
    public double pickupLon;

    @Column(name = "deleted")
    public boolean deleted;

    /**
     * The country the city belongs to. The constructor leaves it 0, and store fills it in.
     */
    @Column(name = "cid")
    public int cid;

    public City() {
    }

    public City(int nid, String title, boolean isCashPaymentAvailable, boolean isEpayPaymentAvailable, boolean isCourierAvailable, int courierDeliveryCost, boolean isPickupAvailable, int pickupDeliveryCost, String pickupDeliveryAddress, double pickupLat, double pickupLon, boolean deleted) {
        this.nid = nid;
        this.title = title;
        this.isCashPaymentAvailable = isCashPaymentAvailable;
        this.isEpayPaymentAvailable = isEpayPaymentAvailable;
        this.isCourierAvailable = isCourierAvailable;
        this.courierDeliveryCost = courierDeliveryCost;
        this.isPickupAvailable = isPickupAvailable;
        this.pickupDeliveryCost = pickupDeliveryCost;
        this.pickupDeliveryAddress = pickupDeliveryAddress;
        this.pickupLat = pickupLat;
        this.pickupLon = pickupLon;
        this.deleted = deleted;
    }

    public static List<City> getAll()
    {
        // Only cities of the current country that are not marked deleted.
        return new Select()
                .from(City.class)
                .where("cid = ? AND deleted = 0", Settings.current_country)
                .execute();
    }

    public static City getById(int nid)
    {
        // Matches on nid within the current country, deleted or not. It gives null when nothing
        // matches.
        return new Select()
                .from(City.class)
                .where("nid = ? AND cid = ?", nid, Settings.current_country)
                .executeSingle();
    }

    public static City getDefault()
    {
        City city = new Select()
                .from(City.class)
                .where("cid = ? AND deleted = 0 AND title = ?", Settings.current_country, Constants.DEFAULT_CITY)
                .executeSingle();

        // When no city of the current country has the default title, any non-deleted city of that
        // country is taken. No order picks which one, and null comes back when the country has
        // none.
        if (city == null) {
            city = new Select()
                    .from(City.class)
                    .where("cid = ? AND deleted = 0", Settings.current_country)
                    .executeSingle();
        }

        return city;
    }

    public static void store(ArrayList<City> cities, int cid)
    {
        // A null or empty list changes nothing, so the country's stored cities stay as they were.
        if(cities != null && cities.size() > 0) {
            ActiveAndroid.beginTransaction();
            try {
                // Only this country's rows are deleted; cities of other countries stay.
                new Delete()
                        .from(City.class)
                        .where("cid = ?", cid)
                        .execute();

                for(City c : cities) {
                    // Each city is stamped with the cid given, overwriting its own value, before
                    // it is saved.
                    c.cid = cid;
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

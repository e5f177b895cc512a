/*
 * Stores contact details per country. getById finds one by row id within a given country, and
 * getDefault takes the current country's contact with the lowest row id.
 */
package kz.alnenia.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import kz.alnenia.utils.Settings;

@Table(name = "Contacts")
public class Contact extends Model {

    @Column(name = "title")
    public String title;

    @Column(name = "name")
    public String name;

    @Column(name = "address")
    public String address;

    @Column(name = "phone")
    public String phone;

    @Column(name = "email")
    public String email;

    @Column(name = "cid")
    public int cid;

    public static Contact getById(long id, int cid)
    {
        // Uses the cid passed in rather than Settings.current_country, so it can look outside the
        // current country.
        return new Select()
                .from(Contact.class)
                .where("id = ? AND cid = ?", id, cid)
                .executeSingle();
    }

    public static Contact getDefault()
    {
        return new Select()
                .from(Contact.class)
                .where("cid = ?", Settings.current_country)
                .orderBy("id")
                .executeSingle();
    }
}

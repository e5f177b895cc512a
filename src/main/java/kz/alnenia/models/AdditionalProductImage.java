/*
 * Holds one image address of an additional product. The product column stores that product's nid
 * rather than its row id, and getByProduct returns every row for a nid.
 */
package kz.alnenia.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.List;

@Table(name = "AdditionalProductImages")
public class AdditionalProductImage extends Model {

    @Column(name = "url")
    public String url;

    @Column(name = "product")
    public int product;

    public static ArrayList<AdditionalProductImage> getByProduct(int product)
    {
        List<AdditionalProductImage> images = new Select()
                .from(AdditionalProductImage.class)
                .where("product = ?", product)
                .execute();

        return (ArrayList<AdditionalProductImage>) images;
    }
}

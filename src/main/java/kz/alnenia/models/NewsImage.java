/*
 * Stores image URLs attached to a news item by its nid. The methods list them, fetch one, or
 * delete them for a given item.
 */
package kz.alnenia.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.List;

@Table(name = "NewsImages")
public class NewsImage extends Model {

    @Column(name = "url")
    public String url;

    @Column(name = "news")
    public int news;

    public static ArrayList<NewsImage> getByNews(int news)
    {
        List<NewsImage> news_images = new Select()
                .from(NewsImage.class)
                .where("news = ?", news)
                .execute();

        return (ArrayList<NewsImage>) news_images;
    }

    /**
     * The query has no ORDER BY, so the URL returned is whichever matching row the database yields
     * first. Returns null when the item has none.
     */
    public static String getFirstByNews(int news)
    {
        String url = null;
        NewsImage image = new Select()
                .from(NewsImage.class)
                .where("news = ?", news)
                .executeSingle();

        if (image != null) {
            url = image.url;
        }

        return url;
    }

    /**
     * Deletes every image row for the given news nid; News calls it before rewriting an item's
     * images.
     */
    public static void deleteByNews(int news)
    {
        new Delete()
                .from(NewsImage.class)
                .where("news = ?", news)
                .execute();
    }
}

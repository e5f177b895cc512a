/*
 * Stores news items and their image URLs, linked to NewsImage rows through nid. saveOne upserts
 * one item and store replaces the whole set. In both, the read flag comes from the ids kept in
 * Settings, and each item's images are rewritten from the images field.
 */
package kz.alnenia.models;

import android.util.SparseArray;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.List;

import kz.alnenia.utils.Settings;

@Table(name = "News")
public class News extends Model {

    private static final String TAG = "AlneNia.News";

    /**
     * Saving a News with an existing nid replaces that row instead of adding a duplicate.
     */
    @Column(name = "nid", unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
    public int nid;

    @Column(name = "title")
    public String title;

    @Column(name = "content")
    public String content;

    @Column(name = "is_read")
    public boolean isRead;

    /**
     * Not persisted. It must be non-null before saveOne or store, which read its size, and getAll
     * does not fill it.
     */
    public SparseArray<String> images;

    public static News getById(int nid)
    {
        return new Select()
                .from(News.class)
                .where("nid = ?", nid)
                .executeSingle();
    }

    public static List<News> getAll()
    {
        return new Select()
                .from(News.class)
                .orderBy("nid DESC")
                .execute();
    }

    /**
     * Loads every unread row just to count them.
     */
    public static int getUnreadCount()
    {
        return new Select()
                .from(News.class)
                .where("is_read = 0")
                .execute().size();
    }

    /**
     * Removes the item with the lowest nid, deleting its images first. Does nothing on an empty
     * table.
     */
    public static void deleteLast()
    {
        News news = new Select().from(News.class).orderBy("nid").limit(1).executeSingle();
        if (news == null) return;
        NewsImage.deleteByNews(news.nid);
        news.delete();
    }

    /**
     * The read flag is only ever raised from Settings, never cleared. Images are rebuilt only when
     * the save produced an id: old ones for this nid are dropped and one row is written per entry.
     */
    public static void saveOne(News news)
    {
        ActiveAndroid.beginTransaction();
        try {
            String[] readNidList = Settings.getReadNewsIds();
            if(isInRead(readNidList, news.nid)) {
                news.isRead = true;
            }
            news.save();
            if (news.getId() != null) {
                NewsImage.deleteByNews(news.nid);
                int len = news.images.size();
                for(int i = 0; i < len; i++) {
                    NewsImage ni = new NewsImage();
                    ni.url = news.images.get(i);
                    ni.news = news.nid;
                    ni.save();
                }
            }

            ActiveAndroid.setTransactionSuccessful();
        }
        finally {
            ActiveAndroid.endTransaction();
        }
    }

    /**
     * A non-empty list wipes News and NewsImage, then inserts inside one transaction. A null or
     * empty list clears both tables without a transaction.
     */
    public static void store(ArrayList<News> newsList)
    {
        if(newsList != null && newsList.size() > 0) {
            ActiveAndroid.beginTransaction();
            try {
                new Delete().from(News.class).execute();
                new Delete().from(NewsImage.class).execute();

                for(News n : newsList) {
                    // Settings is re-read for every item in the list.
                    String[] readNidList = Settings.getReadNewsIds();
                    if(isInRead(readNidList, n.nid)) {
                        n.isRead = true;
                    }
                    n.save();
                    if (n.images.size() > 0) {
                        // The tables were just emptied, so this only drops images written earlier
                        // in this same loop for a repeated nid.
                        if (n.getId() != null) {
                            NewsImage.deleteByNews(n.nid);
                        }

                        int len = n.images.size();
                        for (int i = 0; i < len; i++) {
                            NewsImage ni = new NewsImage();
                            ni.url = n.images.get(i);
                            ni.news = n.nid;
                            ni.save();
                        }
                    }
                }

                ActiveAndroid.setTransactionSuccessful();
            }
            finally {
                ActiveAndroid.endTransaction();
            }
        }
        else {
            new Delete().from(News.class).execute();
            new Delete().from(NewsImage.class).execute();
        }
    }

    /**
     * Returns true when any stored id parses to nid, and false for a null array.
     */
    private static boolean isInRead(String[] ids, int nid) {
        if(ids != null) {
            for(String id : ids) {
                if(nid == Integer.valueOf(id)) {

                    return true;
                }
            }
            return false;
        }

        return false;
    }
}

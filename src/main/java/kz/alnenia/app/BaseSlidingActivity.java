/*
 * Wraps each screen's layout in a SlidingMenu whose menu lists all News. The list is rebuilt from
 * the database on each onResume and each time the menu opens, and a tap on an item starts
 * NewsActivity with that item's nid. setContentView is overridden to put the layout inside the
 * menu, so it must be called after super.onCreate has created sm.
 */
package kz.alnenia.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.nostra13.universalimageloader.core.ImageLoader;

import kz.alnenia.NewsActivity;
import kz.alnenia.R;
import kz.alnenia.models.News;
import kz.alnenia.models.NewsImage;

/**
 * Activity with a side menu listing the news.
 */
public class BaseSlidingActivity extends BaseActivity {
    /**
     * Built in onCreate; it is null before that.
     */
    protected SlidingMenu sm;
    private ListView newsList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The home screen is the first one: nothing to go up to
        ab.setHomeButtonEnabled(false);
        ab.setDisplayHomeAsUpEnabled(false);

        sm = new SlidingMenu(this);
        // Inflated with no parent because the SlidingMenu takes the view itself.
        newsList = (ListView) getLayoutInflater().inflate(R.layout.menu_news, null);
        newsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Rows come from NewsMenuAdapter, so each item is a News.
                News news = (News) adapterView.getItemAtPosition(position);
                Intent i = new Intent(BaseSlidingActivity.this, NewsActivity.class);
                i.putExtra("news_id", news.nid);
                startActivity(i);
            }
        });
        sm.setMenu(newsList);
        // The news change after onResume (catalogue loaded, push received): list them anew on opening
        sm.setOnOpenListener(new SlidingMenu.OnOpenListener() {
            @Override
            public void onOpen() {
                newsList.setAdapter(new NewsMenuAdapter());
            }
        });
    }

    @Override
    public void setContentView(int layoutResID) {
        // The inflated layout becomes the menu's content view, and the SlidingMenu itself becomes
        // the activity's content.
        sm.setContent(getLayoutInflater().inflate(layoutResID, null));
        super.setContentView(sm);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new adapter re-reads News.getAll(), so new items and changed read flags show up.
        newsList.setAdapter(new NewsMenuAdapter());
    }

    public SlidingMenu getSlidingMenu() {
        return sm;
    }

    private class NewsMenuAdapter extends ArrayAdapter<News> {
        NewsMenuAdapter() {
            // News.getAll() is read once for each adapter; the list stays fixed until a new
            // adapter is set.
            super(BaseSlidingActivity.this, R.layout.news_menu_item, News.getAll());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused. Title, image and the unread marker are all set again
            // below, so no values from an earlier row remain.
            View vi = convertView;
            if (vi == null) {
                vi = getLayoutInflater().inflate(R.layout.news_menu_item, parent, false);
            }
            News news = getItem(position);

            ((TextView) vi.findViewById(R.id.txtNewsItemTitle)).setText(news.title);
            // The image loads asynchronously from the address getFirstByNews returns for this news
            // item.
            ImageLoader.getInstance().displayImage(NewsImage.getFirstByNews(news.nid),
                    (ImageView) vi.findViewById(R.id.imgNewsItem), MyApplication.getSimpleDisplayImageOptions());
            // Unread news are marked
            vi.findViewById(R.id.imgNewsUnread).setVisibility(news.isRead ? View.INVISIBLE : View.VISIBLE);

            return vi;
        }
    }
}

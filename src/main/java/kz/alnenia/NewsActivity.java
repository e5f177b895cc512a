/*
 * Shows one news item chosen by the "news_id" extra. The item is marked read in the item itself
 * and in Settings, the read is reported to Flurry, and the title and text are filled in. Its
 * images go into a pager with a circle indicator, or both views are hidden when there are none.
 */
package kz.alnenia;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

import kz.alnenia.adapters.SimpleImagePagerAdapter;
import kz.alnenia.app.BaseActivity;
import kz.alnenia.models.News;
import kz.alnenia.models.NewsImage;
import kz.alnenia.utils.FlurryUtils;
import kz.alnenia.utils.Settings;

public class NewsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news);
        ab.setTitle(getString(R.string.ac_news));

        // A missing extra gives id 0. When getById returns null the screen keeps the bare layout.
        News news = News.getById(getIntent().getIntExtra("news_id", 0));
        if(news != null) {
            // The read flag is saved on the item and the id is also recorded in Settings before
            // anything is displayed.
            news.isRead = true;
            Settings.addReadNewsId(news.nid);
            news.save();
            FlurryUtils.readNews(news.nid, news.title);
            TextView tvTitle = (TextView) findViewById(R.id.txtNewsTitle);
            tvTitle.setText(news.title);
            TextView tvContent = (TextView) findViewById(R.id.txtNewsContent);
            tvContent.setText(news.content);

            ArrayList<NewsImage> images = NewsImage.getByNews(news.nid);
            ViewPager pager = (ViewPager) findViewById(R.id.pager);
            CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.indicator);

            // A null or empty image list hides both the pager and its indicator instead of showing
            // an empty pager.
            if(images != null && images.size() > 0) {
                SimpleImagePagerAdapter adapter =  new SimpleImagePagerAdapter(this, NewsImage.getByNews(news.nid));
                pager.setAdapter(adapter);
                indicator.setViewPager(pager);
            } else {
                pager.setVisibility(View.GONE);
                indicator.setVisibility(View.GONE);
            }
        }
    }
}

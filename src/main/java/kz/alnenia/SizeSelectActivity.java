/*
 * Shows the size types for the current OrderUtils.TYPE as tabs over a pager. It opens on the tab
 * whose id matches the order's current size typeId. The indicator is bound after the pager has its
 * adapter, and only then moved to the chosen tab.
 */
package kz.alnenia;

import android.os.Bundle;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import java.util.List;

import kz.alnenia.adapters.SizePagerAdapter;
import kz.alnenia.app.BaseActivity;
import kz.alnenia.models.SizeType;
import kz.alnenia.utils.OrderUtils;
import kz.alnenia.utils.TabPageIndicator;

public class SizeSelectActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_size_select);

        ab.setTitle(getString(R.string.ac_size_select));

        // Stays 0 when no type matches, so the first tab opens.
        int currentPosition = 0;
        int itemPosition = 0;

        List<SizeType> types = SizeType.getAllBySource(OrderUtils.TYPE);
        OrderUtils order = OrderUtils.getInstance(this);
        for (SizeType sizeType : types){
            // Linear search by position in the list: ids 4, 7 and 9 with typeId 7 stop at
            // itemPosition 1.
            if(order.size.typeId == sizeType.getId().longValue()) {
                currentPosition = itemPosition;
                break;
            }
            itemPosition ++;
        }

        FragmentPagerAdapter adapter = new SizePagerAdapter(getSupportFragmentManager(), types);

        ViewPager pager = (ViewPager) findViewById(R.id.pager);

        pager.setAdapter(adapter);

        TabPageIndicator indicator = (TabPageIndicator) findViewById(R.id.indicator);
        indicator.setViewPager(pager);
        indicator.setCurrentItem(currentPosition);

    }

}

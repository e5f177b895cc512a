/*
 * Horizontal strip of tabs for a ViewPager. setViewPager registers the strip as the pager's page
 * listener, rebuilds one TabView per page with its title and an icon decoded from the adapter's
 * file path, and then selects the pager's current tab. Taps reach the pager through
 * setCurrentItem, and swipes come back through onPageSelected. Both paths end in selectTab, which
 * marks one tab selected and scrolls it toward the centre, and a selected TabView draws a bar
 * along its bottom edge.
 */
package kz.alnenia.utils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

/**
 * A row of tabs over a ViewPager whose adapter is an IconPagerAdapter. Each tab shows the page
 * title with the icon read from the adapter's icon file above it (no icon when there is no such
 * file). A tap on a tab opens its page, and the tab of the current page is underlined.
 */
public class TabPageIndicator extends HorizontalScrollView implements ViewPager.OnPageChangeListener {
    private static final String TAG = "AlneNia.TabPageIndicator";

    private static final int COLOR_INDICATOR = 0xFF33B5E5;
    private static final int COLOR_TEXT = 0xFF777777;
    private static final int COLOR_TEXT_SELECTED = 0xFF222222;

    private final LinearLayout mTabLayout;
    private final Paint mIndicatorPaint;
    /**
     * Underline height in pixels, 3dp converted once in the constructor.
     */
    private final int mIndicatorHeight;
    private final int mIconSize;

    private ViewPager mViewPager;

    public TabPageIndicator(Context context) {
        this(context, null);
    }

    public TabPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Stretches the tab row to the strip's width when the tabs are narrower, so the equal
        // weights from addTab share the full width.
        setFillViewport(true);

        mTabLayout = new LinearLayout(context);
        mTabLayout.setOrientation(LinearLayout.HORIZONTAL);
        addView(mTabLayout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));

        mIndicatorPaint = new Paint();
        mIndicatorPaint.setColor(COLOR_INDICATOR);
        mIndicatorHeight = dp(3);
        mIconSize = dp(32);
    }

    public void setViewPager(ViewPager view) {
        PagerAdapter adapter = view.getAdapter();
        mViewPager = view;
        // Replaces any page listener the pager had, so swipes keep the tabs in step.
        view.setOnPageChangeListener(this);

        mTabLayout.removeAllViews();
        // The adapter must implement IconPagerAdapter, or this cast throws.
        IconPagerAdapter iconAdapter = (IconPagerAdapter) adapter;
        int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            addTab(i, adapter.getPageTitle(i), iconAdapter.getIconPath(i));
        }

        selectTab(view.getCurrentItem());
    }

    public void setCurrentItem(int item) {
        mViewPager.setCurrentItem(item);
        selectTab(item);
    }

    private void addTab(final int index, CharSequence title, String iconPath) {
        TabView tab = new TabView(getContext());
        tab.setText(title);
        tab.setGravity(Gravity.CENTER);
        tab.setSingleLine(true);
        tab.setEllipsize(TextUtils.TruncateAt.END);
        tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        // Selected tabs use the darker text colour; the empty state set matches every other tab.
        tab.setTextColor(new ColorStateList(
                new int[][] { new int[] { android.R.attr.state_selected }, new int[0] },
                new int[] { COLOR_TEXT_SELECTED, COLOR_TEXT }));
        tab.setPadding(dp(12), dp(8), dp(12), dp(8));

        Drawable icon = loadIcon(iconPath);
        if (icon != null) {
            // Puts the icon above the title, sized by the bounds set in loadIcon.
            tab.setCompoundDrawables(null, icon, null, null);
            tab.setCompoundDrawablePadding(dp(4));
        }

        tab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setCurrentItem(index);
            }
        });

        // Width 0 with weight 1 gives every tab an equal share of the row.
        mTabLayout.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
    }

    private Drawable loadIcon(String iconPath) {
        // A null path or a file that does not exist gives no icon.
        if (iconPath == null || !new File(iconPath).exists()) return null;

        Bitmap bitmap = BitmapFactory.decodeFile(iconPath);

        // Fit the icon into mIconSize, keeping its proportions
        int width = mIconSize;
        int height = mIconSize;
        // The longer side gets mIconSize and the other side is scaled to match. With mIconSize 96
        // px, a 200x100 bitmap gives height 96*100/200 = 48, so 96x48, and a 100x200 bitmap gives
        // 48x96. Square bitmaps take the else branch and stay 96x96.
        if (bitmap.getWidth() > bitmap.getHeight()) {
            height = mIconSize * bitmap.getHeight() / bitmap.getWidth();
        } else {
            width = mIconSize * bitmap.getWidth() / bitmap.getHeight();
        }

        BitmapDrawable icon = new BitmapDrawable(getResources(), bitmap);
        icon.setBounds(0, 0, width, height);
        return icon;
    }

    private void selectTab(int index) {
        int count = mTabLayout.getChildCount();
        for (int i = 0; i < count; i++) {
            final View tab = mTabLayout.getChildAt(i);
            boolean selected = i == index;
            tab.setSelected(selected);
            if (selected) {
                // Bring the tab into view once it is laid out
                post(new Runnable() {
                    @Override
                    public void run() {
                        // Centres the tab in the strip. With a 400 px strip and a tab at left 600
                        // that is 100 wide, the target is 600 - (400 - 100) / 2 = 450.
                        smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
                    }
                });
            }
        }
    }

    private int dp(int value) {
        // Converts dp to pixels with the display density, truncating toward zero; at density 2.0,
        // dp(3) is 6.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        selectTab(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * A tab that underlines itself while selected.
     */
    private class TabView extends TextView {

        public TabView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            if (isSelected()) {
                // The bar covers the bottom mIndicatorHeight pixels across the full tab width.
                canvas.drawRect(0, getHeight() - mIndicatorHeight, getWidth(), getHeight(), mIndicatorPaint);
            }
        }
    }
}

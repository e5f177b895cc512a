package kz.alnenia.viewpager;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * A ViewPager whose pages loop: swiping past the last page shows the first and back past the
 * first shows the last.
 *
 * With n > 1 pages the adapter is wrapped into n + 2 inner pages: a copy of the last page in
 * front, the real pages, and a copy of the first page behind. When a swipe settles on one of the
 * copies the pager jumps, without animation, to the real page it shows. Everything outside (the
 * current item and the page listener) sees only the real positions 0..n-1. With one page there is
 * nothing to loop and the adapter is used as it is.
 */
public class LoopViewPager extends ViewPager {
    private static final String TAG = "AlneNia.LoopViewPager";

    private LoopPagerAdapter mAdapter;
    private OnPageChangeListener mOuterPageChangeListener;
    private int mPreviousPosition = -1;

    public LoopViewPager(Context context) {
        super(context);
        init();
    }

    public LoopViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        super.setOnPageChangeListener(onPageChangeListener);
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        mAdapter = new LoopPagerAdapter(adapter);
        mPreviousPosition = -1;
        super.setAdapter(mAdapter);
        super.setCurrentItem(mAdapter.toInnerPosition(0), false);
    }

    @Override
    public int getCurrentItem() {
        return mAdapter != null ? mAdapter.toRealPosition(super.getCurrentItem()) : 0;
    }

    @Override
    public void setCurrentItem(int item) {
        if (mAdapter == null) return;
        super.setCurrentItem(mAdapter.toInnerPosition(item));
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        if (mAdapter == null) return;
        super.setCurrentItem(mAdapter.toInnerPosition(item), smoothScroll);
    }

    @Override
    public void setOnPageChangeListener(OnPageChangeListener listener) {
        mOuterPageChangeListener = listener;
    }

    private final OnPageChangeListener onPageChangeListener = new OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (mAdapter != null && mOuterPageChangeListener != null) {
                mOuterPageChangeListener.onPageScrolled(mAdapter.toRealPosition(position), positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            if (mAdapter == null) return;

            int realPosition = mAdapter.toRealPosition(position);
            // The jump from a copy to its real page selects the same real page again: not reported
            if (realPosition != mPreviousPosition) {
                mPreviousPosition = realPosition;
                if (mOuterPageChangeListener != null) {
                    mOuterPageChangeListener.onPageSelected(realPosition);
                }
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (mAdapter != null && state == SCROLL_STATE_IDLE && mAdapter.isLooping()) {
                int position = LoopViewPager.super.getCurrentItem();
                if (position == 0 || position == mAdapter.getCount() - 1) {
                    LoopViewPager.super.setCurrentItem(mAdapter.toInnerPosition(mAdapter.toRealPosition(position)), false);
                }
            }
            if (mOuterPageChangeListener != null) {
                mOuterPageChangeListener.onPageScrollStateChanged(state);
            }
        }
    };

    /**
     * Puts a copy of the last page before the first and a copy of the first after the last.
     */
    private static class LoopPagerAdapter extends PagerAdapter {
        private PagerAdapter adapter;

        LoopPagerAdapter(PagerAdapter adapter) {
            this.adapter = adapter;
        }

        boolean isLooping() {
            return adapter.getCount() > 1;
        }

        int toRealPosition(int position) {
            if (!isLooping()) return position;

            int count = adapter.getCount();
            return ((position - 1) % count + count) % count;
        }

        int toInnerPosition(int realPosition) {
            return isLooping() ? realPosition + 1 : realPosition;
        }

        @Override
        public int getCount() {
            return isLooping() ? adapter.getCount() + 2 : adapter.getCount();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return adapter.instantiateItem(container, toRealPosition(position));
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            adapter.destroyItem(container, toRealPosition(position), object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return adapter.isViewFromObject(view, object);
        }
    }
}

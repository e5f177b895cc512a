/*
 * Supplies one tab per size type, taking the tab's title and icon from the type. It builds each
 * tab's fragment from the sizes of that type, filtered by the order type in OrderUtils.TYPE.
 */
package kz.alnenia.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

import kz.alnenia.fragments.SizeFragment;
import kz.alnenia.models.Size;
import kz.alnenia.models.SizeType;
import kz.alnenia.utils.IconPagerAdapter;
import kz.alnenia.utils.OrderUtils;

// вкладки для опций печаток
public class SizePagerAdapter extends FragmentPagerAdapter implements IconPagerAdapter {
    private List<SizeType> types;

    public SizePagerAdapter(FragmentManager fm, List<SizeType> types) {
        super(fm);
        this.types = types;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return types.get(position).title;
    }

    @Override
    public String getIconPath(int index) {
        return types.get(index).icon;
    }

    @Override
    public Fragment getItem(int position) {
        SizeType type = types.get(position);
        // The raw cast assumes getAllByType returns an ArrayList. FragmentPagerAdapter calls
        // getItem only when it holds no fragment for that position yet, so this query runs each
        // time a tab's fragment is created.
        ArrayList<Size> sizes = (ArrayList)Size.getAllByType(type.getId(), OrderUtils.TYPE);
        return SizeFragment.newInstance(sizes);
    }

    @Override
    public int getCount() {
        return types.size();
    }
}

/*
 * Turns a tap in one list of sizes into the order's size. newInstance packs the list into the
 * fragment arguments, and onActivityCreated reads it back and picks a single adapter for the whole
 * list. onListItemClick writes the pick into the shared OrderUtils and then finishes the host
 * activity.
 */
package kz.alnenia.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListFragment;

import java.util.ArrayList;

import kz.alnenia.adapters.SizeDesignListAdapter;
import kz.alnenia.adapters.SizeListAdapter;
import kz.alnenia.models.Size;
import kz.alnenia.utils.OrderUtils;

/**
 * One tab of SizeSelectActivity: the sizes of one size type. Sizes with design images are drawn
 * as pictures, the others as plain rows. A pick becomes the order's size and closes the screen
 * with RESULT_OK.
 */
public class SizeFragment extends SherlockListFragment {
    private static final String TAG = "AlneNia.SizeFragment";
    private static final String ARG_SIZES = "sizes";

    public static SizeFragment newInstance(ArrayList<Size> sizes) {
        SizeFragment fragment = new SizeFragment();

        // Keeping the sizes in the arguments bundle lets them be read back when the system
        // recreates the fragment.
        Bundle args = new Bundle();
        args.putParcelableArrayList(ARG_SIZES, sizes);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ArrayList<Size> sizes = getArguments().getParcelableArrayList(ARG_SIZES);
        // A missing list becomes an empty one, so the adapter is never given null.
        if (sizes == null) sizes = new ArrayList<Size>();

        // One size with an image is enough. For [a without image, b with image] the loop stops at
        // b, and the whole list, a included, uses the design adapter.
        boolean hasDesigns = false;
        for (Size size : sizes) {
            if (size.image != null) {
                hasDesigns = true;
                break;
            }
        }

        if (hasDesigns) {
            setListAdapter(new SizeDesignListAdapter(getActivity(), sizes));
        } else {
            setListAdapter(new SizeListAdapter(getActivity(), sizes));
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The item comes from whichever adapter was chosen above, so a position maps to the same
        // Size in both layouts.
        Size size = (Size) getListAdapter().getItem(position);
        Log.i(TAG, "Size picked: " + size.nid);

        Activity activity = getActivity();
        OrderUtils order = OrderUtils.getInstance(activity);
        order.setSize(size.nid);
        // setImageCost runs after setSize, so it works with the new size already set.
        order.setImageCost();

        activity.setResult(Activity.RESULT_OK);
        activity.finish();
    }
}

/*
 * Lists the paper types available for the current order's size. A tap sets that paper on the order
 * singleton, recalculates the image cost and returns RESULT_OK to the caller.
 */
package kz.alnenia;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import java.util.List;

import kz.alnenia.adapters.PaperListAdapter;
import kz.alnenia.app.BaseListActivity;
import kz.alnenia.models.PaperType;
import kz.alnenia.utils.OrderUtils;

public class PaperSelectActivity extends BaseListActivity {

    private List<PaperType> papers;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ab.setTitle(getString(R.string.ac_paper_select));
        /*Set divider color*/
        getListView().setDivider(getResources().getDrawable(R.drawable.simple_list_divider));
        getListView().setDividerHeight(1);
        // The list is filtered by the order's size nid. The same list is given to the adapter and
        // used in onListItemClick, so a row position maps to the right paper.
        papers = PaperType.getAll(OrderUtils.getInstance(this).size.nid);
        setListAdapter(new PaperListAdapter(this, papers));
    }

    @Override
    public void onListItemClick(ListView l, View v, final int position, long id) {
        super.onListItemClick(l, v, position, id);
        OrderUtils order = OrderUtils.getInstance(this);
        order.setPaper(papers.get(position).nid);
        // Runs after setPaper, so the cost is calculated with the newly chosen paper.
        order.setImageCost();
        setResult(RESULT_OK, new Intent());
        finish();
    }
}

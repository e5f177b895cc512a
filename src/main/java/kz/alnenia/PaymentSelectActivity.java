/*
 * Lists every payment type. A tap stores the chosen type's nid on the order singleton and returns
 * RESULT_OK to the caller.
 */
package kz.alnenia;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import java.util.List;

import kz.alnenia.adapters.PaymentListAdapter;
import kz.alnenia.app.BaseListActivity;
import kz.alnenia.models.PaymentType;
import kz.alnenia.utils.OrderUtils;

public class PaymentSelectActivity extends BaseListActivity {

    private List<PaymentType> types;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The stored list is kept so the clicked row position can be mapped back to its
        // PaymentType.
        types = PaymentType.getAll();
        ListView listView = getListView();
        listView.setDivider(getResources().getDrawable(R.drawable.icon_list_divider));
        listView.setDividerHeight(1);
        setListAdapter(new PaymentListAdapter(this, types));
    }

    @Override
    public void onListItemClick(ListView l, View v, final int position, long id) {
        super.onListItemClick(l, v, position, id);
        // Only the nid is stored on the order, taken from the same list the adapter shows.
        OrderUtils.getInstance(this).setPayment(types.get(position).nid);
        setResult(RESULT_OK, new Intent());
        finish();
    }
}

/*
 * Lists all cities. Tapping one stores its nid as the order's city in OrderUtils and finishes with
 * RESULT_OK, which DeliveryActivity receives under REQUEST_CITY_SELECT.
 */
package kz.alnenia;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import java.util.List;

import kz.alnenia.adapters.CityListAdapter;
import kz.alnenia.app.BaseListActivity;
import kz.alnenia.models.City;
import kz.alnenia.utils.OrderUtils;

public class CitySelectActivity extends BaseListActivity {

    private List<City> cities;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ab.setTitle(getString(R.string.ac_city_select));

        getListView().setDivider(getResources().getDrawable(R.drawable.simple_list_divider));
        getListView().setDividerHeight(1);

        cities = City.getAll();
        setListAdapter(new CityListAdapter(this, cities));
    }

    @Override
    public void onListItemClick(ListView parent, View v, int position, long id) {
        super.onListItemClick(parent, v, position, id);

        // The adapter was built on this same cities list, so the clicked position indexes it
        // directly.
        OrderUtils.getInstance(this).setCity(cities.get(position).nid);

        setResult(RESULT_OK, new Intent());
        finish();
    }

}

/*
 * Shows a list of cities, one row per City, and puts a check icon on the row whose nid equals the
 * city held by the shared OrderUtils order. A row is inflated only when no recycled view is given.
 * Its widgets are kept in a ViewHolder stored as the view's tag, so later binds only reset the
 * title and the check state.
 */
package kz.alnenia.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import kz.alnenia.R;
import kz.alnenia.models.City;
import kz.alnenia.utils.OrderUtils;

public class CityListAdapter extends BaseAdapter {
    private Context context;
    private List<City> items;
    private OrderUtils order;
    /**
     * Static, so every new adapter overwrites the inflater that all instances use.
     */
    private static LayoutInflater inflater = null;

    public CityListAdapter(Context context, List<City> items) {
        this.context = context;
        this.items = items;
        inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        order = OrderUtils.getInstance(this.context);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public City getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids shift whenever the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        ViewHolder holder;
        if (convertView == null) {
            vi = inflater.inflate(R.layout.city_item, parent, false);
            holder = new ViewHolder();
            holder.title = (TextView) vi.findViewById(R.id.txtTitle);
            holder.check = (ImageView) vi.findViewById(R.id.imgCheck);
            vi.setTag(holder);
        } else {
            holder = (ViewHolder) vi.getTag();
        }
        City item = getItem(position);
        holder.title.setText(item.title);

        // Compares nid values, so order.city must be set before the list is drawn, or this line
        // throws.
        if (order.city.nid == item.nid) {
            holder.check.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the icon's space, so the row layout is the same
            // whether checked or not.
            holder.check.setVisibility(View.INVISIBLE);
        }
        return vi;
    }

    private static class ViewHolder {
        TextView title;
        ImageView check;
    }
}

/*
 * Binds sizes to selectable rows that show an icon, title, optional description, cost and a check
 * mark. Each getView call reuses or inflates a row, caches its child views in a ViewHolder tag,
 * then fills it from the Size at that position. The cost comes from the pair of the order's
 * current paper and the row's size. The check mark flags the size currently held by the shared
 * order object. Rows read these order values only when bound, so a change to the order shows up
 * only as rows are rebound.
 */
package kz.alnenia.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import kz.alnenia.R;
import kz.alnenia.models.ImageCost;
import kz.alnenia.models.Size;
import kz.alnenia.utils.OrderUtils;

public class SizeListAdapter extends BaseAdapter {
    private static LayoutInflater inflater = null;

    private Context context;
    private List<Size> sizes;
    private ImageLoader imageLoader;
    private OrderUtils order;

    public SizeListAdapter(Context ctx, List<Size> sizes){
        this.context = ctx;
        this.sizes = sizes;

        // The inflater field is static even though it is assigned through this, so the most
        // recently built adapter sets it for all instances.
        this.inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.imageLoader = ImageLoader.getInstance();
        this.order = OrderUtils.getInstance(this.context);
    }

    @Override
    public int getCount() {
        return this.sizes.size();
    }

    @Override
    public Size getItem(int position) {
        return this.sizes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi=convertView;
        ViewHolder holder;

        if(convertView == null){
            // Passing the parent with attachToRoot false applies the row's root layout parameters
            // while leaving attachment to the list.
            vi = inflater.inflate(R.layout.size_item, parent, false);
            holder = new ViewHolder();
            holder.icon = (ImageView)vi.findViewById(R.id.imgIcon);
            holder.title = (TextView)vi.findViewById(R.id.txtTitle);
            holder.description = (TextView)vi.findViewById(R.id.txtDescription);
            holder.value = (TextView)vi.findViewById(R.id.txtValue);
            holder.check = (ImageView)vi.findViewById(R.id.imgCheck);
            vi.setTag(holder);
        }
        else {
            holder=(ViewHolder)vi.getTag();
        }

        Size size = this.getItem(position);

        imageLoader.displayImage(size.icon, holder.icon);
        holder.title.setText(size.title);

        holder.description.setText(size.description);
        // A null or empty description collapses its view with GONE, so the row reserves no space
        // for it.
        if(size.description != null && !size.description.isEmpty()){
            holder.description.setVisibility(View.VISIBLE);
        }
        else {
            holder.description.setVisibility(View.GONE);
        }

        ImageCost ic = ImageCost.getCost(order.paper.nid, size.nid);
        // Clearing the text when no cost exists keeps a recycled row from showing another size's
        // cost.
        if (ic != null) holder.value.setText(this.context.getString(R.string.cost, ic.cost));
        else holder.value.setText(null);

        // чекбокс
        if (order.size.nid == size.nid){
            // INVISIBLE rather than GONE keeps the check mark's space, so rows stay aligned
            // whether or not they are selected.
            holder.check.setVisibility(View.VISIBLE);
        } else {
            holder.check.setVisibility(View.INVISIBLE);
        }

        return vi;
    }

    private static class ViewHolder{
        ImageView icon;
        TextView title;
        TextView description;
        TextView value;
        ImageView check;
    }
}

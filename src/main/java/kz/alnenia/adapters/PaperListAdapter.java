/*
 * Shows the paper types that can be ordered. Each row shows a title, the cost for the order's
 * current size and a check icon on the paper chosen in the shared OrderUtils order. The rows are
 * recycled through a ViewHolder kept in the view's tag. The cost on every row depends on
 * order.size, so the list must be redrawn after the size changes to show the right prices.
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
import kz.alnenia.models.ImageCost;
import kz.alnenia.models.PaperType;
import kz.alnenia.utils.OrderUtils;

public class PaperListAdapter extends BaseAdapter {
    private Context context;
    private List<PaperType> items;
    private OrderUtils order;
    /**
     * Static, so it is replaced for all instances each time an adapter is built.
     */
    private static LayoutInflater inflater = null;

    public PaperListAdapter(Context context, List<PaperType> items) {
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
    public PaperType getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the position, not the paper nid.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        ViewHolder holder;
        if (convertView == null) {
            vi = inflater.inflate(R.layout.paper_item, parent, false);
            holder = new ViewHolder();
            holder.title = (TextView) vi.findViewById(R.id.txtTitle);
            holder.value = (TextView) vi.findViewById(R.id.txtValue);
            holder.check = (ImageView) vi.findViewById(R.id.imgCheck);
            vi.setTag(holder);
        } else {
            holder = (ViewHolder) vi.getTag();
        }
        PaperType paper = getItem(position);
        holder.title.setText(paper.title);

        // The price is looked up by the pair of paper nid and order.size nid, and ic is used
        // without a check. So every paper listed needs a cost for the size that is selected now,
        // and order.size must be set.
        ImageCost ic = ImageCost.getCost(paper.nid, order.size.nid);
        // The cost value is placed into the R.string.cost format string.
        holder.value.setText(context.getString(R.string.cost, ic.cost));

        // Only the row whose nid matches the chosen paper shows the check, and every other row is
        // reset. This is needed because rows are recycled.
        if (order.paper.nid == paper.nid) {
            holder.check.setVisibility(View.VISIBLE);
        } else {
            holder.check.setVisibility(View.INVISIBLE);
        }
        return vi;
    }

    private static class ViewHolder {
        TextView title;
        TextView value;
        ImageView check;
    }
}

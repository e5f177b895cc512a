/*
 * Lists the payment methods, each with an icon, a title and a check mark on the method stored in
 * the shared OrderUtils order. Rows are inflated once and reused through a ViewHolder in the
 * view's tag, and each bind resets the icon, title and check. Choosing a method happens elsewhere:
 * the adapter only reads order.payment.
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
import kz.alnenia.models.PaymentType;
import kz.alnenia.utils.OrderUtils;
import kz.alnenia.utils.RUtils;

public class PaymentListAdapter extends BaseAdapter {
    private Context context;
    private List<PaymentType> types;
    private OrderUtils order;
    /**
     * Static, so each new adapter replaces the inflater for all instances.
     */
    private static LayoutInflater inflater = null;

    public PaymentListAdapter(Context context, List<PaymentType> types) {
        this.context = context;
        this.types = types;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        order = OrderUtils.getInstance(this.context);
    }

    @Override
    public int getCount() {
        return types.size();
    }

    @Override
    public PaymentType getItem(int position) {
        return types.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, not the payment nid.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        ViewHolder holder;
        if (convertView == null) {
            vi = inflater.inflate(R.layout.payment_item, parent, false);
            holder = new ViewHolder();
            holder.icon = (ImageView) vi.findViewById(R.id.imgIcon);
            holder.title = (TextView) vi.findViewById(R.id.txtTitle);
            holder.check = (ImageView) vi.findViewById(R.id.imgCheck);
            vi.setTag(holder);
        } else {
            holder = (ViewHolder) vi.getTag();
        }
        PaymentType type = getItem(position);
        // The icon resource is resolved from the type's nid by RUtils at every bind, so a recycled
        // row never keeps the icon of another method.
        holder.icon.setImageResource(RUtils.getPaymentIcon(context, type.nid));
        holder.title.setText(type.title);

        // order.payment holds the chosen method's nid directly, unlike city and paper, which hold
        // objects. The comparison is a plain number check.
        if (order.payment == type.nid) {
            holder.check.setVisibility(View.VISIBLE);
        } else {
            // Unmatched rows must be reset explicitly, because a recycled view may still show the
            // check of an earlier row.
            holder.check.setVisibility(View.INVISIBLE);
        }
        return vi;
    }

    private static class ViewHolder {
        ImageView icon;
        TextView title;
        ImageView check;
    }
}

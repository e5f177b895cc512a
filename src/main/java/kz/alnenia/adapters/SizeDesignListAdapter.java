/*
 * Binds a list of sizes to rows that each show a design image and a price. The constructor fetches
 * the shared order state and the image loader. getView reuses rows through a ViewHolder kept in
 * the view tag, starts an asynchronous image load whose listener drives the row's progress bar,
 * and shows the price found for the order's current paper and the row's size, hiding the price
 * when none exists.
 */
package kz.alnenia.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import kz.alnenia.R;
import kz.alnenia.app.MyApplication;
import kz.alnenia.listeners.ProgressImageLoadingListener;
import kz.alnenia.models.ImageCost;
import kz.alnenia.models.Size;
import kz.alnenia.utils.OrderUtils;

public class SizeDesignListAdapter extends BaseAdapter{
    /**
     * Both fields are static, so each new adapter replaces the display options and inflater used
     * by every instance.
     */
    private static DisplayImageOptions displayOptions;
    private static LayoutInflater inflater = null;

    private Context context;
    private ArrayList<Size> sizes;
    private ImageLoader imageLoader;
    private OrderUtils order;

    public SizeDesignListAdapter(Context ctx, ArrayList<Size> sizes){
        this.context = ctx;
        this.sizes = sizes;
        this.order = OrderUtils.getInstance(this.context);

        displayOptions = MyApplication.getSimpleDisplayImageOptions();
        inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.imageLoader = ImageLoader.getInstance();
    }

    @Override
    public int getCount() {
        return sizes.size();
    }

    @Override
    public Size getItem(int position) {
        return sizes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi=convertView;
        ViewHolder holder;

        // A null convertView means there is no row to recycle, so one is inflated and its child
        // views are cached in a holder stored as the view tag, letting later calls skip
        // findViewById.
        if(convertView == null){
            vi = inflater.inflate(R.layout.size_design_item, null);
            holder = new ViewHolder();
            holder.imgDesign = (ImageView)vi.findViewById(R.id.imgDesign);
            holder.priceTag = (TextView)vi.findViewById(R.id.txtPrice);
            holder.loader = (ProgressBar)vi.findViewById(R.id.loader);
            vi.setTag(holder);
        }
        else {
            holder=(ViewHolder)vi.getTag();
        }

        Size size = getItem(position);

        // загрузка бэкграунда
        imageLoader.displayImage(size.image, holder.imgDesign, displayOptions, new ProgressImageLoadingListener(holder.loader));

        // The price depends on both the order's selected paper and this row's size. With no
        // matching cost the text is left as it was but hidden with GONE, so a recycled row never
        // shows a stale price.
        ImageCost ic = ImageCost.getCost(order.paper.nid, size.nid);
        if (ic != null) holder.priceTag.setText(context.getString(R.string.price_short, ic.cost));
        holder.priceTag.setVisibility(ic != null ? View.VISIBLE : View.GONE);

        return vi;
    }

    private static class ViewHolder{
        ImageView imgDesign;
        TextView priceTag;
        ProgressBar loader;
    }
}

/*
 * Lists the extra products that can be added to an order. Each row shows an icon, title, shortened
 * description, price, a checkbox and a count picker. The selection is kept on the shared
 * OrderUtils: order.isProductSelected reads it when a row is drawn. The checkbox adds a new entry
 * to order.selectedProducts or removes it through removeSelectedProduct, then recomputes the price
 * with setPrice. The picker sends each new count to updateProductCount. A product with
 * maxOrderCount of 0 or less cannot be chosen, and ticking it only opens a notice dialog. Tapping
 * the icon logs the event and opens an image pager for the product.
 */
package kz.alnenia.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import kz.alnenia.AdditionalProductImagePagerActivity;
import kz.alnenia.R;
import kz.alnenia.models.AdditionalProduct;
import kz.alnenia.models.SelectedAdditionalProduct;
import kz.alnenia.utils.FlurryUtils;
import kz.alnenia.utils.OrderUtils;

import net.simonvt.numberpicker.NumberPicker;

public class ProductListAdapter extends BaseAdapter {
    private final static String TAG = "AlneNia.ProductListAdapter";
    private Context context;
    /**
     * Static, so it is replaced for all instances when a new adapter is built.
     */
    private static LayoutInflater inflater = null;
    private OrderUtils order;
    private ArrayList<AdditionalProduct> products;
    private ImageLoader imageLoader;

    public ProductListAdapter(Context context,
                              ArrayList<AdditionalProduct> products) {
        this.context = context;
        order = OrderUtils.getInstance(this.context);
        this.products = products;
        inflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader = ImageLoader.getInstance();
    }

    @Override
    public int getCount() {
        return products.size();
    }

    @Override
    public AdditionalProduct getItem(int position) {
        return products.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        ViewHolder holder;
        if (convertView == null) {
            vi = inflater.inflate(R.layout.product_list_item, null);
            holder = new ViewHolder();
            holder.imgPhoto = (ImageView) vi.findViewById(R.id.imgPhoto);
            holder.check = (CheckBox) vi.findViewById(R.id.chkPhotoSelected);
            holder.count = (NumberPicker) vi.findViewById(R.id.numberPicker);
            holder.title = (TextView) vi.findViewById(R.id.txtProductTitle);
            holder.description = (TextView) vi
                    .findViewById(R.id.txtProductDescription);
            holder.cost = (TextView) vi.findViewById(R.id.txtProductPrice);

            vi.setTag(holder);
        } else {
            holder = (ViewHolder) vi.getTag();
        }
        final AdditionalProduct product = getItem(position);
        // Loaded with the loader's default options, not the ones from MyApplication.
        imageLoader.displayImage(product.icon, holder.imgPhoto);
        holder.imgPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tap is logged before the pager opens.
                FlurryUtils.showAdditionalProductImage(product.nid, product.title);
                startAdditionalProductImagePagerActivity(product.nid,
                        product.description);
            }
        });

        // A non-null result means the product is already in the order, and its count is used for
        // the picker below.
        SelectedAdditionalProduct selectedProduct = order
                .isProductSelected(product.nid);

        // With no stock the picker stays disabled and its range is not set at all. Otherwise it
        // runs from 1 up to the product's maxOrderCount.
        if (product.maxOrderCount <= 0) {
            holder.count.setEnabled(false);
        } else {
            holder.count.setMaxValue(product.maxOrderCount);
            holder.count.setMinValue(1);
            holder.count.setWrapSelectorWheel(false);
        }

        holder.check.setChecked(selectedProduct != null);
        if (selectedProduct != null) {
            holder.count.setEnabled(true);
            holder.check.setChecked(true);
            holder.count.setValue(selectedProduct.count);
        } else {
            // Unselected rows reset the picker to 1, because a recycled view may still show
            // another product's count.
            holder.count.setEnabled(false);
            holder.check.setChecked(false);
            holder.count.setValue(1);
        }

        holder.title.setText(product.title);
        String s;
        // Descriptions longer than 27 characters are cut to their first 26 plus "...". For
        // example, 30 characters become 29, while exactly 27 are shown in full.
        if (product.description.length() > 27) {
            s = product.description.substring(0, 26) + "...";
        } else {
            s = product.description;
        }

        holder.description.setText(s);
        holder.cost.setText(context.getString(R.string.price, product.cost));
        final ViewHolder finalHolder = holder;
        // An OnClickListener responds only to user taps, so the setChecked calls made while
        // drawing the row never add or remove order entries.
        holder.check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CheckBox check = (CheckBox) view;
                // Out of stock: the dialog explains why, and the box is unticked again so the row
                // does not look selected.
                if (product.maxOrderCount<=0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(context.getString(R.string.dlg_no_product_title));
                    builder.setMessage(context.getString(R.string.dlg_no_product_message));
                    builder.setNegativeButton(context.getString(R.string.str_continue), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                    check.setChecked(false);
                } else {
                    if (check.isChecked()) {
                        // A new entry always starts at count 1, and only after this is the picker
                        // enabled.
                        SelectedAdditionalProduct p = new SelectedAdditionalProduct();
                        p.count = 1;
                        p.product = product.nid;
                        order.selectedProducts.add(p);
                        finalHolder.count.setEnabled(true);
                    } else {
                        order.removeSelectedProduct(product.nid);
                        finalHolder.count.setEnabled(false);
                    }
                    // Runs after both adding and removing, so the order total always reflects the
                    // checkbox.
                    order.setPrice();
                }
            }
        });
        holder.count.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                // Only real changes are sent to the order, keyed by product nid.
                if (oldVal!=newVal) {
                    order.updateProductCount(product.nid, newVal);
                }
            }
        });

        return vi;
    }

    private static class ViewHolder {
        ImageView imgPhoto;
        CheckBox check;
        NumberPicker count;
        TextView title;
        TextView description;
        TextView cost;
    }

    /**
     * Opens the image pager with the product id and its full, uncut description.
     */
    private void startAdditionalProductImagePagerActivity(int productId,
                                                          String description) {
        Intent i = new Intent(context, AdditionalProductImagePagerActivity.class);
        i.putExtra("product", productId);
        i.putExtra("description", description);
        context.startActivity(i);
    }
}

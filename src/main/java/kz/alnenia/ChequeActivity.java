/*
 * Builds a read-only receipt from the shared OrderUtils instance. It shows prints as unit price
 * times total copies, a delivery line, the order total, one inflated row per selected additional
 * product and an optional disc row. Every amount goes through the same DecimalFormat and is filled
 * once from onCreate via setInit. Only the print and product line values are multiplied here; the
 * total comes straight from order.price.
 */
package kz.alnenia;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import kz.alnenia.app.BaseActivity;
import kz.alnenia.models.AdditionalProduct;
import kz.alnenia.models.SelectedAdditionalProduct;
import kz.alnenia.utils.OrderUtils;
import kz.alnenia.utils.Settings;

public class ChequeActivity extends BaseActivity {
	private OrderUtils order;

	private TextView txtChequeCalc;
	private TextView txtChequeCalcValue;
	private TextView txtChequeDeliveryValue;
	private TextView txtChequeTotalValue;
	private TextView txtChequeCDCostValue;
	private RelativeLayout rowCDCost;
	private LinearLayout extraRowLayout;

	/**
	 * The instance initializer pins the decimal separator to '.', so amounts look the same in any
	 * device locale. With this pattern 10.0 prints as 10 and 2.5 as 2.5, with at most two
	 * fractional digits.
	 */
	private final DecimalFormat df = new DecimalFormat("#.##");
	{
		DecimalFormatSymbols custom = new DecimalFormatSymbols();
		custom.setDecimalSeparator('.');
		df.setDecimalFormatSymbols(custom);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cheque_info);

		setInit();
	}

	private void setInit() {
		order = OrderUtils.getInstance(this);

		ab.setTitle(getString(R.string.ac_cheque_title));
		txtChequeCalc = (TextView) findViewById(R.id.txtChequeCalc);
		txtChequeCalcValue = (TextView) findViewById(R.id.txtChequeCalcValue);
		txtChequeDeliveryValue = (TextView) findViewById(R.id.txtChequeDeliveryValue);
		txtChequeTotalValue = (TextView) findViewById(R.id.txtChequeTotalValue);
		TextView txtTotalTitle = (TextView)findViewById(R.id.txtTotalTitle);
		txtChequeCDCostValue = (TextView) findViewById(R.id.txtChequeCDCostValue);
		rowCDCost = (RelativeLayout) findViewById(R.id.rowChequeCDCost);
		extraRowLayout = (LinearLayout) findViewById(R.id.chequeExtraProducts);
		// Both optional sections start hidden. They are shown only when the order has selected
		// products or includes a disc.
		rowCDCost.setVisibility(View.GONE);// hiding
		extraRowLayout.setVisibility(View.GONE);// hiding

		float imageCost = order.imageCost;
		int imageCount = order.getTotalImagesCount();

		// The label switches to the discounted wording when order.isFull is set; the amount shown
		// is order.price either way.
		txtTotalTitle.setText( order.isFull? R.string.cheque_total_with_discount : R.string.cheque_total );

		// Copies are summed across the ticked images. Images with counts 2, 1 and 4 at 25.5 each
		// show "25.5 x 7" and a line value of 178.5.
		txtChequeCalc.setText(getString(R.string.price_short, df.format(imageCost))+ " x " + imageCount + " " + getString(R.string.pieces));

		txtChequeCalcValue.setText(getString(R.string.price_short, df.format(imageCount * imageCost)));
		// Free delivery shows the free label instead of the city's courier cost.
		if( order.isDeliveryFree() ) {
			txtChequeDeliveryValue.setText(getString(R.string.free));
		}
		else {
			txtChequeDeliveryValue.setText(getString(R.string.price_short,
					df.format(order.city.courierDeliveryCost)));
		}
		txtChequeTotalValue.setText(getString(R.string.price_short, df.format(order.price)));
		// Rows are appended to the container, so this must run only once per inflated layout or
		// the product rows would repeat.
		if (order.selectedProducts.size() != 0)
			initExtraProducts();
		if (order.includeDisc) {
			rowCDCost.setVisibility(View.VISIBLE);
			txtChequeCDCostValue.setText(getString(
					R.string.price_short,
					df.format(Settings.getInstance(this).cdCost))
			);
		}
	}

	private void initExtraProducts() {
		RelativeLayout extraRow;
		LayoutInflater inflater = getLayoutInflater();
		extraRowLayout.setVisibility(View.VISIBLE);
		// Extra item views

		if (order != null)
			for (SelectedAdditionalProduct product : order.selectedProducts) {
				extraRow = (RelativeLayout) inflater.inflate(R.layout.cheque_extra_row, null);
				// Each selection stores a product id, which is looked up here to get the title and
				// unit cost.
				AdditionalProduct p = AdditionalProduct.getById(product.product);

				TextView title = (TextView) extraRow.findViewById(R.id.txtChequeProductTitle);
				title.setText(p.title);

				TextView calc = (TextView) extraRow.findViewById(R.id.txtChequeProductCalc);
				calc.setText(
						getString(R.string.price_short, df.format(p.cost)) +
						" x " + product.count + " " + getString(R.string.pieces)
				);

				TextView value = (TextView) extraRow.findViewById(R.id.txtChequeProductCalcValue);
				// The line value is unit cost times count, so a cost of 150 with count 2 shows
				// 300.
				value.setText(getString(R.string.price_short, df.format(p.cost * product.count)));

				extraRowLayout.addView(extraRow);
			}
	}

}

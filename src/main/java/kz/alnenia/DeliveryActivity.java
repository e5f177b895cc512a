/*
 * Collects delivery details for the shared OrderUtils order: contact fields, the city, and a
 * choice between courier delivery (1) and pickup (2). onCreate fills the views from the order, and
 * every later change of city or delivery type goes through setDeliveryType, which redraws the rows
 * from the city's flags. The save menu item runs the Saripaar validator. Only its success callback
 * writes the trimmed contact fields back and finishes with RESULT_OK; a failure marks the field
 * and stays on screen.
 */
package kz.alnenia;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.mobsandgeeks.saripaar.Rule;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.Email;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import kz.alnenia.app.BaseActivity;
import kz.alnenia.utils.Constants;
import kz.alnenia.utils.OrderUtils;
import kz.alnenia.utils.Settings;

public class DeliveryActivity extends BaseActivity implements
		Validator.ValidationListener {
	/**
	 * Prices are shown with at most two fractional digits and, through the initializer below,
	 * always with a '.' separator.
	 */
	private final DecimalFormat df = new DecimalFormat("#.##");

	private OrderUtils order;

	private Validator validator;

	/**
	 * This is the only field here carrying a Saripaar annotation; a failed check reports the given
	 * message resource.
	 */
	@Email(messageResId = R.string.message_email_not_valid, order = 1)
	EditText editEmail;

	EditText editName;

	EditText editAddress;

	EditText editPhone;

	TextView txtCityTitle;

	ImageView imgCheckPickup;

	ImageView imgCheckCourier;

	RelativeLayout rowCourier;

	RelativeLayout rowPickup;

	RelativeLayout rowAddress;

	View deliveryDivider;

	View rowAddressDivider;

	{
		DecimalFormatSymbols custom = new DecimalFormatSymbols();
		custom.setDecimalSeparator('.');
		df.setDecimalFormatSymbols(custom);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_delivery);

		order = OrderUtils.getInstance(this);

		setUi();

		// Results arrive through this activity's onValidationSucceeded and onValidationFailed
		// callbacks, not as a return value of validate().
		validator = new Validator(this);
		validator.setValidationListener(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.save_menu, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean is_handled;

		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			is_handled = true;
			break;
		case R.id.save:
			validator.validate();
			is_handled = true;
			break;
		default:
			is_handled = super.onOptionsItemSelected(item);
		}
		return is_handled;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case Constants.REQUEST_CITY_SELECT:
			if (resultCode == RESULT_OK) {
				txtCityTitle.setText(order.city.title);
				// After a city change, delivery and payment are reset to 0, which is neither
				// courier nor pickup. setDeliveryType then leaves the check marks as they were,
				// and a later tap on either row is never ignored as a repeat.
				order.setDelivery(0);
				order.setPayment(0);
				setDeliveryType(order.delivery);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * initContactEdit runs first because setDeliveryType, called at the end of initDeliverySelect,
	 * toggles rowAddress and rowAddressDivider, which initContactEdit looks up.
	 */
	private void setUi() {
		ab.setTitle(getString(R.string.ac_delivery));

		initContactEdit();
		initCitySelect();
		initDeliverySelect();
	}

	private void initCitySelect() {
		// city title
		txtCityTitle = (TextView) findViewById(R.id.txtCityTitle);
		txtCityTitle.setText(order.city.title);

		// city select button
		RelativeLayout rowCity = (RelativeLayout) findViewById(R.id.rowCity);
		rowCity.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				startCitySelectActivity();
			}
		});
	}

	private void initDeliverySelect() {
		// The rows are looked up once and kept; setDeliveryType and the row listeners rely on them
		// being set.
		if (rowCourier == null)
			rowCourier = (RelativeLayout) findViewById(R.id.courier);
		if (rowPickup == null)
			rowPickup = (RelativeLayout) findViewById(R.id.pickup);

		imgCheckCourier = (ImageView) rowCourier.findViewById(R.id.imgCheckCourier);
		imgCheckPickup = (ImageView) rowPickup.findViewById(R.id.imgCheckPickup);

		initToggleDeliveryType();

		// The initial redraw uses whatever delivery type the order already holds.
		setDeliveryType(order.delivery);
	}

	private void initContactEdit() {
		editName = (EditText) findViewById(R.id.editName);
		editName.setText(order.contact.name);
		editAddress = (EditText) findViewById(R.id.editAddress);
		editAddress.setText(order.contact.address);

		rowAddress = (RelativeLayout) findViewById(R.id.rowAddress);
		rowAddressDivider = findViewById(R.id.rowAddressDivider);

		editPhone = (EditText) findViewById(R.id.editPhone);
		editPhone.setText(order.contact.phone);
		editEmail = (EditText) findViewById(R.id.editEmail);
		editEmail.setText(order.contact.email);
	}

	private void initToggleDeliveryType() {
		rowCourier.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// A tap on the already chosen type is ignored, so the order is not updated again.
				if ( order.delivery != Constants.TYPE_COURIER ) {
					order.setDelivery(Constants.TYPE_COURIER);
					setDeliveryType(Constants.TYPE_COURIER);
				}
			}
		});

		rowPickup.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if ( order.delivery != Constants.TYPE_PICKUP ) {
					order.setDelivery(Constants.TYPE_PICKUP);
					setDeliveryType(Constants.TYPE_PICKUP);
				}
			}
		});
	}

	/**
	 * Redraws the delivery section from order.city on each call: row visibility, courier price,
	 * pickup city, the divider, both info buttons and finally the check marks for type. Click
	 * listeners on the info buttons are attached anew each time and replace the previous ones.
	 */
	private void setDeliveryType(int type) {
		TextView txtCourierPrice = (TextView) rowCourier.findViewById(R.id.txtCourierPrice);
		TextView txtPickupCity = (TextView) rowPickup.findViewById(R.id.txtPickupCity);

		deliveryDivider = findViewById(R.id.deliveryDivider);

		// A row is shown only if the city offers that service, so a city offering neither hides
		// both rows.
		if (order.city.isCourierAvailable) {
			txtCourierPrice.setText(getString(R.string.price, df.format(order.city.courierDeliveryCost)));
			rowCourier.setVisibility(View.VISIBLE);
		}
		else {
			rowCourier.setVisibility(View.GONE);
		}

		if (order.city.isPickupAvailable) {
			txtPickupCity.setText(order.city.title);
			rowPickup.setVisibility(View.VISIBLE);
		}
		else {
			rowPickup.setVisibility(View.GONE);
		}

		// The divider between the two rows appears only when both rows are visible.
		if (order.city.isCourierAvailable && order.city.isPickupAvailable)
			deliveryDivider.setVisibility(View.VISIBLE);
		else
			deliveryDivider.setVisibility(View.GONE);

		final Settings settings = Settings.getInstance(this);

		// The courier info dialog shows the deliveryHint text from Settings and offers only a
		// close button.
		findViewById(R.id.btnCourierInfo).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(getString(R.string.dlg_courier_info_title));
				builder.setMessage(settings.deliveryHint);
				builder.setNegativeButton(getString(R.string.close),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
				builder.create().show();
			}
		});

		// A value of exactly 0 in either latitude or longitude counts as no pickup location.
		// INVISIBLE rather than GONE keeps the button's space, so the row does not shift.
		if (order.city.pickupLat != 0 && order.city.pickupLon != 0) {
			findViewById(R.id.btnPickupInfo).setVisibility(View.VISIBLE);

			findViewById(R.id.btnPickupInfo).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					startDeliveryMapActivity();
				}
			});
		}
		else {
			findViewById(R.id.btnPickupInfo).setVisibility(View.INVISIBLE);
		}

		// Only courier and pickup change the check marks and the address row. The address row is
		// shown for courier and set to GONE for pickup.
		if (type == Constants.TYPE_COURIER) {
			imgCheckCourier.setVisibility(View.VISIBLE);
			imgCheckPickup.setVisibility(View.INVISIBLE);
			rowAddress.setVisibility(View.VISIBLE);
			rowAddressDivider.setVisibility(View.VISIBLE);
		}
		else if (type == Constants.TYPE_PICKUP) {
			imgCheckPickup.setVisibility(View.VISIBLE);
			imgCheckCourier.setVisibility(View.INVISIBLE);
			rowAddress.setVisibility(View.GONE);
			rowAddressDivider.setVisibility(View.GONE);
		}

	}

	private void saveContact() {
		// Values are trimmed before saving, so input made only of whitespace is stored as an empty
		// string.
		String name = editName.getText().toString().trim();
		String address = editAddress.getText().toString().trim();
		String phone = editPhone.getText().toString().trim();
		String email = editEmail.getText().toString().trim();

		order.saveContact(name, address, phone, email);
	}

	private void startCitySelectActivity() {
		Intent i = new Intent(this, CitySelectActivity.class);
		startActivityForResult(i, Constants.REQUEST_CITY_SELECT);
	}

	private void startDeliveryMapActivity() {
		Intent i = new Intent(this, DeliveryMapActivity.class);
		i.putExtra("lat", order.city.pickupLat);
		i.putExtra("lon", order.city.pickupLon);
		i.putExtra("address", order.city.pickupDeliveryAddress);
		startActivity(i);
	}

	@Override
	public void onValidationFailed(View failedView, Rule<?> failedRule) {
		String message = failedRule.getFailureMessage();

		if (failedView instanceof EditText) {
			failedView.requestFocus();
			((EditText) failedView).setError(message);
		}
		else {
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onValidationSucceeded() {
		// The contact is written to the order only here, after validation has passed. Leaving with
		// Up discards the edits.
		saveContact();

		setResult(RESULT_OK, new Intent());

		finish();
	}
}

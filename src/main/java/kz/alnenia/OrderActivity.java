/*
 * Shows the current print order (photos, size, paper, discounts, delivery, payment, disc option
 * and price) and lets the user edit each part through sub-screens or dialogs, then submits it. All
 * state lives in the shared OrderUtils and Settings instances; every edit path ends in updateUi,
 * which copies that state back into the views and recomputes the price. Submission goes
 * sendOrderCredentials, then processOrder: a card payment first pings a socket server on
 * background threads, and only a well-formed ping reply posts processOrderOnServer back to the
 * main thread, while other payments post the order at once. The server reply then picks the next
 * screen.
 */
package kz.alnenia;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import kz.alnenia.adapters.PhotoListAdapter;
import kz.alnenia.api.ApiResponse;
import kz.alnenia.api.ApiRestClient;
import kz.alnenia.app.BaseActivity;
import kz.alnenia.fragments.CancelOrderDialog;
import kz.alnenia.fragments.CouponDialog;
import kz.alnenia.fragments.InternetConnectionDialog;
import kz.alnenia.fragments.NoWifiAlertDialog;
import kz.alnenia.listeners.NioExceptionListener;
import kz.alnenia.models.PaperType;
import kz.alnenia.models.Size;
import kz.alnenia.nio.NioClient;
import kz.alnenia.nio.RspHandler;
import kz.alnenia.share.FBConnect;
import kz.alnenia.share.InfoSharingDialog;
import kz.alnenia.share.TwitterLoginActivity;
import kz.alnenia.share.VKLoginActivity;
import kz.alnenia.utils.Common;
import kz.alnenia.utils.Constants;
import kz.alnenia.utils.FlurryUtils;
import kz.alnenia.utils.OrderUtils;
import kz.alnenia.utils.RUtils;
import kz.alnenia.utils.Settings;
import kz.alnenia.utils.StringUtils;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderActivity extends BaseActivity {
	
	private static final String TAG = "AlneNia.OrderActivity";
	
	/**
	 * Both singletons are fetched in onCreate, so every other method assumes onCreate has already
	 * run.
	 */
	private Settings settings;
	private OrderUtils order;
	private ProgressDialog progressDialog;
	private PhotoListAdapter adapter;
	
	/**
	 * View references filled by the init* methods during setUi and written by the set* methods
	 * during updateUi, so setUi must run before any updateUi.
	 */
	RelativeLayout rowPaper;
	RelativeLayout rowPayment;
	RelativeLayout priceWrapper;
	TextView txtSizeValue;
	TextView txtPaperValue;
	TextView txtCouponTitle;
	TextView txtCouponValue;
	RelativeLayout rowCoupon;
	TextView txtShareDiscTitle;
	TextView txtShareDiscValue;
	RelativeLayout rowShareDisc;
	LinearLayout sharePanel;
	TextView txtDeliveryValue;
	TextView lblDeliveryPriceTitle;
	TextView txtDeliveryPriceValue;
	TextView txtPaymentValue;
	TextView txtOnePhotoPrice;
	TextView txtOrderPrice;
	TextView lblExtraPriceTitle;
	TextView txtExtraPriceValue;
	ImageView imgPaymentIcon;
	ImageView imgPaymentArrow;
	ImageView imgCards;
	ImageView imgPaperArrow;
	ImageView imgOnOrderCheckInfo;
	ToggleButton tglOnDisc;
	RelativeLayout orderPhotosListHeader;
	
	/**
	 * The pattern drops trailing zeros and keeps at most two decimals, e.g. 150.0 prints as "150"
	 * and 12.5 as "12.5"; the constructor forces '.' as separator so prices do not follow the
	 * device locale.
	 */
	private final DecimalFormat df = new DecimalFormat("#.##");
	/**
	 * Kept as a field for initPaymentEdit to attach to the payment row.
	 */
	private View.OnClickListener paymentClick;
	
	/**
	 * Replaced by each processOrder call on a card payment; pingSocketServer sends through
	 * whichever client was created last.
	 */
	private NioClient socketClient;
	/**
	 * Bound to the main looper so socket threads and response handlers can hand dialog and order
	 * work back to the UI thread.
	 */
	private Handler mHandler;
	
	/**
	 * Runs before onCreate, so only setup that needs no views or context lives here.
	 */
	public OrderActivity() {
		DecimalFormatSymbols custom = new DecimalFormatSymbols();
		custom.setDecimalSeparator('.');
		df.setDecimalFormatSymbols(custom);
		
	    paymentClick = new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	startPaymentSelectActivity();
	        }
	    };
	    
	    mHandler = new Handler(Looper.getMainLooper());
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_order);
		
		Common.startUploadActivityIfUploading(this);
		
		order = OrderUtils.getInstance(this);
		settings = Settings.getInstance(this);
		
		// setUi assigns the view fields that updateUi writes to, so this order cannot be swapped.
		setUi();
		updateUi();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Each flag is cleared right after its dialog is shown, so a stored error surfaces only
		// once.
		if(Settings.getInstance(this).isServiceStoped()) {
			InternetConnectionDialog d = new InternetConnectionDialog();
			d.show(getSupportFragmentManager(), TAG + " Connection error dialog");
			Settings.getInstance(this).setServiceStoped(false);
		}
		if(Settings.getInstance(this).isUploading()) {
			Intent i = new Intent(this, UploadActivity.class);
            // CLEAR_TOP with SINGLE_TOP reuses an UploadActivity already in the back stack instead
            // of stacking a new one.
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(i);
		}
		if(Settings.getInstance(this).isUploadingError()) {
            showServerErrorDialog();
            Settings.getInstance(this).setIsUploadingError(false);
		}
		FlurryUtils.startOrder();
		// An order with no photos sends the user back to the main screen and resets the shared
		// instance; finish does not return, so the rest of onResume still runs on the old order
		// reference.
		if(order.selectedImages.size() == 0) {
        	Intent i = new Intent(this, MainActivity.class);
	        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        OrderUtils.setInstance();
	        startActivity(i);
	        finish();
        }
		
		Common.startUploadActivityIfUploading(this);
		if (order != null) {
			// Images removed elsewhere are dropped before the refresh so the list and price match
			// the current selection.
			order.removeDeletedImages();
			updateUi();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Saving only an existing order keeps a discarded or reset one from being written back on
		// pause or destroy.
		if (order.exists())
			order.save();
	}
	
	@Override
	public void onDestroy() {
		
		if (order.exists())
			order.save();
		
		super.onDestroy();
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.order_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                order.save();
                onBackPressed();
                break;
            case R.id.cancel:
                // Not cancellable, so the dialog can only be closed through its own buttons.
                CancelOrderDialog dialog = new CancelOrderDialog();
                dialog.setCancelable(false);
                dialog.show(getSupportFragmentManager(), "AlneNia.CancelOrderDialog");
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// requestCode is ignored: a RESULT_OK from any sub-screen (size, paper, delivery, payment,
		// products, social login) saves, refreshes and hides the share panel.
		if (resultCode == RESULT_OK){
			order.save();
			updateUi();
			hideSharePanel();
		}
	}
	
	/**
	 * A null or empty coupon removes any discount; otherwise the coupon, its isFull flag and the
	 * discount passed to setImageCost are applied before the refresh.
	 */
	public void onCouponEntered(String coupon, float discount, boolean isFull) {
		if (coupon == null || coupon.equals("")) {
			order.removeDiscount();
		} else {
			order.coupon = coupon;
			order.isFull = isFull;
			order.setImageCost(discount);
		}
		updateUi();
	}
	
	public void onShareDiscountEntered(int discount) {
		order.setImageCost(discount);
		// Clearing the coupon flag for the current country makes the next updateUi show the
		// discount in the share row and hide the coupon row.
		settings.setCoupon(false, Settings.current_country);
		order.shared = true;
		hideSharePanel();
		updateUi();
	}
	
	// Setting up UI
	
	private void setUi() {
		ab.setTitle(getString(R.string.ac_order_title));
		
		progressDialog = new ProgressDialog(this);
		adapter = new PhotoListAdapter(this);
		ListView photosList = (ListView) findViewById(R.id.photosList);
		// A click opens the order's photos at that photo; position includes the header view, so
		// the first photo is position 1 and opens page 1 (pager position 0).
		photosList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
					Log.i(TAG, "List item clicked position: " + position);
					Intent i = new Intent(OrderActivity.this, PhotoPagerActivity.class);
					i.putExtra("position", position - ((ListView) adapterView).getHeaderViewsCount());
					startActivity(i);
				}
			});
		// Header
		orderPhotosListHeader = (RelativeLayout) getLayoutInflater().inflate(R.layout.order_photo_list_header, null);
		// Header and footer are added before setAdapter, which older ListView versions require;
		// most of the order form lives in this header, so later lookups search
		// orderPhotosListHeader.
		photosList.addHeaderView(orderPhotosListHeader);
		// Footer
		LinearLayout orderPhotosListFooter = (LinearLayout) getLayoutInflater().inflate(R.layout.order_photo_list_footer, null);
		photosList.addFooterView(orderPhotosListFooter);
		// Adapter
		photosList.setAdapter(adapter);
		
		sharePanel = (LinearLayout) findViewById(R.id.rowSharePanel);
		// Hidden until showSharePanel is called; onActivityResult and onShareDiscountEntered hide
		// it again.
		sharePanel.setVisibility(View.GONE);
		Button sharePanelCancelBtn = (Button) findViewById(R.id.shareCancelBtn);
		sharePanelCancelBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				hideSharePanel();
			}
		});
		
		Button btnShowPhotoSelect = (Button) findViewById(R.id.btnShowPhotoSelect);
		btnShowPhotoSelect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// PhotoSelectActivity is started without a result, so the order is saved first and
				// the refresh happens in onResume on return.
				order.save();
				startPhotoSelectActivity();
			}
		});
		
		txtOnePhotoPrice = (TextView) orderPhotosListHeader.findViewById(R.id.txtOnePhotoPriceValue);
		txtOrderPrice = (TextView) findViewById(R.id.txtOrderPrice);
		priceWrapper = (RelativeLayout) findViewById(R.id.priceWrapper);
		lblExtraPriceTitle = (TextView) orderPhotosListHeader.findViewById(R.id.lblExtraPriceTitle);
		txtExtraPriceValue = (TextView) orderPhotosListHeader.findViewById(R.id.txtExtraPriceValue);
		
		// These run once per activity instance; anything they read from the order, such as the
		// title count, is not refreshed by updateUi.
		initFaqPanel();
		initFormTitle();
		initSizeEdit();
		initPaperEdit();
		initCouponCheck();
		initSharePanel();
		initDeliveryEdit();
		initPaymentEdit();
		initAdditionalProducts();
		initIncludeDisc();
		initBuyButton();
		initImgOnOrderCheckInfo();
	}
	
	private void setLowResolutionWarning() {
		// The warning applies only to gallery orders with at least one image is low
		// resolution; every other case hides both views.
		if (OrderUtils.TYPE == Constants.TYPE_GALLERY && order.hasLowResolutionImage()) {
			orderPhotosListHeader.findViewById(R.id.imgLowResolutionWarn).setVisibility(View.VISIBLE);
			orderPhotosListHeader.findViewById(R.id.lblLowResolutionWarn).setVisibility(View.VISIBLE);
		} else {
			orderPhotosListHeader.findViewById(R.id.imgLowResolutionWarn).setVisibility(View.GONE);
			orderPhotosListHeader.findViewById(R.id.lblLowResolutionWarn).setVisibility(View.GONE);
		}
	}
	
	public void updateUi() {
		updateUi(true);
	}
	
	/**
	 * Passing false refreshes all rows and the price but skips redrawing the photo list.
	 */
	public void updateUi(boolean notifyDataSetChanged) {
		setSize();
		setPaper();
		// setCoupon and setShareDiscountValue read the same order.discount and each hides the
		// other's row when it shows a value, so at most one discount is displayed; with zero
		// discount both rows stay visible.
		setCoupon(order.discount);
		setShareDiscountValue(order.discount);
		setDelivery();
		setPayment();
		setOnDisc();
		setPrice();
		if (notifyDataSetChanged) {
			adapter.notifyDataSetChanged();
		}
		setLowResolutionWarning();
	}
	/**
	 * Panel for readable information about printing process
	 */
	private void initFaqPanel() {
		RelativeLayout orderFaqRow = (RelativeLayout) orderPhotosListHeader.findViewById(R.id.orderFaqRow);
		orderFaqRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startFaqActivity();
			}
		});
	}
	
	private void initFormTitle() {
		TextView lblTitle = (TextView) orderPhotosListHeader.findViewById(R.id.lblTitle);
		// Computed once in setUi, so the count shown here does not change when images are removed
		// later.
		int imgCount = order.getImagesCount();
		String type = Common.typeToString(this, OrderUtils.TYPE);
		lblTitle.setText(getString(R.string.form_order_title, imgCount, type));
	}
	
	private void initSizeEdit() {
		RelativeLayout rowSize = (RelativeLayout) orderPhotosListHeader.findViewById(R.id.rowSize);
		txtSizeValue = (TextView) findViewById(R.id.txtSizeValue);
		ImageView sizeArrow = (ImageView) orderPhotosListHeader.findViewById(R.id.icSizeArrow);
		
		// With one size or fewer for this order type the arrow is hidden and no listener is
		// attached, leaving the row inert.
		if (Size.getCountByType(OrderUtils.TYPE) <= 1) {
			sizeArrow.setVisibility(View.INVISIBLE);
		} else { 
			rowSize.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startSizeSelectActivity();
				}
			});
		}
	}
	
	private void initPaperEdit() {
		rowPaper = (RelativeLayout) orderPhotosListHeader.findViewById(R.id.rowPaper);
		txtPaperValue = (TextView) orderPhotosListHeader.findViewById(R.id.txtPaperValue);
		imgPaperArrow = (ImageView) orderPhotosListHeader.findViewById(R.id.icPaperArrow);

		// The listener is always attached; setPaper decides on every refresh whether the row is
		// clickable.
		rowPaper.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startPaperSelectActivity();
			}
		});
	}
	
	private void initCouponCheck() {
		txtCouponTitle = (TextView) orderPhotosListHeader.findViewById(R.id.txtCouponTitle);
		txtCouponValue = (TextView) orderPhotosListHeader.findViewById(R.id.txtCouponValue);
		rowCoupon = (RelativeLayout) orderPhotosListHeader.findViewById(R.id.rowCoupon);

		rowCoupon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CouponDialog couponDialog = new CouponDialog();
				couponDialog.show(getSupportFragmentManager(), "AlneNia.CouponDialog");
			}
		});
	}
	
	private void initSharePanel() {
		txtShareDiscTitle = (TextView) findViewById(R.id.txtShareDiscTitle);
		txtShareDiscValue = (TextView) findViewById(R.id.txtShareDiscValue);
		rowShareDisc = (RelativeLayout) findViewById(R.id.rowShareDisc);

		rowShareDisc.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InfoSharingDialog shareDialog = new InfoSharingDialog();
				shareDialog.show(getSupportFragmentManager(), "AlneNia.ShareDialog");
				
			}
		});
		
		// Facebook login runs through FBConnect in place, while Twitter and VK use request code 0
		// so their RESULT_OK goes through onActivityResult.
		ImageView fbBtn = (ImageView) findViewById(R.id.fbShareBtn);
		ImageView twBtn = (ImageView) findViewById(R.id.twShareBtn);
		ImageView vkBtn = (ImageView) findViewById(R.id.vkShareBtn);
		
		fbBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				FBConnect fb = new FBConnect(OrderActivity.this);
				fb.loginToFacebook();				
			}
		});
		
		twBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(OrderActivity.this, TwitterLoginActivity.class);
				startActivityForResult(i, 0);
			}
		});
		
		vkBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(OrderActivity.this, VKLoginActivity.class);
				startActivityForResult(i, 0);
			}
		});
	}
	/**
	 * Panel for social network integration
	 */
	public void showSharePanel() {
		sharePanel.setVisibility(View.VISIBLE);
	}
	/**
	 * Hide panel for social networks
	 */
	public void hideSharePanel() {
		sharePanel.setVisibility(View.GONE);
	}
	
	private void initDeliveryEdit() {
		txtDeliveryValue = (TextView)  orderPhotosListHeader.findViewById(R.id.txtDeliveryValue);
		lblDeliveryPriceTitle = (TextView)  orderPhotosListHeader.findViewById(R.id.lblDeliveryPriceTitle);
		txtDeliveryPriceValue = (TextView)  orderPhotosListHeader.findViewById(R.id.txtDeliveryPriceValue);
		
		RelativeLayout rowDelivery = (RelativeLayout)  orderPhotosListHeader.findViewById(R.id.rowDelivery);
		rowDelivery.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startDeliveryActivity();
			}
		});
	}
	
	private void initPaymentEdit() {
		rowPayment = (RelativeLayout) orderPhotosListHeader.findViewById(R.id.rowPayment);
		
		// The listener is always attached; setPayment turns the row's clickability on and off.
		rowPayment.setOnClickListener(paymentClick);
		
		imgPaymentIcon = (ImageView) orderPhotosListHeader.findViewById(R.id.icPayment);
		txtPaymentValue = (TextView) orderPhotosListHeader.findViewById(R.id.txtPaymentValue);
		imgCards = (ImageView) orderPhotosListHeader.findViewById(R.id.imgCards);
		imgPaymentArrow = (ImageView) orderPhotosListHeader.findViewById(R.id.icPaymentArrow);
	}
	
	private void initAdditionalProducts() {
		RelativeLayout rowAdditionalProducts = (RelativeLayout) orderPhotosListHeader.findViewById(R.id.rowAdditionalProducts);
		rowAdditionalProducts.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startAdditionalProductsSelectActivity();
			}
		});
	}
	
	private void initIncludeDisc() {
		tglOnDisc = (ToggleButton) orderPhotosListHeader.findViewById(R.id.tglOnDisk);
		// updateUi calls setChecked with the same value the user just set, and CompoundButton
		// fires this listener only on a real change, so the refresh does not loop.
		tglOnDisc.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				order.toggleOnDisk(isChecked);
				updateUi();
			}
		});
		ImageButton btnOnDiscInfo = (ImageButton) orderPhotosListHeader.findViewById(R.id.btnOnDiscInfo);
		// Shadows the field of the same name; the dialog text takes cdCost from it when clicked.
		final Settings settings = Settings.getInstance(this);
		btnOnDiscInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(getString(R.string.on_disc_title));
				builder.setMessage(getString(R.string.on_disc_info, settings.cdCost));
				builder.setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.create().show();
			}
		});
	}
	
	private void initBuyButton() {
		Button btnOrder = (Button) findViewById(R.id.btnOrder);
		btnOrder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				sendOrderCredentials();
			}
		});
	}
	
	private void initImgOnOrderCheckInfo() {
		imgOnOrderCheckInfo = (ImageView) findViewById(R.id.btnOnOrderCheckInfo);
		imgOnOrderCheckInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startCheckActivity();
			}
		});
	}
	
	// Show values in UI
	
	private void setSize() {
		txtSizeValue.setText(order.size.title);
	}
	
	private void setPaper() {
		// With one paper type or fewer for the selected size the arrow is hidden and the row made
		// unclickable.
		if (PaperType.getAll(order.size.nid).size() <= 1) {
			imgPaperArrow.setVisibility(View.INVISIBLE);
			rowPaper.setClickable(false);
		} else {
			imgPaperArrow.setVisibility(View.VISIBLE);
			rowPaper.setClickable(true);
		}
		txtPaperValue.setText(order.paper.title);
	}
	
	private void setCoupon(float discount) {
		// Shows the discount followed by "%" only when it is positive and the coupon flag is set
		// for the current country; otherwise the title reverts and the value is blanked.
		if (discount > 0 && settings.isCoupon(Settings.current_country)) {
			txtCouponTitle.setText(getString(R.string.your_discount));
			txtCouponValue.setText(StringUtils.floatToString(discount) + "%");
			txtCouponValue.setVisibility(View.VISIBLE);
			rowShareDisc.setVisibility(View.GONE);
		} else {
			txtCouponTitle.setText(getString(R.string.coupon_disc));
			txtCouponValue.setVisibility(View.INVISIBLE);
			txtCouponValue.setText("");
			rowShareDisc.setVisibility(View.VISIBLE);
		}
	}
	
	private void setShareDiscountValue(float discount) {
		// The mirror of setCoupon: a positive discount without the coupon flag is shown as a share
		// discount, and order.shared is set to true on every such refresh.
		if (discount > 0 && !settings.isCoupon(Settings.current_country)) {
			txtShareDiscTitle.setText(R.string.your_discount);
			txtShareDiscValue.setText(StringUtils.floatToString(discount) + "%");
			txtShareDiscValue.setVisibility(View.VISIBLE);
			order.shared = true;
			rowCoupon.setVisibility(View.GONE);
		} else {
			txtShareDiscTitle.setText(R.string.share_disc);
			txtShareDiscValue.setText("");
			txtShareDiscValue.setVisibility(View.INVISIBLE);
			rowCoupon.setVisibility(View.VISIBLE);
		}
	}
	
	private void setDelivery() {
		txtDeliveryValue.setText(RUtils.getDeliveryString(this, order.delivery));
		// The courier has its own price
		if (order.delivery == Constants.TYPE_COURIER) {
			lblDeliveryPriceTitle.setVisibility(View.VISIBLE);
			if(order.isDeliveryFree()) {
				txtDeliveryPriceValue.setText(getString(R.string.free));	
			} else {
				// A courier price that is not free is formatted through df from the selected
				// city's courierDeliveryCost.
				txtDeliveryPriceValue.setText(getString(R.string.price, df.format(order.city.courierDeliveryCost)));
			}
			txtDeliveryPriceValue.setVisibility(View.VISIBLE);
		} else {
			lblDeliveryPriceTitle.setVisibility(View.GONE);
			txtDeliveryPriceValue.setText("");
			txtDeliveryPriceValue.setVisibility(View.GONE);
		}
	}
	
	private void setPayment() {
		imgPaymentIcon.setImageResource(RUtils.getPaymentIcon(this, order.payment));
		txtPaymentValue.setText(RUtils.getPaymentString(this, order.payment));
		
		// Card payments show the card image; they also take the socket path in
		// processOrder and can lead to EpayActivity.
		if (order.payment == Constants.KZ_TYPE_CARD || order.payment == Constants.RU_TYPE_CARD) {
			imgCards.setVisibility(View.VISIBLE);
		} else {
			imgCards.setVisibility(View.GONE);
		}
		
		if (order.isPaymentClickable()) {
			imgPaymentArrow.setVisibility(View.VISIBLE);
			rowPayment.setClickable(true);
		} 
		else {
			imgPaymentArrow.setVisibility(View.INVISIBLE);
			rowPayment.setClickable(false);
		}
	}
	
	private void setOnDisc() {
		tglOnDisc.setChecked(order.includeDisc);
	}
	
	private void setPrice() {
		// The per-photo price is shown before order.setPrice, which recomputes order.price for the
		// total line below.
		txtOnePhotoPrice.setText(getString(R.string.price, df.format(order.imageCost)));
		
		order.setPrice();
		txtOrderPrice.setText(getString(R.string.price, df.format(order.price)));
		// A negative total hides the whole price block instead of showing a negative amount.
		if (order.price < 0) {
			priceWrapper.setVisibility(View.GONE);
		}
		else {
			priceWrapper.setVisibility(View.VISIBLE);
		}
		
		int extraPrice = order.getExtraPrice();
		if (extraPrice > 0) {
			lblExtraPriceTitle.setVisibility(View.VISIBLE);
			txtExtraPriceValue.setText(getString(R.string.price, df.format(extraPrice)));
			txtExtraPriceValue.setVisibility(View.VISIBLE);
		}
		else {
			lblExtraPriceTitle.setVisibility(View.GONE);
			txtExtraPriceValue.setVisibility(View.GONE);
		}
	}
	
	// Sending order credentials
	public void sendOrderCredentials(){
		// Saved before validation so the delivery screen, which a failed check can open, sees the
		// current order.
		order.save();
		if (order.contactCredentialMissing()){
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.error));
			builder.setMessage(getString(R.string.contact_credential_missing));
			builder.setPositiveButton(getString(R.string.fill_contact), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {						
					dialog.dismiss();
					startDeliveryActivity();
				}
			});
			builder.create().show();
		} else if (!order.contact.email
				.matches("^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(\\.[A-Za-z]{2,})$")) {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.error));
			builder.setMessage(getString(R.string.message_email_not_valid));
			builder.setPositiveButton(getString(R.string.fill_contact),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							startDeliveryActivity();
						}
					});
			builder.create().show();
		} else if (OrderUtils.TYPE == Constants.TYPE_GALLERY && Common.isWifiConnected(this) || OrderUtils.TYPE == Constants.TYPE_INSTAGRAM){
			processOrder();
		}else {
			NoWifiAlertDialog dialog = new NoWifiAlertDialog();
			dialog.show(getSupportFragmentManager(),
					"AlneNia.NoWifiAlertDialog");
		}
		
	}
	
	// Order processing
	
	private void pingSocketServer() throws IOException {
		// Argument 0 is passed as is; when no params come back nothing is sent and the error
		// dialog replaces the progress dialog.
		String data = ApiRestClient.getOrderSocketParams(0);
		if(data != null) 
		{
			PingHandler handler = new PingHandler();
			socketClient.send( data.getBytes(), handler);
			// Called on the background thread from processOrder; PingHandler.handleResponse calls
			// notify on this handler, which releases a thread waiting on it.
			handler.waitForResponse();
		} else {
			showServerErrorDialog();
		}
	}
	
	private void processOrderOnServer () {
		// The current country is stamped just before posting so the request carries the country
		// active at submission.
		order.country_id = Settings.current_country;
		
		ApiRestClient.post("order", ApiRestClient.getOrderParams(order), new JsonHttpResponseHandler() {
			@Override
			public void onStart() {
				// The socket path has already shown the dialog, so it is shown only when not
				// visible.
				if (progressDialog != null && !progressDialog.isShowing()) {
					progressDialog.show();
				}
			}
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				progressDialog.dismiss();
				
				int orderId = ApiResponse.getOrderId(response);
				// An order id of 0 ends handling here with the dialog already dismissed and the
				// user left on this screen.
				if (orderId != 0) {
					FlurryUtils.stopOrder();
					order.process(orderId);
					int payment_status = ApiResponse.getOrderPaymentStatus(response);
					String url = ApiResponse.getOrderEpayUrl(response);
					// Payment URL and status are stored before any screen change so later screens
					// can read them from Settings.
					Settings.setPaymentUrl(context, url);
					Settings.setPaymentStatus(context, payment_status);
					if (OrderUtils.TYPE == Constants.TYPE_INSTAGRAM) {
						// For Instagram, cash or a paid order returns to the main screen; a card
						// payment not yet paid opens EpayActivity; any other pair stays here.
						if( order.payment == Constants.TYPE_CASH
								|| payment_status == Constants.PAYMENT_PAID_STATUS
								){
							
							Common.startMainActivity(context, true);
						} else if( (order.payment == Constants.KZ_TYPE_CARD || order.payment == Constants.RU_TYPE_CARD)  
								&& payment_status == Constants.PAYMENT_UNPAID_STATUS){
							startEpayActivity(orderId, url);
						}
					}else if (OrderUtils.TYPE == Constants.TYPE_GALLERY) {
						Common.startUploadActivity(context, orderId);
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject response) {
				showServerErrorDialog();
			}
		});
	}
	/**
	 * Process order from several stages
	 */
	public void processOrder(){
		// Socket I/O cannot run on the main thread, so card payments set up the client and ping
		// on a new thread, posting only the progress dialog back through mHandler.
		progressDialog.setCancelable(false);
		if (order.payment == Constants.KZ_TYPE_CARD || order.payment == Constants.RU_TYPE_CARD) {

			Thread thread = new Thread() {
				@Override
				public void run() {
					try {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								progressDialog.show();
							}
						});
						socketClient = new NioClient(new NioExceptionListener() {	
							@Override
							public void onFinishConnectionException() {
								showServerErrorDialog();
							}
						});
						
						Thread t = new Thread(socketClient);
						// The client loop runs on a daemon thread so it never keeps the process
						// alive on its own.
						t.setDaemon(true);
						t.start();
						pingSocketServer();
					} catch (IOException ex) {
						Log.e(TAG, "Socket Exception", ex);
						showServerErrorDialog();
					}
				}
			};
	        thread.start();
		} else {
			processOrderOnServer();
		}
	}
	
	/**
	 * Posts to the main looper, so socket threads, the HTTP failure callback and onResume can all
	 * call it; the progress dialog is dismissed first so the error is not hidden behind it.
	 */
	private void showServerErrorDialog() {
		mHandler.post(new Runnable() {
            public void run() {
                if (progressDialog != null)
                    progressDialog.dismiss();
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(getString(R.string.error));
                builder.setMessage(getString(R.string.order_process_error));
                builder.setPositiveButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
        });
	}
	// Activity starting
	
	private void startPhotoSelectActivity() {
		Intent i = new Intent(this, PhotoSelectActivity.class);
		startActivity(i);
	}
	
	private void startSizeSelectActivity() {
		Intent i = new Intent(this, SizeSelectActivity.class);
		// Request codes are not checked in onActivityResult; any RESULT_OK triggers the same
		// refresh.
		startActivityForResult(i, Constants.REQUEST_SIZE_SELECT);
	}
	
	private void startPaperSelectActivity() {
		Intent i = new Intent(this, PaperSelectActivity.class);
		startActivityForResult(i, Constants.REQUEST_PAPER_SELECT);
	}
	
	private void startDeliveryActivity() {
		Intent i = new Intent(this, DeliveryActivity.class);
		startActivityForResult(i, Constants.REQUEST_DELIVERY_EDIT);
	}
	
	private void startPaymentSelectActivity() {
		Intent i = new Intent(this, PaymentSelectActivity.class);
		startActivityForResult(i, Constants.REQUEST_PAYMENT_SELECT);
	}
	
	private void startAdditionalProductsSelectActivity() {
		Intent i = new Intent(this, AdditionalProductsSelectActivity.class);
		startActivityForResult(i, Constants.REQUEST_ADDITIONAL_PRODUCTS_SELECT);
	}
	
	/**
	 * Started without a result; the order id and payment URL travel as extras "orderId" and "url".
	 */
	private void startEpayActivity(int orderId, String url) {
		Intent i = new Intent(this, EpayActivity.class);
		i.putExtra("orderId", orderId);
		i.putExtra("url", url);
		startActivity(i);
	}
	
	private void startFaqActivity() {
		Intent i = new Intent(this, FAQActivity.class);
		startActivity(i);
	}
	
	/**
	 * Reply handler for pingSocketServer: handleResponse is synchronized so it holds the monitor
	 * it notifies, storing the reply before releasing the waiting thread.
	 */
	private class PingHandler extends RspHandler {
		@Override
		public synchronized boolean handleResponse(byte[] rsp) {
			this.rsp = rsp;
			notify();
			// Bytes are decoded with the platform default charset.
			String response = new String(this.rsp);
			try {
				JSONObject result = new JSONObject(response);
				// Only the presence of "success" and "message" is checked, not their values; both
				// present posts the HTTP order submission to the main thread, otherwise an error
				// dialog is shown.
				if(result.has("success") && result.has("message"))
				{
					mHandler.post(new Runnable() {
			            public void run() {
			            	processOrderOnServer();
			            }
	    			});
				}
				else
				{
					showServerErrorDialog();
				}
				
			}
			catch(JSONException ex) {
				Log.e(TAG, "Error creating json or parsing from socket response", ex);
				showServerErrorDialog();
			}
			
	        // Returns true in every case, including unparseable replies.
	        return true;
		}
	}
	
	private void startCheckActivity() {
		Intent i = new Intent(this, ChequeActivity.class);
		startActivity(i);
	}
	
}

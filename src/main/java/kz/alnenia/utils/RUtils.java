/*
 * Maps delivery and payment type codes from Constants to localized labels and drawable ids, and
 * converts dp values to pixels.
 */
package kz.alnenia.utils;

import android.content.Context;
import android.util.TypedValue;

import kz.alnenia.R;
import kz.alnenia.app.MyApplication;

public class RUtils {

	/**
	 * Any code other than courier or pickup gives null.
	 */
	public static String getDeliveryString(Context context, int delivery) {
		String result = null;
		switch (delivery) {
			case Constants.TYPE_COURIER: {
				result = context.getString(R.string.courier);
				break;
			}
			case Constants.TYPE_PICKUP: {
				result = context.getString(R.string.pickup);
				break;
			}
			default: break;
		}
		return result;
	}
	
	/**
	 * Both card constants share the card icon; an unknown type gives 0 rather than a drawable id.
	 */
	public static int getPaymentIcon(Context context, int paymentType) {
		int result = 0;
		switch (paymentType) {
			case Constants.KZ_TYPE_CARD: case Constants.RU_TYPE_CARD: {
				result = R.drawable.ic_card;
				break;
			}
			case Constants.TYPE_CASH: {
				result = R.drawable.ic_cash;
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * Mirrors getPaymentIcon but returns labels; an unknown type gives null.
	 */
	public static String getPaymentString(Context context, int paymentType) {
		String result = null;
		switch (paymentType) {
			case Constants.KZ_TYPE_CARD:
				case Constants.RU_TYPE_CARD: {
				result = context.getString(R.string.card_payment);
				break;
			}
			case Constants.TYPE_CASH: {
				result = context.getString(R.string.cash_payment);
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * Resolves through the application-wide context, so callers need no Context of their own.
	 */
	public static String getErrorMessage(int res_id) {
		return MyApplication.getAppContext().getString(res_id);
	}
	
	public static int getPixels(Context context, int dp) {
		// applyDimension multiplies by the screen density and the cast truncates. For example, 10
		// dp at density 1.5 gives 15, and 3 dp gives 4.5, which becomes 4.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}
}

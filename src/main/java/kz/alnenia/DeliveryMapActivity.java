package kz.alnenia;

import android.os.Bundle;
import android.widget.TextView;

import com.standin.maps.MapView;

import kz.alnenia.app.BaseActivity;

/**
 * Shows the pickup point of the city on a map, with its address under it. The point comes in the
 * extras "lat" and "lon", the address in "address".
 */
public class DeliveryMapActivity extends BaseActivity {
	private static final String TAG = "AlneNia.DeliveryMapActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_delivery_map);

		double lat = getIntent().getDoubleExtra("lat", 0);
		double lon = getIntent().getDoubleExtra("lon", 0);
		String address = getIntent().getStringExtra("address");

		ab.setTitle(address != null ? address : getString(R.string.pickup));

		MapView map = (MapView) findViewById(R.id.mapView);
		map.setPoint(lat, lon);

		TextView txtAddress = (TextView) findViewById(R.id.txtMapAddress);
		txtAddress.setText(address);
	}
}

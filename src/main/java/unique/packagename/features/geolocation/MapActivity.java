package unique.packagename.features.geolocation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.itelcommunication.itel.R;

import java.util.ArrayList;

/**
 * Location picker: the device's location from LocationManager is the marker; "send" returns it
 * as "intent_markers" (a list of Location) with "intent_zoom".
 */
public class MapActivity extends Activity implements LocationListener, View.OnClickListener {

    static final float DEFAULT_ZOOM = 15f;

    private LocationManager locationManager;
    private Location marker;
    private TextView markerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        markerView = new TextView(this);
        Button sendButton = new Button(this);
        sendButton.setText(R.string.map_send_location);
        sendButton.setOnClickListener(this);
        layout.addView(markerView);
        layout.addView(sendButton);
        setContentView(layout);

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Location last = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (last == null) {
            last = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        if (last != null) {
            onLocationChanged(last);
        }
        for (String provider : locationManager.getProviders(true)) {
            locationManager.requestLocationUpdates(provider, 1000L, 0f, this);
        }
    }

    @Override
    protected void onDestroy() {
        locationManager.removeUpdates(this);
        super.onDestroy();
    }

    @Override
    public void onLocationChanged(Location location) {
        marker = location;
        markerView.setText(location.getLatitude() + ", " + location.getLongitude());
    }

    @Override
    public void onClick(View v) {
        if (marker == null) {
            Toast.makeText(this, R.string.map_no_location, Toast.LENGTH_SHORT).show();
            return;
        }
        ArrayList<Location> markers = new ArrayList<Location>();
        markers.add(marker);
        Intent data = new Intent();
        data.putParcelableArrayListExtra("intent_markers", markers);
        data.putExtra("intent_zoom", DEFAULT_ZOOM);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}

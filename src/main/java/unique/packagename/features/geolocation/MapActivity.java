/*
 * Offers one button that returns the device's last known location as the only marker. onCreate
 * takes the GPS provider's last fix and falls back to the network provider when GPS has none.
 * onClick shows a toast and keeps the screen open when neither provider had a fix. Otherwise it
 * returns a one-item list with a fixed zoom.
 */
package unique.packagename.features.geolocation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.itelcommunication.itel.R;

import java.util.ArrayList;

/**
 * Location picker: the device's last known location (GPS, else network) is the marker; "send"
 * returns it as "intent_markers" (a list of Location) with "intent_zoom".
 */
public class MapActivity extends Activity implements View.OnClickListener {

    private Location marker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // This is a cached last fix rather than a fresh reading, and it may be null.
        marker = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (marker == null) {
            marker = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        Button sendButton = new Button(this);
        sendButton.setText(R.string.map_send_location);
        sendButton.setOnClickListener(this);
        setContentView(sendButton);
    }

    @Override
    public void onClick(View v) {
        // With no fix at all, nothing is returned and the activity stays open.
        if (marker == null) {
            Toast.makeText(this, R.string.map_no_location, Toast.LENGTH_SHORT).show();
            return;
        }
        ArrayList<Location> markers = new ArrayList<Location>();
        markers.add(marker);
        // Zoom is always 15; the single marker is still wrapped in a list, the shape
        // GeolocationHelper.toJson reads.
        setResult(RESULT_OK, new Intent().putParcelableArrayListExtra("intent_markers", markers)
                .putExtra("intent_zoom", 15f));
        finish();
    }
}

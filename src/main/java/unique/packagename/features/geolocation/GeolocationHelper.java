package unique.packagename.features.geolocation;

import android.location.Location;

import com.voipswitch.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.List;

/**
 * Turns the markers picked on the map into the text of a LOCATION message.
 */
public final class GeolocationHelper {

    private GeolocationHelper() {
    }

    /** One object per marker: {"lat":..,"lng":..,"zoom":..}. */
    public static JSONArray toJson(List markers, float zoom) {
        JSONArray array = new JSONArray();
        if (markers != null) {
            for (Object marker : markers) {
                Location location = (Location) marker;
                try {
                    array.put(new JSONObject().put("lat", location.getLatitude())
                            .put("lng", location.getLongitude()).put("zoom", (double) zoom));
                } catch (JSONException e) {
                    Logger.logException(e);
                }
            }
        }
        return array;
    }

    /** The markers of a message text (encode's), null when it can't be read. */
    public static JSONArray decode(String text) {
        try {
            return new JSONArray(URLDecoder.decode(text, "UTF-8"));
        } catch (Exception e) {
            Logger.logException(e);
            return null;
        }
    }

    /** The message text: the URL-encoded (UTF-8) JSON array. */
    public static String encode(JSONArray markers) throws UnsupportedEncodingException {
        return URLEncoder.encode(markers.toString(), "UTF-8");
    }
}

package unique.packagename.http;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The provider's web service: its base URL comes from the setting {@link #KEY_URL}.
 */
public class WebService {

    public static final String KEY_URL = "settings_key_web_service_url";

    private final Context context;

    public WebService(Context context) {
        this.context = context;
    }

    public String getUrl(String path) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_URL, "") + path;
    }
}

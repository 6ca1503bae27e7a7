/*
 * Fetches the profile on a background thread and applies it on the UI thread. doInBackground
 * requests the URL built in the constructor and parses the whole body as one JSON object.
 * onPostExecute then stores the result in the activity's profile field and calls showProfile. A
 * non-200 answer, an I/O error or bad JSON all end as null, which leaves the activity untouched.
 */
package unique.packagename.contacts;

import android.net.Uri;
import android.os.AsyncTask;

import com.voipswitch.logging.Logger;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.features.profile.UserProfile;

/**
 * Loads the profile of PersonalDetails' login from the web service (/profile.ashx) and shows it;
 * an unknown login or a failed request shows nothing.
 */
class ProfileLoadTask extends AsyncTask<Void, Void, JSONObject> {

    private final PersonalDetails activity;
    private final String url;

    ProfileLoadTask(PersonalDetails activity) {
        this.activity = activity;
        // The URL is built on the calling thread, with the login percent-encoded so that it stays
        // a single query value.
        url = VippieApplication.getWebService().getUrl("/profile.ashx?login=" + Uri.encode(activity.login));
    }

    @Override
    protected JSONObject doInBackground(Void... params) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    Logger.warn();
                    return null;
                }
                InputStream in = connection.getInputStream();
                // The \A delimiter makes next() return the whole stream as one token.
                return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            Logger.logException(e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        if (result != null) {
            activity.profile = new UserProfile(result);
            activity.showProfile();
        }
    }
}

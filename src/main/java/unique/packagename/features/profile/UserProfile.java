package unique.packagename.features.profile;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONObject;

/**
 * A user's profile as the web service returns it (first_name, last_name, sex, birthday as
 * yyyy-MM-dd, city, country as a two-letter code).
 */
public class UserProfile {

    public final String firstName;
    public final String lastName;
    public final String sex;
    public final String birthday;
    public final String city;
    public final String country;

    public UserProfile(JSONObject json) {
        firstName = json.optString("first_name");
        lastName = json.optString("last_name");
        sex = json.optString("sex");
        birthday = json.optString("birthday");
        city = json.optString("city");
        country = json.optString("country");
    }

    /** The birthday in the user's date format; a text that is no yyyy-MM-dd date as it is. */
    public String getBirthday(Context context) {
        try {
            return DateFormat.getDateFormat(context).format(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(birthday));
        } catch (ParseException e) {
            return birthday;
        }
    }
}

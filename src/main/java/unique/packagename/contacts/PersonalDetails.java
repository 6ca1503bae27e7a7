/*
 * Shows a contact's personal details: first and last name, sex, birthday, city, country and a
 * country flag. The login arrives as the extra_login extra, which callers set through putLogin.
 * onCreate binds the views, starts a ProfileLoadTask with this activity, then runs the base
 * class's content loading. showProfile copies the profile field into the views and may run only
 * once profile is set.
 */
package unique.packagename.contacts;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import com.itelcommunication.itel.R;

import java.io.IOException;

import org.json.JSONObject;

import unique.packagename.BaseProfileActivity;
import unique.packagename.features.profile.UserProfile;
import unique.packagename.features.search.UserAddActivity;

public class PersonalDetails extends BaseProfileActivity {
	
	TextView firstNameView, lastNameView, cityView, countryView, birthdayView, sexView;
	ImageView flagView;
	
	String login;	
	UserProfile profile;
	private Context context;
	private AsyncTask<Void, Void, JSONObject> loadTask;
	
	// Fills the views from the loaded profile.
	void showProfile() {
		firstNameView.setText(profile.firstName);
		lastNameView.setText(profile.lastName);
		sexView.setText(profile.sex);
		birthdayView.setText(profile.getBirthday(this));
		cityView.setText(profile.city);
		countryView.setText(profile.country);
		try {
			// The flag path is built from the lower-cased country, so AB gives flags/ab.png. An
			// IOException is only printed, and the flag stays empty.
			flagView.setImageBitmap(UserAddActivity.loadBitmap(String.format("flags/%s.png", profile.country.toLowerCase()),
					this));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Stores the login under the key that onCreate reads back.
	 */
	public static void putLogin(Intent intent, String login) {
		intent.putExtra("extra_login", login);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_info_personal_details);
		
		login = getIntent().getStringExtra("extra_login");
		
		firstNameView = (TextView)findViewById(R.id.profile_first_name_val);
		lastNameView = (TextView)findViewById(R.id.profile_last_name_val);
		sexView = (TextView)findViewById(R.id.profile_sex_val);
		birthdayView = (TextView)findViewById(R.id.profile_birthday_val);
		cityView = (TextView)findViewById(R.id.profile_city_val);
		countryView = (TextView)findViewById(R.id.contact_personal_details_country);
		flagView = (ImageView)findViewById(R.id.contact_personal_details_flag);

		// Application context, which outlives this activity.
		context = getApplicationContext();
		loadTask = new ProfileLoadTask(this).execute();
		super.loadContent();
	}
	
	@Override
	protected final void loadContent() {
		super.loadContent();
	}
	
	@Override
	public final String getScreenTitle() {
		return "Personal details";
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The action bar's up button closes the screen; other items are left unhandled.
		case android.R.id.home:
			finish();
			return true;
		default:
			return false;
		}
	}

}

/*
 * Lets the user set custom notification options (message and call tones, message light, vibrations
 * and a custom-notifications switch) and a chat wallpaper, all held in a Policy built from values
 * carried by the launching Intent. onCreate builds the Policy, copies its values into the default
 * SharedPreferences and onto the preference widgets, and refreshes the summaries. Later edits flow
 * back into the Policy through the change and click listeners, and finish saves it. The wallpaper
 * flow chains activity results: the gallery screen, the camera or an image picker, then a crop
 * that writes to a file named from the fetch values.
 */
package unique.packagename.contacts;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.android.camera.CropImageActivityNew;
import com.itelcommunication.itel.R;

import java.io.File;

import unique.packagename.BasePreferenceActivity;
import unique.packagename.features.attachment.ImageCaptureFragmentActivity;
import unique.packagename.features.policies.Policy;
import unique.packagename.features.policies.PolicyBuilder;
import unique.packagename.features.wallpaper.WallpaperGalleryActivity;
import unique.packagename.messages.BaseMessagesFragment;
import unique.packagename.settings.preference.VibrationPreference;
import unique.packagename.util.AppVersion;
import unique.packagename.util.StorageUtils;
import unique.packagename.util.StringUtil;
import com.voipswitch.logging.Logger;

/**
 * Registers itself both as the shared-preference listener and as the click listener for the
 * custom-notifications switch.
 */
public class CustomNotifications extends BasePreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {
	/**
	 * Image waiting to be cropped. The camera option or the picker result sets it, and case 11 of
	 * onActivityResult reads it. Being static, it outlives this instance.
	 */
	static Uri pendingImageUri;
	/**
	 * Holds the current settings: every listener writes into it, and finish saves it.
	 */
	public Policy policy;
	public SharedPreferences preferences;
	protected Preference backgroundImage;
	/**
	 * Read from the launching Intent by loadFetchValues. When it is null, onCreate does not
	 * rebuild defaultWallpaperUri.
	 */
	protected Policy.FetchValues fetchValues;
	/**
	 * Where the crop writes its output and the URI that case 12 stores as the wallpaper. It is
	 * rebuilt from the fetch values in onCreate.
	 */
	private static Uri defaultWallpaperUri;
	
	public Preference callCategory;
	public ListPreference messageLight;
	public Preference messageCategory;
	public VibrationPreference messageVibration;
	public VibrationPreference callVibration;
	public CheckBoxPreference useCustomNotifications;
	public RingtonePreference messageTone;
	public RingtonePreference callTone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	
		
		super.onCreate(savedInstanceState);
		// Must run before initPreferences, which looks the widgets up in this inflated screen.
		addPreferencesFromResource(this.getPreferencesResource());
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Must come before applyPolicy, since the Policy is built from these values.
		loadFetchValues();
	
		initPreferences();
		setupListeners();
		// Its commit runs before onStart registers the shared-preference listener, so writing the
		// policy's values back does not re-enter onSharedPreferenceChanged.
		applyPolicy();
		
		if (fetchValues != null) {
			
			 defaultWallpaperUri =  buildLoginWallpaperUri(fetchValues);
		}
		
		
	}


	public int getPreferencesResource() {
		return R.xml.contact_info_custom_notifications;
	}

	@Override
	protected void onStart() {
		// Registered only between onStart and onStop, so preference writes made while stopped
		// reach no callback.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		super.onStart();
	}

	@Override
	protected void onStop() {
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onStop();
	}

	public void initPreferences() {
		PreferenceScreen root = getPreferenceScreen();
		this.messageTone = (RingtonePreference) root.findPreference("custom_notifications_message_tone");
		this.callTone = (RingtonePreference) root.findPreference("custom_notifications_call_tone");
		this.backgroundImage = root.findPreference("custom_notifications_background_image");
		
		
		// A chooser dialog with four options. Every option dismisses the dialog after starting its
		// action.
		backgroundImage.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				LayoutInflater inflater = LayoutInflater.from(CustomNotifications.this);
				final View wallpaperChooserView = inflater.inflate(R.layout.wallpaper_chooser_dialog, null);
				    AlertDialog.Builder builder= new AlertDialog.Builder(CustomNotifications.this);
				    final AlertDialog dialog = builder.create();
				    dialog.setView(wallpaperChooserView);
				    
				    wallpaperChooserView.findViewById(R.id.wallpaper_galery).setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(CustomNotifications.this, WallpaperGalleryActivity.class);
							startActivityForResult(intent, 10);
							dialog.dismiss();
						}
					});
				    
				    wallpaperChooserView.findViewById(R.id.camera).setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
						
							// The camera writes the full-size shot here, and case 11 hands the
							// same URI to the crop. The path is fixed, so each shot overwrites the
							// last.
							pendingImageUri = createTempImageUri();
							Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							i.putExtra(MediaStore.EXTRA_OUTPUT, pendingImageUri);
							// With no camera app the exception is only printed, and the dialog
							// still closes.
							try {
								startActivityForResult(i, 11);
							} catch (ActivityNotFoundException e) {
								e.printStackTrace();
							}
							
						
							dialog.dismiss();
						}
					});
				    
				    wallpaperChooserView.findViewById(R.id.choose_galery).setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {

							Intent i = new Intent(
									Intent.ACTION_PICK,
									android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
							try {
								i.setType("image/*");
								// On SDK 11 and up, asks providers to offer only images stored on
								// the device.
								if (AppVersion.getSdkVersion() >= 11) {
									i.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
								}
								startActivityForResult(Intent.createChooser(i, "Complete action using"), 13);
							} catch (ActivityNotFoundException e) {
								e.printStackTrace();
							}
						
							dialog.dismiss();
						}
					});
				    
				    wallpaperChooserView.findViewById(R.id.reset).setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							
							// Clears the stored wallpaper by passing an empty string; no activity
							// is started.
							policy.setWallpaper("");
							
							dialog.dismiss();
						}
					});
				    
				    dialog.show();
			
				// Returning false lets the normal preference click handling go on.
				return false;
			}
		});

		this.useCustomNotifications = (CheckBoxPreference) root.findPreference("use_custom_notifications");
		this.useCustomNotifications.setOnPreferenceClickListener(this);
		this.callCategory = root.findPreference("custom_notifications_call_category");
		this.messageCategory = root.findPreference("custom_notifications_message_category");
		messageLight = (ListPreference) root.findPreference("custom_notifications_message_light");
		this.messageVibration = (VibrationPreference) root.findPreference("custom_notifications_message_vibration");
		this.callVibration = (VibrationPreference) root.findPreference("custom_notifications_call_vibration");
	}

	public void setupListeners() {
		// Returning false stops the preference from persisting newValue itself, so the value is
		// committed here by hand. While the activity is started, that commit also reaches
		// onSharedPreferenceChanged for this key.
		messageTone.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				Editor editor = preferences.edit();
				editor.putString(messageTone.getKey(), String.valueOf(newValue));
				editor.commit();
				onMessageToneChanged();
				return false;
			}
		});

		callTone.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				Editor editor = preferences.edit();
				editor.putString(callTone.getKey(), String.valueOf(newValue));
				editor.commit();
				onCallToneChanged();
				return false;
			}
		});

		if (useCustomNotifications != null) {
			useCustomNotifications.setOnPreferenceClickListener(this);
		}
	}

	public void applyPolicy() {
		// Rebuilt on each call, replacing any earlier Policy.
		this.policy = new PolicyBuilder().build(this.fetchValues);
		Editor editor = preferences.edit();
		// Puts the policy both into the editor and onto the widgets. The two tone keys are stored
		// only once this editor commits.
		writeSettingsToEditor(editor);
		editor.commit();
		if (this.policy.type == 1) {
			getPreferenceScreen().removePreference(this.callCategory);
		}
		// Runs after the commit, so the tone summaries read the policy's values back from
		// preferences.
		refreshSummaries();
	}

	public final void writeSettingsToEditor(Editor editor) {
		// The switch also enables or disables the message and call categories to match.
		if (useCustomNotifications != null) {
			editor.putBoolean(this.useCustomNotifications.getKey(), this.policy.customNotificationsEnabled);
			this.useCustomNotifications.setChecked(this.policy.customNotificationsEnabled);
			this.setCategoriesEnabled(this.policy.customNotificationsEnabled);
		}
		editor.putString(this.callTone.getKey(), this.policy.callTone);
		editor.putString(this.messageTone.getKey(), this.policy.messageTone);
		this.messageLight.setValue(this.policy.messageLight);
		this.messageVibration.setVibration(this.policy.messageVibration);
		this.callVibration.setVibration(this.policy.callVibration);
	}


	public void refreshSummaries() {
		updateCallToneSummary();
		updateMessageToneSummary();
		updateLightSummary();
		updateMessageVibrationSummary();
		updateCallVibrationSummary();
	}

	private void updateLightSummary() {
		CharSequence entry = this.messageLight.getEntry();
		// A value with no matching list entry yields no entry, so the 'none' string is shown
		// instead.
		if (StringUtil.isEmpty(entry)) {
			entry = getString(R.string.messages_light_string_none);
		}
		this.messageLight.setSummary(entry);
	}

	private void updateMessageVibrationSummary() {
		this.messageVibration.setSummary(this.messageVibration.getEntry());
	}

	private void updateCallVibrationSummary() {
		this.callVibration.setSummary(this.callVibration.getEntry());
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		String key = preference.getKey();
		if (this.messageTone.getKey().equals(key)) {
			this.onMessageToneChanged();
		} else if (this.callTone.getKey().equals(key)) {
			this.onCallToneChanged();
		} else if (this.useCustomNotifications.getKey().equals(key)) {
			if (this.useCustomNotifications != null) {
				this.setCategoriesEnabled(this.useCustomNotifications.isChecked());
				this.policy.customNotificationsEnabled = this.useCustomNotifications.isChecked();
			}
		}
		return false;
	}

	/**
	 * Reads the stored value back, so the summary and the policy agree with preferences.
	 */
	private void onCallToneChanged() {
		updateCallToneSummary();
		this.policy.callTone = getCallToneValue();
	}

	private void onMessageToneChanged() {
		updateMessageToneSummary();
		this.policy.messageTone = getMessageToneValue();
	}

	private void setCategoriesEnabled(boolean enabled) {
		this.messageCategory.setEnabled(enabled);
		this.callCategory.setEnabled(enabled);
	}

	private void updateCallToneSummary() {
		this.callTone.setSummary(this.getRingtoneTitle(this.getCallToneValue()));
	}

	private String getCallToneValue() {
		// With no stored value, falls back to the system default ringtone URI. The message tone
		// below falls back to the default notification sound instead.
		return this.preferences.getString(this.callTone.getKey(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE).toString());
	}

	private void updateMessageToneSummary() {
		this.messageTone.setSummary(this.getRingtoneTitle(this.getMessageToneValue()));
	}

	private String getMessageToneValue() {
		return this.preferences.getString(this.messageTone.getKey(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString());
	}

	/**
	 * An empty URI string gives the silent label, and a URI that RingtoneManager cannot resolve
	 * gives an empty title. ringtoneUri must be non-null.
	 */
	public final String getRingtoneTitle(String ringtoneUri) {
		String title = null;
		if (ringtoneUri.equals("")) {
			title = this.getString(R.string.contact_info_custom_notifications_silent);
		} else {
			Ringtone ringtone = RingtoneManager.getRingtone(this, Uri.parse(ringtoneUri));
			title = ringtone == null ? "" : ringtone.getTitle(this);
		}
		return title;
	}

	public void loadFetchValues() {
		this.fetchValues = Policy.FetchValues.fromIntent(this.getIntent());
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if (this.messageTone.getKey().equals(key)) {
			this.onMessageToneChanged();
		} else if (this.callTone.getKey().equals(key)) {
			this.onCallToneChanged();
		} else if (this.messageLight.getKey().equals(key)) {
			this.updateLightSummary();
			this.policy.messageLight = this.messageLight.getValue();
		} else if (this.messageVibration.getKey().equals(key)) {
			this.updateMessageVibrationSummary();
			this.policy.messageVibration = this.messageVibration.getVibration();
		} else if (this.callVibration.getKey().equals(key)) {
			this.updateCallVibrationSummary();
			this.policy.callVibration = this.callVibration.getVibration();
		}
	}

	@Override
	public void finish() {
		// Saves the policy on every exit through finish, including the toolbar's back arrow.
		this.policy.save();
		super.finish();
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		
		Toolbar bar;
		// From SDK 14, the list's third ancestor is cast to a LinearLayout and the bar is inserted
		// as its first child.
		if (Build.VERSION.SDK_INT >= 14) {
			LinearLayout root = (LinearLayout) findViewById(android.R.id.list)
					.getParent().getParent().getParent();
			bar = (Toolbar) LayoutInflater.from(this).inflate(
					R.layout.settings_toolbar, root, false);
			root.addView(bar, 0); 
		} else {
			// On older SDKs the list is re-added to the content frame and padded at the top by the
			// action bar height, so the bar laid over it does not hide its first row.
			ViewGroup root = (ViewGroup) findViewById(android.R.id.content);
			ListView content = (ListView) root.getChildAt(0);

			root.removeAllViews();

			bar = (Toolbar) LayoutInflater.from(this).inflate(
					R.layout.settings_toolbar, root, false);

			int height;
			TypedValue tv = new TypedValue();
			// Uses actionBarSize from the theme, converted to pixels for this display, and
			// otherwise the bar's own height.
			if (getTheme()
					.resolveAttribute(R.attr.actionBarSize, tv, true)) {
				height = TypedValue.complexToDimensionPixelSize(tv.data,
						getResources().getDisplayMetrics());
			} else {
				height = bar.getHeight();
			}
			content.setPadding(0, height, 0, 0);

			root.addView(content);
			// Added last, so the bar is drawn above the list.
			root.addView(bar);
		}
		styleToolbar(bar);
		
		bar.setNavigationOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
		super.onPreferenceTreeClick(preferenceScreen, preference);

		// Nested preference screens open in their own dialog, which gets the same toolbar. Its
		// back arrow dismisses only that dialog.
		if (preference instanceof PreferenceScreen) {
			try {
				PreferenceScreen prefScreen = (PreferenceScreen) preference;
				final Dialog dialog = prefScreen.getDialog();
				
				
				Toolbar bar;
				if (Build.VERSION.SDK_INT >= 14) {
					// Here the list's direct parent holds the bar, one level up rather than three.
					LinearLayout root = (LinearLayout) dialog.findViewById(
							android.R.id.list).getParent();
					bar = (Toolbar) LayoutInflater.from(this).inflate(
							R.layout.settings_toolbar, root, false);
					root.addView(bar, 0); 
				} else {
					ViewGroup root = (ViewGroup) dialog
							.findViewById(android.R.id.content);
					ListView content = (ListView) root.getChildAt(0);

					root.removeAllViews();

					bar = (Toolbar) LayoutInflater.from(this).inflate(
							R.layout.settings_toolbar, root, false);

					int height;
					TypedValue tv = new TypedValue();
					if (getTheme()
							.resolveAttribute(R.attr.actionBarSize, tv, true)) {
						height = TypedValue.complexToDimensionPixelSize(tv.data,
								getResources().getDisplayMetrics());
					} else {
						height = bar.getHeight();
					}
					content.setPadding(0, height, 0, 0);

					root.addView(content);
					root.addView(bar);
				}
				bar.setTitle(prefScreen.getTitle());
				styleToolbar(bar);
				
				bar.setNavigationOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				
			} catch (NullPointerException e) {
				// A missing view or dialog is logged here instead of closing the activity, and the
				// screen opens without the bar.
				Logger.error("SettingsActivity the problem of creation Action bar",e);
			}
		}

		return false;
	}
	
	private void styleToolbar(Toolbar bar) {
		
		// Tints the back arrow white with SRC_ATOP, which keeps its shape and replaces its color.
		Drawable backDrawable = getResources().getDrawable(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
		backDrawable.setColorFilter(getResources().getColor(R.color.white),
				PorterDuff.Mode.SRC_ATOP);
		bar.setNavigationIcon(backDrawable);
		bar.setTitleTextColor(getResources().getColor(R.color.white));
		bar.setTitle(getToolbarTitle());
	}
	
	/**
	 * Overridable; styleToolbar applies this title to every bar it styles.
	 */
	public String getToolbarTitle() {
		return getString(R.string.contact_info_custom_notifications_title);
	}
	
	@Override
	public void onHeaderClick(PreferenceActivity.Header header, int position) {
		super.onHeaderClick(header, position);
	

	}
	

	@Override
	public View onCreateView(View parent, String name, Context context,	AttributeSet attrs) {
		
		return super.onCreateView(parent, name, context, attrs);
	}
	
	
	
	

	static Uri createTempImageUri() {
		
		// Fixed file temp.jpg in the wallpaper directory, shared by the camera option and the crop
		// fallback.
		return Uri.fromFile(new File(StorageUtils.getDirectoryPath("wallpaper/") + "temp.jpg"));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A canceled or failed result skips the whole chain, but super is still called.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// Picker result: Google Photos content URIs are used as they are, and others are
			// resolved to a file path. An empty path shows a toast and leaves the switch without
			// cropping.
			case 13: {
				Uri selectedUri = data.getData();
				String imageUri = selectedUri.toString();
				if (!imageUri.startsWith("content://com.google.android.apps.photos.content")) {
					String path = BaseMessagesFragment.getRealPath(this, selectedUri);
					if (StringUtil.isEmpty(path)) {
						Toast.makeText(this, getString(R.string.wrong_image_provider), Toast.LENGTH_SHORT).show();
						break;
					}
					imageUri = ImageCaptureFragmentActivity.toUriString(path);
				}
				pendingImageUri = Uri.parse(imageUri);
				if (StringUtil.isEmpty(pendingImageUri.toString())) {
					pendingImageUri = data.getData();
				}
			}
			// falls through: the picked image is cropped like a camera shot

			case 11:

				// Null when no camera shot or pick set it in this process, so the crop falls back
				// to the temp file.
				if (pendingImageUri == null) {
					pendingImageUri = createTempImageUri();
				}

				Intent intent = new Intent(this, CropImageActivityNew.class);
				intent.setDataAndType(pendingImageUri, "image/*");
				Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
				Point size = new Point();
				display.getSize(size);
				// crop to the portrait screen size
				int width = size.x;
				int height = size.y;
				if (size.y < size.x) {
					width = size.y;
					height = size.x;
				}
				Resources resources = getResources();
				float toolbarHeight = resources.getDimensionPixelSize(R.dimen.toolbar_height);
				float bottomBarHeight = resources.getDimensionPixelSize(R.dimen.bars_height);
				Logger.debug();
				// Example: a 1920x1080 landscape display is swapped to 1080x1920. With a 168 px
				// toolbar and 144 px bars, outputY is 1920 - 312 = 1608, and the aspect ratio is
				// 1080:1608.
				int outputY = height - (int) (bottomBarHeight + toolbarHeight);
				Logger.debug();
				intent.putExtra("outputX", width);
				intent.putExtra("outputY", outputY);
				intent.putExtra("aspectX", width);
				intent.putExtra("aspectY", outputY);
				intent.putExtra("scale", true);
				// The crop writes to the file built by buildLoginWallpaperUri, and request code 12
				// then stores that URI.
				intent.putExtra(MediaStore.EXTRA_OUTPUT, defaultWallpaperUri);
				startActivityForResult(intent, 12);
				break;
			case 12:
				// defaultWallpaperUri is set only when fetchValues was non-null in onCreate.
				policy.setWallpaper(defaultWallpaperUri.toString());
				break;
			case 10:
				// the picked gallery file is only pointed at: crops keep writing to the contact's own file
				policy.setWallpaper(data.getParcelableExtra("key_result_uri").toString());
				break;

			default:
				break;
			}
		} 

		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * The name is a prefix plus the id: type 1 gives login_gc and any other type gives login. So
	 * type 1 with id 42 maps to login_gc42.jpg in the wallpaper directory.
	 */
	private static Uri buildLoginWallpaperUri(Policy.FetchValues fetchValues) {
		String prefix = "";
		switch (fetchValues.type) {
		case 1:
			prefix = "login_gc";
			break;
		default:
			prefix = "login";
			break;
		}
		String name = prefix + fetchValues.id + ".jpg";
		return Uri.fromFile(new File(StorageUtils.getDirectoryPath("wallpaper/") + name));
	}
}

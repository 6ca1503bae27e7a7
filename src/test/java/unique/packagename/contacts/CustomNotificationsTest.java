package unique.packagename.contacts;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.android.camera.CropImageActivityNew;
import com.itelcommunication.itel.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import unique.packagename.features.policies.Policy;
import unique.packagename.features.policies.PolicyBuilder;
import unique.packagename.features.wallpaper.WallpaperGalleryActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = unique.packagename.VippieApplication.class) // TEMP
public class CustomNotificationsTest {

    private static final Policy.FetchValues ANNA = new Policy.FetchValues("sip:48111@example.org", 2);

    private static CustomNotifications open(Policy.FetchValues values) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CustomNotifications.class);
        intent.putExtra(Policy.FetchValues.EXTRA, values);
        return Robolectric.buildActivity(CustomNotifications.class, intent).setup().get();
    }

    /** Clicks a wallpaper chooser option; returns the request it started. */
    private static ShadowActivity.IntentForResult choose(CustomNotifications screen, int option) {
        screen.backgroundImage.getOnPreferenceClickListener().onPreferenceClick(screen.backgroundImage);
        ShadowDialog.getLatestDialog().findViewById(option).performClick();
        return shadowOf(screen).getNextStartedActivityForResult();
    }

    @Test
    public void editedValuesAreSavedOnFinishAndShownOnReopening() {
        CustomNotifications screen = open(ANNA);
        assertFalse(screen.useCustomNotifications.isChecked());
        assertFalse(screen.messageCategory.isEnabled());
        assertEquals("None", screen.messageLight.getSummary());
        screen.useCustomNotifications.setChecked(true);
        screen.onPreferenceClick(screen.useCustomNotifications);
        assertTrue(screen.messageCategory.isEnabled());
        screen.messageTone.getOnPreferenceChangeListener().onPreferenceChange(screen.messageTone, "");
        screen.messageLight.setValue("#ff0000");
        screen.messageVibration.setValue("long");
        assertEquals("Red", screen.messageLight.getSummary());
        // nothing is saved before finish()
        assertFalse(new PolicyBuilder().build(ANNA).customNotificationsEnabled);
        screen.finish();

        Policy saved = new PolicyBuilder().build(new Policy.FetchValues("48111", 2));
        assertTrue(saved.customNotificationsEnabled);
        assertEquals("", saved.messageTone);
        screen = open(ANNA);
        assertTrue(screen.useCustomNotifications.isChecked());
        assertEquals("Silent", screen.messageTone.getSummary());
        assertEquals("Red", screen.messageLight.getSummary());
        assertEquals("Long", screen.messageVibration.getSummary());
        assertFalse(open(new Policy.FetchValues("48222", 2)).useCustomNotifications.isChecked());
        // a group's policy has no call settings
        assertNull(open(new Policy.FetchValues("42", 1)).getPreferenceScreen()
                .findPreference("custom_notifications_call_category"));
    }

    @Test
    public void shotIsCroppedToScreenLessBarsIntoAWallpaperFileNamedByType() {
        CustomNotifications screen = open(ANNA);
        ShadowActivity.IntentForResult camera = choose(screen, R.id.camera);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_OK, null);
        ShadowActivity.IntentForResult crop = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(CropImageActivityNew.class.getName(), crop.intent.getComponent().getClassName());

        Point size = new Point();
        ((WindowManager) screen.getSystemService(WindowManager.class)).getDefaultDisplay().getSize(size);
        Resources res = screen.getResources();
        int bars = res.getDimensionPixelSize(R.dimen.toolbar_height) + res.getDimensionPixelSize(R.dimen.bars_height);
        assertEquals(Math.min(size.x, size.y), crop.intent.getIntExtra("outputX", 0));
        assertEquals(Math.max(size.x, size.y) - bars, crop.intent.getIntExtra("outputY", 0));
        Uri output = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertTrue(output.getPath().endsWith("/wallpaper/login48111.jpg"));
        shadowOf(screen).receiveResult(crop.intent, Activity.RESULT_OK, null);
        screen.finish();
        assertEquals(output, new PolicyBuilder().build(ANNA).getWallpaperUri());

        screen = open(new Policy.FetchValues("42", 1));
        shadowOf(screen).receiveResult(choose(screen, R.id.camera).intent, Activity.RESULT_OK, null);
        output = shadowOf(screen).getNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertTrue(output.getPath().endsWith("/wallpaper/login_gc42.jpg"));
    }

    @Test
    public void wallpaperFromGalleryResetOrAnUnusablePick() {
        CustomNotifications screen = open(ANNA);
        ShadowActivity.IntentForResult gallery = choose(screen, R.id.wallpaper_galery);
        WallpaperGalleryActivity wallpapers = Robolectric.buildActivity(WallpaperGalleryActivity.class, gallery.intent)
                .setup().get();
        ViewGroup list = (ViewGroup) ((ViewGroup) wallpapers.findViewById(android.R.id.content)).getChildAt(0);
        ((ViewGroup) list.getChildAt(0)).getChildAt(1).performClick();
        assertTrue(wallpapers.isFinishing());
        Intent picked = shadowOf(wallpapers).getResultIntent();
        shadowOf(screen).receiveResult(gallery.intent, Activity.RESULT_OK, picked);
        screen.finish();
        Uri wallpaper = new PolicyBuilder().build(ANNA).getWallpaperUri();
        assertEquals(picked.getParcelableExtra("key_result_uri"), wallpaper);

        screen = open(ANNA);
        ShadowActivity.IntentForResult pick = choose(screen, R.id.choose_galery);
        assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/5")));
        assertEquals(screen.getString(R.string.wrong_image_provider), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());
        choose(screen, R.id.reset);
        screen.finish();
        assertNull(new PolicyBuilder().build(ANNA).getWallpaperUri());
    }
}

package unique.packagename.contacts;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.itelcommunication.itel.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import standin.ContactsProviderStandIn;
import standin.ProfileStandIn;
import standin.WebServiceStandIn;
import unique.packagename.features.policies.Policy;
import unique.packagename.http.WebService;
import unique.packagename.messages.GroupChatRepository;
import unique.packagename.messages.groupchat.GroupChatInfo;
import unique.packagename.messages.groupchat.GroupChatMember;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = unique.packagename.VippieApplication.class) // TEMP
public class ContactsTest {

    private long anna;

    @Before
    public void setUp() throws Exception {
        ContactsProviderStandIn.register();
        anna = ContactsProviderStandIn.addContact("Anna", "48111");
        ContactsProviderStandIn.addContact("Bob", "48222");
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type)).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Intent click(Activity activity, View view) {
        view.performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void launcherListsContactsATapOpensInfoOrPicks() {
        Activity activity = start(ContactsFragmentActivity.class, new Intent());
        ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Bob", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        assertEquals("48222", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
        list.performItemClick(row, 0, 0);
        assertEquals(anna, shadowOf(activity).getNextStartedActivity().getLongExtra("EXTRA_CONTACT_ID", 0));

        Intent pick = new Intent();
        ContactsModeHelper.putMode(ContactsMode.PICK_CONTACT, pick);
        activity = start(ContactsFragmentActivity.class, pick);
        ((ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).performItemClick(null, 0, 0);
        assertTrue(activity.isFinishing());
        assertEquals(anna, shadowOf(activity).getResultIntent().getLongExtra("contact_id", 0));
        assertEquals("lookup" + anna, shadowOf(activity).getResultIntent().getStringExtra("contact_lookup_key"));
    }

    @Test
    public void contactInfoOffersChatDetailsOptionsAndCommonGroups() {
        GroupChatInfo group = new GroupChatInfo();
        group.chatId = 7;
        group.subject = "Family";
        group.members = Arrays.asList(new GroupChatMember("48111", "48111", ""), new GroupChatMember("me", "me", ""));
        GroupChatRepository.save(group);
        Activity activity = start(ContactInfoActivity.class, new Intent().putExtra("EXTRA_CONTACT_ID", anna));
        assertEquals("Anna", text(activity, R.id.contact_info_name));
        assertEquals("48111", text(activity, R.id.contact_info_number));
        ListView groups = (ListView) activity.findViewById(R.id.contact_info_common_groups);
        assertEquals("Family", ((TextView) groups.getAdapter().getView(0, null, groups).findViewById(R.id.group_name)).getText());

        assertEquals("48111", click(activity, activity.findViewById(R.id.contact_info_message)).getStringExtra("EXTRA_ADDRESS"));
        assertEquals("48111", click(activity, activity.findViewById(R.id.contact_info_personal_details)).getStringExtra("extra_login"));
        ViewGroup options = (ViewGroup) activity.findViewById(R.id.contact_info_options_panel);
        assertEquals("Default notifications", ((TextView) options.findViewById(android.R.id.text2)).getText());
        Policy.FetchValues values = Policy.FetchValues.fromIntent(click(activity, options.getChildAt(0)));
        assertEquals(2, values.type);
        assertEquals("48111", values.value);

        // a number that is no contact
        activity = start(ContactInfoActivity.class, new Intent().putExtra("EXTRA_NOT_A_CONTACT_NUMBER", "48999"));
        assertEquals("48999", text(activity, R.id.contact_info_name));
    }

    @Test
    public void personalDetailsShowTheWebServiceProfile() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(WebService.KEY_URL, WebServiceStandIn.start()).commit();
        Map<String, String> profile = new HashMap<String, String>();
        profile.put("first_name", "Anna");
        profile.put("birthday", "1990-05-17");
        profile.put("country", "PL");
        ProfileStandIn.put("48111", profile);
        PausedExecutorService executor = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(executor);
        Intent intent = new Intent();
        PersonalDetails.putLogin(intent, "48111");
        Activity activity = start(PersonalDetails.class, intent);
        executor.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Anna", text(activity, R.id.profile_first_name_val));
        assertEquals(DateFormat.getDateFormat(activity).format(new GregorianCalendar(1990, 4, 17).getTime()),
                text(activity, R.id.profile_birthday_val));
        assertEquals("PL", text(activity, R.id.contact_personal_details_country));
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }
}

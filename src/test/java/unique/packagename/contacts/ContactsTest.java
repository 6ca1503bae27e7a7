package unique.packagename.contacts;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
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
import java.util.HashMap;
import java.util.Map;

import standin.ContactsProviderStandIn;
import standin.ProfileStandIn;
import standin.WebServiceStandIn;
import unique.packagename.VippieApplication;
import unique.packagename.features.policies.Policy;
import unique.packagename.http.WebService;
import unique.packagename.messages.GroupChatRepository;
import unique.packagename.messages.groupchat.GroupChatInfo;
import unique.packagename.messages.groupchat.GroupChatMember;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

    private long anna;

    @Before
    public void setUp() throws Exception {
        ContactsProviderStandIn.register();
        anna = ContactsProviderStandIn.addContact("Anna", "48111");
        ContactsProviderStandIn.addContact("Bob", "48222");
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Intent clicked(Activity activity, View view) {
        view.performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void launcherListsContactsAndTapOpensInfoOrPicks() {
        ContactsFragmentActivity activity = Robolectric.buildActivity(ContactsFragmentActivity.class).setup().get();
        ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(2, list.getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Anna", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        assertEquals("48111", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
        list.performItemClick(row, 0, 0);
        Intent info = shadowOf(activity).getNextStartedActivity();
        assertEquals(ContactInfoActivity.class.getName(), info.getComponent().getClassName());
        assertEquals(anna, info.getLongExtra("EXTRA_CONTACT_ID", 0));

        Intent pick = new Intent(RuntimeEnvironment.getApplication(), ContactsFragmentActivity.class);
        ContactsModeHelper.putMode(ContactsMode.PICK_CONTACT, pick);
        activity = Robolectric.buildActivity(ContactsFragmentActivity.class, pick).setup().get();
        list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        list.performItemClick(null, 0, 0);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(anna, shadowOf(activity).getResultIntent().getLongExtra("contact_id", 0));
        assertEquals("lookup" + anna, shadowOf(activity).getResultIntent().getStringExtra("contact_lookup_key"));
    }

    @Test
    public void contactInfoOffersChatCallDetailsOptionsAndCommonGroups() {
        GroupChatInfo group = new GroupChatInfo();
        group.chatId = 7;
        group.subject = "Family";
        group.members = Arrays.asList(new GroupChatMember("48111", "48111", ""), new GroupChatMember("me", "me", ""));
        GroupChatRepository.save(group);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContactInfoActivity.class);
        intent.putExtra("EXTRA_CONTACT_ID", anna);
        ContactInfoActivity activity = Robolectric.buildActivity(ContactInfoActivity.class, intent).setup().get();
        assertEquals("Anna", text(activity, R.id.contact_info_name));
        assertEquals("48111", text(activity, R.id.contact_info_number));
        ListView groups = (ListView) activity.findViewById(R.id.contact_info_common_groups);
        assertEquals(1, groups.getCount());
        assertEquals("Family", ((TextView) groups.getAdapter().getView(0, null, groups).findViewById(R.id.group_name)).getText());

        assertEquals("48111", clicked(activity, activity.findViewById(R.id.contact_info_message)).getStringExtra("EXTRA_ADDRESS"));
        assertNotNull(clicked(activity, activity.findViewById(R.id.contact_info_call)));
        assertEquals("48111", clicked(activity, activity.findViewById(R.id.contact_info_personal_details)).getStringExtra("extra_login"));
        ViewGroup options = (ViewGroup) activity.findViewById(R.id.contact_info_options_panel);
        assertEquals("Default notifications", ((TextView) options.findViewById(android.R.id.text2)).getText());
        Policy.FetchValues values = Policy.FetchValues.fromIntent(clicked(activity, options.getChildAt(0)));
        assertEquals(2, values.type);
        assertEquals("48111", values.value);
    }

    @Test
    public void numbersMatchByUserPartAndOthersAreNoContacts() {
        ContactsManager contacts = VippieApplication.getContactsManager();
        assertEquals("Anna", contacts.getDisplayName("sip:48111@example.org", true));
        assertNull(contacts.getDisplayName("sip:48111@example.org", false));
        assertEquals(-1, contacts.findContact("48999", true).id);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContactInfoActivity.class);
        intent.putExtra("EXTRA_CONTACT_ID", -1L).putExtra("EXTRA_NOT_A_CONTACT_NUMBER", "48999");
        ContactInfoActivity activity = Robolectric.buildActivity(ContactInfoActivity.class, intent).setup().get();
        assertEquals("48999", text(activity, R.id.contact_info_name));
        assertEquals("48999", text(activity, R.id.contact_info_number));
    }

    private static PersonalDetails details(String login, PausedExecutorService executor) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PersonalDetails.class);
        PersonalDetails.putLogin(intent, login);
        PersonalDetails activity = Robolectric.buildActivity(PersonalDetails.class, intent).setup().get();
        executor.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void personalDetailsShowTheWebServiceProfile() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(WebService.KEY_URL, WebServiceStandIn.start()).commit();
        Map<String, String> profile = new HashMap<String, String>();
        profile.put("first_name", "Anna");
        profile.put("last_name", "Nowak");
        profile.put("sex", "female");
        profile.put("birthday", "1990-05-17");
        profile.put("city", "Gdansk");
        profile.put("country", "PL");
        ProfileStandIn.put("48111", profile);
        PausedExecutorService executor = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(executor);

        PersonalDetails activity = details("48111", executor);
        assertEquals("Anna", text(activity, R.id.profile_first_name_val));
        assertEquals("Nowak", text(activity, R.id.profile_last_name_val));
        assertEquals("female", text(activity, R.id.profile_sex_val));
        assertTrue(text(activity, R.id.profile_birthday_val).contains("1990"));
        assertEquals("Gdansk", text(activity, R.id.profile_city_val));
        assertEquals("PL", text(activity, R.id.contact_personal_details_country));
        assertNotNull(((ImageView) activity.findViewById(R.id.contact_personal_details_flag)).getDrawable());
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());

        // an unknown login shows nothing
        assertEquals("", text(details("48999", executor), R.id.profile_first_name_val));
    }
}

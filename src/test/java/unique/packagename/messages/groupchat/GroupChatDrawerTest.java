package unique.packagename.messages.groupchat;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.itelcommunication.itel.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import standin.GroupChatStandIn;
import standin.WebServiceStandIn;
import unique.packagename.contacts.ContactInfoActivity;
import unique.packagename.contacts.ContactsFragmentActivity;
import unique.packagename.http.WebService;
import unique.packagename.messages.BaseMessagesFragment;
import unique.packagename.messages.GroupChatRepository;
import unique.packagename.messages.MessagesFragmentActivity;
import unique.packagename.messages.widget.GroupChatDrawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GroupChatDrawerTest {

    @Before
    public void setUp() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(WebService.KEY_URL, WebServiceStandIn.start())
                .putString("settings_key_login", "me").commit();
    }

    /** A group on the stand-in: the first address is creator and admin, "-" marks a kicked one. */
    static long seed(String subject, String... addresses) throws Exception {
        JSONArray members = new JSONArray();
        for (String a : addresses) {
            members.put(new JSONObject().put("address", a.replace("-", "")).put("userId", a.replace("-", ""))
                    .put("name", "").put("status", a.startsWith("-") ? 1 : 0));
        }
        return GroupChatStandIn.create(subject, addresses[0], members);
    }

    static GroupChatDrawerFragment open(long id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MessagesFragmentActivity.class);
        BaseMessagesFragment.putAddressExtra(intent, String.valueOf(id));
        BaseMessagesFragment.putMessagesType(intent, 2);
        MessagesFragmentActivity activity = Robolectric.buildActivity(MessagesFragmentActivity.class, intent)
                .setup().get();
        GroupChatDrawerFragment host = null;
        for (android.support.v4.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof GroupChatDrawerFragment) {
                host = (GroupChatDrawerFragment) f;
            }
        }
        await(id);
        return host;
    }

    /** Waits until the repository holds what the stand-in has for the group. */
    static void await(long id) throws RuntimeException {
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            JSONObject server = GroupChatStandIn.get(id);
            GroupChatInfo stored = GroupChatRepository.findById(id);
            if (server == null ? stored == null : stored != null
                    && GroupChatInfo.fromJson(server).toString().equals(stored.toString())) {
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
            sleep();
        }
        throw new AssertionError("group " + id + " not in step");
    }
}

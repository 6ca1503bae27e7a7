package unique.packagename.contacts;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.itelcommunication.itel.R;

import unique.packagename.features.policies.Policy;
import unique.packagename.features.policies.PolicyBuilder;

/**
 * The options panel (contact_info_options_panel) of a contact or group: a row telling whether
 * its custom notifications are on, a tap opening CustomNotifications for getFetchValues().
 */
public abstract class ContactPolicyTask implements View.OnClickListener {

    private final AppCompatActivity activity;
    private TextView summaryView;

    public ContactPolicyTask(AppCompatActivity activity) {
        this.activity = activity;
    }

    protected abstract Policy.FetchValues getFetchValues();

    protected abstract boolean isSingleContact();

    /** Puts the options row into the activity's options panel, replacing what it held. */
    public void setupViews() {
        LinearLayout panel = (LinearLayout) activity.findViewById(R.id.contact_info_options_panel);
        panel.removeAllViews();
        View row = LayoutInflater.from(activity).inflate(android.R.layout.simple_list_item_2, panel, false);
        ((TextView) row.findViewById(android.R.id.text1)).setText(R.string.contact_info_custom_notifications_title);
        summaryView = (TextView) row.findViewById(android.R.id.text2);
        row.setOnClickListener(this);
        panel.addView(row);
    }

    /** Shows the stored policy in the row; a group's has no call settings. */
    public void fetchPolicies() {
        Policy policy = new PolicyBuilder().build(getFetchValues());
        int summary = R.string.custom_notifications_off;
        if (policy.customNotificationsEnabled) {
            summary = isSingleContact() ? R.string.custom_notifications_on_contact
                    : R.string.custom_notifications_on_group;
        }
        summaryView.setText(summary);
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(activity, CustomNotifications.class);
        intent.putExtra(Policy.FetchValues.EXTRA, getFetchValues());
        activity.startActivity(intent);
    }
}

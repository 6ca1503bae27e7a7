/*
 * Feeds a RecyclerView with one TextView row per member still in the group. setData rebuilds the
 * list from a GroupChatInfo, wraps each member in a GroupChatContact to resolve its display name,
 * and then reports the row count. Binding formats admin rows and wires each row's tap to the
 * listener.
 */
package unique.packagename.messages.groupchat.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.itelcommunication.itel.R;

import java.util.ArrayList;
import java.util.List;

import unique.packagename.messages.groupchat.GroupChatContact;
import unique.packagename.messages.groupchat.GroupChatInfo;
import unique.packagename.messages.groupchat.GroupChatMember;
import unique.packagename.messages.groupchat.GroupChatMemberStatus;

/**
 * Rows of the group's members that have not been deleted: the display name, marked for admins.
 * A tap on a row reports the member.
 */
public class GroupChatAdapter extends RecyclerView.Adapter<GroupChatAdapter.MemberHolder> {

    /**
     * Read at the moment of each call, so it can be set or replaced at any time; the count is only
     * reported if it is set before setData.
     */
    public GroupChatAdapterListener listener;
    /** Set by the drawer: whether the signed-in account administers the group. */
    public boolean adminMode;
    private final Activity activity;
    private final List<GroupChatContact> members = new ArrayList<GroupChatContact>();

    public GroupChatAdapter(Activity activity) {
        this.activity = activity;
    }

    public void setData(GroupChatInfo info) {
        members.clear();
        for (GroupChatMember m : info.members) {
            // Kicked members stay in the group as DELETED and get no row; five members with one
            // deleted give four rows and a count of 4.
            if (m.status != GroupChatMemberStatus.DELETED) {
                members.add(new GroupChatContact(m));
            }
        }
        notifyDataSetChanged();
        if (listener != null) {
            listener.onParticipantsCountChanged(members.size());
        }
    }

    @Override
    public MemberHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The root of simple_list_item_1 is a single TextView, which makes the cast hold.
        TextView row = (TextView) activity.getLayoutInflater().inflate(android.R.layout.simple_list_item_1, parent, false);
        return new MemberHolder(row);
    }

    @Override
    public void onBindViewHolder(MemberHolder holder, int position) {
        final GroupChatContact contact = members.get(position);
        holder.name.setText(contact.isAdmin
                ? activity.getString(R.string.gc_member_admin, contact.displayName) : contact.displayName);
        // Set again on every bind because recycled holders move between positions; the click
        // reports the contact bound at that moment.
        holder.name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onMemberClicked(contact);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return members.size();
    }

    static final class MemberHolder extends RecyclerView.ViewHolder {

        final TextView name;

        MemberHolder(TextView row) {
            super(row);
            name = row;
        }
    }
}

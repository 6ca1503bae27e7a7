/*
 * Holds one row's avatar, name and members views; the constructor ignores its adapter, leaving
 * each field null.
 */
package unique.packagename.messages;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Views of a CommonGroupsAdapter row.
 */
final class CommonGroupsViewHolder {

    ImageView avatarImage;
    TextView groupName;
    TextView groupMembers;

    CommonGroupsViewHolder(CommonGroupsAdapter adapter) {
    }
}

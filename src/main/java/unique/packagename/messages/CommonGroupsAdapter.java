/*
 * List adapter for group chats that shows, for each group, its name, a comma-separated list of
 * member names and an avatar read from the app's avatar storage. Rows reuse recycled views through
 * a holder kept in the view's tag, so child views are looked up only when a row is first inflated.
 * The avatar bitmap is decoded from disk synchronously on each getView call.
 */
package unique.packagename.messages;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.itelcommunication.itel.R;
import com.voipswitch.logging.Logger;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import unique.packagename.VippieApplication;
import unique.packagename.features.images.BaseImageLoader;
import unique.packagename.features.images.ImageLoader;
import unique.packagename.messages.groupchat.CommonChat;
import unique.packagename.messages.groupchat.GroupChatMember;
import unique.packagename.util.StorageUtils;
import unique.packagename.util.StringUtil;

public final class CommonGroupsAdapter extends ArrayAdapter<CommonChat>
{
  public CommonGroupsAdapter(final Context context, final ArrayList<CommonChat> list)
  {
    // The -1 resource id is not used, because getView inflates every row itself.
    super(context, -1, list);
  }

  @Override
  public final View getView(final int position, final View convertView, final ViewGroup parent)
  {
    CommonGroupsViewHolder holder = null;
    View rowView = convertView;
    if (null == rowView)
    {
      final LayoutInflater inflater = LayoutInflater.from(this.getContext());
      rowView = inflater.inflate(R.layout.common_groups_row, parent, false);
      holder = new CommonGroupsViewHolder(this);
      holder.avatarImage = (ImageView) rowView.findViewById(R.id.avatar_image);
      holder.groupName = (TextView) rowView.findViewById(R.id.group_name);
      holder.groupMembers = (TextView) rowView.findViewById(R.id.group_name_members);
      rowView.setTag(holder);
    }
    else
    {
      holder = (CommonGroupsViewHolder) rowView.getTag();
    }

    CommonChat listItem = this.getItem(position);
    // A group without a name falls back to a generic title string.
    if(StringUtil.isEmpty(listItem.name))
    {
        holder.groupName.setText(R.string.gc_activity_title);
    }
    else
    {
        holder.groupName.setText(listItem.name);
    }
     
    
    String membersShortList = "";
    
    List<GroupChatMember> groupMember = listItem.members;
    
    // Each member adds the text getNameOrAddress builds from its looked-up display name and its
    // address. The separator is skipped after the last member, so two members give "A, B" and no
    // members give an empty line.
    for (int i = 0; i < groupMember.size(); i++)
    {
    	GroupChatMember gcmember = groupMember.get(i);
        String address = gcmember.address;
        String name = VippieApplication.getContactsManager().getDisplayName(address, true);
          membersShortList += VippieApplication.getNameOrAddress(name, address);
          if (groupMember.size() != i + 1)
          {
        	  membersShortList += ", ";
          }
    }
     
    holder.groupMembers.setText(membersShortList);
    
    Bitmap draw = null;
    // The group id, as a string, names the avatar file; for example, id 42 reads avatars/42.jpg
    // under the storage path.
    String avatarUid = String.valueOf(listItem.id);
    draw = loadAvatarBitmap(draw, avatarUid);
    
    BaseImageLoader imageLoader = ImageLoader.getInstance();
    imageLoader.showImage(holder.avatarImage, draw);
    return rowView;
  }
  
  /**
   * Returns the decoded avatar, or the bitmap passed in when the file cannot be read. decodeStream
   * itself returns null for data it cannot decode.
   */
  private static Bitmap loadAvatarBitmap(Bitmap draw, String avatarUid)
  {
    if (avatarUid != null)
    {
      final String path = StorageUtils.getPath("avatars/") + avatarUid + ".jpg";

      try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(path)))
      {
        draw = BitmapFactory.decodeStream(in);
      }
      catch (IOException e)
      {
        // an error is only logged; a missing file returns the bitmap passed in unchanged
        Logger.error("CommonGroupsAdapter: error reading file from path: " + path, e);
      }
    }
    return draw;
  }

}

/*
 * Holder for the chat screen's title bar views: the avatar, the presence text and a typing
 * indicator. Typing and presence share one slot. showTyping hides presence and starts the
 * indicator, hideTyping reverses both, and setPresenceText keeps presence hidden while the typing
 * container is shown. The typing container starts out hidden.
 */
package unique.packagename.messages;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.itelcommunication.itel.R;

import unique.packagename.VippieApplication;
import unique.packagename.contacts.TitleViewHolder;
import unique.packagename.util.StringUtil;
import unique.packagename.widget.SendingIndicator;

public class ChatTitleViewHolder extends TitleViewHolder
{
	private ImageView avatarImage;
	private TextView presenceView;
	private SendingIndicator typingIndicator;
	private Context context;
	private LinearLayout typingContainer;
	private ViewGroup rootView;
	
	public ChatTitleViewHolder(View convertView)
	{
		super(convertView);
		// A null view leaves every field unset. The methods below all use these fields, so they
		// need a non-null view at construction.
		if(convertView != null)
		{
			context = VippieApplication.getAppContext();
			avatarImage = (ImageView) convertView.findViewById(R.id.title_avatar);
			typingIndicator = (SendingIndicator)convertView.findViewById(R.id.activity_title_typing);
			
			presenceView = (TextView)convertView.findViewById(R.id.activity_title_presence);
			
			typingContainer = (LinearLayout)convertView.findViewById(R.id.activity_title_typing_container);
			
			rootView = (ViewGroup) convertView;
			typingContainer.setVisibility(View.GONE);
		}
		
	}
		
	public void showTyping()
	{
		typingContainer.setVisibility(View.VISIBLE);
		presenceView.setVisibility(View.GONE);
		typingIndicator.start();
	}

	public void hideTyping() 
	{
		typingContainer.setVisibility(View.GONE);
		presenceView.setVisibility(View.VISIBLE);
		typingIndicator.stop();
	}

	/**
	 * Example: "Online" becomes visible only while the typing container is not shown, and an empty
	 * string hides the text. The text is stored even while hidden, so a later hideTyping reveals
	 * it. isShown also requires every ancestor to be visible.
	 */
	public void setPresenceText(String presence) 
	{
		presenceView.setText(presence);
		boolean show = !StringUtil.isEmpty(presence) && !typingContainer.isShown();
		presenceView.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	public void hidePresence()
	{
		presenceView.setVisibility(View.GONE);
	}

	public ImageView getAvatarImage() 
	{
		return avatarImage;
	}
	
	public TextView getTitleView()
	{
	  return this.titleView;
	}
	
	public void showAvatar()
	{
		avatarImage.setVisibility(View.VISIBLE);
	}
}

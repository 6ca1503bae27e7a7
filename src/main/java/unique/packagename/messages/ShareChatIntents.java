/*
 * Builds an e-mail share chooser for chat messages. Each message becomes a view object that
 * provides its text and any attached file. The readable lines are joined into a dated transcript
 * for the mail body, and attached files are added as streams up to a total size cap. Messages are
 * wrapped as items first, then rendered through a temporary item context backed by an empty
 * adapter.
 */
package unique.packagename.messages;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.app.ShareCompat;
import android.widget.BaseAdapter;

import com.itelcommunication.itel.R;
import com.voipswitch.messages.Message;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import unique.packagename.VippieApplication;
import unique.packagename.messages.items.FileMessageView;
import unique.packagename.messages.items.ItemContext;
import unique.packagename.messages.items.MessageItem;
import unique.packagename.messages.items.MessageItemFactory;
import unique.packagename.messages.items.MessageView;
import unique.packagename.sip.SipUtil;
import unique.packagename.util.DateUtil;

/**
 * Creates share intents for chat messages.
 */
public final class ShareChatIntents
{
  /**
   * Empty adapter given to the item context, because items are built here only to read their text
   * and files, not to be shown in a list.
   */
  private static BaseAdapter defaultAdapter = new EmptyAdapter();

  /**
   * Creates a chooser intent which shares the given messages by e-mail.
   *
   * @param activity activity which is sharing the messages
   * @param list messages to share
   *
   * @return intent instance which can be used to share chat messages
   */
  public static Intent createShareIntent(Activity activity, List<Message> list)
  {
    List<MessageItem> items = new ArrayList<MessageItem>();
    for (Message msg : list) {
      items.add(new MessageItem(msg));
    }
    
    return buildShareIntent(activity, items);
  }
  
  public static Intent buildShareIntent(Activity activity, List<MessageItem> list)
  {
    ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(activity);
    builder.setType("message/rfc822");
    
    builder.setChooserTitle(R.string.email_chat);
    String subject = activity.getString(R.string.app_name) + " " + activity.getString(R.string.email_chat);
    builder.setSubject(subject);
    
    StringBuilder strBuilder = new StringBuilder();
    // new Handler() needs a looper on the calling thread, so this method must run on a looper
    // thread such as the UI thread.
    Handler handler = new Handler();
    ItemContext itemContext = new ItemContext(activity, handler, defaultAdapter);
    
    long totalAttSize = 0;
    String senderName;
    for (MessageItem item : list) {
      Message message = item.message;
    
      MessageView attMsg = MessageItemFactory.create(item.message, itemContext);
      boolean hasAttachment = attMsg.hasAttachment();
      
      // Messages with neither text nor an attachment add no line to the body. Each line is the
      // formatted date, then " - ", then the sender followed by ": ", then the text.
      if (!"".equals(attMsg.getText()) || hasAttachment)
      {
    
        strBuilder.append(DateUtil.formatDateTime(activity, item.message.timestamp));
        strBuilder.append(" - ");
    
        // Incoming messages use the contact name for their address. Outgoing messages use the
        // account user name, with a plus added when missing, so 12345 becomes +12345.
        boolean msgFromMe = message.isOutgoing();
        if (!msgFromMe) {
          senderName = VippieApplication.getContactName(message.address);
        } else {
          senderName = VippieApplication.getAccount().getUserName();
          if (!SipUtil.hasPlusPrefix(senderName)) {
            senderName = "+" + senderName;
          }
        }
        
        // An empty sender name leaves out both the name and the colon.
        if(!"".equals(senderName))
        {
          strBuilder.append(senderName).append(": ");
        }
        
        String messageString = attMsg.getText();
        strBuilder.append(messageString).append("\n");
      }
      
      if (hasAttachment) {
        // This cast requires that any view reporting an attachment is a file view.
        File file = ((FileMessageView) attMsg).getFile();
        if (file != null && file.exists())
        {
          // The size is added before the check, so once a file pushes the total past the cap, it
          // stays past it. Example: files of 15 MB, 10 MB and 3 MB attach only the first, since
          // the running total then reaches 25 MB and then 28 MB.
          totalAttSize += file.length();
          // files are attached only while their total size stays within 20 MB
          if (file.exists() && totalAttSize <= 20971520L)
          {
            Uri fileUri = Uri.fromFile(file);
            builder.addStream(fileUri);
          }
        }
      }

    }
    builder.setText(strBuilder);
    Intent chooserIntent = builder.createChooserIntent();
    return chooserIntent;
  }
}

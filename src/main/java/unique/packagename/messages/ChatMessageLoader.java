/*
 * Worker thread that loads a chat's messages, either the starred subset or the full history. It
 * builds the fragment's adapter items, lets the fragment process the new list, and then posts the
 * list to the fragment's UI handler with code 0. The fragment's items field is replaced on this
 * thread before the list is posted.
 */
package unique.packagename.messages;

import com.voipswitch.messages.Message;

import java.util.ArrayList;
import java.util.Vector;

import unique.packagename.messages.recipient.RecipientType;

final class ChatMessageLoader extends Thread
{
  final String chatId;

  final int recipientType;

  final BaseMessagesFragment chatFragment;

  ChatMessageLoader(final BaseMessagesFragment chatFragment, final String chatId, final int recipientType)
  {
    this.chatFragment = chatFragment;
    this.chatId = chatId;
    this.recipientType = recipientType;
  }

  @Override
  public final void run()
  {
    final Vector<Message> messages;
    // In starred mode, when the chat id marks loading all starred messages, an empty JSON array is
    // passed in place of the id. Otherwise the chat id itself goes to the JSON-based lookup.
    if (this.chatFragment.showStarredOnly)
    {
      if (BaseMessagesFragment.isLoadAllStarred(this.chatId))
      {
        messages = this.chatFragment.getMessagesFromJson("[]", this.recipientType);
      }
      else
      {
        messages = this.chatFragment.getMessagesFromJson(this.chatId, this.recipientType);
      }
    }
    else
    {
      messages = this.chatFragment.getMessages(this.recipientType, this.chatId);
    }
    // The list is sized to the loaded vector, so copying into it never needs to grow it.
    final ArrayList<Message> messagesList = new ArrayList<Message>(messages.size());
    this.collectMessages(messages, messagesList);
    this.chatFragment.processNewMessages(messagesList);
    // Code 0 routes the message to handleLoadedMessages in the chat handler, with the list as obj.
    final android.os.Message message = this.chatFragment.uiHandler.obtainMessage(0, messagesList);
    this.chatFragment.uiHandler.sendMessage(message);
  }

  private void collectMessages(final Vector<Message> messages, final ArrayList<Message> messagesList)
  {
    // the fragment's items list is replaced on this worker thread; every message goes into the
    // list, but only direct (RecipientType.DEFAULT) messages get an adapter item
    this.chatFragment.items = new ArrayList<>();
    for (final Message message : messages)
    {
      messagesList.add(message);
      if (message.type == RecipientType.DEFAULT)
      {
        this.chatFragment.items.add(this.chatFragment.adapter.getItemFor(message));
      }
    }
  }
}

/*
 * List click handler that passes a tapped message row to that message's adapter item, so each item
 * type decides for itself what a click does.
 */
package unique.packagename.messages;

import android.view.View;
import android.widget.AdapterView;

import com.voipswitch.messages.Message;

final class ChatItemClickListener implements android.widget.AdapterView.OnItemClickListener
{
  final BaseMessagesFragment fragment;

  ChatItemClickListener(final BaseMessagesFragment fragment)
  {
    this.fragment = fragment;
  }

  @Override
  public final void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
  {
    // The fragment maps the list position back to its message.
    final Message message = this.fragment.getMessageAt(position);
    this.fragment.adapter.getItemFor(message).handleClick();
  }
}

/*
 * Runnable that carries one attachment progress value for a message id into the fragment. When
 * run, it looks up that message's row position in the adapter and asks the fragment to update the
 * progress shown there.
 */
package unique.packagename.messages;

import com.voipswitch.logging.Logger;

import unique.packagename.messages.widget.MessagesAdapter;

final class ChatAttachmentProgressRunnable implements Runnable
{
  final String messageId;

  final int progress;

  final BaseMessagesFragment fragment;

  ChatAttachmentProgressRunnable(final BaseMessagesFragment fragment, final String messageId, final int progress)
  {
    this.fragment = fragment;
    this.messageId = messageId;
    this.progress = progress;
  }

  @Override
  public final void run()
  {
    final MessagesAdapter adapter = this.fragment.adapter;
    // An empty adapter has no row to update, so the progress value is dropped.
    if (adapter.getCount() > 0)
    {
      Logger.verbose();
      final int selectedPosition = adapter.getPositionById(this.messageId);
      // passes the position found by id and the progress given at construction
      this.fragment.updateAttachmentProgress(selectedPosition, this.progress);
    }
  }
}

/*
 * Runnable that performs the fragment's attachment-click action, so that action can be posted to a
 * handler or delayed.
 */
package unique.packagename.messages;

final class ChatUpdateRunnable implements Runnable
{
  final BaseMessagesFragment fragment;

  ChatUpdateRunnable(final BaseMessagesFragment fragment)
  {
    this.fragment = fragment;
  }

  @Override
  public final void run()
  {
    this.fragment.onAttachmentClick();
  }
}

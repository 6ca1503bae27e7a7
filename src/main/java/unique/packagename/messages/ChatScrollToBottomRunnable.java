/*
 * Runnable that scrolls the message list to its end, or to a pending target time if one is set. It
 * does nothing if the activity is finishing.
 */
package unique.packagename.messages;

final class ChatScrollToBottomRunnable implements Runnable
{
  final BaseMessagesFragment fragment;

  ChatScrollToBottomRunnable(final BaseMessagesFragment fragment)
  {
    this.fragment = fragment;
  }

  @Override
  public final void run()
  {
    if (!this.fragment.getActivity().isFinishing())
    {
      int selection = this.fragment.getListView().getCount();
      // A positive scrollToTime requests a jump to that message. It is reset to -1 only once the
      // message is found, so a later run tries again if the message is not in the adapter yet.
      if (this.fragment.scrollToTime > 0L)
      {
        final int scrollTimePosition = this.fragment.adapter.getPositionByTime(this.fragment.scrollToTime);
        if (scrollTimePosition >= 0)
        {
          this.fragment.scrollToTime = -1L;
          selection = scrollTimePosition;
        }
      }
      this.fragment.getListView().setSelection(selection);
    }
  }
}

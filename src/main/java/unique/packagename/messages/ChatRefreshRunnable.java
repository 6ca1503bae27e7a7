/*
 * Runnable that asks the fragment to refresh its displayed recording time each time it runs.
 */
package unique.packagename.messages;

final class ChatRefreshRunnable implements Runnable
{
  final BaseMessagesFragment fragment;

  ChatRefreshRunnable(final BaseMessagesFragment fragment)
  {
    this.fragment = fragment;
  }

  @Override
  public final void run()
  {
    this.fragment.updateRecordingTime();
  }
}

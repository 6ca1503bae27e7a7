/*
 * Handler that dispatches chat events to the fragment according to their what code, running them
 * on the looper of the thread that created it.
 */
package unique.packagename.messages;

import android.os.Handler;

public class ChatHandler extends Handler
{
  final BaseMessagesFragment fragment;

  protected ChatHandler(final BaseMessagesFragment fragment)
  {
    this.fragment = fragment;
  }

  @Override
  public void handleMessage(final android.os.Message msg)
  {
    // For example, the message loader posts code 0 with its loaded list as obj, and that reaches
    // handleLoadedMessages. Unknown codes are ignored.
    switch (msg.what)
    {
      case 1:
        this.fragment.handleUpdatedMessage(msg);
        break;

      case 0:
        this.fragment.handleLoadedMessages(msg);
        break;

      case 2:
        this.fragment.sendPendingReload();
        break;

      default:
        break;
    }
  }
}

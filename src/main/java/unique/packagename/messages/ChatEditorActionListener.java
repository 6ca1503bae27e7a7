/*
 * Keyboard action handler for the message input. The Send and Done keys act exactly like tapping
 * the send button, so both paths go through the same send routine.
 */
package unique.packagename.messages;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

final class ChatEditorActionListener implements TextView.OnEditorActionListener
{
  final BaseMessagesFragment fragment;

  ChatEditorActionListener(final BaseMessagesFragment fragment)
  {
    this.fragment = fragment;
  }

  @Override
  public final boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event)
  {
    if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE)
    {
      this.fragment.sendButton.performClick();
      return true;
    }
    // Any other action returns false, so the system's default handling for it still runs.
    return false;
  }
}

/*
 * Text watcher on the message input that shows the send button only while the field holds text.
 * Only the after-change callback acts, because it sees the final content of the field.
 */
package unique.packagename.messages;

import android.text.Editable;
import android.text.TextWatcher;

final class ChatInputTextWatcher implements TextWatcher
{
  final BaseMessagesFragment fragment;

  ChatInputTextWatcher(final BaseMessagesFragment fragment)
  {
    this.fragment = fragment;
  }

  @Override
  public final void onTextChanged(final CharSequence s, final int start, final int before, final int count)
  {
    //not implemented, nothing to do
  }

  @Override
  public final void beforeTextChanged(final CharSequence s, final int start, final int count, final int after)
  {
    //not implemented, nothing to do
  }

  @Override
  public final void afterTextChanged(final Editable s)
  {
    // Typing one character shows the button, and deleting the last character hides it again. This
    // check runs after every edit, including text set or cleared from code.
    if (s.length() == 0)
    {
      this.fragment.setSendButtonVisible(false);
    }
    else
    {
      this.fragment.setSendButtonVisible(true);
    }
  }
}

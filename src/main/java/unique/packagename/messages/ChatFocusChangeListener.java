/*
 * Focus handler that passes each focus change of its view straight to the fragment's recording
 * state: gaining focus turns it on and losing focus turns it off.
 */
package unique.packagename.messages;

import android.view.View;

final class ChatFocusChangeListener implements android.view.View.OnFocusChangeListener
{
  final BaseMessagesFragment fragment;

  ChatFocusChangeListener(final BaseMessagesFragment fragment)
  {
    this.fragment = fragment;
  }

  @Override
  public final void onFocusChange(final View v, final boolean hasFocus)
  {
    this.fragment.setRecording(hasFocus);
  }
}

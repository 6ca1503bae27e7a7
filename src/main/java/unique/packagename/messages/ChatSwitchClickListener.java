/*
 * Click handler that toggles the emoticon picker. Each tap reads the picker's current visibility
 * and sets the opposite, so repeated taps open and close it.
 */
package unique.packagename.messages;

import android.view.View;

final class ChatSwitchClickListener implements android.view.View.OnClickListener
{
  final BaseMessagesFragment fragment;

  ChatSwitchClickListener(final BaseMessagesFragment fragment)
  {
    this.fragment = fragment;
  }

  @Override
  public final void onClick(final View v)
  {
    final boolean shown = this.fragment.isEmotPickerVisible();
    this.fragment.setEmotPickerVisible(!shown);
  }
}

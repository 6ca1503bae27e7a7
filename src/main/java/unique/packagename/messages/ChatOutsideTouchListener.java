/*
 * Touch handler for the area outside the input field. It takes focus away from the field, hides
 * the keyboard, and closes the emoticon picker.
 */
package unique.packagename.messages;

import android.view.MotionEvent;
import android.view.View;

final class ChatOutsideTouchListener implements android.view.View.OnTouchListener
{
  final BaseMessagesFragment fragment;

  ChatOutsideTouchListener(final BaseMessagesFragment fragment)
  {
    this.fragment = fragment;
  }

  @Override
  public final boolean onTouch(final View v, final MotionEvent event)
  {
    // only a press down makes the field lose focus and the keyboard hide
    if (this.fragment.inputEditText.hasFocus() && event.getAction() == MotionEvent.ACTION_DOWN)
    {
      this.fragment.inputEditText.clearFocus();
      this.fragment.hideKeyboard();
    }
    // The picker closes on any touch action, not only the initial press.
    if (this.fragment.isEmotPickerVisible())
    {
      this.fragment.setEmotPickerVisible(false);
    }
    // Returning false leaves the touch unconsumed, so the touched view's own handling still runs.
    return false;
  }
}

/*
 * Touch handler for popup content. When a touch lands outside the popup window, it dismisses the
 * attachment popup for its anchor view.
 */
package unique.packagename.messages;

import android.view.MotionEvent;
import android.view.View;

final class ChatViewTouchListener implements android.view.View.OnTouchListener
{
  final BaseMessagesFragment fragment;
  private final View anchorView;

  ChatViewTouchListener(final BaseMessagesFragment fragment, final View anchorView)
  {
    this.fragment = fragment;
    this.anchorView = anchorView;
  }

  @Override
  public final boolean onTouch(final View v, final MotionEvent event)
  {
    if (event.getAction() == MotionEvent.ACTION_OUTSIDE)
    {
      fragment.dismissAttachmentPopup(anchorView);
    }
    // Touches are never consumed, so normal handling continues.
    return false;
  }
}

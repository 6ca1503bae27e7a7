/*
 * Layout listener that tracks whether the soft keyboard is open by comparing the root height with
 * the layout height on each layout pass. If the layout changes while the keyboard was up and the
 * attachment popup is showing, it reopens the popup so it is placed for the new layout.
 */
package unique.packagename.messages;

import android.view.ViewTreeObserver;

import com.voipswitch.logging.Logger;

import unique.packagename.VippieApplication;

final class ChatKeyboardLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
{
  /**
   * Keyboard state from the previous layout pass. It is read before being updated below, so the
   * popup check uses the old state.
   */
  private boolean keyboardVisible;

  final BaseMessagesFragment fragment;

  ChatKeyboardLayoutListener(final BaseMessagesFragment fragment)
  {
    this.fragment = fragment;
  }

  @Override
  public final void onGlobalLayout()
  {
    final int heightDiff = this.fragment.layoutView.getRootView().getHeight() - this.fragment.layoutView.getHeight();
    Logger.verbose();
    // Example: the popup is showing and the keyboard was up on the last pass. If attachments are
    // allowed for this chat's address, the popup is dismissed and shown again, anchored to the
    // layout view.
    if (this.fragment.attachmentPopup != null && this.fragment.attachmentPopup.isShowing() && this.keyboardVisible)
    {
      if (VippieApplication.getSipManager().getFeatures().isAttachmentAllowed(this.fragment.address))
      {
        this.fragment.attachmentPopup.dismiss();
        this.fragment.showAttachmentPopup(this.fragment.appContext, this.fragment.layoutView);
      }
    }
    // a large difference between root and layout height means the soft keyboard is shown
    if (heightDiff > 170)
    {
      this.keyboardVisible = true;
    }
    else
    {
      this.keyboardVisible = false;
    }
  }
}

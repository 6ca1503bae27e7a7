/*
 * Forwards a click to the owning fragment and ignores the clicked view; it differs from the
 * gallery and video listeners only in passing capture mode 2.
 */
package unique.packagename.messages;

import android.view.View;

import com.voipswitch.logging.Logger;

final class ChatPhotoClickListener implements android.view.View.OnClickListener
{
  /**
   * Popup anchor, handed back unchanged so the fragment can dismiss that popup.
   */
  private final View anchorView;
  final BaseMessagesFragment baseMessagesFragment;

  ChatPhotoClickListener(BaseMessagesFragment baseMessagesFragment, View anchorView)
  {
    this.baseMessagesFragment = baseMessagesFragment;
    this.anchorView = anchorView;
  }

  @Override
  public void onClick(View v)
  {
    Logger.verbose();
    // starts image capture with mode 2, then dismisses the attachment popup at anchorView
    baseMessagesFragment.startImageCapture(Integer.valueOf(2));
    baseMessagesFragment.dismissAttachmentPopup(anchorView);
  }
}

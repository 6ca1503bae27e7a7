/*
 * Forwards a click to the owning fragment and ignores the clicked view itself; the anchor view
 * fixed at construction tells the fragment which popup to dismiss.
 */
package unique.packagename.messages;

import android.view.View;

import com.voipswitch.logging.Logger;

final class ChatGalleryClickListener implements android.view.View.OnClickListener
{
  private final View anchorView;
  final BaseMessagesFragment baseMessagesFragment;

  ChatGalleryClickListener(BaseMessagesFragment baseMessagesFragment, View anchorView)
  {
    this.baseMessagesFragment = baseMessagesFragment;
    this.anchorView = anchorView;
  }

  @Override
  public void onClick(View v)
  {
    // Logs a verbose entry with no message before any fragment call.
    Logger.verbose();
    // starts image capture with mode 1, then dismisses the attachment popup at anchorView
    baseMessagesFragment.startImageCapture(Integer.valueOf(1));
    baseMessagesFragment.dismissAttachmentPopup(anchorView);
  }
}

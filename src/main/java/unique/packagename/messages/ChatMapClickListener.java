/*
 * Forwards a click to the owning fragment to open the map and ignores the clicked view; the anchor
 * view given at construction identifies the popup the fragment dismisses.
 */
package unique.packagename.messages;

import android.view.View;

final class ChatMapClickListener implements android.view.View.OnClickListener
{
  private final View anchorView;
  final BaseMessagesFragment baseMessagesFragment;

  ChatMapClickListener(BaseMessagesFragment baseMessagesFragment, View anchorView)
  {
    this.baseMessagesFragment = baseMessagesFragment;
    this.anchorView = anchorView;
  }

  @Override
  public void onClick(View v)
  {
    baseMessagesFragment.openMap();
    // the attachment popup is always dismissed after the fragment call
    baseMessagesFragment.dismissAttachmentPopup(anchorView);
  }
}

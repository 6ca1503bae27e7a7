/*
 * Restores the attachment icon through setAttachmentIcon(true) whenever the attachment popup
 * closes, whatever caused the dismissal.
 */
package unique.packagename.messages;

final class ChatPopupDismissListener implements android.widget.PopupWindow.OnDismissListener
{
  final BaseMessagesFragment fragment;

  ChatPopupDismissListener(final BaseMessagesFragment fragment)
  {
    this.fragment = fragment;
  }

  @Override
  public final void onDismiss()
  {
    this.fragment.setAttachmentIcon(true);
  }
}

/*
 * Click handler that lets the user pick a file of any type to attach. It builds a GET_CONTENT
 * intent matching every MIME type, wraps it in a system chooser, and starts it through the owning
 * fragment so the result is delivered back to that fragment.
 */
package unique.packagename.messages;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.view.View;

import com.voipswitch.logging.Logger;

final class ChatAttachClickListener implements android.view.View.OnClickListener
{
  final BaseMessagesFragment fragment;

  ChatAttachClickListener(final BaseMessagesFragment fragment)
  {
    this.fragment = fragment;
  }

  @Override
  public final void onClick(final View v)
  {
    final Intent pickIntent = new Intent();
    try
    {
      pickIntent.setType("*/*");
      pickIntent.setAction("android.intent.action.GET_CONTENT");
      final Intent chooserIntent = Intent.createChooser(pickIntent, "Complete action using");
      // request code ATTACH_DOCUMENT identifies this pick when the result comes back
      this.fragment.startActivityForResult(chooserIntent, BaseMessagesFragment.ATTACH_DOCUMENT);
    }
    catch (final ActivityNotFoundException ex)
    {
      // If no activity can be started for the chooser, the failure is only logged and the click
      // has no effect.
      Logger.logException(ex);
    }
  }
}

/*
 * Resends a failed chat message. resendMessage stores the message and starts a retry for the
 * chat's normalized address; the result callback then sends the stored text again if SIP
 * registration is active, or otherwise shows a registration error toast. The message is held in a
 * field between these two calls, so only one pending resend is tracked at a time.
 */
package unique.packagename.messages;

import android.widget.Toast;

import com.itelcommunication.itel.R;
import com.voipswitch.logging.Logger;
import com.voipswitch.messages.Message;

import unique.packagename.VippieApplication;

final class ResendMessageCallback implements MessageActionCallback
{
  private Message pendingMessage;

  private final RetryHelper retryHelper;

  final BaseMessagesFragment fragment;

  ResendMessageCallback(final BaseMessagesFragment chatFragment)
  {
    this.fragment = chatFragment;
    this.retryHelper = new RetryHelper();
  }

  public final synchronized void resendMessage(final Message message)
  {
    this.pendingMessage = message;
    RetryHelper.execute(this.fragment.normalizeAddress(this.fragment.address), this);
  }

  @Override
  public final void onResendResult(final String groupId)
  {
    final String from = this.pendingMessage.getFrom();
    if (VippieApplication.getSipManager().isRegistered())
    {
      Logger.debug();
      // The stored text is sent again, passing the stored message's from value along with it.
      this.fragment.sendTextWithReceiver(this.pendingMessage.text, from);
      Logger.debug();
    }
    else
    {
      final String text = this.fragment.getResources().getString(R.string.regstate_default_error);
      Toast.makeText(this.fragment.getActivity(), text, Toast.LENGTH_LONG).show();
    }
  }

  @Override
  public final void onResendError(final String errorMsg)
  {
    Logger.warn();
  }
}

/*
 * Click handler for the attachment control when attachments are not permitted. Instead of opening
 * anything, it shows a short toast telling the user that attachments are not allowed.
 */
package unique.packagename.messages;

import android.view.View;
import android.widget.Toast;

import com.itelcommunication.itel.R;

final class ChatAttNotAllowedClickListener implements android.view.View.OnClickListener
{
  final BaseMessagesFragment baseMessagesFragment;

  ChatAttNotAllowedClickListener(BaseMessagesFragment baseMessagesFragment)
  {
    this.baseMessagesFragment = baseMessagesFragment;
  }

  @Override
  public void onClick(View v)
  {
    Toast.makeText(baseMessagesFragment.appContext, R.string.message_att_not_allowed, Toast.LENGTH_SHORT).show();
  }
}

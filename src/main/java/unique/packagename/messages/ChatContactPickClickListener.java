/*
 * Click handler that launches the contacts activity with the pick-contact mode stored in its
 * intent. The activity is started for a result through the owning fragment rather than its
 * activity, so the fragment receives the chosen contact.
 */
package unique.packagename.messages;

import android.content.Intent;
import android.view.View;

import unique.packagename.contacts.ContactsFragmentActivity;
import unique.packagename.contacts.ContactsMode;
import unique.packagename.contacts.ContactsModeHelper;

final class ChatContactPickClickListener implements android.view.View.OnClickListener
{
  final BaseMessagesFragment fragment;

  ChatContactPickClickListener(final BaseMessagesFragment fragment)
  {
    this.fragment = fragment;
  }

  @Override
  public final void onClick(final View v)
  {
    final Intent intent = new Intent(this.fragment.getActivity(), ContactsFragmentActivity.class);
    // opens contacts in pick mode; request code ATTACH_VCARD identifies the returned contact in the
    // fragment's result handling
    ContactsModeHelper.putMode(ContactsMode.PICK_CONTACT, intent);
    this.fragment.startActivityForResult(intent, BaseMessagesFragment.ATTACH_VCARD);
  }
}

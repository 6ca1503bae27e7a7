/*
 * Drives PushNotificationActivity for a reverse call: errors reopen the number dialog with the
 * error code and corrected number so the user can try again, and a resolved call starts a REVERSE
 * SIP call using the callback number.
 */
package unique.packagename.push;

import com.voipswitch.sip.SipUri;
import unique.packagename.messages.CallDirection;
import unique.packagename.push.widget.CallActionListener;

final class ReverseCallListener implements CallActionListener
{
	final PushNotificationActivity activity;

	ReverseCallListener(PushNotificationActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onError(final int errorCode, final String countryCode, String correctedNumber)
	{
		this.activity.showNumberDialog(errorCode, correctedNumber, countryCode);
		this.activity.setProgressVisible(false);
	}

	@Override
	public final void onCall(final String callbackNumber, final String userName, final String schema)
	{
		// The callback number fills the first URI slot and the user name the third, whereas
		// DirectCallListener leaves the first slot empty.
		final SipUri sipReverseUri = SipUri.create(callbackNumber, "", userName, "");
		
		this.activity.startCall(sipReverseUri, schema, CallDirection.REVERSE);
		this.activity.setProgressVisible(false);
		this.activity.onCallStarted();
	}

	@Override
	public final void onDismiss()
	{
		this.activity.finish();
	}

	@Override
	public final void onCancel()
	{
		this.activity.finish();
	}

	@Override
	public final void onRefresh()
	{
		this.activity.refresh();
	}
}

/*
 * Drives PushNotificationActivity for a direct call: an error shows the error dialog with the
 * corrected number, a resolved call starts a DIRECT SIP call, and dismiss, cancel or refresh
 * either close or reload the activity.
 */
package unique.packagename.push;

import com.voipswitch.sip.SipUri;
import unique.packagename.messages.CallDirection;
import unique.packagename.push.widget.CallActionListener;

final class DirectCallListener implements CallActionListener
{
	final PushNotificationActivity activity;

	DirectCallListener(PushNotificationActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onError(final int errorCode, final String countryCode, String correctedNumber)
	{
		// countryCode is not used on this path; only the error code and corrected number reach the
		// dialog.
		this.activity.showErrorDialog(errorCode, correctedNumber);
		this.activity.setProgressVisible(false);
	}

	@Override
	public final void onCall(final String userName, final String domainName, final String schema)
	{
		// Only userName goes into the URI; domainName is not used, and schema goes to startCall
		// instead.
		final SipUri sipDirectUri = SipUri.create("", "", userName, "");
		
		this.activity.startCall(sipDirectUri, schema, CallDirection.DIRECT);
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

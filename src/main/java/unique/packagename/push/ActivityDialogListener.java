/*
 * Relays dialog outcomes back to PushNotificationActivity: confirming or cancelling marks the push
 * as handled in the application state and closes the activity, while a submitted number reopens
 * the number dialog and hides the progress indicator.
 */
package unique.packagename.push;

import unique.packagename.VippieApplication;
import unique.packagename.push.widget.ActivityListener;

final class ActivityDialogListener implements ActivityListener
{
	final PushNotificationActivity activity;

	ActivityDialogListener(PushNotificationActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onConfirm()
	{
		VippieApplication.getAppState().onPushHandled();
		
		this.activity.finish();
	}

	@Override
	public final void onCancel()
	{
		VippieApplication.getAppState().onPushHandled();
		
		this.activity.finish();
	}

	@Override
	public final void onSubmit(final String number, final String countryCode)
	{
		this.activity.showNumberDialog(0, number, countryCode);
		this.activity.setProgressVisible(false);
	}
}

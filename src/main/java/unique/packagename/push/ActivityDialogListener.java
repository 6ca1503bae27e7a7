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
	public final void onSubmit(final String direct, final String reverse)
	{
		this.activity.showNumberDialog(0, direct, reverse);
		this.activity.setProgressVisible(false);
	}
}

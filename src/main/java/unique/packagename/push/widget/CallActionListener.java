package unique.packagename.push.widget;

/**
 * Outcome of a call-back asked for from the push screen.
 */
public interface CallActionListener
{
	void onError(int errorCode, String countryCode, String correctedNumber);

	void onCall(String number, String userName, String schema);

	void onDismiss();

	void onCancel();

	void onRefresh();
}

package unique.packagename.push.widget;

/**
 * Answers of the push screen: confirmed, cancelled, or the numbers for a call-back submitted.
 */
public interface ActivityListener
{
	void onConfirm();

	void onCancel();

	void onSubmit(String number, String countryCode);
}

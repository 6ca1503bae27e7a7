/*
 * Shows a push delivered in the launch intent and lets the user act on it. refresh reads the
 * extras: a MESSAGE push is forwarded to the conversation screen and this activity finishes; any
 * other push shows the caller and text. Button taps and dialog answers are handed to three
 * listener objects built with this activity: one for dialog answers, one for the direct call-back
 * and one for the reverse call. The progress view is shown when a call attempt starts and hidden
 * by refresh.
 */
package unique.packagename.push;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.itelcommunication.itel.R;
import com.voipswitch.sip.SipUri;
import unique.packagename.VippieApplication;
import unique.packagename.calling.CallActivity;
import unique.packagename.messages.BaseMessagesFragment;
import unique.packagename.messages.CallDirection;
import unique.packagename.messages.MessagesFragmentActivity;
import unique.packagename.messages.recipient.RecipientType;
import unique.packagename.push.widget.ActivityListener;
import unique.packagename.push.widget.CallActionListener;

/**
 * Shows a push (caller and message). A call push offers the direct call-back to the caller and
 * the reverse call to the callback number it left; a message push opens its conversation.
 */
public class PushNotificationActivity extends Activity
{
	/**
	 * These codes are passed to the listeners' onError. showErrorDialog tests for ERROR_NO_CALLER,
	 * and showNumberDialog treats 0 as no error.
	 */
	static final int ERROR_NO_CALLER = 1;
	static final int ERROR_INVALID_NUMBER = 2;

	/**
	 * These are field initializers, so they run when the activity object is constructed, before
	 * onCreate has set any view.
	 */
	private final ActivityListener dialogListener = new ActivityDialogListener(this);
	private final CallActionListener directListener = new DirectCallListener(this);
	private final CallActionListener reverseListener = new ReverseCallListener(this);

	private TextView callerView;
	private TextView messageView;
	private View progressView;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.push_notification);
		callerView = (TextView) findViewById(R.id.push_caller);
		messageView = (TextView) findViewById(R.id.push_message);
		progressView = findViewById(R.id.push_progress);
		findViewById(R.id.push_call_direct).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				callDirect();
			}
		});
		findViewById(R.id.push_call_reverse).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				setProgressVisible(true);
				// The cl extra is passed in the number position and the ci extra in the country
				// code position; progress is shown first.
				dialogListener.onSubmit(getIntent().getStringExtra("cl"), getIntent().getStringExtra("ci"));
			}
		});
		findViewById(R.id.push_confirm).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialogListener.onConfirm();
			}
		});
		// For a message push this call finishes the activity right away, after the listeners above
		// are already in place.
		refresh();
	}

	@Override
	public void onBackPressed()
	{
		// super is not called, so Back alone does not close the screen; the outcome is left to the
		// dialog listener's onCancel.
		dialogListener.onCancel();
	}

	/** Shows the push of the intent; a message push opens its conversation instead. */
	void refresh()
	{
		Intent push = getIntent();
		// Comparing with == works because an enum constant is read back from a Serializable extra
		// as the same singleton. An absent extra is null and falls through to the call layout.
		if (push.getSerializableExtra("push_notification_type") == PushNotificationType.MESSAGE)
		{
			openConversation(push);
			return;
		}
		String name = push.getStringExtra("cdn");
		// The cdn extra is preferred; when it is empty or missing, the raw caller extra is shown
		// instead.
		callerView.setText(TextUtils.isEmpty(name) ? push.getStringExtra("caller") : name);
		messageView.setText(push.getStringExtra("message"));
		setProgressVisible(false);
	}

	void setProgressVisible(boolean visible)
	{
		progressView.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/** The call-back goes to the caller's user name, as a video call when the missed one was. */
	private void callDirect()
	{
		setProgressVisible(true);
		String caller = getIntent().getStringExtra("caller");
		if (TextUtils.isEmpty(caller))
		{
			// Without a caller there is no URI to parse, so the listener gets ERROR_NO_CALLER
			// together with the ci extra and the empty caller.
			directListener.onError(ERROR_NO_CALLER, getIntent().getStringExtra("ci"), caller);
			return;
		}
		// Only the user and host parts of the caller URI are passed on. The ct extra goes in the
		// schema position, which startCall later compares with "video".
		SipUri uri = SipUri.parse(caller);
		directListener.onCall(uri.user, uri.host, getIntent().getStringExtra("ct"));
	}

	/** The reverse call dials the callback number, cleaned of everything but digits and '+'. */
	private void callReverse(String number)
	{
		setProgressVisible(true);
		// Formatting is stripped first. "+1 (555) 123-4567" becomes "+15551234567", whose 11
		// digits pass the 5-to-15 check. "12-34" becomes "1234" and fails. A '+' that is not in
		// front survives the stripping but fails the pattern.
		String corrected = number.replaceAll("[^+0-9]", "");
		if (!corrected.matches("\\+?[0-9]{5,15}"))
		{
			reverseListener.onError(ERROR_INVALID_NUMBER, getIntent().getStringExtra("ci"), corrected);
			return;
		}
		// The cleaned number serves as both the number and the user name of the call.
		reverseListener.onCall(corrected, corrected, getIntent().getStringExtra("ct"));
	}

	/** Asks for the number of the reverse call, telling what was wrong for a non-zero code. */
	void showNumberDialog(int errorCode, String number, String countryCode)
	{
		final EditText numberView = new EditText(this);
		// The number is prefilled, and the country code appears only as a hint when the field is
		// empty.
		numberView.setText(number);
		numberView.setHint(countryCode);
		// Code 0 shows the plain prompt; any other code shows the invalid-number text with the
		// given number filled in.
		new AlertDialog.Builder(this)
				.setTitle(R.string.push_reverse_call)
				.setMessage(errorCode == 0 ? getString(R.string.push_number_prompt)
						: getString(R.string.push_number_invalid, number))
				.setView(numberView)
				.setPositiveButton(R.string.push_call, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// The edited text goes through the same cleaning and check, so a bad entry
						// reaches reverseListener.onError again.
						callReverse(numberView.getText().toString());
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// In this dialog the Cancel button reports onCancel, while a dialog cancel
						// by Back or a tap outside reports onDismiss.
						reverseListener.onCancel();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						reverseListener.onDismiss();
					}
				})
				.show();
	}

	/** Tells why the direct call-back can't be made; retry reloads the push. */
	void showErrorDialog(int errorCode, String number)
	{
		// ERROR_NO_CALLER has its own text; every other code is shown as an invalid number.
		new AlertDialog.Builder(this)
				.setMessage(errorCode == ERROR_NO_CALLER ? getString(R.string.push_no_caller)
						: getString(R.string.push_number_invalid, number))
				.setPositiveButton(R.string.push_retry, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Retry is reported to the direct listener as onRefresh.
						directListener.onRefresh();
					}
				})
				.setNegativeButton(R.string.push_close, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Unlike in the number dialog, here the Close button reports onDismiss and
						// a dialog cancel reports onCancel.
						directListener.onDismiss();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						directListener.onCancel();
					}
				})
				.show();
	}

	/** Opens the call screen; a reverse call to a number is a voice call. */
	void startCall(SipUri uri, String schema, CallDirection direction)
	{
		// The call is video only when the direction is DIRECT and the schema is exactly "video";
		// every other combination gives a voice call.
		startActivity(CallActivity.createIntent(this, uri,
				direction == CallDirection.DIRECT && "video".equals(schema)));
	}

	void onCallStarted()
	{
		// The push is marked handled in the app state before this screen closes.
		VippieApplication.getAppState().onPushHandled();
		finish();
	}

	private void openConversation(Intent push)
	{
		Intent chat = new Intent(this, MessagesFragmentActivity.class);
		String group = push.getStringExtra("gid");
		// With no gid the chat is one to one: the caller's user part serves as both address and
		// login, with type DEFAULT. Otherwise the group id is the address, the type is GROUP_CHAT
		// and no login is set.
		if (TextUtils.isEmpty(group))
		{
			SipUri uri = SipUri.parse(push.getStringExtra("caller"));
			BaseMessagesFragment.putAddressExtra(chat, uri.user);
			BaseMessagesFragment.putLogin(chat, uri.user);
			BaseMessagesFragment.putMessagesType(chat, RecipientType.DEFAULT);
		}
		else
		{
			BaseMessagesFragment.putAddressExtra(chat, group);
			BaseMessagesFragment.putMessagesType(chat, RecipientType.GROUP_CHAT);
		}
		// finish removes this screen from the back stack, so Back from the conversation does not
		// return to the push.
		BaseMessagesFragment.putFromPush(chat, true);
		startActivity(chat);
		finish();
	}
}

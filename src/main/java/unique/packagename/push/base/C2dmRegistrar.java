/*
 * Sends a C2DM registration request for a sender id to the push service, and can delete the
 * registration id stored under the push package's preferences.
 */
package unique.packagename.push.base;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Asks the push service for a registration id; the answer comes as a REGISTRATION broadcast.
 */
public final class C2dmRegistrar
{
	private C2dmRegistrar()
	{
	}

	public static void register(Context context, String senderId)
	{
		Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
		intent.setPackage("com.google.android.gsf");
		// The app extra is a PendingIntent, which lets the push service identify the requesting
		// app.
		intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
		intent.putExtra("sender", senderId);
		context.startService(intent);
	}

	public static void clearRegistrationId(Context context)
	{
		// Removes the dm_registration key from a private preferences file named after the push
		// package; commit writes the change at once.
		context.getSharedPreferences("com.google.android.c2dm", Context.MODE_PRIVATE).edit()
				.remove("dm_registration").commit();
	}
}

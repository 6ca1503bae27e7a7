/*
 * Handles C2DM broadcasts: onReceive dispatches registration results, incoming messages, scheduled
 * retries and a logout request to the matching hook. A new registration ID is saved in shared
 * preferences and, on a background thread, sent to the web service unless the account settings
 * already hold that ID. Incoming messages are copied into an intent that opens
 * PushNotificationActivity for a logged-in account. onUnregistered and onLogout return before
 * their server request finishes; onLogout reports the outcome through a callback broadcast.
 */
package unique.packagename.push;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import com.voipswitch.account.Account;
import com.voipswitch.logging.Logger;
import unique.packagename.VippieApplication;
import unique.packagename.http.HttpRequester;
import unique.packagename.push.base.BaseC2dmReceiver;
import unique.packagename.push.base.C2dmRegistrar;
import unique.packagename.settings.SettingsEditor;

public class VippiePushReceiver extends BaseC2dmReceiver
{
	/**
	 * Sent as the device token by onUnregistered and onLogout; it starts as the text NULL and
	 * nothing in this class assigns it, since the registration handlers use a local variable or
	 * parameter of the same name.
	 */
	public static String registrationId = "NULL";
	
	public VippiePushReceiver()
	{
		super("YOUR_C2DM_SENDER_ID");
		Logger.debug();
	}

	@Override
	    public final void onServiceError() 
    	{
	        Logger.debug();
	    }

		@Override
		public void onReceive(Context context, Intent intent) 
		{
			Logger.debug();

			Logger.debug();
		
			// REGISTRATION extras are checked in order: unregistered wins over error, and only
			// when both are absent is registration_id treated as a success.
			if (intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION")) 
			{
		        String registrationId = intent.getStringExtra("registration_id");
		        String error = intent.getStringExtra("error");
		        String removed = intent.getStringExtra("unregistered");
		        
		        Logger.debug();
	        
		        if (removed != null)
		        {
		            C2dmRegistrar.clearRegistrationId(context);
		            onUnregistered(context);
		            return;
		        } 
			
		        else if (error != null) 
		        {
		        	// Any error discards the stored ID; only SERVICE_NOT_AVAILABLE schedules a
		        	// retry, other errors just log and call onServiceError.
		        	C2dmRegistrar.clearRegistrationId(context);
			               
		            Logger.warn();
		            onServiceError();
			            
		            //Retry after exponential back off
		            
		            if ("SERVICE_NOT_AVAILABLE".equals(error)) 
		            {
		                SharedPreferences prefs = context.getSharedPreferences("com.google.android.c2dm", Context.MODE_PRIVATE);
		                // Delay in milliseconds, 30000 when none is stored; each retry doubles the
		                // saved value, so successive waits are 30000, 60000, 120000 and so on.
		                long backoff = prefs.getLong("backoff", 30000);
		                
		                Logger.debug();

		                // The alarm fires this RETRY broadcast, which onReceive handles by calling
		                // C2dmRegistrar.register again with senderId.
		                Intent retryIntent = new Intent("com.google.android.c2dm.intent.RETRY");
		                // ELAPSED_REALTIME counts time since boot but does not wake the device, so
		                // the retry can fire late while it sleeps.
		                PendingIntent retryPIntent = PendingIntent.getBroadcast(context,0 /*requestCode*/,retryIntent, 0 /*flags*/);

		                ((AlarmManager)context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + backoff, retryPIntent);

		                //Next retry should wait longer.
		                backoff *= 2;

		                SharedPreferences.Editor editor = context.getSharedPreferences("com.google.android.c2dm", Context.MODE_PRIVATE).edit();
		                editor.putLong("backoff", backoff);
		                editor.commit();
		            }
		        } 
		        
		        else 
		        {
			        try 
			        {
			        	if (false)
			        	{
			        		throw (IOException) null;
			        	}
			        	// onRegistered hands the server call to its own thread, so dm_registration
			        	// is written without waiting for the server.
			        	this.onRegistered(context, registrationId);
	
						SharedPreferences prefs = context.getSharedPreferences("com.google.android.c2dm", Context.MODE_PRIVATE);    
						
						SharedPreferences.Editor editor = prefs.edit();  
				        editor.putString("dm_registration", registrationId);  
				        editor.commit();
					} 
			        
			        catch (IOException e) 
			        {
			            Logger.warn();
					}	        
		        }
			} 
			
			else if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) 
			{
				this.onMessage(intent);
			} 
			
			else if (intent.getAction().equals("com.google.android.c2dm.intent.RETRY")) 
			{
				// Retry the registration
				C2dmRegistrar.register(context, senderId);
			}
			
			else if (intent.getAction().equals("com.google.android.c2dm.intent.LOGOUT_vps")) 
			{
				// A custom logout action; its result comes back through the LOGOUT_CALLBACK_vps
				// broadcast sent by onLogout.
				this.onLogout(context);
			}
		}

		@Override
		protected final void onMessage(Intent intent) 
		{
			Logger.debug();
			new StringBuilder("PUSH: ").append(extrasToString(intent));
			Logger.info();

    		try
		    {	
    			// FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the
    			// application context rather than from an activity.
    			Intent startPush = new Intent(VippieApplication.getContext(), PushNotificationActivity.class);
    			startPush.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    			startPush.setAction("ACTION_PUSH_NOTIFICATION_INTENT");
    			
    			String key = intent.getStringExtra("key");

    			// A message without a key cannot be typed, so the exception below skips it; the
    			// catch at the end logs it and drops the push.
    			if(key != null)
	   			{
        			startPush.putExtra("push_notification_type", PushNotificationType.fromKey(key));
	   			}
	   			else
	   			{
    				throw new Exception("Problem parsing push message" + extrasToString(intent));
	   			}
    			
	   			// Each payload extra is copied as a string; a missing extra becomes a null value
	   			// under the same name.
	   			startPush.putExtra("key",intent.getStringExtra("key"));
				startPush.putExtra("caller", intent.getStringExtra("caller"));
	   			startPush.putExtra("cl", intent.getStringExtra("cl"));
	   			startPush.putExtra("cdn", intent.getStringExtra("cdn"));
	   			startPush.putExtra("ci", intent.getStringExtra("ci"));
	   			startPush.putExtra("ct", intent.getStringExtra("ct"));
	   			startPush.putExtra("message", intent.getStringExtra("message"));
	   			startPush.putExtra("id", intent.getStringExtra("id"));
	   			startPush.putExtra("type", intent.getStringExtra("type"));
	   			startPush.putExtra("os", intent.getStringExtra("os"));
	   			startPush.putExtra("gid", intent.getStringExtra("gid"));
	   			startPush.putExtra("m", intent.getStringExtra("m"));
			
    			// Sampled before the push activity starts, so it reflects the state when the
    			// message arrived; it only decides whether a warning is logged.
    			boolean isApplicationActive = VippieApplication.getAppState().isActive();
			
    			// With no logged-in account the application is opened instead and the push intent
    			// is discarded.
    			if(VippieApplication.getAccount().isLoggedIn() == false)
    				VippieApplication.openApplication();
    			else
    			{
    				Logger.debug();
    				
	   				VippieApplication.beforePushNotification();
	   				
	   				VippieApplication.startPushActivity(startPush);
	    
	   				VippieApplication.afterPushNotification();
	    
	   				if (isApplicationActive) {
	
	   					Logger.warn();
	  				}
    			}
		    }
		    catch (Exception e) 
		    {
		    	Logger.error("VippiePushReceiver: problem handling push message", e);
		    }
		}
		
		/**
		* Helper method to dump an intent's extras
		*/
		private static String extrasToString(Intent intent) 
		{
			// Builds one name:value line per extra; values that are not strings are read through
			// getStringExtra and print as null.
			final StringBuilder message = new StringBuilder(200);
			final Bundle bundle = intent.getExtras();

			for(final String name: bundle.keySet()) 
			{
				message.append(name).append(':').append(intent.getStringExtra(name)).append('\n');
			}
			return message.toString();
		}

	    @Override
	    public final void onRegistered(final Context context, final String registrationId) 
	    {
	        Logger.info();
	        super.onRegistered(context,registrationId);
	        Logger.info();
	        
	        Logger.info();
	                new Thread()
	                {
	                    @Override
                		public final void run()
	                    {
	                    	SettingsEditor settings = VippieApplication.getAccount().getSettings();
	                    	// Skips the server call when the settings already hold this ID, e.g. a
	                    	// re-registration returning the same token; since registerWithServer
	                    	// saves the ID only after a 200 reply, a failed attempt is retried on
	                    	// the next registration.
	                    	if(settings.get("settings_key_push_reg_id").value.equals(registrationId) == false)
	                    	{
	                    		Logger.info();
	                    		registerWithServer(registrationId);
	                    	}
	                    	else
	                    	{
	                    		Logger.info();
	                    	}
	                    }
	                }.start();
	    }
	    
	    /**
	     * Posts login, password, token (dt) and t=p as form fields to the web service's /pn.ashx;
	     * returns true only when the reply equals 200, and then saves the token in the account
	     * settings. Any exception or other reply returns false and leaves the settings unchanged.
	     */
	    private static boolean registerWithServer(String registrationId) 
		{
			Logger.debug();
			boolean registered = false;
			List<NameValuePair> nvPairs = new ArrayList<NameValuePair>(2);
			final Account account = VippieApplication.getAccount();
	    	
			nvPairs.add(new BasicNameValuePair("l", account.getLogin()));
			nvPairs.add(new BasicNameValuePair("p", account.getPassword()));
			nvPairs.add(new BasicNameValuePair("dt", registrationId));
			nvPairs.add(new BasicNameValuePair("t", "p"));
			
			HttpRequester sender = new HttpRequester();
			try 
			{
				final boolean ok = sender.post(nvPairs,VippieApplication.getWebService().getUrl("/pn.ashx")).equals("200");
				if (ok)
				{
					final SettingsEditor editor = VippieApplication.getAccount().getSettings();
					editor.get("settings_key_push_reg_id").value = registrationId;
					editor.save();
					registered = true;
				}
				
				Logger.info();
			} 
			catch (Exception e) 
			{
				Logger.error("PUSH: Error registering for push ", e);
			}
			return registered;
		}
	     
	    @Override
	    public final void onUnregistered(Context context) 
	    {
			Logger.debug();
			
	        new Thread()
	        {
	            @Override
			    public final void run()
	            {
				    // Runs on a new thread because registerWithServer does network I/O; the parent
				    // hook below is called without waiting for it.
				    registerWithServer(registrationId);
			    }
	        }.start();
	    	
	    	super.onUnregistered(context);
	    }
	    
	    @Override
	    public final void onLogout(final Context context) 
	    {
			Logger.debug();
			
	        new Thread()
	        {
	            @Override
			    public final void run()
	            {
			    	// success is true only for a 200 reply and is broadcast as logout_state, so
			    	// listeners learn the outcome after onLogout has already returned.
			    	final boolean success = registerWithServer(registrationId);
			    	final Intent logoutIntent = new Intent("com.google.android.c2dm.intent.LOGOUT_CALLBACK_vps");
			        logoutIntent.putExtra("logout_state", success);
			        context.sendBroadcast(logoutIntent);
			    }
	        }.start();
	    	
	    	super.onLogout(context);
	    }
	    
	    public static void setPushEnabled(Context context, boolean enable)
	    {
	    	Logger.debug();
	    	
	        // Below Froyo (API 8) nothing happens, since C2DM needs that level.
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) 
	        {
	            if (enable) 
	            {
	            	Logger.debug();
		        	C2dmRegistrar.register(context,"YOUR_C2DM_SENDER_ID");
	            } 
	            
	            else 
	            {
	            	Logger.debug();
	            	
	            	Intent intent = new Intent("com.google.android.c2dm.intent.UNREGISTER");
	            	intent.setPackage("com.google.android.gsf");
	            	// The app extra, a PendingIntent, lets the C2DM service identify which package
	            	// asks to unregister.
	            	PendingIntent app = PendingIntent.getBroadcast(context, 0, new Intent(), 0);
	            	intent.putExtra("app",app);
	            	context.startService(intent);
	            }
	        }
	    }
}

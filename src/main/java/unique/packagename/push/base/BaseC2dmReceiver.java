package unique.packagename.push.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

abstract public class BaseC2dmReceiver extends BroadcastReceiver
{
	public final String senderId;

	public BaseC2dmReceiver(String senderId)
	{
        this.senderId = senderId;
	}

	/**
	 * Called when the server sends a message to the device.
	 */
	protected abstract void onMessage(final Intent intent);
    
	/**
	 * Called from the broadcast receiver when the C2DM framework
	 * reports a registration error.
	 */
	public abstract void onServiceError();

    /**
     * Called when the device has been registered.
     */
    public void onRegistered(final Context context, String registrationId)
    {
    }

    /**
     * Called when the device has been unregistered.
     */
    public void onUnregistered(final Context context)
    {
    }
    
    /**
     * Called when a Push Client logout is requested.
     */
    public void onLogout(final Context context)
    {
        
    }
}

package unique.packagename.push;

/**
 * The kind of a push, named by its "key" extra: a call that could not reach the app, or a message.
 */
public enum PushNotificationType
{
	CALL("call"),
	MESSAGE("message");

	private final String key;

	PushNotificationType(String key)
	{
		this.key = key;
	}

	/** @throws IllegalArgumentException for a key no type has */
	public static PushNotificationType fromKey(String key)
	{
		for (PushNotificationType type : values())
		{
			if (type.key.equals(key))
			{
				return type;
			}
		}
		throw new IllegalArgumentException("Unknown push key " + key);
	}
}

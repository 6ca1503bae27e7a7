package unique.packagename.features;

import android.content.Context;

/**
 * A screen that can compose a message.
 */
public interface ComposableFeature {

    String getDefaultText(Context context);

    boolean canCompose();
}

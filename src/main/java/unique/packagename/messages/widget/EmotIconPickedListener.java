/*
 * Callback that receives the emoticon tapped on a page of EmotIconsAdapter.
 */
package unique.packagename.messages.widget;

import unique.packagename.messages.EmotIcon;

public interface EmotIconPickedListener {

    void onEmotIconPicked(EmotIcon icon);
}

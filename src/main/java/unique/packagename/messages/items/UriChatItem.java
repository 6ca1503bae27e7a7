package unique.packagename.messages.items;

import android.net.Uri;

/**
 * A row that can name the content it shows (null for plain text).
 */
public interface UriChatItem {

    Uri getUri();
}

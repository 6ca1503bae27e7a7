package unique.packagename.messages.items;

import java.io.File;

/**
 * A message that carries a file.
 */
public interface FileMessageView extends MessageView {

    File getFile();
}

package unique.packagename.features.attachment;

import com.voipswitch.logging.Logger;

import java.io.File;
import java.io.IOException;

/**
 * Saves the file of a forwarded media message: a file that is only on this device is uploaded
 * for the new recipient; one that is on the server (a URL) is kept here as a downloaded copy.
 */
public class AttachmentSaveRunnable implements Runnable {

    private final AttachmentManager manager;
    private final String user;
    private final String path;

    public AttachmentSaveRunnable(AttachmentManager manager, String user, String path) {
        this.manager = manager;
        this.user = user;
        this.path = path;
    }

    @Override
    public void run() {
        try {
            if (path.startsWith("http://") || path.startsWith("https://")) {
                manager.download(path);
            } else {
                manager.upload(new File(path), user, null);
            }
        } catch (IOException e) {
            Logger.logError("AttachmentSaveRunnable: can't save " + path, e);
        }
    }
}

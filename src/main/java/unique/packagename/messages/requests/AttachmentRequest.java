package unique.packagename.messages.requests;

import android.content.Context;
import android.net.Uri;

import com.voipswitch.sip.SipUri;

import java.io.File;

import unique.packagename.util.SharedDocument;

/**
 * A request to send a file: text is its path (or file uri), caption goes with it.
 */
public class AttachmentRequest extends SendMessageRequest {

    public Context context;
    public String caption = "";
    public SharedDocument document;

    public AttachmentRequest(String path, SipUri receiver, int messageType, int recipientType) {
        super(path, receiver, messageType, recipientType);
    }

    public AttachmentRequest(String path, String caption, SipUri receiver, int messageType, int recipientType) {
        this(path, receiver, messageType, recipientType);
        this.caption = caption;
    }

    public AttachmentRequest(String uri, SipUri receiver, int messageType, int recipientType,
                             SharedDocument document) {
        this(uri, receiver, messageType, recipientType);
        this.document = document;
    }

    public File getFile() {
        return new File(text.startsWith("file:") ? Uri.parse(text).getPath() : text);
    }
}

/*
 * Sends a file. The inherited text holds either a plain path or a file: URI, and the caption
 * defaults to "" unless given.
 */
package unique.packagename.messages.requests;

import android.content.Context;
import android.net.Uri;

import com.voipswitch.sip.SipUri;

import java.io.File;

import unique.packagename.util.SharedDocument;

/**
 * A request to send a file: text is its path or file uri.
 */
public class AttachmentRequest extends SendMessageRequest {

    public Context context;
    public String caption = "";

    public AttachmentRequest(String path, SipUri receiver, int messageType, int recipientType) {
        super(path, receiver, messageType, recipientType);
    }

    public AttachmentRequest(String path, String caption, SipUri receiver, int messageType, int recipientType) {
        this(path, receiver, messageType, recipientType);
        this.caption = caption;
    }

    /** uri is the document's copy (SharedDocument.uri). */
    public AttachmentRequest(String uri, SipUri receiver, int messageType, int recipientType,
                             SharedDocument document) {
        this(uri, receiver, messageType, recipientType);
    }

    public File getFile() {
        return new File(text.startsWith("file:") ? Uri.parse(text).getPath() : text);
    }
}

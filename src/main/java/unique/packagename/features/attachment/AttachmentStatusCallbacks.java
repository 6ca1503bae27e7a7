package unique.packagename.features.attachment;

/**
 * Told the status of an attachment.
 */
public interface AttachmentStatusCallbacks {

    void onAttachmentStatus(int statusCode);
}

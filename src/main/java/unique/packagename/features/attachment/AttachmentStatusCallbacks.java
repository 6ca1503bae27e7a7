package unique.packagename.features.attachment;

/**
 * Told the outcome of an attachment transfer.
 */
public interface AttachmentStatusCallbacks {

    /** AttachmentManager.STATUS_UPLOADED, STATUS_DOWNLOADED or STATUS_FAILED */
    void onAttachmentStatus(int statusCode);
}

package unique.packagename.features.attachment;

/**
 * Told about attachment transfers and recordings.
 */
public interface AttachmentCallbacks {

    /** in percent; AttachmentManager.PROGRESS_DONE when finished */
    void onAttachmentProgress(int progress);

    /** 1: the storage can't be used, 2: an internal error */
    void showError(int messageId);
}

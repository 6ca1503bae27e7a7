package unique.packagename.messages.items;

import android.content.Intent;
import android.net.Uri;

import com.voipswitch.logging.Logger;
import com.voipswitch.messages.Message;
import com.voipswitch.messages.MessageStore;

import java.io.File;
import java.io.IOException;

import unique.packagename.VippieApplication;
import unique.packagename.features.attachment.AttachmentCallbacks;
import unique.packagename.features.attachment.AttachmentManager;
import unique.packagename.messages.requests.MessageType;

/**
 * A row of a message with a file; its text holds the local path (a received one's the download
 * URL until it is downloaded). A click opens the file.
 */
public class MediaChatItem extends ChatItem implements FileMessageView {

    private static final String[] MIME_TYPES = {"image/*", "video/*", "audio/*", "*/*"};

    public MediaChatItem(Message message, ItemContext context) {
        super(message, context);
    }

    @Override
    public boolean isMedia() {
        return true;
    }

    public String getSourcePath() {
        return message.text;
    }

    public String getFilePath() {
        return message.text;
    }

    /** 0 image, 1 video, 2 audio, 3 any other file. */
    public int getMediaType() {
        switch (message.messageType) {
            case MessageType.IMAGE:
                return 0;
            case MessageType.VIDEO:
                return 1;
            case MessageType.VOICE:
                return 2;
            default:
                return 3;
        }
    }

    @Override
    public File getFile() {
        return new File(getFilePath());
    }

    @Override
    public Uri getUri() {
        return Uri.fromFile(getFile());
    }

    @Override
    public boolean hasAttachment() {
        return true;
    }

    @Override
    public String getText() {
        if (message.metadata != null) {
            return message.metadata;
        }
        // a file only on the web service is named by its URL's last segment, decoded
        return message.text.equals(message.remoteUrl) ? Uri.parse(message.text).getLastPathSegment()
                : getFile().getName();
    }

    /** A received file that is only on the web service (its text the URL) is downloaded first. */
    @Override
    public void handleClick() {
        if (message.text.equals(message.remoteUrl)) {
            download();
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(getUri(), MIME_TYPES[getMediaType()]);
        open(intent);
    }

    /** Fetches the file on a worker thread, its progress stored as the attachment state, then opens it. */
    private void download() {
        final MessageStore store = VippieApplication.getMessageStore();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    message.text = VippieApplication.get().getAttachmentManager().download(message.remoteUrl,
                            new AttachmentCallbacks() {
                                @Override
                                public void onAttachmentProgress(int progress) {
                                    store.setAttachmentState(message.id, progress);
                                }

                                @Override
                                public void showError(int messageId) {
                                }
                            }).getAbsolutePath();
                    store.setText(message.id, message.text);
                    context.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            handleClick();
                        }
                    });
                } catch (IOException e) {
                    Logger.logException(e);
                }
                store.setAttachmentState(message.id, AttachmentManager.PROGRESS_DONE.intValue());
            }
        }).start();
    }
}

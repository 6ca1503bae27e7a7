package unique.packagename.messages.items;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.voipswitch.logging.Logger;
import com.voipswitch.messages.Message;

import java.io.File;

import unique.packagename.messages.requests.MessageType;

/**
 * A row of a message with a file; its text holds the local path. A click opens the file.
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
        return message.metadata != null ? message.metadata : getFile().getName();
    }

    @Override
    public void handleClick() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(getUri(), MIME_TYPES[getMediaType()]);
        try {
            context.activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.logException(e);
        }
    }
}

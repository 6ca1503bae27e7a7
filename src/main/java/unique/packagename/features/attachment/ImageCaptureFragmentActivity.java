/*
 * Lets the user pick images and videos from the gallery, or take a new photo or video, and hands
 * them back as a list of Attachment items. onCreate builds the caption field and the send button,
 * reads the select mode and at once starts either the multi-select content picker or the camera,
 * writing to a new file. onActivityResult fills the attachments list from the captured file or
 * from the picked URIs. onClick copies the caption onto the first item and returns the list. A
 * cancelled picker or camera closes the activity straight away.
 */
package unique.packagename.features.attachment;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.itelcommunication.itel.R;

import java.io.File;
import java.util.ArrayList;

import unique.packagename.messages.BaseMessagesFragment;
import unique.packagename.util.StorageUtils;

/**
 * Picks images and videos to send: select mode 1 from the gallery, 2 a new photo, 3 a new video.
 * "send" returns them with the caption as "multi_uris" (a list of Attachment).
 */
public class ImageCaptureFragmentActivity extends FragmentActivity implements View.OnClickListener {

    /**
     * Filled only by onActivityResult and returned on send; it is still empty if send is tapped
     * before any item arrives.
     */
    private final ArrayList<Attachment> attachments = new ArrayList<Attachment>();
    private int mode;
    /**
     * Set only in capture modes 2 and 3, so onActivityResult uses it to tell a capture from a
     * gallery pick.
     */
    private Uri captureUri;
    private EditText captionView;

    /** A picked item: type 0 image, 1 video, -1 other; uri a file uri. */
    public static class Attachment implements Parcelable {

        public int type;
        public Uri uri;
        public String caption = "";

        public Attachment(int type, Uri uri) {
            this.type = type;
            this.uri = uri;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            // The order type, uri, caption must match the reads in createFromParcel.
            out.writeInt(type);
            out.writeParcelable(uri, flags);
            out.writeString(caption);
        }

        public static final Parcelable.Creator<Attachment> CREATOR = new Parcelable.Creator<Attachment>() {
            @Override
            public Attachment createFromParcel(Parcel in) {
                // Reads the type and then the URI, in the order writeToParcel wrote them; the
                // caption is read last because the constructor does not take it.
                Attachment attachment = new Attachment(in.readInt(),
                        (Uri) in.readParcelable(Uri.class.getClassLoader()));
                attachment.caption = in.readString();
                return attachment;
            }

            @Override
            public Attachment[] newArray(int size) {
                return new Attachment[size];
            }
        };
    }

    public static Intent withSelectMode(Intent intent, int mode) {
        return intent.putExtra("select_mode", mode);
    }

    /** The file uri string of a path; "" for an empty path. */
    public static String toUriString(String path) {
        return path == null || path.length() == 0 ? "" : Uri.fromFile(new File(path)).toString();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        captionView = new EditText(this);
        captionView.setHint(R.string.image_capture_caption);
        Button sendButton = new Button(this);
        sendButton.setText(R.string.image_capture_send);
        sendButton.setOnClickListener(this);
        layout.addView(captionView);
        layout.addView(sendButton);
        setContentView(layout);
        // With no extra the mode is 1; any value other than 2 or 3 also opens the picker.
        mode = getIntent().getIntExtra("select_mode", 1);
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
                .putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"})
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        if (mode == 2 || mode == 3) {
            // EXTRA_OUTPUT makes the camera write into this file, so the result intent's data is
            // not read for captures; the extension is .jpg for a photo (mode 2) and .mp4 for a
            // video (mode 3).
            captureUri = Uri.fromFile(new File(StorageUtils.getDirectory("attachments/"),
                    AttachmentManager.newFileName() + (mode == 2 ? ".jpg" : ".mp4")));
            intent = new Intent(mode == 2 ? MediaStore.ACTION_IMAGE_CAPTURE : MediaStore.ACTION_VIDEO_CAPTURE)
                    .putExtra(MediaStore.EXTRA_OUTPUT, captureUri);
        }
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancel finishes with no attachments.
        if (resultCode != RESULT_OK) {
            finish();
        } else if (captureUri != null) {
            // Mode 3 gives type 1 (video) and mode 2 gives type 0 (image).
            attachments.add(new Attachment(mode == 3 ? 1 : 0, captureUri));
        } else if (data.getClipData() != null) {
            ClipData clip = data.getClipData();
            for (int i = 0; i < clip.getItemCount(); i++) {
                addPicked(clip.getItemAt(i).getUri());
            }
        } else {
            addPicked(data.getData());
        }
    }

    private void addPicked(Uri uri) {
        // For a file URI the path is read straight from it; other URIs are resolved through
        // BaseMessagesFragment.getRealPath.
        String path = "file".equals(uri.getScheme()) ? uri.getPath() : BaseMessagesFragment.getRealPath(this, uri);
        // The MIME type comes from the extension for file URIs and from the content resolver
        // otherwise; String.valueOf turns a null type into "null", which has neither prefix and
        // gives type -1.
        String mimeType = String.valueOf("file".equals(uri.getScheme()) ? MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString()))
                : getContentResolver().getType(uri));
        // Items whose path is empty are skipped.
        if (path.length() > 0) {
            // The path is wrapped again as a file URI, so a stored item has the file scheme
            // whatever the source scheme was.
            attachments.add(new Attachment(mimeType.startsWith("image/") ? 0 : mimeType.startsWith("video/") ? 1 : -1,
                    Uri.parse(toUriString(path))));
        }
    }

    /** The caption goes with the first item. */
    @Override
    public void onClick(View v) {
        // Only the item at index 0 gets the caption; with an empty list the caption is dropped.
        if (!attachments.isEmpty()) {
            attachments.get(0).caption = captionView.getText().toString();
        }
        setResult(RESULT_OK, new Intent().putParcelableArrayListExtra("multi_uris", attachments));
        finish();
    }
}

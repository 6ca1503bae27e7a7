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
 * Picks images and videos to send: select mode 1 picks from the gallery, 2 takes a photo, 3
 * records a video. The picked items are shown with a caption field; "send" returns them as
 * "multi_uris" (a list of Attachment).
 */
public class ImageCaptureFragmentActivity extends FragmentActivity implements View.OnClickListener {

    public static final int MODE_GALLERY = 1;
    public static final int MODE_PHOTO = 2;
    public static final int MODE_VIDEO = 3;

    private static final String EXTRA_SELECT_MODE = "select_mode";

    private final ArrayList<Attachment> attachments = new ArrayList<Attachment>();
    private Uri captureUri;
    private EditText captionView;

    /**
     * A picked item: type 0 image, 1 video, -1 anything else; uri a file uri.
     */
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
            out.writeInt(type);
            out.writeParcelable(uri, flags);
            out.writeString(caption);
        }

        public static final Parcelable.Creator<Attachment> CREATOR = new Parcelable.Creator<Attachment>() {
            @Override
            public Attachment createFromParcel(Parcel in) {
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
        return intent.putExtra(EXTRA_SELECT_MODE, mode);
    }

    /** The file uri string of a path; "" for an empty path. */
    public static String toUriString(String path) {
        if (path == null || path.length() == 0) {
            return "";
        }
        return Uri.fromFile(new File(path)).toString();
    }

    /** Attachment type from a MIME type: 0 image, 1 video, -1 other. */
    static int typeOf(String mimeType) {
        if (mimeType == null) {
            return -1;
        }
        return mimeType.startsWith("image/") ? 0 : mimeType.startsWith("video/") ? 1 : -1;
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
        if (savedInstanceState != null) {
            captureUri = savedInstanceState.getParcelable("capture_uri");
            attachments.addAll(savedInstanceState.<Attachment>getParcelableArrayList("attachments"));
            return;
        }
        Intent intent;
        switch (getIntent().getIntExtra(EXTRA_SELECT_MODE, MODE_GALLERY)) {
            case MODE_PHOTO:
                intent = captureIntent(MediaStore.ACTION_IMAGE_CAPTURE, ".jpg");
                break;
            case MODE_VIDEO:
                intent = captureIntent(MediaStore.ACTION_VIDEO_CAPTURE, ".mp4");
                break;
            default:
                intent = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
                        .putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"})
                        .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                break;
        }
        startActivityForResult(intent, 1);
    }

    private Intent captureIntent(String action, String extension) {
        captureUri = Uri.fromFile(new File(StorageUtils.getDirectory("attachments/"),
                AttachmentManager.newFileName() + extension));
        return new Intent(action).putExtra(MediaStore.EXTRA_OUTPUT, captureUri);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("capture_uri", captureUri);
        outState.putParcelableArrayList("attachments", attachments);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            finish();
        } else if (captureUri != null) {
            int mode = getIntent().getIntExtra(EXTRA_SELECT_MODE, MODE_GALLERY);
            attachments.add(new Attachment(mode == MODE_VIDEO ? 1 : 0, captureUri));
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
        String path = "file".equals(uri.getScheme()) ? uri.getPath()
                : BaseMessagesFragment.getRealPath(this, uri);
        String mimeType = getContentResolver().getType(uri);
        String uriString = toUriString(path);
        if (uriString.length() > 0) {
            Uri fileUri = Uri.parse(uriString);
            attachments.add(new Attachment(typeOf(mimeType != null ? mimeType : mimeTypeOf(fileUri)), fileUri));
        }
    }

    private static String mimeTypeOf(Uri fileUri) {
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(fileUri.toString()));
    }

    @Override
    public void onClick(View v) {
        if (!attachments.isEmpty()) {
            attachments.get(0).caption = captionView.getText().toString();
        }
        setResult(RESULT_OK, new Intent().putParcelableArrayListExtra("multi_uris", attachments));
        finish();
    }
}

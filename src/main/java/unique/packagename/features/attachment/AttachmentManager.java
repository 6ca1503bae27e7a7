package unique.packagename.features.attachment;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import unique.packagename.VippieApplication;
import unique.packagename.util.StorageUtils;

/**
 * Moves attachment files to and from the web service (/attachment/upload, then the download URL
 * it answers). listeners hear PROGRESS_DONE when a transfer finished.
 */
public class AttachmentManager {

    public static final Integer PROGRESS_DONE = Integer.valueOf(100);

    private static final AtomicInteger COUNTER = new AtomicInteger();

    public final List<AttachmentCallbacks> listeners = new CopyOnWriteArrayList<AttachmentCallbacks>();

    public AttachmentManager(Context context) {
    }

    /** A new unique file name without extension. */
    public static String newFileName() {
        return "att" + System.currentTimeMillis() + "_" + COUNTER.incrementAndGet();
    }

    /**
     * Uploads the file for user (blocking) and returns its download URL; progress (may be null)
     * hears 0..99 while sending and PROGRESS_DONE once the server has it.
     */
    public String upload(File file, String user, AttachmentCallbacks progress) throws IOException {
        String path = "/attachment/upload?name=" + URLEncoder.encode(file.getName(), "UTF-8") + "&user="
                + URLEncoder.encode(String.valueOf(user), "UTF-8");
        HttpURLConnection connection = (HttpURLConnection) new URL(
                VippieApplication.getWebService().getUrl(path)).openConnection();
        try {
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode((int) file.length());
            copy(new FileInputStream(file), connection.getOutputStream(), file.length(), progress);
            String url = new String(read(connection), "UTF-8");
            if (progress != null) {
                progress.onAttachmentProgress(PROGRESS_DONE.intValue());
            }
            finished();
            return url;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Downloads the URL (blocking) into a new folder of its own in attachments/, under its last path
     * segment decoded; progress (may be null) hears 0..99 while receiving.
     */
    public File download(String url, AttachmentCallbacks progress) throws IOException {
        File file = new File(StorageUtils.getDirectory("attachments/" + newFileName()),
                Uri.parse(url).getLastPathSegment());
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            check(connection);
            copy(connection.getInputStream(), new FileOutputStream(file), connection.getContentLength(), progress);
            finished();
            return file;
        } finally {
            connection.disconnect();
        }
    }

    private void finished() {
        for (AttachmentCallbacks listener : listeners) {
            listener.onAttachmentProgress(PROGRESS_DONE.intValue());
        }
    }

    /** An answer other than 200 throws. */
    private static void check(HttpURLConnection connection) throws IOException {
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("web service answered " + connection.getResponseCode());
        }
    }

    /** The answer's body. */
    private static byte[] read(HttpURLConnection connection) throws IOException {
        check(connection);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(connection.getInputStream(), out, 0, null);
        return out.toByteArray();
    }

    /** Copies and closes both streams; progress (may be null) hears each new percent of length. */
    private static void copy(InputStream in, OutputStream out, long length, AttachmentCallbacks progress)
            throws IOException {
        byte[] buffer = new byte[16384];
        long done = 0;
        int percent = -1;
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
            done += n;
            if (progress != null && length > 0 && done * 99 / length != percent) {
                percent = (int) (done * 99 / length);
                progress.onAttachmentProgress(percent);
            }
        }
        in.close();
        out.close();
    }
}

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
 * Moves attachment files to and from the web service (/attachment/upload, the download URL it
 * answers). Progress goes to the caller's callbacks in percent, PROGRESS_DONE when finished;
 * listeners hear when a transfer finished (and its status, if they take it).
 */
public class AttachmentManager {

    public static final Integer PROGRESS_DONE = Integer.valueOf(100);

    public static final int STATUS_UPLOADED = 1;
    public static final int STATUS_DOWNLOADED = 2;
    public static final int STATUS_FAILED = 3;

    private static final AtomicInteger COUNTER = new AtomicInteger();

    public final List<AttachmentCallbacks> listeners = new CopyOnWriteArrayList<AttachmentCallbacks>();

    /** The files live in the app's storage and the web service's URL is a setting: no state. */
    public AttachmentManager(Context context) {
    }

    /** A new unique file name without extension, e.g. "att1765929600000_3". */
    public static String newFileName() {
        return "att" + System.currentTimeMillis() + "_" + COUNTER.incrementAndGet();
    }

    /** Uploads the file for user (blocking) and returns its download URL. */
    public String upload(File file, String user, AttachmentCallbacks progress) throws IOException {
        String path = "/attachment/upload?name=" + URLEncoder.encode(file.getName(), "UTF-8") + "&user="
                + URLEncoder.encode(user == null ? "" : user, "UTF-8");
        HttpURLConnection connection = (HttpURLConnection) new URL(
                VippieApplication.getWebService().getUrl(path)).openConnection();
        try {
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            long total = file.length();
            connection.setFixedLengthStreamingMode((int) total);
            InputStream in = new FileInputStream(file);
            OutputStream out = connection.getOutputStream();
            byte[] buffer = new byte[16384];
            long sent = 0;
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
                sent += n;
                // 0..99 while sending; 100 only once the server has answered
                if (progress != null) {
                    progress.onAttachmentProgress((int) (sent * 99 / total));
                }
            }
            in.close();
            out.close();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("upload answered " + connection.getResponseCode());
            }
            String url = new String(readAll(connection.getInputStream()), "UTF-8").trim();
            finished(progress, STATUS_UPLOADED);
            return url;
        } catch (IOException e) {
            finished(null, STATUS_FAILED);
            throw e;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Downloads the URL (blocking) into attachments/ under its last path segment; a file already
     * there is returned without downloading.
     */
    public File download(String url) throws IOException {
        File file = new File(StorageUtils.getDirectory("attachments/"), Uri.parse(url).getLastPathSegment());
        if (file.exists()) {
            return file;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("download answered " + connection.getResponseCode());
            }
            byte[] data = readAll(connection.getInputStream());
            OutputStream out = new FileOutputStream(file);
            out.write(data);
            out.close();
            finished(null, STATUS_DOWNLOADED);
            return file;
        } catch (IOException e) {
            finished(null, STATUS_FAILED);
            throw e;
        } finally {
            connection.disconnect();
        }
    }

    private void finished(AttachmentCallbacks progress, int status) {
        if (progress != null) {
            progress.onAttachmentProgress(PROGRESS_DONE.intValue());
        }
        for (AttachmentCallbacks listener : listeners) {
            if (status != STATUS_FAILED) {
                listener.onAttachmentProgress(PROGRESS_DONE.intValue());
            }
            if (listener instanceof AttachmentStatusCallbacks) {
                ((AttachmentStatusCallbacks) listener).onAttachmentStatus(status);
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}

/*
 * Takes a new MediaRecorder through the setup, prepare and start order on each start call and
 * tracks its progress in state. A setup failure logs the exception, releases the recorder, returns
 * state to idle and reports code 1 for I/O errors or 2 for runtime errors to listener, which must
 * be set beforehand. stop acts only while starting or recording, so a second call does nothing.
 */
package unique.packagename.features.attachment;

import android.app.Activity;
import android.media.MediaRecorder;
import android.os.SystemClock;

import com.voipswitch.logging.Logger;

import java.io.File;
import java.io.IOException;

/**
 * Records a voice message with MediaRecorder into outputFile. state: 0 idle, 1 starting,
 * 2 recording, 3 stopped; duration: the seconds recorded, once stopped.
 */
public class AttachmentRecorder {

    public final File outputFile;
    public AttachmentCallbacks listener;
    public int state;
    public long duration;

    private MediaRecorder mediaRecorder;
    private long startTime;

    public AttachmentRecorder(String outputPath) {
        outputFile = new File(outputPath);
    }

    /** ".3gp" records AMR in 3GPP, another extension AAC in MPEG-4. */
    public void start(Integer audioSource, String extension, Activity activity) {
        state = 1;
        boolean threeGpp = ".3gp".equals(extension);
        mediaRecorder = new MediaRecorder();
        try {
            mediaRecorder.setAudioSource(audioSource.intValue());
            mediaRecorder.setOutputFormat(threeGpp ? MediaRecorder.OutputFormat.THREE_GPP
                    : MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setAudioEncoder(threeGpp ? MediaRecorder.AudioEncoder.AMR_NB
                    : MediaRecorder.AudioEncoder.AAC);
            mediaRecorder.setOutputFile(outputFile.getAbsolutePath());
            mediaRecorder.prepare();
            mediaRecorder.start();
            // The clock starts only once recording has begun, so duration leaves out setup time.
            // elapsedRealtime keeps counting through deep sleep.
            startTime = SystemClock.elapsedRealtime();
            state = 2;
        } catch (IOException e) {
            fail(1, e);
        } catch (RuntimeException e) {
            fail(2, e);
        }
    }

    public long getElapsedSeconds() {
        return (SystemClock.elapsedRealtime() - startTime) / 1000L;
    }

    /** A recording too short for the recorder keeps duration 0. */
    public void stop() {
        if (state == 1 || state == 2) {
            // Whole seconds, truncated: 2.9 s of recording gives 2.
            duration = getElapsedSeconds();
            try {
                mediaRecorder.stop();
            } catch (RuntimeException e) {
                // MediaRecorder.stop throws when it received no valid data, and duration 0 marks
                // that case.
                duration = 0L;
            }
            mediaRecorder.release();
            state = 3;
        }
    }

    private void fail(int error, Exception e) {
        Logger.logException(e);
        mediaRecorder.release();
        state = 0;
        listener.showError(error);
    }
}

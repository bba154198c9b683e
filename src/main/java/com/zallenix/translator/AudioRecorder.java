/*
 * Records microphone audio to a caller-supplied file as 3GPP with the AMR-NB encoder, one
 * recording at a time, since startRecording throws while one is in progress. startRecording
 * configures and starts a fresh MediaRecorder, then either stopRecording keeps the file and
 * returns its length in ms, or cancelRecording stops and deletes it. Both paths, like a failed
 * start, end in cleanup, which resets every field so the next startRecording is allowed. Duration
 * is wall-clock time measured from the moment start succeeded.
 */
package com.zallenix.translator;

import android.media.MediaRecorder;

import java.io.File;
import java.io.IOException;

public class AudioRecorder {
    private MediaRecorder recorder;
    private String currentFilePath;
    private boolean isRecording = false;
    private long recordingStartTime = 0;


    /**
     * Releases the recorder, ignoring any error, and resets all state, so isRecording is false
     * afterwards even when stop or start failed.
     */
    private void cleanup() {
        if (recorder != null) {
            try {
                recorder.release();
            } catch (Exception e) {}
            recorder = null;
        }
        isRecording = false;
        recordingStartTime = 0;
        currentFilePath = null;
    }
    /**
     * Does nothing when not recording; a failing stop is ignored because the partial file is
     * deleted anyway.
     */
    public void cancelRecording() {
        if (isRecording) {
            try {
                recorder.stop();
            } catch (RuntimeException e) {
            }
            // cleanup() clears the path, so keep it for deleting the file
            String filePath = currentFilePath;
            cleanup();
            if (filePath != null) {
                try {
                    File file = new File(filePath);
                    file.delete();
                } catch (Exception e) { /* ignore */ }
            }
        }
    }
    public String getCurrentFilePath() {
        return isRecording ? currentFilePath : null;
    }
    public long getRecordingDuration() {
        if (!isRecording) return 0;
        // Elapsed wall-clock ms since start, e.g. started at 1000 and now 4500 gives 3500.
        return System.currentTimeMillis() - recordingStartTime;
    }
    public boolean isRecording() {
        return isRecording;
    }
    public void startRecording(String filePath) throws IOException {
        if (isRecording) {
            throw new IllegalStateException(
                    "Already recording. Stop current recording first."
            );
        }

        // Stored before setup so that cleanup on a failed start clears it again.
        this.currentFilePath = filePath;
        recorder = new MediaRecorder();

        try {
            // MediaRecorder requires this order: source, then format, then encoder and output
            // file, all before prepare and start.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(filePath);


            recorder.prepare();
            recorder.start();

            isRecording = true;
            recordingStartTime = System.currentTimeMillis();

        }
        catch (IOException e) {
            // The recorder is released first so a retry can start; the IOException is rewrapped
            // with context, while runtime errors below are rethrown unchanged.
            cleanup();

            throw new IOException("Failed to start recording: " + e.getMessage(), e);
        }
        catch (RuntimeException e) {
            cleanup();
            throw e;
        }
    }
    public long stopRecording() {
        if (!isRecording) return 0;

        long duration = 0;
        try {
            if (recorder != null) {
                recorder.stop();
                duration = System.currentTimeMillis() - recordingStartTime;
            }

        } catch (RuntimeException e) {
            // A failing stop yields 0 instead of a length, and finally still runs cleanup.
            return 0;
        } finally {
            cleanup();
        }

        return duration;
    }
}

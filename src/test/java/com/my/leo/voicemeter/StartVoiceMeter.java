/*
 * Drives the VoiceMeter activity under Robolectric through a user's taps: START, the permission
 * dialog's positive button, the granted system prompt, START again, then share. It then prints the
 * clock, the dB text and the shared stream, and saves the last drawn window as a PNG. Audio is
 * read from the input file through ShadowAudioRecord, paced to 16000 bytes a second and padded
 * with zeros once the file runs out. Each pass call advances the main looper by the real time
 * elapsed since the previous call, tracked in the shared field now, and redraws the decor view
 * into the window bitmap.
 */
package com.my.leo.voicemeter;

import static android.Manifest.permission.RECORD_AUDIO;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.Arrays;

/**
 * Starts VoiceMeter in its host, Robolectric, and does a person's taps: not one of the tests.
 * mvn test -Dtest=StartVoiceMeter -Dinput=FILE -Dseconds=N
 * FILE is raw 16-bit little-endian mono PCM at 8000 Hz, recorded at its own pace, then silence.
 */
@RunWith(RobolectricTestRunner.class)
public class StartVoiceMeter {
    /**
     * Instant up to which the main looper has been idled; each pass idles only the time since
     * then, the first one counting from construction.
     */
    private long now = System.nanoTime();
    private VoiceMeter activity;
    private Bitmap window;

    @Test
    public void start() throws Exception {
        String input = System.getProperty("input");
        InputStream in = input == null ? InputStream.nullInputStream() : new FileInputStream(input);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // begin is when the first read happened; bytes totals every byte asked for, so the
            // pacing is cumulative rather than per read.
            private long begin, bytes;

            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                if (begin == 0) begin = System.nanoTime();
                bytes += sizeInBytes;
                // 8000 samples of 2 bytes are recorded a second.
                long wait = begin + bytes * 1_000_000_000L / 16000 - System.nanoTime();
                try {
                    // Example: after 32000 bytes a read is due 2 s after begin, so if 1.5 s has
                    // passed it sleeps 500 ms; a negative wait, when reads fall behind, sleeps not
                    // at all.
                    Thread.sleep(Math.max(0, wait / 1_000_000));
                    int read = in.readNBytes(audioData, offsetInBytes, sizeInBytes);
                    // A short or exhausted file leaves read below sizeInBytes; the rest is filled
                    // with zeros, which is silence, and the full size is still returned.
                    Arrays.fill(audioData, offsetInBytes + read, offsetInBytes + sizeInBytes, (byte) 0);
                } catch (InterruptedException | IOException e) {
                    // An interrupt or a file error reports no bytes read.
                    return 0;
                }
                return sizeInBytes;
            }
        });

        ActivityController<VoiceMeter> controller = Robolectric.buildActivity(VoiceMeter.class).setup();
        activity = controller.get();
        // With no permission yet, START shows a dialog, and its positive button leads on to the
        // system permission request.
        activity.findViewById(R.id.mSetBut).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pass(0);
        // The system's prompt, granted.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(activity.getApplication()).grantPermissions(RECORD_AUDIO);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        pass(0);

        // The grant recreates the activity, so later taps must go to the new instance.
        activity = controller.get();
        // From here a frame comes when the clock passes it, rather than pushing the clock on.
        ShadowChoreographer.setPaused(true);
        activity.findViewById(R.id.mSetBut).performClick();
        // Records for the seconds property, 8 by default, so the default run lasts 8000 ms.
        pass(Integer.parseInt(System.getProperty("seconds", "8")) * 1000);
        activity.findViewById(R.id.mScreenBut).performClick();
        // Leaves time for the share tap to save its image and start the send intent read below.
        pass(600);
        Intent shared = shadowOf(activity).getNextStartedActivity();
        System.out.println("clock: " + VoiceMeter.time_str);
        System.out.println("dB: " + VoiceMeter.dB_Str);
        System.out.println("shared: " + shared.getParcelableExtra(Intent.EXTRA_STREAM));
        try (FileOutputStream out = new FileOutputStream("target/voicemeter.png")) {
            window.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("window: target/voicemeter.png");
        controller.pause().stop();
    }

    // Lets ms pass in real time, the main looper in step, drawing the window about once a frame.
    private void pass(long ms) throws InterruptedException {
        long end = System.nanoTime() + ms * 1_000_000;
        // A do-while runs at least once, so pass(0) still runs the looper's due work and draws one
        // frame.
        do {
            long then = now;
            now = System.nanoTime();
            // Idling by the real elapsed time keeps the looper's clock level with System.nanoTime.
            shadowOf(getMainLooper()).idleFor(Duration.ofNanos(now - then));
            View decor = activity.getWindow().getDecorView();
            // The bitmap is sized once, from the decor view as first laid out, and is reused by
            // every later draw.
            if (window == null) window = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(window));
            // Sleeping about 16 ms per step gives roughly 60 draws a second.
            Thread.sleep(16);
        } while (System.nanoTime() < end);
    }
}

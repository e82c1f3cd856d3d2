/*
 * Checks VoiceMeter under Robolectric: layout sizes at launch, the permission flow, levels shown
 * as dB text, meter drawing, sharing, failure toasts, rotation, the clock and its static helpers.
 * feed installs a ShadowAudioRecord source that produces a square wave at the static amplitude,
 * which a test can change during a recording. The recorder thread runs in real time while the main
 * looper's clock moves only through idle. For that reason, tests idle for timed UI work and poll
 * with await for values the recorder writes. VoiceMeter's static fields outlive each activity, so
 * endRecording resets them after every test.
 */
package com.my.leo.voicemeter;

import static android.Manifest.permission.RECORD_AUDIO;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.AudioRecord;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class VoiceMeterTest {
    // Amplitude of the square wave that the microphone stand-in records: +A for 4 samples, -A for 4.
    private static volatile int amplitude;

    @After
    public void endRecording() {
        // Without this reset, a later await could match text left by an earlier test.
        VoiceMeter.isRecording = false;
        VoiceMeter.dB_Str = "dB";
    }

    private static void feed(int level) {
        amplitude = level;
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                // Samples are written low byte first; 10000 (0x2710) becomes 0x10 then 0x27,
                // samples 0 to 3 are +A and 4 to 7 are -A, and the pattern restarts at 0 in every
                // read.
                for (int i = 0; i < sizeInBytes / 2; i++) {
                    int sample = (i / 4) % 2 == 0 ? amplitude : -amplitude;
                    audioData[offsetInBytes + 2 * i] = (byte) sample;
                    audioData[offsetInBytes + 2 * i + 1] = (byte) (sample >> 8);
                }
                try {
                    // A 5 ms pause per read keeps the recorder thread from spinning.
                    Thread.sleep(5);
                } catch (InterruptedException ignored) {
                }
                return sizeInBytes;
            }
        });
    }

    private static void idle(long ms) {
        // Moves only the main looper's clock; the recorder thread keeps real time regardless.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    // The recorder runs on its own thread, in real time.
    private static void await(String dB) throws InterruptedException {
        // Polls up to 500 times, 10 ms apart, about 5 s in all, then asserts so that a timeout
        // reports the last text seen.
        for (int i = 0; i < 500 && !VoiceMeter.dB_Str.equals(dB); i++) Thread.sleep(10);
        assertEquals(dB, VoiceMeter.dB_Str);
    }

    // Grants the microphone, taps START and lets its 500 ms pass.
    private static ActivityController<VoiceMeter> recording(int level) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(RECORD_AUDIO);
        feed(level);
        ActivityController<VoiceMeter> controller = Robolectric.buildActivity(VoiceMeter.class).setup();
        controller.get().findViewById(R.id.mSetBut).performClick();
        idle(500);
        return controller;
    }

    @Test
    public void launchShowsMetersButtonsAndBanner() {
        VoiceMeter activity = Robolectric.buildActivity(VoiceMeter.class).setup().get();
        // Both meters are expected at 256 by 141 with a 32 px left margin, and each child drawing
        // view fills its meter's width.
        for (int id : new int[]{R.id.playgraphic, R.id.playdb}) {
            View meter = activity.findViewById(id);
            assertEquals(256, meter.getWidth());
            assertEquals(141, meter.getHeight());
            assertEquals(32, ((ViewGroup.MarginLayoutParams) meter.getLayoutParams()).leftMargin);
            assertEquals(meter.getWidth(), ((ViewGroup) meter).getChildAt(0).getWidth());
        }
        View start = activity.findViewById(R.id.mSetBut), share = activity.findViewById(R.id.mScreenBut);
        assertEquals(106, start.getWidth());
        assertEquals(106, share.getWidth());
        // Vertical order is the meters, then the buttons, then the banner below them.
        assertTrue(start.getTop() >= activity.findViewById(R.id.playdb).getBottom());
        View banner = activity.findViewById(R.id.adView);
        assertTrue(banner instanceof AdView);
        assertTrue(banner.isShown() && banner.getTop() >= start.getBottom());
    }

    @Test
    public void startAsksForTheMicrophoneThenMeasuresItsLevel() throws Exception {
        ActivityController<VoiceMeter> controller = Robolectric.buildActivity(VoiceMeter.class).setup();
        VoiceMeter activity = controller.get();
        activity.findViewById(R.id.mSetBut).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please enable permissions to record audio.", shadowOf(dialog).getMessage());
        // The positive button leads to the system request, which must ask for RECORD_AUDIO only.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{RECORD_AUDIO}, request.requestedPermissions);
        shadowOf(activity.getApplication()).grantPermissions(RECORD_AUDIO);
        // Robolectric shows no system prompt, so the grant is delivered by hand; the new activity
        // from controller.get() then takes the next tap.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        idle(0);
        assertNotSame(activity, controller.get());

        feed(10000);
        controller.get().findViewById(R.id.mSetBut).performClick();
        // Recording begins exactly 500 ms after the tap: off at 499 ms, on at 500 ms, with the
        // clock already showing one second.
        idle(499);
        assertFalse(VoiceMeter.isRecording);
        idle(1);
        assertTrue(VoiceMeter.isRecording);
        assertEquals("00:00:01", VoiceMeter.time_str);
        // 20 log10(10000) = 80; the first seconds give no maximum.
        await("80dB");
        // Five more seconds move the clock to 6 and add the Max part to the text.
        idle(5000);
        assertEquals("00:00:06", VoiceMeter.time_str);
        await("80dB Max:80dB");
        // Changing amplitude mid-run affects the next reads: silence shows 0dB while the maximum
        // holds at 80.
        amplitude = 0;
        await("0dB Max:80dB");
    }

    @Test
    public void metersDrawTheNewestLevelInTheirRightmostColumn() throws Exception {
        ActivityController<VoiceMeter> controller = recording(10000);
        await("80dB");
        // Two more seconds of looper time let the meters fill their newest column before they are
        // drawn.
        idle(2000);
        VoiceMeter activity = controller.get();
        View voice = ((ViewGroup) activity.findViewById(R.id.playgraphic)).getChildAt(0);
        View db = ((ViewGroup) activity.findViewById(R.id.playdb)).getChildAt(0);
        Bitmap voiceShot = Bitmap.createBitmap(256, 141, Bitmap.Config.ARGB_8888);
        Bitmap dbShot = Bitmap.createBitmap(256, 141, Bitmap.Config.ARGB_8888);
        for (int frame = 0; frame < 2; frame++) {
            voice.draw(new Canvas(voiceShot));
            db.draw(new Canvas(dbShot));
        }
        // Voice: 10000 is 30% of full scale, pushed 2 further, below the middle line at 70.5.
        assertTrue(Color.red(voiceShot.getPixel(255, 102)) > 80 && Color.green(voiceShot.getPixel(255, 102)) > 80);
        // Above the level, the newest column stays black.
        assertEquals(Color.BLACK, voiceShot.getPixel(255, 50));
        // dB: 80 of 96 is 117.5 px up from the bottom of 141.
        assertTrue(Color.red(dbShot.getPixel(255, 23)) > 80 && Color.blue(dbShot.getPixel(255, 23)) > 80);
        assertEquals(Color.BLACK, dbShot.getPixel(255, 50));
        // The dB meter's axis labels are read from MyViewDB's statics after drawing.
        assertEquals(" 72", MyViewDB.t2address);
        assertEquals(" 48", MyViewDB.t1address);
        assertEquals(" 24", MyViewDB.t3address);
    }

    @Test
    public void shareSavesBothMetersAndSendsTheImage() {
        VoiceMeter activity = Robolectric.buildActivity(VoiceMeter.class).setup().get();
        String dir = activity.getExternalFilesDir(null) + "/SoundImages/";
        // Counter runs 2 to 10, so the expected files are TempScreen2 to TempScreen9 and then
        // TempScreen1 on the ninth tap: nine names in a cycle.
        for (int counter = 2; counter <= 10; counter++) {
            activity.findViewById(R.id.mScreenBut).performClick();
            idle(500);
            String name = "TempScreen" + (counter == 10 ? 1 : counter) + ".png";
            Bitmap saved = BitmapFactory.decodeFile(dir + name);
            // The saved image is the meter width plus 50 by both meter heights plus 75, that is
            // 306 by 357.
            assertEquals(256 + 50, saved.getWidth());
            assertEquals(141 + 141 + 75, saved.getHeight());
            Intent sent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, sent.getAction());
            assertEquals("image/*", sent.getType());
            // The file is shared through a content URI under the app's provider authority, and the
            // receiver is granted read access.
            assertEquals(Uri.parse("content://com.my.leo.voicemeter.provider/SoundImages/" + name),
                    sent.getParcelableExtra(Intent.EXTRA_STREAM));
            assertTrue((sent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        }
    }

    @Test
    public void recorderThatCannotStartIsReportedAndStopped() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(RECORD_AUDIO);
        feed(10000);
        VoiceMeter activity = Robolectric.buildActivity(VoiceMeter.class).setup().get();
        activity.findViewById(R.id.mSetBut).performClick();
        // Denying after the tap but before the 500 ms delay ends makes recording start without the
        // microphone.
        shadowOf(activity.getApplication()).denyPermissions(RECORD_AUDIO);
        idle(500);
        // Waits for the recorder thread to set record_faile, then idles so the toast it posts to
        // the main looper is shown.
        for (int i = 0; i < 500 && !VoiceMeter.record_faile; i++) Thread.sleep(10);
        idle(1000);
        assertEquals("Sorry, Can not start recording. Please try other sample rate.", ShadowToast.getTextOfLatestToast());
        assertFalse(VoiceMeter.isRecording);

        // A microphone whose read fails ends the recording the same way.
        shadowOf(activity.getApplication()).grantPermissions(RECORD_AUDIO);
        // Every read returns an error code instead of audio.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                return AudioRecord.ERROR_INVALID_OPERATION;
            }
        });
        activity.findViewById(R.id.mSetBut).performClick();
        idle(500);
        for (int i = 0; i < 500 && !VoiceMeter.record_faile; i++) Thread.sleep(10);
        idle(1000);
        // Two toasts in all, one for each failed recording.
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(VoiceMeter.isRecording);
    }

    @Test
    public void rotationKeepsRecordingAndLeavingEndsIt() {
        ActivityController<VoiceMeter> controller = recording(10000);
        VoiceMeter activity = controller.get();
        View start = activity.findViewById(R.id.mSetBut);
        // +land switches to landscape qualifiers; the same activity survives the change but
        // inflates a new layout, whose START must have its listener set again.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        assertSame(activity, controller.get());
        assertNotSame(start, activity.findViewById(R.id.mSetBut));
        assertTrue(activity.findViewById(R.id.mSetBut).hasOnClickListeners());
        assertEquals(376, activity.findViewById(R.id.playgraphic).getLayoutParams().width);
        idle(1000);
        assertTrue(VoiceMeter.isRecording);
        // The clock keeps counting across rotation: the one second shown at start plus 1000 ms
        // idled gives 2.
        assertEquals("00:00:02", VoiceMeter.time_str);

        // Pausing and stopping ends the recording and resets the clock text.
        controller.pause().stop();
        assertFalse(VoiceMeter.isRecording);
        assertEquals("00:00:00", VoiceMeter.time_str);
    }

    @Test
    public void clockCarriesAndWrapsAfterADay() {
        recording(0);
        // 3661 s is 1 h 1 min 1 s; added to the second already shown, the clock reads 01:01:02.
        idle(3661 * 1000);
        assertEquals("01:01:02", VoiceMeter.time_str);
        // Total time is now 1 + 86400 s, so the clock wraps after 24 hours to 00:00:01.
        idle((86400 - 3661) * 1000L);
        assertEquals("00:00:01", VoiceMeter.time_str);
    }

    @Test
    public void byte2shortJoinsHighAndLowBytes() {
        // The high byte is shifted by 8 and the low byte is joined unsigned, so 0x01, 0xFF gives
        // 0x01FF; 0xFF, 0xFE gives 0xFFFE, which is -2 as a short.
        assertEquals(0x1234, VoiceMeter.byte2short((byte) 0x12, (byte) 0x34));
        assertEquals(0x01FF, VoiceMeter.byte2short((byte) 0x01, (byte) 0xFF));
        assertEquals(-2, VoiceMeter.byte2short((byte) 0xFF, (byte) 0xFE));
    }

    @Test
    public void picturesAreSavedAsPng() throws Exception {
        Bitmap red = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        File file = new File(dir, "my.png");
        try (FileOutputStream old = new FileOutputStream(file)) {
            // A 5000-byte file already sits at the path, so the decoded red pixel shows that the
            // PNG replaced it.
            old.write(new byte[5000]);
        }
        VoiceMeter.saveMyBitmap(red, file.getPath());
        assertEquals(Color.RED, BitmapFactory.decodeFile(file.getPath()).getPixel(29, 19));
        try {
            // saveMyBitmap throws IllegalStateException for a missing folder, while savePic does
            // not throw and creates no folder.
            VoiceMeter.saveMyBitmap(red, dir + "/missing/my.png");
            fail();
        } catch (IllegalStateException expected) {
        }

        VoiceMeter.savePic(red, dir + "/pic.png");
        assertEquals(30, BitmapFactory.decodeFile(dir + "/pic.png").getWidth());
        VoiceMeter.savePic(red, dir + "/missing/pic.png");
        assertFalse(new File(dir, "missing").exists());
    }

    @Test
    public void loadBitmapFromViewDrawsTheViewAt200By200() {
        View view = new View(RuntimeEnvironment.getApplication());
        view.setBackgroundColor(Color.BLUE);
        // The view is never measured, yet the result is 200 by 200, and its bottom-right pixel
        // shows the background filled it.
        Bitmap bitmap = VoiceMeter.loadBitmapFromView(view);
        assertEquals(200, bitmap.getWidth());
        assertEquals(Color.BLUE, bitmap.getPixel(199, 199));
    }
}

/*
 * An Android activity that records microphone audio on a worker thread and turns each buffer into
 * a waveform array and a single dB figure. These values are written into static fields of
 * MyViewVoice and MyViewDB, and a one-second clock string is kept beside them. The reset button
 * checks the record permission, stops any recording, and posts Start_Record after 500 ms;
 * Start_Record sets isRecording and starts a RecordThread that loops until Stop_AudioCall clears
 * the flag. WatchTask polls record_faile every second so thread failures are reported on the main
 * thread. The screen button draws both meter bitmaps into one PNG and shares it through a
 * FileProvider URI.
 */
package com.my.leo.voicemeter;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class VoiceMeter extends Activity {
    // 声明一个 Handler
    private Handler Watch_Handler = new Handler();
    // RTC clock handler
    private Handler RTC_Handler = new Handler();
    // Checks every second whether the record thread failed
    private Runnable WatchTask = new Runnable() {
        // record_faile is set by RecordThread; polling it here moves the stop and the toast onto
        // the main thread, because the handler was created with the activity.
        public void run() {
            if (record_faile) {
                // The flag is cleared before reacting, so one failure gives one toast.
                record_faile = false;
                Stop_AudioCall();
                Toast.makeText(VoiceMeter.this, "Sorry, Can not start recording. Please try other sample rate.",
                        Toast.LENGTH_LONG).show();
            }
            // Reposts itself, so the check repeats every second until onDestroy removes it.
            Watch_Handler.postDelayed(WatchTask, 1000);
        }
    };
    // Shares the last saved screenshot
    private Runnable ShowPic_Task = new Runnable() {
        // Rebuilds the path from filecounter, so it must run after the screen button has
        // incremented filecounter and saved that file; the 500 ms post keeps that order.
        public void run() {
            try {
                // getName keeps only the last part, e.g. filecounter 3 gives "TempScreen3.png".
                String name = new File(getApplicationContext().getExternalFilesDir(null).getAbsolutePath()
                        + "/SoundImages/TempScreen" + filecounter + ".png").getName();
                File imagePath = new File(getApplicationContext().getExternalFilesDir(null).getAbsolutePath(),
                        "SoundImages");
                File newFile = new File(imagePath, name);
                // The authority string has to match the FileProvider declared for this package, or
                // getUriForFile throws and the catch below shows "Error!".
                Uri contentUri = FileProvider.getUriForFile(VoiceMeter.this, "com.my.leo.voicemeter.provider",
                        newFile);
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                shareIntent.setType("image/*");
                // Without this grant the receiving app could not open the content URI.
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(shareIntent);
            } catch (Exception e) {
                Toast.makeText(VoiceMeter.this, "Error!", Toast.LENGTH_LONG).show();
                Log.e("error", " Share Exception:" + e.getMessage());
            }
        }
    };
    // Advances the recording clock once a second
    private Runnable RTC_Task = new Runnable() {
        // Carries seconds into minutes and minutes into hours, e.g. 00:59:59 becomes 01:00:00, and
        // wraps 23:59:59 back to 00:00:00.
        public void run() {
            rtc_ss++;
            if (rtc_ss >= 60) {
                rtc_ss = 0;
                rtc_mm++;
                if (rtc_mm >= 60) {
                    rtc_mm = 0;
                    rtc_hh++;
                    if (rtc_hh >= 24) {
                        // On the hour overflow all three fields go back to zero together.
                        rtc_ss = 0;
                        rtc_mm = 0;
                        rtc_hh = 0;
                    }
                }
            }
            // time_str is rebuilt after every tick so the screenshot and display read the current
            // value.
            Time_Hex_To_Str();
            RTC_Handler.postDelayed(RTC_Task, 1000);
        }
    };
    // Starts a new recording
    private Runnable Start_Task = new Runnable() {
        // Posted on RTC_Handler by the reset button, so Start_Record runs on the main thread after
        // the 500 ms gap.
        public void run() {
            Start_Record();
        }
    };
    //管理权限使用
    private final int MY_PERMISSIONS_REQUEST_RECORD_AUDIO = 100;

    //-----------------------------------------------
    // View
    //-----------------------------------------------
    private ImageButton ResetBut;
    /**
     * The buttons and the two panel layouts are reassigned by findViews on every layout inflation.
     */
    private ImageButton ScreenBut;
    private RelativeLayout RelativeWave;
    private RelativeLayout RelatvieDB;
    /**
     * Set by getScreenInch; findViews uses it to pick 60% or 80% panel widths.
     */
    static boolean use_land_screen;
    /**
     * True when the usable width exceeds the usable height.
     */
    static boolean screen_landscape;
    static float TFT_Width;
    /**
     * heightPixels minus TFT_TITLE, which stays 0 in this class, so it equals the full pixel
     * height.
     */
    static float TFT_Height;
    private float TFT_TITLE = 0;
    //SAMPLE_RATE
    static int R_SAMPLE_RATE = 8000;
    //-----------------------------------------------
    // Audio Recording
    //-----------------------------------------------
    static final int R_CHANNEL_MONO = AudioFormat.CHANNEL_IN_MONO;
    static final int R_ENCODE_PCM16 = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * Written by RecordThread on failure, read and cleared by WatchTask; static so both threads
     * see the same field.
     */
    static boolean record_faile = false;
    //-----------------------------------------------
    // DataPacket
    //-----------------------------------------------
    private int payloadSize = 0;
    //-----------------------------------------------
    // RTC Clock
    //-----------------------------------------------
    private int rtc_hh = 0, rtc_mm = 0, rtc_ss = 0;
    /**
     * Text in "hh:mm:ss" form, rebuilt by Time_Hex_To_Str and drawn into the shared screenshot.
     */
    static String time_str = "00:00:00";
    /**
     * Current level text written by the recording thread, e.g. "52dB Max:60dB".
     */
    static String dB_Str = "dB";
    /**
     * -100 means no maximum yet; while it holds, dB_Str leaves out the Max part.
     */
    static int maxDB;
    /**
     * Loop condition of RecordThread; clearing it ends the loop, which then stops and releases the
     * recorder.
     */
    static boolean isRecording;
    /**
     * Incremented before each save and wrapped at 10, so files TempScreen1 to TempScreen9 are
     * reused; the first save goes to TempScreen2.
     */
    private int filecounter = 1;
    private final String TAG = "VoiceMeter";

    //-----------------------------------------------------
    //  on_Create()
    //-----------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // getScreenInch must run before findViews, since findViews sizes the panels from
        // TFT_Width, TFT_Height and use_land_screen.
        super.onCreate(savedInstanceState);
        //Get screen inch

        //Choose display mode
        getScreenInch();
        setContentView(R.layout.main_nighty);
        Log.i(TAG, "screen width=" + TFT_Width);
        Log.i(TAG, "screen height=" + TFT_Height);

        // findViews has to come before setListen, because the listeners attach to the buttons it
        // looks up; initialAll then starts the failure watch.
        findViews();
        setListen();
        initialAll();

        // The completion callback is empty; the banner request below does not wait for it.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        AdView adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

    }

    //获取权限后重启使用
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // On a grant the activity is recreated so it starts from onCreate with the permission in
        // place; recording is not started here.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_RECORD_AUDIO: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Log.i(TAG, "permission was granted,");
                    // Checks the permission again before restarting; before Honeycomb, recreate is
                    // unavailable, so the activity restarts itself through its own intent.
                    if (ContextCompat.checkSelfPermission(VoiceMeter.this,
                            Manifest.permission.RECORD_AUDIO)
                            == PackageManager.PERMISSION_GRANTED) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            super.recreate();
                        } else {
                            startActivity(getIntent());
                            finish();
                        }
                    }
                } else {
                    Log.i(TAG, "permission denied,");
                }
                return;
            }
        }
    }

    /**
     * Reached instead of recreation only for configuration changes the manifest declares as
     * handled; it re-measures, reinflates and rebinds views but skips initialAll, since WatchTask
     * keeps running on the existing handler.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        //Get screen inch
        //Choose display mode
        getScreenInch();
        setContentView(R.layout.main_nighty);
        Log.i(TAG, "screen width=" + TFT_Width);
        Log.i(TAG, "screen height=" + TFT_Height);

        findViews();
        setListen();

        // The superclass is told after the new layout is in place.
        super.onConfigurationChanged(newConfig);
        Log.i(TAG, "screen change!");
    }


    //-----------------------------------------------
    // private void initialAll()
    //-----------------------------------------------
    private void initialAll() {
        // Removing before posting keeps a single WatchTask chain even if this runs again.
        record_faile = false;
        //==============================
        // Record Failure Watching
        //==============================
        Watch_Handler.removeCallbacks(WatchTask);//关闭定时器处理
        Watch_Handler.postDelayed(WatchTask, 1000);//延时1000毫秒
    }

    //---------------------------------------------
    // private double getScreenInch()
    //---------------------------------------------
    private double getScreenInch() {
        // The diagonal comes from pixels over dpi, e.g. 1080x1920 at 480 dpi gives 2.25 and 4
        // inches, so sqrt(5.06+16) ≈ 4.59. The return value is only logged.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        TFT_Width = dm.widthPixels;
        TFT_Height = dm.heightPixels - TFT_TITLE;
        if(TFT_Width > TFT_Height)
            screen_landscape = true;
        else
            screen_landscape = false;
        double x = Math.pow(dm.widthPixels / dm.xdpi, 2);
        double y = Math.pow(dm.heightPixels / dm.ydpi, 2);
        double inch = Math.sqrt(x + y);
        //if width > height and height is at least 500 use land-screen mode.
        if(screen_landscape && TFT_Height >= 500) {
            use_land_screen = true;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        else
        {
            use_land_screen = false;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        Log.d(TAG, "Screen inches : " + inch);
        return inch;
    }

    //---------------------------------------
    // private void setListen()
    //---------------------------------------
    private void setListen() {
        // Without the record permission, a dialog explains and then requests it, with the answer
        // arriving in onRequestPermissionsResult; otherwise recording is stopped and a fresh start
        // is queued.
        ResetBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // request the missing permission first
                if (ActivityCompat.checkSelfPermission(VoiceMeter.this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {

                    Log.i(TAG, "should Show Request Permission RECORD_AUDIO");

                    AlertDialog.Builder builder = new AlertDialog.Builder(VoiceMeter.this);
                    builder.setMessage("Please enable permissions to record audio.")
                            .setTitle("Permissions");
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // User clicked OK button, request the permission.
                            ActivityCompat.requestPermissions(VoiceMeter.this,
                                    new String[]{Manifest.permission.RECORD_AUDIO},
                                    MY_PERMISSIONS_REQUEST_RECORD_AUDIO);
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // User cancelled the dialog
                        }
                    });
                    // Create the AlertDialog
                    builder.show();

                    return;
                }

                // Stopping clears isRecording at once; the 500 ms gap gives the running
                // RecordThread time to see it and leave its loop before Start_Record sets it true
                // again. Removing first leaves one pending start after repeated taps.
                Stop_AudioCall();
                RTC_Handler.removeCallbacks(Start_Task);
                RTC_Handler.postDelayed(Start_Task, 500);
            }
        });
        //-----------------------------------------------------
        //Capture the meters to an image and share it
        //-----------------------------------------------------
        ScreenBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The folder is created on demand; a failure here is ignored, and the save below
                // then reports it.
                String DIR = getApplicationContext().getExternalFilesDir(null).getAbsolutePath() + "/SoundImages";
                File CFolder3 = null;

                try {
                    CFolder3 = new File(DIR);
                    if (!CFolder3.exists()) {
                        Log.d(TAG, "Record fold not found, create one.");
                        CFolder3.mkdirs();
                    }
                } catch (Exception e) {
                }

                try {
                    // The canvas is the dB bitmap width plus a 25 px margin each side, and both
                    // heights plus 25 px above, between and below, e.g. two 800x300 bitmaps give
                    // 850x675.
                    Bitmap bm = Bitmap.createBitmap(MyViewDB.BuffBitmap.getWidth() + 50,
                            MyViewVoice.BuffBitmap.getHeight() + 75 + MyViewDB.BuffBitmap.getHeight(), MyViewDB.BuffBitmap.getConfig());
                    Canvas canvas = new Canvas(bm);
                    canvas.drawColor(Color.WHITE);
                    // The wave bitmap sits at (25,25) and the dB bitmap at (25, wave height + 50);
                    // each text offset adds the same 25 px so labels line up.
                    canvas.drawBitmap(MyViewVoice.BuffBitmap, 25, 25, null);

                    canvas.drawText(time_str, 25 + MyViewVoice.mXOffset, 25 + MyViewVoice.mYOffset / 3, MyViewVoice.textPaint);

                    canvas.drawBitmap(MyViewDB.BuffBitmap, 25, MyViewVoice.BuffBitmap.getHeight() + 50, null);
                    canvas.drawText(dB_Str, 25 + MyViewDB.mXOffset, MyViewVoice.BuffBitmap.getHeight() +
                            50 + MyViewDB.mYOffset / 3, MyViewDB.textPaint);
                    //draw time axis
                    canvas.drawText("" + MyViewDB.t1address, 35,
                            MyViewVoice.BuffBitmap.getHeight() + 50 + MyViewDB.mYOffset - 5, MyViewDB.textPaint1);
                    // Time-axis labels t1address to t3address are placed at fractions of the dB
                    // view's mYOffset, 10 px right of the bitmap's left edge.
                    canvas.drawText("" + MyViewDB.t2address, 35, MyViewVoice.BuffBitmap.getHeight() +
                            50 + MyViewDB.mYOffset / 2 - 5, MyViewDB.textPaint1);
                    canvas.drawText("" + MyViewDB.t3address, 35, MyViewVoice.BuffBitmap.getHeight() +
                            50 + MyViewDB.mYOffset / 2 + MyViewDB.mYOffset - 5, MyViewDB.textPaint1);
                    // save bitmap to the SoundImages directory
                    //==========================================
                    filecounter++;
                    // The counter runs from 2 to 9 and then wraps to 1, so at most nine images are
                    // kept and the oldest is overwritten.
                    if (filecounter >= 10) filecounter = 1;
                    String path = DIR + "/TempScreen" + filecounter + ".png";

                    //==========================================
                    saveMyBitmap(bm, path);
                    // The share is queued 500 ms after the save and reads the same filecounter
                    // value.
                    RTC_Handler.removeCallbacks(ShowPic_Task);
                    RTC_Handler.postDelayed(ShowPic_Task, 500);

                } catch (IOException e) {
                    // Only IOException is caught here; an IllegalStateException from saveMyBitmap
                    // is not.
                    Toast.makeText(VoiceMeter.this, "Error!", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    //-----------------------------------------------
    // private void Stop_AudioCall()
    //-----------------------------------------------
    private void Stop_AudioCall() {
        // Clearing isRecording ends the thread's loop without waiting for it. The clock is stopped
        // and shown as 00:00:00, and both views are flagged to redraw.
        maxDB = -100;
        isRecording = false;
        RTC_Handler.removeCallbacks(RTC_Task);
        rtc_ss = 0;
        rtc_mm = 0;
        rtc_hh = 0;
        Time_Hex_To_Str();
        MyViewVoice.Voice_Redrawer = true;
        MyViewDB.Voice_Redrawer = true;
    }

    //-----------------------------------------------
    // private void Start_Record()
    //-----------------------------------------------
    private void Start_Record() {
        // New level arrays are made before the thread starts, so it writes into fresh arrays of
        // ARRAY_SIZE; isRecording is set first so the loop condition holds on entry.
        maxDB = -100;
        payloadSize = 0;
        MyViewVoice.VoceLevel = new float[MyViewVoice.ARRAY_SIZE];
        MyViewDB.DBLevel = new float[MyViewDB.ARRAY_SIZE];
        record_faile = false;
//===================================================
//  Creating the AudioRecord object
//===================================================
        isRecording = true;
        new RecordThread().start();
        rtc_ss = 0;
        rtc_mm = 0;
        rtc_hh = 0;
        MyViewVoice.Voice_Redrawer = true;
        MyViewDB.Voice_Redrawer = true;
        RTC_Handler.removeCallbacks(RTC_Task);
        // A zero delay makes the first tick at once, so the clock reads 00:00:01 immediately.
        RTC_Handler.postDelayed(RTC_Task, 0);
    }

    //-----------------------------------------------
    // protected void onDestroy()
    //-----------------------------------------------
    protected void onDestroy() {
        // All four runnables are removed so none fire on a destroyed activity; recording itself is
        // ended in onStop.
        super.onDestroy();
        // 删除Handler的定时处理器
        Watch_Handler.removeCallbacks(WatchTask);
        RTC_Handler.removeCallbacks(RTC_Task);
        RTC_Handler.removeCallbacks(Start_Task);
        RTC_Handler.removeCallbacks(ShowPic_Task);
    }

    //-----------------------------------------------
    // protected void onResume()
    //-----------------------------------------------
    protected void onResume() {
        super.onResume();
    }

    //-----------------------------------------------
    // protected void onStop()
    //-----------------------------------------------
    protected void onStop() {
        // Stops the recording whenever the activity leaves the screen, so the thread releases the
        // microphone.
        if (isRecording)
            Stop_AudioCall();
        super.onStop();
    }

    //-----------------------------------------------
    // private void Time_Hex_To_Str()
    //-----------------------------------------------
    private void Time_Hex_To_Str() {
        //Hour
        if (rtc_hh < 10) time_str = "0" + rtc_hh + ":";
        else time_str = rtc_hh + ":";
        //Minute
        if (rtc_mm < 10) time_str = time_str + "0" + rtc_mm + ":";
        else time_str = time_str + rtc_mm + ":";
        //Second
        if (rtc_ss < 10) time_str = time_str + "0" + rtc_ss;
        else time_str = time_str + rtc_ss;
    }

    //-----------------------------------------------------
    // public static Bitmap loadBitmapFromView(View view)
    //-----------------------------------------------------
    public static Bitmap loadBitmapFromView(View view) {
        // The view is laid out to a fixed 200x200 box before drawing, which also changes its own
        // bounds.
        Bitmap returnedBitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(returnedBitmap);
        view.layout(0, 0, 200, 200);
        view.draw(canvas);
        return returnedBitmap;
    }

    //-----------------------------------------------------
    // static void savePic(Bitmap bm, String savePath)
    //-----------------------------------------------------
    static void savePic(Bitmap bm, String savePath) {
        // For PNG, Android ignores the quality value of 90. Errors are printed and not passed to
        // the caller.
        try {
            FileOutputStream out = new FileOutputStream(savePath);
            bm.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.flush();
            out.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();

        } catch (IOException e) {
            e.printStackTrace();

        }
    }

    //-----------------------------------------------------
    // public static void saveMyBitmap(Bitmap mBitmap, String path)
    //-----------------------------------------------------
    public static void saveMyBitmap(Bitmap mBitmap, String path) throws IOException {
        // An existing file at the path is deleted first, so the reused TempScreen names always
        // hold the newest image.
        File f = new File(path);
        if (f.exists()) {
            f.delete();
        }
        try {
            // A failure to create the file becomes an unchecked IllegalStateException.
            f.createNewFile();
        } catch (IOException e) {
            throw new IllegalStateException("Failed to create " + f.toString());
        }
        FileOutputStream fOut = null;
        try {
            fOut = new FileOutputStream(f);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        // Writes the bitmap as PNG into the stream opened above.
        mBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
        try {
            fOut.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            fOut.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    //-----------------------------------------------------
    // private void findViews()
    //-----------------------------------------------------
    private void findViews() {
        // Both panels get 30% of TFT_Height. In landscape they are 60% wide with a 20% left
        // margin, and in portrait 80% wide with 10%, e.g. width 1080 gives 864 px and 108 px. The
        // casts need RelativeLayout parents.
        ResetBut = findViewById(R.id.mSetBut);
        ScreenBut = findViewById(R.id.mScreenBut);
        RelativeWave = findViewById(R.id.playgraphic);
        RelatvieDB = findViewById(R.id.playdb);

        float mTotalHeigth = TFT_Height * (0.3f), mTotalWidth;
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) RelativeWave.getLayoutParams();
        layoutParams.height = (int) mTotalHeigth;
        if(use_land_screen) {
            layoutParams.width = (int) (TFT_Width * 0.6f);
            layoutParams.leftMargin = (int) (TFT_Width * 0.4f / 2);
        }
        else {
            layoutParams.width = (int) (TFT_Width * 0.8f);
            layoutParams.leftMargin = (int) (TFT_Width * 0.2f / 2);
        }
        RelativeWave.setLayoutParams(layoutParams);

        mTotalHeigth = TFT_Height * (0.3f);
        RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams) RelatvieDB.getLayoutParams();
        layoutParams2.height = (int) mTotalHeigth;
        if(use_land_screen) {
            layoutParams2.width = (int) (TFT_Width * 0.6f);
            layoutParams2.leftMargin = (int) (TFT_Width * 0.4f / 2);
        }
        else {
            layoutParams2.width = (int) (TFT_Width * 0.8f);
            layoutParams2.leftMargin = (int) (TFT_Width * 0.2f / 2);
        }
        RelatvieDB.setLayoutParams(layoutParams2);

        // Each button gets a third of the screen width.
        ViewGroup.LayoutParams params0 = ResetBut.getLayoutParams();
        mTotalWidth = (TFT_Width / 3f);
        params0.width = (int) mTotalWidth;
        ResetBut.setLayoutParams(params0);
        ViewGroup.LayoutParams params1 = ScreenBut.getLayoutParams();
        mTotalWidth = (TFT_Width / 3f);
        params1.width = (int) mTotalWidth;
        ScreenBut.setLayoutParams(params1);
    }

    //-----------------------------------------------------
    // public static short byte2short(byte high, byte low)
    //-----------------------------------------------------
    public static short byte2short(byte high, byte low) {
        // Big-endian join; the masks stop sign extension, e.g. 0x12, 0x34 gives 4660 and 0xFF,
        // 0xFF gives -1 after the short cast.
        return (short) (((high & 0xff) << 8) | (low & 0xff));
    }

    //==================================================
    //  class :RecordThread
    //==================================================
    class RecordThread extends Thread {
        /**
         * Little-endian 16-bit read, so the int result stays in -32768..32767.
         */
        private int byte2int(byte low, byte high) {
            ByteBuffer bb = ByteBuffer.allocate(2);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            bb.put(low);
            bb.put(high);
            // For example, (0x34, 0x12) gives 0x1234 = 4660, and (0xFF, 0xFF) gives -1.
            return bb.getShort(0);
        }

        //===============================================
        // public void run()
        //===============================================
        public void run() {
            // The rate is fixed at 8000 Hz, and the fallback below retries the same rate; failing
            // twice sets record_faile.
            R_SAMPLE_RATE = 8000;
            int bufferSize = 0;

            try {
                bufferSize = AudioRecord.getMinBufferSize(R_SAMPLE_RATE,
                        R_CHANNEL_MONO, R_ENCODE_PCM16);
            } catch (Exception e) {

                try {
                    R_SAMPLE_RATE = 8000;
                    bufferSize = AudioRecord.getMinBufferSize(R_SAMPLE_RATE,
                            R_CHANNEL_MONO, R_ENCODE_PCM16);
                } catch (Exception e1) {
                    record_faile = true;
                    return;
                }
            }
            //=====================================================================
            // public int read (byte[] audioData, int offsetInBytes, int sizeInBytes)
            //=====================================================================
            int i, count = 0;
            AudioRecord aRecorder = null;

            try {

                // With no permission, the thread returns without setting record_faile, so
                // WatchTask shows no failure toast in this case.
                if (ActivityCompat.checkSelfPermission(VoiceMeter.this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {

                    Log.i(TAG, "should Show Request Permission RECORD_AUDIO");

                    AlertDialog.Builder builder = new AlertDialog.Builder(VoiceMeter.this);
                    builder.setMessage("Please enable permissions for use microphone.")
                            .setTitle("Permissions");
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // User clicked OK button, request the permission.
                            ActivityCompat.requestPermissions(VoiceMeter.this,
                                    new String[]{Manifest.permission.RECORD_AUDIO},
                                    MY_PERMISSIONS_REQUEST_RECORD_AUDIO);
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // User cancelled the dialog
                        }
                    });
                    // Create the AlertDialog
                    builder.show();

                    return;
                }

                // Any exception while building the recorder sets record_faile for WatchTask to
                // report.
                aRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
                        R_SAMPLE_RATE, R_CHANNEL_MONO, R_ENCODE_PCM16, bufferSize);
            } catch (Exception e) {
                record_faile = true;
                return;
            }

            try {
                // The buffer is the minimum size reported above, and each read asks for up to that
                // many bytes.
                byte[] bbuffer = new byte[bufferSize];
                aRecorder.startRecording();
                while (isRecording) {
                    // 从缓冲区读入录音数据
                    count = aRecorder.read(bbuffer, 0, bufferSize);
                    // A negative error count from read makes this allocation throw; the Throwable
                    // catch turns that into record_faile.
                    byte[] payload = new byte[count];
                    System.arraycopy(bbuffer, 0, payload, 0, count);
                    // Running total of bytes read since Start_Record reset it.
                    payloadSize += count;
                    //---------------------------------------------
                    // refresh VOICE level
                    //---------------------------------------------
                    int num_samples = count / 16;
                    if (num_samples > 128) num_samples = 128;
                    int k = 0, r = 0, tmp;
                    boolean toogle = false;
                    // zero samples alternate between +2 and -2 so the wave stays visible
                    for (k = 0, r = 0; ((k * 2 + 1 < count) && (r < MyViewVoice.VoceLevel.length)); k += 16, r++) {
                        // k steps over every 16th sample (32 bytes); 640 bytes gives 20 points.
                        // Scaling truncates, e.g. 16384 gives 50, then the +2 shift gives 52.
                        // Entries beyond the points filled keep earlier values.
                        tmp = byte2int(payload[k * 2], payload[k * 2 + 1]);
                        MyViewVoice.VoceLevel[r] = ((tmp * 100) / Short.MAX_VALUE);
                        if (MyViewVoice.VoceLevel[r] > 0) {
                            MyViewVoice.VoceLevel[r] = MyViewVoice.VoceLevel[r] + 2.0f;
                        } else if (MyViewVoice.VoceLevel[r] < 0) {
                            MyViewVoice.VoceLevel[r] = MyViewVoice.VoceLevel[r] - 2.0f;
                        } else {
                            if (toogle) {
                                MyViewVoice.VoceLevel[r] = 2.0f;
                                toogle = false;
                            } else {
                                MyViewVoice.VoceLevel[r] = -2.0f;
                                toogle = true;
                            }
                        }
                    }

                    //---------------------------------------------
                    // refresh db level
                    //---------------------------------------------
                    num_samples = num_samples / 2;
                    // The dB figure uses the first num_samples/2 consecutive samples, e.g. 20
                    // samples from 640 bytes; under 32 bytes read gives an empty array and 0 dB.
                    int[] data = new int[num_samples];
                    for (k = 0, r = 0; (k < num_samples); k += 1, r++) {
                        data[r] = byte2int(payload[k * 2], payload[k * 2 + 1]);
                    }
                    int peakPower = 0;
                    int peakPowerVal = 0;
                    for (i = 0; i < data.length; i++) {
                        peakPower += Math.abs(data[i]);
                    }
                    // Mean absolute amplitude; a mean of 1000 gives 20·log10(1000) = 60 dB, and a
                    // zero mean leaves 0, whose log is negative infinity.
                    if (peakPower != 0) peakPowerVal = (peakPower / data.length);
                    // 下面计算分贝
                    // db = 20log10(power)
                    double gain = (int) (Math.log10(peakPowerVal) * 20);
                    // Every DBLevel entry gets the same current value.
                    for (r = 0; r < MyViewDB.DBLevel.length; r++) {
                        MyViewDB.DBLevel[r] = (float) gain;
                    }
                    // the first seconds are not counted for the maximum
                    if ((rtc_mm > 0 || rtc_hh > 0 || rtc_ss > 4) && (gain > maxDB)) maxDB = (int) gain;
                    // Only a zero mean gives a negative gain, so this clamps silence to 0 dB after
                    // the maximum check has already skipped it.
                    if (gain < 0) gain = 0.0;
                    // maxDB changes only from clock second 5 onward, so readings taken before then
                    // show no Max part.
                    if (maxDB == -100)
                        dB_Str = (int) gain + "dB";
                    else
                        dB_Str = (int) gain + "dB" + " Max:" + maxDB + "dB";
                }
                // Reached once isRecording is false; the recorder is stopped and released here.
                aRecorder.stop();
                aRecorder.release();
            } catch (Throwable t) {
                // aRecorder is non-null here, since a failed construction already returned.
                Log.e("AudioRecord", "Recording Failed");
                record_faile = true;
                aRecorder.release();
            }
        }
    }

} // VoiceMeter class

/*
 * Draws a scrolling strip chart of sound level: each frame the saved history image shifts one
 * pixel left and the newest DBLevel samples are drawn into the freed right column. onSizeChanged
 * builds the bitmaps, gridlines and scale labels, then sets Voice_Redrawer so the next onDraw
 * clears and rebuilds the history. After that, onDraw scrolls only while VoiceMeter.isRecording is
 * true and time_str is past its first two readings. Each onDraw calls invalidate itself, so frames
 * keep coming.
 */
package com.my.leo.voicemeter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class MyViewDB extends View {
	/**
	 * History image from the previous frame; onDraw crops it from x = 1 to scroll the chart.
	 */
	static Bitmap BuffBitmap;
	/**
	 * Scale labels for the gridlines at half, quarter and three-quarter height, computed in
	 * onSizeChanged.
	 */
	static String t1address, t2address, t3address;

	private Canvas mCanvas = new Canvas();
	/**
	 * mBitmap is the off-screen image mCanvas draws into; moveBitmap holds the shifted history
	 * laid over it.
	 */
	private Bitmap mBitmap;
	private Bitmap moveBitmap;
	static final int ARRAY_SIZE = 2;
	// horizontal step per sample
	static final float single_time = 0.5f;
	static final int overlaytime = 1;

	private int mWidth;
	private float mHeight;

	static float mXOffset;
	static float mYOffset;
	private float mMaxX;
	private float mLastX;
	/**
	 * Kept across frames so each new segment starts where the previous frame's wave ended.
	 */
	private float mLastY;
	private Paint mPaint;
	private Paint mTempPaint;
	private Paint clearPaint;
	static Paint textPaint, textPaint1;
	private final String TAG = "DrawVoice";
	// Drawing Definition
	static float[] DBLevel = new float[ARRAY_SIZE];
	/**
	 * Set by onSizeChanged so the next onDraw clears the image and rebuilds the history from
	 * blank.
	 */
	static boolean Voice_Redrawer;

	// backgroud
	private final int backcolor = Color.BLACK;

	public MyViewDB(Context context) {
		super(context);
		init(context);
	}

	public MyViewDB(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Layout-editor previews skip paint setup.
		if (!isInEditMode()) {
			init(context);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
		BuffBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
		mCanvas.setBitmap(mBitmap);
		// The new array is all zeros, which Draw_Wave maps to the bottom edge until levels are
		// written.
		DBLevel = new float[ARRAY_SIZE];

		if (VoiceMeter.screen_landscape) {
			Log.i(TAG, "SCREEN Landscape");
		}

		mYOffset = h * 0.5f;
		mXOffset = w * 0.5f;
		mWidth = w;
		mHeight = h;
		mMaxX = mWidth - 50;
		mLastX = mWidth;
		mLastY = mYOffset;

		// Views narrower than 320 px get smaller dB text; textPaint is static, so this size
		// applies to every instance.
		if (w < 320) {
			textPaint.setTextSize(23);
		} else {
			textPaint.setTextSize(30);
		}
		// set dB text
		float y = 0;
		float a = 0;
		// Finds the first step i of 96 whose height reaches the middle line; for h = 960, y = 960
		// - 10i reaches 480 at i = 48, giving " 48". The next two loops give 72 for the quarter
		// line and 24 for the three-quarter line.
		for (int i = 1; i <= 96; i++) {
			y = mHeight - i * mHeight / 96;
			if (y <= mYOffset) {
				a = i;
				break;
			}
		}
		t1address = " " + ((int) a);

		for (int i = 1; i <= 96; i++) {
			y = mHeight - i * mHeight / 96;
			if (y <= (mYOffset / 2)) {
				a = i;
				break;
			}
		}
		t2address = " " + ((int) a);

		for (int i = 1; i <= 96; i++) {
			y = mHeight - i * mHeight / 96;
			if (y <= (mYOffset + mYOffset / 2)) {
				a = i;
				break;
			}
		}
		t3address = " " + ((int) a);
		mTempPaint = new Paint();
		mTempPaint.setColor(Color.WHITE);
		mTempPaint.setStrokeWidth(2);
		mCanvas.drawLine(0, mYOffset, mWidth, mYOffset, mTempPaint);
		mCanvas.drawLine(0, mYOffset / 2, mWidth, mYOffset
				/ 2, mTempPaint);
		mCanvas.drawLine(0, mYOffset + mYOffset / 2, mWidth, mYOffset
				+ mYOffset / 2, mTempPaint);
		// Generate bitmap in memory
		moveBitmap = Bitmap.createBitmap(mBitmap, 1, 0, mBitmap.getWidth() - 1,
				mBitmap.getHeight());
		// Drawing mBitmap, then its copy cropped from x = 1 at x = 0, yields the image shifted one
		// pixel left with the old rightmost column left in place.
		BuffBitmap = mergeBitmap(mBitmap, moveBitmap);

		Voice_Redrawer = true;
		super.onSizeChanged(w, h, oldw, oldh);
	}

	public void Redrawer_Meter() {
		invalidate();
	}

	private void init(Context context) {
		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setColor(Color.CYAN);
		textPaint.setTextSize(30);
		textPaint.setTextAlign(Paint.Align.CENTER);

		textPaint1 = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint1.setColor(Color.WHITE);
		textPaint1.setTextSize(20);
		textPaint1.setTextAlign(Paint.Align.LEFT);

		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setColor(Color.MAGENTA);
		mPaint.setStrokeWidth(3);

		clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		clearPaint.setColor(backcolor);
		clearPaint.setStrokeWidth(1);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		try {
			if (Voice_Redrawer) {
				Voice_Redrawer = false;
				mCanvas.drawColor(backcolor);
				mCanvas.drawLine(0, mYOffset, mWidth, mYOffset, mTempPaint);
				mCanvas.drawLine(0, mYOffset / 2, mWidth,
						mYOffset / 2, mTempPaint);
				mCanvas.drawLine(0, mYOffset + mYOffset / 2, mWidth,
						mYOffset + mYOffset / 2, mTempPaint);
				moveBitmap = Bitmap.createBitmap(mBitmap, 1, 0,
						mBitmap.getWidth() - 1, mBitmap.getHeight());
				BuffBitmap = mergeBitmap(mBitmap, moveBitmap);
			}
			if (mBitmap != null) {
				// While the timer reads 00:00:00 or 00:00:01, the chart stays still and only the
				// saved image is shown.
				if (VoiceMeter.isRecording && !VoiceMeter.time_str.equals("00:00:00")
						&& !VoiceMeter.time_str.equals("00:00:01")) {
					moveBitmap = Bitmap.createBitmap(BuffBitmap, 1, 0,
							BuffBitmap.getWidth() - 1, BuffBitmap.getHeight());
					// Blanks the rightmost column, where Draw_Wave puts the new segment, then
					// redraws the grid across it.
					mCanvas.drawRect(mBitmap.getWidth() - 1, 0,
							mBitmap.getWidth(), mBitmap.getHeight(), clearPaint);
					mCanvas.drawLine(0, mYOffset, mWidth, mYOffset, mTempPaint);
					mCanvas.drawLine(0, mYOffset / 2, mWidth,
							mYOffset / 2, mTempPaint);
					mCanvas.drawLine(0, mYOffset + mYOffset / 2, mWidth,
							mYOffset + mYOffset / 2, mTempPaint);
					Draw_Wave();
					// mBitmap supplies the new right column; moveBitmap, one pixel narrower,
					// covers the rest with the shifted history.
					canvas.drawBitmap(mBitmap, 0, 0, null); // draw
															// canvas
															// BitMap
					canvas.drawBitmap(moveBitmap, 0, 0, null);
					canvas.drawText(VoiceMeter.dB_Str, mXOffset, mYOffset
							/ 3, textPaint);
					canvas.drawText("" + t1address, 10, mYOffset
							- 5, textPaint1);
					canvas.drawText("" + t2address, 10, mYOffset
							/ 2 - 5, textPaint1);
					canvas.drawText("" + t3address, 10, mYOffset
							/ 2 + mYOffset - 5, textPaint1);
					// Stores the composed frame as history for the next scroll step.
					BuffBitmap = mergeBitmap(mBitmap, moveBitmap);
				} else {
					canvas.drawBitmap(mBitmap, 0, 0, null);
					canvas.drawBitmap(moveBitmap, 0, 0, null);
				}
			}
		} catch (Exception ignored) {
		}
		// Requesting another draw from inside onDraw keeps frames running, so the chart moves one
		// pixel per frame.
		invalidate();
	}

	private void Draw_Wave() {
		// Two samples at half-pixel steps span x = width-1 to width, filling only the blanked
		// column.
		mLastX = mWidth - 1;
		for (int k = 0; k < DBLevel.length; k++) {
			// Level 0 maps to the bottom and 96 to the top; for h = 960, level 60 gives y = 960 -
			// 600 = 360.
			float newy = mHeight - DBLevel[k] * mHeight / 96;
			mCanvas.drawLine(mLastX, mLastY, mLastX + single_time, newy, mPaint);
			mLastX += single_time;
			mLastY = newy;
		}
	}

	/**
	 * Returns a new image sized and configured like bitmap1, with bitmap2 drawn over it at the
	 * origin.
	 */
	private Bitmap mergeBitmap(Bitmap bitmap1, Bitmap bitmap2) {
		Bitmap dst = Bitmap.createBitmap(bitmap1.getWidth(),
				bitmap1.getHeight(), bitmap1.getConfig());
		Canvas canvas = new Canvas(dst);

		canvas.drawBitmap(bitmap1, 0, 0, null);
		canvas.drawBitmap(bitmap2, 0, 0, null);

		return dst;
	}

}

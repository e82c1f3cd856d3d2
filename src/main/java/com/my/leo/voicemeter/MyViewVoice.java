/*
 * Draws a scrolling waveform of voice samples with the elapsed-time text above it, scrolling one
 * pixel per frame. onSizeChanged builds the bitmaps and gridlines and sets Voice_Redrawer, and
 * onDraw clears and rebuilds the image when that flag is up. While recording, onDraw then shifts
 * the history left and draws the VoceLevel samples into the right column. Each onDraw calls
 * invalidate, so drawing repeats continuously.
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

public class MyViewVoice extends View {
	/**
	 * Previous frame's image, cropped one pixel left each frame to scroll the wave.
	 */
	static Bitmap BuffBitmap;

	private Canvas mCanvas = new Canvas();
	private Bitmap mBitmap;
	/**
	 * Copy of the history starting at x = 1, drawn at x = 0 so it appears shifted left.
	 */
	private Bitmap moveBitmap;
	static final int ARRAY_SIZE = 50;
	// horizontal step per sample
	static final float single_time = 0.02f;
	static final int overlaytime = 1;

	private int mWidth;
	private float mHeight;

	static float mXOffset;
	static float mYOffset;
	private float mMaxX;
	private float mLastX;
	/**
	 * Carried between frames so the new segment joins the previous frame's last point.
	 */
	private float mLastY;
	private Paint mPaint;
	private Paint mTempPaint;
	private Paint clearPaint;
	static Paint textPaint;
	private final String TAG = "DrawVoice";
	// Drawing Definition
	static float[] VoceLevel = new float[ARRAY_SIZE];
	/**
	 * Raised by onSizeChanged; the next onDraw clears and rebuilds the image and lowers it.
	 */
	static boolean Voice_Redrawer;

	// backgroud
	private final int backcolor = Color.BLACK;

	public MyViewVoice(Context context) {
		super(context);
		init(context);
	}

	public MyViewVoice(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (!isInEditMode()) {
			init(context);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
		BuffBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
		mCanvas.setBitmap(mBitmap);
		// Fresh zeroed array, so the wave lies on the middle line until samples are written.
		VoceLevel = new float[ARRAY_SIZE];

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

		Log.d(TAG, "TFT Width=" + w);
		Log.d(TAG, "TFT High=" + h);
		Log.d(TAG, "Offset=" + mYOffset);
		Log.d(TAG, "mWidth=" + mWidth);
		Log.d(TAG, "mHeight=" + mHeight);
		Log.d(TAG, "mMaxX=" + mMaxX);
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
		// Composing mBitmap with its crop from x = 1 gives the first history image, already
		// shifted one pixel.
		BuffBitmap = mergeBitmap(mBitmap, moveBitmap);

		Voice_Redrawer = true;
		super.onSizeChanged(w, h, oldw, oldh);
	}

	public void Redrawer_Meter() {
		invalidate();
	}

	private void init(Context context) {
		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setColor(Color.GREEN);
		textPaint.setTextSize(30);
		textPaint.setTextAlign(Paint.Align.CENTER);

		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setColor(Color.YELLOW);
		mPaint.setStrokeWidth(1);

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
				// Time text drawn here becomes part of the history image and scrolls left with it;
				// the live text is drawn on the view canvas below.
				mCanvas.drawText(VoiceMeter.time_str, mXOffset, mYOffset
						/ 3, textPaint);
				BuffBitmap = mergeBitmap(mBitmap, moveBitmap);
			}
			if (mBitmap != null) {
				// While the timer reads 00:00:00 or 00:00:01, the wave stays still.
				if (VoiceMeter.isRecording && !VoiceMeter.time_str.equals("00:00:00")
						&& !VoiceMeter.time_str.equals("00:00:01")) {
					moveBitmap = Bitmap.createBitmap(BuffBitmap, 1, 0,
							BuffBitmap.getWidth() - 1, BuffBitmap.getHeight());
					// Clears the last column for the new segment and restores the grid lines
					// crossing it.
					mCanvas.drawRect(mBitmap.getWidth() - 1, 0,
							mBitmap.getWidth(), mBitmap.getHeight(), clearPaint);
					mCanvas.drawLine(0, mYOffset, mWidth, mYOffset, mTempPaint);
					mCanvas.drawLine(0, mYOffset / 2, mWidth,
							mYOffset / 2, mTempPaint);
					mCanvas.drawLine(0, mYOffset + mYOffset / 2, mWidth,
							mYOffset + mYOffset / 2, mTempPaint);
					Draw_Wave();
					// New column from mBitmap, with the shifted history from moveBitmap on top.
					canvas.drawBitmap(mBitmap, 0, 0, null); // draw
															// canvas
															// BitMap
					canvas.drawBitmap(moveBitmap, 0, 0, null);
					canvas.drawText(VoiceMeter.time_str, mXOffset, mYOffset
							/ 3, textPaint);
					// Saved as history for the next frame's shift.
					BuffBitmap = mergeBitmap(mBitmap, moveBitmap);
				} else {
					// When not recording, shows the frozen image and keeps the time text current.
					canvas.drawBitmap(mBitmap, 0, 0, null);
					canvas.drawBitmap(moveBitmap, 0, 0, null);
					canvas.drawText(VoiceMeter.time_str, mXOffset, mYOffset
							/ 3, textPaint);
				}
			}
		} catch (Exception ignored) {
		}
		// Self-invalidation drives continuous redraws, so the wave advances one pixel per frame.
		invalidate();
	}

	private void Draw_Wave() {
		mLastX = mWidth - 1;
		// Fifty samples at 0.02 px each cover about one pixel, from x = width-1 to width.
		for (int k = 0; k < VoceLevel.length; k++) {
			// Samples are pixel offsets from the middle line, positive downward; with h = 400, a
			// level of 30 lands at y = 230.
			float newy = mYOffset + VoceLevel[k];
			mCanvas.drawLine(mLastX, mLastY, mLastX + single_time, newy, mPaint);
			mLastX += single_time;
			mLastY = newy;
		}
	}

	/**
	 * New bitmap with bitmap1's size and config, with bitmap1 painted first and bitmap2 over it at
	 * the origin.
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

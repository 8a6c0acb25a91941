/*
 * Signature pad that keeps finished strokes in an offscreen white bitmap and the stroke being
 * drawn in a path. Touch events grow the path. Lifting the finger paints the path into the bitmap
 * and resets it. onDraw shows the bitmap with the live path on top. The bitmap is created lazily
 * by canvas() or on a size change, which copies the old contents across, so Clear,
 * getBitmapByteArray and drawByteArray work even before layout. The PNG export holds only
 * completed strokes, never one still being drawn.
 */
package com.draterio.scanit.client;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.ByteArrayOutputStream;

/**
 * Signature pad: touch strokes are drawn in black on a white bitmap of the view's size.
 */
public class SignatureView extends View {

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path mPath = new Path();
	private Bitmap mBitmap;
	private Canvas mCanvas;

	public SignatureView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setColor(Color.BLACK);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(4f);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		Bitmap old = mBitmap;
		// Sizes are clamped to at least 1 because Bitmap.createBitmap rejects a zero width or
		// height, so a 0x0 layout still gets a 1x1 white bitmap.
		createBitmap(Math.max(w, 1), Math.max(h, 1));
		// The old bitmap is drawn at the origin onto the new white one, so a resize keeps what was
		// signed: shrinking crops it and growing pads it with white.
		if (old != null) {
			mCanvas.drawBitmap(old, 0, 0, null);
		}
	}

	private void createBitmap(int w, int h) {
		mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		mCanvas = new Canvas(mBitmap);
		mCanvas.drawColor(Color.WHITE);
	}

	/**
	 * Creates the bitmap from the current view size when none exists yet, so every writer can draw
	 * before onSizeChanged has run.
	 */
	private Canvas canvas() {
		if (mBitmap == null) {
			createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1));
		}
		return mCanvas;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mBitmap != null) {
			canvas.drawBitmap(mBitmap, 0, 0, null);
		}
		// The live path is drawn on top each frame because it only enters the bitmap when the
		// finger lifts.
		canvas.drawPath(mPath, mPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mPath.moveTo(x, y);
			break;
		case MotionEvent.ACTION_MOVE:
			mPath.lineTo(x, y);
			break;
		case MotionEvent.ACTION_UP:
			// On lift the last point is added, the whole stroke is painted into the bitmap and the
			// path is emptied, so the next ACTION_DOWN starts a new stroke.
			mPath.lineTo(x, y);
			canvas().drawPath(mPath, mPaint);
			mPath.reset();
			break;
		default:
			// Other actions are not consumed; returning false skips the redraw and leaves any path
			// in progress as it is.
			return false;
		}
		invalidate();
		return true;
	}

	/**
	 * Wipes the signature.
	 */
	public void Clear() {
		mPath.reset();
		// Painting white over the bitmap wipes the committed strokes; resetting the path drops one
		// in progress.
		canvas().drawColor(Color.WHITE);
		invalidate();
	}

	/**
	 * The signature as PNG bytes.
	 */
	public byte[] getBitmapByteArray() {
		canvas();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		mBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/**
	 * Shows a stored signature, given as image bytes.
	 */
	public void drawByteArray(byte[] data) {
		// decodeByteArray gives null for bytes it cannot decode, and then the pad is left
		// unchanged; a decoded image is drawn at the origin over what is already there, without
		// wiping first.
		Bitmap stored = BitmapFactory.decodeByteArray(data, 0, data.length);
		if (stored != null) {
			canvas().drawBitmap(stored, 0, 0, null);
			invalidate();
		}
	}
}

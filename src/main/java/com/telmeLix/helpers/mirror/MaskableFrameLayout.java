package com.telmeLix.helpers.mirror;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.telmeLix.R;

/**
 * FrameLayout that shows its children only through a mask. The children are drawn into an
 * offscreen layer, then the mask drawable, stretched to the view's bounds, is drawn over them with
 * the PorterDuff mode (DST_IN unless the layout says otherwise), so with DST_IN only the mask's
 * opaque area stays visible.
 *
 * In the mirror editor each pane is one of these, holding a single ImageView child: drawSomething
 * shows bitmap in it, scaled to cover the pane, flipped by mode and moved by the pan.
 */
public class MaskableFrameLayout extends FrameLayout {

	/**
	 * Flip of the pane, one of MirrorsController.NO_FLIP, FLIP_X (upside down), FLIP_Y (left-right)
	 * or FLIP_X_Y.
	 */
	public int mode = MirrorsController.NO_FLIP;
	/**
	 * The pane's own copy of the picture. clearLayout recycles it.
	 */
	public Bitmap bitmap;
	/**
	 * Pan kept from the finished drags, in the parent's (unflipped) direction, so every pane of a
	 * mirror type holds the same value and MirrorsController can save it from any one of them.
	 */
	public float currentPositionX, currentPositionY;
	/**
	 * Where the running drag started and where it is now, in the parent's coordinates.
	 */
	public float firstTouchX, firstTouchY;
	/**
	 * Set equal to firstTouchX/Y when a drag ends, so between drags the running travel is zero and
	 * only the kept pan applies.
	 */
	public float x, y;

	/**
	 * Null means no masking at all: dispatchDraw then draws the children plainly.
	 */
	Drawable maskDrawable;
	/**
	 * Mask drawable rendered at the view's size, used only when it is not a BitmapDrawable. Built
	 * lazily and dropped when the size or the mask changes.
	 */
	Bitmap renderedMask;
	/**
	 * FILTER_BITMAP_FLAG smooths the mask bitmap when it is stretched to a size other than its
	 * own.
	 */
	Paint maskPaint;
	Rect maskRect = new Rect();
	Matrix imageMatrix = new Matrix();

	public MaskableFrameLayout(Context context) {
		super(context);
		init(PorterDuff.Mode.DST_IN);
	}

	public MaskableFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		PorterDuff.Mode porterDuffMode = PorterDuff.Mode.DST_IN;
		Drawable mask = null;
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MaskableLayout);
		try {
			mask = a.getDrawable(R.styleable.MaskableLayout_mask);
			// The enum values are the ordinals of PorterDuff.Mode; anything else keeps DST_IN.
			int ordinal = a.getInt(R.styleable.MaskableLayout_porterduffxfermode, -1);
			if (ordinal >= 0 && ordinal < PorterDuff.Mode.values().length)
				porterDuffMode = PorterDuff.Mode.values()[ordinal];
		} finally {
			// In finally so the TypedArray is returned even when reading the mask throws.
			a.recycle();
		}
		// init runs before setMask so maskPaint exists before the invalidate that setMask
		// triggers.
		init(porterDuffMode);
		setMask(mask);
	}

	private void init(PorterDuff.Mode porterDuffMode) {
		maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		maskPaint.setXfermode(new PorterDuffXfermode(porterDuffMode));
		// Without a background a FrameLayout skips draw(); this keeps every drawing pass going
		// through draw() and dispatchDraw, on hardware and software canvases alike.
		setWillNotDraw(false);
	}

	/**
	 * Loads the mask from a drawable resource; 0 removes the mask.
	 */
	@SuppressWarnings("deprecation")
	public void setMask(int resId) {
		setMask(resId == 0 ? null : getResources().getDrawable(resId));
	}

	/**
	 * Sets the mask, or removes it with null so the children show unmasked.
	 */
	public void setMask(Drawable drawable) {
		maskDrawable = drawable;
		// A bitmap rendered from the previous drawable must not be drawn for the new one.
		releaseRenderedMask();
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();
		// With no size there is nothing to mask, and createBitmap for the rendered mask would
		// throw on a zero width or height.
		if (maskDrawable == null || width <= 0 || height <= 0) {
			super.dispatchDraw(canvas);
			return;
		}

		// Children go into their own layer so the mask only cuts them, not what is already on the
		// canvas underneath.
		int saveCount = canvas.saveLayer(0, 0, width, height, null);
		super.dispatchDraw(canvas);

		maskRect.set(0, 0, width, height);
		Bitmap maskBitmap = getMaskBitmap(width, height);
		// Without a usable mask bitmap the layer is restored uncut, so the children show unmasked.
		if (maskBitmap != null)
			canvas.drawBitmap(maskBitmap, null, maskRect, maskPaint);

		// Restoring the layer composites the masked children onto the canvas underneath.
		canvas.restoreToCount(saveCount);
	}

	/**
	 * Returns a bitmap of the mask to stretch over the view: a BitmapDrawable's own bitmap, or any
	 * other drawable rendered once at the view's size.
	 */
	private Bitmap getMaskBitmap(int width, int height) {
		if (maskDrawable instanceof BitmapDrawable) {
			Bitmap maskBitmap = ((BitmapDrawable) maskDrawable).getBitmap();
			// A recycled bitmap cannot be drawn, so it counts as no mask.
			return maskBitmap == null || maskBitmap.isRecycled() ? null : maskBitmap;
		}
		// Rendered once per size: a 720x360 pane reuses the same bitmap on every frame until it is
		// resized.
		if (renderedMask == null || renderedMask.getWidth() != width || renderedMask.getHeight() != height) {
			releaseRenderedMask();
			renderedMask = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas maskCanvas = new Canvas(renderedMask);
			maskDrawable.setBounds(0, 0, width, height);
			maskDrawable.draw(maskCanvas);
		}
		return renderedMask;
	}

	private void releaseRenderedMask() {
		if (renderedMask != null) {
			renderedMask.recycle();
			renderedMask = null;
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The rendered mask was built at the old size.
		releaseRenderedMask();
		// drawSomething may have run before layout, on the size from the layout params; redo it
		// with the real size.
		if (bitmap != null)
			drawSomething();
	}

	/**
	 * Shows bitmap in the child ImageView: scaled to cover the pane, centred, moved by the pan
	 * (currentPositionX/Y plus the running drag from firstTouchX/Y to x/y) and then flipped about
	 * the pane's centre by mode. The flip also turns the pan, so a pane flipped left-right moves
	 * opposite in x and neighbouring panes stay mirror images of each other at their shared edge.
	 */
	public void drawSomething() {
		ImageView imageView = getImageView();
		if (imageView == null || bitmap == null || bitmap.isRecycled())
			return;

		// Before layout the size is only known from the layout params MirrorsController sets.
		float paneWidth = getWidth() > 0 ? getWidth() : getLayoutParams() != null ? getLayoutParams().width : 0;
		float paneHeight = getHeight() > 0 ? getHeight() : getLayoutParams() != null ? getLayoutParams().height : 0;
		if (paneWidth <= 0 || paneHeight <= 0 || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0)
			return;

		// Cover: the larger of the two ratios, so the picture fills the pane in both directions.
		float scale = Math.max(paneWidth / bitmap.getWidth(), paneHeight / bitmap.getHeight());
		float scaledWidth = bitmap.getWidth() * scale;
		float scaledHeight = bitmap.getHeight() * scale;

		// The running drag is shown but not stored; only onTouchUp keeps it.
		float panX = clampPan(currentPositionX + (x - firstTouchX), scaledWidth, paneWidth);
		float panY = clampPan(currentPositionY + (y - firstTouchY), scaledHeight, paneHeight);

		imageMatrix.reset();
		// Scale, then centre and pan, then flip about the pane centre: flipping last also mirrors
		// the pan, as the method comment requires.
		imageMatrix.postScale(scale, scale);
		imageMatrix.postTranslate((paneWidth - scaledWidth) / 2 + panX, (paneHeight - scaledHeight) / 2 + panY);
		switch (mode) {
		case MirrorsController.FLIP_X:
			imageMatrix.postScale(1, -1, paneWidth / 2, paneHeight / 2);
			break;
		case MirrorsController.FLIP_Y:
			imageMatrix.postScale(-1, 1, paneWidth / 2, paneHeight / 2);
			break;
		case MirrorsController.FLIP_X_Y:
			imageMatrix.postScale(-1, -1, paneWidth / 2, paneHeight / 2);
			break;
		default:
			break;
		}

		// setImageMatrix only takes effect with the MATRIX scale type.
		imageView.setScaleType(ImageView.ScaleType.MATRIX);
		Drawable current = imageView.getDrawable();
		// The bitmap is set only when it changed, so moves during a drag just swap the matrix.
		if (!(current instanceof BitmapDrawable) || ((BitmapDrawable) current).getBitmap() != bitmap)
			imageView.setImageBitmap(bitmap);
		imageView.setImageMatrix(imageMatrix);
		imageView.invalidate();
		// The pane itself is redrawn too, because the mask is applied in its own dispatchDraw.
		invalidate();
	}

	/**
	 * Keeps the drag's travel in currentPositionX/Y once the finger lifts, limited so the picture
	 * still covers the pane, and ends the drag.
	 */
	public void onTouchUp(float x, float y) {
		this.x = x;
		this.y = y;
		// This drag's travel is added to what the earlier drags kept.
		float newPositionX = currentPositionX + (x - firstTouchX);
		float newPositionY = currentPositionY + (y - firstTouchY);

		float paneWidth = getWidth() > 0 ? getWidth() : getLayoutParams() != null ? getLayoutParams().width : 0;
		float paneHeight = getHeight() > 0 ? getHeight() : getLayoutParams() != null ? getLayoutParams().height : 0;
		// Without a drawable bitmap or a known size, the pan is kept unclamped.
		if (bitmap != null && !bitmap.isRecycled() && paneWidth > 0 && paneHeight > 0
				&& bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
			float scale = Math.max(paneWidth / bitmap.getWidth(), paneHeight / bitmap.getHeight());
			newPositionX = clampPan(newPositionX, bitmap.getWidth() * scale, paneWidth);
			newPositionY = clampPan(newPositionY, bitmap.getHeight() * scale, paneHeight);
		}
		currentPositionX = newPositionX;
		currentPositionY = newPositionY;

		// No travel until the next drag sets a new start point.
		firstTouchX = x;
		firstTouchY = y;
		drawSomething();
	}

	/**
	 * The centred picture may move at most half its overflow either way before a gap opens.
	 */
	private static float clampPan(float pan, float scaledSize, float paneSize) {
		// Example: 960 px of picture in a 360 px pane overflows by 600, so the pan is limited to
		// -300..300; with no overflow the limit is 0 and the pan is forced to 0.
		float limit = Math.max(0, (scaledSize - paneSize) / 2);
		return pan < -limit ? -limit : pan > limit ? limit : pan;
	}

	/**
	 * Lets go of the pane's picture: empties the child ImageView and recycles bitmap. The mask is
	 * shared with the other panes of the same layout, so it is only dropped, never recycled.
	 */
	public void clearLayout() {
		ImageView imageView = getImageView();
		if (imageView != null)
			imageView.setImageDrawable(null);
		if (bitmap != null && !bitmap.isRecycled())
			bitmap.recycle();
		// Cleared even when already recycled, so drawSomething and onSizeChanged skip this pane
		// from now on.
		bitmap = null;
		// With the mask gone, dispatchDraw draws the children unmasked.
		maskDrawable = null;
		releaseRenderedMask();
	}

	private ImageView getImageView() {
		// The first ImageView child is used; with none, drawSomething and clearLayout leave the
		// child untouched.
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child instanceof ImageView)
				return (ImageView) child;
		}
		return null;
	}
}

/*
 * Draws mask bitmaps in twenty pattern types, numbered 0 to 19, and positions them through a
 * caller-supplied Matrix. changeMask sets blenderType and draws the chosen pattern into a new
 * ARGB_4444 bitmap held in mask, using one setMask* method. It then stores that type's translation
 * limits (minX, maxX, minY, maxY) and scale limits (minScale, maxScale). setMatrixTranslation
 * reads blenderType and those limits, clamps a requested offset, and subtracts the offset each
 * oversized bitmap needs. It also sets isOverscrole when the offset reaches a limit. Every pattern
 * is painted in CURRENT_BACKGROUND, and gradients run from that colour with alpha zero to the same
 * colour fully opaque.
 */
package com.telmeLix.helpers.blender;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;

import static com.telmeLix.helpers.appHelpers.TelmeLix.CURRENT_BACKGROUND;

public class BlenderMasks {
	/**
	 * Drawing target for the current mask, rebuilt over a new bitmap on each redraw.
	 */
	Canvas canvas;
	Context mContext;
	/**
	 * Per-type limits set by changeMask; setMatrixTranslation clamps offsets to the X/Y ones, and
	 * the setMask* methods compare the raw scale against minScale/maxScale.
	 */
	public float minX, minY, minScale, maxX, maxY, maxScale, lastScale;
	float lastX;
	Path path;
	/**
	 * width/height size every bitmap, while widthForStep/heightForStep size the pattern cells; the
	 * constructor sets each pair to the same values.
	 */
	public int widthForStep, heightForStep, width, height;
	/**
	 * Cell size in pixels for the tiled patterns, recomputed from the scale on each draw.
	 */
	int step, lastStep;
	/**
	 * Column and row counts of the tiled patterns, computed by int division but held as floats.
	 */
	float borderI, borderJ;
	Paint maskPaint;
	Paint paint;
	LinearGradient shader;
	/**
	 * Set by setMatrixTranslation when a requested offset reaches or passes a limit, and cleared
	 * by changeMask when a new type is chosen.
	 */
	public boolean isOverscrole = false;
	RadialGradient radialGradient;
	/**
	 * Only ever set to true in this class; no code here resets it.
	 */
	public boolean isOverscale = false;
	/**
	 * Selects the pattern drawn by changeMask and the translation rule used by
	 * setMatrixTranslation.
	 */
	public int blenderType = 0;

	/**
	 * Replaced with a new Bitmap on every redraw, so a reference taken before changeMask keeps
	 * showing the old mask.
	 */
	public Bitmap mask;
	/**
	 * Gradient length in pixels for types 0 to 3, from setPomeraj; 0 means a solid fill.
	 */
	public float pomeraj = 0;
	/**
	 * Scale last passed to setMaskHorVer, setMaskDiagonal or setMaskAntiDiagonal.
	 */
	public float previousScale = 1;

	/**
	 * Stores the size and draws the initial type-0 mask at scale 1. The paint field must exist
	 * before setMaskHorVer runs, because that method configures and then replaces it.
	 */
	public BlenderMasks(int widthI, int heightI, Context context) {
		widthForStep = widthI;
		width = widthForStep;
		heightForStep = heightI;
		height = heightForStep;
		mContext = context;
		paint = new Paint();
		paint.setColor(CURRENT_BACKGROUND);
		paint.setAlpha(255);
		lastX = width;
		// With -1, setPomeraj clamps the scale to 1 and returns 0, so this first pass fills the
		// bitmap with solid colour and no gradient.
		setMaskHorVer(-1);
		lastScale = 1;
		// Redraws as type 0 through the normal path, so the limits and reset state are set as
		// well.
		changeMask(0, 1);
	}

	/**
	 * Picks the type, draws its mask, then stores the limits. The draw happens before minScale and
	 * maxScale are reassigned, so the overscale test inside the draw compares against the limits
	 * left by the previous type. A type outside 0 to 19 draws nothing, sets no limits and keeps
	 * the old mask, yet still records lastScale.
	 */
	public void changeMask(int i, float scaleFactor) {
		// -1 redraws the current mask type with the new scale
		int type = i != -1 ? blenderType = i : blenderType;
		// Only a change of type resets the scroll and scale state; a -1 redraw keeps it.
		if (i != -1) {
			previousScale = 1;
			pomeraj = 0;
			lastScale = 1;
			isOverscrole = false;
		}

		// Types 0 and 1 limit one axis to the bitmap's own span. The oversized masks allow ±width
		// and ±height, or -half to three halves of the size, and setMatrixTranslation takes that
		// size back off.
		switch (type) {
			case 0:
				setMaskHorVer(scaleFactor);
				minX = 0;
				maxX = this.width;
				minScale = 1;
				maxScale = 2;
				break;
			case 1:
				setMaskHorVer(scaleFactor);
				minY = 0;
				maxY = this.height;
				minScale = 1;
				maxScale = 2;
				break;
			case 2:
				setMaskDiagonal(scaleFactor);
				// Integer division: with width 1000 this gives minX -500 and maxX 1500.
				minX = -this.width / 2;
				maxX = this.width * 3 / 2;
				minScale = 1;
				maxScale = 2;
				break;
			case 3:
				setMaskAntiDiagonal(scaleFactor);
				minX = -this.width / 2;
				maxX = this.width * 3 / 2;
				minScale = 1;
				maxScale = 2;
				break;
			case 4:
				setMaskRomboids(scaleFactor);
				minX = -this.width;
				maxX = this.width;
				minY = -this.height;
				maxY = this.height;
				// Tiled patterns accept scales from 0.4 to 2, matching the clamp inside their draw
				// methods.
				minScale = 0.4f;
				maxScale = 2;
				break;
			case 5:
				setMaskChessTable(scaleFactor);
				minX = -this.width;
				maxX = this.width;
				minY = -this.height;
				maxY = this.height;
				minScale = 0.4f;
				maxScale = 2;
				break;
			case 6:
				setMaskTriangles(scaleFactor);
				minX = -this.width;
				maxX = this.width;
				minY = -this.height;
				maxY = this.height;
				minScale = 0.4f;
				maxScale = 2;
				break;
			case 7:
				setMaskCircles(scaleFactor);
				minX = 0;
				maxX = this.width;
				minY = 0;
				maxY = this.height;
				minScale = 0.4f;
				// Circles use 1.8 as the upper limit, the same cap setMaskCircles applies to its
				// step.
				maxScale = 1.8f;
				break;
			case 8:
				setMaskZebraDiagonal(scaleFactor);
				minX = -this.width;
				maxX = this.width;
				minY = -this.height;
				maxY = this.height;
				minScale = 0.4f;
				maxScale = 2;
				break;
			case 9:
				setMaskZebraAntiDiagonal(scaleFactor);
				minX = -this.width;
				maxX = this.width;
				minY = -this.height;
				maxY = this.height;
				minScale = 0.4f;
				maxScale = 2;
				break;
			case 10:
				setMaskLinesHor(scaleFactor);
				minX = -this.width;
				maxX = this.width;
				minY = -this.height;
				maxY = this.height;
				minScale = 0.4f;
				maxScale = 2;
				break;
			case 11:
				setMaskLinesVer(scaleFactor);
				minX = -this.width;
				maxX = this.width;
				minY = -this.height;
				maxY = this.height;
				minScale = 0.4f;
				maxScale = 2;
				break;
			case 12:
				setMaskRectVert(scaleFactor);
				minX = -this.width;
				maxX = this.width;
				minY = 0;
				maxY = this.height;
				minScale = 0.4f;
				maxScale = 2;
				break;
			case 13:
				setMaskRectHor(scaleFactor);
				minX = 0;
				maxX = this.width;
				// The Y range starts at half the height, unlike the other tiled types.
				minY = this.height / 2;
				maxY = this.height;
				minScale = 0.4f;
				maxScale = 2;
				break;
			case 14:
				setMaskLineVert(scaleFactor);
				minX = -this.width / 2;
				maxX = this.width * 3 / 2;
				minScale = 0.4f;
				maxScale = 2;
				break;
			case 15:
				setMaskLineHor(scaleFactor);
				minY = -this.height / 2;
				maxY = this.height * 3 / 2;
				minScale = 0.4f;
				maxScale = 2;
				break;
			case 16:
				setMaskRomb(scaleFactor);
				minX = -this.width / 2;
				maxX = this.width * 3 / 2;
				minY = -this.height / 2;
				maxY = this.height * 3 / 2;
				minScale = 0.4f;
				maxScale = 2;
				break;
			case 17:
				setMaskCircle(scaleFactor);
				minX = -this.width / 2;
				maxX = this.width * 3 / 2;
				minY = -this.height / 2;
				maxY = this.height * 3 / 2;
				minScale = 0.4f;
				maxScale = 2;
				break;
			case 18:
				setMaskSqare(scaleFactor);
				minX = -this.width / 2;
				maxX = this.width * 3 / 2;
				minY = -this.height / 2;
				maxY = this.height * 3 / 2;
				minScale = 0.4f;
				maxScale = 2;
				break;
			case 19:
				setMaskOpacity(scaleFactor);
				minX = -this.width / 2;
				maxX = this.width * 3 / 2;
				minY = -this.height / 2;
				maxY = this.height * 3 / 2;
				minScale = 0.5f;
				// Opacity maps scales 0.5 to 1.5 onto alpha 0 to 255 in setMaskOpacity.
				maxScale = 1.5f;
				break;
		}
		// Recorded after every call, including an unknown type that drew nothing.
		lastScale = scaleFactor;
	}

	/**
	 * Clamps each axis the type uses to [min, max] and subtracts the offset that aligns that
	 * type's oversized bitmap. It then calls setTranslate on the given matrix, which replaces any
	 * previous transform, and returns the same object. An axis the type does not use stays 0.
	 */
	public Matrix setMatrixTranslation(float translateX, float translateY, Matrix matrix) {
		float x = 0;
		float y = 0;
		switch (blenderType) {
			case 0:
				// Types 0 and 1 apply the clamped value directly because their mask is exactly
				// width by height.
				x = translateX < minX ? minX : translateX > maxX ? maxX : translateX;
				matrix.setTranslate(x, y);
				// The test uses <= and >=, so an offset exactly on a limit also counts as
				// overscroll.
				if (translateX <= minX || translateX >= maxX) {
					isOverscrole = true;
				} else {
					isOverscrole = false;
				}
				break;
			case 1:
				y = translateY < minY ? minY : translateY > maxY ? maxY : translateY;
				matrix.setTranslate(x, y);
				if (translateY <= minY || translateY >= maxY) {
					isOverscrole = true;
				} else {
					isOverscrole = false;
				}
				break;
			case 2:
				// The 2w-wide diagonal mask is shifted left by half a width. With width 1000,
				// translateX 2000 clamps to 1500 and gives x = 1000, with isOverscrole true.
				x = (translateX < minX ? minX : translateX > maxX ? maxX : translateX) - width / 2;
				matrix.setTranslate(x, y);
				if (translateX <= minX || translateX >= maxX) {
					isOverscrole = true;
				} else {
					isOverscrole = false;
				}
				break;
			case 3:
				x = (translateX < minX ? minX : translateX > maxX ? maxX : translateX) - width / 2;
				matrix.setTranslate(x, y);
				if (translateX <= minX || translateX >= maxX) {
					isOverscrole = true;
				} else {
					isOverscrole = false;
				}
				break;
			case 4:
				// The 3w by 3h tile sheets are shifted back by a full width and height, so a
				// clamped offset of 0 places the sheet's middle third over the view.
				x = (translateX < minX ? minX : translateX > maxX ? maxX : translateX) - width;
				y = (translateY < minY ? minY : translateY > maxY ? maxY : translateY) - height;
				matrix.setTranslate(x, y);
				if (translateX <= minX || translateX >= maxX || translateY <= minY || translateY >= maxY) {
					isOverscrole = true;
				} else {
					isOverscrole = false;
				}
				break;
			case 5:
				x = (translateX < minX ? minX : translateX > maxX ? maxX : translateX) - width;
				y = (translateY < minY ? minY : translateY > maxY ? maxY : translateY) - height;
				matrix.setTranslate(x, y);
				if (translateX <= minX || translateX >= maxX || translateY <= minY || translateY >= maxY) {
					isOverscrole = true;
				} else {
					isOverscrole = false;
				}
				break;
			case 6:
				x = (translateX < minX ? minX : translateX > maxX ? maxX : translateX) - width;
				y = (translateY < minY ? minY : translateY > maxY ? maxY : translateY) - height;
				matrix.setTranslate(x, y);
				if (translateX <= minX || translateX >= maxX || translateY <= minY || translateY >= maxY) {
					isOverscrole = true;
				} else {
					isOverscrole = false;
				}
				break;
			case 7:
				x = (translateX < minX ? minX : translateX > maxX ? maxX : translateX) - width;
				y = (translateY < minY ? minY : translateY > maxY ? maxY : translateY) - height;
				matrix.setTranslate(x, y);
				if (translateX <= minX || translateX >= maxX || translateY <= minY || translateY >= maxY) {
					isOverscrole = true;
				} else {
					isOverscrole = false;
				}
				break;
			case 8:
				x = (translateX < minX ? minX : translateX > maxX ? maxX : translateX) - width;
				// Zebra and vertical-line stripes move only horizontally; any Y request is
				// ignored.
				y = 0;
				matrix.setTranslate(x, y);
				if (translateX <= minX || translateX >= maxX) {
					isOverscrole = true;
				} else {
					isOverscrole = false;
				}
				break;
			case 9:
				x = (translateX < minX ? minX : translateX > maxX ? maxX : translateX) - width;
				y = 0;
				matrix.setTranslate(x, y);
				if (translateX <= minX || translateX >= maxX) {
					isOverscrole = true;
				} else {
					isOverscrole = false;
				}
				break;
			case 10:
				// Horizontal lines move only vertically; X stays 0 whatever is requested.
				x = 0;
				y = (translateY < minY ? minY : translateY > maxY ? maxY : translateY) - height;
				matrix.setTranslate(x, y);
				if (translateY <= minY || translateY >= maxY) {
					isOverscrole = true;
				} else {
					isOverscrole = false;
				}
				break;
			case 11:
				x = (translateX < minX ? minX : translateX > maxX ? maxX : translateX) - width;
				y = 0;
				matrix.setTranslate(x, y);
				if (translateX <= minX || translateX >= maxX) {
					isOverscrole = true;
				} else {
					isOverscrole = false;
				}
				break;
			case 12:
				x = (translateX < minX ? minX : translateX > maxX ? maxX : translateX) - width;
				y = (translateY < minY ? minY : translateY > maxY ? maxY : translateY) - height;
				matrix.setTranslate(x, y);
				if (translateX <= minX || translateX >= maxX || translateY <= minY || translateY >= maxY) {
					isOverscrole = true;
				} else {
					isOverscrole = false;
				}
				break;
			case 13:
				x = (translateX < minX ? minX : translateX > maxX ? maxX : translateX) - width;
				y = (translateY < minY ? minY : translateY > maxY ? maxY : translateY) - height;
				matrix.setTranslate(x, y);
				if (translateX <= minX || translateX >= maxX || translateY <= minY || translateY >= maxY) {
					isOverscrole = true;
				} else {
					isOverscrole = false;
				}
				break;
			case 14:
				x = (translateX < minX ? minX : translateX > maxX ? maxX : translateX) - width / 2;
				matrix.setTranslate(x, y);
				if (translateX <= minX || translateX >= maxX) {
					isOverscrole = true;
				} else {
					isOverscrole = false;
				}
				break;
			case 15:
				y = (translateY < minY ? minY : translateY > maxY ? maxY : translateY) - height / 2;
				matrix.setTranslate(x, y);
				if (translateY <= minY || translateY >= maxY) {
					isOverscrole = true;
				} else {
					isOverscrole = false;
				}
				break;
			case 16:
				x = (translateX < minX ? minX : translateX > maxX ? maxX : translateX) - width / 2;
				y = (translateY < minY ? minY : translateY > maxY ? maxY : translateY) - height / 2;
				matrix.setTranslate(x, y);
				if (translateX <= minX || translateX >= maxX || translateY <= minY || translateY >= maxY) {
					isOverscrole = true;
				} else {
					isOverscrole = false;
				}
				break;
			case 17:
				x = (translateX < minX ? minX : translateX > maxX ? maxX : translateX) - width / 2;
				y = (translateY < minY ? minY : translateY > maxY ? maxY : translateY) - height / 2;
				matrix.setTranslate(x, y);
				if (translateX <= minX || translateX >= maxX || translateY <= minY || translateY >= maxY) {
					isOverscrole = true;
				} else {
					isOverscrole = false;
				}
				break;
			case 18:
				x = (translateX < minX ? minX : translateX > maxX ? maxX : translateX) - width / 2;
				y = (translateY < minY ? minY : translateY > maxY ? maxY : translateY) - height / 2;
				matrix.setTranslate(x, y);
				if (translateX <= minX || translateX >= maxX || translateY <= minY || translateY >= maxY) {
					isOverscrole = true;
				} else {
					isOverscrole = false;
				}
				break;
			case 19:
				// Opacity never moves and leaves isOverscrole unchanged.
				matrix.setTranslate(0, 0);
				break;
		}
		return matrix;
	}

	/**
	 * Clamps the scale to [1, 2] and turns it into a length of 0 to half the width. With width
	 * 1080, a scale of 1.5 gives 0.5 × 540 = 270 and a scale of 2 gives 540. width / 2 is integer
	 * division, so an odd width loses half a pixel.
	 */
	public float setPomeraj(float scale) {
		if (scale <= 1)
			scale = 1;
		else if (scale >= 2)
			scale = 2;

		// The test uses the clamped value, so for types 0 to 3 (minScale 1) any scale of 1 or less
		// raises isOverscale.
		if (scale <= minScale || scale >= maxScale) {
			isOverscale = true;
		}

		return (scale - 1) * (width / 2);
	}

	/**
	 * Fills a width-by-height bitmap. For types 0 and 1, with a scale other than 1 and a nonzero
	 * length, the fill fades in over pomeraj pixels along X for type 0 or along Y for type 1.
	 * Otherwise the fill is solid.
	 */
	public void setMaskHorVer(float pomerajI) {
		mask = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
		canvas = new Canvas(mask);
		pomeraj = setPomeraj(pomerajI);
		paint.setColor(CURRENT_BACKGROUND);
		paint.setAlpha(255);

		// The type check uses blenderType, which changeMask has already set, so the gradient
		// follows the type that is being drawn.
		if (blenderType == 0 && pomerajI != 1 && pomeraj != 0) {
			// Masking with 0x00ffffff clears the alpha byte, and adding 0xff << 24 sets it to
			// full. CLAMP keeps everything past pomeraj opaque, so at a length of 270 the fade
			// spans x 0 to 270.
			shader = new LinearGradient(
					0, height / 2,
					pomeraj, height / 2,
					CURRENT_BACKGROUND & 0x00ffffff,
					(CURRENT_BACKGROUND & 0x00ffffff) + (0x00000ff << 24),
					Shader.TileMode.CLAMP
			);
			paint.setShader(shader);
		} else if (blenderType == 1 && pomerajI != 1 && pomeraj != 0) {
			shader = new LinearGradient(
					width / 2, 0,
					width / 2, pomeraj,
					CURRENT_BACKGROUND & 0x00ffffff,
					(CURRENT_BACKGROUND & 0x00ffffff) + (0x00000ff << 24),
					Shader.TileMode.CLAMP
			);
			paint.setShader(shader);
		}
		// Covers the whole bitmap; only the shader, if one is set, varies the alpha.
		canvas.drawRect(0, 0, width, height, paint);
		// A fresh Paint drops the shader, so the next solid fill does not inherit the old
		// gradient.
		paint = new Paint();
		paint.setColor(CURRENT_BACKGROUND);
		paint.setAlpha(255);
		previousScale = pomerajI;
	}

	/**
	 * Fills the part of a 2w-by-h bitmap that lies right of the line from (0,0) to (w,h). When the
	 * length is nonzero, a gradient fades the fill in across that line.
	 */
	public void setMaskDiagonal(float pomerajI) {
		mask = Bitmap.createBitmap(width * 2, height, Bitmap.Config.ARGB_4444);
		canvas = new Canvas(mask);
		maskPaint = new Paint();
		maskPaint.setColor(CURRENT_BACKGROUND);
		maskPaint.setAlpha(255);
		maskPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		maskPaint.setStyle(Paint.Style.FILL_AND_STROKE);

		pomeraj = setPomeraj(pomerajI);
		if (pomeraj != 0) {
			// The gradient vector (p, -p·w/h) is perpendicular to the diagonal's direction (w, h),
			// because w·p - h·p·w/h = 0. The fade therefore runs straight across the edge from its
			// midpoint.
			shader = new LinearGradient(
					width / 2, height / 2,
					width / 2 + pomeraj, height / 2 - pomeraj * width / height,
					CURRENT_BACKGROUND & 0x00ffffff,
					(CURRENT_BACKGROUND & 0x00ffffff) + (0x00000ff << 24),
					Shader.TileMode.CLAMP
			);
			maskPaint.setShader(shader);
		}

		// The quadrilateral has corners (0,0), (w,h), (2w,h) and (2w,0). setMatrixTranslation's
		// -width/2 shift lines the diagonal up with the view.
		path = new Path();
		path.moveTo(0, 0);
		path.lineTo(width, height);
		path.lineTo(width * 2, height);
		path.lineTo(width * 2, 0);
		path.lineTo(0, 0);
		canvas.drawPath(path, maskPaint);
		previousScale = pomerajI;
	}

	/**
	 * Mirror of setMaskDiagonal: fills the part right of the line from (0,h) to (w,0).
	 */
	public void setMaskAntiDiagonal(float pomerajI) {
		mask = Bitmap.createBitmap(width * 2, height, Bitmap.Config.ARGB_4444);
		canvas = new Canvas(mask);
		maskPaint = new Paint();
		maskPaint.setColor(CURRENT_BACKGROUND);
		maskPaint.setAlpha(255);
		maskPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		maskPaint.setStyle(Paint.Style.FILL_AND_STROKE);

		pomeraj = setPomeraj(pomerajI);
		if (pomeraj != 0) {
			// The vector (p, p·w/h) is perpendicular to the edge direction (w, -h), so the fade
			// again crosses the edge at right angles.
			shader = new LinearGradient(
					width / 2, height / 2,
					width / 2 + pomeraj, height / 2 + pomeraj * width / height,
					CURRENT_BACKGROUND & 0x00ffffff,
					(CURRENT_BACKGROUND & 0x00ffffff) + (0x00000ff << 24),
					Shader.TileMode.CLAMP
			);
			maskPaint.setShader(shader);
		}

		// The corners run from the bottom-left through (w,0) to the right edge, so the filled side
		// is right of the rising line.
		path = new Path();
		path.moveTo(0, height);
		path.lineTo(width, 0);
		path.lineTo(width * 2, 0);
		path.lineTo(width * 2, height);
		path.lineTo(0, height);
		canvas.drawPath(path, maskPaint);
		previousScale = pomerajI;
	}

	/**
	 * Tiles a 3w-by-3h sheet with a grid of diamonds, one per step-sized cell. Each diamond's
	 * corners are the midpoints of the cell's four edges.
	 */
	public void setMaskRomboids(float pomerajI) {
		mask = Bitmap.createBitmap(width * 3, height * 3, Bitmap.Config.ARGB_4444);
		canvas = new Canvas(mask);
		maskPaint = new Paint();
		maskPaint.setColor(CURRENT_BACKGROUND);
		maskPaint.setAlpha(255);
		maskPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		maskPaint.setStyle(Paint.Style.FILL_AND_STROKE);

		// The scale is clamped to [0.4, 2] in double arithmetic and truncated. With widthForStep
		// 900 and scale 1, step is 300; at 0.4 it is 120. A width below 8 makes step 0, and the
		// int divisions below then throw.
		step = (int) ((widthForStep * (pomerajI > 2 ? 2 : pomerajI < 0.4 ? 0.4 : pomerajI)) / 3);

		// Tests the unclamped scale against the current type's limits.
		if (pomerajI <= minScale || pomerajI >= maxScale) {
			isOverscale = true;
		}

		path = new Path();
		// With width 900, height 1600 and step 300, this gives 9 columns and 16 rows.
		borderI = width * 3 / step;
		borderJ = height * 3 / step;
		for (int i = 0; i < borderI; i++) {
			for (int j = 0; j < borderJ; j++) {
				// The diamond path goes top-mid, left-mid, bottom-mid, right-mid and back, and is
				// reset after each draw so the cells stay separate.
				path.moveTo(step * i + step / 2, step * j);
				path.lineTo(step * i, step * j + step / 2);
				path.lineTo(step * i + step / 2, step * j + step);
				path.lineTo(step * i + step, step * j + step / 2);
				path.lineTo(step * i + step / 2, step * j);
				canvas.drawPath(path, maskPaint);
				path.reset();
			}
		}
		lastStep = step;
	}

	/**
	 * Paints every other step-sized square on a 3w-by-3h sheet to make a checkerboard.
	 */
	public void setMaskChessTable(float pomerajI) {
		mask = Bitmap.createBitmap(width * 3, height * 3, Bitmap.Config.ARGB_4444);
		canvas = new Canvas(mask);
		maskPaint = new Paint();
		maskPaint.setColor(CURRENT_BACKGROUND);
		maskPaint.setAlpha(255);
		maskPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		maskPaint.setStyle(Paint.Style.FILL_AND_STROKE);

		step = (int) ((widthForStep * (pomerajI > 2 ? 2 : pomerajI < 0.4 ? 0.4 : pomerajI)) / 3);

		if (pomerajI <= minScale || pomerajI >= maxScale) {
			isOverscale = true;
		}

		path = new Path();
		borderI = width * 3 / step;
		borderJ = height * 3 / step;
		boolean whiteBox = false;
		for (int i = 0; i < borderI; i++) {
			// Resetting the toggle from the column's parity offsets neighbouring columns. Column 0
			// paints rows 1, 3, 5 and so on, and column 1 paints rows 0, 2, 4.
			if (i % 2 == 1) {
				whiteBox = true;
			} else {
				whiteBox = false;
			}
			for (int j = 0; j < borderJ; j++) {
				// The toggle flips on every row, painting one cell and skipping the next down the
				// column.
				if (whiteBox) {
					path.moveTo(step * i, step * j);
					path.lineTo(step * i, step * j + step);
					path.lineTo(step * i + step, step * j + step);
					path.lineTo(step * i + step, step * j);
					path.lineTo(step * i, step * j);
					canvas.drawPath(path, maskPaint);
					path.reset();
					whiteBox = false;
				} else {
					whiteBox = true;
				}
			}
		}
	}

	/**
	 * Rows of upward triangles with base step, height step and apex at the top of the row.
	 * Alternate rows are shifted by half a step, so the apexes sit over the previous row's gaps.
	 */
	public void setMaskTriangles(float pomerajI) {
		mask = Bitmap.createBitmap(width * 3, height * 3, Bitmap.Config.ARGB_4444);
		canvas = new Canvas(mask);
		maskPaint = new Paint();
		maskPaint.setColor(CURRENT_BACKGROUND);
		maskPaint.setAlpha(255);
		maskPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		maskPaint.setStyle(Paint.Style.FILL_AND_STROKE);

		step = (int) ((widthForStep * (pomerajI > 2 ? 2 : pomerajI < 0.4 ? 0.4 : pomerajI)) / 3);

		if (pomerajI <= minScale || pomerajI >= maxScale) {
			isOverscale = true;
		}

		int xBorder = 0;
		// The first row starts shifted by half a step; the shift then alternates between step/2
		// and 0 at the end of each row.
		xBorder = step / 2;
		path = new Path();
		borderI = width * 3 / step;
		borderJ = height * 3 / step;
		for (int j = 0; j < borderJ; j++) {
			// The extra column covers the right edge when the row is shifted, since the base
			// reaches from step·i - step/2 + xBorder to step·i + step/2 + xBorder.
			for (int i = 0; i < borderI + 1; i++) {
				path.moveTo(step * i + xBorder, step * j);
				path.lineTo(step * i - step / 2 + xBorder, step * j + step);
				path.lineTo(step * i + step / 2 + xBorder, step * j + step);
				path.lineTo(step * i + xBorder, step * j);
				canvas.drawPath(path, maskPaint);
				path.reset();
			}
			// Toggling after the inner loop gives each row the opposite offset of the row above.
			if (xBorder == 0) {
				xBorder = step / 2;
			} else {
				xBorder = 0;
			}
		}
	}

	/**
	 * Draws a bullseye on a 2w-by-2h bitmap, centred at (w,h): a filled disk plus stroked rings.
	 * The bitmap is also returned.
	 */
	public Bitmap setMaskCircles(float pomerajI) {
		mask = Bitmap.createBitmap(width * 2, height * 2, Bitmap.Config.ARGB_4444);
		canvas = new Canvas(mask);
		maskPaint = new Paint();
		maskPaint.setColor(CURRENT_BACKGROUND);
		maskPaint.setAlpha(255);
		maskPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		maskPaint.setStrokeJoin(Paint.Join.ROUND);
		maskPaint.setStrokeCap(Paint.Cap.ROUND);
		// Uses a fifth of the width and a 1.8 cap, matching type 7's maxScale. With widthForStep
		// 1000 and scale 1, step is 200.
		step = (int) ((widthForStep * (pomerajI > 1.8f ? 1.8f : pomerajI < 0.4 ? 0.4 : pomerajI)) / 5);

		if (pomerajI <= minScale || pomerajI >= maxScale) {
			isOverscale = true;
		}

		// A stroke of step/2 on rings spaced step apart covers r ± step/4. With step 200 the rings
		// have radii 100, 300, 500 and so on, each 100 wide, with 100-pixel gaps between them.
		maskPaint.setStrokeWidth(step / 2);
		borderI = width * 2 / step;
		maskPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		// The central disk of radius step/2 fills the middle, and ring 0 at the same radius
		// thickens its edge.
		canvas.drawCircle(width, height, step / 2, maskPaint);
		maskPaint.setStyle(Paint.Style.STROKE);
		for (int i = 0; i < borderI; i++) {
			// borderI is 2w/step rings. With width 1000 and step 200 that is 10 rings, the last at
			// radius 1900.
			canvas.drawCircle(width, height, step * i + step / 2, maskPaint);
		}
		return mask;
	}

	/**
	 * Slanted stripes on a 3w-by-h bitmap. Each parallelogram runs from (step·i, 0) down to
	 * (step·i + w, h) and is step/2 wide.
	 */
	public void setMaskZebraDiagonal(float pomerajI) {
		mask = Bitmap.createBitmap(width * 3, height, Bitmap.Config.ARGB_4444);
		canvas = new Canvas(mask);
		maskPaint = new Paint();
		maskPaint.setColor(CURRENT_BACKGROUND);
		maskPaint.setAlpha(255);
		maskPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		maskPaint.setStyle(Paint.Style.FILL_AND_STROKE);

		step = (int) ((widthForStep * (pomerajI > 2 ? 2 : pomerajI < 0.4 ? 0.4 : pomerajI)) / 3);

		if (pomerajI <= minScale || pomerajI >= maxScale) {
			isOverscale = true;
		}

		path = new Path();
		borderI = width * 3 / step;
		// Starting at -borderI/3 draws stripes whose top lies left of the bitmap but whose lower
		// end slants in. With width 900 and step 300, i starts at -3, so the top is at -900 and
		// the bottom lands at x 0.
		for (int i = (int) (-borderI / 3f); i < borderI; i++) {
			path.moveTo(step * i, 0);
			path.lineTo(step * i + width, height);
			path.lineTo(step * i + width + step / 2, height);
			path.lineTo(step * i + step / 2, 0);
			canvas.drawPath(path, maskPaint);
			path.reset();
		}
	}

	/**
	 * Mirror of the diagonal zebra: stripes run from (step·i, 0) down-left to (step·i - w, h).
	 */
	public void setMaskZebraAntiDiagonal(float pomerajI) {
		mask = Bitmap.createBitmap(width * 3, height, Bitmap.Config.ARGB_4444);
		canvas = new Canvas(mask);
		maskPaint = new Paint();
		maskPaint.setColor(CURRENT_BACKGROUND);
		maskPaint.setAlpha(255);
		maskPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		maskPaint.setStyle(Paint.Style.FILL_AND_STROKE);

		step = (int) ((widthForStep * (pomerajI > 2 ? 2 : pomerajI < 0.4 ? 0.4 : pomerajI)) / 3);

		if (pomerajI <= minScale || pomerajI >= maxScale) {
			isOverscale = true;
		}

		path = new Path();
		borderI = width * 3 / step;
		// Running a third more stripes than fit along the top lets the lower ends of stripes that
		// begin past the right edge still reach the bitmap.
		for (int i = 0; i < borderI + borderI / 3f; i++) {
			path.moveTo(step * i, 0);
			path.lineTo(step * i - width, height);
			path.lineTo(step * i - width + step / 2, height);
			path.lineTo(step * i + step / 2, 0);
			canvas.drawPath(path, maskPaint);
			path.reset();
		}
	}

	/**
	 * This draws horizontal bands half a step high, each step apart, on a width by 3*height
	 * bitmap. borderI is based on height, so the bands run down the whole bitmap.
	 */
	public void setMaskLinesHor(float pomerajI) {
		mask = Bitmap.createBitmap(width, height * 3, Bitmap.Config.ARGB_4444);
		canvas = new Canvas(mask);
		maskPaint = new Paint();
		maskPaint.setColor(CURRENT_BACKGROUND);
		maskPaint.setAlpha(255);
		maskPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		maskPaint.setStyle(Paint.Style.FILL_AND_STROKE);

		// The band spacing comes from the width, not the height. With widthForStep 900 and scale 1
		// the bands are 150 high every 300 pixels.
		step = (int) ((widthForStep * (pomerajI > 2 ? 2 : pomerajI < 0.4 ? 0.4 : pomerajI)) / 3);

		if (pomerajI <= minScale || pomerajI >= maxScale) {
			isOverscale = true;
		}

		path = new Path();
		borderI = height * 3 / step;
		for (int i = 0; i < borderI; i++) {
			path.moveTo(0, step * i);
			path.lineTo(0, step * i + step / 2);
			path.lineTo(width, step * i + step / 2);
			path.lineTo(width, step * i);
			path.lineTo(0, step * i);
			canvas.drawPath(path, maskPaint);
			path.reset();
		}
	}

	/**
	 * Vertical bands step/2 wide every step across a 3w-by-h bitmap, moved only horizontally by
	 * setMatrixTranslation.
	 */
	public void setMaskLinesVer(float pomerajI) {
		mask = Bitmap.createBitmap(width * 3, height, Bitmap.Config.ARGB_4444);
		canvas = new Canvas(mask);
		maskPaint = new Paint();
		maskPaint.setColor(CURRENT_BACKGROUND);
		maskPaint.setAlpha(255);
		maskPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		maskPaint.setStyle(Paint.Style.FILL_AND_STROKE);

		step = (int) ((widthForStep * (pomerajI > 2 ? 2 : pomerajI < 0.4 ? 0.4 : pomerajI)) / 3);

		if (pomerajI <= minScale || pomerajI >= maxScale) {
			isOverscale = true;
		}

		path = new Path();
		borderI = width * 3 / step;
		// The band count is 3w/step. With width 900 and step 300 that gives 9 bands at x 0, 300,
		// 600 and so on.
		for (int i = 0; i < borderI; i++) {
			path.moveTo(step * i, 0);
			path.lineTo(step * i, height);
			path.lineTo(step * i + step / 2, height);
			path.lineTo(step * i + step / 2, 0);
			path.lineTo(step * i, 0);
			canvas.drawPath(path, maskPaint);
			path.reset();
		}
	}

	/**
	 * Columns step wide on a 3w-by-2h bitmap that alternate between the lower half (y h to 2h) and
	 * the upper half (y 0 to h), making a staggered pattern.
	 */
	public void setMaskRectVert(float pomerajI) {
		mask = Bitmap.createBitmap(width * 3, height * 2, Bitmap.Config.ARGB_4444);
		canvas = new Canvas(mask);
		maskPaint = new Paint();
		maskPaint.setColor(CURRENT_BACKGROUND);
		maskPaint.setAlpha(255);
		maskPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		maskPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		path = new Path();
		boolean positive = true;
		// Cell size comes from the height divided by 6. With heightForStep 1800 and scale 1, step
		// is 300.
		step = (int) ((heightForStep * (pomerajI > 2 ? 2 : pomerajI < 0.4 ? 0.4 : pomerajI)) / 6);

		if (pomerajI <= minScale || pomerajI >= maxScale) {
			isOverscale = true;
		}

		borderI = width * 3 / step;
		for (int i = 0; i < borderI; i++) {
			float negativeY;
			// The first column takes the lower half, then the halves alternate column by column.
			if (positive) {
				negativeY = height;
				positive = false;
			} else {
				negativeY = 0;
				positive = true;
			}
			path.moveTo(step * i, negativeY);
			path.lineTo(step * i, height + negativeY);
			path.lineTo(step * i + step, height + negativeY);
			path.lineTo(step * i + step, negativeY);
			path.lineTo(step * i, negativeY);
			canvas.drawPath(path, maskPaint);
			path.reset();
		}
	}

	/**
	 * Rows step high on a 2w-by-3h bitmap that alternate between the right half (x w to 2w) and
	 * the left half (x 0 to w).
	 */
	public void setMaskRectHor(float pomerajI) {
		mask = Bitmap.createBitmap(width * 2, height * 3, Bitmap.Config.ARGB_4444);
		canvas = new Canvas(mask);
		maskPaint = new Paint();
		maskPaint.setColor(CURRENT_BACKGROUND);
		maskPaint.setAlpha(255);
		maskPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		maskPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		path = new Path();
		boolean positive = true;
		step = (int) ((heightForStep * (pomerajI > 2 ? 2 : pomerajI < 0.4 ? 0.4 : pomerajI)) / 6);

		if (pomerajI <= minScale || pomerajI >= maxScale) {
			isOverscale = true;
		}

		// The row count comes from width·3/step, so rows reach down to y = step·borderI.
		borderI = width * 3 / step;
		for (int i = 0; i < borderI; i++) {
			float negativeX;
			// The first row takes the right half, then the halves alternate row by row.
			if (positive) {
				negativeX = width;
				positive = false;
			} else {
				negativeX = 0;
				positive = true;
			}
			path.moveTo(negativeX, step * i);
			path.lineTo(negativeX, step * i + step);
			path.lineTo(negativeX + width, step * i + step);
			path.lineTo(negativeX + width, step * i);
			path.lineTo(negativeX, step * i);
			canvas.drawPath(path, maskPaint);
			path.reset();
		}
	}

	/**
	 * Draws a centred vertical band w/2·scale wide as two halves. Each half is solid near the
	 * centre line and fades out toward its outer edge. The scale is not clamped here.
	 */
	public void setMaskLineVert(float pomerajI) {
		mask = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
		canvas = new Canvas(mask);
		maskPaint = new Paint();
		maskPaint.setColor(CURRENT_BACKGROUND);
		maskPaint.setAlpha(255);
		maskPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		if (pomerajI <= minScale || pomerajI >= maxScale) {
			isOverscale = true;
		}
		// width / 4 is integer division before the float multiply. With width 1000 and scale 1 the
		// left half fades from transparent at x 250 to opaque at 375, and CLAMP keeps 375 to 500
		// opaque.
		shader = new LinearGradient(
				width / 2 - width / 4 * pomerajI, height / 2,
				width / 2 - width / 8 * pomerajI, height / 2,
				CURRENT_BACKGROUND & 0x00ffffff,
				(CURRENT_BACKGROUND & 0x00ffffff) + (0x00000ff << 24),
				Shader.TileMode.CLAMP
		);
		maskPaint.setShader(shader);
		maskPaint.setStyle(Paint.Style.FILL_AND_STROKE);

		// Left half of the band, from the outer edge to the centre line.
		path = new Path();
		path.moveTo(width / 2 - width / 4 * pomerajI, 0);
		path.lineTo(width / 2 - width / 4 * pomerajI, height);
		path.lineTo(width / 2, height);
		path.lineTo(width / 2, 0);
		canvas.drawPath(path, maskPaint);
		// The right half uses a mirrored gradient, transparent at 750 and opaque from 625 inward
		// for width 1000.
		shader = new LinearGradient(
				width / 2 + width / 4 * pomerajI, height / 2,
				width / 2 + width / 8 * pomerajI, height / 2,
				CURRENT_BACKGROUND & 0x00ffffff,
				(CURRENT_BACKGROUND & 0x00ffffff) + (0x00000ff << 24),
				Shader.TileMode.CLAMP
		);
		maskPaint.setShader(shader);
		path.reset();

		path.moveTo(width / 2, 0);
		path.lineTo(width / 2, height);
		path.lineTo(width / 2 + width / 4 * pomerajI, height);
		path.lineTo(width / 2 + width / 4 * pomerajI, 0);
		canvas.drawPath(path, maskPaint);
	}

	/**
	 * Horizontal counterpart of setMaskLineVert: a centred band h/2·scale high, split at the
	 * middle line. Each half fades from its outer edge toward the centre.
	 */
	public void setMaskLineHor(float pomerajI) {
		mask = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
		canvas = new Canvas(mask);
		maskPaint = new Paint();
		maskPaint.setColor(CURRENT_BACKGROUND);
		maskPaint.setAlpha(255);
		maskPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		maskPaint.setStyle(Paint.Style.FILL_AND_STROKE);

		if (pomerajI <= minScale || pomerajI >= maxScale) {
			isOverscale = true;
		}

		// With height 1600 and scale 1 the top half fades from y 400 to 600 and is opaque from 600
		// to 800.
		shader = new LinearGradient(
				width / 2, height / 2 - height / 4 * pomerajI,
				width / 2, height / 2 - height / 8 * pomerajI,
				CURRENT_BACKGROUND & 0x00ffffff,
				(CURRENT_BACKGROUND & 0x00ffffff) + (0x00000ff << 24),
				Shader.TileMode.CLAMP
		);
		maskPaint.setShader(shader);
		maskPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		path = new Path();
		path.moveTo(0, height / 2 - height / 4 * pomerajI);
		path.lineTo(width, height / 2 - height / 4 * pomerajI);
		path.lineTo(width, height / 2);
		path.lineTo(0, height / 2);
		canvas.drawPath(path, maskPaint);
		shader = new LinearGradient(
				width / 2, height / 2 + height / 4 * pomerajI,
				width / 2, height / 2 + height / 8 * pomerajI,
				CURRENT_BACKGROUND & 0x00ffffff,
				(CURRENT_BACKGROUND & 0x00ffffff) + (0x00000ff << 24),
				Shader.TileMode.CLAMP
		);
		maskPaint.setShader(shader);
		path.reset();
		path.moveTo(0, height / 2);
		path.lineTo(width, height / 2);
		path.lineTo(width, height / 2 + height / 4 * pomerajI);
		path.lineTo(0, height / 2 + height / 4 * pomerajI);
		canvas.drawPath(path, maskPaint);
	}

	/**
	 * Draws a centred diamond as four triangles meeting at the centre, with corners w/4·scale and
	 * h/4·scale from the middle. Each triangle fades from transparent at its outer side toward
	 * opaque inward.
	 */
	public void setMaskRomb(float pomerajI) {
		mask = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
		canvas = new Canvas(mask);
		maskPaint = new Paint();
		maskPaint.setColor(CURRENT_BACKGROUND);
		maskPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		maskPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		maskPaint.setAlpha(255);
		// The scale is clamped to [0, 2]; at 0 every vertex collapses to the centre and nothing
		// visible is drawn.
		if (pomerajI > 2) {
			pomerajI = 2;
		} else if (pomerajI < 0) {
			pomerajI = 0;
		}
		if (pomerajI <= minScale || pomerajI >= maxScale) {
			isOverscale = true;
		}

		// Each gradient runs diagonally from one eighth to one sixteenth of the half-size out,
		// toward the triangle's outer edge. Inside the sixteenth the fill is fully opaque.
		shader = new LinearGradient(
				width / 2 - width / 8 * pomerajI, height / 2 - height / 8 * pomerajI,
				width / 2 - width / 16 * pomerajI, height / 2 - height / 16 * pomerajI,
				CURRENT_BACKGROUND & 0x00ffffff,
				(CURRENT_BACKGROUND & 0x00ffffff) + (0x00000ff << 24),
				Shader.TileMode.CLAMP
		);
		maskPaint.setShader(shader);
		path = new Path();

		// Upper-left triangle: top vertex, left vertex, centre. The fill closes the path
		// implicitly.
		path.moveTo(width / 2, height / 2 - height / 4 * pomerajI);
		path.lineTo(width / 2 - width / 4 * pomerajI, height / 2);
		path.lineTo(width / 2, height / 2);
		canvas.drawPath(path, maskPaint);
		path.reset();

		shader = new LinearGradient(
				width / 2 - width / 8 * pomerajI, height / 2 + height / 8 * pomerajI,
				width / 2 - width / 16 * pomerajI, height / 2 + height / 16 * pomerajI,
				CURRENT_BACKGROUND & 0x00ffffff,
				(CURRENT_BACKGROUND & 0x00ffffff) + (0x00000ff << 24),
				Shader.TileMode.CLAMP
		);
		maskPaint.setShader(shader);
		path.moveTo(width / 2 - width / 4 * pomerajI, height / 2);
		path.lineTo(width / 2, height / 2 + height / 4 * pomerajI);
		path.lineTo(width / 2, height / 2);
		canvas.drawPath(path, maskPaint);
		path.reset();

		shader = new LinearGradient(
				width / 2 + width / 8 * pomerajI, height / 2 + height / 8 * pomerajI,
				width / 2 + width / 16 * pomerajI, height / 2 + height / 16 * pomerajI,
				CURRENT_BACKGROUND & 0x00ffffff,
				(CURRENT_BACKGROUND & 0x00ffffff) + (0x00000ff << 24),
				Shader.TileMode.CLAMP
		);
		maskPaint.setShader(shader);
		path.moveTo(width / 2, height / 2 + height / 4 * pomerajI);
		path.lineTo(width / 2 + width / 4 * pomerajI, height / 2);
		path.lineTo(width / 2, height / 2);
		canvas.drawPath(path, maskPaint);
		path.reset();

		shader = new LinearGradient(
				width / 2 + width / 8 * pomerajI, height / 2 - height / 8 * pomerajI,
				width / 2 + width / 16 * pomerajI, height / 2 - height / 16 * pomerajI,
				CURRENT_BACKGROUND & 0x00ffffff,
				(CURRENT_BACKGROUND & 0x00ffffff) + (0x00000ff << 24),
				Shader.TileMode.CLAMP
		);
		maskPaint.setShader(shader);
		path.moveTo(width / 2 + width / 4 * pomerajI, height / 2);
		path.lineTo(width / 2, height / 2 - height / 4 * pomerajI);
		path.lineTo(width / 2, height / 2);
		canvas.drawPath(path, maskPaint);
		path.reset();
	}

	/**
	 * Draws a centred disk of radius w/4·scale, shaded by a radial gradient on the same centre.
	 * The scale is clamped to [0, 2].
	 */
	public void setMaskCircle(float pomerajI) {
		mask = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
		canvas = new Canvas(mask);
		maskPaint = new Paint();
		maskPaint.setColor(CURRENT_BACKGROUND);
		maskPaint.setAlpha(255);
		if (pomerajI > 2) {
			pomerajI = 2;
		} else if (pomerajI < 0) {
			pomerajI = 0;
		}
		if (pomerajI <= minScale || pomerajI >= maxScale) {
			isOverscale = true;
		}
		// The stops give full opacity from the centre out to half the gradient radius, then fade
		// to transparent at the radius, and MIRROR repeats the fade outward. With width 1080,
		// height 1920 and scale 1, the gradient radius is 540 and the disk radius is 270.
		radialGradient = new RadialGradient(width / 2, height / 2, (Math.min(width, height) / 2) * pomerajI, new int[]{(CURRENT_BACKGROUND & 0x00ffffff) + (0x00000ff << 24), (CURRENT_BACKGROUND & 0x00ffffff) + (0x00000ff << 24), CURRENT_BACKGROUND & 0x00ffffff}, new float[]{0, .5f, 1}, Shader.TileMode.MIRROR);
		maskPaint.setShader(radialGradient);
		maskPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		maskPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		// The disk radius uses the width alone, while the gradient radius uses the smaller side.
		canvas.drawCircle(width / 2, height / 2, (width / 4) * pomerajI, maskPaint);
	}

	/**
	 * Draws a centred square of half-size w/4·scale by h/4·scale as four triangles from each side
	 * to the centre. The left and right triangles fade horizontally, the top and bottom ones
	 * vertically.
	 */
	public void setMaskSqare(float pomerajI) {
		mask = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
		canvas = new Canvas(mask);
		maskPaint = new Paint();
		maskPaint.setColor(CURRENT_BACKGROUND);
		maskPaint.setAlpha(255);

		if (pomerajI > 2) {
			pomerajI = 2;
		} else if (pomerajI < 0) {
			pomerajI = 0;
		}

		if (pomerajI <= minScale || pomerajI >= maxScale) {
			isOverscale = true;
		}

		// Left triangle: transparent at the square's left edge, opaque from halfway to the centre
		// and beyond.
		shader = new LinearGradient(
				width / 2 - width / 4 * pomerajI, height / 2,
				width / 2 - width / 8 * pomerajI, height / 2,
				CURRENT_BACKGROUND & 0x00ffffff,
				(CURRENT_BACKGROUND & 0x00ffffff) + (0x00000ff << 24),
				Shader.TileMode.CLAMP
		);
		maskPaint.setShader(shader);
		path = new Path();

		path.moveTo(width / 2 - width / 4 * pomerajI, height / 2 - height / 4 * pomerajI);//левый верхний угол
		path.lineTo(width / 2 - width / 4 * pomerajI, height / 2 + height / 4 * pomerajI);//левый нижний угол
		path.lineTo(width / 2, height / 2);//центр
		canvas.drawPath(path, maskPaint);
		path.reset();

		// Bottom triangle: fades from the bottom edge up to halfway.
		shader = new LinearGradient(
				width / 2, height / 2 + height / 4 * pomerajI,
				width / 2, height / 2 + height / 8 * pomerajI,
				CURRENT_BACKGROUND & 0x00ffffff,
				(CURRENT_BACKGROUND & 0x00ffffff) + (0x00000ff << 24),
				Shader.TileMode.CLAMP
		);
		maskPaint.setShader(shader);
		path.moveTo(width / 2 - width / 4 * pomerajI, height / 2 + height / 4 * pomerajI);
		path.lineTo(width / 2 + width / 4 * pomerajI, height / 2 + height / 4 * pomerajI);
		path.lineTo(width / 2, height / 2);
		canvas.drawPath(path, maskPaint);
		path.reset();

		shader = new LinearGradient(
				width / 2 + width / 4 * pomerajI, height / 2,
				width / 2 + width / 8 * pomerajI, height / 2,
				CURRENT_BACKGROUND & 0x00ffffff,
				(CURRENT_BACKGROUND & 0x00ffffff) + (0x00000ff << 24),
				Shader.TileMode.CLAMP
		);
		maskPaint.setShader(shader);
		path.moveTo(width / 2 + width / 4 * pomerajI, height / 2 + height / 4 * pomerajI);
		path.lineTo(width / 2 + width / 4 * pomerajI, height / 2 - height / 4 * pomerajI);
		path.lineTo(width / 2, height / 2);
		canvas.drawPath(path, maskPaint);
		path.reset();

		shader = new LinearGradient(
				width / 2, height / 2 - height / 4 * pomerajI,
				width / 2, height / 2 - height / 8 * pomerajI,
				CURRENT_BACKGROUND & 0x00ffffff,
				(CURRENT_BACKGROUND & 0x00ffffff) + (0x00000ff << 24),
				Shader.TileMode.CLAMP
		);
		maskPaint.setShader(shader);
		path.moveTo(width / 2 + width / 4 * pomerajI, height / 2 - height / 4 * pomerajI);
		path.lineTo(width / 2 - width / 4 * pomerajI, height / 2 - height / 4 * pomerajI);
		path.lineTo(width / 2, height / 2);
		canvas.drawPath(path, maskPaint);
		path.reset();
	}

	/**
	 * Fills the whole bitmap with a single uniform alpha set by the scale, with no gradient or
	 * shape.
	 */
	public void setMaskOpacity(float pomerajI) {
		mask = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
		canvas = new Canvas(mask);
		maskPaint = new Paint();
		maskPaint.setColor(CURRENT_BACKGROUND);
		if (pomerajI > 1.5) {
			pomerajI = 1.5f;
		} else if (pomerajI < 0.5) {
			pomerajI = 0.5f;
		}
		// The scale is clamped to [0.5, 1.5] and mapped linearly onto alpha: 0.5 gives 0, 1 gives
		// 127 because 127.5 is truncated, and 1.5 gives 255.
		maskPaint.setAlpha((int) ((pomerajI - 0.5) * 255));
		if (pomerajI <= minScale || pomerajI >= maxScale) {
			isOverscale = true;
		}
		maskPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		maskPaint.setStyle(Paint.Style.FILL_AND_STROKE);

		canvas.drawRect(0, 0, width, height, maskPaint);
	}
}

package com.telmeLix.helpers.pip;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.telmeLix.helpers.ImageHelper;

public class PiPController {

	Context mContext;
	public int[] topLeftBottomRight = new int[4];
	public int width;
	public int height;
	float scale;
	public Bitmap mask;
	
	public PiPController(Context c,int width,int height,float scale) {
		mContext = c;
		this.width = width;
		this.height = height;
		this.scale = scale;
	}
	
	public int[] getMaskBorder(int maskID){
		// Decodes the mask sampled to about 125 * scale pixels per side (scale 2.0 gives 250) and
		// keeps it in mask. Returns the shared topLeftBottomRight array, so later calls overwrite what
		// earlier callers hold.
		mask = ImageHelper.decodeSampledBitmapFromResource(mContext.getResources(), maskID, (int)(125*this.scale+0.5f), (int)(125*this.scale+0.5f));
		// minX starts at the controller height rather than the mask width. zeroFillBitmap stays 1
		// while the current outer pass has found no pixel with alpha above 127.
		int i, j, zeroFillBitmap=1,minX = height,maxX = 0;
		int [] pix = new int[mask.getWidth()*mask.getHeight()];
		mask.getPixels(pix, 0, mask.getWidth(), 0, 0, mask.getWidth(), mask.getHeight());
		boolean startFrameSearch = false;
		// The outer index i runs over rows and j over columns of the row-major pixels.
		for (i = 0; i < mask.getHeight(); i++) {
			for (j = 0; j < mask.getWidth(); j++) {
				// A pixel counts as part of the mask only when its alpha is above 127, the upper
				// half of 0..255.
				if (Color.alpha(pix[mask.getWidth() * i + j]) > 127) {
					zeroFillBitmap = 0;
					if (!startFrameSearch) {
						startFrameSearch = true;
						// Index 0 records the first outer index i that holds a counted pixel. It
						// is set once per call.
						topLeftBottomRight[0] = i;
					}
					if (j < minX)
						minX = j; 
					if (j > maxX)
						maxX = j;
				}
			}
			// the first fully transparent row after the opaque area, or the last row, ends the search
			if ((zeroFillBitmap == 1 || i == mask.getHeight() - 1) && startFrameSearch) {
				// Indexes 1 to 3 are written only when the search ends; index 2 is the row after
				// the area. If no pixel is counted, they keep the values from the previous call.
				topLeftBottomRight[1]= minX;
				topLeftBottomRight[2]= i + 1 - zeroFillBitmap;
				topLeftBottomRight[3]= maxX;
				break;
			}
			// Reset for the next outer pass.
			zeroFillBitmap = 1;
		}
		return topLeftBottomRight;
	}
}

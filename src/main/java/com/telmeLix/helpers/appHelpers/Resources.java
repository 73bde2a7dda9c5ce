/*
 * Builds the item lists for the editor's selection grids by looking up drawables under generated
 * names, then renders thumbnails for some of those lists. The lists cover aspects, color palettes,
 * frames, brush and eraser sizes, image filters, stickers and other numbered drawables.
 * getSourcePhotos must run before populateBitmapArrayByTypeForAdapter and the other instance
 * helpers, because it stores the Context and the blend-filter bitmap in fields they read. listRaw
 * scans the generated drawable class by name prefix and leaves its matches in the shared resources
 * and names lists, which the caller reads right after. checkSettingsConfiguration runs only for
 * debug-signed builds or installs not traced to the store installer, and returns a text report of
 * drawables, colors and fonts that the Settings configuration needs but the package lacks.
 */
package com.telmeLix.helpers.appHelpers;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.graphics.Xfermode;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;
import android.util.Log;

import com.telmeLix.R;
import com.telmeLix.customComponents.CustomGridInfo;
import com.telmeLix.gpuimage.GPUImage;
import com.telmeLix.gpuimage.GPUImage3x3ConvolutionFilter;
import com.telmeLix.gpuimage.GPUImageBoxBlurFilter;
import com.telmeLix.gpuimage.GPUImageBrightnessFilter;
import com.telmeLix.gpuimage.GPUImageBulgeDistortionFilter;
import com.telmeLix.gpuimage.GPUImageCGAColorspaceFilter;
import com.telmeLix.gpuimage.GPUImageColorBalanceFilter;
import com.telmeLix.gpuimage.GPUImageColorBurnBlendFilter;
import com.telmeLix.gpuimage.GPUImageColorDodgeBlendFilter;
import com.telmeLix.gpuimage.GPUImageColorInvertFilter;
import com.telmeLix.gpuimage.GPUImageContrastFilter;
import com.telmeLix.gpuimage.GPUImageDarkenBlendFilter;
import com.telmeLix.gpuimage.GPUImageDifferenceBlendFilter;
import com.telmeLix.gpuimage.GPUImageDilationFilter;
import com.telmeLix.gpuimage.GPUImageDirectionalSobelEdgeDetectionFilter;
import com.telmeLix.gpuimage.GPUImageDissolveBlendFilter;
import com.telmeLix.gpuimage.GPUImageEmbossFilter;
import com.telmeLix.gpuimage.GPUImageExclusionBlendFilter;
import com.telmeLix.gpuimage.GPUImageFalseColorFilter;
import com.telmeLix.gpuimage.GPUImageFilter;
import com.telmeLix.gpuimage.GPUImageFilterGroup;
import com.telmeLix.gpuimage.GPUImageGammaFilter;
import com.telmeLix.gpuimage.GPUImageGaussianBlurFilter;
import com.telmeLix.gpuimage.GPUImageGlassSphereFilter;
import com.telmeLix.gpuimage.GPUImageGrayscaleFilter;
import com.telmeLix.gpuimage.GPUImageHazeFilter;
import com.telmeLix.gpuimage.GPUImageHueFilter;
import com.telmeLix.gpuimage.GPUImageKuwaharaFilter;
import com.telmeLix.gpuimage.GPUImageLaplacianFilter;
import com.telmeLix.gpuimage.GPUImageMonochromeFilter;
import com.telmeLix.gpuimage.GPUImageNonMaximumSuppressionFilter;
import com.telmeLix.gpuimage.GPUImageRGBDilationFilter;
import com.telmeLix.gpuimage.GPUImageSaturationFilter;
import com.telmeLix.gpuimage.GPUImageSepiaFilter;
import com.telmeLix.gpuimage.GPUImageSharpenFilter;
import com.telmeLix.gpuimage.GPUImageSketchFilter;
import com.telmeLix.gpuimage.GPUImageSmoothToonFilter;
import com.telmeLix.gpuimage.GPUImageSobelEdgeDetection;
import com.telmeLix.gpuimage.GPUImageSphereRefractionFilter;
import com.telmeLix.gpuimage.GPUImageSwirlFilter;
import com.telmeLix.gpuimage.GPUImageToonFilter;
import com.telmeLix.gpuimage.GPUImageTwoInputFilter;
import com.telmeLix.gpuimage.GPUImageVignetteFilter;
import com.telmeLix.gpuimage.GPUImageWeakPixelInclusionFilter;
import com.telmeLix.models.Font;
import com.telmeLix.models.Settings;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.security.auth.x500.X500Principal;

public class Resources {
    /**
     * Parallel lists filled by listRaw: names.get(i) is a drawable field name and resources.get(i)
     * is its id, so an index found in one list is valid in the other. Both lists are replaced on
     * every listRaw call.
     */
    public ArrayList<Integer> resources = new ArrayList<Integer>();
    public ArrayList<String> names = new ArrayList<String>();

    /**
     * Set by getSourcePhotos and checkSettingsConfiguration. populateBitmapArrayByTypeForAdapter,
     * listRaw, proveri and isNetworkOnline read it, so one of those two setters must run first.
     */
    Context context;
    /**
     * Second input bitmap for the blend filters, decoded in the FILTER branch before
     * createBlendFilter runs.
     */
    Bitmap amatorka;
    /**
     * Palette from the latest generateColors call, rebuilt on every call.
     */
    ArrayList<Integer> colors;

    /**
     * Returns the grid items for one tool type. fromPallete matters only for FRAME2, where it
     * chooses generated colors over texture drawables. Any exception is printed, and the items
     * gathered so far are still returned. The reverse before the return applies to every branch,
     * so a branch that also reverses itself ends in build order, and any other branch ends
     * reversed.
     */
    public ArrayList<CustomGridInfo> getSourcePhotos(int type, Context mContext, boolean fromPallete) {
        ArrayList<CustomGridInfo> gridList = new ArrayList<CustomGridInfo>();
        context = mContext;

        try {

            // Each configured aspect "W:H" becomes the drawable name aspect_W_H, for example "4:3"
            // gives aspect_4_3. An entry without a colon makes aspect[1] throw, which ends the
            // list through the outer catch.
            if (type == TelmeLix.ASPECT) {
                for (String s : Settings.getInstance(mContext).getAspects()) {
                    String[] aspect = s.split(":");
                    String aspect2 = aspect[0] + "_" + aspect[1];

                    int drawableResourceId = mContext.getResources().getIdentifier("aspect_" + aspect2, "drawable", mContext.getPackageName());

                    CustomGridInfo item = new CustomGridInfo();
                    item.resource = drawableResourceId;
                    item.resourceName = "aspect_" + aspect2;

                    proveri(item.resourceName);

                    item.type = TelmeLix.ASPECT;
                    item.value = s;
                    gridList.add(item);
                }
                // This reverse and the one before the return cancel each other, so aspects come
                // out in Settings order.
                Collections.reverse(gridList);
            } else if (type == TelmeLix.BACKGROUND || type == TelmeLix.COLOR || type == TelmeLix.DRAW_COLOR) {

                // All three color types share one palette, and every item is typed COLOR whichever
                // of the three was asked for. The two reverses cancel, so the six grays from
                // generateColors lead.
                for (int s : generateColors()) {

                    CustomGridInfo item = new CustomGridInfo();
                    item.color = s;
                    item.hasColor = true;
                    item.type = TelmeLix.COLOR;
                    gridList.add(item);
                }
                Collections.reverse(gridList);
            } else if (type == TelmeLix.FRAME) {
                // CURRENT_ASPECT is split on ':' to build names such as frame_pattern_4_3_2.
                String aspect = TelmeLix.CURRENT_ASPECT;

                // The number of icon_frame_pattern_ drawables decides how many numbers, from N
                // down to 1, are tried. A number yields an item only when the full-size
                // frame_pattern for the current aspect exists.
                this.listRaw("icon_frame_pattern_");

                for (int i = this.resources.size() - 1; i >= 0; i--) {
                    int tmp = i + 1;

                    int resId = context.getResources().getIdentifier("frame_pattern_" + aspect.split(":")[0] + "_" + aspect.split(":")[1] + "_" + tmp, "drawable", context.getPackageName());

                    if (resId > 0) {
                        // The icon with the same number is looked up by name. If no such icon
                        // exists, indexOf gives -1, get throws, and the outer catch ends the list
                        // at that point.
                        int index = this.names.indexOf("icon_frame_pattern_" + (tmp));

                        CustomGridInfo item = new CustomGridInfo();
                        item.resource = this.resources.get(index);
                        item.value = this.names.get(index);

                        String prefix = "icon_frame_pattern_";
                        String rest = this.names.get(index).substring(prefix.length(), this.names.get(index).length());
                        // redniBroj is parsed from the digits after the prefix, for example
                        // icon_frame_pattern_12 gives 12.
                        item.redniBroj = Integer.parseInt(rest);

                        item.type = type;
                        gridList.add(item);
                    }
                }

                // listRaw replaces resources and names, so the pattern loop above must finish
                // before this call.
                this.listRaw("icon_frame_default_");
                for (int i = this.resources.size() - 1; i >= 0; i--) {
                    int tmp = i + 1;
                    int resId = context.getResources().getIdentifier("frame_default_" + aspect.split(":")[0] + "_" + aspect.split(":")[1] + "_" + tmp, "drawable", context.getPackageName());

                    if (resId > 0) {
                        int index = this.names.indexOf("icon_frame_default_" + (tmp));

                        CustomGridInfo item = new CustomGridInfo();
                        item.resource = this.resources.get(index);
                        item.value = this.names.get(index);

                        String prefix = "icon_frame_default_";
                        String rest = this.names.get(index).substring(prefix.length(), this.names.get(index).length());
                        item.redniBroj = Integer.parseInt(rest);

                        item.type = type;
                        gridList.add(item);
                    }
                }

                // no_frame is added last, so after the final reverse it heads the list, followed
                // by defaults in ascending order and then patterns in ascending order. Example
                // with two of each present: built as p2, p1, d2, d1, no_frame; returned as
                // no_frame, d1, d2, p1, p2.
                CustomGridInfo noFrame = new CustomGridInfo();
                noFrame.resource = context.getResources().getIdentifier("no_frame", "drawable", context.getPackageName());
                noFrame.value = "no_frame";
                noFrame.type = type;
                gridList.add(noFrame);

            } else if (type == TelmeLix.FRAME2) {
                if (fromPallete) {
                    for (int s : generateColors()) {

                        CustomGridInfo item = new CustomGridInfo();
                        item.color = s;
                        item.hasColor = true;
                        item.type = TelmeLix.FRAME2;
                        // Every colored frame item carries the currently selected frame resource
                        // along with its own color.
                        item.resource = TelmeLix.SELECTED_FRAME_RESOURCE;
                        gridList.add(item);
                    }
                    // Reversed twice in total, so the colors keep generateColors order.
                    Collections.reverse(gridList);
                } else {
                    // Textures keep the order listRaw found them in, and the final reverse flips
                    // that order. hasColor false makes populateBitmapArrayByTypeForAdapter decode
                    // the drawable instead of filling a color.
                    this.listRaw("frame_texture_");
                    for (int i = 0; i < this.resources.size(); i++) {
                        CustomGridInfo item = new CustomGridInfo();
                        item.resource = this.resources.get(i);
                        item.hasColor = false;
                        item.type = TelmeLix.FRAME2;
                        gridList.add(item);
                    }
                }

            } else if (type == TelmeLix.BRUSH) {

                DisplayMetrics metrics = context.getResources().getDisplayMetrics();

                // Divisors that turn screen width into stroke widths, so a larger divisor gives a
                // thinner stroke. With widthPixels 1080, stroke 1 is 1080/50 = 21.6, truncated to
                // 21, and stroke 6 is 1080/5 = 216.
                float size[] = {50, 33, 23.5f, 15, 8.5f, 5};

                for (int i = 0; i < 6; i++) {

                    CustomGridInfo item = new CustomGridInfo();
                    item.type = TelmeLix.BRUSH;
                    item.resource = mContext.getResources().getIdentifier("icon_brush_stroke_" + (i + 1), "drawable", mContext.getPackageName());
                    item.resourceName = "icon_brush_stroke_" + (i + 1);
                    // The int cast truncates, and the width is stored as a decimal string of
                    // pixels.
                    item.value = String.valueOf((int) ((float) metrics.widthPixels / size[i]));
                    gridList.add(item);
                }
                // Reversed twice, so stroke 1, the thinnest, comes first.
                Collections.reverse(gridList);
            } else if (type == TelmeLix.ERASE) {

                DisplayMetrics metrics = context.getResources().getDisplayMetrics();

                // Same divisors as the brush list, so each eraser stroke number has the same width
                // as the brush stroke with that number.
                float size[] = {50, 33, 23.5f, 15, 8.5f, 5};

                for (int i = 0; i < 6; i++) {

                    CustomGridInfo item = new CustomGridInfo();
                    item.type = TelmeLix.ERASE;
                    item.resource = mContext.getResources().getIdentifier("eraser_stroke_" + (i + 1), "drawable", mContext.getPackageName());
                    item.resourceName = "eraser_stroke_" + (i + 1);
                    item.value = String.valueOf((int) ((float) metrics.widthPixels / size[i]));
                    gridList.add(item);
                }
                Collections.reverse(gridList);
            } else if (type == TelmeLix.FILTER) {
                // After the final reverse, the last filter added (the vignette) heads the list and
                // this one ends it. Filters without arguments use their own defaults.
                gridList.add(new CustomGridInfo(TelmeLix.FILTER, new GPUImageColorBalanceFilter()));
                gridList.add(new CustomGridInfo(TelmeLix.FILTER, new GPUImageFalseColorFilter()));
                gridList.add(new CustomGridInfo(TelmeLix.FILTER, new GPUImageWeakPixelInclusionFilter()));
                gridList.add(new CustomGridInfo(TelmeLix.FILTER, new GPUImageSwirlFilter()));
                gridList.add(new CustomGridInfo(TelmeLix.FILTER, new GPUImageSphereRefractionFilter()));
                gridList.add(new CustomGridInfo(TelmeLix.FILTER, new GPUImageNonMaximumSuppressionFilter()));
                gridList.add(new CustomGridInfo(TelmeLix.FILTER, new GPUImageLaplacianFilter()));
                gridList.add(new CustomGridInfo(TelmeLix.FILTER, new GPUImageHazeFilter()));
                gridList.add(new CustomGridInfo(TelmeLix.FILTER, new GPUImageGlassSphereFilter()));
                gridList.add(new CustomGridInfo(TelmeLix.FILTER, new GPUImageBulgeDistortionFilter()));
                gridList.add(new CustomGridInfo(TelmeLix.FILTER, new GPUImageSmoothToonFilter()));
                gridList.add(new CustomGridInfo(TelmeLix.FILTER, new GPUImageToonFilter()));
                gridList.add(new CustomGridInfo(TelmeLix.FILTER, new GPUImageSketchFilter()));
                gridList.add(new CustomGridInfo(TelmeLix.FILTER, new GPUImageRGBDilationFilter()));
                gridList.add(new CustomGridInfo(TelmeLix.FILTER, new GPUImageKuwaharaFilter()));
                gridList.add(new CustomGridInfo(TelmeLix.FILTER, new GPUImageDilationFilter()));
                gridList.add(new CustomGridInfo(TelmeLix.FILTER, new GPUImageCGAColorspaceFilter()));
                gridList.add(new CustomGridInfo(TelmeLix.FILTER, new GPUImageBoxBlurFilter()));
                gridList.add(new CustomGridInfo(TelmeLix.FILTER, new GPUImageGaussianBlurFilter()));

                // Must be decoded before the createBlendFilter calls below, because each blend
                // filter receives this bitmap as its second input when it is created.
                amatorka = BitmapFactory.decodeResource(context.getResources(), context.getResources().getIdentifier("amatorka2", "drawable", context.getPackageName()));

                // createBlendFilter returns null if instantiation fails, and the item then holds a
                // null filter.
                gridList.add(new CustomGridInfo(TelmeLix.FILTER, createBlendFilter(mContext, GPUImageExclusionBlendFilter.class)));
                gridList.add(new CustomGridInfo(TelmeLix.FILTER, createBlendFilter(mContext, GPUImageDissolveBlendFilter.class)));
                gridList.add(new CustomGridInfo(TelmeLix.FILTER, createBlendFilter(mContext, GPUImageDarkenBlendFilter.class)));
                gridList.add(new CustomGridInfo(TelmeLix.FILTER, createBlendFilter(mContext, GPUImageColorDodgeBlendFilter.class)));
                gridList.add(new CustomGridInfo(TelmeLix.FILTER, createBlendFilter(mContext, GPUImageColorBurnBlendFilter.class)));
                gridList.add(new CustomGridInfo(TelmeLix.FILTER, createBlendFilter(mContext, GPUImageDifferenceBlendFilter.class)));

                // Intensity 1.0 with a four-component color array passed to the monochrome filter.
                gridList.add(new CustomGridInfo(TelmeLix.FILTER, new GPUImageMonochromeFilter(1.0f, new float[]{
                        (float) 0.6, (float) 0.45, (float) 0.3, 1.0f
                })));

                gridList.add(new CustomGridInfo(TelmeLix.FILTER, new GPUImageSaturationFilter(1.0f)));
                gridList.add(new CustomGridInfo(TelmeLix.FILTER, new GPUImageEmbossFilter()));

                gridList.add(new CustomGridInfo(TelmeLix.FILTER, new GPUImageSobelEdgeDetection()));

                gridList.add(new CustomGridInfo(TelmeLix.FILTER, new GPUImageSepiaFilter()));
                gridList.add(new CustomGridInfo(TelmeLix.FILTER, new GPUImageGrayscaleFilter()));
                gridList.add(new CustomGridInfo(TelmeLix.FILTER, new GPUImageBrightnessFilter(0.50f)));
                gridList.add(new CustomGridInfo(TelmeLix.FILTER, new GPUImageHueFilter(90.0f)));
                gridList.add(new CustomGridInfo(TelmeLix.FILTER, new GPUImageGammaFilter(2f)));
                gridList.add(new CustomGridInfo(TelmeLix.FILTER, new GPUImageContrastFilter(2f)));
                gridList.add(new CustomGridInfo(TelmeLix.FILTER, new GPUImageColorInvertFilter()));

                // The sharpness is set after construction because this filter is built with the
                // no-argument constructor.
                GPUImageSharpenFilter sharpness = new GPUImageSharpenFilter();
                sharpness.setSharpness(2f);
                gridList.add(new CustomGridInfo(TelmeLix.FILTER, sharpness));

                GPUImage3x3ConvolutionFilter convolution = new GPUImage3x3ConvolutionFilter();
                convolution.setConvolutionKernel(new float[]{
                        -1.0f, 0.0f, 1.0f,
                        -2.0f, 0.0f, 2.0f,
                        -1.0f, 0.0f, 1.0f
                });

                // The three filters are wrapped in one group so that they appear as a single grid
                // entry.
                List<GPUImageFilter> filters = new LinkedList<GPUImageFilter>();
                filters.add(new GPUImageContrastFilter());
                filters.add(new GPUImageDirectionalSobelEdgeDetectionFilter());
                filters.add(new GPUImageGrayscaleFilter());
                gridList.add(new CustomGridInfo(TelmeLix.FILTER, new GPUImageFilterGroup(filters)));

                // The vignette gets center (0.5, 0.5), an all-zero color array and the two values
                // 0.3 and 0.75, passed as shown.
                PointF centerPoint = new PointF();
                centerPoint.x = 0.5f;
                centerPoint.y = 0.5f;
                gridList.add(new CustomGridInfo(TelmeLix.FILTER, new GPUImageVignetteFilter(centerPoint, new float[]{
                        0.0f, 0.0f, 0.0f
                }, 0.3f, 0.75f)));
            } else if (type == TelmeLix.ADD || type == TelmeLix.EDIT) {

                // With N sticker_ drawables, the loop builds sticker_N down to sticker_1, so the
                // final reverse yields ascending order. A gap in the numbering still produces an
                // item, whose resource is 0 from getIdentifier.
                listRaw("sticker_");

                for (int i = this.resources.size(); i >= 1; i--) {
                    int drawableResourceId = mContext.getResources().getIdentifier("sticker_" + i, "drawable", mContext.getPackageName());

                    CustomGridInfo item = new CustomGridInfo();
                    item.resource = drawableResourceId;
                    item.resourceName = "sticker_" + i;

                    if (type == TelmeLix.ADD)
                        item.type = TelmeLix.ADD;
                    else
                        item.type = TelmeLix.EDIT;
                    gridList.add(item);
                }
            } else if (type == TelmeLix.BLENDER_CHOSE) {

                listRaw("blender_");

                // blender_tutorial matches the prefix too, so it is left out of the count.
                for (int i = 1; i <= this.resources.size() - 1; i++) {
                    int drawableResourceId = mContext.getResources().getIdentifier("blender_" + i, "drawable", mContext.getPackageName());

                    CustomGridInfo item = new CustomGridInfo();
                    item.resource = drawableResourceId;
                    item.resourceName = "blender_" + i;

                    item.type = TelmeLix.BLENDER_CHOSE;
                    item.redniBroj = i;
                    gridList.add(item);
                }
                // Together with the final reverse, this leaves blender_1 first, and redniBroj
                // equals the number in the name.
                Collections.reverse(gridList);

            } else if (type == TelmeLix.MIRROR_CHOSE) {

                listRaw("mirror_");

                // Every name starting with mirror_ counts toward N, and items mirror_1 to mirror_N
                // are built whether or not each exists.
                for (int i = 1; i <= this.resources.size(); i++) {
                    int drawableResourceId = mContext.getResources().getIdentifier("mirror_" + i, "drawable", mContext.getPackageName());

                    CustomGridInfo item = new CustomGridInfo();
                    item.resource = drawableResourceId;
                    item.resourceName = "mirror_" + i;

                    item.type = TelmeLix.MIRROR_CHOSE;
                    item.redniBroj = i;
                    gridList.add(item);
                }
                Collections.reverse(gridList);

            } else if (type == TelmeLix.PIP_CHOSE) {

                listRaw("pip_");

                // Only half of the pip_ matches become items, for example 8 names starting with
                // pip_ give pip_1 to pip_4. Integer division drops an odd remainder.
                for (int i = 1; i <= this.resources.size() / 2; i++) {
                    int drawableResourceId = mContext.getResources().getIdentifier("pip_" + i, "drawable", mContext.getPackageName());

                    CustomGridInfo item = new CustomGridInfo();
                    item.resource = drawableResourceId;
                    item.resourceName = "pip_" + i;

                    item.type = TelmeLix.PIP_CHOSE;
                    item.redniBroj = i;
                    gridList.add(item);
                }
                Collections.reverse(gridList);

            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // An unmatched type reaches this line with an empty list.
        Collections.reverse(gridList);
        return gridList;
    }

    /**
     * Renders one thumbnail per item for FRAME2, FRAME or FILTER lists; any other list gives an
     * empty result. FRAME2 is chosen from currentType, while FRAME and FILTER are chosen from the
     * first item's type. Reads the context field, so getSourcePhotos must have run first.
     */
    public ArrayList<Bitmap> populateBitmapArrayByTypeForAdapter(ArrayList<CustomGridInfo> data, int currentType, GPUImage gpuImage) {
        ArrayList<Bitmap> bitmapArray = new ArrayList<Bitmap>();
        Bitmap bmp = null;
        Bitmap mask = null;
        if (currentType == TelmeLix.FRAME2) {

            for (CustomGridInfo item : data) {
                // The alpha of thumb_mask defines the thumbnail shape. The mask is drawn first,
                // then the item image is drawn with SRC_IN, so the image shows only where the mask
                // is opaque.
                mask = BitmapFactory.decodeResource(context.getResources(), context.getResources().getIdentifier("thumb_mask", "drawable", context.getPackageName()));

                // ARGB_4444 keeps an alpha channel for the masked shape at half the memory of
                // ARGB_8888.
                Bitmap pomBM = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), Bitmap.Config.ARGB_4444);
                Canvas c = new Canvas(pomBM);
                Paint p = new Paint();
                p.setAntiAlias(true);
                p.setFilterBitmap(true);
                p.setDither(false);
                Matrix matrix = new Matrix();
                c.drawBitmap(mask, matrix, p);

                Matrix matrix1 = new Matrix();
                Bitmap image = null;
                if (item.hasColor) {
                    // Both paths produce a 120x120 image, so the scale below always maps that
                    // square onto the mask size; for a 90x90 mask the factor is 0.75 on both axes.
                    image = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
                    image.eraseColor(item.color);
                } else {
                    image = BitmapFactory.decodeResource(context.getResources(), item.resource);
                    image = Bitmap.createScaledBitmap(image, 120, 120, false);
                }
                matrix1.postScale((float) mask.getWidth() / (float) image.getWidth(), (float) mask.getHeight() / (float) image.getHeight());
                Xfermode srcIn = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
                p.setXfermode(srcIn);
                c.drawBitmap(image, matrix1, p);
                bitmapArray.add(pomBM);

                // The source image can be recycled once drawn, because pomBM now holds the result.
                image.recycle();
            }
        } else {
            if (data.size() > 0) {
                if (data.get(0).type == TelmeLix.FRAME) {

                    for (CustomGridInfo item : data) {
                        // Only one decoded frame is kept at a time: the previous decode is
                        // recycled before the next one. The list receives a mutable copy, so
                        // recycling the decode leaves it intact, and the last decode is recycled
                        // after the branches.
                        if (bmp != null)
                            bmp.recycle();
                        bmp = BitmapFactory.decodeResource(context.getResources(), item.resource);

                        bitmapArray.add(bmp.copy(bmp.getConfig(), true));
                    }
                } else if (data.get(0).type == TelmeLix.FILTER) {
                    for (CustomGridInfo item : data) {
                        // objectValue must hold a GPUImageFilter, as the FILTER branch of
                        // getSourcePhotos stores; otherwise the cast throws.
                        GPUImageFilter filter = (GPUImageFilter) item.objectValue;

                        gpuImage.setFilter(filter);
                        // gpuImage must already hold the source image, and every filter in the
                        // loop runs on that same image.
                        bmp = gpuImage.getBitmapWithFilterApplied();

                        mask = BitmapFactory.decodeResource(context.getResources(), context.getResources().getIdentifier("thumb_mask", "drawable", context.getPackageName()));

                        Bitmap pomBM = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), Bitmap.Config.ARGB_4444);
                        Canvas c = new Canvas(pomBM);
                        Paint p = new Paint();
                        p.setAntiAlias(true);
                        p.setFilterBitmap(true);
                        p.setDither(false);
                        Matrix matrix = new Matrix();
                        c.drawBitmap(mask, matrix, p);

                        Matrix matrix1 = new Matrix();
                        c.drawBitmap(mask, matrix1, new Paint(Paint.DITHER_FLAG));

                        // Both scales divide by the longer side of the filtered bitmap, so it fits
                        // inside the mask and keeps its aspect ratio.
                        float sW = (float) mask.getWidth() / (float) Math.max(bmp.getWidth(), bmp.getHeight());
                        float sH = (float) mask.getHeight() / (float) Math.max(bmp.getWidth(), bmp.getHeight());

                        matrix1.postScale(sW, sH);
                        // Centers the image along its shorter side. Example: a 200x100 bitmap and
                        // a 100x100 mask give sW = sH = 0.5. Width is longer, so the x shift is 0
                        // and the y shift is 50 − 50·0.5 = 25, which centers the 50-pixel-high
                        // image.
                        matrix1.postTranslate(bmp.getWidth() > bmp.getHeight() ? 0 : (mask.getWidth() / 2 - bmp.getWidth() / 2 * sW),
                                bmp.getWidth() < bmp.getHeight() ? 0 : (mask.getHeight() / 2 - bmp.getHeight() / 2 * sH));


                        Xfermode srcIn = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
                        p.setXfermode(srcIn);
                        c.drawBitmap(bmp, matrix1, p);
                        bitmapArray.add(pomBM);

                    }
                    // Called once after the loop, so every filter above was applied to the same
                    // image first.
                    gpuImage.deleteImage();
                }
            }
        }
        // Recycles the last decoded frame or last filtered bitmap and the last mask; the returned
        // thumbnails are separate bitmaps owned by the caller.
        if (bmp != null)
            bmp.recycle();

        if (mask != null)
            mask.recycle();

        return bitmapArray;
    }


    /**
     * res is a file path, not a resource id. A bounds-only pass reads the dimensions without
     * allocating pixels, then the second pass decodes with the computed sample size; decodeFile
     * returns null when the file cannot be decoded.
     */
    public static Bitmap decodeSampledBitmapFromResource(String res, int reqWidth, int reqHeight) {

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(res, options);


        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(res, options);
    }

    /**
     * Returns the largest power of two that keeps both halved dimensions above the request.
     * Example: 4000x3000 with a request of 1000x750 gives halves 2000x1500. Both exceed the
     * request, so the size becomes 2; then 2000/2 = 1000 is not above 1000, so the loop stops at 2
     * and the file decodes at 2000x1500. An image already within bounds gets 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Both sides must still exceed the request after halving, so the loop stops as soon as
            // either side would reach it, and neither decoded side drops below the requested size.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }


    /**
     * Creates the filter reflectively through its no-argument constructor and sets amatorka as its
     * second input. On any exception the trace is printed and the result is null, or a filter
     * without its bitmap if only setBitmap failed.
     */
    public GPUImageFilter createBlendFilter(Context context, Class<? extends GPUImageTwoInputFilter> filterClass) {
        GPUImageTwoInputFilter filter = null;
        try {
            filter = filterClass.newInstance();
            filter.setBitmap(amatorka);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return filter;
    }

    /**
     * Collects every field of the generated drawable class whose name starts with name. Matching
     * is by prefix only, and Java reflection does not promise field order, so callers that need
     * numbered items build the names themselves.
     */
    public void listRaw(String name) {
        Field[] ID_Fields = R.drawable.class.getFields();

        if (this.resources != null) {
            // Clearing before replacing also empties any list a caller obtained earlier from the
            // public field.
            this.resources.clear();
        }
        this.resources = new ArrayList<Integer>();

        if (this.names != null) this.names.clear();
        this.names = new ArrayList<String>();


        for (Field f : ID_Fields) {
            if (f.getName().startsWith(name)) {
                ID_Fields[0].getGenericType().toString();

                // The id comes from getIdentifier on the field name, which needs the context field
                // to be set.
                int resImg = context.getResources().getIdentifier(f.getName(), "drawable", context.getPackageName());
                this.names.add(f.getName());
                this.resources.add(resImg);
            }
        }
    }

    /**
     * Returns "" without checking anything for builds that are not debug-signed and pass
     * checkFromGooglePlay. Otherwise it returns the concatenation of one newline-terminated
     * message per problem, which is "" when nothing is missing.
     */
    public String checkSettingsConfiguration(Context mContext) {
        // Stored first because proveri, listRaw and the network check inside checkFromGooglePlay
        // all read this field.
        context = mContext;

        // checkFromGooglePlay returns true when the device is offline, so an offline device with a
        // build that is not debug-signed skips every check.
        if (isDebuggable(mContext) || !checkFromGooglePlay(mContext)) {
            String textZaToast = "";


            if(Settings.getInstance(mContext).isBackground())
                textZaToast += proveri("icon_bgd");

            if (Settings.getInstance(mContext).isText()) {

                textZaToast += proveri("icon_font");
                textZaToast += proveri("icon_text");
                textZaToast += proveri("icon_text_color");
                textZaToast += proveri("icon_text_outline");
                textZaToast += proveri("icon_text_outline_size");
                textZaToast += proveri("text_btn_selected");
                textZaToast += proveri("text_color_tab");
                textZaToast += proveri("text_editor_bg");
            }

            if (Settings.getInstance(mContext).isDraw()) {

                textZaToast += proveri("icon_draw");
                textZaToast += proveri("icon_eraser");
                textZaToast += proveri("icon_pick_color");

                for (int i = 1; i <= 6; i++) {
                    textZaToast += proveri("eraser_stroke_" + i);
                }

            }

            if (Settings.getInstance(mContext).isPhoto()) {
                textZaToast += proveri("icon_photo");

                if (Settings.getInstance(mContext).isFlip()) {
                    textZaToast += proveri("icon_flip_x");
                    textZaToast += proveri("icon_flip_x_disabled");
                    textZaToast += proveri("icon_flip_y");
                    textZaToast += proveri("icon_flip_y_disabled");
                }

            }

            if (Settings.getInstance(mContext).isDuplicate()) {
                textZaToast += proveri("icon_duplicate");
                textZaToast += proveri("icon_duplicate_disabled");
            }

            if (Settings.getInstance(mContext).isStickers())
                textZaToast += proveri("icon_sticker");

            if (Settings.getInstance(mContext).isFrame()) {

                textZaToast += proveri("icon_frame");
                textZaToast += proveri("no_frame");

                String aspect = "";
                // For every configured aspect, expects one frame_default_W_H_k for each k from 1
                // to the number of icon_frame_default_ drawables. Example: 3 icons and aspects 1:1
                // and 4:3 require frame_default_1_1_1 to _3 and frame_default_4_3_1 to _3.
                listRaw("icon_frame_default_");
                for (String s : Settings.getInstance(context).getAspects()) {
                    aspect = s;

                    for (int i = 0; i < this.resources.size(); i++) {
                        int tmp = i + 1;
                        int resId = context.getResources().getIdentifier("frame_default_" + aspect.split(":")[0] + "_" + aspect.split(":")[1] + "_" + tmp, "drawable", context.getPackageName());
                        if (resId <= 0)
                            textZaToast += "frame_default_" + aspect.split(":")[0] + "_" + aspect.split(":")[1] + "_" + tmp + " \n";
                    }
                }

                listRaw("icon_frame_pattern_");
                // These four drawables are required only when at least one pattern icon exists.
                if (this.resources.size() > 0) {

                    textZaToast += proveri("pop_up_btn_left");
                    textZaToast += proveri("pop_up_btn_right");
                    textZaToast += proveri("text_color_tab");

                    textZaToast += proveri("pattern_tab");
                }

                for (String s : Settings.getInstance(context).getAspects()) {
                    aspect = s;
                    for (int i = 0; i < this.resources.size(); i++) {
                        int tmp = i + 1;
                        int resId = context.getResources().getIdentifier("frame_pattern_" + aspect.split(":")[0] + "_" + aspect.split(":")[1] + "_" + tmp, "drawable", context.getPackageName());
                        if (resId <= 0)
                            textZaToast += "frame_pattern_" + aspect.split(":")[0] + "_" + aspect.split(":")[1] + "_" + tmp + " \n";
                    }
                }
            }

            // Counts drawables whose names start with icon_aspect and compares that count with the
            // configured aspects. Too few icons is reported only when more than one aspect is
            // configured.
            this.listRaw("icon_aspect");
            if (this.resources.size() > Settings.getInstance(context).getAspects().size())
                textZaToast += "Ne trebaju vam ikonice za aspecte koji nisu ukljuceni kroz XML  \n";
            if (this.resources.size() < Settings.getInstance(context).getAspects().size() && Settings.getInstance(context).getAspects().size() != 1)
                textZaToast += "Nedostaju ikonice za neki aspect  \n";
            if (Settings.getInstance(context).getAspects().size() == 0)
                textZaToast += "Morate ukljuciti barem jedan aspect !  \n";

            // Colors are stored without '#'. Color.parseColor throws IllegalArgumentException for
            // text it cannot parse, and that color is reported with the '#' prepended.
            for (String color : Settings.getInstance(context).getColors()) {
                try {
                    Color.parseColor("#" + color);
                } catch (Exception ex) {
                    textZaToast += "#" + color + " \n";
                }
            }

            for (Font font : Settings.getInstance(context).getFonts()) {
                try {
                    // Fonts are looked up under assets/fonts. A missing file throws or yields
                    // null, and either case is reported.
                    Typeface type = Typeface.createFromAsset(mContext.getAssets(), "fonts/" + font.getFile());
                    if (type == null)
                        textZaToast += "fonts/" + font.getFile() + " \n";
                } catch (Exception ex) {
                    textZaToast += "fonts/" + font.getFile() + " \n";
                }
            }
            
            if(Settings.getInstance(context).isBlender()){
                textZaToast += proveri("icon_blender_switch");
                textZaToast += proveri("icon_blender_switch_sel");
                textZaToast += proveri("next_btn");
                textZaToast += proveri("previous_btn");
                textZaToast += proveri("icon_edit");
                
                // numOfBlenders must be an integer string, because Integer.valueOf throws
                // NumberFormatException otherwise and nothing here catches it. Every drawable name
                // with the blender_ prefix counts toward the total.
                listRaw("blender_");
                if (this.resources.size() < Integer.valueOf(context.getString(R.string.numOfBlenders)).intValue())
                    textZaToast += "Nema dovoljno grafike za prikaz dostupnih blendera (prikaz u dialogu) \n \nblender_1, blender_2 ... blender_"+context.getString(R.string.numOfBlenders);

                
                // Any drawable whose name starts with icon_blender satisfies this test, so
                // icon_blender_switch alone would be enough.
                listRaw("icon_blender");
                if (this.resources.size() == 0)
                    textZaToast += "Ne postoji grafika za blender (footer u editoru) \n \nicon_blender.png";
            }

            if(Settings.getInstance(context).isMirror()){
                textZaToast += proveri("next_btn");
                textZaToast += proveri("previous_btn");
                textZaToast += proveri("icon_edit");
                
                // Same count test as for blenders, using numOfMirrors and every name with the
                // mirror_ prefix.
                listRaw("mirror_");
                if (this.resources.size() < Integer.valueOf(context.getString(R.string.numOfMirrors)).intValue())
                    textZaToast += "Nema dovoljno grafike za prikaz dostupnih mirrora (prikaz u dialogu) \n \nmirror_1, mirror_2 ... mirror_"+context.getString(R.string.numOfMirrors);

                
                listRaw("icon_mirror");
                if (this.resources.size() == 0)
                    textZaToast += "Ne postoji grafika za mirror (footer u editoru) \n \nicon_mirror.png";
            }

            // The picture switch icons are needed when either PIP or blender is enabled, so they
            // are checked once for both.
            if (Settings.getInstance(context).isPip() || Settings.getInstance(context).isBlender()) {
                textZaToast += proveri("icon_picture1_switch");
                textZaToast += proveri("icon_picture1_switch_sel");
                textZaToast += proveri("icon_picture2_switch");
                textZaToast += proveri("icon_picture2_switch_sel");

            }
            
            return textZaToast;
            
            
        }
        return "";
    }

    /**
     * getIdentifier returns 0 when no drawable has that name. Each missing name gives one
     * newline-terminated line and a present name gives "", so results can simply be concatenated.
     */
    public String proveri(String ime) {
        if (context.getResources().getIdentifier(ime, "drawable", context.getPackageName()) == 0) {
            return "Nedostaje " + ime + " \n";
        }

        return "";
    }

    /**
     * Checks network type 0 (mobile) first, then type 1 (Wi-Fi), and returns true if either is
     * CONNECTED. Any exception, including one from an unset context, leaves false.
     */
    public boolean isNetworkOnline() {
        boolean status = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getNetworkInfo(0);
            if (netInfo != null && netInfo.getState() == NetworkInfo.State.CONNECTED) {
                status = true;
            } else {
                netInfo = cm.getNetworkInfo(1);
                if (netInfo != null && netInfo.getState() == NetworkInfo.State.CONNECTED)
                    status = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return status;
    }

    /**
     * Subject name of the default Android debug signing certificate.
     */
    private static final X500Principal DEBUG_DN = new X500Principal("CN=Android Debug,O=Android,C=US");

    /**
     * Parses each signing certificate as X.509 and returns true as soon as any subject equals
     * DEBUG_DN. A failed package lookup or certificate parse leaves false.
     */
    public boolean isDebuggable(Context ctx) {
        boolean debuggable = false;

        try {
            PackageInfo pinfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature signatures[] = pinfo.signatures;
            CertificateFactory cf = null;
            try {
                cf = CertificateFactory.getInstance("X.509");
            } catch (CertificateException e) {
                e.printStackTrace();
            }

            for (int i = 0; i < signatures.length; i++) {
                ByteArrayInputStream stream = new ByteArrayInputStream(signatures[i].toByteArray());
                X509Certificate cert = (X509Certificate) cf.generateCertificate(stream);
                debuggable = cert.getSubjectX500Principal().equals(DEBUG_DN);
                if (debuggable)
                    break;
            }
        } catch (PackageManager.NameNotFoundException | CertificateException e) {
        }
        return debuggable;
    }

    /**
     * Returns false only when the device is online and the installer recorded for this package is
     * missing or does not start with com.android.vending. When offline or on an exception it
     * returns true. The network check reads the context field, not c.
     */
    public boolean checkFromGooglePlay(Context c) {
        if (isNetworkOnline()) {
            try {
                String installer = c.getPackageManager().getInstallerPackageName(c.getPackageName());

                if (installer == null || !installer.startsWith("com.android.vending")) {
                    return false;
                }
            } catch (Exception e) {
            }
        }

        return true;
    }

    /**
     * Builds a palette of 222 colors: six grays, then six shades for each of 36 hues.
     */
    public ArrayList<Integer> generateColors() {
        colors = new ArrayList<Integer>();

        int saturationSteps = 4;
        double stratuationStep = (double) 1 / saturationSteps;

        int brightnessSteps = 4;
        double brightnessStep = (double) 1 / brightnessSteps;

        int hueSteps = 36;
        double hueStep = (double) 360 / hueSteps;


        float hsv[] = new float[3];

        // Zero saturation with V = 1.0, 0.8, 0.6, 0.4, 0.2, 0.0 runs from white down to black.
        for (int i = 0; i < 6; i++) {
            hsv[0] = 0;
            hsv[1] = 0;
            hsv[2] = (float) ((double) (5 - i) / 5);

            colors.add(Color.HSVToColor(hsv));
        }

        // Hue advances in steps of 10 degrees from 0 to 350, giving 36 hues.
        for (double currentHue = 0; currentHue < 360; currentHue += hueStep) {
            // Saturation takes 0.25, 0.5, 0.75 and 1.0 at full brightness. Steps of 0.25 add up
            // exactly in binary, so the <= 1 test admits 1.0.
            for (double currentStratuation = stratuationStep; currentStratuation <= 1; currentStratuation += stratuationStep) {
                hsv[0] = (float) currentHue;
                hsv[1] = (float) currentStratuation;
                hsv[2] = 1;

                colors.add(Color.HSVToColor(hsv));
                if (colors.size() == 42) {
                    Log.e("", "");
                }
            }

            // Full saturation at brightness 0.75 and then 0.5; the loop stops once brightness
            // falls below 0.5. Each hue therefore adds 4 + 2 = 6 colors, and the total is 6 + 36 ×
            // 6 = 222.
            for (double currentStratuation = 1, currentBrightness = 1 - brightnessStep; 2 * brightnessStep <= currentBrightness; currentBrightness -= brightnessStep) {
                hsv[0] = (float) currentHue;
                hsv[1] = (float) currentStratuation;
                hsv[2] = (float) currentBrightness;

                colors.add(Color.HSVToColor(hsv));
                if (colors.size() == 42) {
                    Log.e("", "");
                }
            }

        }


        // The same list is also left in the colors field.
        return colors;
    }
}

/*
 * Runs the picture-in-picture editor: a full-size background image sits under a smaller inner
 * image that is clipped by a mask drawable and covered by a matching frame drawable, both picked
 * by the shared frame number TelmeLix.CURRENT_PIP. Three option icons switch the tool row between
 * choosing the frame, editing the background and editing the inner image, and each button's
 * Integer tag carries the type constant that clickedOnSomethingElse dispatches on. Replacement
 * images come back from MainActivity through onActivityResult, and filters are rendered with
 * GPUImage from a kept unfiltered copy of the bitmap. Frame changes run in ChangeTask: the mask
 * borders are measured off the UI thread and then used to pad the mask layer and size the inner
 * image area.
 */
package com.telmeLix;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.kovacnicaCmsLibrary.CMSMain;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.telmeLix.gpuimage.GPUImage;
import com.telmeLix.gpuimage.GPUImageFilter;
import com.telmeLix.gpuimage.GPUImageGaussianBlurFilter;
import com.telmeLix.helpers.GPUImageGLSurfaceView;
import com.telmeLix.helpers.appHelpers.TelmeLix;
import com.telmeLix.helpers.mirror.MaskableFrameLayout;
import com.telmeLix.helpers.pip.PiPController;
import com.telmeLix.helpers.pip.PipAreaView;
import com.telmeLix.models.Settings;

import java.util.ArrayList;
import java.util.Collections;

public class PipEditorActivity extends EditorActivity {

	/**
	 * Layout wrapper for the editing area; backgroundPip is the full-size image view and pip is
	 * the masked inner image view.
	 */
	public RelativeLayout pipContainer;
	public PipAreaView backgroundPip;
	public PipAreaView pip;
	LinearLayout pipLayout;
	ImageView	pipOption1, pipOption2, pipOption3;
	DisplayImageOptions defaultOptions;
	int width;
	int height;
	PiPController piPController;
	/**
	 * Paths shared by both PipAreaView.init calls; after a new inner image is picked it holds only
	 * that one path, which the next ChangeTask hands to pip again.
	 */
	ArrayList<String> imagesPath = new ArrayList<String>();
	MaskableFrameLayout maskableMask;
	ImageView topImage;
	/**
	 * Static, so these outlive this activity instance; initView resets them each time the views
	 * are built.
	 */
	public static GPUImageFilter pip_filter;
	public static int filterPosition = -1;
	View.OnClickListener pipClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			populatePipOptions(v);
		}
	};
	/**
	 * Set only while onActivityResult blurs a newly picked background, so setImageWithFilter keeps
	 * the blurred result as the base bitmap.
	 */
	boolean newBackgroundImage=false;
	/**
	 * True from ChangeTask.onPreExecute until onPostExecute or onCancelled; changePip starts no
	 * new task while it is set.
	 */
	boolean changeInProgress=false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// Both fields are assigned before super.onCreate runs; populatePip comes after it because
		// it needs the option views that initView assigns.
		displayLayout = R.layout.activity_pip_editor;
		// An empty or failing URI shows no_picture instead; RGB_565 uses two bytes per pixel and
		// has no alpha channel.
		defaultOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.no_picture).showImageOnFail(R.drawable.no_picture).cacheInMemory(true).considerExifParams(false).bitmapConfig(Bitmap.Config.RGB_565).build();
		
		super.onCreate(savedInstanceState);
		populatePip();
	}

	@Override
	public void initView() {
		pipContainer = (RelativeLayout) findViewById(R.id.pipContainer);
		backgroundPip = ((PipAreaView) findViewById(R.id.backgroundPip));
		backgroundPip.setEditorActivity(this);
		pip = (PipAreaView) findViewById(R.id.pip);
		pip.setVisibility(View.GONE);
		maskableMask = (MaskableFrameLayout) findViewById(R.id.maskableMask);
		topImage = (ImageView) findViewById(R.id.topImage);
		pipLayout = (LinearLayout) findViewById(R.id.pipLayout);
		pipOption1 = (ImageView) findViewById(R.id.pipOption1);
		pipOption1.setOnClickListener(pipClickListener);
		pipOption2 = (ImageView) findViewById(R.id.pipOption2);
		pipOption2.setOnClickListener(pipClickListener);
		pipOption3 = (ImageView) findViewById(R.id.pipOption3);
		pipOption3.setOnClickListener(pipClickListener);
		// Resetting the static filter state here keeps a filter chosen in an earlier editor
		// session from carrying into this one.
		pip_filter=null;
		filterPosition=-1;
		super.initView();
	}
	
	/**
	 * Resets all three option icons to their unselected drawables, then highlights the tapped one
	 * and rebuilds tool buttons 1 to 3 with new images, tags and visibility for that mode.
	 */
	public void populatePipOptions(View v) {
		this.pipOption1.setImageResource(getResources().getIdentifier("icon_picture_in_picture", "drawable", getPackageName()));
		this.pipOption2.setImageResource(getResources().getIdentifier("icon_picture_in_picture2", "drawable", getPackageName()));
		this.pipOption3.setImageResource(getResources().getIdentifier("icon_picture_in_picture3", "drawable", getPackageName()));
		switch (v.getId()) {
		case R.id.pipOption1:
			// The chooser dialog opens only on a second tap: populatePip leaves WHAT_IS_SELECTED
			// at PIP, so the first tap on option 1 just sets PIP_CHOSE and the next one opens the
			// dialog.
			if (WHAT_IS_SELECTED==TelmeLix.PIP_CHOSE) {
				openDialog(TelmeLix.PIP_CHOSE,false);
			}
			this.pipOption1.setImageResource(getResources().getIdentifier("icon_picture_in_picture_sel", "drawable", getPackageName()));
			getImageViewByNumber(1,false).setImageResource(getResources().getIdentifier("previous_btn", "drawable", getPackageName()));
			getImageViewByNumber(1,false).setTag(Integer.valueOf(TelmeLix.PIP_PREVIOUS));
			getImageViewByNumber(1,false).setVisibility(View.VISIBLE);
			if(TelmeLix.CURRENT_PIP == 1)
			{
				// Dims the previous button at frame 1, the lowest frame number; the next button is
				// dimmed the same way at the count read from numOfPips.
				getImageViewByNumber(1,false).setAlpha(127);
			}
			getImageViewByNumber(2,false).setImageResource(getResources().getIdentifier("next_btn", "drawable", getPackageName()));
			getImageViewByNumber(2,false).setTag(Integer.valueOf(TelmeLix.PIP_NEXT));
			getImageViewByNumber(2,false).setVisibility(View.VISIBLE);
			// Integer.valueOf parses the string resource, so a non-numeric numOfPips throws
			// NumberFormatException.
			if(TelmeLix.CURRENT_PIP == Integer.valueOf(getString(R.string.numOfPips)))
			{
				getImageViewByNumber(2,false).setAlpha(127);
			}
			getImageViewByNumber(3,false).setImageResource(getResources().getIdentifier("icon_edit", "drawable", getPackageName()));
			getImageViewByNumber(3,false).setTag(Integer.valueOf(TelmeLix.PIP_CHOSE));
			getImageViewByNumber(3,false).setVisibility(View.VISIBLE);
			toolMenuLayout.setWeightSum(3f);
			WHAT_IS_SELECTED = TelmeLix.PIP_CHOSE;
			notifyWhatIsSelectChange(WHAT_IS_SELECTED);
			break;
		case R.id.pipOption2:
			this.pipOption2.setImageResource(getResources().getIdentifier("icon_picture_in_picture2_sel", "drawable", getPackageName()));
			toolMenuLayout.setWeightSum(2f);
			getImageViewByNumber(1,false).setImageResource(getResources().getIdentifier("icon_filter", "drawable", getPackageName()));
			getImageViewByNumber(1,false).setTag(Integer.valueOf(TelmeLix.FILTER));
			getImageViewByNumber(1,false).setVisibility(View.VISIBLE);
			// Alpha goes back to 255 because this same button may have been dimmed to 127 by the
			// frame-chooser layout.
			getImageViewByNumber(1,false).setAlpha(255);
			getImageViewByNumber(3,false).setVisibility(View.GONE);
			getImageViewByNumber(2,false).setImageResource(getResources().getIdentifier("icon_edit", "drawable", getPackageName()));
			getImageViewByNumber(2,false).setTag(Integer.valueOf(TelmeLix.PIP_CHANGE_BACKGROUND));
			getImageViewByNumber(2,false).setVisibility(View.VISIBLE);
			getImageViewByNumber(2,false).setAlpha(255);
			selectBackground=true;
			WHAT_IS_SELECTED = TelmeLix.PIP_BACKGROUND;
			notifyWhatIsSelectChange(WHAT_IS_SELECTED);
			// Points the shared selected path at the background's last image; option 3 does the
			// same for the inner image.
			TelmeLix.selectedPath = backgroundPip.getLastImage().path;
			break;
		case R.id.pipOption3:
			this.pipOption3.setImageResource(getResources().getIdentifier("icon_picture_in_picture3_sel", "drawable", getPackageName()));
			toolMenuLayout.setWeightSum(2f);
			getImageViewByNumber(1,false).setImageResource(getResources().getIdentifier("icon_filter", "drawable", getPackageName()));
			getImageViewByNumber(1,false).setTag(Integer.valueOf(TelmeLix.FILTER));
			getImageViewByNumber(1,false).setVisibility(View.VISIBLE);
			getImageViewByNumber(1,false).setAlpha(255);
			getImageViewByNumber(3,false).setVisibility(View.GONE);
			getImageViewByNumber(2,false).setImageResource(getResources().getIdentifier("icon_edit", "drawable", getPackageName()));
			getImageViewByNumber(2,false).setTag(Integer.valueOf(TelmeLix.PIP_CHANGE_PIP));
			getImageViewByNumber(2,false).setVisibility(View.VISIBLE);
			getImageViewByNumber(2,false).setAlpha(255);
			selectBackground=false;
			WHAT_IS_SELECTED = TelmeLix.PIP_PIP;
			notifyWhatIsSelectChange(WHAT_IS_SELECTED);
			TelmeLix.selectedPath = pip.getLastImage().path;
			break;
		}
	}

	@Override
	public void firstInitWindow() {
		// Builds names like pip_3_mask for CURRENT_PIP 3; getIdentifier returns 0 when no such
		// drawable exists.
		int identif = getResources().getIdentifier("pip_" + TelmeLix.CURRENT_PIP + "_mask", "drawable", getPackageName());
		maskableMask.setMask(identif);
		
		identif = getResources().getIdentifier("pip_" + TelmeLix.CURRENT_PIP , "drawable", getPackageName());

		ImageLoader.getInstance().displayImage("drawable://"+identif, topImage, defaultOptions);
		// The controller is built from the centre container's layout size, so these sizes must be
		// set before this runs.
		width = centerContainer.getLayoutParams().width;
		height = centerContainer.getLayoutParams().height;
		piPController = new PiPController(this, width, height, scale);
		identif = getResources().getIdentifier("pip_" + TelmeLix.CURRENT_PIP + "_mask", "drawable", getPackageName());
		int [] borders = piPController.getMaskBorder(identif);
		// Each border is mask-pixel coordinates scaled to the container by multiplying before the
		// integer division, e.g. with a 1000 px high mask and height 500, borders[1]=200 gives
		// left padding 100 and borders[3]=800 gives right padding 500-400=100.
		maskableMask.setPadding(borders[1] *	piPController.height	/ piPController.mask.getHeight(), borders[0] * piPController.width / piPController.mask.getWidth(), piPController.height - borders[3] * piPController.height / piPController.mask.getHeight(),
				piPController.width - borders[2] * piPController.width / piPController.mask.getWidth());
		pip.setVisibility(View.VISIBLE);
		pip.setEditorActivity(this);
		// The inner area's size is the scaled gap between opposite borders, e.g. borders[0]=100
		// and borders[2]=700 on a 1000 px wide mask with width 600 give 420-60=360.
		pip.setCenterContainerHeight(borders[2] * piPController.width / piPController.mask.getWidth() - borders[0] * piPController.width / piPController.mask.getWidth());
		pip.setCenterContainerWidth(borders[3] * piPController.height / piPController.mask.getHeight() - borders[1] * piPController.height / piPController.mask.getHeight());
		backgroundPip.setCenterContainerHeight(height);
		backgroundPip.setCenterContainerWidth(width);
		// Both views are initialised from the same paths; backgroundView is set first so
		// backgroundPip is flagged before its init runs.
		Collections.addAll(imagesPath, allPath);
		backgroundPip.backgroundView = true;
		backgroundPip.init(imagesPath, null);
		pip.init(imagesPath, null);
		// The progress bar is hidden only once both views are initialised.
		progressBar.setVisibility(View.GONE);
		progressBar.clearAnimation();
	}

	@Override
	public void iAmOnResume() {
		// Rebuilds the PIP toolbar on resume only when Settings reports PIP mode.
		if(Settings.getInstance(getApplicationContext()).isPip())
			populatePip();
	}

	@Override
	public void clearSpecificLayout() {
		pipLayout.setVisibility(View.GONE);
		super.clearSpecificLayout();
	}

	/**
	 * Puts the toolbar into the PIP main mode: option 1 highlighted and buttons set to previous,
	 * next and choose frame, with the same dimming rules as populatePipOptions, but
	 * WHAT_IS_SELECTED set to PIP rather than PIP_CHOSE.
	 */
	public void populatePip() {
		toolMenuLayout.setVisibility(View.VISIBLE);
		currentMainType = TelmeLix.PIP;
		changeMainType(currentMainType);
		this.pipOption1.setImageResource(getResources().getIdentifier("icon_picture_in_picture_sel", "drawable", getPackageName()));
		this.pipOption2.setImageResource(getResources().getIdentifier("icon_picture_in_picture2", "drawable", getPackageName()));
		this.pipOption3.setImageResource(getResources().getIdentifier("icon_picture_in_picture3", "drawable", getPackageName()));
		refreshAlloptions(TelmeLix.PIP);
		pipLayout.setVisibility(View.VISIBLE);
		WHAT_IS_SELECTED = TelmeLix.PIP;
		notifyWhatIsSelectChange(WHAT_IS_SELECTED);
		// Fixed 20 px left inset for the option row.
		pipLayout.setPadding(20, 0, 0, 0);
		getImageViewByNumber(1,false).setImageResource(getResources().getIdentifier("previous_btn", "drawable", getPackageName()));
		getImageViewByNumber(1,false).setTag(Integer.valueOf(TelmeLix.PIP_PREVIOUS));
		getImageViewByNumber(1,false).setVisibility(View.VISIBLE);
		if(TelmeLix.CURRENT_PIP == 1)
		{
			getImageViewByNumber(1,false).setAlpha(127);
		}
		getImageViewByNumber(2,false).setImageResource(getResources().getIdentifier("next_btn", "drawable", getPackageName()));
		getImageViewByNumber(2,false).setTag(Integer.valueOf(TelmeLix.PIP_NEXT));
		getImageViewByNumber(2,false).setVisibility(View.VISIBLE);
		if(TelmeLix.CURRENT_PIP == Integer.valueOf(getString(R.string.numOfPips)))
		{
			getImageViewByNumber(2,false).setAlpha(127);
		}
		getImageViewByNumber(3,false).setImageResource(getResources().getIdentifier("icon_edit", "drawable", getPackageName()));
		getImageViewByNumber(3,false).setTag(Integer.valueOf(TelmeLix.PIP_CHOSE));
		getImageViewByNumber(3,false).setVisibility(View.VISIBLE);
		toolMenuLayout.setWeightSum(3f);
	}

	@Override
	public void visibilityToGone() {
		pipLayout.setVisibility(View.GONE);
		
	}

	@Override
	public void checkWhatToSelect(int currentType) {
		if(Settings.getInstance(getApplicationContext()).isPip())
			populatePip();
		else
			super.checkWhatToSelect(currentType);
	}

	@Override
	public void clickedOnSomethingElse(View v, int type) {
		// Looks up the tapped view again by its id so its background can be changed.
		ImageView current = (ImageView) findViewById(v.getId());
		// PIP is the main-menu type for this editor. Tapping it again while it is already the main
		// type reopens the chooser.
		if (type == TelmeLix.PIP) {
			refreshAlloptions(type);
			toolMenuLayout.setWeightSum(6f);
			current.setBackgroundResource(getResources().getIdentifier("footer_btn_selected", "drawable", getPackageName()));
			currentMainType = type;
			changeMainType(currentMainType);
			if (previousMainType == currentMainType) {
				openDialog(TelmeLix.PIP_CHOSE, false);
				// populatePip runs after this in every PIP branch, so its tool layout and
				// WHAT_IS_SELECTED value of PIP are what remain.
				populatePipOptions(this.findViewById(R.id.pipOption1));
			}
			populatePip();

		} else if (type == TelmeLix.PIP_CHANGE_BACKGROUND) {
			// The picked image returns in onActivityResult, where the request code tells the
			// background and inner-image cases apart.
			Intent i = new Intent(this, MainActivity.class);
	
			startActivityForResult(i, TelmeLix.PIP_CHANGE_BACKGROUND);
		} else if (type == TelmeLix.PIP_CHANGE_PIP) {
			Intent i = new Intent(this, MainActivity.class);
	
			startActivityForResult(i, TelmeLix.PIP_CHANGE_PIP);
		} else if (type == TelmeLix.PIP_PREVIOUS) {
			// Frame numbers stay between 1 and numOfPips; at a bound the tap does nothing and no
			// interstitial is shown.
			if (TelmeLix.CURRENT_PIP != 1) {
				TelmeLix.CURRENT_PIP--;
				changePip();
				// Stepping back always leaves a frame ahead, so the next button is undimmed.
				getImageViewByTypeInTag(TelmeLix.PIP_NEXT, false).setAlpha(255);
				if(TelmeLix.CURRENT_PIP == 1)
				{
					currentImage.setAlpha(127);
				}
				CMSMain.showInterstitialForActionID(PipEditorActivity.this, getString(R.string.cms_change_effect));
			}
			
		} else if (type == TelmeLix.PIP_NEXT) {
			if (TelmeLix.CURRENT_PIP != Integer.valueOf(getString(R.string.numOfPips))) {
				TelmeLix.CURRENT_PIP++;
				changePip();
				// Stepping forward always leaves a frame behind, so the previous button is
				// undimmed.
				getImageViewByTypeInTag(TelmeLix.PIP_PREVIOUS, false).setAlpha(255);
				if(TelmeLix.CURRENT_PIP == Integer.valueOf(getString(R.string.numOfPips)))
				{
					currentImage.setAlpha(127);
				}
				CMSMain.showInterstitialForActionID(PipEditorActivity.this, getString(R.string.cms_change_effect));
			}
		} else if(type == TelmeLix.PIP_CHOSE)
		{
			openDialog(TelmeLix.PIP_CHOSE, false);
			populatePipOptions(this.findViewById(R.id.pipOption1));
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed picks change nothing; only the first returned path is used.
		if(resultCode==RESULT_OK)
		{
			String [] allPath = data.getStringArrayExtra(MainActivity.EXTRA_ALL_PATH);
			if(requestCode==TelmeLix.PIP_CHANGE_BACKGROUND)
			{
				PipAreaView.Img image = backgroundPip.getLastImage();
				image.reloadImage(allPath[0]);
				TelmeLix.selectedPath =allPath[0];
				// setImageWithFilter runs synchronously, so the flag is true for exactly this
				// call. The blur reaches the background only when WHAT_IS_SELECTED is
				// PIP_BACKGROUND, which option 2, the layout offering this button, sets.
				this.newBackgroundImage =true;
				setImageWithFilter(this.getApplicationContext(), new GPUImageGaussianBlurFilter(), 20);
				this.newBackgroundImage =false;
				this.backgroundPip.invalidate();
			} else
			{
				if(requestCode==TelmeLix.PIP_CHANGE_PIP)
				{
					PipAreaView.Img image = pip.getLastImage();
					image.reloadImage(allPath[0]);
					TelmeLix.selectedPath =allPath[0];
					// A new inner image starts unfiltered, and imagesPath is replaced so the next
					// ChangeTask re-initialises pip with this one path.
					image.filterPosition =-1;
					pip_filter=null;
					imagesPath.clear();
					imagesPath.add(allPath[0]);
					pip.invalidate();
				}
			}
		}
	}
	

	@Override
	public void setImageWithFilter(Context mContext, GPUImageFilter filter, int position) {

		if (WHAT_IS_SELECTED == TelmeLix.PIP_BACKGROUND) {

			this.backgroundPip.selectLastImageByType(1);
			if (backgroundPip.isImageSelected()) {
				if (this.backgroundPip.getSelectedImage().resourceType == 1) {
					PipAreaView.Img image = this.backgroundPip.getSelectedImage();
					Bitmap similiar = null;
					// keep the unfiltered original unless a new background was just loaded
					if(image.nativeBitmap==null)
					{
						similiar = image.b.copy(image.b.getConfig(), true);
						if(!this.newBackgroundImage)
							image.nativeBitmap = image.b.copy(image.b.getConfig(), true);

					}
					else
					{
						similiar = image.nativeBitmap.copy(image.nativeBitmap.getConfig(), true);
					}
					PipAreaView.lookAtLastValues=true;
					GPUImage gpuImage = new GPUImage(mContext);
					gpuImage.setGLSurfaceView(new GPUImageGLSurfaceView(mContext));
					gpuImage.setImage(similiar);
					gpuImage.setFilter(filter);
					image.b = gpuImage.getBitmapWithFilterApplied();
					// For a newly loaded background the blurred result becomes the base, so later
					// filters are drawn over the blur.
					if(this.newBackgroundImage)
						image.nativeBitmap = image.b.copy(image.b.getConfig(), true);
					image.drawable = new BitmapDrawable(getResources(), image.b);
					image.filterPosition = position;
					this.backgroundPip.invalidate();
					// The working copy is recycled once the filtered bitmap has been assigned to
					// the image.
					similiar.recycle();
				}
			}

		} else {
			// The static filter is recorded even when no inner image is selected or filtered.
			pip_filter = filter;

			this.pip.selectLastImageByType(1);
			if (pip.isImageSelected()) {
				if (this.pip.getSelectedImage().resourceType == 1) {

					PipAreaView.Img image = this.pip.getSelectedImage();
					Bitmap similiar = null;
					if(image.nativeBitmap==null)
					{
						similiar = image.b.copy(image.b.getConfig(), true);
						image.nativeBitmap = image.b.copy(image.b.getConfig(), true);
					}
					else
					{
						similiar = image.nativeBitmap.copy(image.nativeBitmap.getConfig(), true);
					}
					PipAreaView.lookAtLastValues=true;
					GPUImage gpuImage = new GPUImage(mContext);
					gpuImage.setGLSurfaceView(new GPUImageGLSurfaceView(mContext));
					gpuImage.setImage(similiar);
					gpuImage.setFilter(filter);
					image.b = gpuImage.getBitmapWithFilterApplied();
					image.drawable = new BitmapDrawable(getResources(), image.b);
					image.filterPosition = position;
					filterPosition = position;
					this.pip.invalidate();
					similiar.recycle();
				}
			}

		}

	}
	
	public void changePip()
	{
		// Requests made while a change is running are not queued: the running task reads
		// CURRENT_PIP in onPreExecute and starts once more when it has moved on meanwhile.
		if(!changeInProgress){
		// On Honeycomb and later, execute() runs tasks one after another, so the thread-pool
		// executor keeps this task from waiting behind other AsyncTasks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new ChangeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
		} else {
			new ChangeTask().execute((Void) null);
		}
		}
	}
	
	/**
	 * Swaps the mask and frame for TelmeLix.CURRENT_PIP. Mask borders are computed off the UI
	 * thread, and every view change happens in the UI-thread callbacks. While it runs,
	 * changeInProgress makes changePip ignore further requests until it is done.
	 */
	public class ChangeTask extends AsyncTask<Void, Integer, Boolean> {
		/**
		 * Resource ids and the frame number captured in onPreExecute; borders is filled in
		 * doInBackground and read in onProgressUpdate.
		 */
		int maskResourceId;
		int shapeResourceId;
		int [] borders;
		int pipShown;

		@Override
		protected void onPreExecute() {
			changeInProgress = true;
			maskableMask.setVisibility(View.INVISIBLE);
			topImage.setVisibility(View.INVISIBLE);
			progressBar.setVisibility(View.VISIBLE);
			progressBar.invalidate();
			startAnimationForProgress();
			// Records which frame this run shows, so onPostExecute can tell whether CURRENT_PIP
			// moved on while the task ran.
			pipShown = TelmeLix.CURRENT_PIP;
			maskResourceId =  getResources().getIdentifier("pip_" + TelmeLix.CURRENT_PIP + "_mask", "drawable", getPackageName());
			shapeResourceId = getResources().getIdentifier("pip_" + TelmeLix.CURRENT_PIP , "drawable", getPackageName());
			maskableMask.setMask(maskResourceId);
			ImageLoader.getInstance().displayImage("drawable://"+shapeResourceId, topImage, defaultOptions);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Only the border measurement runs off the UI thread; the two progress values are step
			// codes, not percentages, and are delivered in order, so padding and sizing happen
			// before pip.init.
			borders = piPController.getMaskBorder(maskResourceId);
			publishProgress(10);
			publishProgress(20);
			return true;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			if(values[0]==10)
			{
				maskableMask.setPadding(borders[1] *	piPController.height	/ piPController.mask.getHeight(), borders[0] * piPController.width / piPController.mask.getWidth(), piPController.height - borders[3] * piPController.height / piPController.mask.getHeight(),
						piPController.width - borders[2] * piPController.width / piPController.mask.getWidth());
				// The inner area is cleared and resized for the new mask before step 20 fills it
				// again from imagesPath.
				pip.clearPiPAreaView();
				pip.setCenterContainerHeight(borders[2] * piPController.width / piPController.mask.getWidth() - borders[0] * piPController.width / piPController.mask.getWidth());
				pip.setCenterContainerWidth(borders[3] * piPController.height / piPController.mask.getHeight() - borders[1] * piPController.height / piPController.mask.getHeight());
			}
			else if(values[0]==20)
				pip.init(imagesPath, null);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			maskableMask.setVisibility(View.VISIBLE);
			topImage.setVisibility(View.VISIBLE);
			progressBar.clearAnimation();
			progressBar.setVisibility(View.GONE);
			// The flag is cleared before the rerun check so changePip can start again. For
			// example, tapping next twice quickly moves from 2 to 3 and starts a task showing 3;
			// the second tap sets 4 and is ignored, and 4 differs from 3 here, so 4 is loaded.
			changeInProgress = false;
			if (pipShown != TelmeLix.CURRENT_PIP)
				changePip();
		}

		@Override
		protected void onCancelled() {
			// Restores the same views as onPostExecute but does not rerun for a changed frame.
			maskableMask.setVisibility(View.VISIBLE);
			topImage.setVisibility(View.VISIBLE);
			progressBar.clearAnimation();
			progressBar.setVisibility(View.GONE);
			changeInProgress = false;
		}
	}

}

package com.telmeLix;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.kovacnicaCmsLibrary.CMSActivity;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.telmeLix.helpers.Helper;
import com.telmeLix.helpers.appHelpers.TelmeLix;
import com.telmeLix.models.Settings;

import java.util.ArrayList;

/**
 * Photo picker, opened by the start screen, the finish screen's "new picture" and the editors.
 * How many photos may be picked follows the module left on in Settings:
 * Mirror, Pip or single photo: one (a new tap replaces the pick)
 * Blender: exactly two
 * Collage: up to TelmeLix.MAX_PHOTOS, less the photos already in the editor when it adds to one
 *
 * TelmeLix.NUM_OF_SELECTED_IMAGES counts the photos in the picture, so every pick adds one to it
 * and every unpick (and Back, for the picks not continued with) takes it back.
 */
public class MainActivity extends CMSActivity {
	/**
	 * Name of the String[] extra that carries the picked paths, in the order picked
	 */
	public static final String EXTRA_ALL_PATH = "all_path";
	/**
	 * Columns of the gallery grid, cells are made square from it
	 */
	static final int NUM_COLUMNS = 3;

	/**
	 * Grid that holds thumbnails of all photos on the device
	 */
	GridView gridGallery;
	/**
	 * Continue button
	 */
	View btnGalleryOk;
	/**
	 * Shown instead of the grid when the device has no photos
	 */
	ImageView imgNoMedia;
	/**
	 * Tells what to pick (blender only)
	 */
	TextView infoTextView;
	/**
	 * Adapter of the grid
	 */
	GalleryAdapter adapter;
	/**
	 * Paths of all photos, newest first
	 */
	ArrayList<String> allImages = new ArrayList<String>();
	/**
	 * Picked paths in the order they were picked
	 */
	ArrayList<String> selectedPaths = new ArrayList<String>();
	/**
	 * True when an editor is open and waits for the picked paths as a result
	 */
	boolean startedFromEditor;
	/**
	 * TelmeLix.NUM_OF_SELECTED_IMAGES when the picker opened: the editor's count when it adds to
	 * an open editor, 0 otherwise
	 */
	int startCount;
	/**
	 * Thumbnail options for the image loader
	 */
	DisplayImageOptions thumbOptions;

	/**
	 * Nothing may be read from TelmeLix counts before startCount is set here, because
	 * updateSelectedCount overwrites NUM_OF_SELECTED_IMAGES from it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// getCallingActivity() is non-null only when this screen was started with
		// startActivityForResult, so either that or the global flag counts as an open editor.
		startedFromEditor = TelmeLix.isStartedFromEditor || getCallingActivity() != null;
		// A new picture starts with no photos, adding to an editor starts from its count.
		startCount = startedFromEditor ? TelmeLix.NUM_OF_SELECTED_IMAGES : 0;
		// Runs before any pick, so a count left over from an earlier picture is reset to
		// startCount at once.
		updateSelectedCount();
		// Must run before initView, because the adapter's rows use thumbOptions.
		initImageLoader();
		initView();
		// Runs after initView, because it notifies the adapter and toggles the grid views that
		// initView finds.
		loadImages();
	}

	/**
	 * Initialises the shared image loader when nobody has yet, in the same style as CustomDialog
	 */
	private void initImageLoader() {
		// The loader is shared by the whole process, so these defaults apply only when no other
		// screen has set it up first.
		if (!ImageLoader.getInstance().isInited()) {
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.cacheOnDisc()
					.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
					.bitmapConfig(Bitmap.Config.RGB_565)
					.build();
			ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(getApplicationContext())
					.defaultDisplayImageOptions(options)
					.memoryCache(new WeakMemoryCache());
			ImageLoader.getInstance().init(builder.build());
		}
		// Built on every create and passed on each display, so thumbnails get these options
		// however the loader was set up. RGB_565 takes 2 bytes per pixel instead of 4, and
		// considerExifParams turns thumbnails upright.
		thumbOptions = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.considerExifParams(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.showImageOnLoading(R.drawable.no_picture)
				.showImageForEmptyUri(R.drawable.no_picture)
				.showImageOnFail(R.drawable.no_picture)
				.build();
	}

	/**
	 * Finds views, sets listeners and the info text
	 */
	public void initView() {
		gridGallery = (GridView) findViewById(R.id.gridGallery);
		btnGalleryOk = (View) findViewById(R.id.btnGalleryOk);
		imgNoMedia = (ImageView) findViewById(R.id.imgNoMedia);
		infoTextView = (TextView) findViewById(R.id.infoTextView);

		adapter = new GalleryAdapter(this);
		gridGallery.setAdapter(adapter);
		gridGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onPhotoClicked(position);
			}
		});
		btnGalleryOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onContinue();
			}
		});

		if (getEditorClass() == BlenderEditorActivity.class) {
			infoTextView.setText(getString(R.string.blendMaxPhotosInfo));
			infoTextView.setVisibility(View.VISIBLE);
		} else {
			infoTextView.setVisibility(View.GONE);
		}
	}

	/**
	 * Lists the device's photos, newest first. With none, imgNoMedia shows instead of the grid
	 */
	public void loadImages() {
		allImages.clear();
		// A failure while listing keeps the paths added so far. With none, the no-media image is
		// shown.
		try {
			for (String path : Helper.getImagesPath(this)) {
				// The media store may hold entries without a file path
				if (path != null && !path.equals(""))
					allImages.add(path);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		adapter.notifyDataSetChanged();
		if (allImages.size() == 0) {
			gridGallery.setVisibility(View.GONE);
			imgNoMedia.setVisibility(View.VISIBLE);
		} else {
			gridGallery.setVisibility(View.VISIBLE);
			imgNoMedia.setVisibility(View.GONE);
		}
	}

	/**
	 * Editor that the module left on in Settings opens with the picked photos
	 */
	private Class<?> getEditorClass() {
		Settings settings = Settings.getInstance(getApplicationContext());
		// The first module flag that is on wins: mirror, then pip, then blender. Collage and
		// single photo both open EditorActivity.
		if (settings.isMirror())
			return MirrorEditorActivity.class;
		if (settings.isPip())
			return PipEditorActivity.class;
		if (settings.isBlender())
			return BlenderEditorActivity.class;
		return EditorActivity.class;
	}

	/**
	 * True when a new tap replaces the pick: mirror, pip or single photo
	 */
	private boolean isSinglePick() {
		Class<?> editor = getEditorClass();
		// The single-photo setting counts only when EditorActivity is the editor, so it never
		// limits blender.
		return editor == MirrorEditorActivity.class || editor == PipEditorActivity.class
				|| (editor == EditorActivity.class && Settings.getInstance(getApplicationContext()).isSinglePhoto());
	}

	/**
	 * Most photos that may be picked
	 */
	private int getMaxPhotos() {
		if (getEditorClass() == BlenderEditorActivity.class)
			return 2;
		if (isSinglePick())
			return 1;
		// For example, a limit of 10 with 3 photos already in the editor leaves 7. An editor at or
		// over the limit gives 0 or less, so every new pick shows the too-many dialog.
		return TelmeLix.MAX_PHOTOS - startCount;
	}

	/**
	 * Fewest photos needed to continue
	 */
	private int getMinPhotos() {
		return getEditorClass() == BlenderEditorActivity.class ? 2 : 1;
	}

	/**
	 * Photos in the picture: those it had when the picker opened plus the picks
	 */
	private void updateSelectedCount() {
		TelmeLix.NUM_OF_SELECTED_IMAGES = startCount + selectedPaths.size();
	}

	/**
	 * Selects or unselects the tapped photo
	 */
	public void onPhotoClicked(int position) {
		// Guards against a cell position that is stale after loadImages has replaced the list.
		if (position < 0 || position >= allImages.size())
			return;
		String path = allImages.get(position);
		// Unpicking comes first, so a tap on a picked photo always removes it, even at the limit.
		// In single-pick mode this leaves nothing picked.
		if (selectedPaths.contains(path)) {
			selectedPaths.remove(path);
		} else if (isSinglePick()) {
			selectedPaths.clear();
			selectedPaths.add(path);
		} else if (selectedPaths.size() >= getMaxPhotos()) {
			// At the limit nothing changes, so the count and the check marks are left as they
			// were.
			showTooManyDialog();
			return;
		} else {
			selectedPaths.add(path);
		}
		updateSelectedCount();
		// Rebinds every cell, so the check marks follow selectedPaths.
		adapter.notifyDataSetChanged();
	}

	/**
	 * Tells that no more photos may be picked
	 */
	private void showTooManyDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		if (getEditorClass() == BlenderEditorActivity.class) {
			builder.setTitle(getString(R.string.MoreThen2PhotosSelectedTitle))
					.setMessage(getString(R.string.MoreThen2PhotosSelectedMessage))
					.setNeutralButton(getString(R.string.MoreThen2PhotosSelectedOk), null).show();
		} else {
			builder.setTitle(getString(R.string.MoreThen10PhotosSelectedTitle))
					.setMessage(getString(R.string.MoreThen10PhotosSelectedMessage))
					.setNeutralButton(getString(R.string.MoreThen10PhotosSelectedOk), null).show();
		}
	}

	/**
	 * Hands the picked paths to the open editor as the result, or starts the module's editor
	 */
	public void onContinue() {
		// Blender needs two photos and everything else needs one. With fewer, the screen stays
		// open.
		if (selectedPaths.size() < getMinPhotos()) {
			Toast.makeText(getApplicationContext(), getString(R.string.error_photos), Toast.LENGTH_SHORT).show();
			return;
		}
		updateSelectedCount();
		String[] paths = selectedPaths.toArray(new String[selectedPaths.size()]);
		// An open editor gets the paths as its result. Otherwise they go both into
		// TelmeLix.allPaths and into the extra of the new editor.
		if (startedFromEditor) {
			Intent data = new Intent();
			data.putExtra(EXTRA_ALL_PATH, paths);
			setResult(RESULT_OK, data);
		} else {
			TelmeLix.allPaths = paths;
			Intent i = new Intent(MainActivity.this, getEditorClass());
			i.putExtra(EXTRA_ALL_PATH, paths);
			startActivity(i);
		}
		// Runs after either branch, and through the override below it also sets backFromMain.
		finish();
	}

	@Override
	public void onBackPressed() {
		// The picks are not continued with, so they leave the picture's count
		selectedPaths.clear();
		// The count falls back to startCount: the editor's own count, or 0 for a new picture.
		updateSelectedCount();
		// A waiting editor gets RESULT_CANCELED and no paths.
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	public void finish() {
		// Lets the start screen offer the modules again when it comes back
		TelmeLix.backFromMain = true;
		super.finish();
	}

	/**
	 * Adapter for the gallery grid: thumbnail plus selection mark
	 */
	public class GalleryAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public GalleryAdapter(Context c) {
			inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return allImages.size();
		}

		@Override
		public String getItem(int position) {
			return allImages.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Positions act as ids because the list changes only through loadImages.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_gallery, parent, false);
				holder = new ViewHolder();
				holder.frmQueue = (FrameLayout) convertView.findViewById(R.id.frmQueue);
				holder.imgQueue = (ImageView) convertView.findViewById(R.id.imgQueue);
				holder.imgCheck = (ImageView) convertView.findViewById(R.id.imgCheck);
				// A tap on the cell or its thumbnail toggles the photo whose position the cell holds
				View.OnClickListener cellClick = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onPhotoClicked(holder.position);
					}
				};
				// Clickable children take the tap themselves, so taps on them come here and not to
				// the grid's item listener. Both routes end in onPhotoClicked.
				holder.frmQueue.setOnClickListener(cellClick);
				holder.imgQueue.setOnClickListener(cellClick);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Square cells once the grid knows its width
			int size = parent.getWidth() / NUM_COLUMNS;
			// The grid has width 0 before its first layout, so the layout's own height is kept
			// until then. For example, a 1080 px grid gives 360 px cells.
			if (size > 0 && convertView.getLayoutParams() != null && convertView.getLayoutParams().height != size) {
				convertView.getLayoutParams().height = size;
			}

			String path = allImages.get(position);
			ImageLoader.getInstance().displayImage("file://" + path, holder.imgQueue, thumbOptions);
			// The click listener reads this at tap time, so a recycled cell toggles the photo it
			// shows now.
			holder.position = position;
			// Set on every bind, because a recycled cell still carries the mark of the photo it
			// showed before.
			holder.imgCheck.setVisibility(selectedPaths.contains(path) ? View.VISIBLE : View.GONE);
			return convertView;
		}
	}

	/**
	 * Views of one grid cell plus the position it currently shows.
	 */
	public final class ViewHolder {
		FrameLayout frmQueue;
		ImageView imgQueue;
		ImageView imgCheck;
		int position;
	}
}

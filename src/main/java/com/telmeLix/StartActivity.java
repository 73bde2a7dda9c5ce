/*
 * Launch screen that reads which of four editing modules are enabled in Settings. It either shows
 * a button for each enabled module or, when exactly one is enabled, trims the shared Settings for
 * that module and goes straight to MainActivity. onCreate starts the CMS library, rebuilds
 * Settings and calls init. Button clicks go through one shared listener that switches off the
 * other modules before starting MainActivity. The static STILL_ALIVE flag and the back-from flags
 * in TelmeLix tie this screen to later ones, and onResume resets Settings on return. Back presses
 * and CMS ad callbacks decide when the activity finishes, through cmsShouldExit.
 */
package com.telmeLix;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.kovacnicaCmsLibrary.CMSActivity;
import com.kovacnicaCmsLibrary.CMSMain;
import com.telmeLix.helpers.appHelpers.TelmeLix;
import com.telmeLix.helpers.appHelpers.Resources;
import com.telmeLix.models.Settings;

/**
 * Initial activity which holds
 * 4 buttons: 
 * Collage
 * Mirror
 * Pip
 * Blender
 * You can enable/disable any combination of buttons from settings
 * depending on any type of application
 *
 */
public class StartActivity extends CMSActivity{
	/**
	 * True after onCreate and when coming back from main, editor or finish screens.
	 * False when this activity finishes itself to open the only enabled module
	 */
	public static boolean STILL_ALIVE = true;
	/**
	 * Button that opens collage
	 */
	ImageView collage;
	/**
	 * Button that opens blender
	 */
	ImageView blender;
	/**
	 * Button that opens mirror
	 */
	ImageView mirror;
	/**
	 * Button that opens pip
	 */
	ImageView pip;
	
	/**
	 * Boolean that says if pip is enabled in settings
	 */
	boolean isPip;
	/**
	 * Boolean that says if mirror is enabled in settings
	 */
	boolean isMirror;
	/**
	 * Boolean that says if collage is enabled in settings
	 */
	boolean isCollage;
	/**
	 * Boolean that says if blender is enabled in settings
	 */
	boolean isBlender;
	/**
	 * Container for custom advertising
	 */
	RelativeLayout adView;
	/**
	 * Container for buttons
	 */
	LinearLayout optionHolder;

	/**
	 * Count of enabled modules, summed in init. It picks the switch branch there and then becomes
	 * the weight sum of the button row.
	 */
	int numberOfEnabled;

	/**
	 * Listener for the OK button of the configuration dialog; it does nothing, so pressing OK just
	 * closes the dialog.
	 */
	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		    	return;
		    }
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start);
		// A resource string of YES, in any letter case, starts the CMS with true; any other value
		// starts it with false.
		if (getString(R.string.CMSfromServer).equalsIgnoreCase("YES"))
			CMSMain.startCMS(true);
		else
			CMSMain.startCMS(false);
		// resetSettings runs before getInstance, so the instance that init reads is created after
		// the reset and uses the application context.
		Settings.resetSettings();
		Settings.getInstance(getApplicationContext());
		
		// Set to true before init, because init sets it to false again when a single module is
		// opened directly.
		STILL_ALIVE = true;
		init();
	}

	/**
	 * Initializes button icons, button click listeners
	 * And makes decision which activity is opened based on which 
	 * buttons are enabled in settings
	 */
	public void init(){
		// The background and logo are looked up by drawable name at runtime, so each build can
		// supply its own bg_home and logo images.
		findViewById(R.id.root).setBackgroundResource(getResources().getIdentifier("bg_home", "drawable", getPackageName()));
		((ImageView)findViewById(R.id.logo)).setImageResource(getResources().getIdentifier("logo", "drawable", getPackageName()));
		adView = (RelativeLayout)findViewById(R.id.adView);
		optionHolder = (LinearLayout)findViewById(R.id.optionHolder);
		collage = (ImageView)findViewById(R.id.collage);
		collage.setOnClickListener(onClickListener);
		blender = (ImageView)findViewById(R.id.blender);
		blender.setOnClickListener(onClickListener);
		mirror = (ImageView)findViewById(R.id.mirror);
		mirror.setOnClickListener(onClickListener);
		pip = (ImageView)findViewById(R.id.pip);
		pip.setOnClickListener(onClickListener);

		// Each enabled flag adds one to numberOfEnabled. For example, collage and mirror on with
		// blender and pip off gives 2, which takes the default branch.
		isCollage = Settings.getInstance(getApplicationContext()).isCollage();
		if(isCollage)
			numberOfEnabled++;
		isBlender = Settings.getInstance(getApplicationContext()).isBlender();
		if(isBlender)
			numberOfEnabled++;
		isMirror = Settings.getInstance(getApplicationContext()).isMirror();
		if(isMirror)
			numberOfEnabled++;
		isPip = Settings.getInstance(getApplicationContext()).isPip();
		if(isPip)
			numberOfEnabled++;
		//Checks if only one button is enabled if yes then 
		//open that module
		switch (numberOfEnabled) {
		// Exactly one module is on: Settings is prepared for it, MainActivity is opened and this
		// screen finishes, so the user never sees the buttons.
		case 1:
			// Mirror uses a single photo with no background. The first format entry whose second
			// value is BACKGROUND is removed, and formatCount drops by one to keep pace with the
			// list. The loop breaks right after the removal, so it never keeps reading the shifted
			// list.
			if(Settings.getInstance(getBaseContext()).isMirror()){
				Settings.getInstance(getApplicationContext()).setSinglePhoto(true);
				Settings.getInstance(getApplicationContext()).setBackground(false);
				for (int i=0;i<Settings.formatResIDs.size();i++){
					Pair <Integer, Integer> pair = Settings.formatResIDs.get(i);
					if(pair.second == TelmeLix.BACKGROUND) {
						Settings.formatResIDs.remove(i);
						Settings.getInstance(getApplicationContext()).formatCount--;
						break;
					}
				}
			}
			else if(isPip) {
				// Pip also uses one photo. Aspects are walked from the end so that removing every
				// entry other than 1:1 does not shift indices that are still to be visited; for
				// example, [4:3, 1:1, 16:9] ends as [1:1].
				Settings.getInstance(getApplicationContext()).setSinglePhoto(true);
				for (int i=Settings.getInstance(getApplicationContext()).getAspects().size()-1; i >= 0; i--){
					if(!Settings.getInstance(getApplicationContext()).getAspects().get(i).equals("1:1")){
						Settings.getInstance(getApplicationContext()).getAspects().remove(i);
					}
				}
				for (int i=0;i<Settings.formatResIDs.size();i++){
					Pair <Integer, Integer> pair = Settings.formatResIDs.get(i);
					if(pair.second == TelmeLix.BACKGROUND) {
						Settings.formatResIDs.remove(i);
						Settings.getInstance(getApplicationContext()).formatCount--;
						break;
					}
				}
			}
			// Reached for any single enabled module, including collage or blender, which need no
			// trimming beforehand.
			Intent i = new Intent(StartActivity.this, MainActivity.class);
			startActivity(i);
			STILL_ALIVE = false;
			finish();
			break;
		// No module is enabled: nothing is shown or opened, and the weight sum ends as 0.
		case 0:
			break;
		// Two or more modules are enabled: each enabled button is made visible with a drawable
		// chosen by name.
		default:
			if(isCollage){
				collage.setVisibility(View.VISIBLE);
				collage.setImageResource(getResources().getIdentifier("collage_btn", "drawable", getPackageName()));
			}
			if(isBlender){
				blender.setVisibility(View.VISIBLE);
				blender.setImageResource(getResources().getIdentifier("blenders_btn", "drawable", getPackageName()));
			}
			if(isMirror){
				mirror.setVisibility(View.VISIBLE);
				mirror.setImageResource(getResources().getIdentifier("mirrors_btn", "drawable", getPackageName()));
			}
			if(isMirror){
				mirror.setVisibility(View.VISIBLE);
				mirror.setImageResource(getResources().getIdentifier("mirrors_btn", "drawable", getPackageName()));
			}
			if(isPip){
				pip.setVisibility(View.VISIBLE);
				pip.setImageResource(getResources().getIdentifier("picture_in_picture_btn", "drawable", getPackageName()));
			}
			// checkSettingsConfiguration and each proveri call return a string that is appended to
			// errors. Any non-empty total is shown in an alert with the do-nothing OK button.
			Resources r = new Resources();
			String errors = r.checkSettingsConfiguration(getApplicationContext());
			if(Settings.getInstance(getApplicationContext()).isCollage()){
				errors+= r.proveri("collage_btn");
			}
			if(Settings.getInstance(getApplicationContext()).isMirror()){
				errors+= r.proveri("mirrors_btn");
			}
			if(Settings.getInstance(getApplicationContext()).isBlender()){
				errors+= r.proveri("blenders_btn");
			}
			if(!errors.equals("")){
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(errors).setNeutralButton("OK", dialogClickListener).show();
			}
			break;
		}
		//Add weight for proper layout disposition of buttons
		optionHolder.setWeightSum(numberOfEnabled);
	}

	@Override
	public void onResume() {
		// Returning from the main, editor or finish screens marks this activity alive again,
		// resets Settings and allows clicks again. Only backFromMain is cleared here.
		if (TelmeLix.backFromMain || TelmeLix.backFromEditor || TelmeLix.backFromFinish) {
			STILL_ALIVE = true;
			Settings.resetSettings();
			TelmeLix.backFromMain = false;
			clicked= false;
		}
		super.onResume();
	}

	/**
	 * Guards against starting MainActivity twice. It is set after the first click and cleared only
	 * in onResume when a back-from flag is set.
	 */
	boolean clicked=false;
	/**
	 * General click listener
	 * Resets settings for chosen activity, don't listens for click if already clicked
	 * and starts activity
	 */
	View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Each branch switches off the other three modules in Settings, so MainActivity sees
			// only the chosen one. Mirror and pip also trim formats and aspects, as init does for
			// a single module.
			if(!clicked){
				switch (v.getId()) {
				case R.id.collage:
					Settings.getInstance(getApplicationContext()).setBlender(false);
					Settings.getInstance(getApplicationContext()).setMirror(false);
					Settings.getInstance(getApplicationContext()).setPip(false);
					break;
				case R.id.blender:
					Settings.getInstance(getApplicationContext()).setCollage(false);
					Settings.getInstance(getApplicationContext()).setMirror(false);
					Settings.getInstance(getApplicationContext()).setPip(false);
					break;
				case R.id.mirror:
					Settings.getInstance(getApplicationContext()).setCollage(false);
					Settings.getInstance(getApplicationContext()).setBlender(false);
					Settings.getInstance(getApplicationContext()).setPip(false);
					Settings.getInstance(getApplicationContext()).setSinglePhoto(true);
					Settings.getInstance(getApplicationContext()).setBackground(false);
					for (int i=0;i<Settings.formatResIDs.size();i++){
						Pair <Integer, Integer> pair = Settings.formatResIDs.get(i);
						if(pair.second == TelmeLix.BACKGROUND) {
							Settings.formatResIDs.remove(i);
							Settings.getInstance(getApplicationContext()).formatCount--;
							break;
						}
					}
					break;
				case R.id.pip:			
					Settings.getInstance(getApplicationContext()).setCollage(false);
					Settings.getInstance(getApplicationContext()).setBlender(false);
					Settings.getInstance(getApplicationContext()).setMirror(false);
					Settings.getInstance(getApplicationContext()).setSinglePhoto(true);
					for (int i=Settings.getInstance(getApplicationContext()).getAspects().size()-1; i >= 0; i--){
						if(!Settings.getInstance(getApplicationContext()).getAspects().get(i).equals("1:1")){
							Settings.getInstance(getApplicationContext()).getAspects().remove(i);
						}
					}
					for (int i=0;i<Settings.formatResIDs.size();i++){
						Pair <Integer, Integer> pair = Settings.formatResIDs.get(i);
						if(pair.second == TelmeLix.BACKGROUND) {
							Settings.formatResIDs.remove(i);
							Settings.getInstance(getApplicationContext()).formatCount--;
							break;
						}
					}
					break;

				default:
					break;
				}
				// Any click made while clicked is false starts MainActivity, including one from an
				// id that the switch does not list.
				Intent i = new Intent(StartActivity.this, MainActivity.class);
				startActivity(i);
				clicked=true;
			}
		}
	};

	@Override
	public void bannerAvaiableForActionID(String actionID) {
		// When the CMS reports a banner, it replaces whatever adView holds; a null banner leaves
		// the old content in place.
		ViewGroup banner = CMSMain.bannerViewForActionID(this, getString(R.string.cms_banner));
		if(banner != null) {
			adView.removeAllViews();
			adView.addView(banner);
			adView.requestFocus();
		}
		super.bannerAvaiableForActionID(actionID);
	}

	/**
	 * Set when a back press starts the exit flow, so that a later back press or the closing of the
	 * exit ad finishes the activity.
	 */
	boolean cmsShouldExit = false;
	
	@Override
	public void onBackPressed() {
		// If CMSMain.onBackPressed returns true, the activity finishes only if exit was already
		// requested. Otherwise exit is marked and the exit interstitial is tried, and the activity
		// finishes at once when none is shown.
		if(CMSMain.onBackPressed()) {
			if(cmsShouldExit) {
				finish();
			}
		}
		else {
			cmsShouldExit = true;
			if(!CMSMain.showInterstitialForActionID(this, getString(R.string.cms_app_exit))) {
				finish();
			}
		}
	}

	@Override
	public void fullScreenADclosedForActionID(String actionID) {
		// Only the closing of the exit action's ad finishes the activity, and only after a back
		// press has set cmsShouldExit.
		if(actionID.equalsIgnoreCase(getString(R.string.cms_app_exit))) {
			if(cmsShouldExit) {
				finish();
			}
		}
	}

	@Override
	public void startInterstitialAvaiableForActionID(String actionID) {
		// Whatever actionID is reported, the start interstitial is shown for the cms_app_start
		// action.
		CMSMain.showStartInterstitialForActionID(this, getString(R.string.cms_app_start));
	}
}

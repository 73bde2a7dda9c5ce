/*
 * Shows the finished picture from TelmeLix.finishBitmap and lets the user save it or share it,
 * while callbacks from the CMSActivity base place banner and interstitial ads. Each of the six
 * option images starts an InitTask, which writes the bitmap to a file through saveImage and then
 * opens a share chooser through shareVia, loadGooglePlus or a plain send chooser, or just reports
 * the save. Two flags coordinate this: taskExecute blocks a second task while one runs, and
 * backFromShare blocks a second share until onActivityResult, a share with no matching app or a
 * cancelled task sets it back. The static editorActivity must be set through setEditor before the
 * user confirms a new image, because that path finishes it.
 */
package com.telmeLix;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.ShareCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.kovacnicaCmsLibrary.CMSActivity;
import com.kovacnicaCmsLibrary.CMSMain;
import com.telmeLix.helpers.AndroidFileIO;
import com.telmeLix.helpers.FileIO;
import com.telmeLix.helpers.SingleMediaScanner;
import com.telmeLix.helpers.appHelpers.TelmeLix;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class FinishActivity extends CMSActivity {
    private RelativeLayout bannerLayout;
    ImageView finishImageView;
    Button buttonNew,buttonBack;
    /**
     * Filled by saveImage with a mutable copy of the bitmap it has just written.
     */
    Bitmap bitmapForShare;
    /**
     * File reused by the share options once set, so the bitmap is written only on the first share;
     * option 5 overwrites it with its own gallery file, which later shares then send.
     */
    File imageForShare;
    /**
     * Static so the editor can register itself before this activity exists; cleared in onDestroy
     * only when this screen is really finishing.
     */
    static EditorActivity editorActivity;
    ImageView mainOption1,mainOption2,mainOption3,mainOption4,mainOption5,mainOption6;
    public ImageView progressBar;
    /**
     * Reset to false in initView and updated from onCMSReady.
     */
    boolean isCMSReady;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finish);
        bannerLayout = (RelativeLayout) findViewById(R.id.adView);

        initView();
        // An interstitial for the click action is shown on entry only if one is already loaded.
        if (CMSMain.isADreadyForActionID(FinishActivity.this, getString(R.string.cms_click)))
            CMSMain.showInterstitialForActionID(FinishActivity.this, getString(R.string.cms_click));
    }

    public static void setEditor(EditorActivity editor){
        editorActivity = editor;
    }

    /**
     * Always fetches the banner for the cms_banner action, whatever actionID is passed; a null
     * banner leaves the current banner in place.
     */
    public void bannerAvaiableForActionID(String actionID) {
        ViewGroup banner = CMSMain.bannerViewForActionID(this, getString(R.string.cms_banner));
        if (null != banner) {
            bannerLayout.removeAllViews();
            bannerLayout.addView(banner);
        }
        super.bannerAvaiableForActionID(actionID);
    }

    @Override
    public void onCMSReady(boolean b) {
        isCMSReady = b;
        super.onCMSReady(b);
    }

    public void initView(){
        isCMSReady = false;
        RelativeLayout rootLayout = (RelativeLayout) findViewById(R.id.rootLayout);
        // The background is looked up by the name "bg" at run time; if no such drawable exists,
        // getIdentifier yields 0 and the background is cleared.
        rootLayout.setBackgroundResource(getResources().getIdentifier("bg", "drawable", getPackageName()));
        progressBar = (ImageView)findViewById(R.id.progressBar);
        // Hidden until a task's onPreExecute shows and spins it.
        progressBar.setVisibility(View.GONE);
        finishImageView = (ImageView)findViewById(R.id.finishImageView);
        finishImageView.setImageBitmap(TelmeLix.finishBitmap);

        buttonNew = (Button)findViewById(R.id.buttonNew);
        buttonBack = (Button)findViewById(R.id.buttonBack);

        buttonNew.setOnClickListener(buttonClickListener);
        buttonBack.setOnClickListener(buttonClickListener);

        mainOption1 = (ImageView)findViewById(R.id.mainOption1);
        mainOption2 = (ImageView)findViewById(R.id.mainOption2);
        mainOption3 = (ImageView)findViewById(R.id.mainOption3);
        mainOption4 = (ImageView)findViewById(R.id.mainOption4);
        mainOption5 = (ImageView)findViewById(R.id.mainOption5);
        mainOption6 = (ImageView)findViewById(R.id.mainOption6);

        // Relies on getImageViewByNumber returning a view for every number from 1 to 6.
        for (int i = 1; i <= 6; i++)
            getImageViewByNumber(i).setOnClickListener(mainButtonClickListener);
    }

    /**
     * Maps 1 to 6 onto the option views; any other number gives null.
     */
    public ImageView getImageViewByNumber(int i){
        ImageView result = null;
        switch(i) {
            case 1:
                result = mainOption1;
                break;
            case 2:
                result = mainOption2;
                break;
            case 3:
                result = mainOption3;
                break;
            case 4:
                result = mainOption4;
                break;
            case 5:
                result = mainOption5;
                break;
            case 6:
                result = mainOption6;
                break;
        }
        return result;
    }

    View.OnClickListener mainButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Both the check and the flag set in onPreExecute run on the UI thread, so a second
            // tap made while a task runs is ignored.
            if (!taskExecute) {
                // From Honeycomb on, execute() runs tasks one at a time on a single thread, so the
                // pool executor is chosen explicitly; the clicked view's id tells the task which
                // option to run.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    new InitTask(v.getId()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,(Void)null);
                else
                    new InitTask(v.getId()).execute((Void) null);
            }
        }
    };

    View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.buttonBack){
                finish();
            } else if (v.getId() == R.id.buttonNew){
                // Asks for confirmation first; both buttons go to dialogClickListener.
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        FinishActivity.this);
                builder.setMessage(getString(R.string.CreateNewImageMessage))
                        .setPositiveButton(getString(R.string.CreateNewImageYes), dialogClickListener)
                        .setNegativeButton(getString(R.string.CreateNewImageNo), dialogClickListener).show();
            }
        }
    };

    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    // Finishes the editor underneath, resets the shared state, opens MainActivity
                    // and finishes this screen, so Back cannot return here; editorActivity must
                    // not be null.
                    editorActivity.finish();
                    if (CMSMain.isADreadyForActionID(FinishActivity.this, getString(R.string.cms_back)))
                        CMSMain.showInterstitialForActionID(FinishActivity.this, getString(R.string.cms_back));
                    TelmeLix.resetToDefaults();
                    Intent i = new Intent(FinishActivity.this, MainActivity.class);
                    startActivity(i);
                    finish();
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    // Declining only shows an ad and keeps the user on this screen.
                    if (CMSMain.isADreadyForActionID(FinishActivity.this, getString(R.string.cms_back)))
                        CMSMain.showInterstitialForActionID(FinishActivity.this, getString(R.string.cms_back));
                    break;
            }
        }
    };

    boolean taskExecute = false;
    /**
     * Runs one option in the background and reports through a toast; the id passed in is the
     * clicked view's id.
     */
    public class InitTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Left empty when no message is needed, and onPostExecute shows a toast only for a
         * non-empty text.
         */
        String textForToast = "";
        int id;
        public InitTask(int id){
            super();
            this.id = id;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            System.gc();

            switch (id){
                case R.id.mainOption1:
                    // For the app options, a missing app gives a toast message; an installed app
                    // while backFromShare is false (a share is still open) does nothing and shows
                    // no toast.
                    if (isGooglePlusInstalled(FinishActivity.this)){
                        if (backFromShare){
                            if (imageForShare == null) {
                                // share=true writes the fixed name ".share.jpg", so one file
                                // serves every share.
                                imageForShare = saveImage(true);
                            }
                            textForToast = loadGooglePlus();
                        }
                    } else {
                        textForToast = getString(R.string.NoGoogleInstalledMessage);
                    }
                    break;
                case R.id.mainOption2:
                    if (facebookInstalledOrNot(FinishActivity.this)){
                        if (backFromShare){
                            if (imageForShare == null) {
                                imageForShare = saveImage(true);
                            }
                            // The third argument is a single space, used as the shared text.
                            shareVia("facebook", imageForShare, " ");
                        }
                    } else {
                        textForToast = getString(R.string.NoFacebookInstalledMessage);
                    }
                    break;
                case R.id.mainOption3:
                    if (isTwitterInstalled(FinishActivity.this)){
                        if (backFromShare){
                            if (imageForShare == null) {
                                imageForShare = saveImage(true);
                            }
                            shareVia("twi", imageForShare, " ");
                        }
                    } else {
                        textForToast = getString(R.string.NoTwitterInstalledMessage);
                    }
                    break;
                case R.id.mainOption4:
                    if (instagramInstalledOrNot(FinishActivity.this)){
                        if (backFromShare){
                            if (imageForShare == null) {
                                imageForShare = saveImage(true);
                            }
                            shareVia("insta", imageForShare, " ");
                        }
                    } else {
                        textForToast = getString(R.string.NoInstagramInstalledMessage);
                    }
                    break;
                case R.id.mainOption5:
                    // Always writes a new file named from the current time in milliseconds plus
                    // ".png", even if a share file already exists.
                    imageForShare = saveImage(false);
                    textForToast = getString(R.string.ImageSavedToGalleryMessage);
                    break;
                case R.id.mainOption6:
                    // Generic chooser: backFromShare is cleared before starting it, and
                    // onActivityResult with code 8000 sets it again.
                    if (backFromShare){
                        backFromShare = false;
                        Intent share = new Intent(Intent.ACTION_SEND);
                        share.setType("image/jpeg");
                        if (imageForShare == null) {
                            imageForShare = saveImage(true);
                        }
                        share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(imageForShare));
                        startActivityForResult(Intent.createChooser(share, "Share Image"), 8000);
                    }
                    break;
            }
            // The result is always true and onPostExecute does not read it.
            return true;
        }

        @Override
        protected void onPreExecute() {
            taskExecute = true;
            progressBar.setVisibility(View.VISIBLE);
            Animation anim = AnimationUtils.loadAnimation(FinishActivity.this, R.anim.rotate_picture);
            // Repeats a fixed number of times, so a long task may outlast the spin; onPostExecute
            // clears the animation in any case.
            anim.setRepeatCount(20);
            progressBar.startAnimation(anim);
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            progressBar.setVisibility(View.GONE);
            progressBar.clearAnimation();
            if (!textForToast.equals("")){
                Toast.makeText(getApplicationContext(), textForToast , Toast.LENGTH_SHORT).show();
            }
            // The finish interstitial follows only a save to the gallery; shares get theirs in
            // onActivityResult.
            if (id == R.id.mainOption5 && CMSMain.isADreadyForActionID(FinishActivity.this, getString(R.string.cms_finish)))
                CMSMain.showInterstitialForActionID(FinishActivity.this, getString(R.string.cms_finish));
            taskExecute = false;
        }

        @Override
        protected void onCancelled() {
            taskExecute = false;
            backFromShare = true;
        }
    }

    /**
     * Copies the bitmap, writes it as PNG through FileIO, passes the file to SingleMediaScanner,
     * keeps a copy in bitmapForShare and recycles the temporary copy.
     */
    public File saveImage(boolean share) {
        Bitmap tempResult;
        System.gc();

        // Works on a mutable copy so that recycling it never touches TelmeLix.finishBitmap,
        // which is still shown in finishImageView.
        tempResult = TelmeLix.finishBitmap.copy(TelmeLix.finishBitmap.getConfig(), true);
        FileIO files = new AndroidFileIO(FinishActivity.this);
        // The name depends on share: a fixed name for sharing, a time-based name for the gallery.
        String fileNameWithExt = "";
        try {
            if (share)
                fileNameWithExt = ".share.jpg";
            else
                fileNameWithExt = System.currentTimeMillis() + ".png";

            OutputStream out = files.writeFile(fileNameWithExt);
            // PNG is lossless, so the quality value 100 has no effect on the output.
            tempResult.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();

            new SingleMediaScanner(FinishActivity.this, files.returnFile(fileNameWithExt));
            bitmapForShare = tempResult.copy(tempResult.getConfig(), true);
            tempResult.recycle();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        // The catch only prints the trace, so the same file reference is returned even when
        // writing failed.
        return files.returnFile(fileNameWithExt);
    }

    /**
     * True means a new share may start; cleared while a share activity is open.
     */
    public boolean backFromShare = true;
    /**
     * Keeps every image/jpeg send activity whose lowercased package or class name contains
     * nameApp; this is a plain substring test, so "twi" matches any name containing those letters.
     */
    public void shareVia(String nameApp, File shareImage, String message){
        // Cleared first; the no-match and no-handler paths below set it back because no activity
        // will return a result.
        backFromShare = false;
        List<Intent> targetedShareIntents = new ArrayList<Intent>();
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/jpeg");
        List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(share, 0);
        if (!resInfo.isEmpty()) {
            for (ResolveInfo info : resInfo) {
                Intent targetedShare = new Intent(Intent.ACTION_SEND);
                targetedShare.setType("image/jpeg"); // put here your mime type
                if (info.activityInfo.packageName.toLowerCase().contains(nameApp) ||
                        info.activityInfo.name.toLowerCase().contains(nameApp)) {
                    targetedShare.putExtra(Intent.EXTRA_TEXT, message);
                    targetedShare.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shareImage));

                    targetedShare.setPackage(info.activityInfo.packageName);
                    targetedShareIntents.add(targetedShare);
                }
            }
            // If no activity matched nameApp, nothing opens and sharing stays allowed.
            if (targetedShareIntents.isEmpty()) {
                backFromShare = true;
                return;
            }
            // The first match becomes the chooser target and the others go in
            // EXTRA_INITIAL_INTENTS, so one match gives a chooser with one entry.
            Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Select app to share");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
            // Request code 100 is handled in onActivityResult, which shows an ad and allows
            // sharing again.
            startActivityForResult(chooserIntent, 100);
        } else {
            backFromShare = true;
        }

    }

    /**
     * True only when the package lookup succeeds; NameNotFoundException leaves false.
     */
    boolean facebookInstalledOrNot(Context ctx){
        boolean app_installed = false;
        try
        {
            ctx.getPackageManager().getApplicationInfo("com.facebook.katana", 0 );
            app_installed = true;
        }
        catch ( PackageManager.NameNotFoundException e )
        {
        }
        return app_installed;
    }

    boolean instagramInstalledOrNot(Context ctx){
        boolean app_installed = false;
        try
        {
            ctx.getPackageManager().getApplicationInfo("com.instagram.android", 0 );
            app_installed = true;
        }
        catch ( PackageManager.NameNotFoundException e )
        {
        }
        return app_installed;
    }

    /**
     * True when at least one image share activity has "twi" in its lowercased package or class
     * name; the intents built in the loop are not used by the caller.
     */
    boolean isTwitterInstalled(Context ctx){
        boolean isTwitter = false;
        List<Intent> targetedShareIntents = new ArrayList<Intent>();
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/jpeg");
        List<ResolveInfo> resInfo = ctx.getPackageManager().queryIntentActivities(share, 0);
        for (ResolveInfo info : resInfo) {
            Intent targetedShare = new Intent(Intent.ACTION_SEND);
            targetedShare.setType("image/jpeg"); // put here your mime type
            if (info.activityInfo.packageName.toLowerCase().contains("twi") ||
                    info.activityInfo.name.toLowerCase().contains("twi")) {
                isTwitter = true;
                targetedShare.putExtra(Intent.EXTRA_TEXT, "Checkout my new photo! :) ");

                targetedShare.setPackage(info.activityInfo.packageName);
                targetedShareIntents.add(targetedShare);
            }
        }
        return isTwitter;
    }

    /**
     * Same lookup pattern as facebookInstalledOrNot, for the package named below.
     */
    public boolean isGooglePlusInstalled(Context ctx){
        boolean googlePlusInstalled = false;
        try{
            ctx.getPackageManager().
                    getApplicationInfo("com.google.android.apps.plus", 0);
            googlePlusInstalled = true;
        }catch (PackageManager.NameNotFoundException e){
        }
        return googlePlusInstalled;
    }

    /**
     * Needs imageForShare to be set before the call. backFromShare is cleared only after
     * startActivityForResult succeeds; any exception returns the not-installed message for the
     * toast instead.
     */
    public String loadGooglePlus(){
        String result = "";
        Intent shareIntent = ShareCompat.IntentBuilder.from(this).
                setText(" ").setType("image/jpeg").
                setStream(Uri.parse(imageForShare.toURI().toString())).getIntent();
        shareIntent.setPackage("com.google.android.apps.plus");
        try {
            startActivityForResult(shareIntent, 100);
            backFromShare = false;
        }
        catch(Exception e){
            result = getString(R.string.NoGoogleInstalledMessage);
        }
        return result;
    }

    protected void onDestroy() {
        if (imageForShare != null)
            imageForShare = null;
        // Lets the finished editor go; a recreated screen keeps it.
        if (isFinishing())
            editorActivity = null;
        super.onDestroy();
    }

    /**
     * Exceptions from showing the stickee are caught and ignored, so a failure there cannot close
     * the screen.
     */
    @Override
    public void stickeeAvaiableForActionID(String actionID) {
        try {
            CMSMain.showStickeeForActionID(FinishActivity.this, getString(R.string.cms_stickeez));
        }catch (Exception e){

        }
    }

    @Override
    public void onPause() {
        // Set on every pause, including when a share chooser or share app covers this screen.
        TelmeLix.backFromFinish = true;
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 8000: generic share chooser, 100: app-specific share
        if (requestCode == 8000 || requestCode == 100) {
            // Runs whatever resultCode the share returned, so both cancelled and finished shares
            // show the ad and allow sharing again.
            if (CMSMain.isADreadyForActionID(FinishActivity.this, getString(R.string.cms_finish)))
                CMSMain.showInterstitialForActionID(FinishActivity.this, getString(R.string.cms_finish));
            backFromShare = true;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}

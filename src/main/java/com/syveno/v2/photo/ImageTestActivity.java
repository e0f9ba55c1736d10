/*
 * Runs a two-photo match screen: the user fills a left and a right slot from the system photo
 * picker or a live camera preview, each image goes through face detection, and a calculate button
 * plays a chain of scan animations before revealing a score from 0 to 100. The score comes from
 * the hashes of the two file paths, cached per pair in the default shared preferences, or from a
 * stored random value when no hashes exist, and a prank setting can override it. The click
 * handlers, the picker and camera callbacks and the lifecycle methods all read and write the same
 * state: the active slot and label, each side's path, hash, selected flag and face flag, and the
 * score. A finished result is saved on back press, restored at the end of onCreate, and can be
 * shared to Facebook as a screenshot with a caption.
 */
package com.syveno.v2.photo;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.hardware.Camera.CameraInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.util.SparseArray;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.appbrain.AppBrain;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.share.Sharer;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import com.syveno.v2.photo.interfaces.IPhotoTakenListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Implements IPhotoTakenListener so that CameraController.takePicture can hand the captured file
 * back to onPhotoTaken.
 */
public class ImageTestActivity extends AppCompatActivity implements IPhotoTakenListener
{
    private TPGButton continueAfterAdButton;
    private AdView bottomAd;
    private AdView bigAd;
    private InterstitialAd interstitialAd;

    /**
     * Preference key holding the random fallback score, so repeated runs without path hashes show
     * the same value until clearPref removes it or the prank branch sets it back to -1.
     */
    protected static final String IMAGE_PREF_KEY = "lastImageTest";
    /**
     * Keys for the result written by storeResult and read by restoreResult; all three, together
     * with lastImageTest_result, must be present for a restore to happen.
     */
    public static String IMAGE_TEST_PHOTO_LEFT_PREF = "lastImageTest_left";
    public static String IMAGE_TEST_PHOTO_RIGHT_PREF = "lastImageTest_right";
    /**
     * Prefix for the prank keys res_1_enabled and res_1_value read when a score is computed, and
     * the type passed to PrankActivity.nextResult.
     */
    public final static String PRANK_TYPE = "imagePrank";

    /**
     * Request code matched in onActivityResult; the photo picker launcher registered in onCreate
     * delivers its Uri through its own callback instead.
     */
    private static final int SELECT_PICTURE = 564;
    /**
     * Item ids of the two entries added in onCreateContextMenu and compared in
     * onContextItemSelected.
     */
    private static final int FROM_CAMERA  = 0;
    private static final int FROM_GALLERY = 1;

    /**
     * Consecutive permission request codes, one per camera side plus one for image selection, so
     * onRequestPermissionsResult knows which action to resume.
     */
    private static final int REQUEST_PERMISSION_CAMERA_SNAPSHOT_LEFT = 35173;
    private static final int REQUEST_PERMISSION_CAMERA_SNAPSHOT_RIGHT =
                REQUEST_PERMISSION_CAMERA_SNAPSHOT_LEFT + 1;
    private static final int REQUEST_PERMISSION_IMAGE_SELECTION =
            REQUEST_PERMISSION_CAMERA_SNAPSHOT_RIGHT + 1;
	
    /**
     * Per-side state: the scan beam view and its animation, the image slot, the prompt label shown
     * while the slot is empty, and whether detectFace found a face in that slot's image.
     */
    private Animation leftBeamAnim 	        = null;
    private ImageView leftBeam              = null;
    private ImageView leftImage             = null;
    private TextView leftSelectLabel        = null;
    private boolean leftFaceDeteted         = false;

    private Animation rightBeamAnim         = null;
    private ImageView rightBeam             = null;
    private ImageView rightImage            = null;
    private TextView rightSelectLabel       = null;
    private boolean rightFaceDeteted        = false;

    private Button leftPickPhoto 			= null;
    private Button rightPickPhoto 			= null;

    /**
     * Text that blinks during the beam scan; it starts when the button shrink ends and is cleared
     * when the right beam finishes.
     */
    private View blinkText                  = null;

    private TextView resultStatus           = null;
    private ImageButton imageFaceBookShare  = null;
    private View imageFaceBookShareFrame    = null;
    private ImageButton imageRestart        = null;
    private View imageRestartFrame          = null;

    /**
     * In-screen share panel with a screenshot preview and a caption; the Post and Cancel buttons
     * and the back key hide it.
     */
    private View fbShareDialog              = null;
    private Button postButton               = null;
    private Button cancelButton             = null;
    private ImageView previewImage          = null;
    private TextView previewText            = null;
    private ProgressBar progressBar         = null;

    /**
     * The callback registered on shareDialog reacts only to errors, by telling the user that the
     * Facebook app is needed.
     */
    private ShareDialog shareDialog;
    private CallbackManager callbackManager;

    /**
     * True when the intent carried fromReminder=true; then the stored fallback score gets a small
     * random jitter each time it is shown.
     */
    private boolean fromReminder = false;

    /**
     * Screenshot taken when the share button is pressed, used both as the preview and as the
     * posted photo.
     */
    private Bitmap shotBmp = null;

    /**
     * Score from 0 to 100, or -1 while no result exists; -1 keeps storeResult from saving and is
     * what onBackPressed returns to the caller in that case.
     */
    private int finalValue = -1;

    //Animation possible variables
    private int animCounter                 = 0;

    /**
     * Slot and label that the next picked or captured photo fills; the pick-button handlers set
     * them before the source menu opens, and onRestoreInstanceState restores them after
     * recreation.
     */
    private ImageView activeImage = null;
    private TextView activeLabel  = null;

    /**
     * At most one controller is kept: disableCamera releases and drops the previous one before a
     * new preview starts.
     */
    private CameraController cameraController = null;

    /**
     * String.hashCode of each side's image path; the scoring step treats 0 as no hash and then
     * falls back to the stored random score.
     */
    private int leftImageHash = 0;
    private int rightImageHash = 0;

    /**
     * Absolute paths of the chosen images, saved by storeResult and in the instance state.
     */
    private String leftImagePath = null;
    private String rightImagePath = null;

    /**
     * Built once in onCreate; when it is not operational, detectFace returns images unchanged and
     * the calculate button skips the face check.
     */
    private FaceDetector detector;
    /**
     * Launcher for the system photo picker; its callback passes the chosen Uri to
     * processImageSelection.
     */
    private ActivityResultLauncher<PickVisualMediaRequest> pickMedia;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The no-title feature has to be requested before any content view is set, so this comes
        // before setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_test_layout);
        if(getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        // Two banner views; doCalc shows the big one only when its tag is Boolean true.
        bottomAd = Helpers.InitAds(this, R.id.ad_image_view);
        bigAd = Helpers.InitAds(this, R.id.big_ad_test_view);

        Typeface typeface = Typeface.createFromAsset(getAssets(), getString(R.string.title_font));
        // OK button on the ads panel that doCalc opens when a face is missing; it hides the panel
        // and calls doCalc(false), which skips the face check so the scan goes ahead anyway.
        continueAfterAdButton = findViewById(
                R.id.continueAfterAdButton);
        continueAfterAdButton.setCustomTypeface(typeface);
        continueAfterAdButton.setText("OK");
        continueAfterAdButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                RelativeLayout adsPanel =
                        findViewById(R.id.adsPanel);
                adsPanel.setVisibility(View.GONE);
                doCalc(false);
            }
        });

        if(getIntent() != null && getIntent().hasExtra("fromReminder")
           && getIntent().getBooleanExtra("fromReminder", false))
        {
            fromReminder = true;
        }

        // The Facebook SDK is initialised before the CallbackManager and the ShareDialog are
        // created from it.
        FacebookSdk.sdkInitialize(getApplicationContext());
        callbackManager = CallbackManager.Factory.create();
        shareDialog = new ShareDialog(this);
        shareDialog.registerCallback(
                callbackManager,
                new FacebookCallback<Sharer.Result>() {
                    @Override
                    public void onSuccess(Sharer.Result result) {
                    }

                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onError(FacebookException error) {
                        // The toast goes through runOnUiThread so it is shown on the UI thread
                        // whatever thread reports the error.
                        ImageTestActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(ImageTestActivity.this.getApplicationContext(),
                                        "You need to install Facebook App to post!",
                                        Toast.LENGTH_LONG)
                                .show();
                            }
                        });
                    }
                });

        // Applies the title font to the labels and buttons of both slots and to the result texts;
        // only the title gets the size adjustment.
        Helpers.setFont(this, new int[]{
                R.id.titleText,
                R.id.imageStatus,
                R.id.left_pick_photo,
                R.id.left_select_photo,
                R.id.firstImageLabel,
                R.id.right_pick_photo,
                R.id.right_select_photo,
                R.id.secondImageLabel,
                R.id.resultCalcTextBlinking,
                R.id.resultCalcText}, getString(R.string.title_font));
        Helpers.fixFontSize(this, new int[]{
                R.id.titleText});

        // Both partner names are required, and without them the screen closes at once; the ads and
        // Facebook objects created above already exist, and onDestroy still runs.
        if(getIntent() == null || !getIntent().hasExtra("photoName1") ||
                !getIntent().hasExtra("photoName2"))
        {
            finish();
            return;
        }

        // The left slot is labelled as the user's own photo and the right slot as the partner's.
        String name1 = getIntent().getExtras().getString("photoName1");
        String name2 = getIntent().getExtras().getString("photoName2");
        TextView firstImage = findViewById(R.id.firstImageLabel);
        firstImage.setText(name1 + " " + getString(R.string.your_photo));
        TextView secondImage = findViewById(R.id.secondImageLabel);
        secondImage.setText(name2 + " " + getString(R.string.his_her_photo));

        // Needed by restoreResult at the end of onCreate and by every scoring and saving step.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        leftBeam 	    = findViewById(R.id.left_image_beam);
        leftPickPhoto 	= findViewById(R.id.left_pick_photo);
        leftImage       = findViewById(R.id.left_image);
        leftSelectLabel = findViewById(R.id.left_select_photo);

        rightBeam 	    = findViewById(R.id.right_image_beam);
        rightPickPhoto	= findViewById(R.id.right_pick_photo);
        rightImage      = findViewById(R.id.right_image);
        rightSelectLabel= findViewById(R.id.right_select_photo);

        blinkText           = findViewById(R.id.resultCalcTextBlinking);
        resultStatus        = findViewById(R.id.imageStatus);
        imageFaceBookShare  = findViewById(R.id.resultFaceBookShare);
        imageFaceBookShareFrame = findViewById(R.id.resultFaceBookShareFrame);
        // The share and restart frames start invisible and appear only after a result is revealed
        // or restored.
        imageFaceBookShareFrame.setVisibility(View.INVISIBLE);
        imageRestart        = findViewById(R.id.resultRestart);
        imageRestartFrame = findViewById(R.id.resultRestartFrame);
        imageRestartFrame.setVisibility(View.INVISIBLE);
        fbShareDialog       = findViewById(R.id.facebook_share_dialog);
        fbShareDialog.setVisibility(View.GONE);

        // Calculate button; it stays disabled until both slots hold an image and enableCalcButton
        // turns it on.
        calcButton = findViewById(R.id.resultCalcResultButton);
        calcButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The remote setting doCalcAd decides whether an interstitial may come before the
                // calculation; a missing setting or any exception keeps the default true.
                boolean doAd = true;
                try {
                    doAd = Boolean.parseBoolean(
                            AppBrain.getSettings().get("doCalcAd", "true"));
                } catch (Exception e) {}
                if(doAd) {
                    InterstitialAd ad =
                            Helpers.getInterstitialAd(ImageTestActivity.this);
                    // If an ad exists and is shown, doCalc runs from the ad's completion Runnable;
                    // otherwise, or when showing fails, it runs at once. The detector state is
                    // read at that moment, and a detector that is not operational skips the face
                    // check.
                    boolean showed = ad != null;
                    if(showed) {
                        showed = Helpers.maybeShowInterstitial(ImageTestActivity.this,
                                ad,
                                new Runnable() {
                            @Override
                            public void run() {
                                doCalc(detector.isOperational());
                            }
                        });
                    }
                    if(!showed) {
                        doCalc(detector.isOperational());
                    }
                } else {
                    doCalc(detector.isOperational());
                }
            }
        });
        calcButton.setEnabled(false);

        // Records which slot the menu choice should fill, then opens the camera/gallery menu
        // registered for the button.
        OnClickListener onLeftPickClick = new OnClickListener() {
            @Override
            public void onClick(View v) {
                activeImage = leftImage;
                activeLabel = leftSelectLabel;
                openContextMenu(v);
            }
        };

        leftPickPhoto.setOnClickListener(onLeftPickClick);
        // registerForContextMenu is what lets openContextMenu(v) show the source menu for this
        // button.
        registerForContextMenu(leftPickPhoto);

        OnClickListener onRightPickClick = new OnClickListener() {
            @Override
            public void onClick(View v) {
                activeImage = rightImage;
                activeLabel = rightSelectLabel;
                openContextMenu(v);
            }
        };

        rightPickPhoto.setOnClickListener(onRightPickClick);
        registerForContextMenu(rightPickPhoto);

        // Builds the caption from the score and its meaning, captures the whole content view as
        // the preview and shows the in-screen share panel.
        imageFaceBookShare.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                previewText.setText(getString(R.string.photo_publish_text) +
                        " " + finalValue + "%\n" +
                        getString(R.string.this_means) + ": " +
                        getString(Helpers.getResultText(finalValue)));
                // The screenshot is taken when the button is pressed, so it shows the result as
                // currently displayed.
                shotBmp = Helpers.screenShot(getWindow().getDecorView().findViewById(
                        android.R.id.content));
                previewImage.setImageBitmap(shotBmp);
                fbShareDialog.setVisibility(View.VISIBLE);
            }
        });
        progressBar	= findViewById(R.id.calcProgressBar);
        // The progress bar starts hidden.
        progressBar.setVisibility(View.INVISIBLE);

        previewImage    = findViewById(R.id.facebook_prevew_image);
        previewText     = findViewById(R.id.facebook_prevew_text);
        postButton      = findViewById(R.id.facebook_share_post);

        postButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Posts the screenshot with the caption plus the promo text; when no share dialog
                // can be shown, a toast asks the user to install the Facebook app. The panel is
                // hidden in both cases.
                SharePhoto.Builder b = new SharePhoto.Builder();
                b.setBitmap(shotBmp);
                b.setCaption(previewText.getText().toString() + "\n\n" +
                getString(R.string.facebook_feed_promo_text));

                SharePhotoContent.Builder content = new SharePhotoContent.Builder();
                content.addPhoto(b.build());

                if (ShareDialog.canShow(SharePhotoContent.class)) {
                    ShareDialog.show(ImageTestActivity.this, content.build());
                } else {
                    ImageTestActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(ImageTestActivity.this.getApplicationContext(),
                                    "You need to install Facebook App to post!",
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    });
                }
                fbShareDialog.setVisibility(View.GONE);
            }
        });

        cancelButton = findViewById(R.id.facebook_share_cancel);
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                fbShareDialog.setVisibility(View.GONE);
            }
        });

        // Restart returns the screen to its state before calculation: result views hidden, calc
        // icon and prompt shown, pick buttons enabled, slots emptied, and the calc button disabled
        // but clickable again.
        imageRestart.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                blinkText.clearAnimation();
                blinkText.setVisibility(View.INVISIBLE);
                imageFaceBookShareFrame.clearAnimation();
                imageFaceBookShareFrame.setVisibility(View.INVISIBLE);
                imageRestartFrame.clearAnimation();
                imageRestartFrame.setVisibility(View.INVISIBLE);
                resultStatus.clearAnimation();
                resultStatus.setVisibility(View.INVISIBLE);
                TextView resultText =
                        findViewById(R.id.resultCalcText);
                resultText.clearAnimation();
                resultText.setVisibility(View.INVISIBLE);
                calcButton.clearAnimation();
                calcButton.setEnabled(false);
                calcButton.setClickable(true);
                View calcIcon = findViewById(R.id.result_calc_icon);
                calcIcon.clearAnimation();
                calcIcon.setVisibility(View.VISIBLE);
                resultStatus.clearAnimation();
                resultStatus.setVisibility(View.VISIBLE);
                resultStatus.setText(R.string.how_do_you_fit);
                leftPickPhoto.setEnabled(true);
                leftImage.setImageBitmap(null);
                leftSelectLabel.setVisibility(View.VISIBLE);
                rightPickPhoto.setEnabled(true);
                rightImage.setImageBitmap(null);
                rightSelectLabel.setVisibility(View.VISIBLE);

                // Restarting forgets the chosen paths, the selection flags and the score, and clears
                // the stored result. The image hashes are kept until a new photo replaces them.
                leftImagePath = rightImagePath = null;
                isLeftSelected = isRightSelected = false;
                finalValue = -1;
                clearResult(prefs);
            }
        });

        // Detector for single still images: tracking off, all landmarks and classifications on.
        detector = new FaceDetector.Builder(getApplicationContext())
                            .setTrackingEnabled(false)
                            .setLandmarkType(FaceDetector.ALL_LANDMARKS)
                            .setClassificationType(FaceDetector.ALL_CLASSIFICATIONS)
                            .build();

        // registerForActivityResult must be called while the activity is being created, before it
        // is started.
        pickMedia = registerForActivityResult(
                        new ActivityResultContracts.PickVisualMedia(),
                                uri -> {
            if (uri != null) {
                Log.d("PhotoPicker", "Selected URI: " + uri);
                processImageSelection(uri);
            } else {
                Log.d("PhotoPicker", "No media selected");
            }
        });

        // Runs last, after every view field is bound, because it writes into those views.
        restoreResult();
    }

    /**
     * Starts the animated calculation. With a working detector it first requires a face in both
     * slots; if either is missing, it shows the ads panel (and the big ad when flagged) and stops,
     * leaving the panel's OK button to call doCalc(false). Otherwise it runs a chain of steps:
     * button shrink (3 s), left beam (2.65 s), right beam (2.65 s), score computation, then the
     * count-up and the fade-ins.
     */
    protected void doCalc(boolean faceDetectorOperational)
    {
        if(faceDetectorOperational) {
           if(bigAd.getTag() instanceof Boolean &&
               (boolean) bigAd.getTag()) {
               bigAd.setVisibility(View.VISIBLE);
           } else {
               bigAd.setVisibility(View.GONE);
           }
            if(!leftFaceDeteted || !rightFaceDeteted) {
                RelativeLayout adsPanel = findViewById(R.id.adsPanel);
                adsPanel.setVisibility(View.VISIBLE);
                return;
            }
        }
        // The pick buttons stay disabled from here until restart, so the slots cannot change
        // during or after the scan.
        leftPickPhoto.setEnabled(false);
        rightPickPhoto.setEnabled(false);

        final TextView resultText =
                findViewById(R.id.resultCalcText);
        resultText.clearAnimation();
        resultText.setVisibility(View.INVISIBLE);

        resultStatus.clearAnimation();
        resultStatus.setVisibility(View.INVISIBLE);

        // Made unclickable so a second tap cannot start the chain again; it stays unclickable
        // after the run.
        calcButton.setClickable(false);
        // Shrinks the button to nothing around its centre over 3 s and keeps it at zero size; the
        // rest of the chain starts in its end listener.
        ScaleAnimation scaleAnimation =
                new ScaleAnimation(
                        1.0f,
                        0.0f,
                        1.0f,
                        0.0f,
                        Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setFillAfter(true);
        scaleAnimation.setFillEnabled(true);
        scaleAnimation.setDuration(3000);
        scaleAnimation.setRepeatCount(0);
        scaleAnimation.setAnimationListener(new AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation)
            {
                // The blinking text runs through both beam scans.
                Animation blinkAnim = AnimationUtils.loadAnimation(
                        ImageTestActivity.this, R.anim.anim_blink);
                blinkText.setAnimation(blinkAnim);
                blinkText.startAnimation(blinkAnim);

                leftBeam.setVisibility(View.VISIBLE);
                leftBeam.setImageResource(R.drawable.scan_beam);
                System.out.println("leftBeam - VISIBLE");
                // The beam moves down at constant speed over 2.65 s by twice the configured beam
                // height (converted from dp to pixels), then is hidden in the end listener.
                float leftBeamHeight = Helpers.dipToPixels(
                        ImageTestActivity.this,
                        getResources().getInteger(
                        R.integer.photo_beam_height));
                leftBeamAnim = new TranslateAnimation(0, 0, 0, leftBeamHeight * 2.0f);
                leftBeamAnim.setDuration(2650);
                leftBeamAnim.setInterpolator(new LinearInterpolator());
                leftBeamAnim.setFillAfter(false);
                leftBeamAnim.setRepeatCount(0);
                leftBeamAnim.setAnimationListener(new AnimationListener()
                {
                    @Override
                    public void onAnimationStart(Animation animation) {}

                    @Override
                    public void onAnimationRepeat(Animation animation) {}

                    @Override
                    public void onAnimationEnd(Animation animation)
                    {
                        // The right scan starts only when the left one ends, so the two beams run
                        // one after the other.
                        leftBeam.setVisibility(View.GONE);
                        rightBeam.setVisibility(View.VISIBLE);
                        float rightBeamHeight = Helpers.dipToPixels(
                                ImageTestActivity.this,
                                getResources().getInteger(
                                        R.integer.photo_beam_height));
                        rightBeamAnim = new TranslateAnimation(0, 0, 0, rightBeamHeight * 2.0f);
                        rightBeamAnim.setDuration(2650);
                        rightBeamAnim.setInterpolator(new LinearInterpolator());
                        rightBeamAnim.setFillAfter(false);
                        rightBeamAnim.setRepeatCount(0);
                        rightBeamAnim.setAnimationListener(new AnimationListener()
                        {
                            @Override
                            public void onAnimationStart(Animation animation) {}

                            @Override
                            public void onAnimationRepeat(Animation animation) {}

                            @Override
                            public void onAnimationEnd(Animation animation)
                            {
                                // The right beam is hidden and the blinking stopped before the
                                // score is worked out.
                                rightBeam.setVisibility(View.GONE);
                                blinkText.clearAnimation();

                                if(rightImageHash != 0 && leftImageHash != 0)
                                {
                                    // The result for a pair of images is derived from their path hashes and cached
                                    String imageHashKey = String.format(Locale.US, "%d-%d",
                                        Math.abs(rightImageHash), Math.abs(leftImageHash));
                                    finalValue = prefs.getInt(imageHashKey, -1);
                                    if(finalValue == -1)
                                    {
                                        // Score = (1 - base^e) x 118 with e = (|sum| mod 1000) /
                                        // 2000, clamped to 0..100 and truncated. A sum whose
                                        // absolute value ends in 000 gives e = 0 and a score of 0;
                                        // a remainder of 999 gives e = 0.4995, about 111 before
                                        // clamping, so 100. The int sum wraps on overflow, and if
                                        // its absolute value is still negative the remainder is
                                        // negative, e < 0, and the score clamps to 0.
                                        finalValue = (int) Math.max(0, Math.min(100,
                                        (1.0 - Math.pow(0.003397852285573806, Math.abs(rightImageHash + leftImageHash) % 1000 / 2000.0)) * 118));
                                        SharedPreferences.Editor edit = prefs.edit();
                                        edit.putInt(imageHashKey, finalValue);
                                        edit.commit();
                                    }
                                }
                                else
                                {
                                    // Without hashes there is one random score, kept under
                                    // IMAGE_PREF_KEY until clearPref removes it after a new
                                    // gallery pick or the prank branch resets it.
                                    finalValue = prefs.getInt(IMAGE_PREF_KEY, -1);
                                    if (finalValue == -1)
                                    {
                                        Random rand = new Random();
                                        // A Gaussian around 70 with spread 15, truncated, plus an
                                        // integer offset from -2 to 3, then clamped to 0..100; for
                                        // example, a draw of 0.0 with nextInt 0 gives 70 - 2 = 68.
                                        finalValue = Math.max(0, Math.min(100,
                                        (int) (rand.nextGaussian() * 15.0 + 70.0) + (rand.nextInt(6) - 2)));
                                        SharedPreferences.Editor edit = prefs.edit();
                                        edit.putInt(IMAGE_PREF_KEY, finalValue);
                                        edit.commit();
                                    }

                                    // Reminder launches shift the stored value by a Gaussian with
                                    // spread 2.5, and this shifted value is not saved; for
                                    // example, a stored 68 with a draw of 0.8 gives 70.
                                    if(fromReminder)
                                    {
                                        Random rand = new Random();
                                        finalValue = (int)Math.max(0, Math.min(100,
                                        finalValue + rand.nextGaussian() * 2.5));
                                    }
                                }

                                    // The prank override applies to both branches: when enabled,
                                    // res_1_value replaces the score (the computed one stays if
                                    // that key is absent), PrankActivity.nextResult is called, and
                                    // the fallback key is set to -1 so the next fallback run draws
                                    // a new score.
                                    if(prefs.getBoolean(PRANK_TYPE + ".res_1_enabled", false))
                                    {
                                        finalValue = prefs.getInt(PRANK_TYPE + ".res_1_value", finalValue);
                                        PrankActivity.nextResult(ImageTestActivity.this, PRANK_TYPE);
                                        SharedPreferences.Editor edit = prefs.edit();
                                        edit.putInt(IMAGE_PREF_KEY, -1);
                                        edit.commit();
                                    }

                                // The button and the result text grow back from zero over 3 s,
                                // about the same span as the count-up below.
                                ScaleAnimation calcAnim =
                                        new ScaleAnimation(
                                                0.0f,
                                                1.0f,
                                                0.0f,
                                                1.0f,
                                                Animation.RELATIVE_TO_SELF, 0.5f,
                                                Animation.RELATIVE_TO_SELF, 0.5f);
                                calcAnim.setFillAfter(true);
                                calcAnim.setFillEnabled(true);
                                calcAnim.setDuration(3000);
                                calcAnim.setRepeatCount(0);
                                calcButton.setAnimation(calcAnim);
                                calcButton.startAnimation(calcAnim);

                                ScaleAnimation resultAnim =
                                        new ScaleAnimation(
                                                0.0f,
                                                1.0f,
                                                0.0f,
                                                1.0f,
                                                Animation.RELATIVE_TO_SELF, 0.5f,
                                                Animation.RELATIVE_TO_SELF, 0.5f);
                                resultAnim.setFillAfter(true);
                                resultAnim.setFillEnabled(true);
                                resultAnim.setDuration(3000);
                                resultAnim.setRepeatCount(0);

                                resultText.setAnimation(resultAnim);
                                resultText.startAnimation(resultAnim);

                                // Count-up: a timer ticks every 100 ms after a first 100 ms delay;
                                // each tick shows, on the UI thread, finalValue x animCounter / 30
                                // in integer arithmetic and then increments the counter. For
                                // finalValue 75 the ticks show 2, 5, 7 and so on up to 75; after
                                // the 30th tick the counter is 31, the timer is cancelled and the
                                // verdict appears.
                                animCounter = 1;
                                final Timer resultTimer = new Timer();
                                resultTimer.schedule(new TimerTask(){
                                    @Override
                                    public void run() {
                                        ImageTestActivity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                int resultVal = Math.min(finalValue * animCounter++/30, finalValue);
                                                resultText.setText(String.valueOf(resultVal));
                                                if(animCounter > 30)
                                                {
                                                    resultTimer.cancel();
                                                    // The verdict fades in over 2.5 s; the share and
                                                    // restart frames use a second fade that waits 2.5 s,
                                                    // so they appear once the verdict is fully shown.
                                                    AlphaAnimation imageStatusAppear =
                                                            new AlphaAnimation(0.0f, 1.0f);
                                                    imageStatusAppear.setDuration(2500);
                                                    imageStatusAppear.setInterpolator(new DecelerateInterpolator());
                                                    imageStatusAppear.setRepeatCount(0);
                                                    imageStatusAppear.setFillAfter(true);
                                                    resultStatus.setText(Helpers.getResultText(finalValue));
                                                    resultStatus.setAnimation(imageStatusAppear);
                                                    resultStatus.startAnimation(imageStatusAppear);

                                                    imageStatusAppear =
                                                            new AlphaAnimation(0.0f, 1.0f);
                                                    imageStatusAppear.setDuration(2500);
                                                    imageStatusAppear.setStartOffset(2500);
                                                    imageStatusAppear.setInterpolator(new DecelerateInterpolator());
                                                    imageStatusAppear.setRepeatCount(0);
                                                    imageStatusAppear.setFillAfter(true);
                                                    imageFaceBookShareFrame.setAnimation(imageStatusAppear);
                                                    imageFaceBookShareFrame.startAnimation(imageStatusAppear);
                                                    // The same Animation object drives both frames, so
                                                    // they fade in together.
                                                    imageRestartFrame.setAnimation(imageStatusAppear);
                                                    imageRestartFrame.startAnimation(imageStatusAppear);
                                                }
                                            }
                                        });
                                    }}, 100, 100);
                            }
                        });
                        rightBeam.startAnimation(rightBeamAnim);
                    }
                });
                leftBeam.startAnimation(leftBeamAnim);
            }
        });
        calcButton.startAnimation(scaleAnimation);

        // The calc icon shrinks alongside the button, and the prompt text fades out over the same
        // 3 s.
        View calcIcon = findViewById(R.id.result_calc_icon);
        scaleAnimation =
                new ScaleAnimation(1.0f,
                            0.0f,
                            1.0f,
                            0.0f,
                            Animation.RELATIVE_TO_SELF, 0.5f,
                            Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setFillAfter(true);
        scaleAnimation.setFillEnabled(true);
        scaleAnimation.setDuration(3000);
        scaleAnimation.setRepeatCount(0);
        calcIcon.setAnimation(scaleAnimation);
        calcIcon.startAnimation(scaleAnimation);

        AlphaAnimation imageStatusDissappear =
                new AlphaAnimation(1.0f, 0.0f);
        imageStatusDissappear.setDuration(3000);
        imageStatusDissappear.setRepeatCount(0);
        imageStatusDissappear.setFillAfter(true);
        resultStatus.setAnimation(imageStatusDissappear);
        resultStatus.startAnimation(imageStatusDissappear);
    }

    /**
     * Removes the cached fallback score, if one is set, so the next calculation without hashes
     * draws a new random value.
     */
    private void clearPref()
    {
        if(prefs.getInt(IMAGE_PREF_KEY, -1) != -1)
        {
            SharedPreferences.Editor edit = prefs.edit();
            edit.remove(IMAGE_PREF_KEY);
            edit.commit();
        }
    }

    /**
     * prefs is set in onCreate; the two selected flags gate enableCalcButton and decide which
     * prompt labels disableCamera shows again.
     */
    private SharedPreferences prefs 	    = null;
    private ImageButton calcButton 	        = null;

    private boolean isLeftSelected 	= false;
    private boolean isRightSelected = false;

    /**
     * Builds the two-entry source menu opened by either pick button; the item ids match
     * FROM_CAMERA and FROM_GALLERY.
     */
    @Override
    public void onCreateContextMenu(
            ContextMenu menu,
            View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.select_photo_source);
        menu.add(Menu.NONE, FROM_CAMERA,  Menu.NONE, R.string.from_camera);
        menu.add(Menu.NONE, FROM_GALLERY, Menu.NONE, R.string.from_gallery);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The gallery choice launches the system photo picker directly, without a permission
        // request.
        if(item.getItemId() == FROM_GALLERY)
        {
            initImageSelection();
        }
        else if(item.getItemId() == FROM_CAMERA)
        {
            // The camera choice first releases any running preview so only one controller is open,
            // then opens the camera for the active slot once the CAMERA permission is held.
            disableCamera();
            if(activeImage == leftImage)
            {
                if (checkSelfPermission(Manifest.permission.CAMERA)
                        == PackageManager.PERMISSION_GRANTED) {
                    initCamSnapshotLeft();
                } else {
                    // When the system gives no rationale hint, this screen's own explanation
                    // dialog is shown and the permission is requested only if the user presses OK;
                    // otherwise the request goes straight to the system.
                    if (!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                        showMessageOKCancel(getString(R.string.camera_access_request),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        requestPermissions(
                                                new String[]{Manifest.permission.CAMERA},
                                                REQUEST_PERMISSION_CAMERA_SNAPSHOT_LEFT);
                                    }
                                }, null);
                        return super.onContextItemSelected(item);
                    }
                    requestPermissions(new String[]{Manifest.permission.CAMERA},
                            REQUEST_PERMISSION_CAMERA_SNAPSHOT_LEFT);
                }
            }
            else if(activeImage == rightImage)
            {
                if (checkSelfPermission(Manifest.permission.CAMERA)
                        == PackageManager.PERMISSION_GRANTED) {
                    initCamSnapshotRight();
                } else {
                    if (!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                        showMessageOKCancel(getString(R.string.camera_access_request),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        requestPermissions(
                                                new String[]{Manifest.permission.CAMERA},
                                                REQUEST_PERMISSION_CAMERA_SNAPSHOT_RIGHT);
                                    }
                                }, null);
                        return super.onContextItemSelected(item);
                    }
                    requestPermissions(new String[]{Manifest.permission.CAMERA},
                            REQUEST_PERMISSION_CAMERA_SNAPSHOT_RIGHT);
                }
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Two-button alert: OK runs okListener, and Cancel only dismisses the dialog.
     */
    private void showMessageOKCancel(String message,
                                     DialogInterface.OnClickListener okListener,
                                     DialogInterface.OnClickListener noListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, null)
                .create()
                .show();
    }

    /**
     * The left slot uses the back camera: its preview surface is shown over the slot, the prompt
     * is hidden, and a tap on the preview takes a picture that arrives in onPhotoTaken.
     */
    private void initCamSnapshotLeft() {
        SurfaceView surfaceView = findViewById(R.id.left_preview);
        surfaceView.setVisibility(View.VISIBLE);
        findViewById(R.id.left_select_photo).setVisibility(View.INVISIBLE);
        cameraController = new CameraController(this, surfaceView,
                CameraInfo.CAMERA_FACING_BACK);
        cameraController.getCameraInstance();
        surfaceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The controller may already have been released by disableCamera, for example in
                // onPause, before the tap.
                if (cameraController != null) {
                    cameraController.takePicture(ImageTestActivity.this);
                }
            }
        });
    }

    /**
     * Same as the left slot but with the front camera and the right preview.
     */
    private void initCamSnapshotRight() {
        SurfaceView surfaceView = findViewById(R.id.right_preview);
        surfaceView.setVisibility(View.VISIBLE);
        findViewById(R.id.right_select_photo).setVisibility(View.INVISIBLE);
        cameraController = new CameraController(this, surfaceView,
                CameraInfo.CAMERA_FACING_FRONT);
        cameraController.getCameraInstance();
        surfaceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cameraController != null) {
                    cameraController.takePicture(ImageTestActivity.this);
                }
            }
        });
    }

    /**
     * The camera is released before pausing so it is not held while the screen is in the
     * background; both banners are paused as well.
     */
    @Override
    protected void onPause() {
        disableCamera();
        if (bottomAd != null) {
            bottomAd.pause();
        }
		if (bigAd != null) {
            bigAd.pause();
        }
        super.onPause();
    }

    /**
     * Releases the current camera, ignoring any failure to release it, and restores the static
     * layout: previews hidden, both slots visible, and the prompt shown again on each slot without
     * a selected image. Does nothing when no camera is open.
     */
    private void disableCamera() {
        if (cameraController != null) {
            try {
                cameraController.releaseCamera();
            } catch (Exception ex) {
                // We don't care
            }
            cameraController = null;
            findViewById(R.id.left_preview).setVisibility(View.INVISIBLE);
            findViewById(R.id.right_preview).setVisibility(View.INVISIBLE);
            leftImage.setVisibility(View.VISIBLE);
            rightImage.setVisibility(View.VISIBLE);
            if(!isLeftSelected) {
               leftSelectLabel.setVisibility(View.VISIBLE);
            }
            if(!isRightSelected) {
                rightSelectLabel.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Copies the bitmap and, if the detector finds at least one face, draws a red outline around
     * the first face on the copy and returns the copy; otherwise it returns the original. It also
     * records, per side, whether a face was found, which doCalc checks.
     */
    private Bitmap detectFace(Bitmap imageBitmap, boolean isLeft) {
        // A null image or an unavailable detector counts as no face, and the input is returned
        // unchanged.
        if(!detector.isOperational() || imageBitmap == null) {
            if(isLeft) {
                leftFaceDeteted = false;
            } else {
                rightFaceDeteted = false;
            }
            return imageBitmap;
        }
        // The copy has the source size and config; the source is drawn onto it so the outline
        // never touches the original.
        Bitmap detectedImage = Bitmap.createBitmap(
                imageBitmap.getWidth(), imageBitmap.getHeight(), imageBitmap.getConfig());
        float scale = getResources().getDisplayMetrics().density;
        Paint fontPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fontPaint.setColor(Color.rgb(255, 61, 61));
        int textSize = (int) (14 * scale);
        fontPaint.setTextSize(textSize);
        fontPaint.setShadowLayer(1f, 0f, 1f, Color.WHITE);
        fontPaint.setStyle(Paint.Style.STROKE);
        fontPaint.setStrokeWidth(3);
        Canvas bmpDrawer = new Canvas(detectedImage);
        bmpDrawer.drawBitmap(imageBitmap, 0, 0, fontPaint);

        // Detection runs on the copy before anything extra is drawn on it.
        Frame frame = new Frame.Builder().setBitmap(detectedImage).build();
        SparseArray<Face> detectedFaces = detector.detect(frame);
        if (detectedFaces.size() > 0) {
            if(isLeft) {
                leftFaceDeteted = true;
            } else {
                rightFaceDeteted = true;
            }
            // Only the first face in the result gets an outline.
            Face face = detectedFaces.valueAt(0);
            bmpDrawer.drawRect(face.getPosition().x,
                    face.getPosition().y,
                    face.getPosition().x + face.getWidth(),
                    face.getPosition().y + face.getHeight(),
                    fontPaint);
            return detectedImage;
        }

        if(isLeft) {
            leftFaceDeteted = false;
        } else {
            rightFaceDeteted = false;
        }
        return imageBitmap;
    }

    /**
     * Resolves a picked Uri to a local file, loads it and runs face detection into the active
     * slot, then records its path, hash and selected flag. When the MediaStore path is missing or
     * not an existing file, the stream is copied into files/img under a random UUID name with a
     * .tmp suffix; if the copy fails, the selection is dropped.
     */
    void processImageSelection(Uri selectedImageUri) {
        String path = getPath(selectedImageUri);
        if(!Helpers.fileExists(path)) {
            try {
                InputStream input = getContentResolver().openInputStream(selectedImageUri);
                File file = new File(getFilesDir().getAbsolutePath() + "/img");
                file.mkdirs();
                // The UUID name gives each copied pick its own path.
                path = file.getAbsolutePath() + "/" + UUID.randomUUID().toString() + ".tmp";
                OutputStream fOutput = new FileOutputStream(path);

                byte[] dataBuffer = new byte[2048];
                int readLength = 0;
                // Copies in 2 KB chunks until read returns 0 or -1.
                while ((readLength = input.read(dataBuffer)) > 0) {
                    fOutput.write(dataBuffer, 0, readLength);
                }
                fOutput.close();
                input.close();
            } catch (IOException ex) {
                ex.printStackTrace();
                path = null;
            }
        }
        if (path != null) {
            // isLeft comes from comparing the active slot with the left view, so a null active
            // slot is treated as the right side.
            Bitmap imageBitmap = detectFace(Helpers.loadImage(path),
                    activeImage == leftImage);
            if (activeImage != null) {
                activeImage.setImageBitmap(imageBitmap);
            }
            if(activeImage == leftImage) {
                leftImageHash = path.hashCode();
                leftImagePath = path;
                isLeftSelected = true;
            }
            else if(activeImage == rightImage) {
                rightImageHash = path.hashCode();
                rightImagePath = path;
                isRightSelected = true;
            }
            if (activeLabel != null) {
                activeLabel.setVisibility(View.INVISIBLE);
            }
            // A new gallery image discards the cached fallback score.
            clearPref();
            enableCalcButton();
        }
    }

    /**
     * Handles a SELECT_PICTURE result only when it succeeded; other codes and cancelled results
     * are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == SELECT_PICTURE) {
                Uri selectedImageUri = data.getData();
                processImageSelection(selectedImageUri);
            }
        }
    }

    /**
     * Resumes the action whose request was granted. A denied camera request shows a toast, a
     * denied selection request does nothing, and unknown codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_CAMERA_SNAPSHOT_LEFT: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    initCamSnapshotLeft();
                }
                else
                {
                    Toast.makeText(this, R.string.camera_permission_fail,
                                        Toast.LENGTH_LONG)
                         .show();
                }
                return;
            }
            case REQUEST_PERMISSION_CAMERA_SNAPSHOT_RIGHT: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    initCamSnapshotRight();
                }
                else
                {
                    Toast.makeText(this, R.string.camera_permission_fail,
                                        Toast.LENGTH_LONG)
                         .show();
                }
                return;
            }
            case REQUEST_PERMISSION_IMAGE_SELECTION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    initImageSelection();
                }
                return;
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Opens the system photo picker limited to images; the result arrives in the pickMedia
     * callback.
     */
    private void initImageSelection() {
        pickMedia.launch(new PickVisualMediaRequest.Builder()
            .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
            .build());
    }

    /**
     * Returns the DATA column of the first row for a content Uri, the Uri's own path when the
     * query gives no cursor, and null for a null Uri. processImageSelection checks the result with
     * Helpers.fileExists before using it.
     */
    public String getPath(Uri uri) {
        if( uri == null ) {
            return null;
        }
        String[] projection = { MediaStore.Images.Media.DATA };
        Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
        if( cursor != null ){
            int column_index = cursor
                    .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            String path = cursor.getString(column_index);
            cursor.close();
            return path;
        }
        return uri.getPath();
    }

    /**
     * Camera callback: plays a shutter sound whose player is released when the sound finishes,
     * hides both previews, and fills the active slot with the captured file's image, path, hash
     * and selected flag.
     */
    @Override
    public void onPhotoTaken(File photoFile) {
        MediaPlayer shutter = MediaPlayer.create(getApplicationContext(), R.raw.shutter_click);
        shutter.setOnCompletionListener(MediaPlayer::release);
        shutter.start();
        findViewById(R.id.left_preview).setVisibility(View.INVISIBLE);
        findViewById(R.id.right_preview).setVisibility(View.INVISIBLE);
        String path = photoFile.getAbsolutePath();
        Bitmap imageBitmap = detectFace(Helpers.loadImage(path),
                                            activeImage == leftImage);
        // activeImage was set by the pick button before the camera opened.
        activeImage.setImageBitmap(imageBitmap);
        if(activeImage == leftImage) {
           leftImageHash = path.hashCode();
           leftImagePath = path;
           isLeftSelected = true;
        }
        else if(activeImage == rightImage) {
           rightImageHash = path.hashCode();
           rightImagePath = path;
           isRightSelected = true;
        }
        if(activeLabel != null) {
           activeLabel.setVisibility(View.INVISIBLE);
        }
        enableCalcButton();
    }

    /**
     * Enables the calculate button only once both slots hold an image; this method never disables
     * it.
     */
    private void enableCalcButton() {
        if(isLeftSelected && isRightSelected) {
            calcButton.setEnabled(true);
        }
    }

    /**
     * Back first closes the share panel if it is open. Otherwise it returns finalValue to the
     * caller under MainActivity.TEST_RESULT (-1 when there is no result), saves the result, and
     * leaves, after an interstitial when the remote finishAd setting allows one and it is shown.
     */
    @Override
    public void onBackPressed()
    {
        if(fbShareDialog.getVisibility() == View.VISIBLE) {
           fbShareDialog.setVisibility(View.GONE);
           return;
        }

        Intent resultIntent = new Intent();
        resultIntent.putExtra(MainActivity.TEST_RESULT,
                              finalValue);
        setResult(RESULT_OK, resultIntent);
        // Saved before any ad, so the result is kept even when the activity ends from the ad
        // callback.
        storeResult();

        boolean doAd = true;
        try {
            doAd = Boolean.parseBoolean(
                    AppBrain.getSettings().get("finishAd", "true"));
        } catch (Exception e) {}
        if (doAd) {
            InterstitialAd ad =
                    Helpers.getInterstitialAd(ImageTestActivity.this);
            boolean showed = ad != null;
            if (showed) {
                showed = Helpers.maybeShowInterstitial(
                        ImageTestActivity.this,
                        ad,
                        new Runnable() {
                            @Override
                            public void run() {
                                // After the ad the activity is finished directly; the result set
                                // above goes back with it.
                                finish();
                            }
                        });
            }
            if (!showed) {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Writes both paths and the score only when all three exist; otherwise it removes all three
     * keys, so this method never leaves a partial set.
     */
    private void storeResult() {
        SharedPreferences.Editor edit = prefs.edit();
        if(leftImagePath == null || rightImagePath == null || finalValue == -1) {
            edit.remove(IMAGE_TEST_PHOTO_LEFT_PREF);
            edit.remove(IMAGE_TEST_PHOTO_RIGHT_PREF);
            edit.remove("lastImageTest_result");
        } else {
            edit.putString(IMAGE_TEST_PHOTO_LEFT_PREF, leftImagePath);
            edit.putString(IMAGE_TEST_PHOTO_RIGHT_PREF, rightImagePath);
            edit.putInt("lastImageTest_result", finalValue);
        }
        edit.commit();
    }

    /**
     * Rebuilds the finished-result view from the stored paths and score: verdict with spaces
     * turned into line breaks, share and restart frames, the number, both images run through face
     * detection again, and the pick buttons locked. A missing or -1 value leaves the screen in its
     * initial state, though finalValue or the left path may already be set by then.
     */
    private void restoreResult() {
        if(prefs.contains(IMAGE_TEST_PHOTO_LEFT_PREF) &&
            prefs.contains(IMAGE_TEST_PHOTO_RIGHT_PREF) &&
            prefs.contains("lastImageTest_result"))
        {
            finalValue = prefs.getInt("lastImageTest_result", -1);
            if(finalValue == -1) {
                return;
            }
            leftImagePath = prefs.getString(IMAGE_TEST_PHOTO_LEFT_PREF, null);
            if (leftImagePath == null) {
                return;
            }
            rightImagePath = prefs.getString(IMAGE_TEST_PHOTO_RIGHT_PREF, null);
            if (rightImagePath == null) {
                return;
            }

            String resultStr = getString(Helpers.getResultText(finalValue))
                    .replace(" ", "\n");
            resultStatus.setText(resultStr);

            resultStatus.setVisibility(View.VISIBLE);
            imageFaceBookShareFrame.setVisibility(View.VISIBLE);
            imageRestartFrame.setVisibility(View.VISIBLE);

            TextView resultText =
                    findViewById(R.id.resultCalcText);
            resultText.setVisibility(View.VISIBLE);
            resultText.setText(String.valueOf(finalValue));

            // Enabled but not clickable, the same state doCalc leaves it in after a run, so only
            // Restart allows a new calculation.
            calcButton.setEnabled(true);
            calcButton.setClickable(false);

            View calcIcon = findViewById(R.id.result_calc_icon);
            calcIcon.setVisibility(View.INVISIBLE);

            leftImage.setImageBitmap(detectFace(Helpers.loadImage(leftImagePath), true));
            rightImage.setImageBitmap(detectFace(Helpers.loadImage(rightImagePath), false));

            leftPickPhoto.setEnabled(false);
            rightPickPhoto.setEnabled(false);

            leftSelectLabel.setVisibility(View.INVISIBLE);
            rightSelectLabel.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Static so other screens can clear the saved image result with just a preferences object; it
     * also removes the "image" key.
     */
    public static void clearResult(SharedPreferences prefs) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.remove(IMAGE_TEST_PHOTO_LEFT_PREF);
        edit.remove(IMAGE_TEST_PHOTO_RIGHT_PREF);
        edit.remove("lastImageTest_result");
        edit.remove("image");
        edit.commit();
    }

    /**
     * Saves which slot was active (false for left, true for right, nothing when none) and both
     * paths for recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        if(activeImage != null) {
            if(activeImage == leftImage) {
                outState.putBoolean("activeImage", false);
            } else if(activeImage == rightImage) {
                outState.putBoolean("activeImage", true);
            }
        }
        outState.putString("leftImagePath", leftImagePath);
        outState.putString("rightImagePath", rightImagePath);
        super.onSaveInstanceState(outState);
    }

    /**
     * Restores the active slot and reloads each saved image, marking its side as selected, then
     * checks again whether the calculate button can be enabled; these images are loaded without
     * face detection.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        if(savedInstanceState.containsKey("activeImage")){
            boolean activeImageRef = savedInstanceState.getBoolean("activeImage");
            if(activeImageRef) {
                activeImage = rightImage;
                activeLabel = rightSelectLabel;
            } else {
                activeImage = leftImage;
                activeLabel = leftSelectLabel;
            }
        }
        if(savedInstanceState.containsKey("leftImagePath")) {
            leftImagePath = savedInstanceState.getString("leftImagePath");
            if(leftImagePath != null) {
                leftImage.setImageBitmap(Helpers.loadImage(leftImagePath));
                leftSelectLabel.setVisibility(View.INVISIBLE);
                isLeftSelected = true;
            }
        }
        if(savedInstanceState.containsKey("rightImagePath")) {
            rightImagePath = savedInstanceState.getString("rightImagePath");
            if(rightImagePath != null) {
                rightImage.setImageBitmap(Helpers.loadImage(rightImagePath));
                rightSelectLabel.setVisibility(View.INVISIBLE);
                isRightSelected = true;
            }
        }
        enableCalcButton();
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Resumes both banners before the superclass resumes.
     */
    @Override
    protected void onResume() {
        if (bottomAd != null) {
            bottomAd.resume();
        }
        if (bigAd != null) {
            bigAd.resume();
        }
        super.onResume();
    }

    /**
     * Destroys both banners, then, after the superclass has run, hands the content view to
     * Helpers.unbindDrawables.
     */
    @Override
    protected void onDestroy() {
        if (bottomAd != null) {
            bottomAd.destroy();
        }
        if (bigAd != null) {
            bigAd.destroy();
        }
        super.onDestroy();
        Helpers.unbindDrawables(
                getWindow().getDecorView().findViewById(android.R.id.content));
    }
}

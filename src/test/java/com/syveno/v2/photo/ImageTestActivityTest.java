/*
 * Drives ImageTestActivity through its views under Robolectric, using native graphics on a 360 by
 * 640 dp xhdpi screen, which makes the long side 1280 px. The helpers build on each other. open
 * builds the screen with two names. choose taps a side's pick button and then a context menu item.
 * pick goes on to answer the gallery picker with a Uri, and openWithBoth fills both sides that
 * way. calc taps calc and runs the animation chain to its end to read the score. Stored scores,
 * prank slots and photo paths are checked by reading the default shared preferences directly.
 */
package com.syveno.v2.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera.CameraInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The image test screen driven through its views, with Robolectric answering as the host. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ImageTestActivityTest {
    /**
     * Positions of the items in the pick button's context menu, as
     * galleryPicksShowPhotosAndBothEnableCalc checks against the menu's adapter.
     */
    private static final int CAMERA = 0;
    private static final int GALLERY = 1;
    /**
     * Short aliases for the ids the tests tap most often.
     */
    private static final int CALC = R.id.resultCalcResultButton;
    private static final int LEFT = R.id.left_pick_photo;
    private static final int RIGHT = R.id.right_pick_photo;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The default preferences store, where the assertions look for stored scores, prank slots and
     * the last test's keys.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Set by open and by missingNamesFinishWithoutReadingThem, so recreate, pause and destroy act
     * on whichever screen was built last.
     */
    private ActivityController<ImageTestActivity> controller;

    private ImageTestActivity open() {
        // The two names and fromReminder are the extras the screen needs; without them it finishes
        // at once, as missingNamesFinishWithoutReadingThem shows.
        Intent intent = new Intent(app, ImageTestActivity.class).putExtra("photoName1", "Ann")
                .putExtra("photoName2", "Ben").putExtra("fromReminder", false);
        // setup runs create, start and resume, so the returned activity is already on screen.
        controller = Robolectric.buildActivity(ImageTestActivity.class, intent).setup();
        return controller.get();
    }

    private static void idle(long millis) {
        // The main looper is paused under Robolectric, so this runs forward the posted runnables
        // and animation frames due within that span; idle(0) runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A real PNG, 48 px high, in the app's cache. */
    private File photo(String name, int width) throws Exception {
        // Written to the cache so the file can be handed over by Uri. Only the width varies, so
        // tests tell photos apart by the width of the bitmap the screen shows.
        File file = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless and ignores the quality value, so the decoded width equals the width
            // asked for unless the screen scales it down.
            Bitmap.createBitmap(width, 48, Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Taps the side's pick button, then the context menu's item. */
    private void choose(Activity a, int pick, int item) {
        v(a, pick).performClick();
        // Lets the context menu open before its item is clicked, and afterwards lets the item's
        // action run before the caller looks at the result.
        idle(0);
        // The latest alert dialog is the menu that was just opened; item is CAMERA or GALLERY.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle(0);
    }

    /** From gallery; the photo picker answers with the Uri. Returns the picker's intent. */
    private Intent pick(Activity a, int pick, Uri uri) {
        choose(a, pick, GALLERY);
        // The screen started the picker for a result, and answering that same intent sends the Uri
        // back through its result handling.
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        idle(0);
        return picker;
    }

    /** Opens the screen with a 40 px wide photo on the left and a 50 px one on the right. */
    private Activity openWithBoth() throws Exception {
        Activity a = open();
        // Widths of 40 and 50 px stay well below the screen limit, so later checks can tell the
        // left photo from the right by width.
        pickBoth(a, photo("a.png", 40), photo("b.png", 50));
        return a;
    }

    private void pickBoth(Activity a, File left, File right) {
        // The left side is filled first, and calc stays off until the right one is filled too.
        pick(a, LEFT, Uri.fromFile(left));
        pick(a, RIGHT, Uri.fromFile(right));
    }

    private static View v(Activity a, int id) {
        return a.findViewById(id);
    }

    private static int vis(Activity a, int id) {
        return v(a, id).getVisibility();
    }

    private static String text(Activity a, int id) {
        return ((TextView) v(a, id)).getText().toString();
    }

    private static Bitmap bitmap(Activity a, int id) {
        Object d = ((ImageView) v(a, id)).getDrawable();
        // Returns null when the ImageView holds no drawable or one of another kind;
        // restartClearsAllAndOneNewPhotoKeepsCalcLocked uses this to show an emptied side.
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
    }

    /** On screen: visible, or drawn by a kept (fill-after) animation as Android does. */
    private static boolean shown(Activity a, int id) {
        View view = v(a, id);
        // A view animated out with fillAfter keeps drawing its last frame whatever its visibility
        // says, so either case counts as on screen.
        return view.getVisibility() == View.VISIBLE
                || (view.getAnimation() != null && view.getAnimation().getFillAfter());
    }

    /** Taps calc (and the ads panel's OK), runs the animation chain out; returns the score. */
    private int calc(Activity a) throws Exception {
        v(a, CALC).performClick();
        // The ads panel appears only on some taps, as in
        // calcWithoutFacesShowsAdsPanelThenOkScores, and its OK button lets the calculation go on.
        if (vis(a, R.id.adsPanel) == View.VISIBLE) {
            v(a, R.id.continueAfterAdButton).performClick();
        }
        View restart = v(a, R.id.resultRestartFrame);
        // The chain goes through more than looper frames, so the loop alternates idling the main
        // looper with short real sleeps until the restart frame gets its animation, giving up
        // after 15 seconds of wall time.
        long deadline = System.currentTimeMillis() + 15_000;
        while (restart.getAnimation() == null && System.currentTimeMillis() < deadline) {
            idle(100);
            Thread.sleep(5);
        }
        // Six more seconds of looper time finish the remaining animations, so the score and status
        // texts are final when they are read.
        idle(6000);
        // Fails here when the deadline ran out before the chain reached the restart frame.
        assertNotNull(restart.getAnimation());
        return Integer.parseInt(text(a, R.id.resultCalcText));
    }

    private void addCameras() {
        for (int id = 0; id < 2; id++) { // 0: CAMERA_FACING_BACK, 1: CAMERA_FACING_FRONT
            CameraInfo info = new CameraInfo();
            info.facing = id;
            // Each camera's id equals its facing value, so getLastOpenedCameraId shows which
            // facing CameraController.getCameraInstance opened.
            ShadowCamera.addCameraInfo(id, info);
        }
    }

    @Test
    public void opensWithBothNamesAndNoResult() {
        Activity a = open();
        assertEquals("Ann (your photo)", text(a, R.id.firstImageLabel));
        assertEquals("Ben (his or her photo)", text(a, R.id.secondImageLabel));
        // Calc stays off until both sides have a photo, and neither result frame is on screen yet.
        assertFalse(v(a, CALC).isEnabled());
        assertFalse(shown(a, R.id.resultFaceBookShareFrame));
        assertFalse(shown(a, R.id.resultRestartFrame));
    }

    @Test
    public void missingNamesFinishWithoutReadingThem() {
        controller = Robolectric.buildActivity(ImageTestActivity.class,
                new Intent(app, ImageTestActivity.class)).setup();
        // With no name extras the activity is already finishing when setup returns.
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void buttonTextAttributeShowsTheReferencedString() {
        // The attribute holds a string reference rather than literal text, and the check requires
        // TPGButton to resolve it to the string's value in mText.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.text, "@string/close_dialog").build();
        assertEquals(app.getString(R.string.close_dialog), new TPGButton(app, attrs).mText);
    }

    @Test
    public void galleryPicksShowPhotosAndBothEnableCalc() throws Exception {
        Activity a = open();
        v(a, LEFT).performClick();
        // Tapping a pick button opens a titled menu with a camera item and a gallery item.
        ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Select photo source", menu.getTitle().toString());
        assertEquals("From camera", menu.getAdapter().getItem(CAMERA).toString());
        assertEquals("From gallery", menu.getAdapter().getItem(GALLERY).toString());

        // A photo wider than twice the screen's 1280 px comes back halved.
        Intent picker = pick(a, LEFT, Uri.fromFile(photo("left.png", 2600)));
        // The picker is the system photo picker limited to images.
        assertEquals(MediaStore.ACTION_PICK_IMAGES, picker.getAction());
        assertEquals("image/*", picker.getType());
        // With a 1280 px limit the power-of-two step works like this: 2600/2 = 1300 is still at
        // least 1280, 2600/4 = 650 is not, so the sample size is 2 and the width 1300.
        assertEquals(1300, bitmap(a, R.id.left_image).getWidth());
        // The side's select-photo prompt hides once its photo is in.
        assertEquals(View.INVISIBLE, vis(a, R.id.left_select_photo));
        // Only one side is filled, so calc is still off.
        assertFalse(v(a, CALC).isEnabled());

        // A content Uri with no file path: its bytes are copied into files/img.
        File right = photo("right.png", 64);
        // No file stands behind a content Uri. The content resolver shadow serves the PNG's bytes,
        // so the screen has to read the stream.
        Uri content = Uri.parse("content://photos.host/media/7");
        shadowOf(app.getContentResolver()).registerInputStream(content, new FileInputStream(right));
        pick(a, RIGHT, content);
        File[] copies = new File(app.getFilesDir(), "img").listFiles();
        // Exactly one copy, with the same length as the source, shows the bytes were copied whole.
        assertEquals(1, copies.length);
        assertEquals(right.length(), copies[0].length());
        assertEquals(64, bitmap(a, R.id.right_image).getWidth());
        assertEquals(View.INVISIBLE, vis(a, R.id.right_select_photo));
        // Both sides are filled now, so calc turns on.
        assertTrue(v(a, CALC).isEnabled());
    }

    @Test
    public void cameraPermissionDeniedToastsAndGrantedOpensFrontPreview() {
        addCameras();
        ImageTestActivity a = open();
        choose(a, LEFT, CAMERA);
        // Choosing the camera first shows an explanation dialog, and its positive button leads to
        // the permission request.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.camera_access_request),
                shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        // Robolectric does not answer permission requests by itself, so the callback is called
        // directly with the request's own code and a denial.
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(a.getString(R.string.camera_permission_fail),
                ShadowToast.getTextOfLatestToast());

        // Once the system wants a rationale, CAMERA is asked for at once.
        shadowOf(app.getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        // With a rationale due, the screen requests the permission straight away, so the last
        // requested permission belongs to this new choice.
        choose(a, RIGHT, CAMERA);
        asked = shadowOf(a).getLastRequestedPermission();
        // Granted in the shadow first, so any permission check made during the callback also sees
        // it granted.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(View.VISIBLE, vis(a, R.id.right_preview));
        // The right side opens the front camera, whose id addCameras set equal to
        // CAMERA_FACING_FRONT.
        assertEquals(CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void previewTapPlaysShutterAndFillsThatSide() {
        addCameras();
        // Granted up front, so choosing the camera opens the preview without any dialog.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The shutter sound is a raw resource; giving its data source a 400 ms duration lets the
        // shadow player prepare and start it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
                + app.getPackageName() + "/" + R.raw.shutter_click),
                new ShadowMediaPlayer.MediaInfo(400, 0));
        List<MediaPlayer> players = new ArrayList<>();
        // Collects players in creation order; the loop expects player i to be the one made for
        // side i.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        Activity a = open();
        int[][] sides = {{LEFT, R.id.left_preview, R.id.left_select_photo},
                {RIGHT, R.id.right_preview, R.id.right_select_photo}};
        for (int i = 0; i < 2; i++) {
            choose(a, sides[i][0], CAMERA);
            // Back camera for the left side, front camera for the right.
            assertEquals(i, ShadowCamera.getLastOpenedCameraId()); // back camera, then front
            assertEquals(View.VISIBLE, vis(a, sides[i][1]));
            // Tapping the preview takes the picture. The camera shadow then calls the JPEG
            // callback, which writes a photo_ file and hands it to the screen.
            v(a, sides[i][1]).performClick();
            idle(0);
            // Once the photo is in, the side hides both its preview and its prompt.
            assertEquals(View.INVISIBLE, vis(a, sides[i][1]));
            assertEquals(View.INVISIBLE, vis(a, sides[i][2]));
            assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(i)).getState());
        }
        // One photo_ file per side shows each capture was saved by CameraController.takePicture.
        assertEquals(2, app.getFilesDir().listFiles((d, n) -> n.startsWith("photo_")).length);
        assertTrue(v(a, CALC).isEnabled());
    }

    @Test
    public void calcWithoutFacesShowsAdsPanelThenOkScores() throws Exception {
        Activity a = openWithBoth();
        // Here the first calc tap shows the ads panel, and the pick buttons stay enabled while it
        // is up.
        v(a, CALC).performClick();
        assertEquals(View.VISIBLE, vis(a, R.id.adsPanel));
        assertTrue(v(a, LEFT).isEnabled());
        // The panel's OK button (a TPGButton) draws its white text centred.
        idle(100);
        // The idle(100) above lets the panel lay out, so the button has a size to draw into.
        View ok = v(a, R.id.continueAfterAdButton);
        Bitmap drawn = Bitmap.createBitmap(ok.getWidth(), ok.getHeight(), Bitmap.Config.ARGB_8888);
        ok.draw(new Canvas(drawn));
        // Counts pure white pixels and sums their coordinates to find where the text's centre
        // lies.
        long white = 0, sumX = 0, sumY = 0;
        for (int x = 0; x < drawn.getWidth(); x++) {
            for (int y = 0; y < drawn.getHeight(); y++) {
                if (drawn.getPixel(x, y) == Color.WHITE) {
                    white++;
                    sumX += x;
                    sumY += y;
                }
            }
        }
        // More than 20 white pixels shows text was drawn at all. The centroid must lie within a
        // tenth of the width and a fifth of the height of the button's centre.
        assertTrue(white > 20);
        assertEquals(ok.getWidth() / 2f, sumX / (float) white, ok.getWidth() / 10f);
        assertEquals(ok.getHeight() / 2f, sumY / (float) white, ok.getHeight() / 5f);
        v(a, R.id.continueAfterAdButton).performClick();
        assertEquals(View.GONE, vis(a, R.id.adsPanel));
        // After OK the pick buttons are locked while the result is worked out.
        assertFalse(v(a, LEFT).isEnabled());
        int score = calc(a);
        // The status shows the text Helpers.getResultText picks; for a score of 55, 55 * 5 / 101 =
        // 2 gives result_2.
        assertEquals(a.getString(Helpers.getResultText(score)), text(a, R.id.imageStatus));
        for (int id : new int[] {R.id.resultCalcText, R.id.imageStatus,
                R.id.resultFaceBookShareFrame, R.id.resultRestartFrame}) {
            assertTrue(shown(a, id));
        }
    }

    @Test
    public void samePairScoresTheSameWithin0To100() throws Exception {
        // A pair whose path hashes would push the unclamped score past 100.
        File left = photo("left.png", 40);
        File right = null;
        for (int i = 0; right == null; i++) {
            File f = new File(app.getCacheDir(), "r" + i + ".png");
            // Mirrors a sum of both path hashes taken modulo 1000. The loop tries r0.png, r1.png
            // and so on, and writes a file only for the first name whose sum reaches 900.
            int sum = Math.abs(left.getPath().hashCode() + f.getPath().hashCode()) % 1000;
            right = sum >= 900 ? photo(f.getName(), 50) : null;
        }
        Activity a = open();
        pickBoth(a, left, right);
        int score = calc(a);
        // Whatever the hashes give, the score must land in range.
        assertTrue(score >= 0 && score <= 100);
        // The stored key is the right path's hash, then the left's, each passed through Math.abs,
        // so the same pair maps to the same entry.
        String key = Math.abs(right.getPath().hashCode()) + "-"
                + Math.abs(left.getPath().hashCode());
        assertEquals(score, prefs.getInt(key, -1));

        // A second screen with the same pair must show the stored score again.
        Activity again = open();
        pickBoth(again, left, right);
        assertEquals(score, calc(again));
    }

    @Test
    public void prankResultOverridesScoreAndShiftsChain() throws Exception {
        // Prank slots are stored under this prefix plus a slot number, with an _enabled flag and a
        // _value.
        String p = "imagePrank.res_";
        prefs.edit().putBoolean(p + "1_enabled", true).putInt(p + "1_value", 7)
                .putBoolean(p + "2_enabled", true).putInt(p + "2_value", 93).commit();
        Activity a = openWithBoth();
        // Slot 1's value of 7 replaces the computed score.
        assertEquals(7, calc(a));
        assertEquals(a.getString(Helpers.getResultText(7)), text(a, R.id.imageStatus));
        // The used slot is dropped: slot 2 moves up to slot 1, and slot 2 is turned off with its
        // value back at 50.
        assertTrue(prefs.getBoolean(p + "1_enabled", false));
        assertEquals(93, prefs.getInt(p + "1_value", -1));
        assertFalse(prefs.getBoolean(p + "2_enabled", true));
        assertEquals(50, prefs.getInt(p + "2_value", -1));
    }

    @Test
    public void shareFillsPreviewThenPostsOrToastsAndCancelOrBackCloses() throws Exception {
        Activity a = openWithBoth();
        int score = calc(a);
        View share = v(a, R.id.resultFaceBookShare);
        View post = v(a, R.id.facebook_share_post);
        int overlay = R.id.facebook_share_dialog;
        share.performClick();
        assertEquals(View.VISIBLE, vis(a, overlay));
        // The caption fills the share preview text and begins the text of the posted intent.
        String caption = "Our photos fit " + score + "%\nThis means: "
                + a.getString(Helpers.getResultText(score));
        assertEquals(caption, text(a, R.id.facebook_prevew_text));
        // The preview image is a screenshot of the whole content view, so its width matches that
        // view's width.
        assertEquals(v(a, android.R.id.content).getWidth(),
                bitmap(a, R.id.facebook_prevew_image).getWidth());

        // No app with that package is installed yet, so posting shows a toast and closes the
        // overlay.
        post.performClick();
        assertEquals("You need to install Facebook App to post!",
                ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, vis(a, overlay));

        // Once the package is registered, posting starts an intent addressed to it.
        shadowOf(app.getPackageManager()).addPackage("com.facebook.katana");
        share.performClick();
        post.performClick();
        Intent sent = shadowOf(a).getNextStartedActivity();
        assertEquals("com.facebook.katana", sent.getPackage());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).startsWith(caption));

        share.performClick();
        // Cancel and back each close the overlay, and back does not finish the screen while the
        // overlay is open.
        v(a, R.id.facebook_share_cancel).performClick();
        assertEquals(View.GONE, vis(a, overlay));
        share.performClick();
        a.onBackPressed();
        assertEquals(View.GONE, vis(a, overlay));
        assertFalse(a.isFinishing());
    }

    @Test
    public void restartClearsAllAndOneNewPhotoKeepsCalcLocked() throws Exception {
        Activity a = openWithBoth();
        calc(a);
        // Restart empties both sides, resets the status and result views and unlocks the pickers.
        v(a, R.id.resultRestart).performClick();
        assertNull(bitmap(a, R.id.left_image));
        assertNull(bitmap(a, R.id.right_image));
        assertEquals(View.VISIBLE, vis(a, R.id.left_select_photo));
        assertEquals(View.VISIBLE, vis(a, R.id.right_select_photo));
        assertEquals(a.getString(R.string.how_do_you_fit), text(a, R.id.imageStatus));
        assertFalse(shown(a, R.id.resultCalcText));
        assertFalse(shown(a, R.id.resultRestartFrame));
        assertTrue(v(a, LEFT).isEnabled());
        assertFalse(v(a, CALC).isEnabled());

        // A single new photo must not turn calc back on.
        pick(a, LEFT, Uri.fromFile(photo("c.png", 60)));
        assertFalse(v(a, CALC).isEnabled());
        a.onBackPressed();
        // Back after a restart with no new score returns -1 as test_result and leaves
        // lastImageTest_result unset.
        assertEquals(-1, shadowOf(a).getResultIntent().getIntExtra("test_result", 0));
        assertFalse(prefs.contains("lastImageTest_result"));
    }

    @Test
    public void backReturnsScoreAndReopenShowsItFinished() throws Exception {
        Activity a = openWithBoth();
        int score = calc(a);
        a.onBackPressed();
        assertTrue(a.isFinishing());
        // Back after a score finishes the screen with RESULT_OK and the score as test_result.
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(score, shadowOf(a).getResultIntent().getIntExtra("test_result", -2));

        // A new screen opened after a finished test shows the stored score and both photos, which
        // it tells apart by width, with its controls locked.
        Activity b = open();
        assertEquals("" + score, text(b, R.id.resultCalcText));
        // The reopened status puts each word of the result text on its own line.
        assertEquals(a.getString(Helpers.getResultText(score)).replace(" ", "\n"),
                text(b, R.id.imageStatus));
        assertEquals(40, bitmap(b, R.id.left_image).getWidth());
        assertEquals(50, bitmap(b, R.id.right_image).getWidth());
        assertFalse(v(b, LEFT).isEnabled());
        assertFalse(v(b, RIGHT).isEnabled());
        assertFalse(v(b, CALC).isClickable());
        assertTrue(shown(b, R.id.resultRestartFrame));
    }

    @Test
    public void recreationKeepsActiveSideAndBothPhotos() throws Exception {
        Activity a = open();
        pick(a, LEFT, Uri.fromFile(photo("a.png", 40)));
        // The right side's gallery picker is left unanswered until after the rotation.
        choose(a, RIGHT, GALLERY);
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;

        // The picker answers after a rotation: it lands on the side that was active.
        Activity b = controller.recreate().get();
        assertEquals(40, bitmap(b, R.id.left_image).getWidth());
        shadowOf(b).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(photo("b.png", 50))));
        idle(0);
        assertEquals(50, bitmap(b, R.id.right_image).getWidth());
        assertTrue(v(b, CALC).isEnabled());

        // A second recreation checks that both photos, the hidden prompt and the enabled calc
        // survive.
        Activity c = controller.recreate().get();
        assertEquals(40, bitmap(c, R.id.left_image).getWidth());
        assertEquals(50, bitmap(c, R.id.right_image).getWidth());
        assertEquals(View.INVISIBLE, vis(c, R.id.right_select_photo));
        assertTrue(v(c, CALC).isEnabled());
    }

    @Test
    public void pauseReleasesPreviewAndDestroyUnbindsViews() {
        addCameras();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Activity a = open();
        choose(a, LEFT, CAMERA);
        SurfaceView preview = (SurfaceView) v(a, R.id.left_preview);
        // A single surface callback shows CameraController registered itself for the preview.
        assertEquals(1, shadowOf(preview).getFakeSurfaceHolder().getCallbacks().size());
        // Pausing releases the camera, which drops the callback, hides the preview and shows the
        // prompt again.
        controller.pause();
        assertTrue(shadowOf(preview).getFakeSurfaceHolder().getCallbacks().isEmpty());
        assertEquals(View.INVISIBLE, preview.getVisibility());
        assertEquals(View.VISIBLE, vis(a, R.id.left_select_photo));
        controller.resume().pause().stop().destroy();
        // After destroy the content view has no children, which is what the removeAllViews in
        // Helpers.unbindDrawables leaves.
        assertEquals(0, ((ViewGroup) v(a, android.R.id.content)).getChildCount());
    }
}

/*
 * Checks MainActivity under Robolectric: the first-run consent dialog, name fields that gate the
 * calc button, and the names passed to ImageTestActivity with the score that comes back. It also
 * covers the restart that wipes stored results, and the share, about, prank and back actions.
 * Consent is kept as isFirstRun in the localPreferences file, while names and scores sit in the
 * default shared preferences, which the tests read directly. start marks consent as given before
 * building the screen, so the main flow runs without the dialog; only the two consent tests build
 * the activity without it.
 */
package com.syveno.v2.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // Fetched in setUp because Robolectric gives each test a fresh application.
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** MainActivity started as the launcher does, after the consent was given. */
    private ActivityController<MainActivity> start() {
        // Without isFirstRun set to false, the consent dialog would open over the screen.
        app.getSharedPreferences("localPreferences", Context.MODE_PRIVATE).edit()
                .putBoolean("isFirstRun", false).commit();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    private static EditText field(Activity activity, int id) {
        return activity.findViewById(id);
    }

    private static void assertEditableAndEmpty(Activity activity) {
        for (int id : new int[]{R.id.name1, R.id.name2}) {
            assertEquals("", field(activity, id).getText().toString());
            // A field that is both focusable and enabled can be typed into.
            assertTrue(field(activity, id).isFocusable());
            assertTrue(field(activity, id).isEnabled());
        }
        // Calc stays off while either name is empty.
        assertFalse(activity.findViewById(R.id.resultCalcResultButton).isEnabled());
    }

    private static ShadowActivity.IntentForResult enterNamesAndCalc(MainActivity activity) {
        field(activity, R.id.name1).setText("Anna");
        field(activity, R.id.name2).setText("Ben");
        activity.findViewById(R.id.resultCalcResultButton).performClick();
        // MainActivity starts the image test for a result, and the returned record carries both
        // the intent and the request code.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test
    public void consentDialogShowsUntilConfirmed() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // With no consent stored, setup itself shows the consent dialog.
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.cookies_message), shadowOf(dialog).getMessage().toString());

        // The neutral button confirms, and idling lets its handler store isFirstRun as false.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(app.getSharedPreferences("localPreferences", Context.MODE_PRIVATE)
                .getBoolean("isFirstRun", true));
        // Clearing the dialog record means a null latest dialog after the restart proves no new
        // consent dialog opened.
        ShadowDialog.reset();
        controller.pause().stop().restart().resume();
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(controller.get().isFinishing());
    }

    @Test
    public void cancelledConsentClosesTheApp() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The negative button declines, and declining finishes the activity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void calcNeedsBothNamesAndOpensTheImageTestWithThem() {
        MainActivity activity = start().get();
        View calc = activity.findViewById(R.id.resultCalcResultButton);
        field(activity, R.id.name1).setText("Anna");
        // One name is not enough, and clearing a name turns calc off again.
        assertFalse(calc.isEnabled());
        field(activity, R.id.name2).setText("Ben");
        assertTrue(calc.isEnabled());
        field(activity, R.id.name1).setText("");
        assertFalse(calc.isEnabled());

        ShadowActivity.IntentForResult started = enterNamesAndCalc(activity);
        // After calc the fields lock, and the names are saved as photoName1 and photoName2.
        assertFalse(field(activity, R.id.name1).isFocusable());
        assertFalse(field(activity, R.id.name2).isFocusable());
        assertEquals("Anna", prefs.getString("photoName1", null));
        assertEquals("Ben", prefs.getString("photoName2", null));
        assertEquals(MainActivity.IMAGE_TEST_REQUEST, started.requestCode);
        assertEquals(ImageTestActivity.class.getName(), started.intent.getComponent().getClassName());
        // fromReminder only has to be present in the intent.
        assertTrue(started.intent.hasExtra("fromReminder"));

        // Feeding the same intent to ImageTestActivity checks that the names reach its labels.
        ImageTestActivity test = Robolectric.buildActivity(ImageTestActivity.class, started.intent)
                .setup().get();
        assertEquals("Anna " + app.getString(R.string.your_photo),
                ((TextView) test.findViewById(R.id.firstImageLabel)).getText().toString());
        assertEquals("Ben " + app.getString(R.string.his_her_photo),
                ((TextView) test.findViewById(R.id.secondImageLabel)).getText().toString());
    }

    @Test
    public void returnedScoreIsStoredAndTheNamesComeBackLocked() {
        MainActivity activity = start().get();
        assertEditableAndEmpty(activity);
        ShadowActivity.IntentForResult started = enterNamesAndCalc(activity);
        // The image test's answer comes back under TEST_RESULT and is stored under the key image.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra(MainActivity.TEST_RESULT, 77));
        assertEquals(77, prefs.getInt("image", -1));

        // A new MainActivity reloads the saved names locked, with calc already enabled.
        MainActivity again = start().get();
        assertEquals("Anna", field(again, R.id.name1).getText().toString());
        assertEquals("Ben", field(again, R.id.name2).getText().toString());
        assertFalse(field(again, R.id.name1).isFocusable());
        assertFalse(field(again, R.id.name2).isFocusable());
        assertTrue(again.findViewById(R.id.resultCalcResultButton).isEnabled());
    }

    @Test
    public void restartForgetsEveryScoreAndBothNames() {
        // Score keys and the last image test's photo paths are filled, so restart can be shown to
        // clear each one.
        String[] keys = {"image", "date", "name", "finger", "heart", "lastImageTest_result"};
        SharedPreferences.Editor edit = prefs.edit();
        for (String key : keys) {
            edit.putInt(key, 60);
        }
        edit.putString("photoName1", "Anna").putString("photoName2", "Ben")
                .putString("lastImageTest_left", "/a.png").putString("lastImageTest_right", "/b.png")
                .commit();
        MainActivity activity = start().get();
        assertFalse(field(activity, R.id.name1).isFocusable());

        activity.findViewById(R.id.resultRestart).performClick();
        // Idling lets any work the restart click posts finish before the preferences are checked.
        shadowOf(Looper.getMainLooper()).idle();
        // The whole default store ends empty, not just the keys set above.
        assertTrue(prefs.getAll().isEmpty());
        assertEditableAndEmpty(activity);
        assertEquals(app.getString(R.string.how_do_you_fit),
                ((TextView) activity.findViewById(R.id.resultStatus)).getText().toString());
    }

    @Test
    public void shareOpensTheAppWallThatBackOrATouchOutsideCloses() {
        MainActivity activity = start().get();
        View share = activity.findViewById(R.id.resultFaceBookShare);
        share.performClick();
        // The share button opens an AppWallDialog, which is cancelable and set to close on an
        // outside touch.
        Dialog wall = ShadowDialog.getLatestDialog();
        assertTrue(wall instanceof AppWallDialog);
        assertTrue(wall.isShowing());
        wall.onBackPressed();
        assertFalse(wall.isShowing());

        share.performClick();
        wall = ShadowDialog.getLatestDialog();
        assertTrue(wall.isShowing());
        // An ACTION_OUTSIDE event reaches the dialog as a touch outside it, and that cancels it.
        wall.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
        assertFalse(wall.isShowing());
    }

    @Test
    public void aboutMenuItemShowsTheAboutText() {
        MainActivity activity = start().get();
        RoboMenu menu = new RoboMenu(activity);
        // Preparing the menu twice still leaves a single item, so About is not added a second
        // time.
        activity.onPrepareOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        assertEquals(1, menu.size());
        assertEquals("About", menu.getItem(0).getTitle().toString());

        activity.onOptionsItemSelected(menu.getItem(0));
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(about.isShowing());
        assertTrue(shadowOf(about).getMessage().toString().startsWith("Love Photo Test\n"));
        // The positive button dismisses the about dialog once the looper runs its click.
        about.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(about.isShowing());
    }

    @Test
    public void prankSettingsOpenWithTheImageTestBackground() {
        MainActivity activity = start().get();
        // The prank settings screen gets prankType imagePrank, and with it the image test
        // background.
        activity.findViewById(R.id.button_prank_settings).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PrankActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("imagePrank", started.getStringExtra("prankType"));

        PrankActivity prank = Robolectric.buildActivity(PrankActivity.class, started).setup().get();
        assertFalse(prank.isFinishing());
        assertEquals(R.drawable.background_image_test,
                shadowOf(prank.findViewById(R.id.prank_root).getBackground()).getCreatedFromResId());
    }

    @Test
    public void backClosesTheShareOverlayBeforeLeaving() {
        MainActivity activity = start().get();
        View overlay = activity.findViewById(R.id.facebook_share_dialog);
        // The overlay is shown directly. The first back hides it and keeps the activity, and only
        // the second back finishes it.
        overlay.setVisibility(View.VISIBLE);
        activity.onBackPressed();
        assertEquals(View.GONE, overlay.getVisibility());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}

/*
 * Drives PrankActivity under Robolectric to check its three prank results, each a checkbox, a seek
 * bar and a text, saved in the default shared preferences under keys built from the prank type,
 * such as imagePrank.res_1_value. Tests that need saved state write it before open(), because the
 * activity reads it while being set up. Each test then acts on the views and reads views or prefs
 * back. The results form a chain: result n can be checked or moved only while result n-1 is
 * checked, and nextResult shifts the saved chain up by one.
 */
package com.syveno.v2.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class PrankActivityTest {
    /**
     * The three arrays line up by position and are indexed by result number minus one, so result 1
     * is index 0.
     */
    private static final int[] CHECKBOXES = {R.id.prank_1_checkbox, R.id.prank_2_checkbox, R.id.prank_3_checkbox};
    private static final int[] SEEKBARS = {R.id.prank_1_seekBar, R.id.prank_2_seekBar, R.id.prank_3_seekBar};
    private static final int[] TEXTS = {R.id.prank_1_text, R.id.prank_2_text, R.id.prank_3_text};

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // These are the preferences of the same application the activity runs in, so what is
        // written here is what the activity loads, and what it saves is read back here.
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** Opened as MainActivity opens it. */
    private PrankActivity open() {
        // The prankType extra gives the imagePrank prefix that every preference key in these tests
        // starts with.
        Intent intent = new Intent(app, PrankActivity.class)
                .putExtra("prankType", "imagePrank")
                .putExtra("background", R.drawable.background_image_test);
        // setup() creates, starts and resumes the activity, so views are inflated and saved state
        // restored before get() returns.
        return Robolectric.buildActivity(PrankActivity.class, intent).setup().get();
    }

    private static CheckBox box(PrankActivity activity, int n) {
        // n is 1-based; 0 or 4 throws ArrayIndexOutOfBoundsException.
        return activity.findViewById(CHECKBOXES[n - 1]);
    }

    private static SeekBar bar(PrankActivity activity, int n) {
        return activity.findViewById(SEEKBARS[n - 1]);
    }

    private String resultText(int score) {
        // Resolves the resource id Helpers maps the score to, so expected texts follow the same
        // mapping the activity uses.
        return app.getString(Helpers.getResultText(score));
    }

    /** The colour of the progress layer that the seek bar draws. */
    private static int progressColor(SeekBar seekBar) {
        // Throws ClassCastException unless the progress drawable is a layer list whose progress
        // layer clips a gradient shape.
        LayerDrawable layers = (LayerDrawable) seekBar.getProgressDrawable();
        ClipDrawable clip = (ClipDrawable) layers.findDrawableByLayerId(android.R.id.progress);
        return ((GradientDrawable) clip.getDrawable()).getColor().getDefaultColor();
    }

    @Test
    public void showsThreeResultsWithTheirDefaults() {
        PrankActivity activity = open();
        // By position, 75 shows result_3, 50 shows result_2 and 25 shows result_1.
        int[] values = {75, 50, 25};
        int[] texts = {R.string.result_3, R.string.result_2, R.string.result_1};
        for (int n = 1; n <= 3; n++) {
            assertFalse(box(activity, n).isChecked());
            assertEquals(n + ". " + app.getString(R.string.prank_result), box(activity, n).getText().toString());
            assertEquals(values[n - 1], bar(activity, n).getProgress());
            assertEquals(app.getString(texts[n - 1]),
                    ((TextView) activity.findViewById(TEXTS[n - 1])).getText().toString());
        }
    }

    @Test
    public void restoresSavedResults() {
        // Result 3 has a value but no enabled flag, so it loads unchecked; with result 2 checked
        // its box is enabled, while its bar stays disabled until it is checked itself.
        prefs.edit().putBoolean("imagePrank.res_1_enabled", true).putInt("imagePrank.res_1_value", 90)
                .putBoolean("imagePrank.res_2_enabled", true).putInt("imagePrank.res_2_value", 10)
                .putInt("imagePrank.res_3_value", 33).commit();
        PrankActivity activity = open();
        assertTrue(box(activity, 1).isChecked());
        assertTrue(box(activity, 2).isChecked());
        assertFalse(box(activity, 3).isChecked());
        assertTrue(box(activity, 3).isEnabled());
        assertEquals(90, bar(activity, 1).getProgress());
        assertEquals(10, bar(activity, 2).getProgress());
        assertEquals(33, bar(activity, 3).getProgress());
        assertTrue(bar(activity, 2).isEnabled());
        assertFalse(bar(activity, 3).isEnabled());
    }

    @Test
    public void eachResultIsUsableOnlyWhileTheOneBeforeIsChecked() {
        PrankActivity activity = open();
        // Taken while bar 1 is still disabled; later an enabled bar 3 must draw a different
        // colour, and bar 1 must return to this one once result 1 is unchecked again.
        int enabledColor = progressColor(bar(activity, 1));
        assertFalse(box(activity, 2).isEnabled());
        assertFalse(box(activity, 3).isEnabled());
        assertFalse(bar(activity, 1).isEnabled());

        box(activity, 1).performClick();
        assertTrue(bar(activity, 1).isEnabled());
        assertTrue(box(activity, 2).isEnabled());
        assertFalse(box(activity, 3).isEnabled());
        box(activity, 2).performClick();
        box(activity, 3).performClick();
        assertTrue(box(activity, 3).isChecked());
        assertTrue(bar(activity, 3).isEnabled());
        assertTrue(progressColor(bar(activity, 3)) != enabledColor);

        // Unchecking result 1 cascades: results 2 and 3 lose their check, and their boxes and bars
        // are disabled.
        box(activity, 1).performClick();
        for (int n = 2; n <= 3; n++) {
            assertFalse(box(activity, n).isChecked());
            assertFalse(box(activity, n).isEnabled());
            assertFalse(bar(activity, n).isEnabled());
        }
        assertEquals(enabledColor, progressColor(bar(activity, 1)));
    }

    @Test
    public void savedLaterResultsAreDroppedWhenTheOneBeforeIsOff() {
        // Results 2 and 3 are saved as on, but result 1 is off, so the activity drops them on
        // load.
        prefs.edit().putBoolean("imagePrank.res_1_enabled", false)
                .putBoolean("imagePrank.res_2_enabled", true)
                .putBoolean("imagePrank.res_3_enabled", true).commit();
        PrankActivity activity = open();
        for (int n = 2; n <= 3; n++) {
            assertFalse(box(activity, n).isChecked());
            assertFalse(box(activity, n).isEnabled());
            assertFalse(bar(activity, n).isEnabled());
        }
    }

    @Test
    public void movingASeekBarSetsItsResultText() {
        PrankActivity activity = open();
        for (int n = 1; n <= 3; n++) {
            // Sets 5, 10 and 15 for results 1 to 3, and each bar changes only its own text.
            bar(activity, n).setProgress(5 * n);
            assertEquals(resultText(5 * n),
                    ((TextView) activity.findViewById(TEXTS[n - 1])).getText().toString());
        }
        // The ends of the range: 100 gives result_4 and 0 gives result_0.
        bar(activity, 1).setProgress(100);
        assertEquals(app.getString(R.string.result_4), ((TextView) activity.findViewById(R.id.prank_1_text)).getText().toString());
        bar(activity, 1).setProgress(0);
        assertEquals(app.getString(R.string.result_0), ((TextView) activity.findViewById(R.id.prank_1_text)).getText().toString());
    }

    @Test
    public void backSavesAllSixValuesAndLeaves() {
        PrankActivity activity = open();
        box(activity, 1).performClick();
        box(activity, 2).performClick();
        bar(activity, 1).setProgress(91);
        bar(activity, 2).setProgress(12);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertTrue(prefs.getBoolean("imagePrank.res_1_enabled", false));
        assertEquals(91, prefs.getInt("imagePrank.res_1_value", -1));
        assertTrue(prefs.getBoolean("imagePrank.res_2_enabled", false));
        assertEquals(12, prefs.getInt("imagePrank.res_2_value", -1));
        // Result 3 was never touched, yet back still saves its unchecked state and default 25, six
        // values in all.
        assertFalse(prefs.getBoolean("imagePrank.res_3_enabled", true));
        assertEquals(25, prefs.getInt("imagePrank.res_3_value", -1));
    }

    @Test
    public void withoutAPrankTypeTheScreenCloses() {
        // With no extras there is no prank type, so the activity finishes during setup, and
        // pressing back afterwards writes nothing.
        PrankActivity activity = Robolectric.buildActivity(PrankActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(prefs.getAll().isEmpty());
    }

    @Test
    public void nextResultMovesTheChainUp() {
        prefs.edit().putBoolean("imagePrank.res_1_enabled", true).putInt("imagePrank.res_1_value", 90)
                .putBoolean("imagePrank.res_2_enabled", true).putInt("imagePrank.res_2_value", 20)
                .putBoolean("imagePrank.res_3_enabled", true).putInt("imagePrank.res_3_value", 30).commit();
        // With all three on, result 1 takes result 2's 20, result 2 takes result 3's 30, and
        // result 3 is reset to off with 50.
        PrankActivity.nextResult(app, "imagePrank");
        assertTrue(prefs.getBoolean("imagePrank.res_1_enabled", false));
        assertEquals(20, prefs.getInt("imagePrank.res_1_value", -1));
        assertTrue(prefs.getBoolean("imagePrank.res_2_enabled", false));
        assertEquals(30, prefs.getInt("imagePrank.res_2_value", -1));
        assertFalse(prefs.getBoolean("imagePrank.res_3_enabled", true));
        assertEquals(50, prefs.getInt("imagePrank.res_3_value", -1));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void seekBarDrawsItsValueOverTheThumb() {
        SeekBar seekBar = bar(open(), 1);
        // NATIVE graphics mode renders real pixels into a bitmap the size of the laid-out bar.
        Bitmap drawn = Bitmap.createBitmap(seekBar.getWidth(), seekBar.getHeight(), Bitmap.Config.ARGB_8888);
        seekBar.draw(new Canvas(drawn));
        // The label is white; only it is drawn in white, and only around the thumb at 75%.
        int thumbX = seekBar.getPaddingLeft()
                + (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight()) * 3 / 4;
        int white = 0;
        int whiteFarFromThumb = 0;
        for (int x = 0; x < drawn.getWidth(); x++) {
            for (int y = 0; y < drawn.getHeight(); y++) {
                if (drawn.getPixel(x, y) == Color.WHITE) {
                    white++;
                    // A white pixel counts as far when it lies more than one thumb width to either
                    // side of thumbX.
                    if (Math.abs(x - thumbX) > seekBar.getThumb().getBounds().width()) whiteFarFromThumb++;
                }
            }
        }
        // More than ten white pixels shows that a label was drawn, and none far away shows that it
        // stays by the thumb.
        assertTrue(white > 10);
        assertEquals(0, whiteFarFromThumb);
    }
}

/*
 * Lets the user set up to three chained prank results, each a checkbox that enables a seek bar of
 * 0–100 values, and keeps them in default shared preferences under keys prefixed by the
 * "prankType" extra. onCreate restores the saved state and wires listeners so that result 2 can
 * only be on when result 1 is, and result 3 only when result 2 is. onBackPressed writes the state
 * back before leaving, possibly through an interstitial ad. The static nextResult shifts the
 * stored results up by one slot without needing the activity.
 */
package com.syveno.v2.photo;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.res.ResourcesCompat;

import com.appbrain.AppBrain;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.interstitial.InterstitialAd;

public class PrankActivity extends Activity {
    /**
     * Preference key prefix; stays null when the activity finishes early, which onBackPressed uses
     * to skip saving.
     */
    private String  prankType          = null;
    private AppCompatCheckBox prank1CheckBox, prank2CheckBox, prank3CheckBox;
    private TextThumbSeekBar prank1SeekBar, prank2SeekBar, prank3SeekBar;
    private TextView  prank1Text, prank2Text, prank3Text;
    private InterstitialAd           interstitialAd;
    private AdView                   adBanner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.prank_activity);

        // Without a "prankType" extra there is no key prefix, so the activity closes at once.
        if (getIntent() != null && getIntent().hasExtra("prankType")) {
            prankType = getIntent().getStringExtra("prankType");

            if (getIntent().hasExtra("background")) {
                // The default is only used if the extra has the wrong type, since hasExtra was
                // checked just above.
                int backId = getIntent().getIntExtra("background", R.drawable.background);
                findViewById(R.id.prank_root).setBackgroundResource(backId);
            }

            adBanner = Helpers.InitAds(this,R.id.ad_prank_view);

            Helpers.setFont(this, new int[]{R.id.prank_title, R.id.prank_1_checkbox, R.id
                    .prank_1_seekBar, R.id.prank_1_text, R.id.prank_2_checkbox, R.id
                    .prank_2_seekBar, R.id.prank_2_text, R.id.prank_3_checkbox, R.id
                    .prank_3_seekBar, R.id.prank_3_text}, getString(R.string.title_font));

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

            prank1CheckBox = findViewById(R.id.prank_1_checkbox);
            prank1SeekBar = findViewById(R.id.prank_1_seekBar);
            prank1Text = findViewById(R.id.prank_1_text);
            prank2CheckBox = findViewById(R.id.prank_2_checkbox);
            prank2SeekBar = findViewById(R.id.prank_2_seekBar);
            prank2Text = findViewById(R.id.prank_2_text);
            prank3CheckBox = findViewById(R.id.prank_3_checkbox);
            prank3SeekBar = findViewById(R.id.prank_3_seekBar);
            prank3Text = findViewById(R.id.prank_3_text);

            // Unchecking result 1 cascades: result 2 and 3 are cleared, and result 2 becomes
            // uncheckable, keeping the rule that a later result is only on when every earlier one
            // is.
            prank1CheckBox.setOnCheckedChangeListener(new CompoundButton
                    .OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    prank1SeekBar.setEnabled(isChecked);
                    prank1Text.setEnabled(isChecked);
                    disableSeekBar(prank1SeekBar, isChecked);

                    if (isChecked == false) {
                        prank2CheckBox.setChecked(false);
                        prank3CheckBox.setChecked(false);
                    }

                    prank2CheckBox.setEnabled(isChecked);
                    // Result 3 follows result 2's checked state, not result 1's, so checking 1
                    // re-enables 2 but leaves 3 locked until 2 is checked.
                    prank3CheckBox.setEnabled(prank2CheckBox.isChecked());
                }
            });
            // setChecked only calls the listener when the state changes, so restoring false fires
            // nothing; the explicit enable and disableSeekBar calls below cover that case.
            prank1CheckBox.setChecked(prefs.getBoolean(prankType+".res_1_enabled", false));
            prank1CheckBox.setText("1. " + prank1CheckBox.getText());
            // The listener is attached before setProgress so restoring the saved value also fills
            // the text label via Helpers.getResultText.
            prank1SeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    prank1Text.setText(Helpers.getResultText(progress));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // Defaults are 75, 50 and 25 for results 1, 2 and 3 when nothing is stored for this
            // prank type.
            prank1SeekBar.setProgress(prefs.getInt(prankType+".res_1_value", 75));
            prank1SeekBar.setEnabled(prank1CheckBox.isChecked());
            disableSeekBar(prank1SeekBar, prank1CheckBox.isChecked());

            prank2CheckBox.setOnCheckedChangeListener(new CompoundButton
                    .OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    prank2SeekBar.setEnabled(isChecked);
                    prank2Text.setEnabled(isChecked);
                    disableSeekBar(prank2SeekBar, isChecked);
                    if(isChecked==false) prank3CheckBox.setChecked(false);
                    prank3CheckBox.setEnabled(isChecked);
                }
            });
            prank2CheckBox.setChecked(prefs.getBoolean(prankType+".res_2_enabled", false));
            // A saved "enabled" for result 2 is dropped if result 1 is off, so an inconsistent
            // stored state is corrected on load.
            prank2CheckBox.setEnabled(prank1CheckBox.isChecked());
            if(prank2CheckBox.isEnabled()==false) prank2CheckBox.setChecked(false);
            prank2CheckBox.setText("2. " + prank2CheckBox.getText());
            prank2SeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    prank2Text.setText(Helpers.getResultText(progress));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            prank2SeekBar.setProgress(prefs.getInt(prankType+".res_2_value", 50));
            prank2SeekBar.setEnabled(prank2CheckBox.isChecked());
            disableSeekBar(prank2SeekBar, prank2CheckBox.isChecked());

            // Result 3 is last in the chain, so its listener only toggles its own seek bar and
            // label.
            prank3CheckBox.setOnCheckedChangeListener(new CompoundButton
                    .OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    prank3SeekBar.setEnabled(isChecked);
                    prank3Text.setEnabled(isChecked);
                    disableSeekBar(prank3SeekBar, isChecked);
                }
            });
            prank3CheckBox.setChecked(prefs.getBoolean(prankType+".res_3_enabled", false));
            prank3CheckBox.setEnabled(prank2CheckBox.isChecked());
            if(prank3CheckBox.isEnabled()==false) prank3CheckBox.setChecked(false);
            prank3CheckBox.setText("3. " + prank3CheckBox.getText());
            prank3SeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    prank3Text.setText(Helpers.getResultText(progress));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            prank3SeekBar.setProgress(prefs.getInt(prankType+".res_3_value", 25));
            prank3SeekBar.setEnabled(prank3CheckBox.isChecked());
            disableSeekBar(prank3SeekBar, prank3CheckBox.isChecked());
        }else{
            finish();
        }
    }

    /**
     * Despite the name, this switches between the normal and disabled progress drawables.
     */
    public void disableSeekBar(SeekBar seekBar, boolean isEnabled) {
        // Only the look changes here; callers set setEnabled themselves.
        Drawable progress;

        if (isEnabled) {
            progress = ResourcesCompat.getDrawable(getResources(), R.drawable.seekbar_progress,
                    null);
        } else {
            progress = ResourcesCompat.getDrawable(getResources(),
                    R.drawable.seekbar_progress_disabled, null);
        }

        // Progress is dropped to 0 and restored afterwards so the last setProgress is a real
        // change and the new drawable gets its level set; setting an equal value would be ignored.
        int oldProgress = seekBar.getProgress();
        seekBar.setProgress(0);
        // The old drawable's bounds are copied onto the new one so it is drawn in the same place
        // without waiting for a new layout.
        Rect bounds = seekBar.getProgressDrawable().getBounds();
        seekBar.setProgressDrawable(progress);
        seekBar.getProgressDrawable().setBounds(bounds);
        seekBar.setProgress(oldProgress);
    }

    @Override
    protected void onResume() {
        // adBanner is null when onCreate finished early, hence the checks in each lifecycle
        // method.
        if (adBanner != null) adBanner.resume();
        super.onResume();
    }

    @Override
    protected void onPause() {
        if (adBanner != null) adBanner.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (adBanner != null) {
            adBanner.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // State is saved with commit, which writes synchronously, before any ad or finish so the
        // values are on disk when the activity goes away.
        if (prankType != null) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this)
                    .edit();

            editor.putBoolean(prankType + ".res_1_enabled", prank1CheckBox.isChecked());
            editor.putInt(prankType + ".res_1_value", prank1SeekBar.getProgress());
            editor.putBoolean(prankType + ".res_2_enabled", prank2CheckBox.isChecked());
            editor.putInt(prankType + ".res_2_value", prank2SeekBar.getProgress());
            editor.putBoolean(prankType + ".res_3_enabled", prank3CheckBox.isChecked());
            editor.putInt(prankType + ".res_3_value", prank3SeekBar.getProgress());

            editor.commit();
        }

        // The remote "prankAd" setting decides whether an interstitial may be shown; any exception
        // leaves the default true.
        boolean showAd = true;
        try {
            showAd = Boolean.parseBoolean(AppBrain.getSettings().get("prankAd", "true"));
        } catch (Exception e) {
        }
        if (showAd) {
            InterstitialAd i = Helpers.getInterstitialAd(this);
            // If no ad is loaded or maybeShowInterstitial returns false, back is handled normally;
            // otherwise the Runnable finishes the activity after the ad.
            if (i == null || !Helpers.maybeShowInterstitial(this, i, new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            })) super.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Moves result 2 into slot 1 and result 3 into slot 2, then clears slot 3 to disabled with
     * value 50. For example stored (on,75),(on,40),(off,25) becomes (on,40),(off,25),(off,50).
     * Missing values default to disabled and 50 here, not to the activity's 75/50/25.
     */
    public static void nextResult(Context context, String prankType) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean(prankType+".res_1_enabled", prefs.getBoolean(prankType+".res_2_enabled", false));
        editor.putInt(prankType+".res_1_value", prefs.getInt(prankType+".res_2_value", 50));

        editor.putBoolean(prankType+".res_2_enabled", prefs.getBoolean(prankType+".res_3_enabled", false));
        editor.putInt(prankType+".res_2_value", prefs.getInt(prankType+".res_3_value", 50));

        editor.putBoolean(prankType+".res_3_enabled", false);
        editor.putInt(prankType+".res_3_value", 50);

        editor.commit();
    }
}

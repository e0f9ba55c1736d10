/*
 * Main screen of the name test. Two name fields enable the calculate button only when both hold
 * text. Pressing it saves the names to the default SharedPreferences and starts ImageTestActivity
 * for a result, sometimes after an interstitial ad. The returned score is stored under "image".
 * onResume checks that key and the saved names to decide whether the fields show the previous
 * names locked or are cleared for new input. The restart button removes the stored keys and resets
 * the fields. The ad banner follows the activity lifecycle, and onStart may show a one-time
 * consent dialog.
 */
package com.syveno.v2.photo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.appbrain.AppBrain;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class MainActivity extends Activity {

  /**
   * Request code given to startActivityForResult by the calculate button and matched in
   * onActivityResult.
   */
  static public final int IMAGE_TEST_REQUEST = 624;
  static private final int LONG_TIME_REMIDER_DAYS = 30;
  static private final int MENU_ABOUT_ITEM_ID = 0;
  /**
   * Static, so it keeps its last value for every instance in the same process; it is changed only
   * when the launching intent carries the extra.
   */
  static private boolean fromReminder;
  static private boolean testRun;
  private SharedPreferences prefs = null;
  private TextView resultStatus = null;
  private ImageButton imageFaceBookShare;
  private ImageButton imageRestart;
  private View imageFaceBookShareFrame;
  private View imageRestartFrame;
  private InterstitialAd interstitialAd = null;
  private String myHashCode = null;
  private Bitmap shotBmp = null;
  private View fbShareDialog = null;
  private AlertDialog consentDialog = null;
  private Button postButton = null;
  private Button cancelButton = null;
  private ImageView previewImage = null;
  private TextView previewText = null;
  private ProgressBar progressBar = null;
  private int finalValue = -1;
  private int animCounter = 0;

  private float rotation = 0;
  private float oldRotation = 0;


  private EditText editName1;
  private EditText editName2;
  private ImageButton calcButton;

  private View exitDialogView = null;
  private AdView adBanner;

  /**
   * Launches the intent, first trying an interstitial when the remote "startAd" setting allows it.
   * The setting defaults to "true", and any exception while reading it leaves testRun true.
   * Boolean.parseBoolean gives true only for "true" in any case, so any other text skips the ad.
   * In every branch startAct either runs here or is handed to Helpers.maybeShowInterstitial; a
   * false return from that call means no ad was shown, so the activity starts at once.
   */
  private void startWithAd(final Intent intent, final int requestCode) {
    testRun = true;
    try {
      testRun = Boolean.parseBoolean(AppBrain.getSettings().get("startAd", "true"));
    } catch (Exception e) {
    }

    // The launch is wrapped in a Runnable so the same step can run right away or be handed to
    // Helpers as the follow-up to the ad.
    final Runnable startAct = new Runnable() {
      @Override
      public void run() {
        interstitialAd = null;
        startActivityForResult(intent, requestCode);
      }
    };

    if(testRun) {
      InterstitialAd ad = Helpers.getInterstitialAd(this);
      if(ad != null) {
        if(!Helpers.maybeShowInterstitial(this, ad, startAct)) {
          startAct.run();
        }
      } else {
        startAct.run();
      }
    } else {
      startAct.run();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // requestWindowFeature has to run before setContentView, or the platform throws.
    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_main);


    // The banner and interstitial are created only in this completion callback, so adBanner stays
    // null until it fires; onPause, onResume and onDestroy check for that.
    MobileAds.initialize(this, new OnInitializationCompleteListener() {
      @Override
      public void onInitializationComplete(InitializationStatus initializationStatus) {
        adBanner = Helpers.InitAds(MainActivity.this, R.id.ad_main_view);
        Helpers.getInterstitialAd(MainActivity.this);
      }
    });

    prefs = PreferenceManager.getDefaultSharedPreferences(this);
    AppBrain.init(this);

    // Static flag in Helpers, true only for medium or low screen density.
    Helpers.isLowDpi = getResources().getDisplayMetrics().densityDpi == DisplayMetrics.DENSITY_MEDIUM || getResources().getDisplayMetrics().densityDpi == DisplayMetrics.DENSITY_LOW;

    final int[] font_labels = new int[]{
        R.id.titleText,
        R.id.resultStatus,
        R.id.firstNameLabel,
        R.id.secondNameLabel,
        R.id.name1,
        R.id.name2,
        R.id.exit_label,
        R.id.exit_text,
        R.id.exit_alt,
    };

    Helpers.setFont(this, font_labels, getString(R.string.title_font));
    Helpers.fixFontSize(this, new int[]{ R.id.titleText });

    resultStatus = findViewById(R.id.resultStatus);
    final View titleText = findViewById(R.id.titleText);
    titleText.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
      @Override
      public void onLayoutChange(View v,int left, int top, int right, int bottom,int oldLeft, int oldTop, int oldRight, int oldBottom) {
        int width = v.getMeasuredWidth();
        int height = v.getMeasuredHeight();
        // The tag is set after resizing, so the shrink happens at most once even though layout
        // changes keep firing; a zero width means the view is not measured yet.
        if(v.getTag() == null && width > 0 && v instanceof TextView){
          TextView text = (TextView)v;
          Paint p = text.getPaint();
          String sampleText = getString(R.string.love_test);
          Rect tempRect = new Rect();
          p.getTextBounds(sampleText, 0, sampleText.length(), tempRect);

          float textSize = text.getTextSize();
          float textHeightDp = Helpers.dipToPixels(MainActivity.this, tempRect.height());
          // shrink the title once if the sample text renders too tall
          if (textHeightDp * 0.8 > textSize * 2) {
            // Scales the current size by textSize*2.1/height. For example, with textSize 40px and
            // a converted sample height of 120, 96 > 80, so the new size is 40*40*2.1/120 = 28px.
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, text.getTextSize() * textSize * 2.1f / textHeightDp);
            text.setTag("RESIZED");
          }

        }
      }
    });

    imageFaceBookShare = findViewById(R.id.resultFaceBookShare);
    imageFaceBookShareFrame = findViewById(R.id.resultFaceBookShareFrame);
    imageFaceBookShareFrame.setVisibility(View.INVISIBLE);
    imageRestart = findViewById(R.id.resultRestart);
    imageRestartFrame = findViewById(R.id.resultRestartFrame);
    fbShareDialog = findViewById(R.id.facebook_share_dialog);
    fbShareDialog.setVisibility(View.GONE);
    imageFaceBookShare.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        new AppWallDialog(MainActivity.this).show();
      }
    });
    // Removes all five stored scores and both names with a synchronous commit, so a later onResume
    // sees no result and keeps the fields editable.
    imageRestart.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {

        SharedPreferences.Editor edit = prefs.edit();
        edit.remove("image");
        edit.remove("date");
        edit.remove("name");
        edit.remove("finger");
        edit.remove("heart");
        edit.remove("photoName1");
        edit.remove("photoName2");
        edit.commit();
        ImageTestActivity.clearResult(prefs);

        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            editName1.setText("");
            editName2.setText("");
            editName1.setFocusable(true);
            editName2.setFocusable(true);
            editName1.setFocusableInTouchMode(true);
            editName2.setFocusableInTouchMode(true);
            editName1.setEnabled(true);
            editName2.setEnabled(true);
            resultStatus.setText(R.string.how_do_you_fit);

          }
        });

      }
    });

    progressBar = findViewById(R.id.calcProgressBar);
    progressBar.setVisibility(View.INVISIBLE);


    previewImage = findViewById(R.id.facebook_prevew_image);
    previewText = findViewById(R.id.facebook_prevew_text);

    postButton = findViewById(R.id.facebook_share_post);
    postButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        fbShareDialog.setVisibility(View.GONE);
      }
    });

    cancelButton = findViewById(R.id.facebook_share_cancel);
    cancelButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        fbShareDialog.setVisibility(View.GONE);
      }
    });

    editName1 = findViewById(R.id.name1);
    editName2 = findViewById(R.id.name2);

    TextWatcher textWatcher = new TextWatcher() {

      @Override
      public void afterTextChanged(Editable s) {

        // The product of the two lengths is zero whenever either field is empty, e.g. lengths 3
        // and 0 give 0 and disable the button. calcButton is assigned further down, but no text is
        // set between adding this watcher and that assignment.
        calcButton.setEnabled(editName1.getText().toString().length() * editName2.getText().toString().length() != 0);
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start,
                                    int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }
    };

    editName1.addTextChangedListener(textWatcher);
    editName2.addTextChangedListener(textWatcher);

    editName1.setFocusable(true);
    editName2.setFocusable(true);

    calcButton = findViewById(R.id.resultCalcResultButton);
    calcButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Locks both fields before launching the test; onResume or the restart button makes them
        // editable again.
        editName1.setFocusable(false);
        editName2.setFocusable(false);

        String photoName1 = editName1.getText().toString();
        String photoName2 = editName2.getText().toString();

        // The names are saved so onResume can restore them together with the stored score after
        // returning.
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("photoName1", photoName1);
        edit.putString("photoName2", photoName2);
        edit.commit();

        Intent intent = new Intent(MainActivity.this, ImageTestActivity.class);
        intent.putExtra("photoName1", photoName1);
        intent.putExtra("photoName2", photoName2);
        intent.putExtra("fromReminder", fromReminder);
        startWithAd(intent, IMAGE_TEST_REQUEST);

      }
    });

    // Starts disabled; the text watcher and onResume switch it afterwards.
    calcButton.setEnabled(false);

    if (getIntent() != null && getIntent().hasExtra("fromReminder")) {
      fromReminder = getIntent().getBooleanExtra("fromReminder", false);
    }


    (findViewById(R.id.button_prank_settings)).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Opens the prank settings screen with the prank type and background drawable it is given
        // as extras.
        Intent prankSettings = new Intent(MainActivity.this, PrankActivity.class);
        prankSettings.putExtra("prankType", ImageTestActivity.PRANK_TYPE);
        prankSettings.putExtra("background", R.drawable.background_image_test);
        startActivity(prankSettings);

      }
    });
  }


  protected void hideKeyboard() {
    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    View view = this.getCurrentFocus();
    // With no focused view there is no window token to hide the keyboard from, so nothing is done.
    if (view == null) return;
    imm.hideSoftInputFromWindow(view.getWindowToken(),
        InputMethodManager.HIDE_NOT_ALWAYS);
  }

  /**
   * Counts how many of the five stored scores differ from -1, the default for a missing key. For
   * example, image=70 and heart=55 with the rest absent gives 2.
   */
  private int calcTestCnt() {
    int[] data = new int[5];
    data[0] = prefs.getInt("image", -1);
    data[1] = prefs.getInt("date", -1);
    data[2] = prefs.getInt("name", -1);
    data[3] = prefs.getInt("finger", -1);
    data[4] = prefs.getInt("heart", -1);
    int result = 0;
    for (int i = 0; i < 5; i++) {
      if (data[i] != -1) {
        result += 1;
      }
    }

    return result;
  }

  @Override
  protected void onPause() {

    if(adBanner != null) { adBanner.pause(); }
    super.onPause();
  }

  @Override
  protected void onResume() {

    if(adBanner != null) { adBanner.resume(); }

    // The names are restored only when both exist and the "image" score is not -1.
    // onActivityResult is delivered before onResume, so a score just returned from the test is
    // already stored here.
    if (prefs.contains("photoName1") && prefs.contains("photoName2") &&
        prefs.contains("image") && prefs.getInt("image", -1) != -1) {
      editName1.setText(prefs.getString("photoName1", null));
      editName2.setText(prefs.getString("photoName2", null));
      editName1.setFocusable(false);
      editName2.setFocusable(false);
      calcButton.setEnabled(true);
    } else {
      editName1.setText("");
      editName2.setText("");
      editName1.setFocusable(true);
      editName2.setFocusable(true);
      editName1.setFocusableInTouchMode(true);
      editName2.setFocusableInTouchMode(true);
      editName1.setEnabled(true);
      editName2.setEnabled(true);
      calcButton.setEnabled(false);
    }

    super.onResume();
  }


  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    // A null result intent leaves the stored score untouched. A missing extra stores -1, which
    // onResume treats as no result.
    if (requestCode == IMAGE_TEST_REQUEST) {
      if (data != null) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("image", data.getIntExtra(TEST_RESULT, -1));
        edit.commit();

        calcAverage();
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  public static final String TEST_RESULT = "test_result";
  public static final int DATE_TEST_REQUEST = 625;
  public static final int NAME_TEST_REQUEST = 626;
  public static final int FINGER_TEST_REQUEST = 627;
  public static final int HEART_TEST_REQUEST = 628;

  @Override
  public void onBackPressed() {

    boolean showExitDialog = true;
    try {
      final String showText = AppBrain.getSettings().get("ExitDialog", "true");
      showExitDialog = Boolean.parseBoolean(showText);
    } catch (Exception e) {
    }
    // Back first closes the share panel if it is visible; only otherwise does it fall through to
    // the default behaviour.
    if (fbShareDialog.getVisibility() == View.VISIBLE) {
      fbShareDialog.setVisibility(View.GONE);
    } else {
      super.onBackPressed();
    }
  }

  private void setTestResultText(int id, int value) {
    final TextView view = (findViewById(id));
    // -1 marks a missing score and is shown as "?".
    if (value != -1) {
      view.setText(String.valueOf(value));
    } else {
      view.setText("?");
    }
  }

  private void calcAverage() {

    int image = prefs.getInt("image", -1);
    int date = prefs.getInt("date", -1);
    int name = prefs.getInt("name", -1);
    int finger = prefs.getInt("finger", -1);
    int heart = prefs.getInt("heart", -1);
  }



  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {

    // onPrepareOptionsMenu runs before each display of the menu, so the size check keeps the About
    // item from being added repeatedly.
    if (menu.size() == 0) {
      menu.add(MENU_ABOUT_ITEM_ID, MENU_ABOUT_ITEM_ID, 0, "About");
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    switch (item.getItemId()) {
      case MENU_ABOUT_ITEM_ID:
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("About");
        // The dialog text comes from a raw resource through Helpers.readRawTextFile.
        builder.setMessage(Helpers.readRawTextFile(this, R.raw.about));
        builder.setPositiveButton(R.string.close_dialog, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                dialog.dismiss();
                break;
            }
          }
        });
        builder.show();
        break;
    }

    // Returns the superclass result even when the About item was handled.
    return super.onOptionsItemSelected(item);
  }


  public boolean isDebug() {
    // True when the app is built debuggable, read from the application flags.
    return ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
  }

  @Override
  protected void onStart() {
    List<String> euList = new ArrayList<String>();
    String[] euCountries = new String[]{"BE", "BG", "CZ", "DK", "DE", "EE", "IE", "EL", "GR", "ES", "FR", "HR", "IT", "CY", "LV", "LT", "LU", "HU", "MT", "NL", "AT", "PL", "PT", "RO", "SI", "SK", "FI", "SE", "UK"};
    for (int i = 0; i < euCountries.length; i++) {
      euList.add(euCountries[i]);
    }
    String ctryStr = getUserCountry(this);
    int euText = R.string.cookies_message;
    String text = getString(R.string.cookies_message);
    Calendar calendar = Calendar.getInstance();
    calendar.set(2015, 8, 29);

    // A non-empty cookies_message always wins. Otherwise the country decides: a null country or
    // one found in the list gives the default message, and any other code, including "none", gives
    // -1 so no dialog is shown.
    if (text != null && text.length() > 0) {
      euText = R.string.cookies_message;
    } else {
      // getUserCountry returns lower case, so the code is upper-cased before looking it up in the
      // upper-case list.
      if (ctryStr != null && !euList.contains(ctryStr.toUpperCase())) {
        euText = -1;
      } else {
        euText = R.string.cookies_default_message;
      }
    }

    // The dialog appears only after the calendar time set above, while "isFirstRun" in the private
    // "localPreferences" file is true, and when no earlier consent dialog is still showing.
    if (euText != -1 && System.currentTimeMillis() > calendar.getTimeInMillis()) {
      final SharedPreferences settings = getSharedPreferences("localPreferences", MODE_PRIVATE);

      if (settings.getBoolean("isFirstRun", true)
          && (consentDialog == null || !consentDialog.isShowing())) {
        consentDialog = new AlertDialog.Builder(this)
            .setTitle("EU Consent")
            .setMessage(euText)
            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

              public void onClick(DialogInterface dialog, int which) {
                // Declining closes the activity, and isFirstRun stays true, so the dialog returns
                // on the next start.
                finish();
              }

            })
            .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {

              @Override
              public void onClick(DialogInterface dialog, int which) {

                // Accepting clears isFirstRun, so later starts skip the dialog.
                settings.edit().putBoolean("isFirstRun", false).commit();
              }

            }).show();
      }
    }

    super.onStart();
  }

  /**
   * Returns the SIM's two-letter ISO code in lower case. Failing that, on non-CDMA phones it
   * returns the network's code. If neither is found, it returns "none" for a phone with a radio
   * type other than NONE or SIP, and null otherwise or on any exception.
   */
  public static String getUserCountry(Context context) {
    try {
      final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
      final String simCountry = tm.getSimCountryIso();
      if (simCountry != null && simCountry.length() == 2) { // SIM country code is available
        return simCountry.toLowerCase(Locale.US);
      }
      else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
        String networkCountry = tm.getNetworkCountryIso();
        if (networkCountry != null && networkCountry.length() == 2) { // network country code is available
          return networkCountry.toLowerCase(Locale.US);
        }
      }
      if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE && tm.getPhoneType() != TelephonyManager.PHONE_TYPE_SIP) {
        return "none";
      }
    }
    catch (Exception e) { e.printStackTrace(); }
    return null;
  }

  @Override
  protected void onDestroy() {
    // The banner may still be null if ad initialization never completed.
    if(adBanner != null) { adBanner.destroy(); }
    super.onDestroy();
  }
}

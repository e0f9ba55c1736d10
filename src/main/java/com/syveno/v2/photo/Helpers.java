package com.syveno.v2.photo;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;

import java.io.File;
import java.util.Scanner;

/**
 * Helpers shared by the screens: ads, fonts, result texts and bitmaps.
 */
public class Helpers {
    /** Set by MainActivity on medium and low density screens, where texts are shrunk. */
    public static boolean isLowDpi = false;

    /**
     * For example, a 20 px text becomes 15 px.
     */
    private static final float LOW_DPI_TEXT_SCALE = 0.75f;
    // Google's published test unit for interstitial ads.
    private static final String INTERSTITIAL_AD_UNIT_ID = "ca-app-pub-3940256099942544/1033173712";
    /**
     * getResultText splits 0 to 100 by this array's length, so adding an entry changes every
     * bucket.
     */
    private static final int[] RESULT_TEXTS = {R.string.result_0, R.string.result_1,
            R.string.result_2, R.string.result_3, R.string.result_4};

    /**
     * One request is shared by all screens. It holds the loaded ad once it is ready.
     */
    private static PendingAdRequest pendingAdRequest = null;

    /**
     * Loads an ad into the AdView with that id. Its tag turns Boolean true once an ad has loaded,
     * which is when ImageTestActivity shows its big ad.
     */
    public static AdView InitAds(Activity activity, int id) {
        final AdView adView = activity.findViewById(id);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // The tag stays unset when loading fails, so it reads null until an ad has really
                // loaded.
                adView.setTag(Boolean.TRUE);
            }
        });
        adView.loadAd(new AdRequest.Builder().build());
        return adView;
    }

    /** Sets the font from assets on each of those views that is a TextView. */
    public static void setFont(Activity activity, int[] ids, String assetPath) {
        Typeface typeface = Typeface.createFromAsset(activity.getAssets(), assetPath);
        for (int id : ids) {
            View view = activity.findViewById(id);
            if (view instanceof TextView) {
                ((TextView) view).setTypeface(typeface);
            }
        }
    }

    /** Shrinks the text of those views on low density screens. */
    public static void fixFontSize(Activity activity, int[] ids) {
        if (!isLowDpi) return;
        for (int id : ids) {
            View view = activity.findViewById(id);
            if (view instanceof TextView) {
                TextView text = (TextView) view;
                // getTextSize is in pixels, so the size is set back in px. Calling this twice on
                // the same views shrinks them twice.
                text.setTextSize(TypedValue.COMPLEX_UNIT_PX, text.getTextSize() * LOW_DPI_TEXT_SCALE);
            }
        }
    }

    /**
     * Returns the loaded interstitial, or null. While none is loaded, a new load is started once
     * the last request has timed out.
     */
    public static InterstitialAd getInterstitialAd(Activity activity) {
        if (pendingAdRequest != null && pendingAdRequest.ad != null) {
            return pendingAdRequest.ad;
        }
        // A new load starts only when there is no request or the last one timed out, so repeated
        // calls do not stack loads.
        if (pendingAdRequest == null || pendingAdRequest.isTimeouted()) {
            pendingAdRequest = new PendingAdRequest();
            InterstitialAd.load(activity, INTERSTITIAL_AD_UNIT_ID, new AdRequest.Builder().build(),
                    pendingAdRequest);
        }
        return null;
    }

    /**
     * Shows the interstitial and runs onClosed once it is closed. An ad shows once, so the next
     * getInterstitialAd loads a new one. Returns false when it could not be shown.
     */
    public static boolean maybeShowInterstitial(Activity activity, InterstitialAd ad,
                                                final Runnable onClosed) {
        // A finishing activity cannot host the ad. When this returns false, onClosed is never run.
        if (ad == null || activity.isFinishing()) return false;
        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                onClosed.run();
            }
        });
        if (pendingAdRequest != null) pendingAdRequest.reset();
        ad.show(activity);
        return true;
    }

    /** The string id of the result text for a score from 0 to 100, in five even steps. */
    public static int getResultText(int score) {
        // Integer division by 101 gives five buckets: 0 to 20 map to 0, 21 to 40 to 1, and 81 to
        // 100 to 4 (100 * 5 / 101 = 4).
        int index = score * RESULT_TEXTS.length / 101;
        // The clamp keeps out-of-range scores in the array: -30 gives index -1, which becomes 0,
        // and 200 gives 9, which becomes 4.
        return RESULT_TEXTS[Math.max(0, Math.min(RESULT_TEXTS.length - 1, index))];
    }

    /** The view as it is drawn now. */
    public static Bitmap screenShot(View view) {
        // A view not yet laid out has zero width or height, and createBitmap throws on a zero
        // size.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    public static float dipToPixels(Context context, float dipValue) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
    }

    public static boolean fileExists(String path) {
        // A directory counts as missing.
        return path != null && new File(path).isFile();
    }

    /** Decodes the image file scaled down to about the screen's size; null when unreadable. */
    public static Bitmap loadImage(String path) {
        if (!fileExists(path)) return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the bounds, so no pixels are allocated.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        DisplayMetrics screen = Resources.getSystem().getDisplayMetrics();
        // The target is the longer screen side whatever the orientation. On a 720x1280 screen, a
        // 2600 px image gets sample 2 and decodes at 1300 px.
        fitSampleSize(options, Math.max(screen.widthPixels, screen.heightPixels));
        // decodeFile returns null when the file cannot be decoded.
        return BitmapFactory.decodeFile(path, options);
    }

    /** Drops background callbacks and child views down the tree, so the bitmaps can be freed. */
    public static void unbindDrawables(View view) {
        if (view == null) return;
        if (view.getBackground() != null) {
            // Clearing the callback drops the drawable's link back to its view.
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                unbindDrawables(group.getChildAt(i));
            }
            // Children are unbound before they are removed, so the whole subtree is released.
            group.removeAllViews();
        }
    }

    public static String readRawTextFile(Context context, int id) {
        Scanner scanner = new Scanner(context.getResources().openRawResource(id), "UTF-8");
        // The \A delimiter makes next() return the whole stream as one token. An empty resource
        // makes hasNext false, so the result is "".
        String text = scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
        scanner.close();
        return text;
    }

    /** Decode options whose inSampleSize fits the image resource into space pixels. */
    public static BitmapFactory.Options getOptimalBitmapOptions(Resources res, int id, int space) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, id, options);
        fitSampleSize(options, space);
        return options;
    }

    /** Sets the largest power of two sample size that keeps the bounds at least space pixels. */
    private static void fitSampleSize(BitmapFactory.Options bounds, int space) {
        int size = Math.max(bounds.outWidth, bounds.outHeight);
        int sample = 1;
        // The loop halves while the next halving still reaches the space. 5000 px into 1000 gives
        // sample 4 (1250 px), not 8 (625 px). Bounds that failed to read leave sample at 1.
        while (size / (sample * 2) >= space) {
            sample *= 2;
        }
        bounds.inSampleSize = sample;
        // Turned off so that the next decode with these options loads pixels.
        bounds.inJustDecodeBounds = false;
    }
}

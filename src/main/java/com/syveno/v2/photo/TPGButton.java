/*
 * Image button that paints its own centered, possibly multi-line text plus an optional icon placed
 * left or right of it. Whenever the size changes, onSizeChanged recomputes the text size from the
 * view height and re-decodes the icon to fit; setBitmap, setText and setTextScale reuse that path
 * with the current size so changes take effect without a layout pass. onDraw then positions the
 * icon and each text line from those cached values. In the layout editor initialisation is
 * skipped, so the paint stays null and onDraw draws nothing extra.
 */
package com.syveno.v2.photo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

public class TPGButton extends AppCompatImageButton {
    public static final int ICON_ON_LEFT  = 0;
    public static final int ICON_ON_RIGHT = 1;

    String mText = "";
    Paint mTextPaint;
    int mViewHeight;
    int mViewWidth;
    int mTextBaseline;
    /**
     * -1 means no icon; adjustIconSize then releases any bitmap.
     */
    private int       iconResourceId = -1;
    private Bitmap    iconBitmap     = null;
    private int       style          = ICON_ON_LEFT;
    private Typeface customTypeface = null;
    private float             textScale    = 1.0f;
    /**
     * Overwritten in every onDraw with 8% of the view height.
     */
    private int margin_width = 18;

    public TPGButton(Context context) {
        super(context);
        // In the editor init is skipped, so mTextPaint is never created.
        if (isInEditMode() == false) init();
    }

    public TPGButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (isInEditMode() == false) parseAttrs(attrs);
        if (isInEditMode() == false) init();
    }

    public TPGButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (isInEditMode() == false) parseAttrs(attrs);
        if (isInEditMode() == false) init();
    }

    public void setBitmap(int res, int s) {
        iconResourceId = res;
        onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
    }

    private void parseAttrs(AttributeSet attrs) {
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            String name = attrs.getAttributeName(i);
            if (name.equalsIgnoreCase("text")) {
                int ref = attrs.getAttributeResourceValue(i, 0);
                // A "text" attribute may be a string resource reference or a literal; a literal
                // "\n" typed in XML arrives as backslash-n and is turned into a real line break.
                mText = ref != 0 ? getResources().getString(ref) : attrs.getAttributeValue(i);
                // Replace all "\n" in text with new line
                mText = mText.replace("\\n", "\n");
            }
        }
    }

    public void setText(int ref) {
        setText(getResources().getString(ref));
    }

    public void setText(CharSequence text) {
        mText = text.toString();
        mText = mText.replace("\\n", "\n");
        onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
    }

    private void init() {
        mTextPaint = new TextPaint();
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setAntiAlias(true);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
    }

    void adjustTextScale() {
        mTextPaint.setTextScaleX(1.0f);
        Rect text = new Rect();
        mTextPaint.getTextBounds(mText, 0, mText.length(), text);
        int textWidth = text.right - text.left;
        int textHeight = text.bottom - text.top;
        // Scales the text horizontally so it fills the width between the paddings; e.g. 200 px
        // available and 250 px measured text gives a scale of 0.8.
        mTextBaseline = text.bottom + (mViewHeight - textHeight) / 2;
        int availableWidth = (mViewWidth - getPaddingLeft() - getPaddingRight());
        float s = availableWidth / (float) textWidth;
        mTextPaint.setTextScaleX(s);
    }

    void adjustTextSize() {
        // Empty text keeps the previous size.
        if (mText.length() == 0) return;
        // Measures "Ig" at size 100 to get a line height covering ascender and descender,
        // multiplied by the line count. For a 120 px view and a 100 px line, one line gives 120 ×
        // 0.6 / 100 × 80 ≈ 57.6; two lines halve it to 28.8; textScale multiplies the result.
        mTextPaint.setTextSize(100f);
        mTextPaint.setTextScaleX(1.0f);
        Rect text = new Rect();
        mTextPaint.getTextBounds("Ig", 0, 2, text);
        int textHeight = (text.bottom - text.top) * (mText.split("\n")).length;
        mTextBaseline = text.bottom + (mViewHeight - textHeight) / 2;
        mTextPaint.setTextSize(mViewHeight * 0.60f / textHeight * 80.0f * textScale);
    }

    public void setTextScale(float scale) {
        textScale = scale;
        onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
    }

    void adjustIconSize() {
        // The icon is only rebuilt once the height is known; before that the resource id is just
        // stored.
        if (iconResourceId != -1 && mViewHeight > 0) {
            if(iconBitmap!=null) { iconBitmap.recycle(); iconBitmap = null; }

            // Decodes with options sized for 75% of the height, then scales to 65% keeping aspect
            // ratio; a 200×100 source in a 100 px view becomes 130×65.
            int space = (int) (mViewHeight * 0.75f);
            BitmapFactory.Options options = Helpers.getOptimalBitmapOptions(getResources(), iconResourceId, space);
            iconBitmap = BitmapFactory.decodeResource(getResources(), iconResourceId, options);

            int h = (int) (mViewHeight * 0.65f);
            int w = (iconBitmap.getWidth() * h) / iconBitmap.getHeight();
            iconBitmap = Bitmap.createScaledBitmap(iconBitmap, w, h, true);
        } else if (iconBitmap != null) {
            iconBitmap.recycle();
            iconBitmap = null;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mViewWidth = w;
        mViewHeight = h;
        // Text and icon failures are printed instead of being thrown out of layout.
        try {
            adjustTextSize();
            adjustIconSize();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isInEditMode() == false) {

            // Without an icon the text is centered on the full width, using integer division.
            float _cX = mViewWidth / 2;
            float _tY = mViewHeight * 0.1f;

            margin_width = (int) (mViewHeight * 0.08f);

            float _iX = 0.0f;
            // Icon on the left, e.g. width 300, height 100, icon 60 wide: margin 8, remaining
            // width 216, text center 8+60+4+108 = 180, icon x 8; on the right text center 116 and
            // icon x 228.
            if (iconBitmap != null) {
                int _w = mViewWidth - margin_width * 3 - iconBitmap.getWidth();
                if (style == ICON_ON_LEFT) {
                    _cX = margin_width + iconBitmap.getWidth() + margin_width / 2 + _w / 2;
                    _iX = margin_width;
                } else {
                    _cX = margin_width + _w / 2;
                    _iX = _w + margin_width + margin_width / 2;
                }
            }

            // The start baseline moves up by one line height plus half the text size for each
            // extra line, so the block of lines is shifted up as a whole.
            float _y = mViewHeight * textScale;
            _y -= mTextPaint.getTextSize() * textScale * textScale / 2f;
            _y -= (-mTextPaint.ascent() + mTextPaint.descent() + mTextPaint.getTextSize() / 2f)
                    * (mText.split("\n").length - 1);
            String[] strs = mText.split("\n");
            _y -= mTextPaint.descent() * 0.5 * textScale;
            _y -= mTextPaint.descent() * 0.5 * textScale;
            // Each following line is placed one ascent-plus-descent lower.
            for (String str : strs) {
                canvas.drawText(str, _cX, _y, mTextPaint);
                _y += -mTextPaint.ascent() + mTextPaint.descent();
            }
            if (iconBitmap != null) {
                // Icon top is fixed at 10% of the view height.
                canvas.drawBitmap(iconBitmap, _iX, _tY, null);
            }
        }
    }

    public Typeface getCustomTypeface() {
        return customTypeface;
    }

    public void setCustomTypeface(Typeface customTypeface) {
        this.customTypeface = customTypeface;
        // A null typeface is stored but leaves the paint's current typeface in place.
        if (customTypeface != null) {
            mTextPaint.setTypeface(customTypeface);
            invalidate();
        }
    }
}

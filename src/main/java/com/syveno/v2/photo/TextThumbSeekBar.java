package com.syveno.v2.photo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * Seek bar that draws its current progress value as text over the thumb, in the title font.
 * setThumb records the thumb drawable so onDraw can read its width and shift the label to stay
 * centred on the thumb.
 */
public class TextThumbSeekBar extends SeekBar {

    Drawable mThumb;
    private TextPaint mTextPaint;

    public TextThumbSeekBar(Context context) {
        this(context, null);
    }

    public TextThumbSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.seekBarStyle);
    }

    public TextThumbSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mTextPaint = new TextPaint();
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.thumb_text_size));
        mTextPaint.setTypeface(Typeface.createFromAsset(getContext().getAssets(), getContext().getString(R.string.title_font)));
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public void setThumb(Drawable thumb) {
        super.setThumb(thumb);
        mThumb = thumb;
    }

    public Drawable getSeekBarThumb() {
        return mThumb;
    }

    @Override
    synchronized protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        String label = String.valueOf(getProgress());
        Rect bounds = new Rect();
        mTextPaint.getTextBounds(label, 0, label.length(), bounds);

        // The track spans the width minus the paddings, corrected by the thumb offset; the label's
        // x follows progress along it.
        int thumb_start = (getPaddingLeft() - getThumbOffset());
        int thumb_end = (getPaddingRight() - getThumbOffset());
        int thumb_width = (getWidth() - (thumb_start) - (thumb_end));
        float ratio = (float) getProgress() / (float) getMax();
        float thumb_pos = (ratio * thumb_width) + thumb_start;
        // Adding thumb width × (0.5 − ratio) pushes the label right by half a thumb at 0 and left
        // by half a thumb at max, matching where the thumb sits; the y centres the text bounds
        // vertically.
        canvas.drawText(label, (thumb_pos) + (mThumb.getBounds().width() * (0.5f - ratio)), (getHeight() / 2.0f) + (bounds.height() / 2.0f), mTextPaint);
    }
}

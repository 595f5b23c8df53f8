/*
 * Draws one dialer key as a custom-painted layout: a digit on the upper part and, on most keys, a
 * row of letters below it, each scaled to fill a share of the key. The constructor reads the
 * digit, letters and colors from XML attributes and sets up one centered anti-aliased paint.
 * onDraw reuses that paint for every string and calls setTextSize before each drawText, so the
 * size left from one string has no bearing on the next.
 */
package com.dalratro.call.thailand.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.dalratro.call.thailand.R;

public class DigitKey extends LinearLayout {
    private final String mDigitNumber;
    private final String mDigitText;
    private final int mNumberColor;
    private final int mTextColor;

    /**
     * Reference size in pixels at which setTextSize measures a string before scaling it. Because
     * it starts at 30, the constructor takes the branch that applies it to the paint.
     */
    private float mTextHeight = 30;
    private final Paint mTextPaint;

    public DigitKey(Context context) {
        this(context, null);
    }

    public DigitKey(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A LinearLayout with no background skips onDraw by default; clearing this flag makes the
        // painted digit and letters appear.
        setWillNotDraw(false);

        // keyLetters is the letter text, keyNumber the digit, keyTextColor a color.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.DigitKey, 0, 0);
        try {
            mDigitNumber = a.getString(R.styleable.DigitKey_keyNumber);
            mDigitText = a.getString(R.styleable.DigitKey_keyLetters);
            // Both colors read keyTextColor as a color value; the theme and grey colors are only
            // the defaults used when the attribute is absent.
            mNumberColor = a.getColor(R.styleable.DigitKey_keyTextColor, getResources().getColor(R.color.theme_color));
            mTextColor = a.getColor(R.styleable.DigitKey_keyTextColor, getResources().getColor(R.color.grey));
        } finally {
            a.recycle();
        }

        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setTextAlign(Paint.Align.CENTER);

        if (mTextHeight == 0) {
            mTextHeight = mTextPaint.getTextSize();
        } else {
            mTextPaint.setTextSize(mTextHeight);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int height = getHeight();
        int width = getWidth();
        // Baselines sit at 45% and 90% of the height. With a height of 200, the digit's baseline
        // is at 90 and the letters' at 180, and the digit is fitted to 80 px of height and the
        // letters to 40.
        int firstItem = (int) (height * 0.45f);
        int secondItem = (int) (height * 0.9f);
        int textOffset = width / 2;

        if (mDigitNumber.equals("*") || mDigitNumber.equals("#")) {
            mTextPaint.setColor(mTextColor);
            setTextSize(mDigitNumber, width, height, width, (int) (height * 0.4));
            // Both symbols use the letter color. "*" is drawn on the lower baseline (firstItem *
            // 2, so 180 of 200) and "#" at 1.2 times the upper one (108 of 200).
            canvas.drawText(mDigitNumber, textOffset, mDigitNumber.equals("*") ? firstItem * 2 : firstItem * 1.2f, mTextPaint);

        } else {
            mTextPaint.setColor(mNumberColor);
            setTextSize(mDigitNumber, width, height, width, (int) (height * 0.4));
            canvas.drawText(mDigitNumber, textOffset, firstItem, mTextPaint);

            // The "1" key gets only its digit and no letter row.
            if (!mDigitNumber.equals("1")) {
                mTextPaint.setColor(mTextColor);
                setTextSize(mDigitText.toUpperCase(), width, height, width, (int) (height * 0.2));
                canvas.drawText(mDigitText.toUpperCase(), textOffset, secondItem, mTextPaint);
            }
        }


    }

    /**
     * Measures the string at mTextHeight and scales that size linearly so the text just reaches
     * availableWidth or availableHeight, whichever comes first. Example: at 30 a string measures
     * 20 by 22; for 100 by 40 the width allows 150 and the height 54.5, so 54.5 is set. The width
     * and height arguments only seed the Rect, which getTextBounds overwrites.
     */
    private void setTextSize(String sampleCharacters, int width, int height, int availableWidth, int availableHeight) {
        mTextPaint.setTextSize(mTextHeight);
        Rect sampleBounds = new Rect(0, 0, width, height);
        mTextPaint.getTextBounds(sampleCharacters, 0, sampleCharacters.length(), sampleBounds);
        final float xTextSize = mTextHeight * availableWidth / sampleBounds.width();
        final float yTextSize = mTextHeight * availableHeight / sampleBounds.height();
        float finalTextSize = (xTextSize > yTextSize) ? yTextSize : xTextSize;
        mTextPaint.setTextSize(finalTextSize);
    }
}

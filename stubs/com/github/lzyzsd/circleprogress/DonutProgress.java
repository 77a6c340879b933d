// Stand-in for the circleprogress library (not served by any registry): a ring that fills with the
// progress, with its text in the middle.
package com.github.lzyzsd.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class DonutProgress extends View {
    private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mMax = 100;
    private int mProgress;
    private String mText = "";

    public DonutProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        mRingPaint.setStyle(Paint.Style.STROKE);
        mRingPaint.setStrokeWidth(8 * density);
        mTextPaint.setTextSize(32 * density);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Keeps any max, even 0; the library ignores a non-positive max.
     */
    public void setMax(int max) { mMax = max; invalidate(); }
    public int getMax() { return mMax; }
    public void setProgress(int progress) { mProgress = progress; invalidate(); }
    public int getProgress() { return mProgress; }
    public void setText(String text) { mText = text; invalidate(); }
    public String getText() { return mText; }
    /**
     * Colours both text and ring, whereas the library's setTextColor colours only the text.
     */
    public void setTextColor(int color) { mTextPaint.setColor(color); mRingPaint.setColor(color); invalidate(); }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = mRingPaint.getStrokeWidth();
        RectF ring = new RectF(inset, inset, getWidth() - inset, getHeight() - inset);
        int color = mRingPaint.getColor();
        mRingPaint.setColor(Color.LTGRAY);
        canvas.drawArc(ring, 0, 360, false, mRingPaint);
        mRingPaint.setColor(color);
        canvas.drawArc(ring, -90, 360f * mProgress / mMax, false, mRingPaint);
        float y = getHeight() / 2f - (mTextPaint.descent() + mTextPaint.ascent()) / 2;
        canvas.drawText(mText, getWidth() / 2f, y, mTextPaint);
    }
}

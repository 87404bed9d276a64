/*
 * Draws a row of equal-width segments from the "|"-separated android:text and turns taps into a
 * selected index. The constructor reads the text and text size and turns dp sizes into pixels.
 * onMeasure sizes wrap_content from the widest label, while onDraw splits whatever width the view
 * gets evenly. mSelectedIndex is shared by onDraw and onTouchEvent and changes only through a tap,
 * which redraws and then calls the listener.
 */
package com.brivavan.nvdaijia.common;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * 分段选择控件。分段文字来自布局的 android:text，用 "|" 分隔（如 "女代驾|男代驾"），字号来自 android:textSize。
 * 选中的一段用背景色填充，边框也用背景色；文字用文字颜色。点击另一段时回调 onSegmentControlClick(index)。
 */
public class SegmentControl extends View {

    // android.R.attr.textSize (0x01010095) sorts before android.R.attr.text (0x0101014f), as
    // obtainStyledAttributes requires.
    private static final int[] ATTRS = {android.R.attr.textSize, android.R.attr.text};

    private String[] mTexts;
    private int mSelectedIndex = 0;

    /**
     * Only two colors are read from this list: the selected-state color fills the chosen segment,
     * and the default color draws the border and dividers.
     */
    private ColorStateList mBackgroundColors = ColorStateList.valueOf(Color.GRAY);
    private ColorStateList mTextColors = ColorStateList.valueOf(Color.WHITE);

    private Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint mStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private float mRadius;
    private float mStrokeWidth;
    private float mPadding;

    private OnSegmentControlClickListener mOnSegmentControlClickListener;

    public SegmentControl(Context context, AttributeSet attrs) {
        super(context, attrs);

        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics());
        String text = null;
        // TypedArray index 0 is textSize and index 1 is text, in ATTRS order; a missing attribute
        // keeps the 14sp default or leaves text null.
        TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
        try {
            textSize = a.getDimension(0, textSize);
            CharSequence cs = a.getText(1);
            if (cs != null) {
                text = cs.toString();
            }
        } finally {
            a.recycle();
        }
        // Without android:text there are two blank segments. split drops trailing empty strings,
        // so "A|B|" gives two segments and "|" gives none.
        mTexts = text == null ? new String[]{"", ""} : text.split("\\|");

        float density = getResources().getDisplayMetrics().density;
        // At density 2 the radius is 8px, the stroke 2px and the padding 24px.
        mRadius = 4 * density;
        mStrokeWidth = 1 * density;
        mPadding = 12 * density;

        mTextPaint.setTextSize(textSize);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mFillPaint.setStyle(Paint.Style.FILL);
        mStrokePaint.setStyle(Paint.Style.STROKE);
        mStrokePaint.setStrokeWidth(mStrokeWidth);
    }

    /**
     * 边框和选中段的填充色
     */
    public void setBackGroundColor(ColorStateList colors) {
        mBackgroundColors = colors;
        invalidate();
    }

    /**
     * 文字颜色
     */
    public void setTextColor(ColorStateList colors) {
        mTextColors = colors;
        invalidate();
    }

    public void setOnSegmentControlClickListener(OnSegmentControlClickListener listener) {
        mOnSegmentControlClickListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // wrap_content: every segment as wide as the widest text plus padding.
        float maxTextWidth = 0;
        for (String t : mTexts) {
            maxTextWidth = Math.max(maxTextWidth, mTextPaint.measureText(t));
        }
        Paint.FontMetrics fm = mTextPaint.getFontMetrics();
        // The widest label plus padding on both sides, per segment, plus the stroke at both ends:
        // a 42px label, 24px padding and 2px stroke over two segments give (42 + 48) * 2 + 4 =
        // 184px.
        int wantWidth = (int) Math.ceil((maxTextWidth + 2 * mPadding) * mTexts.length + 2 * mStrokeWidth);
        // Only one padding is added to the font height in total, not one per side.
        int wantHeight = (int) Math.ceil(fm.descent - fm.ascent + mPadding);
        setMeasuredDimension(resolveSize(wantWidth, widthMeasureSpec), resolveSize(wantHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = mTexts.length;
        if (count == 0 || getWidth() == 0) {
            return;
        }
        float half = mStrokeWidth / 2;
        // The rectangle is inset by half the stroke so the centered stroke stays inside the view.
        RectF bounds = new RectF(half, half, getWidth() - half, getHeight() - half);
        float segmentWidth = bounds.width() / count;

        int[] selectedState = new int[]{android.R.attr.state_selected};
        int[] normalState = new int[]{};
        int borderColor = mBackgroundColors.getDefaultColor();

        // 选中段：填充背景色，外侧两角保持圆角
        float left = bounds.left + segmentWidth * mSelectedIndex;
        RectF sel = new RectF(left, bounds.top, left + segmentWidth, bounds.bottom);
        // Only outer corners are rounded: the first segment rounds its left pair, the last its
        // right pair, a middle one none, and a lone segment both.
        float rl = mSelectedIndex == 0 ? mRadius : 0;
        float rr = mSelectedIndex == count - 1 ? mRadius : 0;
        Path path = new Path();
        // The radii are x/y pairs clockwise from top-left: top-left, top-right, bottom-right,
        // bottom-left.
        path.addRoundRect(sel, new float[]{rl, rl, rr, rr, rr, rr, rl, rl}, Path.Direction.CW);
        // With no selected-state color in the list, the fill falls back to the border color.
        mFillPaint.setColor(mBackgroundColors.getColorForState(selectedState, borderColor));
        canvas.drawPath(path, mFillPaint);

        // 边框和分隔线
        mStrokePaint.setColor(borderColor);
        canvas.drawRoundRect(bounds, mRadius, mRadius, mStrokePaint);
        for (int i = 1; i < count; i++) {
            float x = bounds.left + segmentWidth * i;
            canvas.drawLine(x, bounds.top, x, bounds.bottom, mStrokePaint);
        }

        // 文字
        Paint.FontMetrics fm = mTextPaint.getFontMetrics();
        // Ascent is negative, so subtracting half of ascent plus descent centers the glyphs
        // vertically in the border rectangle.
        float baseline = bounds.centerY() - (fm.ascent + fm.descent) / 2;
        for (int i = 0; i < count; i++) {
            int[] state = i == mSelectedIndex ? selectedState : normalState;
            mTextPaint.setColor(mTextColors.getColorForState(state, mTextColors.getDefaultColor()));
            canvas.drawText(mTexts[i], bounds.left + segmentWidth * i + segmentWidth / 2, baseline, mTextPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Returning true for ACTION_DOWN is what makes the view receive the matching
                // ACTION_UP.
                return true;
            case MotionEvent.ACTION_UP:
                float x = event.getX();
                float y = event.getY();
                // A finger released outside the control selects nothing.
                if (x < 0 || x >= getWidth() || y < 0 || y >= getHeight()) {
                    return true;
                }
                // Each segment is width/count pixels: in a 184px view with two segments, x = 100
                // gives 100 / 92 = 1, the second one. The bounds check above keeps the index below
                // the count.
                int index = (int) (x / (getWidth() / (float) mTexts.length));
                // Tapping the segment that is already selected neither redraws nor calls the
                // listener.
                if (index != mSelectedIndex) {
                    mSelectedIndex = index;
                    invalidate();
                    if (mOnSegmentControlClickListener != null) {
                        mOnSegmentControlClickListener.onSegmentControlClick(index);
                    }
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    public interface OnSegmentControlClickListener {
        void onSegmentControlClick(int index);
    }
}

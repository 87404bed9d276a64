/*
 * Draws the 27 entries of b in equal vertical slots and turns touches into letter picks.
 * dispatchTouchEvent maps the touch's y to a slot index, stores it in choose and calls invalidate,
 * and onDraw then paints that slot in the highlight color. The listener and the optional overlay
 * TextView are updated only when the slot changes. Lifting or cancelling the touch clears choose,
 * the background tint and the overlay.
 */
package com.brivavan.nvdaijia.contact;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.brivavan.nvdaijia.R;

/**
 * 右侧字母索引条：A-Z 和 #。手指按下或滑动到某个字母时回调监听，并把字母显示在 setTextView 给的 TextView 上。
 */
public class SideBar extends View {

    // 触摸事件
    private OnTouchingLetterChangedListener onTouchingLetterChangedListener;
    // 26个字母
    private static final String[] b = {"A", "B", "C", "D", "E", "F", "G", "H", "I",
            "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V",
            "W", "X", "Y", "Z", "#"};
    /**
     * -1 means that no letter is pressed; any other value is an index into b.
     */
    private int choose = -1;// 选中
    private Paint paint = new Paint();

    private TextView mTextDialog;

    public SideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 按下时显示当前字母的浮层，可以为 null。
     */
    public void setTextView(TextView mTextDialog) {
        this.mTextDialog = mTextDialog;
    }

    /**
     * 重写这个方法
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // 获取焦点改变背景颜色.
        int height = getHeight();// 获取对应高度
        int width = getWidth(); // 获取对应宽度
        if (height == 0 || width == 0) {
            return;
        }
        // Integer division: a 540-pixel bar gives 540 / 27 = 20 pixels per slot, and any remainder
        // is left empty at the bottom.
        int singleHeight = height / b.length;// 获取每一个字母的高度

        // density turns the 12dp cap into pixels; at density 3 the cap is 36 pixels, so 20-pixel
        // slots give text of min(16, 36) = 16 pixels.
        float density = getResources().getDisplayMetrics().density;
        // Text size follows the slot height, but never above 12dp, so a tall bar keeps small
        // letters.
        float textSize = Math.min(singleHeight * 0.8f, 12 * density);

        for (int i = 0; i < b.length; i++) {
            // Reset on each pass so that the highlight color and fake bold of the chosen letter do
            // not carry over to the letters after it.
            paint.reset();
            paint.setColor(getResources().getColor(R.color.grayColor));
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setAntiAlias(true);
            paint.setTextSize(textSize);
            // 选中的状态
            if (i == choose) {
                paint.setColor(getResources().getColor(R.color.curColor));
                paint.setFakeBoldText(true);
            }
            // x坐标等于中间-字符串宽度的一半.
            float xPos = width / 2f - paint.measureText(b[i]) / 2f;
            // Centres the text in slot i: ascent is negative, so subtracting half of descent plus
            // ascent moves the baseline below the slot's middle, which for slot 2 of 20-pixel
            // slots is 50.
            float yPos = singleHeight * i + singleHeight / 2f - (paint.descent() + paint.ascent()) / 2f;
            canvas.drawText(b[i], xPos, yPos, paint);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        final float y = event.getY();// 点击y坐标
        final int oldChoose = choose;
        final OnTouchingLetterChangedListener listener = onTouchingLetterChangedListener;
        // 点击y坐标所占总高度的比例*b数组的长度就等于点击b中的个数.
        final int c = (int) (y / getHeight() * b.length);

        switch (action) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Resetting choose to -1 means the next press on the same letter is reported
                // again.
                setBackgroundColor(Color.TRANSPARENT);
                choose = -1;
                invalidate();
                if (mTextDialog != null) {
                    mTextDialog.setVisibility(View.INVISIBLE);
                }
                break;

            default:
                // ACTION_DOWN and ACTION_MOVE: a light shade shows the bar is being touched.
                setBackgroundColor(0x22000000);
                // Only a change of letter is reported, so sliding within one letter calls the
                // listener once. Touches above or below the bar are ignored.
                if (oldChoose != c) {
                    if (c >= 0 && c < b.length) {
                        if (listener != null) {
                            listener.onTouchingLetterChanged(b[c]);
                        }
                        if (mTextDialog != null) {
                            mTextDialog.setText(b[c]);
                            mTextDialog.setVisibility(View.VISIBLE);
                        }

                        choose = c;
                        invalidate();
                    }
                }

                break;
        }
        // Returning true consumes every event, including the first down, so this view keeps
        // getting the moves of the gesture.
        return true;
    }

    /**
     * 向外公开的方法
     */
    public void setOnTouchingLetterChangedListener(
            OnTouchingLetterChangedListener onTouchingLetterChangedListener) {
        this.onTouchingLetterChangedListener = onTouchingLetterChangedListener;
    }

    /**
     * 接口
     */
    public interface OnTouchingLetterChangedListener {
        /**
         * s is one entry of b, a letter A to Z or "#".
         */
        void onTouchingLetterChanged(String s);
    }

}

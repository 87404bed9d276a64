/*
 * Lays out children left to right and wraps to a new line when the next child would not fit the
 * width inside the padding. Whole lines are aligned by the layout's gravity, and each child is
 * shifted inside its line by its own layout gravity. Besides the inflation constructors, a list
 * constructor fills the layout with a "赞" label followed by a comma and a tappable user name for
 * each entry. onMeasure sizes the view by running the wrapping once. onLayout runs it again,
 * storing each line's views, height and left offset in three parallel lists before placing the
 * children.
 */
package com.brivavan.nvdaijia.common;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivavan.nvdaijia.R;
import com.brivavan.nvdaijia.mine.data.MineDataActivity;
import com.brivavan.nvdaijia.mine.data.UserDataActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MYFlowLayoutPYQuan extends ViewGroup {


    

    /**
     * The default alignment is start (left before API 14) and top; setGravity fills in the same
     * defaults for any axis a caller leaves out.
     */
    private int mGravity = (isIcs() ? Gravity.START : Gravity.LEFT) | Gravity.TOP;
    /**
     * mLines, mLineHeights and mLineMargins are filled together in onLayout, with one entry per
     * line at the same index, and are cleared at the start of each layout pass.
     */
    private final List<List<View>> mLines;
    private final List<Integer> mLineHeights;
    private final List<Integer> mLineMargins;

    /**
     * Set only by the list constructor; the other constructors leave list and mContext null.
     */
    private List<Map<String, Object>> list;
    private Context mContext;

    public MYFlowLayoutPYQuan(Context context) {
        this(context, (AttributeSet) null);
    }

    public MYFlowLayoutPYQuan(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MYFlowLayoutPYQuan(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        mLines = new ArrayList<List<View>>();
        mLineHeights = new ArrayList<Integer>();
        mLineMargins = new ArrayList<Integer>();

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FlowLayout, defStyle, 0);
        try {
            int index = a.getInt(0, -1);
            // Gravity from XML is applied only when positive, so a missing attribute (-1) or 0
            // keeps the default start/top.
            if (index > 0) {
                setGravity(index);
            }
        } finally {
            a.recycle();
        }
    }

    /**
     * Each map in list must hold non-null "userName" and "userCode" values, because toString() is
     * called on both.
     */
    public MYFlowLayoutPYQuan(Context mContext, List<Map<String, Object>> list ) {
        super(mContext);

        mLines = new ArrayList<List<View>>();
        mLineHeights = new ArrayList<Integer>();
        mLineMargins = new ArrayList<Integer>();

        this.list = list;
        this.mContext = mContext;

        // One LayoutParams instance is shared by every TextView added below, so a change to it
        // affects all of them.
        ViewGroup.LayoutParams layoutParams = new MYFlowLayoutPYQuan.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        TextView textView1 = new TextView(mContext);
        textView1.setText("赞");
        textView1.setLayoutParams(layoutParams);
        addView(textView1);


        // The comma is added before each name, so two entries give 赞 , name1 , name2: five
        // children in all.
        for (int i=0;i<list.size();i++) {

            TextView textView2 = new TextView(mContext);
            textView2.setText(",");

            textView2.setLayoutParams(layoutParams);
            addView(textView2);

            TextView textView3 = new TextView(mContext);
            textView3.setText(list.get(i)
                    .get("userName")
                    .toString());

            textView3.setLayoutParams(layoutParams);
            addView(textView3);

            // Captured as final so each click listener keeps the code of its own entry.
            final String userCode = list
                    .get(i)
                    .get("userCode")
                    .toString();
            textView3.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Compares against the userCode stored under "FrontUser" in preferences. A
                    // match opens MineDataActivity; any other code opens UserDataActivity with the
                    // tapped code and both tags set to "false".
                    if(MyCommon.get_sp(mContext,  "FrontUser","userCode").equals(userCode)){

                        Intent intent = new Intent(mContext, MineDataActivity.class);
                        mContext.startActivity(intent);

                    }else {
                        Intent intent = new Intent(mContext, UserDataActivity.class);
                        intent.putExtra("userCodeClient", userCode);
                        intent.putExtra("chat_back_tag", "false");
                        intent.putExtra("chat_will_popall_other_tag", "false");

                        mContext.startActivity(intent);
                    }
                }
            });



        }



    }



    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // sizeWidth excludes horizontal padding and is the width each line may fill.
        final int sizeWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        final int sizeHeight = MeasureSpec.getSize(heightMeasureSpec);
        final int modeWidth = MeasureSpec.getMode(widthMeasureSpec);
        final int modeHeight = MeasureSpec.getMode(heightMeasureSpec);

        // Measure the margins taken by this view
        int height = getPaddingTop() + getPaddingBottom();
        int width = 0;

        int lineHeight = 0;
        int lineWidth = 0;

        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            boolean isLast = (i == count - 1);

            if (child.getVisibility() != GONE) {
                // measureChildWithMargins runs first, but the child is measured again below with
                // specs built from its LayoutParams, and that second result is the one used.
                measureChildWithMargins(child, widthMeasureSpec, lineWidth, heightMeasureSpec, height);
                LayoutParams lp = (LayoutParams) child.getLayoutParams();

                int childWidth;
                int childHeight;
                int childWidthMode;
                int childHeightMode;
                // Child view's width and height
                if (lp.width == LayoutParams.MATCH_PARENT) {
                    childWidth = sizeWidth - lp.leftMargin - lp.rightMargin;
                    childWidthMode = MeasureSpec.EXACTLY;
                } else if (lp.width < 0) {
                    childWidth = sizeWidth;
                    childWidthMode = MeasureSpec.AT_MOST;
                } else {
                    childWidth = lp.width;
                    childWidthMode = MeasureSpec.EXACTLY;
                }
                if (lp.height >= 0) {
                    childHeight = lp.height;
                    childHeightMode = MeasureSpec.EXACTLY;
                } else if (modeHeight == MeasureSpec.UNSPECIFIED) {
                    childHeight = 0;
                    childHeightMode = MeasureSpec.UNSPECIFIED;
                } else {
                    childHeight = sizeHeight;
                    childHeightMode = MeasureSpec.AT_MOST;
                }

                int childWidthSpec = MeasureSpec.makeMeasureSpec(childWidth, childWidthMode);
                int childHeightSpec = MeasureSpec.makeMeasureSpec(childHeight, childHeightMode);
                child.measure(childWidthSpec, childHeightSpec);

                int childWidthFull = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;

                // Worked example: with sizeWidth 200 and children 80, 80 and 60 wide, the line
                // grows to 80, then 160, then 160 + 60 = 220 > 200. The third child therefore
                // opens a second line, and width records 160.
                if (lineWidth + childWidthFull > sizeWidth) {
                    // Next line
                    width = Math.max(width, lineWidth); // get max width
                    lineWidth = childWidthFull;
                    height += lineHeight;
                    lineHeight = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
                } else {
                    lineWidth += childWidthFull;
                    lineHeight = Math.max(lineHeight, child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
                }

                // The last line never hits the wrap branch, so it is added here. The GONE branch
                // does the same, so the open line is still counted when the final child is hidden.
                if (isLast) {
                    width = Math.max(width, lineWidth);
                    height += lineHeight;
                }
            }
            else {
                if (isLast) {
                    width = Math.max(width, lineWidth); // get max width
                    height += lineHeight;
                }
            }
        }

        // Padding and margin of parent
        width += getPaddingLeft() + getPaddingRight();

        // Under EXACTLY the result is sizeWidth, the spec size minus padding; otherwise the
        // wrapped content width plus padding is used. Height works the same way, except that the
        // computed height already includes vertical padding.
        final int w = (modeWidth == MeasureSpec.EXACTLY) ? sizeWidth : width;
        final int h = (modeHeight == MeasureSpec.EXACTLY) ? sizeHeight : height;
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int width = getWidth() - getPaddingLeft() - getPaddingRight();
        final int height = getHeight();

        // Masking with HORIZONTAL_GRAVITY_MASK drops the relative bit, so START reaches the LEFT
        // case and END the RIGHT case below.
        final int hGravity = mGravity & Gravity.HORIZONTAL_GRAVITY_MASK;
        final int vGravity = mGravity & Gravity.VERTICAL_GRAVITY_MASK;

        float widthFactor;
        switch (hGravity) {
            case Gravity.CENTER_HORIZONTAL:
                widthFactor = 0.5f;
                break;
            case Gravity.END:
            case Gravity.RIGHT:
                widthFactor = 1.0f;
                break;
            case Gravity.START:
            case Gravity.LEFT:
            default:
                widthFactor = 0.0f;
                break;
        }

        // The lists are rebuilt on every pass, so they match the current children and width.
        mLines.clear();
        mLineHeights.clear();
        mLineMargins.clear();

        int lineWidth = 0;
        int lineHeight = 0;
        int height2 = getPaddingTop();
        List<View> lineViews = new ArrayList<View>();
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);

            if (child.getVisibility() != GONE) {
                final LayoutParams lp = (LayoutParams) child.getLayoutParams();

                final int childWidth = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
                final int childHeight = child.getMeasuredHeight() + lp.bottomMargin + lp.topMargin;

                // Wrapping here uses the width inside the padding. If the first visible child is already
                // wider than that, an empty line of height 0 is recorded first and takes no space.
                if (lineWidth + childWidth > width) {
                    mLineHeights.add(lineHeight);
                    mLines.add(lineViews);
                    // A line's left edge is its free space times widthFactor, plus left padding.
                    // For width 300 and a 200 px line, that gives 0 for left, 50 for center and
                    // 100 for right, each plus getPaddingLeft().
                    mLineMargins.add((int) ((width - lineWidth) * widthFactor) + getPaddingLeft());
                    height2 += lineHeight;

                    lineWidth = 0;
                    lineHeight = 0;
                    lineViews = new ArrayList<View>();
                }

                lineWidth += childWidth;
                lineHeight = Math.max(lineHeight, childHeight);
                lineViews.add(child);
            }
        }
        // The loop stores a line only when a later child overflows it, so the line still open
        // after the loop is stored here. With no visible children this stores one empty line of
        // height 0.
        mLineHeights.add(lineHeight);
        mLines.add(lineViews);
        mLineMargins.add((int) ((width - lineWidth) * widthFactor) + getPaddingLeft());

        height2 += lineHeight;

        int childTop;
        // height2 is the content height including top padding but not bottom padding, and the
        // whole block moves down by the spare height. A 500 px view with height2 300 gets childTop
        // 200 for BOTTOM and 100 for CENTER_VERTICAL.
        switch (vGravity) {
            case Gravity.BOTTOM:
                childTop = height - height2;
                break;
            case Gravity.CENTER_VERTICAL:
                childTop = (height - height2) / 2;
                break;
            case Gravity.TOP:
            default:
                childTop = 0;
                break;
        }

        int lineCount = mLines.size();
        // Lines stack from the top padding, each starting where the previous line's height ends.
        int verticalChildTop = getPaddingTop();
        for (int i = 0; i < lineCount; i++) {
            lineHeight = mLineHeights.get(i);
            lineViews = mLines.get(i);
            int lineMargin = mLineMargins.get(i);

            int childCount = lineViews.size();
            for (int j = 0; j < childCount; j++) {
                final View child = lineViews.get(j);
                if (child.getVisibility() != View.GONE) {
                    final LayoutParams lp = (LayoutParams) child.getLayoutParams();
                    // A child whose height is MATCH_PARENT is measured again with an exact height
                    // equal to its line's height minus its vertical margins, so it fills the line.
                    if (lp.height == LayoutParams.MATCH_PARENT) {
                        int childWidth;
                        int childWidthMode;
                        if (lp.width == LayoutParams.MATCH_PARENT) {
                            childWidth = lineWidth;
                            childWidthMode = MeasureSpec.EXACTLY;
                        } else if (lp.width < 0) {
                            childWidth = lineWidth;
                            childWidthMode = MeasureSpec.AT_MOST;
                        } else {
                            childWidth = lp.width;
                            childWidthMode = MeasureSpec.EXACTLY;
                        }
                        int childWidthSpec = MeasureSpec.makeMeasureSpec(childWidth, childWidthMode);
                        int childHeightSpec = MeasureSpec.makeMeasureSpec(lineHeight
                                - lp.topMargin - lp.bottomMargin, MeasureSpec.EXACTLY);
                        child.measure(childWidthSpec, childHeightSpec);
                    }

                    int childWidth = child.getMeasuredWidth();
                    int childHeight = child.getMeasuredHeight();
                    // Offset of the child inside its line, from its own vertical gravity
                    int gravityOffset = 0;
                    if (Gravity.isVertical(lp.gravity)) {
                        int gravity = lp.gravity;
                        if (gravity == Gravity.CENTER_VERTICAL || gravity == Gravity.CENTER) {
                            gravityOffset = (lineHeight - childHeight - lp.topMargin - lp.bottomMargin) / 2;
                        } else if (gravity == Gravity.BOTTOM) {
                            gravityOffset = lineHeight - childHeight - lp.topMargin - lp.bottomMargin;
                        }
                    }

                    child.layout(lineMargin + lp.leftMargin,
                            verticalChildTop + lp.topMargin + gravityOffset + childTop,
                            lineMargin + lp.leftMargin + childWidth,
                            verticalChildTop + lp.topMargin + gravityOffset + childTop + childHeight);

                    // Advances the x position past this child and both its margins, so the next
                    // child in the line starts right after it.
                    lineMargin += lp.leftMargin + childWidth + lp.rightMargin;
                }
            }
            verticalChildTop += lineHeight;
        }
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        // Used when a child arrives with params of another type; only width and height carry over,
        // and gravity stays at -1.
        return new LayoutParams(p);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        // Children added without params fill the parent in both directions, so each such child
        // takes a whole line.
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Only this class's LayoutParams pass, so the casts in onMeasure and onLayout hold;
        // ViewGroup converts any other type through generateLayoutParams first.
        return super.checkLayoutParams(p) && p instanceof LayoutParams;
    }


    /**
     * ICE_CREAM_SANDWICH is API 14; from there on Gravity.START is chosen over LEFT.
     */
    private static boolean isIcs() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    /**
     * Specifies layout params for each view in the layout.
     * <p/>
     * The <code>layout_gravity</code> attribute used to set the gravity for each view.
     * Note that the <code>layout_weight</code> attribute is not supported.
     */
    public static class LayoutParams extends MarginLayoutParams {

        /**
         * the alignment of the view.
         * <p/>
         * Must be one of the constants:
         * {@link android.view.Gravity#LEFT}, {@link android.view.Gravity#RIGHT},
         * {@link android.view.Gravity#TOP}, {@link android.view.Gravity#BOTTOM},
         * {@link android.view.Gravity#CENTER_VERTICAL},
         * {@link android.view.Gravity#CENTER_HORIZONTAL} and
         * {@link android.view.Gravity#CENTER},
         */
        public int gravity = -1;

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);

            TypedArray a = c.obtainStyledAttributes(attrs, R.styleable.FlowLayout_Layout);
            try {
                // Reads index 0 of the FlowLayout_Layout styleable, giving -1 when the attribute
                // is absent.
                gravity = a.getInt(0, -1);
            } finally {
                a.recycle();
            }
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(ViewGroup.LayoutParams lp) {
            super(lp);
        }
    }

    /**
     * Set the alignment of items within a FlowLayout view.
     *
     * @param gravity The gravity to apply.
     */
    public void setGravity(int gravity) {
        // The comparison uses the value as passed, before defaults are filled in. For example,
        // setGravity(Gravity.BOTTOM) stores BOTTOM|START, or BOTTOM|LEFT before API 14.
        if (mGravity != gravity) {
            if ((gravity & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) == 0) {
                gravity |= (isIcs() ? Gravity.START : Gravity.LEFT);
            }

            if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == 0) {
                gravity |= Gravity.TOP;
            }

            mGravity = gravity;
            requestLayout();
        }
    }

    /**
     * Returns the alignment of this view.
     *
     * @return One of the constants #Gravity}.
     */
    public int getGravity() {
        return mGravity;
    }

}

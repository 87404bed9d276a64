// Stand-in for the image preview library: the full-screen pager that shows the images through the app's loader.
package com.previewlibrary;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.previewlibrary.enitity.IThumbViewInfo;
import com.previewlibrary.loader.IZoomMediaLoader;
import com.previewlibrary.loader.MediaLoadCallback;

import java.util.ArrayList;
import java.util.List;

/** Tapping an image closes the preview. */
public class GPreviewActivity extends Activity {
    static final String EXTRA_ITEMS = "preview_items";
    static final String EXTRA_INDEX = "preview_index";
    static final String EXTRA_TYPE = "preview_type";

    private List<IThumbViewInfo> items;
    private ViewPager pager;
    private LinearLayout dots;
    private TextView number;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Intent intent = getIntent();
        intent.setExtrasClassLoader(getClassLoader());
        ArrayList<IThumbViewInfo> data = intent.getParcelableArrayListExtra(EXTRA_ITEMS);
        items = data != null ? data : new ArrayList<IThumbViewInfo>();
        int index = Math.max(0, Math.min(intent.getIntExtra(EXTRA_INDEX, 0), items.size() - 1));
        boolean numberType = GPreviewBuilder.IndicatorType.Number.name().equals(intent.getStringExtra(EXTRA_TYPE));

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        pager = new ViewPager(this);
        pager.setAdapter(new ImagePages());
        root.addView(pager, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        float density = getResources().getDisplayMetrics().density;
        FrameLayout.LayoutParams bottom = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        bottom.bottomMargin = Math.round(24 * density);
        if (items.size() > 1) {
            if (numberType) {
                number = new TextView(this);
                number.setTextColor(Color.WHITE);
                root.addView(number, bottom);
            } else {
                dots = new LinearLayout(this);
                int size = Math.round(7 * density);
                for (int i = 0; i < items.size(); i++) {
                    View dot = new View(this);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
                    lp.leftMargin = lp.rightMargin = size / 2;
                    dots.addView(dot, lp);
                }
                root.addView(dots, bottom);
            }
        }
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showIndicator(position);
            }
        });
        pager.setCurrentItem(index, false);
        showIndicator(index);
        setContentView(root);
        if (!items.isEmpty()) {
            openFrom(items.get(index).getBounds());
        }
    }

    private void showIndicator(int position) {
        if (number != null) {
            number.setText((position + 1) + "/" + items.size());
        }
        if (dots != null) {
            for (int i = 0; i < dots.getChildCount(); i++) {
                GradientDrawable circle = new GradientDrawable();
                circle.setShape(GradientDrawable.OVAL);
                circle.setColor(i == position ? Color.WHITE : Color.GRAY);
                dots.getChildAt(i).setBackground(circle);
            }
        }
    }

    /** Grows the pager out of the thumbnail's rectangle. */
    private void openFrom(final Rect bounds) {
        if (bounds == null || bounds.isEmpty()) {
            return;
        }
        pager.post(new Runnable() {
            @Override
            public void run() {
                int w = pager.getWidth();
                int h = pager.getHeight();
                if (w == 0 || h == 0) {
                    return;
                }
                int[] location = new int[2];
                pager.getLocationOnScreen(location);
                pager.setPivotX(0);
                pager.setPivotY(0);
                pager.setScaleX((float) bounds.width() / w);
                pager.setScaleY((float) bounds.height() / h);
                pager.setTranslationX(bounds.left - location[0]);
                pager.setTranslationY(bounds.top - location[1]);
                pager.animate().scaleX(1).scaleY(1).translationX(0).translationY(0).setDuration(250).start();
            }
        });
    }

    @Override
    public void finish() {
        super.finish();
        // There is no exit animation back into the thumbnail here, unlike the library, which
        // shrinks the image back into it; the screen just disappears.
        overridePendingTransition(0, 0);
    }

    private class ImagePages extends PagerAdapter {

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            final FrameLayout page = new FrameLayout(GPreviewActivity.this);
            ImageView image = new ImageView(GPreviewActivity.this);
            // Images sit in a plain ImageView scaled to fit the page, so they cannot be
            // pinch-zoomed, which the library's preview allows.
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            page.addView(image, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
            final ProgressBar progress = new ProgressBar(GPreviewActivity.this);
            page.addView(progress, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            container.addView(page);

            MediaLoadCallback callback = new MediaLoadCallback() {
                @Override
                public void onResourceReady() {
                    progress.setVisibility(View.GONE);
                }

                @Override
                public void onLoadFailed(Drawable errorDrawable) {
                    progress.setVisibility(View.GONE);
                    TextView failed = new TextView(GPreviewActivity.this);
                    failed.setTextColor(Color.WHITE);
                    failed.setText("图片加载失败");
                    page.addView(failed, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
                }
            };
            IZoomMediaLoader loader = ZoomMediaLoader.getInstance().getLoader();
            if (loader != null) {
                loader.displayImage(GPreviewActivity.this, items.get(position).getUrl(), image, callback);
            } else {
                callback.onLoadFailed(null);
            }
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}

/*
 * Opens the page named by the "href" extra in a WebView, under the "title" extra, and keeps
 * navigation inside the app. After each page finishes loading, injected script prefixes every
 * anchor's href with "newtab:". Taps on those links then reach shouldOverrideUrlLoading, which
 * either opens a new HrefActivity for a bracketed record or loads the link in place. A dimmed
 * overlay and a loading indicator cover the page from onPageStarted to onPageFinished.
 */
package com.brivavan.nvdaijia.other;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.brivavan.nvdaijia.BaseActivity;
import com.brivavan.nvdaijia.R;
import com.brivavan.nvdaijia.common.MyCommon;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

//通过webview打开其他页面
public class HrefActivity extends BaseActivity {

    private View mLoadingView; //加载动画
    private View v_bg_eee;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_href);

        mLoadingView = findViewById(R.id.baseweb_loading_indicator);
        v_bg_eee = findViewById(R.id.v_bg_eee);
        // 50 out of 255 is roughly 20% opacity, so the page stays faintly visible under the
        // overlay.
        v_bg_eee.getBackground().setAlpha(50);//0~255透明度值
        // Returning true consumes every touch the overlay receives while it is shown.
        v_bg_eee.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });



        String title = getIntent().getStringExtra("title");
        String href = getIntent().getStringExtra("href");
        ((TextView)findViewById(R.id.tv_title)).setText(title);

        WebView wv_main = (WebView) findViewById(R.id.wv_main);
        WebSettings webSettings = wv_main.getSettings();
        //如果访问的页面中有Javascript，则webview必须设置支持Javascript
        webSettings.setJavaScriptEnabled(true);   //支持js
        wv_main.setWebViewClient(new myWebViewClient());
        wv_main.loadUrl(href);
        set_ib_back();


    }//End//onCreate




    /**
     * Routes every URL. "newtab:" URLs carrying a bracket record open a new HrefActivity, and any
     * other URL loads in this WebView.
     */
    private class myWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading (WebView view, String url){
            // "newtab:" is 7 characters long, so substring(7) leaves the anchor's raw href
            // attribute.
            if (url.startsWith("newtab:")) {
                String will_new_activity_window = url.substring(7, url.length());

                int oran = will_new_activity_window.indexOf("[");
                if(oran!=-1){
                    // Brackets stand in for braces: ["type":"url","title":"T","url":"U"] becomes
                    // {"type":"url","title":"T","url":"U"} before MyCommon.getMapForJson parses
                    // it. Every "[" and "]" is replaced, including any inside the values.
                    String json = will_new_activity_window.replace("[", "{").replace("]", "}");
                    Map<String, Object> map = MyCommon.getMapForJson(json);
                    String type = map.get("type").toString();

                    // Only type "url" acts; any other type does nothing, and the click is still
                    // reported as handled.
                    switch (type) {
                        case "url":
                            String title = map.get("title").toString();
                            String href = map.get("url").toString();

                            Intent intent = new Intent(HrefActivity.this, HrefActivity.class);
                            intent.putExtra("title", title);
                            intent.putExtra("href",href);
                            startActivity(intent);

                            break;
                    }
                } else {
                    // The raw attribute may be relative, so it is resolved against the current
                    // page. For example, "c.html" on a page at /a/b.html becomes /a/c.html on the
                    // same host.
                    view.loadUrl(resolveLink(view.getUrl(), will_new_activity_window));
                }
            } else {
                view.loadUrl(url);
            }

            // Returning true stops the WebView from loading the URL by itself; navigation happens
            // only through the calls above.
            return true;
        }
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            // The overlay appears for every load, including loads started by view.loadUrl in
            // shouldOverrideUrlLoading.
            v_bg_eee.setVisibility(View.VISIBLE);
            mLoadingView.setVisibility(View.VISIBLE);

        }
        @Override
        public void onPageFinished(WebView view, String url) {

            // 把页面中所有链接改为 newtab: 前缀，交由 shouldOverrideUrlLoading 处理
            view.loadUrl("javascript:" + "(function(){var allLinks = document.getElementsByTagName('a');if (allLinks) {for (var i=0; i<allLinks.length; i++) {var link = allLinks[i];link.href = 'newtab:'+link.getAttribute('href');}}})();");
            // Because the rewrite runs after every finished load, links on each later page are
            // prefixed too, not only those on the first page.
            v_bg_eee.setVisibility(View.GONE);
            mLoadingView.setVisibility(View.GONE);
        }
    }

    // Resolves a link, possibly relative, against the current page URL.
    private String resolveLink(String base, String link) {
        try {
            // The two-argument URL constructor applies standard relative resolution. If the base
            // or the link is malformed, the link is returned unchanged.
            return new URL(new URL(base), link).toString();
        } catch (MalformedURLException e) {
            return link;
        }
    }


}

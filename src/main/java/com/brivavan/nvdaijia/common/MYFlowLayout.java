/*
 * A ViewGroup that wraps its children left to right into lines and places each line by a gravity.
 * When built from a data list, it also fills itself with tappable TextView tags and keeps their
 * style in step with a shared selection. onMeasure adds up child widths plus margins until a line
 * overflows. onLayout repeats the same wrapping, stores each line's views, height and left offset,
 * and then positions every child. Taps toggle an id held in MyCom and send broadcasts, while
 * reset_yanse and reset_guige restyle the tags from the two ids held there and disable tags whose
 * "number" is not positive.
 */
package com.brivavan.nvdaijia.common;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivavan.nvdaijia.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Children are expected to carry this class's own LayoutParams; the generateLayoutParams and
 * checkLayoutParams overrides make the casts in onMeasure and onLayout hold.
 */
public class MYFlowLayout extends ViewGroup {

    /**
     * Entries carry "id", "name" and "chima", which is a JSON string parsed with
     * MyCommon.getlistForJson, and may carry "number" and "price". Only the data constructor sets
     * this field, so with the XML constructors it stays null and the click and reset code cannot
     * run.
     */
    private List<Map<String, Object>> list;
    private Context mContext;

    public MYFlowLayout(Context context) {
        this(context, null);
    }

    public MYFlowLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Java runs the field initializers below right after super() returns, so mGravity already
     * holds its default when setGravity is called here.
     */
    public MYFlowLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FlowLayout,
                defStyle, 0);
        try {
            // Reads the first attribute of the FlowLayout styleable; the check that it is positive
            // means a missing value (-1) or 0 leaves the default gravity unchanged.
            int gravity = a.getInt(0, -1);
            if (gravity > 0) {
                setGravity(gravity);
            }
        } finally {
            // Recycling in finally releases the TypedArray even if setGravity throws.
            a.recycle();
        }
    }
    //mLines只是存放view的，mLineHeights用来存放view的高度值，从而在onlayout可以布局，但是没有记录margin值
    //自己建个集合存放margin值
    private int mGravity = (isIcs() ? Gravity.START : Gravity.LEFT) | Gravity.TOP;
    /**
     * The three lists run in parallel, with index i describing line i; onLayout clears and
     * rebuilds them on every pass, so they hold only the result of the last layout.
     */
    private final List<List<View>> mLines = new ArrayList<List<View>>();
    private final List<Integer> mLineHeights = new ArrayList<Integer>();
    /**
     * Holds the x coordinate where each line's first child starts, which is padding plus the
     * gravity share of the unused width.
     */
    private final List<Integer> mLineMargins = new ArrayList<Integer>();

    /**
     * Filled only when the data constructor runs with "yanse", in list order; the reset methods
     * find tags here by comparing their text with entry names.
     */
    private ArrayList arr_Yanse = new ArrayList();

    /**
     * Maps an id to itself and is used only to detect a second tap on an id that is already
     * selected.
     */
    private Map<String, Object> clickMeYanse = new HashMap<String, Object>();//颜色

    /**
     * Filled only when the data constructor runs with any value other than "yanse", in the order
     * of the first entry's "chima" list.
     */
    private ArrayList arr_Guige = new ArrayList();

    private Map<String, String> clickMeGuige = new HashMap<String, String>();//尺码
    /**
     * Both reset methods read the current ids back through MyCom rather than from the local maps,
     * so the values stored there decide how the tags are styled.
     */
    MyCommon MyCom = MyCommon.sharedInstance();


    /**
     * super(mContext, null) skips the styled attributes, so mGravity keeps its START|TOP or
     * LEFT|TOP default. A null str throws when equals is called on it. The non-"yanse" branch
     * needs a non-empty list because of list.get(0). Margins (0, 10, 20, 10) and padding (10, 5,
     * 10, 5) are raw pixels. Each tag's view tag is set to str, which is how tagClickListener
     * tells the two modes apart.
     */
    public MYFlowLayout(Context mContext, List<Map<String, Object>> list, String str) {
        super(mContext, null);

        this.list = list;
        this.mContext = mContext;
        if (str.equals("yanse")) {
            for (int i = 0; i < list.size(); i++) {
                TextView tView = new TextView(mContext);
                tView.setBackgroundResource(R.drawable.xj_corner3_bg_ddd);
                tView.setTextColor(Color.parseColor("#444444"));
                tView.setText(list.get(i).get("name").toString());
                LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.setMargins(0, 10, 20, 10);
                tView.setPadding(10, 5, 10, 5);
                tView.setLayoutParams(lp);
                tView.setTag(str);
                tView.setOnClickListener(tagClickListener);
                arr_Yanse.add(tView);
                addView(tView);
            }
        } else {
            // Only the first entry's "chima" list produces tags. A chima that appears only under
            // later entries gets no tag, and reset_guige silently skips it when matching by name.
            List<Map<String, String>> chimas = MyCommon.getlistForJson(list.get(0).get("chima").toString());
            for (int i = 0; i < chimas.size(); i++) {
                TextView tView = new TextView(mContext);
                tView.setBackgroundResource(R.drawable.xj_corner3_bg_ddd);
                tView.setTextColor(Color.parseColor("#444444"));
                tView.setText(chimas.get(i).get("name").toString());

                LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.setMargins(0, 10, 20, 10);
                tView.setPadding(10, 5, 10, 5);
                tView.setLayoutParams(lp);
                tView.setTag(str);
                tView.setOnClickListener(tagClickListener);
                arr_Guige.add(tView);
                addView(tView);
            }
        }

    }

    /**
     * Maps a tap back to an entry by comparing the tag text with the names, not by position. The
     * entry that matches is toggled, and every entry that does not match is removed from the map,
     * so after a tap at most one id remains selected.
     */
    private OnClickListener tagClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            TextView k = (TextView) v;

            if (k.getTag().toString().equals("yanse")) {//颜色
                String text = k.getText().toString();

                // Duplicate names in list all match. Each duplicate is selected in turn,
                // reset_yanse and the broadcast run once per duplicate, and MyCom ends up holding
                // the last id.
                for (int p = 0; p < list.size(); p++) {
                    String key = list.get(p).get("id").toString();
                    if (list.get(p).get("name").toString().equals(text)) {
                        String yanse_id = list.get(p).get("id").toString();
                        // A second tap on the selected id clears ys_id to "", which sends
                        // reset_yanse to its branches for an empty id and unselects the tag.
                        if (clickMeYanse.containsKey(yanse_id)) {//点击的是同颜色
                            clickMeYanse.remove(yanse_id);
                            MyCom.set_ys_id("");
                            reset_yanse();
                            Intent intent = new Intent("update_guige");
                            mContext.sendBroadcast(intent);
                        } else {
                            // Example: with A selected, tapping B removes A's key when the loop
                            // reaches A and puts B's key when it reaches B. The order of the two
                            // entries does not matter, because the put only ever affects B's own
                            // key.
                            clickMeYanse.put(yanse_id, yanse_id);
                            MyCom.set_ys_id(yanse_id);
                            reset_yanse();
                            Intent intent = new Intent("update_guige");
                            mContext.sendBroadcast(intent);

                        }
                    } else {
                        clickMeYanse.remove(key);
                    }
                }
            } else {//尺码
                String text = k.getText().toString();
                // The first entry's "chima" JSON is parsed again on every tap, matching the list
                // the tags were built from in the constructor.
                List<Map<String, String>> gg_data = MyCommon.getlistForJson(list.get(0).get("chima").toString());
                for (int p = 0; p < gg_data.size(); p++) {
                    String key = gg_data.get(p).get("id").toString();
                    if (gg_data.get(p).get("name").toString().equals(text)) {
                        String guige_id = gg_data.get(p).get("id").toString();
                        // As with yanse, a repeat tap clears cm_id to "" and a new tap stores the
                        // new id. Each path sends "update_yanse" so listeners can react to the
                        // changed chima choice.
                        if (clickMeGuige.containsKey(guige_id)) {//点击的是同尺码
                            clickMeGuige.remove(guige_id);
                            MyCom.set_cm_id("");
                            reset_guige();
                            Intent intent = new Intent("update_yanse");
                            mContext.sendBroadcast(intent);
                        } else {
                            clickMeGuige.put(guige_id, guige_id);
                            MyCom.set_cm_id(guige_id);
                            reset_guige();
                            Intent intent = new Intent("update_yanse");
                            mContext.sendBroadcast(intent);
                        }
                    } else {
                        clickMeGuige.remove(key);
                    }
                }
            }
        }
    };

    /**
     * Restyles every tag in arr_Yanse from the two ids in MyCom. There are four cases, depending
     * on whether each id is empty. get_ys_id and get_cm_id must not return null, because equals is
     * called on both results.
     */
    public void reset_yanse() {
        String yanse_id = MyCom.get_ys_id();

        String chima_id = MyCom.get_cm_id();
        Log.e("reset_yanse:", "ys_id:" + yanse_id + "cm_id:" + chima_id);
        // Neither id is set: every tag gets the neutral style and stays clickable.
        if (chima_id.equals("")) {
            if (yanse_id.equals("")) {
                Log.e("reset_yanse:", "chima no,yanse no");
                for (int m = 0; m < arr_Yanse.size(); m++) {
                    TextView k = (TextView) arr_Yanse.get(m);
                    k.setBackgroundResource(R.drawable.xj_corner3_bg_ddd);
                    k.setTextColor(Color.parseColor("#444444"));
                    k.setClickable(true);
                }
                Log.e("reset_yanse:", "ys_id:" + yanse_id + "cm_id:" + chima_id);
            } else {
                Log.e("reset_yanse:", "chima no,yanse have");
                // Only ys_id is set: the tag whose text equals that entry's name is highlighted.
                // The price and number are looked up with chima_id "". That normally matches no
                // chima id, so the lookups fall back to the entry-level "price" and "number".
                String y_name = get_name_from_ysid(yanse_id, list);
                for (int m = 0; m < arr_Yanse.size(); m++) {
                    TextView k = (TextView) arr_Yanse.get(m);
                    if (k.getText().equals(y_name)) {//点击的相同颜色
                        k.setBackgroundResource(R.drawable.xj_corner3_bg_cur);
                        k.setTextColor(Color.parseColor("#ffffff"));
                        k.setClickable(true);

                        String price = get_price_from_ys_id_cm_id(yanse_id, chima_id, list);
                        String number = get_number_from_ys_id_cm_id(yanse_id, chima_id, list);
                        // No "update_price" is sent when no price is found, so listeners keep
                        // whatever they last received.
                        if (!price.equals("")) {
                            Intent intent = new Intent("update_price");
                            intent.putExtra("price", price);
                            intent.putExtra("number", number);
                            mContext.sendBroadcast(intent);
                        }

                    } else {
                        k.setBackgroundResource(R.drawable.xj_corner3_bg_ddd);
                        k.setTextColor(Color.parseColor("#444444"));
                        k.setClickable(true);
                    }
                }
                Log.e("reset_yanse:", "ys_id:" + yanse_id + "cm_id:" + chima_id);
            }
        } else {
            // Only cm_id is set: each entry's tag is enabled if that entry's "number" for the
            // selected chima is positive, and otherwise greyed out and made unclickable.
            if (yanse_id.equals("")) {

                Log.e("reset_yanse:", "chima have,yanse no");
                for (int n = 0; n < list.size(); n++) {
                    String p_id = list.get(n).get("id").toString();//get颜色id
                    String p_color = list.get(n).get("name").toString();//get颜色name
                    for (int a = 0; a < arr_Yanse.size(); a++) {
                        TextView k = (TextView) arr_Yanse.get(a);
                        if (k.getText().toString().equals(p_color)) {//找到区域
                            String number = get_number_from_ys_id_cm_id(p_id, chima_id, list);
                            // An empty number counts as 0, so it disables the tag. A value that is
                            // not an integer makes Integer.parseInt throw NumberFormatException.
                            // Example: number "0" gives s_number 0, so the tag is disabled; "5"
                            // enables it.
                            int s_number = number.equals("") ? 0 : Integer.parseInt(number);
                            if (s_number > 0) {
                                k.setBackgroundResource(R.drawable.xj_corner3_bg_ddd);
                                k.setTextColor(Color.parseColor("#444444"));
                                k.setClickable(true);
                            } else {
                                k.setBackgroundResource(R.drawable.xj_corner3_bg_eee);
                                k.setTextColor(Color.parseColor("#dddddd"));
                                k.setClickable(false);
                            }
                        }
                    }
                }
                Log.e("reset_yanse:", "ys_id:" + yanse_id + "cm_id:" + chima_id);
            } else {
                // Both ids are set: the selected entry is highlighted and its price broadcast when
                // its number is positive. Every other entry is enabled or disabled by its own
                // number for the selected chima.
                Log.e("reset_yanse:", "chima have,yanse have");
                for (int n = 0; n < list.size(); n++) {
                    String p_id = list.get(n).get("id").toString();//get颜色id
                    String p_color = list.get(n).get("name").toString();//get颜色name
                    if (p_id.equals(yanse_id)) {
                        for (int j = 0; j < arr_Yanse.size(); j++) {
                            TextView k = (TextView) arr_Yanse.get(j);//找到点击的颜色
                            if (k.getText().toString().equals(p_color)) {
                                String number = get_number_from_ys_id_cm_id(yanse_id, chima_id, list);
                                int s_number = number.equals("") ? 0 : Integer.parseInt(number);
                                if (s_number > 0) {
                                    k.setBackgroundResource(R.drawable.xj_corner3_bg_cur);
                                    k.setTextColor(Color.parseColor("#ffffff"));
                                    k.setClickable(true);

                                    String price = get_price_from_ys_id_cm_id(yanse_id, chima_id, list);
                                    if (!price.equals("")) {
                                        Intent intent = new Intent("update_price");
                                        intent.putExtra("price", price);
                                        intent.putExtra("number", number);
                                        mContext.sendBroadcast(intent);
                                    }
                                } else {
                                    k.setBackgroundResource(R.drawable.xj_corner3_bg_eee);
                                    k.setTextColor(Color.parseColor("#dddddd"));
                                    k.setClickable(false);
                                    // Only MyCom is cleared here. The local yanse_id and
                                    // clickMeYanse still hold the old id for the rest of this
                                    // call.
                                    MyCom.set_ys_id("");
                                }
                            }
                        }
                    } else {
                        for (int a = 0; a < arr_Yanse.size(); a++) {
                            TextView k = (TextView) arr_Yanse.get(a);
                            if (k.getText().toString().equals(p_color)) {//找到区域
                                String number = get_number_from_ys_id_cm_id(p_id, chima_id, list);
                                int s_number = number.equals("") ? 0 : Integer.parseInt(number);
                                if (s_number > 0) {
                                    k.setBackgroundResource(R.drawable.xj_corner3_bg_ddd);
                                    k.setTextColor(Color.parseColor("#444444"));
                                    k.setClickable(true);
                                } else {
                                    k.setBackgroundResource(R.drawable.xj_corner3_bg_eee);
                                    k.setTextColor(Color.parseColor("#dddddd"));
                                    k.setClickable(false);
                                }
                            }
                        }
                    }
                }

                Log.e("reset_yanse:", "ys_id:" + yanse_id + "cm_id:" + chima_id);
            }
        }
    }

    /**
     * Mirrors reset_yanse for the tags in arr_Guige, again with four cases, depending on whether
     * each of the two MyCom ids is empty.
     */
    public void reset_guige() {
        String yanse_id = MyCom.get_ys_id();

        String chima_id = MyCom.get_cm_id();

        Log.e("reset_guige:", "ys_id:" + yanse_id + "cm_id:" + chima_id);

        if (yanse_id.equals("")) {
            if (chima_id.equals("")) {//yanse no,  chima no
                Log.e("reset_guige:", "yanse no,chima no");
                for (int m = 0; m < arr_Guige.size(); m++) {
                    TextView k = (TextView) arr_Guige.get(m);
                    k.setBackgroundResource(R.drawable.xj_corner3_bg_ddd);
                    k.setTextColor(Color.parseColor("#444444"));
                    k.setClickable(true);
                }
                Log.e("reset_guige:", "ys_id:" + yanse_id + "cm_id:" + chima_id);
            } else {//yanse no    chima have
                Log.e("reset_guige:", "yanse no,chima have");
                // Only cm_id is set: the name is looked up in the first entry's "chima" list, the
                // same list the tags were built from, and only the tag with that text is
                // highlighted.
                String p_size = get_name_from_cmid(chima_id, list);

                for (int m = 0; m < arr_Guige.size(); m++) {
                    TextView k = (TextView) arr_Guige.get(m);
                    if (k.getText().equals(p_size)) {//点击的相同尺码
                        k.setBackgroundResource(R.drawable.xj_corner3_bg_cur);
                        k.setTextColor(Color.parseColor("#ffffff"));
                        k.setClickable(true);
                    } else {
                        k.setBackgroundResource(R.drawable.xj_corner3_bg_ddd);
                        k.setTextColor(Color.parseColor("#444444"));
                        k.setClickable(true);
                    }
                }
                Log.e("reset_guige:", "ys_id:" + yanse_id + "cm_id:" + chima_id);
            }
        } else {
            // Only ys_id is set: the selected entry's own "chima" list drives the styling. Tags
            // whose text is absent from that list are never visited, so they keep whatever style
            // they had before.
            if (chima_id.equals("")) {//yanse have,  chima no

                Log.e("reset_guige:", "yanse have chima no");
                for (int n = 0; n < list.size(); n++) {
                    String p_id = list.get(n).get("id").toString();//get颜色id
                    if (p_id.equals(yanse_id)) {//找到yanse
                        List<Map<String, String>> chima_data = MyCommon.getlistForJson(list.get(n).get("chima").toString());
                        for (int s = 0; s < chima_data.size(); s++) {
                            String s_id = chima_data.get(s).get("id").toString();//get尺码id
                            String s_size = chima_data.get(s).get("name").toString();//get尺码

                            for (int t = 0; t < arr_Guige.size(); t++) {
                                TextView k = (TextView) arr_Guige.get(t);//找到该尺码，更新状态
                                // The tag is located by comparing its text with the chima name, so
                                // two chimas with the same name would both restyle the same tag.
                                if (k.getText().equals(s_size)) {

                                    String number = get_number_from_ys_id_cm_id(yanse_id, s_id, list);
                                    int s_number = number.equals("") ? 0 : Integer.parseInt(number);
                                    if (s_number > 0) {
                                        k.setBackgroundResource(R.drawable.xj_corner3_bg_ddd);
                                        k.setTextColor(Color.parseColor("#444444"));
                                        k.setClickable(true);
                                    } else {
                                        k.setBackgroundResource(R.drawable.xj_corner3_bg_eee);
                                        k.setTextColor(Color.parseColor("#dddddd"));
                                        k.setClickable(false);
                                    }
                                }
                            }
                        }
                    }
                }
                Log.e("reset_guige:", "ys_id:" + yanse_id + "cm_id:" + chima_id);

            } else {//yanse have , chima have
                Log.e("reset_guige:", "yanse have chima have");
                for (int n = 0; n < list.size(); n++) {
                    String p_id = list.get(n).get("id").toString();//get颜色id
                    if (p_id.equals(yanse_id)) {//找到yanse
                        List<Map<String, String>> chima_data = MyCommon.getlistForJson(list.get(n).get("chima").toString());
                        for (int s = 0; s < chima_data.size(); s++) {
                            String s_id = chima_data.get(s).get("id").toString();//get尺码id
                            String s_size = chima_data.get(s).get("name").toString();//get尺码

                            for (int t = 0; t < arr_Guige.size(); t++) {
                                TextView k = (TextView) arr_Guige.get(t);//找到该尺码，更新状态
                                if (k.getText().equals(s_size)) {

                                    String number = get_number_from_ys_id_cm_id(yanse_id, s_id, list);

                                    // The selected chima is highlighted and its price broadcast
                                    // when its number is positive. Otherwise it is disabled and
                                    // cm_id is cleared in MyCom, while the local chima_id keeps
                                    // the old value for the rest of the loop.
                                    if (s_id.equals(chima_id)) {//尺码相同且有库存，则改变样式
                                        int s_number = number.equals("") ? 0 : Integer.parseInt(number);
                                        if (s_number > 0) {
                                            k.setBackgroundResource(R.drawable.xj_corner3_bg_cur);
                                            k.setTextColor(Color.parseColor("#ffffff"));
                                            k.setClickable(true);

                                            String price = get_price_from_ys_id_cm_id(yanse_id, chima_id, list);
                                            if (!price.equals("")) {
                                                Intent intent = new Intent("update_price");
                                                intent.putExtra("price", price);
                                                intent.putExtra("number", number);
                                                mContext.sendBroadcast(intent);
                                            }
                                        } else {
                                            k.setBackgroundResource(R.drawable.xj_corner3_bg_eee);
                                            k.setTextColor(Color.parseColor("#dddddd"));
                                            k.setClickable(false);
                                            MyCom.set_cm_id("");
                                        }
                                    } else {
                                        int s_number = number.equals("") ? 0 : Integer.parseInt(number);
                                        if (s_number > 0) {
                                            k.setBackgroundResource(R.drawable.xj_corner3_bg_ddd);
                                            k.setTextColor(Color.parseColor("#444444"));
                                            k.setClickable(true);
                                        } else {
                                            k.setBackgroundResource(R.drawable.xj_corner3_bg_eee);
                                            k.setTextColor(Color.parseColor("#dddddd"));
                                            k.setClickable(false);
                                        }
                                    }

                                }
                            }
                        }


                    }
                }

                Log.e("reset_guige:", "ys_id:" + yanse_id + "cm_id:" + chima_id);

            }

        }

    }

    /**
     * Searches only data.get(0)'s "chima" list and returns the name of the first entry whose id
     * equals cmid, or "" if none does. An empty data list throws IndexOutOfBoundsException.
     */
    public String get_name_from_cmid(String cmid, List<Map<String, Object>> data) {
        String price = "";
        List<Map<String, String>> chimas = MyCommon.getlistForJson(data.get(0).get("chima").toString());
        for (int i = 0; i < chimas.size(); i++) {
            String id = chimas.get(i).get("id").toString();
            if (id.equals(cmid)) {
                price = chimas.get(i).get("name").toString();
                break;
            }
        }
        return price;

    }

    /**
     * Returns the name of the first entry whose "id" equals ysid, or "" when there is no match.
     * Every entry must have "id" and "name", or toString throws.
     */
    public String get_name_from_ysid(String ysid, List<Map<String, Object>> data) {
        String color = "";
        for (int i = 0; i < data.size(); i++) {
            String id = data.get(i).get("id").toString();
            if (id.equals(ysid)) {
                color = data.get(i).get("name").toString();
                break;
            }
        }
        return color;
    }

    /**
     * Finds the first entry with id ys_id. Inside its "chima" list, the first chima with id cm_id
     * supplies "number". If no chima matches, for example when cm_id is "", the entry's own
     * "number" is used if present. An unknown ys_id gives "". Example: entry "3" has chima "7"
     * with number "2", so ("3", "7") gives "2", and ("3", "") gives entry 3's "number" or "".
     */
    public String get_number_from_ys_id_cm_id(String ys_id, String cm_id, List<Map<String, Object>> data) {
        String number = "";
        for (int i = 0; i < data.size(); i++) {
            String key_ys_id = data.get(i).get("id").toString();
            if (key_ys_id.equals(ys_id)) {
                List<Map<String, String>> chimas = MyCommon.getlistForJson(data.get(i).get("chima").toString());

                for (int j = 0; j < chimas.size(); j++) {
                    String key_cm_id = chimas.get(j).get("id").toString();
                    if (key_cm_id.equals(cm_id)) {
                        number = chimas.get(j).get("number").toString();
                        return number;
                    }
                }

                if (data.get(i).get("number") != null) {
                    number = data.get(i).get("number").toString();
                }
                return number;
            }
        }
        return number;
    }

    /**
     * Same lookup as get_number_from_ys_id_cm_id, but returns "price". A chima-level price takes
     * precedence over the entry-level fallback, and "" means no price was found.
     */
    public String get_price_from_ys_id_cm_id(String ys_id, String cm_id, List<Map<String, Object>> data) {
        String price = "";
        for (int i = 0; i < data.size(); i++) {
            String key_ys_id = data.get(i).get("id").toString();
            if (key_ys_id.equals(ys_id)) {
                List<Map<String, String>> chimas = MyCommon.getlistForJson(data.get(i).get("chima").toString());
                for (int j = 0; j < chimas.size(); j++) {
                    String key_cm_id = chimas.get(j).get("id").toString();
                    if (key_cm_id.equals(cm_id)) {
                        price = chimas.get(j).get("price").toString();
                        return price;
                    }
                }
                if (data.get(i).get("price") != null) {
                    price = data.get(i).get("price").toString();
                }
                return price;
            }
        }
        return price;
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super.onMeasure only stores a provisional size; setMeasuredDimension at the end
        // overwrites it.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int w = MeasureSpec.getSize(widthMeasureSpec);
        // Width available to a line, excluding horizontal padding; wrapping decisions compare
        // against this value.
        int width = w - getPaddingLeft() - getPaddingRight();
        int h = MeasureSpec.getSize(heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int height = getPaddingTop() + getPaddingBottom();
        int childCount = getChildCount();


        int lineHeight = 0;
        int lineWidth = 0;

        int maxLineWidth = 0;
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);

            boolean lastChild = i == childCount - 1;//最后一个

            if (child.getVisibility() == GONE) {
                if (lastChild) {
                    maxLineWidth = Math.max(maxLineWidth, lineWidth);
                    height += lineHeight;
                }
            } else {

                int prewLineWidth = lineWidth;
                // The child is measured here and then measured again just below, and the second
                // measurement is the one read back.
                measureChildWithMargins(child, widthMeasureSpec, lineWidth, heightMeasureSpec, height);
                LayoutParams lp = (LayoutParams) child.getLayoutParams();
                final int childWidthMode;
                final int childWidthSize;
                // MATCH_PARENT becomes an exact width minus the child's margins, a wrap size (any
                // other negative value) becomes at most the line width, and a fixed size is used
                // exactly.
                if (lp.width == LayoutParams.MATCH_PARENT) {
                    childWidthMode = MeasureSpec.EXACTLY;
                    childWidthSize = width - (lp.leftMargin + lp.rightMargin);
                } else if (lp.width < 0) {
                    childWidthMode = MeasureSpec.AT_MOST;
                    childWidthSize = width;
                } else {
                    childWidthMode = MeasureSpec.EXACTLY;
                    childWidthSize = lp.width;
                }
                final int childHeightMode;
                final int childHeightSize;
                // Heights follow the same idea: a fixed size is exact, an UNSPECIFIED parent
                // passes UNSPECIFIED through, and otherwise the child may use at most the parent's
                // height spec size.
                if (lp.height >= 0) {
                    childHeightMode = MeasureSpec.EXACTLY;
                    childHeightSize = lp.height;
                } else if (heightMode == MeasureSpec.UNSPECIFIED) {
                    childHeightMode = MeasureSpec.UNSPECIFIED;
                    childHeightSize = 0;
                } else {
                    childHeightMode = MeasureSpec.AT_MOST;
                    childHeightSize = h;
                }

                child.measure(MeasureSpec.makeMeasureSpec(childWidthSize, childWidthMode),
                        MeasureSpec.makeMeasureSpec(childHeightSize, childHeightMode));


                int childW = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
                lineWidth = prewLineWidth + childW;
                // Example: width 300 and three children 120 wide including margins. After two
                // children lineWidth is 240. The third gives 360 > 300, so line one's height is
                // added and the new line starts at 120. A first child wider than the line adds a
                // height of 0 and starts its own line.
                if (lineWidth > width) {
                    maxLineWidth = Math.max(maxLineWidth, prewLineWidth);
                    height += lineHeight;
                    lineHeight = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
                    lineWidth = childW;

                } else {
                    lineHeight = Math.max(lineHeight, child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
                }
                // The last child closes the open line. The GONE branch above does the same, so a
                // trailing hidden child still counts the line before it.
                if (lastChild) {
                    maxLineWidth = Math.max(maxLineWidth, lineWidth);
                    height += lineHeight;
                }
            }

        }

        int w2 = maxLineWidth + getPaddingLeft() + getPaddingRight();
        w = widthMode == MeasureSpec.EXACTLY ? w : w2;
        // Outside EXACTLY the computed size is used as is, so in AT_MOST mode it is not clamped to
        // the spec size.
        h = heightMode == MeasureSpec.EXACTLY ? h : height;
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The wrapping below must use the same width and margin arithmetic as onMeasure, or lines
        // would break at different children than were measured.
        final int width = getWidth() - getPaddingLeft() - getPaddingRight();
        final int height = getHeight();
        final int paddingTop = getPaddingTop();
        mLines.clear();
        mLineHeights.clear();
        mLineMargins.clear();
        int currentHeight = paddingTop;
        int lineHeight = 0;
        int lineWidth = 0;

        List<View> lineViews = new ArrayList<View>();

        final int horizontalGravityFactor;
        // Only the horizontal bits are read, so START and LEFT both give factor 0,
        // CENTER_HORIZONTAL gives 1 and RIGHT gives 2. Each factor is then halved to share out the
        // unused width.
        switch (mGravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
            case Gravity.LEFT:
            default:
                horizontalGravityFactor = 0;
                break;
            case Gravity.CENTER_HORIZONTAL:
                horizontalGravityFactor = 1;
                break;
            case Gravity.RIGHT:
                horizontalGravityFactor = 2;
                break;
        }


        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);

            if (child.getVisibility() != View.GONE) {
                LayoutParams lp = (LayoutParams) child.getLayoutParams();
                int childW = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
                int childH = child.getMeasuredHeight() + lp.bottomMargin + lp.topMargin;

                //换行
                if (lineWidth + childW > width) {
                    mLineHeights.add(lineHeight);
                    mLines.add(lineViews);
                    mLineMargins.add((int) ((width - lineWidth) * (horizontalGravityFactor * .5f)) + getPaddingLeft());//不同的停靠位置
                    currentHeight += lineHeight;
                    lineHeight = 0;
                    lineWidth = 0;
                    lineViews = new ArrayList<View>();
                }

                lineWidth += childW;

                lineHeight = Math.max(lineHeight, childH);

                lineViews.add(child);
            }
        }

        // The last open line is stored after the loop, so mLines always holds at least one line,
        // even with no visible children.
        mLineHeights.add(lineHeight);
        mLines.add(lineViews);
        mLineMargins.add((int) ((width - lineWidth) * (horizontalGravityFactor * .5f)) + getPaddingLeft());

        currentHeight += lineHeight;
        final int verticalGravityFactor;
        switch (mGravity & Gravity.VERTICAL_GRAVITY_MASK) {
            case Gravity.TOP:
            default:
                verticalGravityFactor = 0;
                break;
            case Gravity.CENTER_VERTICAL:
                verticalGravityFactor = 1;
                break;
            case Gravity.BOTTOM:
                verticalGravityFactor = 2;
                break;
        }
        int childCount = mLines.size();
        final int verticalOffset;
        // height is the full view height, while currentHeight counts top padding and content but
        // not bottom padding. Example: height 400, top padding 0 and content 100, centered, gives
        // (400 − 100) / 2 = 150. Multiplying before dividing keeps the integer result exact.
        verticalOffset = verticalGravityFactor * (height - currentHeight) / 2;
        currentHeight = paddingTop;
        for (int i = 0; i < childCount; ++i) {
            lineHeight = mLineHeights.get(i);
            lineViews = mLines.get(i);
            int lineViewCount = lineViews.size();

            int left = mLineMargins.get(i);

            for (int j = 0; j < lineViewCount; ++j) {
                View child = lineViews.get(j);
                if (child.getVisibility() != GONE) {
                    LayoutParams lp = (LayoutParams) child.getLayoutParams();


                    // Children with MATCH_PARENT height are measured again, so they fill their
                    // line's height less their vertical margins.
                    if (lp.height == LayoutParams.MATCH_PARENT) {
                        int childWidthMode;
                        int childWidthSize;

                        if (lp.width == LayoutParams.MATCH_PARENT) {
                            childWidthMode = MeasureSpec.EXACTLY;
                            childWidthSize = lineWidth;
                        } else if (lp.width < 0) {
                            childWidthMode = MeasureSpec.AT_MOST;
                            childWidthSize = lineWidth;
                        } else {
                            childWidthMode = MeasureSpec.EXACTLY;
                            childWidthSize = lp.width;
                        }
                        child.measure(MeasureSpec.makeMeasureSpec(childWidthSize, childWidthMode),
                                MeasureSpec.makeMeasureSpec(lineHeight - lp.topMargin - lp.bottomMargin, MeasureSpec.EXACTLY));
                    }
                    int childw = child.getMeasuredWidth();
                    int childh = child.getMeasuredHeight();


                    final int gravityMargin;
                    final int gravity = lp.gravity;
                    // Only exact TOP, CENTER_VERTICAL, CENTER or BOTTOM values move a child within
                    // its line; a combined value such as BOTTOM|LEFT falls to the default of 0.
                    // Example: line height 60, child 40, margins 10 and 0, CENTER gives (60 − 40 −
                    // 10) / 2 = 5.
                    if (gravity != -1 && Gravity.isVertical(gravity)) {
                        switch (gravity) {
                            case Gravity.TOP:
                                gravityMargin = 0;
                                break;
                            case Gravity.CENTER_VERTICAL:
                            case Gravity.CENTER:
                                gravityMargin = (lineHeight - childh - lp.topMargin - lp.bottomMargin) / 2;
                                break;
                            case Gravity.BOTTOM:
                                gravityMargin = lineHeight - childh - lp.topMargin - lp.bottomMargin;
                                break;
                            default:
                                gravityMargin = 0;
                        }
                    } else {
                        gravityMargin = 0;
                    }
                    child.layout(left + lp.leftMargin, currentHeight + lp.topMargin + gravityMargin + verticalOffset,
                            left + childw + lp.leftMargin, currentHeight + childh + lp.topMargin + gravityMargin + verticalOffset);

                    // Advances by the child's full width plus both margins, matching the childW
                    // used when the line was formed.
                    left += childw + lp.leftMargin + lp.rightMargin;
                }
            }
            currentHeight += lineHeight;

        }
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        // ViewGroup calls this when an added child's params fail checkLayoutParams. The copy keeps
        // only width and height, so margins reset to 0 and gravity to -1.
        return new LayoutParams(p);
    }


    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        // A child added without params gets MATCH_PARENT in both directions, so it fills a whole
        // line by itself.
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Rejecting other types forces conversion through generateLayoutParams, which keeps the
        // casts to LayoutParams in onMeasure and onLayout from failing.
        return super.checkLayoutParams(p) && p instanceof LayoutParams;
    }

    /**
     * The comparison with mGravity runs before the defaults are filled in, so a value that
     * completes to the current gravity still triggers requestLayout. Example:
     * setGravity(Gravity.BOTTOM) stores BOTTOM|START on API 14 and later, or BOTTOM|LEFT before
     * that.
     */
    public void setGravity(int gravity) {
        if (mGravity != gravity) {
            if ((gravity & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) == 0) {
                gravity |= isIcs() ? Gravity.START : Gravity.LEFT;
            }
            if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == 0) {
                gravity |= Gravity.TOP;
            }
            mGravity = gravity;
            requestLayout();
        }
    }

    public int getGravity() {
        return mGravity;
    }

    /**
     * START and END gravity are used only from ICE_CREAM_SANDWICH onward; earlier releases get
     * LEFT instead.
     */
    private static boolean isIcs() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    /**
     * Adds a per-child vertical gravity to the standard margins; both are read by onMeasure and
     * onLayout.
     */
    public static class LayoutParams extends ViewGroup.MarginLayoutParams {

        /**
         * Individual LayoutParams gravity value. This will affect how
         * the view is positioned on its line, if it is
         * <code>CENTER_VERTICAL</code>, <code>CENTER</code> or <code>BOTTOM</code>.
         */
        public int gravity = -1;

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
            // Reads the first attribute of the FlowLayout_Layout styleable into gravity, keeping
            // -1 when it is absent; recycling in finally releases the array even if reading fails.
            TypedArray a = c.obtainStyledAttributes(attrs, R.styleable.FlowLayout_Layout);
            try {
                gravity = a.getInt(0, -1);
            } finally {
                a.recycle();
            }
        }

        /**
         * Copies only width and height from source, leaving margins at 0 and gravity at -1.
         */
        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }
    }


}

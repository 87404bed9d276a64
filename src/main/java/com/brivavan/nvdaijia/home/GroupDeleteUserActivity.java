/*
 * Shows a group's members in a pinyin-sorted, searchable list and lets the user pick members to
 * remove from the group. onCreate reads the group code, binds the views and listeners, and then
 * posts a member request under key 1. receive_data_json turns that reply into models that carry
 * sort letters and search tokens, sorts them and hands them to the adapter. mHandler, which the
 * adapter receives, toggles picked user codes in guidMap and redraws the avatar strip. The finish
 * button posts the picked codes under key 2, and that reply closes the screen.
 */
package com.brivavan.nvdaijia.home;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.brivavan.nvdaijia.BaseActivity;
import com.brivavan.nvdaijia.R;
import com.brivavan.nvdaijia.common.MyCommon;
import com.brivavan.nvdaijia.contact.CharacterParser;
import com.brivavan.nvdaijia.contact.ContactsSortAdapterGroupDeleteUser;
import com.brivavan.nvdaijia.contact.PinyinComparatorDelCY;
import com.brivavan.nvdaijia.contact.SideBar;
import com.brivavan.nvdaijia.contact.SortToken;
import com.brivavan.nvdaijia.contact.txl_item_del_cy_model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupDeleteUserActivity extends BaseActivity {

    private ListView mListView;
    private TextView tv_dialog;
    private SideBar sideBar;
    private EditText etSearch;
    private ImageView ivClearText;

    private CharacterParser characterParser;
    private PinyinComparatorDelCY pinyinComparator;


    /**
     * Filled and sorted in step with mAllContactsList in receive_data_json.
     */
    private List<txl_item_del_cy_model> loadList = new ArrayList<txl_item_del_cy_model>();
    /**
     * Full member list. search() filters it, and an empty keyword shows it again.
     */
    private List<txl_item_del_cy_model> mAllContactsList = new ArrayList<txl_item_del_cy_model>();

    /**
     * Maps each picked user code to its head image URL. Its keys become the userCodes sent for
     * deletion. Because it is a HashMap, the avatars and codes follow hash order, not the order in
     * which users were picked.
     */
    private Map<String,Object> guidMap = new HashMap<String, Object>() ;

    private RelativeLayout rl_wancheng;
    private LinearLayout ll_list ;
    private Button btn_wancheng ;
    /**
     * Taken from the "groupCode" intent extra and sent with both requests.
     */
    private String groupCode = "" ;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_delete_user);

        groupCode = getIntent().getStringExtra("groupCode");

        // Order matters: the listeners and loadData use the views and the adapter that bind_var
        // creates, so bind_var must run first.
        this.bind_var();
        this.bind_event();
        this.base_set_mothod();
        this.loadData();
    }

    private void bind_var(){
        this.etSearch = (EditText) this.findViewById(R.id.et_search);
        this.ivClearText = (ImageView) this.findViewById(R.id.ivClearText);
        this.rl_wancheng = (RelativeLayout) this.findViewById(R.id.rl_wancheng) ;
        this.ll_list = (LinearLayout) this.findViewById(R.id.ll_list) ;
        this.btn_wancheng = (Button) this.findViewById(R.id.btn_wancheng);

        this.mListView = (ListView) this.findViewById(R.id.lv_contacts);
        this.sideBar = (SideBar) this.findViewById(R.id.sidrbar);
        this.tv_dialog = (TextView) this.findViewById(R.id.tv_dialog);
        sideBar.setTextView(tv_dialog);

        // 实例化汉字转拼音类
        characterParser = CharacterParser.getInstance();

        pinyinComparator = new PinyinComparatorDelCY();

        Collections.sort(mAllContactsList, pinyinComparator);

        // The adapter shares mAllContactsList, guidMap and mHandler. Item selections reach this
        // activity only through the handler.
        adapter = new ContactsSortAdapterGroupDeleteUser(this, mAllContactsList,guidMap,mHandler);
        mListView.setAdapter(adapter);
    }

    private void bind_event(){

        this.ivClearText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                etSearch.setText("");
            }
        });

        this.etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String keyword = etSearch.getText().toString();
                if("".equals(keyword)){
                    ivClearText.setVisibility(View.INVISIBLE);
                }else {
                    ivClearText.setVisibility(View.VISIBLE);
                }
                // A non-empty keyword shows the filtered matches, and an empty one restores the
                // full list. Both pass guidMap so checked rows stay checked, and setSelection(0)
                // then scrolls back to the top.
                if (keyword.length() > 0) {
                    List<txl_item_del_cy_model> contactList = search(keyword);
                    adapter.updateListView((ArrayList<txl_item_del_cy_model>)contactList,guidMap);
                }else {
                    adapter.updateListView(mAllContactsList,guidMap);
                }
                mListView.setSelection(0);
            }
        });


        this.sideBar
                .setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

                    @Override
                    public void onTouchingLetterChanged(String s) {
                        // Jumps to the first row for the touched side-bar letter. A result of -1
                        // is ignored, so the list stays where it is.
                        int position = adapter.getPositionForSection(s.charAt(0));
                        if (position != -1) {
                            mListView.setSelection(position);
                        }
                    }
                });

        this.mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

            }
        });

        this.btn_wancheng.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                wancheng_click();
            }
        });

    }

    private void base_set_mothod(){

        this.set_ib_back() ;
        this.set_title("删除成员");

    }




    /**
     * Signs a fresh timestamp and sends the group and the current user. Key 1 routes the reply to
     * the first branch of receive_data_json.
     */
    private void loadData(){
        String timeStr = MyCommon.getTimestr() ;
        String sign = MyCommon.getSign(timeStr) ;
        JSONObject jo = new JSONObject() ;
        try{
            jo.put("timeStr",timeStr) ;
            jo.put("sign",sign);

            jo.put("groupCode",groupCode) ;
            jo.put("userCode",this.getUserCode());

        }catch (Exception e){
            e.printStackTrace();
        }

        String url = MyCommon.getHttpUrl("Group/ListByGroupCode") ;
        this.com_post_data_json(url,jo,1);
    }

    @Override
    protected void receive_data_json(Object data,int key){
        if(key == 1){
            try{
                JSONObject jo = (JSONObject) data ;
                // Each entry in listGroupUserDTO needs userName, userHeadImg and userCode. If any
                // one is missing, getString throws and the catch below drops the rest of the list.
                JSONArray jaArray = jo.getJSONArray("listGroupUserDTO") ;
                for(int i = 0; i < jaArray.length(); i++){
                    JSONObject object = jaArray.getJSONObject(i) ;
                    String name = object.getString("userName") ;
                    String headimg = object.getString("userHeadImg") ;
                    String userCode = object.getString("userCode") ;

                    // The head image path from the server is relative, so it is prefixed with the
                    // image host.
                    String img = MyCommon.getImgHost+headimg;


                    txl_item_del_cy_model txlModel = new txl_item_del_cy_model(name, name, img,userCode);

                    //联系人排序
                    txlModel.sortLetters = this.getSortLetter(name);
                    // Builds the search token with the parser that matches the platform level:
                    // parseSortKey below API 21, and parseSortKeyLollipop from API 21 on.
                    if (Build.VERSION.SDK_INT < 21)
                        txlModel.sortToken = parseSortKey(name);
                    else
                        txlModel.sortToken = parseSortKeyLollipop(name);


                    mAllContactsList.add(txlModel);
                    loadList.add(txlModel);
                }

                // Sorted once, after all members are added, so the side-bar letters line up with
                // the list order.
                Collections.sort(mAllContactsList, pinyinComparator);
                Collections.sort(loadList,pinyinComparator);

                adapter.updateListView(mAllContactsList,guidMap);

            }catch (Exception e){
                e.printStackTrace();
            }
        }
        // Key 2 is the delete reply. Its body is only cast, not read. Broadcasting
        // "update_group_set" lets any registered receiver refresh before this screen finishes.
        if(key == 2){
            try{
                JSONObject jo = (JSONObject) data;
                this.sendBroadcast(new Intent("update_group_set"));
                this.finish();

            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }



    /**
     * Messages carry a Bundle with a "tag". Only "item_select" is acted on, and it uses the
     * bundle's "userCode" and "headimg".
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            Bundle data = msg.getData();

            String tag = data.getString("tag");
            String guid ;
            String headimg ;
            switch (tag) {
                case "item_select":
                    guid  = data.getString("userCode");
                    headimg    = data.getString("headimg");
                    // Toggles the pick. Tapping user A once adds A with its image, and tapping A
                    // again removes it.
                    if(guidMap.containsKey(guid)){
                        guidMap.remove(guid);
                    }else{
                        guidMap.put(guid,headimg);
                    }
                    // The avatar strip is rebuilt first, and then the list is refreshed with the
                    // new selection map.
                    update_list_headimg();
                    adapter.updateListView(mAllContactsList,guidMap);
                    break;
            }

        }


    };


    private ContactsSortAdapterGroupDeleteUser adapter;


    /**
     * Rebuilds the strip from scratch on every call, so it always mirrors guidMap. Each avatar is
     * 34 scaled by the screen rate: a rate of 2.0 gives 68 pixels square, with a 5-pixel margin on
     * each side.
     */
    private void update_list_headimg(){
        //清空选择的人
        this.ll_list.removeAllViews();

        Set set=guidMap.keySet();
        for(Iterator iterator= set.iterator();iterator.hasNext();){
            String guid= (String) iterator.next();
            String headimg = guidMap.get(guid).toString() ;
            ImageView iv1=new ImageView(this);

            int wh = (int)(34 * MyCommon.getScreenRate(this)) ;

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(wh,wh);
            layoutParams.setMargins(5,5,5,5);
            iv1.setLayoutParams(layoutParams);


            // Glide applies rounded corners of 5 without animation, and shows def_none if the
            // image fails to load.
            RequestOptions options = new RequestOptions()
                    .error(R.mipmap.def_none);
            RequestOptions requestOptions = RequestOptions.bitmapTransform(new RoundedCorners(5)).dontAnimate();
            Glide.with(mContext).load(headimg)
                    .apply(requestOptions)
                    .apply(options)
                    .into(iv1);

            this.ll_list.addView(iv1);
        }

        // The finish bar is visible only while at least one member is picked.
        if(guidMap.size()>0){
            //显示完成按钮
            this.rl_wancheng.setVisibility(View.VISIBLE);
        }else{
            this.rl_wancheng.setVisibility(View.GONE);
        }
    }

    /**
     * Sends the keys of guidMap as the userCodes array. With nothing picked, it shows a prompt and
     * makes no request.
     */
    private void wancheng_click(){

        JSONArray array = new JSONArray();

        Set set=guidMap.keySet();
        for(Iterator iterator= set.iterator();iterator.hasNext();){
            String userCode = (String) iterator.next();
            array.put(userCode);
        }

        if(array.length()==0){
            this.show_msg("请选择群成员");
            return ;
        }

        String timeStr = MyCommon.getTimestr() ;
        String sign = MyCommon.getSign(timeStr) ;
        JSONObject jo = new JSONObject() ;
        try{
            jo.put("timeStr",timeStr) ;
            jo.put("sign",sign);

            jo.put("groupCode",groupCode);
            jo.put("userCodes",array) ;

        }catch (Exception e){
            e.printStackTrace();
        }

        // Key 2 routes the reply to the branch that broadcasts and closes the screen.
        String url = MyCommon.getHttpUrl("Group/DeleteGroupUser") ;
        this.com_post_data_json(url,jo,2);

    }

    /**
     * 汉字转换成拼音
     */
    private String getSortLetter(String name) {
        // Null or empty names, and names whose first pinyin character is not A–Z, are grouped under "#".
        String letter = "#";
        if (name == null || name.length() == 0) {
            return letter;
        }
        //汉字转换成拼音
        String pinyin = characterParser.getSelling(name);
        // Only the first character of the pinyin is kept. For example, a pinyin of "li" gives "L".
        String sortString = pinyin.substring(0, 1).toUpperCase(Locale.CHINESE);

        // 正则表达式，判断首字母是否是英文字母
        if (sortString.matches("[A-Z]")) {
            letter = sortString.toUpperCase(Locale.CHINESE);
        }

        return letter;
    }

    /**
     * For a null or blank key this returns null, not "#". Below API 21, a key that starts with a
     * CJK character has that character converted through getSortLetter. From API 21 on, such a key
     * falls back to "#".
     */
    private String getSortLetterBySortKey(String sortKey) {
        if (sortKey == null || "".equals(sortKey.trim()))
            return null;
        String letter = "#";

        String sortString = sortKey.trim().substring(0, 1).toUpperCase(Locale.CHINESE);

        // 正则表达式，判断首字母是否是英文字母
        if (sortString.matches("[A-Z]")) {
            letter = sortString.toUpperCase(Locale.CHINESE);
        } else if(Build.VERSION.SDK_INT < 21 && sortString.matches("^[\u4e00-\u9fff]+$")) {
            letter = getSortLetter(sortString.toUpperCase(Locale.CHINESE));
        }

        return letter;
    }

    /**
     * 根据输入框中的值来过滤数据
     */
    private List<txl_item_del_cy_model> search(String str) {
        List<txl_item_del_cy_model> filterList = new ArrayList<txl_item_del_cy_model>();// 过滤后的list

        // Input starting with a digit, "+" or "/" has hyphens and whitespace removed and is then
        // matched against the name case-sensitive.
        if (str.matches("^([0-9]|[/+]).*")) {
            // For example, "138-0000 1111" becomes "13800001111" before matching. Only the name is
            // checked in this branch.
            str = str.replaceAll("\\-|\\s", "");
            //匹配数字
            for (txl_item_del_cy_model sortModel : mAllContactsList) {
                if (sortModel.name != null) {
                    if (sortModel.name.contains(str)) {
                        // This contains check keeps each member in the result at most once.
                        // Because mAllContactsList is already sorted, matches come out in sorted
                        // order.
                        if(!filterList.contains(sortModel))
                            filterList.add(sortModel);
                    }
                }
            }
        } else {
            for (txl_item_del_cy_model sortModel : mAllContactsList) {
                if (sortModel.name != null) {
                    // Every match here ignores case. A name counts as a match if the keyword
                    // appears in the name, in the sort key with its spaces removed, or in the
                    // token's simple or whole spelling.
                    boolean nameMatch = sortModel.name.toLowerCase(Locale.CHINESE).contains(str.toLowerCase(Locale.CHINESE));
                    boolean sortKeyMatch = sortModel.sortKey.toLowerCase(Locale.CHINESE).replace(" ", "").contains(str.toLowerCase(Locale.CHINESE));
                    boolean simpleSpellMatch = sortModel.sortToken.simpleSpell.toLowerCase(Locale.CHINESE).contains(str.toLowerCase(Locale.CHINESE));
                    boolean wholeSpell = sortModel.sortToken.wholeSpell.toLowerCase(Locale.CHINESE).contains(str.toLowerCase(Locale.CHINESE));
                    if (nameMatch || sortKeyMatch || simpleSpellMatch || wholeSpell) {
                        if(!filterList.contains(sortModel))
                            filterList.add(sortModel);
                    }
                }
            }
        }

        return filterList;
    }

    /**
     * Matches one or more characters in the CJK range U+4E00 to U+9FA5.
     */
    String chReg = "[\\u4E00-\\u9FA5]+";

    /**
     * Removes spaces and splits on runs of CJK characters, so only the non-CJK pieces add to the
     * token. For example, "Anna Lee" becomes one piece, "AnnaLee", which gives a simple spell of
     * "A" and a whole spell of "AnnaLee". A key made only of CJK characters adds nothing.
     */
    public SortToken parseSortKey(String sortKey){
        SortToken token = new SortToken();

        if (sortKey != null && sortKey.length() > 0) {
            String[] strArray = sortKey.replace(" ","").split(chReg);
            for (String str : strArray) {
                if (str.length() > 0) {
                    token.simpleSpell += str.charAt(0);
                    token.wholeSpell += str;
                }
            }
        }

        return token;
    }

    /**
     * A key made entirely of CJK characters is split into single characters. Any other key is
     * split before each capital letter and at whitespace, so "AnnaLee" becomes "Anna" and "Lee".
     * Each piece adds its getSortLetter letter to the simple spell and its getSelling result to
     * the whole spell. The length check skips any empty piece that the split produces.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SortToken parseSortKeyLollipop(String sortKey){
        SortToken token = new SortToken();

        if (sortKey != null && sortKey.length() > 0) {
            // 按大写字母或空白拆分，纯中文时逐字拆分
            String[] strArray = sortKey.split(sortKey.matches(chReg) ? "" : "(?=[A-Z])|\\s");
            for (String str : strArray) {
                if (str.length() > 0) {
                    token.simpleSpell += getSortLetter(String.valueOf(str.charAt(0)));
                    token.wholeSpell += characterParser.getSelling(str);
                }
            }
        }
        return token;
    }


}

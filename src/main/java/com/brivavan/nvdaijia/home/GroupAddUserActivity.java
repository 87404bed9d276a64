/*
 * Shows the signed-in user's contacts for a group, lets them tick people who are not yet members,
 * and submits the picked user codes to the server. onCreate wires the views, then loadData posts
 * request 1, and receive_data_json turns each returned record into a model with a sort letter and
 * spelling tokens before sorting the list. Taps in the list arrive at mHandler, which toggles
 * entries in guidMap (user code to head image URL). That map is shared with the adapter and with
 * the thumbnail strip. The confirm button then posts request 2, whose reply broadcasts
 * "update_group_set" and closes the screen.
 */
package com.brivavan.nvdaijia.home;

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
import com.brivavan.nvdaijia.contact.ContactsSortAdapterGroupAddUser;
import com.brivavan.nvdaijia.contact.PinyinComparatorAddCY;
import com.brivavan.nvdaijia.contact.SideBar;
import com.brivavan.nvdaijia.contact.SortToken;
import com.brivavan.nvdaijia.contact.txl_item_add_cy_model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupAddUserActivity extends BaseActivity {

    private EditText etSearch;
    private ImageView ivClearText;

    private ContactsSortAdapterGroupAddUser adapter;
    private ListView mListView;
    private SideBar sideBar;
    private TextView tv_dialog;
    private CharacterParser characterParser;
    /**
     * Receives the same models as mAllContactsList. In the code shown it is only filled and
     * sorted, and search and the adapter read mAllContactsList instead.
     */
    private List<txl_item_add_cy_model> loadList = new ArrayList<txl_item_add_cy_model>();

    /**
     * The full list the adapter shows when the search box is empty, and the only list search
     * scans.
     */
    private List<txl_item_add_cy_model> mAllContactsList = new ArrayList<txl_item_add_cy_model>();
    private PinyinComparatorAddCY pinyinComparator;

    private RelativeLayout rl_wancheng;
    private LinearLayout ll_list ;
    private Button btn_wancheng;
    /**
     * Selected contacts keyed by friendUserCode, with the head image URL as the value. The same
     * instance is handed to the adapter on every update, so both sides see one selection state.
     */
    private Map<String, Object> guidMap = new HashMap<String, Object>();

    private String groupCode = "" ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_add_user);

        Intent intent = getIntent();
        // Sent with both the load request and the add request, so a missing extra leaves it null
        // in both.
        groupCode = intent.getStringExtra("groupCode");



        // Views must be bound before bind_event attaches listeners to them. loadData runs last
        // because its reply needs the adapter and comparator created in bind_var.
        bind_var();
        bind_event();
        base_set_mothod();

        loadData();
    }

    private void bind_var(){
        etSearch = findViewById(R.id.et_search);
        ivClearText = findViewById(R.id.ivClearText);
        rl_wancheng = findViewById(R.id.rl_wancheng);
        ll_list = findViewById(R.id.ll_list);
        btn_wancheng = findViewById(R.id.btn_wancheng);
        mListView = (ListView) findViewById(R.id.lv_contacts);
        sideBar = (SideBar) findViewById(R.id.sidrbar);
        tv_dialog = (TextView) findViewById(R.id.tv_dialog);
        sideBar.setTextView(tv_dialog);

        characterParser = CharacterParser.getInstance();
        pinyinComparator = new PinyinComparatorAddCY();
        // The list is still empty here. The adapter is given the same list and map instances that
        // the load reply fills later.
        Collections.sort(mAllContactsList, pinyinComparator);
        adapter = new ContactsSortAdapterGroupAddUser(this, mAllContactsList,guidMap, mHandler);
        mListView.setAdapter(adapter);
    }

    private void bind_event(){
        ivClearText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etSearch.setText("");
            }
        });
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s,
                                      int start, int before, int count) {
            }
            @Override
            public void beforeTextChanged(CharSequence s,
                                          int start, int count, int after) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                // Reads the whole current text rather than the Editable delta, so a pasted or
                // cleared value is handled the same as typing.
                String search_str = etSearch.getText().toString() ;
                if("".equals(search_str)){
                    ivClearText.setVisibility(View.INVISIBLE);
                }else{
                    ivClearText.setVisibility(View.VISIBLE);
                }

                // 当输入框里面的值为空，更新为原来的列表，否则为过滤数据列表
                if (search_str.length() > 0) {
                    List<txl_item_add_cy_model> filterDateList = search(search_str);
                    adapter.updateListView(filterDateList,guidMap);
                } else {
                    adapter.updateListView(mAllContactsList,guidMap);
                }
                // Jumps back to the top, because the old scroll position may point past the end of
                // a shorter filtered list.
                mListView.setSelection(0);

            }
        });
        // 设置右侧触摸监听
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

            @Override
            public void onTouchingLetterChanged(String s) {
                //该字母首次出现的位置
                int position = adapter.getPositionForSection(s.charAt(0));
                // The adapter returns -1 when no row starts with the touched letter, and the list
                // is then left where it is.
                if (position != -1) {
                    mListView.setSelection(position);
                }
            }
        });
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {

            }
        });

        btn_wancheng.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                wancheng_click();
            }
        });
    }

    private void base_set_mothod(){
        set_ib_back();
        set_title("选择联系人");
    }

    private void loadData(){
        String timestamp = MyCommon.getTimestr();
        // The signature is derived only from the timestamp, so the same timeStr must be sent
        // alongside it.
        String sign = MyCommon.getSign(timestamp) ;
        JSONObject jsonObject = new JSONObject() ;
        try{
            jsonObject.put("timeStr",timestamp);
            jsonObject.put("sign",sign);
            jsonObject.put("groupCode",groupCode);
            jsonObject.put("userCode",getUserCode());
        }catch(Exception e){
            e.printStackTrace();
        }
        String url = MyCommon.getHttpUrl("Contact/ListForAddGroup");
        // Request code 1 routes the reply to the contact-list branch of receive_data_json.
        com_post_data_json(url,jsonObject,1);
    }

    @Override
    protected void receive_data_json(Object obj, int what) {
        // Each call appends to the lists without clearing them, so a second reply to request 1
        // would add duplicates.
        if(what==1){
            try{
                JSONObject jsonObject = (JSONObject)obj ;
                JSONArray listContactDTO = jsonObject.getJSONArray("listContactDTO");

                for(int i = 0; i < listContactDTO.length(); i++) {
                    JSONObject recordJSONObject = (JSONObject) listContactDTO.getJSONObject(i);
                    String friendUserName = recordJSONObject.getString("friendUserName");
                    String friendHeadImg = recordJSONObject.getString("friendHeadImg");
                    String friendUserCode = recordJSONObject.getString("friendUserCode");
                    Boolean inGroup = recordJSONObject.getBoolean("inGroup");
                    // The server sends a relative image path, and the host prefix makes it
                    // loadable by Glide.
                    String img_url = MyCommon.getImgHost +friendHeadImg;

                    txl_item_add_cy_model s_model = new txl_item_add_cy_model(friendUserName,friendUserName,img_url,friendUserCode,inGroup);
                    //汉字转换成拼音
                    String pinyin = getSortLetter(friendUserName);

                    String sortString = pinyin;

                    s_model.sortLetters = sortString ;
                    // Below API 21 the name goes through parseSortKey, which drops Chinese
                    // characters and keeps the other segments. From API 21 the Lollipop variant
                    // converts each character or word through characterParser.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
                        s_model.sortToken = parseSortKey(friendUserName);
                    }else {
                        s_model.sortToken = parseSortKeyLollipop(friendUserName);
                    }

                    mAllContactsList.add(s_model);
                    loadList.add(s_model);
                }

                // Sorting happens once after all records are added, so the side-bar positions and
                // section lookups match the displayed order.
                Collections.sort(mAllContactsList, pinyinComparator);
                Collections.sort(loadList,pinyinComparator);
                // Any failure in a record aborts the whole loop, leaving the rows parsed so far in
                // the lists but unsorted and not shown.
                adapter.updateListView(mAllContactsList,guidMap);

            }catch(Exception e){
                e.printStackTrace();
            }
        }
        // Reply to the add request sent by wancheng_click. Listeners for "update_group_set" can
        // refresh the group, and then this screen closes.
        if(what==2){
            try{
                JSONObject jsonObject = (JSONObject)obj ;
                Intent intenttt = new Intent("update_group_set");
                sendBroadcast(intenttt);
                finish();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }




    /**
     * Receives selection events posted by the adapter, identified by the "tag" string in the
     * message data.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            String tag = bundle.getString("tag");
            switch (tag){
                case "item_select":
                    String friendUserCode = bundle.getString("friendUserCode") ;
                    String headimg = bundle.getString("headimg") ;
                    Boolean inGroup = Boolean.valueOf(bundle.getBoolean("inGroup"));

                    // Contacts already in the group cannot be toggled. For the others, a second
                    // tap on the same contact removes it from guidMap, so the selection acts as an
                    // on/off switch.
                    if(!inGroup){
                        if(guidMap.containsKey(friendUserCode)){
                            guidMap.remove(friendUserCode);
                        }else{
                            guidMap.put(friendUserCode,headimg);
                        }
                        // The thumbnail strip is rebuilt and then the adapter is refreshed, so
                        // both show the new state of guidMap.
                        update_list_headimg();
                        adapter.updateListView(mAllContactsList,guidMap);
                    }
                    break;

            }
        }
    };

    /**
     * Rebuilds the horizontal strip from scratch with one rounded thumbnail per selected contact.
     * HashMap iteration order decides the thumbnail order, not the order of selection.
     */
    private void update_list_headimg(){
        ll_list.removeAllViews(); ;
        Set keys = guidMap.keySet();
        for(Object key: keys){
            String headImg = guidMap.get(key).toString();
            ImageView iv = new ImageView(this);
            // The 34-unit size is scaled by the screen rate. For example, a rate of 2 gives 68
            // pixels for both width and height.
            int v_w = (int)(34*MyCommon.getScreenRate(this));
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(v_w,v_w);
            layoutParams.setMargins(5,5,5,5);

            iv.setLayoutParams(layoutParams);

            RequestOptions options = new RequestOptions().error(R.mipmap.def_none);
            options = RequestOptions.bitmapTransform(new RoundedCorners(5)).dontAnimate().error(R.mipmap.def_none);
            Glide.with(mContext).load(headImg).apply(options).into(iv);

            ll_list.addView(iv);
        }

        // The confirm bar is visible only while at least one contact is selected.
        if(guidMap.size()>0){
            rl_wancheng.setVisibility(View.VISIBLE);
        }else{
            rl_wancheng.setVisibility(View.GONE);
        }
    }


    private void wancheng_click(){
        JSONArray userCodes = new JSONArray();
        Set keys = guidMap.keySet();
        for(Object key: keys) {
            userCodes.put(key.toString());
        }

        // With nothing selected the user gets a prompt and no request is sent.
        if(userCodes.length()==0){
            show_msg("请选择群成员");
            return;
        }

        String timestamp = MyCommon.getTimestr();
        String sign = MyCommon.getSign(timestamp) ;
        JSONObject jsonObject = new JSONObject() ;
        try{
            jsonObject.put("timeStr",timestamp);
            jsonObject.put("sign",sign);
            jsonObject.put("groupCode",groupCode);
            jsonObject.put("userCodes",userCodes);
        }catch(Exception e){
            e.printStackTrace();
        }
        String url = MyCommon.getHttpUrl("Group/AddGroupUser");
        // Request code 2 routes the reply to the branch that broadcasts and finishes.
        com_post_data_json(url,jsonObject,2);
    }


    /**
     * Returns the upper-case first letter of the converted spelling, or "#" when the input is
     * null, the conversion is empty, or the first character is not A–Z. For example, a name whose
     * spelling starts with "li" yields "L", and one starting with a digit yields "#".
     */
    private String getSortLetter(String pinyin){
        String sortString = "#";
        if(pinyin==null){
            return sortString;
        }
        //汉字转换成拼音
        String pinyin2 = characterParser.getSelling(pinyin) ;
        if(pinyin2==null || pinyin2.length()==0){
            return sortString;
        }
        // 正则表达式，判断首字母是否是英文字母
        sortString = pinyin2.substring(0, 1).toUpperCase(Locale.CHINESE);

        if (sortString.matches("[A-Z]")) {
            sortString = sortString.toUpperCase(Locale.CHINESE);
        } else {
            sortString = "#";
        }
        return sortString;
    }

    /**
     * Returns null for a blank key. Otherwise it returns the key's first letter when that is A–Z.
     * Below API 21 a leading CJK character is converted through getSortLetter, and anything else
     * gives "#".
     */
    private String getSortLetterBySortKey(String sortKey) {
        if (sortKey == null || "".equals(sortKey.trim())) {
            return null;
        }
        String letter = "#";
        // 提取sortKey的第一个字符
        String firstChar = sortKey.trim().substring(0, 1).toUpperCase(Locale.CHINESE);
        if (firstChar.matches("[A-Z]")) {
            letter = firstChar.toUpperCase(Locale.CHINESE);
        } else if (Build.VERSION.SDK_INT < 21 && firstChar.matches("^[\u4e00-\u9fff]+$")) {
            letter = getSortLetter(firstChar.toUpperCase(Locale.CHINESE));
        }
        return letter;
    }

    /**
     * 根据输入框中的值来过滤数据
     */
    private List<txl_item_add_cy_model> search(String keyword) {
        List<txl_item_add_cy_model> filterUserList = new ArrayList<>();
        // Input starting with a digit, '/' or '+' is matched as a plain case-sensitive substring
        // of the name only.
        if (keyword.matches("^([0-9]|[/+]).*")) {
            keyword.replaceAll("\\-|\\s", "");
            for (txl_item_add_cy_model contacts : mAllContactsList) {
                if (contacts.name != null && contacts.name.contains(keyword)) {
                    if(!filterUserList.contains(contacts)){
                        filterUserList.add(contacts);
                    }
                }
            }
        } else {
            for (txl_item_add_cy_model contacts : mAllContactsList) {
                if (contacts.name != null) {
                    // Any one of four case-insensitive matches selects the contact: the name, the
                    // space-stripped sortKey, the initials in simpleSpell, or the full spelling in
                    // wholeSpell.
                    boolean namefilter = contacts.name.toLowerCase(Locale.CHINESE).contains(keyword.toLowerCase(Locale.CHINESE));
                    boolean sortKeyFilter = contacts.sortKey.toLowerCase(Locale.CHINESE).replace(" ", "").contains(keyword
                            .toLowerCase(Locale.CHINESE));
                    boolean simpleSpellFilter = contacts.sortToken.simpleSpell.toLowerCase(Locale.CHINESE).contains(keyword
                            .toLowerCase(Locale.CHINESE));
                    boolean wholeSpellFilter = contacts.sortToken.wholeSpell.toLowerCase(Locale.CHINESE).contains(keyword
                            .toLowerCase(Locale.CHINESE));
                    if (namefilter || sortKeyFilter || simpleSpellFilter || wholeSpellFilter) {
                        // The contains check scans the result list, so the cost grows with the
                        // square of the number of matches.
                        if(!filterUserList.contains(contacts)){
                            filterUserList.add(contacts);
                        }
                    }
                }
            }
        }
        return filterUserList;
    }

    /**
     * Strips spaces and splits on runs of CJK characters, so only the non-CJK segments contribute.
     * For example, "ab张c" gives tokens "ab" and "c", which append "ac" to simpleSpell and "abc" to
     * wholeSpell.
     */
    public SortToken parseSortKey(String sortKeyString) {
        SortToken token = new SortToken();
        if (sortKeyString != null && sortKeyString.length() > 0) {
            String[] tokens = sortKeyString.replace(" ", "").split(chReg);
            for (String str : tokens) {
                if (str.length() > 0) {
                    token.simpleSpell += str.charAt(0);
                    token.wholeSpell += str;
                }
            }
        }
        return token;
    }

    /**
     * Matches one or more characters in the CJK range, used both as a split pattern and as a
     * whole-string test.
     */
    String chReg = "[\\u4E00-\\u9FA5]+";

    public SortToken parseSortKeyLollipop(String sortKeyString) {
        SortToken token = new SortToken();
        if (sortKeyString != null && sortKeyString.length() > 0) {
            // 全是汉字时逐字拆分，否则按大写字母和空白拆分
            String[] tokens = sortKeyString.split(sortKeyString.matches(chReg) ? "" : "(?=[A-Z])|\\s");
            for (String str : tokens) {
                // Empty tokens, such as the one between a space and the following capital, are
                // skipped.
                if (str.length() > 0) {
                    // Each token adds its sort letter (or "#") to simpleSpell and its full
                    // converted spelling to wholeSpell.
                    token.simpleSpell += getSortLetter(String.valueOf(str.charAt(0)));
                    token.wholeSpell += characterParser.getSelling(str);
                }
            }
        }
        return token;
    }
}

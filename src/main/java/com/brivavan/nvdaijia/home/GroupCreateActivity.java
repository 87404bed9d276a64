/*
 * Lets the user pick friends from their contact list to start a group chat. onCreate binds views,
 * wires listeners, sets the title, then requests the contact list; responses come back through
 * receive_data_json, keyed by the request code 1 (contacts) or 2 (group creation). Contacts are
 * sorted by pinyin and filtered in place by the search box, while loadList keeps the full sorted
 * list. The adapter reports row taps to mHandler, which toggles the user code in guidMap and
 * redraws the thumbnail strip. The create button sends guidMap's keys to the server, and success
 * opens the new group chat.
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
import com.brivavan.nvdaijia.common.xj_AM;
import com.brivavan.nvdaijia.contact.CharacterParser;
import com.brivavan.nvdaijia.contact.ContactsSortAdapterGroupCreate;
import com.brivavan.nvdaijia.contact.PinyinComparator;
import com.brivavan.nvdaijia.contact.SideBar;
import com.brivavan.nvdaijia.contact.SortModel;
import com.brivavan.nvdaijia.contact.SortToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen state lives in three places: loadList is the full server result, mAllContactsList is what
 * the list shows, and guidMap holds the current selection.
 */
public class GroupCreateActivity extends BaseActivity {

    private EditText etSearch;
    private ImageView ivClearText;
    private ListView mListView;
    private ContactsSortAdapterGroupCreate adapter;
    private SideBar sideBar;
    private TextView tv_dialog;
    private RelativeLayout rl_cjian;
    private LinearLayout ll_list;
    private Button btn_cjian;
    private CharacterParser characterParser;

    /**
     * Full sorted contact list, replaced only when contacts load. Search always filters this list,
     * so clearing the box can restore everything.
     */
    private List<SortModel> loadList = new ArrayList<>();
    /**
     * List shown by the adapter. Search refills its contents from loadList or from the search
     * results.
     */
    private List<SortModel> mAllContactsList = new ArrayList<>();
    /**
     * Selected friends, keyed by user code with the head image URL as value; being a key is what
     * counts as selected.
     */
    private Map<String, Object> guidMap = new HashMap<>();
    /**
     * 根据拼音来排列ListView里面的数据类
     */
    private PinyinComparator pinyinComparator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_create);
        // Views and the adapter must exist before bind_event attaches listeners to them, and
        // before loadData's response updates the adapter.
        bind_var();
        bind_event();
        base_set_mothod();
        loadData();
    }

    private void bind_var() {
        etSearch = (EditText) findViewById(R.id.et_search);
        ivClearText = (ImageView) findViewById(R.id.ivClearText);
        rl_cjian = (RelativeLayout) findViewById(R.id.rl_cjian);
        ll_list = (LinearLayout) findViewById(R.id.ll_list);
        btn_cjian = (Button) findViewById(R.id.btn_cjian);

        mListView = (ListView) findViewById(R.id.lv_contacts);
        sideBar = (SideBar) findViewById(R.id.sidrbar);
        tv_dialog = (TextView) findViewById(R.id.tv_dialog);
        sideBar.setTextView(tv_dialog);
        //实例化汉字转拼音类
        characterParser = CharacterParser.getInstance();
        mAllContactsList = new ArrayList<>();
        pinyinComparator = new PinyinComparator();
        Collections.sort(mAllContactsList, pinyinComparator);
        // The adapter gets guidMap to know the selection and mHandler to report taps, which arrive
        // as "item_select" messages.
        adapter = new ContactsSortAdapterGroupCreate(this, mAllContactsList,guidMap,mHandler);
        mListView.setAdapter(adapter);
    }
    private void bind_event() {
        ivClearText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etSearch.setText("");
            }
        });

        //根据输入框输入值的改变来过滤搜索
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String searchString = etSearch.getText().toString();
                // The clear icon is hidden while the box is empty, so it cannot clear nothing.
                if ("".equals(searchString)) {
                    ivClearText.setVisibility(View.INVISIBLE);
                } else {
                    ivClearText.setVisibility(View.VISIBLE);
                }
                // A non-empty keyword rebuilds the shown list from search results; an empty one
                // copies loadList back. Either way the list scrolls to the top.
                if (searchString.length() > 0) {
                    ArrayList<SortModel> allList = (ArrayList<SortModel>) search(searchString);
                    mAllContactsList.clear();
                    for (int i = 0; i < allList.size(); i++) {
                        mAllContactsList.add(allList.get(i));
                    }
                    adapter.updateListView(mAllContactsList,guidMap);
                } else {
                    mAllContactsList.clear();
                    for (int i = 0; i < loadList.size(); i++) {
                        mAllContactsList.add(loadList.get(i));
                    }
                    adapter.updateListView(mAllContactsList,guidMap);
                }
                mListView.setSelection(0);
            }
        });

        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

            @Override
            public void onTouchingLetterChanged(String s) {
                //该字母首次出现的位置
                int position = adapter.getPositionForSection(s.charAt(0));
                // getPositionForSection returns -1 when no contact has that letter, and then the
                // list is left where it is.
                if (position != -1) {
                    mListView.setSelection(position);
                }
            }
        });

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            }
        });
        btn_cjian.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                create_ql();
            }
        });

    }
    private void base_set_mothod() {
        set_ib_back();
        set_title(getResources().getString(R.string.friends_select));
    }

    private void loadData() {
        String timeStr= MyCommon.getTimestr();
        // Each request carries a timestamp and a signature from MyCommon built from it. If a put
        // fails, the request is still sent with whatever fields were added.
        String sign=MyCommon.getSign(timeStr);
        JSONObject object=new JSONObject();
        try {
            object.put("timeStr",timeStr);
            object.put("sign",sign);
            object.put("userCode",getUserCode());
        }catch (Exception e){
            e.printStackTrace();
        }
        String url= MyCommon.getHttpUrl("Contact/ListByMineUserCode");
        // Request code 1 routes the reply to the contact branch of receive_data_json.
        com_post_data_json(url,object,1);
    }

    @Override
    protected void receive_data_json(Object mm, int what) {
        if (what==1){
            try {
                JSONObject obj=(JSONObject) mm;
                JSONArray arr=obj.getJSONArray("listContactDTO");
                // A fresh list is built, so an exception partway through leaves the previous list
                // on screen and shows the failure message.
                mAllContactsList=new ArrayList<>();
                for (int i=0;i<arr.length();i++){
                    JSONObject obj1=arr.getJSONObject(i);
                    String friendUserName=obj1.getString("friendUserName");
                    String friendHeadImg=obj1.getString("friendHeadImg");
                    String friendUserCode=obj1.getString("friendUserCode");
                    // The server sends a relative image path, so the image host is prefixed here.
                    String tp= MyCommon.getImgHost+friendHeadImg;
                    SortModel sm=new SortModel(friendUserName,"",friendUserName,tp,friendUserCode);
                    sm.sortLetters=getSortLetter(friendUserName);
                    // Below API 21 parseSortKey keeps the non-Chinese text unchanged; from 21 up
                    // parseSortKeyLollipop converts it to pinyin for searching.
                    if(android.os.Build.VERSION.SDK_INT<21){
                        sm.sortToken = parseSortKey(friendUserName);
                    }else {
                        sm.sortToken = parseSortKeyLollipop(friendUserName);
                    }
                    mAllContactsList.add(sm);
                }
                Collections.sort(mAllContactsList,pinyinComparator);
                // 保存完整列表，供搜索和清空搜索后恢复
                loadList=new ArrayList<>(mAllContactsList);
                adapter.updateListView(mAllContactsList,guidMap);

            }catch (Exception e){e.printStackTrace();show_msg("加载联系人失败");}

        }
        if (what==2){
            try {
                JSONObject obj=(JSONObject) mm;
                JSONObject obj1=obj.getJSONObject("group");
                // Every activity on the xj_AM stack is closed before the group chat opens, so back
                // does not return to this picker.
                xj_AM.getScreenManager().popAllActivity();
                Intent it=new Intent(this,GroupChatActivity.class);
                it.putExtra("groupCode",obj1.getString("groupCode"));
                it.putExtra("chat_will_popall_other_tag","false");
                startActivity(it);
            }catch (Exception e){e.printStackTrace();show_msg("创建群聊失败");}
        }

    }
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            Bundle b=msg.getData();
            String tag=b.getString("tag");
            switch (tag){
                case "item_select":
                    String userCode=b.getString("userCode");
                    String headImg=b.getString("headimg");
                    // Tapping a selected friend a second time removes them, so each tap toggles
                    // the selection.
                    if (guidMap.containsKey(userCode)){
                        guidMap.remove(userCode);
                    }else {
                        guidMap.put(userCode,headImg);
                    }
                    update_list_headimg();
                    adapter.updateListView(mAllContactsList,guidMap);
                    break;
            }
        }
    };
    private void update_list_headimg(){
        // The strip is rebuilt from scratch on each change. Thumbnails follow HashMap key order,
        // not the order of taps.
        ll_list.removeAllViews();
        Iterator iterator = guidMap.keySet().iterator();
        while (iterator.hasNext()) {
            Object key = iterator.next();
            String headImg=guidMap.get(key).toString();
            ImageView iv=new ImageView(this);
            // Thumbnail size scales with MyCommon's screen rate so it looks alike across screen
            // densities.
            int wh= (int) (34*MyCommon.getScreenRate(this));
            LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(wh,wh);
            params.setMargins(5,5,5,5);
            iv.setLayoutParams(params);
            RequestOptions options = new RequestOptions().error(R.mipmap.def_none);
            options=options.transform(new RoundedCorners(10)).dontAnimate();
            Glide.with(mContext)
                    .load(headImg)
                    .apply(options)
                    .into(iv);
            ll_list.addView(iv);
        }

        // The create bar shows only while at least one friend is selected.
        if (guidMap.size()>0){
            rl_cjian.setVisibility(View.VISIBLE);
        }else {
            rl_cjian.setVisibility(View.GONE);

        }
    }
    private void create_ql(){
        JSONArray arr=new JSONArray();
        Iterator iterator = guidMap.keySet().iterator();
        while (iterator.hasNext()) {
            Object key = iterator.next();
            String s= (String) key;
            arr.put(s);
        }
        // With nothing selected, the user gets a message and no request is sent.
        if (arr.length()==0){
            show_msg("请选择群成员");
            return;
        }
        String timeStr=MyCommon.getTimestr();
        String sign=MyCommon.getSign(timeStr);
        JSONObject obj=new JSONObject();
        try {
            obj.put("timeStr",timeStr);
            obj.put("sign",sign);
            obj.put("userCode",getUserCode());
            // The creator goes in userCode and the chosen friends in userCodes; request code 2
            // routes the reply to the creation branch.
            obj.put("userCodes",arr);
        }catch (Exception e){e.printStackTrace();}
        String url=MyCommon.getHttpUrl("Group/CreateGroup");
        com_post_data_json(url,obj,2);
    }
    /**
     * Returns "#" for null, empty or any name whose pinyin does not start with A-Z, so such contacts
     * group under "#".
     */
    private String getSortLetter(String sortKey) {
        if (sortKey == null || sortKey.length() == 0) {
            return "#";
        }
        String letter = "#";

        String pinyin = characterParser.getSelling(sortKey);
        // Only the first pinyin letter is kept and uppercased; for example, if getSelling returns
        // a pinyin starting with "z", the letter is "Z".
        String sortString = pinyin.substring(0, 1).toUpperCase(Locale.CHINESE);

        if (sortString.matches("[A-Z]")) {
            letter = sortString.toUpperCase(Locale.CHINESE);
        }
        return letter;
    }
    private String getSortLetterBySortKey(String sortKey) {
        // Unlike getSortLetter, a blank key yields null rather than "#".
        if (sortKey==null||"".equals(sortKey.trim())){
            return null;
        }
        String letter = "#";
        String name=sortKey.trim();

        String sortString = name.substring(0, 1).toUpperCase(Locale.CHINESE);
        if (sortString.matches("[A-Z]")) {
            letter = sortString.toUpperCase(Locale.CHINESE);
        }else {
            // Below API 21 a leading Chinese character is resolved to its pinyin letter through
            // getSortLetter. From 21 up, any first character that is not A-Z stays "#".
            if(android.os.Build.VERSION.SDK_INT < 21){
                boolean matches=sortString.matches("^[\u4e00-\u9fff]+$");//是否汉字
                if (matches){
                    letter = getSortLetter(sortString.toUpperCase(Locale.CHINESE));
                }

            }
        }
        return letter;
    }
    /**
     * Matches a run of Chinese characters. parseSortKey splits on it, and parseSortKeyLollipop
     * tests whole names against it.
     */
    String chReg = "[\\u4E00-\\u9FA5]+";//是否中文

    private List<SortModel> search(String keyword) {
        List<SortModel> filterList = new ArrayList<SortModel>();// 过滤后的list
        // A keyword starting with a digit, '/' or '+' counts as a phone-number search. Hyphens and
        // whitespace are stripped before it is compared with simpleNumber, while the name is
        // matched against the raw keyword.
        if(keyword.matches("^([0-9]|[/+]).*"))
        {
            String number= keyword.replaceAll("\\-|\\s", "");

            for (SortModel contact : loadList) {
                // Contacts with a null number or name are never matched by either kind of search.
                if (contact.number!=null&&contact.name!=null&&(contact.simpleNumber.contains(number) || contact.name.contains(keyword))) {
                    // The contains check keeps each contact once in the result.
                    if (!filterList.contains(contact)) {
                        filterList.add(contact);
                    }
                }
            }

        }
        else{
            for (SortModel contact : loadList) {
                if (contact.number!=null&&contact.name!=null)
                {
                    // Text search is case-insensitive and matches if the keyword appears in the
                    // name, the space-stripped sort key, or either spelling in the sort token.
                    boolean name=contact.name.toLowerCase(Locale.CHINESE).contains(keyword.toLowerCase(Locale.CHINESE));
                    boolean sort_key=contact.sortKey.toLowerCase(Locale.CHINESE).replace(" ","").contains(keyword.toLowerCase(Locale.CHINESE));
                    boolean simpleSpell=contact.sortToken.simpleSpell.toLowerCase(Locale.CHINESE).contains(keyword.toLowerCase(Locale.CHINESE));
                    boolean wholeSpell=contact.sortToken.wholeSpell.toLowerCase(Locale.CHINESE).contains(keyword.toLowerCase(Locale.CHINESE));

                    if (name||sort_key||simpleSpell||wholeSpell) {
                        if (!filterList.contains(contact)) {
                            filterList.add(contact);
                        }
                    }

                }


            }
        }
        return filterList;
    }
    /**
     * 解析汉字为分组查询Key
     *
     * 返回解析后的值
     *
     * **/
    public SortToken parseSortKey(String sortKey){
        SortToken token = new SortToken();
        if(sortKey != null && sortKey.length() > 0){
            sortKey = sortKey.replace(" ", "");
            // Splitting on Chinese runs leaves only the non-Chinese pieces. For example, "Tom Li"
            // becomes "TomLi", with no Chinese to split on, so simpleSpell gains "T" and
            // wholeSpell gains "TomLi".
            String[] chars = sortKey.split(chReg);

            for (String item : chars) {
                if(item.length() > 0){
                    // 简拼取首字母
                    token.simpleSpell = token.simpleSpell + item.charAt(0);
                    token.wholeSpell = token.wholeSpell + item;   //不转换拼音 直接返回原文
                }
            }

        }
        return token;
    }
    /**
     * 解析汉字为分组查询Key 汉字转换成拼音
     *
     * 姓名拼音检索
     *
     * 返回解析后的值
     *
     * **/
    public SortToken parseSortKeyLollipop(String sortKey){
        SortToken token = new SortToken();
        if(sortKey != null && sortKey.length() > 0){
            String[] chars;
            // A name made only of Chinese characters is split into single characters. Any other
            // name is split before each capital letter and at whitespace, and the empty pieces
            // this leaves are skipped below.
            if (sortKey.matches(chReg)) {
                //如果是汉字则逐字分割
                chars = sortKey.split("");
            } else {
                chars = sortKey.split("(?=[A-Z])|\\s");
            }
            for (String ching : chars) {
                if (ching.length() > 0) {
                    // simpleSpell collects the sort letter of each piece's first character, and
                    // wholeSpell collects each piece's full pinyin.
                    token.simpleSpell = token.simpleSpell + getSortLetter(String.valueOf(ching.charAt(0)));
                    token.wholeSpell = token.wholeSpell + characterParser.getSelling(ching);   //转换成拼音
                }
            }
        }
        return token;
    }
}

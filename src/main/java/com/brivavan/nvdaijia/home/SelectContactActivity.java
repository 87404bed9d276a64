/*
 * Lets the user pick one contact from a list fetched from the server and returns that contact to
 * the calling activity. onCreate wires views and listeners, then loadData posts a signed request.
 * receive_data_json turns each entry into a UserDTO with a sort letter and a pinyin token, sorts
 * by pinyin and hands the list to UserSortAdapter. Typing in the search box filters
 * mAllContactsList through search, and touching a letter on the side bar jumps to the first row
 * under that letter. A pick arrives as an item_select message on mHandler, which puts the
 * contact's fields into the result intent and finishes.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brivavan.nvdaijia.BaseActivity;
import com.brivavan.nvdaijia.R;
import com.brivavan.nvdaijia.common.MyCommon;
import com.brivavan.nvdaijia.contact.CharacterParser;
import com.brivavan.nvdaijia.contact.SideBar;
import com.brivavan.nvdaijia.contact.SortToken;
import com.brivavan.nvdaijia.contact.UserDTO;
import com.brivavan.nvdaijia.contact.UserPinyinComparator;
import com.brivavan.nvdaijia.contact.UserSortAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class SelectContactActivity extends BaseActivity {
    private ListView mListView;
    private SideBar sideBar;
    private TextView tv_dialog;
    private UserSortAdapter adapter;
    private EditText etSearch;
    //搜索clear按钮icon
    private ImageView ivClearText;
    private CharacterParser characterParser;
    /**
     * Master list that search filters and that an empty keyword restores; receive_data_json
     * replaces it with a new list rather than filling this one.
     */
    private List<UserDTO> mAllContactsList = new ArrayList<UserDTO>();
    private UserPinyinComparator pinyinComparator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_contact);
        // Views and the adapter must exist before bind_event registers listeners that use them.
        // loadData runs last so the adapter is ready when the response arrives.
        bind_var();
        bind_event();
        base_set_mothod();
        loadData();
    }

    private void bind_var() {
        etSearch = (EditText) findViewById(R.id.et_search);
        ivClearText = (ImageView) findViewById(R.id.ivClearText);
        mListView = (ListView) findViewById(R.id.lv_contacts);
        sideBar = (SideBar) findViewById(R.id.sidrbar);
        tv_dialog = (TextView) findViewById(R.id.tv_dialog);
        sideBar.setTextView(tv_dialog);
        //实例化汉字转拼音类
        characterParser = CharacterParser.getInstance();
        pinyinComparator = new UserPinyinComparator();
        // 根据a-z进行排序源数据
        Collections.sort(mAllContactsList, pinyinComparator);
        // mAllContactsList is still empty at this point, so the adapter starts with no rows until
        // receive_data_json supplies data.
        adapter = new UserSortAdapter(this, mAllContactsList, mHandler);
        mListView.setAdapter(adapter);
    }

    private void bind_event() {
        ivClearText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etSearch.setText("");
            }
        });

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String keyword = etSearch.getText().toString();
                // The clear icon shows only while there is text to clear.
                if ("".equals(keyword)) {
                    ivClearText.setVisibility(View.INVISIBLE);
                } else {
                    ivClearText.setVisibility(View.VISIBLE);
                }
                if (keyword.length() > 0) {//有搜索条件
                    List<UserDTO> searchResult = search(keyword);
                    // The cast holds because search always builds an ArrayList.
                    adapter.updateListView((ArrayList<UserDTO>) searchResult);
                } else {//无搜索条件
                    adapter.updateListView(mAllContactsList);
                }

                // Scrolls back to the first row after every change, so the filtered result is seen
                // from its top.
                mListView.setSelection(0);
            }
        });

        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

            @Override
            public void onTouchingLetterChanged(String s) {
                //该字母首次出现的位置
                int position = adapter.getPositionForSection(s.charAt(0));
                // getPositionForSection gives -1 when no row starts with the touched letter; in
                // that case the list stays where it is.
                if (position != -1) {
                    mListView.setSelection(position);
                }

            }
        });

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {

            }
        });
    }

    private void base_set_mothod() {
        set_ib_back();
        set_title("选择联系人");
    }

    private void loadData() {
        // timeStr and sign come from the same timestamp and are sent together. Tag 1 sends the
        // reply to the tag == 1 branch of receive_data_json.
        String timestr = MyCommon.getTimestr();
        String sign = MyCommon.getSign(timestr);
        JSONObject jobj = new JSONObject();
        try {
            jobj.put("timeStr", timestr);
            jobj.put("sign", sign);
            jobj.put("userCode", getUserCode());
        } catch (Exception e) {
            e.printStackTrace();
        }
        String httpurl = MyCommon.getHttpUrl("Contact/ListByMineUserCode");
        this.com_post_data_json(httpurl, jobj, 1);
    }

    @Override
    protected void receive_data_json(Object obj, int tag) {
        if (tag == 1) {
            try {
                JSONObject jobj_data = (JSONObject) obj;
                JSONArray jarray_listContactDTO = jobj_data.getJSONArray("listContactDTO");
                // Each entry must have all four friend* keys. getString throws on a missing one
                // and the catch below prints it; contacts parsed before that entry stay in
                // mAllContactsList without being sorted or shown.
                mAllContactsList = new ArrayList<UserDTO>();
                for (int i = 0; i < jarray_listContactDTO.length(); i++) {
                    JSONObject jobj_u = jarray_listContactDTO.getJSONObject(i);
                    String friendUserName = jobj_u.getString("friendUserName");
                    String friendHeadImg = jobj_u.getString("friendHeadImg");
                    String friendUserCode = jobj_u.getString("friendUserCode");
                    String friendUserId = jobj_u.getString("friendUserId");
                    // The sort key, sort token and sortLetters are all built from the friend's name.
                    UserDTO user = new UserDTO(friendUserName, friendUserName, friendHeadImg, friendUserCode, friendUserId, false);
                    user.sortLetters = getSortLetter(friendUserName);
                    // On API 21 and later, parseSortKeyLollipop converts each piece of the name
                    // through characterParser. Older versions use parseSortKey, which keeps only
                    // the non-Chinese runs.
                    if (Build.VERSION.SDK_INT >= 21) {
                        user.sortToken = parseSortKeyLollipop(friendUserName);
                    } else {
                        user.sortToken = parseSortKey(friendUserName);
                    }
                    mAllContactsList.add(user);
                }
                // 根据a-z进行排序源数据
                Collections.sort(mAllContactsList, pinyinComparator);
                // Sorted once per response before the adapter gets it. Search results keep this
                // order because search walks mAllContactsList in sequence.
                adapter.updateListView(mAllContactsList);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Receives the messages the adapter sends. Only the tag item_select is handled; other tags
     * fall through the switch with no effect.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            Bundle bundle = (Bundle) msg.getData();
            String tag = bundle.getString("tag");
            switch (tag) {
                case "item_select":
                    String userCode = bundle.getString("userCode");
                    String name = bundle.getString("name");
                    String id = bundle.getString("id");
                    String headImg = bundle.getString("headImg");
                    Intent itnt = new Intent();
                    itnt.putExtra("userCode", userCode);
                    itnt.putExtra("name", name);
                    itnt.putExtra("id", id);
                    itnt.putExtra("headImg", headImg);
                    // -1 is Activity.RESULT_OK, so the caller sees a successful pick carrying
                    // userCode, name, id and headImg.
                    setResult(-1, itnt);
                    finish();
                    break;
            }
        }
    };

    // 解析中文取得拼音的首字母字符
    private String getSortLetter(String t) {
        // A null or empty name goes under #, and so does any name whose pinyin does not start with
        // A–Z. For example, pinyin starting with w gives W.
        if (t == null || t.length() == 0) {
            return "#";
        }
        String pinyin = characterParser.getSelling(t);
        String sortLetter = pinyin.substring(0, 1).toUpperCase(Locale.CHINESE);
        // 正则表达式，判断首字母是否是英文字母
        if (sortLetter.matches("[A-Z]")) {
            return sortLetter.toUpperCase(Locale.CHINESE);
        } else {
            return "#";
        }
    }

    private String getSortLetterBySortKey(String t) {
        if (t == null || "".equals(t.trim())) {
            return null;
        }
        String pinyin = t.trim().substring(0, 1).toUpperCase(Locale.CHINESE);
        // 正则表达式，判断首字母是否是英文字母
        if (pinyin.matches("[A-Z]")) {
            return pinyin.toUpperCase(Locale.CHINESE);
        } else {
            if (Build.VERSION.SDK_INT < 21) {
                if (pinyin.matches("^[\u4E00-\u9FFF]+$")) {
                    pinyin = getSortLetter(pinyin.toUpperCase(Locale.CHINESE));
                } else {
                    pinyin = "#";
                }
            } else {
                pinyin = "#";
            }
        }
        return pinyin;
    }

    private List<UserDTO> search(String keyword) {
        List<UserDTO> result = new ArrayList<UserDTO>();
        // A keyword starting with a digit, '/' or '+' is treated as a number. Hyphens and
        // whitespace are stripped, so "138-0000 1" becomes "13800001", and the result is matched
        // case-sensitively against the name only.
        if (keyword.matches("^([0-9]|[/+]).*")) {
            keyword = keyword.replaceAll("\\-|\\s", "");
            for (UserDTO user : mAllContactsList) {
                if (user.name != null
                        && user.name.contains(keyword)) {
                    if (!result.contains(user)) {
                        result.add(user);
                    }
                }
            }
        } else {
            // Any other keyword matches, ignoring case, if it appears in the name, in the sort key
            // with spaces removed, or in the initials or full spelling of sortToken. A user is
            // added once even when several fields match.
            for (UserDTO user : mAllContactsList) {
                if (null != user.name) {
                    final boolean name = user.name
                            .toLowerCase(Locale.CHINESE)
                            .contains(
                                    keyword.toLowerCase(Locale.CHINESE));
                    final boolean sortKey = user.sortKey
                            .toLowerCase(Locale.CHINESE).replace(" ", "")
                            .contains(keyword.toLowerCase(Locale.CHINESE));
                    final boolean simpleSpell = user.sortToken.simpleSpell
                            .toLowerCase(Locale.CHINESE).contains(
                                    keyword.toLowerCase(Locale.CHINESE));
                    final boolean wholeSpell = user.sortToken.wholeSpell
                            .toLowerCase(Locale.CHINESE).contains(
                                    keyword.toLowerCase(Locale.CHINESE));
                    if (name || sortKey || simpleSpell || wholeSpell) {
                        if (!result.contains(user)) {
                            result.add(user);
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Matches one or more characters in U+4E00–U+9FA5. parseSortKey uses it as a separator and
     * parseSortKeyLollipop uses it as a whole-string test.
     */
    String chReg = "[\\u4E00-\\u9FA5]+";

    /**
     * Removes spaces, drops the Chinese runs and keeps the rest. Each remaining piece appends its
     * first character to simpleSpell and itself to wholeSpell. For example, "Tom 王 Lee" becomes
     * "Tom王Lee", splits into Tom and Lee, and appends TL and TomLee. An all-Chinese name leaves no
     * non-empty piece, so nothing is appended.
     */
    public SortToken parseSortKey(String str) {
        SortToken token = new SortToken();
        if (str != null && str.length() > 0) {
            String[] temps = str.replace(" ", "").split(chReg);
            for (String temp : temps) {
                if (temp.length() > 0) {
                    token.simpleSpell += temp.charAt(0);
                    token.wholeSpell += temp;
                }
            }

        }
        return token;
    }

    /**
     * parse String to token
     */
    public SortToken parseSortKeyLollipop(String str) {
        SortToken token = new SortToken();
        if (str != null && str.length() > 0) {
            //如果为中文那么需要进行分割处理
            String[] temps = str.split(str.matches(chReg) ? "" : "(?=[A-Z])|\\s");
            // An all-Chinese name is split with an empty pattern into single characters, so each
            // character adds its own initial and pinyin. Other names split before each capital
            // letter or at whitespace, so "LiLei" gives Li and Lei. Empty pieces from the split
            // are skipped.
            for (String temp : temps) {
                if (temp.length() > 0) {
                    token.simpleSpell += getSortLetter(String.valueOf(temp.charAt(0)));
                    token.wholeSpell += characterParser.getSelling(temp);
                }
            }
        }
        return token;
    }
}

/*
 * Lists the users the current user has blocked, sorted by the spelling of their names, with a
 * letter sidebar and a live search box. onCreate binds the views and creates the adapter on the
 * still-empty mAllContactsList, wires the events and sets the heading. It then posts a signed
 * request whose reply, routed by id 1 to receive_data_json, fills and sorts the list and refreshes
 * the adapter. Typing filters through search, which matches names and precomputed spelling tokens,
 * and an "item_select" message to mHandler, which the adapter is given, opens that user's profile.
 */
package com.brivavan.nvdaijia.mine.setup;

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

import com.brivavan.nvdaijia.BaseActivity;
import com.brivavan.nvdaijia.R;
import com.brivavan.nvdaijia.common.MyCommon;
import com.brivavan.nvdaijia.contact.CharacterParser;
import com.brivavan.nvdaijia.contact.ContactsSortAdapter;
import com.brivavan.nvdaijia.contact.PinyinComparator;
import com.brivavan.nvdaijia.contact.SideBar;
import com.brivavan.nvdaijia.contact.SortModel;
import com.brivavan.nvdaijia.contact.SortToken;
import com.brivavan.nvdaijia.mine.data.UserDataActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class BlacklistActivity extends BaseActivity {

    private TextView tv_dialog;
    private ListView mListView;

    private SideBar sideBar;
    private ContactsSortAdapter adapter;
    private EditText etSearch;
    private ImageView ivClearText;
    private RelativeLayout rl_wancheng;
    private LinearLayout ll_list;
    private Button btn_wancheng;

    private CharacterParser characterParser;
    private PinyinComparator pinyinComparator;


    private List<SortModel> loadList = new ArrayList<SortModel>();
    /**
     * Master list of every loaded entry, kept in sort order; search always scans it, and an empty
     * query puts it back in the adapter.
     */
    private List<SortModel>  mAllContactsList = new ArrayList<SortModel>();


    //The handle msg.
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Every message must carry a "tag" string, since switching on a null String throws.
            // For "item_select", the "userCode" value is forwarded as "userCodeClient" and both
            // chat flags are set to the string "false".
            Bundle bundle = msg.getData();
            String tag = bundle.getString("tag");

            switch (tag) {
                case "item_select":
                    String userCodeReiceive = bundle.getString("userCode");
                    Intent intent = new Intent(mContext, UserDataActivity.class);
                    intent.putExtra("userCodeClient",userCodeReiceive);
                    intent.putExtra("chat_back_tag","false");
                    intent.putExtra("chat_will_popall_other_tag","false");
                    startActivity(intent);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blacklist);

        bind_var();
        bind_event();
        base_set_mothod();
        loadData();
    }

    private void bind_var() {
        etSearch = (EditText) findViewById(R.id.et_search);
        ivClearText = (ImageView) findViewById(R.id.ivClearText);
        rl_wancheng = (RelativeLayout) findViewById(R.id.rl_wancheng);
        ll_list = (LinearLayout) findViewById(R.id.ll_list);
        btn_wancheng = (Button) findViewById(R.id.btn_wancheng);
        mListView = (ListView) findViewById(R.id.lv_contacts);

        sideBar = (SideBar) findViewById(R.id.sidrbar);
        tv_dialog = (TextView) findViewById(R.id.tv_dialog);
        sideBar.setTextView(tv_dialog);

        //实例化汉子转拼音类
        characterParser = CharacterParser.getInstance();
        pinyinComparator = new PinyinComparator();

        Collections.sort(mAllContactsList, pinyinComparator);

        // The adapter is built on mAllContactsList, which is empty at this point, and is given
        // mHandler so that row events can be posted back here.
        adapter = new ContactsSortAdapter(this, mAllContactsList,mHandler);
        mListView.setAdapter(adapter);

    }

    private void bind_event() {

        ivClearText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clearing the text fires afterTextChanged, which hides this icon and restores the
                // full list.
                etSearch.setText("");
            }
        });

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty query hides the clear icon and restores the full list. Any other text
                // shows the icon and swaps in the search result. Either way, the list scrolls back
                // to the top.
                String filterStr = etSearch.getText().toString();

                if ("".equals(filterStr)) {
                    ivClearText.setVisibility(View.INVISIBLE);
                } else {
                    ivClearText.setVisibility(View.VISIBLE);
                }

                if(filterStr.length()>0) {
                    List<SortModel> searchList = search(filterStr);
                    adapter.updateListView(searchList);
                } else {
                    adapter.updateListView(mAllContactsList);
                }
                mListView.setSelection(0);
            }
        });

        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

            @Override
            public void onTouchingLetterChanged(String s) {
                //改变右边列表时，定位当前左边的列表项
                int position = adapter.getPositionForSection(s.charAt(0));
                // getPositionForSection is given the first character of the touched letter; -1
                // means no row falls under that letter, so the list stays where it is.
                if (position != -1) {
                    mListView.setSelection(position);
                }

            }
        });


        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


            }
        });

    }

    private void base_set_mothod() {
        set_ib_back();
        set_title("黑名单");
    }

    /**
     * Builds the signed request body from a fresh time string, its sign from MyCommon and the user
     * code. The last argument, 1, is the id that comes back to receive_data_json to pick the
     * branch that handles this reply.
     */
    private void loadData() {

        String timestr = MyCommon.getTimestr();
        String sign = MyCommon.getSign(timestr);
        JSONObject postdata = new JSONObject();
        try {
            postdata.put("timeStr", timestr);
            postdata.put("sign", sign);
            postdata.put("userCode", getUserCode());
        } catch (Exception e) {
            e.printStackTrace();
        }
        com_post_data_json(MyCommon.getHttpUrl("Blacklist/List"),postdata,1);
    }

    @Override
    protected void receive_data_json(Object jb, int id) {

        switch (id) {
            case 1:

                try {
                    // Each item needs toUserName, toUserHeadImg and toUserCode. A missing key or a
                    // non-object reply jumps to the catch, which also skips the sort and the
                    // adapter refresh for entries already added.
                    JSONObject jb_obj = (JSONObject) jb;

                    JSONArray listBlacklistDTO = jb_obj.getJSONArray("listBlacklistDTO");
                    for (int i = 0; i < listBlacklistDTO.length(); i++) {
                        JSONObject item_obj = listBlacklistDTO.getJSONObject(i);
                        String toUserName = item_obj.getString("toUserName");
                        String toUserHeadImg = item_obj.getString("toUserHeadImg");
                        String toUserCode = item_obj.getString("toUserCode");

                        // The image host from MyCommon is prefixed to the head image path before
                        // it is stored.
                        toUserHeadImg = MyCommon.getImgHost + toUserHeadImg;

                        SortModel info = new SortModel(toUserName, "",toUserName, toUserHeadImg,toUserCode);
                        // sortLetters holds the single letter or "#" from getSortLetter, and
                        // sortToken holds the spelling pieces that search matches against.
                        info.sortLetters = getSortLetter(toUserName);
                        // Below API 21 and from 21 on, the name goes through different
                        // tokenizers.
                        if (Build.VERSION.SDK_INT < 21) {
                            info.sortToken = parseSortKey(toUserName);
                        } else {
                            info.sortToken = parseSortKeyLollipop(toUserName);
                        }

                        mAllContactsList.add(info);
                        loadList.add(info);
                    }

                    // Sorts once after all items are in, then shows the whole master list.
                    Collections.sort(mAllContactsList, pinyinComparator);
                    Collections.sort(loadList, pinyinComparator);

                    adapter.updateListView(mAllContactsList);

                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;


        }

    }


    /**
     * Returns the upper-case first letter of the name's spelling, or "#". Example: a spelling of
     * "zhangsan" gives "Z"; a name starting with "1" gives "#". Null or empty gives "#".
     */
    private String getSortLetter(String str) {

        if (str == null || str.length() == 0) {
            return "#";
        }

        // Only the first character of the spelling decides the letter, and because it is
        // upper-cased before the A–Z test, lower-case spellings also qualify.
        String pinyin = characterParser.getSelling(str);
        String sortStr = pinyin.substring(0, 1).toUpperCase(Locale.CHINESE);
        // 正则表达式，判断首字母是否是英文字母
        if (sortStr.matches("[A-Z]")) {
            return sortStr.toUpperCase(Locale.CHINESE);
        } else {
            return "#";
        }

    }
    private String getSortLetterBySortKey(String sortKey) {
        if (sortKey == null || "".equals(sortKey.trim())) {
            return null;
        }
        String letter = "#";

        final String sortString = sortKey.trim().substring(0, 1).toUpperCase(Locale.CHINESE);

        // 正则表达式，判断首字母是否是英文字母
        if (sortString.matches("[A-Z]")) {
            letter = sortString.toUpperCase(Locale.CHINESE);
        } else if (Build.VERSION.SDK_INT < 21) {
            // 正则表达式，判断首字母是否是汉字
            if (sortString.matches("^[\\u4e00-\\u9fff]+$")) {
                letter = getSortLetter(sortString.toUpperCase(Locale.CHINESE));
            }
        }

        return letter;
    }
    /**
     * The first character picks one of two modes. A query starting with a digit, '/' or '+' is
     * treated as a number: hyphens and whitespace are removed, so "138-00 1" becomes "138001", and
     * only the name is tested for that substring. Any other query is lower-cased and tested
     * against the name, the sort key with spaces removed, and the short and full spellings in
     * sortToken; a hit on any one is enough. Results keep the order of mAllContactsList, and the
     * contains check stops an entry from being added twice.
     */
    private List<SortModel> search(String query) {
        List<SortModel> searchResults = new ArrayList<>();
        if (query.matches("^([0-9]|[/+]).*")) {
            String pureQuery = query.replaceAll("\\-|\\s", "");
            for (SortModel contact : mAllContactsList) {
                if (contact.name != null) {
                    if (!contact.name.contains(pureQuery)) {
                        continue;
                    }
                    if (!searchResults.contains(contact)) {
                        searchResults.add(contact);
                    }
                }
            }
        } else {
            for (SortModel contact : mAllContactsList) {
                if (contact.name != null) {
                    boolean nF = contact.name
                            .toLowerCase(Locale.CHINESE)
                            .contains(
                                    query.toLowerCase(Locale.CHINESE));
                    //这是因为有空格：for #的
                    boolean kF = contact.sortKey
                            .toLowerCase(Locale.CHINESE).replace(" ","")
                            .contains(
                                    query.toLowerCase(Locale.CHINESE));
                    boolean sF = contact.sortToken.simpleSpell
                            .toLowerCase(Locale.CHINESE)
                            .contains(
                                    query.toLowerCase(Locale.CHINESE));
                    boolean wF = contact.sortToken.wholeSpell
                            .toLowerCase(Locale.CHINESE)
                            .contains(
                                    query.toLowerCase(Locale.CHINESE));
                    if (nF || kF || sF || wF) {
                        if (!searchResults.contains(contact)) {
                            searchResults.add(contact);
                        }
                    }
                }
            }
        }
        return searchResults;
    }



    /**
     * Matches a run of characters in the CJK range U+4E00–U+9FA5.
     */
    String chReg = "[\\u4E00-\\u9FA5]+";
    /**
     * Drops spaces, then splits on runs of Chinese characters, so only the non-Chinese pieces
     * remain. Each piece adds its first character to simpleSpell and the whole piece to
     * wholeSpell. Example: "Tom 张 Li" becomes "Tom张Li", splits into "Tom" and "Li", and appends
     * "TL" and "TomLi". Null or empty input returns the token untouched.
     */
    public SortToken parseSortKey(String sortKey) {
        SortToken token = new SortToken();
        if (sortKey != null && sortKey.length() > 0) {
            String[] strings = sortKey.replace(" ", "").split(chReg);
            for (String str : strings) {
                if (str.length() > 0) {
                    token.simpleSpell += str.charAt(0);
                    token.wholeSpell += str;
                }
            }
        }
        return token;
    }
    /**
     * If the whole key is Chinese, splitting on the empty pattern yields one piece per character.
     * Otherwise pieces break before each capital letter and at whitespace, so "张San" gives "张" and
     * "San". Each piece adds the getSortLetter result for its first character (a letter or "#") to
     * simpleSpell, and its full spelling from characterParser to wholeSpell. Empty pieces from the
     * split are skipped.
     */
    public SortToken parseSortKeyLollipop(String sortKey) {
        SortToken token = new SortToken();
        if (sortKey != null && sortKey.length() > 0) {
            boolean b = sortKey.matches(chReg);
            String regex = b ? "" : "(?=[A-Z])|\\s";
            String[] names = sortKey.split(regex);
            for (String name : names) {
                if (name.length() > 0) {
                    token.simpleSpell += getSortLetter(String.valueOf(name.charAt(0)));
                    token.wholeSpell += characterParser.getSelling(name);
                }
            }
        }
        return token;
    }

}

/*
 * Shows the signed-in user's contacts as an alphabetically grouped list with a letter sidebar,
 * live search and per-contact status tags. onResume calls loadData, which posts a signed request;
 * receive_data_json turns the returned listContactDTO array into SortModel rows, sorts them and
 * hands them to Adapter_One. The text watcher swaps the adapter between search results and the
 * full list, and the sidebar jumps to a letter's first row. Tapping a row sends an "item_select"
 * message through mHandler, which opens UserDataActivity with that contact's user code.
 */
package com.brivavan.nvdaijia.contact;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.brivavan.nvdaijia.BaseFragment;
import com.brivavan.nvdaijia.R;
import com.brivavan.nvdaijia.common.MyCommon;
import com.brivavan.nvdaijia.home.ContactAddActivity;
import com.brivavan.nvdaijia.mine.data.UserDataActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContactFragment extends BaseFragment {
    private SideBar sideBar;
    private TextView dialog;
    private ImageView ivClearText;
    private EditText etSearch;
    private ListView mListView;
    private Adapter_One adapter;
    private CharacterParser characterParser;
    /**
     * Full sorted contact list from the last response; search results are built as separate lists,
     * so this list is what clearing the search box restores.
     */
    private List<SortModel> mAllContactsList;
    /**
     * Raw server array, kept so getTag can read per-contact flags; it starts empty, so every row
     * gets an empty tag until the first response arrives.
     */
    private JSONArray listContactDTO = new JSONArray();
    private PinyinComparator pinyinComparator;
    /**
     * Runs on the main thread and handles only the "item_select" message that row clicks send,
     * opening the profile screen for the bundled user code.
     */
    private Handler mHandler = new Handler(){
        public void handleMessage(android.os.Message msg) {
            Bundle bd = msg.getData();
            String tag = bd.getString("tag");
            switch (tag) {
                case "item_select":
                    String userCodeClient = bd.getString("userCode");

                    Intent intent = new Intent(mContext, UserDataActivity.class);
                    intent.putExtra("userCodeClient", userCodeClient);
                    intent.putExtra("chat_back_tag", "false");
                    intent.putExtra("chat_will_popall_other_tag", "false");
                    startActivity(intent);
                    break;
            }
        };
    };
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("update_txl")) {
            }
        }
    };

    @Override
    protected View bindLayout(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.fragment_contact, null);
        return view;
    }

    @Override
    protected void bind_var(View view) {

        RelativeLayout rl_add=(RelativeLayout) view.findViewById(R.id.rl_add);
        rl_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, ContactAddActivity.class);
                startActivity(intent);
            }
        });

        // The sidebar shows the touched letter in the overlay TextView passed to it here.
        sideBar = (SideBar) view.findViewById(R.id.sidrbar);
        dialog = (TextView) view.findViewById(R.id.dialog);
        sideBar.setTextView(dialog);

        ivClearText = (ImageView) view.findViewById(R.id.ivClearText);
        etSearch = (EditText) view.findViewById(R.id.et_search);
        mListView = (ListView) view.findViewById(R.id.lv_contacts);

        characterParser = CharacterParser.getInstance();
        mAllContactsList = new ArrayList<SortModel>();
        pinyinComparator = new PinyinComparator();
        Collections.sort(mAllContactsList, pinyinComparator);
        // The adapter keeps a reference to this list until receive_data_json hands it a new one
        // through updateListView.
        adapter = new Adapter_One(getActivity(), mAllContactsList,mHandler);
        mListView.setAdapter(adapter);


    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("update_txl");
        // Registered as not exported, so only broadcasts sent from inside the app reach it;
        // onDestroy unregisters the same receiver, and both calls must stay paired.
        ContextCompat.registerReceiver(getActivity(), mBroadcastReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        initListener();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloading on every resume refreshes the list after returning from ContactAddActivity or
        // a contact's profile.
        loadData();
    }

    @Override
    public void onDestroy() {
        getActivity().unregisterReceiver(mBroadcastReceiver);
        super.onDestroy();
    }

    private void initListener() {
        ivClearText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etSearch.setText("");
            }
        });

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable mEdit) {
                // Empty text hides the clear button and restores the full list; any other text
                // filters with search. Either way the list scrolls back to the top.
                String mSearchStr = etSearch.getText().toString();
                if ("".equals(mSearchStr)) {
                    ivClearText.setVisibility(View.INVISIBLE);
                } else {
                    ivClearText.setVisibility(View.VISIBLE);
                }

                if (mSearchStr.length() > 0) {
                    List<SortModel> mResult = search(mSearchStr);
                    adapter.updateListView((ArrayList) mResult);
                } else {
                    adapter.updateListView(mAllContactsList);
                }

                mListView.setSelection(0);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        // 设置右侧触摸监听
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                // 该字母首次出现的位置
                int position = adapter.getPositionForSection(s.charAt(0));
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

    private void loadData() {
        // The request carries a timestamp, a signature derived from it and the user code stored in
        // the "FrontUser" preferences.
        String userCodeSelf = MyCommon.get_sp(getActivity(),"FrontUser","userCode");

        String timeStr = MyCommon.getTimestr();
        String sign =  MyCommon.getSign(timeStr);
        JSONObject jsonobject = new JSONObject();
        try {
            jsonobject.put("timeStr",timeStr);
            jsonobject.put("sign",sign);
            jsonobject.put("userCode",userCodeSelf);
        }catch (Exception e){
            e.printStackTrace();
        }

        String url = MyCommon.getHttpUrl("Contact/ListByMineUserCode");
        // Request type 1 tells receive_data_json which handler branch to run for the response.
        com_post_data_json(url,jsonobject,1);
    }

    @Override
    protected void receive_data_json(Object baseObject,int type) {
        if(type==1) {
            try {
                JSONObject jSONObject = (JSONObject) baseObject;

                // Both listContactDTO and mAllContactsList are replaced before the adapter is
                // updated, so getTag and search see the new data when rows are redrawn. A missing
                // key in any entry throws, is caught and printed, and the adapter keeps its
                // previous list.
                listContactDTO = jSONObject.getJSONArray("listContactDTO");

                mAllContactsList = new ArrayList<SortModel>();
                for(int i=0;i<listContactDTO.length();i++){
                    JSONObject jsonobject = listContactDTO.getJSONObject(i);
                    String name = jsonobject.getString("friendUserName");
                    String headimg = jsonobject.getString("friendHeadImg");
                    String userCode = jsonobject.getString("friendUserCode");
                    String img_path = MyCommon.getImgHost + headimg;

                    // The display name is used both for the sort letter and for the spelling
                    // tokens that search matches against.
                    SortModel sortModel = new SortModel(name, "", name, img_path, userCode);

                    sortModel.sortLetters = getSortLetter(name);
                    // Below API 21 the token keeps only the Latin fragments of the name; from API
                    // 21 on, each fragment is converted with getSelling.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        sortModel.sortToken = parseSortKey(name);
                    } else {
                        sortModel.sortToken = parseSortKeyLollipop(name);
                    }
                    mAllContactsList.add(sortModel);
                }
                // Sorting before updateListView is required: section headers and sidebar jumps
                // look for the first row with a given letter, so rows with the same letter must be
                // adjacent.
                Collections.sort(mAllContactsList, pinyinComparator);
                adapter.updateListView(mAllContactsList);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Binds SortModel rows and implements SectionIndexer through the first character of each row's
     * sortLetters; it also tracks a selection list that is separate from the displayed rows.
     */
    private class Adapter_One extends BaseAdapter implements SectionIndexer {
        private List<SortModel> mList;
        private Context mContext;
        private List<SortModel> mSelectedList;
        private Handler hd;

        public Adapter_One(Context mContext, List<SortModel> mList,Handler mHandler) {
            this.mContext = mContext;
            this.hd = mHandler;
            this.mSelectedList = new ArrayList<SortModel>();
            if (mList == null) {
                this.mList = new ArrayList<SortModel>();
            } else {
                this.mList = mList;
            }
        }

        /**
         * Replaces the displayed list with the given reference; null becomes an empty list so
         * getCount never fails.
         */
        public void updateListView(List<SortModel> list) {
            if (list == null) {
                this.mList = new ArrayList<SortModel>();
            } else {
                this.mList = list;
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return this.mList.size();
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            final ViewHolder viewHolder;
            // New row views are inflated once and their children cached in a ViewHolder stored as
            // the view's tag; recycled views reuse that holder.
            if (view == null) {
                viewHolder = new ViewHolder();
                view = LayoutInflater.from(mContext).inflate(R.layout.fragment_contact_lv_item, null);
                viewHolder.tvLetter = (TextView) view.findViewById(R.id.catalog);
                viewHolder.ll_out = (LinearLayout) view.findViewById(R.id.ll_out);
                viewHolder.iv_headimg = (ImageView) view.findViewById(R.id.iv_headimg);
                viewHolder.ll_one = (LinearLayout) view.findViewById(R.id.ll_one);
                viewHolder.tv_title_one = (TextView) view.findViewById(R.id.tv_title_one);
                viewHolder.ll_two = (LinearLayout) view.findViewById(R.id.ll_two);
                viewHolder.tv_title_two = (TextView) view.findViewById(R.id.tv_title_two);
                viewHolder.tv_tag = (TextView) view.findViewById(R.id.tv_tag);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            SortModel mContent = mList.get(position);

            // 根据position获取分类的首字母的Char ascii值
            int section = getSectionForPosition(position);
            // 如果当前位置等于该分类首字母的Char的位置 ，则认为是第一次出现
            if (position == getPositionForSection(section)) {
                viewHolder.tvLetter.setVisibility(View.VISIBLE);
                viewHolder.tvLetter.setText(mContent.sortLetters);
            } else {
                viewHolder.tvLetter.setVisibility(View.GONE);
            }

            String img_path = mList.get(position).headimg;
            String extenName =  MyCommon.getExtensionName(img_path);
            RequestOptions myOptions =new RequestOptions().error(R.mipmap.def_none);
            RequestOptions options = RequestOptions.bitmapTransform(new RoundedCorners(10)).dontAnimate();
            // The thumbnail URL puts "_64x64." and the original extension after the stored path;
            // failed loads show def_none, and images get 10-pixel rounded corners.
            Glide.with(mContext).load(img_path + "_64x64." + extenName).apply(myOptions).apply(options).into(viewHolder.iv_headimg);

            final String userCode = mList.get(position).userCode;
            // An empty tag shows the plain layout ll_one; any tag switches to ll_two, which shows
            // the name beside the tag text.
            String tagString = getTag(userCode);
            if(tagString.equals("")){
                viewHolder.ll_one.setVisibility(View.VISIBLE);
                viewHolder.ll_two.setVisibility(View.GONE);

                viewHolder.tv_title_one.setText(mList.get(position).name);
            }else{
                viewHolder.ll_one.setVisibility(View.GONE);
                viewHolder.ll_two.setVisibility(View.VISIBLE);

                viewHolder.tv_title_two.setText(mList.get(position).name);

                viewHolder.tv_tag.setText(tagString);
            }

            // The listener is set again on every bind because a recycled view may now show a
            // different position.
            viewHolder.ll_out.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String userCode = mList.get(position).userCode;

                    Message message=Message.obtain();
                    Bundle bd = new Bundle();
                    bd.putString("userCode",userCode);
                    bd.putString("tag","item_select");
                    message.setData(bd);
                    hd.sendMessage(message);
                }
            });

            return view;
        }

        final private class ViewHolder {
            ImageView iv_headimg;

            LinearLayout ll_out;
            LinearLayout ll_one;
            LinearLayout ll_two;

            TextView tvLetter;
            TextView tv_title_one;
            TextView tv_title_two;
            TextView tv_tag;
        }

        @Override
        public int getSectionForPosition(int position) {
            // Returns the char code of the first sort letter, such as 90 for "Z".
            return mList.get(position).sortLetters.charAt(0);
        }

        @Override
        public int getPositionForSection(int section) {
            // Scans from the top, so the result is the first matching row; this takes time
            // proportional to the list length and runs for every row bound.
            for (int i = 0; i < getCount(); i++) {
                String sortStr = mList.get(i).sortLetters;
                char firstChar = sortStr.toUpperCase(Locale.CHINESE).charAt(0);
                if (firstChar == section) {
                    return i;
                }
            }
            return -1;
        }

        @Override
        public Object[] getSections() {
            // No section array is provided; the sidebar passes letters straight to
            // getPositionForSection.
            return null;
        }

        private boolean isSelected(SortModel item) {
            // Membership uses SortModel equality, so toggleChecked adds a row when it is absent
            // and removes it when present.
            return mSelectedList.contains(item);
        }

        public void toggleChecked(int position) {
            if (isSelected(mList.get(position))) {
                removeSelected(position);
            } else {
                setSelected(position);
            }
        }

        private void setSelected(int position) {
            if (!mSelectedList.contains(mList.get(position))) {
                mSelectedList.add(mList.get(position));
            }
        }

        private void removeSelected(int position) {
            if (mSelectedList.contains(mList.get(position))) {
                mSelectedList.remove(mList.get(position));
            }
        }

        public List<SortModel> getSelectedList() {
            return mSelectedList;
        }
    }

    /**
     * Only the first entry whose friendUserCode matches is read. Flags equal to 1 are joined in a
     * fixed order, so a contact with both flags gets "[黑名单][禁止音视频]"; no match or a read error
     * gives "".
     */
    private String getTag(String userCode){
        String tagResult = "";
        try {
            for (int i = 0; i < listContactDTO.length(); i++) {
                JSONObject jsonobject = listContactDTO.getJSONObject(i);
                String userCodeDefault = jsonobject.getString("friendUserCode");
                if(userCodeDefault.equals(userCode)){
                    int isBlacklist = jsonobject.getInt("isBlacklist");
                    if(isBlacklist==1){
                        tagResult = tagResult + "[黑名单]";
                    }
                    int prohibitAudioVideo = jsonobject.getInt("prohibitAudioVideo");
                    if(prohibitAudioVideo==1){
                        tagResult = tagResult + "[禁止音视频]";
                    }
                    break;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return tagResult;
    }

    /**
     * A null or empty name, or a spelling whose first character is not A to Z after uppercasing,
     * sorts under "#".
     */
    private String getSortLetter(String name) {
        String letter = "#";
        if (name == null || name.length() == 0) {
            return letter;
        }
        // 汉字转换成拼音
        String pinyin = characterParser.getSelling(name);
        // 正则表达式，判断首字母是否是英文字母
        String sortString = pinyin.substring(0, 1).toUpperCase(Locale.CHINESE);
        if (sortString.matches("[A-Z]")) {
            letter = sortString.toUpperCase(Locale.CHINESE);
        }
        return letter;
    }

    /**
     * Unlike getSortLetter, a null or blank key returns null rather than "#". Leading spaces are
     * trimmed, so " li" gives "L".
     */
    private String getSortLetterBySortKey(String sortKey) {
        if (sortKey == null || "".equals(sortKey.trim())) {
            return null;
        }

        String letter = sortKey.trim().substring(0, 1)
                .toUpperCase(Locale.CHINESE);
        // 正则表达式，判断首字母是否是英文字母
        if (letter.matches("[A-Z]")) {
            return letter.toUpperCase(Locale.CHINESE);
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // API 21 以下用正则表达式判断是否为汉字
            if (letter.matches("^[\u4e00-\u9fff]+$")) {
                return getSortLetter(letter.toUpperCase(Locale.CHINESE));
            }
        }
        return "#";
    }

    /**
     * 模糊搜索，匹配姓名、字母、数字
     *
     * @param s
     * @return
     */
    private List<SortModel> search(String s) {
        List<SortModel> mList = new ArrayList<SortModel>();
        // Input starting with a digit, "/" or "+" is treated as a phone number. Hyphens and
        // whitespace are removed for the number match, so "138-0013 8000" becomes "13800138000",
        // while the name match uses the raw input.
        if (s.matches("^([0-9]|[/+]).*")) {
            // 手机号搜索，数字或加号开头
            // 删除一些特殊字符
            String numberStr = s.replaceAll("\\-|\\s", "");
            for (SortModel sortModel : mAllContactsList) {
                if (sortModel.number != null && sortModel.name != null) {
                    if (sortModel.simpleNumber.contains(numberStr) || sortModel.name.contains(s)) {
                        // Results keep the order of mAllContactsList, which is already sorted, and
                        // the contains check prevents a row from being added twice.
                        if (!mList.contains(sortModel)) {
                            mList.add(sortModel);
                        }
                    }
                }
            }
        } else {
            // 名字搜索
            for (SortModel sortModel : mAllContactsList) {
                if (sortModel.number != null && sortModel.name != null) {
                    // Every check is a case-insensitive substring match. The sort key has its
                    // spaces removed, but the query keeps its own spaces.
                    boolean isNameContains = sortModel.name.toLowerCase(Locale.CHINESE).contains(s.toLowerCase(Locale.CHINESE));
                    boolean isSortKeyContains = sortModel.sortKey.toLowerCase(Locale.CHINESE).replace(" ", "").contains(s.toLowerCase(Locale.CHINESE));
                    boolean isSimpleSpellContains = sortModel.sortToken.simpleSpell.toLowerCase(Locale.CHINESE).contains(s.toLowerCase(Locale.CHINESE));
                    boolean isWholeSpellContains = sortModel.sortToken.wholeSpell.toLowerCase(Locale.CHINESE).contains(s.toLowerCase(Locale.CHINESE));

                    if (isNameContains || isSortKeyContains || isSimpleSpellContains || isWholeSpellContains) {
                        if (!mList.contains(sortModel)) {
                            mList.add(sortModel);
                        }
                    }
                }
            }
        }

        return mList;
    }

    /********************************** API < 21 的模糊搜索 ****************************************/
    String chReg = "[\\u4E00-\\u9FA5]+";
    public SortToken parseSortKey(String sortKey) {
        SortToken token = new SortToken();
        if (sortKey != null && sortKey.length() > 0) {
            // Spaces are removed, then the key is split on runs of CJK characters, so only Latin
            // fragments remain. For example, "Li张San" gives "Li" and "San", which add "LS" to
            // simpleSpell and "LiSan" to wholeSpell.
            String[] enStrs = sortKey.replace(" ", "").split(chReg);
            for (String s : enStrs) {
                if (s.length() > 0) {
                    token.simpleSpell += s.charAt(0);
                    token.wholeSpell += s;
                }
            }
        }
        return token;
    }

    /********************************** API >= 21 的模糊搜索 ****************************************/
    public SortToken parseSortKeyLollipop(String sortKey) {
        SortToken token = new SortToken();
        if (sortKey != null && sortKey.length() > 0) {
            // A name made only of CJK characters is split into single characters, so "张三" gives
            // "张" and "三". Otherwise the split happens at whitespace and before each uppercase
            // letter, and empty pieces from adjacent split points are skipped below.
            String[] enStrs = sortKey.split(sortKey.matches(chReg) ? "" : "(?=[A-Z])|\\s");
            for (String s : enStrs) {
                if (s.length() > 0) {
                    // Each piece adds its group letter to simpleSpell and its full spelling to
                    // wholeSpell, so a query can match initials or the whole spelling.
                    token.simpleSpell += getSortLetter(String.valueOf(s.charAt(0)));
                    token.wholeSpell += characterParser.getSelling(s);
                }
            }
        }
        return token;
    }

}

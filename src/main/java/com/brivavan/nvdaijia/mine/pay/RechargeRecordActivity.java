/*
 * Shows the user's recharge records as a paged list with pull-down refresh and pull-up loading of
 * more pages. pageIndex, pageSize and haveornot are shared by both directions. A pull-down resets
 * to page 1 and its reply (code 1) replaces the list. A pull-up asks for the next page only while
 * haveornot is 1, and its reply (code 2) is appended to the same array. After each reply,
 * pageIndex moves forward when a full page arrived, and haveornot drops to 0 when a shorter page
 * arrived. Adapter_One renders each JSON record as a row with time, status and price.
 */
package com.brivavan.nvdaijia.mine.pay;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.brivavan.nvdaijia.BaseActivity;
import com.brivavan.nvdaijia.R;
import com.brivavan.nvdaijia.common.MyCommon;

import org.json.JSONArray;
import org.json.JSONObject;

public class RechargeRecordActivity extends BaseActivity {
	private PullToRefreshListView mPullRefreshListView;
	/**
	 * One-based number of the next page to request; it only moves forward after a full page
	 * arrives.
	 */
	private int pageIndex;
	private int pageSize;
	/**
	 * 1 while more pages may exist; 0 once a page shorter than pageSize has arrived, after which
	 * pull-up sends no more requests.
	 */
	private int haveornot;
	/**
	 * Rows currently shown: replaced by each pull-down reply and appended to by each pull-up
	 * reply.
	 */
	private JSONArray listOrderSellerDTO;
	private Adapter_One adapter_one;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recharge_record);
		bind_var();
		bind_event();
		base_set_mothod();
		// Must come after base_set_mothod, which sets pageIndex and pageSize and creates the
		// adapter; without it the first request would ask for page 0 with size 0.
		pulldown_data();
	}

	private void bind_var() {
		mPullRefreshListView = findViewById(R.id.pull_refresh_list);
	}

	private void bind_event() {
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(mContext, System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				// A pull-down starts paging over, so a list that had run out of pages can grow
				// again.
				pageIndex = 1;
				pageSize = 10;
				haveornot = 1;
				pulldown_data();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(mContext, System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				if (haveornot == 1) {
					pullup_data();
				} else {
					// With no more pages no request is sent; the indicator is closed after a 50 ms
					// delay instead.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							// Call onRefreshComplete when the list has been refreshed.
							mPullRefreshListView.onRefreshComplete();
						}
					}, 50);
				}
			}
		});
	}

	private void base_set_mothod() {
		pageIndex = 1;
		pageSize = 10;
		haveornot = 1;
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		ILoadingLayout startLabels = mPullRefreshListView.getLoadingLayoutProxy(true, false);
		startLabels.setPullLabel("正在下拉刷新...");
		startLabels.setRefreshingLabel("正在玩命加载中...");
		startLabels.setReleaseLabel("放开以刷新");
		ILoadingLayout endLabels = mPullRefreshListView.getLoadingLayoutProxy(false, true);
		endLabels.setPullLabel("正在上拉刷新...");
		endLabels.setRefreshingLabel("正在玩命加载中...");
		endLabels.setReleaseLabel("放开以刷新");
		// 自定义的适配器
		adapter_one = new Adapter_One(mContext, listOrderSellerDTO);
		// 设置适配器
		mPullRefreshListView.getRefreshableView().setAdapter(adapter_one);
		set_ib_back();
		set_title("充值记录");
	}

	private void pulldown_data() {
		String timeStr = MyCommon.getTimestr();
		String sign = MyCommon.getSign(timeStr);
		JSONObject jObjectMain = new JSONObject();
		try {
			jObjectMain.put("timeStr", timeStr);
			jObjectMain.put("sign", sign);
			jObjectMain.put("userCode", getUserCode());
			jObjectMain.put("pageIndex", pageIndex);
			jObjectMain.put("pageSize", pageSize);
		} catch (Exception e) {
			e.printStackTrace();
		}
		clickEnable = false;
		com_post_data_json_hidden(MyCommon.getHttpUrl("RechargeRecord/Page"), jObjectMain, 1);
	}

	private void pullup_data() {
		String timeStr = MyCommon.getTimestr();
		String sign = MyCommon.getSign(timeStr);
		JSONObject jObjectMain = new JSONObject();
		try {
			jObjectMain.put("timeStr", timeStr);
			jObjectMain.put("from", "table");
			jObjectMain.put("sign", sign);
			jObjectMain.put("userCode", getUserCode());
			jObjectMain.put("pageIndex", pageIndex);
			jObjectMain.put("pageSize", pageSize);
		} catch (Exception e) {
			e.printStackTrace();
		}
		clickEnable = false;
		// Code 2 routes the reply to the append branch of receive_data_json.
		com_post_data_json_hidden(MyCommon.getHttpUrl("RechargeRecord/Page"), jObjectMain, 2);
	}

	@Override
	protected void receive_data_json(Object object, int interfaceTypeCode) {
		if (interfaceTypeCode == 1) {
			try {
				clickEnable = true;
				JSONObject jObject = (JSONObject) object;
				JSONObject pageInfoOrder = jObject.getJSONObject("pageInfoOrder");
				listOrderSellerDTO = pageInfoOrder.getJSONArray("list");
				// With pageSize 10, a first page of 10 rows moves pageIndex to 2; if the pull-up
				// then returns 4 rows, haveornot becomes 0 and pageIndex stays at 2.
				if (listOrderSellerDTO.length() < pageSize) {
					haveornot = 0;
				} else {
					pageIndex++;
				}
				// onRefreshComplete is called on both the success and the exception path, so the
				// indicator is closed after every reply this method handles.
				mPullRefreshListView.onRefreshComplete();
				adapter_one.updateListView(listOrderSellerDTO);
			} catch (Exception e) {
				e.printStackTrace();
				mPullRefreshListView.onRefreshComplete();
			}
		}
		if (interfaceTypeCode == 2) {
			try {
				clickEnable = true;
				JSONObject jObject = (JSONObject) object;
				JSONObject pageInfoOrder = jObject.getJSONObject("pageInfoOrder");
				JSONArray list = pageInfoOrder.getJSONArray("list");
				if (list.length() < pageSize) {
					haveornot = 0;
				} else {
					pageIndex++;
				}
				for (int i = 0; i < list.length(); i++) {
					// Appends into the same array the adapter already holds; updateListView then
					// redraws it.
					listOrderSellerDTO.put(list.get(i));
				}
				mPullRefreshListView.onRefreshComplete();
				adapter_one.updateListView(listOrderSellerDTO);
			} catch (Exception e) {
				e.printStackTrace();
				mPullRefreshListView.onRefreshComplete();
			}
		}
	}

	public class Adapter_One extends BaseAdapter {
		private LayoutInflater mInflater;
		private JSONArray jsonArray;
		/**
		 * Two view types are declared, but getItemViewType returns TYPE_1 for every row, so only
		 * the ViewHolder branches run.
		 */
		final int VIEW_TYPE = 2;
		final int TYPE_1 = 0;
		final int TYPE_2 = 1;

		public Adapter_One(Context context, JSONArray jsonArray) {
			mInflater = LayoutInflater.from(context);
			this.jsonArray = jsonArray;
		}

		@Override
		public int getViewTypeCount() {
			return VIEW_TYPE;
		}

		@Override
		public int getItemViewType(int position) {
			int type = TYPE_1;
			return type;
		}

		@Override
		public int getCount() {
			return jsonArray == null ? 0 : jsonArray.length();
		}

		@Override
		public Object getItem(int position) {
			try {
				return jsonArray == null ? null : jsonArray.get(position);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final int type = getItemViewType(position);
			ViewHolder holder = null;
			ViewHolder_right holder_right = null;
			// Inflates a row and caches its views in a tag only when no recycled view is offered;
			// otherwise it reuses the cached holder.
			if (convertView == null) {
				switch (type) {
					case TYPE_1:
						holder = new ViewHolder();
						convertView = mInflater.inflate(R.layout.activity_recharge_record_lv_item, null);
						holder.tv_time = convertView.findViewById(R.id.tv_time);
						holder.tv_status = convertView.findViewById(R.id.tv_status);
						holder.rl_out = convertView.findViewById(R.id.rl_out);
						holder.tv_pirce = convertView.findViewById(R.id.tv_price);
						convertView.setTag(holder);
						break;
					case TYPE_2:
						holder_right = new ViewHolder_right();
						convertView = mInflater.inflate(R.layout.activity_recharge_record_lv_item, null);
						convertView.setTag(holder_right);
						break;
				}
			} else {
				switch (type) {
					case TYPE_1:
						holder = (ViewHolder) convertView.getTag();
						break;
					case TYPE_2:
						holder_right = (ViewHolder_right) convertView.getTag();
						break;
				}
			}
			switch (type) {
				case TYPE_1:
					try {
						JSONArray list = jsonArray;
						JSONObject jOBject = (JSONObject) list.get(position);
						String rechargeRecordCode = jOBject.getString("rechargeRecordCode");
						String createTime = jOBject.getString("createTime");
						int status = jOBject.getInt("status");
						double price = jOBject.getDouble("price");
						String statusStr = "";
						// Status 1 and 0 map to the two labels; any other value leaves the status
						// text empty.
						if(status == 1){
							statusStr = "已付款";
						}
						if(status == 0){
							statusStr = "未付款";
						}
						holder.tv_time.setText(MyCommon.dealDateFormat(createTime));
						holder.tv_status.setText(statusStr);
						// Always shows two decimals, so a price of 20 is shown as "¥20.00".
						holder.tv_pirce.setText("¥" + String.format("%.2f", price));
						holder.rl_out.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (clickEnable) {

								}
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case TYPE_2:
					break;
			}
			return convertView;
		}

		public class ViewHolder_right {

		}

		public class ViewHolder {
			public TextView tv_time;
			public TextView tv_status;
			public RelativeLayout rl_out;
			public TextView tv_pirce;
		}

		/**
		 * Swaps in the given array and tells the list to redraw; after a pull-up this is the same
		 * array, now longer.
		 */
		public void updateListView(JSONArray jsonArray) {
			this.jsonArray = jsonArray;
			notifyDataSetChanged();
		}
	}
}

/*
 * Shows the signed-in customer's driving-service orders in a pull-to-refresh list that loads pages
 * of 10 from the order paging endpoint. onCreate wires the list, sets labels, paging state and an
 * empty adapter, then asks for page 1. Pulling down resets paging and replaces the list with the
 * first page; pulling up asks for the next page and appends it. Both requests share pageIndex,
 * pageSize and haveornot, and both replies arrive through receive_data_json, told apart by the
 * request code 1 or 2. Tapping a row opens the order detail screen with its orderCode, but only
 * while no request is pending.
 */
package com.brivavan.nvdaijia.mine.order;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.brivavan.nvdaijia.BaseActivity;
import com.brivavan.nvdaijia.R;
import com.brivavan.nvdaijia.common.MyCommon;
import com.brivavan.nvdaijia.mine.helpDrive.HelpDriveOrderInfoActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomerHelpDriveOrderActivity extends BaseActivity{
	private PullToRefreshListView mPullRefreshListView;
	private Adapter_One adapter_one;
	/**
	 * Holds the rows loaded so far; the first-page reply replaces it and next-page replies append
	 * to the same array, which the adapter also holds.
	 */
	private JSONArray listOrder;
	/**
	 * pageIndex is the page the next request asks for, starting at 1; haveornot is 1 while more
	 * pages may exist and 0 once a reply returns fewer than pageSize rows.
	 */
	private int pageIndex,pageSize,haveornot;
	/**
	 * The order matters: the list view must be found before listeners and labels are set on it,
	 * and the adapter must exist before the first reply calls updateListView.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_customer_help_drive_order);
		bind_var();
		bind_event();
		base_set_mothod();
		pulldown_data();
	};
	private void bind_var(){
		mPullRefreshListView = (PullToRefreshListView)findViewById(R.id.pull_refresh_list);
	}
	private void bind_event(){
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Stamps the pull header with the current date and time as the last-updated label.
				String label = DateUtils.formatDateTime(mContext, System.currentTimeMillis(),DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				// A pull-down always restarts paging, so a list that had run out of pages can load
				// more again.
				pageIndex = 1;
				pageSize = 10;
				haveornot = 1;
				pulldown_data();
			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(mContext, System.currentTimeMillis(),DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				// When the last reply was a short page, no request is sent; the pull-up spinner is
				// ended after 50 ms instead.
				if(haveornot==1){
					pullup_data();
				}else{
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
						mPullRefreshListView.onRefreshComplete();
						}
					}, 50);
				}
			}
        });
	}
	private void base_set_mothod(){
		set_ib_back();
		set_title("代驾订单");
		// Initial paging state for the first request sent from onCreate.
		pageIndex = 1;
		pageSize = 10;
		haveornot = 1;
		/*Set pullDown/pullUp refresh */
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		/*Set pullDown refresh text*/
		ILoadingLayout startLabels = mPullRefreshListView.getLoadingLayoutProxy(true, false);
		startLabels.setPullLabel("正在下拉刷新...");
		startLabels.setRefreshingLabel("正在玩命加载中...");
		startLabels.setReleaseLabel("放开以刷新");
		/*Set pullUP refresh text*/
		ILoadingLayout endLabels = mPullRefreshListView.getLoadingLayoutProxy(false, true);
		endLabels.setPullLabel("正在上拉刷新...");
		endLabels.setRefreshingLabel("正在玩命加载中...");
		endLabels.setReleaseLabel("放开以刷新");
		/*Set lv.adapter=adapter_one*/
		adapter_one = new Adapter_One(mContext, listOrder);
		mPullRefreshListView.getRefreshableView().setAdapter(adapter_one);
	}
	/**
	 * Builds the signed request body (time string, its signature, user code and paging) and posts
	 * it with code 1, meaning "replace the list".
	 */
	private void pulldown_data(){
		String timeStr = MyCommon.getTimestr();
		String sign = MyCommon.getSign(timeStr);
		JSONObject json = new JSONObject();
		try {
			json.put("timeStr", timeStr);
			json.put("sign",sign);
			json.put("userCode",getUserCode());
			json.put("pageIndex",pageIndex);
			json.put("pageSize",pageSize);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Blocks row taps until the reply arrives; receive_data_json sets it back to true.
		clickEnable=false;
		com_post_data_json_hidden(MyCommon.getHttpUrl("Order/PageForCustomerHelpDrive"), json, 1);
	}
	/**
	 * Same body as pulldown_data, but posted with code 2 so the reply is appended rather than
	 * replacing the list.
	 */
	private void pullup_data(){
		String timeStr = MyCommon.getTimestr();
		String sign = MyCommon.getSign(timeStr);
		JSONObject json = new JSONObject();
		try {
			json.put("timeStr", timeStr);
			json.put("sign",sign);
			json.put("userCode",getUserCode());
			json.put("pageIndex",pageIndex);
			json.put("pageSize",pageSize);
		} catch (Exception e) {
			e.printStackTrace();
		}
		clickEnable=false;
		com_post_data_json_hidden(MyCommon.getHttpUrl("Order/PageForCustomerHelpDrive"), json, 2);
	}
	@Override
	protected void receive_data_json(Object xjstr, int which) {
		// Code 1 is a first-page reply. With pageSize 10, a reply of 10 rows moves pageIndex from
		// 1 to 2 so the next pull-up asks for page 2; a reply of 7 rows sets haveornot to 0 and
		// leaves pageIndex alone.
		if(which==1){
			try {
				clickEnable=true;
				JSONObject json_1 = (JSONObject)xjstr;
				listOrder = json_1.getJSONArray("listOrderDTO");
				if(listOrder.length()<pageSize){
					haveornot = 0;
				}else{
					pageIndex++;
				}
				// The refresh spinner is ended on both the success path and the exception path, so
				// a failed parse does not leave the list stuck refreshing.
				mPullRefreshListView.onRefreshComplete();
				adapter_one.updateListView(listOrder);
			} catch (Exception e) {
				e.printStackTrace();
				mPullRefreshListView.onRefreshComplete();
			}
		}
		// Code 2 is a next-page reply, judged by the same short-page rule. Appending relies on
		// listOrder having been set by an earlier code-1 reply; otherwise the exception path just
		// ends the refresh.
		if(which==2){
			try {
				clickEnable=true;
				JSONObject json_2 = (JSONObject)xjstr;
				JSONArray json_array = json_2.getJSONArray("listOrderDTO");
				if(json_array.length()<pageSize){
					haveornot = 0;
				}else{
					pageIndex++;
				}
				// Copies each new row into the existing listOrder, so the adapter is handed the
				// whole accumulated list.
				for(int i=0;i<json_array.length();i++){
					listOrder.put(json_array.get(i));
				}
				mPullRefreshListView.onRefreshComplete();
				adapter_one.updateListView(listOrder);
			} catch (Exception e) {
				e.printStackTrace();
				mPullRefreshListView.onRefreshComplete();
			}
		}
	}
	/**
	 * Turns an order status code into its display label: each of 11 through 19 has its own label,
	 * and any other value gets the generic one.
	 */
	private String getStatusTitle(int status){
		if(status==11){
			return "待接单";
		}else if(status==12){
			return "已接单";
		}else if(status==13){
			return "服务中";
		}else if(status==14){
			return "待付款";	
		}else if(status==15){
			return "已付款";	
		}else if(status==16){
			return "已评价";	
		}else if(status==17){
			return "已取消（用户）";	
		}else if(status==18){
			return "已取消（女代驾）";	
		}else if(status==19){
			return "已取消（系统）";	
		}else{
			return "其它";	
		}
	}
	/**
	 * Binds each JSON order object to a row. Rows are reused through a ViewHolder kept in the
	 * view's tag.
	 */
	public class Adapter_One extends BaseAdapter{
		final int VIEW_TYPE = 2;
		final int TYPE_1 = 0;
		final int TYPE_2 = 1;
		private LayoutInflater mInflater;
		private JSONArray jsonArray;
		public Adapter_One(Context ctx,JSONArray jsonArray) {
			mInflater = LayoutInflater.from(ctx);
			this.jsonArray = jsonArray;
		}
		@Override
		public int getCount() {
			// A null array, as before the first reply, counts as an empty list.
			return jsonArray==null?0:jsonArray.length();
		}
		@Override
		public Object getItem(int position) {
			try {
				return jsonArray==null?null:jsonArray.get(position);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public int getItemViewType(int position) {
			// Every row reports type 0, so getView always takes the TYPE_1 branch and fills a
			// ViewHolder.
			return 0;
		}
		@Override
		public int getViewTypeCount() {
			return VIEW_TYPE;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int type = getItemViewType(position);
			ViewHolder holder = null;
			ViewHolder_right holder_right = null;
			// A fresh row is inflated and its child views are looked up once; a recycled row gets
			// its holder back from the tag.
			if(convertView == null){
				if(type==TYPE_1){
					holder = new ViewHolder();
					convertView = mInflater.inflate(R.layout.activity_customer_help_drive_order_lv_item, null);
					holder.ll_out = (LinearLayout)convertView.findViewById(R.id.ll_out);
					holder.tv_time = (TextView)convertView.findViewById(R.id.tv_time);
					holder.tv_status = (TextView)convertView.findViewById(R.id.tv_status);
					holder.tv_nameStart = (TextView)convertView.findViewById(R.id.tv_nameStart);
					holder.tv_nameEnd = (TextView)convertView.findViewById(R.id.tv_nameEnd);
					holder.tv_distance = (TextView)convertView.findViewById(R.id.tv_distance);
					holder.tv_xiaoji = (TextView)convertView.findViewById(R.id.tv_xiaoji);
					holder.tv_help_drive = (TextView)convertView.findViewById(R.id.tv_help_drive);
					convertView.setTag(holder);
				}else if (type==TYPE_2){
					holder_right = new ViewHolder_right();
					convertView = mInflater.inflate(R.layout.activity_customer_help_drive_order_lv_item, null);
					convertView.setTag(holder_right);	
				}
			}else{
				if(type==TYPE_1){
					holder = (ViewHolder)convertView.getTag();
				}else if (type==TYPE_2){
					holder_right = (ViewHolder_right) convertView.getTag();	
				}		
			}
			if(type==TYPE_1){
				try {
					// Any missing key or wrong type in the order object throws, is caught below,
					// and leaves the row showing whatever it held before.
					JSONObject obj = (JSONObject)jsonArray.get(position);
					String orderCode = obj.getString("orderCode");
					String createTime = obj.getString("createTime");
					int status = obj.getInt("status");
					String nameStart = obj.getString("nameStart");
					String nameEnd = obj.getString("nameEnd");
					// The integer distance is divided by 1000 and shown with two decimals and a km
					// suffix, e.g. 2500 becomes "2.50km".
					double distance = obj.getInt("distance")/1000.00;
					double price = obj.getDouble("price");
					String helpDriveUserName = obj.getString("helpDriveUserName");
					holder.tv_time.setText(MyCommon.dealDateFormatMin(createTime));
					holder.tv_status.setText(getStatusTitle(status));
					holder.tv_nameStart.setText("始发地："+nameStart);
					holder.tv_nameEnd.setText("达到地："+nameEnd);
					holder.tv_distance.setText("代驾距离："+String.format("%.2f", distance)+"km");
					holder.tv_xiaoji.setText("¥"+String.format("%.2f", price));
					// The driver's name is shown for statuses 12 to 16 and 18; for 11, 17, 19 and
					// any other code the line is hidden.
					if(status==12||status==13||status==14||status==15||status==16||status==18){
						holder.tv_help_drive.setText("女代驾:"+helpDriveUserName);
						holder.tv_help_drive.setVisibility(View.VISIBLE);
					}else{
						holder.tv_help_drive.setVisibility(View.GONE);
					}
					
					// The listener is set again on every bind, so a recycled row opens the order
					// it now shows, not the one it showed before.
					holder.ll_out.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Read when the tap happens, so taps made while a page request is
							// pending are ignored.
							if(clickEnable){
								Intent intent = new Intent(mContext,HelpDriveOrderInfoActivity.class);
					            intent.putExtra("orderCode", orderCode);
					            startActivity(intent);
							}
						}
					});
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return convertView;
		}
		/**
		 * Swaps in the array to show and redraws the list; the activity passes the same listOrder
		 * each time.
		 */
		public void updateListView(JSONArray arr){
			this.jsonArray = arr;
			notifyDataSetChanged();
		}
		public class ViewHolder{
			public LinearLayout ll_out;
			public TextView tv_time;
			public TextView tv_status;
			public TextView tv_nameStart;
			public TextView tv_nameEnd;
			public TextView tv_distance;
			public TextView tv_xiaoji;
			public TextView tv_help_drive;
		}
		public class ViewHolder_right{
			
		}
	}
}

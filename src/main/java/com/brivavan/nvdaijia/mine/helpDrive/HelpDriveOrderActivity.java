/*
 * Shows the help-drive orders for the user from getUserCode in a pull-to-refresh list, loading
 * pages of ten from the Order/PageForHelpDrive endpoint. onCreate may first write a marker file,
 * then wires the list, sets the paging state and adapter, and requests page one. A pull-down
 * resets to page one and replaces the rows, while a pull-up fetches the next page and appends it;
 * the requests carry flag 1 or 2, which receive_data_json uses to choose between the two.
 * pageIndex, pageSize, haveornot and listOrder are shared between the refresh callbacks and the
 * response handler, and clickEnable blocks opening an order while a request is pending.
 */
package com.brivavan.nvdaijia.mine.helpDrive;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.Log;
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

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

public class HelpDriveOrderActivity extends BaseActivity {

	/**
	 * Created once in base_set_mothod; receive_data_json only swaps the array it shows.
	 */
	private Adapter_One adapter_one;
	private PullToRefreshListView mPullRefreshListView;

	/**
	 * Next page number to request; starts at 1 and is incremented only after a full page arrives.
	 */
	private int pageIndex;
	private int pageSize;
	/**
	 * 1 while more pages may exist; set to 0 when a page comes back with fewer than pageSize rows,
	 * which turns pull-up into a no-op.
	 */
	private int haveornot;
	
	/**
	 * Rows loaded so far; null until the first flag 1 response, replaced by pull-down and appended
	 * to by pull-up.
	 */
	private JSONArray listOrder;
	
	/**
	 * Writes the bytes of write_str in the platform default charset, replacing any earlier content
	 * of the file; failures to open, write or close are printed rather than rethrown.
	 */
	public void writeFileSdcardFile(String fileName,String write_str) throws IOException{
        FileOutputStream fout = null;
        try{
             fout = new FileOutputStream(fileName);
             byte [] bytes = write_str.getBytes();
             fout.write(bytes);
        }
        catch(Exception e){
             e.printStackTrace();
        }
        finally{
             if (fout != null) {
                  try {
                       fout.close();
                  } catch (IOException e) {
                       e.printStackTrace();
                  }
             }
        }
  	}

  	/**
  	 * Canonical paths resolve ".." and symbolic links before the comparison; the trailing
  	 * separator stops a sibling such as "/data/nvdaijia2/x" from matching the base
  	 * "/data/nvdaijia".
  	 */
  	private static boolean isInsideDir(File dir, File file) throws IOException {
  		String base = dir.getCanonicalPath();
  		String target = file.getCanonicalPath();
  		return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
  	}

  	/**
  	 * Leaves only fileName in the directory path and writes write_str into it; nothing is deleted
  	 * or written if fileName would resolve outside path.
  	 */
  	void out_write(String path, String fileName, String write_str) {
  		try {
  			if (!isInsideDir(new File(path), new File(path, fileName))) {
  				return;
  			}
  		} catch (IOException e) {
  			e.printStackTrace();
  			return;
  		}
  		// Every entry other than fileName is deleted. listFiles
  		// gives null when the directory does not exist yet, so the first call skips deletion.
  		File[] files = new File(path).listFiles();
  		if (files != null) {
  			for (File file : files) {
  				if (!file.getName().equals(fileName)) {
  					file.delete(); // 删除其它文件
  				}
  			}
  		}
  		File file = new File(path);
  		Log.e("path", path);
  		
  		if (!file.exists()) { // 不存在则创建
  			file.mkdirs();
  		}
  		File fileDir = new File(path + File.separator + fileName);
  		if (!fileDir.exists()) { // 不存在则创建
  			try {
  				writeFileSdcardFile(path + File.separator + fileName, "");
  			} catch (Exception e) {
  				e.printStackTrace();
  			}
  		}
  		try {
  			// Overwrites whatever the file held, so after the call it contains exactly write_str.
  			writeFileSdcardFile(path + File.separator + fileName, write_str);
  		} catch (Exception e) {
  			e.printStackTrace();
  		}
  	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help_drive_order);
		
		try {
			// The marker is written only when the launching intent carries a fileName extra;
			// failures are logged and do not stop the screen from loading.
			String fileNameOver = getIntent().getStringExtra("fileName");
			if (fileNameOver != null) {
				out_write(getFilesDir().getAbsolutePath() + "/nvdaijia", fileNameOver, "1-0");
			}
		} catch (Exception e) {
			Log.e("onCreate", e.getMessage());
		}
		
		// Order matters: the list view must be found before listeners attach, and base_set_mothod
		// must set the paging values and adapter before pulldown_data, because the response
		// handler reads pageSize and calls adapter_one.
		bind_var();
		bind_event();
		base_set_mothod();
		
		pulldown_data();
	}
	
	private void bind_var() {
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
	}
	
	private void bind_event() {
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(mContext, System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

				// Resetting to page 1 and re-enabling more pages makes a pull-down reload from the
				// start; the flag 1 response then replaces listOrder.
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
				
				// When the last page was short no request is made, and onRefreshComplete is posted
				// 50 ms later to close the indicator the pull just opened.
				if(haveornot == 1)
				{
					pullup_data();
				}else{
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							mPullRefreshListView.onRefreshComplete();
						}
					}, 50);
				}
			}
		});

	}
	
	
	private void base_set_mothod() {
		set_ib_back();
		
		set_title("我的订单");
		
		pageIndex = 1;
		pageSize = 10;
		haveornot = 1;
		
		// BOTH makes the list accept pull-down and pull-up gestures, which the two listener
		// methods handle.
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);

		ILoadingLayout startLabels = mPullRefreshListView.getLoadingLayoutProxy(true, false);
		startLabels.setPullLabel("正在下拉刷新...");// 刚下拉时，显示的提示
		startLabels.setRefreshingLabel("正在玩命加载中...");// 刷新时
		startLabels.setReleaseLabel("放开以刷新");// 下拉达到一定距离时，显示的提示

		ILoadingLayout endLabels = mPullRefreshListView.getLoadingLayoutProxy(false, true);
		endLabels.setPullLabel("正在上拉刷新...");// 刚上拉时，显示的提示
		endLabels.setRefreshingLabel("正在玩命加载中...");// 刷新时
		endLabels.setReleaseLabel("放开以刷新");// 上拉达到一定距离时，显示的提示
		
		// listOrder is still null here, so getCount reports 0 rows until the first response
		// arrives.
		adapter_one = new Adapter_One(this.mContext, listOrder);
		mPullRefreshListView.getRefreshableView().setAdapter(adapter_one);
		
	}
	
	/**
	 * Sends the current pageIndex and pageSize with a timestamp signature; flag 1 marks the answer
	 * as a replacement, and clickEnable stays false until it arrives.
	 */
	private void pulldown_data() {
		String timeStr = MyCommon.getTimestr();
		String sign = MyCommon.getSign(timeStr);
		JSONObject jsonObjData = new JSONObject();

		try {
			jsonObjData.put("timeStr", timeStr);
			jsonObjData.put("sign", sign);
			jsonObjData.put("userCode", getUserCode());
			jsonObjData.put("pageIndex", pageIndex);
			jsonObjData.put("pageSize", pageSize);
		} catch (Exception e) {
			e.printStackTrace();
		}

		clickEnable = false;
		com_post_data_json_hidden(MyCommon.getHttpUrl("Order/PageForHelpDrive"), jsonObjData, 1);
	}
	
	/**
	 * Same request body as pulldown_data; only flag 2 differs, telling receive_data_json to append
	 * instead of replace.
	 */
	private void pullup_data() {
		String timeStr = MyCommon.getTimestr();
		String sign = MyCommon.getSign(timeStr);
		JSONObject jsonObjData = new JSONObject();

		try {
			jsonObjData.put("timeStr", timeStr);
			jsonObjData.put("sign", sign);
			jsonObjData.put("userCode", getUserCode());
			jsonObjData.put("pageIndex", pageIndex);
			jsonObjData.put("pageSize", pageSize);
		} catch (Exception e) {
			e.printStackTrace();
		}

		clickEnable = false;
		com_post_data_json_hidden(MyCommon.getHttpUrl("Order/PageForHelpDrive"), jsonObjData, 2);
	}
	
	@Override
	protected void receive_data_json(Object object, int flag) {
		if (flag == 1) {
			try {
				clickEnable = true;
				JSONObject responseObject = (JSONObject) object;
				
				// With pageSize 10, a page of 10 rows moves pageIndex to 2 so more may follow; a
				// page of 7 rows sets haveornot to 0 and leaves pageIndex unchanged.
				listOrder = responseObject.getJSONArray("listOrderDTO");
				if (listOrder.length() < pageSize) {
					haveornot = 0;
				}else{
					pageIndex++;
				}

				// onRefreshComplete also runs in the catch so the indicator closes even when the
				// response lacks listOrderDTO or is not a JSONObject.
				mPullRefreshListView.onRefreshComplete();
				adapter_one.updateListView(listOrder);
			} catch (Exception e) {
				e.printStackTrace();
				mPullRefreshListView.onRefreshComplete();
			}
		}
		if (flag == 2) {
			try {
				clickEnable = true;
				JSONObject responseObject = (JSONObject) object;

				JSONArray listOrder1 = responseObject.getJSONArray("listOrderDTO");
				if (listOrder1.length() < pageSize) {
					haveornot = 0;
				}else{
					pageIndex++;
				}
				
				// Appends into the listOrder held from earlier responses, and that same array is
				// handed back to the adapter.
				for (int i = 0; i < listOrder1.length(); i++) {
					listOrder.put(listOrder1.get(i));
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
	 * Maps status codes 11 to 19 to fixed display labels; any other value gets the catch-all
	 * label.
	 */
	private String getStatusTitle(int status) {
		if (status == 11) {
			return "待接单";
		} else if (status == 12) {
			return "已接单";
		} else if (status == 13) {
			return "服务中";
		} else if (status == 14) {
			return "待付款";
		} else if (status == 15) {
			return "已付款";
		} else if (status == 16) {
			return "已评价";
		} else if (status == 17) {
			return "已取消（用户）";
		} else if (status == 18) {
			return "已取消（司机）";
		} else if (status == 19) {
			return "已取消（系统）";
		} else {
			return "其它";
		}
	}
	
	/**
	 * Reads rows straight from a JSONArray, holding the reference it is given and not a copy.
	 */
	public class Adapter_One extends BaseAdapter {
		private LayoutInflater mInflater;
		private JSONArray jsonArray;
		
		final int VIEW_TYPE = 2;
		final int TYPE_1 = 0;
		final int TYPE_2 = 1;
		
		public Adapter_One(Context context, JSONArray array) {
			mInflater = LayoutInflater.from(context);
			jsonArray = array;
		}
		
		@Override
		public int getCount() {
			// A null array, as before the first load, counts as an empty list.
			if (jsonArray == null) {
				return 0;
			}
			return jsonArray.length();
		}

		@Override
		public Object getItem(int position) {
			try {
				if (jsonArray != null) {
					return jsonArray.get(position);
				}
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
			return TYPE_1;
		}
		
		@Override
		public int getViewTypeCount() {
			return VIEW_TYPE;
		}

	
	    /**
	     * Caches the row's child views once per inflated row and is stored as the view's tag, so
	     * recycled rows skip the findViewById lookups.
	     */
	    public class ViewHolder {
	    	 public LinearLayout ll_out;
             public TextView tv_status;
             public TextView tv_time;
             public TextView tv_nameStart;
             public TextView tv_nameEnd;
             public TextView tv_distance;
             public TextView tv_xiaoji;
             public TextView tv_help_drive;
	    }
		
	    public class ViewHolder_right {
	    	
	    }
	    
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			int type = getItemViewType(position);
			
			ViewHolder holder_1 = null;
			ViewHolder_right holder_2 = null;
			
			// A fresh row is inflated and its lookups cached; a recycled row gets its holder back
			// from the tag.
			if (convertView == null) {
				if (type == TYPE_1) {
					holder_1 = new ViewHolder();
					convertView = mInflater.inflate(R.layout.activity_help_drive_order_lv_item, null);
					
	                 holder_1.ll_out = (LinearLayout) convertView.findViewById(R.id.ll_out);
	                 holder_1.tv_status = (TextView) convertView.findViewById(R.id.tv_status);
	                 holder_1.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
	                 holder_1.tv_nameStart = (TextView) convertView.findViewById(R.id.tv_nameStart);
	                 holder_1.tv_nameEnd = (TextView) convertView.findViewById(R.id.tv_nameEnd);
	                 holder_1.tv_distance = (TextView) convertView.findViewById(R.id.tv_distance);
	                 holder_1.tv_xiaoji = (TextView) convertView.findViewById(R.id.tv_xiaoji);
	                 holder_1.tv_help_drive = (TextView) convertView.findViewById(R.id.tv_help_drive);
	                 
	                 convertView.setTag(holder_1);
					
				} else if (type == TYPE_2) {
					holder_2 = new ViewHolder_right();
					convertView = mInflater.inflate(R.layout.activity_help_drive_order_lv_item, null);
					
					convertView.setTag(holder_2);
				}
			} else {
				if (type == TYPE_1) {
					holder_1 = (ViewHolder) convertView.getTag();
				} else if (type == TYPE_2) {
					holder_2 = (ViewHolder_right) convertView.getTag();
				}
            }
			
			if (type == TYPE_1) {
				
				try {
					// Each row object needs orderCode, status, createTime, nameStart, nameEnd,
					// distance in metres, price and helpDriveUserName.
					JSONObject temp = (JSONObject) jsonArray.get(position);
					
					final String orderCode = temp.getString("orderCode");
					int status = temp.getInt("status");
					String createTime = temp.getString("createTime");
					String nameStart = temp.getString("nameStart");
					String nameEnd = temp.getString("nameEnd");
					int distanceM = temp.getInt("distance");
					// For example a distance of 1500 becomes 1.5 and is shown as "1.50km"; a price
					// of 36 is shown as "¥36.00".
					double distance = distanceM / 1000.0;
					double price = temp.getDouble("price");
					String helpDriveUserName = temp.getString("helpDriveUserName");
					
					holder_1.tv_status.setText(getStatusTitle(status));
					holder_1.tv_time.setText(MyCommon.dealDateFormatMin(createTime));
					holder_1.tv_nameStart.setText("出发点：" + nameStart);
					holder_1.tv_nameEnd.setText("目的地：" + nameEnd);
					holder_1.tv_distance.setText("代驾距离：" + String.format("%.2f", distance) + "km");
					holder_1.tv_xiaoji.setText("¥" + String.format("%.2f", price));
					
					// The driver line is shown for statuses 12 to 16 and 18; other statuses hide
					// it with GONE explicitly because a recycled row may have shown it before.
					if (status == 12 || status == 13 || status == 14 || status == 15 || status == 16 || status == 18) {
						holder_1.tv_help_drive.setText("驾驶员:" + helpDriveUserName);
						holder_1.tv_help_drive.setVisibility(View.VISIBLE);
					}else{
						holder_1.tv_help_drive.setVisibility(View.GONE);
					}
					
					// The listener is rebound on every bind so a recycled row opens the order it
					// currently shows; taps are ignored while clickEnable is false.
					holder_1.ll_out.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if (clickEnable) {
								Intent intent = new Intent(mContext, HelpDriveOrderInfoActivity.class);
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
		 * Replaces the held reference and tells the ListView to redraw from it.
		 */
		public void updateListView(JSONArray array) {     
			jsonArray = array;     
			notifyDataSetChanged();     
		}
	}
	
}

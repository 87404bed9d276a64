/*
 * Lays out child views in rows, left to right, starting a new row when the next child would pass
 * the content width, and places rows by the configured gravity. The constructor that takes a list
 * builds one tile per "yanse" entry, or per entry of the first entry's "chima" list. Each tile
 * carries a "type-id" tag and the shared click listener. A click toggles the choice in the clickMe
 * maps and in the shared MyCom ys_id/cm_id, restyles the tiles through reset_yanse or reset_guige,
 * then broadcasts an intent named after the other type. onMeasure sizes the view by simulating the
 * wrapping, and onLayout repeats it to place the children.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivavan.nvdaijia.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MYFlowLayout_YuE extends ViewGroup {
	/**
	 * Default gravity is top plus START on API 14 and above, or LEFT below that; setGravity fills
	 * the same defaults into any value it is given.
	 */
	private int mGravity = Gravity.TOP
			| (isIcs() ? Gravity.START : Gravity.LEFT);
	/**
	 * mLines, mLineHeights and mLineMargins are parallel lists indexed by row; onLayout clears and
	 * rebuilds them on every pass, and each margin already includes paddingLeft.
	 */
	private final List<List<View>> mLines = new ArrayList<List<View>>();
	private final List<Integer> mLineHeights = new ArrayList<Integer>();
	private final List<Integer> mLineMargins = new ArrayList<Integer>();
	/**
	 * Outer tile layouts in creation order; reset_yanse reaches the name and desc TextViews as
	 * children 0 and 1 of each tile's inner layout, so that nesting must not change.
	 */
	private ArrayList arr_Yanse = new ArrayList();
	/**
	 * Ids currently toggled on, stored as both key and value; the click listener removes every
	 * other id, so at most one key survives a click.
	 */
	private Map<String, Object> clickMeYanse = new HashMap<String, Object>();
	private ArrayList arr_Guige = new ArrayList();
	private Map<String, String> clickMeGuige = new HashMap<String, String>();
	/**
	 * Shared holder of the selected ys_id and cm_id that both reset methods read; an empty string
	 * means nothing is selected, and the branches test exactly that.
	 */
	MyCommon MyCom = MyCommon.sharedInstance();
	/**
	 * Entries need "id" and "name"; the "yanse" tiles also need "desc", and the "guige" path and
	 * availability lookups read each entry's "chima" JSON string and "number".
	 */
	private List<Map<String, Object>> list;
	private Context mContext;

	/**
	 * Goes through the three-argument constructor with null attributes, so styled gravity is not
	 * read and no tiles are built.
	 */
	public MYFlowLayout_YuE(Context context) {
		this(context, null, 0);
	}

	/**
	 * Any type other than "yanse" or "guige" adds no children. This constructor passes null
	 * attributes, so gravity keeps its default. The "guige" path reads list.get(0), so the list
	 * must not be empty.
	 */
	public MYFlowLayout_YuE(Context mContext,List<Map<String, Object>> myPjthisList,String type) {
		super(mContext, null, 0);
		this.list = myPjthisList;
		this.mContext = mContext;
		// Each tile is a third of the screen width, e.g. 1080 px gives 360 px tiles; three fit on
		// a row because 1080 does not exceed a 1080 content width.
		int _width = MyCommon.getScreenWidthPX(mContext);
		if (type.equals("yanse")) {
			for (int i = 0; i < myPjthisList.size(); i++) {
				LinearLayout bgLayout = new LinearLayout(mContext);
				bgLayout.setOrientation(LinearLayout.VERTICAL);
				// LayoutParams here resolves to the nested class below, whose row gravity is -1
				// (none).
				LayoutParams nameLayoutParamsBg = new LayoutParams(_width / 3,
						LayoutParams.WRAP_CONTENT);
				bgLayout.setLayoutParams(nameLayoutParamsBg);
				bgLayout.setPadding(30, 20, 30, 20);
				this.addView(bgLayout);
				// The listener splits this tag on hyphens and compares only the second piece, so
				// an id is matched by the text between the first and second hyphen.
				bgLayout.setTag(type + "-"	+ myPjthisList.get(i).get("id").toString());
				bgLayout.setOnClickListener(itemClickListener);
				arr_Yanse.add(bgLayout);

				LinearLayout layout = new LinearLayout(mContext);
				layout.setOrientation(LinearLayout.VERTICAL);
				// Gray border is the normal unselected style; the reset methods switch tiles
				// between this, the red border for the selection and the eee background for
				// unavailable ones.
				layout.setBackgroundResource(R.drawable.xj_border2_corner8_gray);
				LayoutParams nameLayoutParams = new LayoutParams(-1,
						LayoutParams.WRAP_CONTENT);
				layout.setLayoutParams(nameLayoutParams);
				layout.setPadding(0, 30, 0, 30);
				bgLayout.addView(layout);

				// One params object is shared by both TextViews, which each take the full inner
				// width and wrap their height.
				LayoutParams nameLayoutParams2 = new LayoutParams(-1,
						LayoutParams.WRAP_CONTENT);
				TextView tvName = new TextView(mContext);
				tvName.setGravity(Gravity.CENTER);
				tvName.setTextColor(Color.parseColor("#444444"));
				tvName.setText(myPjthisList.get(i).get("name").toString());
				tvName.setLayoutParams(nameLayoutParams2);
				layout.addView(tvName);

				TextView tvDesc = new TextView(mContext);
				tvDesc.setGravity(Gravity.CENTER);
				tvDesc.setTextColor(Color.parseColor("#444444"));
				tvDesc.setText(myPjthisList.get(i).get("desc").toString());
				tvDesc.setLayoutParams(nameLayoutParams2);
				layout.addView(tvDesc);
			}
		}
		if (type.equals("guige")) {
			// Size tiles come only from the first entry's chima list; reset_guige later matches
			// them to other entries' chima by displayed name, not by id.
			List<Map<String, Object>> chima = MyCommon
					.getlistForJson(myPjthisList.get(0).get("chima").toString());
			for (int i = 0; i < chima.size(); i++) {
				LinearLayout bgLayout = new LinearLayout(mContext);
				bgLayout.setOrientation(LinearLayout.VERTICAL);
				LayoutParams nameLayoutParamsBg = new LayoutParams(_width / 3,
						LayoutParams.WRAP_CONTENT);
				bgLayout.setLayoutParams(nameLayoutParamsBg);
				bgLayout.setPadding(30, 20, 30, 20);
				this.addView(bgLayout);
				bgLayout.setTag(type + "-" + chima.get(i).get("id").toString());
				bgLayout.setOnClickListener(itemClickListener);
				arr_Guige.add(bgLayout);

				LinearLayout layout = new LinearLayout(mContext);
				layout.setOrientation(LinearLayout.VERTICAL);
				layout.setBackgroundResource(R.drawable.xj_border2_corner8_gray);
				LayoutParams nameLayoutParams = new LayoutParams(-1,
						LayoutParams.WRAP_CONTENT);
				layout.setLayoutParams(nameLayoutParams);
				layout.setPadding(0, 60, 0, 60);
				bgLayout.addView(layout);

				LayoutParams nameLayoutParams2 = new LayoutParams(-1,
						LayoutParams.WRAP_CONTENT);
				TextView tvName = new TextView(mContext);
				tvName.setGravity(Gravity.CENTER);
				tvName.setTextColor(Color.parseColor("#444444"));
				tvName.setText(chima.get(i).get("name").toString());
				tvName.setLayoutParams(nameLayoutParams2);
				layout.addView(tvName);
			}
		}
	}

	/**
	 * Shared by every tile. The listener walks the entries (or the first entry's chima) for the
	 * tapped id: a match toggles it in the clickMe map and in MyCom, and every non-match is
	 * removed from the map. It then restyles and broadcasts. Example: with "3" selected, tapping
	 * "5" removes 3 and stores 5; tapping "5" again removes it and sets the id to "".
	 */
	private OnClickListener itemClickListener = new OnClickListener() {

		public void onClick(View paramView) {
			// The cast requires the clicked view to be a tile; only the outer tile layouts get
			// this listener.
			String[] dataTag = ((LinearLayout) paramView).getTag().toString()
					.split("\\-");
			if (dataTag[0].equals("yanse")) {
				for (int i = 0; i < list.size(); i++) {
					String myId = list.get(i).get("id").toString();
					if (myId.equals(dataTag[1])) {
						String select_ys_id = list.get(i).get("id").toString();
						// 筛选点亮
						// 如果已经点了，去掉点亮，如果没点，则点亮
						if (clickMeYanse.containsKey(select_ys_id)) {
							clickMeYanse.remove(select_ys_id);
							// Clearing to "" rather than null matters because both reset methods
							// call equals("") on the stored ids.
							MyCom.set_ys_id("");
							reset_yanse();
							// The yanse side broadcasts "update_guige" and the guige side
							// "update_yanse", each naming the other type after its own choice has
							// changed.
							Intent updateIntent = new Intent("update_guige");
							mContext.sendBroadcast(updateIntent);
						} else {
							clickMeYanse.put(select_ys_id, select_ys_id);
							MyCom.set_ys_id(select_ys_id);
							reset_yanse();
							Intent updateIntent = new Intent("update_guige");
							mContext.sendBroadcast(updateIntent);
						}
					} else {
						clickMeYanse.remove(myId);
					}
				}
			} else {
				// The chima JSON is parsed again from the first entry on each click instead of
				// being cached.
				List<Map<String, Object>> chima = MyCommon
						.getlistForJson(list.get(0).get("chima").toString());
				for (int i = 0; i < chima.size(); i++) {
					String myId = chima.get(i).get("id").toString();
					if (myId.equals(dataTag[1])) {
						String select_cm_id = chima.get(i).get("id").toString();
						// 筛选点亮
						// 如果已经点了，去掉点亮，如果没点，则点亮
						if (clickMeGuige.containsKey(select_cm_id)) {
							clickMeGuige.remove(select_cm_id);
							MyCom.set_cm_id("");
							reset_guige();
							Intent updateIntent = new Intent("update_yanse");
							mContext.sendBroadcast(updateIntent);
						} else {
							clickMeGuige.put(select_cm_id, select_cm_id);
							MyCom.set_cm_id(select_cm_id);
							reset_guige();
							Intent updateIntent = new Intent("update_yanse");
							mContext.sendBroadcast(updateIntent);
						}
					} else {
						clickMeGuige.remove(myId);
					}
				}
			}
		}
	};

	/**
	 * Restyles the yanse tiles from the current MyCom ids. There are four cases, by whether cm_id
	 * and ys_id are empty. Availability comes from get_number_from_ys_id_cm_id parsed as an int:
	 * above zero keeps the tile clickable, and zero or less grays it out and disables it. Tiles
	 * are matched to entries by their displayed name text, not by tag.
	 */
	public void reset_yanse() {
		String ys_id = MyCom.get_ys_id();
		String cm_id = MyCom.get_cm_id();
		Log.e("reset_yanse:", "ys_id:" + ys_id + "cm_id:" + cm_id);
		if (cm_id.equals("")) {
			if (ys_id.equals("")) {// 没尺码，没颜色，全设置有效
				Log.e("reset_yanse:", "chima no,yanse no");
				for (int i = 0; i < arr_Yanse.size(); i++) {
					LinearLayout layoutBg = (LinearLayout) arr_Yanse.get(i);
					LinearLayout layout = (LinearLayout) layoutBg.getChildAt(0);
					LinearLayout layoutName = layout;
					TextView tvName = (TextView) layoutName.getChildAt(0);
					TextView tvDesc = (TextView) layoutName.getChildAt(1);
					layoutName.setBackgroundResource(R.drawable.xj_border2_corner8_gray);
					tvName.setTextColor(Color.parseColor("#444444"));
					tvDesc.setTextColor(Color.parseColor("#444444"));
					layoutBg.setClickable(true);
				}
				Log.e("reset_yanse:", "ys_id:" + ys_id + "cm_id:" + cm_id);
			} else {// 没有尺码，有颜色，高亮选中颜色
				Log.e("reset_yanse:", "chima no,yanse have");
				// Returns "" for an unknown id, in which case no tile is highlighted unless a
				// tile's name is empty.
				String select_name = get_name_from_ysid(ys_id, list);
				for (int i = 0; i < arr_Yanse.size(); i++) {
					LinearLayout layoutBg = (LinearLayout) arr_Yanse.get(i);
					LinearLayout layout = (LinearLayout) layoutBg.getChildAt(0);
					LinearLayout layoutName = layout;
					TextView tvName = (TextView) layoutName.getChildAt(0);
					TextView tvDesc = (TextView) layoutName.getChildAt(1);
					if (tvName.getText().equals(select_name)) {
						layoutName
								.setBackgroundResource(R.drawable.xj_border2_corner8_red);
						tvName.setTextColor(getResources().getColor(
								R.color.mainColor));
						tvDesc.setTextColor(getResources().getColor(
								R.color.mainColor));
						layoutBg.setClickable(true);
					} else {
						layoutName
								.setBackgroundResource(R.drawable.xj_border2_corner8_gray);
						tvName.setTextColor(Color.parseColor("#444444"));
						tvDesc.setTextColor(Color.parseColor("#444444"));
						layoutBg.setClickable(true);
					}
				}
				Log.e("reset_yanse:", "ys_id:" + ys_id + "cm_id:" + cm_id);
			}
		} else {
			// Each entry's tile is found by name and checked for stock of that entry with the
			// chosen cm_id.
			if (ys_id.equals("")) {// 有尺码，没颜色，判断有无数据
				Log.e("reset_yanse:", "chima have,yanse no");
				for (int i = 0; i < list.size(); i++) {
					String myId = list.get(i).get("id").toString();
					String yanse_name = list.get(i).get("name").toString();
					for (int j = 0; j < arr_Yanse.size(); j++) {
						LinearLayout layoutBg = (LinearLayout) arr_Yanse.get(j);
						LinearLayout layout = (LinearLayout) layoutBg
								.getChildAt(0);
						LinearLayout layoutName = layout;
						TextView tvName = (TextView) layoutName.getChildAt(0);
						TextView tvDesc = (TextView) layoutName.getChildAt(1);
						if (tvName.getText().toString().equals(yanse_name)) {
							String chima_yanse_number = get_number_from_ys_id_cm_id(
									myId, cm_id, list);
							// Each lookup must give a numeric string; an empty result, such as no
							// matching entry and no "number", makes parseInt throw
							// NumberFormatException.
							if (Integer.parseInt(chima_yanse_number) > 0) {
								layoutName
										.setBackgroundResource(R.drawable.xj_border2_corner8_gray);
								tvName.setTextColor(Color.parseColor("#444444"));
								tvDesc.setTextColor(Color.parseColor("#444444"));
								layoutBg.setClickable(true);
							} else {
								layoutName
										.setBackgroundResource(R.drawable.xj_corner3_bg_eee);
								tvName.setTextColor(Color.parseColor("#aaaaaa"));
								tvDesc.setTextColor(Color.parseColor("#aaaaaa"));
								layoutBg.setClickable(false);
							}
						}
					}
				}
				Log.e("reset_yanse:", "ys_id:" + ys_id + "cm_id:" + cm_id);
			} else {// 有尺码，有颜色，判断有无该颜色，无则取消选中该颜色
				Log.e("reset_yanse:", "chima have,yanse have");
				for (int i = 0; i < list.size(); i++) {
					String myId = list.get(i).get("id").toString();
					String yanse_name = list.get(i).get("name").toString();
					if (myId.equals(ys_id)) {
						for (int j = 0; j < arr_Yanse.size(); j++) {
							LinearLayout layoutBg = (LinearLayout) arr_Yanse
									.get(j);
							LinearLayout layout = (LinearLayout) layoutBg
									.getChildAt(0);
							LinearLayout layoutName = layout;
							TextView tvName = (TextView) layoutName
									.getChildAt(0);
							TextView tvDesc = (TextView) layoutName
									.getChildAt(1);
							if (tvName.getText().toString().equals(yanse_name)) {
								String yanse_number = get_number_from_ys_id_cm_id(
										ys_id, cm_id, list);
								if (Integer.parseInt(yanse_number) > 0) {
									layoutName
											.setBackgroundResource(R.drawable.xj_border2_corner8_red);
									tvName.setTextColor(getResources().getColor(
											R.color.mainColor));
									tvDesc.setTextColor(getResources().getColor(
											R.color.mainColor));
									layoutBg.setClickable(true);
								} else {
									layoutName
											.setBackgroundResource(R.drawable.xj_corner3_bg_eee);
									tvName.setTextColor(Color
											.parseColor("#aaaaaa"));
									tvDesc.setTextColor(Color
											.parseColor("#aaaaaa"));
									layoutBg.setClickable(false);
									// Clears the shared selection so later readers see no yanse;
									// the local ys_id keeps the old value for the rest of this
									// pass.
									MyCom.set_ys_id("");
								}
							}
						}
					} else {
						for (int j = 0; j < arr_Yanse.size(); j++) {
							LinearLayout layoutBg = (LinearLayout) arr_Yanse
									.get(j);
							LinearLayout layout = (LinearLayout) layoutBg
									.getChildAt(0);
							LinearLayout layoutName = layout;
							TextView tvName = (TextView) layoutName
									.getChildAt(0);
							TextView tvDesc = (TextView) layoutName
									.getChildAt(1);
							if (tvName.getText().toString().equals(yanse_name)) {
								String yanse_number = get_number_from_ys_id_cm_id(
										myId, cm_id, list);
								if (Integer.parseInt(yanse_number) > 0) {
									layoutName
											.setBackgroundResource(R.drawable.xj_border2_corner8_gray);
									tvName.setTextColor(Color.parseColor("#444444"));
									tvDesc.setTextColor(Color.parseColor("#444444"));
									layoutBg.setClickable(true);
								} else {
									layoutName
											.setBackgroundResource(R.drawable.xj_corner3_bg_eee);
									tvName.setTextColor(Color
											.parseColor("#aaaaaa"));
									tvDesc.setTextColor(Color
											.parseColor("#aaaaaa"));
									layoutBg.setClickable(false);
								}
							}
						}
					}
				}
				Log.e("reset_yanse:", "ys_id:" + ys_id + "cm_id:" + cm_id);
			}
		}
	}

	/**
	 * Mirror of reset_yanse for the size tiles, keyed on ys_id first. When a yanse is chosen,
	 * availability comes from that entry's own chima list, matched to tiles by name. Tiles whose
	 * name is absent from that list keep their previous style.
	 */
	public void reset_guige() {
		// 在根据颜色条件筛选尺码点亮
		String ys_id = MyCom.get_ys_id();
		String cm_id = MyCom.get_cm_id();
		Log.e("reset_guige:", "ys_id:" + ys_id + "cm_id:" + cm_id);
		if (ys_id.equals("")) {// 没颜色
			if (cm_id.equals("")) {// 没尺码
				Log.e("reset_guige:", "yanse no,chima no");
				// 点亮所有
				for (int i = 0; i < arr_Guige.size(); i++) {
					LinearLayout layoutBg = (LinearLayout) arr_Guige.get(i);
					LinearLayout layout = (LinearLayout) layoutBg.getChildAt(0);
					LinearLayout layoutName = layout;
					TextView tvName = (TextView) layoutName.getChildAt(0);
					layoutName
							.setBackgroundResource(R.drawable.xj_border2_corner8_gray);
					tvName.setTextColor(Color.parseColor("#444444"));
					layoutBg.setClickable(true);
				}
				Log.e("reset_guige:", "ys_id:" + ys_id + "cm_id:" + cm_id);
			} else {// 有尺码
				Log.e("reset_guige:", "yanse no,chima have");
				// Names are looked up only in the first entry's chima list, the same list the
				// tiles were built from.
				String select_name = get_name_from_cmid(cm_id, this.list);
				for (int i = 0; i < arr_Guige.size(); i++) {
					LinearLayout layoutBg = (LinearLayout) arr_Guige.get(i);
					LinearLayout layout = (LinearLayout) layoutBg.getChildAt(0);
					LinearLayout layoutName = layout;
					TextView tvName = (TextView) layoutName.getChildAt(0);
					// 与默认尺码相同，点亮
					if (tvName.getText().equals(select_name)) {
						layoutName
								.setBackgroundResource(R.drawable.xj_border2_corner8_red);
						tvName.setTextColor(getResources().getColor(
								R.color.mainColor));
						layoutBg.setClickable(true);
					} else {// 与默认尺码不同，去掉点亮
						layoutName
								.setBackgroundResource(R.drawable.xj_border2_corner8_gray);
						tvName.setTextColor(Color.parseColor("#444444"));
						layoutBg.setClickable(true);
					}
				}
				Log.e("reset_guige:", "ys_id:" + ys_id + "cm_id:" + cm_id);
			}
		} else {// 有颜色
			if (cm_id.equals("")) { // 颜色已经选了，点亮所有有货的尺码
				Log.e("reset_guige:", "yanse have chima no");
				for (int i = 0; i < this.list.size(); i++) {
					String myId = this.list.get(i).get("id").toString();
					// Only the entry equal to the chosen ys_id is examined; with no match, no tile
					// is touched.
					if (myId.equals(ys_id)) {
						List<Map<String, Object>> chima = MyCommon
								.getlistForJson(this.list.get(i).get("chima")
										.toString());
						for (int j = 0; j < chima.size(); j++) {
							String id = chima.get(j).get("id").toString();
							String name = chima.get(j).get("name").toString();
							for (int m = 0; m < arr_Guige.size(); m++) {
								LinearLayout layoutBg = (LinearLayout) arr_Guige
										.get(m);
								LinearLayout layout = (LinearLayout) layoutBg
										.getChildAt(0);
								LinearLayout layoutName = layout;
								TextView tvName = (TextView) layoutName
										.getChildAt(0);
								if (tvName.getText().equals(name)) {
									String chima_yanse_number = get_number_from_ys_id_cm_id(
											ys_id, id, this.list);
									if (Integer.parseInt(chima_yanse_number) > 0) {
										layoutName
												.setBackgroundResource(R.drawable.xj_border2_corner8_gray);
										tvName.setTextColor(Color.parseColor("#444444"));
										layoutBg.setClickable(true);
									} else {
										layoutName
												.setBackgroundResource(R.drawable.xj_corner3_bg_eee);
										tvName.setTextColor(Color
												.parseColor("#aaaaaa"));
										layoutBg.setClickable(false);
									}
								}
							}
						}
					}

				}
				Log.e("reset_guige:", "ys_id:" + ys_id + "cm_id:" + cm_id);
			} else {// 颜色和尺码都选了，判断有无数据
				Log.e("reset_guige:", "yanse have chima have");
				for (int i = 0; i < this.list.size(); i++) {
					String myId = this.list.get(i).get("id").toString();
					if (myId.equals(ys_id)) {
						List<Map<String, Object>> chima = MyCommon
								.getlistForJson(this.list.get(i).get("chima")
										.toString());
						for (int j = 0; j < chima.size(); j++) {
							String id = chima.get(j).get("id").toString();
							String name = chima.get(j).get("name").toString();
							for (int m = 0; m < arr_Guige.size(); m++) {
								LinearLayout layoutBg = (LinearLayout) arr_Guige
										.get(m);
								LinearLayout layout = (LinearLayout) layoutBg
										.getChildAt(0);
								LinearLayout layoutName = layout;
								TextView tvName = (TextView) layoutName
										.getChildAt(0);
								if (tvName.getText().equals(name)) {
									String chima_yanse_number = get_number_from_ys_id_cm_id(
											ys_id, id, this.list);
									// The chosen size tile is highlighted only while it has stock
									// for the chosen yanse; otherwise cm_id is cleared.
									if (id.equals(cm_id)) {
										if (Integer.parseInt(chima_yanse_number) > 0) {
											layoutName
													.setBackgroundResource(R.drawable.xj_border2_corner8_red);
											tvName.setTextColor(getResources()
													.getColor(
															R.color.mainColor));
											layoutBg.setClickable(true);
										} else {
											layoutName
													.setBackgroundResource(R.drawable.xj_corner3_bg_eee);
											tvName.setTextColor(Color
													.parseColor("#aaaaaa"));
											layoutBg.setClickable(false);
											// Clears the shared size selection, but this pass
											// still compares against the local cm_id.
											MyCom.set_cm_id("");
										}
									} else {
										if (Integer.parseInt(chima_yanse_number) > 0) {
											layoutName
													.setBackgroundResource(R.drawable.xj_border2_corner8_gray);
											tvName.setTextColor(Color.parseColor("#444444"));
											layoutBg.setClickable(true);
										} else {
											layoutName
													.setBackgroundResource(R.drawable.xj_corner3_bg_eee);
											tvName.setTextColor(Color
													.parseColor("#aaaaaa"));
											layoutBg.setClickable(false);
										}
									}
								}
							}
						}
					}
				}
				Log.e("reset_guige:", "ys_id:" + ys_id + "cm_id:" + cm_id);
			}
		}
	}

	/**
	 * Searches only data.get(0)'s chima list and returns the first name whose id matches, or ""
	 * when none does; data must not be empty.
	 */
	public String get_name_from_cmid(String id, List<Map<String, Object>> data) {
		String result = "";
		List<Map<String, Object>> chima = MyCommon.getlistForJson(data.get(0)
				.get("chima").toString());
		for (int i = 0; i < chima.size(); i++) {
			if (chima.get(i).get("id").toString().equals(id)) {
				result = chima.get(i).get("name").toString();
				return result;
			}
		}
		return result;
	}

	/**
	 * Linear scan of the top-level entries; the first id match wins, and "" comes back for no
	 * match or an empty list.
	 */
	public String get_name_from_ysid(String id, List<Map<String, Object>> data) {
		String result = "";
		for (int i = 0; i < data.size(); i++) {
			if (data.get(i).get("id").toString().equals(id)) {
				result = data.get(i).get("name").toString();
				return result;
			}
		}
		return result;
	}

	/**
	 * Finds the entry whose id is ys_id, then the chima item whose id is cm_id, and returns its
	 * "number". If no chima item matches, it returns the entry's own "number" if present, else "".
	 * Example: entry {id "2", number "7", chima [{id "10", number "0"}]} gives "0" for ("2","10"),
	 * "7" for ("2",""), and "" for ("9","10").
	 */
	public String get_number_from_ys_id_cm_id(String ys_id, String cm_id,
			List<Map<String, Object>> data) {
		String result = "";
		for (int i = 0; i < data.size(); i++) {
			if (data.get(i).get("id").toString().equals(ys_id)) {
				List<Map<String, Object>> chima = MyCommon
						.getlistForJson(data.get(i).get("chima").toString());
				for (int j = 0; j < chima.size(); j++) {
					if (chima.get(j).get("id").toString().equals(cm_id)) {
						result = chima.get(j).get("number").toString();
						return result;
					}
				}
				// 如果没尺码，有颜色继续执行这默认值
				if (data.get(i).get("number") != null)
					result = data.get(i).get("number").toString();
				return result;
			}
		}
		return result;
	}

	/**
	 * Inflation path: reads the gravity attribute but builds no tiles.
	 */
	public MYFlowLayout_YuE(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MYFlowLayout_YuE(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.FlowLayout, defStyle, 0);
		try {
			// Reads the first attribute of the FlowLayout styleable; only positive values are
			// applied, so the -1 fallback keeps the default gravity.
			int index = a.getInt(0, -1);
			if (index > 0)
				setGravity(index);
		} finally {
			// The finally block recycles the TypedArray even if reading fails.
			a.recycle();
		}
	}

	/**
	 * Computes its size by replaying the row wrapping. Each visible child is measured by
	 * measureChildWithMargins and then again with an explicit spec, and the second measurement
	 * sets the sizes used here and in onLayout.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// Content width available to a row, excluding horizontal padding.
		int sizeWidth = MeasureSpec.getSize(widthMeasureSpec)
				- getPaddingLeft() - getPaddingRight();
		int sizeHeight = MeasureSpec.getSize(heightMeasureSpec);
		int modeWidth = MeasureSpec.getMode(widthMeasureSpec);
		int modeHeight = MeasureSpec.getMode(heightMeasureSpec);

		final int paddingH = getPaddingTop() + getPaddingBottom();

		final int count = getChildCount();
		int maxChildWidth = 0;

		int height = paddingH;
		int lineWidth = 0;
		int lineHeight = 0;
		for (int i = 0; i < count; ++i) {
			final View child = getChildAt(i);
			// A row's height is added to the total only when a row breaks or the last child is
			// reached; a GONE last child still flushes the pending row.
			final boolean isLastChild = (i == (count - 1));

			if (child.getVisibility() == GONE) {
				if (isLastChild) {
					maxChildWidth = Math.max(maxChildWidth, lineWidth);
					height += lineHeight;
				}
			} else {
				final int oldLineWidth = lineWidth;
				measureChildWithMargins(child, widthMeasureSpec, lineWidth,
						heightMeasureSpec, height);

				LayoutParams lp = (LayoutParams) child.getLayoutParams();
				final int cw;
				int cMode;
				// MATCH_PARENT children get the full width minus their margins exactly,
				// WRAP_CONTENT (negative) children may use up to the full width, and fixed widths
				// are used as given.
				if (lp.width == LayoutParams.FILL_PARENT) {
					cw = sizeWidth - (lp.leftMargin + lp.rightMargin);
					cMode = MeasureSpec.EXACTLY;
				} else if (lp.width < 0) {
					cw = sizeWidth;
					cMode = MeasureSpec.AT_MOST;
				} else {
					cw = lp.width;
					cMode = MeasureSpec.EXACTLY;
				}

				final int ch;
				int cHMode;
				// Fixed heights are exact; otherwise the child may use up to the parent's height,
				// or any height when the parent's height is unspecified.
				if (lp.height >= 0) {
					ch = lp.height;
					cHMode = MeasureSpec.EXACTLY;
				} else {
					if (modeHeight == MeasureSpec.UNSPECIFIED) {
						ch = 0;
						cHMode = MeasureSpec.UNSPECIFIED;
					} else {
						ch = sizeHeight;
						cHMode = MeasureSpec.AT_MOST;
					}
				}

				child.measure(MeasureSpec.makeMeasureSpec(cw, cMode),
						MeasureSpec.makeMeasureSpec(ch, cHMode));
				final int childWidth = child.getMeasuredWidth()
						+ lp.leftMargin + lp.rightMargin;

				lineWidth += childWidth;
				// Example with sizeWidth 1000 and 360 px children: 360, 720, then 1080 > 1000, so
				// the third child opens a row, the first row's height is added and lineWidth
				// restarts at 360.
				if (lineWidth > sizeWidth) {
					maxChildWidth = Math.max(maxChildWidth, oldLineWidth);
					height += lineHeight;
					lineWidth = childWidth;
					lineHeight = child.getMeasuredHeight() + lp.topMargin
							+ lp.bottomMargin;
				} else {
					lineHeight = Math.max(
							lineHeight,
							child.getMeasuredHeight() + lp.topMargin
									+ lp.bottomMargin);
				}

				if (isLastChild) {
					maxChildWidth = Math.max(maxChildWidth, lineWidth);
					height += lineHeight;
				}
			}
		}

		// An EXACTLY width is used as given; otherwise the widest row plus horizontal padding. Any
		// height mode but EXACTLY, AT_MOST included, uses the summed row heights plus vertical
		// padding.
		final int widthSize = modeWidth == MeasureSpec.EXACTLY ? MeasureSpec.getSize(widthMeasureSpec)
				: maxChildWidth + getPaddingLeft() + getPaddingRight();
		final int heightSize = (modeHeight == MeasureSpec.EXACTLY) ? sizeHeight
				: height;
		setMeasuredDimension(widthSize, heightSize);
	}

	/**
	 * Splits the visible children into rows again using their measured sizes. It records each
	 * row's height and left offset, which comes from the horizontal gravity and the row's leftover
	 * width. It then places each child using the row top, its own vertical gravity and the offset
	 * from the parent's vertical gravity.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		mLines.clear();
		mLineHeights.clear();
		mLineMargins.clear();

		final int width = getWidth() - getPaddingLeft() - getPaddingRight();
		final int height = getHeight();

		int linesSumHeight = getPaddingTop();

		List<View> lineViews = new ArrayList<View>();
		float horizontalGravityFactor;
		// Masking reduces START to LEFT (factor 0) and END to RIGHT (factor 1); CENTER_HORIZONTAL
		// gives 0.5.
		switch (mGravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
		case Gravity.CENTER_HORIZONTAL:
			horizontalGravityFactor = .5f;
			break;
		case Gravity.RIGHT:
			horizontalGravityFactor = 1;
			break;
		default:
			horizontalGravityFactor = 0;
		}

		int lineHeight = 0;
		int lineWidth = 0;

		final int count = getChildCount();
		for (int i = 0; i < count; ++i) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			LayoutParams lp = (LayoutParams) child.getLayoutParams();

			final int childWidth = child.getMeasuredWidth() + lp.leftMargin
					+ lp.rightMargin;
			final int childHeight = child.getMeasuredHeight() + lp.bottomMargin
					+ lp.topMargin;

			// If the first child of a row is already wider than the content width, the empty row
			// before it is recorded with height 0.
			if (lineWidth + childWidth > width) {
				mLineHeights.add(lineHeight);
				mLines.add(lineViews);
				// Example: width 1000, a 720 px row and centered gravity give (280 * 0.5) = 140
				// plus paddingLeft.
				mLineMargins.add((int) ((width - lineWidth)
						* horizontalGravityFactor) + getPaddingLeft());

				linesSumHeight += lineHeight;

				lineHeight = 0;
				lineWidth = 0;
				lineViews = new ArrayList<View>();
			}

			lineWidth += childWidth;
			lineHeight = Math.max(lineHeight, childHeight);
			lineViews.add(child);
		}
		// The last row is always recorded, so with no visible children mLines holds one empty row.
		mLineHeights.add(lineHeight);
		mLines.add(lineViews);
		mLineMargins.add((int) ((width - lineWidth) * horizontalGravityFactor) + getPaddingLeft());

		linesSumHeight += lineHeight;

		final int verticalGravity = mGravity & Gravity.VERTICAL_GRAVITY_MASK;
		final int childrenStartTop;
		switch (verticalGravity) {
		case Gravity.CENTER_VERTICAL:
			// linesSumHeight includes paddingTop; e.g. height 500 and total 300 centered gives a
			// 100 px shift for every row.
			childrenStartTop = (height - linesSumHeight) / 2;
			break;
		case Gravity.BOTTOM:
			childrenStartTop = height - linesSumHeight;
			break;
		default:
			childrenStartTop = 0;
		}

		int al, at, ar, ab;

		final int numLines = mLines.size();
		int top = getPaddingTop();
		for (int i = 0; i < numLines; ++i) {
			final int lineHeight2 = mLineHeights.get(i);
			final List<View> children = mLines.get(i);
			final int lineMargin = mLineMargins.get(i);

			final int childrenCount = children.size();
			int left = lineMargin;
			for (int j = 0; j < childrenCount; ++j) {
				final View child = children.get(j);

				if (child.getVisibility() == GONE)
					continue;

				final LayoutParams lp = (LayoutParams) child.getLayoutParams();

				// A MATCH_PARENT height child is measured again to fill its row height exactly,
				// minus its vertical margins.
				if (lp.height == LayoutParams.FILL_PARENT) {
					// Width is taken from the last line's width
					final int cWidth;
					final int cWidthMode;

					if (lp.width == LayoutParams.FILL_PARENT) {
						cWidth = lineWidth;
						cWidthMode = MeasureSpec.EXACTLY;
					} else if (lp.width < 0) {
						cWidth = lineWidth;
						cWidthMode = MeasureSpec.AT_MOST;
					} else {
						cWidth = lp.width;
						cWidthMode = MeasureSpec.EXACTLY;
					}

					int maxHeight = lineHeight2 - lp.topMargin - lp.bottomMargin;
					child.measure(
							MeasureSpec.makeMeasureSpec(cWidth, cWidthMode),
							MeasureSpec.makeMeasureSpec(maxHeight,
									MeasureSpec.EXACTLY));
				}

				final int childWidth = child.getMeasuredWidth();
				final int childHeight = child.getMeasuredHeight();

				// Only a vertical lp.gravity is used, and the switch needs the exact value, so a
				// mix such as CENTER_VERTICAL|LEFT falls through to top.
				int gravity = -1;
				if (Gravity.isVertical(lp.gravity)) {
					gravity = lp.gravity;
				}

				int childTop = top;
				switch (gravity) {
				case Gravity.CENTER:
				case Gravity.CENTER_VERTICAL:
					childTop = top
							+ (lineHeight2 - childHeight - lp.topMargin - lp.bottomMargin) / 2;
					break;
				case Gravity.BOTTOM:
					childTop = top + lineHeight2 - childHeight - lp.topMargin
							- lp.bottomMargin;
					break;
				case Gravity.TOP:
				default:
					break;
				}

				// Left and top margins offset the child inside its slot; the whole row block is
				// shifted by childrenStartTop.
				al = left + lp.leftMargin;
				at = childTop + lp.topMargin + childrenStartTop;

				ar = al + childWidth;
				ab = at + childHeight;

				child.layout(al, at, ar, ab);

				// Advances by the child's full slot, margins included, matching the widths summed
				// while building the row.
				left += childWidth + lp.leftMargin + lp.rightMargin;
			}
			top += lineHeight2;
		}
	}

	/**
	 * Converts foreign params so every child carries this class's LayoutParams, which onMeasure
	 * and onLayout cast to.
	 */
	@Override
	protected LayoutParams generateLayoutParams(
			ViewGroup.LayoutParams p) {
		return new LayoutParams(p);
	}

	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new LayoutParams(getContext(), attrs);
	}

	/**
	 * Children added without params fill the parent in both directions.
	 */
	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return super.checkLayoutParams(p) && p instanceof LayoutParams;
	}

	/**
	 * Compares the raw value before filling defaults. A value without a horizontal part gets START
	 * (or LEFT before API 14), and one without a vertical part gets TOP. A layout is requested
	 * only when the value changes.
	 */
	public void setGravity(int gravity) {
		if (mGravity != gravity) {
			if ((Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK & gravity) == 0) {
				gravity |= (isIcs() ? Gravity.START : Gravity.LEFT);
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
	 * API 14 is the first level where Gravity.START is used instead of LEFT.
	 */
	private static boolean isIcs() {
		return Build.VERSION.SDK_INT >= 14;
	}

	/**
	 * Margin params plus a per-child vertical gravity; -1 means none and leaves the child at its
	 * row's top.
	 */
	public static class LayoutParams extends MarginLayoutParams {
		public int gravity = -1;

		public LayoutParams(Context c, AttributeSet attrs) {
			super(c, attrs);

			TypedArray a = c.obtainStyledAttributes(attrs,
					R.styleable.FlowLayout_Layout);
			try {
				// Taken from the first attribute of the FlowLayout_Layout styleable, -1 when
				// absent.
				gravity = a.getInt(0, -1);
			} finally {
				a.recycle();
			}
		}

		public LayoutParams(int width, int height) {
			super(width, height);
		}

		public LayoutParams(android.view.ViewGroup.LayoutParams source) {
			super(source);
		}
	}
}

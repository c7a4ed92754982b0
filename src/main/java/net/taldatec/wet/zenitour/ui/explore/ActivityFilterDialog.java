/*
 * Shows a full-height filter panel with six grid sections of options, each backed by a
 * single-choice adapter; on confirm it passes the first checked item of each section to a
 * FilterListener. The sort section is filled locally in onCreate, while the other five are fetched
 * from the server with the current city and selections as POST parameters. Every checkbox click in
 * any section calls back into the dialog to fetch the options again, so the lists and their
 * enabled states follow the current choices. show() starts a fetch only until one response has
 * been fully parsed.
 */
package net.taldatec.wet.zenitour.ui.explore;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;

import com.baidu.location.BDLocation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.taldatec.wet.zenitour.R;
import net.taldatec.wet.zenitour.base.BaseActivity;
import net.taldatec.wet.zenitour.bean.SimpleBean;
import net.taldatec.wet.zenitour.common.CommonData;
import net.taldatec.wet.zenitour.util.LocationUtil;
import net.taldatec.wet.zenitour.util.net.HttpListener;
import net.taldatec.wet.zenitour.util.net.HttpTool;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityFilterDialog extends Dialog implements
		View.OnClickListener {

	/**
	 * Kept as an Activity rather than a Context because onCreate needs its WindowManager and the
	 * HTTP listener casts it to BaseActivity.
	 */
	protected Activity mContext;
	/**
	 * The six adapters are created in onCreate, so they are null until the dialog has been
	 * created; getData(params) reads five of them.
	 */
	private MyAdapter actionTimeAdapter;
	private MyAdapter addressAdapter;
	private MyAdapter ageAdapter;
	private MyAdapter subjectAdapter;
	private MyAdapter typeAdapter;
	private MyAdapter sortTypeAdapter;
	private FilterListener listener;

	/**
	 * Cached after the first usable location result, so later fetches skip the location lookup.
	 */
	private String city;

	/**
	 * Set only after a response has been fully parsed; while it is false, each show() starts a new
	 * fetch.
	 */
	private boolean getSuccess;

	/**
	 * Any argument may be null when nothing is checked in that section.
	 */
	public interface FilterListener {
		public void onConfirm(SimpleBean type, SimpleBean subject,
							  SimpleBean age, SimpleBean address, SimpleBean sortType, SimpleBean actionTime);
	}

	public ActivityFilterDialog(Activity context) {
		super(context, R.style.dialog_full);
		this.mContext = context;
	}

	/**
	 * With no city yet, the request waits for the location callback; if the location or its city
	 * is null, no request is sent and getSuccess stays false, so the next show() tries again.
	 */
	private void getData() {

		final Map<String, Object> params = new HashMap<String, Object>();
		if (!TextUtils.isEmpty(city)) {
			params.put("city", city);
			getData(params);
		} else {
			LocationUtil.getLocation(new LocationUtil.ILocation() {

				@Override
				public void locationCompleted(BDLocation location) {
					if (location != null && location.getCity() != null) {
						// replaceAll removes every "市", not only a trailing one; "北京市" becomes
						// "北京".
						city = location.getCity().replaceAll("市", "");
						params.put("city", city);
						getData(params);
					}
				}
			});

		}
	}

	/**
	 * Adds the id of the first checked item of five sections to params; the sort selection is
	 * never sent, and sections with nothing checked add no key.
	 */
	private void getData(final Map<String, Object> params) {
		SimpleBean type = null, subject = null, age = null, address = null, actionTime =null;
		ArrayList<SimpleBean> checkedList = typeAdapter.getCheckedList();
		if (checkedList != null && !checkedList.isEmpty())
			type = checkedList.get(0);
		checkedList = subjectAdapter.getCheckedList();
		if (checkedList != null && !checkedList.isEmpty())
			subject = checkedList.get(0);
		checkedList = ageAdapter.getCheckedList();
		if (checkedList != null && !checkedList.isEmpty())
			age = checkedList.get(0);
		checkedList = addressAdapter.getCheckedList();
		if (checkedList != null && !checkedList.isEmpty())
			address = checkedList.get(0);
		checkedList =actionTimeAdapter.getCheckedList();
		if(checkedList != null && !checkedList.isEmpty())
			actionTime =checkedList.get(0);
		if (type != null)
			params.put("type", type.id);
		if (subject != null)
			params.put("subject", subject.id);
		// The address section is sent as "countryPosition" and age as "ageSize", the same keys
		// read back from the response below.
		if (address != null)
			params.put("countryPosition", address.id);
		if(actionTime != null)
			params.put("actionTime", actionTime.id);
		if (age != null)
			params.put("ageSize", age.id);
		HttpTool.doPost(mContext, CommonData.SERVER + "/api/activity/app/options", params,
				new HttpListener((BaseActivity) mContext) {

					@Override
					public void onComplete(JSONObject result) throws Exception {
						// Each of the five arrays is parsed the same way, into beans carrying id,
						// name and the "choose" value as label.
						JSONObject obj = result.optJSONObject("result");
						JSONArray arr = obj.optJSONArray("type");
						List<SimpleBean> list = new ArrayList<SimpleBean>();
						for (int i = 0; i < arr.length(); i++) {
							JSONObject item = arr.optJSONObject(i);
							SimpleBean bean = new SimpleBean();
							bean.id = item.optString("id");
							bean.name = item.optString("name");
							// optString yields "" for a missing "choose", and getView disables any
							// option whose label is neither null nor "1", so such an option shows
							// as disabled.
							bean.label = item.optString("choose");
							list.add(bean);
						}
						// setList swaps the items but keeps the adapter's checkedList; getView
						// matches by id, so a choice from the old list still shows as checked if
						// the new list has the same id.
						typeAdapter.setList(list);
						arr = obj.optJSONArray("actionTime");
						list = new ArrayList<SimpleBean>();
						for(int i=0; i<arr.length(); i++){
							JSONObject item = arr.optJSONObject(i);
							SimpleBean bean = new SimpleBean();
							bean.id = item.optString("id");
							bean.name = item.optString("name");
							bean.label = item.optString("choose");
							list.add(bean);
						}
						actionTimeAdapter.setList(list);
						arr = obj.optJSONArray("subject");
						list = new ArrayList<SimpleBean>();
						for (int i = 0; i < arr.length(); i++) {
							JSONObject item = arr.optJSONObject(i);
							SimpleBean bean = new SimpleBean();
							bean.id = item.optString("id");
							bean.name = item.optString("name");
							bean.label = item.optString("choose");
							list.add(bean);
						}
						subjectAdapter.setList(list);
						arr = obj.optJSONArray("ageSize");
						list = new ArrayList<SimpleBean>();
						for (int i = 0; i < arr.length(); i++) {
							JSONObject item = arr.optJSONObject(i);
							SimpleBean bean = new SimpleBean();
							bean.id = item.optString("id");
							bean.name = item.optString("name");
							bean.label = item.optString("choose");
							list.add(bean);
						}
						ageAdapter.setList(list);
						arr = obj.optJSONArray("countryPosition");
						list = new ArrayList<SimpleBean>();
						for (int i = 0; i < arr.length(); i++) {
							JSONObject item = arr.optJSONObject(i);
							SimpleBean bean = new SimpleBean();
							bean.id = item.optString("id");
							bean.name = item.optString("name");
							bean.label = item.optString("choose");
							list.add(bean);
						}
						addressAdapter.setList(list);
						// Reached only when all five arrays were parsed.
						getSuccess = true;

					}
				});
	}

	public void show() {
		// super.show() runs first so that, on the first show, onCreate has built the adapters
		// before getData reads them.
		super.show();
		if (!getSuccess)
			getData();
	}

	/**
	 * With no listener set, the confirm button neither reports nor dismisses.
	 */
	public void setFilterListener(FilterListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.explore_filter);
		WindowManager windowManager = mContext.getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// Full display width together with right gravity makes the panel cover the screen;
		// empty_view is the area whose clicks close it.
		lp.width = display.getWidth(); // 设置宽度
		getWindow().setAttributes(lp);
		getWindow().setGravity(Gravity.RIGHT);
		setCanceledOnTouchOutside(true);
		findViewById(R.id.titlelayout_func_btn).setOnClickListener(this);
		findViewById(R.id.empty_view).setOnClickListener(this);
		findViewById(R.id.clear).setOnClickListener(this);
		findViewById(R.id.confirm).setOnClickListener(this);
		actionTimeAdapter = new MyAdapter(mContext);
		GridView actiontimeGridView = (GridView)findViewById(R.id.filter_actiontime_gv);
		actiontimeGridView.setAdapter(actionTimeAdapter);
		addressAdapter = new MyAdapter(mContext);
		GridView addressGridView = (GridView) findViewById(R.id.filter_address_gv);
		addressGridView.setAdapter(addressAdapter);
		ageAdapter = new MyAdapter(mContext);
		GridView ageGridView = (GridView) findViewById(R.id.filter_age_gv);
		ageGridView.setAdapter(ageAdapter);
		subjectAdapter = new MyAdapter(mContext);
		GridView subjectGridView = (GridView) findViewById(R.id.filter_subject_gv);
		subjectGridView.setAdapter(subjectAdapter);
		typeAdapter = new MyAdapter(mContext);
		GridView typeGridView = (GridView) findViewById(R.id.filter_type_gv);
		typeGridView.setAdapter(typeAdapter);
		sortTypeAdapter = new MyAdapter(mContext);
		GridView sortGridView = (GridView) findViewById(R.id.filter_sort_gv);
		sortGridView.setAdapter(sortTypeAdapter);
		// The sort section is the only one filled locally and is not replaced by server results.
		sortTypeAdapter.setList(CommonData.getSortTypeList());
		findViewById(R.id.filter_address_expand).setOnClickListener(this);
		findViewById(R.id.filter_age_expand).setOnClickListener(this);
		findViewById(R.id.filter_subject_expand).setOnClickListener(this);
		findViewById(R.id.filter_type_expand).setOnClickListener(this);
		findViewById(R.id.filter_sort_expand).setOnClickListener(this);
		findViewById(R.id.filter_actiontime_expand).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The empty area and the title button both close without calling the listener.
		case R.id.empty_view:
			dismiss();
			break;
		case R.id.titlelayout_func_btn:
			dismiss();
			break;
		// Each expand case toggles its grid between VISIBLE and GONE and swaps the arrow icon; v
		// is cast to ImageView, so these ids must be ImageViews in the layout.
		case R.id.filter_address_expand: {
			View gd = findViewById(R.id.filter_address_gv);
			if (gd.getVisibility() == View.VISIBLE) {
				gd.setVisibility(View.GONE);
				((ImageView) v).setImageResource(R.drawable.item_bottom);

			} else {
				gd.setVisibility(View.VISIBLE);
				((ImageView) v).setImageResource(R.drawable.item_top);
			}
			break;
		}
		case R.id.filter_age_expand: {
			View gd = findViewById(R.id.filter_age_gv);
			if (gd.getVisibility() == View.VISIBLE) {
				gd.setVisibility(View.GONE);
				((ImageView) v).setImageResource(R.drawable.item_bottom);

			} else {
				gd.setVisibility(View.VISIBLE);
				((ImageView) v).setImageResource(R.drawable.item_top);
			}
			break;
		}
		case R.id.filter_actiontime_expand:{
			View gd = findViewById(R.id.filter_actiontime_gv);
			if (gd.getVisibility() == View.VISIBLE) {
				gd.setVisibility(View.GONE);
				((ImageView) v).setImageResource(R.drawable.item_bottom);

			} else {
				gd.setVisibility(View.VISIBLE);
				((ImageView) v).setImageResource(R.drawable.item_top);
			}
			break;
		}
		case R.id.filter_subject_expand: {
			View gd = findViewById(R.id.filter_subject_gv);
			if (gd.getVisibility() == View.VISIBLE) {
				gd.setVisibility(View.GONE);
				((ImageView) v).setImageResource(R.drawable.item_bottom);

			} else {
				gd.setVisibility(View.VISIBLE);
				((ImageView) v).setImageResource(R.drawable.item_top);
			}
			break;
		}
		case R.id.filter_type_expand: {
			View gd = findViewById(R.id.filter_type_gv);
			if (gd.getVisibility() == View.VISIBLE) {
				gd.setVisibility(View.GONE);
				((ImageView) v).setImageResource(R.drawable.item_bottom);

			} else {
				gd.setVisibility(View.VISIBLE);
				((ImageView) v).setImageResource(R.drawable.item_top);
			}
			break;
		}
		case R.id.filter_sort_expand: {
			View gd = findViewById(R.id.filter_sort_gv);
			if (gd.getVisibility() == View.VISIBLE) {
				gd.setVisibility(View.GONE);
				((ImageView) v).setImageResource(R.drawable.item_bottom);

			} else {
				gd.setVisibility(View.VISIBLE);
				((ImageView) v).setImageResource(R.drawable.item_top);
			}
			break;
		}
		// Labels go back to "1", enabling every option, and checked items are cleared; no fetch
		// follows, and an adapter whose list is null or empty keeps its checked items because
		// reset skips it.
		case R.id.clear:
			addressAdapter.reset();
			ageAdapter.reset();
			subjectAdapter.reset();
			typeAdapter.reset();
			sortTypeAdapter.reset();
			actionTimeAdapter.reset();
			break;
		// Unlike getData(params), this also reads the sort selection.
		case R.id.confirm: {
			if (listener != null) {
				SimpleBean type = null, subject = null, age = null, address = null, sortType = null, actionTime =null;
				ArrayList<SimpleBean> checkedList = typeAdapter.getCheckedList();
				if (checkedList != null && !checkedList.isEmpty())
					type = checkedList.get(0);
				checkedList = subjectAdapter.getCheckedList();
				if (checkedList != null && !checkedList.isEmpty())
					subject = checkedList.get(0);
				checkedList = ageAdapter.getCheckedList();
				if (checkedList != null && !checkedList.isEmpty())
					age = checkedList.get(0);
				checkedList = addressAdapter.getCheckedList();
				if (checkedList != null && !checkedList.isEmpty())
					address = checkedList.get(0);
				checkedList = sortTypeAdapter.getCheckedList();
				if (checkedList != null && !checkedList.isEmpty())
					sortType = checkedList.get(0);
				checkedList = actionTimeAdapter.getCheckedList();
				if(checkedList !=null && !checkedList.isEmpty())
					actionTime = checkedList.get(0);
				listener.onConfirm(type, subject, age, address, sortType, actionTime);
				dismiss();
			}
			break;
		}
		default:
			break;

		}

	}

	/**
	 * Clicks keep at most one item in checkedList, while setCheckedList can store several.
	 */
	public class MyAdapter extends BaseAdapter {

		private List<SimpleBean> list;
		private Context context;
		/**
		 * getCheckedList returns this same list, not a copy, so callers see its current contents.
		 */
		private ArrayList<SimpleBean> checkedList = new ArrayList<SimpleBean>();

		public MyAdapter(Context context) {
			this.context = context;
		}

		public void setList(List<SimpleBean> list) {
			this.list = list;
			notifyDataSetChanged();
		}

		public void reset() {
			if (list != null && list.size() > 0) {
				for (SimpleBean b : list) {
					b.label = "1";
				}
				checkedList.clear();
				notifyDataSetChanged();
			}
		}

		/**
		 * Matches incoming beans to list items by id, with a null id matching only a null id, and
		 * stores the list's own instance of the first match; incoming ids [a, a] give two
		 * references to the same item.
		 */
		public void setCheckedList(ArrayList<SimpleBean> checkedList) {
			this.checkedList.clear();
			if (list != null && checkedList != null) {
				for (SimpleBean s : checkedList)
					for (int i = 0; i < list.size(); i++) {
						SimpleBean simpleBean = list.get(i);
						if (s.id == null) {
							if (simpleBean.id == null) {
								this.checkedList.add(simpleBean);
								break;
							}
						} else if (s.id.equals(simpleBean.id)) {
							this.checkedList.add(simpleBean);
							break;
						}
					}
			}
		}

		public ArrayList<SimpleBean> getCheckedList() {
			return checkedList;
		}

		@Override
		public int getCount() {
			return list == null ? 0 : list.size();
		}

		@Override
		public Object getItem(int position) {
			// Items are read from list directly, so getItem and getItemId are not used by this
			// dialog.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled view keeps its old click listener until it is replaced below.
			if (convertView == null)
				convertView = LayoutInflater.from(context).inflate(
						R.layout.explore_filter_item, null);
			final CheckBox radioButton = (CheckBox) convertView
					.findViewById(R.id.item_rb);
			final SimpleBean t = list.get(position);
			radioButton.setText(t.name);
			// Enabled options show checked only when their id is in checkedList; disabled ones are
			// forced unchecked.
			if (t.label == null || "1".equals(t.label)) {
				radioButton.setEnabled(true);
				boolean flag = false;
				for (SimpleBean bean : checkedList) {
					if (bean.id.equals(t.id)) {
						flag = true;
						break;
					}
				}
				radioButton.setChecked(flag);
			} else {
				radioButton.setEnabled(false);
				radioButton.setChecked(false);
			}
			radioButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The CheckBox has already toggled itself, so isChecked() is the new state:
					// unchecking empties the section, and checking replaces any earlier choice
					// with t. Both branches call the dialog's getData(), which reuses the cached
					// city and refreshes all five server lists, even after a click in the sort
					// section.
					if (!radioButton.isChecked()) {
						checkedList.clear();
						notifyDataSetChanged();
						getData();
					} else {
						checkedList.clear();
						checkedList.add(t);
						notifyDataSetChanged();
						getData();
					}
				}
			});

			return convertView;

		}

	}

}

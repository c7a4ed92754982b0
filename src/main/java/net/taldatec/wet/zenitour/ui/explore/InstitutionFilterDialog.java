/*
 * Shows a full-width filter panel anchored to the right, with single-choice grids for institution
 * type, subject, area and sort order; the type, subject and area grids are filled from the server
 * options endpoint. Each display fetches options for the current city until one fetch succeeds,
 * and the city comes from a location lookup when none is cached. A tap on a grid item replaces
 * that grid's selection and fetches options again with the chosen type, subject and area, and each
 * returned item's label decides whether it can be picked. Confirm passes the first selected item
 * of each grid, or null, to the registered FilterListener and closes the panel.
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
import android.view.View.OnClickListener;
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

public class InstitutionFilterDialog extends Dialog implements OnClickListener {

	/**
	 * Owning activity. Its window manager sizes the panel, and it is cast to BaseActivity for the
	 * HTTP listener, so it must be one.
	 */
	protected Activity mContext;
	private FilterListener listener;
	private MyAdapter typeAdapter;
	private MyAdapter subjectAdapter;
	private MyAdapter ageAdapter;
	private MyAdapter sortTypeAdapter;
	private MyAdapter addressAdapter;
	/**
	 * Set only after an options response has been fully parsed. While it is false, each show()
	 * fetches again.
	 */
	private boolean getSuccess;
	/**
	 * City name with its trailing 市 removed. It is cached from the first usable location fix and
	 * sent as the city parameter on every later options request.
	 */
	private String city;

	public InstitutionFilterDialog(Activity context) {
		super(context, R.style.dialog_full);
		mContext = context;
	}

	/**
	 * Only one listener is kept. With none set, Confirm does nothing and the panel stays open.
	 */
	public void setFilterListener(FilterListener listener) {
		this.listener = listener;

	}

	// 获取筛选项数据（类型、科目、地区）
	private void getData() {
		// A new map is built on each call. When no city is cached, the request waits for the
		// location callback, and if the fix or its city is null no request is made.
		final Map<String, Object> params = new HashMap<String, Object>();
		if (!TextUtils.isEmpty(city)) {
			params.put("city", city);
			getData(params);
		} else {

			LocationUtil.getLocation(new LocationUtil.ILocation() {
				@Override
				public void locationCompleted(BDLocation location) {
					if (location != null && location.getCity() != null) {
						// Caching the stripped name lets later calls skip the location lookup.
						city = location.getCity().replaceAll("市", "");
						params.put("city", city);
						getData(params);
					}
				}
			});

		}
	}

	@Override
	public void show() {
		// The dialog appears before any data arrives, so the grids start empty or keep the options
		// loaded last time.
		super.show();

		if (!getSuccess) {
			getData();
		}

	}

	/**
	 * Adds the ids of the current type, subject and area selections to the caller's map; age and
	 * sort selections are not sent. Each grid holds at most one selection, so item 0 is the whole
	 * choice.
	 */
	private void getData(Map<String, Object> params) {
		SimpleBean type = null;
		SimpleBean subject = null;
		SimpleBean city = null;
		ArrayList<SimpleBean> checkedList = typeAdapter.getCheckedList();
		if (checkedList != null && !checkedList.isEmpty()) {// 如果有选择历史
			type = checkedList.get(0);
		}

		// 科目
		checkedList = subjectAdapter.getCheckedList();
		if (checkedList != null && !checkedList.isEmpty()) {// 如果有选择历史
			subject = checkedList.get(0);
		}

		// 地址
		checkedList = addressAdapter.getCheckedList();
		if (checkedList != null && !checkedList.isEmpty()) {// 如果有选择历史
			city = checkedList.get(0);
		}
		if (type != null)
			params.put("type", type.id);
		if (subject != null)
			params.put("subject", subject.id);
		if (city != null)
			params.put("countryPosition", city.id);
		// The context cast requires the dialog to be owned by a BaseActivity. The result object
		// holds three arrays, and each is parsed the same way into id, name and label, then
		// replaces the list of the matching grid.
		HttpTool.doPost(mContext, CommonData.SERVER + "/api/institution/app/options", params, new HttpListener((BaseActivity) mContext) {
			@Override
			public void onComplete(JSONObject json) throws Exception {
				JSONObject resultJson = json.optJSONObject("result");
				JSONArray typeJsonArray = resultJson.optJSONArray("type");
				List<SimpleBean> typeList = new ArrayList<SimpleBean>();
				for (int i = 0; i < typeJsonArray.length(); i++) {
					JSONObject jsonObject = typeJsonArray.optJSONObject(i);
					SimpleBean bean = new SimpleBean();
					bean.id = jsonObject.optString("id");
					bean.name = jsonObject.optString("name");
					// The choose value controls getView: null or "1" lets the item be tapped, and
					// any other value shows it disabled and unchecked.
					bean.label = jsonObject.optString("choose");
					typeList.add(bean);
				}
				// Replacing the list keeps the adapter's selection, which still shows as checked
				// only if the new list has an item with the same id.
				typeAdapter.setList(typeList);

				JSONArray subjectJsonArray = resultJson.optJSONArray("subject");
				List<SimpleBean> subjectList = new ArrayList<SimpleBean>();
				for (int i = 0; i < subjectJsonArray.length(); i++) {
					JSONObject jsonObject = subjectJsonArray.optJSONObject(i);
					SimpleBean bean = new SimpleBean();
					bean.id = jsonObject.optString("id");
					bean.name = jsonObject.optString("name");
					bean.label = jsonObject.optString("choose");
					subjectList.add(bean);
				}
				subjectAdapter.setList(subjectList);

				JSONArray addressJsonArray = resultJson.optJSONArray("countryPosition");
				List<SimpleBean> addressList = new ArrayList<SimpleBean>();
				for (int i = 0; i < addressJsonArray.length(); i++) {
					JSONObject jsonObject = addressJsonArray.optJSONObject(i);
					SimpleBean bean = new SimpleBean();
					bean.id = jsonObject.optString("id");
					bean.name = jsonObject.optString("name");
					bean.label = jsonObject.optString("choose");
					addressList.add(bean);
				}
				addressAdapter.setList(addressList);

				// Reached only after all three arrays are parsed, so a response that fails partway
				// leaves the next show() to retry.
				getSuccess = true;
			}
		});
	}

	/**
	 * Sizes the window to the display width and pins it to the right edge. It sends close, clear,
	 * confirm and the five expand arrows to onClick, and gives each grid its own adapter.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.explore_filter);
		WindowManager windowManager = mContext.getWindowManager(); // 为获取屏幕宽、高
		Display display = windowManager.getDefaultDisplay(); // 获取屏幕宽、高
		android.view.WindowManager.LayoutParams lp = getWindow().getAttributes(); // 获取对话框当前的参数值
		lp.width = display.getWidth(); // 宽度设置为全屏
		getWindow().setAttributes(lp); // 设置生效
		getWindow().setGravity(Gravity.RIGHT);
		setCanceledOnTouchOutside(true);
		findViewById(R.id.titlelayout_func_btn).setOnClickListener(this);
		findViewById(R.id.empty_view).setOnClickListener(this);
		findViewById(R.id.clear).setOnClickListener(this);
		findViewById(R.id.confirm).setOnClickListener(this);
		// The age and activity-time sections are hidden from the start. The age adapter is still
		// created because Clear and Confirm read it.
		findViewById(R.id.filter_age_gv).setVisibility(View.GONE);
		findViewById(R.id.filter_age_ll).setVisibility(View.GONE);
		findViewById(R.id.filter_actiontime_gv).setVisibility(View.GONE);
		findViewById(R.id.filter_actiontime_ll).setVisibility(View.GONE);

		addressAdapter = new MyAdapter(mContext);
		((GridView) findViewById(R.id.filter_address_gv)).setAdapter(addressAdapter);

		ageAdapter = new MyAdapter(mContext);
		((GridView) findViewById(R.id.filter_age_gv)).setAdapter(ageAdapter);

		subjectAdapter = new MyAdapter(mContext);
		((GridView) findViewById(R.id.filter_subject_gv)).setAdapter(subjectAdapter);

		typeAdapter = new MyAdapter(mContext);
		((GridView) findViewById(R.id.filter_type_gv)).setAdapter(typeAdapter);

		sortTypeAdapter = new MyAdapter(mContext);
		((GridView) findViewById(R.id.filter_sort_gv)).setAdapter(sortTypeAdapter);
		// Sort choices come from a fixed local list rather than the server, so they are available
		// before any fetch.
		sortTypeAdapter.setList(CommonData.getSortTypeList());

		findViewById(R.id.filter_address_expand).setOnClickListener(this);
		findViewById(R.id.filter_age_expand).setOnClickListener(this);
		findViewById(R.id.filter_subject_expand).setOnClickListener(this);
		findViewById(R.id.filter_type_expand).setOnClickListener(this);
		findViewById(R.id.filter_sort_expand).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		SimpleBean type;
		SimpleBean subject;
		SimpleBean age;
		SimpleBean city;
		SimpleBean sort;
		ArrayList<SimpleBean> checkedList;
		View gridView;
		switch (v.getId()) {
			// Both the title button and the empty area outside the panel close it without
			// notifying the listener.
			case R.id.titlelayout_func_btn:
			case R.id.empty_view:
				dismiss();
				break;
			case R.id.clear:
				// Clear makes every item tappable again and drops each selection. It does not
				// fetch options again or notify the listener.
				addressAdapter.reset();
				ageAdapter.reset();
				subjectAdapter.reset();
				typeAdapter.reset();
				sortTypeAdapter.reset();
				break;
			case R.id.confirm:

				if (listener != null) {
					type = null;
					subject = null;
					age = null;
					city = null;
					sort = null;
					checkedList = typeAdapter.getCheckedList();
					if (checkedList != null && !checkedList.isEmpty()) {// 如果有选择历史
						type = checkedList.get(0);
					}

					// 科目
					checkedList = subjectAdapter.getCheckedList();
					if (checkedList != null && !checkedList.isEmpty()) {// 如果有选择历史
						subject = checkedList.get(0);
					}

					// 适合年龄
					checkedList = ageAdapter.getCheckedList();
					if (checkedList != null && !checkedList.isEmpty()) {// 如果有选择历史
						age = checkedList.get(0);
					}

					// 地址
					checkedList = addressAdapter.getCheckedList();
					if (checkedList != null && !checkedList.isEmpty()) {// 如果有选择历史
						city = checkedList.get(0);
					}
					// 排序
					checkedList = sortTypeAdapter.getCheckedList();
					if (checkedList != null && !checkedList.isEmpty()) {// 如果有选择历史
						sort = checkedList.get(0);
					}

					// Each argument is that grid's single selection, or null when nothing is
					// chosen in it.
					listener.onConfirm(type, subject, age, city, sort);

					dismiss();
				}
				break;

			// Each expand arrow switches its grid between VISIBLE and GONE and swaps its icon:
			// item_bottom while collapsed, item_top while expanded. The cast requires v to be an
			// ImageView.
			case R.id.filter_address_expand:
				gridView = findViewById(R.id.filter_address_gv);
				if (gridView.getVisibility() == View.VISIBLE) {
					gridView.setVisibility(View.GONE);
					((ImageView) v).setImageResource(R.drawable.item_bottom);
				} else {
					gridView.setVisibility(View.VISIBLE);
					((ImageView) v).setImageResource(R.drawable.item_top);
				}
				break;
			case R.id.filter_age_expand:
				gridView = findViewById(R.id.filter_age_gv);
				if (gridView.getVisibility() == View.VISIBLE) {
					gridView.setVisibility(View.GONE);
					((ImageView) v).setImageResource(R.drawable.item_bottom);
				} else {
					gridView.setVisibility(View.VISIBLE);
					((ImageView) v).setImageResource(R.drawable.item_top);
				}
				break;
			case R.id.filter_subject_expand:
				gridView = findViewById(R.id.filter_subject_gv);
				if (gridView.getVisibility() == View.VISIBLE) {
					gridView.setVisibility(View.GONE);
					((ImageView) v).setImageResource(R.drawable.item_bottom);
				} else {
					gridView.setVisibility(View.VISIBLE);
					((ImageView) v).setImageResource(R.drawable.item_top);
				}
				break;
			case R.id.filter_type_expand:
				gridView = findViewById(R.id.filter_type_gv);
				if (gridView.getVisibility() == View.VISIBLE) {
					gridView.setVisibility(View.GONE);
					((ImageView) v).setImageResource(R.drawable.item_bottom);
				} else {
					gridView.setVisibility(View.VISIBLE);
					((ImageView) v).setImageResource(R.drawable.item_top);
				}
				break;
			case R.id.filter_sort_expand:
				gridView = findViewById(R.id.filter_sort_gv);
				if (gridView.getVisibility() == View.VISIBLE) {
					gridView.setVisibility(View.GONE);
					((ImageView) v).setImageResource(R.drawable.item_bottom);
				} else {
					gridView.setVisibility(View.VISIBLE);
					((ImageView) v).setImageResource(R.drawable.item_top);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Adapter for one filter grid: list holds the options shown and checkedList the selected ones,
	 * which the click handler in getView keeps to at most one item.
	 */
	public class MyAdapter extends BaseAdapter {
		private List<SimpleBean> list;
		private ArrayList<SimpleBean> checkedList = new ArrayList<SimpleBean>();
		private Context context;

		public MyAdapter(Context context) {
			this.context = context;

		}

		public void setList(List<SimpleBean> list) {
			this.list = list;
			notifyDataSetChanged();
		}

		/**
		 * Sets every label to "1" so all items can be tapped again, then clears the selection. An
		 * empty or unset list is left untouched.
		 */
		public void reset() {
			if (list != null && list.size() > 0) {
				for (SimpleBean s : list) {
					s.label = "1";
				}
				checkedList.clear();
				notifyDataSetChanged();
			}

		}

		/**
		 * Keeps only the entries whose id matches an item of the current list, and stores the
		 * list's own objects. An entry with a null id matches the first list item with a null id.
		 * Example: list ids [a, b] and input ids [b, c] give a selection holding the list's b.
		 */
		public void setCheckedList(ArrayList<SimpleBean> checkedList) {
			this.checkedList.clear();
			if (list != null && checkedList != null) {
				for (SimpleBean s : checkedList) {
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

		}

		public ArrayList<SimpleBean> getCheckedList() {
			return checkedList;
		}

		@Override
		public int getCount() {
			return list == null ? 0 : list.size();
		}

		/**
		 * getView reads items straight from list, so getItem and getItemId return fixed values.
		 */
		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled view is reused as it is; its checkbox text, state and click listener are
			// overwritten below for the new position.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.explore_filter_item, null);

			}

			final CheckBox radioButton = (CheckBox) convertView.findViewById(R.id.item_rb);
			final SimpleBean t = list.get(position);
			radioButton.setText(t.name);
			if (t.label == null || "1".equals(t.label)) {
				radioButton.setEnabled(true);
				boolean flag = false;
				// Checked state comes from matching ids against the selection, not from object
				// identity, so it survives a reload that brings new objects.
				for (SimpleBean s : checkedList) {
					if (s.id.equals(t.id)) {
						flag = true;
						break;
					}
				}
				radioButton.setChecked(flag);

			} else {
				radioButton.setEnabled(false);
				radioButton.setChecked(false);
			}

			// Runs after the CheckBox has toggled itself, so isChecked() gives the new state:
			// unchecking clears this grid's selection, and checking makes this item the only one.
			// Both paths fetch options again through the dialog's getData() with the updated
			// selections.
			radioButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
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

	/**
	 * Called on Confirm with each grid's selection, or null for a grid with nothing chosen.
	 */
	public interface FilterListener {
		public void onConfirm(SimpleBean type, SimpleBean subject, SimpleBean age, SimpleBean address, SimpleBean sort);
	}
}

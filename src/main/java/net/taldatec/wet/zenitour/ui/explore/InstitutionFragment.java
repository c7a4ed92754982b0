/*
 * Lists institutions page by page from the server, filtered and sorted by the selections passed in
 * through setFilter. Pull-to-refresh, a filter change and a return from a detail screen with
 * RESULT_OK each reload page 1, and load-more fetches the page after index. Some filter values
 * need a location fix before the request is sent. Responses are parsed on a worker thread, and
 * list, index and the adapter are then updated through the activity's handler.
 */
package net.taldatec.wet.zenitour.ui.explore;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.location.BDLocation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.taldatec.wet.zenitour.R;
import net.taldatec.wet.zenitour.base.BaseFragment;
import net.taldatec.wet.zenitour.bean.Institution;
import net.taldatec.wet.zenitour.bean.SimpleBean;
import net.taldatec.wet.zenitour.util.LocationUtil;
import net.taldatec.wet.zenitour.util.net.HttpListener;
import net.taldatec.wet.zenitour.util.net.HttpTool;
import net.taldatec.wet.zenitour.util.net.SimpleImageLoader;

import org.json.JSONObject;
import net.taldatec.wet.zenitour.common.CommonData;

public class InstitutionFragment extends BaseFragment implements OnClickListener {
	private View rootView;
	private View emptyView;
	private ListView listView;
	private MyAdapter adapter;
	private List<Institution> list;
	/**
	 * Number of the last page merged into list, counting from 1. Load-more asks for index + 1.
	 */
	private int index = 1;
	/**
	 * Page size. A page that leaves the list short of index * size turns load-more off.
	 */
	private int size = 20;
	/**
	 * Filter selections from setFilter. A null selection or an empty id leaves that parameter out
	 * of the request.
	 */
	private SimpleBean type = null;
	private SimpleBean subject = null;
	private SimpleBean age = null;
	private SimpleBean city = null;
	private SimpleBean sort = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = LayoutInflater.from(context).inflate(R.layout.explore_list, null);
		listView = (ListView) rootView.findViewById(R.id.listview);

		setRefreshView(listView);
		View headerView = LayoutInflater.from(context).inflate(R.layout.empty_header_view, listView, false);
		emptyView = headerView.findViewById(R.id.empty_content);
		((TextView) headerView.findViewById(R.id.empty_content_tv)).setText("没有找到记录哦！");
		headerView.findViewById(R.id.empty_content_iv).setVisibility(View.VISIBLE);
		headerView.findViewById(R.id.empty_content_tv).setVisibility(View.VISIBLE);
		((ImageView) headerView.findViewById(R.id.empty_content_iv)).setImageResource(R.drawable.list_empty);
		// The empty-state header stays in the list, and its content is shown or hidden on each
		// refresh.
		listView.addHeaderView(headerView);
		listView.addFooterView(LayoutInflater.from(context).inflate(R.layout.list_empty_footer, listView, false));

		adapter = new MyAdapter();
		listView.setAdapter(adapter);

		getData(true);
		return rootView;
	}

	/**
	 * Replaces all five filters at once, so a null argument clears that filter, then reloads page
	 * 1 with a progress indicator.
	 */
	public void setFilter(SimpleBean type, SimpleBean subject, SimpleBean age, SimpleBean city, SimpleBean sort) {
		this.type = type;
		this.subject = subject;
		this.age = age;
		this.city = city;
		this.sort = sort;

		showProgress();
		getData(true);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 11 is the one used when a row opens an institution's detail screen.
		if (resultCode == Activity.RESULT_OK && requestCode == 11) {
			showProgress();
			getData(true);
		}
	}

	@Override
	protected void onRefresh() {
		getData(true);
	}

	@Override
	protected void onLoadingMore() {
		getData(false);

	}

	/**
	 * Builds the request parameters from the current filters. Example: with index 2 a load-more
	 * asks for pageNo 3, while a refresh always asks for pageNo 1.
	 */
	private void getData(final boolean isrefresh) {
		int number = index + 1;

		if (isrefresh) {
			number = 1;
		}
		final Map<String, Object> params = new HashMap<String, Object>();
		params.put("pageSize", size);
		params.put("pageNo", number);
		if (sort != null && !TextUtils.isEmpty(sort.id)) {
			params.put("sortType", sort.id);
		}
		if (city != null && !TextUtils.isEmpty(city.id)) {
			params.put("positionType", city.id);
		}
		if (type != null && !TextUtils.isEmpty(type.id)) {
			params.put("type", type.id);
		}
		if (subject != null && !TextUtils.isEmpty(subject.id)) {
			params.put("subject", subject.id);
		}
		if (sort != null && !TextUtils.isEmpty(sort.id)) {
			params.put("sortType", sort.id);
		}

		if (age != null && !TextUtils.isEmpty(age.id)) {
			params.put("ageSize", age.id);
		}
		// Sort type "2" needs coordinates and position type "1" needs the current city, so either
		// one makes the request wait for a location fix. Any other combination is sent at once.
		if ("2".equals(params.get("sortType")) || "1".equals(params.get("positionType"))) {
			LocationUtil.getLocation(new LocationUtil.ILocation() {
				@Override
				public void locationCompleted(BDLocation location) {
					if ("2".equals(params.get("sortType"))) {
						params.put("longitude", location.getLongitude() + "");
						params.put("latitude", location.getLatitude() + "");
					}
					if ("1".equals(params.get("positionType")))
						params.put("city", location.getCity().replaceAll("市", ""));
					getData(isrefresh, params);
				}
			});
		} else {
			getData(isrefresh, params);
		}

	}

	private void getData(final boolean isrefresh, Map<String, Object> params) {
		HttpTool.doPost(context, CommonData.SERVER + "/api/institution/front/select", params, new HttpListener(context) {
			@Override
			public void onComplete(final JSONObject json) throws Exception {
				// The refresh indicator stops before parsing, so it ends even while the list
				// update is still pending.
				setRefreshing(false);
				// JSON-to-bean parsing runs on a worker thread. list and index are changed only
				// inside the runnable posted to the activity's handler.
				new Thread(new Runnable() {

					@Override
					public void run() {
						final List<Institution> data = HttpTool.getReponseBeanList(json, Institution.class);
						context.handler.post(new Runnable() {

							@Override
							public void run() {
								// A refresh resets index to 1 and replaces the list; load-more
								// increments index and appends the new page.
								if (isrefresh) {
									index = 1;
									list = data;
									if (list != null && !list.isEmpty()) {
										emptyView.setVisibility(View.GONE);
									} else {
										emptyView.setVisibility(View.VISIBLE);
									}
								} else {
									index++;
									list.addAll(data);
								}
								// Load-more stays on only while every page so far has been full.
								// With size 20 and index 3, 60 items turn it on and 55 turn it
								// off.
								if (list != null && (list.size() == index * size)) {
									setLoadMoreEnbled(true);
								} else {
									setLoadMoreEnbled(false);
								}
								adapter.notifyDataSetChanged();

							}
						});

					}
				}).start();

			}

			@Override
			public void onFail(String code, String message) throws Exception {
				// Stops the refresh indicator before the base listener handles the failure; list
				// and index stay unchanged.
				setRefreshing(false);
				super.onFail(code, message);
			}

		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.titlelayout_left_btn:
				context.finish();
				break;
			default:
				break;
		}

	}

	public class MyAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return list == null ? 0 : list.size();
		}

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
			ViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.explore_institution_list_item, null);
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final Institution bean = list.get(position);
			if (holder != null) {
				// The logo path from the server is appended after the server base and /api.
				String url = CommonData.SERVER + "/api" + bean.logo;

				SimpleImageLoader.display(context, holder.mImage, url);

				holder.mName.setText(bean.name);
				holder.mLabel.setText(bean.note);
				holder.mAddress.setText(bean.getAddressStr());
				holder.mAge.setText(bean.getAgeStr());
				holder.mActiontime.setText(bean.phone);
				// The collect marker is shown only when isConcern is 1.
				holder.mCollect.setVisibility(bean.isConcern == 1 ? View.VISIBLE : View.GONE);
			}

			// The listener is set on every bind, so a recycled row opens the institution it
			// currently shows. Request code 11 lets onActivityResult reload the list when the
			// detail screen returns RESULT_OK.
			convertView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivityForResult(
						new Intent(context, InstitutionDetailActivity.class).putExtra("institution", bean), 11);
				}
			});
			return convertView;
		}

		/**
		 * Looks up each row's child views once per inflated row and is stored as the row's tag for
		 * reuse.
		 */
		public class ViewHolder {
			public View rootView;
			public ImageView mImage;
			public TextView mName;
			public TextView mCollect;
			public TextView mLabel;
			public TextView mAge;
			public TextView mAddress;
			public TextView mActiontime;
			public TextView mPrise;
			public ImageView mFee;

			public ViewHolder(View rootView) {
				this.rootView = rootView;
				this.mImage = (ImageView) rootView.findViewById(R.id.image);
				this.mName = (TextView) rootView.findViewById(R.id.name);
				this.mCollect = (TextView) rootView.findViewById(R.id.collect);
				this.mLabel = (TextView) rootView.findViewById(R.id.label);
				this.mAge = (TextView) rootView.findViewById(R.id.age);
				this.mAddress = (TextView) rootView.findViewById(R.id.address);
				this.mActiontime = (TextView) rootView.findViewById(R.id.actiontime);
				this.mPrise = (TextView) rootView.findViewById(R.id.prise);
				this.mFee = (ImageView) rootView.findViewById(R.id.fee);
			}
		}
	}
}

/*
 * Shows a collapsing-header detail screen: a ScrollableLayout holds a header and a ListView of 20
 * fixed rows, and the title bar fades in as the layout scrolls up. The title bar's height is
 * measured after its first layout and passed to the scroll layout, which then stops listening. The
 * activity acts as the ScrollableContainer by handing back its ListView, and each row opens
 * SpaceDetailDetailActivity.
 */
package net.taldatec.wet.zenitour.ui.space;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nineoldandroids.view.ViewHelper;

import net.taldatec.wet.zenitour.R;
import net.taldatec.wet.zenitour.base.BaseActivity;
import net.taldatec.wet.zenitour.view.scrollablelayoutlib.ScrollableHelper;
import net.taldatec.wet.zenitour.view.scrollablelayoutlib.ScrollableLayout;

public class SpaceDetailActivity extends BaseActivity implements View.OnClickListener, ScrollableHelper.ScrollableContainer {
	/**
	 * Empty-state block inside the list header view, with its image and text filled in during
	 * onCreate.
	 */
	private View emptyView;
	private ListView listView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.spacedetail);
		((TextView)findViewById(R.id.titlelayout_title_tv)).setText("星河夏令营");
		findViewById(R.id.titlelayout_title_tv).setVisibility(View.GONE);
		findViewById(R.id.titlelayout_left_btn).setOnClickListener(this);
		findViewById(R.id.titlelayout_layout).setBackgroundColor(0);
		// The title bar starts fully transparent; onScroll raises its alpha as the content
		// scrolls.
		findViewById(R.id.titlelayout).setAlpha(0f);
		listView = (ListView) findViewById(R.id.listview);
		View headerView = LayoutInflater.from(context).inflate(R.layout.empty_header_view, listView, false);
		emptyView = headerView.findViewById(R.id.empty_content);
		((TextView)headerView.findViewById(R.id.empty_content_tv)).setText("没有找到记录哦！");
		headerView.findViewById(R.id.empty_content_iv).setVisibility(View.VISIBLE);
		headerView.findViewById(R.id.empty_content_tv).setVisibility(View.VISIBLE);
		((ImageView)headerView.findViewById(R.id.empty_content_iv)).setImageResource(R.drawable.list_empty);
		// The header is added before setAdapter, as older ListView versions require.
		listView.addHeaderView(headerView);
		listView.setAdapter(new MyAdapter());
		final View header = findViewById(R.id.header_view);
		final ScrollableLayout mScrollLayout = (ScrollableLayout) findViewById(R.id.scrollableLayout);
		final View titlelayout = findViewById(R.id.titlelayout);
		ViewTreeObserver observer = titlelayout.getViewTreeObserver();  
		// The height is read only after layout, when it is no longer 0; the listener removes
		// itself so it runs once, using the JELLY_BEAN method name where available and the older
		// one otherwise.
		observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
			@Override
			public void onGlobalLayout() {
				int h = titlelayout.getHeight();
				mScrollLayout.setTitleHeight(h);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {  
					titlelayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);  
				} else {  
					titlelayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);  
				} 
			}
		});
		mScrollLayout.setOnScrollListener(new ScrollableLayout.OnScrollListener() {
			@Override
			public void onScroll(int currentY, int maxY) {
				// Alpha is currentY/maxY, so 150 of 300 gives 0.5; the title text appears only
				// when fully collapsed, and the header moves at half the scroll, so currentY 200
				// shifts it 100 pixels.
				findViewById(R.id.titlelayout).setAlpha((float)currentY/maxY);
				findViewById(R.id.titlelayout_title_tv).setVisibility(currentY == maxY ? View.VISIBLE : View.GONE);
				ViewHelper.setTranslationY(header, (float) (currentY * 0.5));
			}
		});
		// The helper asks this container for its scrollable view, which is the ListView.
		mScrollLayout.getHelper().setCurrentScrollableContainer(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.titlelayout_left_btn:
				finish();
				break;
			default:
				break;
		}
	}

	@Override
	public View getScrollableView() {
		return listView;
	}

	public class MyAdapter extends BaseAdapter{

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public int getCount() {
			// The row count is fixed at 20; getItem and getItemId return placeholder values.
			return 20;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.spacedetail_item, null);
			}
			// Both branches set visibility because recycled convertViews keep whatever state the
			// last row left them in.
			if(position == 0){
				convertView.findViewById(R.id.icon_top).setVisibility(View.INVISIBLE);
			}else{
				convertView.findViewById(R.id.icon_top).setVisibility(View.VISIBLE);
			}
			// A new listener is set on every bind and replaces the one from the view's previous
			// row.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(context, SpaceDetailDetailActivity.class));
				}
			});
			return convertView;
		}
	}
}

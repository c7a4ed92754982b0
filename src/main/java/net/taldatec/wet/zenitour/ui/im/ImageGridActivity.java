/*
 * Lets the user pick a video and returns its file path and its duration in milliseconds.
 * loadVideos fills two parallel lists, paths and durations. It reads the MediaStore video table
 * newest first, and only if that yields nothing does it scan the DCIM and Movies folders
 * recursively. The grid adapter and the click handler both index these lists by position, so
 * entries must always be added in pairs.
 */
package net.taldatec.wet.zenitour.ui.im;

import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.taldatec.wet.zenitour.R;
import net.taldatec.wet.zenitour.base.BaseActivity;

/**
 * 选择手机里的视频: 返回"path"(文件路径)和"dur"(时长, 毫秒)
 */
public class ImageGridActivity extends BaseActivity {

	private final List<String> paths = new ArrayList<>();
	private final List<Integer> durations = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_grid);
		((TextView) findViewById(R.id.titlelayout_title_tv)).setText("选择视频");
		findViewById(R.id.titlelayout_left_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		loadVideos();
		// loadVideos runs synchronously before the adapter is set, so the empty label reflects the
		// finished load.
		findViewById(R.id.empty_content_tv).setVisibility(paths.isEmpty() ? View.VISIBLE : View.GONE);
		GridView gridView = (GridView) findViewById(R.id.gridview);
		gridView.setAdapter(new MyAdapter());
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				setResult(RESULT_OK, new Intent().putExtra("path", paths.get(position)).putExtra("dur", durations.get(position)));
				finish();
			}
		});
	}

	/** 媒体库里的视频, 没有时扫描DCIM和Movies目录 */
	private void loadVideos() {
		Cursor c = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
				new String[]{MediaStore.Video.Media.DATA, MediaStore.Video.Media.DURATION}, null, null,
				MediaStore.Video.Media.DATE_ADDED + " DESC");
		if (c != null) {
			while (c.moveToNext()) {
				// Rows with a null path, or whose file no longer exists, are skipped so stale
				// media entries never appear.
				if (c.getString(0) != null && new File(c.getString(0)).exists()) {
					paths.add(c.getString(0));
					// Column 1 is DURATION in milliseconds, following the projection order.
					durations.add(c.getInt(1));
				}
			}
			c.close();
		}
		if (paths.isEmpty()) {
			scan(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM));
			scan(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES));
		}
	}

	private void scan(File dir) {
		// listFiles returns null for a missing or unreadable directory, which quietly ends that
		// branch.
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			String n = f.getName().toLowerCase(Locale.US);
			if (f.isDirectory()) {
				scan(f);
			} else if (n.endsWith(".mp4") || n.endsWith(".3gp") || n.endsWith(".mov")) {
				paths.add(f.getPath());
				durations.add(duration(f.getPath()));
			}
		}
	}

	/**
	 * Returns 0 when the file can't be read or has no duration metadata. release runs either way,
	 * and its own errors are ignored.
	 */
	private static int duration(String path) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(path);
			String d = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			return d == null ? 0 : Integer.parseInt(d);
		} catch (Exception e) {
			return 0;
		} finally {
			try {
				retriever.release();
			} catch (Exception ignored) {
			}
		}
	}

	private class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return paths.size();
		}

		@Override
		public Object getItem(int position) {
			return paths.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			if (view == null) {
				view = LayoutInflater.from(context).inflate(R.layout.image_grid_item, parent, false);
			}
			// Example: 125000 ms gives s=125, shown as 02:05. 3725000 ms shows as 62:05, because
			// hours are not split out.
			int s = durations.get(position) / 1000;
			((TextView) view.findViewById(R.id.time)).setText(String.format(Locale.US, "%02d:%02d", s / 60, s % 60));
			Glide.with(context).load(paths.get(position)).placeholder(R.drawable.default_img)
					.into((ImageView) view.findViewById(R.id.image));
			return view;
		}
	}
}

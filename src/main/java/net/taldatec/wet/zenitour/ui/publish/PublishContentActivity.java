/*
 * Edits a single PhotoAlbum entry that arrives as the "photoAlbum" intent extra, and hands it back
 * through setResult without any network call. The item's type picks the screen mode: 1 for text
 * only, 2 for an image and 3 for a video. onCreate sets up the views for that type and previews
 * any existing media. onActivityResult and the choose/delete clicks rewrite the media fields of
 * the one shared object. The confirm click checks that the required media or text is there, copies
 * the text and the address shown on screen into the object, and returns it.
 */
package net.taldatec.wet.zenitour.ui.publish;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.bumptech.glide.Glide;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.taldatec.wet.zenitour.R;
import net.taldatec.wet.zenitour.base.BaseActivity;
import net.taldatec.wet.zenitour.bean.PhotoAlbum;
import net.taldatec.wet.zenitour.util.ImageUtils;
import net.taldatec.wet.zenitour.util.LocationUtil;
import net.taldatec.wet.zenitour.util.net.SimpleImageLoader;
import net.taldatec.wet.zenitour.view.dialog.PhotoDialog;
import net.taldatec.wet.zenitour.view.dialog.VideoDialog;
import net.taldatec.wet.zenitour.view.dialog.VideoUrlDialog;
import net.taldatec.wet.zenitour.common.CommonData;

public class PublishContentActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Sole state shared by onCreate, onActivityResult and onClick. Each new media choice
	 * overwrites path, and clears whichever of image, video and videoUrl it replaces, so previews
	 * and the confirm check see only the latest source.
	 */
	private PhotoAlbum photoAlbum;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.publish_content);

		((TextView) findViewById(R.id.titlelayout_func_btn)).setText("确定");
		findViewById(R.id.titlelayout_func_btn).setVisibility(View.VISIBLE);
		findViewById(R.id.titlelayout_func_btn).setOnClickListener(this);
		findViewById(R.id.titlelayout_left_btn).setOnClickListener(this);
		findViewById(R.id.choose).setOnClickListener(this);
		findViewById(R.id.delete).setOnClickListener(this);
		((TextView) findViewById(R.id.time)).setText(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
		// The caller must supply a PhotoAlbum under "photoAlbum"; every later step dereferences it
		// without a null check.
		photoAlbum = (PhotoAlbum) getIntent().getSerializableExtra("photoAlbum");
		((TextView) findViewById(R.id.content)).setText(photoAlbum.text);

		if (photoAlbum.type == 1) {
			((TextView) findViewById(R.id.titlelayout_title_tv)).setText("添加文字");
			findViewById(R.id.image_ll).setVisibility(View.GONE);
		} else if (photoAlbum.type == 2) {
			((TextView) findViewById(R.id.titlelayout_title_tv)).setText("添加图片");
			findViewById(R.id.image_ll).setVisibility(View.VISIBLE);
			((ImageView) findViewById(R.id.image)).setImageResource(R.drawable.publish_content_img);
			((TextView) findViewById(R.id.choose)).setText("选择图片");

			// A non-empty photoAlbumId is handled as an item already stored on the server. Its
			// image is a server-relative path joined to CommonData.SERVER + "/api", while an
			// unsaved item previews its local path.
			if (!TextUtils.isEmpty(photoAlbum.photoAlbumId)) {
				SimpleImageLoader.display(context, ((ImageView) findViewById(R.id.image)), CommonData.SERVER + "/api" + photoAlbum.image);
			} else {
				SimpleImageLoader.display(context, ((ImageView) findViewById(R.id.image)), photoAlbum.path);
			}
		} else if (photoAlbum.type == 3) {
			((TextView) findViewById(R.id.titlelayout_title_tv)).setText("添加视频");
			findViewById(R.id.image_ll).setVisibility(View.VISIBLE);
			((ImageView) findViewById(R.id.image)).setImageResource(R.drawable.publish_content_video);
			((TextView) findViewById(R.id.choose)).setText("选择视频");

			// Video preview priority: a saved item shows video.oldVideo from the server. An
			// unsaved item with a videoUrl shows that URL plus the play badge. An oldVideo
			// starting with "http" gets only the default image; otherwise the local path is
			// decoded by Glide.
			if (!TextUtils.isEmpty(photoAlbum.photoAlbumId)) {
				if (photoAlbum.video != null) {
					SimpleImageLoader.displayVideo(context, ((ImageView) findViewById(R.id.image)), CommonData.SERVER + "/api" + photoAlbum.video.oldVideo);
				}
			} else {
				if (!TextUtils.isEmpty(photoAlbum.videoUrl)) {
					findViewById(R.id.video_play).setVisibility(View.VISIBLE);
					SimpleImageLoader.displayVideo(context, ((ImageView) findViewById(R.id.image)), photoAlbum.videoUrl);
				} else {
					if (photoAlbum.video != null && photoAlbum.video.oldVideo != null && photoAlbum.video.oldVideo.startsWith("http")) {
						((ImageView) findViewById(R.id.image)).setImageResource(R.drawable.default_img);
					} else {
						// skipMemoryCache makes Glide decode the file rather than reuse a bitmap
						// held in its memory cache.
						Glide.with(context).load(photoAlbum.path).skipMemoryCache(true)
								.placeholder(R.drawable.default_img).into(((ImageView) findViewById(R.id.image)));
					}
				}
			}

		}

		// The address arrives asynchronously. Until the callback runs, the address view keeps its
		// layout text, and that text is what confirm copies into location.
		LocationUtil.getLocation(new LocationUtil.ILocation() {

			@Override
			public void locationCompleted(BDLocation location) {
				((TextView) findViewById(R.id.address)).setText(location.getAddrStr());
			}
		});

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results are ignored, so the previous media stays in place.
		if (resultCode == RESULT_OK) {
			if (requestCode == 1) { // 相机
				// The capture path is rebuilt from PhotoDialog's static fields, so they must still
				// hold the values used when the capture began.
				File f = new File(PhotoDialog.mFilePath + PhotoDialog.mFileName + ".jpg");
				if (!f.exists()) {
					try {
						f.createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				photoAlbum.path = PhotoDialog.mFilePath + PhotoDialog.mFileName + ".jpg";
				// bitmap2File writes a new file named "release_" plus the current epoch
				// milliseconds and ".jpg". path then takes whatever path it returns.
				photoAlbum.path = ImageUtils.bitmap2File(photoAlbum.path, "release_" + String.valueOf(new Date().getTime()) + ".jpg");
				// Clearing the server image makes the local file the only image source for the
				// confirm check and for the caller.
				photoAlbum.image = null;

				SimpleImageLoader.display(context, ((ImageView) findViewById(R.id.image)), photoAlbum.path);

			} else if (requestCode == 2) { // 相册
				if (data != null) {
					try {
						Uri originalUri = data.getData();
						try {
							String[] proj = { MediaStore.Images.Media.DATA };
							Cursor cursor = context.managedQuery(originalUri, proj, null, null, null);
							int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
							cursor.moveToFirst();

							photoAlbum.path = cursor.getString(column_index);
						} catch (Exception e) {
							e.printStackTrace();
							photoAlbum.path = originalUri.toString().replace("file://", "").replace("content:/", "");
						}
						photoAlbum.image = null;
						photoAlbum.path = ImageUtils.bitmap2File(photoAlbum.path, "release_" + String.valueOf(new Date().getTime()) + ".jpg");

						SimpleImageLoader.display(context, ((ImageView) findViewById(R.id.image)), photoAlbum.path);

					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(context, "图片读取失败", Toast.LENGTH_SHORT).show();
					}
				}

			} else if (requestCode == 100) {
				// Results 100 and 200 are handled the same way: the "path" extra becomes the local
				// video, and video and videoUrl are cleared so the file wins both the preview and
				// the confirm check.
				if (data != null) {
					photoAlbum.path = data.getStringExtra("path");
					photoAlbum.video = null;
					photoAlbum.videoUrl = null;
					Glide.with(context).load(photoAlbum.path).skipMemoryCache(true).placeholder(R.drawable.default_img)
							.into(((ImageView) findViewById(R.id.image)));
				}
			} else if (requestCode == 200) {
				if (data != null) {
					photoAlbum.path = data.getStringExtra("path");
					photoAlbum.video = null;
					photoAlbum.videoUrl = null;
					Glide.with(context).load(photoAlbum.path).skipMemoryCache(true).placeholder(R.drawable.default_img)
							.into(((ImageView) findViewById(R.id.image)));
				}
			}

		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.titlelayout_left_btn:
				finish();
				break;
			case R.id.titlelayout_func_btn:
				final String content = ((TextView) findViewById(R.id.content)).getText().toString().trim();
				// A type 1 item needs text. A type 2 item needs path or image. A type 3 item is
				// rejected only when path is empty and both video and videoUrl are null. Any other
				// case, such as a type 1 item with text or a type 3 item with only a videoUrl,
				// reaches the final branch and is returned.
				if (photoAlbum.type == 1 && TextUtils.isEmpty(content)) {
					Toast.makeText(context, "请输入内容", Toast.LENGTH_SHORT).show();
				} else if (photoAlbum.type == 2) {
					if (TextUtils.isEmpty(photoAlbum.path) && TextUtils.isEmpty(photoAlbum.image)) {
						Toast.makeText(context, "请添加图片", Toast.LENGTH_SHORT).show();
					} else {

						photoAlbum.text = content;
						photoAlbum.location = ((TextView) findViewById(R.id.address)).getText().toString();
						// The mutated object goes back under the same "photoAlbum" key it arrived
						// with.
						setResult(RESULT_OK, new Intent().putExtra("photoAlbum", photoAlbum));
						finish();
					}
				} else if (photoAlbum.type == 3 && TextUtils.isEmpty(photoAlbum.path) && photoAlbum.video == null
						&& photoAlbum.videoUrl == null) {
					Toast.makeText(context, "请添加视频", Toast.LENGTH_SHORT).show();
				} else {

					photoAlbum.text = content;
					photoAlbum.location = ((TextView) findViewById(R.id.address)).getText().toString();
					setResult(RESULT_OK, new Intent().putExtra("photoAlbum", photoAlbum));
					finish();
				}
				break;
			case R.id.choose:
				if (photoAlbum.type == 2) {
					new PhotoDialog(context).show();
				} else if (photoAlbum.type == 3) {
					// A URL entered in the dialog switches to remote-video mode. path and video
					// are cleared, the URL is stored, the play badge is shown, and the placeholder
					// is drawn before the thumbnail loads.
					new VideoDialog(context, new VideoUrlDialog.OnClickListener() {

						@Override
						public void onClick(String string) {
							findViewById(R.id.video_play).setVisibility(View.VISIBLE);
							photoAlbum.path = null;
							photoAlbum.video = null;
							photoAlbum.videoUrl = string;
							((ImageView) findViewById(R.id.image)).setImageResource(R.drawable.default_img);
							SimpleImageLoader.displayVideo(context, ((ImageView) findViewById(R.id.image)), string);
						}
					}).show();
				}
				break;
			case R.id.delete:
				// Delete clears all four media fields but leaves the text. It restores the
				// placeholder that matches the type.
				photoAlbum.path = null;
				photoAlbum.image = null;
				photoAlbum.video = null;
				photoAlbum.videoUrl = null;
				findViewById(R.id.video_play).setVisibility(View.GONE);
				if (photoAlbum.type == 2) {
					((ImageView) findViewById(R.id.image)).setImageResource(R.drawable.publish_content_img);
				} else if (photoAlbum.type == 3) {
					((ImageView) findViewById(R.id.image)).setImageResource(R.drawable.publish_content_video);
				}
				break;
		}
	}

}

/*
 * Publishing screen that uploads picked media to the server at once, then saves the entry itself
 * instead of returning an edited object. Inputs come as intent extras: space, type (1 text, 2
 * image, 3 video), edit, text, imageTextId, path and oldVideo. A captured or picked file goes into
 * mFile. uploadImg or uploadVideo posts it and stores the returned server paths in path or
 * newVideo/oldVideo. On confirm, edit mode calls update. Otherwise, with no Space yet and complete
 * content, createSpace first creates one and then calls confirm. Both post to
 * /api/imagetext/front/save and return the Space as the "space" result extra.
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

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.taldatec.wet.zenitour.R;
import net.taldatec.wet.zenitour.base.BaseActivity;
import net.taldatec.wet.zenitour.bean.PhotoAlbum;
import net.taldatec.wet.zenitour.bean.Space;
import net.taldatec.wet.zenitour.common.CommonData;
import net.taldatec.wet.zenitour.ui.im.ImageGridActivity;
import net.taldatec.wet.zenitour.util.ImageUtils;
import net.taldatec.wet.zenitour.util.LocationUtil;
import net.taldatec.wet.zenitour.util.net.HttpListener;
import net.taldatec.wet.zenitour.util.net.HttpTool;
import net.taldatec.wet.zenitour.util.net.SimpleImageLoader;
import net.taldatec.wet.zenitour.view.dialog.PhotoDialog;

import org.json.JSONObject;

public class PublishContentActivity1 extends BaseActivity implements View.OnClickListener {
	/**
	 * Screen mode read from the "type" extra, defaulting to 1 (text only).
	 */
	private int type;
	/**
	 * Target album. It may be null for a new entry, in which case createSpace fills it before
	 * confirm runs.
	 */
	private Space space;
	private boolean edit;
	/**
	 * Image path. In edit mode it holds the server-relative path from the intent; otherwise it is
	 * set from the "result" field once uploadImg completes. confirm and update send it as "image".
	 */
	private String path;
	/**
	 * Both video fields are filled from the upload response, or from the intent in edit mode. Both
	 * must be non-empty before a type 3 save proceeds, and oldVideo is the one used for the
	 * preview.
	 */
	private String newVideo;
	private String oldVideo;
	/**
	 * The local file the next upload sends; it is replaced on every capture or pick.
	 */
	private File mFile;
	/**
	 * Used only by update, to name the existing entry being re-saved.
	 */
	private String imageTextId;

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
		space = (Space) getIntent().getSerializableExtra("space");
		type = getIntent().getIntExtra("type", 1);
		edit = getIntent().getBooleanExtra("edit", false);
		final String text = getIntent().getStringExtra("text");
		imageTextId = getIntent().getStringExtra("imageTextId");
		((TextView) findViewById(R.id.content)).setText(text);

		if (type == 1) {
			((TextView) findViewById(R.id.titlelayout_title_tv)).setText("添加文字");
			findViewById(R.id.image_ll).setVisibility(View.GONE);
		} else if (type == 2) {
			((TextView) findViewById(R.id.titlelayout_title_tv)).setText("添加图片");
			findViewById(R.id.image_ll).setVisibility(View.VISIBLE);
			((ImageView) findViewById(R.id.image)).setImageResource(R.drawable.publish_content_img);
			((TextView) findViewById(R.id.choose)).setText("选择图片");

			String imagePath = getIntent().getStringExtra("path");
			if (!TextUtils.isEmpty(imagePath)) {
				path = imagePath;
				// In edit mode the path is already on the server and is only displayed. A new
				// local image is uploaded straight away, and path stays the local string until the
				// upload response replaces it.
				if (edit) {
					SimpleImageLoader.display(context, ((ImageView) findViewById(R.id.image)),
							CommonData.SERVER + "/api" + path);
				} else {
					mFile = new File(path);
					
					uploadImg();
				}
			}

		} else if (type == 3) {
			((TextView) findViewById(R.id.titlelayout_title_tv)).setText("添加视频");
			findViewById(R.id.image_ll).setVisibility(View.VISIBLE);
			((ImageView) findViewById(R.id.image)).setImageResource(R.drawable.publish_content_video);
			((TextView) findViewById(R.id.choose)).setText("选择视频");

			String videoPath = getIntent().getStringExtra("path");
			// In edit mode the "path" extra carries newVideo, and the separate "oldVideo" extra
			// supplies the preview.
			if (edit) {
				newVideo = videoPath;
				oldVideo = getIntent().getStringExtra("oldVideo");
				SimpleImageLoader.displayVideo(context, ((ImageView) findViewById(R.id.image)),
						CommonData.SERVER + "/api" + oldVideo);
			} else {
				mFile = new File(videoPath);
				try {
					uploadVideo();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}

		LocationUtil.getLocation(new LocationUtil.ILocation() {

			@Override
			public void locationCompleted(BDLocation location) {
				((TextView) findViewById(R.id.address)).setText(location.getAddrStr());
			}
		});

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			if (requestCode == 1) { // 相机
				File f = new File(PhotoDialog.mFilePath + PhotoDialog.mFileName + ".jpg");
				if (!f.exists()) {
					try {
						f.createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				// This local path shadows the field; the field path changes only when the upload
				// responds.
				String path = PhotoDialog.mFilePath + PhotoDialog.mFileName + ".jpg";
				path = ImageUtils.bitmap2File(path, "release_" + String.valueOf(new Date().getTime()) + ".jpg");
				mFile = new File(path);
				uploadImg();

			} else if (requestCode == 2) { // 相册
				if (data != null) {
					try {
						Uri originalUri = data.getData();
						String path;
						try {
							String[] proj = { MediaStore.Images.Media.DATA };
							Cursor cursor = context.managedQuery(originalUri, proj, null, null, null);
							int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
							cursor.moveToFirst();

							path = cursor.getString(column_index);
						} catch (Exception e) {
							e.printStackTrace();
							path = originalUri.toString().replace("file://", "").replace("content:/", "");
						}
						path = ImageUtils.bitmap2File(path, "release_" + String.valueOf(new Date().getTime()) + ".jpg");
						mFile = new File(path);
						uploadImg();
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(context, "图片读取失败", Toast.LENGTH_SHORT).show();
					}
				}
			} else if (requestCode == 3) {
				if (data != null) {
					try {
						Uri originalUri = data.getData();
						String path;
						try {
							String[] proj = { MediaStore.Images.Media.DATA };
							Cursor cursor = context.managedQuery(originalUri, proj, null, null, null);
							int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
							cursor.moveToFirst();

							path = cursor.getString(column_index);
						} catch (Exception e) {
							e.printStackTrace();
							path = originalUri.toString().replace("file://", "").replace("content:/", "");
						}

						mFile = new File(path);
						if (mFile.exists()) {
							uploadVideo();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else if (requestCode == 100) {
				// Result of the ImageGridActivity started from the choose click. The video is
				// uploaded only when the returned path points to an existing file.
				if (data != null) {
					int dur = data.getIntExtra("dur", 0);
					final String path = data.getStringExtra("path");
					mFile = new File(path);
					if (mFile.exists()) {
						try {
							uploadVideo();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}

		}
	}

	/**
	 * Posts mFile under the key "upimage". The "result" string in the reply is a server-relative
	 * path, kept in the field path and previewed with the SERVER + "/api" prefix.
	 */
	private void uploadImg() {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("upimage", mFile);

		showProgress();
		HttpTool.doPost(context, CommonData.SERVER + "/api/upload/image", params, new HttpListener(context) {
			public void onComplete(JSONObject response) throws Exception {
				path = response.optString("result");
				SimpleImageLoader.display(context, ((ImageView) findViewById(R.id.image)), CommonData.SERVER + "/api" + path);
			};
		});

	}

	/**
	 * showProgress runs before the request, and dismissProgress runs on both success and failure.
	 * The "result" object must carry newVideo and oldVideo, which confirm and update later send
	 * back unchanged.
	 */
	private void uploadVideo() {
		showProgress();
		HttpTool.httpUpload(CommonData.SERVER + "/api/upload/video", mFile, new HttpListener(context) {
			public void onComplete(JSONObject response) throws Exception {
				dismissProgress();
				JSONObject result = response.optJSONObject("result");
				newVideo = result.optString("newVideo");
				oldVideo = result.optString("oldVideo");
				SimpleImageLoader.displayVideo(context, ((ImageView) findViewById(R.id.image)),
						CommonData.SERVER + "/api" + oldVideo);
			};

			public void onFail(String code, String errorResult) throws Exception {
				dismissProgress();
				super.onFail(code, errorResult);
			};
		});
	}

	/**
	 * Sends only the location. userId is removed from the reply before mapping to Space, and
	 * space.userId is then set to CommonData.user. If mapping yields null, the save chain stops
	 * here; otherwise confirm continues with the same content.
	 */
	private void createSpace(final String content, final String location) {
		showProgress();
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("location", location);
		HttpTool.doPost(context, CommonData.SERVER + "/api/photoalbum/front/save", params, new HttpListener() {
			public void onComplete(JSONObject response) throws Exception {
				response.optJSONObject("result").remove("userId");
				space = HttpTool.getReponseBean(response, Space.class);
				if (space != null) {
					space.userId = CommonData.user;
					confirm(content);
				}
			};

			public void onFail(String code, String errorResult) throws Exception {
				super.onFail(code, errorResult);
				dismissProgress();
			}
		});
	}

	/**
	 * Repeats the per-type checks so a direct call from onClick still reports missing input.
	 * photoAlbumId is attached only when a space exists. On success the returned PhotoAlbum is
	 * inserted at index 0 of space.photoAlbum, putting the newest entry first, and the updated
	 * space is returned to the caller.
	 */
	private void confirm(final String content) {
		Map<String, Object> params = new HashMap<String, Object>();
		if (space != null) {
			params.put("photoAlbumId", space._id);
		}
		if (type == 1 && TextUtils.isEmpty(content)) {
			Toast.makeText(context, "请输入内容", Toast.LENGTH_SHORT).show();
		} else if (type == 2 && TextUtils.isEmpty(path)) {
			Toast.makeText(context, "请添加图片", Toast.LENGTH_SHORT).show();
		} else if (type == 3 && (TextUtils.isEmpty(newVideo) || TextUtils.isEmpty(oldVideo))) {
			Toast.makeText(context, "请添加视频", Toast.LENGTH_SHORT).show();
		} else {

			// The location is read from the address view here, so it can differ from the address
			// createSpace received from its own lookup.
			params.put("text", content);
			String location = ((TextView) findViewById(R.id.address)).getText().toString();
			params.put("location", location);
			if (type == 2) {
				params.put("image", path);
			} else if (type == 3) {
				params.put("newVideo", newVideo);
				params.put("oldVideo", oldVideo);
			}

			showProgress();
			HttpTool.doPost(context, CommonData.SERVER + "/api/imagetext/front/save", params,
					new HttpListener(context) {
						public void onComplete(JSONObject response) throws Exception {
							PhotoAlbum photoAlbum = HttpTool.getReponseBean(response, PhotoAlbum.class);
							if (space.photoAlbum != null) {
								space.photoAlbum.add(0, photoAlbum);
							}
							setResult(RESULT_OK, new Intent().putExtra("space", space));
							finish();
						};
					});
		}
	}

	/**
	 * Same checks and fields as confirm, plus imageTextId, so the same endpoint re-saves an
	 * existing entry. The space is returned without changing its photoAlbum list.
	 */
	private void update(final String content) {
		Map<String, Object> params = new HashMap<String, Object>();
		if (space != null) {
			params.put("photoAlbumId", space._id);
		}
		if (type == 1 && TextUtils.isEmpty(content)) {
			Toast.makeText(context, "请输入内容", Toast.LENGTH_SHORT).show();
		} else if (type == 2 && TextUtils.isEmpty(path)) {
			Toast.makeText(context, "请添加图片", Toast.LENGTH_SHORT).show();
		} else if (type == 3 && (TextUtils.isEmpty(newVideo) || TextUtils.isEmpty(oldVideo))) {
			Toast.makeText(context, "请添加视频", Toast.LENGTH_SHORT).show();
		} else {

			params.put("imageTextId", imageTextId);
			params.put("text", content);
			String location = ((TextView) findViewById(R.id.address)).getText().toString();
			params.put("location", location);
			if (type == 2) {
				params.put("image", path);
			} else if (type == 3) {
				params.put("newVideo", newVideo);
				params.put("oldVideo", oldVideo);
			}

			showProgress();
			HttpTool.doPost(context, CommonData.SERVER + "/api/imagetext/front/save", params,
					new HttpListener(context) {
						public void onComplete(JSONObject response) throws Exception {
							setResult(RESULT_OK, new Intent().putExtra("space", space));
							finish();
						};
					});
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
				// Edit mode always updates and never creates a Space.
				if (edit) {
					update(content);
				} else {
					// 内容齐了才新建相册, 不齐由confirm提示
					if (space == null && !(type == 1 && TextUtils.isEmpty(content)) && !(type == 2 && TextUtils.isEmpty(path))
							&& !(type == 3 && (TextUtils.isEmpty(newVideo) || TextUtils.isEmpty(oldVideo)))) {
						// A fresh location lookup is run for the new album instead of reading the
						// address view. The save therefore waits for that callback.
						LocationUtil.getLocation(new LocationUtil.ILocation() {

							@Override
							public void locationCompleted(BDLocation location) {
								createSpace(content, location.getAddrStr());
							}
						});
					} else {
						confirm(content);
					}
				}

				break;
			case R.id.choose:
				if (type == 2) {
					new PhotoDialog(context).show();
				} else if (type == 3) {
					// Videos are picked through ImageGridActivity, and its result comes back under
					// request code 100.
					Intent intent = new Intent(context, ImageGridActivity.class);
					startActivityForResult(intent, 100);
				}
				break;
			case R.id.delete:
				// Clears the local and uploaded media references; nothing is sent to the server.
				path = null;
				mFile = null;
				newVideo = null;
				oldVideo = null;
				if (type == 2) {
					((ImageView) findViewById(R.id.image)).setImageResource(R.drawable.publish_content_img);
				} else if (type == 3) {
					((ImageView) findViewById(R.id.image)).setImageResource(R.drawable.publish_content_video);
				}
				break;
		}
	}

}

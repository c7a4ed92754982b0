/*
 * Bottom dialog offering camera, album or cancel, and each button first dismisses it. Camera
 * starts a capture into a new jpg file and album starts the gallery picker. The result goes to the
 * fragment if one was given, else to the activity. The target file's folder and name are kept in
 * static fields so the code handling the result can rebuild the path.
 */
package net.taldatec.wet.zenitour.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import java.io.File;

import net.taldatec.wet.zenitour.R;

/**
 * 拍照(请求码1, 存到mFilePath + mFileName + ".jpg")或从相册选择(请求码2); 有Fragment时结果回到Fragment
 */
public class PhotoDialog extends Dialog implements View.OnClickListener {
	/**
	 * Static and shared by every instance; each constructor sets it again to the zenitour folder
	 * on external storage.
	 */
	public static String mFilePath;
	/**
	 * Set on each camera tap to img_ followed by the current milliseconds; the saved file is this
	 * name plus .jpg.
	 */
	public static String mFileName;
	private Activity context;
	private Fragment fragment;

	public PhotoDialog(Activity context) {
		this(context, null);
	}

	public PhotoDialog(Activity context, Fragment fragment) {
		super(context, R.style.MyDialog);
		this.context = context;
		this.fragment = fragment;
		mFilePath = Environment.getExternalStorageDirectory() + "/zenitour/";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_photo);
		getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
		getWindow().setGravity(Gravity.BOTTOM);
		setCanceledOnTouchOutside(true);
		findViewById(R.id.dialog_photo_camera).setOnClickListener(this);
		findViewById(R.id.dialog_photo_album).setOnClickListener(this);
		findViewById(R.id.dialog_photo_cancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		dismiss();
		if (v.getId() == R.id.dialog_photo_camera) {
			mFileName = "img_" + System.currentTimeMillis();
			File file = new File(mFilePath + mFileName + ".jpg");
			file.getParentFile().mkdirs();
			// From Android 7 a file URI handed to another app throws, so a content URI from
			// FileProvider is used. Its authority must match the provider the app declares.
			Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
					? FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file) : Uri.fromFile(file);
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, uri)
					.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			start(intent, 1);
		} else if (v.getId() == R.id.dialog_photo_album) {
			start(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 2);
		}
	}

	private void start(Intent intent, int requestCode) {
		if (fragment != null) {
			fragment.startActivityForResult(intent, requestCode);
		} else {
			context.startActivityForResult(intent, requestCode);
		}
	}
}

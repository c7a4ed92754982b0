/*
 * A full-screen dialog that pages through a space's album photos and lets the user save the photo
 * on screen to the gallery, open its comments, or like it. The inner adapter builds each page,
 * loads the photo from the server and, when the space's institution has a watermark, loads that
 * too and draws it over the photo before showing it. setPrimaryItem keeps mPhotoView pointing at
 * the current page's photo view, which save() reads. A successful like raises the count on the
 * shared PhotoAlbum object and asks the hosting activity to refresh its own numbers.
 */
package net.taldatec.wet.zenitour.ui.space;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.hyphenate.easeui.utils.WaterMarkUtils;

import java.util.List;

import net.taldatec.wet.zenitour.R;
import net.taldatec.wet.zenitour.base.BaseActivity;
import net.taldatec.wet.zenitour.bean.PhotoAlbum;
import net.taldatec.wet.zenitour.bean.Space;
import net.taldatec.wet.zenitour.ui.explore.CommentActivity;
import net.taldatec.wet.zenitour.ui.publish.PublishActivity;
import net.taldatec.wet.zenitour.util.ImageUtils;
import net.taldatec.wet.zenitour.util.TimeUtil;
import net.taldatec.wet.zenitour.util.net.HttpListener;
import net.taldatec.wet.zenitour.util.net.HttpTool;
import net.taldatec.wet.zenitour.util.net.SimpleImageLoader;
import net.taldatec.wet.zenitour.view.dialog.CommonDialog;
import net.taldatec.wet.zenitour.view.widget.photoview.PhotoView;

import org.json.JSONObject;
import net.taldatec.wet.zenitour.common.CommonData;

public class PhotoAlbumPreviewDialog extends Dialog{
	private Context context;
	private ViewPager viewPager;
	private SamplePagerAdapter adapter;
	private int position;
	private List<PhotoAlbum> list;
	/**
	 * Photo view of the page the pager currently reports as primary; it stays null until the pager
	 * reports one, and save() does nothing while it is null.
	 */
	private PhotoView mPhotoView;
	private Space space;
	public PhotoAlbumPreviewDialog(Context context, Space space, List<PhotoAlbum> list, int position) {
		super(context, R.style.dialog_full);
		this.context = context;
		this.list = list;
		this.space = space;
		this.position = position;
	}

	/**
	 * Because getItemPosition returns POSITION_NONE, this rebuilds every page and picks up changed
	 * counts; adapter is only created in onCreate, so the dialog must have been created first.
	 */
	public void refreshNum(){
		adapter.notifyDataSetChanged();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.previewphoto);
		// A colour value of 0 is fully transparent, so the photo shows through the title bar.
		findViewById(R.id.titlelayout_layout).setBackgroundColor(0);
		((TextView)findViewById(R.id.titlelayout_title_tv)).setText("");
		findViewById(R.id.titlelayout_left_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PhotoAlbumPreviewDialog.this.dismiss();
			}
		});
		findViewById(R.id.titlelayout_func_btn).setVisibility(View.VISIBLE);
		((TextView)findViewById(R.id.titlelayout_func_btn)).setText("保存");
		findViewById(R.id.titlelayout_func_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
		viewPager = (ViewPager) findViewById(R.id.previewphoto_photo);
		adapter = new SamplePagerAdapter();
		viewPager.setAdapter(adapter);
		// The current item is set after the adapter is attached, so the pager opens on the
		// requested photo instead of the first.
		viewPager.setCurrentItem(position);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {}
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
			@Override
			public void onPageScrollStateChanged(int state) {}
		});
	}
	
	private void save(){
		// Nothing is saved until a page has become primary and set mPhotoView.
		if (mPhotoView != null) {
			CommonDialog dialog = new CommonDialog((Activity) context, R.drawable.icon_wh_dialog, "亲，确认保存图片吗？", null, "取消", "确认", null, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The bitmap comes from the drawable as currently displayed, so it is the
					// watermarked image whenever the watermark step succeeded.
					boolean saveSuc = ImageUtils.saveImageToGallery(context, ImageUtils.drawableToBitmap(mPhotoView.getDrawable()));
					if(saveSuc){
						Toast.makeText(context, "保存成功", Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(context, "保存失败", Toast.LENGTH_SHORT).show();
					}
				}
			});
			dialog.show();
		}
	}
	
	public class SamplePagerAdapter extends PagerAdapter{

		@Override
		public int getCount() {
			return list != null ? list.size() : 0;
		}

		@Override
		public View instantiateItem(ViewGroup container, int position) {
			// Each page is inflated fresh and never recycled; destroyItem removes it from the
			// container when the pager drops it.
			View view = LayoutInflater.from(context).inflate(R.layout.potoalbum_preview, null);
			final PhotoAlbum photoAlbum = list.get(position);
			// A space with status 0 hides the action row holding the comment and like counters.
			if(space.status == 0){
				view.findViewById(R.id.action_ll).setVisibility(View.GONE);
			}
			PhotoView photoView = (PhotoView)view.findViewById(R.id.photoview);
			// The URL is SERVER + "/api" + the image path, so an image of "/a.jpg" loads from
			// SERVER/api/a.jpg; default_img shows until the callback runs.
			SimpleImageLoader.display(context, photoView, CommonData.SERVER + "/api" + photoAlbum.image, R.drawable.default_img, new BitmapAjaxCallback() {
				@Override
				protected void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
					// On any non-200 code the loaded bitmap is shown unchanged, with no watermark
					// attempt.
					if(status.getCode() == 200){
						if(space.institutionId != null && !TextUtils.isEmpty(space.institutionId.watermark)){
							// The watermark is loaded into the same ImageView, and the outer
							// bitmap bm is kept for the composite; if the watermark fails to load
							// or waterMark returns null, the plain photo is shown instead.
							SimpleImageLoader.display(context, iv, CommonData.SERVER + "/api"+space.institutionId.watermark, R.drawable.default_headimg, new BitmapAjaxCallback() {
								@Override
								protected void callback(String url, ImageView iv, Bitmap watermark, AjaxStatus status) {
									if(status.getCode() == 200){
										Bitmap marked = WaterMarkUtils.waterMark(bm,watermark , 0.5f, 255);
										if(marked != null){
											iv.setImageBitmap(marked);
										}else{
											iv.setImageBitmap(bm);
										}
									}else{
										iv.setImageBitmap(bm);
									}
								}
							});
						}else{
							iv.setImageBitmap(bm);
						}
					}else{
						iv.setImageBitmap(bm);
					}
				}
			});
			// The caption row is hidden for empty text; the byline that follows joins "by" and the
			// nickname, the date cut from seconds to minutes, and the location, which is dropped
			// when null or the literal string "null".
			if(TextUtils.isEmpty(photoAlbum.text)){
				view.findViewById(R.id.title).setVisibility(View.GONE);
			}else{
				view.findViewById(R.id.title).setVisibility(View.VISIBLE);
				((TextView)view.findViewById(R.id.title)).setText(photoAlbum.text);
			}
			((TextView)view.findViewById(R.id.username)).setText("by "+space.userId.nickName + "　　"+TimeUtil.formatDate(photoAlbum.addDateTime, "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm") + ((photoAlbum.location != null && !"null".equals(photoAlbum.location)) ? ("　　"+photoAlbum.location) : ""));
			SimpleImageLoader.display(context, (ImageView)view.findViewById(R.id.user_headimg), CommonData.SERVER + "/api" + space.userId.headPic, R.drawable.default_headimg);
			final TextView commentTV = (TextView) view.findViewById(R.id.comment_num);
			commentTV.setText(""+photoAlbum.commentCount);
			final TextView zanTV = (TextView) view.findViewById(R.id.zan_num);
			zanTV.setText(""+photoAlbum.bestCount);
			commentTV.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// When the host is PublishActivity, it is handed this album before the comment
					// screen starts with request code 30 and type 3.
					if(context instanceof PublishActivity){
						((PublishActivity)context).photoAlbum = photoAlbum;
					}
					((BaseActivity)context).startActivityForResult(new Intent(context, CommentActivity.class).putExtra("id", photoAlbum._id).putExtra("type",3), 30);
				}
			});
			zanTV.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// A successful like POST raises bestCount on the same PhotoAlbum object held
					// in list, so rebuilt pages and the host see the new count.
					HttpTool.doPost(context, CommonData.SERVER + "/api/imagetext/front/best/"+photoAlbum._id, null, new HttpListener((BaseActivity)context) {
						@Override
						public void onComplete(JSONObject jsonObject) throws Exception {
							photoAlbum.bestCount++;
							zanTV.setText(""+photoAlbum.bestCount);
							// Only PublishActivity and SpaceDetailDetailActivity hosts are told to
							// refresh; any other host just keeps the updated label on this page.
							if(context instanceof PublishActivity){
								((PublishActivity)context).refreshNum();
							}else if(context instanceof SpaceDetailDetailActivity){
								((SpaceDetailDetailActivity)context).refreshNum();
							}
						}
					});
				}
			});
			container.addView(view,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
			return view;
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			// Runs each time the pager settles on a page, which keeps save() pointed at the
			// visible photo.
			mPhotoView = (PhotoView)((View) object).findViewById(R.id.photoview);
			super.setPrimaryItem(container, position, object);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);

		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes notifyDataSetChanged destroy and re-instantiate every page
			// rather than keeping existing views.
			return POSITION_NONE;
		}
	}
}

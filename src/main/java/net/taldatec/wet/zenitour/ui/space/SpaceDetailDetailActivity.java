/*
 * Shows one photo album post passed in the launching intent, together with its space: text, time,
 * location, a picture or video thumbnail, the avatars of users who liked it, and a paged list of
 * comments, each with its own nested list of replies. onCreate fills the header from the intent
 * extras and then getCommentList loads page one; the fields list, index and size are shared by
 * getCommentList and MyAdapter. A like runs zan and then getZanUser, which refreshes the avatar
 * grid and the like count. A comment goes through CommentActivity with request code 30, and its OK
 * result bumps the count and reloads page one. setResult(RESULT_OK) tells the caller that counts
 * may have changed.
 */
package net.taldatec.wet.zenitour.ui.space;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.taldatec.wet.zenitour.R;
import net.taldatec.wet.zenitour.base.BaseActivity;
import net.taldatec.wet.zenitour.bean.Answer;
import net.taldatec.wet.zenitour.bean.Comment;
import net.taldatec.wet.zenitour.bean.PhotoAlbum;
import net.taldatec.wet.zenitour.bean.Space;
import net.taldatec.wet.zenitour.ui.explore.CommentActivity;
import net.taldatec.wet.zenitour.ui.explore.ReplyDialog;
import net.taldatec.wet.zenitour.ui.publish.VideoPlayActivity1;
import net.taldatec.wet.zenitour.util.TimeUtil;
import net.taldatec.wet.zenitour.util.net.HttpListener;
import net.taldatec.wet.zenitour.util.net.HttpTool;
import net.taldatec.wet.zenitour.util.net.SimpleImageLoader;
import net.taldatec.wet.zenitour.view.ImageGridAdapter;
import net.taldatec.wet.zenitour.view.scrollablelayoutlib.ScrollableHelper;
import net.taldatec.wet.zenitour.view.scrollablelayoutlib.ScrollableLayout;

import org.json.JSONObject;
import net.taldatec.wet.zenitour.common.CommonData;

/**
 * Implements ScrollableContainer so that the ScrollableLayout hands its inner scrolling to the
 * comment ListView returned by getScrollableView.
 */
public class SpaceDetailDetailActivity extends BaseActivity implements View.OnClickListener, ScrollableHelper.ScrollableContainer {
	private ListView listView;
	private View emptyView;
	private List<Comment> list;
	private MyAdapter adapter;
	/**
	 * Number of comment pages loaded so far; getCommentList resets it to 1 on refresh and
	 * increments it after each appended page.
	 */
	private int index = 1;
	/**
	 * Page size sent as pageSize, and also used to decide whether another page may exist.
	 */
	private int size = 10;
	private ImageGridAdapter imageGridAdapter;
	private PhotoAlbum photoAlbum;
	private Space space;
	/**
	 * The preview dialog last opened from the image tap, kept so onActivityResult can update its
	 * counts while it is showing.
	 */
	private PhotoAlbumPreviewDialog dialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.spacedetaildetail);
		((TextView)findViewById(R.id.titlelayout_title_tv)).setText(getIntent().getStringExtra("title"));
		findViewById(R.id.titlelayout_left_btn).setOnClickListener(this);
		findViewById(R.id.comment).setOnClickListener(this);
		findViewById(R.id.zan).setOnClickListener(this);
		findViewById(R.id.image).setOnClickListener(this);
		
		// Both extras are cast and used directly, so the launching code must supply a PhotoAlbum
		// and a Space.
		photoAlbum=(PhotoAlbum) getIntent().getSerializableExtra("photoAlbum");
		space=(Space) getIntent().getSerializableExtra("space");
		// A space status of 0 hides likes, comments and the action bar, though the comment list is
		// still requested below.
		if(space.status==0){
			findViewById(R.id.zan_num).setVisibility(View.GONE);
			findViewById(R.id.gridview).setVisibility(View.GONE);
			findViewById(R.id.comment_num).setVisibility(View.GONE);
			findViewById(R.id.listview).setVisibility(View.GONE);
			findViewById(R.id.action_layout).setVisibility(View.GONE);
		}
		
		((TextView)findViewById(R.id.zan_num)).setText(photoAlbum.bestCount+"人赞");
		((TextView)findViewById(R.id.comment_num)).setText(photoAlbum.commentCount+"人评论");
		((TextView)findViewById(R.id.content)).setText(photoAlbum.text);
		((TextView)findViewById(R.id.time)).setText(TimeUtil.formatDate(photoAlbum.addDateTime, "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm"));
		((TextView)findViewById(R.id.address)).setText(photoAlbum.location);
		
		findViewById(R.id.video_play).setVisibility(View.GONE);
		// Media precedence: a non-empty image wins, then videoUrl, then a video object whose
		// newVideo and oldVideo are both set; otherwise the image area is hidden. Example: image
		// and videoUrl empty, newVideo "/a.gif" gives a Glide load of SERVER + "/api/a.gif" with
		// the play icon shown.
		if(TextUtils.isEmpty(photoAlbum.image)){
			if(!TextUtils.isEmpty(photoAlbum.videoUrl)){
				findViewById(R.id.video_play).setVisibility(View.VISIBLE);
				SimpleImageLoader.displayVideo(context, (ImageView)findViewById(R.id.image), photoAlbum.videoUrl);
			}else if(photoAlbum.video!=null&&photoAlbum.video.newVideo!=null&&photoAlbum.video.oldVideo!=null){
				
				findViewById(R.id.image_layout).setVisibility(View.VISIBLE);
				if(photoAlbum.video.newVideo.endsWith("gif")){
					findViewById(R.id.video_play).setVisibility(View.VISIBLE);
					// Glide keeps its request in the view's tag, so any tag left by another loader
					// is cleared before Glide targets this ImageView.
					findViewById(R.id.image).setTag(null);
					Glide.with(context).load(CommonData.SERVER + "/api"+photoAlbum.video.newVideo).diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.default_img).into((ImageView)findViewById(R.id.image));
				}else if(photoAlbum.video.newVideo.endsWith(".mp4")){
					findViewById(R.id.video_play).setVisibility(View.VISIBLE);
					
					// An absolute mp4 address gets only the default image as its thumbnail, while
					// a relative path is prefixed with the server and passed to the video
					// thumbnail loader.
					if(photoAlbum.video.newVideo.startsWith("http")){
						findViewById(R.id.image).setTag(null);
						((ImageView)findViewById(R.id.image)).setImageResource(R.drawable.default_img);
					}else{
						SimpleImageLoader.displayVideo(context, (ImageView)findViewById(R.id.image), CommonData.SERVER + "/api"+photoAlbum.video.newVideo);
					}
				}else{
					findViewById(R.id.video_play).setVisibility(View.VISIBLE);
					SimpleImageLoader.display(context, (ImageView)findViewById(R.id.image),  CommonData.SERVER + "/api"+photoAlbum.video.newVideo);
				}
			}else{
				findViewById(R.id.image_layout).setVisibility(View.GONE);
			}
		}else{
			findViewById(R.id.image_layout).setVisibility(View.VISIBLE);
			SimpleImageLoader.display(context, (ImageView)findViewById(R.id.image), CommonData.SERVER + "/api"+photoAlbum.image,R.drawable.default_img);
		}
		
		// Avatar grid of users who liked the post; each headPic is a server-relative path prefixed
		// with SERVER + "/api".
		GridView gridView=(GridView) findViewById(R.id.gridview);
		imageGridAdapter=new ImageGridAdapter(gridView, context);
		imageGridAdapter.setDefault_img(R.drawable.default_headimg);
		List<String> datas=new ArrayList<String>();
		
		
		if(photoAlbum.bestUser!=null){
			for (PhotoAlbum.BestUser bestUser : photoAlbum.bestUser) {
				datas.add(CommonData.SERVER + "/api"+bestUser.headPic);
			}
		}
		
		imageGridAdapter.setData(datas);
		imageGridAdapter.setRound(true);
		gridView.setAdapter(imageGridAdapter);
		
		listView=(ListView)findViewById(R.id.listview);
		
		// The empty-state placeholder lives in a list header, so it sits above any comments;
		// getCommentList shows or hides emptyView after each refresh.
		View headerView=LayoutInflater.from(context).inflate(R.layout.empty_header_view, listView, false);
		
		emptyView = headerView.findViewById(R.id.empty_content);
		((TextView)headerView.findViewById(R.id.empty_content_tv)).setText("没有找到记录哦！");
		headerView.findViewById(R.id.empty_content_iv).setVisibility(View.VISIBLE);
		headerView.findViewById(R.id.empty_content_tv).setVisibility(View.VISIBLE);
		((ImageView)headerView.findViewById(R.id.empty_content_iv)).setImageResource(R.drawable.list_empty);
		
		// The footer is added before setAdapter, so the ListView wraps the adapter with both
		// header and footer.
		View footerView=LayoutInflater.from(context).inflate(R.layout.explore_comment_list_footer, listView, false);
		
		listView.addHeaderView(headerView);
		listView.addFooterView(footerView);
		adapter=new MyAdapter();
		listView.setAdapter(adapter);
		
		findViewById(R.id.header_view);
		
		ScrollableLayout mScrollLayout=(ScrollableLayout)findViewById(R.id.scrollableLayout);
		mScrollLayout.getHelper().setCurrentScrollableContainer(this);
		showProgress();
		getCommentList(true);
	}

	/**
	 * isrefresh true always asks for page 1; otherwise it asks for index + 1. Example: after two
	 * loaded pages index is 2, so the next load sends pageNo 3.
	 */
	private void getCommentList(final boolean isrefresh) {
		if(photoAlbum!=null){
			int number=index+1;
			if(isrefresh)
				number=1;
			Map<String, Object> params=new HashMap<String, Object>();
			params.put("imageTextId", photoAlbum._id);
			params.put("pageSize", size);
			params.put("pageNo", number);
			String url=CommonData.SERVER + "/api/imagecomment/front/allcomment";
			HttpTool.doPost(context,url, params, new HttpListener(context) {

				@Override
				public void onComplete(JSONObject jsonObject) throws Exception {
					setRefreshing(false);
					jsonObject.optJSONObject("result");
					List<Comment> data = HttpTool.getReponseBeanList(jsonObject, Comment.class);
					// A refresh replaces the whole list and resets index, while a load-more
					// appends the page to the existing list and advances index.
					if(isrefresh){
						index=1;
						list=data;
						if(list==null||list.isEmpty()){
							emptyView.setVisibility(View.VISIBLE);
						}else{
							emptyView.setVisibility(View.GONE);
						}
					}else{
						index++;
						list.addAll(data);
					}
					// Load-more stays enabled only while every loaded page came back full.
					// Example: index 2 and size 10 with 20 comments enables it; 17 comments
					// disables it.
					if(list!=null&&list.size()==index*size){
						setLoadMoreEnbled(true);
					}else{
						setLoadMoreEnbled(false);
					}
					adapter.notifyDataSetChanged();
				}

				@Override
				public void onFail(String code, String message) throws Exception {
					// Stops the refresh indicator before the base listener handles the failure.
					setRefreshing(false);
					super.onFail(code, message);
				}
				
			});
		}
	}
	/**
	 * Posts a like for this album id; on success it marks the result OK and reloads the liker list
	 * through getZanUser rather than changing the count locally.
	 */
	private void zan() {
		showProgress();
		HttpTool.doPost(context,CommonData.SERVER + "/api/imagetext/front/best/"+photoAlbum._id, null, new HttpListener(context) {

			@Override
			public void onComplete(JSONObject jsonObject) throws Exception {
				Toast.makeText(context, "您已经成功点赞", Toast.LENGTH_SHORT).show();
				setResult(RESULT_OK);
				getZanUser();
			}

		});
	}
	/**
	 * Replaces bestUser with the server's list and derives bestCount from its size, with a null
	 * list counting as 0.
	 */
	private void getZanUser() {
		showProgress();
		HttpTool.doPost(context,CommonData.SERVER + "/api/imagetext/front/selectbestuser/"+photoAlbum._id, null, new HttpListener(context) {

			@Override
			public void onComplete(JSONObject jsonObject) throws Exception {
				ArrayList<PhotoAlbum.BestUser> list = HttpTool.getReponseBeanArray(jsonObject, PhotoAlbum.BestUser.class);
				photoAlbum.bestUser=list;
				photoAlbum.bestCount=(list==null?0: list.size());
				((TextView)findViewById(R.id.zan_num)).setText(photoAlbum.bestCount+"人赞");
				// The grid is only rebuilt when a list came back, so with a null response the
				// previous avatars stay while the count shows 0.
				if(photoAlbum.bestUser!=null){
					List<String> datas=new ArrayList<String>();
					if(photoAlbum.bestUser!=null){
						for (PhotoAlbum.BestUser bestUser : photoAlbum.bestUser) {
							datas.add(CommonData.SERVER + "/api"+bestUser.headPic);
						}
					}
					
					imageGridAdapter.setData(datas);
				}
				
			}
		});
	}
	/**
	 * Re-renders both count labels from the current photoAlbum fields and marks the result OK; it
	 * makes no request.
	 */
	public void refreshNum() {
		setResult(RESULT_OK);
		TextView commentTV=(TextView)findViewById(R.id.comment_num);
		commentTV.setText(photoAlbum.commentCount+"人评论");
		
		TextView zanTV=(TextView)findViewById(R.id.zan_num);
		zanTV.setText(photoAlbum.bestCount+"人赞");
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 30 matches the one used when CommentActivity is started from the comment
		// button.
		if(resultCode==RESULT_OK&&requestCode==30){//from comment
			setResult(RESULT_OK);
			if(photoAlbum!=null){
				// The count is incremented locally rather than refetched, and an open preview
				// dialog is told to redraw its own counts.
				photoAlbum.commentCount++;
				if(dialog!=null&&dialog.isShowing()){
					dialog.refreshNum();
				}
				((TextView)findViewById(R.id.comment_num)).setText(photoAlbum.commentCount+"人评论");
				showProgress();
				getCommentList(true);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titlelayout_left_btn:
			finish();
			break;
		case R.id.zan:
			zan();
			break;
		case R.id.comment:
			// Passes the album id with type 3 and request code 30, which onActivityResult checks
			// for.
			startActivityForResult(new Intent(context, CommentActivity.class).putExtra("id", photoAlbum._id).putExtra("type", 3),30);
			break;
		case R.id.image:{
			
			// Without an image the tap plays video: videoUrl is preferred, then oldVideo, used as
			// is when it starts with "http" and otherwise prefixed with the server. With an image
			// it opens the preview dialog on a one-item list at position 0.
			if(TextUtils.isEmpty(photoAlbum.image)){
				
				
				if(photoAlbum.video!=null||!TextUtils.isEmpty(photoAlbum.videoUrl)){
					if(!TextUtils.isEmpty(photoAlbum.videoUrl)){
						startActivity(new Intent(context,VideoPlayActivity1.class).putExtra("url", photoAlbum.videoUrl));
					}else if(photoAlbum.video.oldVideo.startsWith("http")){
						startActivity(new Intent(context,VideoPlayActivity1.class).putExtra("url", photoAlbum.video.oldVideo));
					}else{
						startActivity(new Intent(context,VideoPlayActivity1.class).putExtra("url", CommonData.SERVER + "/api"+photoAlbum.video.oldVideo));
					}
					
				}
				
			}else{
				
				
				List<PhotoAlbum> albums=new ArrayList<PhotoAlbum>();
				int position=0;
				albums.add(photoAlbum);
				dialog=new PhotoAlbumPreviewDialog(context, space, albums, position);
				dialog.show();
			}
			
			
				
		}break;
		default:
			break;
		}
	}

	@Override
	public View getScrollableView() {
		return listView;
	}

	/**
	 * Renders the paged comments in list. It inflates a fresh row on every call instead of reusing
	 * convertView, and gives each row its own nested ListAdapter for that comment's replies.
	 */
	public class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return list==null?0:list.size();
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view=LayoutInflater.from(context).inflate(R.layout.spacedetaidetail_list_item, null);
			final Comment bean=list.get(position);
			((ImageView) view.findViewById(R.id.user_headimg)).setImageResource(R.drawable.default_headimg);
			((TextView) view.findViewById(R.id.username)).setText("");
			if(bean.commentUserId!=null){
				// An empty headPic or the literal text "null" falls back to the default avatar
				// instead of building a server address.
				if(TextUtils.isEmpty(bean.commentUserId.headPic)||"null".equals(bean.commentUserId.headPic)){
					((ImageView) view.findViewById(R.id.user_headimg)).setImageResource(R.drawable.default_headimg);
				}else{
					SimpleImageLoader.display(context, (ImageView) view.findViewById(R.id.user_headimg),CommonData.SERVER + "/api"+ bean.commentUserId.headPic,R.drawable.default_headimg);
				}
				((TextView) view.findViewById(R.id.username)).setText(bean.commentUserId.nickName);
			}
			
			((TextView) view.findViewById(R.id.time)).setText(TimeUtil.formatDate(bean.commentDateTime, "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm"));
			((TextView) view.findViewById(R.id.content)).setText(bean.comment);
			
			
			// The nested ListView inside the row shows this comment's replies through a
			// ListAdapter bound to bean.reply.
			ListView listView=(ListView) view.findViewById(R.id.listview);
			ListAdapter adapter=new ListAdapter(bean.reply);
			listView.setAdapter(adapter);
			view.findViewById(R.id.reply).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Opens a reply dialog with type 3 for this comment's id. On success it
					// reloads page one so the new reply appears, which also drops any extra pages
					// loaded before.
					new ReplyDialog(context, 3, bean._id, new ReplyDialog.ReplyListener() {
						
						@Override
						public void onSuccess() {
							showProgress();
							getCommentList(true);
						}
					}).show();
				}
			});
			return view;
		}

		
		
		
	}
	
	/**
	 * Shows the replies of a single comment; a null reply list yields zero rows.
	 */
	public class ListAdapter extends BaseAdapter {
		private List<Answer> answer;
		

		public ListAdapter(List<Answer> answer) {
			this.answer = answer;
		}

		@Override
		public int getCount() {
			return answer==null?0:answer.size();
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Unlike MyAdapter, this adapter reuses convertView, which is why the avatar and name
			// are reset on every call.
			if(convertView==null)
				convertView=LayoutInflater.from(context).inflate(R.layout.explore_comment_list_item_item, null);
			final Answer bean=answer.get(position);
			
			((ImageView) convertView.findViewById(R.id.user_headimg)).setImageResource(R.drawable.default_headimg);
			((TextView) convertView.findViewById(R.id.username)).setText("");
			if(bean.replyUserId!=null){
				if(TextUtils.isEmpty(bean.replyUserId.headPic)||"null".equals(bean.replyUserId.headPic)){
					((ImageView) convertView.findViewById(R.id.user_headimg)).setImageResource(R.drawable.default_headimg);
				}else{
					SimpleImageLoader.display(context, (ImageView) convertView.findViewById(R.id.user_headimg),CommonData.SERVER + "/api"+ bean.replyUserId.headPic,R.drawable.default_headimg);
				}
				((TextView) convertView.findViewById(R.id.username)).setText(bean.replyUserId.nickName);
			}
			
			((TextView) convertView.findViewById(R.id.time)).setText(TimeUtil.formatDate(bean.replyDateTime, "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm"));
			((TextView) convertView.findViewById(R.id.content)).setText(bean.reply);
			return convertView;
		}

		
		
		
	}


	
}

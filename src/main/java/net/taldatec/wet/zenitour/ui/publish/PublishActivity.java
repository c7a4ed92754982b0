/*
 * Shows one photo album as a dated timeline of text, image and video entries, and in edit mode
 * lets the user add, edit and delete entries, change the cover and title, and publish the album.
 * New or edited entries come back through onActivityResult, keyed by request code. Local media is
 * uploaded first: images directly, videos after compression on a worker thread. If no album exists
 * yet, one is created through the album save call, and the entry is then saved against the album's
 * _id. The shared space field is replaced by every album save response, and lastPhotoAlbum holds
 * the entry awaiting upload so the retry button can run refresh() again. Pages of entries are
 * loaded into list, and MyAdapter renders them; share results from Weibo and QQ are routed back
 * here.
 */
package net.taldatec.wet.zenitour.ui.publish;

import android.annotation.TargetApi;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMGroup;
import com.nineoldandroids.view.ViewHelper;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.utils.UIUtils;
import com.tencent.tauth.Tencent;
import com.zero.smallvideorecord.DeviceUtils;
import com.zero.smallvideorecord.JianXiCamera;
import com.zero.smallvideorecord.LocalMediaCompress;
import com.zero.smallvideorecord.model.AutoVBRMode;
import com.zero.smallvideorecord.model.BaseMediaBitrateConfig;
import com.zero.smallvideorecord.model.LocalMediaConfig;
import com.zero.smallvideorecord.model.OnlyCompressOverBean;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

import net.taldatec.wet.zenitour.R;
import net.taldatec.wet.zenitour.base.BaseActivity;
import net.taldatec.wet.zenitour.bean.PhotoAlbum;
import net.taldatec.wet.zenitour.bean.Space;
import net.taldatec.wet.zenitour.bean.User;
import net.taldatec.wet.zenitour.common.CommonData;
import net.taldatec.wet.zenitour.ui.space.PhotoAlbumPreviewDialog;
import net.taldatec.wet.zenitour.ui.space.SpaceDetailDetailActivity;
import net.taldatec.wet.zenitour.util.ActivityManager;
import net.taldatec.wet.zenitour.util.ImageUtils;
import net.taldatec.wet.zenitour.util.LocationUtil;
import net.taldatec.wet.zenitour.util.TimeUtil;
import net.taldatec.wet.zenitour.util.net.HttpListener;
import net.taldatec.wet.zenitour.util.net.HttpTool;
import net.taldatec.wet.zenitour.util.net.SimpleImageLoader;
import net.taldatec.wet.zenitour.view.dialog.CommonDialog;
import net.taldatec.wet.zenitour.view.dialog.EditDialog;
import net.taldatec.wet.zenitour.view.dialog.PhotoDialog;
import net.taldatec.wet.zenitour.view.dialog.ShareDialog;
import net.taldatec.wet.zenitour.view.dialog.VideoDialog;
import net.taldatec.wet.zenitour.view.dialog.VideoUrlDialog;
import net.taldatec.wet.zenitour.view.scrollablelayoutlib.ScrollableHelper;
import net.taldatec.wet.zenitour.view.scrollablelayoutlib.ScrollableLayout;

import org.json.JSONArray;
import org.json.JSONObject;

public class PublishActivity extends BaseActivity implements OnClickListener, ScrollableHelper.ScrollableContainer, IWeiboHandler.Response {

    /**
     * The album on screen. It is null when no album was passed in and stays null until the first
     * save creates one. Every later album save response replaces it, and its _id is what entry
     * saves attach to.
     */
    private Space space;
    /**
     * Entry returned by the editor under request 10 and waiting to be uploaded. Only a successful
     * confirm clears it, so after a failed upload the retry button can resend the same entry
     * through refresh().
     */
    private PhotoAlbum lastPhotoAlbum;
    /**
     * Rotation shown on the retry button while an upload chain runs. showRefresh creates it and
     * dismissRefresh cancels it.
     */
    private Animation mAnimation;
    /**
     * Loaded entries. A refresh replaces the list and a load-more appends to it. It is null before
     * the first successful load, and the adapter then counts zero rows.
     */
    private List<PhotoAlbum> list;
    /**
     * Entry whose commentCount is bumped when request 30 returns OK. This class only reads this
     * field and never assigns it.
     */
    public PhotoAlbum photoAlbum;
    /**
     * index counts the pages loaded so far, starting at 1, and size is the page size. Their
     * product is the row count a fully loaded set of pages would have.
     */
    private int index = 1, size = 50;
    private MyAdapter adapter;
    /**
     * isEdit switches the edit controls on and off. isCoverIMG tells the photo results of requests
     * 1 and 2 whether the picture is the cover or a new entry. refreshing blocks a second retry
     * while an upload is running.
     */
    private boolean isEdit, isCoverIMG, refreshing;
    private ListView listView;
    /**
     * Preview dialog last opened from an image tap. It is kept so a returned comment count can
     * refresh its numbers.
     */
    private PhotoAlbumPreviewDialog dialog;
    /**
     * Picture chosen as the new cover, uploaded by uploadCover.
     */
    private File coverFile;
    /**
     * Kept so QQ share results that arrive under request 30 can be handed to its uiListener.
     */
    ShareDialog shareDialog;
    /**
     * Placeholder view inside the list header. It is made visible when a refresh returns no
     * entries.
     */
    private View emptyView;

    /**
     * Created in onCreate and used to dispatch Weibo share responses to onResponse.
     */
    private IWeiboShareAPI mWeiboShareAPI = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.publish);
        // The Weibo API is created before anything else so a share response can be handled when
        // the activity is recreated.
        mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(context, "YOUR_WEIBO_APP_KEY");
        // A Weibo response is only handled here when the activity is being restored; fresh
        // responses arrive through onNewIntent.
        if (savedInstanceState != null) {
            mWeiboShareAPI.handleWeiboResponse(getIntent(), this);
        }
        // The space extra may be absent. The screen then starts with no album, and the first saved
        // entry creates one.
        space = (Space) getIntent().getSerializableExtra("space");
        isEdit = getIntent().getBooleanExtra("isEdit", false);
        findViewById(R.id.titlelayout_title_tv).setVisibility(View.GONE);
        findViewById(R.id.titlelayout_left_btn).setOnClickListener(this);
        findViewById(R.id.titlelayout_func_btn).setOnClickListener(this);
        findViewById(R.id.titlelayout_left_btn1).setOnClickListener(this);
        findViewById(R.id.titlelayout_left_btn2).setOnClickListener(this);
        findViewById(R.id.edit).setOnClickListener(this);
        findViewById(R.id.set_cover).setOnClickListener(this);
        findViewById(R.id.txt).setOnClickListener(this);
        findViewById(R.id.album).setOnClickListener(this);
        findViewById(R.id.photo).setOnClickListener(this);
        findViewById(R.id.video).setOnClickListener(this);
        listView = (ListView) findViewById(R.id.listview);
        setRefreshView(listView);
        // The header is inflated against the list, without attaching, so it gets list layout
        // params. Adding it as a header makes the empty message scroll with the rows.
        View emptyHeaderView = LayoutInflater.from(context).inflate(R.layout.empty_header_view, listView, false);
        emptyView = emptyHeaderView.findViewById(R.id.empty_content);
        ((TextView) emptyHeaderView.findViewById(R.id.empty_content_tv)).setText("没有找到记录哦！");
        emptyHeaderView.findViewById(R.id.empty_content_iv).setVisibility(View.VISIBLE);
        emptyHeaderView.findViewById(R.id.empty_content_tv).setVisibility(View.VISIBLE);
        ((ImageView) emptyHeaderView.findViewById(R.id.empty_content_iv)).setImageResource(R.drawable.list_empty);
        View footerView = LayoutInflater.from(context).inflate(R.layout.explore_comment_list_footer, listView, false);
        // Header and footer are added before setAdapter, which older Android versions require.
        listView.addHeaderView(emptyHeaderView);
        listView.addFooterView(footerView);
        adapter = new MyAdapter();
        listView.setAdapter(adapter);
        final View header = findViewById(R.id.header_view);
        final ScrollableLayout mScrollLayout = (ScrollableLayout) findViewById(R.id.scrollableLayout);
        final View titlelayout = findViewById(R.id.titlelayout);
        // The title bar starts fully transparent, and onScroll fades it in.
        titlelayout.setAlpha(0);
        // The title bar height is only known after layout. The listener copies it into the scroll
        // layout once and then removes itself, so later layouts don't fire it again.
        titlelayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            public void onGlobalLayout() {
                int height = titlelayout.getHeight();
                mScrollLayout.setTitleHeight(height);
                // removeOnGlobalLayoutListener exists only from API 16; older devices use the
                // deprecated name.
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
                // Opacity follows how far the header has collapsed. For example, currentY 100 of
                // maxY 200 gives alpha 0.5. The title text is shown only when fully collapsed, and
                // the header moves at half the scroll speed, so a scroll of 200 shifts it 100 px.
                titlelayout.setAlpha((float) currentY / maxY);
                findViewById(R.id.titlelayout_title_tv).setVisibility(currentY == maxY ? View.VISIBLE : View.GONE);
                ViewHelper.setTranslationY(header, (float) (currentY * 0.5));
            }
        });
        // This activity supplies the inner scrolling view through getScrollableView, so the layout
        // can decide when the list scrolls and when the header collapses.
        mScrollLayout.getHelper().setCurrentScrollableContainer(this);
        if (space != null) {
            if (TextUtils.isEmpty(space.headPic)) {
                ((ImageView) findViewById(R.id.cover_img)).setImageResource(0);
            } else {
                // The play badge appears only in view mode and only for albums flagged as video.
                if (!isEdit && space.isVideo == 1) {
                    findViewById(R.id.cover_video_play).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.cover_video_play).setVisibility(View.GONE);
                }
                // For an .mp4 cover, an absolute http address gets the placeholder, while a
                // server-relative path gets a video thumbnail from the server's /api prefix.
                if (space.headPic.endsWith(".mp4")) {
                    if (space.headPic.startsWith("http")) {
                        ((ImageView) findViewById(R.id.cover_img)).setImageResource(R.drawable.default_img);
                    } else {
                        SimpleImageLoader.displayVideo(context, (ImageView) findViewById(R.id.cover_img), CommonData.SERVER + "/api" + space.headPic);
                    }
                } else if (space.headPic.endsWith("gif")) {
                    // The view's tag is cleared before Glide loads into it, because Glide keeps
                    // its own request in the view tag.
                    findViewById(R.id.cover_img).setTag(null);
                    Glide.with(context).load(CommonData.SERVER + "/api" + space.headPic).
                            diskCacheStrategy(DiskCacheStrategy.ALL).
                            placeholder(R.drawable.default_img).into((ImageView) findViewById(R.id.cover_img));
                } else {
                    SimpleImageLoader.display(context, (ImageView) findViewById(R.id.cover_img), CommonData.SERVER + "/api" + space.headPic, R.drawable.default_img);
                }
            }
            ((TextView) findViewById(R.id.name)).setText(space.title);
            // space.userId holds the album owner as a User, so the owner's profile is shown rather
            // than the viewer's.
            showUserInfo(space.userId);
            showProgress();
            getPhotoAlbumList(true);
        } else {
            // With no album yet, the signed-in user is shown as the author.
            showUserInfo(CommonData.user);
        }
        // In view mode the edit controls are hidden. The function button is repurposed as a share
        // button, but only for albums whose status is nonzero.
        if (!isEdit) {
            findViewById(R.id.titlelayout_func_btn).setVisibility(View.INVISIBLE);
            if (space != null) {
                ((TextView) findViewById(R.id.titlelayout_title_tv)).setText(space.title);
                if (space.status != 0) {
                    findViewById(R.id.titlelayout_func_btn).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.titlelayout_func_btn)).setText("分享");
                    ((TextView) findViewById(R.id.titlelayout_func_btn)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_share, 0, 0, 0);
                }
            }
            findViewById(R.id.titlelayout_left_btn1).setVisibility(View.GONE);
            findViewById(R.id.titlelayout_left_btn2).setVisibility(View.GONE);
            findViewById(R.id.action_lll).setVisibility(View.GONE);
            findViewById(R.id.edit_image).setVisibility(View.GONE);
            findViewById(R.id.set_cover).setVisibility(View.GONE);
        }
        // Callers see RESULT_CANCELED unless a later save, delete, cover or title change switches
        // the result to RESULT_OK.
        setResult(RESULT_CANCELED);
    }

    @Override
    protected void onRefresh() {
        // Pull-to-refresh always reloads from the first page.
        getPhotoAlbumList(true);
    }

    @Override
    protected void onLoadingMore() {
        // Load-more requests the page after the last one loaded.
        getPhotoAlbumList(false);
    }

    /**
     * Fills the author avatar and nickname; a null user leaves the views unchanged. The gender
     * badge is only set while someone is signed in: "0" shows the boy icon, "1" the girl icon, and
     * any other value hides it.
     */
    private void showUserInfo(User user) {
        if (user != null) {
            SimpleImageLoader.display(PublishActivity.this.context, (ImageView) findViewById(R.id.user_headimg), CommonData.SERVER + "/api" + user.headPic, R.drawable.default_headimg);
            ((TextView) findViewById(R.id.nickname)).setText(user.nickName);
            if (CommonData.user != null) {
                if ("0".equals(user.gender)) {
                    ((ImageView) findViewById(R.id.user_sex)).setImageResource(R.drawable.sex_boy);
                    findViewById(R.id.user_sex).setVisibility(View.VISIBLE);
                } else if ("1".equals(user.gender)) {
                    ((ImageView) findViewById(R.id.user_sex)).setImageResource(R.drawable.sex_girl);
                    findViewById(R.id.user_sex).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.user_sex).setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Uploads the entry's local image as the multipart field upimage. The server path from result
     * becomes the entry's image, the album is created if needed, and then the entry is saved. On
     * failure an empty state shows a generic network message, otherwise the server's message is
     * shown, and the spinner stops while lastPhotoAlbum stays set for a retry.
     */
    private void uploadImg(final PhotoAlbum photoAlbum) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("upimage", new File(photoAlbum.path));
        HttpTool.doPost(context, CommonData.SERVER + "/api/upload/image", params, new HttpListener(context) {
            @Override
            public void onComplete(JSONObject jsonObject) throws Exception {
                // Clearing the local path marks the upload as done, so a retry through refresh()
                // goes straight to the save instead of uploading again.
                photoAlbum.path = null;
                photoAlbum.image = jsonObject.optString("result");
                if (space == null) {
                    createSpace(photoAlbum);
                } else {
                    confirm(photoAlbum);
                }
            }

            @Override
            public void onFail(String state, String msg) throws Exception {
                if (("").equals(state)){
                    Toast.makeText(PublishActivity.this.context, "网络异常，请稍后重试", Toast.LENGTH_SHORT).show();
                }else {
                    Toast.makeText(PublishActivity.this.context, msg, Toast.LENGTH_SHORT).show();
                }
                dismissRefresh();
            }
        });
    }

    /**
     * 初始化
     */
    public static void initSmallVideo() {
        // Points the recorder cache at DCIM/zero. On ZTE devices without a DCIM folder, /sdcard/
        // is swapped for /sdcard-ext/, so /sdcard/DCIM becomes /sdcard-ext/DCIM/zero/.
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        if (DeviceUtils.isZte()) {
            if (dcim.exists()) {
                JianXiCamera.setVideoCachePath(dcim + "/zero/");
            } else {
                JianXiCamera.setVideoCachePath(dcim.getPath().replace("/sdcard/", "/sdcard-ext/") + "/zero/");
            }
        } else {
            JianXiCamera.setVideoCachePath(dcim + "/zero/");
        }
        JianXiCamera.initialize(false, null);
    }

    /**
     * 压缩视频
     *
     * @param photoAlbum
     */
    private void compressionVideo(final PhotoAlbum photoAlbum) {
        // Compressed output goes to zenitour/video under external storage. refresh() checks this
        // prefix so an already compressed file is uploaded without being compressed again.
        String mFilePath = Environment.getExternalStorageDirectory().getPath() + "/zenitour/video/";
        JianXiCamera.setVideoCachePath(mFilePath);
        BaseMediaBitrateConfig compressMode = new AutoVBRMode();//压缩算法
        int iRate = 0;//调整帧率
        float fScale = 1f;//缩放比例

        final LocalMediaConfig.Buidler buidler = new LocalMediaConfig.Buidler();
        // Compression uses automatic variable bitrate, a scale of 1 (the original size) and a
        // thumbnail time of 1, built from the entry's local path.
        final LocalMediaConfig config = buidler
                .setVideoPath(photoAlbum.path)
                .captureThumbnailsTime(1)
                .doH264Compress(compressMode)
                .setFramerate(iRate)
                .setScale(fScale)
                .build();
        // startCompress runs on a new thread. When it finishes, the entry's path is replaced by
        // the compressed file, and the upload is posted back to the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.e("PublishActivity", "开始压缩");
                OnlyCompressOverBean onlyCompressOverBean = new LocalMediaCompress(config).startCompress();
                photoAlbum.path = onlyCompressOverBean.getVideoPath();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Compression can outlive the screen, so the upload is skipped once the
                        // activity has been destroyed.
                        if (!PublishActivity.this.isDestroy) {
                            uploadVideo(photoAlbum);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Uploads the entry's video file. The result object carries newVideo and oldVideo paths, which
     * replace the local path. The adapter later uses newVideo for the thumbnail and oldVideo for
     * playback. The album is created if needed, then the entry is saved, and failures handle
     * toasts and the spinner as uploadImg does.
     */
    private void uploadVideo(final PhotoAlbum photoAlbum) {
        HttpTool.httpUpload(CommonData.SERVER + "/api/upload/video", new File(photoAlbum.path), new HttpListener(context) {
            @Override
            public void onComplete(JSONObject jsonObject) throws Exception {
                // The upload callback may arrive after the activity is gone. It then does nothing,
                // leaving the entry untouched.
                if (!PublishActivity.this.isDestroy) {
                    photoAlbum.path = null;
                    JSONObject result = jsonObject.optJSONObject("result");
                    photoAlbum.video = new PhotoAlbum.Video();
                    photoAlbum.video.newVideo = result.optString("newVideo");
                    photoAlbum.video.oldVideo = result.optString("oldVideo");
                    if (space == null) {
                        createSpace(photoAlbum);
                    } else {
                        confirm(photoAlbum);
                    }
                }
            }

            @Override
            public void onFail(String state, String msg) throws Exception {
                if (("").equals(state)){
                    Toast.makeText(PublishActivity.this.context, "网络异常，请稍后重试", Toast.LENGTH_SHORT).show();
                }else {
                    Toast.makeText(PublishActivity.this.context, msg, Toast.LENGTH_SHORT).show();
                }
                dismissRefresh();
            }
        });
    }

    /**
     * Creates a new album by saving with only a location and no photoAlbumId. The response becomes
     * space, and the pending entry is then saved into it. userId is removed from the JSON before
     * binding and then set locally to the signed-in user, so Space.userId is always a User object.
     */
    private void createSpace(final PhotoAlbum photoAlbum) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("location", photoAlbum.location);
        HttpTool.doPost(context, CommonData.SERVER + "/api/photoalbum/front/save", params, new HttpListener() {
            @Override
            public void onComplete(JSONObject jsonObject) throws Exception {
                jsonObject.optJSONObject("result").remove("userId");
                space = HttpTool.getReponseBean(jsonObject, Space.class);
                if (space != null) {
                    space.userId = CommonData.user;
                    confirm(photoAlbum);
                }
            }

            @Override
            public void onFail(String state, String msg) throws Exception {
                if (("").equals(state)){
                    Toast.makeText(PublishActivity.this.context, "网络异常，请稍后重试", Toast.LENGTH_SHORT).show();
                }else {
                    Toast.makeText(PublishActivity.this.context, msg, Toast.LENGTH_SHORT).show();
                }
                dismissRefresh();
            }
        });
    }

    /**
     * Saves one entry through the entry save call. Type 2 sends the uploaded image path. Type 3
     * sends the external videoUrl when present, otherwise the uploaded newVideo and oldVideo. Type
     * 1 sends only text and location. On success the spinner stops, the caller gets RESULT_OK, the
     * list is set refreshing and lastPhotoAlbum is cleared, so the retry button has nothing left
     * to resend.
     */
    private void confirm(final PhotoAlbum photoAlbum) {
        Map<String, Object> params = new HashMap<String, Object>();
        if (space != null) {
            params.put("photoAlbumId", space._id);
        }
        // An entry that already belongs to an album is being edited, so its own _id is sent as
        // imageTextId. New entries leave it out.
        if (!TextUtils.isEmpty(photoAlbum.photoAlbumId)) {
            params.put("imageTextId", photoAlbum._id);
        }
        params.put("text", photoAlbum.text);
        params.put("location", photoAlbum.location);
        if (photoAlbum.type == 2) {
            params.put("image", photoAlbum.image);
        } else if (photoAlbum.type == 3) {
            if (!TextUtils.isEmpty(photoAlbum.videoUrl)) {
                params.put("videoUrl", photoAlbum.videoUrl);
            } else {
                params.put("newVideo", photoAlbum.video.newVideo);
                params.put("oldVideo", photoAlbum.video.oldVideo);
            }
        }
        HttpTool.doPost(context, CommonData.SERVER + "/api/imagetext/front/save", params, new HttpListener(context) {
            @Override
            public void onComplete(JSONObject jsonObject) throws Exception {
                dismissRefresh();
                setResult(RESULT_OK);
                setRefreshing(true);
                lastPhotoAlbum = null;
            }

            @Override
            public void onFail(String state, String msg) throws Exception {
                if (("").equals(state)){
                    Toast.makeText(PublishActivity.this.context, "网络异常，请稍后重试", Toast.LENGTH_SHORT).show();
                }else {
                    Toast.makeText(PublishActivity.this.context, msg, Toast.LENGTH_SHORT).show();
                }
                dismissRefresh();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // QQ share results use request 30, so they go to the share listener whatever the result
        // code. The RESULT_OK branch for 30 below also treats 30 as a comment count return.
        if (requestCode == 30 && shareDialog != null) {
            Tencent.onActivityResultData(requestCode, resultCode, data, shareDialog.uiListener);
        }
        if (resultCode == RESULT_OK) {
            if (requestCode == 1) {
                // Request 1 is a camera capture, read from the file named by PhotoDialog's static
                // path and name fields. If that file is missing, an empty file is created there
                // before conversion.
                File picture = new File(PhotoDialog.mFilePath + PhotoDialog.mFileName + ".jpg");
                if (!picture.exists()) {
                    try {
                        picture.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                String path = PhotoDialog.mFilePath + PhotoDialog.mFileName + ".jpg";
                // bitmap2File writes a copy named release_ plus the current epoch milliseconds and
                // .jpg, and returns its path, which is then used in place of the capture.
                path = ImageUtils.bitmap2File(path, "release_" + String.valueOf(new Date().getTime()) + ".jpg");
                // The same result serves two purposes: isCoverIMG, set by the button that opened
                // the dialog, picks between a cover upload and a new image entry sent to the
                // editor under request 10.
                if (isCoverIMG) {
                    coverFile = new File(path);
                    uploadCover();
                } else {
                    Intent intent = new Intent(context, PublishContentActivity.class);
                    PhotoAlbum bean = new PhotoAlbum();
                    bean.type = 2;
                    bean.path = path;
                    intent.putExtra("photoAlbum", bean);
                    startActivityForResult(intent, 10);
                }
            } else if (requestCode == 2 && data != null) {
                try {
                    Uri originalUri = data.getData();
                    String path;
                    try {
                        String[] proj = {MediaStore.Images.Media.DATA};
                        Cursor cursor = context.managedQuery(originalUri, proj, null, null, null);
                        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                        cursor.moveToFirst();
                        path = cursor.getString(column_index);
                    } catch (Exception e) {
                        e.printStackTrace();
                        path = originalUri.toString().replace("file://", "").replace("content:/", "");
                    }
                    path = ImageUtils.bitmap2File(path, "release_" + String.valueOf(new Date().getTime()) + ".jpg");
                    if (isCoverIMG) {
                        coverFile = new File(path);
                        uploadCover();
                    } else {
                        Intent intent = new Intent(context, PublishContentActivity.class);
                        PhotoAlbum bean = new PhotoAlbum();
                        bean.type = 2;
                        bean.path = path;
                        intent.putExtra("photoAlbum", bean);
                        startActivityForResult(intent, 10);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (requestCode == 3) {
                File picture = new File(PhotoDialog.mFilePath + PhotoDialog.mFileName + ".jpg");
                if (!picture.exists()) {
                    try {
                        picture.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                String path = PhotoDialog.mFilePath + PhotoDialog.mFileName + ".jpg";
                path = ImageUtils.bitmap2File(path, "release_" + String.valueOf(new Date().getTime()) + ".jpg");
                Intent intent = new Intent(context, PublishContentActivity.class);
                PhotoAlbum bean = new PhotoAlbum();
                bean.type = 2;
                bean.path = path;
                intent.putExtra("photoAlbum", bean);
                startActivityForResult(intent, 10);
            } else if (requestCode == 4 && data != null) {
                try {
                    Uri originalUri = data.getData();
                    String path;
                    try {
                        String[] proj = {MediaStore.Images.Media.DATA};
                        Cursor cursor = context.managedQuery(originalUri, proj, null, null, null);
                        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                        cursor.moveToFirst();
                        path = cursor.getString(column_index);
                    } catch (Exception e) {
                        e.printStackTrace();
                        path = originalUri.toString().replace("file://", "").replace("content:/", "");
                    }
                    path = ImageUtils.bitmap2File(path, "release_" + String.valueOf(new Date().getTime()) + ".jpg");
                    Intent intent = new Intent(context, PublishContentActivity.class);
                    PhotoAlbum bean = new PhotoAlbum();
                    bean.type = 2;
                    bean.path = path;
                    intent.putExtra("photoAlbum", bean);
                    startActivityForResult(intent, 10);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (requestCode == 10 && data != null) {
                lastPhotoAlbum = (PhotoAlbum) data.getSerializableExtra("photoAlbum");
                refresh();
            } else if (requestCode == 100) {
                //获得得到的视频文件的URI
                Uri uri = data.getParcelableExtra("uri");
                String[] projects = new String[]{MediaStore.Video.Media.DATA, MediaStore.Video.Media.DURATION};
                Cursor cursor = getContentResolver().query(uri, projects, null, null, null);
                String filePath = null;
                if (cursor != null && cursor.moveToFirst()) {
                    filePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
                    cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));
                }
                if (cursor != null) {
                    cursor.close();
                }
                Intent intent = new Intent(context, PublishContentActivity.class);
                PhotoAlbum bean = new PhotoAlbum();
                bean.type = 3;
                bean.path = filePath;
                intent.putExtra("photoAlbum", bean);
                startActivityForResult(intent, 10);
            } else if (requestCode == 20) {
                // The target picker has published the album. Any open list of published albums is
                // removed first, so the new one starts fresh, then this screen closes.
                ActivityManager.getInstance().remove(MyPublishActivity.class);
                startActivity(new Intent(context, MyPublishActivity.class));
                finish();
            } else if (requestCode == 30) {
                // A comment was added from a preview or detail screen. The count is bumped
                // locally, and the open preview and the rows are redrawn without a reload.
                if (photoAlbum != null) {
                    photoAlbum.commentCount++;
                    if (dialog != null && dialog.isShowing()) {
                        dialog.refreshNum();
                    }
                    adapter.notifyDataSetChanged();
                }
            } else if (requestCode == 40) {
                // The detail screen returned OK, so the list is reloaded.
                setRefreshing(true);
            } else if (requestCode == 50) {
                final ArrayList<String> mSelectPath = data.getStringArrayListExtra("select_result");
                // Exactly one selected image goes through the editor like a camera photo. A larger
                // selection, up to the selector's limit of 9, is uploaded directly as an
                // upload-and-save chain, tagged with the current address and preceded by album
                // creation when there is no album.
                if (mSelectPath != null && mSelectPath.size() == 1) {
                    String path = mSelectPath.get(0);
                    path = ImageUtils.bitmap2File(path, "release_" + String.valueOf(new Date().getTime()) + ".jpg");
                    Intent intent = new Intent(context, PublishContentActivity.class);
                    PhotoAlbum bean = new PhotoAlbum();
                    bean.type = 2;
                    bean.path = path;
                    intent.putExtra("photoAlbum", bean);
                    startActivityForResult(intent, 10);
                } else {
                    LocationUtil.getLocation(new LocationUtil.ILocation() {
                        @Override
                        public void locationCompleted(BDLocation location) {
                            showProgress();
                            if (space == null) {
                                createSpace(mSelectPath, 0, location.getAddrStr());
                            } else {
                                uploadImg(mSelectPath, 0, location.getAddrStr());
                            }
                        }
                    });
                }
            } else if (requestCode == 200 && data != null) {
                // The recorder returns the clip's path, and the duration is read and ignored. The
                // entry is only opened in the editor if the file exists on disk.
                data.getIntExtra("dur", 0);
                String videoPath = data.getStringExtra("path");
                if (new File(videoPath).exists()){
                    try {
                        Intent intent = new Intent(context, PublishContentActivity.class);
                        PhotoAlbum bean = new PhotoAlbum();
                        bean.type = 3;
                        bean.path = videoPath;
                        intent.putExtra("photoAlbum", bean);
                        startActivityForResult(intent, 10);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Sends lastPhotoAlbum by type. Text is saved directly. An image is uploaded only while its
     * local path is still set. A local video is compressed unless it already sits in the
     * compressed output folder, otherwise it is uploaded. Entries without a local path (video
     * links, or media already uploaded by an earlier attempt) are only saved, creating the album
     * first when needed.
     */
    private void refresh() {
        // The spinner and the refreshing flag are set before the async chain starts, so the retry
        // button ignores taps until the chain ends.
        showRefresh();
        if (lastPhotoAlbum.type == 1) {
            if (space == null) {
                createSpace(lastPhotoAlbum);
            } else {
                confirm(lastPhotoAlbum);
            }
        } else if (lastPhotoAlbum.type == 2) {
            if (!TextUtils.isEmpty(lastPhotoAlbum.path)) {
                uploadImg(lastPhotoAlbum);
            } else {
                if (space == null) {
                    createSpace(lastPhotoAlbum);
                } else {
                    confirm(lastPhotoAlbum);
                }
            }
        } else if (lastPhotoAlbum.type == 3) {
            if (!TextUtils.isEmpty(lastPhotoAlbum.path)) {
                String mFilePath = Environment.getExternalStorageDirectory().getPath() + "/zenitour/video/";
                if (!lastPhotoAlbum.path.startsWith(mFilePath)) {
                    compressionVideo(lastPhotoAlbum);
                } else {
                    uploadVideo(lastPhotoAlbum);
                }
            } else {
                if (space == null) {
                    createSpace(lastPhotoAlbum);
                } else {
                    confirm(lastPhotoAlbum);
                }
            }
        }
    }

    private void showRefresh() {
        refreshing = true;
        // A new animation is loaded on each start and repeated until dismissRefresh cancels it;
        // clearing first keeps a previous one from lingering.
        mAnimation = AnimationUtils.loadAnimation(context, R.anim.progress_rotate_anim);   //（读取配置文件）生成动画
        mAnimation.setRepeatCount(Animation.INFINITE);  //无限循环播放
        mAnimation.setRepeatMode(Animation.RESTART);
        findViewById(R.id.titlelayout_left_btn1).clearAnimation();
        findViewById(R.id.titlelayout_left_btn1).startAnimation(mAnimation);    //开始动画
    }

    private void dismissRefresh() {
        // Clearing the flag lets the retry button work again after a failure.
        refreshing = false;
        if (mAnimation != null) {
            mAnimation.cancel();
        }
        findViewById(R.id.titlelayout_left_btn1).clearAnimation();
    }

    /**
     * One step of the multi-image chain: converts and uploads the image at index, then passes the
     * server path to confirm, which calls back here with index + 1. With three images the order is
     * upload0, save0, upload1, save1, upload2, save2, then a list reload. If an upload fails after
     * some images were saved, the list is reloaded to show them; the remaining images are not
     * sent.
     */
    private void uploadImg(final ArrayList<String> mSelectPath, final int index, final String location) {
        Map<String, Object> params = new HashMap<String, Object>();
        String path = mSelectPath.get(index);
        path = ImageUtils.bitmap2File(path, "release_" + String.valueOf(new Date().getTime()) + ".jpg");
        params.put("upimage", new File(path));
        HttpTool.doPost(context, CommonData.SERVER + "/api/upload/image", params, new HttpListener() {
            @Override
            public void onComplete(JSONObject jsonObject) throws Exception {
                String path = jsonObject.optString("result");
                confirm(mSelectPath, path, index, location);
            }

            @Override
            public void onFail(String state, String msg) throws Exception {
                if (index > 0) {
                    getPhotoAlbumList(true);
                } else {
                    dismissProgress();
                }
                if (("").equals(state)){
                    Toast.makeText(PublishActivity.this.context, "网络异常，请稍后重试", Toast.LENGTH_SHORT).show();
                }else {
                    Toast.makeText(PublishActivity.this.context, msg, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Creates the album for a multi-image selection, binding and fixing userId as in the
     * single-entry version, then starts the upload chain at the given index.
     */
    private void createSpace(final ArrayList<String> mSelectPath, final int index, final String location) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("location", location);
        HttpTool.doPost(context, CommonData.SERVER + "/api/photoalbum/front/save", params, new HttpListener() {
            @Override
            public void onComplete(JSONObject jsonObject) throws Exception {
                jsonObject.optJSONObject("result").remove("userId");
                space = HttpTool.getReponseBean(jsonObject, Space.class);
                if (space != null) {
                    space.userId = CommonData.user;
                    uploadImg(mSelectPath, index, location);
                }
            }

            @Override
            public void onFail(String state, String msg) throws Exception {
                dismissProgress();
                if (("").equals(state)){
                    Toast.makeText(PublishActivity.this.context, "网络异常，请稍后重试", Toast.LENGTH_SHORT).show();
                }else {
                    Toast.makeText(PublishActivity.this.context, msg, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Saves one image of the chain into the album. After the last index (size - 1) the list is
     * reloaded. Otherwise the next image is uploaded. On failure after at least one saved image,
     * the list is reloaded and set refreshing.
     */
    private void confirm(final ArrayList<String> mSelectPath, final String path, final int index, final String location) {
        Map<String, Object> params = new HashMap<String, Object>();
        if (space != null) {
            params.put("photoAlbumId", space._id);
        }
        params.put("location", location);
        params.put("image", path);
        HttpTool.doPost(context, CommonData.SERVER + "/api/imagetext/front/save", params, new HttpListener() {
            @Override
            public void onComplete(JSONObject jsonObject) throws Exception {
                if (index >= mSelectPath.size() - 1) {
                    getPhotoAlbumList(true);
                } else {
                    uploadImg(mSelectPath, index + 1, location);
                }
            }

            @Override
            public void onFail(String state, String msg) throws Exception {
                if (index > 0) {
                    getPhotoAlbumList(true);
                } else {
                    dismissProgress();
                }
                if (("").equals(state)){
                    Toast.makeText(PublishActivity.this.context, "网络异常，请稍后重试", Toast.LENGTH_SHORT).show();
                }else {
                    Toast.makeText(PublishActivity.this.context, msg, Toast.LENGTH_SHORT).show();
                }
                if (index > 0) {
                    setRefreshing(true);
                }
            }
        });
    }

    /**
     * Loads one page of the album's entries. Without an album it only stops the refresh indicator.
     * A refresh asks for page 1. Load-more asks for index + 1, so after two pages it requests page
     * 3.
     */
    private void getPhotoAlbumList(final boolean isrefresh) {
        if (space == null) {
            setRefreshing(false);
        } else {
            int number = this.index + 1;
            if (isrefresh) {
                number = 1;
            }
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("photoAlbumId", space._id);
            params.put("pageSize", size);
            params.put("pageNo", number);
            HttpTool.doPost(context, CommonData.SERVER + "/api/photoalbum/front/selectimage", params, new HttpListener(context) {
                @Override
                public void onComplete(JSONObject jsonObject) throws Exception {
                    setRefreshing(false);
                    List<PhotoAlbum> data = HttpTool.getReponseBeanList(jsonObject, PhotoAlbum.class);
                    if (isrefresh) {
                        // A refresh resets the page counter and replaces the rows. The empty
                        // placeholder follows the result.
                        index = 1;
                        list = data;
                        if (list == null || list.isEmpty()) {
                            emptyView.setVisibility(View.VISIBLE);
                        } else {
                            emptyView.setVisibility(View.GONE);
                        }
                    } else {
                        // The counter advances only after a page arrives, so a failed load-more
                        // asks for the same page next time.
                        index++;
                        list.addAll(data);
                    }
                    // Load-more stays enabled only while every page so far came back full. With 2
                    // pages, 100 rows keeps it on, while 87 rows shows the end was reached.
                    if (list != null && list.size() == (index * size)) {
                        setLoadMoreEnbled(true);
                    } else {
                        setLoadMoreEnbled(false);
                    }
                    adapter.notifyDataSetChanged();
                }

                @Override
                public void onFail(String state, String msg) throws Exception {
                    super.onFail(state, msg);
                    setRefreshing(false);
                    dismissProgress();
                }
            });
        }
    }

    /**
     * Uploads coverFile as an image, then looks up the current address, and finally saves the
     * returned path as the album cover through setHeadPic.
     */
    private void uploadCover() {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("upimage", coverFile);
        showProgress();
        HttpTool.doPost(context, CommonData.SERVER + "/api/upload/image", params, new HttpListener() {
            @Override
            public void onComplete(JSONObject jsonObject) throws Exception {
                final String path = jsonObject.optString("result");
                LocationUtil.getLocation(new LocationUtil.ILocation() {
                    @Override
                    public void locationCompleted(BDLocation location) {
                        setHeadPic(path, location.getAddrStr());
                    }
                });
            }

            @Override
            public void onFail(String state, String msg) throws Exception {
                super.onFail(state, msg);
                dismissProgress();
            }
        });
    }

    /**
     * Saves the cover path and location. With no album yet this save carries no photoAlbumId, and
     * the response becomes space. The response replaces space, the new cover is drawn from the
     * server path, and the caller gets RESULT_OK.
     */
    private void setHeadPic(final String headPic, String location) {
        Map<String, Object> params = new HashMap<String, Object>();
        if (space != null) {
            params.put("photoAlbumId", space._id);
        }
        params.put("headPic", headPic);
        params.put("location", location);
        showProgress();
        HttpTool.doPost(context, CommonData.SERVER + "/api/photoalbum/front/save", params, new HttpListener(context) {
            @Override
            public void onComplete(JSONObject jsonObject) throws Exception {
                jsonObject.optJSONObject("result").remove("userId");
                space = HttpTool.getReponseBean(jsonObject, Space.class);
                space.userId = CommonData.user;
                SimpleImageLoader.display(context, (ImageView) findViewById(R.id.cover_img), CommonData.SERVER + "/api" + headPic);
                setResult(RESULT_OK);
            }
        });
    }

    /**
     * Saves a new title with the current location, replaces space with the response, shows the
     * requested title and sets RESULT_OK.
     */
    private void setTitle(final String title, String location) {
        Map<String, Object> params = new HashMap<String, Object>();
        if (space != null) {
            params.put("photoAlbumId", space._id);
        }
        params.put("title", title);
        params.put("location", location);
        showProgress();
        HttpTool.doPost(context, CommonData.SERVER + "/api/photoalbum/front/save", params, new HttpListener(context) {
            @Override
            public void onComplete(JSONObject jsonObject) throws Exception {
                jsonObject.optJSONObject("result").remove("userId");
                space = HttpTool.getReponseBean(jsonObject, Space.class);
                space.userId = CommonData.user;
                ((TextView) findViewById(R.id.name)).setText(title);
                setResult(RESULT_OK);
            }
        });
    }

    /**
     * Deletes one entry by putting its _id in the URL path, with no body params. On success the
     * same object is removed from list and the rows are redrawn, without a reload.
     */
    private void delete(final PhotoAlbum photoAlbum) {
        showProgress();
        HttpTool.doPost(context, CommonData.SERVER + "/api/imagetext/front/delete/" + photoAlbum._id, null, new HttpListener(context) {
            @Override
            public void onComplete(JSONObject jsonObject) throws Exception {
                Toast.makeText(PublishActivity.this.context, "删除成功", Toast.LENGTH_SHORT).show();
                list.remove(photoAlbum);
                adapter.notifyDataSetChanged();
                setResult(RESULT_OK);
            }
        });
    }

    /**
     * Publishes the album to every group the chat client knows of. The group ids are sent as a
     * JSON array string, such as ["g1","g2"], under groupId. On success the published-album list
     * is reopened fresh and this screen finishes.
     */
    private void publish(Space space) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("photoAlbumId", space._id);
        List<EMGroup> grouplist = EMClient.getInstance().groupManager().getAllGroups();
        JSONArray array = new JSONArray();
        for (EMGroup group : grouplist) {
            array.put(group.getGroupId());
        }
        params.put("groupId", array.toString());
        showProgress();
        HttpTool.doPost(context, CommonData.SERVER + "/api/photoalbum/front/public", params, new HttpListener(context) {
            @Override
            public void onComplete(JSONObject jsonObject) throws Exception {
                Toast.makeText(PublishActivity.this.context, "发布成功", Toast.LENGTH_SHORT).show();
                ActivityManager.getInstance().remove(MyPublishActivity.class);
                startActivity(new Intent(PublishActivity.this.context, MyPublishActivity.class));
                finish();
            }

            @Override
            public void onFail(String state, String msg) throws Exception {
                setRefreshing(false);
                super.onFail(state, msg);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.txt:
                // A text entry starts as type 1 with no media and goes through the editor under
                // request 10.
                PhotoAlbum bean = new PhotoAlbum();
                bean.type = 1;
                startActivityForResult(new Intent(context, PublishContentActivity.class).putExtra("photoAlbum", bean), 10);
                break;
            case R.id.album:
                // Opens the multi-image selector in multi-select mode, with the camera tile and up
                // to 9 images. The result arrives as request 50.
                Intent intent = new Intent(context, MultiImageSelectorActivity.class);
                // 是否显示调用相机拍照
                intent.putExtra("show_camera", true);
                intent.putExtra("extra_select_num", 0);
                // 最大图片选择数量
                intent.putExtra("max_select_count", 9);
                // 多选模式
                intent.putExtra("select_count_mode", 1);
                startActivityForResult(intent, 50);
                break;
            case R.id.photo:
                // Tells the photo result handler that the picture becomes a new entry, not the
                // cover.
                isCoverIMG = false;
                new PhotoDialog(context).show();
                break;
            case R.id.video:
                // The dialog's link callback builds a type 3 entry holding only videoUrl. With
                // path and video null, refresh() skips the upload and confirm sends the link.
                new VideoDialog(context, new VideoUrlDialog.OnClickListener() {
                    @Override
                    public void onClick(String string) {
                        Intent intent = new Intent(context, PublishContentActivity.class);
                        PhotoAlbum bean = new PhotoAlbum();
                        bean.type = 3;
                        bean.path = null;
                        bean.video = null;
                        bean.videoUrl = string;
                        intent.putExtra("photoAlbum", bean);
                        context.startActivityForResult(intent, 10);
                    }
                }).show();
                break;
            case R.id.edit:
                // Only in edit mode: the title dialog is prefilled with the current name, puts the
                // caret at its end and caps input at 20 characters. The title is saved once the
                // current address is known.
                if (isEdit) {
                    final String name = ((TextView) findViewById(R.id.name)).getText().toString();
                    new EditDialog(context, "编辑主题",
                            new EditDialog.OnClickListener() {
                                @Override
                                public void onClick(final String string) {
                                    LocationUtil.getLocation(new LocationUtil.ILocation() {
                                        @Override
                                        public void locationCompleted(BDLocation location) {
                                            setTitle(string, location.getAddrStr());
                                        }
                                    });
                                }
                            }) {
                        @Override
                        public void initViews() {
                            super.initViews();
                            EditText editText = (EditText) findViewById(R.id.dialog_edit_et);
                            editText.setHint("请输入相册主题");
                            editText.setText(name);
                            editText.setSelection(name.length());
                            InputFilter[] filters = {new InputFilter.LengthFilter(20)};
                            editText.setFilters(filters);
                        }
                    }.show();
                }
                break;
            case R.id.set_cover:
                // Tells the photo result handler that the picture becomes the album cover.
                isCoverIMG = true;
                new PhotoDialog(context).show();
                break;
            case R.id.titlelayout_func_btn:
                // In edit mode this button publishes, which needs a nonempty title and an existing
                // album. Managers choose targets in PublishTargetActivity (request 20), and other
                // users publish to all their groups straight away.
                if (isEdit) {
                    String title = ((TextView) findViewById(R.id.name)).getText().toString();
                    if (TextUtils.isEmpty(title)) {
                        Toast.makeText(context, "请输入主题", Toast.LENGTH_SHORT).show();
                    } else {
                        if (space != null) {
                            CommonDialog dialog = new CommonDialog(context, R.drawable.icon_fb_dialog, "亲，确认发布相册吗？", null, "取消", "发布", null, new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (CommonData.user.isManager == 1) {
                                        startActivityForResult(new Intent(context, PublishTargetActivity.class).
                                                putExtra("space", space), 20);
                                    } else {
                                        publish(space);
                                    }
                                }
                            });
                            dialog.show();
                        }
                    }
                } else {
                    // In view mode it shares the album, using the cover URL and a share page keyed
                    // by the album _id.
                    String url = CommonData.SERVER + "/api" + space.headPic;
                    shareDialog = new ShareDialog(context, space.title, space.userId.nickName,
                            url, CommonData.SERVER + "/html/share/share_space.html?key=" + space._id);
                    shareDialog.show();
                }
                break;
            case R.id.titlelayout_left_btn:
                finish();
                break;
            case R.id.titlelayout_left_btn1:
                // A retry runs only when an entry is still pending and no upload chain is running.
                if (lastPhotoAlbum != null && !refreshing) {
                    refresh();
                }
                break;
            case R.id.titlelayout_left_btn2:
                // Switches edit mode and shows or hides each edit control. Redrawing the rows adds
                // or removes their delete and edit buttons.
                isEdit = !isEdit;
                findViewById(R.id.titlelayout_func_btn).setVisibility(isEdit ? View.VISIBLE : View.INVISIBLE);
                findViewById(R.id.titlelayout_left_btn1).setVisibility(isEdit ? View.VISIBLE : View.GONE);
                findViewById(R.id.action_lll).setVisibility(isEdit ? View.VISIBLE : View.GONE);
                findViewById(R.id.edit_image).setVisibility(isEdit ? View.VISIBLE : View.GONE);
                findViewById(R.id.set_cover).setVisibility(isEdit ? View.VISIBLE : View.GONE);
                adapter.notifyDataSetChanged();
                break;
        }
    }

    /**
     * Public hook for other screens, such as the preview dialog, to redraw rows after counts
     * change.
     */
    public void refreshNum() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Binds list entries to timeline rows. Each row chooses its media from the entry, groups
     * dates, adds edit or delete actions in edit mode, and opens preview, playback or detail
     * screens.
     */
    public class MyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return list == null ? 0 : list.size();
        }

        @Override
        public Object getItem(int i) {
            return list.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            if (view == null) {
                // Rows are inflated without a parent. Because recycled rows keep their earlier
                // state, each field below is reset on every bind.
                view = LayoutInflater.from(context).inflate(R.layout.spacedetail_item, null);
            }
            final PhotoAlbum bean = list.get(position);
            ((TextView) view.findViewById(R.id.content)).setText(bean.text);
            ((TextView) view.findViewById(R.id.time)).setText(TimeUtil.formatDate(bean.addDateTime, "yyyy-MM-dd HH:mm:ss", "HH:mm:ss"));

            ((TextView) view.findViewById(R.id.date)).setText(bean.addDate);
            ((TextView) view.findViewById(R.id.address)).setText(bean.location);
            // The play badge and image are reset first, so a recycled video row does not keep its
            // badge or old picture.
            view.findViewById(R.id.video_play).setVisibility(View.GONE);
            ((ImageView) view.findViewById(R.id.image)).setImageResource(R.drawable.default_img);
            // Media priority is image, then external videoUrl, then an uploaded video with both
            // paths. newVideo is drawn by extension: gif through Glide, mp4 as a thumbnail
            // (placeholder for http addresses), anything else as a still. With no media the image
            // area is hidden.
            if (TextUtils.isEmpty(bean.image)) {
                if (!TextUtils.isEmpty(bean.videoUrl)) {
                    view.findViewById(R.id.image_layout).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.video_play).setVisibility(View.VISIBLE);
                    SimpleImageLoader.displayVideo(context, (ImageView) view.findViewById(R.id.image), bean.videoUrl);
                } else if (bean.video != null && bean.video.newVideo != null && bean.video.oldVideo != null) {
                    view.findViewById(R.id.image_layout).setVisibility(View.VISIBLE);
                    if (bean.video.newVideo.endsWith("gif")) {
                        view.findViewById(R.id.video_play).setVisibility(View.VISIBLE);
                        view.findViewById(R.id.image).setTag(null);
                        Glide.with(context).load(CommonData.SERVER + "/api" + bean.video.newVideo).
                                diskCacheStrategy(DiskCacheStrategy.ALL).
                                placeholder(R.drawable.default_img).into((ImageView) view.findViewById(R.id.image));
                    } else if (bean.video.newVideo.endsWith(".mp4")) {
                        view.findViewById(R.id.video_play).setVisibility(View.VISIBLE);
                        if (bean.video.newVideo.startsWith("http")) {
                            view.findViewById(R.id.image).setTag(null);
                            ((ImageView) view.findViewById(R.id.image)).setImageResource(R.drawable.default_img);
                        } else {
                            SimpleImageLoader.displayVideo(context, (ImageView) view.findViewById(R.id.image), CommonData.SERVER + "/api" + bean.video.newVideo);
                        }
                    } else {
                        view.findViewById(R.id.video_play).setVisibility(View.VISIBLE);
                        SimpleImageLoader.display(context, (ImageView) view.findViewById(R.id.image), CommonData.SERVER + "/api" + bean.video.newVideo);
                    }
                } else {
                    view.findViewById(R.id.image_layout).setVisibility(View.GONE);
                }
            } else {
                view.findViewById(R.id.image_layout).setVisibility(View.VISIBLE);
                SimpleImageLoader.display(context, (ImageView) view.findViewById(R.id.image), CommonData.SERVER + "/api" + bean.image, R.drawable.default_img);
            }
            // Albums with status 0 hide the like and comment counts.
            if (space.status == 0) {
                view.findViewById(R.id.action_ll).setVisibility(View.GONE);
            } else {
                view.findViewById(R.id.action_ll).setVisibility(View.VISIBLE);
                ((TextView) view.findViewById(R.id.zan_num)).setText("" + bean.bestCount);
                ((TextView) view.findViewById(R.id.comment_num)).setText("" + bean.commentCount);
            }

            view.findViewById(R.id.date).setVisibility(View.VISIBLE);
            view.findViewById(R.id.date_flag).setVisibility(View.VISIBLE);
            // The first row hides the connector above it. Later rows show their date only when it
            // differs from the row before. For dates A, A, B, the second row's date is hidden and
            // the third's is shown.
            if (position == 0) {
                view.findViewById(R.id.icon_top).setVisibility(View.INVISIBLE);
            } else {
                view.findViewById(R.id.icon_top).setVisibility(View.VISIBLE);
                PhotoAlbum lastbean = list.get(position - 1);
                if (bean.addDate.equals(lastbean.addDate)) {
                    view.findViewById(R.id.date).setVisibility(View.INVISIBLE);
                    view.findViewById(R.id.date_flag).setVisibility(View.GONE);
                } else {
                    view.findViewById(R.id.date).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.date_flag).setVisibility(View.VISIBLE);
                }
            }
            if (isEdit) {
                view.findViewById(R.id.delete).setVisibility(View.VISIBLE);
                view.findViewById(R.id.delete).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CommonDialog dialog = new CommonDialog(context, R.drawable.icon_wh_dialog, "亲，确认删除吗？", null, "取消", "确认", null, new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                delete(bean);
                            }
                        });
                        dialog.show();
                    }
                });
                view.findViewById(R.id.edit).setVisibility(View.VISIBLE);
                view.findViewById(R.id.edit).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The entry type is derived from its content before editing: an image
                        // gives 2, a video link or uploaded video gives 3, and otherwise 1. The
                        // edited entry comes back as request 10 and is saved through refresh().
                        if (!TextUtils.isEmpty(bean.image)) {
                            Intent intent = new Intent(context, PublishContentActivity.class);
                            bean.type = 2;
                            intent.putExtra("photoAlbum", bean);
                            startActivityForResult(intent, 10);
                        } else if (!TextUtils.isEmpty(bean.videoUrl)) {
                            Intent intent = new Intent(context, PublishContentActivity.class);
                            bean.type = 3;
                            intent.putExtra("photoAlbum", bean);
                            startActivityForResult(intent, 10);
                        } else if (bean.video != null && bean.video.newVideo != null && bean.video.oldVideo != null) {
                            Intent intent = new Intent(context, PublishContentActivity.class);
                            bean.type = 3;
                            intent.putExtra("photoAlbum", bean);
                            startActivityForResult(intent, 10);
                        } else {
                            Intent intent = new Intent(context, PublishContentActivity.class);
                            bean.type = 1;
                            intent.putExtra("photoAlbum", bean);
                            startActivityForResult(intent, 10);
                        }
                    }
                });
            } else {
                view.findViewById(R.id.delete).setVisibility(View.GONE);
                view.findViewById(R.id.edit).setVisibility(View.GONE);
            }
            view.findViewById(R.id.image).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping a video plays videoUrl if set, otherwise oldVideo, which is used
                    // as-is when absolute http and prefixed with the server's /api path otherwise.
                    // Tapping an image opens the preview over the image entries only.
                    if (TextUtils.isEmpty(bean.image)) {
                        if (bean.video != null || !TextUtils.isEmpty(bean.videoUrl)) {
                            if (!TextUtils.isEmpty(bean.videoUrl)) {
                                startActivity(new Intent(context, VideoPlayActivity1.class)
                                        .putExtra("url", bean.videoUrl));
                            } else if (bean.video.oldVideo.startsWith("http")) {
                                startActivity(new Intent(context, VideoPlayActivity1.class)
                                        .putExtra("url", bean.video.oldVideo));
                            } else {
                                startActivity(new Intent(context, VideoPlayActivity1.class)
                                        .putExtra("url", CommonData.SERVER + "/api" + bean.video.oldVideo));
                            }
                        }
                    } else {
                        // The tapped entry's position is counted among image entries only. For
                        // rows text, imgA, video, imgB, tapping imgB gives images [imgA, imgB] and
                        // position 1.
                        List<PhotoAlbum> images = new ArrayList<PhotoAlbum>();
                        int position = 0;
                        for (PhotoAlbum photoAlbum : list) {
                            if (!TextUtils.isEmpty(photoAlbum.image)) {
                                if (bean._id.equals(photoAlbum._id)) {
                                    position = images.size();
                                }
                                images.add(photoAlbum);
                            }
                        }
                        dialog = new PhotoAlbumPreviewDialog(context, space, images, position);
                        dialog.show();
                    }
                }
            });
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The detail screen returns under request 40 (reload) or 30 (comment count).
                    startActivityForResult(new Intent(context, SpaceDetailDetailActivity.class).
                            putExtra("space", space).putExtra("photoAlbum", bean).
                            putExtra("title", space.title), 40);
                }
            });
            return view;
        }
    }

    @Override
    public View getScrollableView() {
        // Lets ScrollableLayout check the list's scroll position when deciding whether to collapse
        // the header or scroll the rows.
        return listView;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Weibo delivers a share result as a new intent to this running activity.
        mWeiboShareAPI.handleWeiboResponse(intent, this);
    }

    @Override
    public void onResponse(BaseResponse baseResponse) {
        if (baseResponse != null) {
            // Error code 0 means shared, 1 cancelled and 2 failed; any other code shows nothing.
            switch (baseResponse.errCode) {
                case 0:
                    UIUtils.showToast(context, "分享成功", Toast.LENGTH_SHORT);
                    break;
                case 1:
                    UIUtils.showToast(context, "分享取消", Toast.LENGTH_SHORT);
                    break;
                case 2:
                    UIUtils.showToast(context, "分享失败", Toast.LENGTH_SHORT);
                    break;
            }
        }
    }
}

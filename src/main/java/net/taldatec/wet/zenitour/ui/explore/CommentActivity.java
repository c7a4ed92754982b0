/*
 * Lets the user write a comment with an optional one-to-five star score and up to nine photos,
 * then posts it to one of three server endpoints chosen by the `type` extra. Chosen photos sit in
 * `pathList`, followed by an "add picture" placeholder resource URI that the grid shows as a
 * button. On confirm, `submit()` uploads the real photos one at a time, collecting the returned
 * server paths in `images`. When it reaches the placeholder or the end of the list, it hands over
 * to `comment()`, which sends the text, score, address and picture list. The location lookup only
 * fills `address` if it finishes before the final post.
 */
package net.taldatec.wet.zenitour.ui.explore;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

import net.taldatec.wet.zenitour.R;
import net.taldatec.wet.zenitour.base.BaseActivity;
import net.taldatec.wet.zenitour.bean.CommentPic;
import net.taldatec.wet.zenitour.util.ImageUtils;
import net.taldatec.wet.zenitour.util.LocationUtil;
import net.taldatec.wet.zenitour.util.net.HttpListener;
import net.taldatec.wet.zenitour.util.net.HttpTool;
import net.taldatec.wet.zenitour.util.net.SimpleImageLoader;
import net.taldatec.wet.zenitour.view.dialog.PreviewPhotoDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import net.taldatec.wet.zenitour.common.CommonData;

public class CommentActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Target record id, sent under a key that depends on `type`.
     */
    private String id;
    /**
     * 1 posts an activity comment, 2 an institution comment and 3 an image-text comment; any other
     * value leaves the URL at the bare "/api" base with no id.
     */
    private int type;

    private ImageGridAdapter adapter;
    /**
     * Local photo paths in display order, plus the placeholder URI, which the shown code keeps as
     * the last entry whenever there are fewer than nine photos.
     */
    private ArrayList<String> pathList;

    /**
     * Server paths returned by each upload, in the same order as the photos were uploaded.
     */
    private ArrayList<String> images;
    /**
     * Position in `pathList` of the next photo `submit()` will upload.
     */
    private int index = 0;
    private int score = 5;
    /**
     * Stays empty unless the location callback has run.
     */
    private String address = "";

    public CommentActivity() {
        super();
        pathList = new ArrayList<String>();
        images = new ArrayList<String>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_comment);
        id = getIntent().getStringExtra("id");
        // A missing "type" extra defaults to 1, the activity comment.
        type = getIntent().getIntExtra("type", 1);

        TextView title = (TextView) findViewById(R.id.titlelayout_title_tv);
        title.setText("评论");
        TextView viewmore = (TextView) findViewById(R.id.titlelayout_func_btn);
        viewmore.setText("确定");
        findViewById(R.id.titlelayout_func_btn).setVisibility(View.VISIBLE);
        findViewById(R.id.titlelayout_func_btn).setOnClickListener(this);

        findViewById(R.id.titlelayout_left_btn).setOnClickListener(this);

        // The callback only stores the address string, so a comment sent before it fires carries
        // an empty address.
        LocationUtil.getLocation(new LocationUtil.ILocation() {
            @Override
            public void locationCompleted(BDLocation location) {
                address = location.getAddrStr();
            }
        });

        // Image-text comments hide the stars and photo grid, yet `score` still defaults to 5 and
        // is sent with the post.
        if (type == 3) {
            findViewById(R.id.star_ll).setVisibility(View.GONE);
            findViewById(R.id.gridview).setVisibility(View.GONE);
        }
        final CheckBox score1 = (CheckBox) findViewById(R.id.score_1);
        final CheckBox score2 = (CheckBox) findViewById(R.id.score_2);
        final CheckBox score3 = (CheckBox) findViewById(R.id.score_3);
        final CheckBox score4 = (CheckBox) findViewById(R.id.score_4);
        final CheckBox score5 = (CheckBox) findViewById(R.id.score_5);
        // Each star sets `score` and checks every box up to itself. Returning true for the down
        // event consumes it, so the CheckBox's own touch handling does not get the press and these
        // manual checked states stand.
        score1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    score = 1;
                    score1.setChecked(true);
                    score2.setChecked(false);
                    score3.setChecked(false);
                    score4.setChecked(false);
                    score5.setChecked(false);
                    return true;
                }
                return false;
            }
        });
        score2.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    score = 2;
                    score1.setChecked(true);
                    score2.setChecked(true);
                    score3.setChecked(false);
                    score4.setChecked(false);
                    score5.setChecked(false);
                    return true;
                }
                return false;
            }
        });
        score3.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    score = 3;
                    score1.setChecked(true);
                    score2.setChecked(true);
                    score3.setChecked(true);
                    score4.setChecked(false);
                    score5.setChecked(false);
                    return true;
                }
                return false;
            }
        });
        score4.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    score = 4;
                    score1.setChecked(true);
                    score2.setChecked(true);
                    score3.setChecked(true);
                    score4.setChecked(true);
                    score5.setChecked(false);
                    return true;
                }
                return false;
            }
        });
        score5.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    score = 5;
                    score1.setChecked(true);
                    score2.setChecked(true);
                    score3.setChecked(true);
                    score4.setChecked(true);
                    score5.setChecked(true);
                    return true;
                }
                return false;
            }
        });

        // placeholder entry for the "add picture" cell
        pathList.add("android.resource://" + context.getPackageName() + "/" + R.drawable.icon_add_photo);
        GridView gridview = (GridView) findViewById(R.id.gridview);
        adapter = new ImageGridAdapter(gridview, context);
        gridview.setAdapter(adapter);
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping the placeholder opens the multi-image picker; tapping a photo previews
                // it.
                if (pathList.get(position).startsWith("android.resource")) {
                    // The count already selected is the list size minus the placeholder. For
                    // example, three photos plus the placeholder gives 4 entries and sends 3, so
                    // the picker can allow at most 6 more of the 9.
                    Intent mIntent = new Intent(context, MultiImageSelectorActivity.class);
                    // whether show camera
                    mIntent.putExtra("show_camera", true);

                    // number of images already selected
                    mIntent.putExtra("extra_select_num",
                            pathList == null || pathList.isEmpty() ? 0 : pathList.size() - 1);
                    // max select image amount
                    mIntent.putExtra("max_select_count", 9);
                    // select mode
                    mIntent.putExtra("select_count_mode", 1);

                    startActivityForResult(mIntent, 1);
                } else {
                    // The preview gets only real photos, and the tapped `position` is passed
                    // unchanged. It lines up because the placeholder is the last entry, so no real
                    // photo comes after it.
                    List<CommentPic> pics = new ArrayList<CommentPic>();
                    for (String s : pathList) {
                        if (!s.startsWith("android.resource")) {
                            CommentPic pic = new CommentPic();
                            pic.picture = s;
                            pics.add(pic);
                        }
                    }
                    PreviewPhotoDialog dialog = new PreviewPhotoDialog(context, pics, position);
                    dialog.setIslocal(true);
                    dialog.show();
                }
            }
        });
    }

    /**
     * 上传图片至服务器
     */
    private void submit() {
        // Uploads the photo at `index`, then calls itself from the response callback, so uploads
        // run strictly one after another. An empty `path` means the index is past the end or
        // points at the placeholder, which ends the chain and posts the comment. With two photos
        // and the placeholder, indexes 0 and 1 upload and index 2 triggers `comment()`.
        String path = "";
        if (pathList != null && index < pathList.size()) {
            String s = pathList.get(index);
            if (!s.startsWith("android.resource"))
                path = s;
        }
        if (TextUtils.isEmpty(path)) {
            comment();
            return;
        }
        Map<String, Object> params = new HashMap<>();
        // The picture is written to a file named "release_img.jpg" and that file is posted under
        // the "upimage" key.
        String upload = ImageUtils.bitmap2File(path, "release_img.jpg");
        File mFile = new File(upload);
        params.put("upimage", mFile);
        showProgress();
        HttpTool.doPost(context, CommonData.SERVER + "/api/upload/image", params, new HttpListener(context) {
            @Override
            public void onComplete(JSONObject result) throws Exception {
                // A missing "result" field makes `optString` return an empty string, which is
                // still added to `images`.
                String path = result.optString("result");
                images.add(path);
                index++;
                // 递归上传
                submit();
            }
        });
    }

    /**
     * 提交数据
     */
    private void comment() {
        // Builds the endpoint and id key from `type`, then posts the text, score, address and
        // uploaded picture paths in a single request.
        String url = CommonData.SERVER + "/api";
        Map<String, Object> params = new HashMap<>();
        if (type == 1) {
            params.put("activityId", id);
            url += "/activity/front/comment";
        } else if (type == 2) {
            params.put("institutionId", id);
            url += "/institution/front/comment";
        } else if (type == 3) {
            params.put("imageTextId", id);
            url += "/imagecomment/front/commentsave";
        }

        params.put("score", score);
        String content = ((TextView) findViewById(R.id.content)).getText().toString().trim();
        params.put("content", content);
        // The same trimmed text is sent under both "content" and "comment".
        params.put("comment", content);

        params.put("address", address);
        // The pictures go as one JSON array string, such as ["p1","p2"], or "[]" when nothing was
        // uploaded.
        JSONArray array = new JSONArray();
        for (String s : images) {
            array.put(s);
        }
        params.put("picture", array.toString());
        showProgress();
        HttpTool.doPost(context, url, params, new HttpListener(context) {
            @Override
            public void onComplete(JSONObject result) throws Exception {
                Toast.makeText(context, "评论成功", Toast.LENGTH_SHORT).show();
                // `RESULT_OK` tells the caller a comment was posted before this screen closes.
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 处理图片选择
        if (resultCode == RESULT_OK && requestCode == 1) {
            // Only results from the picker request code 1 are handled here.
            ArrayList<String> mSelectPath = data.getStringArrayListExtra("select_result");
            if (pathList == null)
                pathList = new ArrayList<String>();
            // Drops the trailing placeholder so new photos are appended after the existing ones.
            if (!pathList.isEmpty())
                pathList.remove(pathList.size() - 1);
            for (String s : mSelectPath) {
                pathList.add(s);
            }
            // For example, [a, b, placeholder] plus picked [c, d] becomes [a, b, c, d,
            // placeholder]. If the list reaches nine photos, no placeholder is added and the grid
            // has no add button.
            if (pathList.size() < 9)
                pathList.add("android.resource://" + context.getPackageName() + "/" + R.drawable.icon_add_photo);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.titlelayout_left_btn:
                finish();
                break;
            case R.id.titlelayout_func_btn:
                // For types 1 and 2, the post is blocked only when the text is empty and the list
                // has at most one entry, which is treated as the placeholder alone. Type 3 always
                // needs text.
                String content = ((TextView) findViewById(R.id.content)).getText().toString().trim();
                if ((type == 1 || type == 2)
                        && TextUtils.isEmpty(content)
                        && (pathList == null || pathList.isEmpty() || pathList.size() == 1)) {
                    Toast.makeText(context, "请输入评论内容", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (type == 3 && TextUtils.isEmpty(content)) {
                    Toast.makeText(context, "请输入评论内容", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Restarting from index 0 with empty `images` means a second confirm press uploads
                // every photo again, instead of reusing paths from an earlier attempt.
                index = 0;
                images.clear();
                submit();
                break;
        }

    }


    /**
     * Shows `pathList` as square cells. Photo cells get a delete badge, while the placeholder cell
     * shows its icon centred with an "add picture" description.
     */
    private class ImageGridAdapter extends BaseAdapter {
        private Context mContext;
        private LayoutInflater mInflater;
        private int mItemSize;

        public ImageGridAdapter(final GridView mGridView, Context context) {
            super();
            this.mContext = context;
            // Cell size is computed once, on the first layout pass, when the grid width is known.
            // For example, a width of 1000 with 3 columns and spacing 20 gives (1000 - 2 * 20) / 3
            // = 320. The listener then removes itself so the calculation does not repeat.
            mGridView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                        @Override
                        public void onGlobalLayout() {
                            int width = mGridView.getWidth();
                            int numCount = mGridView.getNumColumns();
                            int columnSpace = mGridView.getHorizontalSpacing();

                            int mItemSize = (width - (numCount - 1) * columnSpace) / numCount;
                            setItemSize(mItemSize);

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                mGridView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            } else {
                                mGridView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            }
                        }
                    });
            mGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Ignores 0, which a grid not yet measured would yield, and unchanged sizes, so the grid
         * is only redrawn when the size really changes.
         */
        public void setItemSize(int columnWidth) {
            if (columnWidth == 0 || mItemSize == columnWidth)
                return;
            mItemSize = columnWidth;
            notifyDataSetChanged();
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getCount() {
            return pathList.size();
        }

        @Override
        public Object getItem(int position) {
            return pathList.get(position);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int i, View convertView, ViewGroup viewGroup) {
            ViewHolder holder;
            // Recycled views normally carry their `ViewHolder` as a tag. If the tag is missing, a
            // fresh view is inflated instead.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.gird_image_comment_item, viewGroup, false);
                holder = new ViewHolder(convertView);
            } else {
                holder = (ViewHolder) convertView.getTag();
                if (holder == null) {
                    convertView = mInflater.inflate(R.layout.gird_image_comment_item, viewGroup, false);
                    holder = new ViewHolder(convertView);
                }
            }
            // Cells drawn before the first layout pass get a size of 0 until `setItemSize`
            // triggers a redraw.
            holder.image.setLayoutParams(new RelativeLayout.LayoutParams(mItemSize, mItemSize));
            if (pathList.get(i).startsWith("android.resource")) {
                holder.deleteImage.setVisibility(View.GONE);
                holder.image.setScaleType(ImageView.ScaleType.CENTER);
                holder.image.setContentDescription("添加图片");
            } else {
                holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                holder.image.setContentDescription(null);
                holder.deleteImage.setVisibility(View.VISIBLE);
            }
            SimpleImageLoader.display(context, holder.image, pathList.get(i));
            // The listener captures the position `i` from this bind. `notifyDataSetChanged`
            // rebinds every cell, so the captured positions stay in step after a removal.
            holder.deleteImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    pathList.remove(i);
                    // Restores the placeholder if it is no longer last. For example, deleting one
                    // of nine photos leaves eight, and the add button comes back as the ninth
                    // entry.
                    if (pathList.isEmpty() || !pathList.get(pathList.size() - 1).startsWith("android.resource"))
                        pathList.add("android.resource://" + context.getPackageName() + "/" + R.drawable.icon_add_photo);
                    notifyDataSetChanged();
                }
            });
            return convertView;
        }

        class ViewHolder {
            ImageView image;
            ImageView deleteImage;

            /**
             * Stores itself as the view's tag so `getView` can find it when the view is recycled.
             */
            ViewHolder(View view) {
                image = (ImageView) view.findViewById(R.id.image);
                deleteImage = (ImageView) view.findViewById(R.id.delete);
                view.setTag(this);
            }
        }

    }
}

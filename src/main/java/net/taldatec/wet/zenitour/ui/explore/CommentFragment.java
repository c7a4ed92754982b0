/*
 * Shows a paged list of comments for one activity or institution, whose id and type come from the
 * fragment arguments. getData posts to an endpoint chosen by type. It either replaces or appends
 * to the shared list, then sets the empty header and load-more state; the inherited refresh and
 * load-more hooks both call it. MyAdapter draws each comment with a picture grid
 * (ImageGridAdapter) and a nested answer list (ListAdapter). Tapping a picture opens a preview,
 * and a successful reply or an OK result from the comment screen reloads from page one. The list
 * view is also exposed as the scrollable view for the enclosing scrollable layout.
 */
package net.taldatec.wet.zenitour.ui.explore;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.taldatec.wet.zenitour.R;
import net.taldatec.wet.zenitour.base.BaseFragment;
import net.taldatec.wet.zenitour.bean.Answer;
import net.taldatec.wet.zenitour.bean.Comment;
import net.taldatec.wet.zenitour.bean.CommentPic;
import net.taldatec.wet.zenitour.common.CommonData;
import net.taldatec.wet.zenitour.ui.me.LoginActivity;
import net.taldatec.wet.zenitour.util.TimeUtil;
import net.taldatec.wet.zenitour.util.net.HttpListener;
import net.taldatec.wet.zenitour.util.net.HttpTool;
import net.taldatec.wet.zenitour.util.net.SimpleImageLoader;
import net.taldatec.wet.zenitour.view.MyGridView;
import net.taldatec.wet.zenitour.view.MyListView;
import net.taldatec.wet.zenitour.view.ScoreUtil;
import net.taldatec.wet.zenitour.view.SelectableRoundedImageView;
import net.taldatec.wet.zenitour.view.dialog.CommonDialog;
import net.taldatec.wet.zenitour.view.dialog.PreviewPhotoDialog;
import net.taldatec.wet.zenitour.view.scrollablelayoutlib.ScrollableHelper;

import org.json.JSONObject;

/**
 * Treats the inherited context as the host activity: it uses its handler, finish and
 * startActivityForResult.
 */
public class CommentFragment extends BaseFragment implements View.OnClickListener, ScrollableHelper.ScrollableContainer {

    //分页参数
    private int index = 1;
    /**
     * Sent as pageSize, and also used to judge whether a further page may exist.
     */
    private int size = 10;

    //数据
    private String id;
    private int type; //1-活动，2-机构
    /**
     * Shared by getData, which replaces or extends it, and by the row click handlers, which look
     * comments up by position.
     */
    private List<Comment> list;

    //视图
    private View emptyView;
    private ListView listView;
    private View rootView;

    private MyAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = LayoutInflater.from(context).inflate(R.layout.explore_comment_list, null);
        Bundle bundle = getArguments();
        if (bundle != null) {
            id = bundle.getString("id");
            type = bundle.getInt("type", 1);
        }

        listView = (ListView) rootView.findViewById(R.id.listview);
        setRefreshView(listView);

        View headerview = LayoutInflater.from(context).inflate(R.layout.empty_header_view, listView, false);

        //初始化listview的header
        emptyView = headerview.findViewById(R.id.empty_content);
        // Type 2 picks the institution wording; every other type keeps the activity wording.
        String emptytips = "亲，该活动还没有评论！";
        if (type == 2) {
            emptytips = "亲，该机构还没有评论！";
        }
        ((TextView) headerview.findViewById(R.id.empty_content_tv)).setText(emptytips);
        headerview.findViewById(R.id.empty_content_iv).setVisibility(View.VISIBLE);
        headerview.findViewById(R.id.empty_content_tv).setVisibility(View.VISIBLE);
        ((ImageView) headerview.findViewById(R.id.empty_content_iv)).setImageResource(R.drawable.list_empty);

        View footerview = LayoutInflater.from(context).inflate(R.layout.explore_comment_list_footer, listView, false);

        // The header and footer are added before setAdapter, which older Android versions require.
        // MyAdapter positions therefore exclude the header.
        listView.addHeaderView(headerview);
        listView.addFooterView(footerview);

        adapter = new MyAdapter();
        listView.setAdapter(adapter);

        // Posted to the host handler so the first page-one load runs after onCreateView has
        // returned the view.
        context.handler.post(new Runnable() {
            @Override
            public void run() {
                getData(true);
            }
        });
        return rootView;
    }


    /**
     * Request code 1 is the one onActivityResult checks. Starting it from the fragment routes the
     * result back to this fragment.
     */
    public void toCommentActivity(String id, int type) {
        //去评论页
        Intent intent = new Intent(context, CommentActivity.class);
        intent.putExtra("id", id);
        intent.putExtra("type", type);
        startActivityForResult(intent, 1);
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
     * A refresh asks for page 1, while load-more asks for index + 1. index only advances once a
     * response arrives, so a failed load-more asks for the same page again. Example: index 2 and
     * size 10 send pageNo 3.
     */
    private void getData(final boolean isrefresh) {
        if (id != null) {
            int number = index + 1;
            if (isrefresh) {
                number = 1;
            }

            Map<String, Object> params = new HashMap<String, Object>();
            // The path suffix and the id parameter name both depend on type: activityId for 1,
            // institutionId for 2.
            String url = CommonData.SERVER + "/api";
            if (type == 1) {
                params.put("activityId", id);
                url += "/activity/front/select/comment";
            }
            if (type == 2) {
                params.put("institutionId", id);
                url += "/institution/front/select/comment";
            }
            params.put("pageSize", size);
            params.put("pageNo", number);

            HttpTool.doPost(context, url, params, new HttpListener(context) {

                @Override
                public void onComplete(JSONObject json) throws Exception {
                    // The refresh indicator is cleared on both success and failure.
                    setRefreshing(false);

                    List<Comment> data = HttpTool.getReponseBeanList(json, Comment.class);

                    // A refresh replaces the whole list and resets the page counter instead of
                    // merging.
                    if (isrefresh) {
                        index = 1;
                        list = data;

                        if (list == null || list.isEmpty()) {
                            emptyView.setVisibility(View.VISIBLE);
                        } else {
                            emptyView.setVisibility(View.GONE);
                        }
                    } else {
                        index ++;
                        list.addAll(data);
                    }

                    // More pages are assumed only while every page so far came back full. Example:
                    // after page 2, 20 items keep load-more on, while 17 turn it off. If the last
                    // page is exactly full, the next request returns nothing; 20 then no longer
                    // equals 30, so load-more turns off.
                    if (list != null && list.size() == index * size) {
                        setLoadMoreEnbled(true);
                    } else {
                        setLoadMoreEnbled(false);
                    }
                    adapter.notifyDataSetChanged();
                }

                @Override
                public void onFail(String code, String msg) throws Exception {
                    setRefreshing(false);
                    super.onFail(code, msg);
                }
            });
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reacts only to an OK result from the comment screen. An InstitutionDetailActivity host
        // refreshes itself; any other host just shows progress. Either way, the list reloads from
        // page 1.
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            if (context instanceof InstitutionDetailActivity) {
                ((InstitutionDetailActivity) context).refresh();
            } else {
                showProgress();
            }
            getData(true);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the title bar's left button is handled, and it closes the host activity.
        switch (v.getId()) {
            case R.id.titlelayout_left_btn:
                context.finish();
                break;
        }
    }

    public class MyAdapter extends BaseAdapter {
        /**
         * Cell side in pixels, shared by all rows. It stays 0 until the first grid layout has been
         * measured.
         */
        int mItemSize = 0;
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
        public View getView(final int position, View convertView, ViewGroup parent) {

            // Positions here count comments only, because ListView handles the header and footer
            // itself.
            final Comment bean = list.get(position);

            final ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.explore_comment_list_item, null);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);

                // Listeners are attached once per inflated row. They read the current comment
                // through the position stored in the grid's tag, because a recycled row may show
                // another comment than the one bound here.
                holder.gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int itemPosition, long id) {
                        Comment b = list.get((Integer) holder.gridview.getTag());
                        List<CommentPic> picList = new ArrayList<CommentPic>();
                        // A click needs grid items, and the grid only has items when this
                        // comment's picture list was non-empty.
                        for (String pic : b.picture) {
                            CommentPic cpic = new CommentPic();
                            // Uses the same server prefix as the thumbnails, so itemPosition in
                            // the grid matches the index in picList.
                            cpic.picture = CommonData.SERVER + "/api" + pic;
                            cpic.content = b.content;
                            cpic.addDateTime = b.addDateTime;
                            cpic.address = b.address;
                            if (b.user != null) {
                                cpic.user = new CommentPic.CommentUser();
                                cpic.user._id = b.user._id;
                                cpic.user.headPic = b.user.headPic;
                                cpic.user.nickName = b.user.nickName;
                            }
                            picList.add(cpic);
                        }

                        PreviewPhotoDialog dialog = new PreviewPhotoDialog(context, picList, itemPosition);
                        dialog.show();
                    }
                });

                holder.reply.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Without a logged-in user, the dialog's login button starts LoginActivity
                        // through the host activity with code 99. That result goes to the
                        // activity, not to this fragment.
                        if(CommonData.user == null) {
                            CommonDialog commondialog = new CommonDialog(context, R.drawable.icon_ws_dialog, "亲，登录后才能使用该功能！",
                                    null, "我知道了", "去登录", null, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    context.startActivityForResult(new Intent(context, LoginActivity.class).putExtra("getResult", true), 99);
                                }
                            });
                            commondialog.show();
                        } else {
                            Comment b = list.get((Integer) holder.gridview.getTag());
                            // The dialog gets the type and the comment's _id; on success, the list
                            // reloads from page 1 behind a progress indicator.
                            ReplyDialog dialog = new ReplyDialog(context, type, b._id, new ReplyDialog.ReplyListener() {
                                @Override
                                public void onSuccess() {
                                    showProgress();
                                    getData(true);
                                }
                            });
                            dialog.show();
                        }
                    }
                });
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Refreshed on every bind, new or recycled, so the click handlers always resolve the
            // comment now shown.
            holder.gridview.setTag(position);
            List<String> picList = new ArrayList<String>();
            if (bean.picture != null) {
                for (String pic : bean.picture) {
                    picList.add(CommonData.SERVER + "/api" + pic);
                }
            }

            // The grid adapter is kept per row. setAdapter is called again even on reuse so the
            // grid rebuilds its cells for the new picture list.
            ImageGridAdapter gridadapter = (ImageGridAdapter) holder.gridview.getAdapter();
            if (gridadapter == null) {
                gridadapter = new ImageGridAdapter(holder.gridview, context);
                gridadapter.setData(picList);
                holder.gridview.setAdapter(gridadapter);
            } else {
                gridadapter.setData(picList);
                holder.gridview.setAdapter(gridadapter);
            }

            //根据gridview的宽度和列数计算图片尺寸
            if (mItemSize == 0) {
                // Measures after layout and then removes itself. Example: width 300, 3 columns and
                // spacing 10 give (300 - 20) / 3 = 93. Rows bound before the first layout may each
                // register a listener; the later ones only repeat the same value.
                holder.gridview.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                    @Override
                    public void onGlobalLayout() {
                        int gridViewWidth = holder.gridview.getWidth();
                        int numCount = holder.gridview.getNumColumns();
                        int columnSpace = holder.gridview.getHorizontalSpacing();
                        mItemSize = (gridViewWidth - (numCount - 1) * columnSpace) / numCount;
                        ((ImageGridAdapter) holder.gridview.getAdapter()).setItemSize(mItemSize);

                        // removeOnGlobalLayoutListener exists from API 16; older devices need the
                        // deprecated name.
                        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            holder.gridview.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } else {
                            holder.gridview.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                    }
                });
            } else {
                ((ImageGridAdapter) holder.gridview.getAdapter()).setItemSize(mItemSize);
            }

            // Cleared before the conditional fill so a recycled row without a user shows no
            // previous avatar or name.
            holder.user_headimg.setImageResource(R.drawable.default_headimg);
            holder.username.setText("");
            if (bean.user != null) {
                SimpleImageLoader.display(context, holder.user_headimg, CommonData.SERVER + "/api" + bean.user.headPic, R.drawable.default_headimg);
                holder.username.setText(bean.user.nickName);
            }

            ScoreUtil.setScore(holder.score_ll, "" + bean.score);
            holder.score.setText(bean.score + "分");
            // Reformats the server timestamp, dropping the seconds.
            holder.time.setText(TimeUtil.formatDate(bean.addDateTime, "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm"));
            holder.content.setText(bean.content);

            // A new answer adapter is created only the first time a row is bound; afterwards its
            // list is swapped and it is notified.
            ListAdapter listadapter = (ListAdapter) holder.listview.getAdapter();
            if (listadapter == null) {
                listadapter = new ListAdapter();
                listadapter.setAnswer(bean.answer);
                holder.listview.setAdapter(listadapter);
            } else {
                listadapter.setAnswer(bean.answer);
                listadapter.notifyDataSetChanged();
            }
            return convertView;
        }

        class ViewHolder {
            public View rootView;
            public SelectableRoundedImageView user_headimg;
            public TextView username;

            public LinearLayout score_ll;
            public TextView score;
            public TextView time;
            public TextView content;

            public MyGridView gridview;
            public MyListView listview;
            public TextView reply;

            public ViewHolder(View rootView) {
                this.rootView = rootView;
                this.user_headimg = (SelectableRoundedImageView) rootView.findViewById(R.id.user_headimg);
                this.username = (TextView) rootView.findViewById(R.id.username);
                this.score_ll = (LinearLayout) rootView.findViewById(R.id.score_ll);
                this.score = (TextView) rootView.findViewById(R.id.score);
                this.time = (TextView) rootView.findViewById(R.id.time);
                this.content = (TextView) rootView.findViewById(R.id.content);
                this.gridview = (MyGridView) rootView.findViewById(R.id.gridview);
                this.listview = (MyListView) rootView.findViewById(R.id.listview);
                this.reply = (TextView) rootView.findViewById(R.id.reply);
            }
        }
    }

    /**
     * Holds full image URLs for one comment and sizes each cell as a square of mItemSize pixels.
     */
    public class ImageGridAdapter extends BaseAdapter {
        private List<String> mImages = new ArrayList<String>();
        private LayoutInflater mInflater;
        private Context mContext;

        private int mItemSize;
        private boolean isRound;

        public ImageGridAdapter(GridView mGridView, Context context) {
            mContext = context;
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void setRound(boolean isRound) {
            this.isRound = isRound;
        }

        /**
         * A non-empty list is kept by reference. A null or empty one clears whichever list is
         * currently held, in place.
         */
        public void setData(List<String> images) {
            if (images != null && images.size() > 0) {
                mImages = images;
            } else {
                mImages.clear();
            }
        }

        /**
         * Ignores 0 and unchanged values, so the grid is redrawn only when the measured size
         * really changes.
         */
        public void setItemSize(int columnWidth) {
            if (columnWidth == 0 || mItemSize == columnWidth) {
                return;
            }

            mItemSize = columnWidth;
            ImageGridAdapter.this.notifyDataSetChanged();
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getCount() {
            return mImages.size();
        }

        @Override
        public Object getItem(int position) {
            return mImages.get(position);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            System.out.println("ImageGridAdapter, position=" + i + ", mItemSize=" + mItemSize);

            ViewHolder holder;
            if (view == null) {
                // The round layout is used only when setRound(true) was called, which this
                // fragment never does.
                if (isRound) {
                    view = mInflater.inflate(R.layout.gird_roundimage_item, viewGroup, false);
                } else {
                    view = mInflater.inflate(R.layout.gird_image_item, viewGroup, false);
                }
                holder = new ViewHolder(view);
            } else {
                // ViewHolder's constructor stores itself as the view's tag, which is what makes
                // this lookup work.
                holder = (ViewHolder) view.getTag();
                if (holder == null) {
                    view = mInflater.inflate(R.layout.gird_image_item, viewGroup, false);
                    holder = new ViewHolder(view);
                }
            }

            //设置图片
            holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Passes 70% of the cell size, truncated. Example: a 93 px cell gives 65.
            SimpleImageLoader.display(mContext, holder.image, mImages.get(i), (int) (mItemSize * 0.7), R.drawable.default_img);

            //设置尺寸
            holder.image.setLayoutParams(new LinearLayout.LayoutParams(mItemSize, mItemSize));
            // Until setItemSize supplies a size, cells are 0 by 0 and show nothing; setItemSize
            // then redraws them.
            return view;
        }

        class ViewHolder {
            ImageView image;

            ViewHolder(View view) {
                this.image = (ImageView) view.findViewById(R.id.image);
                view.setTag(this);
            }
        }

    }

    /**
     * Answers to one comment, held by reference and replaced on each row bind.
     */
    public class ListAdapter extends BaseAdapter {
        private List<Answer> answer;

        public void setAnswer(List<Answer> answer) {
            this.answer = answer;
        }

        @Override
        public int getCount() {
            return answer == null ? 0 : answer.size();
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
            if (convertView == null) {
                // No holder is used, so the views are looked up again on every bind.
                convertView = LayoutInflater.from(context).inflate(R.layout.explore_comment_list_item_item, null);
            }

            // Avatar and name are reset before the fill, as in the comment rows, so recycled views
            // never show the previous answer's user.
            Answer bean = answer.get(position);

            ((ImageView) convertView.findViewById(R.id.user_headimg)).setImageResource(R.drawable.default_headimg);
            ((TextView) convertView.findViewById(R.id.username)).setText("");
            if (bean.user != null) {
                SimpleImageLoader.display(context, (ImageView) convertView.findViewById(R.id.user_headimg), CommonData.SERVER + "/api" + bean.user.headPic, R.drawable.default_headimg);
                ((TextView) convertView.findViewById(R.id.username)).setText(bean.user.nickName);
            }

            ((TextView) convertView.findViewById(R.id.time)).setText(TimeUtil.formatDate(bean.addDateTime, "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm"));
            ((TextView) convertView.findViewById(R.id.content)).setText(bean.content);

            return convertView;
        }
    }

    /**
     * Gives the enclosing scrollable container the list view, so its scrolling can be coordinated
     * with the list.
     */
    @Override
    public View getScrollableView() {
        return listView;
    }
}

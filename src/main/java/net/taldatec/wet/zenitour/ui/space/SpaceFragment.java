/*
 * Shows a paged list of Space posts from the server, ten per page. onCreateView builds the list
 * and loads page one. Pull-to-refresh, refresh() and a return from PublishActivity all reload page
 * one, while load-more asks for the next page. getData posts the request and parses the response
 * on a new thread. It then applies the result through the host's handler, updating index, list and
 * the load-more switch before notifying MyAdapter, which reads list directly. The host must be a
 * MainActivity: its flag is set before a refresh and cleared when any request ends.
 */
package net.taldatec.wet.zenitour.ui.space;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.taldatec.wet.zenitour.R;
import net.taldatec.wet.zenitour.base.BaseFragment;
import net.taldatec.wet.zenitour.bean.Space;
import net.taldatec.wet.zenitour.ui.main.MainActivity;
import net.taldatec.wet.zenitour.ui.publish.PublishActivity;
import net.taldatec.wet.zenitour.util.TimeUtil;
import net.taldatec.wet.zenitour.util.net.HttpListener;
import net.taldatec.wet.zenitour.util.net.HttpTool;
import net.taldatec.wet.zenitour.util.net.SimpleImageLoader;

import org.json.JSONObject;
import net.taldatec.wet.zenitour.common.CommonData;

public class SpaceFragment extends BaseFragment implements View.OnClickListener {
    private View rootView;
    private ListView listView;
    private MyAdapter adapter;
    private View emptyView;

    /**
     * Number of pages currently held in list; the next load-more requests page index + 1.
     */
    private int index = 1;
    /**
     * Page size sent as pageSize, and also used to judge whether another page may exist.
     */
    private int size = 10;

    /**
     * Items shown by MyAdapter; replaced on refresh and appended to on load-more.
     */
    private List<Space> list;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = LayoutInflater.from(context).inflate(R.layout.space_list, null);
        rootView.findViewById(R.id.titlelayout_left_btn).setVisibility(View.INVISIBLE);
        ((TextView) rootView.findViewById(R.id.titlelayout_title_tv)).setText("空间");
        listView = (ListView) rootView.findViewById(R.id.listview);
        setRefreshView(listView);
        // The empty-state layout is added as a list header rather than set as the ListView's empty
        // view, so it stays in the list and getData shows or hides its empty_content part.
        View headerview = LayoutInflater.from(context).inflate(R.layout.empty_header_view, listView, false);
        emptyView = headerview.findViewById(R.id.empty_content);
        ((TextView) headerview.findViewById(R.id.empty_content_tv)).setText("没有找到记录哦！");
        headerview.findViewById(R.id.empty_content_iv).setVisibility(View.VISIBLE);
        headerview.findViewById(R.id.empty_content_tv).setVisibility(View.VISIBLE);
        ((ImageView) headerview.findViewById(R.id.empty_content_iv)).setImageResource(R.drawable.list_empty);
        listView.addHeaderView(headerview);
        adapter = new MyAdapter();
        listView.setAdapter(adapter);
        // Loads page one at once; list stays null until that response is applied, so getCount
        // reports 0 meanwhile.
        getData(true);

        return rootView;
    }

    @Override
    protected void onRefresh() {
        ((MainActivity) context).flag = true;
        getData(true);
    }

    /**
     * Lets the host reload page one, doing the same as a pull-to-refresh.
     */
    public void refresh() {
        ((MainActivity) context).flag = true;
        getData(true);
    }

    @Override
    protected void onLoadingMore() {
        getData(false);
    }

    private void getData(final boolean isrefresh) {
        // Page to request is index + 1 for load-more and 1 for refresh. For example, with two
        // pages held (index 2), load-more asks for pageNo 3.
        int no = index + 1;
        if (isrefresh) {
            no = 1;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("pageSize", size);
        params.put("pageNo", no);
        HttpTool.doPost(context, CommonData.SERVER + "/api/photoalbum/front/select", params,
                new HttpListener(context) {
            @Override
            public void onComplete(final JSONObject jsonObject) throws Exception {
                ((MainActivity) context).flag = false;
                setRefreshing(false);
                // Bean parsing runs on a new thread, and the result is applied inside a Runnable
                // posted to the host's handler, so index, list and the views are changed there
                // rather than on the parsing thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final List<Space> data = HttpTool.getReponseBeanList(jsonObject, Space.class);
                        context.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                /*
                                 * On refresh the first page replaces the list.
                                 */
                                if (isrefresh) {
                                    // Paging restarts at one page, so the next load-more asks for
                                    // page 2.
                                    index = 1;

                                    list = data;

                                    // The header's empty view appears only when page one brought
                                    // no items.
                                    if (list == null || list.isEmpty()) {
                                        emptyView.setVisibility(View.VISIBLE);
                                    } else {
                                        emptyView.setVisibility(View.GONE);
                                    }
                                    ((MainActivity) context).setNewPhotoAlbum(0);
                                } else {
                                    // Only a successful load-more advances index, so a failed one
                                    // is asked again with the same page number.
                                    index++;
                                    list.addAll(data);
                                }
                                // A full last page means more may exist. Example: with index 3 and
                                // size 10, 30 items keep load-more on, while 27 means the last
                                // page was short and switch it off.
                                if (list != null && list.size() == index * size) {
                                    setLoadMoreEnbled(true);
                                } else {
                                    setLoadMoreEnbled(false);
                                }
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }
                }).start();
            }

            @Override
            public void onFail(String code, String message) throws Exception {
                ((MainActivity) context).flag = false;
                setRefreshing(false);
                // Hands the failure on to HttpListener's own handling after the local state is
                // reset.
                super.onFail(code, message);
            }
        });

    }

    @Override
    public void onClick(View v) {
        // Finishes the host activity for the title's left button; other views are ignored.
        switch (v.getId()) {
            case R.id.titlelayout_left_btn:
                context.finish();
                break;
            default:
                break;
        }
    }

    /**
     * Renders straight from list; getItem always returns null and getItemId always 0.
     */
    public class MyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return list == null ? 0 : list.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            // Reuses the row view the ListView passes back, otherwise inflates space_list_item.
            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.space_list_item, null);
            }

            final Space bean = list.get(position);
            ((ImageView) view.findViewById(R.id.image)).setImageResource(R.drawable.default_img);
            if (bean.headPic != null) {
                // Paths ending .mp4 get a video thumbnail only when relative to the server
                // (prefixed with SERVER + "/api"); a full http URL keeps the default image.
                if (bean.headPic.endsWith(".mp4")) {
                    if (bean.headPic.startsWith("http")) {
                        ((ImageView) view.findViewById(R.id.image)).setImageResource(R.drawable.default_img);
                    } else {
                        SimpleImageLoader.displayVideo(context, (ImageView) view.findViewById(R.id.image),
                                CommonData.SERVER + "/api" + bean.headPic);
                    }

                } else if (bean.headPic.endsWith("gif")) {
                    // Glide keeps its request in the view's tag, so any tag left on a reused view
                    // by another loader is cleared first.
                    view.findViewById(R.id.image).setTag(null);
                    Glide.with(context).load(CommonData.SERVER + "/api" + bean.headPic)
                            .diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.default_img)
                            .into((ImageView) view.findViewById(R.id.image));
                } else {
                    // Any other headPic is loaded by SimpleImageLoader from the server path, with
                    // default_img as its placeholder.
                    SimpleImageLoader.display(context, (ImageView) view.findViewById(R.id.image),
                            CommonData.SERVER + "/api" + bean.headPic, R.drawable.default_img);
                }
            }
            // The play icon shows only when isVideo is 1.
            if (bean.isVideo == 1) {
                view.findViewById(R.id.video_play).setVisibility(View.VISIBLE);
            } else {
                view.findViewById(R.id.video_play).setVisibility(View.GONE);
            }
            ((TextView) view.findViewById(R.id.name)).setText(bean.title);
            ((TextView) view.findViewById(R.id.time)).setText(TimeUtil.formatDate(bean.addDateTime,
                    "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm") + "　　" + bean.readCount + "浏览");
            ((TextView) view.findViewById(R.id.address)).setText(bean.location);

            // Uploader avatar and name are filled only when the item carries a userId object.
            if (bean.userId != null) {
                SimpleImageLoader.display(context, (ImageView) view.findViewById(R.id.user_headimg),
                        CommonData.SERVER + "/api" + bean.userId.headPic, R.drawable.default_headimg);
                ((TextView) view.findViewById(R.id.username)).setText(" by " + bean.userId.nickName);
            }

            // Opens PublishActivity with the tapped item under the extra "space"; request code 11
            // makes onActivityResult reload page one when it returns.
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    SpaceFragment.this.startActivityForResult(new Intent(context, PublishActivity.class)
                            .putExtra("space", bean), 11);
                }
            });

            return view;
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any return from request 11 reloads page one, whatever the result code.
        if (requestCode == 11) {
            getData(true);
        }
    }
}

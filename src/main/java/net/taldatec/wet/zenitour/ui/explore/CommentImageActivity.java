/*
 * Shows a paged grid of comment pictures for one activity or institution, picked by the "id" and
 * "type" intent extras. onCreate sets up the grid, measures the column width once after the first
 * layout and passes it to the adapter, then asks for page one. getData posts the page request and,
 * in its callback, replaces or extends the shared list, moves the page counter and turns load-more
 * on or off. Tapping a cell opens a preview dialog over the whole list, starting at that cell.
 */
package net.taldatec.wet.zenitour.ui.explore;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.taldatec.wet.zenitour.R;
import net.taldatec.wet.zenitour.base.BaseActivity;
import net.taldatec.wet.zenitour.bean.CommentPic;
import net.taldatec.wet.zenitour.util.net.HttpListener;
import net.taldatec.wet.zenitour.util.net.HttpTool;
import net.taldatec.wet.zenitour.util.net.SimpleImageLoader;
import net.taldatec.wet.zenitour.view.dialog.PreviewPhotoDialog;

import org.json.JSONObject;
import net.taldatec.wet.zenitour.common.CommonData;

public class CommentImageActivity extends BaseActivity implements View.OnClickListener {

    //分页参数
    private int index = 1;
    /**
     * Page size sent to the server; it is also used to decide whether another page may exist.
     */
    private int size = 10;

    //数据
    private String id;
    /**
     * Chooses the endpoint and the name of the id parameter in getData.
     */
    private int type; //1-活动，2-机构
    /**
     * Stays null until the first response; a refresh replaces it and load-more appends to it. The
     * adapter and the preview dialog both read it.
     */
    private List<CommentPic> list;

    //视图
    private GridView gridView;

    private MyAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.commentimage);

        ((TextView) findViewById(R.id.titlelayout_title_tv)).setText("评论图集");
        findViewById(R.id.titlelayout_left_btn).setOnClickListener(this);

        id = getIntent().getStringExtra("id");
        type = getIntent().getIntExtra("type", 1);

        gridView = (GridView) findViewById(R.id.gridview);
        setRefreshView(gridView);

        adapter = new MyAdapter();
        gridView.setAdapter(adapter);

        // The grid's width is only known after layout, so the column width is computed here rather
        // than directly in onCreate.
        gridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public void onGlobalLayout() {
                int gridViewWidth = gridView.getWidth();
                int numCount = gridView.getNumColumns();
                int columnSpace = gridView.getHorizontalSpacing();
                // Width left after the gaps, shared evenly; for example a width of 1000 with 3
                // columns and spacing 20 gives (1000 - 40) / 3 = 320.
                int columnWidth = (gridViewWidth - (numCount - 1) * columnSpace) / numCount;
                adapter.setItemSize(columnWidth);

                // Removing the listener makes the size computation run only once; the removal
                // method was renamed at API 16.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    gridView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    gridView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });

        showProgress();
        getData(true);
    }


    @Override
    protected void onRefresh() {
        getData(true);
    }

    @Override
    protected void onLoadingMore() {
        getData(false);

    }

    private void getData(final boolean isrefresh){
        // Load-more requests the page after the last loaded one, and refresh always asks for page
        // 1; index itself changes only in the success callback, so a failed request leaves it as
        // it was.
        int number = index + 1;
        if (isrefresh) {
            number = 1;
        }

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("pageSize", size);
        params.put("pageNo", number);
        String url = "";

        if (type == 1) {
            url = CommonData.SERVER + "/api/activity/front/select/comment/picture";
            params.put("activityId", id);
        } else if(type == 2) {
            url = CommonData.SERVER + "/api/institution/front/select/comment/picture";
            params.put("institutionId", id);
        }

        HttpTool.doPost(context, url, params, new HttpListener(context) {

            @Override
            public void onComplete(JSONObject json) throws Exception {
                setRefreshing(false);
                List<CommentPic> data = HttpTool.getReponseBeanList(json, "commentPic", CommentPic.class);

                if (isrefresh) {
                    index = 1;
                    list = data;
                } else {
                    index++;
                    list.addAll(data);
                }

                // Load-more stays enabled only while every page came back full; with index 2 and
                // size 10 the list must hold 20 items, so a second page of 7 gives 17 and disables
                // it.
                if (list != null && list.size() == index * size) {
                    setLoadMoreEnbled(true);
                } else {
                    setLoadMoreEnbled(false);
                }

                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFail(String code, String msg) throws Exception {
                // Stops the refresh indicator on failure as well as on success.
                setRefreshing(false);
                super.onFail(code, msg);
            }
        });

    }

    public class MyAdapter extends BaseAdapter {
        private int columnWidth;

        @Override
        public int getCount() {
            // Reports no cells until the first response has set the list.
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

        private void setItemSize(int mItemSize) {
            // Ignores a zero width and an unchanged width, so only a real change redraws the grid.
            if (mItemSize == 0 || columnWidth == mItemSize) {
                return;
            }

            columnWidth = mItemSize;
            MyAdapter.this.notifyDataSetChanged();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup viewGroup) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.commentimage_grid_item, null);
            }

            // Sets the size on every bind because recycled views arrive here too; each cell is a
            // square one column wide.
            convertView.findViewById(R.id.image).setLayoutParams(new LinearLayout.LayoutParams(columnWidth, columnWidth));
            final CommentPic bean = list.get(position);
            // Asks the loader for 70% of the column width, so a 320-pixel column requests 224.
            SimpleImageLoader.display(context, (ImageView) convertView.findViewById(R.id.image), CommonData.SERVER + "/api" + bean.picture, (int) (columnWidth * 0.7), R.drawable.default_img);

            // The listener is set again on each bind so a recycled view opens the preview at its
            // current position.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PreviewPhotoDialog dialog = new PreviewPhotoDialog(context, list, position);
                    dialog.show();
                }
            });

            return convertView;
        }
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            // The title bar's left button closes the screen.
            case R.id.titlelayout_left_btn:
                finish();
                break;
        }
    }
}

/*
 * Shows the details of one activity taken from the fragment arguments. These are its products,
 * three HTML sections in WebViews, its action times, phone and address, and a grid of community
 * photos. setImageList may run before or after the view exists: it always stores the list, and
 * onCreateView replays it once rootView is built. A grid tap opens either a photo preview or, on
 * the trailing extra cell, the comment image screen. Tapping the phone row dials the number;
 * tapping the address row fetches the device location and opens a navigation dialog to the
 * activity's position.
 */
package net.taldatec.wet.zenitour.ui.explore;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;

import java.util.ArrayList;
import java.util.List;

import net.taldatec.wet.zenitour.R;
import net.taldatec.wet.zenitour.base.BaseFragment;
import net.taldatec.wet.zenitour.bean.ActivityBean;
import net.taldatec.wet.zenitour.bean.CommentPic;
import net.taldatec.wet.zenitour.bean.SimpleBean;
import net.taldatec.wet.zenitour.common.CommonData;
import net.taldatec.wet.zenitour.util.LocationUtil;
import net.taldatec.wet.zenitour.util.TakePhoneMessage;
import net.taldatec.wet.zenitour.util.WebViewUtil;
import net.taldatec.wet.zenitour.view.ImageGridAdapter;
import net.taldatec.wet.zenitour.view.dialog.Location;
import net.taldatec.wet.zenitour.view.dialog.NativeDialog;
import net.taldatec.wet.zenitour.view.dialog.PreviewPhotoDialog;
import net.taldatec.wet.zenitour.view.scrollablelayoutlib.ScrollableHelper;

public class ActivityInfoFragment extends BaseFragment implements View.OnClickListener, ScrollableHelper.ScrollableContainer {

    private View rootView;

    private ListAdapter listadapter;
    private ImageGridAdapter adapter;

    private ActivityBean activityBean;

    /**
     * May be set by setImageList before onCreateView runs; it is kept here so the grid can be
     * filled later.
     */
    private List<CommentPic> commentPic;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = LayoutInflater.from(context).inflate(R.layout.explore_activity_info, null);
        GridView gridView = (GridView) rootView.findViewById(R.id.gridview);
        adapter = new ImageGridAdapter(gridView, context);
        gridView.setAdapter(adapter);
        gridView.setFocusable(false);
        rootView.findViewById(R.id.phone_ll).setOnClickListener(this);
        rootView.findViewById(R.id.address_ll).setOnClickListener(this);


        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // setImageList appends one "more" image after the pictures, so the cell at
                // commentPic.size() is that extra cell. Example: 3 pictures give positions 0-2 for
                // previews, while position 3 opens CommentImageActivity with type 1.
                if(position==commentPic.size()){
                    startActivity(new Intent(context, CommentImageActivity.class).putExtra("id", activityBean._id).putExtra("type", 1));
                }else {
                    PreviewPhotoDialog dialog = new PreviewPhotoDialog(context, commentPic, position);
                    dialog.show();
                }

            }
        });

        ListView itemListView = (ListView) rootView.findViewById(R.id.product_lv);
        itemListView.setFocusable(false);
        listadapter = new ListAdapter();
        itemListView.setAdapter(listadapter);

        Bundle bundle = getArguments();
        if (bundle != null) {
            activityBean = (ActivityBean) bundle.getSerializable("activityBean");

            // showView runs only when arguments exist; without them activityBean stays null.
            showView();

        }
        // Replays a picture list that arrived before this view was built.
        if (commentPic != null) {
            setImageList(commentPic); // 详情先于本页视图加载完成时
        }

        return rootView;
    }

    private void showView() {
        // Any exception here, such as a null activityBean, is printed and the remaining fields are
        // left unset.
        try {

            // The product header and list are hidden together when the activity has no products.
            if (activityBean.product == null || activityBean.product.isEmpty()) {
                rootView.findViewById(R.id.product_ll).setVisibility(View.GONE);
                rootView.findViewById(R.id.product_lv).setVisibility(View.GONE);
            } else {
                rootView.findViewById(R.id.product_ll).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.product_lv).setVisibility(View.VISIBLE);
            }
            WebViewUtil.seWebView(context, ((WebView) rootView.findViewById(R.id.introduction)), activityBean.introduction);
            WebViewUtil.seWebView(context, ((WebView) rootView.findViewById(R.id.conditions)), activityBean.conditions);
            WebViewUtil.seWebView(context, ((WebView) rootView.findViewById(R.id.schedule)), activityBean.schedule);

            String actiontime = "";
            if (activityBean.actionTime != null) {
                List<SimpleBean> l = CommonData.getActionTimeList();
                // Action time ids become names joined with "、", the same mapping the activity list
                // rows use.
                for (int i = 0; i < activityBean.actionTime.size(); i++) {
                    for (SimpleBean b : l) {
                        if (!b.id.equals(activityBean.actionTime.get(i))) {
                            continue;
                        }
                        if (i == 0) {
                            actiontime += b.name;
                        } else {
                            actiontime += "、" + b.name;
                        }
                        break;
                    }
                }
            }
            ((TextView) rootView.findViewById(R.id.time)).setText(actiontime);

            ((TextView) rootView.findViewById(R.id.phone)).setText(activityBean.phone);
            ((TextView) rootView.findViewById(R.id.address)).setText(activityBean.getAddressStr());

            // Redraws the product list now that activityBean is set, since its count reads from
            // the bean.
            listadapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置最新社区图片
     */
    public void setImageList(List<CommentPic> commentPic) {
        // The list is stored even without a view, so onCreateView can apply it later.
        this.commentPic = commentPic;
        if (rootView != null) {
            // Fewer than 3 pictures hides the grid section entirely.
            if (commentPic == null || commentPic.isEmpty() || commentPic.size()<3) {
                rootView.findViewById(R.id.gridview_ll).setVisibility(View.GONE);
            } else {
                rootView.findViewById(R.id.gridview_ll).setVisibility(View.VISIBLE);
                List<String> images = new ArrayList<>();
                for (CommentPic c : commentPic) {
                    images.add(c.picture);
                }
                // A resource URI for the "more" drawable is added as the final grid cell.
                images.add("android.resource://" + context.getPackageName()+"/" + R.drawable.icon_more_photo);
                adapter.setData(images);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.phone_ll:
                TakePhoneMessage.takePhone(context, activityBean.phone);
                break;
            case R.id.address_ll:
                // Without a position a toast is shown. Otherwise the current location becomes the
                // start point and the activity's position the destination.
                if(activityBean.position!=null) {
                    LocationUtil.getLocation(new LocationUtil.ILocation() {
                        @Override
                        public void locationCompleted(BDLocation location) {
                            Location fromLatLng = new Location(location.getLatitude(), location.getLongitude());
                            Location toLatLng = new Location(activityBean.position.latitude, activityBean.position.longitude);
                            NativeDialog.showDialog(context, fromLatLng, toLatLng, activityBean.isChina==1, activityBean.name, activityBean.getAddressStr());
                        }
                    });
                }else {
                    Toast.makeText(context, "未发现目的地", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.titlelayout_left_btn:
                context.finish();
                break;
            default:
                break;
        }

    }

    public class ListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // The count stays 0 until a bean with products is set.
            return activityBean == null || activityBean.product == null ? 0 : activityBean.product.size();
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
        public View getView(int i, View convertView, ViewGroup viewGroup) {

            // No view holder is used, so each bind looks up its child views again.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.product_list_item, null);
            }
            ActivityBean.ProductBean bean = activityBean.product.get(i);
            ((TextView) convertView.findViewById(R.id.money)).setText(bean.activityCost);
            convertView.findViewById(R.id.money_tv1).setVisibility(View.VISIBLE);
            convertView.findViewById(R.id.money1).setVisibility(View.VISIBLE);
            ((TextView) convertView.findViewById(R.id.money1)).setText("¥" + bean.earnestCost);

            // A negative surplusNum shows the 无限 text, zero shows 已售完, and any other value shows
            // the number. minBuyNum below 1 is shown as 1.
            String surplusNum = bean.surplusNum + "";
            if(bean.surplusNum<0){
                surplusNum = "无限";
            }else if(bean.surplusNum==0){
                surplusNum = "已售完";
            }

            ((TextView) convertView.findViewById(R.id.maxbuyer)).setText(surplusNum);
            ((TextView) convertView.findViewById(R.id.minbuynum)).setText(bean.minBuyNum < 1 ? "1" : bean.minBuyNum + "");

            ((TextView) convertView.findViewById(R.id.name)).setText(bean.explain);
            ((TextView) convertView.findViewById(R.id.label)).setText(bean.note);

            return convertView;
        }
    }

    @Override
    public View getScrollableView() {
        // Returns null before the view is created.
        return rootView==null?null:rootView.findViewById(R.id.scrollview);
    }
}

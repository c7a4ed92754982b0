/*
 * Shows a list of comment photos as a swipeable full-screen pager inside a dialog, with a title
 * bar whose left button closes it and whose function button saves the photo on screen. The adapter
 * builds one page per CommentPic: it loads the picture, and when the entry has a user it fills a
 * caption with the text, nickname, time and address. Whenever the pager reports a page as primary,
 * its PhotoView is stored in a shared field. The save flow reads that field, so it always works on
 * the page most recently reported as primary.
 */
package net.taldatec.wet.zenitour.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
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

import java.util.List;

import net.taldatec.wet.zenitour.R;
import net.taldatec.wet.zenitour.bean.CommentPic;
import net.taldatec.wet.zenitour.util.ImageUtils;
import net.taldatec.wet.zenitour.util.TimeUtil;
import net.taldatec.wet.zenitour.util.net.SimpleImageLoader;
import net.taldatec.wet.zenitour.view.widget.photoview.PhotoView;
import net.taldatec.wet.zenitour.common.CommonData;

public class PreviewPhotoDialog extends Dialog {
    private Context context;
    private ViewPager viewPager;
    /**
     * Read by the adapter each time it counts or builds a page, so changes to this list show up in
     * the pager; null yields zero pages.
     */
    private List<CommentPic> pathList;
    /**
     * Index of the page shown first, applied once in onCreate.
     */
    private int position;
    /**
     * When true, each picture string is used as given; when false, relative paths get the server
     * prefix. It is read only when a page is built, so it must be set before the dialog is shown.
     */
    private boolean islocal;
    /**
     * PhotoView of the current primary page; it stays null until the pager first calls
     * setPrimaryItem, and while it is null save does nothing.
     */
    private PhotoView mPhotoView;

    public PreviewPhotoDialog(Context context,
                              List<CommentPic> pathList, int position) {
        super(context, R.style.dialog_full);
        this.context = context;
        this.pathList = pathList;
        this.position = position;
    }

    public void setIslocal(boolean islocal) {
        this.islocal = islocal;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.previewphoto);
        // Alpha zero makes the title bar fully transparent so the photo shows behind it.
        findViewById(R.id.titlelayout_layout).setBackgroundColor(0x00000000);
        findViewById(R.id.titlelayout_left_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // The function button is made visible and given the save action.
        findViewById(R.id.titlelayout_func_btn).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.titlelayout_func_btn)).setText("保存");
        findViewById(R.id.titlelayout_func_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        ((TextView) findViewById(R.id.titlelayout_title_tv)).setText("");
        viewPager = (ViewPager) findViewById(R.id.previewphoto_photo);
        PagerAdapter pagerAdapter = new SamplePagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        // The pager ignores setCurrentItem while it has no adapter or no pages, so this must come
        // after setAdapter.
        viewPager.setCurrentItem(position);
        // The callbacks are empty; the current page is tracked through setPrimaryItem instead.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // 滑动监听
            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * Asks for confirmation first and saves only when the user confirms. The context is cast to
     * Activity, so this dialog must be built with an Activity or the cast fails here.
     */
    private void save() {
        if (mPhotoView != null) {
            final CommonDialog dialog = new CommonDialog((Activity) context,
                    R.drawable.icon_wh_dialog, "亲，确认保存图片吗？", null, "取消", "确认",
                    null, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Converts whatever drawable the PhotoView holds at confirm time to a bitmap;
                    // the toast reports the boolean returned by the gallery save.
                    boolean b = ImageUtils.saveImageToGallery(context, ImageUtils.drawableToBitmap(mPhotoView.getDrawable()));
                    if (b) {
                        Toast.makeText(context, "保存成功", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, "保存失败", Toast.LENGTH_SHORT).show();
                    }
                }
            });
            dialog.show();

        }
    }

    public class SamplePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return pathList != null ? pathList.size() : 0;
        }

        @Override
        public View instantiateItem(ViewGroup container, int position) {
            // Inflated without a parent; the layout params are supplied when the view is added to
            // the container below.
            View view = LayoutInflater.from(context).inflate(
                    R.layout.previewphoto_item, null);
            PhotoView photoView = (PhotoView) view.findViewById(R.id.photoview);
            String url = pathList.get(position).picture;
            if (!islocal && !url.startsWith("http") && !url.startsWith("https"))
                url = CommonData.SERVER + "/api" + url;
            SimpleImageLoader.display(context, photoView, url);
            // With no user the whole comment area is hidden and only the photo shows.
            if (pathList.get(position).user == null) {
                view.findViewById(R.id.comment_layout).setVisibility(View.GONE);
            } else {
                // The caption reads "by nickname", then the time reformatted to drop seconds, then
                // the address; the address is omitted when it is null or the literal text "null",
                // and full-width spaces separate the parts.
                view.findViewById(R.id.comment_layout).setVisibility(View.VISIBLE);
                if (TextUtils.isEmpty(pathList.get(position).content)) {
                    view.findViewById(R.id.title).setVisibility(View.GONE);
                } else {
                    view.findViewById(R.id.title).setVisibility(View.VISIBLE);
                    ((TextView) view.findViewById(R.id.title)).setText(pathList.get(position).content);
                }
                ((TextView) view.findViewById(R.id.username)).setText("by " + pathList.get(position).user.nickName + "　　"
                        + TimeUtil.formatDate(pathList.get(position).addDateTime, "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm")
                        + ((pathList.get(position).address != null && !"null".equals(pathList.get(position).address)) ? ("　　" + pathList.get(position).address) : ""));
                // The head picture always gets the server prefix, regardless of islocal, and shows
                // default_headimg as its default image.
                SimpleImageLoader.display(context,
                        (ImageView) view.findViewById(R.id.user_headimg), CommonData.SERVER + "/api" + pathList.get(position).user.headPic, R.drawable.default_headimg);

            }
            // Each page fills the pager in both directions.
            container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        /**
         * This is called to inform the adapter about which item is currently
         * considered to be the "primary", that is the one show to the user as
         * the current page.
         *
         * @param container The containing View from which the page will be removed.
         * @param position  The page position that is now the primary.
         * @param object    The same object that was returned by instantiateItem.
         */
        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // Records the visible page's PhotoView so save acts on the photo the user is looking
            // at.
            mPhotoView = (PhotoView) ((View) object).findViewById(R.id.photoview);
            super.setPrimaryItem(container, position, object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE tells the pager that no existing page keeps its position, so every
            // page is rebuilt after notifyDataSetChanged.
            return POSITION_NONE;
        }
    }
}

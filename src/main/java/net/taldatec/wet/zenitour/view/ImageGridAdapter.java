/*
 * Feeds a GridView with square image cells built from a list of image strings. The constructor
 * adds a one-shot layout listener. It derives the cell side from the grid's width, column count
 * and horizontal spacing, then passes it to setItemSize, which redraws only when the size changes.
 * getView inflates or reuses a cell and picks its scale type. It then shows either the default
 * drawable or whatever SimpleImageLoader loads at 80 percent of the cell side, and sizes the image
 * to a square.
 */
package net.taldatec.wet.zenitour.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import net.taldatec.wet.zenitour.R;
import net.taldatec.wet.zenitour.util.net.SimpleImageLoader;
import net.taldatec.wet.zenitour.common.CommonData;

/**
 * 图片Grid的Adapter
 */
public class ImageGridAdapter extends BaseAdapter
{

    /**
     * Replaced as a whole by setData and never changed in place; getView reads it by position.
     */
    private List<String> mImages = new ArrayList<String>();
    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Cell side in pixels; it stays 0 until the layout listener reports a nonzero width.
     */
    private int mItemSize;
    private int default_img = R.drawable.default_img;

    /**
     * Chooses the round or plain cell layout, and is read only when a cell is freshly inflated.
     */
    private boolean isRound;

    public ImageGridAdapter(GridView mGridView, Context context)
    {
        mContext = context;

        mGridView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener()
                    {
						@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                        @Override
                        public void onGlobalLayout()
                        {
                            int width = mGridView.getWidth();
                            int numCount = mGridView.getNumColumns();
                            int columnSpace = mGridView.getHorizontalSpacing();
                            // Example: width 1000, 3 columns and spacing 20 give (1000 - 2*20) / 3
                            // = 320 pixels per cell.
                            int mItemSize = (width - (numCount - 1) * columnSpace) / numCount;
                            System.out.println("1111mItemSize=" + mItemSize + ", width=" + width);
                            setItemSize(mItemSize);
                            // Removing the listener makes the size calculation run once; the older
                            // removal method serves devices below Jelly Bean.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                            {
                                mGridView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            }
                            else
                            {
                                mGridView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            }
                        }
                    });

        mGridView.setSelector(new ColorDrawable(0)); // 去边框

        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setDefault_img(int default_img)
    {
        this.default_img = default_img;
    }

    public void setRound(boolean isRound)
    {
        this.isRound = isRound;
    }

    public void setData(List<String> images)
    {
        // A null or empty list is swapped for a new empty list, so getCount and getView never see
        // null.
        if (null != images && images.size() > 0)
        {
            this.mImages = images;
        }
        else
        {
            this.mImages = new ArrayList<String>();
        }
        this.notifyDataSetChanged();
    }

    public void setItemSize(int columnWidth)
    {
        // A zero width is ignored, as is an unchanged one, so notifyDataSetChanged runs only when
        // the cell side really changes.
        if (columnWidth == 0 || this.mItemSize == columnWidth)
            return;
        this.mItemSize = columnWidth;
        this.notifyDataSetChanged();
    }

    @Override
    public int getViewTypeCount()
    {
        // Two view types are declared, while every position reports BaseAdapter's default type.
        return 2;
    }

    @Override
    public int getCount()
    {
        return mImages.size();
    }

    @Override
    public Object getItem(int position)
    {
        return mImages.get(position);
    }

    @Override
    public long getItemId(int i)
    {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
    	System.out.println("ImageGridAdapter, position=" + position + ", mItemSize=" + mItemSize);
        ViewHolder viewHolder;
        if (convertView == null)
        {
        	if (isRound)
        	{
				convertView = mInflater.inflate(R.layout.gird_roundimage_item, parent, false);
        	}
        	else
        	{
                convertView = mInflater.inflate(R.layout.gird_image_item, parent, false);
        	}
            viewHolder = new ViewHolder(convertView);
        }
        else
        {
            // A recycled view carries the ViewHolder stored as its tag; a view without one is
            // replaced by a fresh plain-layout cell.
            viewHolder = (ViewHolder) convertView.getTag();
            if (viewHolder == null)
            {
                convertView = mInflater.inflate(R.layout.gird_image_item, parent, false);
                viewHolder = new ViewHolder(convertView);
            }
        }
        // Strings starting with android.resource are centred unscaled and described as "more"
        // (更多); all others are cropped to fill the cell.
        if(mImages.get(position).startsWith("android.resource")) {
        	viewHolder.image.setScaleType(ImageView.ScaleType.CENTER);
        	viewHolder.image.setContentDescription("更多");
        }else {
        	viewHolder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        	viewHolder.image.setContentDescription(null);
        }
        // The server base plus "/apinull" marks a missing image. The default drawable is set
        // directly and that string is kept as the ImageView's tag, bypassing the loader.
        if ((CommonData.SERVER + "/apinull").equals(mImages.get(position)))
        {
            viewHolder.image.setTag(CommonData.SERVER + "/apinull");
            viewHolder.image.setImageResource(default_img);
        }
        else
        {
            // The loader's target size is 80 percent of the cell, so a 320-pixel cell requests
            // 256.
            SimpleImageLoader.display(mContext, viewHolder.image, mImages.get(position), (int)(mItemSize * 0.8), default_img);
            
        }
        // 单个ImageView的宽高
        viewHolder.image.setLayoutParams(new LinearLayout.LayoutParams(mItemSize, mItemSize));
        return convertView;
    }

    class ViewHolder
    {
        ImageView image;

        /**
         * Sets itself as the view's tag so getView can recover it when the view is recycled.
         */
        ViewHolder(View v)
        {
            image = (ImageView) v.findViewById(R.id.image);
            v.setTag(this);
        }
    }
}

/*
 * Shows an institution's details, passed in as the "institution" argument: an HTML introduction in
 * a web view, a phone number, an address and a grid of comment photos. Photos can arrive through
 * setImageList before or after the view exists. The list is kept in a field and applied again once
 * the view is inflated. Tapping the phone row starts a call. Tapping the address row fetches the
 * current location and opens a navigation dialog from there to the institution. The last grid tile
 * opens the full comment-image screen.
 */
package net.taldatec.wet.zenitour.ui.explore;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;

import java.util.ArrayList;
import java.util.List;

import net.taldatec.wet.zenitour.R;
import net.taldatec.wet.zenitour.base.BaseFragment;
import net.taldatec.wet.zenitour.bean.CommentPic;
import net.taldatec.wet.zenitour.bean.Institution;
import net.taldatec.wet.zenitour.util.LocationUtil;
import net.taldatec.wet.zenitour.util.TakePhoneMessage;
import net.taldatec.wet.zenitour.util.WebViewUtil;
import net.taldatec.wet.zenitour.view.ImageGridAdapter;
import net.taldatec.wet.zenitour.view.dialog.Location;
import net.taldatec.wet.zenitour.view.dialog.NativeDialog;
import net.taldatec.wet.zenitour.view.dialog.PreviewPhotoDialog;
import net.taldatec.wet.zenitour.view.scrollablelayoutlib.ScrollableHelper;

public class InstitutionInfoFragment extends BaseFragment implements View.OnClickListener, ScrollableHelper.ScrollableContainer {

    private View rootView;

    private Institution institution;

    /**
     * Last list given to setImageList, possibly null; item clicks index into it, so it must match
     * the data last handed to the adapter.
     */
    private List<CommentPic> commentPic;
    private ImageGridAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = LayoutInflater.from(context).inflate(R.layout.explore_institution_info, null);
        GridView gridView = (GridView) rootView.findViewById(R.id.gridview);
        gridView.setFocusable(false);
        rootView.findViewById(R.id.phone_ll).setOnClickListener(this);
        rootView.findViewById(R.id.address_ll).setOnClickListener(this);
        adapter = new ImageGridAdapter(gridView, context);
        Bundle bundle = getArguments();
        if(bundle!=null){
            institution = (Institution) bundle.getSerializable("institution");
            // Runs only with arguments; without them institution stays null and the phone, address
            // and more-tile actions have nothing to use.
            showView();
        }
        gridView.setAdapter(adapter);
        setImageList(commentPic); // 详情数据可能先于本页面到达
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The adapter holds one entry per photo plus the trailing more tile, so with 4
                // photos positions 0 to 3 preview a photo and position 4 opens the full list for
                // this institution, with type 2.
                if(i==commentPic.size()){
                    startActivity(new Intent(context, CommentImageActivity.class).putExtra("id",institution._id).putExtra("type",2));
                }else{
                    PreviewPhotoDialog dialog = new PreviewPhotoDialog(context, commentPic, i);
                    dialog.show();
                }
            }
        });
        return rootView;
    }

    private void showView() {
        try {
            // Any exception, such as a null institution, is printed and skips the remaining text
            // fields.
            WebViewUtil.seWebView(context,(WebView) rootView.findViewById(R.id.webview),institution.introduction);
            ((TextView)rootView.findViewById(R.id.phone)).setText(institution.phone);
            ((TextView)rootView.findViewById(R.id.address)).setText(institution.getAddressStr());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setImageList(List<CommentPic> commentPic){
        this.commentPic = commentPic;
        // Before onCreateView the list is only stored; onCreateView calls this again to render it.
        if(rootView!=null){
            // Fewer than 3 photos hides the whole grid section, so with 2 photos nothing shows and
            // the adapter keeps its earlier data.
            if(commentPic==null||commentPic.size()<3){
                rootView.findViewById(R.id.gridview_ll).setVisibility(View.GONE);
            }else{
                rootView.findViewById(R.id.gridview_ll).setVisibility(View.VISIBLE);
                List<String> images = new ArrayList<>();
                for(CommentPic pic:commentPic){
                    images.add(pic.picture);
                }
                // trailing "more" tile
                images.add("android.resource://" + context.getPackageName() + "/" + R.drawable.icon_more_photo);
                adapter.setData(images);
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.titlelayout_left_btn:
                context.finish();
                break;
            case R.id.phone_ll:
                TakePhoneMessage.takePhone(context,institution.phone);
                break;
            case R.id.address_ll:
                if(institution.position!=null){
                    // The location result comes back through the callback, and the dialog opens
                    // only from there, using the device position as the start point.
                    LocationUtil.getLocation(new LocationUtil.ILocation() {
                        @Override
                        public void locationCompleted(final BDLocation location) {
                            Location fromLatLng = new Location(location.getLatitude(),location.getLongitude());
                            Location toLatLng = new Location(institution.position.latitude,institution.position.longitude);
                            // isChina is an int flag and only the value 1 counts as true.
                            NativeDialog.showDialog(context,fromLatLng,toLatLng,institution.isChina==1,institution.name,institution.getAddressStr());
                        }
                    });
                }else{
                    Toast.makeText(context, "未发现目的地", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    public View getScrollableView() {
        // Returns null until the view is inflated, so callers must handle a missing scrollable
        // view.
        return rootView==null?null:rootView.findViewById(R.id.scrollview);
    }


}

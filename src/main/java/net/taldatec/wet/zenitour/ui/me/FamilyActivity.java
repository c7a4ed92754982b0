/*
 * Loads the user's family from the family init endpoint and shows it as a grid of square tiles:
 * six fixed relation slots, then any further members, then a final invite tile. getData rebuilds
 * the shared list that MyAdapter renders, and a one-time layout listener sizes the tiles once the
 * grid has a width. Tapping an empty tile either warns a non-manager or lets a manager open
 * FamilyAddActivity, and the title button opens FamilyManagerActivity with the raw member list.
 * Both screens are started with request code 1, and a RESULT_OK from either one triggers a reload.
 */
package net.taldatec.wet.zenitour.ui.me;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.taldatec.wet.zenitour.R;
import net.taldatec.wet.zenitour.base.BaseActivity;
import net.taldatec.wet.zenitour.bean.Family;
import net.taldatec.wet.zenitour.bean.SimpleBean;
import net.taldatec.wet.zenitour.common.CommonData;
import net.taldatec.wet.zenitour.util.net.HttpListener;
import net.taldatec.wet.zenitour.util.net.HttpTool;
import net.taldatec.wet.zenitour.util.net.SimpleImageLoader;
import net.taldatec.wet.zenitour.view.dialog.CommonDialog;

import org.json.JSONObject;

/**
 * 家庭成员
 */
public class FamilyActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Both values come from the init response; familyCode is forwarded to the add screen, and
     * isManager decides whether empty tiles can be filled.
     */
    private String familyCode;
    private int isManager;
    /**
     * list is the tile sequence the adapter shows, placeholders included. familyList keeps only
     * the members as received, and its concrete ArrayList type lets putExtra pass it as a
     * Serializable extra.
     */
    private List<Family> list = new ArrayList<>();
    private ArrayList<Family>  familyList = new ArrayList<>();
    private View emptyView;
    private GridView gridView;
    private MyAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.family);
        ((TextView)findViewById(R.id.titlelayout_title_tv)).setText("家庭成员");
        findViewById(R.id.titlelayout_left_btn).setOnClickListener(this);
        findViewById(R.id.titlelayout_func_btn).setOnClickListener(this);
        ((TextView)findViewById(R.id.titlelayout_func_btn)).setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.family_setting,0);
        ((TextView)findViewById(R.id.titlelayout_func_btn)).setText("管理");
        gridView = (GridView) findViewById(R.id.gridview);

        // Only onFail shows this empty view, when the server reports that no family tag has been
        // chosen.
        emptyView = findViewById(R.id.empty_content_ll);
        ((TextView)findViewById(R.id.empty_content_tv)).setText("如果您是家庭管理员，请先前往“我的资料”完善小孩信息；如果已有家庭管理员，请告知管理员发送家人邀请。");
        findViewById(R.id.empty_content).setVisibility(View.VISIBLE);
        findViewById(R.id.empty_content_iv).setVisibility(View.VISIBLE);
        findViewById(R.id.empty_content_tv).setVisibility(View.VISIBLE);
        ((ImageView)findViewById(R.id.empty_content_iv)).setImageResource(R.drawable.list_empty);

        setRefreshView(gridView);
        adapter = new MyAdapter();
        gridView.setAdapter(adapter);
        // Runs at the first layout, when the grid width is known. For example, a width of 1000
        // with 3 columns and spacing 20 gives (1000 - 2*20) / 3 = 320 pixels per tile. The
        // listener then removes itself, using the older removal method below API 16.
        gridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public void onGlobalLayout() {
                int width = gridView.getWidth();
                int numCount = gridView.getNumColumns();
                int columnSpace = gridView.getHorizontalSpacing();
                int itemSize = (width - (numCount - 1) * columnSpace) / numCount;
                adapter.setItemSize(itemSize);
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN) {
                    gridView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    gridView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });

        //家庭邀请
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only tiles without a member react, which covers unfilled slots and the invite
                // tile.
                Family bean = list.get(position);
                if(bean.member==null) {
                    if(isManager!=1){
                        CommonDialog dialog = new CommonDialog(context, R.drawable.icon_sb_dialog, "亲，请联系管理员添加家庭成员！", null, "我知道了", null, null, null);
                        dialog.show();
                    }else{
                        startActivityForResult(new Intent(context, FamilyAddActivity.class).putExtra("family", bean).putExtra("familyCode", familyCode), 1);
                    }
                }
            }
        });
        showProgress();
        getData();
    }

    @Override
    protected void onRefresh() {
        getData();
    }

    private void getData(){
        Map<String, Object> params = new HashMap<>();
        HttpTool.doPost(context, CommonData.SERVER + "/api/family/front/init", params, new HttpListener(context) {
            @Override
            public void onComplete(JSONObject jsonObject) throws Exception {
                // The empty view is hidden on every success, so a later successful load clears an
                // earlier no-tag failure.
                setRefreshing(false);
                emptyView.setVisibility(View.GONE);
                JSONObject result = jsonObject.optJSONObject("result");
                if(result!=null){
                    familyCode = result.optString("familyCode");
                    isManager = result.optInt("isManager");
                    findViewById(R.id.titlelayout_func_btn).setVisibility(View.VISIBLE);
                }
                List<Family> data = HttpTool.getReponseBeanList(jsonObject,Family.class);

                list.clear();

                // familyList is filled before data is trimmed below, so it keeps every member.
                familyList.clear();
                familyList.addAll(data);

                List<SimpleBean> familySimpleBeanList = CommonData.getFamilyTagList();
                // Fills six fixed slots from the first six entries of the tag list, which must
                // hold at least six. Each slot takes the first member whose tag name equals the
                // entry's name. That member is removed from data so it fills only one slot, and
                // the members left over are appended after the slots. A slot with no match gets a
                // placeholder that carries just the tag name and a null member.
                for(int i=0;i<6;i++){
                    SimpleBean simpleBean = familySimpleBeanList.get(i);
                    Family tmp=null;
                    for(Family bean:data){
                        if(bean.familyTag!=null&&simpleBean.name.equals(bean.familyTag.name)){
                            tmp=bean;
                            break;
                        }
                    }
                    if(tmp!=null){
                        data.remove(tmp);
                    }else{
                        tmp = new Family();
                        tmp.familyTag=new Family.FamilyTagBean();
                        tmp.familyTag.name=simpleBean.name;
                    }
                    list.add(tmp);
                }
                list.addAll(data);

                //邀请
                Family bean = new Family();
                bean.familyTag=new Family.FamilyTagBean();
                bean.familyTag.name="邀请家人";
                list.add(bean);

                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFail(String code, String message) throws Exception {
                setRefreshing(false);
                // The failure is matched by message prefix. This one case hides the manage button
                // and shows the guidance text instead of the default failure handling.
                if(message.startsWith("你未选择任何家庭标签")){
                    findViewById(R.id.titlelayout_func_btn).setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }else{
                    super.onFail(code,message);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The add and manage screens share request code 1, so a successful return from either one
        // reloads the grid.
        if (resultCode==RESULT_OK&&requestCode == 1) {
            showProgress();
            getData();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.titlelayout_left_btn:
                finish();
                break;
            case R.id.titlelayout_func_btn:
                startActivityForResult(new Intent(context,FamilyManagerActivity.class).putExtra("familyList",familyList).putExtra("isManager",isManager),1);
                break;
        }
    }

    public class MyAdapter extends BaseAdapter {
        private int columnWidth;

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int i) {
            return list.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        /**
         * Ignores a zero width and an unchanged size, so the grid redraws only when the tile size
         * actually changes.
         */
        private void setItemSize(int itemSize) {
            if (itemSize == 0 || columnWidth == itemSize)
                return;
            columnWidth = itemSize;
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            // Views are recycled, so each call below sets the size, icon and avatar again to
            // replace what an earlier tile left.
            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.family_grid_item, null);
            }
            view.findViewById(R.id.family_item_ll).setLayoutParams(new AbsListView.LayoutParams(columnWidth, columnWidth));
            Family bean = list.get(position);
            ((TextView) view.findViewById(R.id.name)).setText(bean.familyTag.name);
            if(bean.member!=null){
                view.findViewById(R.id.family_add).setVisibility(View.GONE);
            }else{
                view.findViewById(R.id.family_add).setVisibility(View.VISIBLE);
                ((ImageView) view.findViewById(R.id.family_add)).setImageResource(R.drawable.family_add);
            }
            // This check runs after the member test, so a manager's tile shows the manager badge
            // whether or not an add icon was set above.
            if(bean.isManager==1){//管理员
                view.findViewById(R.id.family_add).setVisibility(View.VISIBLE);
                ((ImageView) view.findViewById(R.id.family_add)).setImageResource(R.drawable.family_manager);
            }

            if(bean.member!=null&&!TextUtils.isEmpty(bean.member.headPic)){
                // The image URL is SERVER, then "/api", then the member's headPic path. Tiles
                // without a member or picture fall back to the default avatar.
                SimpleImageLoader.display(context, (ImageView) view.findViewById(R.id.user_headimg), CommonData.SERVER + "/api"+ bean.member.headPic, R.drawable.default_headimg);
            }else{
                view.findViewById(R.id.user_headimg).setTag("");
                ((ImageView) view.findViewById(R.id.user_headimg)).setImageResource(R.drawable.default_headimg);
            }
            return view;
        }
    }
}

/*
 * Shows a full-screen action menu over a host Activity and sends each tapped entry to another
 * screen or dialog. The constructor stores the host, onCreate inflates the layout, and initView
 * wires every entry and the root layout to the single onClick handler. Most branches start an
 * Activity and then dismiss. The publish entry instead posts a request and opens the editor and
 * dismisses only inside the response callback. The invite and sign-in entries both branch on the
 * shared CommonData.user.isManager value.
 */
package net.taldatec.wet.zenitour.ui.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.taldatec.wet.zenitour.R;
import net.taldatec.wet.zenitour.base.BaseActivity;
import net.taldatec.wet.zenitour.bean.Space;
import net.taldatec.wet.zenitour.common.CommonData;
import net.taldatec.wet.zenitour.ui.im.AddFrendsActivity;
import net.taldatec.wet.zenitour.ui.im.signin.MySignListActivity;
import net.taldatec.wet.zenitour.ui.me.FamilyActivity;
import net.taldatec.wet.zenitour.ui.publish.PublishActivity;
import net.taldatec.wet.zenitour.util.net.HttpListener;
import net.taldatec.wet.zenitour.util.net.HttpTool;
import net.taldatec.wet.zenitour.view.dialog.QRCodeDialog;

import org.json.JSONObject;

public class ActionDialog extends Dialog implements View.OnClickListener {

    private TextView mActionPublish;
    private TextView mActionInvited;
    private TextView mActionFriend;
    private TextView mActionSignin;
    private LinearLayout mMainLayout;
    /**
     * Host activity used as the Context for every Intent. getData also casts it to BaseActivity,
     * so the host must be a BaseActivity before the publish entry is tapped, or the cast throws
     * ClassCastException.
     */
    protected Activity mContext;

    public ActionDialog(Activity context) {
        super(context, R.style.dialog_full);
        mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_action_dialog);
        initView();
    }

    /**
     * Must run after setContentView, because findViewById looks up views in the layout set there.
     */
    private void initView() {
        mActionPublish = (TextView) findViewById(R.id.action_publish);
        mActionInvited = (TextView) findViewById(R.id.action_invited);
        mActionFriend = (TextView) findViewById(R.id.action_friend);
        mActionSignin = (TextView) findViewById(R.id.action_signin);//签到
        mMainLayout = (LinearLayout) findViewById(R.id.main_layout);
        mMainLayout.setOnClickListener(this);
        mActionPublish.setOnClickListener(this);
        mActionFriend.setOnClickListener(this);
        mActionSignin.setOnClickListener(this);
        mActionInvited.setOnClickListener(this);
    }

    /**
     * Posts fixed paging values, pageSize 20 and pageNo 1, so only that first page of results is
     * scanned for a space with status 0.
     */
    private void getData() {
        Map<String, Object> map = new HashMap<>();
        map.put("pageSize", 20);
        map.put("pageNo", 1);
        ((BaseActivity) mContext).showProgress();
        HttpTool.doPost(mContext, CommonData.SERVER + "/api/photoalbum/front/selectmine", map, new HttpListener((BaseActivity) mContext) {
            @Override
            public void onComplete(JSONObject jsonObject) throws Exception {
                List<Space> spaces = HttpTool.getReponseBeanList(jsonObject, Space.class);
                // Open the first space with status 0 for editing, if any
                if (spaces != null) {
                    for (Space space : spaces) {
                        if (space.status == 0) {
                            ActionDialog.this.mContext.startActivity(new Intent(ActionDialog.this.mContext, PublishActivity.class).putExtra("space", space).putExtra("isEdit", true));
                            ActionDialog.this.dismiss();
                            return;
                        }
                    }
                }
                // Reached when the list is null, empty, or has no status-0 space. The editor opens
                // with isEdit true but without a space extra.
                ActionDialog.this.mContext.startActivity(new Intent(ActionDialog.this.mContext, PublishActivity.class).putExtra("isEdit", true));
                ActionDialog.this.dismiss();
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.action_friend:
                mContext.startActivity(new Intent(mContext, AddFrendsActivity.class));
                dismiss();
                break;
            case R.id.action_invited:
                // An isManager value of 1 blocks the invite with a toast and leaves the dialog
                // open. Any other value opens FamilyActivity and dismisses.
                if (CommonData.user.isManager == 1) {
                    Toast.makeText(mContext, "机构账号没有邀请家人权限", Toast.LENGTH_SHORT).show();
                } else {
                    mContext.startActivity(new Intent(mContext, FamilyActivity.class));
                    dismiss();
                }
                break;
            case R.id.action_publish:
                // No dismiss here: the dialog stays open while the request is pending and closes
                // in the callback.
                getData();
                break;
            case R.id.action_signin:
                // Here the flag picks the target instead of blocking. A value of 1 opens the sign
                // list, and any other value shows the QR code dialog. The dialog is dismissed in
                // both cases.
                if (CommonData.user.isManager == 1) {
                    mContext.startActivity(new Intent(mContext, MySignListActivity.class));
                } else {
                    new QRCodeDialog(mContext).show();
                }
                dismiss();
                break;
            // Taps on the root layout that do not hit an entry close the dialog without any
            // action.
            case R.id.main_layout:
                dismiss();
                break;
        }
    }
}

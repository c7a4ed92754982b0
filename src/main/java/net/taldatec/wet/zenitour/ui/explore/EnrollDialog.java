/*
 * Bottom sheet that lets the user pick one product of an activity and a quantity, then hands both
 * to a CheckListener. The constructor preselects the first product and derives the quantity bounds
 * from its stock and per-buyer limit. Tapping a list row repeats that derivation for the new
 * product and resets the quantity to its minimum. setNum clamps the quantity to the bounds and
 * enables confirm only when a valid range exists, while the minus and plus buttons step the
 * quantity within the bounds.
 */
package net.taldatec.wet.zenitour.ui.explore;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import net.taldatec.wet.zenitour.R;
import net.taldatec.wet.zenitour.bean.ActivityBean;
import net.taldatec.wet.zenitour.util.net.SimpleImageLoader;
import net.taldatec.wet.zenitour.common.CommonData;

public class EnrollDialog extends Dialog implements View.OnClickListener {

    private List<ActivityBean.ProductBean> list;
    /**
     * Index into list of the chosen product; it stays -1 when the list is null or empty, which
     * keeps confirm from reporting anything.
     */
    private int choiceindex = -1;
    /**
     * Quantity shown in the num view and passed to onConfirm; setNum and the step buttons keep it
     * between minbuynum and maxbuyer.
     */
    private int num = 1;
    /**
     * Upper quantity bound: the smaller of remaining stock and per-buyer limit, with each negative
     * value counted as 9999. It is 0 when either value is below 1 after that substitution, meaning
     * nothing can be bought.
     */
    private int maxbuyer = 1;
    /**
     * Lower quantity bound, never below 1.
     */
    private int minbuynum = 1;
    private Activity context;
    private ActivityBean activityBean;
    private CheckListener listener;

    public EnrollDialog(Activity context, ActivityBean activityBean, CheckListener listener) {
        super(context, R.style.MyDialog);
        this.context = context;
        this.listener = listener;
        this.activityBean = activityBean;

        list = activityBean.product;
        if (list != null && !list.isEmpty()) {
            choiceindex = 0;
            minbuynum = list.get(choiceindex).minBuyNum;

            // negative values mean "unlimited"
            int surplusNum = list.get(choiceindex).surplusNum;
            int maxBuyer = list.get(choiceindex).maxBuyer;
            if (surplusNum < 0) surplusNum = 9999;
            if (maxBuyer < 0) maxBuyer = 9999;

            // Example: surplusNum 5 and maxBuyer -1 become 5 and 9999, so maxbuyer is 5. A
            // surplusNum of 0 gives maxbuyer 0 whatever the limit is.
            if (surplusNum < 1 || maxBuyer < 1) {
                maxbuyer = 0;
            } else {
                maxbuyer = maxBuyer;
                if (maxbuyer > surplusNum) {
                    maxbuyer = surplusNum;
                }
            }
            // A minimum below 1 is raised to 1, so the quantity never starts at zero or below.
            if (list.get(choiceindex).minBuyNum < 1) {
                minbuynum = 1;
            } else {
                minbuynum = list.get(choiceindex).minBuyNum;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_enroll);
        // Stretch the window to the full display width and pin it to the bottom; the changed
        // attributes only take effect once written back with setAttributes.
        WindowManager wm = context.getWindowManager();
        Display display = wm.getDefaultDisplay();
        android.view.WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = display.getWidth();
        getWindow().setAttributes(lp);
        getWindow().setGravity(Gravity.BOTTOM);
        setCanceledOnTouchOutside(true);

        // The logo path is appended to the server base plus "/api"; the image is skipped when the
        // activity has no institution.
        if (activityBean.institutionId != null) {
            SimpleImageLoader.display(context, (ImageView) findViewById(R.id.user_headimg),
                    CommonData.SERVER + "/api" + activityBean.institutionId.logo, R.drawable.default_headimg);
        }
        ((TextView) findViewById(R.id.username)).setText(activityBean.name);
        ((TextView) findViewById(R.id.num)).setText("" + num);
        // Clamps the starting quantity of 1 into the constructor's bounds and sets confirm's
        // enabled state. It must run after setContentView because it looks up views.
        setNum();

        findViewById(R.id.dialog_close).setOnClickListener(this);
        findViewById(R.id.num_minus).setOnClickListener(this);
        findViewById(R.id.num_add).setOnClickListener(this);

        final ListView listView = (ListView) findViewById(R.id.dialog_lv);
        listView.setSelector(new ColorDrawable(0));
        listView.setItemsCanFocus(false);
        findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Without a chosen product or a listener nothing is reported and the dialog stays
                // open.
                if (choiceindex != -1 && EnrollDialog.this.listener != null) {
                    EnrollDialog.this.listener.onConfirm(list.get(choiceindex), num);
                    dismiss();
                }
            }
        });

        BaseAdapter adapter = new BaseAdapter() {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                if (convertView == null) {

                    convertView = LayoutInflater.from(context).inflate(R.layout.dialog_enroll_list_item, null);
                }
                final ActivityBean.ProductBean bean = list.get(position);
                // Rows are recycled, so the highlight and the click listener are set on every
                // bind, not only when a row is first inflated.
                convertView.findViewById(R.id.item_main).setBackgroundResource(position == choiceindex ? R.drawable.explore_item_bg_on : R.drawable.item_bg);
                convertView.findViewById(R.id.item_main).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Uses the same bound derivation as the constructor, but first resets the
                        // quantity to the new minimum and then clamps it. notifyDataSetChanged
                        // redraws the rows so only the new choice is highlighted.
                        choiceindex = position;
                        minbuynum = bean.minBuyNum;

                        int surplusNum = bean.surplusNum;
                        int maxBuyer = bean.maxBuyer;
                        if (surplusNum < 0) surplusNum = 9999;
                        if (maxBuyer < 0) maxBuyer = 9999;

                        if (maxBuyer < 1 || surplusNum < 1) {
                            maxbuyer = 0;
                        } else {
                            maxbuyer = maxBuyer;
                            if (maxbuyer > surplusNum) {
                                maxbuyer = surplusNum;
                            }
                        }
                        if (bean.minBuyNum < 1) {
                            minbuynum = 1;
                        } else {
                            minbuynum = bean.minBuyNum;
                        }

                        num = minbuynum;
                        ((TextView) findViewById(R.id.num)).setText("" + num);
                        setNum();

                        notifyDataSetChanged();
                    }
                });
                ((TextView) convertView.findViewById(R.id.money)).setText(bean.activityCost);

                // Stock column: a negative count and a zero count each show a fixed label instead
                // of the number.
                String surplusNum = "" + bean.surplusNum;
                if (bean.surplusNum < 0) {
                    surplusNum = "无限";
                } else if (bean.surplusNum == 0) {
                    surplusNum = "已售完";
                }
                ((TextView) convertView.findViewById(R.id.maxbuyer)).setText(surplusNum);

                ((TextView) convertView.findViewById(R.id.minbuynum)).setText(bean.minBuyNum < 1 ? "1" : ("" + bean.minBuyNum));

                convertView.findViewById(R.id.money_tv1).setVisibility(View.VISIBLE);
                convertView.findViewById(R.id.money1).setVisibility(View.VISIBLE);
                ((TextView) convertView.findViewById(R.id.money1)).setText("¥" + bean.earnestCost);

                ((TextView) convertView.findViewById(R.id.name)).setText(bean.explain);

                ((TextView) convertView.findViewById(R.id.label)).setText(bean.note);
                return convertView;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public int getCount() {
                return list == null ? 0 : list.size();
            }
        };
        listView.setAdapter(adapter);

        // show at most two items without scrolling
        View itemView = LayoutInflater.from(context).inflate(R.layout.dialog_enroll_list_item, null);
        // measure(0, 0) passes UNSPECIFIED specs, so the detached row reports its natural height.
        itemView.measure(0, 0);
        int height = itemView.getMeasuredHeight();
        LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) listView.getLayoutParams();
        int count = 0;
        if (list != null)
            count = list.size();
        // Example: 3 products give two rows plus one divider, 1 product gives one row plus one
        // divider, and an empty list gives height 0.
        if (count > 2) {
            linearParams.height = height * 2 + listView.getDividerHeight() * 1;
        } else {
            linearParams.height = height * count + listView.getDividerHeight() * count;
        }
        listView.setLayoutParams(linearParams);
    }

    private void setNum() {
        // Only one branch runs, so a minimum above the maximum wins. Example: minbuynum 3 and
        // maxbuyer 2 raise num to 3, and confirm is disabled because 3 exceeds 2.
        if (num < minbuynum) {
            num = minbuynum;
            ((TextView) findViewById(R.id.num)).setText("" + num);
        } else if (num > maxbuyer) {
            num = maxbuyer;
            ((TextView) findViewById(R.id.num)).setText("" + num);
        }
        findViewById(R.id.confirm).setEnabled(maxbuyer > 0 && minbuynum <= maxbuyer);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_close:
                dismiss();
                break;
            case R.id.num_minus:
                // Steps stay inside the bounds, so minus at the minimum or plus at the maximum
                // does nothing.
                if (num > minbuynum) {
                    num--;
                    ((TextView) findViewById(R.id.num)).setText("" + num);
                }
                break;
            case R.id.num_add:
                if (num < maxbuyer) {
                    num++;
                    ((TextView) findViewById(R.id.num)).setText("" + num);
                }
                break;
        }
    }

    /**
     * Receives the chosen product and quantity when confirm is pressed while a product is
     * selected.
     */
    public interface CheckListener {
        public void onConfirm(ActivityBean.ProductBean product, int num);
    }
}

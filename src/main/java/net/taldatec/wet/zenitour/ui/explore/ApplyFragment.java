/*
 * Shows an activity's application form, notice and cost statement, taken from the ActivityBean in
 * the fragment arguments. The cost statement's newlines become <br /> tags so that Html.fromHtml
 * keeps its line breaks.
 */
package net.taldatec.wet.zenitour.ui.explore;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.taldatec.wet.zenitour.R;
import net.taldatec.wet.zenitour.base.BaseFragment;
import net.taldatec.wet.zenitour.bean.ActivityBean;
import net.taldatec.wet.zenitour.view.scrollablelayoutlib.ScrollableHelper;

public class ApplyFragment extends BaseFragment implements View.OnClickListener, ScrollableHelper.ScrollableContainer {
    private View rootView;
    private ActivityBean activityBean;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = LayoutInflater.from(context).inflate(R.layout.explore_apply, null);
        Bundle bundle = getArguments();
        if (bundle != null) {
            activityBean = (ActivityBean) bundle.getSerializable("activityBean");
            // Fields are filled only when arguments exist.
            showView();
        }

        return rootView;
    }

    private void showView() {
        ((TextView) rootView.findViewById(R.id.applyForm)).setText(activityBean.applyForm);
        ((TextView) rootView.findViewById(R.id.notice)).setText(activityBean.notice);
        String costStatement = activityBean.costStatement;
        if(costStatement!=null){
            // Html.fromHtml treats plain newlines as spaces, so they become <br /> tags first.
            costStatement = costStatement.replaceAll("\n", "<br />");
        }
        ((TextView) rootView.findViewById(R.id.costStatement)).setText(costStatement == null ? "" : Html.fromHtml(costStatement));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.titlelayout_left_btn:
                context.finish();
                break;
            default:
                break;
        }
    }

    @Override
    public View getScrollableView() {
        // Returns null before the view is created.
        return rootView==null?null:rootView.findViewById(R.id.scrollview);
    }
}

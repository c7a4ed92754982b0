/*
 * Hosts two swipeable pages, an activity list and an institution list, under a two-button tab bar
 * with a sliding indicator. The pager and the radio group drive each other: swiping checks the
 * matching tab and moves the indicator, and checking a tab switches the page. The title bar's
 * function button opens the filter dialog for whichever page is showing and forwards the chosen
 * filters to that page's fragment.
 */
package net.taldatec.wet.zenitour.ui.explore;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.ArrayList;

import net.taldatec.wet.zenitour.R;
import net.taldatec.wet.zenitour.base.BaseFragment;
import net.taldatec.wet.zenitour.bean.SimpleBean;
import net.taldatec.wet.zenitour.ui.me.ViewPagerAdapter;

public class ExploreFragment extends BaseFragment implements View.OnClickListener {

    private View rootView;
    private ViewPager viewPager;
    /**
     * Each filter dialog is created on first use and reused for later opens.
     */
    private ActivityFilterDialog activityFilterDialog;
    private InstitutionFilterDialog institutionFilterDialog;

    private ActivityFragment activityFragment;
    private InstitutionFragment institutionFragment;

    public ExploreFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = LayoutInflater.from(context).inflate(R.layout.explore, null);

        rootView.findViewById(R.id.titlelayout_func_btn).setOnClickListener(this);

        ArrayList<Fragment> list = new ArrayList<Fragment>();
        activityFragment = new ActivityFragment();
        institutionFragment = new InstitutionFragment();
        list.add(activityFragment);
        list.add(institutionFragment);

        viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
        // With a limit of 2 and only two pages, both fragments stay alive while switching.
        viewPager.setOffscreenPageLimit(2);
        final RadioGroup radioGroup = (RadioGroup) rootView.findViewById(R.id.radiogroup);
        final View view = rootView.findViewById(R.id.indicate_view);
        // Distance in pixels the indicator moves per page.
        final int w = getResources().getDimensionPixelSize(R.dimen.p122);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {
                // move the tab indicator along with the scroll
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
                // Example: halfway from page 0 to page 1, position 0 and offset 0.5 give
                // leftMargin w/2; fully on page 1 it is w.
                params.leftMargin = (int) (w * position + w * offset);
                view.setLayoutParams(params);
            }

            // Checking the tab fires the radio group listener, which sets the page already shown,
            // so the two listeners do not loop.
            @Override
            public void onPageSelected(int position) {
                ((RadioButton) radioGroup.getChildAt(position)).setChecked(true);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                // Tab ids map to page indices 0 and 1.
                switch (checkedId) {
                    case R.id.tab1:
                        viewPager.setCurrentItem(0);
                        break;
                    case R.id.tab2:
                        viewPager.setCurrentItem(1);
                        break;
                }
            }
        });
        // The adapter must be set before tab 2 is checked below, so that the check, through the
        // listener, opens the institution page first.
        viewPager.setAdapter(new ViewPagerAdapter(getChildFragmentManager(), list));

        ((RadioButton) radioGroup.getChildAt(1)).setChecked(true);
        return rootView;
    }

    /**
     * Has no effect until onCreateView has created the pager.
     */
    public void setIndex(int index) {
        if (viewPager != null) {
            viewPager.setCurrentItem(index);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.titlelayout_left_btn:
                context.finish();
                break;
            case R.id.titlelayout_func_btn:
                // The page on screen picks the dialog: index 0 gets the activity filter, which
                // also passes an action time, and the other page gets the institution filter
                // without one.
                if (viewPager.getCurrentItem() == 0) {
                    if (activityFilterDialog == null) {
                        activityFilterDialog = new ActivityFilterDialog(context);
                        activityFilterDialog.setFilterListener(new ActivityFilterDialog.FilterListener() {
                            @Override
                            public void onConfirm(SimpleBean type, SimpleBean subject, SimpleBean age, SimpleBean city, SimpleBean sort, SimpleBean actionTime) {
                                activityFragment.setFilter(type, subject, age, city, sort, actionTime);
                            }
                        });
                    }
                    activityFilterDialog.show();
                } else {
                    if (institutionFilterDialog == null) {
                        institutionFilterDialog = new InstitutionFilterDialog(context);
                        institutionFilterDialog.setFilterListener(new InstitutionFilterDialog.FilterListener() {
                            @Override
                            public void onConfirm(SimpleBean type, SimpleBean subject, SimpleBean age, SimpleBean city, SimpleBean sort) {
                                institutionFragment.setFilter(type, subject, age, city, sort);
                            }
                        });
                    }
                    institutionFilterDialog.show();
                }
                break;
        }
    }
}

/*
 * Two-tab screen pairing a ViewPager of two fragments with a radio group and a sliding indicator.
 * Page swipes move the indicator and check the matching radio button, and checking a button
 * switches the page.
 */
package net.taldatec.wet.zenitour.ui.me;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;

import net.taldatec.wet.zenitour.R;
import net.taldatec.wet.zenitour.base.BaseActivity;
import net.taldatec.wet.zenitour.ui.explore.MyActivityFragment;
import net.taldatec.wet.zenitour.ui.explore.MyInstitutionFragment;

/**
 * 我的关注: 关注的活动 / 关注的机构
 */
public class MyCollectActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mycollect);
        ((TextView) findViewById(R.id.titlelayout_title_tv)).setText("我的关注");
        findViewById(R.id.titlelayout_left_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Order matters here: index 0 is the activities page and index 1 the institutions page,
        // matching the radio children and the tab2 check.
        ArrayList<Fragment> list = new ArrayList<Fragment>();
        list.add(new MyActivityFragment());
        list.add(new MyInstitutionFragment());

        final ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        final RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radiogroup);
        final View indicateView = findViewById(R.id.indicate_view);
        // Each tab is taken to be this fixed width, so the indicator's left margin is the page
        // position times this width.
        final int tabWidth = getResources().getDimensionPixelSize(R.dimen.p122);
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) indicateView.getLayoutParams();
                // For example, with a 200 px tab, page 0 halfway to page 1 (offset 0.5) gives a
                // margin of 100 px; fully on page 1 the margin is 200 px.
                params.leftMargin = (int) (tabWidth * position + tabWidth * positionOffset);
                indicateView.setLayoutParams(params);
            }

            // The page index is used as the radio group's child index, so its buttons must be its
            // children in page order.
            @Override
            public void onPageSelected(int position) {
                ((RadioButton) radioGroup.getChildAt(position)).setChecked(true);
            }
        });
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Only tab2 maps to page 1; any other checked id goes to page 0.
                viewPager.setCurrentItem(checkedId == R.id.tab2 ? 1 : 0);
            }
        });
        viewPager.setAdapter(new ViewPagerAdapter(getSupportFragmentManager(), list));
    }
}

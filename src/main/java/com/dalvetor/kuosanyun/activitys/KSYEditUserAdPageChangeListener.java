/*
 * Stores the selected ViewPager page in activity.currentItem, and shows or hides the
 * other_operation view while the pager scrolls.
 */
package com.dalvetor.kuosanyun.activitys;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.dalvetor.kuosanyun.R;

class KSYEditUserAdPageChangeListener implements ViewPager.OnPageChangeListener {

    final KSYEditUserAdActivity activity;

    KSYEditUserAdPageChangeListener(KSYEditUserAdActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageSelected(int position) {
        activity.currentItem = position;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // 滑到最后一页时隐藏“更多操作”按钮
        if (position == activity.adList.size()) {
            activity.findViewById(R.id.other_operation).setVisibility(View.GONE);
        } else {
            activity.findViewById(R.id.other_operation).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

}

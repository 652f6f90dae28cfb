/*
 * Reads the "adList" extra, treating its absence as an empty list, and gives a ViewPager one
 * TextView per ad plus a blank final page. Page changes go to KSYEditUserAdPageChangeListener,
 * which is handed this activity.
 */
package com.dalvetor.kuosanyun.activitys;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvetor.kuosanyun.R;

import java.util.ArrayList;

/**
 * Pages through the user's ads: a page per entry of adList, then one last page.
 */
public class KSYEditUserAdActivity extends Activity {
	int currentItem;
	ArrayList<String> adList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ksy_edit_user_ad);
		adList = getIntent().getStringArrayListExtra("adList");
		if (adList == null) {
			adList = new ArrayList<String>();
		}
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new PagerAdapter() {

			@Override
			public int getCount() {
				// Two ads give three pages, and index 2 is the blank extra one.
				return adList.size() + 1;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// instantiateItem returns the view itself as the page key, so an identity match is
				// enough.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				TextView page = new TextView(KSYEditUserAdActivity.this);
				if (position < adList.size()) {
					page.setText(adList.get(position));
				}
				container.addView(page);
				return page;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		pager.setOnPageChangeListener(new KSYEditUserAdPageChangeListener(this));
	}
}

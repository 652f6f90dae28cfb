/*
 * Robolectric test that pages a ViewPager over two ads. It checks that other_operation shows on ad
 * pages and is gone on the extra last page, and that currentItem follows the page.
 */
package com.dalvetor.kuosanyun.activitys;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.dalvetor.kuosanyun.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KSYEditUserAdActivityTest {

	static void scrollTo(ViewPager pager, int page) {
		// A smooth scroll animates, so the main looper is idled for a second and computeScroll
		// finishes the scroller before the test asserts.
		pager.setCurrentItem(page, true);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		pager.computeScroll();
	}

	@Test
	public void lastPageHidesOtherOperation() {
		Intent intent = new Intent().putStringArrayListExtra("adList", new ArrayList<>(Arrays.asList("ad one", "ad two")));
		KSYEditUserAdActivity activity = Robolectric.buildActivity(KSYEditUserAdActivity.class, intent).setup().get();
		ViewPager pager = activity.findViewById(R.id.pager);
		View other = activity.findViewById(R.id.other_operation);
		// Two ads plus the blank final page.
		assertEquals(3, pager.getAdapter().getCount());
		scrollTo(pager, 0);
		assertEquals(View.VISIBLE, other.getVisibility());
		scrollTo(pager, 2);
		assertEquals(2, activity.currentItem);
		assertEquals(View.GONE, other.getVisibility());
		scrollTo(pager, 1);
		assertEquals(1, activity.currentItem);
		assertEquals(View.VISIBLE, other.getVisibility());
	}
}

/*
 * One static helper that forwards a URL and a view unchanged to
 * ImageLoader.getInstance().displayImage.
 */
package com.dalvetor.kuosanyun.util;

import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Shows images from a URL through the ImageLoader that the activity inits.
 */
public class showImage {

	public static void top_show(String url, ImageView view) {
		ImageLoader.getInstance().displayImage(url, view);
	}
}

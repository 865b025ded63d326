package com.selrelor.remixoffline;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {

	/**
	 * ARGB_8888 costs four bytes per pixel, twice RGB_565's two.
	 */
	@Override
	public final void a(GlideBuilder builder) {
		// Decode images as ARGB_8888 where possible.
		builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
	}
}

/*
 * Checks two custom views. AspectRatioImageView resizes itself to its drawable's width-to-height
 * ratio along the dimensions named by adjustToRatio, and its width can be capped by a fraction of
 * a named ancestor's width. DetachingRecyclerView drops its adapter once it is removed from the
 * window. The measure helper builds the image view from XML-style attributes inside a FrameLayout
 * that carries the referenced id and fixed 200 by 1000 layout params, and measures it against an
 * exact 300 by 400 spec.
 */
package com.selrelor.remixoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

	/**
	 * setup() gives the activity a window, so the views set as its content below are attached.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	private AspectRatioImageView measure(String adjust, String widthFactor, int drawableW, int drawableH) {
		Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjustToRatio, adjust);
		if (widthFactor != null)
			attrs.addAttribute(R.attr.parentViewId, "@android:id/custom").addAttribute(R.attr.parentWidthFactor, widthFactor);
		AttributeSet set = attrs.build();
		AspectRatioImageView view = new AspectRatioImageView(activity, set);
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(drawableW);
		drawable.setIntrinsicHeight(drawableH);
		view.setImageDrawable(drawable);
		FrameLayout ancestor = new FrameLayout(activity);
		ancestor.setId(android.R.id.custom);
		// The ancestor is not measured, so its 200 width comes only from these layout params.
		ancestor.setLayoutParams(new ViewGroup.LayoutParams(200, 1000));
		ancestor.addView(view);
		view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY));
		return view;
	}

	@Test
	public void aspectRatioImageViewMeasuresToItsDrawableRatio() {
		// A 100 by 50 drawable has ratio 2; the width keeps 300 and the height becomes 300 / 2 =
		// 150.
		AspectRatioImageView width = measure("width", null, 100, 50);
		assertEquals(300, width.getMeasuredWidth());
		assertEquals(150, width.getMeasuredHeight());

		// A 100 by 200 drawable with the height fixed at 400 gives width 400 × 100 / 200 = 200.
		AspectRatioImageView height = measure("height", null, 100, 200);
		assertEquals(200, height.getMeasuredWidth());
		assertEquals(400, height.getMeasuredHeight());

		// Width 300 would need height 600, over the 400 bound, while height 400 needs only width
		// 200; the view ends at 200 by 400.
		AspectRatioImageView both = measure("width|height", null, 100, 200);
		assertEquals(200, both.getMeasuredWidth());
		assertEquals(400, both.getMeasuredHeight());

		// The ancestor's fixed width 200 times 0.5 caps the bound width at 100.
		AspectRatioImageView limited = measure("width", "0.5", 100, 200);
		// Width 100 with a 100 by 200 drawable gives height 100 × 200 / 100 = 200.
		assertEquals(200, limited.getMeasuredHeight());

		// In a window, an id that names no ancestor leaves the spec as the bound.
		AspectRatioImageView unrelated = measure("width", "0.5", 100, 200);
		((ViewGroup) unrelated.getParent()).removeView(unrelated);
		// Under the window's content frame the view has no ancestor with that id, so the bound
		// width stays at the spec's 300.
		activity.setContentView(unrelated);
		unrelated.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY));
		// 300 × 200 / 100 = 600, which is above the exact 400 height the spec asked for.
		assertEquals(600, unrelated.getMeasuredHeight());
	}

	@Test
	public void detachingRecyclerViewDropsItsAdapterWhenDetached() {
		// Given a one-item adapter and a layout manager so it can attach and lay out.
		DetachingRecyclerView recycler = new DetachingRecyclerView(activity);
		recycler.setLayoutManager(new LinearLayoutManager(activity));
		recycler.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
				return new RecyclerView.ViewHolder(new TextView(parent.getContext())) {
				};
			}

			@Override
			public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			}

			@Override
			public int getItemCount() {
				return 1;
			}
		});
		activity.setContentView(recycler);
		assertNotNull(recycler.getAdapter());

		((ViewGroup) recycler.getParent()).removeView(recycler);
		// Removing the view from its parent detaches it from the window, which clears the adapter.
		assertNull(recycler.getAdapter());
	}
}

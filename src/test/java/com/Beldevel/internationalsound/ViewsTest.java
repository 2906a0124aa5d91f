/*
 * Checks the app's custom views under Robolectric. AspectRatioImageView is measured against a
 * ShapeDrawable whose intrinsic size the test sets, under each aspect mode and under
 * ancestor-fraction limits. DetachingRecyclerView must drop its adapter when removed from a
 * window. MaxTextureSizeLinearLayout must record the canvas bitmap limits into TextureLimits and
 * stop drawing. The Glide test reads a private field to confirm the decode format set up by the
 * app's module.
 */
package com.Beldevel.internationalsound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

	/**
	 * Extra attributes come in pairs: an attribute id written as a decimal string, then its value;
	 * aspectMode itself is given as a number string.
	 */
	private static AspectRatioImageView imageView(String mode, String... attributes) {
		Robolectric.AttributeSetBuilder builder = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectMode, mode);
		for (int i = 0; i < attributes.length; i += 2)
			builder.addAttribute(Integer.parseInt(attributes[i]), attributes[i + 1]);
		AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), builder.build());
		ShapeDrawable drawable = new ShapeDrawable();
		view.setImageDrawable(drawable);
		return view;
	}

	private static void size(AspectRatioImageView view, int width, int height) {
		ShapeDrawable drawable = (ShapeDrawable) view.getDrawable();
		drawable.setIntrinsicWidth(width);
		drawable.setIntrinsicHeight(height);
		// Clearing the drawable first and then setting it again makes the view take the new
		// intrinsic size, because ImageView ignores setting the drawable it already holds.
		view.setImageDrawable(null);
		view.setImageDrawable(drawable);
	}

	private static int spec(int size) {
		// AT_MOST lets the view choose any size up to the given limit.
		return MeasureSpec.makeMeasureSpec(size, MeasureSpec.AT_MOST);
	}

	@Test
	public void aspectRatioImageViewFitsItsDrawableAsItsModeSays() {
		AspectRatioImageView both = imageView("3");
		size(both, 200, 100);
		both.setPadding(5, 5, 5, 5);
		// Mode 3 with a 200×100 drawable and 5 px padding on each side: a content width of 300
		// gives a height of 150, plus 10 of padding, so 310×160.
		both.measure(spec(310), spec(310));
		assertEquals(310, both.getMeasuredWidth());
		assertEquals(160, both.getMeasuredHeight());

		AspectRatioImageView heightFromWidth = imageView("1");
		size(heightFromWidth, 800, 600);
		// Height from width: 400 × 600 / 800 = 300.
		heightFromWidth.measure(spec(400), spec(1000));
		assertEquals(300, heightFromWidth.getMeasuredHeight());

		AspectRatioImageView widthFromHeight = imageView("2");
		size(widthFromHeight, 800, 600);
		// Width from height: 300 × 800 / 600 = 400.
		widthFromHeight.measure(spec(1000), spec(300));
		assertEquals(400, widthFromHeight.getMeasuredWidth());
	}

	@Test
	public void aspectRatioImageViewShrinksToAFractionOfItsAncestor() {
		// The view is limited to half the size of the ancestor with the content id: 600 × 0.5 =
		// 300 each way, and the 2:1 drawable then gives 300×150.
		AspectRatioImageView view = imageView("3", "" + R.attr.parentViewId, "@android:id/content",
			"" + R.attr.widthFraction, "0.5", "" + R.attr.heightFraction, "0.5");
		size(view, 200, 100);
		FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
		ancestor.setId(android.R.id.content);
		// These layout params supply the 600×600 size that the fractions are taken from.
		ancestor.setLayoutParams(new ViewGroup.LayoutParams(600, 600));
		FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
		ancestor.addView(parent);
		parent.addView(view);
		view.measure(spec(1000), spec(1000));
		assertEquals(300, view.getMeasuredWidth());
		assertEquals(150, view.getMeasuredHeight());
	}

	@Test
	public void detachingRecyclerViewDropsItsAdapterWhenItLeavesTheWindow() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		DetachingRecyclerView view = new DetachingRecyclerView(activity);
		view.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
				return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
			}

			@Override
			public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			}

			@Override
			public int getItemCount() {
				return 0;
			}
		});
		FrameLayout content = activity.findViewById(android.R.id.content);
		content.addView(view);
		// Removing the view detaches it from the window, which is when it is expected to drop its
		// adapter.
		content.removeView(view);
		assertNull(view.getAdapter());
	}

	@Test
	public void maxTextureSizeLinearLayoutRecordsTheLimitsOnceThenStopsDrawing() {
		MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(RuntimeEnvironment.getApplication(), null);
		// The canvas claims hardware acceleration and reports 4096×2048 as its largest bitmap, so
		// onDraw has limits to record into the static TextureLimits fields.
		layout.onDraw(new Canvas() {
			@Override
			public boolean isHardwareAccelerated() {
				return true;
			}

			@Override
			public int getMaximumBitmapWidth() {
				return 4096;
			}

			@Override
			public int getMaximumBitmapHeight() {
				return 2048;
			}
		});
		assertEquals(4096, TextureLimits.maxWidth);
		assertEquals(2048, TextureLimits.maxHeight);
		assertTrue(layout.willNotDraw());
	}

	@Test
	public void glideFindsTheModuleInTheManifestAndDecodesArgb8888() throws Exception {
		Glide glide = Glide.get(RuntimeEnvironment.getApplication());
		// The decode format is read from a private field by reflection.
		java.lang.reflect.Field format = Glide.class.getDeclaredField("decodeFormat");
		format.setAccessible(true);
		assertSame(DecodeFormat.PREFER_ARGB_8888, format.get(glide));
	}
}

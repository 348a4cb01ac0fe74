/*
 * Robolectric tests for the app's custom views and its Glide setup, each run against a real
 * Activity built by Robolectric. The first test measures AspectRatioImageView under several
 * attribute sets and checks the size it derives from the drawable's intrinsic width and height,
 * with or without a width cap taken from a reference ancestor. The second checks that
 * DetachingRecyclerView loses its adapter once it is removed from the window. The third checks
 * that the manifest declares exactly one Glide module and that this module sets ARGB_8888 as the
 * preferred decode format.
 */
package com.mivorio.dev842139.app961336;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    /**
     * Builds a drawable whose intrinsic size is fixed, so the view under test has a known aspect
     * ratio to scale by.
     */
    private static ShapeDrawable drawable(int width, int height) {
        ShapeDrawable d = new ShapeDrawable();
        d.setIntrinsicWidth(width);
        d.setIntrinsicHeight(height);
        return d;
    }

    /**
     * The flag string is parsed as an XML flag value would be, such as "width|height". Width ratio
     * and reference view are added only when not null, so a test can leave them out.
     */
    private static AttributeSet attrs(String flags, String widthRatio, String reference) {
        Robolectric.AttributeSetBuilder b = Robolectric.buildAttributeSet();
        b.addAttribute(R.attr.adjustFlags, flags);
        if (widthRatio != null) b.addAttribute(R.attr.widthRatio, widthRatio);
        if (reference != null) b.addAttribute(R.attr.referenceView, reference);
        return b.build();
    }

    @Test
    public void aspectRatioImageViewFitsItsDrawableAndHonoursTheReferenceCap() {
        // setup() takes the activity through its start-up calls so that it has a window, which the
        // later setContentView calls rely on.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        int exact = View.MeasureSpec.EXACTLY;

        AspectRatioImageView both = new AspectRatioImageView(activity, attrs("width|height", null, null));
        both.setImageDrawable(drawable(200, 100));
        both.measure(View.MeasureSpec.makeMeasureSpec(300, exact), View.MeasureSpec.makeMeasureSpec(300, exact));
        // The 300 exact width is kept and the height follows the drawable's 2:1 ratio: 300 × 100 /
        // 200 = 150.
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());

        AspectRatioImageView width = new AspectRatioImageView(activity, attrs("width", null, null));
        width.setImageDrawable(drawable(100, 200));
        // Only the width is exact here; the height may grow up to 1000, so it becomes 150 × 200 /
        // 100 = 300.
        width.measure(View.MeasureSpec.makeMeasureSpec(150, exact), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        assertEquals(300, width.getMeasuredHeight());

        // A reference ancestor 400 wide with width ratio 0.5 caps the width at 200.
        FrameLayout reference = new FrameLayout(activity);
        reference.setId(android.R.id.summary);
        reference.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        FrameLayout middle = new FrameLayout(activity);
        reference.addView(middle);
        // The reference id is found by walking up from capped through middle to reference.
        AspectRatioImageView capped = new AspectRatioImageView(activity, attrs("width|height", "0.5", "@android:id/summary"));
        capped.setImageDrawable(drawable(200, 100));
        middle.addView(capped);
        capped.measure(View.MeasureSpec.makeMeasureSpec(400, exact), View.MeasureSpec.makeMeasureSpec(400, exact));
        // The cap is 0.5 × 400 = 200, and the height then follows the 2:1 drawable: 200 × 100 /
        // 200 = 100.
        assertEquals(200, capped.getMeasuredWidth());
        assertEquals(100, capped.getMeasuredHeight());

        // In a window, with no ancestor carrying the reference id, the walk stops at the root.
        AspectRatioImageView unmatched = new AspectRatioImageView(activity, attrs("width|height", "0.5", "@android:id/summary"));
        unmatched.setImageDrawable(drawable(200, 100));
        activity.setContentView(unmatched);
        unmatched.measure(View.MeasureSpec.makeMeasureSpec(400, exact), View.MeasureSpec.makeMeasureSpec(400, exact));
        // With no cap the width stays 400, so the height is 400 × 100 / 200 = 200.
        assertEquals(200, unmatched.getMeasuredHeight());

        // A drawable with no intrinsic size falls back to the given specs.
        AspectRatioImageView plain = new AspectRatioImageView(activity, attrs("width|height", null, null));
        // A ColorDrawable reports no intrinsic width or height, so no ratio can be taken from it.
        plain.setImageDrawable(new ColorDrawable(0xff00ff00));
        plain.measure(View.MeasureSpec.makeMeasureSpec(120, exact), View.MeasureSpec.makeMeasureSpec(80, exact));
        assertEquals(120, plain.getMeasuredWidth());
        assertEquals(80, plain.getMeasuredHeight());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterOnDetach() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) { };
            }
            @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) { }
            @Override public int getItemCount() { return 1; }
        });
        FrameLayout root = new FrameLayout(activity);
        // The root is put in the activity's window first, so adding the list attaches it and
        // removing it detaches it.
        activity.setContentView(root);
        root.addView(list);
        assertNotNull(list.getAdapter());
        // Removing the view from an attached parent triggers the detach that clears the adapter.
        root.removeView(list);
        assertNull(list.getAdapter());
    }

    @Test
    public void glideFindsTheManifestModuleAndItSetsTheDecodeFormat() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // ManifestParser reads the GlideModule entries declared in the manifest's meta-data.
        List<GlideModule> modules = new ManifestParser(activity).parse();
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof GlideConfiguration);
        GlideBuilder builder = new GlideBuilder(activity);
        modules.get(0).applyOptions(activity, builder);
        // The builder's private decodeFormat field is read by reflection, so this check fails with
        // NoSuchFieldException if the Glide version in use names that field differently.
        Field format = GlideBuilder.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(builder));
    }
}

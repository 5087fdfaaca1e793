package com.mivorio.dev663676.app661982;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void tintableImageViewTakesTintAttribute() {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.tint, "#ff00ff00").build();
        TintableImageView view = new TintableImageView(context, attrs);
        assertNotNull(view.getColorFilter());
    }

    @Test
    public void aspectRatioImageViewStopsAtRootWhenParentIdIsNotAnAncestor() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.parentId, "@android:id/empty")
                .addAttribute(R.attr.widthRatio, "0.5")
                .build();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().visible().get();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        FrameLayout root = new FrameLayout(activity);
        root.addView(view);
        activity.setContentView(root);
        int spec = View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY);
        root.measure(spec, spec);
        assertEquals(200, view.getMeasuredWidth());
    }
}

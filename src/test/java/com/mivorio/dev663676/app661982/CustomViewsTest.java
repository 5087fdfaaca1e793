/*
 * Inflates the app's list-row layout and measures an AspectRatioImageView under Robolectric,
 * checking the tint the row's state icon gets and the width the view keeps when its parentId names
 * no view above it.
 */
package com.mivorio.dev663676.app661982;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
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

    /** A row's state icon, inflated from the app's layout, takes the accent tint it names. */
    @Test
    public void rowLayoutInflatesATintedStateIcon() {
        // The layout is inflated through the app theme so the attributes it refers to can resolve.
        Context themed = new ContextThemeWrapper(context, R.style.AppTheme);
        View row = LayoutInflater.from(themed).inflate(R.layout.audio_list_row_audio187027, null);
        TintableImageView state = row.findViewById(R.id.row_state);
        // Color filters compare by color and mode, so this checks the icon got exactly this color
        // with SRC_IN.
        assertEquals(new PorterDuffColorFilter(Color.parseColor("#FF6F00"), PorterDuff.Mode.SRC_IN), state.getColorFilter());
    }

    @Test
    public void aspectRatioImageViewStopsAtRootWhenParentIdIsNotAnAncestor() {
        // parentId is the framework's empty id, which no view in this hierarchy carries, and
        // widthRatio is 0.5.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.parentId, "@android:id/empty")
                .addAttribute(R.attr.widthRatio, "0.5")
                .build();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().visible().get();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        FrameLayout root = new FrameLayout(activity);
        root.addView(view);
        activity.setContentView(root);
        // An exact 200-pixel spec on both axes; the view is expected to keep the full 200 width
        // rather than half of it.
        int spec = View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY);
        root.measure(spec, spec);
        assertEquals(200, view.getMeasuredWidth());
    }
}

/*
 * An ImageView that tints its image with a color filter taken from a ColorStateList, read from the
 * tint XML attribute or set through setTintList. The color is picked for the view's current
 * drawable state. When the list is stateful, the color is reapplied on each state change so that
 * states such as pressed can recolor the image. The mode defaults to SRC_IN.
 */
package com.mivorio.dev663676.app661982;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
    private ColorStateList tintList;
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Passing 0 as defStyleAttr means no default style attribute is consulted.
        loadTint(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadTint(context, attrs, defStyleAttr);
    }


    private void applyTint() {
        if (tintList != null) {
            // If the list has no entry matching the current state, the passed default 0 is used as
            // the filter color.
            setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
        }
    }


    /**
     * Applies a tint and tint mode to the image drawable.
     *
     * @param tint      the tint to apply, may be {@code null} to clear tint
     * @param tintMode  the mode to use when applying the tint
     */
    public final void setTintList(ColorStateList tint, PorterDuff.Mode tintMode) {
        this.tintList = tint;
        this.tintMode = tintMode;
        if (this.tintList != null) {
            // The filter is applied immediately and invalidate forces a redraw with the new color.
            super.setColorFilter(tint.getColorForState(getDrawableState(), 0), tintMode);
            invalidate();
        } else {
            // A null tint clears the filter, but the given mode is still stored for later use.
            super.clearColorFilter();
        }
    }


    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // A stateless list yields the same color in every state, so only stateful lists are worth
        // reapplying.
        if (tintList != null && tintList.isStateful()) {
            applyTint();
        }
    }


    private void loadTint(Context context, AttributeSet attrs, int defStyleAttr) {
        // With a null context, no tint is loaded and tintList stays null.
        if (context != null) {
            TintTypedArray a =
                    TintTypedArray.obtainStyledAttributes(
                            context,
                            attrs,
                            R.styleable.TintableImageView,
                            defStyleAttr,
                            0
                    );
            try {
                int tintId = a.getResourceId(
                        R.styleable.TintableImageView_tint,
                        0);
                if (tintId != 0) {
                    // A resource reference is resolved through AppCompatResources. A non-reference
                    // value such as an inline color is read directly as a ColorStateList in the
                    // else branch.
                    tintList = android.support.v7.content.res.AppCompatResources.getColorStateList(context, tintId);
                } else {
                    tintList = a.getColorStateList(R.styleable.TintableImageView_tint);
                }
                applyTint();
            } catch (Resources.NotFoundException ignored) {
            } finally {
                // Recycling in finally releases the array even when a lookup throws
                // NotFoundException, which leaves the view untinted.
                a.recycle();
            }
        }
    }

}

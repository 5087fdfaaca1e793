/*
 * A LinearLayout that reads a panel duration from its XML attributes, loads a fade animation from
 * resources, and holds a listener that hides the panel when an animation using that listener ends.
 * The nested SavedState carries one int visibility value through a Parcel. It writes the value
 * after the base view state and reads it back in that same order.
 */
package com.mivorio.dev663676.app661982;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
    private int duration = 300;
    private boolean hidden = false;

    private Animation animation = null;
    /**
     * Only the end callback acts. Setting GONE rather than INVISIBLE also removes the panel from
     * layout, so it stops taking space once the animation finishes.
     */
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public final void onAnimationStart(Animation animation) {
        }
        @Override
        public final void onAnimationEnd(Animation animation) {
            setVisibility(GONE);
        }
        @Override
        public final void onAnimationRepeat(Animation animation) {
        }
    };

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The attribute set may omit panelDuration, which is why a default is passed to getInt
        // below.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // 300 is used when the attribute is absent, the same as the field default.
        duration = a.getInt(R.styleable.SlidingPanel_panelDuration, 300);
        a.recycle();

        // The fade animation is loaded once per panel here and kept in the field, so it is not
        // reloaded each time it is needed.
        animation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }


    /*
     * SavedState stores state information for SlidingPanels when they are
     * saved / restored.
     */
    static class SavedState extends View.BaseSavedState {
        int visibility;

        private SavedState(Parcel in) {
            super(in);
            // The base state must be read before visibility because writeToParcel writes super's
            // data first. Swapping the order would read the wrong int.
            this.visibility = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(this.visibility);
        }

        /**
         * Parcelable needs this static CREATOR to rebuild a SavedState from a Parcel and to size
         * arrays of them.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel source) {
                return new SavedState(source);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

}

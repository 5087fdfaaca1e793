/*
 * Starts an animation on a view when run, holding the view only weakly so a pending run does not
 * keep it alive. It does nothing if the view was collected, the animation is null, or the view is
 * GONE.
 */
package com.mivorio.dev663676.app661982;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class AnimationStarter implements Runnable {
    private final WeakReference<View> viewRef;
    private final Animation animation;

    public AnimationStarter(View view, Animation animation) {
        this.viewRef = new WeakReference<>(view);
        this.animation = animation;
    }

    @Override
    public final void run() {
        View view = this.viewRef.get();
        Animation anim = this.animation;
        if (view != null && anim != null) {
            if (view.getVisibility() != View.GONE) {
                view.startAnimation(anim);
            }
        }
    }
}

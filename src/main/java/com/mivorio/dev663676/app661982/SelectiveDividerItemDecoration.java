package com.mivorio.dev663676.app661982;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * A RecyclerView ItemDecoration that draws a divider before an item only when the
 * item's view holder reports itself as selectable.
 */
public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Only these two values pass setOrientation; anything else is rejected, so mOrientation is
     * always 0 or 1.
     */
    private static final int HORIZONTAL = 0;
    private static final int VERTICAL = 1;

    private Drawable mDivider;
    private int mOrientation;
    private boolean mDividerByDefault = false;
    /**
     * When true, position 0 is a leading item: head edge padding goes to position 1 instead of 0.
     */
    private boolean mHasLeadingItem = true;
    private int mPadding = 0;
    private int mEdgePadding = 0;

    public interface Selectable {
        boolean isSelectable();
    }


    /**
     * Creates a divider {@link RecyclerView.ItemDecoration} that can be used with a
     * {@link android.support.v7.widget.LinearLayoutManager}.
     *
     * @param context Current context, it will be used to access resources.
     * @param attrs   The attribute set used by the RecyclerView.
     * @param orientation   Divider orientation. Should be {@link #HORIZONTAL} or {@link #VERTICAL}.
     */
    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        // Reads the theme's android:listDivider drawable; it is the only requested attribute, so
        // it sits at index 0.
        final TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
        mDivider = a.getDrawable(0);
        // Return the TypedArray to the pool once the drawable has been read.
        a.recycle();
        setOrientation(orientation);

        // Set padding around items.
        mHasLeadingItem = true;
        mPadding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        mEdgePadding = mPadding;
    }


    /**
     * Sets the orientation for this divider.
     *
     * @param orientation {@link #HORIZONTAL} or {@link #VERTICAL}
     */
    private void setOrientation(int orientation) {
        // Throwing here keeps onDraw and getItemOffsets to the two branches they handle.
        if (orientation != HORIZONTAL && orientation != VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        mOrientation = orientation;
    }

    /**
     * Returns true if a divider may be drawn for the specified view.
     *
     * @param view          The divider view.
     * @param parent        The parent RecyclerView.
     * @return              True if a divider line should be drawn.
     */
    private boolean isDividerVisible(View view, RecyclerView parent) {
        // Holders that do not implement Selectable fall back to mDividerByDefault, which is false
        // unless changed.
        RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);
        if (holder instanceof Selectable) {
            return ((Selectable) holder).isSelectable();
        }
        return mDividerByDefault;
    }


    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildLayoutPosition(view);
        parent.getAdapter().getItemCount();
        int headOffset = 0;
        int tailOffset = 0;
        // The first content item gets the head padding. An item that is both first and last gets
        // only the head padding, because this is an else-if.
        if (position == (mHasLeadingItem ? 1 : 0)) {
            headOffset = mEdgePadding;
        } else if (position == (parent.getAdapter().getItemCount() - 1)) {
            tailOffset = mEdgePadding;
        }
        // Position 0 never gets a divider. Example: divider height 2, mPadding 16, first content
        // item with a leading item: top inset = 2 + 16 + 16 = 34.
        if (position > 0 && isDividerVisible(view, parent)) {
            int offset = headOffset + mPadding;
            if (mOrientation == VERTICAL) {
                outRect.set(0, mDivider.getIntrinsicHeight(), 0, 0);
                outRect.set(0, mDivider.getIntrinsicHeight() + offset, 0, tailOffset);
            } else {
                outRect.set(mDivider.getIntrinsicWidth(), 0, 0, 0);
                outRect.set(mDivider.getIntrinsicWidth() + offset, 0, tailOffset, 0);
            }
        } else {
            // Items without a divider still get edge padding, so the ends of the list stay padded.
            if (mOrientation == VERTICAL) {
                outRect.set(0, headOffset, 0, tailOffset);
            } else {
                outRect.set(headOffset, 0, tailOffset, 0);
            }
        }
    }


    /**
     * Dividers are drawn onto the canvas before the item views, so they appear beneath them.
     */
    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (mOrientation == VERTICAL) {
            final int left = parent.getPaddingLeft();
            final int right = parent.getWidth() - parent.getPaddingRight();
            final int childCount = parent.getChildCount();
            final int height = mDivider.getIntrinsicHeight();
            for (int i = 1; i < childCount; i++) {  // intentional start at 1
                final View child = parent.getChildAt(i);
                if (isDividerVisible(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // Adds 0.5 and truncates to round the animation translation to whole pixels,
                    // so the divider moves with its item. Example: 3.6 becomes 4.
                    final int translation = (int) (child.getTranslationY() + 0.5f);
                    final int top = child.getTop() - params.topMargin + translation;
                    mDivider.setBounds(left, top, right, top + height);
                    mDivider.draw(c);
                }
            }
        } else {    // HORIZONTAL
            final int top = parent.getPaddingTop();
            final int bottom = parent.getHeight() - parent.getPaddingBottom();
            final int childCount = parent.getChildCount();
            final int width = mDivider.getIntrinsicWidth();
            for (int i = 1; i < childCount; i++) {  // intentional start at 1
                final View child = parent.getChildAt(i);
                if (isDividerVisible(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    final int translation = (int) (child.getTranslationX() + 0.5f);
                    final int left = child.getLeft() - params.leftMargin + translation;
                    mDivider.setBounds(left, top, left + width, bottom);
                    mDivider.draw(c);
                }
            }
        }
    }
}

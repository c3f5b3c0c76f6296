/*
 * A RecyclerView that swaps itself with a separate empty-state view whenever its adapter has no
 * items. The adapter is observed for full changes, inserts and removals. Visibility requests on
 * the list are mirrored onto the empty view, so both hide together and a re-show picks whichever
 * one fits.
 */
package com.zenratra.pos_android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class EmptyRecyclerView extends RecyclerView {
    private View emptyView;

    public EmptyRecyclerView(Context context) {
        super(context);
    }

    public EmptyRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmptyRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Range-changed and moved notifications are not overridden, since they cannot change the item
     * count.
     */
    final private AdapterDataObserver observer = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            checkIsEmpty();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            checkIsEmpty();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            checkIsEmpty();
        }
    };

    /**
     * Does nothing until both an empty view and an adapter are set.
     */
    void checkIsEmpty() {
        if (emptyView != null && getAdapter() != null) {
            final boolean isEmpty = getAdapter().getItemCount() == 0;
            emptyView.setVisibility(isEmpty ? VISIBLE : GONE);
            // Calls super here because the overridden setVisibility would call checkIsEmpty again
            // when passed VISIBLE, recursing without end.
            super.setVisibility(isEmpty ? GONE : VISIBLE);
        }
    }

    @Override
    public void setVisibility(int visibility) {
        // A hide hides the empty view too. A show re-checks the count instead of forcing the list
        // visible, so an empty adapter still shows the empty view.
        super.setVisibility(visibility);
        if (emptyView != null) {
            if (visibility == VISIBLE) {
                checkIsEmpty();
            } else {
                emptyView.setVisibility(visibility);
            }
        }
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // Unregisters from the previous adapter so that its later changes no longer toggle
        // visibility.
        Adapter currentAdapter = getAdapter();
        if (currentAdapter != null) {
            currentAdapter.unregisterAdapterDataObserver(observer);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(observer);
        }
        checkIsEmpty();
    }

    public void setEmptyView(View newEmptyView) {
        this.emptyView = newEmptyView;
        checkIsEmpty();
    }

    public View getEmptyView() {
        return emptyView;
    }
}

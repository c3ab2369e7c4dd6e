package android.support.v17.leanback.app;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * FrameLayout subclass that lets listeners intercept focus search and
 * onRequestFocusInDescendants().  When focus search is started inside
 * BrowseFrameLayout, {@link OnFocusSearchListener#onFocusSearch(View, int)} may provide
 * the next view to focus.  When a descendant is asked to take focus,
 * {@link OnChildFocusListener#onRequestFocusInDescendants(int, android.graphics.Rect)} may
 * override the default searching behavior.
 */
class BrowseFrameLayout extends FrameLayout {

    /**
     * Told when a descendant is asked to take focus and when a child takes it.
     */
    public interface OnChildFocusListener {
        boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect);

        void onRequestChildFocus(View child, View focused);
    }

    /**
     * Asked for the next view to focus; null keeps the default search.
     */
    public interface OnFocusSearchListener {
        View onFocusSearch(View focused, int direction);
    }

    /**
     * Listener for capturing events when receiving focus.
     */
    private OnChildFocusListener childFocusListener;

    /**
     * Listener for intercepting focus search starting from this view.
     */
    private OnFocusSearchListener focusSearchListener;

    public BrowseFrameLayout(Context context) {
        this(context, null, 0);
    }

    public BrowseFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BrowseFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
        // A set listener fully replaces the default descendant search. Its result is returned as
        // is, and super is not tried even when the listener returns false.
        return childFocusListener != null
                ? childFocusListener.onRequestFocusInDescendants(direction, previouslyFocusedRect)
                : super.onRequestFocusInDescendants(direction, previouslyFocusedRect);
    }

    @Override
    public View focusSearch(View focused, int direction) {
        View view = null;
        // A null from the listener falls through to the normal FrameLayout search, so the listener
        // only needs to answer the directions it cares about.
        if (focusSearchListener != null) {
            view = focusSearchListener.onFocusSearch(focused, direction);
            if (view != null) {
                return view;
            }
        }
        view = super.focusSearch(focused, direction);
        return view;
    }

    @Override
    public void requestChildFocus(View child, View focused) {
        // Framework bookkeeping runs first. The listener is told only after the focus change has
        // been passed up.
        super.requestChildFocus(child, focused);
        if (childFocusListener != null) {
            childFocusListener.onRequestChildFocus(child, focused);
        }
    }

}

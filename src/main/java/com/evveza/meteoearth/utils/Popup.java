/*
 * Shows an inflated layout in a focusable PopupWindow, either centred at half the screen size or
 * placed next to an anchor view by gravity, and a second toggle hides it again. The static
 * ParentView is the window every placement is shown in, and it must be set before toggling, since
 * toggle only dismisses while it is null. When the content has no measured size yet, toggle first
 * shows it almost transparent and waits one AsyncTask round trip back to the UI thread. It then
 * dismisses it and reopens it through openPopupAligned with real sizes. The caller's dismiss
 * listener is attached only after the final show, so these internal dismissals never reach it.
 */
package com.evveza.meteoearth.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.Toast;

import com.evveza.meteoearthbase.utils.Display;

public class Popup {
    public static View ParentView;
    public static Activity mainActivity;
    public static Toast statusToast;
    private PopupWindow pw;
    private View contentView;
    private OnDismissListener dismissListener;
    private MapViewProperties mvp;

    public Popup(Context context, int layout_id, MapViewProperties _mvp) {
        mvp = _mvp;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        pw = new PopupWindow(context.getApplicationContext());
        pw.setWindowLayoutMode(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        pw.setFocusable(true);

        contentView = inflater.inflate(layout_id, null, false);
        pw.setContentView(contentView);

        // The layout's own background is moved onto the window and cleared on the view (resource
        // 0), so it is drawn once, by the PopupWindow.
        Drawable bkgDrawable = contentView.getBackground();
        pw.setBackgroundDrawable(bkgDrawable);
        contentView.setBackgroundResource(0);
    }

    public Popup(Context context, int layout_id, MapViewProperties _mvp, int anim_id) {
        this(context, layout_id, _mvp);

        // The base constructor must run first, because contentView is null until it has inflated
        // the layout.
        contentView.setAnimation(AnimationUtils.loadAnimation(context, anim_id));
    }

    /**
     * This also fires the dismiss listener that the last completed show attached.
     */
    public void close() {
        pw.dismiss();
    }

    public View getContentView() {
        return contentView;
    }

    public boolean isShowing() {
        return pw.isShowing();
    }

    public void setOnDismissListener(OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    private void toggle(View _view, int gravity, int _xOffScreen, int _yOffScreen) {
        // A toggle while showing closes the popup; with no ParentView there is no window to show
        // in, so the call only dismisses.
        if (pw.isShowing() || (ParentView == null)) {
            pw.dismiss();
            return;
        }

        // Detached so that the dismiss inside the delayed alignment pass does not reach the
        // caller's listener.
        pw.setOnDismissListener(null);

        // Centred mode ignores the anchor's position and sizes the window to half the display,
        // e.g. 540 x 960 on a 1080 x 1920 screen.
        if (gravity == Gravity.CENTER) {
            pw.setWidth(Display.getWidth(_view.getContext()) / 2);
            pw.setHeight(Display.getHeight(_view.getContext()) / 2);
            pw.getContentView().setMinimumHeight(Display.getHeight(_view.getContext()) / 2);

            pw.showAtLocation(_view, gravity, 0, 0);
            pw.setOnDismissListener(dismissListener);

        } else {
            final int contentViewWidth = contentView.getMeasuredWidth();
            final int contentViewHeight = contentView.getMeasuredHeight();

            // Get parent view's offset
            final int xScreenOffset = _view.getLeft() + _xOffScreen;
            final int yScreenOffset = _view.getTop() + _yOffScreen;
            final int parentViewWidth = _view.getMeasuredWidth();
            final int parentViewHeight = _view.getMeasuredHeight();
            final int[] parentLocation = new int[2];
            // Window coordinates of the anchor are the base for every aligned position, because
            // each aligned show uses ParentView with LEFT|TOP and these numbers.
            _view.getLocationInWindow(parentLocation);

            // A measured size of zero means the content has not been laid out yet, as before its
            // first show; aligning with zeros would, for example, put a TOP popup over the anchor
            // instead of above it.
            boolean createAligned = (contentViewWidth == 0) || (contentViewHeight == 0);

            if (!createAligned) {
                openPopupAligned(xScreenOffset, yScreenOffset, parentViewWidth, parentViewHeight, parentLocation, gravity);
            } else {
                // Hide invisible at first draw, to correctly align
                final float contentViewAlpha = contentView.getAlpha();
                // The first show only gets the content measured; near-zero alpha keeps it
                // invisible at its temporary top-left spot, and the saved alpha is restored later.
                contentView.setAlpha(0.001f);
                pw.showAtLocation(ParentView, Gravity.LEFT | Gravity.TOP, 0, 0);
                // The background step does nothing on purpose: onPostExecute runs later on the UI
                // thread, after the window shown above has been laid out.
                class PerformDelayedPopupAlignment extends AsyncTask<Void, Void, Void> {
                    @Override
                    protected Void doInBackground(Void... params) {
                        //NOTE: should give views/surface some time to update
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void v) {
                        // No listener is attached at this point, and the reopen below now reads
                        // the measured width and height.
                        pw.dismiss();
                        contentView.setAlpha(contentViewAlpha);

                        // Correct position
                        openPopupAligned(xScreenOffset, yScreenOffset, parentViewWidth, parentViewHeight, parentLocation, gravity);
                    }
                }
                new PerformDelayedPopupAlignment().execute();
            }
        }
    }

    private void openPopupAligned(int xOffset, int yOffset, int parentViewWidth, int parentViewHeight, int[] parentLocation, int gravity) {
        // The vertical and horizontal parts are handled apart, so e.g. BOTTOM|CENTER_HORIZONTAL
        // puts the popup below the anchor and centred on it.
        int verticalGravity = gravity & Gravity.VERTICAL_GRAVITY_MASK;
        int horizontalGravity = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;

        final int contentViewWidth = contentView.getMeasuredWidth();
        final int contentViewHeight = contentView.getMeasuredHeight();

        // Determine y position
        int yOrigin = yOffset;
        // Example with the anchor at window y 300, height 50 and content height 120: TOP gives
        // 180, so the popup ends at the anchor's top; CENTER_VERTICAL gives 265; BOTTOM gives 350.
        if (verticalGravity == Gravity.TOP) {
            yOrigin = parentLocation[1] - contentViewHeight;
        } else if (verticalGravity == Gravity.CENTER_VERTICAL) {
            yOrigin = parentLocation[1] + (parentViewHeight - contentViewHeight) / 2;
            // Pushes the popup up by however far its bottom passes the screen height minus the
            // bottom border; e.g. resolutionY 800, border 100, yOrigin 650 and height 120 overrun
            // by 70, giving 580. The top-border check runs second, so it wins when the popup is
            // taller than the free space.
            int originYDist = (yOrigin + contentViewHeight) - (int) (mvp.resolutionY - mvp.bottomBorderHeight);
            if (originYDist > 0)
                yOrigin -= originYDist;
            originYDist = (int) mvp.topBorderHeight - yOrigin;
            if (originYDist > 0)
                yOrigin += originYDist;
        } else if (verticalGravity == Gravity.BOTTOM) {
            yOrigin = parentLocation[1] + parentViewHeight;
        }

        // Determine x position
        int xOrigin = xOffset;
        if (horizontalGravity == Gravity.LEFT) {
            // LEFT puts the popup's right edge at the anchor's left edge; RIGHT puts its left edge
            // at the anchor's right edge.
            xOrigin = parentLocation[0] - contentViewWidth;
        } else if (horizontalGravity == Gravity.CENTER_HORIZONTAL) {
            xOrigin = parentLocation[0] + (parentViewWidth - contentViewWidth) / 2;
        } else if (horizontalGravity == Gravity.RIGHT) {
            xOrigin = parentLocation[0] + parentViewWidth;
        }

        pw.showAtLocation(ParentView, Gravity.LEFT | Gravity.TOP, xOrigin, yOrigin);
        // Attached only after the real show, so the listener sees just the dismissal the user can
        // see.
        pw.setOnDismissListener(dismissListener);
    }

    public void toggle(View _view, int gravity) {
        toggle(_view, gravity, 0, 0);
    }

    public void toggle(View _view, int _xOffScreen, int _yOffScreen) {
        // Gravity 0 matches no vertical or horizontal case, so only the anchor's left/top plus
        // these offsets decide the position.
        toggle(_view, 0, _xOffScreen, _yOffScreen);
    }
}

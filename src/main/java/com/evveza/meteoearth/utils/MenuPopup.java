package com.evveza.meteoearth.utils;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.evveza.meteoearthbase.utils.Display;
import com.evveza.meteoearth.utils.tvcontrol.TvControlUtils;
import com.mg.framework.talnelio.util.LogUtil;
import com.mg.meteoearth.R;

/**
 * Wraps a PopupWindow that is shown next to an anchor view, or centred on screen, and is shown or
 * dismissed on alternate calls.
 */
public class MenuPopup
{
	public static Activity currentActivity;
	public static Toast currentToast;
	private EarthViewState layoutBounds;
	private PopupWindow.OnDismissListener dismissListener;
	private View contentView;
	private PopupWindow popupWindow;
	/**
	 * Shared by all instances. Its window token is used for showAtLocation, and nothing is shown
	 * while it is null.
	 */
	public static View anchorView;
	
	public MenuPopup(Context context, int layoutResId, EarthViewState layoutBounds)
	{
		this(context, layoutResId, layoutBounds, null);
	}
	
	public MenuPopup(Context context, int layoutResId, EarthViewState layoutBounds, ViewGroup parent)
	{
		this.layoutBounds = layoutBounds;

		final LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The popup window has no size of its own; it wraps its content.
		popupWindow = new PopupWindow(context.getApplicationContext());

		// default size is wrap content
		popupWindow.setWindowLayoutMode(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
		popupWindow.setFocusable(true);


		contentView = inflater.inflate(layoutResId, parent, false);

		popupWindow.setContentView(contentView);

		// Outside TV mode the layout's background moves to the popup window. Clearing the view's
		// own background keeps it from being drawn twice.
		if (!TvControlUtils.isTvMode())
		{
			popupWindow.setBackgroundDrawable(contentView.getBackground());
			contentView.setBackgroundResource(0);
		}
		else
		{
			contentView.setBackgroundResource(R.drawable.bg_tv_menu);
		}
	}

	/**
	 * Same as the three-argument constructor, plus an animation attached to the content view.
	 */
	public MenuPopup(Context context, int layoutResId, EarthViewState layoutBounds, int animationResId)
	{
		this(context, layoutResId, layoutBounds);
		contentView.setAnimation(AnimationUtils.loadAnimation(context, animationResId));
	}


	public void close()
	{
		popupWindow.dismiss();
	}

	public View getContentView()
	{
		return contentView;
	}

	public int getWidth()
	{
		return popupWindow != null ? popupWindow.getWidth() : 0;
	}

	public boolean isShowing()
	{
		return popupWindow.isShowing();
	}

	/**
	 * <p>Positions the popup window at the location adjusted from {@code (x, y)} using the vertical
	 * and horizontal parts of {@code yGravity}.</p>
	 *
	 * @param x The popup's x location offset
	 * @param y The popup's y location offset
	 */
	private void positionPopup(int x, int y, final int width, final int height, final int[] windowLocation, int yGravity)
	{
		final int bw = contentView.getMeasuredWidth();
		final int bh = contentView.getMeasuredHeight();

		int truePopupX = x;
		int truePopupY = y;

		// Vertical part: TOP puts the popup directly above the anchor, BOTTOM directly below it.
		// With neither, the given y is kept; with no horizontal match, the given x is kept.
		if ((yGravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.TOP)
		{
			truePopupY = windowLocation[1] - bh;
		}
		else if ((yGravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.CENTER_VERTICAL)
		{
			// Centred on the anchor, then clamped between the top border and resolutionY minus the
			// bottom border. With resolutionY 1000, bottom border 100, bh 300 and y 750: overTop =
			// 750 + 300 - 900 = 150, so y becomes 600. The top clamp runs last, so it wins when
			// the popup is taller than the space.
			truePopupY = windowLocation[1] + (height - bh) / 2;

			int overTop = truePopupY + bh - (int)(layoutBounds.resolutionY - layoutBounds.bottomBorderHeight);
			if (overTop > 0)
			{
				truePopupY -= overTop;
			}

			int overBottom = (int)layoutBounds.topBorderHeight - truePopupY;
			if (overBottom > 0)
			{
				truePopupY += overBottom;
			}
		}
		else if ((yGravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM)
		{
			truePopupY = windowLocation[1] + height;
		}

		if ((yGravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.LEFT)
		{
			// LEFT places the popup's right edge on the anchor's left edge, and RIGHT starts it at
			// the anchor's right edge.
			truePopupX = windowLocation[0] - bw;
		}
		else if ((yGravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.CENTER_HORIZONTAL)
		{
			truePopupX = windowLocation[0] + (width - bw) / 2;
		}
		else if ((yGravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT)
		{
			truePopupX = windowLocation[0] + width;
		}

 		try
		{
			// TOP|LEFT makes the coordinates absolute, measured from the window's top-left corner.
			popupWindow.showAtLocation(anchorView, Gravity.TOP | Gravity.LEFT, truePopupX, truePopupY);
			// The listener is attached only after showing. Any dismiss before this point,
			// including the measuring pass, does not reach the caller.
			popupWindow.setOnDismissListener(dismissListener);
		}
		catch (WindowManager.BadTokenException e)
		{
			LogUtil.logError("Popup", e+" in openPopupAligned(...): can not open popup");
		}
	}

	public void setAnimationStyle(int resId)
	{
		if (popupWindow != null)
		{
			popupWindow.setAnimationStyle(resId);
		}
	}

	public void setOnDismissListener(PopupWindow.OnDismissListener dismissListener)
	{
		this.dismissListener = dismissListener;

	}

	/**
	 * <p>Displays the popup window, or dismisses it if it is already showing.</p>
	 *
	 * @param gravity The alignment of the popup relative to the anchor view e.g. Gravity.BOTTOM and Gravity.CENTER_HORIZONTAL would show the popup below the anchor view, centered horizontally.
	 * @param dx      The translation offset on the display to move the popup in the x direction
	 * @param dy      The translation offset on the display to move the popup in the y direction
	 */
	private void showAligned(View windowAnchorView, int gravity, int dx, int dy)
	{
		// This acts as a toggle: a popup that is already showing is dismissed instead of shown
		// again.
		if (popupWindow == null || popupWindow.isShowing() || anchorView == null)
		{
			if (popupWindow != null)
			{
				popupWindow.dismiss();
			}
			return;
		}
		
		// This detaches the caller's listener so the dismiss in the measuring pass does not report
		// a close.
		popupWindow.setOnDismissListener(null);
		
		if(gravity == Gravity.CENTER)
		{
			// A centred popup is fixed at half the display width and half its height. Example: on
			// 1080x1920 that is 540x960.
			int screenWidth2 = Display.getWidth(windowAnchorView.getContext())/ 2;
			int screenHeight2 = Display.getHeight(windowAnchorView.getContext())/ 2;

			popupWindow.setWidth(screenWidth2);
			popupWindow.setHeight(screenHeight2);
			popupWindow.getContentView().setMinimumHeight(screenHeight2);

			popupWindow.showAtLocation(windowAnchorView, gravity, 0, 0);
			popupWindow.setOnDismissListener(dismissListener);
		}
		else
		{
			final int bw = contentView.getMeasuredWidth();
			final int bh = contentView.getMeasuredHeight();

			final int width = windowAnchorView.getMeasuredWidth();
			final int height = windowAnchorView.getMeasuredHeight();
			final int[] windowLocation = new int[2];
			windowAnchorView.getLocationInWindow(windowLocation);

			final int x = windowAnchorView.getLeft() + dx;
			final int y = windowAnchorView.getTop() + dy;

			/*
			 * the popup has not been measured yet, so show it almost invisibly first
			 * and position it once it has its dimensions.
			 */

			if (bw == 0 || bh == 0)
			{
				// The original alpha is saved so it can be restored once the popup is positioned.
				float alpha = contentView.getAlpha();
				contentView.setAlpha(0.001f);

				try
				{
					// The popup is shown at alpha 0.001 so it gets laid out and measured without
					// being visibly seen.
					popupWindow.showAtLocation(anchorView, Gravity.TOP | Gravity.LEFT, 0, 0);

					class PositionTask extends AsyncTask<Void,Void,Void>
					{
						@Override
						protected Void doInBackground(Void... ignore)
						{
							return null;
						}

						@Override
						protected void onPostExecute(Void ignore)
						{
							// onPostExecute runs later on the UI thread, after the popup has had a
							// chance to lay out. The popup is then re-shown at its measured
							// position.
							popupWindow.dismiss();
							contentView.setAlpha(alpha);
							positionPopup(x, y, width, height, windowLocation, gravity);
						}
					}

					new PositionTask().execute();
				}
				catch (final WindowManager.BadTokenException | OutOfMemoryError e)
				{
				}
			}
			else
			{
				positionPopup(x, y, width, height, windowLocation, gravity);
			}
		}
	}

	/**
	 * <p> Displays the popup window, or dismisses it if it is already showing.</p>
	 *
	 * @param gravity The alignment of the popup relative to the anchor view e.g. Gravity.BOTTOM and Gravity.CENTER_HORIZONTAL would show the popup below the anchor view, centered horizontally.
	 */
	public void showAtAnchor(View over, int gravity)
	{
		showAligned(over, gravity, 0, 0);
	}


}

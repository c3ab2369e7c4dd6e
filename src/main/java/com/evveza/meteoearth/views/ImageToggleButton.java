/*
 * Image button that flips between a normal and an active drawable on each click, then forwards the
 * click to the listener set through setOnClickListener. That listener is stored rather than handed
 * to the view. Every image shown is wrapped in StateFilterDrawable, which tints it while pressed
 * and fades it while disabled. Drawables come from the android src and app srcActive XML
 * attributes, or from setImages.
 */
package com.evveza.meteoearth.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

public class ImageToggleButton extends ImageButton implements View.OnClickListener {
	private boolean active = false;
	private OnClickListener clickListener;

	private Drawable activeDrawable;
	private Drawable normalDrawable;

	/**
	 * Reads no attributes, so clicks do not toggle until setImages registers the internal
	 * listener.
	 */
	public ImageToggleButton(Context context) {
		super(context);
	}

	public ImageToggleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadAttributes(attrs);
	}

	public ImageToggleButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		loadAttributes(attrs);
	}

	/**
	 * If the drawable for the current state is missing, the current image is kept.
	 */
	private void updateDrawable() {
		// show the drawable matching the current state
		if (active && activeDrawable != null) {
			setImageDrawable(activeDrawable);
		} else if (!active && normalDrawable != null) {
			setImageDrawable(normalDrawable);
		}
	}

	private void loadAttributes(AttributeSet attrs) {
		if (attrs != null) {
			// 0 means the attribute is absent; setImages ignores ids that are not positive.
			int activeDrawableId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res-auto", "srcActive", 0);
			int normalDrawableId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "src", 0);
			setImages(normalDrawableId, activeDrawableId);
		}
	}

	public boolean getIsActive() {
		return active;
	}

	@Override
	public void onClick(View view) {
		// The state flips before the listener runs, so getIsActive already returns the new state
		// inside it.
		setIsActive(!getIsActive());
		if (clickListener != null) {
			clickListener.onClick(view);
		}
	}

	@Override
	public void setImageDrawable(final Drawable drawable) {
		// Wraps every drawable, including ones set from outside, so the pressed and disabled
		// effects always apply.
		super.setImageDrawable(new StateFilterDrawable(drawable));
	}

	public void setImages(int normalDrawable, int activeDrawable) {
		if (normalDrawable > 0) {
			this.normalDrawable = getContext().getResources().getDrawable(normalDrawable);
		}
		if (activeDrawable > 0) {
			this.activeDrawable = getContext().getResources().getDrawable(activeDrawable);
		}
		// handle clicks internally to toggle the active state
		super.setOnClickListener(this);

		// Applies the drawable for the current state; with the default inactive state that is the
		// normal image.
		updateDrawable();
	}

	public void setIsActive(boolean isActive) {
		// Does nothing when the state is unchanged, which avoids re-wrapping the drawable.
		if (active != isActive) {
			active = isActive;
			updateDrawable();
		}
	}

	@Override
	public void setOnClickListener(OnClickListener clickListener) {
		// Only stores the listener, so the view's own click listener stays this object and onClick
		// forwards each click after toggling.
		this.clickListener = clickListener;
	}

	protected class StateFilterDrawable extends LayerDrawable {

		/**
		 * Multiplies each RGB channel by light gray and adds 1, darkening the image while pressed.
		 */
		protected ColorFilter pressedFilter = new LightingColorFilter(Color.LTGRAY, 1);
		/**
		 * Alpha out of 255, so a disabled image is drawn at roughly 40% opacity.
		 */
		protected int disabledAlpha = 100;

		public StateFilterDrawable(Drawable drawable) {
			super(new Drawable[] { drawable });
		}

		@Override
		public boolean isStateful() {
			return true;
		}

		@Override
		protected boolean onStateChange(int[] states) {
			boolean enabled = false;
			boolean pressed = false;

			// The array lists only the active states, so a missing state_enabled means the view is
			// disabled.
			for (int state : states) {
				if (state == android.R.attr.state_enabled) {
					enabled = true;
				} else if (state == android.R.attr.state_pressed) {
					pressed = true;
				}
			}

			// Mutating first keeps the filter and alpha changes from reaching other drawables that
			// share the same constant state.
			mutate();
			if (enabled && pressed) {
				setColorFilter(pressedFilter);
			} else if (!enabled) {
				setColorFilter(null);
				setAlpha(disabledAlpha);
			} else {
				setAlpha(255);
				setColorFilter(null);
			}

			// Forces a redraw so the new filter or alpha is visible at once.
			invalidateSelf();

			return super.onStateChange(states);
		}
	}
}

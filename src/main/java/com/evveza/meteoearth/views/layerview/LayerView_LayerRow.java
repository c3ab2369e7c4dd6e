/*
 * Draws one layer row around a toggle button that flips its item on tap. For layers with a
 * settings layout, the button can also be dragged up in portrait or left in landscape. A drag of
 * the full swipe distance opens the settings popup and activates the layer. On release or popup
 * dismissal, onDraw moves the button back by a fifth of that distance per frame. onLayout
 * precomputes the highlight and arrow paths, which are drawn offset by the button's current
 * translation.
 */
package com.evveza.meteoearth.views.layerview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.evveza.meteoearth.utils.EarthViewState;
import com.evveza.meteoearth.utils.MenuPopup;
import com.evveza.meteoearth.views.ImageToggleButton;
import com.evveza.meteoearth.views.layerview.settings.MapViewPropertiesListener;
import com.evveza.meteoearthbase.utils.Display;
import com.mg.meteoearth.R;
import com.mg.meteoearth.SessionManager;

public class LayerView_LayerRow extends RelativeLayout implements PopupWindow.OnDismissListener {
    public LayerView_LayerRow(Context context) {
        super(context);
    }

    public LayerView_LayerRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LayerView_LayerRow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    private ImageToggleButton toggleButton;
    private LayerItem layerItem;
    private EarthViewState mapProperties;
    private GestureDetector gestureDetector;
    
    /**
     * True while the settings popup is open; it stops a drag from reopening the popup and reverses
     * the arrows.
     */
    private boolean popupShowing;
    
    private MenuPopup settingsPopup;
    
	private Paint arrowPaint = new Paint();
	private Path portraitUpArrowPath = new Path();
	private Path portraitDownArrowPath = new Path();
	private Path landscapeLeftArrowPath = new Path();
	private Path landscapeRightArrowPath = new Path();
	
	private RectF arcBounds = new RectF();
	private Paint highlightPaint = new Paint();
	private Path landscapeHighlightPath = new Path();
	private Path portraitHighlightPath = new Path();
	
	/**
	 * Read from a dimension resource in onLayout; it bounds the drag and is the threshold for
	 * opening the popup.
	 */
	private float swipeDistance;
	/**
	 * Set on touch release or popup dismissal; onDraw steps the button back and clears this flag
	 * once both translations reach zero.
	 */
	private boolean returningToRest;
	
	
	/**
	 * Closes any earlier popup before creating one from the item's settings layout, passes the
	 * state to content that accepts it, and picks left-centred gravity in landscape and
	 * top-centred gravity in portrait.
	 */
	private void showSettingsPopup() {
		boolean inLandscape = Display.isInLandscape(getContext());
		
	    if (settingsPopup != null) {
	    	settingsPopup.close();
	    }
	    settingsPopup = new MenuPopup(getContext().getApplicationContext(), layerItem.settingsLayoutRes, mapProperties);
	    View contentView = settingsPopup.getContentView();
	    if ( contentView instanceof MapViewPropertiesListener ) {
	    	((MapViewPropertiesListener)contentView).setMapViewProperties(mapProperties);
	    }
	    settingsPopup.setOnDismissListener(this);
	    settingsPopup.showAtAnchor(this, inLandscape ? Gravity.LEFT|Gravity.CENTER_VERTICAL : Gravity.CENTER_HORIZONTAL|Gravity.TOP);
	    popupShowing = true;
	    
	    
	    // Redraws so the arrow takes its popup-open direction.
	    invalidate();
	    
	}

	private void initViews() {
    	toggleButton = (ImageToggleButton)findViewById(R.id.toggleLayerBtn);    	
    	update();
    }
    
    private void bindListeners() {
		if (toggleButton != null) {
			toggleButton.setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							onToggleClicked(v);
						}
					});
			
			gestureDetector = new GestureDetector(getContext(), new RowGestureListener());
			toggleButton.setOnTouchListener( new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent e) {
					// With no popup open, lifting a finger starts the return animation, and
					// returning false lets the button's own click handling run.
					if ( !LayerView_LayerRow.this.popupShowing ) {
						if ( e.getActionMasked() == MotionEvent.ACTION_UP || e.getActionMasked() == MotionEvent.ACTION_POINTER_UP ) {
							LayerView_LayerRow.this.returningToRest = true;
							return false;
						}
					}
					// Only layers with a settings layout feed the gesture detector; for the rest
					// every event passes through to the button.
					if (layerItem.settingsLayoutRes != 0) {
						return gestureDetector.onTouchEvent(e);
					}
					return false;
				}
			});
			
		}
    }
	
    /**
     * Raw screen coordinates are used, so the button's own translation does not skew the deltas
     * between scroll events.
     */
    class RowGestureListener extends GestureDetector.SimpleOnGestureListener {

    	boolean scrollStarted = false;
    	float lastRawX = 0;
    	float lastRawY = 0;
    	
    	@Override
    	public boolean onDown(MotionEvent e) {
    		// Cancels any running animation on the button and resets tracking for the new gesture.
    		toggleButton.setAnimation(null);
    		scrollStarted = false;
    		return super.onDown(e);
    	}
    	
    	@Override
    	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
    		return true;
    	}
    	
    	@Override
    	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {    		
    		// The first scroll event of a gesture starts tracking from the down event's position.
    		if (!scrollStarted) {
    			lastRawX = e1.getRawX();
    			lastRawY = e1.getRawY();
    			scrollStarted = true;
    		}
    		float diffX = e2.getRawX() - lastRawX;
    		float diffY = e2.getRawY() - lastRawY;
    		
    		lastRawX = e2.getRawX();
    		lastRawY = e2.getRawY();
    		
    		float translation;
    		if ( Display.isInLandscape(getContext())) {
    			// The value is clamped to the range from -swipeDistance to 0: with swipeDistance
    			// 60 and a current -50, a further -20 gives -70, which is clamped to -60, so
    			// translation is 60 and the popup opens.
    			float tx = toggleButton.getTranslationX() + diffX;
    			tx = Math.max(tx, -swipeDistance);
    			tx = Math.min(tx, 0);
    			toggleButton.setTranslationX(tx);
    			translation = -tx;
    		} else {
    			float ty = toggleButton.getTranslationY() + diffY;
    			ty = Math.max(ty, -swipeDistance);
    			ty = Math.min(ty, 0);
    			toggleButton.setTranslationY(ty);
    			translation = -ty;
    		}
				
    		// The popupShowing check keeps further scroll events at the limit from reopening the
    		// popup.
    		if ( translation >= swipeDistance && !LayerView_LayerRow.this.popupShowing ) {
    			showSettingsPopup();
    			activateLayer();
    		}

    		LayerView_LayerRow.this.invalidate();

        	return true;
    	}
    	
    }    
    
    /**
     * The gesture listener calls this after opening the popup, so a layer swiped open is also
     * switched on.
     */
    public void activateLayer() {
    	layerItem.setActive(true);
    	update();
    }
    
	/**
	 * Flipping the item notifies LayerView through the item's listener before the button is
	 * refreshed.
	 */
	public void onToggleClicked(View v) {
		layerItem.setActive(!layerItem.getIsActive());
		update();
		
		SessionManager.getInstance().recordAdOpportunity(getContext());
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

        initViews();
        
        bindListeners();

        // ViewGroups skip onDraw by default, so this turns it on for the highlight and arrows.
        setWillNotDraw(false);
	}

	/**
	 * Closing the popup starts the return animation and flips the arrows back.
	 */
	@Override
	public void onDismiss() {
		popupShowing = false;
		returningToRest = true;
		invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Draws only for layers with settings, and only while active or displaced.
		if ( layerItem != null && layerItem.settingsLayoutRes != 0 && (layerItem.getIsActive()
				|| toggleButton.getTranslationX() != 0
				|| toggleButton.getTranslationY() != 0)) {
			boolean inLandscape = Display.isInLandscape(getContext());
			
			float tx = toggleButton.getTranslationX();
			float ty = toggleButton.getTranslationY();
			
			canvas.save();
			canvas.translate(tx, ty);
			canvas.drawPath(inLandscape ? landscapeHighlightPath : portraitHighlightPath, highlightPaint);
			// Arrows point in the swipe direction while the popup is closed and reverse while it
			// is open.
			canvas.drawPath(inLandscape ? (popupShowing ? landscapeRightArrowPath : landscapeLeftArrowPath) : (popupShowing ? portraitDownArrowPath : portraitUpArrowPath), arrowPaint);
			canvas.restore();
			
			if (returningToRest) {
				// Each frame moves each axis a fifth of swipeDistance toward zero and snaps to
				// zero when it is that close: with swipeDistance 60 and tx -60, frames give -48,
				// -36, -24, -12, then 0, after which returningToRest clears.
				float stepX = swipeDistance / 5;
				float stepY = swipeDistance / 5;
				float newX = (Math.abs(tx) > stepX) ? tx - stepX * Math.signum(tx) : 0;
				float newY = (Math.abs(ty) > stepY) ? ty - stepY * Math.signum(ty) : 0;
				
				if (newX == 0 && newY == 0) {
					returningToRest = false;
				}
				
				toggleButton.setTranslationX(newX);
				toggleButton.setTranslationY(newY);
				
				// Schedules the next frame so the steps continue until the button is at rest.
				invalidate();
			}
		}
	}
	
	
	
	/**
	 * Rebuilds every path on each layout pass from the current sizes, so size and orientation
	 * changes are picked up; toggleButton has to be found by then.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		
		swipeDistance = getContext().getResources().getDimensionPixelSize(R.dimen.layerbar_swipe_distance);
		
		arrowPaint.setStyle(Paint.Style.FILL);
		arrowPaint.setColor(0xc0000000);
		arrowPaint.setAntiAlias(true);
		
		highlightPaint.setStyle(Paint.Style.FILL);
		highlightPaint.setColor(0x55ffffff);
		highlightPaint.setAntiAlias(true);
		
		float cx = getWidth() * 0.5f;
		float cy = getHeight() * 0.5f;
		
		// 87 percent of the button size sets the highlight's width and arc height.
		float iw = toggleButton.getWidth() * 0.87f;
		float ih = toggleButton.getHeight() * 0.87f;
		
		float gap = Display.getPixels(getContext(), 10);
		float as = Display.getPixels(getContext(), 12);
		float ax, ay;
		ax = (getWidth() - as) * 0.5f;
		// The portrait arrow sits below the centre; each arrow is a triangle with a base of as
		// pixels and a depth of gap pixels.
		ay = 0.75f * getHeight() + 0.25f * ih + 0.5f * gap;
		portraitUpArrowPath.rewind();
		portraitUpArrowPath.moveTo(ax, ay);
		portraitUpArrowPath.lineTo(ax + as, ay);
		portraitUpArrowPath.lineTo(ax + 0.5f * as, ay - gap);
		portraitDownArrowPath.rewind();
		portraitDownArrowPath.moveTo(ax, ay - gap);
		portraitDownArrowPath.lineTo(ax + as, ay - gap);
		portraitDownArrowPath.lineTo(ax + 0.5f * as, ay);
		
		portraitHighlightPath.rewind();
		// Both highlights extend swipeDistance past the row's edge, so the filled shape still
		// reaches that edge when the canvas is shifted by a full drag.
		portraitHighlightPath.moveTo(cx - 0.5f * iw, getHeight() + swipeDistance);
		arcBounds.left = cx - 0.5f * iw;
		arcBounds.top = cy - 0.55f * ih;
		arcBounds.right = cx + 0.5f * iw;
		arcBounds.bottom = cy + 0.45f * ih;
		portraitHighlightPath.arcTo(arcBounds, 180, -180);
		portraitHighlightPath.lineTo(cx + 0.5f * iw, getHeight() + swipeDistance);
		
		ax = 0.75f * getWidth() + 0.25f * iw + 0.5f * gap;
		ay = (getHeight() - as) * 0.5f;
		landscapeLeftArrowPath.rewind();
		landscapeLeftArrowPath.moveTo(ax, ay); 
		landscapeLeftArrowPath.lineTo(ax, ay + as);
		landscapeLeftArrowPath.lineTo(ax - gap, ay + 0.5f * as);
		landscapeRightArrowPath.rewind();
		landscapeRightArrowPath.moveTo(ax - gap, ay);
		landscapeRightArrowPath.lineTo(ax - gap, ay + as);
		landscapeRightArrowPath.lineTo(ax, ay + 0.5f * as);
		
		
		landscapeHighlightPath.rewind();
		landscapeHighlightPath.moveTo(getWidth() + swipeDistance, cy - 0.5f * ih);
		arcBounds.left = cx - 0.55f * iw;
		arcBounds.top = cy - 0.5f * ih;
		arcBounds.right = cx + 0.45f * iw;
		arcBounds.bottom = cy + 0.5f * ih;
		landscapeHighlightPath.arcTo(arcBounds, -90, 180);
		landscapeHighlightPath.lineTo(getWidth() + swipeDistance, cy + 0.5f * ih);
	}

	/**
	 * Called by the adapter for fresh and recycled rows; before attach the button is not yet
	 * found, so update only sets row visibility and initViews finishes the job on attach.
	 */
	public void setData(LayerItem item, EarthViewState properties) {
		layerItem = item;
		mapProperties = properties;
		
		update();
	}
	
	public void update() {
		if (layerItem != null) {
			// Hidden items use GONE so their row takes no space.
			setVisibility(layerItem.isShown() ? View.VISIBLE : View.GONE);
			if (toggleButton != null) {
				toggleButton.setIsActive(layerItem.getIsActive());
				toggleButton.setImages(layerItem.inactiveIconRes, layerItem.activeIconRes);
			}
		}
	}
    
}

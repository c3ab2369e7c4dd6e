/*
 * Turns a relative position between 0 and 1 into a date inside the range the earth view reports,
 * and shows that date on a seek bar, a floating label and a date text. Each frame, onFrame may
 * advance playback, pushes the selected date to the local or the remote earth view, and posts
 * refreshState to the main-looper handler. refreshState syncs the seek bar and the buttons. When
 * the user drags the seek bar, onProgressChanged writes the position back into the same shared
 * relativeProgress field. Attaching calls init, bindViews and setupListeners in that order.
 * bindViews reads earthView.settings outside edit mode, so earthView has to be assigned before the
 * bar is attached.
 */
package com.evveza.meteoearth.views.timebar;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evveza.meteoearth.preferences.BuySubscriptionActivity;
import com.evveza.meteoearth.preferences.StoreTools;
import com.evveza.meteoearth.preferences.WeatherPreferences;
import com.evveza.meteoearth.utils.AnalyticsTracker;
import com.evveza.meteoearth.utils.DeviceUtils;
import com.evveza.meteoearth.utils.tvcontrol.secondscreen.RemoteEarthView;
import com.evveza.meteoearth.views.EarthView;
import com.evveza.meteoearth.views.ImageToggleButton;
import com.evveza.meteoearth.views.Picker;
import com.evveza.meteoearthbase.utils.Display;
import com.mg.framework.talnelio.model.Settings;
import com.mg.meteoearth.MainActivity;
import com.mg.meteoearth.MeteoEarthApplication;
import com.mg.meteoearth.R;
import com.mg.meteoearth.SessionManager;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Registered as the earth view's dates, frame and visibility listener in setupListeners; all three
 * are removed again in onDetachedFromWindow.
 */
public class TimeBar extends LinearLayout implements EarthView.DatesListener, EarthView.VisibilityListener, EarthView.EarthViewListener
{
    /**
     * Throttle for seek bar syncs in refreshState: with frames 16 ms apart, the second sync is
     * skipped and the third one runs.
     */
    private static final long MIN_UPDATE_INTERVAL_MS = 20;

    // layout references
    private ImageToggleButton climateViewButton, playButton, pickerButton;
    public TextView timeLabel;
    private TextView dateTextView;
    private LabeledTimeSeekBar labeledSeekBar;
    private SeekBar seekBar;
    private View purchaseView;
    /**
     * Filled in init from 10 dp; it keeps the maximized label this far above the earth view's
     * bottom edge.
     */
    private int bottomMarginPx;
    /**
     * Filled in init from 40 dp; the label's x translation never goes below this.
     */
    private int minLabelX;
    
    // active members
    private DateFormat fullDateFormat = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.SHORT);
    private DateFormat timeFormat;
    private DateFormat longDateFormat;
    private boolean playing = false;
    private boolean scrubbing = false;
    /**
     * A time of 0 means no range has arrived yet; updateTimeLabel then clears the date text.
     * onDatesChanged overwrites these objects in place instead of replacing them.
     */
    private Date startDate = new Date(0);
    private Date endDate = new Date(0);
    // selectedDate should be treated as read-only.
    // We update its interior rather than creating a new one whenever
    // the relative progress changes. Updating it is done in
    // updateSelectedDate().
    private Date selectedDate = new Date();
    /**
     * Fraction of the range from startDate to endDate. Playback wraps it to 0 instead of letting
     * it pass 1, and it is saved as a float.
     */
    private double relativeProgress = 0;
    /**
     * Built in init to fade from opaque to invisible over 2 s; setFillAfter keeps the label
     * invisible once the fade ends.
     */
    private AlphaAnimation fadeAnimation;
    /**
     * Schedules hideLabelRunnable. It is bound to the looper of the thread that builds the view.
     */
    private Handler uiHandler = new Handler();
    public Picker picker;
    /**
     * Created on the main looper in init; onFrame, onDatesChanged and advancePlayback post work
     * through it.
     */
    private Handler handler;
    private Runnable updateRunnable;
    private Runnable refreshRunnable;
    private Runnable restartRunnable;
    // Climate mode as of the last updatePremiumState call; refreshState checks this to detect changes.
    private boolean wasClimateMode = false;
    
    // premium state for which the purchase button was last updated
    private boolean wasPremium = false;
    
    // publicly-settable
    public EarthView earthView;
    private long lastUpdateMillis = 0;

    /**
     * Posted 2 s after each label update. updateTimeLabel cancels and reposts it, so the fade
     * starts only after 2 s without updates.
     */
    private Runnable hideLabelRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            timeLabel.startAnimation(fadeAnimation);
        }
    };

    public TimeBar(Context context)
    {
        super(context);
    }

    public TimeBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public TimeBar(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    /**********************************************************************************************
     *      PUBLIC METHODS
     *********************************************************************************************/

    @Override
    protected void onAttachedToWindow()
    {
        // init must run first because it creates the formats and handlers that bindViews may use
        // through updateTimeLabel, and setupListeners needs the views found by bindViews.
        super.onAttachedToWindow();
        init();
        bindViews();
        setupListeners();
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();

        // earthView is used here without a null check, so it must still be set when the view
        // detaches.
        earthView.setDatesChangedListener(null);
        earthView.removeFrameListener(this);
        earthView.removeVisibilityListener(this);
    }

    /**
     * Returning true consumes every touch that reaches the bar's own background, so it does not
     * pass through to the views behind it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent motionEvent)
    {
        return true;
    }

    /**********************************************************************************************
     *      SERIALIZATION METHODS
     *********************************************************************************************/

    public void restoreRuntimeData(SharedPreferences preferences) {
        // Only the fraction is restored. The seek bar picks it up on the next syncSeekBarProgress,
        // from bindViews or from a frame's refreshState.
        this.relativeProgress = preferences.getFloat("relativeTimeProgress", 0);
    }

    /**
     * Save the current relative time progress to the given shared preferences editor.
     *
     * @param editor the shared preferences to store data in.
     */
    public void saveRuntimeData(SharedPreferences.Editor editor) {
        // Narrowed to float to match the getFloat read in restoreRuntimeData, so the restored
        // value can lose some precision.
        editor.putFloat("relativeTimeProgress", (float)this.relativeProgress);

    }

    /**********************************************************************************************
     *      PRIVATE METHODS
     *********************************************************************************************/

    private void updateSelectedDate()
    {
        // Linear interpolation: with a 240-hour range and progress 0.25, dt is 60 hours, and the
        // selected date is start plus 60 hours.
        long startTime = startDate.getTime();
        long dt = (long) (relativeProgress * (endDate.getTime() - startTime));
        selectedDate.setTime(startTime + dt);

        if (earthView != null)
        {
            // While the second screen is active and a remote view exists, the remote view gets the
            // date instead of the local one.
            if(MainActivity.isSecondScreenActive() && MainActivity.getRemoteEarthView() != null){
                MainActivity.getRemoteEarthView().setSelectedDate((float)relativeProgress, selectedDate);
            } else{
                earthView.setSelectedDate((float)relativeProgress, selectedDate);
            }
        }
    }

    private void syncSeekBarProgress()
    {
        // With max 1000 and progress 0.3337 this gives 334. setProgress fires onProgressChanged,
        // which sets relativeProgress to 0.334, so a sync also snaps playback onto the seek bar's
        // steps.
        int progress = (int) Math.round(relativeProgress * seekBar.getMax());
        if (progress != seekBar.getProgress())
            seekBar.setProgress(progress);
    }
    
    private void updateTimeLabel()
    {
        // No range yet: clear the text and touch neither the label nor the seek bar.
        if (startDate.getTime() == 0)
        {
            dateTextView.setText("");
            return;
        }

        CharSequence monthName = "";
        if (earthView != null && earthView.settings != null && earthView.settings.isClimateView())
        {
            // Spreads the 12 months across the bar. At half the bar, 11 × 0.5 = 5.5 rounds to 6,
            // which is July because Calendar months count from 0.
            int monthIndex = (int) Math.round(11 * seekBar.getProgress() / (double)seekBar.getMax());
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(0);
            cal.set(Calendar.MONTH, monthIndex);
            monthName = android.text.format.DateFormat.format("MMMM", cal);
        }

        // In the layout editor there is no earth view, so stop before anything reads it.
        if (isInEditMode())
        {
            return;
        }

        if (timeLabel != null)
        {
            float x = 0;
            // The bar being GONE is treated as the maximized layout, where the label floats near
            // the bottom without the bar.
            final boolean isMaximized = getVisibility() == View.GONE;

            timeLabel.setVisibility(VISIBLE);
            // Restarts the 2 s countdown to the fade on every update.
            uiHandler.removeCallbacks(hideLabelRunnable);
            uiHandler.postDelayed(hideLabelRunnable, 2000);
            
            // Stops a fade that is already running and makes the label fully opaque again.
            timeLabel.clearAnimation();
            timeLabel.setAlpha(1);
            final int[] timeSeekBarLoc = new int[2];
            seekBar.getLocationInWindow(timeSeekBarLoc);
            // Centers the label on the thumb. A 600 px bar at half progress with a 100 px label
            // gives 300 − 50 = 250.
            final float centeredX = seekBar.getWidth() * (seekBar.getProgress() / (float)seekBar.getMax()) - timeLabel.getWidth() * .5f;

            if (isMaximized)
            {
                // Sits just above the bottom margin of the earth view, with a shadow instead of a
                // background.
                timeLabel.setTranslationY(earthView.getHeight() - bottomMarginPx - timeLabel.getHeight());
                timeLabel.setBackgroundColor(Color.TRANSPARENT);
                timeLabel.setShadowLayer(3.f, 0, 0, Color.BLACK);
            }
            else
            {
                // Sits just above the settings' bottom border, on a half-transparent black
                // background.
                timeLabel.setTranslationY(earthView.getHeight() - earthView.settings.bottomBorderHeight - timeLabel.getHeight());
                timeLabel.setBackgroundColor(0x7f000000);

                // only the docked label follows the seek bar thumb
                x = centeredX;
            }

            if (earthView.settings.isClimateView())
            {
                timeLabel.setText(monthName);
            }
            else
            {
                if (isMaximized) {
                    timeLabel.setText(longDateFormat.format(selectedDate) + " " + timeFormat.format(selectedDate));
                } else {
                    timeLabel.setText(timeFormat.format(selectedDate));
                }
            }

            // Adds the seek bar's window x to the offset and clamps the result to minLabelX. In
            // maximized mode x stays 0, so the label rests at the bar's left edge or at minLabelX.
            timeLabel.setTranslationX(Math.max(minLabelX, timeSeekBarLoc[0] + x));
        }
        else
        {
            // With no floating label, the date text shows the full date, or the month name in
            // climate view.
            if (!earthView.settings.isClimateView())
            {
                dateTextView.setText(fullDateFormat.format(selectedDate));
            }
            else
            {
                dateTextView.setText(monthName);
            }
        }

        // force a re-layout of the seek bar
        seekBar.invalidate();
        seekBar.requestLayout();

    }

    private void bindViews()
    {
        climateViewButton = (ImageToggleButton) findViewById(R.id.toggleClimateViewButton);
        playButton = (ImageToggleButton) findViewById(R.id.togglePlayButton);
        dateTextView = (TextView) findViewById(R.id.dateTextView);
        labeledSeekBar = (LabeledTimeSeekBar) findViewById(R.id.labeledTimeSeekBar);
        // The seek bar is looked up inside the labeled wrapper, which also draws the date labels
        // set in onDatesChanged.
        seekBar = (SeekBar) labeledSeekBar.findViewById(R.id.timeSeekBar);
        purchaseView = (View) findViewById(R.id.purchasePremium);
        pickerButton = (ImageToggleButton) findViewById(R.id.togglePickerButton);

        // Edit mode gets a one-second dummy range so the preview has a label to draw.
        if (isInEditMode())
        {
            startDate = new Date();
            endDate = new Date(startDate.getTime() + 1000);
            updateTimeLabel();
        }
        else
        {
            climateViewButton.setIsActive(earthView.settings.isClimateView());
        }
        
        // On TV devices the climate toggle, the date text and the picker button are hidden.
        if (DeviceUtils.isTvDevice(getContext()))
        {
            climateViewButton.setVisibility(View.GONE);
            dateTextView.setVisibility(View.GONE);
            pickerButton.setVisibility(GONE);
        }

        syncSeekBarProgress();
        updatePremiumState();
    }

    private void init()
    {
        // Convert the dp values to pixels for this device.
        bottomMarginPx = Display.getPixels(getContext(), 10);
        minLabelX = Display.getPixels(getContext(), 40);

        // Time and long date formats follow the device's locale and 12/24-hour setting.
        timeFormat = android.text.format.DateFormat.getTimeFormat(getContext());
        longDateFormat = android.text.format.DateFormat.getLongDateFormat(getContext());
        fadeAnimation = new AlphaAnimation(1, 0);
        fadeAnimation.setDuration(2000);
        fadeAnimation.setFillAfter(true);

        handler = new Handler(getContext().getMainLooper());

        updateRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                refreshState();
            }
        };
        refreshRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                updateTimeLabel();
            }
        };

        // Posted when playback wraps from the end back to the start.
        restartRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                SessionManager.getInstance().showAdIfLoaded(getContext());
            }
        };
    }

    private void refreshState()
    {
        // Compared with the snapshot from the last updatePremiumState, so the purchase view is
        // recomputed only when premium or climate state changes.
        final boolean climateMode = earthView != null && earthView.settings.isClimateView();
        final boolean premiumModeChanged = Settings.getInstance().isPremium() != wasPremium;
        final boolean climateModeChanged = climateMode != wasClimateMode;
        
        if (premiumModeChanged || climateModeChanged)
        {
            updatePremiumState();
        }
        
        if (climateModeChanged)
        {
            // Switching between forecast and climate stops playback, and the label is redrawn for
            // the new mode.
            setPlaying(false);
            
            // refresh the label on a later UI pass
            handler.post(refreshRunnable);
        }

        final long updateMillis = System.currentTimeMillis();
        // Seek bar syncs happen at most once per MIN_UPDATE_INTERVAL_MS. The button states below
        // still update on every call.
        if (updateMillis - lastUpdateMillis >= MIN_UPDATE_INTERVAL_MS)
        {
            lastUpdateMillis = updateMillis;

            syncSeekBarProgress();
        }

        // picker is dereferenced directly, so it must be assigned before the first frame arrives.
        pickerButton.setIsActive(picker.isActive());
        climateViewButton.setIsActive(climateMode);
        pickerButton.setEnabled(earthView.settings.hasActiveDataLayers());

        labeledSeekBar.setTimeMode(earthView.settings.isClimateView());
    }

    /**
     * Move the playback forward by the given time difference.
     * @param dt elapsed time since the last frame.
     */
    private void advancePlayback(float dt)
    {
        double dRelativeProgress;
        if (earthView.settings.isClimateView())
        {
            // In climate view each time unit moves (speed index + 1) twelfths of the bar. With
            // speed index 0 and dt 1, that is one month.
            dRelativeProgress = dt * ((earthView.settings.playbackSpeedIndex + 1) / 12.);
        }
        else
        {
            // playback speed is interpreted as hours per time unit
            dt *= (earthView.settings.playbackSpeedIndex + 1);

            final long milliDuration = endDate.getTime() - startDate.getTime();
            // A zero-length range would make the step infinite, so playback does not move.
            if (milliDuration == 0)
            {
                return;
            }
            final double totalDurationHours = milliDuration / (1000. * 3600.);
            dRelativeProgress = dt / totalDurationHours;
        }

        // Passing the end wraps to the start instead of clamping: 0.99 + 0.02 becomes 0. The
        // posted restartRunnable then runs on the main looper.
        if (relativeProgress + dRelativeProgress > 1.)
        {
            relativeProgress = 0f;
            handler.post(restartRunnable);
        }
        else
        {
            relativeProgress += dRelativeProgress;
        }
    }
    
    private void setPlaying(boolean playing)
    {
        // Every call sends an analytics event, including the automatic pauses from refreshState
        // and from a drag starting.
        this.playing = playing;

        playButton.setIsActive(playing);

        AnalyticsTracker.sendEventWithLabel(
                MeteoEarthApplication.getAppContext(),
                "main view",
                "toggle play/pause",
                playing ? "click play" : "click pause");
    }

    /**********************************************************************************************
     *      ONCLICK CALLBACKS
     *********************************************************************************************/

    /**
     * Toggles whether the timeline is playing or not.
     */
    public void togglePlaying()
    {
        setPlaying(!playing);
    }

    /**
     * Brings the buttons and the seek bar up to date with the playback and the settings now, as a
     * frame would.
     */
    public void refresh()
    {
        refreshState();
    }

    public void updatePremiumState()
    {
        // These snapshots are the baseline that refreshState compares against.
        wasPremium = Settings.getInstance().isPremium();
        wasClimateMode = earthView != null && earthView.settings.isClimateView();

        if (purchaseView != null)
        {
            // The purchase view appears only for non-premium users, outside climate view, on
            // devices where WeatherPreferences reports support.
            purchaseView.setVisibility(
                    wasPremium || wasClimateMode || !WeatherPreferences.isSupportedOnThisDevice()
                            ? View.GONE
                            : View.VISIBLE);
        }
    }

    /**********************************************************************************************
     *      EVENT LISTENERS
     *********************************************************************************************/

    /**
     * Move the playback forward while playing and update the selected date.
     *
     * @param dt time difference since the last call to this method.
     */
    @Override
    public void onFrame(float dt)
    {
        // Playback advances only while playing and while the last visibility callback reported not
        // visible.
        if (playing && !scrubbing)
        {
            advancePlayback(dt);
        }

        // The date is pushed every frame, even when paused, so the earth view also follows drags
        // and restores.
        updateSelectedDate();

        handler.post(updateRunnable);
    }

    @Override
    public void onDatesChanged(Date startDate, Date endDate)
    {
        // Both ranges are compared in whole minutes since the epoch, so a change of 30 s within
        // the same minute is ignored.
        long startTimeDelta = this.startDate.getTime() / 60000;
        long endTimeDelta = this.endDate.getTime() / 60000;
        
        if (startDate.getTime() / 60000 != startTimeDelta ||
            endDate.getTime() / 60000 != endTimeDelta )
        {
            // The dates are copied into the existing objects, which the seek bar labels receive as
            // well.
            this.startDate.setTime(startDate.getTime());
            this.endDate.setTime(endDate.getTime());
            labeledSeekBar.setDates(this.startDate, this.endDate);
            handler.post(refreshRunnable);
        }
    }

    @Override
    public void onVisibilityChanged(boolean visible)
    {
        scrubbing = visible;
    }

    /**********************************************************************************************
     *      GETTERS / SETTERS
     *********************************************************************************************/

    public int getTimeSeekBarMax()
    {
        return seekBar.getMax();
    }

    public int getTimeSeekBarProgress()
    {
        return seekBar.getProgress();
    }

    public boolean isPlaying()
    {
        return playing;
    }

    public void setTimeSeekBarProgress(int value)
    {
        // Only values strictly between 0 and max are applied; 0 and max are ignored.
        if (value > 0 && value < seekBar.getMax()) {
            seekBar.setProgress(value);
        }
    }

    private void setupListeners(){
        // Without an earth view, no date, frame or visibility callbacks are registered.
        if(earthView != null){
            earthView.setDatesChangedListener(this);
            earthView.addFrameListener(this);
            earthView.addVisibilityListener(this);
        }

        if(climateViewButton != null) {
            climateViewButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleClimateView(v);
                }
            });
        }

        playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setPlaying(!playing);
            }
        });

        final ImageButton purchaseButton = (ImageButton) findViewById(R.id.purchasePremiumButton);
        purchaseButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                StoreTools.startSubscription(getContext(), BuySubscriptionActivity.PremiumFeature.MoreDays);
            }
        });

        pickerButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                boolean active = earthView.togglePicker();
                pickerButton.setIsActive(active);

                // send the analytics event
                AnalyticsTracker.sendEventWithLabel(MeteoEarthApplication.getAppContext(), "main view", "toggle picker", active ? "ON" : "OFF");
            }
        });

        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Both drags and programmatic setProgress calls land here, so the seek bar value
                // is what sets relativeProgress.
                relativeProgress = progress / (double)seekBar.getMax();
                updateSelectedDate();
                updateTimeLabel();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // A drag pauses playback.
                setPlaying(false);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (earthView.settings.isClimateView())
                {
                    // snap to the nearest month
                    int monthIndex = (int) Math.round(11 * seekBar.getProgress() / (double) seekBar.getMax());
                    seekBar.setProgress((int) ((monthIndex / 11.0) * seekBar.getMax()));
                }
            }
        });
    }

    public void toggleClimateView(View v){
        // Flips the mode in the local settings and mirrors it to any remote view. refreshState
        // notices the change on the next frame and updates the buttons and the purchase view.
        boolean isClimateView = !earthView.settings.isClimateView();
        earthView.settings.setClimateView(isClimateView);

        RemoteEarthView remote;
        if ((remote = MainActivity.getRemoteEarthView()) != null)
            remote.settings.setClimateView(isClimateView);
    }
}

/*
 * A map picker for a pinned webcam. setWebCamData stores the id and the WebcamManager. While the
 * picker is pinned, updatePosition looks the webcam up on every call to show its title and
 * preview, and removes the picker when the lookup returns null. On attach, init makes the picker
 * non-draggable and chooses one of two base URLs depending on whether DeviceUtils reports a
 * tablet. bindViews then makes this object the click listener for the preview button. A click
 * opens WebViewActivity on the base URL followed by the id. refreshData only performs the
 * visibility check.
 */
package com.evveza.meteoearth.views.maxipicker;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.evveza.meteoearth.utils.DeviceUtils;
import com.evveza.meteoearth.utils.EarthViewState;
import com.evveza.meteoearth.utils.WebViewActivity;
import com.evveza.meteoearth.utils.WebcamManager;
import com.evveza.meteoearthbase.EarthController;
import com.mg.meteoearth.R;

public class MaxiPickerWebcam extends MaxiPicker implements View.OnClickListener
{


    /**
     * Holds one of two URL prefixes chosen in init, and the webcam id is appended to it on click.
     */
    private String baseUrl;

    /**
     * Stays 0 until setWebCamData is called.
     */
    private long webCamId;
    private WebcamManager webCamSource;

    private TextView titleView;
    private ImageButton previewButton;

    public MaxiPickerWebcam(Context context)
    {
        super(context);
    }

    public MaxiPickerWebcam(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public MaxiPickerWebcam(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    private void bindViews()
    {
        titleView = (TextView) findViewById(R.id.webCamTitleTextView);
        previewButton = (ImageButton) findViewById(R.id.previewImageButton);
        previewButton.setOnClickListener(this);
    }

    /**
     * Runs on every attach before bindViews, so baseUrl is set by the time a click can reach
     * onClick.
     */
    private void init()
    {
        draggable = false;
        final boolean isTablet = DeviceUtils.isTablet(getContext());
        baseUrl = isTablet ? "http://m.webcams.travel/webcam/" : "http://www.webcams.travel/webcam/";
    }


    @Override
    public void updatePosition(EarthViewState state, EarthController controller)
    {
        super.updatePosition(state, controller);

        // webCamSource must already be set by setWebCamData here, because it is used without a
        // null check.
        if (isPinned())
        {
            final WebcamManager.Webcam webCam = webCamSource.getWebcam(webCamId);

            if (webCam == null)
                remove();
            else
            {
                titleView.setText(webCam.title);
                previewButton.setImageBitmap(webCam.getPreviewImage());
            }
        }
    }

    @Override
    public void refreshData(EarthViewState state, EarthController controller)
    {
        // prevent computing if not visible
        synchronized (this)
        {
            if (getVisibility() != View.VISIBLE)
                return;
        }
    }
    
    @Override
    protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
        init();
        bindViews();
	}

    @Override
    public void onClick(View v)
    {
        // The id is appended as decimal text, so id 42 opens the base URL followed by "42". The
        // intent is explicit and always targets WebViewActivity.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(baseUrl + webCamId), getContext().getApplicationContext(), WebViewActivity.class);
        getContext().startActivity(intent);
    }

    /**
     * Only stores the values. The view shows them on the next updatePosition while pinned.
     */
    public void setWebCamData(long webCamId, WebcamManager webCamSource)
    {
        this.webCamId = webCamId;
        this.webCamSource = webCamSource;
    }
}

/*
 * A map picker that shows wind, temperature and a weather symbol for its longitude and latitude.
 * refreshData reads the controller's fields at that point and stores formatted text, an arrow
 * angle and a symbol bitmap in fields. updatePosition then copies those fields into the views that
 * onAttachedToWindow looked up, so the view must be attached before updatePosition runs.
 * refreshData does nothing while the view is not visible. It recomputes only when needsRefresh is
 * set or the controller time has moved by 60 or more since the last refresh.
 */
package com.evveza.meteoearth.views.maxipicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evveza.meteoearth.utils.EarthViewState;
import com.evveza.meteoearth.utils.talnelio.SymbolProvider;
import com.evveza.meteoearthbase.EarthController;
import com.evveza.meteoearthbase.utils.FloatRef;
import com.evveza.meteoearthbase.utils.constants.MeteoEarthConstants;
import com.mg.framework.talnelio.model.AltitudeUnits;
import com.mg.framework.talnelio.model.Settings;
import com.mg.framework.talnelio.model.CachedSunCalucations;
import com.mg.meteoearth.R;

import java.util.Calendar;

public class MaxiPickerForecast extends MaxiPicker
{

    /**
     * Results stored by refreshData and read by updatePosition.
     */
    String temperatureString;
    String windString;
    Bitmap symbolBitmap;
    float windAngle;
    boolean hasTemperature, hasWind;

    private TextView temperatureText;
    private TextView windText;
    private ImageView windArrowView;
    private ImageView symbolView;

    private SymbolProvider symbolRenderer;
    private FloatRef windU = new FloatRef();
    private FloatRef windV = new FloatRef();
    private FloatRef temperature = new FloatRef();
    private FloatRef precipitation = new FloatRef();
    private FloatRef precType = new FloatRef();
    private FloatRef cloudCover = new FloatRef();
    private FloatRef thunderstormProbability = new FloatRef();

    /**
     * Controller time, in seconds, of the last refresh. Any missing value resets it to 0, so the
     * next call with a time of 60 or more recomputes.
     */
    private long lastUpdate = 0;

    private Calendar calendar;

    public MaxiPickerForecast(Context context) {
        super(context);

        calendar = Calendar.getInstance();
    }

    public MaxiPickerForecast(Context context, AttributeSet attrs) {
        super(context, attrs);

        calendar = Calendar.getInstance();
    }

    public MaxiPickerForecast(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        calendar = Calendar.getInstance();
    }


    /**
     * Builds a numeric code from a base value plus increments for cloud cover and precipitation,
     * and passes it to SymbolProvider.getIcon. The temperature argument is not read.
     */
    private int weatherSymbolCode(float precipitation, int precipitationType, float cloudCover,
                                  float thunderstormProbability, float temperature, Calendar cal)
    {
        // Each flag is true when the type equals the named ordinal; sleet sets both, so it takes
        // the rain-and-snow branch below.
        final boolean isSleet = precipitationType == MeteoEarthConstants.PrecType.Sleet.ordinal();
        final boolean isSnow = isSleet || precipitationType == MeteoEarthConstants.PrecType.Snow.ordinal();
        final boolean isRain = isSleet || precipitationType == MeteoEarthConstants.PrecType.Rain.ordinal();

        // Each decimal place group of the code is filled by one decision below. Example: cloud cover
        // 0.95 and precipitation 0.05 gives 9000009 + 300000 + 99990 = 9399999.
        int code = 9000009;

        // Only codes with cloud cover below 0.9 get a day or night prefix. The day test uses this
        // picker's longitude and latitude at the time in cal.
        if (cloudCover < 0.9f)
        {
            // The check uses the picker's longitude and latitude at the moment held in cal.
            if (CachedSunCalucations.isDayLightAtDate(cal, longitude, latitude))
                code = 1000009; // day time
            else
                code = 2000009; // night time
        }

        // Exactly one increment is added here. Thresholds are checked from the highest down, so
        // cloud cover 0.6 adds 300000, not 100000.
        if (cloudCover > 0.5f)
            code += 300000;
        else if (cloudCover > 0.3f)
            code += 200000;
        else if (cloudCover > 0.1f)
            code += 100000;
        else if ((precipitation > 0.1f) && (isSnow || isRain))
            code += 100000;
        else
            code += 900000;


        // Example of rain only: daytime, cloud cover 0.6, precipitation 1.0 gives 1000009 + 300000
        // + 90090 + 1900 = 1391999. Snow at 0.8 without thunder would instead add 20090 + 9900 and
        // give 1329999.
        if (precipitation > 0.1f)
        {
            if (!(isRain && isSnow))
            {
                if (isSnow)
                {
                    // Snow counts as the thunder variant only when cloud cover is above 0.5 and
                    // thunderstorm probability is above 0.2. It then uses three precipitation
                    // bands instead of five.
                    if (cloudCover > 0.5f && thunderstormProbability > 0.2f)
                    {
                        // Snow
                        if (precipitation <= 0.5f)
                            code += 10010;
                        else if (precipitation <= 1.5f)
                            code += 20010;
                        else
                            code += 40010;
                    }
                    else
                    {
                        // Snow
                        if (precipitation <= 0.5f)
                            code += 10090;
                        else if (precipitation <= 1.0f)
                            code += 20090;
                        else if (precipitation <= 1.5f)
                            code += 30090;
                        else if (precipitation <= 2.0f)
                            code += 40090;
                        else
                            code += 50090;
                    }
                }
                else
                    code += 90090;

                if (isRain)
                {
                    if (precipitation <= 0.5f)
                        code += 3900;
                    else if (precipitation <= 2.0f)
                        code += 1900;
                    else
                        code += 2900;
                }
                else
                    // no rain at all
                    code += 9900;
            }
            else
            {
                // rain and snow
                if (precipitation <= 1.0f)
                    code += 19990;
                else
                    code += 49910;
            }
        }
        else
            code += 99990;

        return code;
    }


    @Override
    public void updatePosition(EarthViewState state, EarthController controller)
    {
        super.updatePosition(state, controller);

        // Arrow and wind text use the angle and string stored by the last refresh. With no wind
        // data the arrow is hidden, and the text becomes "-".
        if (hasWind)
        {
            windArrowView.setVisibility(View.VISIBLE);
            windArrowView.setRotation(windAngle);
            windText.setText(windString);
        }
        else
        {
            windArrowView.setVisibility(View.INVISIBLE);
            windText.setText("-");
        }

        if (hasTemperature)
        {
            temperatureText.setText(temperatureString);
        }
        else
        {
            temperatureText.setText("-");
        }

        symbolView.setImageBitmap(symbolBitmap);
    }


    @Override
    public synchronized void refreshData(EarthViewState state, EarthController controller)
    {
        // prevent computing if not visible

        if (getVisibility() != View.VISIBLE)
            return;

        // The difference can have either sign, so it is taken as an absolute value below. A
        // lastUpdate of 0 makes the difference equal to minus the current time.
        final long timeDiff = lastUpdate - controller.TimeSince1970;

        if (needsRefresh || Math.abs(timeDiff) >= 60)
        {
            // refresh

            lastUpdate = controller.TimeSince1970;
            needsRefresh = false;

            final Settings s = Settings.getInstance();

            // The &= operator does not short-circuit, so both wind components are fetched even
            // when the first one fails. hasWind stays true only if both succeed.
            hasWind = true;

            hasWind &= controller.GetDataAtGeoCoord(longitude, latitude, MeteoEarthConstants.DataType_WindU, windU);
            hasWind &= controller.GetDataAtGeoCoord(longitude, latitude, MeteoEarthConstants.DataType_WindV, windV);

            if (hasWind)
            {
                // The length of the (U, V) vector is divided by 0.52 before formatting. U = 3 and
                // V = 4 gives 5 / 0.52 ≈ 9.62.
                float speedMS = (float)Math.sqrt((windU.getValue() * windU.getValue() + windV.getValue() * windV.getValue())) * (1 / 0.52f);
                windString = AltitudeUnits.formatSpeed(speedMS, s.getWindUnit()) + " " + AltitudeUnits.windSpeedUnit(s.getWindUnit());
                // atan2 in degrees, negated, then shifted by -90 for the view rotation. U = 1, V =
                // 0 gives -90, and U = 0, V = 1 gives -180.
                windAngle = (float)Math.atan2(windV.getValue(), windU.getValue()) * -180.0f / (float)Math.PI - 90.0f;
            }
            else
                lastUpdate = 0;

            hasTemperature = controller.GetDataAtGeoCoord(longitude, latitude, MeteoEarthConstants.DataType_Temperature, temperature);

            if (hasTemperature)
                temperatureString = AltitudeUnits.formatTemperature(temperature.getValue(), s.getTemperatureUnit()) + " " + AltitudeUnits.temperatureUnit(s.getTemperatureUnit());
            else
                lastUpdate = 0;

            // The single & evaluates all four lookups, so each FloatRef is filled even after one
            // of them fails.
            boolean hasWeatherInfo = controller.GetDataAtGeoCoord(longitude, latitude, MeteoEarthConstants.DataType_Precipitation, precipitation) &
                                     controller.GetDataAtGeoCoord(longitude, latitude, MeteoEarthConstants.DataType_PrecipitationType, precType) &
                                     controller.GetDataAtGeoCoord(longitude, latitude, MeteoEarthConstants.DataType_CloudCover, cloudCover) &
                                     controller.GetDataAtGeoCoord(longitude, latitude, MeteoEarthConstants.DataType_ThunderStormProbability, thunderstormProbability);


            if (hasWeatherInfo)
            {
                // Controller time is in seconds, and Calendar expects milliseconds.
                calendar.setTimeInMillis(controller.TimeSince1970 * 1000);

                // The precipitation type is truncated to an int, and a temperature of 10 is passed
                // when none was read.
                symbolBitmap = symbolRenderer.getIcon(weatherSymbolCode(precipitation.getValue(), (int) precType.getValue(), cloudCover.getValue(), thunderstormProbability.getValue(), (hasTemperature ? temperature.getValue() : 10), calendar), calendar, 0, 0);
            }
            else
            {
                symbolBitmap = null;
                lastUpdate = 0;
            }
        }
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // These fields must be set before updatePosition or refreshData runs, because both read
        // them without a null check.
        symbolRenderer = new SymbolProvider(getContext());

        windArrowView = (ImageView) findViewById(R.id.windArrow);
        windText = (TextView) findViewById(R.id.windTextView);
        temperatureText = (TextView) findViewById(R.id.temperatureTextView);
        symbolView = (ImageView) findViewById(R.id.weatherSymbol);
    }

}

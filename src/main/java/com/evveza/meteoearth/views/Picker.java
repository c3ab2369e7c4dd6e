/*
 * A draggable marker over the globe that remembers a geographic point and shows the value of the
 * active data layer at that point. The geographic position is held in longitude and latitude. The
 * on-screen position is the view's translation plus its pivot, and moveTo, offsetBy and touch
 * drags change only that screen side while setting needsReposition. The next updateView converts
 * the screen anchor back to geo coordinates, or deactivates the picker if that point misses the
 * globe, and it re-projects the geo point to the screen on every call. updateData samples the
 * EarthController into dataValue, unitValue and flags, which updateView later writes to the text
 * views; both run under this object's lock.
 */
package com.evveza.meteoearth.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evveza.meteoearth.utils.EarthViewState;
import com.evveza.meteoearthbase.EarthController;
import com.evveza.meteoearthbase.utils.FloatRef;
import com.evveza.meteoearthbase.utils.constants.MeteoEarthConstants;
import com.mg.framework.talnelio.model.AltitudeUnits;
import com.mg.framework.talnelio.model.Converter;
import com.mg.framework.talnelio.model.Settings;
import com.mg.meteoearth.R;

import java.util.Locale;

public class Picker extends RelativeLayout
{
    public Picker(Context context) { super(context); }
    public Picker(Context context, AttributeSet attrs) { super(context, attrs); }
    public Picker(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }

    /**
     * Set by centerOnScreen and cleared by remove; while it is false, updateView keeps the picker
     * invisible.
     */
    private boolean active=false;
    /**
     * Touch position relative to the pivot, recorded on a down event and subtracted on each move
     * so the marker keeps the same point under the finger.
     */
    private float touchOffsetX=0;
    private float touchOffsetY=0;
    private boolean dragging=false;
    /**
     * Set whenever the screen position is changed directly; it tells updateView to derive new geo
     * coordinates from the screen anchor before projecting again.
     */
    private boolean needsReposition=false;
    /**
     * Looked up in onLayout, so they are null until the first layout pass, and updateView relies
     * on that pass having happened.
     */
    private TextView dataText, unitText;
    private float longitude=0, latitude=0;

    /**
     * Results of updateData, read by updateView; both methods hold this object's lock, so a frame
     * never sees a half-written set.
     */
    boolean dataAvailable=false;
    String dataValue="", unitValue="";
    /**
     * DataType code chosen by updateData for single-value layers; 0 means that no such layer
     * matched.
     */
    int dataLayer=0;
    boolean compactText=false;

    /**
     * Reusable output holders for EarthController calls, kept as fields so per-frame updates do
     * not allocate new ones.
     */
    private FloatRef geoLonRef=new FloatRef(), geoLatRef=new FloatRef(), screenXRef=new FloatRef(), screenYRef=new FloatRef(), depthRef=new FloatRef();
    private FloatRef windURef=new FloatRef(), windVRef=new FloatRef();
    private FloatRef currentURef=new FloatRef(), currentVRef=new FloatRef();
    private FloatRef dataRef=new FloatRef();

    public boolean isActive() { return active; }
    /**
     * Places the pivot point, not the top-left corner, at the given screen position, so the anchor
     * is always translation plus pivot.
     */
    private void moveTo(float x, float y) {
        setTranslationX(x-getPivotX());
        setTranslationY(y-getPivotY());
    }
    /**
     * Shifts the marker by a screen delta while keeping it on the globe. The current anchor is
     * converted to geo and back, which snaps it to the projected position of that geo point before
     * dx and dy are added. If the anchor is not over the globe, nothing moves, and a null view or
     * a zero delta returns at once.
     */
    public void offsetBy(float dx, float dy, EarthView earthView) {
        if (earthView==null || (dx==0&&dy==0)) return;
        FloatRef lon=new FloatRef(), lat=new FloatRef();
        if (earthView.getEarthCtrl().ScreenToGeoCoords(getTranslationX()+getPivotX(), getTranslationY()+getPivotY(), lon, lat)) {
            FloatRef x=new FloatRef(), y=new FloatRef(), depth=new FloatRef();
            earthView.getEarthCtrl().GeoToScreenCoords(lon.getValue(), lat.getValue(), x, y, depth);
            moveTo(x.getValue()+dx, y.getValue()+dy);
            needsReposition=true;
        }
    }

    /**
     * Activates the picker at the geo point under the screen center; for example, a 1080x1920
     * resolution samples (540, 960). When that point misses the globe, the picker falls back to
     * longitude 0, latitude 0.
     */
    public void centerOnScreen(EarthViewState settings, EarthController earthCtrl) {
        if (earthCtrl.ScreenToGeoCoords(settings.resolutionX*.5f, settings.resolutionY*.5f, geoLonRef, geoLatRef)) {
            longitude=geoLonRef.getValue();
            latitude=geoLatRef.getValue();
        } else {
            longitude=0; latitude=0;
        }
        active=true;
    }

    public void updateView(EarthViewState settings, EarthController earthCtrl) {
        synchronized(this) {
            // Visible only while active and while at least one data layer is on; the later steps
            // read this visibility back.
            setVisibility(active && settings.hasActiveDataLayers() ? View.VISIBLE : View.INVISIBLE);

            if (needsReposition) {
                needsReposition=false;
                // Converts the dragged anchor back to geo coordinates. If the anchor lies off the
                // globe, the picker is deactivated and this call returns early with the visibility
                // set above, so the picker is hidden on the next call.
                if (!earthCtrl.ScreenToGeoCoords(getTranslationX()+getPivotX(), getTranslationY()+getPivotY(), geoLonRef, geoLatRef)) {
                    remove();
                    return;
                }
                longitude=geoLonRef.getValue();
                latitude=geoLatRef.getValue();
            }
            if (getVisibility()==View.VISIBLE) {
                // Re-projecting on every call keeps the marker fixed to its geo point as the globe
                // moves.
                earthCtrl.GeoToScreenCoords(longitude, latitude, screenXRef, screenYRef, depthRef);
                moveTo(screenXRef.getValue(), screenYRef.getValue());
                // Fades by depth: alpha is depth times 10, clamped to [0, 1]. A depth of 0.05
                // gives 0.5, a depth of 0.1 or more is fully opaque, and zero or negative depth
                // gives 0; touches only start a drag while alpha is above 0.
                setAlpha(Math.max(Math.min(1f, depthRef.getValue() * 10f), 0f));
                if (dataAvailable) {
                    unitText.setText(unitValue);
                    unitText.setVisibility(View.VISIBLE);
                    dataText.setText(dataValue);
                    // The compact size is only requested for climate precipitation amounts.
                    float textSize = compactText ? 15f : 17f;
                    dataText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

                } else {
                    unitText.setVisibility(View.INVISIBLE);
                    // Without data the value shows a dash and the unit is hidden, whatever
                    // updateData formatted.
                    dataText.setText("-");
                }
            }
        }
    }

    /**
     * Samples the data under the marker for the first active layer in a fixed priority: wind,
     * ocean current, temperature (forecast or either temperature climate layer), precipitation,
     * clouds, isobars, and then climate precipitation or sunshine. All outputs are reset first, so
     * when no layer matches, dataAvailable stays false and the view shows a dash.
     */
    public synchronized void updateData(EarthViewState settings, EarthController earthCtrl) {
        Settings weatherSettings = Settings.getInstance();
        dataAvailable=false;
        dataValue="";
        unitValue="";
        dataLayer=0;
        compactText=false;
        if (settings.isLayerActive(MeteoEarthConstants.Layers.Wind)) {
            // Both vector components must be found; the &= keeps dataAvailable false if either
            // lookup fails.
            dataAvailable=earthCtrl.GetDataAtGeoCoord(longitude, latitude, MeteoEarthConstants.DataType_WindU, windURef);
            dataAvailable&=earthCtrl.GetDataAtGeoCoord(longitude, latitude, MeteoEarthConstants.DataType_WindV, windVRef);
            if (dataAvailable) {
                // Speed is the vector magnitude times the constant, passed with the user's wind
                // unit to the formatter; for example, U 3 and V 4 give 5 times 1.9230769, about
                // 9.6.
                dataValue=AltitudeUnits.formatSpeed((float)Math.sqrt(windURef.getValue()*windURef.getValue()+windVRef.getValue()*windVRef.getValue())*1.9230769f,weatherSettings.getWindUnit());
                unitValue = AltitudeUnits.windSpeedUnit(weatherSettings.getWindUnit());
            }
        }
        else if (settings.isLayerActive(MeteoEarthConstants.Layers.OceanCurrent)) {
            dataAvailable=earthCtrl.GetDataAtGeoCoord(longitude, latitude, MeteoEarthConstants.DataType_OceanCurrentU, currentURef);
            dataAvailable&=earthCtrl.GetDataAtGeoCoord(longitude, latitude, MeteoEarthConstants.DataType_OceanCurrentV, currentVRef);
            if (dataAvailable) {
                // Same magnitude as for wind, but formatted with decimals and given the short unit
                // label of the ocean current setting.
                dataValue=AltitudeUnits.formatSpeedDecimal((float)Math.sqrt(currentURef.getValue()*currentURef.getValue()+currentVRef.getValue()*currentVRef.getValue())*1.9230769f,weatherSettings.getOceanCurrentUnit());
                unitValue = AltitudeUnits.windSpeedUnitShort(weatherSettings.getOceanCurrentUnit());
            }
        }
        else if (settings.isLayerActive(MeteoEarthConstants.Layers.Temperature) || settings.isClimateLayerActive(MeteoEarthConstants.ClimateLayers.AirTemperature) || settings.isClimateLayerActive(MeteoEarthConstants.ClimateLayers.SeaSurfaceTemperature)) {
            dataLayer=MeteoEarthConstants.DataType_Temperature;
        }
        else if (settings.isLayerActive(MeteoEarthConstants.Layers.Precipitation)) {
            dataLayer=MeteoEarthConstants.DataType_Precipitation;
        }
        else if (settings.isLayerActive(MeteoEarthConstants.Layers.CloudSimulation)) {
            dataLayer=MeteoEarthConstants.DataType_CloudCover;
        }
        else if (settings.isLayerActive(MeteoEarthConstants.Layers.Isobares)) {
            dataLayer=MeteoEarthConstants.DataType_Pressure;
        }
        else if (settings.isClimateLayerActive(MeteoEarthConstants.ClimateLayers.Precipitation) || settings.isClimateLayerActive(MeteoEarthConstants.ClimateLayers.MeanSunshine)) {
            dataLayer=MeteoEarthConstants.DataType_ClimateData;
        }

        // All single-value layers share this one lookup. The value is formatted even when the
        // lookup failed, but updateView then shows a dash instead.
        if (dataLayer!=0) {
            dataAvailable = earthCtrl.GetDataAtGeoCoord(longitude, latitude, dataLayer, dataRef);
            float value=dataRef.getValue();
            switch(dataLayer) {
                case MeteoEarthConstants.DataType_Temperature: {
                    dataValue = AltitudeUnits.formatTemperature(value,weatherSettings.getTemperatureUnit());
                    unitValue = AltitudeUnits.temperatureUnit(weatherSettings.getTemperatureUnit());
                    break;
                }
                case MeteoEarthConstants.DataType_Pressure: {
                    // With the HPA setting the value is truncated, not rounded, so 1013.7 shows as
                    // 1013.
                    if (weatherSettings.getPressureUnit()==Converter.PRESSURE_HPA) {
                        dataValue = String.valueOf((int)value);
                    }
                    else {
                        dataValue = AltitudeUnits.formatPressure(value, weatherSettings.getPressureUnit());
                    }
                    unitValue = AltitudeUnits.pressureUnit(weatherSettings.getPressureUnit());
                    break;
                }
                case MeteoEarthConstants.DataType_Precipitation: {
                    int precipUnit=weatherSettings.getPrecipitationUnit();
                    dataValue = AltitudeUnits.formatPrecipitation(value,precipUnit);
                    unitValue = AltitudeUnits.precipitationUnit(precipUnit);
                    // The precipitation type is read only when the amount was found; it reuses
                    // dataRef after value has already been copied out, so the amount is kept.
                    if (dataAvailable) {
                        earthCtrl.GetDataAtGeoCoord(longitude, latitude, MeteoEarthConstants.DataType_PrecipitationType, dataRef);
                        // Snow is detected by comparing the type value with the Snow ordinal. With
                        // precipitation unit setting 1, the amount is multiplied by 10 and
                        // reformatted, so 0.5 becomes 5; with any other unit the number stays and
                        // only the label becomes cm.
                        if ((int) dataRef.getValue() == MeteoEarthConstants.PrecType.Snow.ordinal()) {
                            //special handling for snow
                            if (precipUnit == 1) {
                                dataValue = AltitudeUnits.formatPrecipitation(value * 10f, precipUnit);
                            } else {
                                unitValue = "cm";
                            }
                        }
                    }
                    break;
                }
                case MeteoEarthConstants.DataType_CloudCover: {
                    // Cloud cover arrives as a fraction and is shown as a whole percent, so 0.456
                    // rounds to 46.
                    dataValue = Integer.toString(Math.round(value*100f));
                    unitValue = "%";
                    break;
                }
                case MeteoEarthConstants.DataType_ClimateData: {
                    //climate layers
                    if (settings.isClimateLayerActive(MeteoEarthConstants.ClimateLayers.Precipitation)) {
                        if (settings.getPrecipitationType() == EarthViewState.PrecipitationType.Amount) {
                            int precipUnit=weatherSettings.getPrecipitationUnit();
                            dataValue = AltitudeUnits.formatPrecipitation(value,precipUnit);
                            unitValue = AltitudeUnits.precipitationUnit(precipUnit);
                            // Amounts get the smaller text size in updateView.
                            compactText=true;
                        } else {
                            // Otherwise the value is a count of days, rounded to a whole number
                            // and formatted with an English locale so the digits do not vary with
                            // the device locale.
                            dataValue = String.format(Locale.ENGLISH, "%d", Math.round(value));
                            unitValue = getContext().getString(R.string.Days);
                        }
                    } else if (settings.isClimateLayerActive(MeteoEarthConstants.ClimateLayers.MeanSunshine)) {

                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * True when the anchor point lies within 0 to resolution on both axes, edges included; for
     * example, x equal to resolutionX still counts as on screen.
     */
    public boolean isOnScreen(EarthViewState settings) {
        float x=getTranslationX()+getPivotX();
        float y=getTranslationY()+getPivotY();
        return !(x<0) && !(x>settings.resolutionX) && !(y<0) && !(y>settings.resolutionY);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        View crossHairView=findViewById(R.id.picker_toucharea);
        ImageView imageView=(ImageView)crossHairView.findViewById(R.id.picker_crosshair);
        float imageWidth=imageView.getWidth();
        float imageHeight=imageView.getHeight();
        setPivotX(imageWidth*.5f);
        setPivotY(imageHeight*0.8888889f);
        dataText=(TextView)crossHairView.findViewById(R.id.dataTextView);
        unitText=(TextView)findViewById(R.id.unitTextView);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean consumed=true;
        int actionIndex=event.getActionMasked();
        if (dragging && actionIndex==MotionEvent.ACTION_MOVE) {
            float x=event.getX(), y=event.getY();
            float dx=x-touchOffsetX, dy=y-touchOffsetY;
            // Event coordinates are relative to the view, which moves with each step. For example,
            // a down at local x 30 with pivot 20 stores offset 10; a later move read at local x 35
            // gives dx 25, so moveTo raises the translation by 5.
            moveTo(dx+getTranslationX(),dy+getTranslationY());
            // Flags the change so that updateView picks up the new geo point.
            needsReposition=true;
        }
        else if (getAlpha()>0 && (actionIndex==MotionEvent.ACTION_DOWN || actionIndex==MotionEvent.ACTION_POINTER_DOWN)) {
            touchOffsetX=event.getX()-getPivotX();
            touchOffsetY=event.getY()-getPivotY();
            dragging=true;
        }
        else if (dragging && (actionIndex==MotionEvent.ACTION_UP || actionIndex==MotionEvent.ACTION_POINTER_UP)) {
            dragging=false;
        }
        else {
            consumed = super.onTouchEvent(event);
        }

        return consumed;
    }

    /**
     * Only deactivates: updateView hides the picker on its next call, and centerOnScreen
     * reactivates it.
     */
    public void remove() {
        active=false;
    }
}

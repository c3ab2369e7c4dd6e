/*
 * Shows a callout for one chosen map location, with the location's name, wind arrow and speed,
 * temperature and a weather symbol, plus a button that opens a companion forecast app for that
 * location. placeAtLocation stores the coordinates and marks the view placed, and remove clears
 * that mark. The host must then call update for each frame: it projects the coordinates through
 * EarthController, clamps the callout to the visible map area, flips it above or below the point,
 * and refreshes the readings into reused FloatRef holders. onLayout builds the two pointer
 * triangles and onDraw draws the one that matches the current pivot.
 */
package com.evveza.meteoearth.views;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evveza.meteoearth.utils.MapViewProperties;
import com.evveza.meteoearth.utils.talnelio.SymbolProvider;
import com.evveza.meteoearthbase.EarthController;
import com.evveza.meteoearthbase.utils.Display;
import com.evveza.meteoearthbase.utils.FloatRef;
import com.evveza.meteoearthbase.utils.constants.MeteoEarthConstants;
import com.mg.framework.talnelio.model.Converter;
import com.mg.framework.talnelio.model.Location;
import com.mg.framework.talnelio.model.Settings;
import com.mg.framework.talnelio.model.SunCalculations;
import com.mg.meteoearth.MainActivity;
import com.mg.meteoearth.R;

import java.util.Calendar;
import java.util.List;

public class MaxiPicker extends RelativeLayout {	

	
	private TextView titleTextView;
	private TextView temperatureTextView;
	private TextView windTextView;
	private ImageView weatherSymbol;
	private ImageView windArrowImageView;
	
	public MaxiPicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	public MaxiPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
	}	
	public MaxiPicker(Context context) {
		super(context);
	}
	
	/**
	 * Only placeAtLocation sets this and only remove clears it; update turns it into VISIBLE or
	 * INVISIBLE.
	 */
	private boolean isPlaced = false;
		
	private float longitude = 0.0f;
	private float latitude = 0.0f;
	
	private Paint trianglePaint = new Paint();
	private Path trianglePathTop = new Path();
	private Path trianglePathBottom = new Path();
	private float triangleHeight = 0.0f;
	private float triangleTranslationX = 0.0f;	

	/**
	 * Reused out-parameters that EarthController fills on every update, so a frame allocates no
	 * new holders.
	 */
	private FloatRef screenX = new FloatRef();
	private FloatRef screenY = new FloatRef();
	private FloatRef screenZ = new FloatRef();

	private FloatRef windU = new FloatRef();
	private FloatRef windV = new FloatRef();
	private FloatRef tempRef = new FloatRef();
	private FloatRef precRef = new FloatRef();
	private FloatRef cloudRef = new FloatRef();	
	
	private SymbolProvider symbolProvider;
	private Calendar currentDate = Calendar.getInstance();
	
	public boolean isPlaced() {
		return isPlaced;
	}	
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The child lookups assume the layout's children already exist when the view is attached,
		// since every later update writes into these fields.
		symbolProvider = new SymbolProvider(getContext());
		
		titleTextView = (TextView)findViewById(R.id.titleTextView);
		windArrowImageView = (ImageView)findViewById(R.id.windArrow);
		windTextView = (TextView)findViewById(R.id.windTextView);
		temperatureTextView = (TextView)findViewById(R.id.temperatureTextView);
		weatherSymbol = (ImageView)findViewById(R.id.weatherSymbol);
			
		ImageButton talneLioLinkBtn = (ImageButton)findViewById(R.id.talnelioImageButton);
		talneLioLinkBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {				
								
				// Large or bigger screen layouts try the HD package first; the index array only
				// reorders the two parallel name arrays.
				boolean targetTalneLioHD = Display.getScreenLayoutSize(getContext()) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
				int[] infoProIndices = targetTalneLioHD ? new int[]{0, 1} : new int[]{1, 0}; // 0 - talneLioHD, 1 - talneLio
				final String[] packageName = new String[] { "com.mg.weatherprohd", "com.mg.android"};
				final String[] className = new String[] { "com.mg.weatherprohd.SplashActivity", "com.mg.talnelio.SplashActivity"};
				
				for (int wp = 0; wp < 2; wp++)
				{
					String wpPackageName = packageName[infoProIndices[wp]];
					String wpClassName = className[infoProIndices[wp]];

					Intent intent = new Intent(Intent.ACTION_MAIN);
					intent.setClassName(wpPackageName,wpClassName);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK	| Intent.FLAG_ACTIVITY_CLEAR_TOP);		
					intent.putExtra("com.mg.talnelio.widgetvalue", -1);
					intent.putExtra("com.mg.talnelio.locationvalue", location.toXml());		 									  		 		
														
					// An intent is launched only if the package manager resolves at least one
					// activity for it, so a missing app is skipped instead of throwing.
					List<ResolveInfo> matchingActivities = getContext().getPackageManager().queryIntentActivities(intent, 0);
					boolean isIntentSafe = matchingActivities.size() > 0;
					if (isIntentSafe) {
						MainActivity.Instance.startActivity(intent);
						return;
					}				
				}
				
				/*TalneLio is not installed => go to google play*/				
				Intent googlePlayIntent = new Intent(Intent.ACTION_VIEW);
				// If neither candidate resolves, the store listing of the preferred package is
				// opened through a market URI.
				googlePlayIntent.setData(Uri.parse("market://details?id=" + packageName[infoProIndices[0]]));
				MainActivity.Instance.startActivity(googlePlayIntent);
			}
		});
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		
		// With the horizontal pivot at the centre, setScreenPosition centres the callout on the
		// target x.
		setPivotX(getWidth() * 0.5f);
		
		/* Init triangle */
		trianglePaint.setStyle(Paint.Style.FILL);
		trianglePaint.setColor(0xC0000000);
		triangleHeight = Display.getPixels(getContext(), 20);
		float triangleWidth = Display.getPixels(getContext(), 80);
		// Both triangles are 80 dp wide and centred. The top one points up to y = 0, the bottom
		// one points down to the view's bottom edge, and each overlaps the body by triangleHeight.
		float x = (getWidth() - triangleWidth) * 0.5f;
		float y = getHeight() - triangleHeight;
		trianglePathTop.rewind();
		trianglePathTop.moveTo(x, triangleHeight);
		trianglePathTop.lineTo(x + triangleWidth, triangleHeight);
		trianglePathTop.lineTo(x + 0.5f * triangleWidth, 0);		
		trianglePathBottom.rewind();
		trianglePathBottom.moveTo(x, y);
		trianglePathBottom.lineTo(x + triangleWidth, y);
		trianglePathBottom.lineTo(x + 0.5f * triangleWidth, triangleHeight + y);
		// ViewGroups skip onDraw by default, so without this the triangle would not be drawn.
		setWillNotDraw(false);
	}
	
	private void setScreenPosition(float x, float y) {
		// Translating by the target minus the pivot puts the pivot point, not the top-left corner,
		// on (x, y).
		setTranslationX(x - getPivotX());
		setTranslationY(y - getPivotY());
	}
	
	private Location location;
	
	public void placeAtLocation(MapViewProperties mvp, EarthController earthCtrl, Location location) {
		this.location = location;
		longitude = (float)location.getLongitude();
		latitude = (float)location.getLatitude();
		titleTextView.setText(location.getName());	
		isPlaced = true;
	}
	
	/**
	 * Only clears the flag; the view becomes invisible on the next update call.
	 */
	public void remove() {
		isPlaced = false;
	}
	
	public void update(MapViewProperties mvp, EarthController earthCtrl) {
		setVisibility(isPlaced ? View.VISIBLE : View.INVISIBLE);
		if(getVisibility() == VISIBLE) {

			earthCtrl.GeoToScreenCoords(longitude, latitude, screenX, screenY, screenZ);
			
			float newScreenX = screenX.getValue();
			float newScreenY = screenY.getValue();

			/* Make sure that maxi picker stays inside view */
			newScreenX = Math.max(newScreenX, getPivotX());
			// Example: raw x = 30 with pivotX 150 is clamped to 150, so the whole width stays on
			// screen.
			newScreenX = Math.min(newScreenX, mvp.resolutionX - getPivotX());
			newScreenY = Math.max(newScreenY, mvp.topBorderHeight);
			newScreenY = Math.min(newScreenY, mvp.resolutionY - mvp.bottomBorderHeight);			

			/* offset the triangle */
			float newTriangleTranslationX = screenX.getValue() - newScreenX; 
			if(triangleTranslationX != newTriangleTranslationX) {
				triangleTranslationX = newTriangleTranslationX;
				invalidate();
			}						

			/* change pivot point and triangle depending on screen position */
			float newPivotY = (newScreenY < mvp.resolutionY - getHeight() - mvp.bottomBorderHeight + triangleHeight) ? 0.0f : getHeight();
			if(newPivotY != getPivotY()) {
				setPivotY(newPivotY);
				invalidate();
			}

			setScreenPosition(newScreenX, newScreenY);
			// screenZ is scaled by 10 and clamped to [0, 1], so 0.05 gives alpha 0.5 and any value
			// ≤ 0 hides the callout.
			setAlpha(Math.max(Math.min(1.0f, screenZ.getValue() * 10.0f), 0.0f));
			
			/* update maxipicker data */			
			updateData(mvp, earthCtrl);
		}
	}
	
	private void updateData(MapViewProperties mvp, EarthController earthCtrl)
	{	
		Settings s = Settings.getInstance();
					
		boolean isWindDataValid = true;
		// `&=` does not short-circuit, so both components are always fetched before validity is
		// checked.
		isWindDataValid &= earthCtrl.GetDataAtGeoCoord(longitude, latitude, MeteoEarthConstants.DataType_WindU, windU);
		isWindDataValid &= earthCtrl.GetDataAtGeoCoord(longitude, latitude, MeteoEarthConstants.DataType_WindV, windV);	
		if(isWindDataValid) {			
			// Speed is the vector length, so u = 3 and v = 4 give 5, which is then multiplied by
			// the fixed factor before unit conversion.
			float windSpeed = (float)Math.sqrt(windU.getValue() * windU.getValue() + windV.getValue() * windV.getValue());
			String windValueString = Converter.getWindString(1.9230769f * windSpeed, s.getWindUnit());
			String windUnitString = Converter.windUnit(s.getWindUnit());
			String windSpeedStr = windValueString + " " + windUnitString;
			// The arrow rotation is the negated atan2 angle in degrees minus 90: u = 5, v = 0
			// gives −90, and u = 0, v = 5 gives −180.
			float windRotation = -((float)Math.atan2(windV.getValue(), windU.getValue()) * 180.0f / (float)Math.PI) - 90.0f;	
			windArrowImageView.setVisibility(View.VISIBLE);
			windArrowImageView.setRotation(windRotation);			
			windTextView.setText(windSpeedStr);
		} else {
			windArrowImageView.setVisibility(View.INVISIBLE);
			windTextView.setText("-");
		}	

		boolean isTemperatureDataValid = earthCtrl.GetDataAtGeoCoord(longitude, latitude, MeteoEarthConstants.DataType_Temperature, tempRef);
		if(isTemperatureDataValid) {
			String tempValueString = Converter.getTempString(tempRef.getValue(), s.getTemperatureUnit());
			String tempUnitString = Converter.tempUnit(s.getTemperatureUnit());
			String tempStr = tempValueString + " " + tempUnitString;
			temperatureTextView.setText(tempStr);
		} else {
			temperatureTextView.setText("-");									
		}

		boolean isDataValid = true; 
		isDataValid &= earthCtrl.GetDataAtGeoCoord(longitude, latitude, MeteoEarthConstants.DataType_Precipitation, precRef);	
		isDataValid &= earthCtrl.GetDataAtGeoCoord(longitude, latitude, MeteoEarthConstants.DataType_PrecipitationType, cloudRef);
		if(isDataValid) {				
			// Multiplying by 1000L converts seconds to milliseconds in long arithmetic.
			currentDate.setTimeInMillis(earthCtrl.TimeSince1970 * 1000L);
			weatherSymbol.setImageBitmap(symbolProvider.getIcon(getWeatherSymbolNumber(precRef.getValue(), cloudRef.getValue(),
					isTemperatureDataValid ? tempRef.getValue() : 10.0f, currentDate), currentDate, 0, 0));			
		} else {
			weatherSymbol.setImageDrawable(null);
		}
	}
	
	
	/**
	 * Builds a code additively: a base of 300000 when cloudCover ≥ 0.9, else 100000 in daylight or
	 * 200000 otherwise, then +20000 above 0.1 cloud, then a precipitation step. Example: cloud
	 * 0.5, daylight, precipitation 1.0 and temperature 5 give 100000 + 20000 + 1000 = 121000.
	 */
	private int getWeatherSymbolNumber(float precipitation, float cloudCover, float temperature, Calendar date)
	{
		int symbol = 300000;
		if (cloudCover < 0.9f) {
			symbol = SunCalculations.isDayLightAtDate2(date, longitude, latitude) ? 100000 : 200000;			
		}
		
		if(cloudCover > 0.1f) {
			symbol += 20000;
		}

		if(precipitation > 0.1f) {
			// Above 1 degree the thousands digit is used, otherwise the hundreds digit; within
			// each, up to 0.5 maps to 3, up to 2.0 to 1, and more to 2.
			if(temperature > 1) {
				if(precipitation <= 0.5f) {
					symbol += 3000;
				} else if(precipitation <= 2.0f) {
					symbol += 1000;
				} else {
					symbol += 2000;
				}
			} else {
				if(precipitation <= 0.5f) {
					symbol += 300;
				} else if(precipitation <= 2.0f) {
					symbol += 100;
				} else {
					symbol += 200;
				}
			}
		}				
	
		return symbol;	
	}
		
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The translation is undone after drawing so that children and later drawing are not
		// shifted; a positive pivot means the box sits above the point, so the downward triangle
		// is used.
		canvas.translate(triangleTranslationX, 0);
		canvas.drawPath(getPivotY() > 0 ? trianglePathBottom : trianglePathTop, trianglePaint);
		canvas.translate(-triangleTranslationX, 0);
	}
}

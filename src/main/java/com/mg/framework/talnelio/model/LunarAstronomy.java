/*
 * Computes a Julian day from a Calendar and, from it, a signed lunar illumination percentage.
 * getMoonIllumination calls julianDay and then computeMoonIllumination. That method solves
 * Kepler's equation for the sun's longitude, then applies periodic corrections to the moon's mean
 * longitude. Each computeMoonIllumination call also overwrites the static moonAge, which all
 * callers share.
 */
package com.mg.framework.talnelio.model;

import java.util.Calendar;

public class LunarAstronomy {
	
	private static double moonAge;

	/**
	 * Arctangent without Math.atan: negatives are mirrored, and values above 1 are inverted and
	 * later taken from π/2. Each loop pass applies tan(θ − π/6) = (a√3 − 1)/(a + √3) until a ≤
	 * π/12, then a rational fit handles the small angle and one π/6 is added back per counted
	 * step.
	 */
	private static double atan(double d) {
		double a = d;
		double b;
		int mFlag = 0;
		double x;
		int kFlag = 0;

		if (a < 0.0) {
			a = -a;
			mFlag = 1;
		}

		if (a > 1.0) {
			a = 1 / a;
			kFlag = 1;
		}

		// reduce the argument below PI/12, counting the PI/6 steps
		for (b = 0; a > PI_OVER12; b++) {
			a = (a * sq3 - 1.0) * (1.0 / (a + sq3));
		}

		x = a * a;
		a = a
				* (0.55913709 / (1.4087812 + x) + 0.60310579 - x * 0.05160454);
		for (; b > 0; b--) {
			a = PI_OVER6 + a;
		}

		if (kFlag != 0)
			a = Math.PI / 2.0 - a;
		if (mFlag != 0)
			a = -a;

		return a;
	}

	// PI/12
	private static final double PI_OVER12 = 0.2617993877991494;
	// PI/6
	private static final double PI_OVER6 = 0.5235987755982988;
	// Square Root of 3
	private static final double sq3 = 1.7320508075688772;

	public static double julianDay(Calendar calendar) {

		// A null calendar means the current time; the probe below also falls back to the current
		// time if reading the calendar throws NullPointerException.
		if (calendar == null) {
			calendar = Calendar.getInstance();
		}

		// fall back to the current time if the calendar cannot be read
		try {

			calendar.get(Calendar.HOUR_OF_DAY);

		} catch (final NullPointerException ex) {

			calendar = Calendar.getInstance();
		}

		// extract the julian date from the date provided
		// as the calendar argument
		final long year = calendar.get(Calendar.YEAR);
		final int month = calendar.get(Calendar.MONTH); // 0..11
		final int day = calendar.get(Calendar.DATE); // 1..31
		final int hour = calendar.get(Calendar.HOUR_OF_DAY); // 0..23
		final int minute = calendar.get(Calendar.MINUTE); // 0..59
		final int second = calendar.get(Calendar.SECOND); // 0..59
		
		long iyear = 0;
		int iB = 0;

		// month is 0:11
		int im = month + 1;
		int id = day;
		// Fraction of the day, e.g. 12:00:00 gives 43200 / 86400 = 0.5.
		double dfrac = (second + 60L * (minute + hour * 60L)) / 86400.0;
		
		double gggf = 1;

		
		// January and February count as months 13 and 14 of the previous year.
		if (im <= 2) {
			iyear = year - 1;
			im = im + 12;
		} else {
			iyear = year;
		}

		// Test whether to change to Gregorian calendar.
		if (year >= 1582) {
			if (year != 1582) {
				gggf = 1;
			} else {
				if (month >= 9) {
					if (month != 9) {
						gggf = 1;
					} else {
						if (id >= 5) {
							gggf = 1;
						} else {
							gggf = 0;
						}
					}
				} else {
					gggf = 0;
				}
			}

		} else {
			gggf = 0;
		}
		
		if(gggf == 1) {
			int iA = (int) (iyear / 100);
			iB = (2 - iA) + iA / 4;
		}

		// The − 1524.5 term puts midnight on a half day, to which dfrac adds the time of day.
		final double juldate = (long) (365.25 * (iyear + 4716))
				+ (int) (30.6001 * (im + 1)) + id + iB - 1524.5
				+ dfrac;

		return juldate;


	}

	public static double getMoonIllumination(Calendar calendar) {
		double dJulianDate = julianDay(calendar);
		return computeMoonIllumination(dJulianDate);
	}

	/**
	 * Uses floor so negatives wrap into [0, 360): −30 gives 330.
	 */
	private static double normalizeDegrees(double x) {
		return x - Math.floor(x / 360.0) * 360.0;
	}

	private static double toRadians(double angdeg) {
		double angrad;
		angrad = 0.017453292519943295 * angdeg;
		return angrad;
	}

	private static double toDegrees(double angrad) {

		double angdeg;
		angdeg = 57.29577951308232 * angrad;
		return angdeg;
	}

	/**
	 * Newton's method on E − e sin E = M with e = 0.016718: M arrives in degrees and E returns in
	 * radians, with no iteration cap, only the 1e-6 residual test.
	 */
	@SuppressWarnings("unused")
	public static double solveKepler(double angnegmod) {

		final double epsilon = 0.000001;
		double eccentricity = 0.016718;
		double xRadEccAnomaly;
		double difference;
		double angAnomaly = angnegmod;
		angAnomaly = toRadians(angAnomaly);
		xRadEccAnomaly = angAnomaly;
		double x;
		do {
			x = xRadEccAnomaly - Math.sin(xRadEccAnomaly) * eccentricity - angAnomaly;
			xRadEccAnomaly = xRadEccAnomaly - x / (1.0 - Math.cos(xRadEccAnomaly) * eccentricity);
			difference = Math.abs(x) - epsilon;
		} while (difference > 0.0);
		return xRadEccAnomaly;
	}

	public static double computeMoonIllumination(double dJulianDate) {

		double frad = 0.017453292519943295;
		double lunar_longitude_degree;
		double sun_equation_rad;
		double sun_equation_degree;
		double sun_longitude_degree;
        double jD = dJulianDate - 2444238.5;

		double xSunMeanAnomaly;
		double dSunLongitude;

		dSunLongitude = normalizeDegrees(normalizeDegrees((360 / 365.242191) * jD) + 278.83354 - 282.596403);
		xSunMeanAnomaly = solveKepler(dSunLongitude);
		// Turns eccentric anomaly into true anomaly via tan(ν/2) = √((1+e)/(1−e)) tan(E/2) and the
		// local atan; doubling gives ν in degrees.
		sun_equation_rad = Math.sqrt((1 + 0.016718) / (1 - 0.016718));
		sun_equation_rad *= Math.tan(xSunMeanAnomaly / 2);
		sun_equation_rad = atan(sun_equation_rad);
		sun_equation_degree = toDegrees(sun_equation_rad) * 2.0;
		sun_longitude_degree = normalizeDegrees(sun_equation_degree + 282.596403);
		double xmoon_mean_longitude = normalizeDegrees(13.1763966 * jD + 64.975464);
		double dMoonMeanAnomaly = normalizeDegrees(xmoon_mean_longitude - 0.1114041 * jD - 349.383063);
		double dMoonMeanElongation;
		dMoonMeanElongation = xmoon_mean_longitude - sun_longitude_degree;
		double dEvection = 1.2739 * Math.sin(toRadians(2 * dMoonMeanElongation - dMoonMeanAnomaly));
		double dAnnualEquation = 0.1858 * Math.sin(toRadians(dSunLongitude));
		double dDelta2 = dMoonMeanAnomaly + dEvection - dAnnualEquation - 0.37 * Math.sin(toRadians(dSunLongitude));
		double dEpsilon2 = 6.2886 * Math.sin(toRadians(dDelta2));
		double dEpsilon3 = 0.214 * Math.sin(toRadians(2 * dDelta2));
		lunar_longitude_degree = dEpsilon3 + (dEpsilon2 + (xmoon_mean_longitude + dEvection) - dAnnualEquation);
		double dEvection2 = 0.6583 * Math.sin(toRadians(2 * (lunar_longitude_degree - sun_longitude_degree)));
		lunar_longitude_degree = lunar_longitude_degree + dEvection2 - sun_longitude_degree;
		// Illumination is 100(1 − cos D)/2 for elongation D: 90 gives 50, 180 gives 100, and 270
		// gives 50, negated below because beyond 180 counts as waning.
		double lunar_phase = 100 * ((1 - Math.cos(frad * lunar_longitude_degree)) / 2.0);

		if (0 < normalizeDegrees(lunar_longitude_degree) - 180) {
			lunar_phase = -lunar_phase;
		}
		// moon age in days
		moonAge = (normalizeDegrees(lunar_longitude_degree) / 360.0) * 29.53058868;
		return lunar_phase;

	}

}

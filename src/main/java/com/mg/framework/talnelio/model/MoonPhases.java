package com.mg.framework.talnelio.model;

import java.util.Calendar;

public class MoonPhases {

	public static int getPhaseIndex(Calendar calendar) {
		return computePhaseIndex(calendar);
	}
	
	/**
	 * Maps signed illumination in percent (negative while waning) to icons 0 to 7 in phase order.
	 * |x| < 1 gives 0 and |x| >= 98 gives 4. For example, 50 gives 2 and -50 gives 6.
	 */
	public static int computePhaseIndex(Calendar calendar) {

		final double moonIllum = LunarAstronomy.getMoonIllumination(calendar);
		int icon = 0;

		// Waning moon
		if (moonIllum < 0) {

			if (moonIllum > -1) {
				// New Moon
				icon = 0;
			} else if (moonIllum > -46) {
				// Waning Crescent
				icon = 7;
			} else if (moonIllum > -55) {
				// Last Quarter
				icon = 6;
			} else if (moonIllum > -98) {
				// Waning Gibbous
				icon = 5;
			} else {
				// Full Moon
				icon = 4;
			}

		} else {

			if (moonIllum < 1) {
				// New Moon
				icon = 0;
			} else if (moonIllum < 46) {
				// Waxing Crescent
				icon = 1;

			} else if (moonIllum < 55) {
				// First Quarter
				icon = 2;

			} else if (moonIllum < 98) {
				// Waxing Gibbous
				icon = 3;

			} else {
				// Full Moon
				icon = 4;
			}
		}

		return icon;

	}

}

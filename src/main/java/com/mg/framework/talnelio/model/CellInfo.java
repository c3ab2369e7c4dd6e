/*
 * Mutable record of one cell's identity, coverage range, sample count and position; both
 * coordinates start at the INVALID sentinel until set.
 */
package com.mg.framework.talnelio.model;

public class CellInfo {
	public static float INVALID = 100000f;
	public float latitude = INVALID;
	public float longitude = INVALID;
	public double range;
	public String cellId;
	public int lac;
	public int mcc;
	public int mnc;
	public int nbSamples;
}

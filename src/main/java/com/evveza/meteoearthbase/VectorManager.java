package com.evveza.meteoearthbase;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

public class VectorManager {

	// Enumerators
	public enum VectorType {
		VT_Dot, VT_Line, VT_Spline, VT_Polygon
	}

	public enum VectorShapeType {
		VST_Square, VST_Circle
	}

	public enum VectorScaleType {
		VSCT_Pixels, VSCT_Degrees
	}

	// Public class interfaces
	public static class Vector {

		// private enumerators
		private VectorType type;
		private VectorShapeType shapeType;
		private VectorScaleType scaleType;

		private VectorPoint[] points;

		private boolean isValid;

		public float width;
		public float borderWidth;

		public float colorR;
		public float colorG;
		public float colorB;
		public float colorA;
		public float colorBorderR;
		public float colorBorderG;
		public float colorBorderB;
		public float colorBorderA;

		public float alpha;

		// index in its manager
		int index;

		/**
		 * Invalidate this vector, so its points are sent to the controller
		 * again on the next update.
		 */
		private void invalidate() {

			isValid = false;
		}

		/**
		 * Initialize a vector, set its type, shape type and scale type
		 * 
		 * @param type
		 * @param shapeType
		 * @param scaleType
		 */
		private Vector(VectorType type, VectorShapeType shapeType, VectorScaleType scaleType) {

			this.type = type;
			this.shapeType = shapeType;
			this.scaleType = scaleType;

			points = new VectorPoint[0];

			isValid = false;

			width = 10.0f;
			borderWidth = 2.0f;
			colorR = 1.0f;
			colorG = 1.0f;
			colorB = 1.0f;
			colorA = 1.0f;
			colorBorderR = 0.0f;
			colorBorderG = 0.0f;
			colorBorderB = 0.0f;
			colorBorderA = 1.0f;

			alpha = 1.0f;
		}

		/**
		 * Update points of this vector with native code
		 * 
		 * @param deltaTime
		 * @param controller
		 */
		private void updatePointsWithDeltaTime(float deltaTime, EarthController controller) {

			// Style and colour are sent every update; alpha scales both fill and border opacity.
			controller.UpdateVector(index, points.length, type.ordinal(), shapeType.ordinal(), scaleType.ordinal(), width,
					borderWidth, colorR, colorG, colorB, colorA*alpha, colorBorderR, colorBorderG, colorBorderB,
					colorBorderA*alpha);

			// Points are only resent after a change or after the vector count was reset.
			if (!isValid) {

				// Update all the points for this vector
				for (int i = 0, l = points.length; i < l; ++i) {

					VectorPoint p = points[i];
					controller.UpdateVectorPoint(index, i, p.longitude, p.latitude, p.scale);
				}

				isValid = true;
			}
		}

		/**
		 * Set the number of points for this vector.
		 * 
		 * @param numPoints
		 */
		public void setNumPoints(int numPoints) {

			// Replaces all points with fresh ones at zero coordinates and scale; earlier positions
			// are lost.
			points = new VectorPoint[numPoints];

			for (int i = 0; i < numPoints; ++i) {

				points[i] = new VectorPoint();
			}

			isValid = false;
		}

		/**
		 * Set a position (longitude/latitude) and a scale for a point of the
		 * vector.
		 * 
		 * @param pointIndex
		 * @param longitude
		 * @param latitude
		 * @param scale
		 */
		public void setPointAtIndex(int pointIndex, float longitude, float latitude, float scale) {

			// pointIndex must be below the count given to setNumPoints, or the array access
			// throws.
			VectorPoint pt = points[pointIndex];
			pt.longitude = longitude;
			pt.latitude = latitude;
			pt.scale = scale;

			isValid = false;
		}
	}

	// Private class interfaces
	private static class VectorPoint {

		public float longitude;
		public float latitude;
		public float scale;
	}

	// Vectors by key
	private Dictionary<String, Vector> vectors;

	private boolean numVectorsIsValid;

	VectorManager() {

		vectors = new Hashtable<String, Vector>();

		numVectorsIsValid = false;
	}

	public Vector createVectorForKey(String vectorKey, VectorType vectorType, VectorShapeType vectorShapeType,
			VectorScaleType vectorScaleType) {

		Vector vec = new Vector(vectorType, vectorShapeType, vectorScaleType);
		// The index is the vector's slot on the controller side; a vector put under an existing
		// key takes over that key's slot, so indices stay contiguous from 0.
		Vector old = vectors.get(vectorKey);
		vec.index = (old != null) ? old.index : vectors.size();

		vectors.put(vectorKey, vec);

		numVectorsIsValid = false;

		return vec;
	}

	public void removeVectorForKey(String vectorKey) {

		Vector vec = vectors.get(vectorKey);
		if (vec != null) {

			Enumeration<Vector> it = vectors.elements();
			while (it.hasMoreElements()) {

				Vector vector = it.nextElement();
				// Closes the gap left by the removed vector so the remaining indices stay
				// contiguous.
				if (vector.index > vec.index)
					vector.index--;
			}

			vectors.remove(vectorKey);
			numVectorsIsValid = false;
		}
	}

	void updateVectorsWithDeltaTime(float deltaTime, EarthController controller) {

		// After any add or remove the controller is resized first, then every vector is
		// invalidated so all points are resent against the new layout.
		if (!numVectorsIsValid) {

			controller.SetNumVectors(vectors.size());
		}

		Enumeration<Vector> it = vectors.elements();
		while (it.hasMoreElements()) {

			Vector vector = it.nextElement();
			if (!numVectorsIsValid) {

				vector.invalidate();
			}

			vector.updatePointsWithDeltaTime(deltaTime, controller);
		}

		numVectorsIsValid = true;
	}

	public Vector vectorForKey(String vectorKey) {

		return vectors.get(vectorKey);
	}
}

/*
 * Holds one GETransform2D per index, alongside public scale, row and column arrays and a center.
 * It flattens a transform's affine matrices into six-element arrays.
 */
package org.welvirel.tnd.view.mapstatic;

import com.elnotra.core.mapengine.GETransform2D;

public class TransformManager {

	public static final String TAG = "TransformManager";

	public GETransform2D transforms[];

	public int imageSize;

	public int scales[];
	public int rows[];
	public int cols[];
	public double centerX;
	public double centerY;

	/**
	 * Copies the first two columns of all three matrix rows in row order: [m00, m01, m10, m11,
	 * m20, m21]. i must be a valid index into transforms.
	 */
	public double[] getR2VAffine(int i) {
		double[] arr = new double[6];
		arr[0] = transforms[i].getR2VAffine().mMat[0][0];
		arr[1] = transforms[i].getR2VAffine().mMat[0][1];
		arr[2] = transforms[i].getR2VAffine().mMat[1][0];
		arr[3] = transforms[i].getR2VAffine().mMat[1][1];
		arr[4] = transforms[i].getR2VAffine().mMat[2][0];
		arr[5] = transforms[i].getR2VAffine().mMat[2][1];

		return arr;
	}

	/**
	 * Same layout as getR2VAffine, read from the view-to-real matrix.
	 */
	public double[] getV2RAffine(int i) {
		double[] arr = new double[6];
		arr[0] = transforms[i].getV2RAffine().mMat[0][0];
		arr[1] = transforms[i].getV2RAffine().mMat[0][1];
		arr[2] = transforms[i].getV2RAffine().mMat[1][0];
		arr[3] = transforms[i].getV2RAffine().mMat[1][1];
		arr[4] = transforms[i].getV2RAffine().mMat[2][0];
		arr[5] = transforms[i].getV2RAffine().mMat[2][1];
		return arr;
	}
}

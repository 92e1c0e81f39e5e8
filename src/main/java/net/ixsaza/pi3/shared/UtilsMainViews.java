/*
 * Turns a pinch gesture's span change into a mode from 0 to maxMode, stepping whenever the span
 * grows or shrinks past successive powers of modeRatio.
 */
package net.ixsaza.pi3.shared;

public class UtilsMainViews {

	public static int adjustMode(int initialMode, int maxMode,
			float initialSpan, float currentSpan, float modeRatio) {
		int cellMode = initialMode;
		float[] modeRatios = new float[maxMode];
		float totalModeRatios = 1.0f;
		for (int i = 0; i < maxMode; i++) {
			totalModeRatios *= modeRatio;
			modeRatios[i] = totalModeRatios;
		}

		// Steps are checked largest first. With ratio 1.5 the thresholds are 1.5, 2.25 and 3.375;
		// spans 100 to 240 pass 2.25, adding 2.
		for (int i = maxMode - 1; i >= 0; i--)
			if (currentSpan > initialSpan * modeRatios[i]) {
				cellMode += i + 1;
				break;
			} else if (currentSpan < initialSpan / modeRatios[i]) {
				cellMode -= i + 1;
				break;
			}

		if (cellMode < 0)
			cellMode = 0;
		if (cellMode > maxMode)
			cellMode = maxMode;

		return cellMode;
	}

}

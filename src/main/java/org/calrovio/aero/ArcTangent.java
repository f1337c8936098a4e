package org.calrovio.aero;

public final class ArcTangent {
	
	// rational approximation of atan on the reduced range
	private static double approximate(double value) {
		double v2 = value * value;
		return ((((16.15364129822302 * v2 + 268.42548195503974) * v2 + 1153.029351540485) * v2 + 1780.406316433197) * v2 + 896.7859740366387) / (((((v2 + 58.95697050844462) * v2 + 536.2653740312153) * v2 + 1666.7838148816338) * v2 + 2079.33497444541) * v2 + 896.7859740366387) * value;
	}
	
	// range reduction for non-negative input (bounds are tan(pi/8) and tan(3pi/8))
	private static double reduce(double val) {
		// Each branch maps input into the reduced range. For example, val=1 gives pi/4 +
		// approximate(0).
		if (val < 0.41421356237309503) {
			return approximate(val);
		} else if (val > 2.414213562373095) {
			return 1.5707963267948966 - approximate(1.0 / val);
		}
		return 0.7853981633974483 + approximate((val - 1) / (val + 1));
	}
	
	// arctangent of any value
	public static double atan(double value) {
		// Uses atan(-x) = -atan(x), so reduce only ever sees non-negative values. Zero takes the
		// negative branch and returns -0.0.
		return ((value > 0.0) ? reduce(value) : -(reduce(-value)));
	}
}

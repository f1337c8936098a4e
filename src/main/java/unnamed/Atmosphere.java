package unnamed;

/**
 * Represents the atmospheric characteristics at a particular altitude {@link #altitude} above
 * Sea Level.
 */
public final class Atmosphere
{
	/**
	 * Altitude is in feet; pressureToAltitude and computeDensityAltitude add it directly to
	 * pressure-derived values.
	 */
	public float altitude; // Feet
	public int temperature; // Celcius
	public int humidity; // (0-100%)
	public float pressure; // hPa ~ 1013 at sea level
	public double densityAltitude;

	/**
	 * Result is (1 - (pressure/1013.25)^0.190263) * psrl. 1013.25 gives 0, lower pressure gives a
	 * positive value, 0 gives psrl, and a negative pressure gives NaN.
	 */
	public final static float pressureToAltitude(final float pressure)
	{
		final double p0 = 1013.25; // standard sea level pressure
		final double powerFactor = 0.190263;
		// 1-(pressure/p0)^.190263
		final double psrl = 145440.68806089176013614672300206;
		final double base = pressure / p0;
		double power;
		// base^powerFactor, computed without Math.pow
		if (base == 0.0)
		{
			power = 0.0;
		}
		else if (base == 1.0)
		{
			power = 1.0;
		}
		else
		{
			long whole = (long) Math.floor(powerFactor);
			if (powerFactor == whole)
			{
				double product = base;
				for (long n = 1; n < whole; n++)
					product *= base;
				power = product;
			}
			else if (base > 0.0)
			{
				// exp(powerFactor * ln(base)) summed as a series
				double x = powerFactor * MathUtil.log(base);
				if (x != 0.0)
				{
					double sum = 1.0;
					boolean negative = x < 0.0;
					if (negative)
						x = -x;
					double term = x;
					// Taylor series for exp up to x^48/48!. |x| is small here, so it has converged
					// long before that. A negative exponent is summed as positive and then
					// inverted, so the terms never alternate in sign.
					for (long n = 2; n < 50; n++)
					{
						sum += term;
						term = term * x / n;
					}
					power = negative ? 1.0 / sum : sum;
				}
				else
				{
					power = 1.0;
				}
			}
			else
			{
				power = Double.NaN;
			}
		}
		return (float) ((1 - power) * psrl);
	}

	public final void computeDensityAltitude()
	{
		// Uses the atmosphere specified to calculate the Density Altitude in feet:
		// pressure altitude corrected by the deviation from the standard temperature.
		try
		{
			float elevation = altitude, pressureSeaLevel = pressure, temperatureAtAltitude = temperature;
			float pressureAltitude = elevation + pressureToAltitude(pressureSeaLevel);
			// Standard temperature falls 1.98 per 1000 ft from 15, and each degree above it adds
			// 120. Example: elevation 1000, pressure 1013.25 and 20 C give 1000 + 120 * 6.98 =
			// 1837.6.
			densityAltitude = pressureAltitude + (120 * (temperatureAtAltitude - (15 - (1.98f * elevation / 1000f))));
		} catch (Exception e)
		{
			densityAltitude = -1000;
		}
	}

	public final Atmosphere withAltitude(int newAltitude)
	{
		// Adapts the atmosphere values for a new altitude. This uses suitable approximations
		// of actual attributes for correction.
		float diff = newAltitude - altitude;
		Atmosphere a = new Atmosphere();
		a.altitude = newAltitude;
		// Average temp decrease is approx 2 degrees C per 1000ft
		a.temperature = (int) (temperature + (diff * -0.00198f));
		a.humidity = (int) (humidity + (diff * 0.0005f)); // 5 per 10000ft
		a.pressure = pressure; // No air-pressure altitude adjustment
		a.computeDensityAltitude();
		return a;
	}
}

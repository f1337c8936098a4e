/*
 * Checks the program's numeric helpers and byte records against fixed expectations. MathUtil.log
 * and ArcTangent.atan are compared with java.lang.Math, then the Atmosphere altitude formulas and
 * the GeoUtils formatting, distance and bearing results are checked with worked numbers. Polygon
 * and ChartSlice records are written into a ByteArrayOutputStream and read back through the reader
 * helper. The same buffer is reset between records, so each read sees only the latest write. The
 * tests need no running MIDlet.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.calrovio.aero.ArcTangent;
import org.junit.Test;

/** The arithmetic, formatting and stream records that the screens rest on. */
public class NumbersAndRecordsTest {

	@Test
	public void naturalLogAndArcTangentFollowTheLibrary() {
		// Samples run from just above 0, through 1, up to a million, so the absolute 1e-9
		// tolerance is tested both where ln is tiny (ln 0.999 ≈ -0.001) and where it is about
		// 13.8.
		for (double x : new double[] { 0.001, 0.3, 0.5, 0.999, 1.0, 1.5, 2.0, 1013.25, 1e6 }) {
			assertEquals("ln " + x, Math.log(x), MathUtil.log(x), 1e-9);
		}
		// Zero and negative arguments must give NaN; Math.log(0) would be negative infinity, so
		// for 0 this helper departs from the library.
		assertTrue(Double.isNaN(MathUtil.log(0)));
		assertTrue(Double.isNaN(MathUtil.log(-2)));
		// The atan samples cover negative values, values near zero, 1 (π/4) and large magnitudes
		// such as 1e4 and -50, where the result approaches ±π/2.
		for (double x : new double[] { -50, -2.5, -1, -0.3, 0.1, 0.4142, 0.5, 1, 2.4142, 3, 1e4 }) {
			assertEquals("atan " + x, Math.atan(x), ArcTangent.atan(x), 1e-9);
		}
	}

	@Test
	public void atmosphereGivesPressureAndDensityAltitude() {
		// Pressure altitude is in feet: 0 at the standard 1013.25 hPa, positive when pressure is
		// lower (1000 hPa ≈ 364 ft) and negative when it is higher (1058 hPa ≈ -1201 ft).
		assertEquals(0f, Atmosphere.pressureToAltitude(1013.25f), 0.5f);
		assertEquals(364f, Atmosphere.pressureToAltitude(1000f), 2f);
		assertEquals(-1201f, Atmosphere.pressureToAltitude(1058f), 1f);

		// The fields are public and are assigned directly, which cannot trigger any computation,
		// so computeDensityAltitude must be called after the last assignment.
		Atmosphere a = new Atmosphere();
		a.altitude = 5000;
		a.temperature = 30;
		a.pressure = 1013;
		a.computeDensityAltitude();
		// By the formula checked below: 5000 + 6.8 + 120 × (30 − (15 − 1.98 × 5)) = 5006.8 + 120 ×
		// 24.9 = 7994.8, which is within 2 of 7995.
		assertEquals(7995, a.densityAltitude, 2);

		// 1000 ft up: about 2 degrees colder, same pressure.
		Atmosphere up = a.withAltitude(6000);
		assertEquals(6000f, up.altitude, 0f);
		// 30 − 1.98 would be 28.02, but the result must equal 28 exactly, so the fraction is
		// dropped.
		assertEquals(28, up.temperature);
		assertEquals(1013f, up.pressure, 0f);
		// Recomputed for the new altitude with the stored 28 degrees: 6000 + 6.8 + 120 × (28 − (15
		// − 11.88)) = 6006.8 + 120 × 24.88 = 8992.4.
		assertEquals(up.altitude + 6.8 + 120 * (28 - (15 - 1.98 * 6)), up.densityAltitude, 1);
		// The factor 3.28084 converts metres to feet, so 200 m is 656.2 ft; adding the same 6.8
		// that goes with 1013 hPa gives 663.0, and dividing by 100 gives flight level 6.63.
		assertEquals((200 * 3.28084f + 6.8f) / 100, GeoUtils.flightLevel(200, 1013), 0.01f);
	}

	@Test
	public void coordinatesTimesAndDistancesAreFormatted() {
		assertEquals("47.5", GeoUtils.formatCoord(47.55, 1));
		assertEquals("-8.2", GeoUtils.formatCoord(-8.25, 3));
		// Values between -1 and 0 must keep their minus sign, even though their integer part, 0,
		// has no sign of its own.
		assertEquals("0.5", GeoUtils.formatCoord(0.5, 1));
		assertEquals("-0.5", GeoUtils.formatCoord(-0.5, 1));
		// 3725 s is 1 h 2 min 5 s, and each field is padded to two digits.
		assertEquals("01:02:05", GeoUtils.formatTime(3725));
		assertEquals("00:00:00", GeoUtils.formatTime(0));
		// 100 hours does not fit in two digits, so the output is capped at all nines instead of
		// showing 100:00:00.
		assertEquals("99:99:99", GeoUtils.formatTime(100 * 3600));
		// appendPadded adds leading zeros up to the width but never cuts the number: 7 at width 3
		// gives 007, while 12345 at width 2 stays whole.
		StringBuffer sb = new StringBuffer();
		GeoUtils.appendPadded(sb, 7, 3);
		GeoUtils.appendPadded(sb, 12345, 2);
		assertEquals("00712345", sb.toString());

		// Arguments are longitude, then latitude. One degree along a meridian counts as 60
		// nautical miles of 1852 m, which is 111120 m.
		assertEquals(111120, GeoUtils.distanceMeters(8.5, 47, 8.5, 48), 1);
		// distanceDeg scales a longitude difference by the cosine of the latitude: 1/60° east at
		// 47° counts as 1/60 × 0.682 ≈ 0.01137.
		assertEquals(1.0 / 60 * Math.cos(Math.toRadians(47)), GeoUtils.distanceDeg(8.5, 47, 8.5 + 1.0 / 60, 47), 1e-9);
	}

	@Test
	public void bearingIsTheTrueCourseAtAnyLatitude() {
		// Bearings are in degrees clockwise from north, so due west is 270, not -90.
		assertEquals(90, GeoUtils.bearing(8.5, 50, 8.6, 50), 1e-9);
		assertEquals(270, GeoUtils.bearing(8.5, 50, 8.4, 50), 1e-9);
		assertEquals(0, GeoUtils.bearing(8.5, 50, 8.5, 50.1), 1e-9);
		assertEquals(180, GeoUtils.bearing(8.5, 50, 8.5, 49.9), 1e-9);
		// A longitude step of 0.1 / cos 47° ≈ 0.1466 covers the same ground as 0.1° of latitude,
		// so each diagonal must come out at 45° off the axes; if the cosine were ignored,
		// atan2(0.1466, 0.1) would give about 56°.
		double east = 0.1 / Math.cos(Math.toRadians(47));
		assertEquals(45, GeoUtils.bearing(8.5, 47, 8.5 + east, 47.1), 0.01);
		assertEquals(135, GeoUtils.bearing(8.5, 47, 8.5 + east, 46.9), 0.01);
		assertEquals(225, GeoUtils.bearing(8.5, 47, 8.5 - east, 46.9), 0.01);
		assertEquals(315, GeoUtils.bearing(8.5, 47, 8.5 - east, 47.1), 0.01);
		// Southern and western coordinates (negative values) work the same way.
		assertEquals(90, GeoUtils.bearing(-70, -33, -69, -33), 1e-9);
	}

	/**
	 * Reads a snapshot of what has been written so far. After bytes.reset() and a new write, a
	 * fresh reader sees only the new record.
	 */
	private static DataInputStream reader(ByteArrayOutputStream bytes) {
		return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
	}

	@Test
	public void polygonsRoundTripThroughTheirStream() throws IOException {
		Polygon p = new Polygon();
		p.name = "LSZH 14";
		p.description = "$ANGLE=3.5";
		p.type = 3;
		p.color = 0x00ff00;
		p.latitudes = new double[] { 47.45, 47.46 };
		p.longitudes = new double[] { 8.55, 8.56 };
		p.altitudes = new float[] { 432, 433 };
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		p.write(new DataOutputStream(bytes));
		// The constructor reads the fields in the order in which write emitted them.
		Polygon back = new Polygon(reader(bytes));
		assertEquals(p.name, back.name);
		assertEquals(p.description, back.description);
		assertEquals(3, back.type);
		assertEquals(0x00ff00, back.color);
		// A delta of 0 means the coordinates survive the round trip exactly; doubles such as 47.45
		// would change if they were narrowed to float.
		assertArrayEquals(p.latitudes, back.latitudes, 0);
		assertArrayEquals(p.longitudes, back.longitudes, 0);
		assertArrayEquals(p.altitudes, back.altitudes, 0);

		// White (0xFFFFFF) is read as colour 0.
		p.color = 0xFFFFFF;
		// The reset empties the buffer, so the second record is read on its own and not behind the
		// first.
		bytes.reset();
		p.write(new DataOutputStream(bytes));
		assertEquals(0, new Polygon(reader(bytes)).color);
	}

	@Test
	public void chartSlicesReadTheirDownloadAndRoundTripTheirIndex() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// The download layout is built by hand: image length, image bytes, width, height, grid
		// column, grid row, then four latitude/longitude pairs of doubles.
		out.writeInt(3);
		out.write(new byte[] { 1, 2, 3 });
		out.writeInt(100);
		out.writeInt(120);
		out.writeInt(4);
		out.writeInt(5);
		for (int i = 0; i < 4; i++) {
			out.writeDouble(47 - i);
			out.writeDouble(8 + i);
		}
		ChartSlice slice = ChartSlice.read(reader(bytes));
		assertArrayEquals(new byte[] { 1, 2, 3 }, slice.getImageBytes());
		assertEquals(100, slice.width);
		assertEquals(120, slice.height);
		assertEquals(4, slice.gridColumn);
		assertEquals(5, slice.gridRow);
		// Each latitude is the first double of its pair, kept in write order: 47 − i for i = 0..3.
		assertArrayEquals(new double[] { 47, 46, 45, 44 }, slice.lats, 0);

		// recordIndex is not in the download layout. It is set here and then written by write in
		// the index layout, which readIndexed reads back.
		slice.recordIndex = 9;
		bytes.reset();
		slice.write(new DataOutputStream(bytes));
		ChartSlice back = ChartSlice.readIndexed(reader(bytes));
		assertEquals(9, back.recordIndex);
		assertEquals(4, back.gridColumn);
		assertEquals(5, back.gridRow);
		assertEquals(100, back.width);
		assertEquals(120, back.height);
		assertArrayEquals(slice.lons, back.lons, 0);

		bytes.reset();
		// An image length of -1 must make read throw IOException rather than try to read a
		// negative number of bytes.
		new DataOutputStream(bytes).writeInt(-1);
		try {
			ChartSlice.read(reader(bytes));
			// This line is reached only if read returned normally. AssertionError is not an
			// IOException, so the catch below does not swallow it.
			throw new AssertionError("a negative image length is refused");
		} catch (IOException expected) {
		}
	}
}

/*
 * Builds the binary fixtures InFlight imports and places them in the emulator's phone file system.
 * The usual order is to clear a folder under the c/ root with root, build bytes with marks or map,
 * and store them there with write. Marks files carry named layers followed by each layer's
 * polygons. Map files carry a three by three grid of single-colour PNG tiles with their corner
 * coordinates.
 */
package unnamed;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/** Writes marks and map files in the formats LayerStore.downloadLayers and SliceMap.downloadMap read. */
final class Charts {
	private Charts() {
	}

	/** An empty folder in the phone's file root c/, as the emulator lays it out under user.home. */
	static File root(String folder) {
		File dir = new File(System.getProperty("user.home"), ".microemulator/filesystem/c/" + folder);
		dir.mkdirs();
		for (File old : dir.listFiles()) {
			old.delete();
		}
		return dir;
	}

	/**
	 * Arguments come in latitude, longitude pairs, and an odd trailing value is dropped by the
	 * integer halving. Altitudes run 400, 401, ... so that each point differs.
	 */
	static Polygon polygon(String name, String description, int type, int colour, double... latLon) {
		Polygon p = new Polygon();
		p.name = name;
		p.description = description;
		p.type = type;
		p.color = colour;
		int n = latLon.length / 2;
		p.latitudes = new double[n];
		p.longitudes = new double[n];
		p.altitudes = new float[n];
		for (int i = 0; i < n; i++) {
			p.latitudes[i] = latLon[2 * i];
			p.longitudes[i] = latLon[2 * i + 1];
			p.altitudes[i] = 400 + i;
		}
		return p;
	}

	/** A marks file: version 1, the layers, 4660, each layer's polygons, 0, 22136. */
	static byte[] marks(Object... layersThenPolygons) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(1);
		int layers = 0;
		// Layers are counted first because the count precedes the layer headers.
		for (Object o : layersThenPolygons) {
			if (o instanceof String) {
				layers++;
			}
		}
		out.writeInt(layers);
		int id = 0;
		for (Object o : layersThenPolygons) {
			if (o instanceof String) {
				out.writeInt(++id);
				out.writeUTF((String) o);
				out.writeBoolean(true);
			}
		}
		// A fixed marker separates the layer table from the polygon sections, and a final 0 and
		// another marker close the file.
		out.writeInt(4660);
		id = 0;
		for (int i = 0; i < layersThenPolygons.length; i++) {
			if (layersThenPolygons[i] instanceof String) {
				id++;
				int count = 0;
				// This counts the Polygons that follow, up to the next String or the end of the
				// list.
				while (i + 1 + count < layersThenPolygons.length && layersThenPolygons[i + 1 + count] instanceof Polygon) {
					count++;
				}
				out.writeInt(id);
				out.writeInt(count);
				for (int k = 1; k <= count; k++) {
					((Polygon) layersThenPolygons[i + k]).write(out);
				}
			}
		}
		out.writeInt(0);
		out.writeInt(22136);
		return bytes.toByteArray();
	}

	/**
	 * A map file of three by three 100 px tiles, 0.1 degree each, the middle one over 46.95..47.05 N
	 * and 8.45..8.55 E; tile (x, y) has grid column x and row y, and its own colour.
	 */
	static byte[] map() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// The tile count follows the header, and each tile then gives its PNG length and bytes,
		// size, grid column and row, and four latitude, longitude corners.
		out.writeInt(0x1002);
		out.writeInt(9);
		for (int x = 0; x < 3; x++) {
			for (int y = 0; y < 3; y++) {
				// The colour steps with column and row, so each of the nine tiles gets its own
				// colour.
				byte[] png = tile(0x204060 + 0x300000 * x + 0x3000 * y);
				out.writeInt(png.length);
				out.write(png);
				out.writeInt(100);
				out.writeInt(100);
				out.writeInt(x);
				out.writeInt(y);
				// Row 0 has its top at 47.15, so tile (1, 1) spans 47.05 down to 46.95 and 8.45 to
				// 8.55.
				double top = 47.15 - 0.1 * y, left = 8.35 + 0.1 * x;
				// The corners are top-left, top-right, bottom-left and bottom-right, each written
				// as latitude then longitude.
				double[][] corners = { { top, left }, { top, left + 0.1 }, { top - 0.1, left }, { top - 0.1, left + 0.1 } };
				for (double[] c : corners) {
					out.writeDouble(c[0]);
					out.writeDouble(c[1]);
				}
			}
		}
		out.writeInt(0x5678);
		return bytes.toByteArray();
	}

	static byte[] tile(int rgb) throws IOException {
		BufferedImage image = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 100; x++) {
			for (int y = 0; y < 100; y++) {
				image.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return png.toByteArray();
	}

	/**
	 * Writing replaces any existing file of that name.
	 */
	static File write(File dir, String name, byte[] data) throws IOException {
		File file = new File(dir, name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(data);
		}
		return file;
	}
}

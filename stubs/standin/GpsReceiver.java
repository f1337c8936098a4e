/*
 * Device stand-in for a GPS receiver that sends NMEA sentences (GPGGA, GPVTG), as InFlight reads
 * them over socket:// and btspp:// URLs. It sends the lines of a text file given at start to
 * every client, one sentence group (from one $GPGGA line to the next) a second, from the first
 * group again after the last:
 *
 *   java -cp target/lib/inflight-stubs.jar:... standin.GpsReceiver FILE [--port 4129] [--bluetooth]
 *
 * --port serves TCP on 127.0.0.1; --bluetooth offers the Serial Port service (UUID 0x1101) on
 * BlueCove's emulated stack (-Dbluecove.stack=emulator, see the README).
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

public final class GpsReceiver implements Runnable {
	private final List<byte[]> groups = new ArrayList<byte[]>();
	private final List<OutputStream> clients = new CopyOnWriteArrayList<OutputStream>();

	public GpsReceiver(File nmea) throws IOException {
		StringBuilder group = new StringBuilder();
		for (String line : Files.readAllLines(nmea.toPath())) {
			if (line.startsWith("$GPGGA") && group.length() > 0) {
				groups.add(group.toString().getBytes("US-ASCII"));
				group.setLength(0);
			}
			if (line.trim().length() > 0) {
				group.append(line.trim()).append("\r\n");
			}
		}
		if (group.length() > 0) {
			groups.add(group.toString().getBytes("US-ASCII"));
		}
	}

	/** Serves TCP clients on 127.0.0.1 at the port (a free one for 0), and tells which. */
	public int serveTcp(int port) throws IOException {
		final ServerSocket server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
		background(() -> {
			while (true) {
				Socket client = server.accept();
				clients.add(client.getOutputStream());
			}
		});
		return server.getLocalPort();
	}

	/** Offers the Serial Port service on the local Bluetooth device. */
	public void serveBluetooth() throws IOException {
		final StreamConnectionNotifier service = (StreamConnectionNotifier) Connector
				.open("btspp://localhost:" + new UUID(0x1101) + ";name=GPS Receiver");
		background(() -> {
			while (true) {
				StreamConnection client = service.acceptAndOpen();
				clients.add(client.openOutputStream());
			}
		});
	}

	private interface Loop {
		void run() throws IOException;
	}

	private static void background(Loop loop) {
		Thread thread = new Thread(() -> {
			try {
				loop.run();
			} catch (IOException e) {
				System.out.println("GPS receiver: " + e);
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

	public void run() {
		for (int next = 0;; next++) {
			byte[] group = groups.get(next % groups.size());
			for (OutputStream client : clients) {
				try {
					client.write(group);
					client.flush();
				} catch (IOException gone) {
					clients.remove(client);
				}
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	public static void main(String[] args) throws IOException {
		GpsReceiver receiver = new GpsReceiver(new File(args[0]));
		for (int i = 1; i < args.length; i++) {
			if (args[i].equals("--port")) {
				System.out.println("GPS receiver on 127.0.0.1:" + receiver.serveTcp(Integer.parseInt(args[++i])));
			} else if (args[i].equals("--bluetooth")) {
				receiver.serveBluetooth();
				System.out.println("GPS receiver offers its serial port over Bluetooth");
			}
		}
		receiver.run();
	}
}

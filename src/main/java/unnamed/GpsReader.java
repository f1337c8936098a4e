/*
 * Reads positions on its own thread from one of three sources chosen by the URL. "dummy" makes a
 * synthetic fix each second near the configured home point. "JSR179" hands the work to a
 * GpsReader2 device, which is checked every ten seconds. Any other URL is opened as a stream and
 * parsed as NMEA text. GGA sentences become GpsFix objects for update, which derives speed and
 * course from consecutive fixes; VTG sentences carry speed and course and go straight to publish.
 * After a VTG, the next two GGA fixes publish nothing.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public final class GpsReader implements Runnable {
    private String url;

    /**
     * Counts the bytes skipped while looking for '$', plus every character of a field after its
     * first; lastChar holds the latest of those field characters.
     */
    public int charCount;

    public char lastChar;

    private boolean running;

    private Thread thread;

    /**
     * Written by setUrl on another thread and read by the run loop; volatile so the loop sees the
     * change.
     */
    private volatile boolean restartRequested;

    private GpsFix position;

    /**
     * The latest speed and course record, from a VTG sentence or derived from two fixes;
     * publish(null) leaves it null.
     */
    private ScreenPoint lastRecord;

    private GpsReader2 device;

    /**
     * The message of the last exception caught in the run loop; it is "--" until the first one.
     */
    public String status;

    private int fixCountdown;

    /**
     * Objects woken through GeoUtils.wakeAll on each publish, starting with the constructor's
     * listener.
     */
    private Vector listeners;

    private AppConfig settings;

    /**
     * Only stores the URL and the first listener; nothing is read until start is called.
     */
    public GpsReader(String path, Object listener) {
        this.url = "";

        this.charCount = 0;

        this.running = true;
        this.restartRequested = false;

        this.status = "--";
        this.fixCountdown = 0;

        this.listeners = new Vector();

        this.settings = AppConfig.getInstance();

        System.out.println("URL: " + path);
        this.url = path;

        this.listeners.addElement(listener);
    }

    public final GpsReader2 getDevice() {
        return device;
    }

    public final String getUrl() {
        return url;
    }

    /**
     * On failure device stays null, so the next ten-second pass in run tries again; run ignores
     * the result.
     */
    private boolean initJsr179() {
        System.out.println("Init GPS179...");
        try {
            device = new GpsReader2(this);
            return true;
        } catch (Throwable error) {
            return false;
        }
    }

    public final void addListener(Object owner) {
        listeners.addElement(owner);
    }

    public final void start() {
        thread = new Thread(this);
        thread.start();
    }

    /**
     * Switching away from JSR179 stops and drops the device. A live thread is interrupted with
     * restartRequested set, so it leaves its current mode and reads url again. A finished thread
     * is started again, and before start has ever been called nothing runs.
     */
    public final void setUrl(String path) {
        url = path;
        if (!"JSR179".equals(url)) {
            try {
                if (device != null) {
                    device.stop();
                    device = null;
                }
            } catch (Throwable error) {
                System.out.println("Error stopping 179: " + error.getMessage());
            }
        }
        if (thread != null) {
            if (thread.isAlive()) {
                try {
                    restartRequested = true;
                    thread.interrupt();
                } catch (Throwable error) {
                    ;
                }
            } else {
                start();
            }
        }
    }

    /**
     * Appends characters to buf up to a comma, CR or LF; the delimiter is consumed but not stored.
     * For "12.5,T" it fills "12.5" and returns false; it returns true when the field ends the
     * line.
     */
    private boolean readField(InputStream stream, StringBuffer buf) throws IOException {
        char ch = readChar(stream);
        while (ch != '\n' && ch != '\r' && ch != ',') {
            buf.append(ch);
            ch = readChar(stream);
            lastChar = ch;
            charCount = 1 + charCount;
        }
        return ch != ',';
    }

    /**
     * The next character; the end of the stream, when the receiver hangs up, throws, so the run
     * loop closes the connection and opens it again.
     */
    private static char readChar(InputStream stream) throws IOException {
        int ch = stream.read();
        if (ch < 0) {
            throw new IOException("End of stream");
        }
        return (char)ch;
    }

    /**
     * The end-of-line flag is dropped, so callers read a fixed number of fields in a fixed order
     * for each sentence.
     */
    private String readToken(InputStream stream) throws IOException {
        StringBuffer buf = new StringBuffer(10);
        readField(stream, buf);
        return buf.toString();
    }

    /**
     * An empty field gives 0. Other text that is not a number throws NumberFormatException, which
     * run's catch turns into the end of the connection.
     */
    private float readFloat(InputStream stream) throws IOException {
        String token = readToken(stream);
        if (token.length() <= 0) {
            return 0.0F;
        }
        return Float.parseFloat(token);
    }

    /**
     * An interrupt from setUrl only ends the pause early; the caller then checks restartRequested.
     */
    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (Exception error) {
            ;
        }
    }

    /**
     * Each outer pass stays in one mode until it ends, then closes any stream and waits five
     * seconds before reading url again.
     */
    public final void run() {
        StreamConnection conn = null;
        InputStream istream = null;
        OutputStream ostream = null;
        String line = "";

        while (this.running) {
            try {
                // A restart clears the VTG countdown, so derived records resume with the first
                // fixes from the new source.
                if (restartRequested) {
                    restartRequested = false;
                    fixCountdown = 0;
                }

                // The altitude is fixed at 200, and the time is the UTC time of day from the
                // system clock: 45270 seconds into the day gives 12:34:30.
                if (url.equals("dummy")) {
                    while (running && !restartRequested) {
                        GpsFix dummyPosition = new GpsFix();
                        long gmtTime = System.currentTimeMillis();
                        gmtTime /= 1000L;
                        dummyPosition.altitude = 200.0F;
                        dummyPosition.hours = (int)(gmtTime % 86400L / 3600L);
                        dummyPosition.minutes = (int)((gmtTime % 86400L % 3600L) / 60L);
                        dummyPosition.seconds = (int)((gmtTime % 86400L % 3600L) % 60L);
                        // Latitude moves with the seconds, so at 12:34:30 it is the home latitude
                        // plus 30 / 1500 = 0.02 degrees; longitude stays at home.
                        dummyPosition.latitude = settings.getHomeLatitude() + dummyPosition.seconds / 1500.0D;
                        dummyPosition.longitude = settings.getHomeLongitude();

                        update(dummyPosition);
                        try {
                            Thread.sleep(1000L);
                        } catch (Throwable sleep) {
                            ;
                        }
                    }
                } else if (url.equals("JSR179")) {
                    // Creates the device if there is none, otherwise lets it restart if stale,
                    // then waits ten seconds; an interrupt from setUrl cuts the wait short.
                    if (device == null) {
                        initJsr179();
                    } else {
                        device.restartIfStale();
                    }

                    try {
                        Thread.sleep(10000L);
                    } catch (Throwable error) {
                        ;
                    }
                } else {
                    // restartRequested is checked only after the one-second pause that follows
                    // opening both streams, before any command is written.
                    conn = (StreamConnection)Connector.open(url);
                    istream = conn.openInputStream();
                    ostream = conn.openOutputStream();


                    sleep(1000L);
                    if (!restartRequested) {
                        ostream.write(
                            "$PSRF151,01*0F\r\n$PSRF103,05,00,01,01*20\r\n".getBytes());
                        ostream.flush();

                        sleep(200L);
                        ostream.write("$STA\r\n".getBytes());
                        // Each inner pass skips to the next '$', reads the sentence code, and
                        // parses at most one sentence. Any other code ends the pass, and the rest
                        // of that line is skipped by the next search for '$'.
                        while (running && !restartRequested) {
                            // skip to the next sentence start and parse one sentence
                            while (true) {
                                char ch = readChar(istream);
                                if (ch != '$') {
                                    charCount = 1 + charCount;
                                    continue;
                                }

                                String lineCode = readToken(istream);
                                if (lineCode.equals("GPVTG")) {
                                    ScreenPoint record = new ScreenPoint();
                                    // The VTG countdown: GGA decrements it before update, so from
                                    // 3 the next two fixes see 2 and 1 and publish nothing, and
                                    // the third sees 0 and derives again.
                                    fixCountdown =  3;
                                    record.derived = false;

                                    // GPVTG carries two course fields and two speed fields. Only
                                    // the course tagged "T" is kept and only the speed tagged "N".
                                    float course = readFloat(istream);
                                    String courseRef = readToken(istream);
                                    if ("T".equalsIgnoreCase(courseRef)) {
                                        record.course = course;
                                    }

                                    course = readFloat(istream);
                                    courseRef = readToken(istream);
                                    if ("T".equalsIgnoreCase(courseRef)) {
                                        record.course = course;
                                    }

                                    float speed = readFloat(istream);
                                    String speedUnit = readToken(istream);
                                    if ("N".equalsIgnoreCase(speedUnit)) {
                                        record.speed = speed;
                                    }

                                    speed = readFloat(istream);
                                    speedUnit = readToken(istream);
                                    if ("N".equalsIgnoreCase(speedUnit)) {
                                        record.speed = speed;
                                    }
                                    publish(record);
                                    break;
                                }

                                if (lineCode.equals("GPGGA")) {
                                    String field;
                                    GpsFix fix = new GpsFix();
                                    if (fixCountdown > 0) {
                                        --fixCountdown;
                                    }

                                    // The hhmmss time field is read first, so with fewer than six
                                    // characters the time fields keep their defaults.
                                    field = readToken(istream);
                                    // hhmmss, with or without fractions; for example, "123456.00"
                                    // gives 12:34:56. Shorter fields leave the time at its defaults.
                                    if (field.length() >= 6) {
                                        fix.hours = Integer.parseInt(field.substring(0, 2));
                                        fix.minutes = Integer.parseInt(field.substring(2, 4));
                                        fix.seconds = Integer.parseInt(field.substring(4, 6));
                                    }
                                    field = readToken(istream);
                                    if (field.length() >= 4) {
                                        // The field is ddmm.mmmm, with two degree digits then
                                        // minutes: "4807.038" gives 48 + 7.038 / 60 = 48.1173
                                        // degrees.
                                        fix.latitude = (float)(Integer.parseInt(field.substring(0, 2)) + Double.parseDouble(field.substring(2)) / 60.0D);
                                    }
                                    String dir = readToken(istream);
                                    if ("S".equalsIgnoreCase(dir)) {
                                        fix.latitude = -fix.latitude;
                                    }
                                    field = readToken(istream);
                                    if (field.length() >= 5) {
                                        // Longitude uses three degree digits: "01131.000" gives 11
                                        // + 31 / 60 = 11.5167 degrees.
                                        fix.longitude = (float)(Integer.parseInt(field.substring(0, 3)) + Double.parseDouble(field.substring(3)) / 60.0D);
                                    }
                                    dir = readToken(istream);
                                    if ("W".equalsIgnoreCase(dir)) {
                                        fix.longitude = -fix.longitude;
                                    }
                                    field = readToken(istream);
                                    if (field.length() > 0) {
                                        fix.fixQuality = Integer.parseInt(field);
                                    }
                                    field = readToken(istream);
                                    if (field.length() > 0) {
                                        fix.satellites = Short.parseShort(field);
                                    }
                                    field = readToken(istream);
                                    if (field.length() > 0) {
                                        fix.horizontalAccuracy = Float.parseFloat(field);
                                    }
                                    field = readToken(istream);
                                    if (field.length() > 0) {
                                        fix.altitude = Float.parseFloat(field);
                                    }
                                    // Fields after altitude are left unread; the next search for
                                    // '$' skips them.
                                    update(fix);
                                }
                                break;
                            }
                        }
                    } else {
                        // restart requested while connecting: reconnect without the pause
                        continue;
                    }
                }
            } catch (Exception error) {
                // Any failure, such as the end of the stream or a bad number, ends this mode;
                // status keeps the message, and the finally block closes what was opened.
                status = error.getMessage();
                System.out.println(error);
            } finally {
                try {
                    if (istream != null) {
                        istream.close();
                        istream = null;
                    }
                    if (ostream != null) {
                        ostream.close();
                        ostream = null;
                    }
                    if (conn != null) {
                        conn.close();
                        conn = null;
                    }
                } catch (Exception error) {
                    ;
                }
            }
            new StringBuffer("EXITED!! : ").append(line).toString();
            try {
                istream.close();
                conn.close();
            } catch (Exception error) {
                ;
            }
            istream = null;
            conn = null;
            try {
                // This pause follows every pass: a restart request, an error, or the end of a
                // mode.
                Thread.sleep(5000L);
            } catch (Exception error) {
                ;
            }
        }
    }

    /**
     * The last fix passed to update; it is null before the first fix.
     */
    public final GpsFix getPosition() {
        return position;
    }

    public final ScreenPoint getLast() {
        return lastRecord;
    }

    /**
     * Stores the record, even when null, then wakes every listener in the order they were added.
     */
    public final void publish(ScreenPoint record) {
        lastRecord = record;
        for (int i = 0; i < listeners.size(); ++i) {
            GeoUtils.wakeAll(listeners.elementAt(i));
        }
    }

    /**
     * With no VTG countdown pending and both fixes present, derives speed and course over the
     * seconds between the fixes, wrapping across a minute: 58 s to 3 s gives 5 s. Fixes in the
     * same second publish nothing, and a missing previous fix publishes null. The new fix always
     * replaces position.
     */
    public final void update(GpsFix next) {
        int secs = 0;
        if (fixCountdown <= 0) {
            if (position != null && next != null) {
                secs = next.seconds - position.seconds;
                if (secs < 0) {
                    secs += 60;
                }
                if (secs >= 1) {
                    ScreenPoint record = new ScreenPoint();
                    // The distance is multiplied by 3600 * 60 = 216000 and divided by the elapsed
                    // seconds, so over 5 s the factor is 43200.
                    record.speed = (float)GeoUtils.distanceDeg(position.longitude, position.latitude, next.longitude, next.latitude) * 3600.0F * 60.0F / secs;
                    // The int cast cuts the bearing to a whole number before it is stored.
                    record.course = (int)GeoUtils.bearing(position.longitude, position.latitude, next.longitude, next.latitude);
                    record.derived = true;
                    publish(record);
                }
            } else {
                publish(null);
            }
        }
        position = next;
    }
}

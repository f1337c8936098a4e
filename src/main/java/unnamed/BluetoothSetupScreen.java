/*
 * Lets the user pick where GPS data comes from, storing the choice as a connection URL. On first
 * paint it builds a menu of fixed entries and starts a Bluetooth inquiry, and each device found is
 * appended to that menu. Choosing a fixed entry stores its URL at once. Choosing a device starts a
 * service search on it, and the first service's connection URL is stored. Any finished service
 * search returns to the default screen.
 */
package unnamed;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.lcdui.Graphics;

import org.calrovio.mgui.FocusPanel;
import org.calrovio.mgui.ItemListener;

/*
*   Used for GPS Device configuration.
*/
public final class BluetoothSetupScreen extends Screen implements Runnable, DiscoveryListener, ItemListener {
    /**
     * Null until startScanning runs, which is why cancelDiscovery checks it before use.
     */
    private DiscoveryAgent discoveryAgent;
    private UUID[] serviceUuids = {new UUID(0x1101)};
    /**
     * Transaction id of the last searchServices call, kept so cancelDiscovery can cancel it; stays
     * 0 if no search was ever started.
     */
    private int searchId = 0;
    private MenuScreen deviceMenu;
    private FocusPanel deviceDialog = null;
    /**
     * Guards the one-time menu build and inquiry start in paintContent.
     */
    private boolean scanStarted = false;
    /**
     * Never shown as is, because startScanning sets a status in the same paint before it is drawn.
     */
    private String statusText = "xxx";
    /**
     * May be null; finish checks it before returning to the default screen.
     */
    private DashboardCanvas callback;
    private GpsReader host;
    private AppConfig ui = AppConfig.getInstance();

    /** Creates a new GPS Bluetooth Setup Screen */
    public BluetoothSetupScreen(DashboardCanvas callback, GpsReader host) {
        this.callback = callback;
        this.host = host;
    }

    protected final void paintContent(Graphics g) {
        // ly is the y of the next text line and lh the font height used to step down one line.
        int ly = 0, lh = g.getFont().getHeight();
        // Start bluetooth scanner
        if (!scanStarted) {
            // Build menu
            deviceMenu = new MenuScreen();

            deviceDialog = new FocusPanel();
            deviceDialog.setWidth(width - 30);
            deviceDialog.setHeight(height - ui.footerHeight - 80);
            deviceDialog.setX(10);
            deviceDialog.setY(60);
            // The item data picks the branch in onAction: null cancels, a String is a ready
            // connection URL, and a RemoteDevice triggers a service search.
            deviceMenu.addItem(new MenuItem("Cancel", null));
            deviceMenu.addItem(new MenuItem("Simulator", "dummy"));
            deviceMenu.addItem(new MenuItem("Inbuilt-GPS", "JSR179"));
            deviceMenu.addItem(new MenuItem("SE HGE-100", "comm:AT5;baudrate=9600"));
            deviceMenu.addItem(new MenuItem("TCP:192.168.2.20:4129", "socket://192.168.2.20:4129"));
            deviceMenu.addItem(new MenuItem("COM4,4800bd", "comm:4;baudrate=4800"));
            deviceMenu.resetSelection(0);
            // Makes this screen the receiver of the menu's onAction calls.
            deviceMenu.setOwner(this);

            deviceDialog.addWidget(deviceMenu);
            deviceDialog.layout();
            // Set before startScanning so that a repaint prompted by its status update cannot
            // build the menu and start an inquiry a second time.
            scanStarted = true;
            startScanning();
        }

        g.setColor(ui.colors.background);
        g.setFont(ui.colors.font);
        g.fillRect(0, 0, width, height);

        g.setColor(ui.colors.foreground);
        g.drawString("GPS-Setup", 0, ly, 0);
        ly += lh;
        g.drawString(" " + statusText, 0, ly, 0);

        deviceDialog.paint(g);
        resetClip(g);
    }

    private void finish() {
        cancelDiscovery();
        if (callback != null)
            callback.showDefaultScreen();
        AppConfig.getInstance().requestRepaint();
    }

    /**
     * The URL is stored as the GPS source and saved before the reader switches to it, so it
     * persists across restarts.
     */
    private void reportConnection(String info) {
        ui.setGpsSource(info);
        ui.saveConfig();
        host.setUrl(info);
    }

    /**
     * Only command 1 on the device menu is handled; every other sender or command is ignored.
     */
    public final void onAction(final Widget sender, final int command) {
        if (sender == deviceMenu) {
            if (command == 1) {
                MenuItem item = deviceMenu.getSelected();
                if (item.data == null) {
                    finish();
                } else if (item.data instanceof String) {
                    reportConnection((String) item.data);
                    finish();
                } else if (item.data instanceof RemoteDevice) {
                    final RemoteDevice device = (RemoteDevice) item.data;
                    // Ends the running inquiry before the service search is started on the chosen
                    // device.
                    discoveryAgent.cancelInquiry(this);
                    setStatus("Connecting...");
                    try {
                        // The outcome arrives later through servicesDiscovered and
                        // serviceSearchCompleted; the id is kept so that finish or stop can cancel
                        // the search.
                        searchId =
                                discoveryAgent.searchServices(null, serviceUuids, device, this);
                    } catch (Exception err) {
                        // Writes statusText directly, so no repaint is requested for this error.
                        statusText = "Err: " + err.getMessage();
                        System.out.println("Error Getting Service: " + err.getMessage());
                        err.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Returns false before the first paint, because the dialog does not exist yet.
     */
    public final boolean handleKey(int keyCode) {
        // Pass event to active view
        if (deviceDialog != null && deviceDialog.handleKey(keyCode)) {
            return true;
        }

        return false;
    }

    private void cancelDiscovery() {
        if (discoveryAgent != null) {
            // Also runs when no service search was started, in which case searchId is still 0.
            discoveryAgent.cancelServiceSearch(searchId);
            discoveryAgent.cancelInquiry(this);
        }
    }

    /**
     * Leaving the screen also stops any running inquiry or service search.
     */
    public final void stop() {
        super.stop();
        cancelDiscovery();
    }


    public final void run() {}

    private void startScanning() {
        try {
            // Prepare Local Bluetooth Device
            setStatus("Scanning...");
            discoveryAgent = LocalDevice.getLocalDevice().getDiscoveryAgent();
            // GIAC requests a general inquiry; each device found is reported to deviceDiscovered,
            // and the end of the inquiry to inquiryCompleted.
            discoveryAgent.startInquiry(DiscoveryAgent.GIAC, this);
        } catch (Exception e) {
            System.out.println("Error while scanning for bt devices");
            setStatus("Err: " + e.getMessage());
        }
    }

    public final void deviceDiscovered(RemoteDevice device, DeviceClass cod) {
        try {
            // Passing false lets the stack return a name it already knows instead of always asking
            // the remote device; a missing or empty name falls back to the Bluetooth address.
            String deviceName = device.getFriendlyName(false);
            if (deviceName == null || deviceName.length() < 1)
                deviceName = device.getBluetoothAddress();
            MenuItem item = new MenuItem(deviceName, device);
            deviceMenu.addItem(item);
        } catch (Exception e) {
            System.out.println("Error while getting name for device: " + e);
            e.printStackTrace();
            // Without its name the device is listed by its address.
            deviceMenu.addItem(new MenuItem(device.getBluetoothAddress(), device));
        }
        AppConfig.getInstance().requestRepaint();
    }

    /**
     * Only updates the status; the devices found so far stay in the menu.
     */
    public final void inquiryCompleted(int discType) {
        System.out.println("Inqury Complete");
        setStatus("Scan Complete");
    }

    public final void serviceSearchCompleted(int transID, int respCode) {
        // Runs for every response code, so the screen closes after the search whether or not a URL
        // was reported.
        finish();
    }

    public final void servicesDiscovered(int transID, ServiceRecord[] servRecord) {
        // Takes the first record only; security 0 (no authentication, no encryption) and false for
        // master produce the URL the reader is switched to.
        reportConnection(servRecord[0].getConnectionURL(0, false));
        setStatus("Connected");
    }

    /**
     * Every status change goes through here so the new text is repainted.
     */
    private void setStatus(String t) {
        statusText = t;
        AppConfig.getInstance().requestRepaint();
    }

}

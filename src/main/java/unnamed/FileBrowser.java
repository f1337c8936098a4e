/*
 * A menu that browses the device file system and reports the outcome to an owner listener. The
 * browser listens to its own menu: onAction reads the selected entry's data, where a String is a
 * path to list on a new thread and the shared cancelItem Integer means cancel. listDirectory
 * refills the menu from the file system roots when the path is null, and otherwise from a
 * FileConnection listing, recording the opened URL as the current path. The owner receives 1 when
 * a file or the Store Here entry is reached, and 2 on cancel.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

import org.calrovio.mgui.ItemListener;

public final class FileBrowser extends MenuScreen implements ItemListener {
    // --- private members ---
    private ItemListener listener;

    /**
     * The URL of the last connection opened by listDirectory; it stays null while only the roots
     * have been listed.
     */
    private String currentPath;

    private static final Integer cancelItem;

    private boolean canStore;

    /**
     * Data of the Store Here entry; listDirectory compares a requested path against it with equals
     * before opening anything.
     */
    private String storeHereKey;

    /**
     * Listing always starts at the file system roots, whatever path is passed; with canStore
     * false no "Store Here" entry is added.
     */
    public FileBrowser(String path, boolean canStore) {
        listener = null;
        currentPath = null;
        this.canStore = false;
        storeHereKey = "XXXSTOREHEREXXX";
        // super.setOwner makes the browser the menu's own listener, while this class's setOwner
        // only stores the outside listener.
        super.setOwner(this);
        this.canStore = canStore;
        reset();
        // listing always starts from the file system roots
        loadInBackground(null);
    }

    /**
     * The "/" entry has null data, so selecting it matches neither the Integer nor the String case
     * in onAction and does nothing.
     */
    private void reset() {
        super.clear();
        super.addItem(new MenuItem("/", null));
    }

    public final void setOwner(ItemListener owner) {
        listener = owner;
    }

    public final String getCurrentPath() {
        return this.currentPath;
    }

    /**
     * Drops every trailing slash but keeps the first character when the string is all slashes:
     * "a/b//" gives "a/b", "///" gives "/", and "" comes back unchanged.
     */
    private static String stripTrailingSlashes(String path) {
        int lastIndex = path.length() - 1;
        if (lastIndex < 0) {
            return path;
        }
        while (lastIndex >= 0 && path.charAt(lastIndex) == '/') {
            lastIndex--;
        }
        if (lastIndex < 0) {
            lastIndex = 0;
        }

        return path.substring(0, lastIndex + 1);
    }

    private void loadInBackground(String path) {
        // Each selection starts a new thread; the task lists under the browser's lock, so two
        // quick selections fill the menu one after the other.
        Thread thread = new Thread(new MapLoadTask(this, path));
        thread.start();
    }

    /**
     * Action 2 from the menu is passed straight on to the owner. Action 1 acts on the selected
     * entry: the cancel Integer sends 2 to the owner, a String path is listed on a new thread, and
     * other data is ignored.
     */
    public final void onAction(Widget item, int action) {
        if (action == 2) {
            if (listener != null) {
                listener.onAction(this, 2);
            }
            return;
        }

        if (action == 1) {
            MenuItem menuItem = super.getSelected();
            if (menuItem.data instanceof Integer) {
                // This compares identity, so only the shared cancelItem instance counts, not any
                // Integer that has the same value.
                if (menuItem.data == cancelItem && listener != null) {
                    listener.onAction(this, 2);
                }

                return;
            }
            if (menuItem.data instanceof String) {
                String path = (String)menuItem.data;
                loadInBackground(path);
                return;
            }
        }

    }

    /**
     * The menu is cleared first, so an error leaves only "/" plus the entries added before the
     * failure. The finally block closes the connection and repaints on every path out.
     */
    static void listDirectory(FileBrowser fb, String path) {
        FileConnection filecon = null;

        try {
            Enumeration items;
            fb.reset();
            if (path != null) {
                // Store Here tells the owner without opening a connection, so currentPath still
                // names the directory that was listed.
                if (fb.storeHereKey.equals(path)) {
                    if (fb.listener != null) {
                        fb.listener.onAction(fb, 1);
                    }
                    return;
                }

                filecon = (FileConnection)Connector.open(
                    "file://" + path, Connector.READ);
                if (filecon == null) {
                    System.out.println("Error: Cannot Open File: " + path);
                }
                // Recorded before the directory check, so when a file is opened, getCurrentPath
                // already returns that file's URL as the owner is told with 1.
                fb.currentPath = filecon.getURL();

                if (!filecon.isDirectory()) {
                    if (fb.listener != null) {
                        fb.listener.onAction(fb, 1);
                    }
                    return;
                }
                if (fb.canStore) {
                    fb.addItem(new MenuItem("Store Here", fb.storeHereKey));
                }
                fb.addItem(new MenuItem(stripTrailingSlashes(path),
                    filecon.getPath()));
                items = filecon.list();
            } else {
                items = FileSystemRegistry.listRoots();
            }

            if (path == null) {
                path = "";
            }
            while (items.hasMoreElements()) {
                String name = (String)items.nextElement();
                // The label drops trailing slashes. The data joins the stripped parent path and
                // the raw name with one slash, so "/root1/" plus "dir/" gives "/root1/dir/".
                fb.addItem(new MenuItem(stripTrailingSlashes(name),
                    stripTrailingSlashes(path) + "/" + name));
            }

            fb.addItem(new MenuItem("Cancel", cancelItem));
            return;
        } catch (Throwable error) {
            System.out.println("Error while Listing Files: " + error.getMessage());
            error.printStackTrace();
            return;
        } finally {
            if (filecon != null) {
                try {
                    filecon.close();
                } catch (IOException error) {
                    ;
                }
            }
            fb.requestRepaint();
        }

    }

    static {
        // The only instance ever compared against in onAction.
        cancelItem = new Integer(10);
    }
}

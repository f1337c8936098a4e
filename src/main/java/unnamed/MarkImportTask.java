/*
 * Runnable that fills a given LayerStore with layers downloaded from a URL with optional
 * credentials, drops empty layers, writes the shared instance's layers and waypoints to record
 * stores, and bumps the saved mark-store version. Progress is shown throughout, and the progress
 * screen closes after a 3 s pause whether the import succeeded or failed.
 */
package unnamed;

public final class MarkImportTask implements Runnable {
    private String url;
    private LayerStore store;
    private String user;
    private String password;

    /**
     * Prepare asynch import.
     */
    public MarkImportTask(LayerStore store, String importURL, String user, String password) {
        this.store = store;
        url = importURL;
        this.user = user;
        this.password = password;
    }

    public final void run() {
        // Set dialog to inform user about download progress
        LayerStore active = LayerStore.getInstance();
        AppConfig ui = AppConfig.getInstance();

        try {
            ui.startProgress();
            ui.setProgress("Downloading", 1);
            // Import in background
            System.out.println("Importing from URL: " + url);
            // A failure here or in any later step jumps to the catch, so nothing is written and
            // changed stays unset.
            store.layers = LayerStore.downloadLayers(url, user, password);
            System.out.println("Import Done - Writing to Record Store");
            ui.setProgress("Optimizing...", 80);
            // Optimize store
            LayerStore.removeEmptyLayers(store.layers);

            // Write to Record
            ui.setProgress("Storing...", 90);
            LayerStore.writeLayers(active.layers, "MARKLIST");
            active.writeWaypoints(active.layers, "MARKDATA");
            AppConfig.getInstance().setMarkStoreVersion(10);
            AppConfig.getInstance().saveConfig();
            ui.setProgress("Done!", 99);
            System.out.println("*** Writing Done ***");
            // Set only after everything has been written.
            store.changed = true;
        } catch (Exception e) {
            System.out.println("Error while importing Records: " + e.getMessage());
            e.printStackTrace();
            ui.setProgress("ERROR in Download", 99);
        }
        // Sleep for a moment and close progress screen
        try {
            // Keeps the final message readable; an interruption only shortens the pause.
            Thread.sleep(3000);
        } catch (Exception e2) {
        }
        // Reached on both the success and the error path.
        ui.endProgress();
    }
}

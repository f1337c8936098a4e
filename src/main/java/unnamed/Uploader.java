/*
 * Runs one upload of the owner's records on its own thread and reports through the owner's status
 * display. Progress starts, reaches 99 with OK or ERROR, stays for 3 s, then ends, whether or not
 * the upload failed. Any exception from upload is printed, not rethrown.
 */
package unnamed;

public final class Uploader implements Runnable {

	private String url;
	private String user;
	private String password;
	
	private DataLogger owner;

	public Uploader(DataLogger owner, String url, String user, String password) {
		this.owner = owner;
		this.url = url;
		this.user = user;
		this.password = password;		
	}

	public final void run() {
		try {
			DataLogger.getStatusDisplay(owner).startProgress();
			DataLogger.getStatusDisplay(owner).setProgress("Upload-Init...", 1);
			owner.upload(this.url, this.user, this.password);
			System.out.println("Data Successfully uploaded");
			DataLogger.getStatusDisplay(owner).setProgress("Upload OK", 99);
		} catch (Exception e) {
			System.out.println("Error while Posting via HTTP: " + e.getMessage());
			e.printStackTrace();
			DataLogger.getStatusDisplay(owner).setProgress("ERROR in Upload", 99);
		}
		try {
			Thread.sleep(3000);
		} catch (Exception e) {					
		}
		DataLogger.getStatusDisplay(owner).endProgress();		
	}


}

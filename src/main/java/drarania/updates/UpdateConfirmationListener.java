package drarania.updates;

public interface UpdateConfirmationListener {
	public boolean confirmUpdateDownload();
	public void updateDownloaded();
}

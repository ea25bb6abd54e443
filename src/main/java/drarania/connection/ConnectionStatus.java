package drarania.connection;

import drarania.Constant;

/**
 * The connection status table: for each of the three statuses (Constant CONNECTION_OK,
 * CONNECTION_ERROR, CONNECTION_INFO) its SWT icon style, its message and its short label, and
 * which of them is current.
 */
public class ConnectionStatus {
    /**
     * Arrays of three, indexed directly by the status constants, so a status outside 0 to 2 throws
     * ArrayIndexOutOfBoundsException.
     */
    private final int[] icons = new int[3];
    private final String[] messages = new String[3];
    private final String[] labels = new String[3];
    private int currentStatus = Constant.CONNECTION_INFO;

    /**
     * Leaves every message and label null and every icon 0.
     */
    public ConnectionStatus() {
    }

    public ConnectionStatus(int okIcon, int errorIcon, int infoIcon, String okMessage, String errorMessage,
            String infoMessage, String okLabel, String errorLabel, String infoLabel) {
        icons[Constant.CONNECTION_OK] = okIcon;
        icons[Constant.CONNECTION_ERROR] = errorIcon;
        icons[Constant.CONNECTION_INFO] = infoIcon;
        messages[Constant.CONNECTION_OK] = okMessage;
        messages[Constant.CONNECTION_ERROR] = errorMessage;
        messages[Constant.CONNECTION_INFO] = infoMessage;
        labels[Constant.CONNECTION_OK] = okLabel;
        labels[Constant.CONNECTION_ERROR] = errorLabel;
        labels[Constant.CONNECTION_INFO] = infoLabel;
    }

    /**
     * synchronized because the UI thread and the connection threads both read and write the table.
     */
    public synchronized void setCurrentStatus(int status) {
        currentStatus = status;
    }

    public synchronized int getCurrentStatus() {
        return currentStatus;
    }

    /**
     * Messages are the only entries that can change after construction.
     */
    public synchronized void setStatusMessage(int status, String message) {
        messages[status] = message;
    }

    public synchronized String getStatusMessage(int status) {
        return messages[status];
    }

    public synchronized String getStatusLabel(int status) {
        return labels[status];
    }

    public synchronized int getStatusIcon(int status) {
        return icons[status];
    }
}

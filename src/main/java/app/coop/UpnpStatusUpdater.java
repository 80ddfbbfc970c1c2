package app.coop;

public final class UpnpStatusUpdater implements Runnable {
    public final SettingsPanel panel;
    public final String address;
    public final String error;

    public UpnpStatusUpdater(SettingsPanel panel, String address, String error) {
        this.panel = panel;
        this.address = address;
        this.error = error;
    }

    /**
     * A null address means failure, and the status becomes "indisponível: " plus the error. A
     * non-null address clears the status.
     */
    @Override
    public final void run() {
        panel.remoteAddress = address;
        panel.upnpStatus = panel.remoteAddress != null
                ? null
                : "indisponível: " + error;
        panel.updateAddressTexts();
    }
}

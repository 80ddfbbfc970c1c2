package app.coop;

public final class UpnpStatusUpdater implements Runnable {
    public final SettingsPanel panel;
    public final String address;
    public final String[] errors;

    public UpnpStatusUpdater(SettingsPanel panel, String address, String[] errors) {
        this.panel = panel;
        this.address = address;
        this.errors = errors;
    }

    /**
     * A null address means failure, and the status becomes "indisponível: " plus errors[0], so
     * errors needs one element then. A non-null address clears the status.
     */
    @Override
    public final void run() {
        panel.remoteAddress = address;
        panel.upnpStatus = panel.remoteAddress != null
                ? null
                : "indisponível: " + errors[0];
        panel.updateAddressTexts();
    }
}

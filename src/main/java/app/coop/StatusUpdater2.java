package app.coop;

public final class StatusUpdater2 implements Runnable {
    public final SettingsPanel owner;
    public final String address;
    public final String[] errors;

    public StatusUpdater2(SettingsPanel panel, String str, String[] err) {
        owner = panel;
        address = str;
        errors = err;
    }

    /**
     * A null address means failure, and the status becomes "indisponível: " plus errors[0], so
     * errors needs one element then. A non-null address clears the status.
     */
    @Override
    public final void run() {
        SettingsPanel panel = owner;
        panel.remoteAddress = address;
        panel.upnpStatus = panel.remoteAddress != null
                ? null
                : "indisponível: " + errors[0];
        panel.updateAddressTexts();
    }
}

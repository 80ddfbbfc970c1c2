package app.coop;

import java.util.function.Supplier;

/** Fornece o endereço local ou remoto para o copiar do painel de co-op. */
public final class FieldSupplier implements Supplier<String> {
    public final int kind;
    public final SettingsPanel owner;

    public FieldSupplier(SettingsPanel panel, int kind) {
        this.kind = kind;
        owner = panel;
    }

    @Override
    public final String get() {
        // Kind 0 gives the local address, any other kind the remote one. Either may be null, which
        // the copy action rejects.
        switch (kind) {
            case 0:
                return owner.localAddress;
            default:
                return owner.remoteAddress;
        }
    }
}

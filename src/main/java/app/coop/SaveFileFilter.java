/*
 * Accepts file names of exactly eight uppercase hex digits plus .bin.
 */
package app.coop;

import java.io.File;
import java.io.FilenameFilter;

public final class SaveFileFilter implements FilenameFilter {
    @Override
    public final boolean accept(File file, String name) {
        return name.matches("[0-9A-F]{8}\\.bin");
    }
}

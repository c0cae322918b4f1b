import java.awt.Component;
import java.awt.HeadlessException;
import java.io.File;

import javax.swing.JFileChooser;

/**
 * File chooser that opens in the directory used last time. The first time (or when that
 * directory is gone) it starts in the given folder, and in the default folder when that is
 * blank or missing.
 */
public class PersistentFileChooser extends JFileChooser {

    /** Directory the last chooser was in when it closed; shared by all instances. */
    private static volatile File lastDirectory = null;

    public PersistentFileChooser(String startDir) {
        super();
        File last = lastDirectory;
        if (last != null && last.isDirectory()) {
            setCurrentDirectory(last);
        } else if (startDir != null && !startDir.isBlank() && new File(startDir).isDirectory()) {
            setCurrentDirectory(new File(startDir));
        }
    }

    @Override
    public int showDialog(Component parent, String approveButtonText) throws HeadlessException {
        int result = super.showDialog(parent, approveButtonText);
        // Remembered whatever the outcome, so browsing without choosing still counts.
        lastDirectory = getCurrentDirectory();
        return result;
    }
}

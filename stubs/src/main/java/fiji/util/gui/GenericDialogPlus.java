/*
 * Stand-in, not the real class: fiji.util.gui.GenericDialogPlus, which the CLIJ jars load and no
 * served package holds. A plain ImageJ GenericDialog with the (String title) constructor.
 */
package fiji.util.gui;

import ij.gui.GenericDialog;

public class GenericDialogPlus extends GenericDialog {
    public GenericDialogPlus(String title) {
        super(title);
    }
}

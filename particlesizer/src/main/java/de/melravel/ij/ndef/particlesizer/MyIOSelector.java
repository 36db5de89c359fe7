/*
 * Builds a form row of label, editable path field and Search button for choosing an input or
 * output location. The button opens a file chooser limited to files or to directories. When a
 * check suffix is configured, the chosen path is accepted only if that suffix appended to it names
 * something that exists. The value is the raw text of the path field, so a path typed by hand
 * never goes through that test.
 */
package de.melravel.ij.ndef.particlesizer;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

/**
 * Create new input/output selector object.
 */
class MyIOSelector extends MyField implements RowEntry, ActionListener {
    /**
     * Holds the path; its text is the row's value.
     */
    JTextField object;
    JButton button;

    /**
     * Text restored by reset_cur_default_value.
     */
    String default_val;
    /**
     * True restricts the chooser to files, false to directories.
     */
    Boolean is_file;
    /**
     * Suffix appended to a chosen path to test it; null turns the test off.
     */
    String check;

    /**
     * Create new input/output selector.
     *
     * @param name        Name of input/output selection.
     * @param default_val Default value of input/output selection.
     * @param pref_name   Name than can be used to retrieve data from Fiji preference file.
     * @param is_file     Boolean specifying if input should be a file or directory.
     * @param check       Check to apply to all files/directories. See also JSON for parameter.
     * @param tooltip     Tooltip to show for input/output selection.
     */
    public MyIOSelector(String name, String default_val, String pref_name, Boolean is_file, String check, String tooltip) {
        this.name = name;
        this.default_val = default_val;
        this.pref_name = pref_name;
        this.is_file = is_file;
        this.check = check;

        // Init objects
        JLabel label = new JLabel(this.name);

        this.object = new JTextField(this.default_val);
        this.object.setToolTipText(tooltip);

        this.button = new JButton("Search");
        this.button.addActionListener(this);

        // Only the label gets side insets; field and button are placed with none. Weights 0.5,
        // 0.25 and 0.25 give the label half of any spare width.
        GridBagConstraints grid_constraints = new GridBagConstraints();
        grid_constraints.weightx = 0.5;
        grid_constraints.fill = GridBagConstraints.HORIZONTAL;


        grid_constraints.insets = new Insets(0, 5, 0, 5);
        this.objects.add(new MyCol(label, grid_constraints));

        grid_constraints = new GridBagConstraints();
        grid_constraints.weightx = 0.25;
        grid_constraints.fill = GridBagConstraints.HORIZONTAL;

        this.objects.add(new MyCol(this.object, grid_constraints));

        grid_constraints = new GridBagConstraints();
        grid_constraints.weightx = 0.25;
        grid_constraints.fill = GridBagConstraints.HORIZONTAL;
        this.objects.add(new MyCol(this.button, grid_constraints));
    }

    @Override
    public String get_value() {
        return this.object.getText();
    }

    @Override
    public void set_value(String text) {
        // No parsing or validation; any text is accepted.
        this.object.setText(text);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        JFileChooser chooser = new JFileChooser();
        // The chooser opens in the process's working directory each time, not at the path already
        // in the field.
        chooser.setCurrentDirectory(new java.io.File("."));
        String type;
        if (this.is_file) {
            chooser.setDialogTitle("Choose file for " + this.name);
            type = "file";
            chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        } else {
            chooser.setDialogTitle("Choose directory for " + this.name);
            type = "directory";
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        }

        // Cancelling or closing the dialog leaves the field unchanged.
        if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
            if (check != null) {
                String path = chooser.getSelectedFile().getAbsolutePath();
                // The suffix is joined by plain string concatenation with no separator added: for
                // directory /data/run and check /conf.txt the tested path is /data/run/conf.txt,
                // so the check must carry its own leading separator.
                File f = new File(path + this.check);
                // A failed test only shows a message; the previous field text stays.
                if (!f.exists()) {
                    JOptionPane.showMessageDialog(null, "Invalid " + type + ". Please check if the selected path contains: '" + this.check + "'");
                } else {
                    set_value(chooser.getSelectedFile().getAbsolutePath());
                }
            } else {
                set_value(chooser.getSelectedFile().getAbsolutePath());
            }
        }
    }

    /**
     * With no Use Default box here, a pushed default simply replaces the path text.
     */
    @Override
    public void set_cur_default_value(String text) {
        set_value(text);
    }

    @Override
    public void reset_cur_default_value() {
        // Restores the constructor's default regardless of what the user typed.
        this.object.setText(this.default_val);
    }

    /**
     * Colour and default checks have no effect on this row, so this and check_default do nothing.
     */
    @Override
    public void set_color(Color color) {
    }

    @Override
    public void check_default() {
    }
}

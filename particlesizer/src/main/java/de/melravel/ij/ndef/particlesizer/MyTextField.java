/*
 * Builds a form row of label, text field and Use Default box for a numeric range written as
 * low-high. While the box is ticked the field is locked to the current default and get_value
 * reports the sentinel "-1". Otherwise the text must be two numbers separated by one '-', with the
 * low end not above the high end. The current default can be replaced from outside through
 * set_cur_default_value and restored with reset_cur_default_value. Every state change goes through
 * actionPerformed, which rewrites the field text.
 */
package de.melravel.ij.ndef.particlesizer;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

/**
 * Create new text field object.
 */
class MyTextField extends MyField implements RowEntry, DefaultEntry, ActionListener {
    JTextField object;
    JCheckBox checkbox;

    /**
     * Constructor default, restored by reset_cur_default_value and matched by set_value.
     */
    String default_val;
    /**
     * Default shown while the box is ticked; starts equal to default_val.
     */
    String cur_default_val;

    /**
     * Create new text field object.
     *
     * @param name        Name of text field.
     * @param default_val Default value to save in text field.
     * @param pref_name   Name to use to retrieve information from Fiji preference file.
     * @param tooltip     Tooltip to show for text field.
     */
    public MyTextField(String name, String default_val, String pref_name, String tooltip) {
        this.name = name;
        this.default_val = default_val;
        this.cur_default_val = this.default_val;
        this.pref_name = pref_name;

        // Init objects
        JLabel label = new JLabel(this.name);

        // The field starts with the default text but editable, since the box starts unticked.
        this.object = new JTextField(this.cur_default_val);
        this.object.setToolTipText(tooltip);

        this.checkbox = new JCheckBox("Use Default");
        this.checkbox.setToolTipText("Default: " + default_val);
        this.checkbox.addActionListener(this);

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
        this.objects.add(new MyCol(this.checkbox, grid_constraints));
    }

    @Override
    public String get_value() {
        // A ticked box reports "-1" without validating the field.
        if (this.checkbox.isSelected()) {
            return "-1";
        }

        String error = tryValidSplit(this.object.getText());
        // Invalid text shows the message and returns null, so callers must handle a null value.
        if (error != null) {
            JOptionPane.showMessageDialog(null, error);
            return null;
        }

        return this.object.getText();
    }

    /**
     * Returns the parsed number, or null when the text is not a number.
     */
    private static Double tryDouble(String text) {
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            if (text.equals("Infinity")) return 9.99999999E07;
            return null;
        }
    }

    private static Boolean checkFirstSmallerEqual(String first, String second) {
        // Both parts have already parsed by the time this is called; equal ends such as 5-5 pass.
        return Double.parseDouble(first) <= Double.parseDouble(second);
    }

    /**
     * Returns null when the text is a valid range, else the message for the first rule that fails.
     */
    private String tryValidSplit(String text) {
        if (!text.contains("-")) {
            return "Field " + this.name + " needs to contain a range separated by a '-': No '-' found.";
        }

        // split drops trailing empty parts, so "5-" gives one part and "1-2-3" three, and both
        // fail here. "-5" gives an empty first part and fails the number test below.
        if (text.split("-").length != 2) {
            return "Field " + this.name + " needs to contain a range separated by a '-': No or more then 1 '-' found.";
        }

        if (tryDouble(text.split("-")[0]) == null) {
            return "Field " + this.name + " needs to contain a range separated by a '-': First number needs to be a positive integer or Infinity";
        }

        if (tryDouble(text.split("-")[1]) == null) {
            return "Field " + this.name + " needs to contain a range separated by a '-': Second number needs to be a positive integer or Infinity";
        }

        // Worked case: "10-2" splits to 10 and 2, 10 <= 2 is false, so the order message is
        // returned; "2-10" passes.
        if (!checkFirstSmallerEqual(text.split("-")[0], text.split("-")[1])) {
            return "Field " + this.name + ": First number larger than second!";
        }

        return null;
    }

    @Override
    public void set_value(String text) {
        // Both the sentinel and a value equal to the constructor default tick the box, which then
        // shows cur_default_val; that text differs from the given one if another default was
        // pushed.
        if (text.equals("-1")) {
            this.checkbox.setSelected(true);
            actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
        } else if (text.equals(this.default_val)) {
            this.checkbox.setSelected(true);
            actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));

        } else {
            // actionPerformed rewrites the field with the current default, so the given text has
            // to be set after it or it would be overwritten.
            this.checkbox.setSelected(false);
            actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
            this.object.setText(text);
        }
    }

    @Override
    public void set_cur_default_value(String text) {
        // Ticking the box and running the listener locks the field on the new default at once.
        this.cur_default_val = text;
        this.checkbox.setSelected(true);
        actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
    }

    @Override
    public void reset_cur_default_value() {
        this.cur_default_val = this.default_val;
        // Only a ticked field shows the restored default; an unticked field keeps the user's text.
        if (this.checkbox.isSelected()) {
            this.object.setText(this.cur_default_val);
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Runs on every toggle. Ticking shows and locks the default, and unticking also loads the
        // default text before unlocking, so earlier edits are lost.
        this.object.setText(this.cur_default_val);
        this.object.setEnabled(!this.checkbox.isSelected());
    }

    @Override
    public void set_color(Color color) {
        // Disabled-text colour, so it shows only while the box is ticked and the field is locked.
        this.object.setDisabledTextColor(color);
    }

    @Override
    public void check_default() {
        // Re-applies the current default through the same path as a toggle.
        actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
    }

}

/*
 * Builds a labelled form row around a Swing check box whose value is the text "true" or "false",
 * and whose toggling drives other fields. The defaults map ties each dependent MyField to a
 * command: ENABLE and DISABLE switch whether that field can be edited, and ACTIVATE ticks it. Any
 * other string is pushed into the field as its current default while the box is ticked. Each
 * set_value re-runs the same listener, so loading a value cascades to the dependent fields just as
 * a click does.
 */
package de.melravel.ij.ndef.particlesizer;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JLabel;

/**
 * Create check box object.
 */
class MyCheckBox extends MyField implements RowEntry, ActionListener {
    JCheckBox object;
    /**
     * Maps each dependent field to the command or default string applied on toggle; may be null,
     * in which case toggling affects nothing else.
     */
    Map<MyField, String> defaults;
    List<MyCheckBox> modes;
    /**
     * Selection restored by reset_cur_default_value.
     */
    Boolean default_val;

    /**
     * Create check box object.
     *
     * @param name Name of the box.
     * @param default_val Default value to use for box.
     * @param pref_name Name to use to retrieve data from preference file.
     * @param defaults Custom defaults for other values. See JSON for ParticleSizer for more information.
     * @param tooltip Tooltip to show for box.
     */
    public MyCheckBox(String name, Boolean default_val, String pref_name, Map<MyField, String> defaults, String tooltip) {
        this.name = name;
        this.pref_name = pref_name;
        this.default_val = default_val;

        this.object = new JCheckBox();
        this.object.setToolTipText(tooltip);
        this.object.setSelected(default_val);
        this.object.addActionListener(this);
        this.defaults = defaults;

        // Init objects
        JLabel label = new JLabel(this.name);

        // Label and box both get weight 0.5, so spare row width is split evenly between them.
        GridBagConstraints grid_constraints = new GridBagConstraints();
        grid_constraints.weightx = 0.5;
        grid_constraints.fill = GridBagConstraints.HORIZONTAL;
        grid_constraints.insets = new Insets(0, 5, 0, 5);
        this.objects.add(new MyCol(label, grid_constraints));

        grid_constraints = new GridBagConstraints();
        grid_constraints.weightx = 0.5;
        grid_constraints.fill = GridBagConstraints.HORIZONTAL;
        grid_constraints.insets = new Insets(0, 5, 0, 5);
        this.objects.add(new MyCol(object, grid_constraints));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (this.defaults == null) {
            return;
        }
        for (MyField key : this.defaults.keySet()) {
            if (this.defaults.get(key) == "ENABLE") {
                // Every component in the key's row, label included, follows this box: ticked
                // enables them, unticked greys them out.
                for (MyCol col : key.get_objects()) {
                    col.comp.setEnabled(this.object.isSelected());
                }
                // On enabling, check_default re-applies the field's current default, which
                // rewrites the shown value for text and spinner fields, so the value read just
                // before is written back afterwards to keep it.
                if (this.object.isSelected()) {
                    String old_val = key.get_value();
                    key.check_default();
                    key.set_value(old_val);
                }
            } else if (this.defaults.get(key) == "DISABLE") {
                // Mirror of ENABLE: the dependent row is editable only while this box is clear.
                for (MyCol col : key.get_objects()) {
                    col.comp.setEnabled(!this.object.isSelected());
                }
                if (!this.object.isSelected()) {
                    String old_val = key.get_value();
                    key.check_default();
                    key.set_value(old_val);
                }
            } else if (this.defaults.get(key) == "ACTIVATE") {
                // Only ticking this box ticks the target; clearing it leaves the target as it is.
                // The key must be a MyCheckBox or the cast throws ClassCastException.
                if (this.object.isSelected()) {
                    ((MyCheckBox) key).object.setSelected(true);
                    key.check_default();
                }
            } else if (this.object.isSelected()) {
                // Any other string is a default for the key, e.g. "0.5" locks a spinner at 0.5
                // with its Use Default box ticked, and the colour marks that locked value.
                key.set_cur_default_value(this.defaults.get(key));
                key.set_color(new Color(76, 18, 91, 200));
            } else {
                // Unticking restores the key's own default and a grey disabled-text colour.
                key.reset_cur_default_value();
                key.set_color(new Color(140, 140, 140));
            }
        }
    }

    @Override
    public String get_value() {
        return "" + this.object.isSelected();
    }

    @Override
    public void set_value(String text) {
        // Only the exact text "true" selects; any other string, including "TRUE", clears the box.
        // The listener is called by hand because setSelected raises no action event.
        this.object.setSelected(text.equals("true"));
        actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
    }

    @Override
    public void set_cur_default_value(String text) {
        // For a check box, setting the current default is the same as setting its value, including
        // the cascade to its own dependents.
        set_value(text);
    }

    @Override
    public void reset_cur_default_value() {
        // Unlike set_value this calls no listener, so dependent fields keep their state.
        this.object.setSelected(this.default_val);
    }

    /**
     * Colour and default checks have no meaning for a check box, so this and check_default do
     * nothing.
     */
    @Override
    public void set_color(Color color) {
    }

    @Override
    public void check_default() {
    }
}

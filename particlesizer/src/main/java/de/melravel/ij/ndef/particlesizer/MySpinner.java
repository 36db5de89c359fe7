package de.melravel.ij.ndef.particlesizer;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Create new spinner object.
 */
class MySpinner extends MyField implements RowEntry, ActionListener {
    public JSpinner object;
    JCheckBox checkbox;

    double default_val;
    double cur_default_val;
    Double min;
    Double max;

    /**
     * Create new spinner object.
     *
     * @param name        Name of spinner.
     * @param default_val Default value for spinner.
     * @param min         Minimum value for spinner. If null no minimum will be set.
     * @param max         Maximum value for spinner. If null no maximum will be set.
     * @param step        Step size for spinner.
     * @param pref_name   Name to use to retrieve data from preference file.
     * @param tooltip     Tooltip to show for spinner.
     */
    public MySpinner(String name, double default_val, Double min, Double max, Double step, String pref_name, String tooltip) {
        this.name = name;
        this.default_val = default_val;
        // cur_default_val starts at default_val and is what the spinner shows while Use Default is
        // selected. A check box can replace it through set_cur_default_value.
        this.cur_default_val = this.default_val;
        this.pref_name = pref_name;
        this.min = min;
        this.max = max;

        // Init objects
        JLabel label = new JLabel(this.name);

        SpinnerNumberModel spinner_model = new SpinnerNumberModel();
        // Storing a Double makes getValue return a Double, and actionPerformed relies on that when
        // it casts.
        spinner_model.setValue(default_val);
        if (this.min != null) {
            spinner_model.setMinimum(this.min);
        }
        if (this.max != null) {
            spinner_model.setMaximum(this.max);
        }
        if (step != null) {
            spinner_model.setStepSize(step);
        }
        this.object = new JSpinner(spinner_model);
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
        if (this.checkbox.isSelected()) {
            // -1 marks Use Default and is returned instead of the spinner value.
            return "-1";
        }
        return "" + this.object.getValue();
    }

    @Override
    public void set_value(String text) {
        // Both the -1 marker and a value equal to default_val select Use Default, so a stored
        // default value comes back with the box checked.
        if (text.equals("-1")) {
            this.checkbox.setSelected(true);
            actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));

        } else if (Double.parseDouble(text) == this.default_val) {
            this.checkbox.setSelected(true);
            actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));

        } else {
            this.checkbox.setSelected(false);
            // actionPerformed loads cur_default_val into the spinner first. The given value must
            // be set after it, or it would be overwritten.
            actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
            this.object.setValue(Double.parseDouble(text));
        }
    }

    @Override
    public void set_cur_default_value(String text) {
        // The text must parse as a double. Use Default is then selected so the new default shows
        // at once.
        this.cur_default_val = Double.parseDouble(text);
        this.checkbox.setSelected(true);
        actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
    }

    @Override
    public void reset_cur_default_value() {
        this.cur_default_val = this.default_val;
        // Only a field in default mode shows the restored value; a custom value is kept.
        if (this.checkbox.isSelected()) {
            this.object.setValue(this.cur_default_val);
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The spinner is editable only while Use Default is off, and on every toggle it is reset
        // to cur_default_val.
        this.object.setEnabled(!this.checkbox.isSelected());
        this.object.setValue(this.cur_default_val);
        if (!this.checkbox.isSelected()) {
            // A loaded default above max is lowered to max, one below min is raised to min.
            if (this.max != null) {
                if (((Double) this.object.getValue()) > this.max) {
                    this.object.setValue(this.max);
                }
            }
            if (this.min != null) {
                if (((Double) this.object.getValue()) < this.min) {
                    this.object.setValue(this.min);
                }
            }
        }
    }

    /**
     * Only the disabled text colour is set, so the colour shows only while Use Default disables
     * the spinner.
     */
    @Override
    public void set_color(Color color) {
        // The spinner editor is a panel; its text field holds the displayed value
        ((JSpinner.DefaultEditor) this.object.getEditor()).getTextField().setDisabledTextColor(color);
    }

    @Override
    public void check_default() {
        // This reloads cur_default_val into the spinner through the same path as a click on Use
        // Default.
        actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
    }
}

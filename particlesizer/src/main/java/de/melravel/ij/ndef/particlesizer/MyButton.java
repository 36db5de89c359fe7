package de.melravel.ij.ndef.particlesizer;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionListener;

import javax.swing.JButton;

/**
 * Create new button object.
 */
class MyButton extends MyObject {
    JButton object;
    String name;

    /**
     * Create new button object.
     *
     * @param name Name to display on button.
     * @param tooltip Tooltip to display for button.
     */
    public MyButton(String name, String tooltip) {
        object = new JButton(name);
        object.setToolTipText(tooltip);
        this.name = name;

        GridBagConstraints grid_constraints = new GridBagConstraints();
        grid_constraints.weightx = 1.0;
        grid_constraints.fill = GridBagConstraints.HORIZONTAL;
        grid_constraints.insets = new Insets(0, 5, 0, 5);
        // The button is the only column in its row. Weight 1.0 with horizontal fill lets it
        // stretch across the full width, with 5 pixel margins on the left and right.
        this.objects.add(new MyCol(object, grid_constraints));
    }

    /**
     * Add action listener to object.
     *
     * @param listener Listener to add to new button.
     */
    public void add_action_listener(ActionListener listener) {
        object.addActionListener(listener);
    }

    /**
     * Check if given object and internal object equals.
     *
     * @param obj Object to check on equality with internal object.
     * @return True if given object equals internal object else false.
     */
    public Boolean is_equals(Object obj) {
        // This compares against the wrapped JButton, not this wrapper, so the button itself taken
        // from an event source matches.
        return object.equals(obj);
    }
}

package de.melravel.ij.ndef.particlesizer;

import java.awt.GridBagConstraints;

import javax.swing.JComponent;

/**
 * Define new joint component.
 */
class MyCol {
    /**
     * Constructor for joint component.
     *
     * @param comp       component object to join
     * @param constraint Constraints for joint component
     */
    public MyCol(JComponent comp, GridBagConstraints constraint) {
        this.comp = comp;
        this.constraints = constraint;
    }

    /**
     * These fields are public so callers can reach the component directly, as MyCheckBox does when
     * it enables or disables it.
     */
    public JComponent comp;
    public GridBagConstraints constraints;
}

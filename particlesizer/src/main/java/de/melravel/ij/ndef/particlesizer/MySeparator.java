/*
 * Builds a single grid entry holding a blue horizontal separator line.
 */
package de.melravel.ij.ndef.particlesizer;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.JSeparator;
import javax.swing.SwingConstants;

/**
 * Create new separator object.
 */
class MySeparator extends MyObject {
    /**
     * Create new Separator object.
     */
    public MySeparator() {
        GridBagConstraints grid_constraints = new GridBagConstraints();
        grid_constraints.weightx = 1;
        grid_constraints.fill = GridBagConstraints.HORIZONTAL;
        grid_constraints.insets = new Insets(0, 5, 0, 5);
        // Internal padding of 10 pixels each way gives the thin line room above and below.
        grid_constraints.ipady = 10;
        grid_constraints.ipadx = 10;
        // Spans two grid columns instead of one.
        grid_constraints.gridwidth = 2;
        JSeparator separator = new JSeparator(SwingConstants.HORIZONTAL);
        separator.setBackground(Color.blue);
        separator.setForeground(Color.blue);
        this.objects.add(new MyCol(separator, grid_constraints));
    }
}

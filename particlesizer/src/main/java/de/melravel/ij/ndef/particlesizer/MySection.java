package de.melravel.ij.ndef.particlesizer;

import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.JLabel;

/**
 * Create new section object.
 */
class MySection extends MyObject {
    /**
     * Create new section object.
     *
     * @param name Name of section.
     */
    public MySection(String name) {
        // A section is a single label. Weight 1 with horizontal fill gives it the whole row width.
        JLabel label = new JLabel(name);
        GridBagConstraints grid_constraints = new GridBagConstraints();
        grid_constraints.weightx = 1;
        grid_constraints.fill = GridBagConstraints.HORIZONTAL;
        grid_constraints.insets = new Insets(0, 5, 0, 5);
        this.objects.add(new MyCol(label, grid_constraints));
    }
}

package de.melravel.ij.ndef.particlesizer;

import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.JLabel;

/**
 * Create new info object.
 */
class MyInfo extends MyObject {
    /**
     * Create new info object.
     *
     * @param file_name  File name to show in info object.
     * @param batch_name Batch name to show in info object.
     */
    public MyInfo(String file_name, String batch_name) {
        // Two labels sit side by side, file name first and batch name second. Each has weight 1,
        // so they split the row evenly.
        JLabel file_label = new JLabel(file_name);
        GridBagConstraints grid_constraints = new GridBagConstraints();

        grid_constraints.weightx = 1;
        grid_constraints.fill = GridBagConstraints.HORIZONTAL;
        grid_constraints.insets = new Insets(0, 5, 0, 5);
        this.objects.add(new MyCol(file_label, grid_constraints));

        JLabel label = new JLabel(batch_name);
        grid_constraints = new GridBagConstraints();

        grid_constraints.weightx = 1;
        grid_constraints.fill = GridBagConstraints.HORIZONTAL;
        grid_constraints.insets = new Insets(0, 5, 0, 5);
        this.objects.add(new MyCol(label, grid_constraints));
    }
}

package de.melravel.ij.ndef.particlesizer;

import ij.ImagePlus;
import ij.Prefs;
import ij.WindowManager;
import ij.plugin.PlugIn;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Intermediate plugin for:
 *  - choosing a json
 *  - executing ParticleSizer_
 */
public class ParticleSizerJson_ implements PlugIn {

    /**
     * Must match the key of the same name in ParticleSizer_.
     */
    private static final String LAST_JSON = "ndef.particle_sizer_last_json";

    @Override
    public void run(String arg) {

        // Checked before the file dialog opens, so no file is chosen when there is no image.
        ImagePlus original_image = WindowManager.getCurrentImage();
        if(original_image == null) {
            JOptionPane.showMessageDialog(null,
                    "No image selected",
                    "No image ERROR",
                    JOptionPane.ERROR_MESSAGE
            );
            return;
        }

        JFileChooser chooser = new JFileChooser();
        chooser.setCurrentDirectory(new File("."));
        chooser.setDialogTitle("Load and run json file");

        // Create and add a filter for .json files only.
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        FileNameExtensionFilter restrict = new FileNameExtensionFilter("Only .json files", "json");
        chooser.setFileFilter(restrict);

        // Actually go and get the file that we want.
        if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION){
            String json_file = chooser.getSelectedFile().getAbsolutePath();

            // ParticleSizer_ reads the JSON path only from this preference, so it must be stored
            // before run is called.
            Prefs.set(LAST_JSON, json_file);
            ParticleSizer_ particle_sizer = new ParticleSizer_();
            particle_sizer.run(arg);
            return;
        }
        // Else, we cancelled.
    }
}

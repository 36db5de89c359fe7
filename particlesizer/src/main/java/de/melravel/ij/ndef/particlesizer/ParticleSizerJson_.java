/*
 * ImageJ filter plugin that asks for a JSON file and three options, stores the file path in the
 * ImageJ preferences and then runs ParticleSizer_ with the options. showDialog collects the inputs
 * into fields that run later reads. Both showDialog and setup accept 8-bit grey, 16-bit and 32-bit
 * images.
 */
package de.melravel.ij.ndef.particlesizer;

import ij.ImagePlus;
import ij.Prefs;
import ij.gui.GenericDialog;
import ij.plugin.filter.ExtendedPlugInFilter;
import ij.plugin.filter.PlugInFilter;
import ij.plugin.filter.PlugInFilterRunner;
import ij.process.ImageProcessor;

/**
 * Run particle sizer from json file.
 */
public class ParticleSizerJson_ implements ExtendedPlugInFilter {
    /**
     * Preference key under which the chosen JSON path is stored.
     */
    private static final String LAST_JSON = "ndef.particle_sizer_last_json";

    private String json_path;
    private boolean check_scale;
    private boolean reuse_tmp;
    private boolean ask_region;

    @Override
    public int showDialog(ImagePlus imp, String command, PlugInFilterRunner pfr) {
        GenericDialog gd = new GenericDialog(command + "...");
        gd.addFileField("JSON File", "");
        gd.addCheckbox("Check_scale", true);
        gd.addCheckbox("Reuse_Temp Directory", true);
        gd.addCheckbox("Ask_to_select_region", false);

        gd.showDialog();
        // Returning DONE on cancel stops ImageJ from calling run.
        if (gd.wasCanceled()) {
            return PlugInFilter.DONE;
        }

        // GenericDialog returns values in the order the fields were added, so these reads must
        // follow the add calls above.
        this.json_path = gd.getNextString();
        this.check_scale = gd.getNextBoolean();
        this.reuse_tmp = gd.getNextBoolean();
        this.ask_region = gd.getNextBoolean();
        return DOES_8G + DOES_16 + DOES_32;
    }

    @Override
    public int setup(String arg, ImagePlus imp) {
        return DOES_8G + DOES_16 + DOES_32;
    }

    @Override
    public void run(ImageProcessor ip) {
        // The path is saved before ParticleSizer_ runs; it is not passed to its constructor.
        Prefs.set(LAST_JSON, json_path);

        ParticleSizer_ particle_sizer = new ParticleSizer_(this.check_scale, this.reuse_tmp, this.ask_region);
        particle_sizer.run("");
    }

    /**
     * Progress over several passes is not tracked.
     */
    @Override
    public void setNPasses(int nPasses) {
    }
}

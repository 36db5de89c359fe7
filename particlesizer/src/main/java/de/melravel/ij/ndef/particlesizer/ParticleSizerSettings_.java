/*
 * Builds a Swing window of global rows and setting rows, each field first filled from its stored
 * preference and otherwise left at its default. "Add setting" appends the current setting rows,
 * keyed by pref name, to an in-memory list. "Save json" writes the global rows as "GLOBAL", the
 * listed settings, and the current rows as the final numbered setting. It then stores the file
 * path under the preference that ParticleSizer_ loads its json from. The list lives as long as the
 * window, so settings added before a save are still in it afterwards.
 */
package de.melravel.ij.ndef.particlesizer;

import ij.IJ;
import ij.ImagePlus;
import ij.Prefs;
import ij.WindowManager;
import ij.io.SaveDialog;
import ij.plugin.PlugIn;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JPanel;

import org.json.simple.JSONObject;

/**
 * The settings window: its rows write the json that ParticleSizer_ reads.
 */
public class ParticleSizerSettings_ implements PlugIn, ActionListener {
    /**
     * The same key ParticleSizer_ reads, so a saved file becomes the json of its next run.
     */
    private static final String LAST_JSON = "ndef.particle_sizer_last_json";

    /**
     * Written as the "GLOBAL" entry of the json.
     */
    List<MyField> global_rows = new ArrayList<MyField>();
    /**
     * Written as each numbered setting; a row's pref name is its key in the json.
     */
    List<MyField> setting_rows = new ArrayList<MyField>();
    /**
     * The settings kept by "Add setting", in the order they become "Setting 1" to "Setting n".
     */
    List<JSONObject> settings = new ArrayList<JSONObject>();
    MyButton add_button = new MyButton("Add setting", "Keep the setting rows as the next setting");
    MyButton save_button = new MyButton("Save json", "Keep the setting rows as the last setting and save the json");

    @Override
    public void run(String arg) {
        ImagePlus image = WindowManager.getCurrentImage();
        // The labels are fixed when the window opens and do not follow later changes of the json
        // or the current image.
        MyInfo info = new MyInfo("JSON: " + Prefs.get(LAST_JSON, "none"), "Image: " + (image == null ? "none" : image.getTitle()));

        global_rows.add(new MyCheckBox("Select region", false, "ndef.doSelectRegion", null, "Ask for a rectangular region before the run"));
        // ParticleSizer_ treats "-1" as no named folder: it tries the last temp folder, or else
        // makes a new one.
        global_rows.add(new MyIOSelector("Temp directory", "-1", "ndef.doReuseTmp", false, null, "Directory for cache and results; -1 for the last one or a new one"));
        global_rows.add(new MyIOSelector("R directory", "", "ndef.rpath", false, null, "Directory of R"));

        MySpinner sigma = new MySpinner("Sigma", 15, 1.0, 100.0, 1.0, "ndef.sigma", "Sigma of the denoising");
        Map<MyField, String> denoise_defaults = new HashMap<MyField, String>();
        denoise_defaults.put(sigma, "ENABLE");
        setting_rows.add(new MyCheckBox("Denoise", false, "ndef.doDenoise", denoise_defaults, "Denoise the region first"));
        setting_rows.add(sigma);
        // A range written as "min-max", here every area from 0 upward.
        setting_rows.add(new MyTextField("Size", "0-Infinity", "ndef.size", "Particle area range, in calibrated units squared"));
        setting_rows.add(new MyTextField("Circularity", "0.00-1.00", "ndef.circularity", "Particle circularity range"));
        setting_rows.add(new MyCheckBox("Watershed", true, "ndef.doWatershed", null, "Split touching particles"));
        setting_rows.add(new MyCheckBox("Exclude edges", true, "ndef.doExcludeEdges", null, "Leave out particles on the region's edges"));

        List<MyObject> rows = new ArrayList<MyObject>();
        rows.add(info);
        rows.add(new MySection("Global"));
        rows.addAll(global_rows);
        rows.add(new MySeparator());
        rows.add(new MySection("Setting"));
        rows.addAll(setting_rows);
        rows.add(new MySeparator());
        rows.add(add_button);
        rows.add(save_button);

        // One grid row per object, its columns left to right.
        JPanel panel = new JPanel(new GridBagLayout());
        // y is the position in rows, so the list order above is the top-to-bottom order in the
        // window.
        for (int y = 0; y < rows.size(); y++) {
            List<MyCol> cols = rows.get(y).get_objects();
            for (int x = 0; x < cols.size(); x++) {
                // Each column keeps its own constraints object; only its grid cell is filled in
                // here.
                GridBagConstraints constraints = cols.get(x).constraints;
                constraints.gridx = x;
                constraints.gridy = y;
                panel.add(cols.get(x).comp, constraints);
            }
        }

        // Each field starts from its stored preference, else from its default.
        for (MyField field : global_rows) {
            // The field's current value is passed as the fallback, so a stored preference wins and
            // the default stays only when none is stored.
            field.set_value(Prefs.get(field.get_pref_name(), field.get_value()));
        }
        for (MyField field : setting_rows) {
            field.set_value(Prefs.get(field.get_pref_name(), field.get_value()));
        }

        // Both buttons share actionPerformed, which tells them apart by the event source.
        add_button.add_action_listener(this);
        save_button.add_action_listener(this);

        JFrame frame = new JFrame("Particle Sizer Settings");
        frame.add(panel);
        frame.pack();
        frame.setVisible(true);
    }

    /**
     * The rows' values by pref name, or null when a row refused its value.
     */
    @SuppressWarnings("unchecked")
    private static JSONObject values(List<MyField> rows) {
        // Returns at the first null, so no partly filled object ever reaches the list or the file.
        JSONObject values = new JSONObject();
        for (MyField row : rows) {
            String value = row.get_value();
            if (value == null) {
                return null;
            }
            values.put(row.get_pref_name(), value);
        }
        return values;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void actionPerformed(ActionEvent e) {
        // Setting rows are read for both buttons, so a refused setting value blocks a save as well
        // as an add.
        JSONObject setting = values(setting_rows);
        if (setting == null) {
            return;
        }
        if (add_button.is_equals(e.getSource())) {
            // Numbering follows list order: after two adds the status reads "Added Setting 2", and
            // a save then writes the current rows as "Setting 3".
            settings.add(setting);
            IJ.showStatus("Added Setting " + settings.size());
        } else if (save_button.is_equals(e.getSource())) {
            JSONObject global = values(global_rows);
            if (global == null) {
                return;
            }
            // getFileName returns null when the dialog is cancelled, which leaves the list and the
            // preference untouched.
            SaveDialog dialog = new SaveDialog("Save json", "settings", ".json");
            if (dialog.getFileName() == null) {
                return;
            }
            String path = dialog.getDirectory() + dialog.getFileName();

            JSONObject json = new JSONObject();
            json.put("GLOBAL", global);
            for (int i = 0; i < settings.size(); i++) {
                json.put("Setting " + (i + 1), settings.get(i));
            }
            // The current rows are always written last, even when they were just added, in which
            // case the same values appear twice.
            json.put("Setting " + (settings.size() + 1), setting);
            // The writer is closed by the try block; on a write error the method returns before
            // the preference is changed.
            try (FileWriter file = new FileWriter(path)) {
                file.write(json.toJSONString());
            } catch (IOException ex) {
                IJ.error("Could not write: " + path);
                return;
            }
            // Set only after a successful write, so the stored path always points at a file this
            // window wrote.
            Prefs.set(LAST_JSON, path);
            IJ.showStatus("Saved " + path);
        }
    }
}

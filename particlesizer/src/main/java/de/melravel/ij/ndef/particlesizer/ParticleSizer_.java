/*
 * The plugin runs a bundled ImageJ macro once for each setting in a JSON file whose path was
 * stored in Prefs under LAST_JSON. run checks the current image, loads the JSON through from_json
 * and copies the global values into Prefs. It then picks or creates a temp directory and names a
 * cache folder after an MD5 of the image's voxels. For each "Setting i" it calls run_macro and
 * saves the results table as CSV. run_macro writes the setting's values to Prefs and runs the
 * macro that ExportResource copies out of the jar, so Prefs are the state shared with the macro.
 */
package de.melravel.ij.ndef.particlesizer;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.Prefs;
import ij.WindowManager;
import ij.gui.WaitForUserDialog;
import ij.plugin.PlugIn;
import ij.plugin.WindowOrganizer;
import ij.plugin.filter.Analyzer;
import ij.plugin.frame.RoiManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JOptionPane;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * This class starts the particle sizer.
 */
public class ParticleSizer_ implements PlugIn {
    /**
     * Keys for values kept in ImageJ Prefs; SELECT_REGION, R_PATH and SELECT_TMP are also looked
     * up in the JSON "GLOBAL" object.
     */
    private static final String LAST_JSON = "ndef.particle_sizer_last_json";
    private static final String R_PATH = "ndef.rpath";
    private static final String SETTING_NAME = "ndef.particle_sizer_setting_name";
    private static final String ORIGINAL_WINDOW_NAME = "ndef.particle_sizer_original_window_name";
    private static final String SELECT_REGION = "ndef.doSelectRegion";
    private static final String SELECT_TMP = "ndef.doReuseTmp";
    private static final String TMP_DIR = "ndef.tmp_dir";
    private static final String CACHE_DIR = "ndef.cache_dir";
    private static final String HAS_ERROR = "ndef.used.hasError";

    private boolean check_scale = true;
    /**
     * A null here means the choice is made at run time: reuse_tmp null prompts the user, and
     * ask_region null takes the value from the JSON.
     */
    private Boolean reuse_tmp = null;
    private Boolean ask_region = null;

    /**
     * Keeps the scale check on and leaves both choices to be made at run time.
     */
    public ParticleSizer_(){

    }
    /**
     * Fixes the reuse and region choices so that neither the reuse prompt nor the JSON region
     * value is consulted.
     */
    public ParticleSizer_(boolean check_scale, boolean reuse_tmp, boolean ask_region){
        this.check_scale = check_scale;
        this.reuse_tmp = reuse_tmp;
        this.ask_region = ask_region;
    }

    @Override
    public void run(String arg) {
        // get current image
        ImagePlus original_image = WindowManager.getCurrentImage();

        // check if image exists
        if (original_image == null) {
            JOptionPane.showMessageDialog(null, "No image selected", "No image ERROR", JOptionPane.ERROR_MESSAGE);
            return;
        }

        // check scale
        if(check_scale) {
            // The units "pixel" and "inch" are treated as uncalibrated; only an explicit No
            // cancels, so closing the dialog continues.
            if ("pixel".equals(original_image.getCalibration().getUnit()) || "inch".equals(original_image.getCalibration().getUnit())) {
                int return_val = JOptionPane.showConfirmDialog(null, "The scale of the image seems to be unset / not valid. Do you want to continue?", "No scale set", JOptionPane.YES_NO_OPTION);
                if (return_val == JOptionPane.NO_OPTION) {
                    return;
                }
            }
        }

        // handle json file
        String json_file = Prefs.get(LAST_JSON, null);
        if (json_file == null) {
            JOptionPane.showMessageDialog(null, "No last json file found", "No json ERROR", JOptionPane.ERROR_MESSAGE);
            return;
        }

        // Holds "GLOBAL" plus "Setting 1".."Setting n", so its size minus one is the number of
        // settings.
        Map<String, JSONObject> json_data = from_json(json_file);
        // check if last json file can be read
        if (json_data == null) {
            JOptionPane.showMessageDialog(null, "Could not load json:\n" + json_file, "Bad json ERROR", JOptionPane.ERROR_MESSAGE);
            return;
        }

        IJ.log("Loaded json: " + json_file);

        String select_region;
        if(ask_region == null) {
            // Stored as a string and later compared with "true" to decide whether to pause for a
            // selection.
            select_region = json_data.get("GLOBAL").get(SELECT_REGION).toString();
        }else {
            select_region = String.valueOf(ask_region);
        }
        Prefs.set(SELECT_REGION, select_region);

        String r_path = json_data.get("GLOBAL").get(R_PATH).toString();
        Prefs.set(R_PATH, r_path);

        Prefs.set(ORIGINAL_WINDOW_NAME, original_image.getTitle());

        // Colons are replaced so the timestamp can be used in folder and file names, e.g. 13:05:09
        // becomes 13-05-09.
        String date_iso = ZonedDateTime.now(ZoneId.of("Europe/Paris")).format(DateTimeFormatter.ISO_LOCAL_DATE_TIME).replace(":", "-");

        // Folder handling
        File tmp_dir = null;
        // A missing JSON value becomes the "-1" sentinel, which means falling back to the
        // directory remembered in Prefs.
        Object tmp_file_object = json_data.get("GLOBAL").get(SELECT_TMP);
        String tmp_file_settings;
        if(tmp_file_object != null){
            tmp_file_settings = tmp_file_object.toString();
        }else {
            tmp_file_settings = "-1";
        }
        File json_tmp_dir = new File(tmp_file_settings);
        if(json_tmp_dir.getPath().equals("-1")) {
            File folderDir = new File(Prefs.get(TMP_DIR, ""));
            if (folderDir.isDirectory()) {
                if (this.reuse_tmp == null) {
                    // Yes reuses the directory, No leaves tmp_dir null so a new one is made, and
                    // Cancel aborts the run.
                    int return_val = JOptionPane.showConfirmDialog(null, "Previous temporary file directory detected:\n" + folderDir.getPath() + "\n\nDo you want to reuse it?");
                    if (return_val == JOptionPane.YES_OPTION) {
                        tmp_dir = folderDir;
                    } else if(return_val == JOptionPane.CANCEL_OPTION){
                        return;
                    }
                } else if(this.reuse_tmp) {
                    tmp_dir = folderDir;
                }
            } else {
                IJ.log("Could not find previous temporary directory: A new one will be created.");
            }
        }else{
            // A JSON path is used only if it exists as a directory; otherwise a fresh one is
            // created below.
            if(json_tmp_dir.isDirectory()){
                tmp_dir = json_tmp_dir;
            }else{
                IJ.log("Previous temporary directory not found: A new one will be created.");
            }

        }
        if (tmp_dir == null) {
            // New directories go under the user's home as .imagej/NanoDefine/<timestamp>_tmp_dir.
            String nanodefine_dir = System.getProperty("user.home") + File.separator + ".imagej" + File.separator + "NanoDefine";
            String tmp_dir_path = nanodefine_dir + File.separator + date_iso + "_tmp_dir";
            tmp_dir = new File(tmp_dir_path);
            tmp_dir.mkdirs();
        }
        // Remembered so that the next run can offer to reuse it.
        Prefs.set(TMP_DIR, tmp_dir.getAbsolutePath());

        IJ.log("Use temp directory: " + tmp_dir.getAbsolutePath());

        // cache
        ImageStack original_stack = original_image.getStack();
        // All slices are flattened into floats, and each float is written as 4 big-endian bytes,
        // so identical pixel data always hashes to the same cache folder whatever the title; a
        // 1000×1000 single slice gives 4,000,000 bytes.
        float[] image_data = original_stack.getVoxels(0, 0, 0, original_stack.getWidth(), original_stack.getHeight(), original_stack.getSize(), null);
        ByteArrayOutputStream out_byte = new ByteArrayOutputStream();
        for (float i : image_data) {
            try {
                out_byte.write(floatToByteArray(i));
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
        }

        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException ex) {
            throw new RuntimeException("Unable to compute md5sum for string", ex);
        }
        assert digest != null;

        digest.update(out_byte.toByteArray());
        // The signum 1 keeps the number positive; toString(16) drops leading zeros, so the name
        // can be shorter than 32 hex digits.
        String hash = new BigInteger(1, digest.digest()).toString(16);
        File tmp_cache_dir = new File(tmp_dir.getAbsolutePath() + File.separator + "Cache" + File.separator + hash);
        tmp_cache_dir.mkdirs();
        IJ.log("Cache will be saved to: " + tmp_cache_dir.getAbsolutePath());
        Prefs.set(CACHE_DIR, tmp_cache_dir.getAbsolutePath());

        // Results
        File tmp_results_dir = new File(tmp_dir.getAbsolutePath() + File.separator + "Results" + File.separator + date_iso);
        tmp_results_dir.mkdirs();
        IJ.log("Results will be saved to: " + tmp_results_dir.getAbsolutePath());

        // Region selection
        if(select_region.equals("true")) {
            new WaitForUserDialog("Rectangular selection", "Please select an rectangular region and press OK. If no selection is done, the whole image will be used.").show();
        }
        // Without a selection the whole image becomes the ROI, so the duplicates and the macro
        // always have one.
        if (original_image.getRoi() == null) {
            original_image.setRoi(0, 0, original_image.getWidth(), original_image.getHeight());
        }

        // Run Macro
        Boolean is_single_setting = json_data.size() == 2;
        ImagePlus[] images = new ImagePlus[json_data.size() - 1];
        long cur_time = 0;
        long total_startTime = System.nanoTime();
        for (int i = 1; i <= json_data.size() - 1; i++) {
            long startTime = System.nanoTime();
            String setting_name = "Setting " + i;
            IJ.log("Running: " + setting_name + " of " + (json_data.size() - 1));

            String new_name;
            if (is_single_setting) {
                new_name = null;
            } else {
                // The ROI manager and results table are cleared before each of several settings,
                // so each CSV holds only that setting's measurements.
                RoiManager roi = new RoiManager();
                roi.reset();
                Analyzer.getResultsTable().reset();
                Analyzer.resetCounter();
                Analyzer.getResultsTable().updateResults();
                new_name = setting_name + "--" + date_iso;
            }
            images[i - 1] = run_macro(new_name, original_image, json_data.get(setting_name));
            // A HAS_ERROR value of "true" after a run stops the remaining settings, and that
            // setting's CSV is not saved.
            if (Prefs.get(HAS_ERROR, "null").equals("true")) {
                IJ.log("Aborted due to keyboard input.");
                break;
            }
            try {
                String out_name;
                if (new_name == null) {
                    out_name = original_image.getTitle();
                } else {
                    out_name = new_name;
                }
                Analyzer.getResultsTable().saveAs(tmp_results_dir.getAbsolutePath() + File.separator + out_name + ".csv");
            } catch (IOException e) {
                e.printStackTrace();
                JOptionPane.showMessageDialog(null, "Could not save the results of " + setting_name + ":\n" + e.getMessage(), "Save ERROR", JOptionPane.ERROR_MESSAGE);
            }
            long took_time = (System.nanoTime() - startTime);
            cur_time = (System.nanoTime() - total_startTime);
            // The total is estimated as elapsed × settings / done; e.g. with 3 settings and 2
            // minutes after the first, it shows 0h:6m:0s.
            IJ.log("Run took: " + nano_to_time(took_time) + "; Progress: " + nano_to_time(cur_time) + " of " + nano_to_time(cur_time * (json_data.size() - 1) / i) + "");
        }
        // After several settings the shared tables are cleared and the Results window is closed;
        // in every case the ROI manager is closed and the windows are tiled.
        if (!is_single_setting) {
            RoiManager roi = new RoiManager();
            roi.reset();
            Analyzer.getResultsTable().reset();
            Analyzer.resetCounter();
            Analyzer.getResultsTable().updateResults();
            IJ.selectWindow("Results");
            IJ.run("Close");
        }
        RoiManager roi = new RoiManager();
        roi.close();
        new WindowOrganizer().run("tile");
    }

    /**
     * Big-endian IEEE 754 bits, e.g. 1.0f is 0x3F800000, giving {0x3F, 0x80, 0x00, 0x00}.
     */
    private static byte[] floatToByteArray(float value) {
        int intBits = Float.floatToIntBits(value);
        return new byte[]{
                (byte) (intBits >> 24), (byte) (intBits >> 16), (byte) (intBits >> 8), (byte) (intBits)
        };
    }

    /**
     * For example, 3725.5e9 ns gives 1 hour, a 125.5 s remainder of 2 minutes, and then 5 whole
     * seconds: "1h:2m:5s".
     */
    private static String nano_to_time(long nano_seconds){
        double total_seconds = nano_seconds /1000000000.0;
        int hours = (int) Math.floor(total_seconds / 3600.0);
        total_seconds = total_seconds % 3600.0;
        int minutes = (int) Math.floor(total_seconds/60.0);
        total_seconds = total_seconds % 60.0;
        int seconds = (int) total_seconds;
        return hours + "h:" + minutes + "m:" + seconds + "s";
    }

    /**
     * Call a macro, given the json data
     */
    private ImagePlus run_macro(String setting_name, ImagePlus original_image, JSONObject setting_values) {
        ImagePlus setting_window;
        // A non-null name is stored under SETTING_NAME and given to a shown duplicate that carries
        // the original's ROI; with null the original image is used and SETTING_NAME is left as it
        // was.
        if (setting_name != null) {
            Prefs.set(SETTING_NAME, setting_name);
            setting_window = original_image.duplicate();
            setting_window.setRoi(original_image.getRoi());
            setting_window.setTitle(setting_name);
            setting_window.show();
        } else {
            setting_window = original_image;
        }
        for (Object key : setting_values.keySet()) {
            // Each pair in the setting becomes a Pref; values must be JSON strings, since a number
            // or boolean fails the cast outside the try below.
            Prefs.set((String) key, (String) setting_values.get(key));
        }

        try {
            // The macro is exported again on every call and run by its bare name from the macros
            // folder; failures are reported and the window is still returned.
            ExportResource("/HAADF.ijm");
            IJ.runMacroFile("HAADF.ijm");
        } catch (Exception e) {
            IJ.handleException(e);
        }

        return setting_window;
    }

    /**
     * Parses a json file into a map of the "GLOBAL" entry and the numbered settings
     *
     * @param json_file the json file
     * @return the parsed entries, or null if the file could not be read or parsed
     */
    private Map<String, JSONObject> from_json(String json_file) {
        if (json_file == null) {
            return null;
        }
        JSONParser parser = new JSONParser();
        Map<String, JSONObject> json_dict;
        try (FileReader file = new FileReader(json_file)) {
            JSONObject json_object = (JSONObject) parser.parse(file);
            file.close();
            json_dict = new HashMap<>();
            json_dict.put("GLOBAL", (JSONObject) json_object.get("GLOBAL"));
            // Settings are read as "Setting 1" up to one less than the number of top-level keys,
            // so the file must hold "GLOBAL" plus consecutively numbered settings; a gap maps to
            // null.
            for (int i = 1; i <= json_object.size() - 1; i++) {
                json_dict.put("Setting " + i, (JSONObject) json_object.get("Setting " + i));
            }
        } catch (IOException e) {
            JOptionPane.showMessageDialog(null, "Could not find or read: " + json_file);
            return null;
        } catch (ParseException e) {
            JOptionPane.showMessageDialog(null, "Could not parse: " + json_file);
            return null;
        } catch (Exception e) {
            JOptionPane.showMessageDialog(null, "Unknown error parsing: " + json_file);
            return null;
        }

        return json_dict;
    }

    // Copies resourceName from the jar archive into the ImageJ macros folder and returns the written path
    private String ExportResource(String resourceName) throws Exception {
        InputStream stream = null;
        OutputStream resStreamOut = null;
        String macrosFolder;
        try {
            //note that each / is a directory down in the "jar tree" been the jar the root of the tree
            stream = getClass().getResourceAsStream(resourceName);
            if (stream == null) {
                IJ.error("Cannot get resource \"" + resourceName + "\" from Jar file.");
                throw new Exception("Cannot get resource \"" + resourceName + "\" from Jar file.");
            }

            byte[] buffer = new byte[4096];
            // Only the last level is created if the macros folder is missing.
            File folderDir = new File(IJ.getDirectory("macros"));
            if(!folderDir.exists()){
                folderDir.mkdir();
            }
            // Backslashes are made forward slashes so the path joins with the resource's leading
            // slash, e.g. C:\ImageJ\macros + /HAADF.ijm gives C:/ImageJ/macros/HAADF.ijm.
            macrosFolder = folderDir.getPath().replace('\\', '/');
            resStreamOut = new FileOutputStream(macrosFolder + resourceName);
            int readBytes;
            // Copies in 4 KB chunks until read returns -1.
            while ((readBytes = stream.read(buffer)) > 0) {
                resStreamOut.write(buffer, 0, readBytes);
            }
        } catch (Exception ex) {
            IJ.error(ex.getMessage());
            throw ex;
        } finally {
            if (stream != null) {
                stream.close();
            }
            if (resStreamOut != null) {
                resStreamOut.close();
            }
        }

        return (macrosFolder + resourceName);
    }
}

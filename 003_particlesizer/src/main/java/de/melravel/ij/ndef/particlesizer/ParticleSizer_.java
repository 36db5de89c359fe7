package de.melravel.ij.ndef.particlesizer;

import ij.IJ;
import ij.ImagePlus;
import ij.Prefs;
import ij.WindowManager;
import ij.gui.WaitForUserDialog;
import ij.plugin.PlugIn;
import ij.plugin.WindowOrganizer;
import ij.plugin.filter.Analyzer;
import ij.plugin.frame.RoiManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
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
 * Take image, find particles
 */
public class ParticleSizer_ implements PlugIn {

    private static final String LAST_JSON = "ndef.particle_sizer_last_json";
    private static final String R_PATH = "ndef.rpath";
    private static final String SETTING_NAME = "ndef.particle_sizer_setting_name";
    private static final String ORIGINAL_WINDOW_NAME = "ndef.particle_sizer_original_window_name";
    private static final String SELECT_REGION = "ndef.doSelectRegion";
    private static final String SELECT_TMP = "ndef.doReuseTmp";
    private static final String TMP_DIR = "ndef.tmp_dir";

    @Override
    public void run(String arg) {
        ImagePlus original_image = WindowManager.getCurrentImage();
        if(original_image == null) {
            JOptionPane.showMessageDialog(null,
                    "No image selected",
                    "No image ERROR",
                    JOptionPane.ERROR_MESSAGE
            );
            return;
        }

        String json_file = Prefs.get(LAST_JSON, null);
        if(json_file == null) {
            JOptionPane.showMessageDialog(null,
                    "No last json file found",
                    "No json ERROR",
                    JOptionPane.ERROR_MESSAGE
            );
            return;    
        }
        Map<String, JSONObject> json_data = from_json(json_file);
        if(json_data == null) {
            JOptionPane.showMessageDialog(null,
                    "Could not load json:\n"+json_file,
                    "Bad json ERROR",
                    JOptionPane.ERROR_MESSAGE
            );
            return;    
        }
        IJ.log("Loaded json: " + json_file);

        // The file must hold a GLOBAL object with both keys, or toString throws
        // NullPointerException.
        String select_region = json_data.get("GLOBAL").get(SELECT_REGION).toString();
        Prefs.set(SELECT_REGION, select_region);
        String r_path = json_data.get("GLOBAL").get(R_PATH).toString();
        Prefs.set(R_PATH, r_path);
        Prefs.set(ORIGINAL_WINDOW_NAME, original_image.getTitle());
        // Get the tempdirectory
        String date_iso = java.time.ZonedDateTime.now( ZoneId.of( "Europe/Paris" ) ).format( DateTimeFormatter.ISO_LOCAL_DATE_TIME ).replace(":", "-");
        File tmp_dir = null;
        Object tmp_file_object = json_data.get("GLOBAL").get(SELECT_TMP);
        String tmp_file_settings;
        // If the key is absent, "-1" is used, which means to offer the directory from the last
        // run.
        if(tmp_file_object != null) {
            tmp_file_settings = tmp_file_object.toString();
        }
        else {
            tmp_file_settings = "-1";
        }

        File reuse_tmp = new File(tmp_file_settings);
        // For "-1", Yes reuses the stored directory, No falls through to a new one, and Cancel
        // aborts the whole run. A value naming an existing directory is used directly, and any
        // other value leads to a new directory.
        if(reuse_tmp.getPath().equals("-1")) {
            File folderDir = new File(Prefs.get(TMP_DIR, ""));
            if(folderDir.isDirectory()) {
                int return_val = JOptionPane.showConfirmDialog(null,
                        "Previous temporary file directory detected:\n" + folderDir.getPath() +"\n\nDo you want to reuse it?");
                if(return_val == JOptionPane.YES_OPTION){
                    tmp_dir = folderDir; // Reuse directory
                }
                else if(return_val == JOptionPane.CANCEL_OPTION) {
                    return; // Abort
                }
            }
            else {
                IJ.log("Could not find previous temporary directory: A new one will be created.");
            }
        }
        else if(reuse_tmp.isDirectory()) {
            tmp_dir = reuse_tmp;
        }
        if(tmp_dir == null) {
            // Create new tmp directory
            String cwd = System.getProperty("user.home") + File.separator + ".imagej" + File.separator + "NanoDefine";
            String tmp_dir_path = cwd + File.separator + date_iso + "_tmp_dir" ;
            // Stored so the next run can offer to reuse this directory.
            Prefs.set(TMP_DIR, tmp_dir_path);
            tmp_dir = new File(tmp_dir_path);
            tmp_dir.mkdirs();
        }
        IJ.log("Use temp directory: " + tmp_dir.getAbsolutePath());

        // Create directory for results:
        File tmp_results_dir = new File(tmp_dir.getAbsolutePath() + File.separator + "Results_" + date_iso);
        tmp_results_dir.mkdirs();
        IJ.log("Results will be saved to: " + tmp_results_dir.getAbsolutePath());

        // Do rectangular selection if necessary
        if(select_region.equals("true")) {
            new WaitForUserDialog("Rectangular selection",
            "Please select an rectangular region and press OK. If no selection is done, the whole image will be used.").show();
        }
        // With no selection, the whole image is selected, so the duplicates and the macro always
        // get a ROI.
        if(original_image.getRoi() == null) {
            original_image.setRoi(0, 0, original_image.getWidth(), original_image.getHeight());
        }

        // json_data holds GLOBAL plus one entry per setting. A size of 2 means a single setting,
        // which runs on the original image itself.
        Boolean is_single_setting = json_data.size() == 2;

        ImagePlus[] images = new ImagePlus[json_data.size()-1];
        long cur_time = 0;
        long total_startTime = System.nanoTime();
        // Settings must be numbered "Setting 1" to "Setting n" with no gaps.
        for(int i = 1; i <= json_data.size()-1; i++) {
            long startTime = System.nanoTime();
            String setting_name = "Setting " + i;
            IJ.log("Running: " + setting_name + " of " + (json_data.size()-1));
            String new_name;
            if(is_single_setting) {
                new_name = null;
            }
            else {
                // With several settings, the ROI manager and results table are cleared first, so
                // each CSV holds only that setting's rows.
                new RoiManager().reset();
                Analyzer.getResultsTable().reset();
                Analyzer.resetCounter();
                Analyzer.getResultsTable().updateResults();
                new_name = setting_name + "--" + date_iso;
            }
            // A null name makes run_macro work on the original image rather than a copy.
            images[i-1] = run_macro(new_name, original_image, json_data.get(setting_name));


            // Save results:
            try {
                String out_name;
                if(new_name==null) {
                    out_name = original_image.getTitle();
                } 
                else{
                    out_name = new_name;
                }
                Analyzer.getResultsTable().saveAs(tmp_results_dir.getAbsolutePath() + File.separator + out_name + ".csv");
            }
            catch (IOException e) {
                e.printStackTrace();
            }

            long took_time = System.nanoTime() - startTime;
            cur_time = System.nanoTime() - total_startTime;

            // The total is estimated by scaling elapsed time by n/i. For example, 2 minutes after
            // setting 1 of 4 gives 8 minutes.
            IJ.log("Run took: " + nano_to_time(took_time) + "; Progress: " + nano_to_time(cur_time) + " of " + nano_to_time(cur_time * (json_data.size()-1)/i) +"");
        }
        if(!is_single_setting) {
            new RoiManager().reset();
            Analyzer.getResultsTable().reset();
            Analyzer.resetCounter();
            Analyzer.getResultsTable().updateResults();
            IJ.selectWindow("Results");
            IJ.run("Close");
        }
        new RoiManager().close();
        new WindowOrganizer().run("tile");
    }

    private static String nano_to_time(long nano_seconds) {
        // Example: 3725.4 s gives 1h, a remainder of 125.4 s gives 2m, then 5s, so "1h:2m:5s".
        double total_seconds = nano_seconds / 1000000000.0;
        int hours = (int)Math.floor(total_seconds / 3600);
        total_seconds = total_seconds % 3600;

        int minutes = (int)Math.floor(total_seconds / 60);
        total_seconds = total_seconds % 60;

        int seconds = (int)(total_seconds);
        return "" + hours + "h:" + minutes + "m:" + seconds + "s";
    }

    private ImagePlus run_macro(String setting_name, ImagePlus original_image, JSONObject setting_values) {
        ImagePlus setting_window;
        if(setting_name != null) {
            Prefs.set(SETTING_NAME, setting_name);
            setting_window = original_image.duplicate();
            setting_window.setRoi(original_image.getRoi());
            setting_window.setTitle(setting_name);
            setting_window.show();
        }
        else {
            setting_window = original_image;
        }
        // Every setting value is written as an ImageJ preference before the macro starts. A value
        // that is not a JSON string makes the cast throw ClassCastException.
        for (Object key : setting_values.keySet()) {
            Prefs.set((String)key, (String)setting_values.get(key));
        }

        try {
            // The macro is written to the macros folder on every run and then run by its bare
            // name, which ImageJ looks up in that folder.
            ExportResource("/HAADF.ijm");
            IJ.runMacroFile("HAADF.ijm");

        } catch (Exception e) {
            // A failure is reported by ImageJ, but the window is still returned, so the caller
            // goes on to save results.
            IJ.handleException(e);
        }

        return setting_window;


    }

    private Map<String, JSONObject> from_json(String json_file) {
        if(json_file == null) {
            return null;
        }
        final JSONParser parser = new JSONParser();
        try (FileReader file = new FileReader(json_file)) {
            final JSONObject json_object = (JSONObject) parser.parse(file);
            file.close();
            Map<String, JSONObject> json_dict = new HashMap<>();

            json_dict.put("GLOBAL", (JSONObject)json_object.get("GLOBAL"));

            // Every top-level key other than GLOBAL is taken as a setting. A missing "Setting i"
            // is stored as null.
            for(int i = 1; i <= json_object.size()-1; i++) {
                JSONObject tmp = (JSONObject)json_object.get("Setting " + i);
                json_dict.put("Setting " + i, tmp);
            }
            return json_dict;

        } catch(IOException e) {
            JOptionPane.showMessageDialog(null,
                    "Could not find or read: " + json_file
            );
            return null;
        }
        catch(ParseException e) {
            JOptionPane.showMessageDialog(null,
                    "Could not parse: " + json_file
            );
            return null;
        }
        catch (Exception e) {
            JOptionPane.showMessageDialog(null,
                    "Unknown error parsing: " + json_file
            );
            return null;
        }
    }

    /*
     * Export a resource embedded into a Jar file to the ImageJ macros directory.
     *
     * @param resourceName ie.: "/HAADF.ijm"
     * @return The path to the exported resource
     * @throws Exception
     */
    private String ExportResource(String resourceName) throws Exception {
        InputStream stream = null;
        OutputStream resStreamOut = null;
        String tmpFolder = null;
        try {
            stream = getClass().getResourceAsStream(resourceName);//note that each / is a directory down in the "jar tree" been the jar the root of the tree
            if(stream == null) {
                IJ.error("Cannot get resource \"" + resourceName + "\" from Jar file.");
                throw new Exception("Cannot get resource \"" + resourceName + "\" from Jar file.");
            }

            int readBytes;
            byte[] buffer = new byte[4096];
            File folderDir = new File(IJ.getDirectory("macros"));
            if(!folderDir.exists()) {
                folderDir.mkdir();
            }
            // Backslashes become "/" so the folder joins cleanly with the resource name, which
            // starts with "/".
            tmpFolder = folderDir.getPath().replace('\\', '/');
            // Any existing file of the same name is overwritten.
            resStreamOut = new FileOutputStream(tmpFolder + resourceName);
            while ((readBytes = stream.read(buffer)) > 0) {
                resStreamOut.write(buffer, 0, readBytes);
            }
        } catch (Exception ex) {
            IJ.error(ex.getMessage());
            // The error is rethrown after it is shown, so the caller does not run the macro.
            throw ex;
        } finally {
            if(stream != null) {
                stream.close();
            }
            if(resStreamOut != null) {
                resStreamOut.close();
            }
        }
        return tmpFolder + resourceName;
    }
}

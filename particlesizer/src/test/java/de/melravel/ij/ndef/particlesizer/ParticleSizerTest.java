/*
 * Starts a windowless ImageJ with its plugins and macros folders under target/ij. It then draws a
 * calibrated image of eight discs and writes a settings json whose "GLOBAL" entry names a JUnit
 * temp folder. Each test runs the ParticleSizerJson_ command with only the json option and checks
 * the CSVs under that folder's Results, the cache folder, or the log. startImageJ must run first
 * so that ParticleSizer_ can export HAADF.ijm and the macro can find the NLMeansGPUWrapper
 * command.
 */
package de.melravel.ij.ndef.particlesizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImageJ;
import ij.ImageListener;
import ij.ImagePlus;
import ij.Macro;
import ij.Menus;
import ij.Prefs;
import ij.WindowManager;
import ij.macro.Interpreter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs the particle sizer as ImageJ runs its menu commands, with HAADF.ijm exported from the jar. */
public class ParticleSizerTest {
    /**
     * The six keys of one setting, each value a JSON string, because ParticleSizer_ casts every
     * setting value to String.
     */
    static final String DEFAULTS = "\"ndef.doDenoise\": \"false\", \"ndef.sigma\": \"-1\", \"ndef.size\": \"-1\", "
            + "\"ndef.circularity\": \"-1\", \"ndef.doWatershed\": \"-1\", \"ndef.doExcludeEdges\": \"-1\"";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** An ImageJ whose plugins and macros folders lie in target/, with the command that HAADF.ijm calls. */
    @BeforeClass
    public static void startImageJ() {
        File ij_dir = new File("target/ij");
        new File(ij_dir, "plugins").mkdirs();
        new File(ij_dir, "macros").mkdirs();
        // Set before ImageJ starts so that its macros folder, where HAADF.ijm is exported, lies
        // under target/ij.
        System.setProperty("plugins.dir", ij_dir.getAbsolutePath());
        new ImageJ(ImageJ.NO_SHOW);
        // Registers the command name that the macro runs, mapped to its plugin class.
        Menus.getCommands().put("NLMeansGPUWrapper", "de.melravel.ij.ndef.ext.NLMeansGPUWrapper_");
    }

    /** A calibrated image (0.5 nm a pixel) with four discs of 79 nm² and four of 13 nm². */
    static ImagePlus particles() {
        // Each 20 px disc is 10 nm across at 0.5 nm a pixel, so its area is π·25 ≈ 79 nm²; each 8
        // px disc gives π·4 ≈ 13 nm².
        ImagePlus imp = IJ.createImage("particles", "8-bit black", 256, 256, 1);
        imp.getProcessor().setValue(200);
        for (int i = 0; i < 4; i++) {
            imp.getProcessor().fillOval(30 + 50 * i, 40, 20, 20);
            imp.getProcessor().fillOval(36 + 50 * i, 150, 8, 8);
        }
        imp.getCalibration().setUnit("nm");
        imp.getCalibration().pixelWidth = imp.getCalibration().pixelHeight = 0.5;
        imp.show();
        // ParticleSizer_ takes the current image from WindowManager, so this image must be the
        // current window.
        WindowManager.setCurrentWindow(imp.getWindow());
        return imp;
    }

    String json(String... settings) throws IOException {
        // JUnit's newFolder and newFile fail on names that already exist, so json can be called
        // only once per test.
        File tmp = folder.newFolder("tmp");
        // Naming an existing folder under "ndef.doReuseTmp" makes the run use it instead of a new
        // folder under the user's home.
        StringBuilder text = new StringBuilder("{\"GLOBAL\": {\"ndef.doSelectRegion\": \"false\", \"ndef.rpath\": \"\", "
                + "\"ndef.doReuseTmp\": \"" + tmp.getAbsolutePath() + "\"}");
        for (int i = 0; i < settings.length; i++) {
            // Settings are numbered from 1 without gaps, as ParticleSizer_ reads them.
            text.append(", \"Setting ").append(i + 1).append("\": {").append(settings[i]).append("}");
        }
        File file = folder.newFile("settings.json");
        Files.write(file.toPath(), text.append("}").toString().getBytes("UTF-8"));
        return file.getAbsolutePath();
    }

    /** The ParticleSizerJson_ menu command with macro options, as a macro runs it. */
    static void run_json_command(ImagePlus imp, String json_path) {
        Thread.currentThread().setName("Run$_test");
        // With only "json" given, the three check boxes read as unchecked, as ImageJ does for
        // macro options, so there is no scale check and no region prompt.
        Macro.setOptions("json=[" + json_path + "]");
        IJ.runPlugIn(imp, "de.melravel.ij.ndef.particlesizer.ParticleSizerJson_", "");
        Macro.setOptions(null);
    }

    /** Row counts of the CSVs under the temp folder's Results folder, by file name. */
    List<String> csv_rows() throws IOException {
        // ParticleSizer_ writes the CSVs into a timestamped folder under Results, so the walk goes
        // down the whole tree.
        try (Stream<java.nio.file.Path> files = Files.walk(new File(folder.getRoot(), "tmp/Results").toPath())) {
            List<String> rows = new ArrayList<>();
            for (java.nio.file.Path csv : files.filter(p -> p.toString().endsWith(".csv")).sorted().collect(Collectors.toList())) {
                // Drops the "--" and timestamp from the name and the header line from the count,
                // e.g. a file "Setting 1--..." with nine lines gives "Setting 1: 8".
                rows.add(csv.getFileName().toString().replaceAll("--.*", "") + ": " + (Files.readAllLines(csv).size() - 1));
            }
            return rows;
        }
    }

    @Test
    public void jsonCommandWritesOneCsvPerSettingWithOneRowPerParticle() throws Exception {
        ImagePlus imp = particles();
        // The second setting denoises and keeps areas of 30 nm² and more, so only the four 79 nm²
        // discs should pass.
        String denoise_large = DEFAULTS.replace("\"ndef.doDenoise\": \"false\"", "\"ndef.doDenoise\": \"true\"")
                .replace("\"ndef.size\": \"-1\"", "\"ndef.size\": \"30-Infinity\"");
        run_json_command(imp, json(DEFAULTS, denoise_large));

        List<String> expected = new ArrayList<>();
        expected.add("Setting 1: 8");
        expected.add("Setting 2: 4");
        assertEquals(expected, csv_rows());
        // The denoised region is cached only after the NLMeansGPUWrapper command has run on it.
        File[] cache = new File(Prefs.get("ndef.cache_dir", "")).listFiles();
        assertEquals(1, cache.length);
        assertTrue(cache[0].getName().startsWith("denoised_sigma15"));
    }

    @Test
    public void singleSettingRunsOnTheImageItself() throws Exception {
        ImagePlus imp = particles();
        // Pixels of value 200 are the disc pixels; the count must be the same after the run, so
        // running on the image itself leaves its pixels unchanged.
        int particle_pixels = imp.getStatistics().histogram[200];
        run_json_command(imp, json(DEFAULTS));

        // With one setting, the CSV is named after the image title rather than the setting.
        assertEquals("[particles.csv: 8]", csv_rows().toString());
        assertTrue(WindowManager.getImage("Mask of particles") != null);
        assertEquals(particle_pixels, imp.getStatistics().histogram[200]);
    }

    @Test
    public void abortedMacroStopsTheRemainingSettings() throws Exception {
        ImagePlus imp = particles();
        // Esc while the first setting's macro runs: it aborts the macro, as ImageJ does for the key.
        ImageListener escape = new ImageListener() {
            public void imageOpened(ImagePlus opened) {
                if (opened.getTitle().endsWith(" region")) Interpreter.abort();
            }
            public void imageClosed(ImagePlus closed) { }
            public void imageUpdated(ImagePlus updated) { }
        };
        // Clears the log so the check below sees only this run's output.
        IJ.log("\\Clear");
        ImagePlus.addImageListener(escape);
        try {
            run_json_command(imp, json(DEFAULTS, DEFAULTS));
        } finally {
            // Removed in finally so the listener cannot abort macros in other tests.
            ImagePlus.removeImageListener(escape);
        }
        // ParticleSizer_ reads this preference after each setting and stops the loop on "true".
        assertEquals("true", Prefs.get("ndef.used.hasError", ""));
        // The break comes before the first setting's results are saved, so no CSV is written at
        // all.
        assertTrue(csv_rows().isEmpty());
        assertFalse(IJ.getLog().contains("Running: Setting 2"));
    }
}

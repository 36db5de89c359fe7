/*
 * Tests the particle sizer's settings window and its field widgets against a running ImageJ. A
 * daemon thread, started once for the class, polls for showing JDialogs that hold a JOptionPane.
 * It records each message in the shared messages list and disposes the dialog, so error popups
 * never block a test. Tests clear that list just before the step whose messages they check. The
 * row and save helpers find a field by its pref name and press Save json, with macro options
 * answering the file dialog.
 */
package de.melravel.ij.ndef.particlesizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.Macro;
import ij.Prefs;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SettingsWindowTest {
    /** The messages of the dialogs that opened, each closed as the user's OK would. */
    static final List<String> messages = Collections.synchronizedList(new ArrayList<String>());

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void startImageJ() {
        ParticleSizerTest.startImageJ();
        // Loops forever; being a daemon, it does not keep the JVM alive once the tests end.
        Thread closer = new Thread(() -> {
            while (true) {
                for (Window window : Window.getWindows()) {
                    // Only showing dialogs are searched, and a disposed one stops showing, so it
                    // is not recorded again on the next pass.
                    JOptionPane pane = window instanceof JDialog && window.isShowing() ? find_pane(window) : null;
                    if (pane != null) {
                        messages.add(String.valueOf(pane.getMessage()));
                        window.dispose();
                    }
                }
                IJ.wait(50);
            }
        });
        closer.setDaemon(true);
        closer.start();
    }

    /**
     * Depth-first search through nested containers, returning the first JOptionPane found or null.
     */
    static JOptionPane find_pane(Container container) {
        for (Component child : container.getComponents()) {
            JOptionPane pane = child instanceof JOptionPane ? (JOptionPane) child
                    : child instanceof Container ? find_pane((Container) child) : null;
            if (pane != null) return pane;
        }
        return null;
    }

    static MyField row(List<MyField> rows, String pref_name) {
        for (MyField row : rows) {
            if (row.get_pref_name().equals(pref_name)) return row;
        }
        // A missing pref name fails the test with that name as the message.
        throw new AssertionError(pref_name);
    }

    /** Clicks Save json, answering the file dialog with the path, as a macro does. */
    static void save(ParticleSizerSettings_ window, String path) {
        // ImageJ hands Macro options only to threads whose name starts with "Run$_", so the file
        // dialog reads the path instead of waiting for a user.
        Thread.currentThread().setName("Run$_test");
        Macro.setOptions("path=[" + path + "]");
        window.save_button.object.doClick();
        // Cleared so that later dialogs on this thread are not answered by the stale path.
        Macro.setOptions(null);
    }

    @Test
    public void addAndSaveWriteTheJsonThatParticleSizerRuns() throws Exception {
        ParticleSizerSettings_ window = (ParticleSizerSettings_) IJ.runPlugIn("de.melravel.ij.ndef.particlesizer.ParticleSizerSettings_", "");
        File tmp = folder.newFolder("tmp");
        row(window.global_rows, "ndef.doSelectRegion").set_value("false");
        row(window.global_rows, "ndef.doReuseTmp").set_value(tmp.getAbsolutePath());
        row(window.setting_rows, "ndef.doDenoise").set_value("false");
        row(window.setting_rows, "ndef.size").set_value("-1");
        row(window.setting_rows, "ndef.circularity").set_value("-1");
        row(window.setting_rows, "ndef.doWatershed").set_value("true");
        // Add stores the current setting rows as Setting 1. The size change that follows goes only
        // into Setting 2, while circularity -1 carries over to it, as checked below.
        window.add_button.object.doClick();
        row(window.setting_rows, "ndef.size").set_value("30-Infinity");
        String path = new File(folder.getRoot(), "settings.json").getAbsolutePath();
        save(window, path);

        JSONObject json = (JSONObject) new JSONParser().parse(new FileReader(path));
        // Three top-level keys: GLOBAL, Setting 1 and Setting 2.
        assertEquals(3, json.size());
        assertEquals(tmp.getAbsolutePath(), ((JSONObject) json.get("GLOBAL")).get("ndef.doReuseTmp"));
        assertEquals(3, ((JSONObject) json.get("GLOBAL")).size());
        assertEquals("-1", ((JSONObject) json.get("Setting 1")).get("ndef.size"));
        assertEquals("30-Infinity", ((JSONObject) json.get("Setting 2")).get("ndef.size"));
        assertEquals("-1", ((JSONObject) json.get("Setting 2")).get("ndef.circularity"));
        assertEquals(6, ((JSONObject) json.get("Setting 2")).size());
        // A successful save records its path under this pref, which the bad-range test relies on
        // staying unchanged.
        assertEquals(path, Prefs.get("ndef.particle_sizer_last_json", null));

        ParticleSizerTest.particles();
        IJ.runPlugIn("de.melravel.ij.ndef.particlesizer.ParticleSizer_", "");
        // Expects exactly two entries in the first folder under tmp/Results after the run.
        File[] results = new File(tmp, "Results").listFiles()[0].listFiles();
        assertEquals(2, results.length);
    }

    @Test
    public void badRangeStopsTheSave() throws Exception {
        ParticleSizerSettings_ window = (ParticleSizerSettings_) IJ.runPlugIn("de.melravel.ij.ndef.particlesizer.ParticleSizerSettings_", "");
        // Seeded so the test can prove a failed save leaves the pref untouched.
        Prefs.set("ndef.particle_sizer_last_json", "before");
        row(window.setting_rows, "ndef.size").set_value("10-5");
        File file = new File(folder.getRoot(), "bad.json");
        // Cleared after set_value, because the rejected "10-5" may already have popped its own
        // message. Only save's "Field Size:" message is counted.
        messages.clear();
        save(window, file.getAbsolutePath());

        assertFalse(file.exists());
        assertEquals("before", Prefs.get("ndef.particle_sizer_last_json", null));
        assertEquals("[Field Size: First number larger than second!]", messages.toString());
    }

    @Test
    public void textFieldTakesOnlyAnAscendingRangeOfTwoNumbers() {
        MyTextField field = new MyTextField("Size", "0-Infinity", "ndef.size", "");
        field.set_value("-1");
        assertEquals("-1", field.get_value());
        field.set_value("5-Infinity");
        assertEquals("5-Infinity", field.get_value());
        field.set_value("5-5");
        assertEquals("5-5", field.get_value());

        messages.clear();
        // Each bad input makes get_value return null and adds one message, in this order. For
        // example, "-5-10" has two '-' and "10-5" fails the ascending check.
        for (String bad : new String[] {"5", "-5-10", "a-10", "5-b", "10-5"}) {
            field.set_value(bad);
            assertNull(bad, field.get_value());
        }
        assertEquals(5, messages.size());
        assertTrue(messages.get(0).endsWith("No '-' found."));
        assertTrue(messages.get(1).endsWith("No or more then 1 '-' found."));
        assertTrue(messages.get(2).endsWith("First number needs to be a positive integer or Infinity"));
        assertTrue(messages.get(3).endsWith("Second number needs to be a positive integer or Infinity"));
        assertTrue(messages.get(4).endsWith("First number larger than second!"));
    }

    @Test
    public void spinnerMarksItsDefaultAndClampsToMax() {
        MySpinner spinner = new MySpinner("Sigma", 15, 1.0, 100.0, 1.0, "ndef.sigma", "");
        // A value equal to the default reads back as "-1", while a different value comes back as a
        // double string such as "30.0".
        spinner.set_value("15");
        assertEquals("-1", spinner.get_value());
        spinner.set_value("30");
        assertEquals("30.0", spinner.get_value());

        // A pushed default above max comes back as max once Use Default is turned off.
        spinner.set_cur_default_value("150");
        assertEquals("-1", spinner.get_value());
        // Turning Use Default off shows the pushed 150 clamped to the max, 100.0.
        spinner.checkbox.doClick();
        assertEquals("100.0", spinner.get_value());
    }

    @Test
    public void checkBoxEnablesDisablesActivatesAndPushesDefaults() {
        MySpinner enabled = new MySpinner("Sigma", 15, 1.0, 100.0, 1.0, "ndef.sigma", "");
        MyTextField disabled = new MyTextField("Circularity", "0.00-1.00", "ndef.circularity", "");
        MyCheckBox activated = new MyCheckBox("Watershed", false, "ndef.doWatershed", null, "");
        MyTextField pushed = new MyTextField("Size", "0-Infinity", "ndef.size", "");
        // Each entry either carries a keyword (ENABLE, DISABLE, ACTIVATE) acting on the target
        // field or a value pushed into it as its current default.
        Map<MyField, String> defaults = new HashMap<MyField, String>();
        defaults.put(enabled, "ENABLE");
        defaults.put(disabled, "DISABLE");
        defaults.put(activated, "ACTIVATE");
        defaults.put(pushed, "5-10");
        MyCheckBox box = new MyCheckBox("Denoise", false, "ndef.doDenoise", defaults, "");

        // Checking the box applies each entry. Sigma's Use Default checkbox turns enabled and
        // circularity's turns disabled, Watershed turns true, and "5-10" is shown in Size.
        box.object.doClick();
        assertTrue(enabled.checkbox.isEnabled());
        assertFalse(disabled.checkbox.isEnabled());
        assertEquals("true", activated.get_value());
        assertEquals("5-10", pushed.object.getText());
        // The pushed value is shown but counts as the default, so get_value still gives "-1".
        assertEquals("-1", pushed.get_value());

        // Unchecking reverses enable and disable and restores Size's own default text, but
        // Watershed stays true.
        box.object.doClick();
        assertFalse(enabled.checkbox.isEnabled());
        assertTrue(disabled.checkbox.isEnabled());
        assertEquals("true", activated.get_value());
        assertEquals("0-Infinity", pushed.object.getText());
    }
}

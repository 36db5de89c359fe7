/*
 * Checks that the IsGlobalCalibration_ plugin records in the ImageJ preference "ndef.cal.global"
 * whether the current image has a global calibration: "true" once one is set, "false" once it is
 * cleared.
 */
package de.melravel.ij.ndef.ext;

import static org.junit.Assert.assertEquals;

import ij.IJ;
import ij.ImagePlus;
import ij.Prefs;
import ij.WindowManager;
import ij.measure.Calibration;

import org.junit.Test;

public class IsGlobalCalibrationTest {

    /**
     * Makes the image the temporary current image so the plugin acts on it, then reads the
     * preference back; "unset" would mean the plugin never wrote it.
     */
    private static String run_on(ImagePlus imp) {
        WindowManager.setTempCurrentImage(imp);
        IJ.runPlugIn("de.melravel.ij.ndef.ext.IsGlobalCalibration_", "");
        return Prefs.get("ndef.cal.global", "unset");
    }

    @Test
    public void storesWhetherTheImageHasAGlobalCalibration() {
        ImagePlus imp = IJ.createImage("calibrated", "8-bit black", 20, 20, 1);
        Calibration cal = new Calibration();
        cal.setUnit("nm");
        cal.pixelWidth = cal.pixelHeight = 0.5;
        imp.setGlobalCalibration(cal);
        assertEquals("true", run_on(imp));

        // The same image is run twice, so the second run must overwrite the "true" left by the
        // first.
        imp.setGlobalCalibration(null);
        assertEquals("false", run_on(imp));
    }
}

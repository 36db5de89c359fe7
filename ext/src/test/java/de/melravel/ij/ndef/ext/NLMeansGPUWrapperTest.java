/*
 * Runs the NLMeansGPUWrapper_ filter as ImageJ runs a command with macro options, and judges it by
 * how much it lowers the standard deviation of a noisy uniform image. It covers a shown image, an
 * image with no window, GPU memory left after a run, the auto sigma option and the static noise
 * estimate.
 */
package de.melravel.ij.ndef.ext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImagePlus;
import ij.Macro;
import ij.process.ImageProcessor;

import net.haesleinhuepf.clij2.CLIJ2;

import org.junit.Test;

public class NLMeansGPUWrapperTest {

    /**
     * A 96x96 image at a constant 100 plus Gaussian noise of the given sd; the offset keeps most
     * noisy 8-bit values away from the 0 and 255 limits.
     */
    private static ImagePlus noisy(String type, double sd) {
        ImagePlus imp = IJ.createImage("noisy", type + " black", 96, 96, 1);
        imp.getProcessor().add(100);
        imp.getProcessor().noise(sd);
        return imp;
    }

    /** Runs the filter as ImageJ runs a menu command with macro options, on the shown image. */
    private static double filtered_sd(ImagePlus imp, String options) {
        imp.show();
        IJ.wait(300);
        // ImageJ hands macro options only to threads whose name starts with "Run$_", so without
        // this name the dialog would not read the options.
        Thread.currentThread().setName("Run$_test");
        Macro.setOptions(options);
        IJ.runPlugIn(imp, "de.melravel.ij.ndef.ext.NLMeansGPUWrapper_", "");
        // Cleared so that later runs on this thread do not pick up the same options.
        Macro.setOptions(null);
        double sd = imp.getStatistics().stdDev;
        // Marked unchanged so close() does not ask whether to save.
        imp.changes = false;
        imp.close();
        return sd;
    }

    @Test
    public void smoothsTheShownImage() {
        ImagePlus imp = noisy("8-bit", 20);
        double before = imp.getStatistics().stdDev;
        double after = filtered_sd(imp, "sigma=15 smoothing_factor=1");
        // Smoothing must cut the sd by more than 30%: with noise of 20, the result must be below
        // about 14.
        assertTrue("sd " + before + " -> " + after, after < 0.7 * before);
    }

    @Test
    public void smoothsAnImageWithNoWindow() {
        // As in a macro in batch mode: nothing redraws the image from its stack afterwards.
        ImagePlus imp = noisy("8-bit", 20);
        double before = imp.getStatistics().stdDev;
        Macro.setOptions("sigma=15 smoothing_factor=1");
        IJ.runPlugIn(imp, "de.melravel.ij.ndef.ext.NLMeansGPUWrapper_", "");
        Macro.setOptions(null);
        double after = imp.getStatistics().stdDev;
        assertTrue("sd " + before + " -> " + after, after < 0.7 * before);
    }

    @Test
    public void releasesItsGpuBuffers() {
        String before = CLIJ2.getInstance().reportMemory();
        filtered_sd(noisy("8-bit", 20), "sigma=15 smoothing_factor=1");
        // The memory report must match its text from before the run, so no GPU buffers may be left
        // allocated.
        assertEquals(before, CLIJ2.getInstance().reportMemory());
    }

    @Test
    public void autoEstimateTakesTheSigmaFromTheSlice() {
        // A dialog sigma of 1 barely smooths; the estimated sigma of about 30 smooths much more.
        double dialog = filtered_sd(noisy("32-bit", 30), "sigma=1 smoothing_factor=1");
        double auto = filtered_sd(noisy("32-bit", 30), "sigma=1 smoothing_factor=1 auto");
        assertTrue("dialog sigma " + dialog + ", estimated " + auto, auto < 0.7 * dialog);
    }

    @Test
    public void globalNoiseLevelIsNearTheNoiseSigma() {
        ImageProcessor ip = noisy("32-bit", 10).getProcessor();
        // The estimate must fall between 8.5 and 11.5 for noise with a sigma of 10.
        assertEquals(10, NLMeansGPUWrapper_.getGlobalNoiseLevel(ip), 1.5);
    }
}

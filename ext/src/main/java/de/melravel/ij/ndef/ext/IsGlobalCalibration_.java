package de.melravel.ij.ndef.ext;

import ij.IJ;
import ij.Prefs;
import ij.plugin.PlugIn;

/**
 * Stores in the preferences whether the current image uses a global calibration.
 *
 */
public class IsGlobalCalibration_ implements PlugIn{

	@Override
	public void run(String arg) {
		// Any non-null global calibration counts as global; the preference is rewritten on every
		// run.
		if (IJ.getImage().getGlobalCalibration()==null)
			Prefs.set("ndef.cal.global", false);
		else
			Prefs.set("ndef.cal.global", true);
	}

}

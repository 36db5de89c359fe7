// HAADF.ijm: sizes the bright particles of one setting on the current image, inside its rectangular
// selection. ParticleSizer_ exports and runs it once per setting: it stores the setting's keys as
// preferences first ("-1" or no value means the default) and saves the results table as CSV after.

// Stays "true" when the macro is stopped midway (Esc), so ParticleSizer_ stops the other settings.
call("ij.Prefs.set", "ndef.used.hasError", "true");

function setting(key, default_value) {
    value = call("ij.Prefs.get", key, "-1");
    if (value == "-1" || value == "")
        return default_value;
    return value;
}

doDenoise = setting("ndef.doDenoise", "false");
sigma = setting("ndef.sigma", "15");
size = setting("ndef.size", "0-Infinity");
circularity = setting("ndef.circularity", "0.00-1.00");
doWatershed = setting("ndef.doWatershed", "true");
doExcludeEdges = setting("ndef.doExcludeEdges", "true");

// The image itself stays as it is: the work is done on a copy of the selection.
image = getTitle();
getSelectionBounds(x, y, width, height);
run("Duplicate...", "title=[" + image + " region]");
region = getTitle();

if (doDenoise == "true") {
    cached = call("ij.Prefs.get", "ndef.cache_dir", "") + File.separator + "denoised_sigma" + sigma + "_" + x + "_" + y + "_" + width + "_" + height + ".tif";
    if (File.exists(cached)) {
        close();
        open(cached);
    } else {
        run("NLMeansGPUWrapper", "sigma=" + sigma + " smoothing_factor=1");
        saveAs("Tiff", cached);
    }
    rename(region);
}

// Bright particles on a dark background.
setAutoThreshold("Otsu dark");
run("Convert to Mask");
rename("Mask of " + image);
if (doWatershed == "true")
    run("Watershed");

run("Set Measurements...", "area feret's display redirect=None decimal=3");
exclude = "";
if (doExcludeEdges == "true")
    exclude = " exclude";
run("Analyze Particles...", "size=" + size + " circularity=" + circularity + exclude + " display clear add");

call("ij.Prefs.set", "ndef.used.hasError", "false");

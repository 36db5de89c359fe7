/*
 * Stand-in, not the real type: net.imagej.ImageJService, which the CLIJ jars load and no served
 * package holds. Only the type itself is needed.
 */
package net.imagej;

import org.scijava.service.SciJavaService;

public interface ImageJService extends SciJavaService {
}

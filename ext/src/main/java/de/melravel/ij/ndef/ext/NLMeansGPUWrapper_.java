package de.melravel.ij.ndef.ext;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.GenericDialog;
import ij.plugin.filter.Convolver;
import ij.plugin.filter.PlugInFilter;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import net.haesleinhuepf.clij.clearcl.ClearCLBuffer;
import net.haesleinhuepf.clij2.CLIJ2;
import net.haesleinhuepf.clijx.plugins.NonLocalMeans;

public class NLMeansGPUWrapper_ implements PlugInFilter{
	
	private boolean autoEstimate = false;
	/**
     * The sigma smoothing parameter: controls how close the estimated pixel must be to the central pixel.
     */
	private int constantSigma = 15;
	
	private int smoothingFactor = 1;
	
	int flags;
	
	ImagePlus imp= null;
	
	/**
	 * Builds a (2k+1)x(2k+1) noise-estimation kernel whose non-zero weights sit at the corners, edge centres and centre.
	 */
	public static float[] generateKernel(int k)
	{
		int n= 2*k+1;
		float[] kernel= new float[n*n];
		{for (int i= 0; i<n*n; i++) kernel[i]=0f;}
		// Corners weigh 1, edge centres -2 and the centre 4, so the weights sum to zero and a
		// constant image gives no response.
		kernel[0]= 1f; kernel[k]= -2f; kernel[2*k]= 1f;
		kernel[k*n]= -2f;kernel[k*n+k]=4f;kernel[k*n+2*k]=-2f;
		kernel[2*k*n]= 1f; kernel[2*k*n+k]= -2f; kernel[2*k*n+2*k]= 1f;

		return kernel;
	}
	
	/**
	 * Estimates the noise level of the image from the absolute response to the noise-estimation kernel.
	 */
	public static double getGlobalNoiseLevel(ImageProcessor ip)
	{
		FloatProcessor fp= null;
		switch (ip.getBitDepth())
		{
			case 8: fp= ip.duplicate().convertToFloatProcessor(); break;
			case 16: fp= ip.duplicate().convertToFloatProcessor(); break;
			case 24: fp= ip.duplicate().convertToFloatProcessor(); break;
			case 32: fp= (FloatProcessor)ip.duplicate();
		}

		Convolver convolver= new Convolver();
		int k= 6;
		float[] kernel= generateKernel(k);
		convolver.convolve(fp,kernel,2*k+1,2*k+1);
		
		int w= fp.getWidth();
		int h= fp.getHeight();
		
		double sum=0.0;
		double sub= 2*k;
		for (int x= k; x<w-k; x++)
			for (int y= k; y<h-k; y++)
				sum+=Math.abs(fp.getPixelValue(x, y));
		// The sum and the divisor cover the (w-2k)x(h-2k) interior, where the kernel lies inside
		// the image; for a 100x100 image the divisor is 6*88*88 = 46464.
		double sigma= Math.sqrt(Math.PI/2.0)/(6.0*(w-sub)*(h-sub))*sum;
		return sigma;
	}
	
	

	@Override
	public int setup(String arg, ImagePlus imp) {
		// The "final" pass returns DONE without showing the dialog.
		if (arg.equals("final")) {
            return DONE;
        }
		this.imp= imp;
		
		GenericDialog gd= new GenericDialog("Non-Local Means (GPU)");
		gd.addNumericField("Sigma", 15, 0);
		gd.addNumericField("Smoothing_Factor", 1, 0);
		gd.addCheckbox("Auto estimate sigma", false);
		
		gd.showDialog();
		
		if(gd.wasCanceled()) 
			return -1;
		
		this.constantSigma= (int)gd.getNextNumber();
		this.smoothingFactor= (int) gd.getNextNumber();
		this.autoEstimate= gd.getNextBoolean();
		this.flags = IJ.setupDialog(imp, DOES_ALL+FINAL_PROCESSING);
		return flags;
	}
	
	public int sigma_to_radius(double sigma) {
		// Example: sigma 15 gives 0.3*15+3.35 = 7.85, truncated to radius 7.
		return (int) (0.3 * sigma + 3.35);
	}
	
	public Float sigma_to_sigma(double sigma) {
		// Example: sigma 15 gives 3.24; any sigma below about 12.5 is clamped to 2.
		return (float) Math.max(0.49 * sigma - 4.11, 2);
	}
	

	@Override
	public void run(ImageProcessor ip) {
		CLIJ2 clij2 = CLIJ2.getInstance();
		ImagePlus imphelp = new ImagePlus("help", ip);
		ClearCLBuffer buff = clij2.push(imphelp);
		ClearCLBuffer res = clij2.create(buff);	
		// With auto estimate on, the sigma is the noise level of the slice being filtered.
		double noise = this.autoEstimate ? getGlobalNoiseLevel(ip) : this.constantSigma;
		int r = this.sigma_to_radius(noise);
		Integer radiusX = r;
		Integer radiusY = r;
		// A Z radius of 0 keeps the filter within the current slice.
		Integer radiusZ = 0;
		
		Float sigma = this.sigma_to_sigma(noise) * this.smoothingFactor;
		NonLocalMeans.nonLocalMeans(clij2, buff, res, radiusX, radiusY, radiusZ, sigma);		
		ImagePlus impres = clij2.convert(res, ImagePlus.class);
		clij2.release(buff);
		clij2.release(res);
		// The result is copied into ip, so the slice holds it whether or not the image has a window.
		ip.insert(impres.getProcessor(), 0, 0);
	}

}

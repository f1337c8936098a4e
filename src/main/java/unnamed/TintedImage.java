package unnamed;

import javax.microedition.lcdui.Image;

/**
 * An extended Image loader that allows to create tinted images
 * in RGB Mode
 */
public final class TintedImage {
    /**
     * The Source Image
     */
    private Image sourceImage;
    
    /** Width */
    private int width;
    /** Height */
    private int height;
    
    /** Pixel Data */
    private int[] pixels;
    
    /**
     * Creates a new Wrapper
     * @param src the source image
     */
    public TintedImage(final Image src) {
        sourceImage = src;
    }// end constructor
    
    /**
     * Compute a scaled Pixel
     * @param reference the reference color
     * @param pixValue the scale value (0-255)
     * @return the scaled color
     */
    private static int tintPixel(final int reference, final int pixValue) {
        // Each channel of reference is scaled by pixValue/256, so 255 gives about 99.6% of it. For
        // example, 200 * 128 >> 8 = 100.
        return (((((reference >> 16) & 0xFF) * pixValue) >> 8) & 0xFF) << 16
            | (((((reference >> 8) & 0xFF) * pixValue) >> 8) & 0xFF) << 8
            | (((((reference) & 0xFF) * pixValue) >> 8) & 0xFF);
    }// end tintPixel()
    
    /**
     * Tints the image based on the given params
     * @param base0 color for the red channel
     * @param base1 color for the green channel
     * @param base2 not used, the blue channel is always tinted with black
     */
    public void tint(final int base0, final int base1, final int base2) {
        // The pixels are read from the source only once; a second tint call reworks the
        // already-tinted pixels.
        if(pixels == null && sourceImage != null) {
            width = sourceImage.getWidth();
            height = sourceImage.getHeight();
            pixels = new int[width * height];
            sourceImage.getRGB(pixels, 0, width, 0, 0, width, height);
        }// end if
        
        for(int i = 0; i < pixels.length; i++) {
            // Source red maps to base0 and source green to base1. Source blue is tinted with
            // black, so it adds nothing, and base2 is ignored. Adding the results can carry
            // between channels when the sum is over 255.
            pixels[i] = tintPixel(base0, (pixels[i] >> 16) & 0xFF)
                + tintPixel(base1, (pixels[i] >> 8) & 0xFF)
                + tintPixel(0, (pixels[i]) & 0xFF);
        }// end for        
    }// end tint()
    
    /**
     * Return an Image wrapping the tinted pixels 
     * @return the tinted image, or the source image if nothing was tinted
     */
    public Image toImage() {
        if(pixels == null) {
            return sourceImage;
        }// end if
        
        // Alpha is not processed, so any transparency in the source is lost and the result is
        // opaque.
        return Image.createRGBImage(pixels, width, height, false);
    }// end toImage()
}// end class TintedImage

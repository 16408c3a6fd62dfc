/*
 * Supplies java.awt ColorSpace subclasses for CMYK data and for component counts that have no
 * built-in space. Both route CIEXYZ conversion through sRGB: toCIEXYZ maps to RGB first, and
 * fromCIEXYZ goes through sRGB and then back. CMYK is one shared instance. generic builds a new
 * space on every call, sized by the component count.
 */
package io.github.ellanor.jpx.imageio;

import java.awt.color.ColorSpace;

/**
 * Color spaces without a built-in Java equivalent: CMYK and generic n-component spaces, both
 * converting through sRGB.
 */
final class Jpeg2000ColorSpaces {

    private Jpeg2000ColorSpaces() {
    }

    /**
     * A single shared sRGB instance serves as the bridge to CIEXYZ for both subclasses.
     */
    private static final ColorSpace SRGB = ColorSpace.getInstance(ColorSpace.CS_sRGB);

    static final ColorSpace CMYK = new Cmyk();

    static ColorSpace generic(int nc) {
        return new Generic(nc);
    }

    /** Naive CMYK → sRGB conversion (no ICC processing) */
    private static final class Cmyk extends ColorSpace {

        private static final long serialVersionUID = 1L;

        Cmyk() {
            super(ColorSpace.TYPE_CMYK, 4);
        }

        @Override
        public float[] toRGB(float[] cmyk) {
            // Example: C=M=Y=0 and K=0.5 gives k=0.5 and RGB (0.5, 0.5, 0.5).
            float k = 1 - cmyk[3];
            return new float[]{(1 - cmyk[0]) * k, (1 - cmyk[1]) * k, (1 - cmyk[2]) * k};
        }

        @Override
        public float[] fromRGB(float[] rgb) {
            // K is taken from the brightest channel, so the largest channel always maps to zero
            // ink. Example: RGB (1, 0.5, 0) gives k=0, so the result is C=0, M=0.5, Y=1, K=0.
            float max = Math.max(rgb[0], Math.max(rgb[1], rgb[2]));
            float k = 1 - max;
            // Pure black would make the denominator zero, so it returns full K with no C, M or Y.
            if (k >= 1) {
                return new float[]{0, 0, 0, 1};
            }
            float denominator = 1 - k;
            return new float[]{
                    (1 - rgb[0] - k) / denominator,
                    (1 - rgb[1] - k) / denominator,
                    (1 - rgb[2] - k) / denominator,
                    k
            };
        }

        @Override
        public float[] toCIEXYZ(float[] colorvalue) {
            return SRGB.toCIEXYZ(toRGB(colorvalue));
        }

        @Override
        public float[] fromCIEXYZ(float[] colorvalue) {
            return fromRGB(SRGB.fromCIEXYZ(colorvalue));
        }
    }

    /**
     * Generic n-component space: the first three components pass through as RGB; with fewer,
     * the first component is treated as gray.
     */
    private static final class Generic extends ColorSpace {

        private static final long serialVersionUID = 1L;

        Generic(int nc) {
            // Two to fifteen components map to TYPE_2CLR through TYPE_FCLR; for example, 3 gives
            // TYPE_3CLR. A single component, or more than fifteen, uses TYPE_FCLR.
            super((nc >= 2 && nc <= 15) ? (ColorSpace.TYPE_2CLR + nc - 2) : ColorSpace.TYPE_FCLR, nc);
        }

        @Override
        public float[] toRGB(float[] colorvalue) {
            // Components past the third are dropped in this direction.
            if (getNumComponents() >= 3) {
                return new float[]{colorvalue[0], colorvalue[1], colorvalue[2]};
            }
            return new float[]{colorvalue[0], colorvalue[0], colorvalue[0]};
        }

        @Override
        public float[] fromRGB(float[] rgbvalue) {
            float[] result = new float[getNumComponents()];
            if (result.length >= 3) {
                System.arraycopy(rgbvalue, 0, result, 0, 3);
            } else {
                // With one or two components, component 0 becomes the mean of R, G and B. A second
                // component, if present, is left at 0.
                result[0] = (rgbvalue[0] + rgbvalue[1] + rgbvalue[2]) / 3;
            }
            return result;
        }

        @Override
        public float[] toCIEXYZ(float[] colorvalue) {
            return SRGB.toCIEXYZ(toRGB(colorvalue));
        }

        @Override
        public float[] fromCIEXYZ(float[] colorvalue) {
            return fromRGB(SRGB.fromCIEXYZ(colorvalue));
        }
    }
}

package com.cynelor.laguunguband;

/**
 * Attribute sets that views read by index.
 */
public final class StyleableResources {
    private StyleableResources() {
    }

    public static final class Styleable {
        private Styleable() {
        }

        /**
         * Read by AspectRatioImageView as 0 aspectMatch (flags), 1 heightRatio, 2 relativeViewId,
         * 3 widthRatio; aapt's order of the declared styleable is the same.
         */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}

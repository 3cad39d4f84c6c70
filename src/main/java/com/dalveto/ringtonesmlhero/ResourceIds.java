package com.dalveto.ringtonesmlhero;

public final class ResourceIds {
    public static final class Styleable {
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}

package com.romainpiel.shimmer;

public final class a {
    // Styleable attribute ids
    public static final class a_2 {
        public static final int ShimmerView_reflectionColor = 0;
        public static final int[] ShimmerView = new int[]{2130771978};
    }
}

/*
 * Stand-in for Google Mobile Ads' MediaContent (ad service): the main media of a native ad, here
 * an image drawable that MediaView shows.
 */
package com.google.android.gms.ads;

import android.graphics.drawable.Drawable;

public class MediaContent {
    private final Drawable mainImage;

    public MediaContent(Drawable mainImage) {
        this.mainImage = mainImage;
    }

    public Drawable getMainImage() {
        return mainImage;
    }
}

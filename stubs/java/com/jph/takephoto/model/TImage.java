/*
 * Stand-in for the TakePhoto library (com.jph.takephoto), which no registry serves: one picked
 * picture, as the compressed file made from it in the app's cache.
 */
package com.jph.takephoto.model;

public class TImage {

    private final String compressPath;

    public TImage(String compressPath) {
        this.compressPath = compressPath;
    }

    public String getCompressPath() {
        return compressPath;
    }
}

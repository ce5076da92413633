package com.obtania.salesmanager.takephoto.model;

import java.io.Serializable;

/** A picked photo, returned by PickPhotoActivity in the "pickResult" list. */
public class TImage implements Serializable {
    private final String originalPath;

    public TImage(String originalPath) {
        this.originalPath = originalPath;
    }

    public String getOriginalPath() { return originalPath; }
}

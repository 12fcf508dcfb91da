// Stand-in for Android-Image-Cropper's CropImageView (the real library is not served here): only
// its Guidelines enum is used by the project.
package com.theartofdev.edmodo.cropper;

public class CropImageView {

    public enum Guidelines {
        ON
    }
}

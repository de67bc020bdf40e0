/* Stand-in for Matisse's MimeType (see Matisse.java): the image types the picker may offer. */
package com.zhihu.matisse;

public enum MimeType {
    JPEG("image/jpeg"), PNG("image/png");

    final String mimeType;

    MimeType(String mimeType) {
        this.mimeType = mimeType;
    }
}

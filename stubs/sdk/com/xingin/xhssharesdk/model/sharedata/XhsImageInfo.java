/*
 * Stand-in for the Xiaohongshu share SDK (com.xingin.xhssharesdk; not on Maven Central): the images of a note.
 */
package com.xingin.xhssharesdk.model.sharedata;

import java.util.List;

public class XhsImageInfo {
    private final List<XhsImageResourceBean> images;

    public XhsImageInfo(List<XhsImageResourceBean> images) {
        this.images = images;
    }
}

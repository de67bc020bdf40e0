/*
 * Serializable holder for a folder of pictures, with public fields for its name, path, items,
 * cover and selection flag; equality depends only on the folder path.
 */
package com.evvabex.activity.model;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.List;

public class PictureFolder implements Serializable {

    public String folderName;// 文件夹名
    public String folderAbsPath;// 文件夹路径
    public List<PictureItem> pictureItemList;// 图片集合
    public PictureItem folderCover;// 封面对象
    public boolean isSelected;

    /**
     * Two folders match when their paths are equal, and TextUtils.equals counts two null paths as
     * equal.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof PictureFolder) {
            PictureFolder other = (PictureFolder) o;
            return TextUtils.equals(other.folderAbsPath, folderAbsPath);
        } else {
            return super.equals(o);
        }
    }
}

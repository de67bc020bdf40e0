/*
 * Public mutable fields and no methods; being Serializable, it can pass through an Intent or
 * Bundle, which works because every field is a string or a primitive.
 */
package com.evvabex.activity.model;

import java.io.Serializable;

/** One picture of the album, the camera or a comic pick. */
public class PictureItem implements Serializable {

    public String pictureName;// 图片名
    public String picturePath;// 图片路径
    public String pictureUri;
    public String pictureMimeType;
    public String folderAbsPath;// 所在文件夹路径
    public int pictureSize;// 大小，byte
    public int pictureWidth;
    public int pictureHeight;
    public long pictureAddTime;// 添加时间，秒
    public int serialNumber;// 选中序号，0 未选中
}

/* Stand-in for Matisse's ImageEngine (see Matisse.java): how the picker loads thumbnails. */
package com.zhihu.matisse.engine;

public interface ImageEngine {
}

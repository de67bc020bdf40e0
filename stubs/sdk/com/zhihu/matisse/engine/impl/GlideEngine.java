/* Stand-in for Matisse's GlideEngine (see Matisse.java): thumbnails loaded with Glide. */
package com.zhihu.matisse.engine.impl;

import com.zhihu.matisse.engine.ImageEngine;

public class GlideEngine implements ImageEngine {
}

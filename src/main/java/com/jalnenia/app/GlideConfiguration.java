package com.jalnenia.app;

import com.bumptech.glide.f_2;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
    @Override
    public final void a(f_2 builder) {
        // PREFER_ARGB_8888 favors full 32-bit color over smaller pixel formats.
        builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }
}

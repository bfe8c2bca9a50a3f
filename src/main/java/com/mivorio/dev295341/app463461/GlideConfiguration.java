package com.mivorio.dev295341.app463461;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override
    public final void a(final f_2 builder) {
        // Decodes images as 32-bit ARGB_8888 for quality, at twice the memory of RGB_565.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}

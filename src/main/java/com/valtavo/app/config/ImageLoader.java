/*
 * Loads an image URL into an ImageView with Glide, resized to the given size.
 */
package com.valtavo.app.config;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

public class ImageLoader {

    public static void loadImage(Context context, String url, ImageView view, int height, int width) {
        // override expects width before height, the reverse of this method's parameter order.
        Glide.with(context).load(url).override(width, height).into(view);
    }
}

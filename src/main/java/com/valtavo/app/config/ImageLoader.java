package com.valtavo.app.config;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

public class ImageLoader {

    public static void loadImage(Context context, String url, ImageView view, int placeholder, int errorPlaceHolder) {
        // errorPlaceHolder is passed before placeholder in this call.
        Glide.with(context).load(url).override(errorPlaceHolder, placeholder).into(view);
    }
}

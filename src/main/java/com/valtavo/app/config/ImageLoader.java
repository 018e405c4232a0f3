package com.valtavo.app.config;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.e_2;

public class ImageLoader {

    public static void loadImage(Context context, String url, ImageView view, int placeholder, int errorPlaceHolder) {
        // errorPlaceHolder is passed before placeholder in this call.
        e_2.b(context).a(url).a(errorPlaceHolder, placeholder).a(view);
    }
}

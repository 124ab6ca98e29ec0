/*
 * Downloads an image on a background thread. Back on the UI thread it shows the image in an
 * ImageView, stores it through StorageFiles.saveBitmap under a name derived from the constructor's
 * url, and sets a given TextView's text color to white. The bytes come from the first argument
 * passed to execute(), while the storage name comes from the constructor, so both must name the
 * same image for the stored copy to match. A failed download leaves the view, the file and the
 * text unchanged.
 */
package com.weldanex.foodnow;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;

public class SetBitmapFromURL extends AsyncTask<String, Void, Bitmap>{
    private ImageView bmImage;
    private String fileName;
    private TextView textView;
    private Context context;
    /**
     * Only the constructor that takes the boolean before the url sets this; the other constructors
     * leave it false.
     */
    private Boolean crop = false;

    public SetBitmapFromURL(Context ctx, ImageView bmImage,TextView textView,String url) {
        this.context = ctx;
        this.bmImage = bmImage;
        this.fileName = Utils.getWebString(url);
        this.textView = textView;
    }

    public SetBitmapFromURL(Context ctx, ImageView bmImage,TextView textView,String url,boolean use_serv2) {
        this.context = ctx;
        this.bmImage = bmImage;
        this.fileName = Utils.getWebString(url);
        this.textView = textView;
    }

    public SetBitmapFromURL(Context ctx, ImageView bmImage,String url) {
        this.context = ctx;
        this.bmImage = bmImage;
        this.fileName = Utils.getWebString(url);
        this.textView = null;
    }

    public SetBitmapFromURL(Context ctx, ImageView bmImage,boolean crop,String url) {
        this.context = ctx;
        this.bmImage = bmImage;
        this.fileName = Utils.getWebString(url);
        this.textView = null;
        this.crop = crop;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        // Only the first execute() argument is used. Any exception, or data BitmapFactory cannot
        // decode, leaves bitmap null, and try-with-resources closes the stream either way.
        String urldisplay = urls[0];
        Bitmap bitmap = null;
        try (InputStream in = new URL(urldisplay).openStream()) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        if (result != null){
            bmImage.setImageBitmap(result);

            if (crop)
                bmImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

            StorageFiles.saveBitmap(result,fileName);

            if (this.textView != null) {
                textView.setTextColor(ContextCompat.getColor(context,R.color.colorWhite));
            }
        }
    }
}

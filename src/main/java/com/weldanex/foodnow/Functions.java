/*
 * Loads images into views for screens of the app. Each lookup first tries local storage at
 * "parent/tag". On a miss it shows the parent's own image ("parent/parent") as a placeholder, then
 * starts a SetBitmapFromURL task with a server URL for the same path. Thumbnails are scaled and
 * kept in the shared Vars.thumbnails map, so later calls skip storage entirely. Static map
 * previews follow the same flow but fetch from the Google Static Maps API. The class also hides
 * the soft keyboard and formats the current time. The Context given to the constructor must be an
 * Activity for hideSoftKeyboard to work.
 */
package com.weldanex.foodnow;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.support.v4.content.ContextCompat;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldanex.foodnow.Objects.AddressObj;
import com.weldanex.foodnow.Storage.Preferences;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class Functions {


    /**
     * The context is handed to every SetBitmapFromURL task, and it is cast to Activity in
     * hideSoftKeyboard.
     */
    private Context context;
    /**
     * preferences supplies the user's city, which getUrl places in image URLs.
     */
    private Preferences preferences;

    public Functions(Context aContext) {
        context = aContext;
        preferences = new Preferences(aContext);
    }

    /**
     * The context is cast to Activity, so an instance built with a non-Activity Context throws
     * ClassCastException here. The flag 0 requests no special hide behaviour.
     */
    public void hideSoftKeyboard(EditText aEditText) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) ((Activity) context).getSystemService(
                        Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(
                aEditText.getWindowToken(), 0);
    }

    /**
     * Calendar.getInstance uses the device's default time zone. With Def.dateformat the result is
     * a 12-digit stamp such as "yyMMddHHmmss".
     */
    public String getActualTime(String aFormat) {
        Calendar c = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat(aFormat, Locale.getDefault());
        return sdf.format(c.getTime());
    }

    /**
     * Callers treat a null result as "not stored yet" and fall back to the parent image and a
     * download.
     */
    public Bitmap getBitmap(final String aParent, final String aTag) {
        return StorageFiles.loadBitmap(getPath(aParent, aTag));
    }

    /**
     * For example, the path "categorias/x" contains Def.categories, so it becomes webServer +
     * "categorias/x.jpg". Any other path "p/t" becomes webServer + city + "/p/t.jpg". The check
     * uses contains, so the word anywhere in the parent or the tag selects the shared form.
     */
    private String getUrl(final String aPath) {
        // Category images are shared; everything else lives under the user's city
        if (aPath.contains(Def.categories)) {
            return Utils.getWebString(Def.webServer + aPath + ".jpg");
        }
        return Utils.getWebString(Def.webServer + preferences.getCity() + "/" + aPath + ".jpg");
    }

    /**
     * The same string serves as the local lookup path and as the URL path. That is why download
     * and getBitmap both go through here.
     */
    public String getPath(final String aParent, final String aTag) {
        return Utils.getWebString(aParent) + "/" + Utils.getWebString(aTag);
    }

    /**
     * The cache key is aParent + aTag with no separator. A new thumbnail is scaled to
     * Vars.thumbnailWidth × Vars.thumbnailHeight before it is cached. On a complete miss nothing
     * is cached here; the placeholder is shown and a download starts.
     */
    public void loadThumbnail(final ImageView aImageView, final String aParent, final String aTag) {
        if (!Vars.thumbnails.containsKey(aParent + aTag)) {
            Bitmap bm = getBitmap(aParent, aTag);
            if (bm != null) {
                Vars.thumbnails.put(aParent + aTag, ThumbnailUtils.extractThumbnail(bm, Vars.thumbnailWidth, Vars.thumbnailHeight));
                aImageView.setImageBitmap(Vars.thumbnails.get(aParent + aTag));
            } else {
                // The tag is passed as aParent, so the fallback is the image stored at
                // "parent/parent".
                Bitmap lBmp = getBitmap(aParent, aParent);
                if (lBmp != null) {
                    aImageView.setImageBitmap(lBmp);
                }
                download(aImageView, aParent, aTag);
            }
        } else {
            aImageView.setImageBitmap(Vars.thumbnails.get(aParent + aTag));
        }
    }

    /**
     * Failures are printed and swallowed, so the view keeps whatever placeholder it already shows.
     */
    public void download(final ImageView aImageView, final String aParent, final String aTag) {
        try {
            final String path = getPath(aParent, aTag);
            SetBitmapFromURL setBitmapFromURL = new SetBitmapFromURL(context, aImageView, path);
            setBitmapFromURL.execute(getUrl(path));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same fallback order as loadThumbnail, but the full bitmap is shown and no thumbnail cache is
     * used.
     */
    public void loadBitmap(final ImageView aImageView, final String aParent, final String aTag) {
        Bitmap bmp = getBitmap(aParent, aTag);
        if (bmp != null) {
            aImageView.setImageBitmap(bmp);
        } else {
            Bitmap parentBmp = getBitmap(aParent, aParent);
            if (parentBmp != null) {
                aImageView.setImageBitmap(parentBmp);
            }
            download(aImageView, aParent, aTag);
        }
    }

    /**
     * CENTER_CROP is set only when a stored or parent bitmap is actually shown. aScaleImage is
     * also passed to the task so that it can scale the downloaded image.
     */
    public void loadBitmap(final ImageView aImageView, final String aParent, final String aTag, final boolean aScaleImage) {
        Bitmap bmp = getBitmap(aParent, aTag);
        if (bmp != null) {
            aImageView.setImageBitmap(bmp);

            if (aScaleImage) {
                aImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
        } else {
            Bitmap parentBmp = getBitmap(aParent, aParent);
            if (parentBmp != null) {
                aImageView.setImageBitmap(parentBmp);
                if (aScaleImage) {
                    aImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
            }
            try {
                String path = getPath(aParent, aTag);
                SetBitmapFromURL setBitmapFromURL = new SetBitmapFromURL(context, aImageView, aScaleImage, path);
                setBitmapFromURL.execute(getUrl(path));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The preview is stored under "mappreview/<addrId>", one image per address. On a miss the URL
     * centres on the address's coordinates at zoom 17, asks for an 800×400 JPEG, and uses "%7C",
     * the URL-encoded "|", to separate the marker options.
     */
    public void loadMapPreview(final ImageView aImageView, AddressObj aAddressObj) {
        String mapparent = "mappreview";
        Bitmap bmp = getBitmap(mapparent, aAddressObj.getAddrId());
        if (bmp != null) {
            aImageView.setImageBitmap(bmp);
            aImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else {
            String url = "https://maps.googleapis.com/maps/api/staticmap?center="
                    + aAddressObj.getLatitude()
                    + ",+"
                    + aAddressObj.getLongitude()
                    + "&zoom=17&scale=1&size=800x400&maptype=roadmap&format=jpg&" +
                    "visual_refresh=true&markers=icon:" + aAddressObj.getAddrId() + "%7C" +
                    "shadow:false%7C"
                    + aAddressObj.getLatitude()
                    + ",+"
                    + aAddressObj.getLongitude();
            try {
                final String path = getPath(mapparent, aAddressObj.getAddrId());
                // true is passed as the scale flag, matching the CENTER_CROP used for the stored
                // preview.
                SetBitmapFromURL setBitmapFromURL = new SetBitmapFromURL(context, aImageView, true, path);
                setBitmapFromURL.execute(url);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The text colour is switched to colorWhite only when a stored or parent image is shown. When
     * neither exists, the TextView goes to the download task unchanged.
     */
    public void loadBitmap(final ImageView aImageView, final TextView aTextView, final String aParent, final String aTag) {
        Bitmap bmp = getBitmap(aParent, aTag);
        if (bmp != null) {
            aImageView.setImageBitmap(bmp);
            aTextView.setTextColor(ContextCompat.getColor(context, R.color.colorWhite));
        } else {
            Bitmap parentBmp = getBitmap(aParent, aParent);
            if (parentBmp != null) {
                aImageView.setImageBitmap(parentBmp);
                aTextView.setTextColor(ContextCompat.getColor(context, R.color.colorWhite));
            }
            try {
                String path = getPath(aParent, aTag);
                SetBitmapFromURL setBitmapFromURL = new SetBitmapFromURL(context, aImageView, aTextView, path);
                setBitmapFromURL.execute(getUrl(path));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}

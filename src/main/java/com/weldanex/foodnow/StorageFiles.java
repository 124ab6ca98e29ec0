/*
 * Maps a name to a File under the app's folder on external storage, and saves or loads bitmaps
 * there as JPEG. saveBitmap and loadBitmap both resolve their argument through getFile, so a name
 * written by one is read back by the other from the same place. Failures are printed and
 * swallowed: saving then does nothing and loading returns null.
 */
package com.weldanex.foodnow;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.regex.Pattern;

public class StorageFiles {

    /**
     * Only a name with exactly one slash goes under external storage, so "menus/a.jpg" becomes
     * <external>/Def.FNDir/menus/a.jpg. Any other shape, such as "a.jpg" or "x/y/z", has all its
     * slashes removed and becomes a relative File such as "xyz". If the top folder cannot be
     * created, the same slash-stripped fallback is returned.
     */
    public static File getFile(String path) {
        String[] strAry = path.split(Pattern.quote("/"));
        File mediaStorageDir;
        File file;

        if (strAry.length != 2){
            file = new File(path.replace("/",""));
        } else {
            mediaStorageDir = new File(Environment.getExternalStorageDirectory(),Def.FNDir);

            if (!mediaStorageDir.exists()) {
                if (!mediaStorageDir.mkdir()) {
                    return new File(path.replace("/",""));
                }
            }

            // mkdir creates only one level, which is why the top folder is made first and the
            // subfolder second.
            mediaStorageDir = new File(Environment.getExternalStorageDirectory(),Def.FNDir+File.separator+strAry[0]);

            if (!mediaStorageDir.exists()) {
                if (!mediaStorageDir.mkdir()) {
                    File dummyDir = new File(Environment.getExternalStorageDirectory(),Def.FNDir);
                }
            }

            file = new File(Environment.getExternalStorageDirectory(),Def.FNDir+File.separator+strAry[0]+File.separator+strAry[1]);
        }

        return file;
    }

    public static void saveBitmap(Bitmap bm,String url){
        File file = getFile(url);

        try {
            FileOutputStream fos = new FileOutputStream(file);
            //1 is low and 100 high quality.
            bm.compress(Bitmap.CompressFormat.JPEG,100,fos);
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static Bitmap loadBitmap(String url){
        File file = getFile(url);

        Bitmap retBitmap = null;

        try {

            FileInputStream fis = new FileInputStream(file);

            retBitmap = BitmapFactory.decodeStream(fis);

            fis.close();
        } catch (Exception e) {
            retBitmap = null;
            e.printStackTrace();
        }

        return retBitmap;

    }
}

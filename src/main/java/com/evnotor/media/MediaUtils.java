package com.evnotor.media;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.WindowManager;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

/**
 * Shared helpers of both live views: folders, media scan, saved settings, brightness and locale.
 */
public class MediaUtils {
    private static final String ROOT_DIR = Environment.getExternalStorageDirectory().getPath() + "/Evnotor/";
    public static final String PICTURE_DIR = ROOT_DIR + "Picture/";
    public static final String VIDEO_DIR = ROOT_DIR + "Video/";

    private static final String ASSET_PROPERTIES = "config.properties";
    private static final String SETTINGS = "settings";
    private static final String KEY_BRIGHTNESS = "brightness";
    private static final String KEY_RESOLUTION = "resolution";

    /**
     * Returns the value of key in the asset config.properties, or null when the file or key is
     * absent.
     */
    public static String readAssetProperty(Context context, String key) {
        try (InputStream in = context.getAssets().open(ASSET_PROPERTIES)) {
            Properties properties = new Properties();
            properties.load(in);
            return properties.getProperty(key);
        } catch (Exception e) {
            return null;
        }
    }

    private static SharedPreferences settings(Context context) {
        return context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
    }

    /**
     * The last brightness progress (0..100) set on the bar, -1 when none was saved.
     */
    public static int getSavedBrightness(Context context) {
        return settings(context).getInt(KEY_BRIGHTNESS, -1);
    }

    /**
     * Sets the window brightness to progress percent and saves it.
     */
    public static void setScreenBrightness(Activity activity, int progress) {
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.screenBrightness = progress / 100f;
        activity.getWindow().setAttributes(lp);
        settings(activity).edit().putInt(KEY_BRIGHTNESS, progress).apply();
    }

    public static void applySavedBrightness(Context context) {
        int brightness = getSavedBrightness(context);
        if (brightness >= 0 && context instanceof Activity) {
            setScreenBrightness((Activity) context, brightness);
        }
    }

    /**
     * Asks for storage access when it is not held, and makes the picture and video folders, so
     * that both exist before photos and videos are written.
     */
    public static void requestStoragePermission(Activity activity) {
        if (Build.VERSION.SDK_INT >= 23 && activity.checkSelfPermission(
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE }, 0);
        }
        new File(PICTURE_DIR).mkdirs();
        new File(VIDEO_DIR).mkdirs();
    }

    /**
     * Applies the language the camera list names ("简体中文" or "English"); null or an
     * unknown name leaves the locale as it is.
     */
    public static void setAppLocale(Activity activity, String language) {
        Locale locale;
        if ("简体中文".equals(language)) {
            locale = Locale.SIMPLIFIED_CHINESE;
        } else if ("English".equals(language)) {
            locale = Locale.ENGLISH;
        } else {
            return;
        }
        Configuration config = activity.getResources().getConfiguration();
        config.setLocale(locale);
        activity.getResources().updateConfiguration(config, activity.getResources().getDisplayMetrics());
    }

    /**
     * The picture folder, created when missing, with a trailing "/".
     */
    public static String ensurePictureDir() {
        new File(PICTURE_DIR).mkdirs();
        return PICTURE_DIR;
    }

    public static void scanMediaFile(Context context, String path) {
        MediaScannerConnection.scanFile(context.getApplicationContext(), new String[] { path }, null, null);
    }

    /**
     * The file path of a file: Uri, or of a content: Uri through its data column; null when it has
     * none.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            try (Cursor cursor = context.getContentResolver().query(uri,
                    new String[] { MediaStore.MediaColumns.DATA }, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    return cursor.getString(0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public static String createTimeStampName() {
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
    }

    public static String getSavedResolution(Context context) {
        return settings(context).getString(KEY_RESOLUTION, "");
    }

    public static void setSavedResolution(Context context, String resolution) {
        settings(context).edit().putString(KEY_RESOLUTION, resolution).apply();
    }
}

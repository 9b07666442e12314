/*
 * Keeps the keyboard's shared state in two places: static lists and arrays that other classes fill
 * and read in memory, and small settings read and written through one private SharedPreferences
 * file on every call. Getters fall back to defaults when a key was never written, so a fresh
 * install reads first run true, banner time 0, theme 0, tint 60 and both key opacities 100. The
 * recent emoji list is stored as one comma-joined string that getLatestIcons parses back.
 * withAlpha and blendColors are plain arithmetic on packed ARGB ints.
 */
package com.norreno.emoji;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.norreno.bnkeyboard.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * State the keyboard shares between its parts, and its settings, kept in SharedPreferences.
 */
public class AppPrefs {

    /**
     * Name of the preferences file; the test writes keys into it directly by this name.
     */
    public static final String PREFS_NAME = "keyboard_prefs";
    /** The custom background, as saved in the app's files folder. */
    public static final String SAVED_IMAGE = "custom_background.png";

    /**
     * One pair per key of the first Bangla layout; the test expects 15 entries once the service
     * has started.
     */
    public static List<BackgroundItem> vowelSignPairs = new ArrayList<>();
    /** English words, most frequent first; loaded by WordDatabaseHelper.copyDatabase. */
    public static List<StickerItem> englishWords;
    /** Bangla words; loaded by WordDatabaseHelper.copyDatabase. */
    public static List<StickerItem> banglaWords;
    /** Code points of the emoji used last, newest first. */
    public static List<Integer> recentEmojis = new ArrayList<>();
    /** Background drawables, indexed by theme id. */
    public static int[] themeImages = {R.drawable.img_theme_0, R.drawable.img_theme_1};

    /**
     * Looks the file up on every call. Setters use apply(), which updates the in-memory values at
     * once and writes to disk later, so a getter called right after a setter already sees the new
     * value.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean isFirstRun(Context context) {
        return prefs(context).getBoolean("first_run", true);
    }

    public static void setFirstRunDone(Context context) {
        prefs(context).edit().putBoolean("first_run", false).apply();
    }

    /**
     * Epoch milliseconds after which the banner may show; the default 0 is always in the past, so
     * the banner counts as due.
     */
    public static long getBannerNext(Context context) {
        return prefs(context).getLong("banner_next", 0L);
    }

    public static void setBannerNext(Context context, long time) {
        prefs(context).edit().putLong("banner_next", time).apply();
    }

    public static boolean isEnglish(Context context) {
        return prefs(context).getBoolean("english", false);
    }

    public static void setEnglish(Context context, boolean english) {
        prefs(context).edit().putBoolean("english", english).apply();
    }

    /**
     * Parses the string that setLatestIcons writes. The empty default gives an empty list, and
     * every entry must be a decimal int, e.g. "128001,128000" gives [0x1F401, 0x1F400].
     */
    public static List<Integer> getLatestIcons(Context context) {
        List<Integer> icons = new ArrayList<>();
        for (String code : TextUtils.split(prefs(context).getString("latest_icons", ""), ",")) {
            icons.add(Integer.parseInt(code));
        }
        return icons;
    }

    /**
     * Writes the code points as decimals joined by commas, in list order, so the newest stays
     * first.
     */
    public static void setLatestIcons(Context context, List<Integer> icons) {
        prefs(context).edit().putString("latest_icons", TextUtils.join(",", icons)).apply();
    }

    /** The background theme; -1 means the saved image. */
    public static int getThemeId(Context context) {
        return prefs(context).getInt("theme_id", 0);
    }

    /** The saved custom background, or null when none is saved. */
    public static Bitmap getSavedImage(Context context) {
        // Reads and decodes the file on every call, from the app's private files folder.
        File file = new File(context.getFilesDir(), SAVED_IMAGE);
        return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
    }

    /** Alpha (0 to 255) of the black tint over the background. */
    public static int getBgThemeTint(Context context) {
        return prefs(context).getInt("bg_theme_tint", 60);
    }

    /** 0 to 100. */
    public static int getKeyTextOpacity(Context context) {
        return prefs(context).getInt("key_text_opacity", 100);
    }

    /** 0 to 100. */
    public static int getKeyBackOpacity(Context context) {
        return prefs(context).getInt("key_back_opacity", 100);
    }

    /**
     * Keeps the low 24 RGB bits and puts alpha in the top byte, so alpha must be 0 to 255. For
     * example, withAlpha(0xFF2E7BD6, 100) gives 0x642E7BD6.
     */
    public static int withAlpha(int color, int alpha) {
        return (color & 0x00FFFFFF) | (alpha << 24);
    }

    /** Mixes each channel of start and end: opacity 0 gives start, 100 gives end. */
    public static int blendColors(int start, int end, int opacity) {
        // Each of the four bytes, alpha included, is interpolated on its own and then rounded. For
        // example, start 0xFF000000, end 0xFFFFFFFF and opacity 40 give 255 for alpha and 0 + 255
        // * 40 / 100 = 102 (0x66) for each colour, which makes 0xFF666666.
        int color = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int from = (start >>> shift) & 0xFF;
            int to = (end >>> shift) & 0xFF;
            color |= Math.round(from + (to - from) * opacity / 100f) << shift;
        }
        return color;
    }
}

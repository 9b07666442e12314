/*
 * Renders each key itself instead of calling the base drawing. It picks a background from the
 * key's pressed state and the code lists held in SoftKeyboard, then draws either centred label
 * text or a centred, tinted icon. Paints, text colours and backgrounds are cached in fields and
 * rebuilt when they are unset or when the static stylesDirty or drawablesDirty flag is set; onDraw
 * clears both flags after rebuilding. Long presses send extra key codes to the listener, and a
 * long press on shift toggles SoftKeyboard.capsLock, which both the background and the shift icon
 * read on every draw.
 */
package com.norreno.bnkeyboard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.inputmethod.InputMethodSubtype;

import com.annimon.stream.Stream;
import com.norreno.emoji.AppPrefs;

import java.util.Arrays;
import java.util.List;

public class LatinKeyboardView extends KeyboardView {

    /**
     * Negative custom codes sent through the action listener. KEYCODE_OPTIONS is sent by a long
     * press on the cancel key, and ActionKeyboard watches for KEYCODE_LANGUAGE_SWITCH while
     * parsing.
     */
    static final int KEYCODE_OPTIONS = -100;
    static final int KEYCODE_LANGUAGE_SWITCH = -101;

    // When set, the paints and colors are rebuilt on the next draw
    public static boolean stylesDirty = true;
    // When set, the key background drawables are reloaded on the next draw
    public static boolean drawablesDirty = true;

    private Paint labelPaint;
    private Paint upperLabelPaint;
    private Paint specialLabelPaint;
    private Paint symbolLabelPaint;

    private Drawable pressedKeyDrawable;
    private Drawable specialKeyDrawable;
    private Drawable normalKeyDrawable;
    private Drawable normalDeepKeyDrawable;

    /**
     * Sentinel starting values mark a colour as not yet computed; 0xFFFFFFFE differs from opaque
     * white only in its lowest bit. A computed colour equal to a sentinel is simply recomputed on
     * the next draw.
     */
    private int keyTextColor = 0xffffffff;
    private int specialKeyTextColor = 0xFFFFFFFE;

    private Context context;

    public LatinKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public LatinKeyboardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    /**
     * Vibrates for 70 ms, using VibrationEffect on API 26 and later and the older duration-only
     * call below that; it does nothing when no vibrator service is returned.
     */
    void vibrate() {
        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (v != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            v.vibrate(VibrationEffect.createOneShot(70, VibrationEffect.DEFAULT_AMPLITUDE));
        } else if (v != null) {
            v.vibrate(70);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {

        Keyboard keyboard = getKeyboard();

        List<Keyboard.Key> keys = keyboard.getKeys();

        if (keyTextColor == 0xffffffff || stylesDirty) {
            int start = context.getResources().getColor(R.color.colorKeyText0);
            int end = context.getResources().getColor(R.color.colorKeyText1);
            // The label colour is AppPrefs.blendColors applied to two resource colours and the
            // stored key text opacity, and it is recomputed whenever stylesDirty is set.
            keyTextColor = AppPrefs.blendColors(start, end, AppPrefs.getKeyTextOpacity(context));
        }

        if (specialKeyTextColor == 0xFFFFFFFE || stylesDirty) {
            specialKeyTextColor = context.getResources().getColor(R.color.colorKeyTextSpecial);
        }

        if (labelPaint == null || stylesDirty) {

            labelPaint = new Paint();
            labelPaint.setAntiAlias(true);
            labelPaint.setTextAlign(Paint.Align.CENTER);
            labelPaint.setColor(keyTextColor);

            // Text sizes are given in sp (17 here, 19 for upper and special labels, 21 for symbol
            // labels), converted to pixels for the current display and truncated to whole pixels.
            int tSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 17, getResources().getDisplayMetrics());
            labelPaint.setTextSize(tSize);
        }

        if (upperLabelPaint == null || stylesDirty) {

            upperLabelPaint = new Paint();
            upperLabelPaint.setAntiAlias(true);
            upperLabelPaint.setTextAlign(Paint.Align.CENTER);
            upperLabelPaint.setColor(keyTextColor);

            int tSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 19, getResources().getDisplayMetrics());
            upperLabelPaint.setTextSize(tSize);
        }

        if (specialLabelPaint == null || stylesDirty) {

            specialLabelPaint = new Paint();
            specialLabelPaint.setAntiAlias(true);
            specialLabelPaint.setTextAlign(Paint.Align.CENTER);
            specialLabelPaint.setColor(specialKeyTextColor);

            int tSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 19, getResources().getDisplayMetrics());
            specialLabelPaint.setTextSize(tSize);
        }

        if (symbolLabelPaint == null || stylesDirty) {

            symbolLabelPaint = new Paint();
            symbolLabelPaint.setAntiAlias(true);
            symbolLabelPaint.setTextAlign(Paint.Align.CENTER);
            symbolLabelPaint.setColor(keyTextColor);

            int tSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 21, getResources().getDisplayMetrics());
            symbolLabelPaint.setTextSize(tSize);
        }

        if (pressedKeyDrawable == null || drawablesDirty) {
            pressedKeyDrawable = context.getResources().getDrawable(R.drawable.key_style_3_pressed);
        }

        if (normalKeyDrawable == null || drawablesDirty) {
            normalKeyDrawable = context.getResources().getDrawable(R.drawable.key_style_3_normal);
            // Alpha is the stored key background opacity times 2.5, truncated: a stored 40 gives
            // 100 and a stored 100 gives 250.
            normalKeyDrawable.setAlpha((int) (AppPrefs.getKeyBackOpacity(context) * 2.5));
        }

        if (normalDeepKeyDrawable == null || drawablesDirty) {
            normalDeepKeyDrawable = context.getResources().getDrawable(R.drawable.key_style_3_normal_deep);
            normalDeepKeyDrawable.setAlpha((int) (AppPrefs.getKeyBackOpacity(context) * 2.5));
        }

        if (specialKeyDrawable == null || drawablesDirty) {
            specialKeyDrawable = context.getResources().getDrawable(R.drawable.key_style_3_pressed);
            specialKeyDrawable.setAlpha((int) (AppPrefs.getKeyBackOpacity(context) * 2.5));
        }

        // Because both flags are static, the first LatinKeyboardView to draw after they are set
        // clears them for every instance.
        stylesDirty = false;
        drawablesDirty = false;

        for (Keyboard.Key key : keys) {

            // Only the first code of each key decides its background, label and icon.
            int keyCode = key.codes[0];

            // Background priority is pressed, then the shift key under caps lock or a vowel or
            // mark code, then control codes, then normal.
            if (key.pressed) {
                pressedKeyDrawable.setBounds(key.x, key.y, key.x + key.width, key.y + key.height);
                pressedKeyDrawable.draw(canvas);
            } else if ((SoftKeyboard.capsLock && keyCode == Keyboard.KEYCODE_SHIFT) ||
                    Arrays.asList(SoftKeyboard.vowelCodes).contains(keyCode) ||
                    Arrays.asList(SoftKeyboard.banglaMarkCodes).contains(keyCode)) {
                specialKeyDrawable.setBounds(key.x, key.y, key.x + key.width, key.y + key.height);
                specialKeyDrawable.draw(canvas);
            } else if (Arrays.asList(SoftKeyboard.controlKeyCodes).contains(keyCode)) {
                normalDeepKeyDrawable.setBounds(key.x, key.y, key.x + key.width, key.y + key.height);
                normalDeepKeyDrawable.draw(canvas);
            } else {
                normalKeyDrawable.setBounds(key.x, key.y, key.x + key.width, key.y + key.height);
                normalKeyDrawable.draw(canvas);
            }

            // Draw the key label
            if (key.label != null) {

                Paint drawPaint;

                // Reference comparison against the shared keyboards in SoftKeyboard: those two get
                // the 21 sp symbol paint, and every other keyboard gets the 19 sp upper paint.
                if (keyboard == SoftKeyboard.englishKeyboard || keyboard == SoftKeyboard.symbolKeyboard)
                    drawPaint = symbolLabelPaint;
                else
                    drawPaint = upperLabelPaint;

                String label;

                // Keys whose code matches an item's vowel or sign code in vowelSignPairs get
                // specialLabelPaint.
                if (Stream.of(AppPrefs.vowelSignPairs).anyMatch(item -> item.getVowelCode() == keyCode || item.getSignCode() == keyCode)) {

                    label = key.label.toString();
                    // The baseline is the key centre plus a third of labelPaint's text size plus 2
                    // px, so a key at y 0 that is 120 px high, with a 51 px label size, gets
                    // baseline 79. This branch and the next take the offset from labelPaint's size
                    // whichever paint draws the text.
                    canvas.drawText(label, key.x + (key.width / 2), key.y + (key.height / 2) + labelPaint.getTextSize() / 3 + 2, specialLabelPaint);

                } else if (Arrays.asList(SoftKeyboard.switchKeyCodes).contains(keyCode)) {

                    label = key.label.toString();
                    canvas.drawText(label, key.x + (key.width / 2), key.y + (key.height / 2) + labelPaint.getTextSize() / 3 + 2, labelPaint);

                } else {

                    // Under shift, a key whose code has a different upper-case form shows that
                    // form instead of its label, so code 97 ('a') is drawn as 'A'.
                    if (isShifted() && keyCode != Character.toUpperCase(keyCode)) {
                        label = String.valueOf((char) Character.toUpperCase(keyCode));
                    } else {
                        label = key.label.toString();
                    }

                    canvas.drawText(label, key.x + (key.width / 2), key.y + (key.height / 2) + drawPaint.getTextSize() / 3 + 2, drawPaint);

                }

                // Labelled keys end here; past this point the key's icon is dereferenced, so every
                // unlabelled key needs an icon.
                continue;
            }

            // Caps lock is checked before the plain shifted state, so the lock icon wins when both
            // hold; the icon is reloaded from resources on every draw.
            if (keyCode == Keyboard.KEYCODE_SHIFT && SoftKeyboard.capsLock) {
                key.icon = getResources().getDrawable(R.mipmap.img_kb_shift_lock_2);
            } else if (keyCode == Keyboard.KEYCODE_SHIFT && isShifted()) {
                key.icon = getResources().getDrawable(R.mipmap.img_kb_shift_lock_1);
            } else if (keyCode == Keyboard.KEYCODE_SHIFT) {
                key.icon = getResources().getDrawable(R.mipmap.img_kb_shift_normal);
            }

            // The icon is a square whose side is 80% of the key's shorter side, centred on the
            // key: a 100 by 150 key gets an 80 px icon offset 10 px across and 35 px down.
            int iconWidth = (int) (key.width < key.height ? key.width * 0.8 : key.height * 0.8);

            key.icon.setBounds(key.x + ((key.width / 2) - (iconWidth / 2)), key.y + ((key.height / 2) - (iconWidth / 2)),
                    key.x + ((key.width / 2) - (iconWidth / 2)) + iconWidth, key.y + ((key.height / 2) - (iconWidth / 2)) + iconWidth);

            // SRC_IN tinting replaces the icon's colours with the text colour while keeping its
            // alpha; key code 56001 takes the special text colour.
            if (keyCode == 56001)
                key.icon.setColorFilter(specialKeyTextColor, PorterDuff.Mode.SRC_IN);
            else
                key.icon.setColorFilter(keyTextColor, PorterDuff.Mode.SRC_IN);

            key.icon.draw(canvas);
        }
    }

    @Override
    protected boolean onLongPress(Keyboard.Key popupKey) {

        // Returning true marks the long press as consumed; only keys not matched below fall back
        // to the base popup handling.
        boolean handled = true;

        if (popupKey.codes[0] == Keyboard.KEYCODE_CANCEL) {
            getOnKeyboardActionListener().onKey(KEYCODE_OPTIONS, null);
        } else if (popupKey.codes[0] == Keyboard.KEYCODE_SHIFT) {
            // Toggling caps lock also sets the view's shift state to match, so one long press
            // turns both on or both off.
            SoftKeyboard.capsLock = !SoftKeyboard.capsLock;
            setShifted(SoftKeyboard.capsLock);
            vibrate();
        } else if (popupKey.codes[0] == 120) {
            getOnKeyboardActionListener().onKey(61001, null);
            vibrate();
        } else if (popupKey.codes[0] == 99 || popupKey.codes[0] == 2453) {
            getOnKeyboardActionListener().onKey(61002, null);
            vibrate();
        } else if (popupKey.codes[0] == 118 || popupKey.codes[0] == 2474) {
            getOnKeyboardActionListener().onKey(61003, null);
            vibrate();
        } else
            handled = super.onLongPress(popupKey);

        return handled;
    }

    void setSubtypeOnSpaceKey(final InputMethodSubtype subtype) {
        // The cast throws ClassCastException unless the current keyboard is an ActionKeyboard;
        // invalidateAllKeys then redraws every key through onDraw.
        final ActionKeyboard keyboard = (ActionKeyboard) getKeyboard();
        invalidateAllKeys();
    }

}

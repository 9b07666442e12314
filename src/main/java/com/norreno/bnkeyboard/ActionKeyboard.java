/*
 * Builds a soft keyboard layout in which every key is a TouchOffsetKey. While the base class
 * parses the layout XML, it keeps references to the newline, space, mode-change and
 * language-switch keys. updateActionKey later rewrites the newline key's label or icon to match
 * the action an editor asks for, so it only has an effect once parsing has found that key.
 */
package com.norreno.bnkeyboard;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.inputmethodservice.Keyboard;
import android.view.inputmethod.EditorInfo;

public class ActionKeyboard extends Keyboard {

    /**
     * These fields have no initializers because the base constructor calls createKeyFromXml before
     * subclass field initializers run, so an initializer here would overwrite the keys found
     * during parsing.
     */
    private Key enterKey;
    private Key spaceKey;

    private Key symbolKey;
    private Key modeKey;

    private Key symbolAltKey;
    private Key modeAltKey;

    public ActionKeyboard(Context context, int xmlLayoutResId) {
        super(context, xmlLayoutResId);
    }

    /**
     * The mask keeps the action bits plus the no-enter-action flag, so a set flag never matches an
     * action case: IME_ACTION_SEARCH (3) with IME_FLAG_NO_ENTER_ACTION becomes 0x40000003 and
     * falls to the default enter icon.
     */
    void updateActionKey(Resources res, int imeOptions) {

        switch (imeOptions & (EditorInfo.IME_FLAG_NO_ENTER_ACTION | EditorInfo.IME_MASK_ACTION)) {

            case EditorInfo.IME_ACTION_GO:
                if (enterKey != null) {
                    enterKey.iconPreview = null;
                    enterKey.icon = null;
                    enterKey.label = res.getText(R.string.label_go_key);
                }
                break;
            case EditorInfo.IME_ACTION_NEXT:
                if (enterKey != null) {
                    enterKey.iconPreview = null;
                    enterKey.icon = null;
                    enterKey.label = res.getText(R.string.label_next_key);
                }
                break;
            case EditorInfo.IME_ACTION_SEARCH:
                if (enterKey != null) {
                    enterKey.icon = res.getDrawable(R.mipmap.img_kb_search);
                    enterKey.label = null;
                }
                break;
            case EditorInfo.IME_ACTION_SEND:
                if (enterKey != null) {
                    enterKey.iconPreview = null;
                    enterKey.icon = null;
                    enterKey.label = res.getText(R.string.label_send_key);
                }
                break;
            default:
                if (enterKey != null) {
                    enterKey.icon = res.getDrawable(R.mipmap.img_kb_enter);
                    enterKey.label = null;
                }
                break;
        }

    }

    @Override
    protected Key createKeyFromXml(Resources res, Row parent, int x, int y,
                                   XmlResourceParser parser) {
        Key key = new TouchOffsetKey(res, parent, x, y, parser);
        // Key code 10 is the newline character, so the key that sends it is the one relabelled by
        // updateActionKey.
        if (key.codes[0] == 10) {
            enterKey = key;
        } else if (key.codes[0] == ' ') {
            spaceKey = key;
        } else if (key.codes[0] == KEYCODE_MODE_CHANGE) {
            symbolKey = key;
            symbolAltKey = new TouchOffsetKey(res, parent, x, y, parser);
        } else if (key.codes[0] == LatinKeyboardView.KEYCODE_LANGUAGE_SWITCH) {
            modeKey = key;
            modeAltKey = new TouchOffsetKey(res, parent, x, y, parser);
        }
        return key;
    }

    static class TouchOffsetKey extends Key {

        public TouchOffsetKey(Resources res, Row parent, int x, int y, XmlResourceParser parser) {
            super(res, parent, x, y, parser);
        }

        /**
         * Shifts the touch point up by 10 pixels for the cancel key.
         */
        @Override
        public boolean isInside(int x, int y) {
            // With this offset the hit area moves down, so a touch 5 px below the key's bottom
            // edge still tests as 5 px above it.
            return super.isInside(x, codes[0] == KEYCODE_CANCEL ? y - 10 : y);
        }
    }
}

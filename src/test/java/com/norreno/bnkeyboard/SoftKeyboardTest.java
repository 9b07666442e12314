/*
 * Runs SoftKeyboard under Robolectric against real EditText fields and checks what a user sees.
 * AsyncTask work goes to a paused executor that settle() drains together with the main looper, so
 * the effect of a key appears only after settle. startField builds a fresh field and hands the
 * service a wrapped InputConnection that records every key event it sends. Tests press keys
 * through onKey, touches, long presses or view clicks, then assert on the field text, the layout
 * showing, suggestions, toasts, saved prefs and drawn pixels. SoftKeyboard's static caps lock flag
 * outlives a test, so it is reset first.
 */
package com.norreno.bnkeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.inputmethodservice.Keyboard;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import com.norreno.emoji.AppPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts SoftKeyboard as Android does, on a real EditText, and drives the jobs of shared/JOBS.md.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SoftKeyboardTest {

    /**
     * One hour in milliseconds, for the banner time windows.
     */
    private static final long HOUR = 3600000L;
    /**
     * Holds queued AsyncTask work until runAll, so background jobs run only inside settle().
     */
    private final PausedExecutorService background = new PausedExecutorService();
    private SoftKeyboard keyboard;
    private Activity activity;
    private EditText field;
    /**
     * Key events passed through sendKeyEvent, in order. The list is never cleared during a test,
     * so index 0 is the first event sent since the test began.
     */
    private final List<KeyEvent> sent = new ArrayList<>();

    @Before
    public void startKeyboard() {
        // Must come before setupService, so tasks started while the service comes up are queued
        // here too.
        ShadowPausedAsyncTask.overrideExecutor(background);
        SoftKeyboard.capsLock = false;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // setupService creates the service; the settle after it runs the work it queued, which the
        // first test relies on to find the word lists filled.
        keyboard = Robolectric.setupService(SoftKeyboard.class);
        settle();
        startField(InputType.TYPE_CLASS_TEXT, 0, "");
        // Gives the service's input window a Binder token through reflection, so that showWindow
        // can add the window without a system binding.
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(keyboard, "mWindow"), "setToken",
                ClassParameter.from(IBinder.class, new Binder()));
        keyboard.showWindow(true);
        settle();
    }

    private void startField(int inputType, int imeOptions, String text) {
        // Each call replaces the activity's content with a new field, focused, with the caret at
        // the end of its text.
        field = new EditText(activity);
        field.setInputType(inputType);
        field.setImeOptions(imeOptions);
        field.setText(text);
        activity.setContentView(field);
        field.requestFocus();
        field.setSelection(text.length());
        EditorInfo info = new EditorInfo();
        // onCreateInputConnection fills info from the field's input type and IME options, which
        // the service reads to pick a layout and enter key. The wrapper only records events; super
        // still delivers them to the field.
        InputConnection connection = new InputConnectionWrapper(field.onCreateInputConnection(info), false) {
            @Override
            public boolean sendKeyEvent(KeyEvent event) {
                sent.add(event);
                return super.sendKeyEvent(event);
            }
        };
        keyboard.onCreateInputMethodInterface().startInput(connection, info);
        settle();
    }

    private void settle() {
        // Background work first, so anything it posts to the main thread is already queued when
        // the looper is idled.
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private <T extends View> T view(int id) {
        // Searches the keyboard's input window, not the activity.
        return keyboard.getWindow().findViewById(id);
    }

    private LatinKeyboardView keyboardView() {
        return view(R.id.keyboard);
    }

    private Keyboard.Key key(int code) {
        // Returns the first key in the layout now showing whose primary code matches, or null.
        // That makes assertNotNull(key(x)) a check of which layout is up.
        for (Keyboard.Key key : keyboardView().getKeyboard().getKeys()) {
            if (key.codes[0] == code) return key;
        }
        return null;
    }

    private void type(int... codes) {
        // Passes null key codes, and settles once after the whole sequence.
        for (int code : codes) keyboard.onKey(code, null);
        settle();
    }

    private void typeText(String text) {
        // Each char's value is used as the key code, e.g. 'h' sends 104.
        for (char c : text.toCharArray()) keyboard.onKey(c, null);
        settle();
    }

    private String text() {
        return field.getText().toString();
    }

    private String suggestion(int id) {
        return ((Button) view(id)).getText().toString();
    }

    @Test
    public void bindingBuildsLayoutsFillsListsAndPutsBannerAhead() {
        assertEquals(15, AppPrefs.vowelSignPairs.size());
        assertNotNull(SoftKeyboard.englishKeyboard.getKeys());
        assertNotNull(SoftKeyboard.symbolKeyboard.getKeys());
        long ahead = AppPrefs.getBannerNext(keyboard) - System.currentTimeMillis();
        // Accepts from 15 hours minus one minute up to exactly 15 hours, to allow for the time
        // between the service writing the value and this check.
        assertTrue(ahead > 15 * HOUR - 60000 && ahead <= 15 * HOUR);
        assertEquals("the", AppPrefs.englishWords.get(0).getWord());
        assertTrue(AppPrefs.banglaWords.stream().anyMatch(item -> item.getWord().equals("আমি")));

        // Constructing and closing a WordDatabaseHelper on the started service must not throw.
        new WordDatabaseHelper(keyboard).close();
    }

    @Test
    public void inputViewShowsBackgroundSuggestionsAndKeysWithEmojiHidden() {
        assertTrue(keyboardView().isShown());
        assertTrue(view(R.id.btn_suggestion1).isShown());
        assertNotNull(((ImageView) view(R.id.iv_kb_background)).getDrawable());
        assertEquals(View.GONE, view(R.id.group_emoji_grid).getVisibility());
        assertEquals(View.GONE, view(R.id.btn_settings).getVisibility());
    }

    @Test
    public void keyTouchedOnTheKeyboardLandsInTheField() {
        // Touches the centre of key 2453, pressing and lifting 50 ms apart, as a finger would.
        Keyboard.Key key = key(2453);
        long now = SystemClock.uptimeMillis();
        float x = key.x + key.width / 2f, y = key.y + key.height / 2f;
        keyboardView().onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        keyboardView().onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        settle();
        assertEquals("ক", text());
    }

    @Test
    public void fieldTypePicksLayoutAndEnterKey() {
        // A number field opens the symbol layout and a phone field the English layout. Text fields
        // open the Bangla layout that holds key 55001, with the enter key (code 10) labelled for
        // the IME action, or shown as an icon for search and multi-line.
        startField(InputType.TYPE_CLASS_NUMBER, 0, "");
        assertEquals(SoftKeyboard.symbolKeyboard, keyboardView().getKeyboard());
        startField(InputType.TYPE_CLASS_PHONE, 0, "");
        assertEquals(SoftKeyboard.englishKeyboard, keyboardView().getKeyboard());
        startField(InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_GO, "");
        assertNotNull(key(55001));
        assertEquals("Go", key(10).label.toString());
        startField(InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_NEXT, "");
        assertEquals("Next", key(10).label.toString());
        startField(InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_SEND, "");
        assertEquals("Send", key(10).label.toString());
        startField(InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_SEARCH, "");
        assertNull(key(10).label);
        assertNotNull(key(10).icon);
        startField(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, 0, "");
        assertNull(key(10).label);
        assertNotNull(key(10).icon);
    }

    @Test
    public void englishLettersShiftCapsLockAndEnter() {
        // One shift capitalises only the next letter ("ab" becomes "Ab"). Two shifts lock caps
        // ("cd" becomes "CD"), and a third releases it, so "e" stays lower case.
        type(55012);
        typeText("hi");
        type(Keyboard.KEYCODE_SHIFT);
        typeText("ab");
        assertEquals("hiAb", text());
        type(Keyboard.KEYCODE_SHIFT, Keyboard.KEYCODE_SHIFT);
        typeText("cd");
        assertTrue(SoftKeyboard.capsLock);
        type(Keyboard.KEYCODE_SHIFT);
        typeText("e");
        assertEquals("hiAbCDe", text());
        type(10);
        // The letters never reach sent, so the enter key's down and up events are its first two
        // entries.
        assertEquals(KeyEvent.KEYCODE_ENTER, sent.get(0).getKeyCode());
        assertEquals(KeyEvent.ACTION_UP, sent.get(1).getAction());
        keyboardView().onLongPress(key(Keyboard.KEYCODE_SHIFT));
        assertTrue(SoftKeyboard.capsLock && keyboardView().isShifted());
    }

    @Test
    public void consonantTurnsVowelKeysToSignsAndSignTurnsThemBack() {
        // Index 2 of the first Bangla layout is the key that swaps between vowel and sign.
        Keyboard.Key vowelA = keyboardView().getKeyboard().getKeys().get(2);
        assertEquals("আ", vowelA.label.toString());
        type(2453);
        assertEquals("া", vowelA.label.toString());
        assertNotNull(key(56001).icon);
        type(2494);
        assertEquals("আ", vowelA.label.toString());
        assertEquals(2438, vowelA.codes[0]);
        assertEquals("কা", text());
    }

    @Test
    public void rephAndPhalasWrapTheLastLetterAndTypingGoesOn() {
        // The expected text shows key 56001 putting র্ before the last letter, together with any
        // sign on it ("পা" becomes "র্পা"). Typing then carries on after it.
        type(2453, 2453, 56001, 2478);
        assertEquals("কর্কম", text());
        type(2474, 2494, 56001);
        assertEquals("কর্কমর্পা", text());
        startField(InputType.TYPE_CLASS_TEXT, 0, "");
        // On a fresh field, keys 56002 and 56003 add ্য and ্র after the letter before them.
        type(2453, 56002, 2453, 56003, 2453);
        assertEquals("ক্যক্রক", text());
    }

    @Test
    public void banglaLayoutsMoveInTurnAndReturnToTheFirst() {
        // 55001 moves to the layout holding 55002. Text committed through onText returns to the
        // first layout, as does a typed key (2534) from the next layout. Pressing 55001, 55002 and
        // 55003 in turn cycles back to the first.
        type(55001);
        assertNotNull(key(55002));
        keyboard.onText("ক্ষ");
        settle();
        assertNotNull(key(55001));
        assertEquals("ক্ষ", text());
        type(55001, 55002);
        assertNotNull(key(2534));
        type(2534);
        assertNotNull(key(55001));
        type(55001, 55002, 55003);
        assertNotNull(key(55001));
        assertEquals("ক্ষ০", text());
    }

    @Test
    public void languageKeysSwitchAndTheChoiceIsKeptForTheNextField() {
        // The language picked with 55012 or 55011 is still in force for the next field.
        type(55012);
        startField(InputType.TYPE_CLASS_TEXT, 0, "");
        assertEquals(SoftKeyboard.englishKeyboard, keyboardView().getKeyboard());
        type(55011);
        startField(InputType.TYPE_CLASS_TEXT, 0, "");
        assertNotNull(key(55001));
    }

    @Test
    public void symbolsKeyAndBackReturnToTheLayoutItCameFrom() {
        // 55016 returns to whichever layout 55015 was pressed on, Bangla or English.
        type(55015);
        assertEquals(SoftKeyboard.symbolKeyboard, keyboardView().getKeyboard());
        type(55016);
        assertNotNull(key(55001));
        type(55012, 55015, 55016);
        assertEquals(SoftKeyboard.englishKeyboard, keyboardView().getKeyboard());
    }

    @Test
    public void suggestionsOfferFrequentWordsAndReplaceTheTypedLetters() {
        type(55012);
        typeText("th");
        // The three most frequent words that start with "th", best first.
        assertEquals("the", suggestion(R.id.btn_suggestion1));
        assertEquals("that", suggestion(R.id.btn_suggestion2));
        assertEquals("this", suggestion(R.id.btn_suggestion3));
        view(R.id.btn_suggestion2).performClick();
        settle();
        // The chosen word replaces the typed "th", gains a trailing space, and the suggestions are
        // cleared.
        assertEquals("that ", text());
        assertEquals("", suggestion(R.id.btn_suggestion1));
        typeText("xq");
        // A prefix with no match offers itself as the only suggestion and disables the other
        // buttons.
        assertEquals("xq", suggestion(R.id.btn_suggestion1));
        assertFalse(view(R.id.btn_suggestion2).isEnabled());
        type(55011, 2453);
        assertEquals("কথা", suggestion(R.id.btn_suggestion1));
        assertEquals("করে", suggestion(R.id.btn_suggestion2));

        startField(InputType.TYPE_CLASS_TEXT, 0, "xyz");
        // With the caret before "xyz", the chosen word and its space are put in front of it, which
        // gives "the xyz".
        field.setSelection(0);
        type(55012);
        typeText("th");
        view(R.id.btn_suggestion1).performClick();
        settle();
        assertEquals("the xyz", text());
    }

    @Test
    public void passwordFieldsGetNoSuggestions() {
        startField(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, 0, "");
        type(55012);
        typeText("th");
        assertEquals("th", text());
        assertEquals("", suggestion(R.id.btn_suggestion1));
    }

    @Test
    public void deleteReloadsTheWordBeforeTheCursor() {
        startField(InputType.TYPE_CLASS_TEXT, 0, "ab then");
        // Deleting the last letter reloads suggestions for the word now before the cursor.
        // Deleting a space that was just typed brings back the same word.
        type(55012, Keyboard.KEYCODE_DELETE);
        assertEquals("ab the", text());
        assertEquals("the", suggestion(R.id.btn_suggestion1));
        assertEquals("they", suggestion(R.id.btn_suggestion2));
        typeText(" ");
        type(Keyboard.KEYCODE_DELETE);
        assertEquals("ab the", text());
        assertEquals("the", suggestion(R.id.btn_suggestion1));
    }

    @Test
    public void deleteRemovesASelectionAndSetsTheSignSide() {
        startField(InputType.TYPE_CLASS_TEXT, 0, "hello");
        field.setSelection(1, 5);
        // A selection is removed as a whole, leaving "h".
        type(Keyboard.KEYCODE_DELETE);
        assertEquals("h", text());
        Keyboard.Key vowelA = keyboardView().getKeyboard().getKeys().get(2);
        // Deleting the sign leaves a consonant last, so the key shows its sign side. Deleting that
        // consonant too restores the vowel side.
        type(2453, 2494, Keyboard.KEYCODE_DELETE);
        assertEquals("hক", text());
        assertEquals("া", vowelA.label.toString());
        type(Keyboard.KEYCODE_DELETE);
        assertEquals("আ", vowelA.label.toString());
    }

    @Test
    public void separatorsEndTheWordAndClearSuggestions() {
        type(55012);
        typeText("th");
        assertEquals("the", suggestion(R.id.btn_suggestion1));
        // The separator is typed as is after the word and the suggestions are emptied.
        typeText(".");
        assertEquals("th.", text());
        assertEquals("", suggestion(R.id.btn_suggestion1));
    }

    @Test
    public void longPressCutsCopiesAndPastesWithMessages() {
        startField(InputType.TYPE_CLASS_TEXT, 0, "hello");
        type(55012);
        LatinKeyboardView view = keyboardView();
        // Long presses on 'v', 'c' and 'x' paste, copy and cut. Each shows a toast when the
        // clipboard is empty or nothing is selected.
        view.onLongPress(key('v'));
        assertEquals("Clipboard Empty!", ShadowToast.getTextOfLatestToast());
        view.onLongPress(key('c'));
        assertEquals("Select text to copy", ShadowToast.getTextOfLatestToast());
        field.setSelection(0, 5);
        view.onLongPress(key('c'));
        assertEquals("Copied to Clipboard", ShadowToast.getTextOfLatestToast());
        ClipboardManager clipboard = (ClipboardManager) keyboard.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("hello", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        field.setSelection(5);
        view.onLongPress(key('v'));
        assertEquals("hellohello", text());
        field.setSelection(0, 5);
        // Cutting characters 0 to 5 of "hellohello" leaves "hello".
        view.onLongPress(key('x'));
        assertEquals("hello", text());
        assertEquals("Saved to Clipboard", ShadowToast.getTextOfLatestToast());
        type(55011);
        view.onLongPress(key(2453));
        assertEquals(keyboard.getString(R.string.msg_selected_nothing), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emojiPanelTypesRemembersErasesAndCloses() {
        // Key 55021 swaps the key area for the emoji panel.
        type(55021);
        assertEquals(View.VISIBLE, view(R.id.group_emoji_grid).getVisibility());
        assertEquals(View.GONE, view(R.id.group_keyboard_layout).getVisibility());
        ViewPager pager = view(R.id.layout_viewpager);
        view(R.id.iv_tab3).performClick();
        // The second of idle time lets the page change finish. Drawing the window once then lays
        // it out, so the indicator and tab alphas can be read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View root = keyboard.getWindow().getWindow().getDecorView();
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        assertEquals(2, pager.getCurrentItem());
        // The indicator sits one sixth of the pager width per page, here two sixths, for page
        // index 2.
        assertEquals(2 * (pager.getWidth() / 6), view(R.id.iv_indicator).getX(), 0);
        assertEquals(255, ((ImageView) view(R.id.iv_tab3)).getImageAlpha());
        // The selected tab is drawn at full alpha (255) and the others at 150.
        assertEquals(150, ((ImageView) view(R.id.iv_tab1)).getImageAlpha());
        GridView page = currentPage(pager);
        page.performItemClick(null, 0, 0);
        page.performItemClick(null, 1, 0);
        assertEquals(new String(Character.toChars(0x1F400)) + new String(Character.toChars(0x1F401)), text());
        // Erase removes the whole last emoji, both of its chars, not half of a surrogate pair.
        view(R.id.btn_emoji_earse).performClick();
        assertEquals(new String(Character.toChars(0x1F400)), text());
        view(R.id.iv_tab1).performClick();
        settle();
        // The recent page lists the newest tap first, and the same order is saved in prefs.
        assertEquals(0x1F401, currentPage(pager).getItemAtPosition(0));
        assertEquals(List.of(0x1F401, 0x1F400), AppPrefs.getLatestIcons(keyboard));
        view(R.id.btn_emoji_close).performClick();
        assertEquals(View.GONE, view(R.id.group_emoji_grid).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.group_keyboard_layout).getVisibility());
    }

    private GridView currentPage(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            // The pager places page n at n times its width, so the page whose left edge matches
            // that offset is the one showing.
            if (page.getLeft() == pager.getCurrentItem() * pager.getWidth()) return (GridView) page;
        }
        return null;
    }

    @Test
    public void bannerShowsAfterAHideWhenItsTimeHasComeAndWaitsFiveHoursAfter() {
        View container = (View) view(R.id.ad_view).getParent();
        // A time of 0 makes the banner due. It still stays hidden for this field and appears only
        // on the field started after requestHideSelf.
        AppPrefs.setBannerNext(keyboard, 0L);
        startField(InputType.TYPE_CLASS_TEXT, 0, "");
        assertEquals(View.GONE, container.getVisibility());
        keyboard.requestHideSelf(0);
        startField(InputType.TYPE_CLASS_TEXT, 0, "");
        assertEquals(View.VISIBLE, container.getVisibility());
        assertEquals(View.VISIBLE, view(R.id.extra_view_height).getVisibility());
        // Swiping down hides the banner and puts the next showing five hours ahead, in a
        // one-minute window.
        keyboard.swipeDown();
        assertEquals(View.GONE, container.getVisibility());
        long ahead = AppPrefs.getBannerNext(keyboard) - System.currentTimeMillis();
        assertTrue(ahead > 5 * HOUR - 60000 && ahead <= 5 * HOUR);
    }

    @Test
    public void keysArePaintedWithTheSettingsColours() {
        keyboard.getSharedPreferences(AppPrefs.PREFS_NAME, 0).edit().putInt("key_back_opacity", 40).commit();
        // Forces the view to rebuild its key drawables, so the changed back opacity is used on the
        // next draw.
        LatinKeyboardView.drawablesDirty = true;
        LatinKeyboardView view = keyboardView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // Key backgrounds are sampled at a corner and text or icons at the centre; each key kind
        // has its own background colour.
        assertColour(Color.argb(100, 0x2e, 0x7b, 0xd6), bitmap, key(2437), false);
        assertColour(Color.argb(100, 0x4a, 0x4f, 0x55), bitmap, key(2453), false);
        assertColour(Color.argb(100, 0x2b, 0x2f, 0x33), bitmap, key(55001), false);
        assertColour(Color.WHITE, bitmap, key(10), true);
        type(2453);
        view.draw(new Canvas(bitmap));
        // After a consonant, key 56001 is drawn in the special key text colour.
        assertColour(keyboard.getColor(R.color.colorKeyTextSpecial), bitmap, key(56001), true);
    }

    @Test
    public void shiftIconShowsItsThreeStates() {
        type(55012);
        LatinKeyboardView view = keyboardView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Keyboard.Key shift = key(Keyboard.KEYCODE_SHIFT);
        view.draw(new Canvas(bitmap));
        // Constant states are compared, because each state swaps in a different drawable resource.
        Object normal = shift.icon.getConstantState();
        type(Keyboard.KEYCODE_SHIFT);
        view.draw(new Canvas(bitmap));
        Object shifted = shift.icon.getConstantState();
        view.onLongPress(shift);
        view.draw(new Canvas(bitmap));
        Object locked = shift.icon.getConstantState();
        assertEquals(keyboard.getDrawable(R.mipmap.img_kb_shift_normal).getConstantState(), normal);
        assertEquals(keyboard.getDrawable(R.mipmap.img_kb_shift_lock_1).getConstantState(), shifted);
        assertEquals(keyboard.getDrawable(R.mipmap.img_kb_shift_lock_2).getConstantState(), locked);
    }

    /** The key's corner, or its centre, within one step of each channel (premultiplied alpha rounds). */
    private static void assertColour(int expected, Bitmap bitmap, Keyboard.Key key, boolean centre) {
        // Samples one pixel inside the corner rather than on the key's edge. The tolerance of 1
        // per channel, on each of the four bytes, absorbs rounding from premultiplied alpha.
        int pixel = centre ? bitmap.getPixel(key.x + key.width / 2, key.y + key.height / 2) : bitmap.getPixel(key.x + 1, key.y + 1);
        for (int shift = 0; shift < 32; shift += 8) {
            assertTrue(Integer.toHexString(pixel), Math.abs(((pixel >>> shift) & 0xFF) - ((expected >>> shift) & 0xFF)) <= 1);
        }
    }

    @Test
    public void hardwareBackClosesAPopupDeleteAndShiftedArrowsGoThroughTheKeyboard() {
        Keyboard.Key q = key(2453);
        // Gives the key a popup layout so that a long press opens a popup.
        q.popupResId = R.xml.qwerty_symbol_1;
        keyboardView().onLongPress(q);
        // Back is consumed by closing the popup, so a second handleBack has nothing left to close.
        assertTrue(keyboard.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(keyboardView().handleBack());

        type(55012);
        typeText("ab");
        // The hardware delete key is handled by the keyboard and removes one character.
        assertTrue(keyboard.onKeyDown(KeyEvent.KEYCODE_DEL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL)));
        assertEquals("a", text());
        type(Keyboard.KEYCODE_SHIFT);
        // With shift on, an arrow key's up event is sent on with the shift meta state.
        assertTrue(keyboard.onKeyUp(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT)));
        assertTrue(sent.get(0).isShiftPressed());
        assertEquals(KeyEvent.KEYCODE_DPAD_LEFT, sent.get(0).getKeyCode());
    }

    @Test
    public void backgroundShowsTheThemeOrTheSavedImageUnderTheTint() throws Exception {
        keyboard.getSharedPreferences(AppPrefs.PREFS_NAME, 0).edit().putInt("theme_id", 1).putInt("bg_theme_tint", 90).commit();
        startField(InputType.TYPE_CLASS_TEXT, 0, "");
        ImageView background = view(R.id.iv_kb_background);
        // Theme 1's drawable is shown; 0xFF1E3826 is the colour this test expects at its top-left
        // pixel.
        assertEquals(0xFF1E3826, ((BitmapDrawable) background.getDrawable()).getBitmap().getPixel(0, 0));
        // The tint is black with the saved alpha (90), laid over the image with SRC_ATOP.
        assertEquals(new PorterDuffColorFilter(Color.argb(90, 0, 0, 0), PorterDuff.Mode.SRC_ATOP), background.getColorFilter());

        Bitmap saved = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        saved.eraseColor(Color.MAGENTA);
        try (FileOutputStream out = new FileOutputStream(new File(keyboard.getFilesDir(), AppPrefs.SAVED_IMAGE))) {
            saved.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Theme -1 with a saved PNG shows that file instead, so the magenta fill is read back.
        keyboard.getSharedPreferences(AppPrefs.PREFS_NAME, 0).edit().putInt("theme_id", -1).commit();
        startField(InputType.TYPE_CLASS_TEXT, 0, "");
        assertEquals(Color.MAGENTA, ((BitmapDrawable) background.getDrawable()).getBitmap().getPixel(0, 0));
    }

    @Test
    public void settingsButtonStartsTheSplashActivity() {
        view(R.id.btn_settings).performClick();
        Intent started = shadowOf(keyboard).getNextStartedActivity();
        assertEquals(ActivitySplash.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void cropperDimsAllButTheMaskAndCropsInsideItsBorder() {
        CropperView cropper = new CropperView(activity);
        cropper.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
        cropper.layout(0, 0, 600, 500);
        Bitmap screen = Bitmap.createBitmap(600, 500, Bitmap.Config.ARGB_8888);
        cropper.draw(new Canvas(screen));
        // Outside the mask the view paints black at alpha 190, while inside the mask at (300, 200)
        // it is fully transparent.
        assertEquals(Color.argb(190, 0, 0, 0), screen.getPixel(10, 10));
        assertEquals(0, screen.getPixel(300, 200));

        View picture = new View(activity) {
            @Override
            protected void onDraw(Canvas canvas) {
                canvas.drawColor(Color.RED);
                android.graphics.Paint green = new android.graphics.Paint();
                green.setColor(Color.GREEN);
                // Green fills x 201 to 399 and y 51 to 399, one pixel inside the border the crop
                // is expected to use.
                canvas.drawRect(new Rect(201, 51, 399, 399), green);
            }
        };
        picture.layout(0, 0, 600, 500);
        Bitmap crop = cropper.captureView(picture);
        // The crop matches the green block exactly: 399 - 201 = 198 wide and 399 - 51 = 348 high.
        // Green at both corners shows that no red from outside is included.
        assertEquals(198, crop.getWidth());
        assertEquals(348, crop.getHeight());
        assertEquals(Color.GREEN, crop.getPixel(0, 0));
        assertEquals(Color.GREEN, crop.getPixel(197, 347));
    }
}

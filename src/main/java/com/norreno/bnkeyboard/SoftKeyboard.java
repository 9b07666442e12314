/*
 * Runs a Bangla and English soft keyboard as an Android input method: onKey receives each key code
 * from the KeyboardView and either switches among five ActionKeyboard layouts or commits text
 * through the current InputConnection. Typed word characters are also kept in composingBuffer,
 * which handleCharacter, handleDelete, onText and commitComposing keep in step with the text
 * before the cursor; most of these edits call fetchSuggestions, whose background task fills three
 * suggestion buttons from word lists held in AppPrefs. On banglaKeyboard1, setVowelSide rewrites
 * key labels and codes between the two sides of each pair in AppPrefs.vowelSignPairs, driven by
 * which codes were typed or deleted last. onCreateInputView must run before the key handlers,
 * because they use the views and layouts it sets up; it also builds a paged emoji grid and a
 * banner area that onStartInputView fills on a time schedule.
 */
package com.norreno.bnkeyboard;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.inputmethodservice.InputMethodService;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.annimon.stream.Stream;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.norreno.emoji.EmojiPagerAdapter;
import com.norreno.emoji.AppPrefs;
import com.norreno.emoji.BackgroundItem;
import com.norreno.emoji.StickerItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The KeyboardView set up in onCreateInputView delivers taps to onKey and onText through this
 * listener interface.
 */
public class SoftKeyboard extends InputMethodService implements KeyboardView.OnKeyboardActionListener {

    /**
     * The word being typed. Text is committed at once rather than held in an editor composing
     * region, so this buffer must match the characters just before the cursor: commitComposing and
     * handleDelete use its length to decide how many characters to remove.
     */
    private StringBuilder composingBuffer = new StringBuilder();


	private KeyboardView keyboardView;

	/**
	 * Static, so every instance shares it, and initKeyboards replaces it with a new object on each
	 * call.
	 */
	public static ActionKeyboard englishKeyboard;
	private ActionKeyboard banglaKeyboard1;
	private ActionKeyboard banglaKeyboard2;
	private ActionKeyboard banglaKeyboard3;
	public static ActionKeyboard symbolKeyboard;

	/**
	 * Reset to true on every onStartInputView and cleared only for password fields; when false,
	 * fetchSuggestions starts no task.
	 */
	private boolean suggestionsEnabled = true;
	/**
	 * Records whether English was showing when 55015 opened the symbol layout, so 55016 returns to
	 * English or to banglaKeyboard1.
	 */
	private boolean returnToEnglish = false;
    /**
     * Which side setVowelSide last applied to banglaKeyboard1: true for the first code of each
     * pair, false for the second.
     */
    private boolean vowelSide = true;

	private TextView divider1;
	private TextView divider2;

	private Button suggestionButton1;
	private Button suggestionButton2;
	private Button suggestionButton3;

	private ImageButton settingsButton; //menu
	private ImageView backgroundView;

    private Context serviceContext;
    private WordDatabaseHelper wordDatabaseHelper;
	private AdView adView;
	/**
	 * Starts true, so the banner branch in onStartInputView is skipped until requestHideSelf sets
	 * this to false; the next onStartInputView past the stored time sets it back to true and loads
	 * one ad.
	 */
	private boolean adReady = true;

	private ViewGroup adContainer;
	private View extraHeightView;

	private String wordSeparators;

	private ViewGroup emojiGrid;
    private ViewGroup keyboardLayoutGroup;
    private ViewPager viewPager;
    /**
     * Stays 0 after the initKeyboards call in onCreate and is measured on the call from
     * onCreateInputView, which happens before tabIndicator width is computed from it.
     */
    private int screenWidth;
    private EmojiPagerAdapter pagerAdapter;
    private ImageView tabIndicator;
    private ImageView tabIcon1,tabIcon2,tabIcon3,tabIcon4,tabIcon5,tabIcon6;

	private long lastShiftTapTime;
	/**
	 * Static and toggled only by handleShiftTap; while true, handleShift and updateCapsState keep
	 * the English layout shifted.
	 */
	public static boolean capsLock = false;

	/**
	 * A key with one of these codes moves banglaKeyboard1 to the sign side before its character is
	 * committed in onKey.
	 */
	private Integer[] banglaKeyCodes = {
			2453, 2454, 2455, 2456, 2457, 2458, 2459, 2460, 2461, 2462, 2463, 2464, 2465, 2466, 2467,
			2468, 2469, 2470, 2471, 2472, 2474, 2475, 2476, 2477, 2478, 2479, 2480, 2482, 2486, 2487,
			2488, 2489, 2524, 2525, 2527
	};

	public static Integer[] switchKeyCodes = {
			10, 55011, 55012, 55015
	};

	public static Integer[] controlKeyCodes = {
			55001, 55002, 55003, 55011, 55012, 55015, 55016, 55021, 10,
			Keyboard.KEYCODE_DELETE
	};

	/**
	 * Codes that send banglaKeyboard1 back to the vowel side. handleCharacter buffers them even
	 * though they fail Character.isLetter, and the reph and delete logic test the last character
	 * against this list.
	 */
	public static Integer[] banglaMarkCodes = {
			2434, 56001,
			2494, 2495, 2496, 2497, 2498, 2499,
			2503, 2504, 2507, 2508,
			56002, 56003,
			2509
	};

	public static Integer[] vowelCodes = {
			2524, 2437, 2438, 2439, 2440,
			2525, 2441, 2442, 2447, 2448,
			2527, 2443, 2510,
			2451, 2452
	};

    @Override
    public void onCreate() {
        super.onCreate();
		serviceContext = this;
		// englishKeyboard is still null on the first creation, so this call creates the layouts
		// but leaves screenWidth at 0.
		initKeyboards();

		// isWordSeparator tests one character at a time, so each character of this resource acts
		// as a separator on its own.
		wordSeparators = getResources().getString(R.string.word_separators);
		wordDatabaseHelper = new WordDatabaseHelper(this);
		wordDatabaseHelper.copyDatabaseInBackground();

        // Each BackgroundItem pairs the code a key shows in one mode with the code it shows in the
        // other, and setVowelSide looks up either side. 56001, 56002 and 56003 are not single
        // characters; handleCharacter expands them into two-character strings. The list is filled
        // only while it is empty, so running onCreate again adds no duplicates.
        if(AppPrefs.vowelSignPairs.size()==0){
            AppPrefs.vowelSignPairs.add(new BackgroundItem("\u09dc", 2524, "\u0982", 2434));
            AppPrefs.vowelSignPairs.add(new BackgroundItem("\u0985", 2437, "\u09b0\u09cd", 56001));
            AppPrefs.vowelSignPairs.add(new BackgroundItem("\u0986", 2438, "\u09be", 2494));
            AppPrefs.vowelSignPairs.add(new BackgroundItem("\u0987", 2439, "\u09bf", 2495));
            AppPrefs.vowelSignPairs.add(new BackgroundItem("\u0988", 2440, "\u09c0", 2496));
            AppPrefs.vowelSignPairs.add(new BackgroundItem("\u09dd", 2525, "\u09c1", 2497));
            AppPrefs.vowelSignPairs.add(new BackgroundItem("\u0989", 2441, "\u09c2", 2498));
            AppPrefs.vowelSignPairs.add(new BackgroundItem("\u098a", 2442, "\u09c3", 2499));
            AppPrefs.vowelSignPairs.add(new BackgroundItem("\u098f", 2447, "\u09c7", 2503));
            AppPrefs.vowelSignPairs.add(new BackgroundItem("\u0990", 2448, "\u09c8", 2504));
            AppPrefs.vowelSignPairs.add(new BackgroundItem("\u09df", 2527, "\u09cb", 2507));
            AppPrefs.vowelSignPairs.add(new BackgroundItem("\u098b", 2443, "\u09cc", 2508));
            AppPrefs.vowelSignPairs.add(new BackgroundItem("\u09ce", 2510, "\u09cd\u09af", 56002));
            AppPrefs.vowelSignPairs.add(new BackgroundItem("\u0993", 2451, "\u09cd\u09b0", 56003));
            AppPrefs.vowelSignPairs.add(new BackgroundItem("\u0994", 2452, "\u09cd", 2509));
        }

		// Only the first run sets a banner time; later runs keep whatever time resetInput last
		// stored.
		if(AppPrefs.isFirstRun(serviceContext)){
			AppPrefs.setFirstRunDone(serviceContext);
			AppPrefs.setBannerNext(serviceContext,System.currentTimeMillis()+54000000L);//15 hours delay
		}

        MobileAds.initialize(serviceContext, getResources().getString(R.string.ads_app_id));
    }

    @Override
    public void onStartInput(EditorInfo attribute, boolean restarting) {
        super.onStartInput(attribute, restarting);
    }

	@Override
	public View onCreateInputView() {
		// Second call: englishKeyboard now exists, so screenWidth is measured, and all layouts are
		// rebuilt with their vowel keys as defined in the XML.
		initKeyboards();

		// Loaded before EmojiPagerAdapter is created below, so the adapter sees the saved recent
		// list.
		AppPrefs.recentEmojis = AppPrefs.getLatestIcons(serviceContext);

		ViewGroup layout = (ViewGroup) getLayoutInflater().inflate(R.layout.keyboard_layout, null);
		backgroundView = layout.findViewById(R.id.iv_kb_background);
		keyboardView = layout.findViewById(R.id.keyboard);
		keyboardView.setOnKeyboardActionListener(this);
		keyboardView.setPreviewEnabled(false);


		adView = layout.findViewById(R.id.ad_view);
		extraHeightView = layout.findViewById(R.id.extra_view_height);

		suggestionButton1 = layout.findViewById(R.id.btn_suggestion1);
		suggestionButton2 = layout.findViewById(R.id.btn_suggestion2);
		suggestionButton3 = layout.findViewById(R.id.btn_suggestion3);
		divider1 = layout.findViewById(R.id.tv_divider_1);
		divider2 = layout.findViewById(R.id.tv_divider_2);
		settingsButton = layout.findViewById(R.id.btn_settings);
		settingsButton.setVisibility(View.GONE);

		//Full Emoji Page
		emojiGrid = layout.findViewById(R.id.group_emoji_grid);
		emojiGrid.setVisibility(View.GONE);
        keyboardLayoutGroup = layout.findViewById(R.id.group_keyboard_layout);

        layout.findViewById(R.id.btn_emoji_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                emojiGrid.setVisibility(View.GONE);
                keyboardLayoutGroup.setVisibility(View.VISIBLE);
			}
		});
		// Removes two UTF-16 units before the cursor, the size of one emoji above U+FFFF as
		// committed by commitCodePoint; if the last character is a single unit, the character
		// before it is removed as well.
		layout.findViewById(R.id.btn_emoji_earse).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getCurrentInputConnection().deleteSurroundingText(2, 0);
			}
		});


		// Each suggestion button replaces the typed word with its label through commitComposing,
		// which also adds a space.
		suggestionButton1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				commitComposing(suggestionButton1.getText().toString());
			}
		});
		suggestionButton2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                commitComposing(suggestionButton2.getText().toString());
			}
		});
		suggestionButton3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                commitComposing(suggestionButton3.getText().toString());
			}
		});
		settingsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                Intent intent = new Intent(serviceContext, ActivitySplash.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
			}
		});

		//Emoji Tabs
		tabIcon1 = layout.findViewById(R.id.iv_tab1);
		tabIcon2 = layout.findViewById(R.id.iv_tab2);
		tabIcon3 = layout.findViewById(R.id.iv_tab3);
		tabIcon4 = layout.findViewById(R.id.iv_tab4);
		tabIcon5 = layout.findViewById(R.id.iv_tab5);
		tabIcon6 = layout.findViewById(R.id.iv_tab6);
		// Each tab jumps the pager straight to its page; highlightTab is called here too, and
		// onPageSelected calls it again once the pager reports the change.
		tabIcon1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				viewPager.setCurrentItem(0);
				highlightTab(0);
			}
		});
		tabIcon2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				viewPager.setCurrentItem(1);
				highlightTab(1);
			}
		});
		tabIcon3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				viewPager.setCurrentItem(2);
				highlightTab(2);
			}
		});
		tabIcon4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				viewPager.setCurrentItem(3);
				highlightTab(3);
			}
		});
		tabIcon5.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				viewPager.setCurrentItem(4);
				highlightTab(4);
			}
		});
		tabIcon6.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				viewPager.setCurrentItem(5);
				highlightTab(5);
			}
		});
		tabIndicator = layout.findViewById(R.id.iv_indicator);
		// One tab's share of the width, using integer division: 1080 px and 6 pages give 180 px.
		tabIndicator.getLayoutParams().width = (screenWidth/EmojiPagerAdapter.pageCount);

		viewPager = layout.findViewById(R.id.layout_viewpager);
		pagerAdapter = new EmojiPagerAdapter(this);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setCurrentItem(0);

		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// The division is done on ints before the float conversion, so any remainder
				// pixels are dropped.
				float tabWidth = (screenWidth/EmojiPagerAdapter.pageCount);
				// Page position plus fraction positionOffset of the next page. With 180 px per tab,
				// position=2 and positionOffset=0.5 give x = 90 + 360 = 450.
				tabIndicator.setX((tabWidth*positionOffset) + position*tabWidth);
			}

			@Override
			public void onPageSelected(int position) {
				// EmojiPagerAdapter.currentPage and reloadLatest are static and shared with the
				// adapter; moving past page 1 clears reloadLatest, so a later return to page 0
				// reloads the recent list only if nothing has set the flag since.
				highlightTab(position);
				EmojiPagerAdapter.currentPage = position;
				if(position>1) EmojiPagerAdapter.reloadLatest = false;
				if(position==0 && EmojiPagerAdapter.reloadLatest) pagerAdapter.reloadLatest();
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});

		return layout;
	}

    @Override
    public void onStartInputView(EditorInfo attribute, boolean restarting) {
        super.onStartInputView(attribute, restarting);
		suggestionsEnabled =  true;
		ActionKeyboard actionKeyboard = null;

        switch (attribute.inputType & InputType.TYPE_MASK_CLASS) {
            case InputType.TYPE_CLASS_NUMBER:
            case InputType.TYPE_CLASS_DATETIME:
				// Numbers and dates default to the symbols keyboard, with
				// no extra features.
                actionKeyboard = symbolKeyboard;
                break;

            case InputType.TYPE_CLASS_PHONE:
				// Phones use the English keyboard.
                actionKeyboard = englishKeyboard;
                break;

            default:
                // Passwords disable suggestions; email, URI and filter fields keep them
                int variation = attribute.inputType &  InputType.TYPE_MASK_VARIATION;
            // Password variations turn suggestions off; the email, URI and filter check below can
            // only set the flag to true again, which it already is at this point.
            if (variation== InputType.TYPE_TEXT_VARIATION_PASSWORD||variation==InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) {
				suggestionsEnabled = false;
			}
            if (variation==InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
					|| variation==InputType.TYPE_TEXT_VARIATION_URI
					|| variation==InputType.TYPE_TEXT_VARIATION_FILTER) {
				suggestionsEnabled = true;
			}
            // Text fields open the language last chosen with 55011 or 55012, stored in AppPrefs.
            if (AppPrefs.isEnglish(serviceContext)){
					actionKeyboard = englishKeyboard;
				}else{
					actionKeyboard = banglaKeyboard1;
				}
			// Runs before keyboardView.setKeyboard below, so it compares against the layout still
			// showing from the previous field.
			updateCapsState(attribute);
                break;
        }

        actionKeyboard.updateActionKey(getResources(), attribute.imeOptions);

		// Clearing here keeps a word from the previous field out of delete handling and
		// suggestions in the new one.
		composingBuffer.setLength(0);
        if (keyboardView != null) {
			//show custom image
			if(backgroundView!=null){
				// Theme -1 means a user image, used only if one is saved; an id that is negative
				// or past themeImages falls back to 0, so -1 with no saved image and 7 with five
				// themes both show theme 0.
				int id = AppPrefs.getThemeId(serviceContext);
				if(id==-1 && AppPrefs.getSavedImage(serviceContext)!=null){
					backgroundView.setImageBitmap(AppPrefs.getSavedImage(serviceContext));
				}else{
					if(id<0 || id>= AppPrefs.themeImages.length) id = 0;
					backgroundView.setImageResource(AppPrefs.themeImages[id]);
				}
				// Lays black over the image with the alpha stored as the tint preference, using
				// SRC_ATOP so only the image's own pixels are darkened.
				backgroundView.setColorFilter(AppPrefs.withAlpha(Color.BLACK, AppPrefs.getBgThemeTint(serviceContext)), PorterDuff.Mode.SRC_ATOP);
			}

			keyboardView.setKeyboard(actionKeyboard);
			keyboardView.closing();
		}

		//Admob banner
		if(adView!=null && !adReady){
			// A banner is requested only once the time stored by setBannerNext has passed: 15
			// hours after the first run, or 5 hours after resetInput hid the last banner.
			if(AppPrefs.getBannerNext(serviceContext)<System.currentTimeMillis()){
				adReady = true;
				adView.setAdListener(new AdListener() {
					@Override
					public void onAdLoaded() {
						// Kept in a field so resetInput can hide the container and book the next
						// banner time.
						adContainer = (ViewGroup) adView.getParent();
						adContainer.setVisibility(View.VISIBLE);
						if(extraHeightView!=null) extraHeightView.setVisibility(View.VISIBLE);
						Animation animation = AnimationUtils.makeInChildBottomAnimation(adView.getContext());
						adContainer.startAnimation(animation);
					}
				});
				adView.loadAd(new AdRequest.Builder().build());
			}
		}
    }

	@Override
	public void onFinishInput() {
		super.onFinishInput();

		composingBuffer.setLength(0);
		if (keyboardView != null) {
			keyboardView.closing();
		}

	}

	@Override
    public void onKey(int primaryCode, int[] keyCodes) {
        InputConnection inputConnection = getCurrentInputConnection();
        if(inputConnection!=null){
			Keyboard current = keyboardView.getKeyboard();

			if(primaryCode == 55016){
				composingBuffer.setLength(0);
				keyboardView.setKeyboard(returnToEnglish ? englishKeyboard : banglaKeyboard1);
			}else if(primaryCode == 61001){
				cutText();
			}else if(primaryCode == 61002){
				copyText();
			}else if(primaryCode == 61003){
				pasteText();
			}else if(primaryCode == 55015){
				composingBuffer.setLength(0);
				// Compared before the switch, while current still holds the layout being left.
				returnToEnglish = current == englishKeyboard;
				keyboardView.setKeyboard(symbolKeyboard);
			}else if(primaryCode == 55021){
                keyboardLayoutGroup.setVisibility(View.GONE);
                emojiGrid.setVisibility(View.VISIBLE);
            }else if(primaryCode == 55001){
				// On the sign side the first press only restores the vowels; a press on the vowel
				// side opens banglaKeyboard2.
				if(!vowelSide) setVowelSide(true);else  keyboardView.setKeyboard(banglaKeyboard2);
            }else if(primaryCode == 55002){
				keyboardView.setKeyboard(banglaKeyboard3);
            }else if(primaryCode == 55003){
				keyboardView.setKeyboard(banglaKeyboard1);
				if(!vowelSide) setVowelSide(true);
			}else if(primaryCode == 55011){
				composingBuffer.setLength(0);
				keyboardView.setKeyboard(banglaKeyboard1);
                if(!vowelSide) setVowelSide(true);
                // The language choice is persisted, so onStartInputView opens this language in
                // later text fields.
                AppPrefs.setEnglish(serviceContext,false);
            }else if(primaryCode == 55012){
				composingBuffer.setLength(0);
				keyboardView.setKeyboard(englishKeyboard);
                AppPrefs.setEnglish(serviceContext,true);
            }else if(primaryCode == Keyboard.KEYCODE_SHIFT){
				handleShift();
            } else if(primaryCode == Keyboard.KEYCODE_DELETE){
                handleDelete(inputConnection);
            }else if(primaryCode == Keyboard.KEYCODE_DONE){
				composingBuffer.setLength(0);
				if(!vowelSide) setVowelSide(true);
                // Only ACTION_DOWN is sent here, while sendKeyPress sends a down and an up event.
                inputConnection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
            } else{
				// The layout and vowel side are switched before handleCharacter runs, so that
				// method, and the suggestion lookup it starts, already see the new layout.
				if(Arrays.asList(banglaKeyCodes).contains(primaryCode)){
					if(vowelSide) setVowelSide(false);
				} else if(Arrays.asList(banglaMarkCodes).contains(primaryCode)){
					keyboardView.setKeyboard(banglaKeyboard1);
					if(!vowelSide) setVowelSide(true);
				} else if(current==banglaKeyboard3){
					keyboardView.setKeyboard(banglaKeyboard1);//a key on the third layout returns to the first one
					if(!vowelSide) setVowelSide(true);
				}
                handleCharacter(primaryCode, inputConnection);
            }
        }
    }

	/**
	 * Commits one key's text and updates composingBuffer to match. A separator ends the word;
	 * 56001, 56002 and 56003 commit two- or four-character strings; any other code is committed as
	 * a single char. Every path ends by requesting suggestions for the buffer.
	 */
	public void handleCharacter(int primaryCode, InputConnection inputConnection){
		if(isWordSeparator(primaryCode)){
			composingBuffer.setLength(0);
			sendKeyCode(primaryCode);
			// updateCapsState acts only while the English layout shows, and there it follows the
			// field's cursor caps mode after the separator.
			updateCapsState(getCurrentInputEditorInfo());
			if(!vowelSide) setVowelSide(true);
		}else if(primaryCode == 56001){
			// Reph goes in front of the previous letter (and its vowel sign)
			String reph = "";
			CharSequence before = inputConnection.getTextBeforeCursor(2, 0);
			if(before!=null && before.length()==2){
				if(Arrays.asList(banglaMarkCodes).contains((int) before.charAt(1))){
					reph = "\u09b0\u09cd" + before.charAt(0) + before.charAt(1);
					inputConnection.deleteSurroundingText(2, 0);
					// Trims the buffer by the same count as the deleted text; the length guard
					// stops setLength from going negative when the buffer is shorter.
					if(composingBuffer.length()>1) composingBuffer.setLength(composingBuffer.length()-2);
				}else{
					reph = "\u09b0\u09cd" + before.charAt(1);
					inputConnection.deleteSurroundingText(1, 0);
					if(composingBuffer.length()>0) composingBuffer.setLength(composingBuffer.length()-1);
				}
			}
			composingBuffer.append(reph);
			inputConnection.commitText(reph, 1);
		}else if(primaryCode == 56002){
			composingBuffer.append("\u09cd\u09af");
			inputConnection.commitText("\u09cd\u09af", 1);
		}else if(primaryCode == 56003){
			composingBuffer.append("\u09cd\u09b0");
			inputConnection.commitText("\u09cd\u09b0", 1);
		}else{
			if(keyboardView.isShifted()){
				// Shift applies to every code here, but Character.toUpperCase changes only letters
				// that have an upper case form.
				primaryCode = Character.toUpperCase(primaryCode);
			}
			// Digits, punctuation and other non-letters outside banglaMarkCodes are committed
			// without entering composingBuffer.
			if(!Character.isLetter(primaryCode) && !Arrays.asList(banglaMarkCodes).contains(primaryCode)){
				inputConnection.commitText(String.valueOf((char) primaryCode), 1);
			}else{
				composingBuffer.append((char) primaryCode);
				inputConnection.commitText(String.valueOf((char) primaryCode), 1);
				updateCapsState(getCurrentInputEditorInfo());
			}
		}
		fetchSuggestions(composingBuffer.toString());
	}

	/**
	 * Shift acts only on the English layout; on other layouts the shift key does nothing. With
	 * capsLock on the view stays shifted; otherwise each tap flips it.
	 */
	private void handleShift(){
		if(keyboardView!=null){
			if(keyboardView.getKeyboard()==englishKeyboard){
				handleShiftTap();
				keyboardView.setShifted(capsLock || !keyboardView.isShifted());
			}
		}
	}

	// A second tap within 800 ms toggles caps lock
	private void handleShiftTap(){
		// Taps at 1000 ms and 1500 ms satisfy 1000 + 800 > 1500 and toggle caps lock; the reset to
		// 0 makes a third tap start a new pair instead of toggling again.
		long now = System.currentTimeMillis();
		if(lastShiftTapTime+800>now){
			capsLock = !capsLock;
			lastShiftTapTime=0;
		}else{
			lastShiftTapTime = now;
		}
	}

    /**
     * Removes a selection if there is one; otherwise deletes one character and shortens
     * composingBuffer to match, so suggestions follow the shorter word.
     */
    private void handleDelete(InputConnection inputConnection){
        if(!TextUtils.isEmpty(inputConnection.getSelectedText(0))){
            inputConnection.commitText("",1);
        }else{
			String previousWord = getWordBeforeCursor();
			// After a separator or a fresh field the buffer is empty, so the word before the
			// cursor is loaded into it: with "ab cd" before the cursor it becomes "cd", one delete
			// leaves "c" and suggestions for "c" are fetched.
			if(composingBuffer.length()==0 && previousWord!=null){
				composingBuffer.replace(0,previousWord.length(),previousWord);
			}
            // Characters leave the screen only through this branch, which needs a non-empty
            // buffer; getWordBeforeCursor returns null only when no text precedes the cursor.
            if(composingBuffer!=null && composingBuffer.length()>0){
                composingBuffer.delete(composingBuffer.length()-1, composingBuffer.length());

                //Delete character from screen
                inputConnection.deleteSurroundingText(1, 0);

				//now suggestions from current word
				fetchSuggestions(composingBuffer.toString());
            }
			// The buffer's new last character picks the side: a space or a mark brings back the
			// vowels, any other character shows the signs, and an empty buffer shows the vowels.
			if(composingBuffer.length()==0){
				if(!vowelSide) setVowelSide(true);
			}else if(composingBuffer.length()>0){
				char compose = composingBuffer.charAt(composingBuffer.length() - 1);
				if(compose==' ' || Arrays.asList(banglaMarkCodes).contains((int) compose)){
					if(!vowelSide) setVowelSide(true);
				}else{
					if(vowelSide) setVowelSide(false);
				}
			}
			updateCapsState(getCurrentInputEditorInfo());
        }
    }

    /**
     * Removes as many characters before the cursor as composingBuffer holds, writes the chosen
     * text into the buffer, then commits the buffer and a space and empties it. The final
     * fetchSuggestions with an empty buffer resets the buttons.
     */
    private void commitComposing(String value){
		InputConnection inputConnection = getCurrentInputConnection();
		inputConnection.deleteSurroundingText(composingBuffer.length(), 0);

		composingBuffer.replace(0, value.length(), value);

		if(composingBuffer.length()>0){
			inputConnection.commitText(composingBuffer, 1);
			inputConnection.commitText(" ", 1);
			composingBuffer.setLength(0);

			//reset suggestions
			fetchSuggestions(composingBuffer.toString());
		}
    }

    /**
     * Pairs are looked up by the key's current code: going to vowels matches the second code of
     * each pair and writes the first, going to signs does the reverse, so keys whose code is in no
     * pair are left untouched. Example: on the sign side a key coded 2438 becomes 2494 with that
     * pair's label, and 56001 gets an icon instead of a label.
     */
    private void setVowelSide(boolean vowels) {
		//Swap the keys between independent vowels and vowel signs
		Keyboard current = keyboardView.getKeyboard();
		if(current == banglaKeyboard1) {
			List<Keyboard.Key> keyList = current.getKeys();
			// The loop stops before the last key, so that key is never swapped. vowelSide changes
			// only when banglaKeyboard1 is showing and has at least two keys; on any other layout
			// the flag stays as it was.
			for (int i = 0; i < keyList.size() - 1; i++) {
				final Keyboard.Key key = keyList.get(i);
				if (vowels) {
					vowelSide = true;
					List<BackgroundItem> backgroundItems = Stream.of(AppPrefs.vowelSignPairs).filter(item -> item.getSignCode() == key.codes[0]).toList();
					if (backgroundItems.size() > 0) {
						key.label = backgroundItems.get(0).getVowel();
						key.codes[0] = backgroundItems.get(0).getVowelCode();
					}
				} else {
					vowelSide = false;
					List<BackgroundItem> backgroundItems = Stream.of(AppPrefs.vowelSignPairs).filter(item -> item.getVowelCode() == key.codes[0]).toList();
					if (backgroundItems.size() > 0) {
						//If Reph set icon
						if (backgroundItems.get(0).getSignCode() == 56001) {
							key.label = null;
							key.icon = getResources().getDrawable(R.mipmap.img_kb_refh);
							key.codes[0] = backgroundItems.get(0).getSignCode();
						} else {
							key.label = backgroundItems.get(0).getSign();
							key.codes[0] = backgroundItems.get(0).getSignCode();
						}
					}
				}
			}
		}
    }

    /**
     * Shifts the English layout when capsLock is on or when the editor reports a caps mode other
     * than 0 at the cursor; on any other layout, or with a null EditorInfo, the shift state is
     * left as is.
     */
    public void updateCapsState(EditorInfo attribute)
    {
        if (attribute !=null && englishKeyboard!=null && englishKeyboard==keyboardView.getKeyboard()){
			int caps = getCurrentInputConnection().getCursorCapsMode(attribute.inputType);
			keyboardView.setShifted(capsLock || (caps!=0));
        }
    }

	/**
	 * Keyboards are rebuilt on every call, which drops the key swaps made by setVowelSide.
	 * englishKeyboard and symbolKeyboard are static, so every instance shares them.
	 */
	private void initKeyboards(){
		// englishKeyboard is non-null only when an earlier call has run, so screenWidth is
		// measured from the second call on.
		if(englishKeyboard!=null && serviceContext!=null){
			screenWidth = serviceContext.getResources().getDisplayMetrics().widthPixels;
		}
		banglaKeyboard1 = new ActionKeyboard(this, R.xml.qwerty_bang_1);
		banglaKeyboard2 = new ActionKeyboard(this,R.xml.qwerty_bang_2);
		banglaKeyboard3 = new ActionKeyboard(this,R.xml.qwerty_bang_3);
		englishKeyboard = new ActionKeyboard(this,R.xml.qwerty_eng);
		symbolKeyboard = new ActionKeyboard(this,R.xml.qwerty_symbol_1);
	}

    private String getWordBeforeCursor() {
        InputConnection inputConnection = getCurrentInputConnection();
        if(inputConnection == null) return null;

        // At most 100 characters are read, so a longer run without separators yields only its last
        // 100 characters.
        CharSequence word = inputConnection.getTextBeforeCursor(100, 0);
        if(word==null || word.length()==0) return null;

        int resultStart = 0;
        // The last character is not scanned, so a trailing separator does not end the word.
        // The word starts after the last separator: "ab cd" gives "cd". Without a separator the
        // whole text is returned, up to 100 characters.
        for(int i=0;i<word.length()-1;i++){
            int code = word.charAt(i);
            if (isWordSeparator(code)) resultStart = i+1;
        }
        return word.toString().substring(resultStart, word.length());
    }

	@Override
	public void requestHideSelf(int flags) {
		resetInput();
		adReady = false;
		super.requestHideSelf(flags);
	}

	private void resetInput(){
		composingBuffer.setLength(0);
		if (keyboardView != null) {
			keyboardView.closing();
		}
		// Only a banner that actually loaded and showed is destroyed; the next one is booked
		// 18000000 ms, that is 5 hours, from now.
		if(adContainer!=null&&adContainer.getVisibility()== View.VISIBLE){
			adContainer.setVisibility(View.GONE);
			if(extraHeightView!=null) extraHeightView.setVisibility(View.GONE);
			if(adView!=null) adView.destroy();

			AppPrefs.setBannerNext(serviceContext,System.currentTimeMillis() + 18000000L);
		}
	}

    /**
     * Separators reach the editor here: code 10 becomes an Enter key press, and a digit maps to
     * its key code, so '7' (55) minus '0' (48) plus KEYCODE_0 gives KEYCODE_7. Other codes are
     * committed as a single char.
     */
    private void sendKeyCode(int keyCode) {
        switch (keyCode) {
            case 10:
                sendKeyPress(KeyEvent.KEYCODE_ENTER);
                break;
            default:
                if (keyCode >= '0' && keyCode <= '9') {
                    keyCode = keyCode - '0' + KeyEvent.KEYCODE_0;
                    sendKeyPress(keyCode);
                } else {
                    InputConnection inputConnection = getCurrentInputConnection();
                    if (inputConnection != null) {
                        // Key code not translatable to a KeyEvent
                        inputConnection.commitText(String.valueOf((char) keyCode), 1);
                    }
                }
                break;
        }
    }

    private void sendKeyPress(int keyEventCode) {
        getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyEventCode));
        getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyEventCode));
    }


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// The InputMethodService already takes care of the back
				// key for us, to dismiss the input method if it is shown.
				// However, our keyboard could be showing a pop-up window
				// that back should dismiss, so we first allow it to do that.
				if (event.getRepeatCount() == 0 && keyboardView != null) {
					if (keyboardView.handleBack()) {
						return true;
					}
				}
				break;

			case KeyEvent.KEYCODE_DEL:
				// Special handling of the delete key: if we currently are
				// composing text for the user, we want to modify that instead
				// of let the application to the delete itself.
				if (composingBuffer.length() > 0) {
					// Routing the hardware delete through onKey keeps composingBuffer and the
					// screen in step, the same as the on-screen delete key.
					onKey(Keyboard.KEYCODE_DELETE, null);
					return true;
				}
				break;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_DPAD_RIGHT:
			case KeyEvent.KEYCODE_DPAD_DOWN:
			case KeyEvent.KEYCODE_DPAD_UP:
				// Enable shift key and DPAD to do selections
                if (keyboardView != null && keyboardView.isShown()) {
                    if (keyboardView.isShifted()) {
                        event = new KeyEvent(event.getDownTime(),
                                event.getEventTime(),
                                event.getAction(), event.getKeyCode(),
                                event.getRepeatCount(),
                                KeyEvent.META_SHIFT_ON | KeyEvent.META_SHIFT_LEFT_ON);
                        InputConnection ic = getCurrentInputConnection();
                        ic.sendKeyEvent(event);
                        return true;
                    }
                }
                break;
		}
		return super.onKeyUp(keyCode, event);
	}

    public boolean isWordSeparator(int code) {
        // The cast keeps only the low 16 bits of the code before the lookup.
        return wordSeparators.contains(String.valueOf((char)code));
    }

	// Implementation of KeyboardViewListener
    @Override
    public void onPress(int primaryCode) {
    }

    @Override
    public void onRelease(int primaryCode) {
    }

    @Override
    public void onText(CharSequence text) {
        InputConnection inputConnection = getCurrentInputConnection();
        if (inputConnection == null)
            return;
        inputConnection.commitText(text, 1);
        composingBuffer.append(text);
        //reset suggestions
        fetchSuggestions(composingBuffer.toString());

		Keyboard currentKeyboard = keyboardView.getKeyboard();
		if(currentKeyboard == banglaKeyboard2 || currentKeyboard == banglaKeyboard3){
			keyboardView.setKeyboard(banglaKeyboard1);//come back to banglaKeyboard1
			if(!vowelSide) setVowelSide(true);
		}
    }

    @Override
    public void swipeLeft() {
    }

    @Override
    public void swipeRight() {
    }

    @Override
    public void swipeDown() {
        // Goes through the override above, so a downward swipe also clears the word and any
        // banner.
        requestHideSelf(0);
    }

    @Override
    public void swipeUp() {
    }

    //suggestion
    public void fetchSuggestions(String filter){
        if(suggestionsEnabled) new SuggestionTask().execute(new String[]{filter});
    }

    // Up to three words starting with the filter, most frequent first
    public ArrayList<String> getSuggestions(String filter,List<StickerItem> items){
        // A null list returns null, which showSuggestions treats as zero suggestions. Sorting by
        // negated frequency puts the most frequent matches first.
        if(items==null) return null;
        ArrayList<String> suggestions = new ArrayList<>();

		if(Build.VERSION.SDK_INT>23) {
			Stream.of(items).filter(item -> item.getWord().startsWith(filter))
					.sortBy(item -> -item.getFrequency())
					.limit(3L).toList().forEach(item -> suggestions.add(item.getWord()));
		}else{
			List<StickerItem> list = Stream.of(items).filter(item -> item.getWord().startsWith(filter))
					.sortBy(item -> -item.getFrequency()).limit(3L).toList();
			for(int i=0;i<list.size();i++) suggestions.add(list.get(i).getWord());
		}

		return suggestions;
    }

    public void setSettingsVisible(boolean visible){
		this.settingsButton.setVisibility(View.GONE);
    }

    /**
     * Committing an empty string replaces the selection, which removes it before the text goes to
     * the clipboard. The toast is in Bangla resources only while a Bangla layout is showing.
     */
    public void cutText(){
        InputConnection ic = getCurrentInputConnection();
        if(ic==null) return;
        CharSequence selectedText = ic.getSelectedText(0);
        if( !TextUtils.isEmpty( selectedText ) ) {
            ic.commitText("", 1);
            ClipboardManager clipboard = (ClipboardManager)serviceContext.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("Label", selectedText.toString());
            if (clipboard != null) {
                clipboard.setPrimaryClip(clip);
                String message = isBanglaLayout() ? serviceContext.getResources().getString(R.string.msg_save_done) : "Saved to Clipboard";
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Only the text of the first clip item is pasted; a clip with no text in that item shows the
     * empty-clipboard message.
     */
    public void pasteText(){
        InputConnection ic = getCurrentInputConnection();
        if(ic==null) return;
        ClipboardManager clipboard = (ClipboardManager)serviceContext.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            ClipData clipData = clipboard.getPrimaryClip();
            if(clipData!=null && clipData.getItemCount() > 0 && clipData.getItemAt(0).getText()!=null){
                ic.commitText(clipData.getItemAt(0).getText().toString(),1);
            }else{
                String message = isBanglaLayout() ? serviceContext.getResources().getString(R.string.msg_clipboard_empty):"Clipboard Empty!";
                Toast.makeText(getApplicationContext(),message,Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * With no selection, nothing is copied and a prompt to select text is shown instead.
     */
    public void copyText(){
        InputConnection ic = getCurrentInputConnection();
        if(ic==null) return;
        CharSequence selectedText = ic.getSelectedText(0);
        if( !TextUtils.isEmpty( selectedText ) ) {
            ClipboardManager clipboard = (ClipboardManager)serviceContext.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("Label", selectedText.toString());
            if (clipboard != null) {
                clipboard.setPrimaryClip(clip);
                String message = isBanglaLayout() ? serviceContext.getResources().getString(R.string.msg_copy_done) : "Copied to Clipboard";
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            }
        }else{
            String message = isBanglaLayout() ? serviceContext.getResources().getString(R.string.msg_selected_nothing) : "Select text to copy";
            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
        }
    }

	/**
	 * Character.toChars gives one char for code points up to U+FFFF and a surrogate pair above it.
	 */
	public void commitCodePoint(int codePoint){
		String emoji = new String(Character.toChars(codePoint));
		if(getCurrentInputConnection()!=null) getCurrentInputConnection().commitText(emoji,1);
	}

	/**
	 * doInBackground runs the lookup off the main thread and onPostExecute updates the buttons on
	 * it. computeSuggestions checks composingBuffer as it is when the task runs, while the search
	 * uses the text passed to execute.
	 */
	private class SuggestionTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] params) {
            return computeSuggestions((String[]) params );
        }

        @Override
        protected void onPostExecute(Object result) {
            showSuggestions((ArrayList<String>)result);
        }

        protected ArrayList<String > computeSuggestions(String... params) {
            String text = params[0];
            ArrayList<String> suggestions = new ArrayList<>();
            // An empty buffer gives an empty list, and the buttons are cleared. Bangla layouts
            // search banglaWords; all others search englishWords.
            if (composingBuffer == null || composingBuffer.length()<=0) return suggestions;
            if(isBanglaLayout()){
                suggestions = getSuggestions(text,AppPrefs.banglaWords);
            }else{
                suggestions = getSuggestions(text,AppPrefs.englishWords);
            }
            return suggestions;
        }

        /**
         * Button 1 shows the best suggestion, or the typed word itself when there is none, so
         * tapping it commits the word as typed; buttons 2 and 3 are cleared and disabled when
         * fewer suggestions exist. Example: one suggestion fills button 1 and blanks buttons 2 and
         * 3.
         */
        protected void showSuggestions( ArrayList<String> suggestions ){
            super.onPostExecute(suggestions);
			int count = suggestions!=null ? suggestions.size() : 0;
			String firstWord = count>0 ? suggestions.get(0) : composingBuffer.toString();
			if(firstWord.length()>0){
				suggestionButton1.setText(firstWord);
				suggestionButton1.setEnabled(true);
				setSettingsVisible(true);
			}else{
				suggestionButton1.setText(firstWord);
                setSettingsVisible(false);
            }

			if(count>1){
				suggestionButton2.setText(suggestions.get(1));
				suggestionButton2.setEnabled(true);
			}else {
				suggestionButton2.setText("");
				suggestionButton2.setEnabled(false);
			}

			if(count>2){
				suggestionButton3.setText(suggestions.get(2));
				suggestionButton3.setEnabled(true);
			}else {
				suggestionButton3.setText("");
				suggestionButton3.setEnabled(false);
			}
        }
    }

	/**
	 * Decides which word list SuggestionTask searches and whether clipboard toasts use the Bangla
	 * string resources.
	 */
	private boolean isBanglaLayout(){
		Keyboard keyboard = keyboardView.getKeyboard();
		return (keyboard==banglaKeyboard1 || keyboard==banglaKeyboard2 || keyboard==banglaKeyboard3);
	}

	/**
	 * The selected tab is drawn fully opaque (255) and the others at alpha 150, for pageCount
	 * tabs.
	 */
	public void highlightTab(int selectedTab){
		ImageView[] emojiTabs = new ImageView[]{tabIcon1,tabIcon2,tabIcon3,tabIcon4,tabIcon5,tabIcon6};
		for(int position=0;position< EmojiPagerAdapter.pageCount;position++){
			if(position == selectedTab) emojiTabs[position].setImageAlpha(255);
			else emojiTabs[position].setImageAlpha(150);
		}
	}
}

/*
 * Builds each page on demand as an 8-column GridView. Page 0 is filled from a copy of
 * AppPrefs.recentEmojis, and each other page from a fixed code point range. A tap commits the code
 * point through SoftKeyboard, moves it to the front of the shared recent list, and saves that
 * list. Page 0 is refreshed at once when it is the page showing; otherwise a static flag is
 * raised. currentPage has to be kept up to date from outside for that choice to be right.
 */
package com.norreno.emoji;

import android.support.v4.view.PagerAdapter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.norreno.bnkeyboard.SoftKeyboard;

import java.util.ArrayList;
import java.util.List;

/**
 * The emoji panel's pages, one a tab: page 0 the emoji used last, pages 1 to 5 a group each.
 * Tapping an emoji types it and puts it first in the recent list.
 */
public class EmojiPagerAdapter extends PagerAdapter {

    public static final int pageCount = 6;
    /** The page showing; SoftKeyboard's page listener sets it. */
    public static int currentPage = 0;
    /** Set when the recent list changed while page 0 was not showing. */
    public static boolean reloadLatest = false;

    /** First and last code point of the groups on pages 1 to 5. */
    private static final int[][] GROUPS = {
            {0x1F600, 0x1F64F}, {0x1F400, 0x1F43F}, {0x1F345, 0x1F37F}, {0x1F680, 0x1F6C5}, {0x1F4A0, 0x1F4FC}
    };

    private final SoftKeyboard keyboard;
    /**
     * Adapter of page 0 while that page exists, so reloadLatest can refill it; null at other
     * times.
     */
    private ArrayAdapter<Integer> recentAdapter;

    public EmojiPagerAdapter(SoftKeyboard keyboard) {
        this.keyboard = keyboard;
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the grid itself as the page's key, so a view matches only its
        // own object.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // A new list on every call. The recent page gets a copy rather than AppPrefs.recentEmojis
        // itself, because reloadLatest clears the adapter's list and would otherwise empty the
        // shared list before refilling from it.
        List<Integer> emojis = new ArrayList<>();
        if (position == 0) {
            emojis.addAll(AppPrefs.recentEmojis);
        } else {
            for (int code = GROUPS[position - 1][0]; code <= GROUPS[position - 1][1]; code++) emojis.add(code);
        }
        ArrayAdapter<Integer> adapter = new ArrayAdapter<Integer>(keyboard, android.R.layout.simple_list_item_1, emojis) {
            @Override
            public View getView(int index, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(index, convertView, parent);
                view.setGravity(Gravity.CENTER);
                view.setPadding(0, 0, 0, 0);
                // Replaces the Integer's decimal text with the emoji itself. Character.toChars
                // yields a surrogate pair for code points above 0xFFFF, as all of these are.
                view.setText(new String(Character.toChars(getItem(index))));
                return view;
            }
        };
        if (position == 0) recentAdapter = adapter;

        GridView grid = new GridView(keyboard);
        grid.setNumColumns(8);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener((parent, view, index, id) -> onEmojiTapped((Integer) parent.getItemAtPosition(index)));
        container.addView(grid);
        return grid;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        // Dropping the adapter with its page makes reloadLatest a no-op until page 0 is built
        // again, and a rebuilt page copies the current list anyway.
        if (position == 0) recentAdapter = null;
    }

    private void onEmojiTapped(int codePoint) {
        keyboard.commitCodePoint(codePoint);
        // Boxing matters here: remove(Integer) removes the matching value, while remove(int) would
        // remove by index. Removing first keeps each code point once; for example, recent [A, B]
        // with a tap on B becomes [B, A].
        AppPrefs.recentEmojis.remove(Integer.valueOf(codePoint));
        AppPrefs.recentEmojis.add(0, codePoint);
        // The whole list is saved on every tap; no size limit is applied here.
        AppPrefs.setLatestIcons(keyboard, AppPrefs.recentEmojis);
        if (currentPage == 0) reloadLatest();
        else reloadLatest = true;
    }

    /** Shows the recent list as it is now on page 0. */
    public void reloadLatest() {
        if (recentAdapter != null) {
            recentAdapter.clear();
            recentAdapter.addAll(AppPrefs.recentEmojis);
        }
        // The flag is cleared even when no page 0 adapter exists.
        reloadLatest = false;
    }
}

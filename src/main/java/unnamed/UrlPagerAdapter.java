/*
 * Pages one PhotoFragment per cursor row, taking each page's URL from the "url" column. setCursor
 * swaps the data and notifies the pager. getItemPosition then matches each existing fragment to a
 * row by URL, so pages follow reordered rows. It returns POSITION_NONE when the URL is gone, and
 * the pager then removes that page.
 */
package unnamed;

import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

public class UrlPagerAdapter extends FragmentStatePagerAdapter {

    private Cursor cursor;
    private boolean cursorValid;

    public UrlPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * Setting the same cursor again does nothing. A null cursor marks the data invalid and
     * notifies, so existing pages are dropped.
     */
    public void setCursor(Cursor cursor) {
        if (cursor != this.cursor) {
            this.cursor = cursor;
            if (cursor != null) {
                cursorValid = true;
                notifyDataSetChanged();
            } else {
                cursorValid = false;
                notifyDataSetChanged();
            }
        }
    }

    @Override
    public Fragment getItem(int position) {
        String url = null;
        if (cursorValid && cursor != null) {
            cursor.moveToPosition(position);
            // The column is looked up by name on every call, so the cursor must contain a "url"
            // column.
            url = cursor.getString(cursor.getColumnIndex("url"));
        }
        return PhotoFragment.newInstance(url, position);
    }

    @Override
    public int getItemPosition(Object object) {
        String url = ((PhotoFragment) object).getUrl();
        // Scans every row. If a URL appears in several rows, the last match wins. A null fragment
        // URL never matches, so such a page is always recreated.
        int i = 0;
        int itemPosition = -2; // POSITION_NONE
        if (cursorValid && cursor != null && cursor.moveToFirst()) {
            do {
                String url2 = cursor.getString(cursor.getColumnIndex("url"));
                if (url2 != null && url2.equals(url)) {
                    itemPosition = i;
                }
                i++;
            } while (cursor.moveToNext());
        }

        return itemPosition;
    }

    @Override
    public int getCount() {
        // A null or invalid cursor gives zero pages.
        return cursorValid && cursor != null ? cursor.getCount() : 0;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return "";
    }
}

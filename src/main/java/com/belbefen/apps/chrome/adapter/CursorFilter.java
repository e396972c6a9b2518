package com.belbefen.apps.chrome.adapter;

import android.database.Cursor;
import android.widget.Filter;

/*
 * A simple filter that runs queries through its source and hands a new result
 * cursor back to it.
 */
class CursorFilter extends Filter {

    /**
     * An interface implemented by types that sit in front of a Cursor,
     * such as {@link CursorRecyclerAdapter}.
     */
    interface FilterSource {
        /**
         * An interface used by {@link CursorFilter} to run queries against the proxied source.
         *
         * @param constraint The constraint to be used in the query.
         *
         * @return Cursor A cursor to the results of the query.
         */
        Cursor runQuery(CharSequence constraint);

        /**
         * An interface used by {@link CursorFilter} to convert cursor data into a string for
         * display (or autocompletion).
         *
         * @param cursor The line of the cursor to convert.
         *
         * @return CharSequence A CharSequence representation of the requested line of the cursor.
         */
        CharSequence convertToString(Cursor cursor);

        Cursor getCursor();

        /**
         * Use this if you wish to change the Cursor.
         */
        void changeCursor(Cursor cursor);
    }

    FilterSource source;

    /**
     * Constructs a new instance.
     *
     * @param source The {@link FilterSource} to proxy querying. Usually
     *     this is a {@link CursorRecyclerAdapter}.
     */
    CursorFilter(FilterSource source) {
        this.source = source;
    }

    /**
     * @param value The cursor to be converted.
     *
     * @see FilterSource#convertToString(Cursor)
     */
    @Override public CharSequence convertResultToString(Object value) {
        // value must be a Cursor; anything else throws ClassCastException.
        return source.convertToString((Cursor)value);
    }

    /**
     * Runs on the Filter's worker thread. A null cursor yields zero results and null values, which
     * publishResults then ignores.
     */
    @Override protected FilterResults performFiltering(CharSequence constraint) {
        Cursor cursor = source.runQuery(constraint);
        FilterResults results = new FilterResults();
        if (cursor != null) {
            results.count = cursor.getCount();
            results.values = cursor;
        } else {
            results.count = 0;
            results.values = null;
        }
        return results;
    }

    /**
     * Runs on the UI thread. A null result leaves the current cursor in place. The cursor already
     * held is also skipped, as happens when no query provider is set and runQuery returns it
     * unchanged.
     */
    @Override protected void publishResults(CharSequence constraint, FilterResults results) {
        Cursor oldCursor = source.getCursor();
        if (results.values != null && results.values != oldCursor) {
            source.changeCursor((Cursor)results.values);
        }
    }
}

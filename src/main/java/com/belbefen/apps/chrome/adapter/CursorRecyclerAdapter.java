/*
 * Adapts a database Cursor to a RecyclerView: rows are counted, bound and identified through the
 * cursor, and the adapter also acts as the filter source for CursorFilter. setCursor installs the
 * first cursor and both observers, and swapCursor and changeCursor later replace it, moving the
 * observers across and notifying the view. A DataSetObserver toggles dataValid, which gates
 * getItemCount, getItemId and onBindViewHolder. A ContentObserver forwards content changes to the
 * overridable onContentChanged hook. Filtering runs queries through an optional
 * FilterQueryProvider and hands the results back through changeCursor.
 */
package com.belbefen.apps.chrome.adapter;

import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.widget.Filter;
import android.widget.FilterQueryProvider;
import android.widget.Filterable;

import com.belbefen.apps.chrome.utils.PlayerConstants;

public abstract class CursorRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> implements Filterable, CursorFilter.FilterSource {

    protected PlayerConstants.ViewStyle viewMode = PlayerConstants.ViewStyle.DEFAULT;

    public void setViewMode(PlayerConstants.ViewStyle viewMode) {
        this.viewMode = viewMode;
    }

    /**
     * True only while a cursor is installed and its DataSetObserver has not reported invalidation;
     * every read of the cursor checks it first.
     */
    private boolean dataValid;
    /**
     * Index of the row id column read by getItemId, or -1 when there is no cursor.
     */
    private int rowIdColumn;
    private Cursor cursor;
    private ContentObserver contentObserver;
    private DataSetObserver dataSetObserver;
    private CursorFilter cursorFilter;
    private FilterQueryProvider filterQueryProvider;

    public CursorRecyclerAdapter(Cursor cursor) {
        setCursor(cursor);
    }

    /**
     * Called by the constructor to install the first cursor. A non-null cursor must have an _id
     * column, since getColumnIndexOrThrow throws IllegalArgumentException otherwise. Both
     * observers are created here, and swapCursor reuses them for every later cursor.
     */
    void setCursor(Cursor c) {
        boolean cursorPresent = c != null;
        cursor = c;
        dataValid = cursorPresent;
        rowIdColumn = cursorPresent ? cursor.getColumnIndexOrThrow("_id") : -1;
        contentObserver = new ContentChangeObserver();
        dataSetObserver = new DataChangeObserver();
        if (cursorPresent) {
            if (contentObserver != null) {
                c.registerContentObserver(contentObserver);
            }
            if (dataSetObserver != null) {
                c.registerDataSetObserver(dataSetObserver);
            }
        }
    }

    public abstract void bindViewHolder(VH holder, Cursor cursor, int position);

    @Override
    public void onBindViewHolder(VH holder, int position) {
        // getItemCount reports zero while dataValid is false, so RecyclerView normally never binds
        // in that state. Reaching here anyway, or failing to move to the position, is treated as
        // an illegal state.
        if (dataValid) {
            if (cursor.moveToPosition(position)) {
                bindViewHolder(holder, cursor, position);
            } else {
                throw new IllegalStateException("couldn't move cursor to position " + position);
            }
        } else {
            throw new IllegalStateException("this should only be called when the cursor is valid");
        }
    }

    @Override
    public int getItemCount() {
        return dataValid && cursor != null ? cursor.getCount() : 0;
    }

    @Override
    public long getItemId(int position) {
        // Returns 0 when there is no valid cursor or the position cannot be reached, rather than
        // throwing as onBindViewHolder does.
        long id = 0;
        if (dataValid && cursor != null) {
            if (cursor.moveToPosition(position)) {
                id = cursor.getLong(rowIdColumn);
            }
        }
        return id;
    }

    public Cursor getCursor() {
        return cursor;
    }

    /**
     * Closes whatever swapCursor hands back. Passing the cursor that is already installed makes
     * swapCursor return null, so nothing is closed.
     */
    public void changeCursor(Cursor cursor) {
        Cursor c = swapCursor(cursor);
        if (c != null) {
            c.close();
        }
    }


    /**
     * Unlike changeCursor, this returns the old cursor still open, and the caller then owns
     * closing it.
     */
    public Cursor swapCursor(Cursor newCursor) {
        if (newCursor == cursor) {
            return null;
        }
        Cursor oldCursor = cursor;
        // The rows shown until now, which a null cursor removes.
        int oldCount = getItemCount();
        // The observers move from the old cursor to the new one, so change callbacks only ever
        // come from the cursor in use.
        if (oldCursor != null) {
            if (contentObserver != null) {
                oldCursor.unregisterContentObserver(contentObserver);
            }
            if (dataSetObserver != null) {
                oldCursor.unregisterDataSetObserver(dataSetObserver);
            }
        }
        this.cursor = newCursor;
        if (newCursor != null) {
            if (contentObserver != null) {
                newCursor.registerContentObserver(contentObserver);
            }
            if (dataSetObserver != null) {
                newCursor.registerDataSetObserver(dataSetObserver);
            }
            // Row ids come from _id, else bucket_id, else album_id, so grouped media queries
            // without _id still give ids. If none of the three columns exists, rowIdColumn keeps
            // its previous value.
            if (newCursor.getColumnIndex("_id") != -1) {
                rowIdColumn = newCursor.getColumnIndexOrThrow("_id");
            } else if (newCursor.getColumnIndex("bucket_id") != -1) {
                rowIdColumn = newCursor.getColumnIndexOrThrow("bucket_id");
            } else if (newCursor.getColumnIndex("album_id") != -1) {
                rowIdColumn = newCursor.getColumnIndexOrThrow("album_id");
            }
            dataValid = true;
            notifyDataSetChanged();
        } else {
            this.rowIdColumn = -1;
            this.dataValid = false;
            // With no cursor left, every old row is reported removed; for example, an oldCount of
            // 12 gives notifyItemRangeRemoved(0, 12).
            notifyItemRangeRemoved(0, oldCount);
        }
        return oldCursor;
    }

    @Override
    public CharSequence convertToString(Cursor cursor) {
        // Uses the cursor's own toString, and a null cursor gives an empty string.
        return cursor == null ? "" : cursor.toString();
    }

    @Override
    public Cursor runQuery(CharSequence constraint) {
        // Without a FilterQueryProvider the query returns the current cursor.
        // CursorFilter.publishResults then skips it because it equals getCursor(), so filtering
        // changes nothing.
        Cursor query;
        if (filterQueryProvider != null) {
            query = filterQueryProvider.runQuery(constraint);
        } else {
            query = this.cursor;
        }
        return query;
    }

    @Override
    public Filter getFilter() {
        // Created lazily once and reused for every later filter request.
        if (cursorFilter == null) {
            cursorFilter = new CursorFilter(this);
        }
        return cursorFilter;
    }

    /**
     * Called on each content change that ContentChangeObserver reports. It does nothing here, so
     * overriding it is the way to react to changes.
     */
    protected void onContentChanged() {

    }

    public FilterQueryProvider getFilterQueryProvider() {
        return filterQueryProvider;
    }

    public void setFilterQueryProvider(FilterQueryProvider filterQueryProvider) {
        this.filterQueryProvider = filterQueryProvider;
    }

    /**
     * <p>Watches the Cursor's content and forwards every change to
     * {@link #onContentChanged()}.</p>
     */
    private class ContentChangeObserver extends ContentObserver {

        public ContentChangeObserver() {
            // new Handler() binds to the Looper of the thread that builds the observer, so
            // onChange runs on that thread, and that thread must have a Looper.
            super(new Handler());
        }

        @Override
        public boolean deliverSelfNotifications() {
            // Changes raised by this process's own notifications are delivered to this observer
            // too.
            return true;
        }

        @Override
        public void onChange(boolean selfChange) {
            onContentChanged();
        }
    }

    /**
     * <p>Keeps the data validity flag in step with the Cursor and notifies the
     * RecyclerView when the data changes or is invalidated.</p>
     */
    private class DataChangeObserver extends DataSetObserver {

        public void onChanged() {
            dataValid = true;
            notifyDataSetChanged();
        }

        public void onInvalidated() {
            // The count is read before dataValid is cleared, because getItemCount returns 0 once
            // it is false and the removal would then cover no rows.
            int count = getItemCount();
            dataValid = false;
            notifyItemRangeRemoved(0, count);
        }
    }
}

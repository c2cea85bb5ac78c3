package com.calrotec.sysgestmobil.etc;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;

/**
 * SimpleCursorAdapter whose rows alternate two background colours, as the client list does, are
 * scaled by Scaler when inflated, and mark the reference row (setRef) in a third colour.
 */
public class CursorAdapter extends SimpleCursorAdapter {

    private static final int[] COLORS = new int[] {Color.parseColor("#F0F0F0"), Color.parseColor("#D2E4FC")};
    private static final int COLOR_REF = Color.parseColor("#FFE082");

    /** Row marked with COLOR_REF; -1 marks none. */
    private int ref = -1;

    public CursorAdapter(Context context, int layout, Cursor cursor, String[] from, int[] to) {
        // Flags 0: no auto-requery and no content observer.
        super(context, layout, cursor, from, to, 0);
    }

    /**
     * -1 clears the mark; null fails when unboxed.
     */
    public void setRef(Integer position) {
        this.ref = position;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = super.newView(context, cursor, parent);
        // This runs only on inflation, so a recycled view is not scaled twice.
        Scaler.scaleLayout(context, view, false);
        return view;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        // Set on every bind, because a recycled view keeps its last colour. Rows 0 and 2 get
        // #F0F0F0; rows 1 and 3 get #D2E4FC.
        view.setBackgroundColor(position == ref ? COLOR_REF : COLORS[position % 2]);
        return view;
    }
}

package com.telmeLix.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.telmeLix.R;
import com.telmeLix.helpers.FontItem;
import com.telmeLix.helpers.appHelpers.TelmeLix;
import com.telmeLix.models.Settings;

/**
 * List adapter for the text editor's font picker. Every row shows the current text in its own
 * font, and the row of the current font is highlighted with the colours from the settings file.
 */
public class FontAdapter extends ArrayAdapter<FontItem> {

    /**
     * Context
     */
    Context mContext;
    /**
     * Row layout. It must hold a TextView with the id fontTextView.
     */
    int layoutResourceId;
    /**
     * Fonts in list order
     */
    FontItem[] data;
    /**
     * Inflater for new rows
     */
    private LayoutInflater inflater;

    /**
     * Contructor
     * @param mContext
     * Context
     * @param layoutResourceId
     * Row layout, R.layout.item_font
     * @param data
     * Fonts to list
     */
    public FontAdapter(Context mContext, int layoutResourceId, FontItem[] data) {
        // The same array goes to super, so getCount and the data[position] lookup always agree.
        super(mContext, layoutResourceId, data);
        this.mContext = mContext;
        this.layoutResourceId = layoutResourceId;
        this.data = data;
        inflater = LayoutInflater.from(mContext);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are reused. The text, font, tag and colours below are all set again on every bind.
        if (convertView == null) {
            convertView = inflater.inflate(layoutResourceId, parent, false);
        }

        FontItem item = data[position];
        TextView textView = (TextView) convertView.findViewById(R.id.fontTextView);

        textView.setText(TelmeLix.CURRENT_TEXT);
        textView.setTypeface(item.typeface);
        // The click listener reads the tag back as the font string (a file under assets/fonts or
        // normal, bold, italic) and stores it in TelmeLix.CURRENT_FONT.
        textView.setTag(item.font);

        // Every row is coloured on each bind, because a recycled row may come from the selected
        // one. Settings colours are stored without "#", for example "ff0000". A colour missing
        // from the settings ("#null") or not parsing is skipped: the background stays transparent
        // and the text keeps the colour it had.
        convertView.setBackgroundColor(Color.TRANSPARENT);
        try {
            // A font of null never counts as selected, and a null CURRENT_FONT simply matches
            // nothing.
            if (item.font != null && item.font.equals(TelmeLix.CURRENT_FONT)) {
                textView.setTextColor(Color.parseColor("#" + Settings.fontSelectionSelectedColor));
                // If the text colour parses but this one does not, the row keeps the selected text
                // colour on a transparent background.
                convertView.setBackgroundColor(Color.parseColor("#" + Settings.fontSelectionSelectedBackgroundColor));
            } else {
                // Rows that are not selected keep the transparent background set above.
                textView.setTextColor(Color.parseColor("#" + Settings.fontSelectionNotSelectedColor));
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        return convertView;
    }

    /**
     * Rebinds the rows, so they show TelmeLix.CURRENT_TEXT after it has changed.
     */
    public void setTextForAdapter() {
        notifyDataSetChanged();
    }
}

/*
 * Supplies font choices for a list picker and lets other code map between a font's list position,
 * its display name and its style resource. A single static list, built lazily by buildFonts, is
 * shared by the static lookups and by every adapter instance, so positions shown in the picker are
 * the same indices getFontName accepts. Each row shows a sample string drawn in that font's style,
 * with the font name beneath it.
 */
package com.bravazo.sharedlibrary;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class FontListAdapter extends BaseAdapter {

    /**
     * Pairs a display name with the style resource that renders text in that font.
     */
    static public class Font {
        String name;
        int style;

        public Font(String name, int style) {
            this.name = name;
            this.style = style;
        }
    }
    /**
     * Shared by all instances and the static helpers. It fills on the first buildFonts call and is
     * never cleared.
     */
    private static List<Font> mFonts = new ArrayList<>();

    /**
     * The index must lie in 0..23. For example, 0 gives "Default" and 5 gives "Cabin". An index
     * outside the list throws IndexOutOfBoundsException.
     */
    public static String getFontName(int index) {
        mFonts = buildFonts();
        if (mFonts.size() > 0) {
            return mFonts.get(index).name;
        }
        return "Default";
    }

    /**
     * Matching is exact and case-sensitive, so "cabin" misses. An unknown name returns
     * R.style.ClockStyle, not the "Default" entry's R.style.FontStyle.
     */
    public static int getStyle(String name) {
        mFonts = buildFonts();
        for (Font font : mFonts) {
            if (font.name.equals(name)) {
                return font.style;
            }
        }
        return R.style.ClockStyle;
    }

    /**
     * The list fills only when it is empty, so repeat calls return the same 24 entries and never
     * add duplicates. List order sets the picker positions and the indices that getFontName
     * accepts.
     */
    public static List<Font> buildFonts() {
        if (mFonts.isEmpty()) {
            mFonts.add(new Font("Default", R.style.FontStyle));
            mFonts.add(new Font("Alegreya", R.style.alegreyaStyle));
            mFonts.add(new Font("Architects Daughter", R.style.architectsdaughterStyle));
            mFonts.add(new Font("Bitter Pro", R.style.bitterproStyle));
            mFonts.add(new Font("Bodoni Moda", R.style.bodonimodaStyle));
            mFonts.add(new Font("Cabin", R.style.cabinStyle));
            mFonts.add(new Font("Courgette", R.style.courgetteStyle));
            mFonts.add(new Font("Crimson Pro", R.style.crimsonproStyle));
            mFonts.add(new Font("Dancing Script", R.style.dancingscriptStyle));
            mFonts.add(new Font("Encode Sans", R.style.encodesansStyle));
            mFonts.add(new Font("Great Vibes", R.style.greatvibesStyle));
            mFonts.add(new Font("ia Writer Quattro", R.style.iawriterquattrosStyle));
            mFonts.add(new Font("Inconsolata", R.style.inconsolataStyle));
            mFonts.add(new Font("Kaushan", R.style.kaushanStyle));
            mFonts.add(new Font("Libre Baskerville", R.style.librebaskervilleStyle));
            mFonts.add(new Font("Mattone", R.style.mattoneStyle));
            mFonts.add(new Font("Merriweather", R.style.merriweatherStyle));
            mFonts.add(new Font("Messapia", R.style.messapiaStyle));
            mFonts.add(new Font("NectoMono", R.style.nectomonoStyle));
            mFonts.add(new Font("Newsreader", R.style.newsreaderStyle));
            mFonts.add(new Font("Ruda", R.style.rudaStyle));
            mFonts.add(new Font("Saira", R.style.sairaStyle));
            mFonts.add(new Font("Source Sans Pro", R.style.sourcesansproStyle));
            mFonts.add(new Font("Space Mono", R.style.spacemonoStyle));
        }
        return mFonts;
    }

    private Context m_parent;

    public FontListAdapter(Context parent) {
        super();
        m_parent = parent;
        mFonts = FontListAdapter.buildFonts();
    }

    @Override
    public int getCount() {
        // Always 24, because the constructor has already filled the shared list.
        return mFonts.size();
    }

    @Override
    public Object getItem(int position) {
        // This returns the position itself, not the Font object.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Each call inflates a new row from R.layout.fontchoice.
        LayoutInflater inflater = (LayoutInflater) m_parent.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.fontchoice, null);

        Font font = mFonts.get(position);
        TextView text = (TextView) layout.findViewById(R.id.text);
        text.setText(R.string.forecast_example);
        // The single-argument setTextAppearance needs API level 23 or later.
        text.setTextAppearance(font.style);

        TextView sub = (TextView) layout.findViewById(R.id.subtext);
        sub.setText(font.name);

        return layout;
    }
}

/*
 * Builds one GridLayout page on demand from a fixed table of sixteen text emoticons. It cuts the
 * table into slices of iconsPerPage and sizes each cell from the icon size plus padding. The
 * paging fields are package fields written from outside. getCount returns pageCount as it stands,
 * so it is 0 until that field is assigned. Each cell's click reads listener only at click time, so
 * the listener can be set or replaced after the pages exist.
 */
package unique.packagename.messages.widget;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.TextView;

import unique.packagename.messages.EmotIcon;

/**
 * Pages of emoticons; the picker sets the paging fields when it is measured. A tap on an icon
 * tells the listener.
 */
public class EmotIconsAdapter extends PagerAdapter {

    private static final String[] CODES = {":)", ":(", ";)", ":D", ":P", ":O", ":*", ":'(", "<3", "8)",
            ":|", ":/", ">:(", "^_^", "(y)", "(n)"};

    private final Context context;
    EmotIcon[] icons = new EmotIcon[CODES.length];
    int iconsPerPage;
    int columns;
    int iconWidth;
    int iconHeight;
    int iconPadding;
    int pageCount;
    EmotIconPickedListener listener;

    public EmotIconsAdapter(Context context) {
        this.context = context;
        for (int i = 0; i < CODES.length; i++) {
            icons[i] = new EmotIcon(CODES[i]);
        }
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int page) {
        GridLayout grid = new GridLayout(context);
        grid.setColumnCount(columns);
        // The end is clamped to the table so the last page can be partial. With 16 icons and 6 per
        // page, page 2 covers indices 12 to 15. With iconsPerPage 0 the loop adds nothing.
        int end = Math.min(icons.length, (page + 1) * iconsPerPage);
        for (int i = page * iconsPerPage; i < end; i++) {
            final EmotIcon icon = icons[i];
            TextView view = new TextView(context);
            view.setText(icon.code);
            view.setGravity(Gravity.CENTER);
            view.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
            // The cell size includes the padding on both sides. A 32 by 32 icon with padding 4
            // gets a 40 by 40 cell.
            view.setLayoutParams(new ViewGroup.LayoutParams(iconWidth + 2 * iconPadding, iconHeight + 2 * iconPadding));
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onEmotIconPicked(icon);
                    }
                }
            });
            grid.addView(view);
        }
        container.addView(grid);
        return grid;
    }

    @Override
    public void destroyItem(ViewGroup container, int page, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager drop and rebuild every page on notifyDataSetChanged, so
        // new paging values take effect on pages already shown.
        return POSITION_NONE;
    }
}

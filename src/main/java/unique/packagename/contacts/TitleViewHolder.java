/*
 * Looks up the title text, title button and avatar views once from the given root view. It also
 * keeps the last title set, so refresh can write that title back into the text view after
 * something else has changed it.
 */
package unique.packagename.contacts;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.itelcommunication.itel.R;

/**
 * The views of a screen's custom title: the name, the button around it and the icon.
 */
public class TitleViewHolder {

    protected TextView titleView;
    private final ImageView titleButton;
    private final View iconView;
    /**
     * Null until setTitle is called, so a refresh before that shows empty text.
     */
    private String title;

    public TitleViewHolder(View convertView) {
        titleView = (TextView) convertView.findViewById(R.id.activity_title);
        titleButton = (ImageView) convertView.findViewById(R.id.activity_title_button);
        iconView = convertView.findViewById(R.id.title_avatar);
    }

    public ImageView getTitleButton() {
        return titleButton;
    }

    public View getIconView() {
        return iconView;
    }

    public void setTitle(String title) {
        this.title = title;
        refresh();
    }

    public void refresh() {
        titleView.setText(title);
    }
}

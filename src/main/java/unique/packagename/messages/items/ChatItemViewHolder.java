/*
 * Holds a conversation row's views, looked up once per inflated row and reused through the row's
 * tag.
 */
package unique.packagename.messages.items;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.itelcommunication.itel.R;

/**
 * The views of a conversation row, kept in the row's tag.
 */
public class ChatItemViewHolder {

    public final LinearLayout row;
    public final TextView text;
    public final TextView time;
    public final TextView status;
    public final ProgressBar progressBar;

    public ChatItemViewHolder(View view) {
        // The row layout's root must be a LinearLayout, because ChatItem sets its gravity.
        row = (LinearLayout) view;
        text = (TextView) view.findViewById(R.id.message_row_text);
        time = (TextView) view.findViewById(R.id.message_row_time);
        status = (TextView) view.findViewById(R.id.message_row_status);
        progressBar = (ProgressBar) view.findViewById(R.id.message_row_progress);
    }
}

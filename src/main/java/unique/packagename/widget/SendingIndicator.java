/*
 * A text view that shows three dots on start and is cleared on stop; no animation or timer runs.
 */
package unique.packagename.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Dots shown while the other side is typing.
 */
public class SendingIndicator extends TextView {

    public SendingIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void start() {
        setText("...");
    }

    public void stop() {
        setText("");
    }
}

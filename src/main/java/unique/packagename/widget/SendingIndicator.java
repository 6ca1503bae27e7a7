package unique.packagename.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Animated dots shown while the other side is typing.
 */
public class SendingIndicator extends TextView implements Runnable {

    private int dots;
    private boolean running;

    public SendingIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void start() {
        if (!running) {
            running = true;
            run();
        }
    }

    public void stop() {
        running = false;
        removeCallbacks(this);
        setText("");
    }

    @Override
    public void run() {
        if (running) {
            dots = dots % 3 + 1;
            setText("...".substring(0, dots));
            postDelayed(this, 500);
        }
    }
}

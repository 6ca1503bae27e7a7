/*
 * Recomputes the button's enabled state on each text change and each recipient change, and enables
 * it only after attach has supplied the field, a recipient has been set and the text is non-empty.
 */
package unique.packagename.messages;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.ImageButton;

/**
 * Enables the send button only when there is a recipient and text to send.
 */
public class SendButtonController implements TextWatcher {

    private final ImageButton button;
    private EditText input;
    private boolean recipientSet;

    public SendButtonController(ImageButton button) {
        this.button = button;
    }

    public void attach(EditText input) {
        this.input = input;
        // Registering makes later edits call afterTextChanged; the update right after it covers
        // text already present.
        input.addTextChangedListener(this);
        update();
    }

    /**
     * The contact argument is not used; only the flag changes.
     */
    public void enableFor(String contact) {
        recipientSet = true;
        update();
    }

    public void disableFor(String contact) {
        recipientSet = false;
        update();
    }

    private void update() {
        button.setEnabled(recipientSet && input != null && input.length() > 0);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        update();
    }
}

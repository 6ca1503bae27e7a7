package unique.packagename.messages.groupchat.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.itelcommunication.itel.R;

/**
 * Edits a group's subject: the input prefilled with the given text and an OK button, whose click
 * the caller handles.
 */
public class GroupSubjectDialog extends Dialog {

    public final EditText subjectInput;
    public final Button okButton;

    public GroupSubjectDialog(Activity activity, String subject) {
        super(activity);
        setTitle(R.string.gc_subject_title);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        subjectInput = new EditText(activity);
        subjectInput.setSingleLine();
        subjectInput.setText(subject);
        okButton = new Button(activity);
        okButton.setText(android.R.string.ok);
        layout.addView(subjectInput);
        layout.addView(okButton);
        setContentView(layout);
    }
}

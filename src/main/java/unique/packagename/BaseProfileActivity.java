package unique.packagename;

import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

/**
 * An activity showing one contact's or conversation's screen, titled by getScreenTitle.
 */
public abstract class BaseProfileActivity extends AppCompatActivity {

    /** Shows the screen title with an up button. */
    protected void loadContent() {
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
            bar.setTitle(getScreenTitle());
        }
    }

    public abstract String getScreenTitle();
}

/*
 * Handles preference clicks for an AppCompatActivity. A which of 0 opens HowActivity, 1 opens
 * AboutActivity and 2 shows the consent dialog through AppHelper.
 */
package unnamed;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.Preference;

import com.qualedex.record.zoom.utils.AppHelper;
import com.qualedex.record.zoom.AboutActivity;
import com.qualedex.record.zoom.HowActivity;

/**
 * Preference click handler whose action is chosen by which.
 */
public final class MenuClickListener implements Preference.OnPreferenceClickListener {
    public final AppCompatActivity owner;
    public final int which;

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        int i = this.which;
        if (i == 0) {
            this.owner.startActivity(new Intent(this.owner, HowActivity.class));
            // Returning false marks the click as not handled, so the Preference still runs its own
            // default click handling, such as starting an Intent it holds.
            return false;
        } else if (i == 1) {
            this.owner.startActivity(new Intent(this.owner, AboutActivity.class));
            return false;
        } else if (i == 2) {
            AppHelper.showConsentDialog(this.owner);
            return false;
        } else {
            // A which outside 0 to 2 throws NullPointerException on the first click, not at
            // construction.
            throw null;
        }
    }

    /**
     * Nothing checks which here, so an invalid value fails only when the preference is clicked.
     */
    public MenuClickListener(int i, AppCompatActivity obj) {
        this.which = i;
        this.owner = obj;
    }
}

package ir.normebex.mpl.pecpayment.request.util;

import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.io.File;

/**
 * Groups the typed amount's digits by thousands, e.g. 1500000 shows as 1,500,000. Also tells
 * whether the device is rooted, which the payment screen warns about.
 */
public final class AmountTextWatcher implements TextWatcher {
    private final EditText input;

    public AmountTextWatcher(EditText input) {
        this.input = input;
    }

    /**
     * Rooted when the system was built with test keys or an su binary stands in a usual place.
     */
    public static boolean isRooted() {
        // TAGS can be null on some builds, hence the check before contains.
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            return true;
        }
        String[] paths = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/app/Superuser.apk",
                "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su"};
        for (String path : paths) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Commas are stripped first so that grouping starts from the bare digits each time.
        String digits = s.toString().replace(",", "");
        StringBuilder grouped = new StringBuilder(digits);
        // Inserting from the right keeps the earlier positions valid. For example, 1500000 gets a
        // comma at 4, then at 1, giving 1,500,000. Three or fewer digits get none.
        for (int i = digits.length() - 3; i > 0; i -= 3) {
            grouped.insert(i, ',');
        }
        // The text is rewritten only on a change, so the pass that runs after re-adding the
        // watcher does nothing.
        if (!grouped.toString().equals(s.toString())) {
            // Detached during setText, or this watcher would fire again inside its own edit.
            input.removeTextChangedListener(this);
            input.setText(grouped);
            // Puts the caret at the end, because the added commas shift every position.
            input.setSelection(grouped.length());
            input.addTextChangedListener(this);
        }
    }
}

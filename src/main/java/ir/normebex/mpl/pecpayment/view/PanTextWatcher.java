package ir.normebex.mpl.pecpayment.view;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import ir.normebex.mpl.pecpayment.R;

import java.util.Map;

/**
 * Formats a typed card number as four dash-separated groups, e.g. 6037-9912-3456-7890. Once six
 * digits are in, the bank picture shows, and the warning shows when the gateway does not serve
 * that bank. A full number moves the focus to the next field.
 */
public final class PanTextWatcher implements TextWatcher {
    private final AutoCompleteTextView input;
    private final ImageView bankPic;
    private final Map<String, String> supportedBanks;
    private final LinearLayout badBankWarning;
    private final View next;

    public PanTextWatcher(AutoCompleteTextView input, ImageView bankPic, Map<String, String> supportedBanks, LinearLayout badBankWarning, View next) {
        this.input = input;
        this.bankPic = bankPic;
        this.supportedBanks = supportedBanks;
        this.badBankWarning = badBankWarning;
        this.next = next;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Stars are kept so masked saved numbers such as 603799******7890 keep their places.
        // Dashes and all other characters are dropped.
        String digits = s.toString().replaceAll("[^0-9*]", "");
        // A card number here has at most 16 characters; anything typed past that is cut.
        if (digits.length() > 16) {
            digits = digits.substring(0, 16);
        }
        StringBuilder formatted = new StringBuilder();
        for (int i = 0; i < digits.length(); i++) {
            // A dash goes before every fourth character after the first, so 12345678 becomes
            // 1234-5678.
            if (i > 0 && i % 4 == 0) {
                formatted.append('-');
            }
            formatted.append(digits.charAt(i));
        }
        // The text is only rewritten when it differs, and the watcher is detached meanwhile.
        // Otherwise setText would call back into this method without end.
        if (!formatted.toString().equals(s.toString())) {
            input.removeTextChangedListener(this);
            input.setText(formatted);
            input.setSelection(formatted.length());
            input.addTextChangedListener(this);
        }
        // The first six characters pick the bank. The picture is always the default one.
        boolean prefixKnown = digits.length() >= 6;
        bankPic.setVisibility(prefixKnown ? View.VISIBLE : View.INVISIBLE);
        if (prefixKnown) {
            bankPic.setImageResource(R.drawable.default_bank_pec);
        }
        if (badBankWarning != null) {
            // Until six characters are in, no warning shows. After that the lookup key is exactly
            // the first six characters, stars included.
            boolean served = !prefixKnown || supportedBanks.containsKey(digits.substring(0, 6));
            badBankWarning.setVisibility(served ? View.GONE : View.VISIBLE);
        }
        // Each edit that leaves all 16 characters in place moves the focus again.
        if (digits.length() == 16) {
            next.requestFocus();
        }
    }
}

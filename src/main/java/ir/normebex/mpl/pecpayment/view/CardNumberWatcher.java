/*
 * Formats a card number while it is typed, as groups of four digits split by dashes up to 19
 * characters, and shows the issuing bank's logo once six digits are in. onTextChanged only records
 * what to do, in dashPending, restorePending or separatorDeleted plus the text to use, and
 * afterTextChanged acts on it by calling setText. That setText runs this watcher again, so
 * suppressChange is raised first; the nested afterTextChanged finds no flag set, clears
 * suppressChange and puts the cursor at the end. The six-digit prefix can also show or hide the
 * date fields on keyboardView.
 */
package ir.normebex.mpl.pecpayment.view;

import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import ir.normebex.mpl.pecpayment.R;

import java.util.HashMap;
import java.util.List;

public final class CardNumberWatcher implements TextWatcher{
    private AutoCompleteTextView cardInput;
    /**
     * Set when a group's fourth digit is typed; afterTextChanged then appends a dash to
     * pendingText.
     */
    private boolean dashPending;
    /**
     * Set for a non-insert edit at a dash position; afterTextChanged then drops the last character
     * of pendingText.
     */
    private boolean separatorDeleted;
    /**
     * While true, the nested onTextChanged caused by this watcher's own setText skips the
     * insertion branch.
     */
    private boolean suppressChange;
    private boolean restorePending;
    private String pendingText;
    /**
     * Text from before an edit at position 19 or later, put back when restorePending is set.
     */
    private String previousText;
    private ImageView logoView;
    private boolean keepDateFields;
    private List<String> specialPrefixes;
    private KeyboardView keyboardView;
    private LinearLayout logoContainer;
    // card number prefix -> bank logo drawable
    private HashMap<String, Integer> bankPrefixes = new HashMap<>();


    /**
     * Several prefixes share one drawable; a prefix absent from bankPrefixes gets default_bank_pec
     * in onTextChanged.
     */
    public CardNumberWatcher(AutoCompleteTextView cardInput, ImageView logoView, boolean keepDateFields, List<String> specialPrefixes, KeyboardView keyboardView, LinearLayout logoContainer)
    {
        this.cardInput = cardInput;
        this.dashPending = false;
        this.suppressChange = false;
        this.restorePending = false;
        this.separatorDeleted = false;
        this.logoView = logoView;
        this.keepDateFields = keepDateFields;
        this.specialPrefixes = specialPrefixes;
        this.keyboardView = keyboardView;
        bankPrefixes.put("603799",R.drawable.bank_meli_iran_pec);
        bankPrefixes.put("589210",R.drawable.bank_sepah_pec);
        bankPrefixes.put("627648",R.drawable.bank_tosee_saderat_pec);
        bankPrefixes.put("207177",R.drawable.bank_tosee_saderat_pec);
        bankPrefixes.put("627961",R.drawable.bank_sanaat_o_maadan_pec);
        bankPrefixes.put("603770",R.drawable.bank_keshavarzi_pec);
        bankPrefixes.put("639217",R.drawable.bank_keshavarzi_pec);
        bankPrefixes.put("628023",R.drawable.bank_maskan_pec);
        bankPrefixes.put("627760",R.drawable.bank_post_nabk_pec);
        bankPrefixes.put("502908",R.drawable.bank_toose_taavon_pec);
        bankPrefixes.put("627412",R.drawable.bank_eghtesad_novin_pec);
        bankPrefixes.put("622106",R.drawable.bank_parsian_pec);
        bankPrefixes.put("627884",R.drawable.bank_parsian_pec);
        bankPrefixes.put("639194",R.drawable.bank_parsian_pec);
        bankPrefixes.put("639347",R.drawable.bank_pasargad_pec);
        bankPrefixes.put("502229",R.drawable.bank_pasargad_pec);
        bankPrefixes.put("627488",R.drawable.bank_karafarin_pec);
        bankPrefixes.put("502910",R.drawable.bank_karafarin_pec);
        bankPrefixes.put("621986",R.drawable.bank_saman_pec);
        bankPrefixes.put("639346",R.drawable.bank_sina_pec);
        bankPrefixes.put("639607",R.drawable.bank_sarmaye_pec);
        bankPrefixes.put("636214",R.drawable.bank_ayande_pec);
        bankPrefixes.put("502806",R.drawable.bank_shahr_pec);
        bankPrefixes.put("504706",R.drawable.bank_shahr_pec);
        bankPrefixes.put("502938",R.drawable.bank_dey_pec);
        bankPrefixes.put("603769",R.drawable.bank_saderat_pec);
        bankPrefixes.put("610433",R.drawable.bank_mellat_pec);
        bankPrefixes.put("991975",R.drawable.bank_mellat_pec);
        bankPrefixes.put("627353",R.drawable.bank_tejarat_pec);
        bankPrefixes.put("589463",R.drawable.bank_refah_pec);
        bankPrefixes.put("627381",R.drawable.bank_ansar_pec);
        bankPrefixes.put("505785",R.drawable.bank_iran_zamin_pec);
        bankPrefixes.put("585983",R.drawable.bank_tejarat_pec);
        bankPrefixes.put("636949",R.drawable.bank_hekmat_pec);
        bankPrefixes.put("505416",R.drawable.bank_gardeshgari_pec);
        bankPrefixes.put("606373",R.drawable.bank_gh_mehr);
        bankPrefixes.put("628157",R.drawable.bank_etebarie_tosee_pec);
        bankPrefixes.put("505801",R.drawable.bank_kosar_pec);
        bankPrefixes.put("639370",R.drawable.bank_mehr_pec);
        bankPrefixes.put("639599",R.drawable.bank_ghavamin_pec);
        bankPrefixes.put("170019",R.drawable.bank_meli_iran_pec);
        bankPrefixes.put("502937",R.drawable.bank_dey_pec);
        bankPrefixes.put("504172",R.drawable.bank_resalat_pec);
        bankPrefixes.put("505809",R.drawable.bank_khavar_pec);
        bankPrefixes.put("606256",R.drawable.bank_melal_pec);
        bankPrefixes.put("672041",R.drawable.bank_saman_pec);

        this.logoContainer = logoContainer;
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
        if(start>=(19))
            previousText=s.toString();
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count)
    {
        if(cardInput.getText().toString().length()==1)
        {
            logoContainer.setVisibility(View.VISIBLE);
        }

        // first six digits plus a dash: the bank can be identified
        if(cardInput.getText().toString().length()==7)
        {
            logoView.setVisibility(View.VISIBLE);

            // Dashes are stripped so the key is the six digits: "1234-56" is looked up as
            // "123456".
            if(specialPrefixes.contains(cardInput.getText().toString().replace("-","")))
            {
                keyboardView.showDateFields();
            }
            try
            {
                // For an unknown prefix, get returns null, and unboxing it to the int parameter
                // throws, so the catch shows the default logo.
                logoView.setImageResource(bankPrefixes.get(cardInput.getText().toString().replace("-","")));
                Log.d("BOOOOOOO","here");
            }

            catch (Exception ex)
            {
                Log.d("BOOOOOOO","here2");
                logoView.setImageResource(R.drawable.default_bank_pec);
            }
        }
        else if(cardInput.getText().toString().length()<7)
        {
            // Below six digits the logo is hidden. The date fields are hidden too unless
            // keepDateFields is set.
            logoView.setVisibility(View.INVISIBLE);
            if(!keepDateFields)
            {
                keyboardView.hideDateFields();
            }
        }
        // typing: add a dash after each group of four digits, reject input past the full length
        if(before<count && !suppressChange)
        {
            // start is where the new character landed; 3, 8 and 13 are each group's fourth digit.
            // Typing the 4 of "1234" gives start 3 and pendingText "1234", which afterTextChanged
            // turns into "1234-".
            if(start==(4-1) || start==(9-1)|| start==(14-1))
            {
                pendingText=s.toString();
                dashPending=true;
            }
            else if(start>=19)
            {
                // A character typed after a full "1234-5678-9012-3456" is recorded so
                // afterTextChanged can revert to previousText.
                pendingText=s.toString();
                restorePending=true;
            }
        }

        // deleting a dash also removes the digit before it
        else if(start==(5-1)||start==(10-1)||start==(15-1))
        {
            // Matches any non-insert change at index 4, 9 or 14: deleting the dash of "1234-"
            // leaves pendingText "1234", which afterTextChanged cuts to "123".
            pendingText=s.toString();
            separatorDeleted=true;
        }
    }

    @Override
    public final void afterTextChanged(Editable s)
    {
        if(dashPending)
        {
            // Each flag is cleared before setText; otherwise the nested afterTextChanged would see
            // it again and call setText once more.
            suppressChange=true;
            dashPending=false;
            cardInput.setText(pendingText+"-");
        }
        else if(restorePending)
        {
            restorePending=false;
            suppressChange=true;
            cardInput.setText(previousText);
        }
        else if(separatorDeleted)
        {
            separatorDeleted=false;
            suppressChange=true;
            pendingText=pendingText.substring(0,pendingText.length()-1);
            cardInput.setText(pendingText);
        }
        else
        {
            // Reached by plain edits and by the nested call from setText above; it ends
            // suppression and keeps the cursor after the reformatted text.
            suppressChange=false;
            cardInput.setSelection(cardInput.getText().length());
        }
        // Nineteen characters is 16 digits plus three dashes, a full number, so focus moves on to
        // keyboardView.
        if(cardInput.getText().length()==19)
        {
            keyboardView.requestFocus();
        }
    }
}

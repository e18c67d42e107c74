/*
 * Provides an on-screen digit pad, inside a FrameLayout, that types into four EditTexts: password,
 * cvv2, year and month. Tapping or focusing one of these fields makes it the active field. The pad
 * is shown, the field gets the active colour and is disabled, the other three get the inactive
 * colour and are enabled, and focusedField records which field is active. onClick then sends each
 * key press to the active field, handling digits, clear and backspace. Once a field holds enough
 * characters, onClick requests focus on the next field, which runs that field's own focus handler.
 * Callers read values through the getters and switch the pad and the cvv2/date group on and off
 * with the show and hide methods.
 */
package ir.normebex.mpl.pecpayment.view;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Handles every pad key itself through onClick, which setup registers on all twelve key views; the
 * four fields get their own anonymous focus and click listeners instead.
 */
public class KeyboardView extends FrameLayout implements View.OnClickListener {

    private int defaultHeight = 700;

    /**
     * Looked up once in setup from the inflated layout; the methods below use these fields without
     * null checks, so the layout must define every id that setup reads.
     */
    private EditText cvv2Field;
    private EditText yearField;
    private EditText monthField;
    private EditText passwordField;
    /**
     * Shown and hidden only together with the cvv2, year and month fields.
     */
    private TextView separator;

    private LinearLayout contentLayout;
    /**
     * The pad container; its visibility is set by showKeyboard, hideKeyboard and by every field
     * selection.
     */
    private TableLayout keyboard;

    /**
     * When true, each field selection scrolls PaymentCallback.scrollView; disableAutoScroll is the
     * only writer and sets it false, so once off it stays off.
     */
    private boolean autoScroll = true;
    /**
     * Target of key presses: 1 password, 2 cvv2, 3 year, 4 month. It starts at 0, which matches no
     * case in onClick, so keys do nothing until a field has been focused or tapped.
     */
    private int focusedField = 0;

    /**
     * Digit shown on and typed by each key, indexed by key number. setup labels key n with
     * digits.get(n), and onClick appends that same entry, so a key's label and its typed digit
     * always agree. It is filled 0 to 9 in order, so for example key 5 types 5.
     */
    private ArrayList<Integer> digits = new ArrayList<Integer>();

    /**
     * Each constructor inflates the keyboard layout into this view before calling setup, because
     * setup finds its child views by id and would get null without the inflated children.
     */
    public KeyboardView(Context context) {
        super(context);

        inflate(getContext(), ir.normebex.mpl.pecpayment.R.layout.keyboard, this);
        setup();
    }

    public KeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);

        inflate(getContext(), ir.normebex.mpl.pecpayment.R.layout.keyboard, this);
        setup();
    }

    public KeyboardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        inflate(getContext(), ir.normebex.mpl.pecpayment.R.layout.keyboard, this);
        setup();
    }

    /**
     * Fills the digit list, binds the child views, attaches selection listeners to the four
     * fields, then wires and labels the pad keys. It must run after inflation and only once, since
     * a second call would add ten more entries to the digit list.
     */
    private void setup() {

        // The list must hold entries 0 to 9 before the key labelling below reads them by index.
        digits.add(0);
        digits.add(1);
        digits.add(2);
        digits.add(3);
        digits.add(4);
        digits.add(5);
        digits.add(6);
        digits.add(7);
        digits.add(8);
        digits.add(9);

        passwordField = (EditText) super.findViewById(ir.normebex.mpl.pecpayment.R.id.password_field);
        keyboard = (TableLayout) super.findViewById(ir.normebex.mpl.pecpayment.R.id.keyboard);
        cvv2Field = (EditText) super.findViewById(ir.normebex.mpl.pecpayment.R.id.cvv2_field);
        yearField = (EditText) super.findViewById(ir.normebex.mpl.pecpayment.R.id.year_field);
        monthField = (EditText) super.findViewById(ir.normebex.mpl.pecpayment.R.id.month_field);
        separator = (TextView) super.findViewById(ir.normebex.mpl.pecpayment.R.id.seprator);
        contentLayout = (LinearLayout) super.findViewById(ir.normebex.mpl.pecpayment.R.id.content);

        // Focus handler for the password field; hasFocus is not read, so the same updates run
        // whether the field gains or loses focus.
        passwordField.setOnFocusChangeListener(new OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                // Every selection shows the pad, overriding whatever showKeyboard or hideKeyboard
                // last set.
                keyboard.setVisibility(View.VISIBLE);

                // The other three fields take the inactive colour for hint and text, and this
                // field the active colour, so only the selected field is highlighted.
                cvv2Field.setHintTextColor(Color.parseColor("#616161"));
                yearField.setHintTextColor(Color.parseColor("#616161"));
                monthField.setHintTextColor(Color.parseColor("#616161"));
                cvv2Field.setTextColor(Color.parseColor("#616161"));
                yearField.setTextColor(Color.parseColor("#616161"));
                monthField.setTextColor(Color.parseColor("#616161"));
                passwordField.setHintTextColor(Color.parseColor("#039BE5"));
                passwordField.setTextColor(Color.parseColor("#039BE5"));

                // From here on, onClick appends to the password field.
                focusedField = 1;

                // Posting defers the scroll until work already queued on the UI thread has run,
                // such as the layout that follows showing the pad; the scroll target is the scroll
                // view's bottom edge, read when the Runnable runs.
                if (autoScroll)
                    PaymentCallback.scrollView.post(new Runnable() {
                        public void run() {
                            PaymentCallback.scrollView.scrollTo(0, PaymentCallback.scrollView.getBottom());
                        }
                    });

                // The active field is disabled and the others enabled; a disabled view does not
                // deliver clicks, so tapping one of the enabled fields is what switches the
                // target.
                passwordField.setEnabled(false);
                cvv2Field.setEnabled(true);
                yearField.setEnabled(true);
                monthField.setEnabled(true);
            }
        });

        // Repeats the focus handler's updates on a tap, which covers taps that do not change focus
        // and so fire no focus callback.
        passwordField.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {

                keyboard.setVisibility(View.VISIBLE);

                cvv2Field.setHintTextColor(Color.parseColor("#616161"));
                yearField.setHintTextColor(Color.parseColor("#616161"));
                monthField.setHintTextColor(Color.parseColor("#616161"));
                cvv2Field.setTextColor(Color.parseColor("#616161"));
                yearField.setTextColor(Color.parseColor("#616161"));
                monthField.setTextColor(Color.parseColor("#616161"));
                passwordField.setHintTextColor(Color.parseColor("#039BE5"));
                passwordField.setTextColor(Color.parseColor("#039BE5"));

                focusedField = 1;

                if (autoScroll)
                    PaymentCallback.scrollView.post(new Runnable() {
                        public void run() {
                            PaymentCallback.scrollView.scrollTo(0, PaymentCallback.scrollView.getBottom());
                        }
                    });

                passwordField.setEnabled(false);
                cvv2Field.setEnabled(true);
                yearField.setEnabled(true);
                monthField.setEnabled(true);

            }
        });

        // Same selection steps as for the password field, with cvv2 as the active field and
        // focusedField set to 2.
        cvv2Field.setOnFocusChangeListener(new OnFocusChangeListener() {
            public void onFocusChange(View view, boolean hasFocus) {

                keyboard.setVisibility(View.VISIBLE);

                passwordField.setHintTextColor(Color.parseColor("#616161"));
                yearField.setHintTextColor(Color.parseColor("#616161"));
                monthField.setHintTextColor(Color.parseColor("#616161"));
                passwordField.setTextColor(Color.parseColor("#616161"));
                yearField.setTextColor(Color.parseColor("#616161"));
                monthField.setTextColor(Color.parseColor("#616161"));
                cvv2Field.setHintTextColor(Color.parseColor("#039BE5"));
                cvv2Field.setTextColor(Color.parseColor("#039BE5"));

                focusedField = 2;

                if (autoScroll)
                    PaymentCallback.scrollView.post(new Runnable() {
                        public void run() {
                            PaymentCallback.scrollView.scrollTo(0, PaymentCallback.scrollView.getBottom());
                        }
                    });

                cvv2Field.setEnabled(false);
                passwordField.setEnabled(true);
                yearField.setEnabled(true);
                monthField.setEnabled(true);

            }
        });

        // Tap counterpart of the cvv2 focus handler, with identical updates.
        cvv2Field.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {

                keyboard.setVisibility(View.VISIBLE);

                passwordField.setHintTextColor(Color.parseColor("#616161"));
                yearField.setHintTextColor(Color.parseColor("#616161"));
                monthField.setHintTextColor(Color.parseColor("#616161"));
                passwordField.setTextColor(Color.parseColor("#616161"));
                yearField.setTextColor(Color.parseColor("#616161"));
                monthField.setTextColor(Color.parseColor("#616161"));
                cvv2Field.setHintTextColor(Color.parseColor("#039BE5"));
                cvv2Field.setTextColor(Color.parseColor("#039BE5"));

                focusedField = 2;

                if (autoScroll)
                    PaymentCallback.scrollView.post(new Runnable() {
                        public void run() {
                            PaymentCallback.scrollView.scrollTo(0, PaymentCallback.scrollView.getBottom());
                        }
                    });

                cvv2Field.setEnabled(false);
                passwordField.setEnabled(true);
                yearField.setEnabled(true);
                monthField.setEnabled(true);

            }
        });

        // Same selection steps with the year field active and focusedField set to 3.
        yearField.setOnFocusChangeListener(new OnFocusChangeListener() {
            public void onFocusChange(View view, boolean hasFocus) {

                keyboard.setVisibility(View.VISIBLE);

                passwordField.setHintTextColor(Color.parseColor("#616161"));
                cvv2Field.setHintTextColor(Color.parseColor("#616161"));
                monthField.setHintTextColor(Color.parseColor("#616161"));
                passwordField.setTextColor(Color.parseColor("#616161"));
                cvv2Field.setTextColor(Color.parseColor("#616161"));
                monthField.setTextColor(Color.parseColor("#616161"));
                yearField.setHintTextColor(Color.parseColor("#039BE5"));
                yearField.setTextColor(Color.parseColor("#039BE5"));

                focusedField = 3;

                if (autoScroll)
                    PaymentCallback.scrollView.post(new Runnable() {
                        public void run() {
                            PaymentCallback.scrollView.scrollTo(0, PaymentCallback.scrollView.getBottom());
                        }
                    });

                yearField.setEnabled(false);
                cvv2Field.setEnabled(true);
                passwordField.setEnabled(true);
                monthField.setEnabled(true);

            }
        });

        // Tap counterpart of the year focus handler, with identical updates.
        yearField.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {

                keyboard.setVisibility(View.VISIBLE);

                passwordField.setHintTextColor(Color.parseColor("#616161"));
                cvv2Field.setHintTextColor(Color.parseColor("#616161"));
                monthField.setHintTextColor(Color.parseColor("#616161"));
                passwordField.setTextColor(Color.parseColor("#616161"));
                cvv2Field.setTextColor(Color.parseColor("#616161"));
                monthField.setTextColor(Color.parseColor("#616161"));
                yearField.setHintTextColor(Color.parseColor("#039BE5"));
                yearField.setTextColor(Color.parseColor("#039BE5"));

                focusedField = 3;

                if (autoScroll)
                    PaymentCallback.scrollView.post(new Runnable() {
                        public void run() {
                            PaymentCallback.scrollView.scrollTo(0, PaymentCallback.scrollView.getBottom());
                        }
                    });

                yearField.setEnabled(false);
                cvv2Field.setEnabled(true);
                passwordField.setEnabled(true);
                monthField.setEnabled(true);

            }
        });

        // Same selection steps with the month field active and focusedField set to 4.
        monthField.setOnFocusChangeListener(new OnFocusChangeListener() {
            public void onFocusChange(View view, boolean hasFocus) {

                keyboard.setVisibility(View.VISIBLE);

                passwordField.setHintTextColor(Color.parseColor("#616161"));
                yearField.setHintTextColor(Color.parseColor("#616161"));
                cvv2Field.setHintTextColor(Color.parseColor("#616161"));
                passwordField.setTextColor(Color.parseColor("#616161"));
                cvv2Field.setTextColor(Color.parseColor("#616161"));
                yearField.setTextColor(Color.parseColor("#616161"));
                monthField.setHintTextColor(Color.parseColor("#039BE5"));
                monthField.setTextColor(Color.parseColor("#039BE5"));

                focusedField = 4;

                if (autoScroll)
                    PaymentCallback.scrollView.post(new Runnable() {
                        public void run() {
                            PaymentCallback.scrollView.scrollTo(0, PaymentCallback.scrollView.getBottom());
                        }
                    });

                monthField.setEnabled(false);
                cvv2Field.setEnabled(true);
                yearField.setEnabled(true);
                passwordField.setEnabled(true);

            }
        });

        // Tap counterpart of the month focus handler, with identical updates.
        monthField.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                keyboard.setVisibility(View.VISIBLE);

                passwordField.setHintTextColor(Color.parseColor("#616161"));
                yearField.setHintTextColor(Color.parseColor("#616161"));
                cvv2Field.setHintTextColor(Color.parseColor("#616161"));
                passwordField.setTextColor(Color.parseColor("#616161"));
                cvv2Field.setTextColor(Color.parseColor("#616161"));
                yearField.setTextColor(Color.parseColor("#616161"));
                monthField.setHintTextColor(Color.parseColor("#039BE5"));
                monthField.setTextColor(Color.parseColor("#039BE5"));

                focusedField = 4;

                if (autoScroll)
                    PaymentCallback.scrollView.post(new Runnable() {
                        public void run() {
                            PaymentCallback.scrollView.scrollTo(0, PaymentCallback.scrollView.getBottom());
                        }
                    });

                monthField.setEnabled(false);
                cvv2Field.setEnabled(true);
                yearField.setEnabled(true);
                passwordField.setEnabled(true);

            }
        });

        // Each digit key routes to this view's onClick and is labelled from the digit list at the
        // same index onClick later appends, so reordering the list would relabel and remap keys
        // together.
        super.findViewById(ir.normebex.mpl.pecpayment.R.id.t9_key_0).setOnClickListener(this);
        ((TextView) super.findViewById(ir.normebex.mpl.pecpayment.R.id.t9_key_0)).setText(digits.get(0).toString());
        super.findViewById(ir.normebex.mpl.pecpayment.R.id.t9_key_1).setOnClickListener(this);
        ((TextView) super.findViewById(ir.normebex.mpl.pecpayment.R.id.t9_key_1)).setText(digits.get(1).toString());
        super.findViewById(ir.normebex.mpl.pecpayment.R.id.t9_key_2).setOnClickListener(this);
        ((TextView) super.findViewById(ir.normebex.mpl.pecpayment.R.id.t9_key_2)).setText(digits.get(2).toString());
        super.findViewById(ir.normebex.mpl.pecpayment.R.id.t9_key_3).setOnClickListener(this);
        ((TextView) super.findViewById(ir.normebex.mpl.pecpayment.R.id.t9_key_3)).setText(digits.get(3).toString());
        super.findViewById(ir.normebex.mpl.pecpayment.R.id.t9_key_4).setOnClickListener(this);
        ((TextView) super.findViewById(ir.normebex.mpl.pecpayment.R.id.t9_key_4)).setText(digits.get(4).toString());
        super.findViewById(ir.normebex.mpl.pecpayment.R.id.t9_key_5).setOnClickListener(this);
        ((TextView) super.findViewById(ir.normebex.mpl.pecpayment.R.id.t9_key_5)).setText(digits.get(5).toString());
        super.findViewById(ir.normebex.mpl.pecpayment.R.id.t9_key_6).setOnClickListener(this);
        ((TextView) super.findViewById(ir.normebex.mpl.pecpayment.R.id.t9_key_6)).setText(digits.get(6).toString());
        super.findViewById(ir.normebex.mpl.pecpayment.R.id.t9_key_7).setOnClickListener(this);
        ((TextView) super.findViewById(ir.normebex.mpl.pecpayment.R.id.t9_key_7)).setText(digits.get(7).toString());
        super.findViewById(ir.normebex.mpl.pecpayment.R.id.t9_key_8).setOnClickListener(this);
        ((TextView) super.findViewById(ir.normebex.mpl.pecpayment.R.id.t9_key_8)).setText(digits.get(8).toString());
        super.findViewById(ir.normebex.mpl.pecpayment.R.id.t9_key_9).setOnClickListener(this);
        ((TextView) super.findViewById(ir.normebex.mpl.pecpayment.R.id.t9_key_9)).setText(digits.get(9).toString());
        // Clear and backspace keep their layout labels; onClick tells them apart only by view id.
        super.findViewById(ir.normebex.mpl.pecpayment.R.id.t9_key_clear).setOnClickListener(this);
        super.findViewById(ir.normebex.mpl.pecpayment.R.id.t9_key_backspace).setOnClickListener(this);
    }

    /**
     * Sends a key press to the field chosen by focusedField. In each case a digit key appends its
     * digit, clear empties the field and backspace removes the last character. For password, cvv2
     * and month, a press that leaves the text long enough then requests focus on the next field.
     * Key ids that match nothing, and any press while focusedField is 0, change nothing.
     */
    public void onClick(View view) {

        switch (focusedField) {
            case 1:

                // The view id alone identifies the key; only the twelve pad keys are registered
                // with this listener.
                int passwordKeyId = view.getId();

                if (passwordKeyId == ir.normebex.mpl.pecpayment.R.id.t9_key_0)
                    passwordField.append(digits.get(0).toString());
                else if (passwordKeyId == ir.normebex.mpl.pecpayment.R.id.t9_key_1)
                    passwordField.append(digits.get(1).toString());
                else if (passwordKeyId == ir.normebex.mpl.pecpayment.R.id.t9_key_2)
                    passwordField.append(digits.get(2).toString());
                else if (passwordKeyId == ir.normebex.mpl.pecpayment.R.id.t9_key_3)
                    passwordField.append(digits.get(3).toString());
                else if (passwordKeyId == ir.normebex.mpl.pecpayment.R.id.t9_key_4)
                    passwordField.append(digits.get(4).toString());
                else if (passwordKeyId == ir.normebex.mpl.pecpayment.R.id.t9_key_5)
                    passwordField.append(digits.get(5).toString());
                else if (passwordKeyId == ir.normebex.mpl.pecpayment.R.id.t9_key_6)
                    passwordField.append(digits.get(6).toString());
                else if (passwordKeyId == ir.normebex.mpl.pecpayment.R.id.t9_key_7)
                    passwordField.append(digits.get(7).toString());
                else if (passwordKeyId == ir.normebex.mpl.pecpayment.R.id.t9_key_8)
                    passwordField.append(digits.get(8).toString());
                else if (passwordKeyId == ir.normebex.mpl.pecpayment.R.id.t9_key_9)
                    passwordField.append(digits.get(9).toString());

                // setText(null) leaves the field empty.
                if (passwordKeyId == ir.normebex.mpl.pecpayment.R.id.t9_key_clear)
                    passwordField.setText(null);
                else if (passwordKeyId == ir.normebex.mpl.pecpayment.R.id.t9_key_backspace) {
                    // Backspace edits the Editable in place; the length check skips it on an empty
                    // field. Example: text "12" has length 2, so delete(1, 2) leaves "1".
                    Editable editable = passwordField.getText();
                    int charCount = editable.length();
                    if (charCount > 0)
                        editable.delete(charCount - 1, charCount);
                }

                // Auto-advance is checked only after non-clear, non-backspace presses, so clearing
                // or deleting never moves focus. The password moves on once it holds more than 12
                // characters, that is on the 13th digit.
                if (passwordKeyId != ir.normebex.mpl.pecpayment.R.id.t9_key_backspace && passwordKeyId != ir.normebex.mpl.pecpayment.R.id.t9_key_clear) {
                    // requestFocus runs the cvv2 focus handler, which switches focusedField to 2;
                    // while hideDateFields has made cvv2 GONE, the view cannot take focus and the
                    // password stays the target.
                    if (passwordField.getText().length() > 12)
                        cvv2Field.requestFocus();
                }

                break;

            case 2:

                int cvv2KeyId = view.getId();

                if (cvv2KeyId == ir.normebex.mpl.pecpayment.R.id.t9_key_0)
                    cvv2Field.append(digits.get(0).toString());
                else if (cvv2KeyId == ir.normebex.mpl.pecpayment.R.id.t9_key_1)
                    cvv2Field.append(digits.get(1).toString());
                else if (cvv2KeyId == ir.normebex.mpl.pecpayment.R.id.t9_key_2)
                    cvv2Field.append(digits.get(2).toString());
                else if (cvv2KeyId == ir.normebex.mpl.pecpayment.R.id.t9_key_3)
                    cvv2Field.append(digits.get(3).toString());
                else if (cvv2KeyId == ir.normebex.mpl.pecpayment.R.id.t9_key_4)
                    cvv2Field.append(digits.get(4).toString());
                else if (cvv2KeyId == ir.normebex.mpl.pecpayment.R.id.t9_key_5)
                    cvv2Field.append(digits.get(5).toString());
                else if (cvv2KeyId == ir.normebex.mpl.pecpayment.R.id.t9_key_6)
                    cvv2Field.append(digits.get(6).toString());
                else if (cvv2KeyId == ir.normebex.mpl.pecpayment.R.id.t9_key_7)
                    cvv2Field.append(digits.get(7).toString());
                else if (cvv2KeyId == ir.normebex.mpl.pecpayment.R.id.t9_key_8)
                    cvv2Field.append(digits.get(8).toString());
                else if (cvv2KeyId == ir.normebex.mpl.pecpayment.R.id.t9_key_9)
                    cvv2Field.append(digits.get(9).toString());

                // Clear and backspace behave exactly as in the password case, here on the cvv2
                // text.
                if (cvv2KeyId == ir.normebex.mpl.pecpayment.R.id.t9_key_clear)
                    cvv2Field.setText(null);
                else if (cvv2KeyId == ir.normebex.mpl.pecpayment.R.id.t9_key_backspace) {
                    Editable editable = cvv2Field.getText();
                    int charCount = editable.length();
                    if (charCount > 0)
                        editable.delete(charCount - 1, charCount);
                }

                // cvv2 advances once its length passes 3, on the 4th digit, and it moves to the
                // month field, so the entry order is password, cvv2, month, then year.
                if (cvv2KeyId != ir.normebex.mpl.pecpayment.R.id.t9_key_backspace && cvv2KeyId != ir.normebex.mpl.pecpayment.R.id.t9_key_clear) {
                    if (cvv2Field.getText().length() > 3)
                        monthField.requestFocus();
                }
                break;

            case 3:

                int yearKeyId = view.getId();

                if (yearKeyId == ir.normebex.mpl.pecpayment.R.id.t9_key_0)
                    yearField.append(digits.get(0).toString());
                else if (yearKeyId == ir.normebex.mpl.pecpayment.R.id.t9_key_1)
                    yearField.append(digits.get(1).toString());
                else if (yearKeyId == ir.normebex.mpl.pecpayment.R.id.t9_key_2)
                    yearField.append(digits.get(2).toString());
                else if (yearKeyId == ir.normebex.mpl.pecpayment.R.id.t9_key_3)
                    yearField.append(digits.get(3).toString());
                else if (yearKeyId == ir.normebex.mpl.pecpayment.R.id.t9_key_4)
                    yearField.append(digits.get(4).toString());
                else if (yearKeyId == ir.normebex.mpl.pecpayment.R.id.t9_key_5)
                    yearField.append(digits.get(5).toString());
                else if (yearKeyId == ir.normebex.mpl.pecpayment.R.id.t9_key_6)
                    yearField.append(digits.get(6).toString());
                else if (yearKeyId == ir.normebex.mpl.pecpayment.R.id.t9_key_7)
                    yearField.append(digits.get(7).toString());
                else if (yearKeyId == ir.normebex.mpl.pecpayment.R.id.t9_key_8)
                    yearField.append(digits.get(8).toString());
                else if (yearKeyId == ir.normebex.mpl.pecpayment.R.id.t9_key_9)
                    yearField.append(digits.get(9).toString());

                // Clear and backspace as in the other cases; the year case has no auto-advance, so
                // typing in it never moves focus and its length is never checked here.
                if (yearKeyId == ir.normebex.mpl.pecpayment.R.id.t9_key_clear)
                    yearField.setText(null);
                else if (yearKeyId == ir.normebex.mpl.pecpayment.R.id.t9_key_backspace) {
                    Editable editable = yearField.getText();
                    int charCount = editable.length();
                    if (charCount > 0)
                        editable.delete(charCount - 1, charCount);
                }

                break;


            case 4:

                int monthKeyId = view.getId();

                if (monthKeyId == ir.normebex.mpl.pecpayment.R.id.t9_key_0)
                    monthField.append(digits.get(0).toString());
                else if (monthKeyId == ir.normebex.mpl.pecpayment.R.id.t9_key_1)
                    monthField.append(digits.get(1).toString());
                else if (monthKeyId == ir.normebex.mpl.pecpayment.R.id.t9_key_2)
                    monthField.append(digits.get(2).toString());
                else if (monthKeyId == ir.normebex.mpl.pecpayment.R.id.t9_key_3)
                    monthField.append(digits.get(3).toString());
                else if (monthKeyId == ir.normebex.mpl.pecpayment.R.id.t9_key_4)
                    monthField.append(digits.get(4).toString());
                else if (monthKeyId == ir.normebex.mpl.pecpayment.R.id.t9_key_5)
                    monthField.append(digits.get(5).toString());
                else if (monthKeyId == ir.normebex.mpl.pecpayment.R.id.t9_key_6)
                    monthField.append(digits.get(6).toString());
                else if (monthKeyId == ir.normebex.mpl.pecpayment.R.id.t9_key_7)
                    monthField.append(digits.get(7).toString());
                else if (monthKeyId == ir.normebex.mpl.pecpayment.R.id.t9_key_8)
                    monthField.append(digits.get(8).toString());
                else if (monthKeyId == ir.normebex.mpl.pecpayment.R.id.t9_key_9)
                    monthField.append(digits.get(9).toString());

                // Clear and backspace as in the other cases, on the month text.
                if (monthKeyId == ir.normebex.mpl.pecpayment.R.id.t9_key_clear)
                    monthField.setText(null);
                else if (monthKeyId == ir.normebex.mpl.pecpayment.R.id.t9_key_backspace) {
                    Editable editable = monthField.getText();
                    int charCount = editable.length();
                    if (charCount > 0)
                        editable.delete(charCount - 1, charCount);
                }

                // The month advances to the year field once it holds two characters, i.e. length
                // greater than 1; for example pressing 0 then 7 gives "07" and moves focus to
                // year.
                if (monthKeyId != ir.normebex.mpl.pecpayment.R.id.t9_key_backspace && monthKeyId != ir.normebex.mpl.pecpayment.R.id.t9_key_clear) {
                    if (monthField.getText().length() > 1)
                        yearField.requestFocus();
                }

                break;

        }

    }

    /**
     * Returns the current text as a String; an emptied field gives an empty string. The other
     * getters work the same way.
     */
    public final String getPassword() {
        return passwordField.getText().toString();
    }

    public final String getCvv2() {
        return cvv2Field.getText().toString();
    }

    public final String getYear() {
        return yearField.getText().toString();
    }

    public final String getMonth() {
        return monthField.getText().toString();
    }

    /**
     * Replaces the year text directly, with no length check and no change to focusedField, colours
     * or enabled states.
     */
    public void setYear(String year) {

        this.yearField.setText(year);
    }

    /**
     * Replaces the month text directly, with no length check and no change to selection state.
     */
    public void setMonth(String month) {
        this.monthField.setText(month);
    }

    /**
     * Hides the pad and enables all four fields so any of them can be tapped to reselect;
     * focusedField keeps its value, so the next selection or key press continues from it.
     */
    public final void hideKeyboard() {
        keyboard.setVisibility(View.GONE);
        passwordField.setEnabled(true);
        cvv2Field.setEnabled(true);
        yearField.setEnabled(true);
        monthField.setEnabled(true);
    }

    /**
     * Hides cvv2 together with year, month and separator, leaving the password as the only visible
     * field of the four; isDateFieldsVisible then returns false.
     */
    public final void hideDateFields() {
        cvv2Field.setVisibility(View.GONE);
        yearField.setVisibility(View.GONE);
        monthField.setVisibility(View.GONE);
        separator.setVisibility(View.GONE);
    }

    /**
     * Restores the four views hidden by hideDateFields.
     */
    public final void showDateFields() {
        cvv2Field.setVisibility(View.VISIBLE);
        yearField.setVisibility(View.VISIBLE);
        monthField.setVisibility(View.VISIBLE);
        separator.setVisibility(View.VISIBLE);
    }

    /**
     * Reads only cvv2Field's visibility; hideDateFields and showDateFields change the four views
     * together, so that one check stands for the group. The result is autoboxed into a Boolean.
     */
    public final Boolean isDateFieldsVisible() {

        if (cvv2Field.getVisibility() == View.VISIBLE)
            return true;
        else
            return false;
    }

    /**
     * Stops any animation currently set on the password field; nothing in this class starts one.
     */
    public final void clearPasswordAnimation() {
        passwordField.clearAnimation();
    }

    /**
     * Shows the pad but disables all four fields, so none of them can be tapped to change the
     * target. Key presses still go to the field focusedField last named, or nowhere if it is 0,
     * and a later focus callback re-enables the other three fields.
     */
    public final void showKeyboard() {
        keyboard.setVisibility(View.VISIBLE);
        passwordField.setEnabled(false);
        cvv2Field.setEnabled(false);
        yearField.setEnabled(false);
        monthField.setEnabled(false);
    }

    /**
     * Empties the password field whichever field is active, unlike the clear key, which only acts
     * on the current target.
     */
    public final void clearPasswordField() {
        passwordField.setText("");
    }

    /**
     * Stops the scroll posted by every field selection; this class has no method that turns it
     * back on.
     */
    public void disableAutoScroll() {
        autoScroll = false;
    }

}

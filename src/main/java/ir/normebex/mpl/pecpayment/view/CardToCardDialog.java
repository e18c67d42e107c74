/*
 * Runs a four-page card-to-card transfer inside a full-screen dialog. The user picks or types a
 * source card, a destination card and an amount, confirms the destination details the server
 * returns, enters the card's secret fields on a keyboard view, and then sees the result. Each
 * request's JSON payload is RSA-encrypted with the public key from CardDataSource before
 * PaymentClient sends it. Each successful callback moves the ViewPager one page forward. The
 * init*Views methods fill the view fields that later click handlers and callbacks read, and state
 * shared between pages (saved-card tokens, amount limits, expiry) lives in fields that dropdown
 * picks set and the clear actions reset.
 */
package ir.normebex.mpl.pecpayment.view;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import ir.normebex.mpl.pecpayment.R;
import ir.normebex.mpl.pecpayment.request.listener.InquiryResultListener;
import ir.normebex.mpl.pecpayment.request.listener.CardRemoveListener;
import ir.normebex.mpl.pecpayment.request.listener.SlideChangeListener;
import ir.normebex.mpl.pecpayment.request.listener.TransferResultListener;
import ir.normebex.mpl.pecpayment.request.PaymentClient;
import ir.normebex.mpl.pecpayment.request.util.AmountTextWatcher;
import ir.normebex.mpl.pecpayment.request.util.RsaEncryptor;
import ir.normebex.mpl.pecpayment.model.CardDataSource;
import ir.normebex.mpl.pecpayment.model.CardStore;
import ir.normebex.mpl.pecpayment.model.CardToCardRequest;
import ir.normebex.mpl.pecpayment.model.CardTransferRequest;
import ir.normebex.mpl.pecpayment.model.InquiryResponse;
import ir.normebex.mpl.pecpayment.model.TransferResponse;
import ir.normebex.mpl.pecpayment.view.adapter.BankGridAdapter;
import ir.normebex.mpl.pecpayment.view.adapter.BankLogoAdapter;
import ir.normebex.mpl.pecpayment.view.adapter.CardListAdapter;
import ir.normebex.mpl.pecpayment.view.adapter.CardPagerAdapter;
import ir.normebex.mpl.pecpayment.view.adapter.ResponseAdapter;
import ir.normebex.mpl.pecpayment.view.adapter.SourceCardDropdownAdapter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Because the dialog implements every listener interface itself, its onClick serves only the
 * inquiry button and its onItemClick only the source-card dropdown; the other buttons and the
 * destination dropdown get their own anonymous or local listener classes.
 */
public final class CardToCardDialog extends Dialog implements ViewPager.OnPageChangeListener, View.OnClickListener, AdapterView.OnItemClickListener, TransferResultListener, InquiryResultListener, CardRemoveListener, SlideChangeListener, Runnable {

    /**
     * Host used as the Context for views, adapters, toasts and PaymentClient, and as the receiver
     * of finishWithResult when the dialog ends.
     */
    public CardToCardInitiator activity;
    /**
     * Second host reference, used only to request the storage permission and as the Activity
     * passed to shareScreenshot.
     */
    private CardToCardInitiator initiator;
    private ProgressBar progressBar;
    private CheckBox tspCheck;
    private Button payButton;
    private Button inquiryButton;
    private EditText panInput;
    private LinearLayout badBankWarning;
    private AutoCompleteTextView sourceCardInput;
    private AutoCompleteTextView destCardInput;
    private SourceCardDropdownAdapter sourceCardAdapter;
    private CardListAdapter destCardAdapter;
    private EditText amountInput;
    private RecyclerView bankRecycler;
    private KeyboardView passKeyboard;
    private BankLogoAdapter bankListAdapter;
    private LinearLayout tspLayout;
    private ImageButton clearSourceButton;
    private ImageButton clearDestButton;
    private ImageView backButton;
    private ArrayList<Integer> bankLogoIds = new ArrayList<>();
    private HashMap<String, Integer> bankLogos = new HashMap<>();
    private HashMap<String, String> bankNames = new HashMap<>();
    private ImageView sourceBankPic;
    private ImageView destBankPic;
    private ImageView bankPic;
    /**
     * Set true only by picking a source card from the dropdown; while true, savedToken and the
     * minAmount/maxAmount fields are used instead of the typed number and the per-prefix limits.
     */
    private boolean savedCardSelected = false;
    private boolean destCardSelected = false;
    /**
     * Token of the picked source card; it is sent with both requests only while savedCardSelected
     * is true.
     */
    private String savedToken = "";
    private String destCardToken = "";
    /**
     * Limits of the picked saved card, filled in onItemClick; onClick reads them only when
     * savedCardSelected is true and otherwise uses local limits of its own.
     */
    private int minAmount;
    private int maxAmount;
    /**
     * Expiry of a picked saved card; the confirm page prefills the keyboard only when expMonth is
     * non-empty, and both clear actions reset it to empty.
     */
    private String expMonth = "";
    private String expYear = "";
    private String sessionId;
    private CardDataSource cardData;
    private int orderId;
    private TextView amountView;
    private TextView destNameView;
    private TextView destBankView;
    private TextView destPanView;
    private CheckMarkView checkMark;
    private ErrorMarkView errorMark;
    private ListView finalResponseList;
    private TextView resultMessage;
    private Button shareButton;
    private Button closeButton;
    public LinearLayout sharingLayout;
    private BankGridAdapter bankGridAdapter;
    /**
     * Posts the auto-scroll Runnable (this dialog) that steps the bank logo strip.
     */
    private Handler handler = new Handler();
    /**
     * Same object as this; it is the token passed to postDelayed and removeCallbacks, so removal
     * matches what run() reposts.
     */
    private CardToCardDialog slideTask = this;
    /**
     * Starts five past the layout manager's initial position of 1000, so the first auto-scroll
     * step moves to 1006.
     */
    private int slideIndex = 1005;
    private int[] slideLayouts;
    private LinearLayout dotsLayout;
    private CTCViewPager viewPager;
    private TextView[] dots;
    private CardPagerAdapter slidesAdapter;
    private TransferResponse transferResult;
    private CardToCardDialog pageListener = this;
    /**
     * Used only to dismiss the host's progress dialog once this dialog is created.
     */
    private CardToCardInitiator parentHost;


    /**
     * Fills the lookup tables and makes the window background transparent; the views themselves
     * are built later, in onCreate and the init*Views methods.
     */
    public CardToCardDialog(CardToCardInitiator activity, CardToCardInitiator initiator, CardDataSource cardData, String sessionId, int orderId, CardToCardInitiator parentHost) {
        super(activity);
        this.activity = activity;
        this.initiator = initiator;
        this.cardData = cardData;
        this.sessionId = sessionId;
        this.orderId = orderId;
        this.parentHost = parentHost;
        // Keys are six-digit card-number prefixes matched against substring(0, 6) of a card
        // number; several prefixes map to the same logo drawable.
        bankLogos.put("603799", R.drawable.bank_meli_iran_pec);
        bankLogos.put("589210", R.drawable.bank_sepah_pec);
        bankLogos.put("627648", R.drawable.bank_tosee_saderat_pec);
        bankLogos.put("207177", R.drawable.bank_tosee_saderat_pec);
        bankLogos.put("627961", R.drawable.bank_sanaat_o_maadan_pec);
        bankLogos.put("603770", R.drawable.bank_keshavarzi_pec);
        bankLogos.put("639217", R.drawable.bank_keshavarzi_pec);
        bankLogos.put("628023", R.drawable.bank_maskan_pec);
        bankLogos.put("627760", R.drawable.bank_post_nabk_pec);
        bankLogos.put("502908", R.drawable.bank_toose_taavon_pec);
        bankLogos.put("627412", R.drawable.bank_eghtesad_novin_pec);
        bankLogos.put("622106", R.drawable.bank_parsian_pec);
        bankLogos.put("627884", R.drawable.bank_parsian_pec);
        bankLogos.put("639194", R.drawable.bank_parsian_pec);
        bankLogos.put("639347", R.drawable.bank_pasargad_pec);
        bankLogos.put("502229", R.drawable.bank_pasargad_pec);
        bankLogos.put("627488", R.drawable.bank_karafarin_pec);
        bankLogos.put("502910", R.drawable.bank_karafarin_pec);
        bankLogos.put("621986", R.drawable.bank_saman_pec);
        bankLogos.put("639346", R.drawable.bank_sina_pec);
        bankLogos.put("639607", R.drawable.bank_sarmaye_pec);
        bankLogos.put("636214", R.drawable.bank_ayande_pec);
        bankLogos.put("502806", R.drawable.bank_shahr_pec);
        bankLogos.put("504706", R.drawable.bank_shahr_pec);
        bankLogos.put("502938", R.drawable.bank_dey_pec);
        bankLogos.put("603769", R.drawable.bank_saderat_pec);
        bankLogos.put("610433", R.drawable.bank_mellat_pec);
        bankLogos.put("991975", R.drawable.bank_mellat_pec);
        bankLogos.put("627353", R.drawable.bank_tejarat_pec);
        bankLogos.put("589463", R.drawable.bank_refah_pec);
        bankLogos.put("627381", R.drawable.bank_ansar_pec);
        bankLogos.put("505785", R.drawable.bank_iran_zamin_pec);
        bankLogos.put("585983", R.drawable.bank_tejarat_pec);
        bankLogos.put("636949", R.drawable.bank_hekmat_pec);
        bankLogos.put("505416", R.drawable.bank_gardeshgari_pec);
        bankLogos.put("606373", R.drawable.bank_gh_mehr);
        bankLogos.put("628157", R.drawable.bank_etebarie_tosee_pec);
        bankLogos.put("505801", R.drawable.bank_kosar_pec);
        bankLogos.put("639370", R.drawable.bank_mehr_pec);
        bankLogos.put("639599", R.drawable.bank_ghavamin_pec);
        bankLogos.put("170019", R.drawable.bank_meli_iran_pec);
        bankLogos.put("502937", R.drawable.bank_dey_pec);
        bankLogos.put("504172", R.drawable.bank_resalat_pec);
        bankLogos.put("505809", R.drawable.bank_khavar_pec);
        bankLogos.put("606256", R.drawable.bank_melal_pec);
        bankLogos.put("672041", R.drawable.bank_saman_pec);

        bankNames.put("", "");
        bankNames.put("","");
        bankNames.put("","");
        bankNames.put("", "توسعه صادرات");
        bankNames.put("", "توسعه صادرات");
        bankNames.put("", "صنعت و معدن");
        bankNames.put("","");
        bankNames.put("","");
        bankNames.put("", "");
        bankNames.put("", "پست بانک");
        bankNames.put("", "توسعه تعاون");
        bankNames.put("", "اقتصاد نوین");
        bankNames.put("", "");
        bankNames.put("", "");
        bankNames.put("", "");
        bankNames.put("", "");
        bankNames.put("", "");
        bankNames.put("", "");
        bankNames.put("", "");
        bankNames.put("", "");
        bankNames.put("", "");
        bankNames.put("", "");
        bankNames.put("", "");
        bankNames.put("", "بانک شهر");
        bankNames.put("", "بانک شهر");
        bankNames.put("", "");
        bankNames.put("", "");
        bankNames.put("","");
        bankNames.put("","");
        bankNames.put("", "");
        bankNames.put("", "");
        bankNames.put("", "");
        bankNames.put("", "");
        bankNames.put("", "ایران زمین");
        bankNames.put("", "حکمت ایرانیان");
        bankNames.put("", "");
        bankNames.put("", "قرض الحسنه مهر");
        bankNames.put("", "اعتباری توسعه");
        bankNames.put("", "");
        bankNames.put("", "اعتباری مهر");
        bankNames.put("", "");
        bankNames.put("","");
        bankNames.put("", "");
        bankNames.put("", "");
        bankNames.put("", "اعتباری کوثر");
        bankNames.put("", "");
        bankNames.put("","");
        bankNames.put("","");
        // A transparent window background leaves out the default dialog frame, so only the content
        // layout is drawn.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

    }

    /**
     * Builds the window and the pager; the per-page views are wired later through the init*Views
     * methods, which CardPagerAdapter receives this dialog to call.
     */
    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host shows a progress dialog while preparing; it is closed here as soon as this
        // dialog exists.
        parentHost.progressDialog.dismiss();
        try {
            // Any exception from setting the soft-input mode is swallowed, so the dialog still
            // opens with the default mode.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        } catch (Exception e2) {
        }
        // Android requires window features to be requested before setContentView, so this must
        // stay above that call.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On Lollipop and later these flags let the content lay out under the status bar.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        }
        setContentView(R.layout.card_to_card_view);
        progressBar = findViewById(R.id.payment_progress);
        backButton = findViewById(R.id.ctc_backBtn);
        viewPager = findViewById(R.id.view_pager);
        dotsLayout = findViewById(R.id.layoutDots);
        // Going back always returns to the first page and cancels requests still in flight, so a
        // late response cannot advance a page the user has already left.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(0);
                backButton.setVisibility(View.INVISIBLE);
                PaymentClient.getInstance(activity).cancelRequests();
            }
        });

        // The four pages in order: card and amount entry, destination confirmation, secret entry,
        // result.
        slideLayouts = new int[]{
                R.layout.ctc_slide1,
                R.layout.ctc_slide2,
                R.layout.ctc_slide3,
                R.layout.ctc_slide4};

        // updateDots reads slideLayouts and dotsLayout, so it must run after both are set; it
        // draws page 0 active.
        updateDots(0);
        slidesAdapter = new CardPagerAdapter(activity, slideLayouts, this);
        viewPager.setAdapter(slidesAdapter);
        viewPager.addOnPageChangeListener(pageListener);
    }


    /**
     * Wires the first page. The two card inputs, the logo strip and the clear buttons are looked
     * up on the whole dialog, while the rest come from the given page view.
     */
    public final void initBankViews(View view) {
        bankRecycler = (RecyclerView) findViewById(R.id.recycler_view_ctc_banks);
        sourceCardInput = (AutoCompleteTextView) findViewById(R.id.c1_pan);
        destCardInput = (AutoCompleteTextView) findViewById(R.id.c2_pan);
        inquiryButton = (Button) view.findViewById(R.id.InquiryBtn);
        sourceBankPic = (ImageView) view.findViewById(R.id.bank_pic_source);
        destBankPic = (ImageView) view.findViewById(R.id.bank_pic_dest);
        amountInput = (EditText) view.findViewById(R.id.amount_ctc);
        badBankWarning = (LinearLayout) view.findViewById(R.id.bad_bank_warning);
        clearSourceButton = (ImageButton) findViewById(R.id.clear);
        clearDestButton = (ImageButton) findViewById(R.id.clear_dest);

        // With more than five supported banks the logo strip uses the grid adapter and
        // auto-scrolls every 2000 ms; with five or fewer it is a static list.
        if (cardData.getSupportedBanks().keySet().size() > 5) {
            bankGridAdapter = new BankGridAdapter(bankLogoIds);
            SpeedyLinearLayoutManager layoutManager = new SpeedyLinearLayoutManager(activity, SpeedyLinearLayoutManager.HORIZONTAL, false);
            // Starts near position 1000 so the auto-scroll, which counts up from slideIndex, has
            // positions ahead of it.
            layoutManager.scrollToPosition(1000);
            bankRecycler.setLayoutManager(layoutManager);
            bankRecycler.setItemAnimator(new DefaultItemAnimator());
            bankRecycler.setAdapter(bankGridAdapter);
            // Must follow setAdapter, because updateBankList notifies whichever of the two
            // adapters is non-null.
            updateBankList(cardData.getSupportedBanks().keySet());
            // Removing any pending post first keeps a single auto-scroll chain if this method runs
            // more than once.
            handler.removeCallbacks(slideTask);
            handler.postDelayed(slideTask, 2000);
        } else {
            bankListAdapter = new BankLogoAdapter(bankLogoIds);
            SpeedyLinearLayoutManager layoutManager = new SpeedyLinearLayoutManager(activity, SpeedyLinearLayoutManager.HORIZONTAL, false);
            bankRecycler.setLayoutManager(layoutManager);
            bankRecycler.setItemAnimator(new DefaultItemAnimator());
            bankRecycler.setAdapter(bankListAdapter);
            updateBankList(cardData.getSupportedBanks().keySet());
        }

        // Both dropdown adapters get this dialog as their CardRemoveListener, so removing a card
        // from a list comes back to onSourceCardRemoved or onDestCardRemoved.
        sourceCardAdapter = new SourceCardDropdownAdapter(activity, R.layout.dropdown_item, cardData.getSourceCards(), sessionId, this);
        sourceCardInput.setAdapter(sourceCardAdapter);
        destCardAdapter = new CardListAdapter(activity, R.layout.destcard_dropdown_item, cardData.getDestCards(), sessionId, this);
        destCardInput.setAdapter(destCardAdapter);

        // Tapping the source field discards the current pick: it empties the text, drops the
        // saved-card flag and expiry, restores the inquiry button's label and colour, and reopens
        // the dropdown 100 ms later through run().
        final class ClearSourceCardListener implements View.OnClickListener, Runnable {
            private CardToCardDialog dialog;

            ClearSourceCardListener(CardToCardDialog dialog) {
                this.dialog = dialog;
            }

            @Override
            public final void onClick(View view) {
                this.dialog.sourceCardInput.setText("");
                this.dialog.savedCardSelected = false;
                this.dialog.expYear = "";
                this.dialog.expMonth = "";
                this.dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                this.dialog.inquiryButton.setText(R.string.inq_btn);
                this.dialog.inquiryButton.setBackgroundColor(Color.parseColor("#039BE5"));
                new Handler().postDelayed(this, 100);
            }

            @Override
            public final void run() {
                this.dialog.sourceCardInput.showDropDown();
            }
        }

        sourceCardInput.setOnClickListener(new ClearSourceCardListener(this));
        sourceCardInput.setOnItemClickListener(this);

        // Same reset for the destination field: it clears the text and the saved-destination flag,
        // restores the inquiry button, and shows the dropdown 100 ms later.
        final class ClearDestCardListener implements View.OnClickListener, Runnable {
            private CardToCardDialog dialog;

            ClearDestCardListener(CardToCardDialog dialog) {
                this.dialog = dialog;
            }

            @Override
            public final void onClick(View view) {
                this.dialog.destCardInput.setText("");
                this.dialog.destCardSelected = false;
                this.dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                this.dialog.inquiryButton.setText(R.string.inq_btn);
                this.dialog.inquiryButton.setBackgroundColor(Color.parseColor("#039BE5"));
                new Handler().postDelayed(this, 100);
            }

            @Override
            public final void run() {
                this.dialog.destCardInput.showDropDown();
            }
        }

        destCardInput.setOnClickListener(new ClearDestCardListener(this));

        final CardToCardDialog dialog = this;
        // Picking a saved destination stores its token for the transfer request and shows its
        // display form, which onClick accepts without the 16-digit check because destCardSelected
        // is true.
        destCardInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                dialog.destCardToken = dialog.cardData.getDestCards().get(position).getToken();
                dialog.destCardSelected = true;
                dialog.destCardInput.setText(dialog.cardData.getDestCards().get(position).getDisplayPan());
                dialog.destBankPic.setVisibility(View.VISIBLE);
                try {
                    // An unknown prefix makes bankLogos.get return null, and unboxing it for
                    // setImageResource throws, so the catch shows the default logo.
                    dialog.destBankPic.setImageResource(dialog.bankLogos.get(dialog.cardData.getDestCards().get(position).getCardNumber().substring(0, 6)));
                } catch (Exception e) {
                    dialog.destBankPic.setImageResource(R.drawable.default_bank_pec);
                }
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            }
        });

        sourceCardInput.addTextChangedListener(new PanTextWatcher(sourceCardInput, sourceBankPic, cardData.getSupportedBanks(), badBankWarning, destCardInput));
        destCardInput.addTextChangedListener(new PanTextWatcher(destCardInput, destBankPic, null, null, amountInput));
        amountInput.addTextChangedListener(new AmountTextWatcher(amountInput));
        // The clear buttons reset the same fields as tapping the inputs, but they leave the
        // inquiry button and the dropdown alone.
        clearSourceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View clicked) {
                dialog.sourceCardInput.setText("");
                dialog.savedCardSelected = false;
                dialog.expYear = "";
                dialog.expMonth = "";
            }
        });
        clearDestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View clicked) {
                dialog.destCardInput.setText("");
                dialog.destCardSelected = false;
            }
        });
        ((Button) view.findViewById(R.id.exitBtn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Stops the logo auto-scroll before ending the dialog with no reference or message
                // and status 201.
                handler.removeCallbacks(slideTask);
                Log.d("WWWWWWW", "HRREE");
                activity.finishWithResult(null, null, 201);
            }
        });

        // The inquiry button is handled by this dialog's onClick.
        inquiryButton.setOnClickListener(this);
    }

    /**
     * Wires the confirmation page; the four text views filled by onTransferResult are looked up on
     * the whole dialog.
     */
    public final void initConfirmViews(View view) {
        destPanView = (TextView) findViewById(R.id.destPanCTC_2);
        destBankView = (TextView) findViewById(R.id.destBankCTC);
        destNameView = (TextView) findViewById(R.id.destNameCTC);
        amountView = (TextView) findViewById(R.id.amountCTC);
        Button exitButton = (Button) view.findViewById(R.id.exitBtn);
        Button payConfirmButton = (Button) view.findViewById(R.id.CTCPayBtn);
        final CardToCardDialog dialog = this;

        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                activity.finishWithResult(null, null, 201);
            }
        });

        payConfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Reads fields set by initPaymentViews (panInput, tspLayout, passKeyboard,
                // bankPic), so the payment page must already be wired before this button is
                // pressed.
                dialog.panInput.setText(dialog.sourceCardInput.getText());
                // The TSP option is shown only for a typed source card, not a saved one.
                if (!dialog.savedCardSelected) {
                    dialog.tspLayout.setVisibility(View.VISIBLE);
                } else {
                    dialog.tspLayout.setVisibility(View.GONE);
                }
                // A non-empty expMonth means a saved card with a stored expiry was picked, so the
                // keyboard starts with that month and year filled.
                if (!dialog.expMonth.equals("")) {
                    dialog.passKeyboard.setMonth(dialog.expMonth);
                    dialog.passKeyboard.setYear(dialog.expYear);
                }
                dialog.bankPic.setImageDrawable(dialog.sourceBankPic.getDrawable());
                // Moves to the next page, the payment page.
                int nextItem = dialog.viewPager.getCurrentItem() + 1;
                dialog.viewPager.setCurrentItem(nextItem);
            }
        });
    }

    /**
     * Wires the payment page, where the card's secret fields are entered and the final
     * card-to-card request is sent.
     */
    public final void initPaymentViews(View view) {
        Log.d("AAAAA", "eeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeee");
        Button exitButton = (Button) view.findViewById(R.id.exitBtn);
        passKeyboard = (KeyboardView) view.findViewById(R.id.PassKey);
        passKeyboard.disableAutoScroll();
        panInput = (EditText) view.findViewById(R.id.pan);
        payButton = (Button) view.findViewById(R.id.Paybutton);
        bankPic = (ImageView) view.findViewById(R.id.bank_pic);
        tspCheck = (CheckBox) view.findViewById(R.id.user_tsp_ctc);
        tspLayout = (LinearLayout) view.findViewById(R.id.TSPLayout_ctc);
        final CardToCardDialog dialog = this;
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                activity.finishWithResult(null, null, 201);
            }
        });

        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View clicked) {
                // All four keyboard fields must be non-empty; otherwise a short toast is shown and
                // nothing is sent.
                if (dialog.passKeyboard.getYear().equals("") || dialog.passKeyboard.getMonth().equals("")
                        || dialog.passKeyboard.getCvv2().equals("") || dialog.passKeyboard.getPassword()
                        .equals("")) {
                    Toast.makeText(dialog.activity, "لطفا اطلاعات را کامل وارد کنید", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The month must parse to 1 through 12; for example "13" or "00" only shows a
                // toast.
                if (Integer.parseInt(dialog.passKeyboard.getMonth()) > 12 || Integer.parseInt(dialog.passKeyboard.getMonth()) <= 0) {
                    Toast.makeText(dialog.activity, "لطفا تاریخ انقضا کارت را صحیح وارد کنید", Toast.LENGTH_SHORT).show();
                } else {
                    CardToCardRequest request = new CardToCardRequest();
                    // The saved-card token goes in only for a picked card; a typed card is
                    // identified by the Pan inside the encrypted payload.
                    if (dialog.savedCardSelected) {
                        request.setToken(dialog.savedToken);
                    }

                    request.setSessionId(dialog.sessionId);
                    request.setUseTsp(dialog.tspCheck.isChecked());
                    JSONObject passData = new JSONObject();

                    try {
                        passData.put("Pan", dialog.sourceCardInput.getText().toString().replace("-", ""));
                        // The dash-free card number is also kept in the CardStore singleton.
                        CardStore.getInstance().setPan(dialog.sourceCardInput.getText().toString().replace("-", ""));
                        passData.put("PIN2", dialog.passKeyboard.getPassword());
                        passData.put("CardData", dialog.cardData.getCardData());
                        passData.put("CVV2", dialog.passKeyboard.getCvv2());
                        passData.put("ExpY", dialog.passKeyboard.getYear());
                        passData.put("ExpM", dialog.passKeyboard.getMonth());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // The public key is split into "Modulus" and "Exponent" entries, and the whole
                    // JSON text is encrypted with them into the request's single encrypted field.
                    Map<String, String> map = RsaEncryptor.parsePublicKey(dialog.cardData.getPublicKey());
                    request.setEncryptedData(RsaEncryptor.encrypt(passData.toString(), map.get("Modulus"), map.get("Exponent")));
                    // The keyboard is disabled, the button greyed and the progress bar shown until
                    // onInquiryResult re-enables them.
                    dialog.passKeyboard.setEnabled(false);
                    dialog.payButton.setBackgroundColor(Color.parseColor("#616161"));
                    dialog.progressBar.setVisibility(View.VISIBLE);
                    PaymentClient.getInstance(dialog.activity).sendCardToCardRequest(request, dialog);
                }
            }
        });
    }

    /**
     * Wires the result page, which onInquiryResult fills, and applies the font loaded from the
     * app's assets.
     */
    public final void initResultViews(View view) {

        finalResponseList = (ListView) view.findViewById(R.id.FinalResponceLists);
        shareButton = (Button) view.findViewById(R.id.share_btn);
        closeButton = (Button) view.findViewById(R.id.extbtt);
        resultMessage = (TextView) view.findViewById(R.id.resultMessage);
        checkMark = (CheckMarkView) view.findViewById(R.id.checkmarks);
        errorMark = (ErrorMarkView) view.findViewById(R.id.errormarks);
        sharingLayout = (LinearLayout) view.findViewById(R.id.sharing_layout);
        Typeface mitraFont = Typeface.createFromAsset(activity.getAssets(), "fonts/mitra.ttf");
        resultMessage.setTypeface(mitraFont);
        closeButton.setTypeface(mitraFont);
        shareButton.setTypeface(mitraFont);
    }

    /**
     * Rebuilds the shared logo list that the active adapter already holds; prefixes with no logo
     * in bankLogos are skipped, so the list can be shorter than keySet.
     */
    private void updateBankList(Set<String> keySet) {
        bankLogoIds.clear();
        for (String s : keySet) {
            Log.d("ddddddd", s + "    " + bankLogos.get(s));
            if (bankLogos.get(s) != null)
                bankLogoIds.add(bankLogos.get(s));

        }
        // Exactly one adapter is created in initBankViews, so this call needs that method to have
        // set it first.
        if (bankGridAdapter != null) {
            bankGridAdapter.notifyDataSetChanged();
        } else {
            bankListAdapter.notifyDataSetChanged();
        }
    }


    /**
     * Redraws one bullet per page; both colour arrays are indexed by the current page, so each
     * needs an entry for every page index.
     */
    private void updateDots(int currentPage) {
        dots = new TextView[slideLayouts.length];

        int[] activeColors = activity.getResources().getIntArray(R.array.array_dot_active);
        int[] inactiveColors = activity.getResources().getIntArray(R.array.array_dot_inactive);

        dotsLayout.removeAllViews();
        for (int i = 0; i < dots.length; i++) {
            dots[i] = new TextView(activity);
            dots[i].setText(Html.fromHtml("&#8226;"));
            dots[i].setTextSize(35);
            dots[i].setTextColor(inactiveColors[currentPage]);
            dotsLayout.addView(dots[i]);
        }

        // The current page's bullet takes the active colour; the others keep the inactive colour
        // picked for that page.
        if (dots.length > 0)
            dots[currentPage].setTextColor(activeColors[currentPage]);
    }


    /*
     * function to take and share screenshot.
     */
    public static void shareScreenshot(CardToCardInitiator act, LinearLayout view) {

        // image naming and path in the app's own cache, which the app's file provider shares
        view.setDrawingCacheEnabled(true);
        // Takes the view's drawing cache as a bitmap, writes it to the app cache directory and
        // offers it to other apps through a chooser.
        Bitmap bitmap = view.getDrawingCache();

        // A fixed file name, so each share overwrites the previous screenshot.
        File imageFile = new File(act.getCacheDir(), "screenshot" + ".png");

        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(imageFile);
            int quality = 100;
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
            outputStream.flush();
            outputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The authority is the package name plus ".fileprovider", which must match a FileProvider
        // declared in the app manifest or getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(act, act.getPackageName() + ".fileprovider", imageFile);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        // Lets the app chosen in the chooser read the content URI without any storage permission
        // of its own.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        String shareBody = "رسید تراکنش مالی ";
        String shareSub = "";
        intent.putExtra(Intent.EXTRA_SUBJECT, shareSub);
        intent.putExtra(Intent.EXTRA_TEXT, shareBody);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        act.startActivity(Intent.createChooser(intent, "Share via"));
    }


    /**
     * Callback for the transfer request sent from onClick. It always re-enables the first page's
     * inputs that onClick disabled, and on error code 0 fills the confirmation page and moves to
     * it.
     */
    @Override
    public final void onTransferResult(TransferResponse response, int errorCode, String message) {
        // These inputs are re-enabled on both success and failure, so a failed inquiry can be
        // edited and retried.
        inquiryButton.setEnabled(true);
        amountInput.setEnabled(true);
        sourceCardInput.setEnabled(true);
        destCardInput.setEnabled(true);
        progressBar.setVisibility(View.INVISIBLE);
        inquiryButton.setBackgroundColor(Color.parseColor("#039BE5"));
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        if (errorCode == 0) {
            transferResult = response;
            destPanView.setText(response.getDestPan());
            destBankView.setText(response.getDestBank());
            destNameView.setText(response.getDestName());
            // group the amount digits by thousands
            String amount = response.getAmount().replaceAll(",", "");
            // Inserts a comma every three digits from the right; for example "1234567" gets a
            // comma at index 4 and then at 1, giving "1,234,567".
            for (int i = amount.length() - 3; i > 0; i -= 3) {
                amount = amount.substring(0, i) + "," + amount.substring(i);
            }
            amountView.setText(amount);

            // From the confirmation page onward the back button is shown, and pressing it returns
            // to the first page.
            backButton.setVisibility(View.VISIBLE);
            int nextItem = viewPager.getCurrentItem() + 1;
            viewPager.setCurrentItem(nextItem);
            // The logo strip is no longer visible past the first page, so its auto-scroll stops.
            handler.removeCallbacks(slideTask);

        } else {
            // On a non-zero error code the server's message is shown and the user stays on the
            // first page.
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows the outcome of the payment step. Error code 0 means a response arrived, and its status
     * then picks the success or failure view; any other error code keeps the user on the payment
     * page with the controls enabled again.
     */
    @Override
    public final void onInquiryResult(final InquiryResponse response, int errorCode) {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        if (errorCode == 0) {
            // Undoes the disabling done when the pay button was pressed.
            passKeyboard.setEnabled(true);
            payButton.setBackgroundColor(Color.parseColor("#039BE5"));
            progressBar.setVisibility(View.INVISIBLE);
            resultMessage.setText(response.getMessage());
            ResponseAdapter responseAdapter = new ResponseAdapter(this.getOwnerActivity(), activity, response.getItems());
            finalResponseList.setAdapter(responseAdapter);
            // Status 0 shows the item list, the share button and the check-mark animation; any
            // other status hides the list and share button and plays the error mark.
            if (response.getStatus() == 0) {
                final CardToCardDialog dialog = this;
                shareButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        // On Android M and later a missing storage permission is requested and the
                        // click ends; after granting it the user has to tap share again.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (dialog.activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                    != PackageManager.PERMISSION_GRANTED) {
                                ActivityCompat.requestPermissions(dialog.initiator, new String[]{
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                }, 1);
                                return;
                            }
                        }

                        dialog.shareScreenshot(dialog.initiator, dialog.sharingLayout);
                    }
                });
                errorMark.setVisibility(View.GONE);
                checkMark.setVisibility(View.VISIBLE);
                checkMark.start(new Runnable() {
                    @Override
                    public final void run() {

                    }
                });
            } else{
                finalResponseList.setVisibility(View.GONE);
                shareButton.setVisibility(View.GONE);
                checkMark.setVisibility(View.GONE);
                errorMark.setVisibility(View.VISIBLE);
                errorMark.start(new Runnable() {
                    @Override
                    public final void run() {

                    }
                });
            }

            // Closing passes the response's reference, message and status to the host, so the host
            // sees the failure status as well as success.
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    activity.finishWithResult(response.getReference(), response.getMessage(), response.getStatus());
                }
            });
            // The back button is hidden on the result page, so the only way out is the close
            // button.
            backButton.setVisibility(View.INVISIBLE);
            int nextItem = viewPager.getCurrentItem() + 1;
            viewPager.setCurrentItem(nextItem);
            handler.removeCallbacks(slideTask);
        } else {
            // With no usable response the user stays on the payment page, and the pay button and
            // keyboard are enabled again for a retry.
            Toast.makeText(activity, "مشکلی پیش آمده است", Toast.LENGTH_LONG).show();
            progressBar.setVisibility(View.INVISIBLE);
            payButton.setEnabled(true);
            passKeyboard.setEnabled(true);
            payButton.setBackgroundColor(Color.parseColor("#039BE5"));
        }
    }

    /**
     * Called after a destination card removal; on success the card is dropped from cardData at
     * that index and a new adapter is built over the updated list.
     */
    @Override
    public final void onDestCardRemoved(int errorCode, int index) {
        if (errorCode == 0) {
            Log.d("QQQQQQQ", Integer.toString(index));
            cardData.removeDestCard(index);
            // Building a new adapter over the shortened list keeps dropdown positions in line with
            // cardData, which the item-click handler indexes by position.
            destCardAdapter = new CardListAdapter(activity, R.layout.destcard_dropdown_item, cardData.getDestCards(), sessionId, this);
            destCardInput.setAdapter(destCardAdapter);
            destCardAdapter.notifyDataSetChanged();
        } else {
            Toast.makeText(activity, "مشکلی پیش آمده است", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Same as destination removal, for the source-card list that onItemClick indexes by position.
     */
    @Override
    public final void onSourceCardRemoved(int errorCode, int index) {
        if (errorCode == 0) {
            Log.d("QQQQQQQ", Integer.toString(index));
            cardData.removeSourceCard(index);
            sourceCardAdapter = new SourceCardDropdownAdapter(activity, R.layout.dropdown_item, cardData.getSourceCards(), sessionId, this);
            sourceCardInput.setAdapter(sourceCardAdapter);
            sourceCardAdapter.notifyDataSetChanged();
        } else {
            Toast.makeText(activity, "مشکلی پیش آمده است", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * One auto-scroll step: moves the logo strip one position forward and reposts itself every
     * 2000 ms until removeCallbacks is called with slideTask.
     */
    @Override
    public final void run() {
        slideIndex = slideIndex + 1;
        Log.d("AAAAA", slideIndex + "");
        bankRecycler.smoothScrollToPosition(slideIndex);
        handler.postDelayed(slideTask, 2000);

    }

    @Override
    public final void onDetachedFromWindow() {
        // the window goes when the dialog is dismissed or its activity is destroyed
        handler.removeCallbacks(slideTask);
        // Removing the callback first ends the repost chain, so run() cannot touch bankRecycler
        // after the dialog's window is gone.
        super.onDetachedFromWindow();
    }

    /**
     * Inquiry button handler. It validates the first page, picks amount limits, encrypts card
     * numbers and amount with empty secret fields, and sends a transfer request whose result comes
     * back through onTransferResult.
     */
    @Override
    public final void onClick(View view) {
        // Dashes and commas are display formatting; for example "6037-9900-0000-0000" becomes 16
        // digits for the length check.
        String sourceCard = sourceCardInput.getText().toString().replace("-", "");
        String destCard = destCardInput.getText().toString().replace("-", "");
        String amount = amountInput.getText().toString().replace(",", "");
        // A typed card must have exactly 16 digits, but a picked saved card skips that check
        // because its field holds the display form.
        if ((sourceCard.length() != 16 && !savedCardSelected) || (destCard.length() != 16 && !destCardSelected) || amountInput.getText().length() <= 0) {
            Toast.makeText(activity, "لطفا اطلاعات را کامل وارد کنید", Toast.LENGTH_SHORT).show();
        } else if (amount.length() > 8) {
            Toast.makeText(activity, "لطفا مبلغ وارد شده را تصحیح کنید", Toast.LENGTH_SHORT).show();
        } else {
            int minAmount;
            int maxAmount;
            if (savedCardSelected) {
                minAmount = this.minAmount;
                maxAmount = this.maxAmount;
            } else {
                // For a typed card the limits come from the first six digits. If the min entry is
                // missing, unboxing null throws, leaving minAmount 10000 and maxAmount 30000000;
                // if only max is missing, the catch also resets minAmount to 10000.
                maxAmount = 30000000;
                try {
                    minAmount = cardData.getMinAmounts().get(sourceCard.substring(0, 6));
                    maxAmount = cardData.getMaxAmounts().get(sourceCard.substring(0, 6));
                } catch (Exception e) {
                    minAmount = 10000;
                }
            }

            // Limits are inclusive: an amount equal to minAmount or maxAmount passes.
            if (Integer.parseInt(amount) < minAmount) {
                Toast.makeText(activity, "مبلغ وارد شده کمتر از حد مجاز است", Toast.LENGTH_SHORT).show();
            } else if (Integer.parseInt(amount) > maxAmount) {
                Toast.makeText(activity, "مبلغ وارد شده بیش از حد مجاز است", Toast.LENGTH_SHORT).show();
            } else {
                // The secret fields are sent empty at this step; they are filled only in the
                // payment-page request.
                JSONObject passData = new JSONObject();

                try {
                    passData.put("Pan", sourceCard);
                    passData.put("DestPan", destCard);
                    passData.put("Amount", Integer.parseInt(amount));
                    passData.put("PIN2", "");
                    passData.put("CVV2", "");
                    passData.put("ExpY", "");
                    passData.put("ExpM", "");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Map<String, String> map = RsaEncryptor.parsePublicKey(cardData.getPublicKey());
                String encData = RsaEncryptor.encrypt(passData.toString(), map.get("Modulus"), map.get("Exponent"));
                CardTransferRequest transferRequest = new CardTransferRequest();
                transferRequest.setSessionId(sessionId);
                transferRequest.setEncryptedData(encData);
                // Saved-card tokens go alongside the encrypted payload, which still carries
                // whatever text is in the card fields.
                if (savedCardSelected) {
                    transferRequest.setSourceToken(savedToken);
                }
                if (destCardSelected) {
                    transferRequest.setDestToken(destCardToken);
                }

                // The inputs stay disabled and the button greyed until onTransferResult re-enables
                // them.
                inquiryButton.setEnabled(false);
                amountInput.setEnabled(false);
                sourceCardInput.setEnabled(false);
                destCardInput.setEnabled(false);
                inquiryButton.setBackgroundColor(Color.parseColor("#616161"));
                progressBar.setVisibility(View.VISIBLE);
                PaymentClient.getInstance(activity).sendTransferRequest(transferRequest, this);
            }
        }

    }


    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }


    /**
     * Keeps the bullet indicator in step with the page, whether it changed by swipe or by
     * setCurrentItem.
     */
    @Override
    public final void onPageSelected(int position) {
        updateDots(position);
    }


    @Override
    public final void onPageScrollStateChanged(int state) {

    }


    /**
     * Source-dropdown pick: stores the card's token, its amount limits by six-digit prefix and its
     * expiry, and marks the source as saved so onClick uses these fields instead of the typed
     * number.
     */
    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        savedToken = cardData.getSourceCards().get(position).getToken();
        Integer min = cardData.getMinAmounts().get(cardData.getSourceCards().get(position).getCardNumber().substring(0, 6));
        Integer max = cardData.getMaxAmounts().get(cardData.getSourceCards().get(position).getCardNumber().substring(0, 6));
        // an unknown bank gets the limits that a typed card of an unknown bank gets
        minAmount = min != null ? min : 10000;
        maxAmount = max != null ? max : 30000000;
        // The expiry is copied only when the card has one stored.
        if (cardData.getSourceCards().get(position).getExpMonth() != null) {
            expMonth = cardData.getSourceCards().get(position).getExpMonth();
            expYear = cardData.getSourceCards().get(position).getExpYear();
        }
        savedCardSelected = true;

        sourceCardInput.setText(cardData.getSourceCards().get(position).getDisplayPan());
        sourceBankPic.setVisibility(View.VISIBLE);
        // As with the destination logo, a missing prefix entry makes unboxing throw, and the
        // default logo is shown.
        try {
            sourceBankPic.setImageResource(bankLogos.get(cardData.getSourceCards().get(position).getCardNumber().substring(0, 6)));
            cardData.getSupportedBanks().get(cardData.getSourceCards().get(position).getCardNumber().substring(0, 6));

        } catch (Exception e) {
            sourceBankPic.setImageResource(R.drawable.default_bank_pec);
        }
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }
}

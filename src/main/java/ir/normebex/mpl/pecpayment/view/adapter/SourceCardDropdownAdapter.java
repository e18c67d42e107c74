/*
 * Binds saved cards to a dropdown list: each row shows the card's display number, a bank logo
 * picked from the first six digits of the full number, and a delete button. Tapping delete opens a
 * confirmation dialog. Confirming builds a CardDeleteRequest with the card number, the adapter's
 * token and the row position, and sends it through PaymentClient, which reports to the
 * CardToCardDialog callback. Rows are read from the adapter's own copy of the card list.
 */
package ir.normebex.mpl.pecpayment.view.adapter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ir.normebex.mpl.pecpayment.R;
import ir.normebex.mpl.pecpayment.model.CardDeleteRequest;
import ir.normebex.mpl.pecpayment.model.SavedCardItem;
import ir.normebex.mpl.pecpayment.request.PaymentClient;
import ir.normebex.mpl.pecpayment.view.CardToCardDialog;
import ir.normebex.mpl.pecpayment.view.CardToCardInitiator;

import java.util.ArrayList;
import java.util.HashMap;

public final class SourceCardDropdownAdapter extends ArrayAdapter {
    /**
     * Used as the Context for ArrayAdapter, for the row inflater, for the confirmation dialog and
     * for PaymentClient.
     */
    private final CardToCardInitiator context;
    private final int itemLayout;
    /**
     * Copy of the list given to the constructor; getCount, getItem and getView read from it, so
     * later changes to the caller's list are not reflected here.
     */
    private final ArrayList cards;
    /**
     * Sent with every delete request this adapter makes.
     */
    private String token;
    private CardToCardDialog callback;
    /**
     * Maps a six-digit card prefix to a bank logo drawable; several prefixes share a drawable.
     */
    private final HashMap<String, Integer> bankLogos = new HashMap<>();

    /**
     * token and callback are kept for the delete requests; resource is the row layout inflated in
     * getView.
     */
    public SourceCardDropdownAdapter(CardToCardInitiator context, int resource, ArrayList objects, String token, CardToCardDialog callback) {
        super(context, resource, objects);

        bankLogos.put("603799",R.drawable.bank_meli_iran_pec);
        bankLogos.put("589210",R.drawable.bank_sepah_pec);
        bankLogos.put("627648",R.drawable.bank_tosee_saderat_pec);
        bankLogos.put("207177",R.drawable.bank_tosee_saderat_pec);
        bankLogos.put("627961",R.drawable.bank_sanaat_o_maadan_pec);
        bankLogos.put("603770",R.drawable.bank_keshavarzi_pec);
        bankLogos.put("639217",R.drawable.bank_keshavarzi_pec);
        bankLogos.put("628023",R.drawable.bank_maskan_pec);
        bankLogos.put("627760",R.drawable.bank_post_nabk_pec);
        bankLogos.put("502908",R.drawable.bank_toose_taavon_pec);
        bankLogos.put("627412",R.drawable.bank_eghtesad_novin_pec);
        bankLogos.put("622106",R.drawable.bank_parsian_pec);
        bankLogos.put("627884",R.drawable.bank_parsian_pec);
        bankLogos.put("639194",R.drawable.bank_parsian_pec);
        bankLogos.put("639347",R.drawable.bank_pasargad_pec);
        bankLogos.put("502229",R.drawable.bank_pasargad_pec);
        bankLogos.put("627488",R.drawable.bank_karafarin_pec);
        bankLogos.put("502910",R.drawable.bank_karafarin_pec);
        bankLogos.put("621986",R.drawable.bank_saman_pec);
        bankLogos.put("639346",R.drawable.bank_sina_pec);
        bankLogos.put("639607",R.drawable.bank_sarmaye_pec);
        bankLogos.put("636214",R.drawable.bank_ayande_pec);
        bankLogos.put("502806",R.drawable.bank_shahr_pec);
        bankLogos.put("504706",R.drawable.bank_shahr_pec);
        bankLogos.put("502938",R.drawable.bank_dey_pec);
        bankLogos.put("603769",R.drawable.bank_saderat_pec);
        bankLogos.put("610433",R.drawable.bank_mellat_pec);
        bankLogos.put("991975",R.drawable.bank_mellat_pec);
        bankLogos.put("627353",R.drawable.bank_tejarat_pec);
        bankLogos.put("589463",R.drawable.bank_refah_pec);
        bankLogos.put("627381",R.drawable.bank_ansar_pec);
        bankLogos.put("505785",R.drawable.bank_iran_zamin_pec);
        bankLogos.put("585983",R.drawable.bank_tejarat_pec);
        bankLogos.put("636949",R.drawable.bank_hekmat_pec);
        bankLogos.put("505416",R.drawable.bank_gardeshgari_pec);
        bankLogos.put("606373",R.drawable.bank_gh_mehr);
        bankLogos.put("628157",R.drawable.bank_etebarie_tosee_pec);
        bankLogos.put("505801",R.drawable.bank_kosar_pec);
        bankLogos.put("639370",R.drawable.bank_mehr_pec);
        bankLogos.put("639599",R.drawable.bank_ghavamin_pec);
        bankLogos.put("170019",R.drawable.bank_meli_iran_pec);
        bankLogos.put("502937",R.drawable.bank_dey_pec);
        bankLogos.put("504172",R.drawable.bank_resalat_pec);
        bankLogos.put("505809",R.drawable.bank_khavar_pec);
        bankLogos.put("606256",R.drawable.bank_melal_pec);
        bankLogos.put("672041",R.drawable.bank_saman_pec);
        this.context = context;
        this.itemLayout = resource;
        this.cards = new ArrayList<>(objects);
        this.token=token;
        this.callback=callback;
    }

    @Override
    public final int getCount() {
        return cards.size();
    }

    @Override
    public final Object getItem(int position) {
        // Each element must be a SavedCardItem, or this cast throws ClassCastException.
        return (SavedCardItem) cards.get(position);
    }

    @Override
    public final long getItemId(int position) {
        // Positions double as ids, so an item's id changes if the list order changes.
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {

        try{
            if (convertView == null)
                convertView = context.getLayoutInflater().inflate(itemLayout, parent, false);

            SavedCardItem card = (SavedCardItem) cards.get(position);

            TextView cardNumber = (TextView) convertView.findViewById(R.id.crd_no);
            ImageView logo = (ImageView)convertView.findViewById(R.id.bank_logo);
            ImageView delete=(ImageView)convertView.findViewById(R.id.delete_card_btn);
            // The row shows getDisplayPan, while the logo lookup and the delete request use
            // getCardNumber.
            cardNumber.setText(card.getDisplayPan());
            // An unknown prefix or a number shorter than six characters gets the default logo,
            // and the row still gets its new delete listener below.
            try {
                logo.setImageResource(bankLogos.get(card.getCardNumber().substring(0,6)));
            } catch (Exception e) {
                logo.setImageResource(R.drawable.default_bank_pec);
            }

            // asks for confirmation, then requests removal of the saved card
            class DeleteCardListener implements DialogInterface.OnClickListener,View.OnClickListener
            {
                /**
                 * card and position are fixed when the row is bound, and the request later sends
                 * these values as they were then.
                 */
                private SourceCardDropdownAdapter adapter;
                private SavedCardItem card;
                private int position;

                DeleteCardListener(SourceCardDropdownAdapter adapter,SavedCardItem card,int position)
                {
                    this.adapter=adapter;
                    this.card=card;
                    this.position=position;
                }
                @Override
                public final void onClick(View v)
                {
                    // The positive button's handler is empty, so it only closes the dialog; the
                    // negative button gets this listener, so pressing it runs the dialog onClick
                    // below and starts the deletion.
                    new AlertDialog.Builder(adapter.context,R.style.AppCompatAlertDialogStyle).setTitle("هشدار").setMessage("آیا مایل به حذف کارت به شماره زیر از تمامی درگاه های نمونه هستید؟\n\n"+card.getDisplayPan()).setPositiveButton("انصراف", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {

                        }
                    }).setNegativeButton("ادامه",this).show();
                }

                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    // The adapter's token is sent, along with the row position, and
                    // the result goes to callback. This adapter's own list is not changed here.
                    CardDeleteRequest deleteRequest=new CardDeleteRequest();

                    deleteRequest.setCardNumber(card.getCardNumber());
                    deleteRequest.setToken(adapter.token);
                    deleteRequest.setPosition(position);
                    PaymentClient.getInstance(adapter.context).deleteCard(deleteRequest,adapter.callback);
                }
            }
            // A new listener replaces any set on a recycled row, so its delete button acts on the
            // card now shown.
            delete.setOnClickListener(new DeleteCardListener(this,card,position));
        }
        catch (Exception ex)
        {
            // Any failure while binding is only printed; the row is returned as far as it was
            // filled in, and if inflation itself failed, convertView is still null.
            ex.printStackTrace();
        }

        return convertView;
    }

}

/*
 * Builds the rows of a saved payment-card list, where each row shows a SavedCardItem's display pan
 * and a bank logo chosen by the first six characters of its card number. Each row's delete button
 * opens an alert dialog. The dialog button wired to DeleteClickListener builds a CardDeleteRequest
 * from the token, card number and row index and sends it through PaymentRequestManager, after
 * adding the PaymentCallback given here as a listener. Counts and rows come from the adapter's own
 * copy of the list.
 */
package ir.normebex.mpl.pecpayment.view.adapter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ir.normebex.mpl.pecpayment.R;
import ir.normebex.mpl.pecpayment.model.CardDeleteRequest;
import ir.normebex.mpl.pecpayment.model.SavedCardItem;
import ir.normebex.mpl.pecpayment.request.PaymentRequestManager;
import ir.normebex.mpl.pecpayment.view.PaymentCallback;
import ir.normebex.mpl.pecpayment.view.CardToCardInitiator;

import java.util.ArrayList;
import java.util.HashMap;

public final class PaymentCardAdapter extends ArrayAdapter {

  /**
   * The activity used as context for the superclass, the layout inflater, the dialog and
   * PaymentRequestManager.
   */
  private final CardToCardInitiator initiator;
  private final int layoutId;
  /**
   * Shallow copy made in the constructor. getCount, getItem and getView read it, so changes to the
   * caller's list after construction do not show.
   */
  private final ArrayList items;
  private String token;
  private PaymentCallback callback;

  /**
   * Keys are six-digit pan prefixes. An unknown prefix gets the default bank logo in getView.
   */
  private final HashMap<String, Integer> bankCodeMap = new HashMap();

  public PaymentCardAdapter(
      CardToCardInitiator initiator,
      int layoutId,
      ArrayList objects,
      String token,
      PaymentCallback callback) {

    // The superclass is given the original list, while the overridden methods use items instead.
    super(initiator, layoutId, objects);

    this.initiator = initiator;
    this.layoutId = layoutId;
    items = new ArrayList(objects);

    this.token = token;
    this.callback = callback;

    // card number prefix (first six digits) -> bank logo
    bankCodeMap.put("603799", R.drawable.bank_meli_iran_pec); // melli
    bankCodeMap.put("589210", R.drawable.bank_sepah_pec); // sepah
    bankCodeMap.put("627648", R.drawable.bank_tosee_saderat_pec); // tosee saderat
    bankCodeMap.put("207177", R.drawable.bank_tosee_saderat_pec); // tosee saderat
    bankCodeMap.put("627961", R.drawable.bank_sanaat_o_maadan_pec); // sanaat o madan
    bankCodeMap.put("603770", R.drawable.bank_keshavarzi_pec); // keshavarzi
    bankCodeMap.put("639217", R.drawable.bank_keshavarzi_pec); // keshavarzi
    bankCodeMap.put("628023", R.drawable.bank_maskan_pec); // maskan
    bankCodeMap.put("627760", R.drawable.bank_post_nabk_pec); // post bank
    bankCodeMap.put("502908", R.drawable.bank_toose_taavon_pec); // toose
    bankCodeMap.put("627412", R.drawable.bank_eghtesad_novin_pec); // eghtesaad novin
    bankCodeMap.put("622106", R.drawable.bank_parsian_pec);
    bankCodeMap.put("627884", R.drawable.bank_parsian_pec);
    bankCodeMap.put("639194", R.drawable.bank_parsian_pec);
    bankCodeMap.put("639347", R.drawable.bank_pasargad_pec); // pasargard
    bankCodeMap.put("502229", R.drawable.bank_pasargad_pec); // pasargard
    bankCodeMap.put("627488", R.drawable.bank_karafarin_pec); // karafarin
    bankCodeMap.put("502910", R.drawable.bank_karafarin_pec); // karafarin
    bankCodeMap.put("621986", R.drawable.bank_saman_pec); // saman
    bankCodeMap.put("639346", R.drawable.bank_sina_pec); // sina
    bankCodeMap.put("639607", R.drawable.bank_sarmaye_pec); // sarmaye
    bankCodeMap.put("636214", R.drawable.bank_ayande_pec); // ayande
    bankCodeMap.put("502806", R.drawable.bank_shahr_pec); // shahr
    bankCodeMap.put("504706", R.drawable.bank_shahr_pec); // shahr
    bankCodeMap.put("502938", R.drawable.bank_dey_pec); // dey
    bankCodeMap.put("603769", R.drawable.bank_saderat_pec); // saderat
    bankCodeMap.put("610433", R.drawable.bank_mellat_pec); // mellat
    bankCodeMap.put("991975", R.drawable.bank_mellat_pec); // mellat
    bankCodeMap.put("627353", R.drawable.bank_tejarat_pec); // tejarat
    bankCodeMap.put("589463", R.drawable.bank_refah_pec); // refah
    bankCodeMap.put("627381", R.drawable.bank_ansar_pec); // ansar
    bankCodeMap.put("505785", R.drawable.bank_iran_zamin_pec); // iran zamin
    bankCodeMap.put("585983", R.drawable.bank_tejarat_pec); // tejarat
    bankCodeMap.put("636949", R.drawable.bank_hekmat_pec); // hekmat
    bankCodeMap.put("505416", R.drawable.bank_gardeshgari_pec); // gardeshgari
    bankCodeMap.put("606373", R.drawable.bank_gh_mehr); // gh-e-mehr
    bankCodeMap.put("628157", R.drawable.bank_etebarie_tosee_pec); // etebarie tosee
    bankCodeMap.put("505801", R.drawable.bank_kosar_pec); // kosar
    bankCodeMap.put("639370", R.drawable.bank_mehr_pec); // mehr
    bankCodeMap.put("639599", R.drawable.bank_ghavamin_pec); // ghavamin
    bankCodeMap.put("170019", R.drawable.bank_meli_iran_pec); // meli iran
    bankCodeMap.put("502937", R.drawable.bank_dey_pec); // dey
    bankCodeMap.put("504172", R.drawable.bank_resalat_pec); // resalat
    bankCodeMap.put("505809", R.drawable.bank_khavar_pec); // khavar
    bankCodeMap.put("606256", R.drawable.bank_melal_pec); // melal
    bankCodeMap.put("672041", R.drawable.bank_saman_pec); // saman
  }

  @Override
  public int getCount() {
    return items.size();
  }

  @Override
  public Object getItem(int i) {
    // Callers receive an Object, and the cast throws ClassCastException if the list holds another
    // type.
    return (SavedCardItem) items.get(i);
  }

  @Override
  public long getItemId(int i) {
    // Ids are row indexes, so an id names a different card once the list changes.
    return i;
  }

  /**
   * Handles the row's delete button by showing the dialog, and the dialog button by sending the
   * request. The item and index are fixed when getView creates it.
   */
  private class DeleteClickListener implements DialogInterface.OnClickListener, View.OnClickListener
  {
    private PaymentCardAdapter adapter;
    private SavedCardItem item;
    private int position;

    /**
     * getView passes the enclosing adapter as adapter, so adapter.token and
     * PaymentCardAdapter.this refer to the same instance.
     */
    DeleteClickListener( PaymentCardAdapter adapter, SavedCardItem item, int position)
    {
      this.adapter = adapter;
      this.item = item;
      this.position = position;
    }

    @Override
    public void onClick(View v) {

      // The activity is the dialog's context. The button set with setPositiveButton has an empty
      // handler and only closes the dialog, while the one set with setNegativeButton calls this
      // listener's other onClick.
      new AlertDialog.Builder(PaymentCardAdapter.this.initiator, R.style.AppCompatAlertDialogStyle)
          .setTitle("هشدار")
          .setMessage("آیا مایل به حذف کارت به شماره زیر از تمامی درگاه های آلفا هستید؟\n" + "\n" + item.getDisplayPan())
          .setPositiveButton("انصراف", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
          })
          .setNegativeButton("ادامه", this)
          .show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
      CardDeleteRequest reqBody = new CardDeleteRequest();
      reqBody.setCardNumber(item.getCardNumber());
      reqBody.setToken(adapter.token);

      // The index from the last bind. getView replaces the listener on each bind, so it tracks the
      // row as drawn.
      reqBody.setPosition(position);

      // reinitialize runs on every confirm before the instance is fetched, and the callback is added each
      // time; repeated deletes may therefore add the same listener more than once.
      PaymentRequestManager.reinitialize(PaymentCardAdapter.this.initiator);
      PaymentRequestManager.getInstance(PaymentCardAdapter.this.initiator).addListener(PaymentCardAdapter.this.callback);
      // The outcome arrives through the manager's listeners, and this call leaves the list
      // unchanged.
      PaymentRequestManager.getInstance(PaymentCardAdapter.this.initiator).sendDeleteCardRequest(reqBody);
    }
  }

  @Override
  public View getView(int position, View view, ViewGroup viewGroup) {
    // Binding errors are logged and the row stays partly bound.
    try {
      if (view == null) {
        // Inflates only when no recycled row is offered. A recycled row has its text, logo and
        // listener all rebound below.
        LayoutInflater inflater = initiator.getLayoutInflater();
        view = inflater.inflate(layoutId, viewGroup, false);
      }
      final SavedCardItem item = (SavedCardItem) items.get(position);

      TextView cardNo = view.findViewById(R.id.crd_no);
      ImageView bankLogo = view.findViewById(R.id.bank_logo);
      ImageView delete = view.findViewById(R.id.delete_card_btn);

      cardNo.setText(item.getDisplayPan());
      // Example: pan "6104331111111111" gives key "610433". A pan under six characters or an
      // unknown prefix gets the default logo, and the delete listener is still set.
      try {
        bankLogo.setImageResource(bankCodeMap.get(item.getCardNumber().substring(0, 6)));
      } catch (Exception e) {
        bankLogo.setImageResource(R.drawable.default_bank_pec);
      }
      // A new listener on every bind stops a recycled row from deleting the card it showed
      // earlier.
      delete.setOnClickListener(new DeleteClickListener(this, item, position));
    }
    catch (Exception ex)
    {
      // If inflation failed, view is still null and null is returned.
      ex.printStackTrace();
    }

    return view;
  }
}

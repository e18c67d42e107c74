/*
 * Feeds a RecyclerView from a list of drawable resource ids, and each row inflates
 * ctc_banklist_item and shows one id in its bankImg image. onCreateViewHolder builds a
 * BankViewHolder that finds the ImageView once, and onBindViewHolder reuses that reference on
 * every rebind.
 */
package ir.normebex.mpl.pecpayment.view.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import ir.normebex.mpl.pecpayment.R;

import java.util.ArrayList;

public final class BankLogoAdapter extends RecyclerView.Adapter {

  private ArrayList<Integer> logoIds;

  public BankLogoAdapter(
      ArrayList<Integer> logoIds)
  {
    this.logoIds = logoIds;
  }

  @Override
  public int getItemCount() {
    return logoIds.size();
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View listRoot = LayoutInflater.from(parent.getContext()).inflate(R.layout.ctc_banklist_item, parent, false);
    BankViewHolder holder = new BankViewHolder(listRoot);
    return holder;
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder rawHolder, int position) {
    BankViewHolder holder = (BankViewHolder) rawHolder;
    // The list value is a drawable resource id, passed straight to setImageResource.
    Integer bankId = logoIds.get(position);
    holder.logoView.setImageResource(bankId);
  }

  public final class BankViewHolder extends RecyclerView.ViewHolder {

    public ImageView logoView;

    public BankViewHolder(View root)
    {
      super(root);

      // Looked up once per inflated row, so recycled rows skip the search.
      this.logoView = root.findViewById(R.id.bankImg);
    }
  }
}

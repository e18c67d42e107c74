/*
 * Supplies ViewPager pages from an array of layout ids, one page per id. Each new page's root view
 * is handed to a matching init method on the CardToCardDialog. That root view also serves as the
 * page key.
 */
package ir.normebex.mpl.pecpayment.view.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ir.normebex.mpl.pecpayment.view.CardToCardDialog;
import ir.normebex.mpl.pecpayment.view.CardToCardInitiator;

public final class CardPagerAdapter extends PagerAdapter {

  private CardToCardInitiator initiator;
  private LayoutInflater inflater;
  private View currentView;
  private int[] layoutIds;
  private CardToCardDialog pageCallback;

  public CardPagerAdapter(CardToCardInitiator initiator, int[] layoutIds, CardToCardDialog pageCallback)
  {
    this.initiator = initiator;
    this.layoutIds = layoutIds;
    this.pageCallback = pageCallback;
  }

  @Override
  public Object instantiateItem(ViewGroup container, int position) {
    inflater = (LayoutInflater) initiator.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View view = inflater.inflate(layoutIds[position], container, false);
    container.addView(view);
    // Holds the page instantiated most recently, and a ViewPager may instantiate neighbouring
    // pages before they are shown.
    currentView = view;

    // Only indexes 0 to 3 get an init call. A layout at index 4 or beyond is added without one.
    if (position == 0)
      pageCallback.initBankViews(currentView);
    else if (position == 1)
      pageCallback.initConfirmViews(currentView);
    else if (position == 2)
      pageCallback.initPaymentViews(currentView);
    else if (position == 3)
      pageCallback.initResultViews(currentView);
    return view;
  }

  @Override
  public int getCount() {
    return layoutIds.length;
  }

  @Override
  public void destroyItem(ViewGroup container, int position, Object object) {
    container.removeView((View) object);
  }

  @Override
  public boolean isViewFromObject(View view, Object object) {
    // Identity works because instantiateItem returns the inflated view itself as the key.
    return view == object;
  }
}

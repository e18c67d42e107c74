/*
 * Shows the top-up purchase history as a list. Each row shows either an operator icon or a delete
 * checkbox, chosen by the item's state code, along with the phone, date and formatted amount.
 * Checkbox taps record the choice on the item and in the shared G.markedIds list, then switch the
 * toolbar's mark-all and unmark-all labels. Tapping a row opens a details dialog with the purchase
 * status, text or screenshot sharing, and a buy-again panel. That panel's gateway buttons come
 * from a JSON list in shared preferences, and each button hands the purchase to a USSD, online or
 * web-service purchase flow.
 */
package com.brineno.app.charge.adapter;

import android.app.Dialog;
import android.content.Context;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brineno.app.charge.G;
import com.brineno.app.charge.activity.ToolbarActivity;
import com.brineno.app.charge.util.PurchaseFlow.OnlinePurchase;
import com.brineno.app.charge.util.PurchaseFlow.UssdPurchase;
import com.brineno.app.charge.util.PurchaseFlow.WebservicePurchase;
import com.brineno.app.charge.model.TopUpItem;
import com.brineno.app.res_2082.R;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;

public class TopUpAdapter extends ArrayAdapter<TopUpItem>
{
	public TopUpAdapter ( ArrayList<TopUpItem> items ) {
		super ( G.appContext , R.layout.adapter_top_up , items );
	}
	
	/**
	 * One holder exists per inflated row and lives in its tag, so its fields, including
	 * banksHidden, persist across every item later bound to that row.
	 */
	private static class TopUpViewHolder {
		ImageView   operatorImage;
		TextView    phoneText;
		TextView    amountText;
		TextView    dateText;
		LinearLayout statusLayout;
		LinearLayout buttonRoot;
		CheckBox deleteCheck;
		
		public TopUpViewHolder( View convertView ) {
			operatorImage = convertView.findViewById ( R.id.ImageOperator );
			phoneText     = convertView.findViewById ( R.id.TextPhone );
			amountText    = convertView.findViewById ( R.id.TextAmount );
			dateText      = convertView.findViewById ( R.id.TextDate );
			statusLayout  = convertView.findViewById ( R.id.LayoutStatus );
			buttonRoot    = convertView.findViewById ( R.id.ButtonRoot );
			deleteCheck    = convertView.findViewById ( R.id.chkDelete );
		}
		
		/**
		 * Lives on the holder, so every dialog opened from this row shares the one flag.
		 */
		boolean banksHidden     = true;
		/**
		 * Default-locale grouping, e.g. 20000 becomes "20,000" in a locale that groups with
		 * commas.
		 */
		NumberFormat amountFormat = NumberFormat.getNumberInstance ();
		
		public void bind ( ArrayAdapter<TopUpItem> adapter , TopUpItem item , int position ) {
			// For states "1" and "3" the unchecked value set here is replaced below by
			// item.checked; only "2" keeps its forced tick.
			switch ( item.state ) {
				case "1":
					deleteCheck.setVisibility ( View.VISIBLE );
					operatorImage.setVisibility ( View.GONE );
					deleteCheck.setChecked ( false );
					break;
				case "2":
					deleteCheck.setVisibility ( View.VISIBLE );
					operatorImage.setVisibility ( View.GONE );
					deleteCheck.setChecked ( true );
					break;
				case "3":
					deleteCheck.setVisibility ( View.VISIBLE );
					operatorImage.setVisibility ( View.GONE );
					deleteCheck.setChecked ( false );
					break;
				case "5": // check state changed by user
					deleteCheck.setVisibility ( View.VISIBLE );
					operatorImage.setVisibility ( View.GONE );
					break;
				case "0":
				default:
					deleteCheck.setVisibility ( View.GONE );
					// The case "0" label shares this branch with every unlisted state, so an
					// unknown state shows the operator icon and hides the checkbox.
					operatorImage.setVisibility ( View.VISIBLE );
					deleteCheck.setChecked ( false );
			}
			
			// State "2" keeps the forced tick set above; every other state, including "5", takes
			// the checkbox value from item.checked so a recycled row shows this item's choice,
			// not the previous one's.
			if ( !item.state.equals ( "2" ) )
				deleteCheck.setChecked ( item.checked );
			
			deleteCheck.setOnClickListener ( new View.OnClickListener ()
			{
				@Override
				public void onClick ( View view )
				{
					CheckBox chkDelete = ( CheckBox ) view;
					item.checked = chkDelete.isChecked ();
					// Marking the item "5" keeps later binds from overriding the user's tick,
					// since that branch leaves the checkbox as checked sets it.
					item.state = "5";
					// G.markedIds holds ids as strings, so the remove call matches by equals on
					// the same String.valueOf form that add used.
					if ( item.checked )
						G.markedIds.add ( String.valueOf ( item.id ) );
					else
						G.markedIds.remove ( String.valueOf ( item.id ) );
					
					// Sorting is by string order, so "10" comes before "9".
					Collections.sort ( G.markedIds );
					// Equal sizes are taken to mean every row is marked, which switches the
					// toolbar to offer unmark-all.
					if ( G.markedIds.size () == adapter.getCount () ) {
						ToolbarActivity.markAllText.setVisibility ( View.GONE );
						ToolbarActivity.unmarkAllText.setVisibility ( View.VISIBLE );
					}
					if ( G.markedIds.isEmpty () ) {
						ToolbarActivity.markAllText.setVisibility ( View.VISIBLE );
						ToolbarActivity.unmarkAllText.setVisibility ( View.GONE );
					}
				}
			} );
			
			// Builds a drawable name from the operator, e.g. "MCI!" becomes "operator_mci";
			// "WiMax" is sent to the mtn icon instead.
			String operatorFile = item.operatorName.toLowerCase ().replace ( "!" , "" );
			if ( item.operatorName.equals ( "WiMax" ) )
				operatorFile = "mtn";
			int operatorIconId = G.appResources.getIdentifier ( "operator_" + operatorFile , "drawable" , G.currentActivity.getPackageName () );
			operatorImage.setImageResource ( operatorIconId );
			phoneText.setText ( item.phone );
			dateText.setText ( item.date );
			// item.amount must hold plain digits; anything else makes parseInt throw a
			// NumberFormatException during binding.
			final int amount = Integer.parseInt ( item.amount );
			amountText.setText ( amountFormat.format ( amount ) );
			// The list strip is green whatever the status; the dialog is where success or failure
			// is shown.
			statusLayout.setBackgroundResource ( R.color.green );
			
			buttonRoot.setOnClickListener ( new View.OnClickListener ()
			{
				@Override
				public void onClick ( View v )
				{
					// Each tap builds a fresh dialog, so no views or listeners carry over from an
					// earlier one.
					final Dialog dialog = new Dialog ( G.currentActivity , R.style.BrineNoTranslucent );
					dialog.requestWindowFeature ( Window.FEATURE_NO_TITLE );
					dialog.setCancelable ( true );
					dialog.setCanceledOnTouchOutside ( true );
					dialog.setContentView ( R.layout.dialog_topup );
					G.fitDialogWidth ( dialog );
					
					RelativeLayout layoutStatus = ( RelativeLayout ) dialog.findViewById ( R.id.layoutStatus );
					LinearLayout   banksLayout  = ( LinearLayout ) dialog.findViewById ( R.id.layoutBanks );
					
					TextView textStatus        = ( TextView ) dialog.findViewById ( R.id.TextStatus );
					TextView textOperator      = ( TextView ) dialog.findViewById ( R.id.TextOperator );
					TextView textPhone         = ( TextView ) dialog.findViewById ( R.id.TextPhone );
					TextView textAmount        = ( TextView ) dialog.findViewById ( R.id.TextAmount );
					TextView textDate          = ( TextView ) dialog.findViewById ( R.id.TextDate );
					TextView textType          = ( TextView ) dialog.findViewById ( R.id.TextType );
					TextView txtType           = ( TextView ) dialog.findViewById ( R.id.txtType );
					TextView txtrefId          = ( TextView ) dialog.findViewById ( R.id.TextrefId );
					Button buyAgainButton      = ( Button ) dialog.findViewById ( R.id.btnBuyAgain );
					ImageView shareButton      = ( ImageView ) dialog.findViewById ( R.id.imgShare );
					
					String type;
					if ( item.isOffline ) {
						type = G.appContext.getString ( R.string.offline );
					} else {
						type = G.appContext.getString ( R.string.online );
					}
					
					// The lowercased operator name is used as a string resource name; a "!" marks
					// a variant, e.g. "mtn!" looks up "mtn_amazing".
					int operatorNameId = G.appResources.getIdentifier ( item.operatorName.toLowerCase () , "string" , G.currentActivity.getPackageName () );
					
					if ( item.operatorName.contains ( "!" ) ) {
						operatorNameId = G.appResources.getIdentifier (
								item.operatorName.toLowerCase ().replace ( "!" , "_amazing" ) , "string" ,
								G.appContext.getPackageName () );
					}
					
					// The captions are read from the dialog labels while they still hold their
					// layout text; the setText calls further down overwrite those labels, so this
					// must run first.
					String shareString =
							G.appResources.getString ( R.string.charge_topup ) + "\n" +
					textOperator.getText ().toString () + ": " +
					G.appResources.getString ( operatorNameId ) + "\n" +
					textPhone.getText ().toString () + ": " + item.phone + "\n" +
					textAmount.getText ().toString () + ": " + G.formatWithCommas ( item.amount ) +
					" " + G.appResources.getString ( R.string.tooman ) + "\n" +
					textDate.getText ().toString () + ": " + item.date + "\n" +
					textType.getText ().toString () + ": " + type + "\n" +
					txtrefId.getText ().toString () + ": " + item.referenceId;
					
					shareButton.setOnClickListener ( new View.OnClickListener ()
					{
						@Override
						public void onClick ( View view )
						{
							final Dialog shareDialog = new Dialog ( G.currentActivity );
							shareDialog.requestWindowFeature ( Window.FEATURE_NO_TITLE );
							shareDialog.setCancelable ( true );
							shareDialog.setCanceledOnTouchOutside ( true );
							shareDialog.setContentView ( R.layout.dialog_share );
							
							LinearLayout buttonText  = ( LinearLayout ) shareDialog.findViewById ( R.id.layoutShareText );
							LinearLayout buttonImage = ( LinearLayout ) shareDialog.findViewById ( R.id.layoutShareImage );
							
							buttonText.setOnClickListener ( new View.OnClickListener ()
							{
								@Override
								public void onClick ( View v )
								{
									// The app name wrapped in guillemets is passed as the share
									// title.
									G.shareText ( "«" + G.appName + "»" , shareString );
								}
							} );
							
							buttonImage.setOnClickListener ( new View.OnClickListener ()
							{
								@Override
								public void onClick ( View view )
								{
									// Passes the dialog together with the current visibility of
									// the buy-again button and the bank panel.
									G.takeScreenshot ( dialog , buyAgainButton.getVisibility () , banksLayout.getVisibility () );
								}
							} );
							
							shareDialog.show ();
						}
					} );
					
					if ( item.isOffline ) {
						txtType.setText ( G.appContext.getString ( R.string.offline ) );
					} else {
						txtType.setText ( G.appContext.getString ( R.string.online ) );
					}
					
					// Only status "100" counts as success; every other value gets the red header.
					if ( item.status.equals ( "100" ) ) {
						layoutStatus.setBackgroundResource ( R.drawable.dialog_header_green );
						textStatus.setText ( G.appResources.getString ( R.string.success ) );
					} else {
						layoutStatus.setBackgroundResource ( R.drawable.dialog_header_red );
						textStatus.setText ( G.appResources.getString ( R.string.unsuccess ) );
					}
					textOperator.setText ( G.appResources.getString ( operatorNameId ) );
					textPhone.setText ( item.phone );
					textAmount.setText ( amountFormat.format ( amount ) );
					textDate.setText ( item.date );
					// Appending "" turns referenceId into text whatever its type.
					txtrefId.setText ( item.referenceId + "" );
					
					// A freshly built dialog is never showing yet, so this resets banksHidden to
					// true and the first tap on the buy-again button opens the bank list.
					if ( !dialog.isShowing() )
						banksHidden = true;
					
					// One vibrator serves both the buy-again button and the gateway buttons.
					final Vibrator vibrator = ( Vibrator ) G.appContext.getSystemService ( Context.VIBRATOR_SERVICE );
					
					buyAgainButton.setOnClickListener ( new View.OnClickListener ()
					{
						@Override
						public void onClick ( View view )
						{
							vibrator.vibrate ( 30 );
							
							// Each tap flips the bank panel, the button text and the flag together.
							if ( banksHidden ) {
								banksLayout.setVisibility ( View.VISIBLE );
								buyAgainButton.setText ( G.appResources.getString ( R.string.closing ) );
								banksHidden = false;
							} else {
								banksLayout.setVisibility ( View.GONE );
								buyAgainButton.setText ( G.appResources.getString ( R.string.buy_again ) );
								banksHidden = true;
							}
						}
					} );
					
					// Each gateway name maps to a view id "Bank" + name; names other than USSD and
					// Mobile all map to BankInternet, so ["USSD","Zarinpal"] shows BankUSSD and
					// BankInternet.
					try {
						//generating payment gateway select buttons dynamically
						String chargeGateway = G.appContext.getSharedPreferences ( "share_preferences" , Context.MODE_PRIVATE )
								.getString ( "payment_gateways" , G.ussdTypesJson );
						
						LinearLayout button;
						JSONArray jsonArray = new JSONArray ( chargeGateway );
						for ( int i = 0 ; i < jsonArray.length () ; i++ ) {
							String buttonName   = "Bank" + jsonArray.get ( i );
							// equals is called on the raw JSON value, so a non-string entry never
							// matches and falls through to BankInternet.
							if (!jsonArray.get(i).equals("USSD") && !jsonArray.get(i).equals("Mobile"))
								buttonName = "BankInternet";
							
							final int bankId = G.appResources.getIdentifier ( buttonName , "id" , G.appContext.getPackageName () );
							// getIdentifier returns 0 when no id has that name, and such entries
							// are skipped.
							if ( bankId != 0 ) {
								button = ( LinearLayout ) dialog.findViewById ( bankId );
								button.setVisibility ( View.VISIBLE );
								button.setOnClickListener ( new View.OnClickListener ()
								{
									@Override
									public void onClick ( View view )
									{
										vibrator.vibrate ( 30 );
										// The dialog is closed before the purchase flow starts.
										dialog.dismiss ();
										
										// Recovers the gateway from the id name, e.g. "BankUSSD"
										// becomes "USSD".
										String gatewayType = view.getResources ().getResourceEntryName ( bankId ).replace ( "Bank" , "" );
										
										UssdPurchase     ussdPurchase     = new UssdPurchase ();
										OnlinePurchase   onlinePurchase   = new OnlinePurchase ();
										WebservicePurchase webservicePurchase = new WebservicePurchase ();
										
										switch ( gatewayType ) {
											case "Mobile":
												// Uses the user's stored phone and email; either
												// defaults to an empty string if it is not saved.
												webservicePurchase.topup ( item.operatorName , item.amount , item.phone , G.userInfoPrefs.getString ( "phone" , "" ) , G.userInfoPrefs.getString ( "email" , "" ) );
												break;
											
											case "USSD":
												ussdPurchase.dialTopup ( item.phone , item.operatorName , item.amount );
												break;
											
											case "Internet":
												onlinePurchase.onlineTopup ( item.phone , item.operatorName , item.amount , G.userInfoPrefs.getString ( "email" , "" ) ,"" );
												break;
											case "Zarinpal":
												onlinePurchase.onlineTopup ( item.phone , item.operatorName , item.amount , G.userInfoPrefs.getString ( "email" , "" ) ,"Zarinpal" );
												break;
										}
										
									}
								} );
							}
						}
					} catch ( JSONException ex ) {
						// Malformed JSON stops button setup partway; buttons made before the error
						// stay visible and the dialog still opens.
						ex.printStackTrace ();
						Log.i ( "LOG" , "payment gateway exception in topup adapter: " , ex );
					}
					dialog.show ();
				}
			} );
		}
	}
	
	@Override
	public View getView ( int position , View convertView , ViewGroup parent ) {
		final TopUpItem item = getItem ( position );
		TopUpViewHolder holder;
		// Inflation and the holder lookup happen only when no row is recycled; otherwise the
		// holder comes back from the tag.
		if ( convertView == null ) {
			convertView = G.layoutInflater.inflate ( R.layout.adapter_top_up , parent , false );
			holder = new TopUpViewHolder ( convertView );
			convertView.setTag ( holder );
		} else {
			holder = ( TopUpViewHolder ) convertView.getTag ();
		}
		// Every call rebinds, because a recycled row still shows the previous item's data and
		// listeners.
		holder.bind ( this , item , position );
		return convertView;
	}
	
}

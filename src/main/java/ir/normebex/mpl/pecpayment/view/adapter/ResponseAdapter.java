/*
 * Lists ResponseField key-value pairs, one item_list_final_response row each, writing the key and
 * value into two TextViews. The list is kept by reference rather than copied.
 */
package ir.normebex.mpl.pecpayment.view.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import ir.normebex.mpl.pecpayment.R;
import ir.normebex.mpl.pecpayment.model.ResponseField;

import java.util.ArrayList;

public final class ResponseAdapter extends BaseAdapter {
	private ArrayList items;
	private Activity context;
	private Activity activity;

	public ResponseAdapter(Activity context, Activity activity, ArrayList items) {
		this.context = context;
		this.items = items;
		this.activity = activity;

	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return (ResponseField) items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids do not tell rows apart.
		return 0;
	}

	private View lastConvertView;

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Stores the argument before any inflation, so it is null whenever a new row is inflated.
		this.lastConvertView = convertView;
		if(convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(activity);
			// The inflater comes from the second constructor argument, and the row is inflated
			// with no parent.
			convertView = inflater.inflate(R.layout.item_list_final_response,null);
		}
		TextView keyView = (TextView)convertView.findViewById(R.id.ResponseKey);
		TextView valueView = (TextView)convertView.findViewById(R.id.ResponseValue);
		keyView.setText(((ResponseField) items.get(position)).getKey());
		valueView.setText(((ResponseField) items.get(position)).getValue());
		return convertView;
	}
}

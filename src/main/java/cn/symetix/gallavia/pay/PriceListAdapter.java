/*
 * Lists pay price options, one row per order entry showing only its text field. Recycled rows are
 * reused through a tag-held ViewHolder.
 */
package cn.symetix.gallavia.pay;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.symetix.gonghui.R;

import com.garretra.kshare.adapter.ArrayListAdapter;
import com.garretra.kshare.requestobjs.PayOderInfo;

public class PriceListAdapter extends ArrayListAdapter<PayOderInfo> {
	private static final String TAG = "OrderAdapter";

	public PriceListAdapter(Activity c) {
		super(c);
	}


	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PayOderInfo payOderInfo = (PayOderInfo) getItem(position);
		View view = null;
		ViewHolder holder = null;
		// Rows without a tag get a fresh inflate, while rows tagged with anything other than this
		// ViewHolder are returned as they are, leaving their content untouched.
		if (convertView == null || convertView.getTag() == null) {
			view = mInflater.inflate(R.layout.item_pay_price_v4, null);
			holder = createHolder(view);
			view.setTag(holder);
		} else if (convertView.getTag() instanceof ViewHolder) {
			view = convertView;
			holder = (ViewHolder) view.getTag();
		} else
			return convertView;
		
		holder.pay_price.setText(payOderInfo.text);
		
		return view;
	}

	/**
	 * Looks up the single price TextView once per inflated row, so rebinding a reused row skips
	 * findViewById.
	 */
	private ViewHolder createHolder(View convertView) {
		ViewHolder holder = new ViewHolder();
		holder.pay_price = (TextView)convertView.findViewById(R.id.pay_price);
		return holder;
	}
	
	private static class ViewHolder {
		public TextView pay_price;
	}
}

/*
 * Backs a list of pay order entries, inflating one row per entry that shows its amount and subject
 * text. getView reuses a recycled row only when its tag holds this adapter's ViewHolder, so the
 * two view lookups in createHolder run once per inflated row. Item clicks are only logged.
 */
package cn.symetix.gallavia.pay;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import cn.symetix.gonghui.R;

import com.garretra.kshare.adapter.ArrayListAdapter;
import com.garretra.kshare.requestobjs.PayOderInfo;
import com.garretra.kshare.utils.ULog;

public class PayEventNoticeAdapter extends ArrayListAdapter<PayOderInfo> implements AdapterView.OnItemClickListener {
	private static final String TAG = "PayEventNoticeAdapter";
	
	int[] colorvalues = new int[]{
			-96875,
			-536462,
			-7413303,
			-4986540,
			-1728029
	};
	
	private int getColor(int position){
		// Wraps the position around the five-entry table, so position 7 maps to index 2 and rows
		// cycle through the same values.
		int item = position%colorvalues.length;
		return colorvalues[item];
	}
	
	public PayEventNoticeAdapter(Activity c) {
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
		// The id is the position itself, so ids shift whenever entries are added or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PayOderInfo payOderInfo = (PayOderInfo) getItem(position);
		View view = null;
		ViewHolder holder = null;
		// A recycled row with no tag is treated as missing and a new one is inflated.
		if (convertView == null || convertView.getTag() == null) {
			view = mInflater.inflate(R.layout.charge_listview_item, null);
			holder = createHolder(view);
			view.setTag(holder);
		} else if (convertView.getTag() instanceof ViewHolder) {
			view = convertView;
			holder = (ViewHolder) view.getTag();
		} else
			return convertView;
		holder.orderAmount.setText(payOderInfo.amount);
		holder.orderText.setText(payOderInfo.subject);
		
		return view;
	}

	private ViewHolder createHolder(View convertView) {
		ViewHolder holder = new ViewHolder();
		holder.orderAmount= (TextView)convertView.findViewById(R.id.crash_amount);
		holder.orderText = (TextView) convertView.findViewById(R.id.crash_text);
		return holder;
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view,
			final int position, final long id) {
		ULog.d(TAG, "POSITION:"+position+",id:"+id);
	}
	private static class ViewHolder {
		public TextView orderAmount;
		public TextView orderText;
	}
}

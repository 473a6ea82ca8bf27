/*
 * Binds PayOderInfo records to rows of a list, showing the amount bought, the price, a status
 * label and the pay time. getView reuses a recycled row through the ViewHolder stored in its tag,
 * or inflates a new row and caches its four TextViews with createHolder. getPayStatusStr turns the
 * numeric status into a label. The item list and the inflater come from ArrayListAdapter, and the
 * data is filled by the fragment that owns the adapter.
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
import com.garretra.kshare.utils.DateUtil;
import com.garretra.kshare.utils.ULog;

public class OrderAdapter extends ArrayListAdapter<PayOderInfo> implements
		AdapterView.OnItemClickListener {
	private static final String	TAG				= "OrderAdapter";
	/**
	 * Five ARGB colours. getColor cycles through them by position, so position 7 gets index 2.
	 */
	int[]						colorvalues		= new int[] { 0xfffe8595,
														        0xfff7d072,
														        0xff8ee1c9,
														        0xffb3e954,
														        0xffe5a1e3 };

	public OrderAdapter(Activity c) {
		super(c);
	}

	private int getColor(int position) {
		int item = position % colorvalues.length;
		return colorvalues[item];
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
		ViewHolder holder = null;

		// A recycled row whose tag is not a ViewHolder is returned as it is, without binding this
		// position's data.
		if (convertView != null && convertView.getTag() != null) {
			if (!(convertView.getTag() instanceof ViewHolder)) {
				return convertView;
			}
			holder = (ViewHolder) convertView.getTag();
		} else {
			// New rows get their holder stored in the tag, so later reuse skips the findViewById
			// lookups.
			convertView = mInflater.inflate(R.layout.item_pay_order_v4, null);
			holder = createHolder(convertView);
			convertView.setTag(holder);
		}

		holder.orderSubject.setText("购买爱币："+payOderInfo.amount+"枚");
		holder.orderTotalFee.setText("支付金额：" + payOderInfo.price + "元");
		holder.orderStatus.setText(getPayStatusStr(payOderInfo.payStatus));
		holder.orderTime.setText(DateUtil.convertTimeTime(payOderInfo.payTime));

		return convertView;
	}

	/**
	 * Only 1 and 2 have their own labels. Status 3, status 4 and any other value, including
	 * unknown ones, all get the default label.
	 */
	private String getPayStatusStr(int payStatus) {
		String s = "处理中";
		switch (payStatus) {
		case 1:
			s = "未支付";
			break;
		case 2:
			s = "支付成功";
			break;
		case 3:
		case 4:
		default:
			s = "处理中";
			break;
		}
		return s;
	}

	private ViewHolder createHolder(View convertView) {
		ViewHolder holder = new ViewHolder();
		holder.orderSubject = (TextView) convertView
				.findViewById(R.id.order_subject);
		holder.orderTotalFee = (TextView) convertView
				.findViewById(R.id.order_total_fee);
		holder.orderStatus = (TextView) convertView
				.findViewById(R.id.order_status);
		holder.orderTime = (TextView) convertView.findViewById(R.id.order_time);

		return holder;
	}

	private static class ViewHolder {
		public TextView orderSubject;
		public TextView	orderTotalFee;
		public TextView	orderStatus;
		public TextView	orderTime;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Only logs the tap; no action follows.
		ULog.d(TAG, "POSITION:" + position + ",id:" + id);

	}
}

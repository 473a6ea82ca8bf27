/*
 * Shows consume records in a list, one row per record, with the gift name and count, the money
 * spent and the formatted receive time. Each row keeps its text views in a ViewHolder stored in
 * the view tag, so recycled rows skip the findViewById lookups.
 */
package cn.symetix.gallavia.pay;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.symetix.gonghui.R;

import com.garretra.kshare.adapter.ArrayListAdapter;
import com.garretra.kshare.requestobjs.ConsumeRecord;
import com.garretra.kshare.utils.DateUtil;

public class ConsumeRecordAdapter extends ArrayListAdapter<ConsumeRecord> {

    public ConsumeRecordAdapter(Activity c) {
        super(c);
    }

    /**
     * Count and items come straight from mList, which ArrayListAdapter holds.
     */
    public int getCount() {
        return mList.size();
    }

    public Object getItem(int position) {
        return mList.get(position);
    }

    /**
     * The position serves as the id, so an id follows the row's place in the list and not the
     * record.
     */
    public long getItemId(int position) {
        return position;
    }
    
    public View getView(int position, View convertView, ViewGroup parent) {

        ConsumeRecord consumeRecord = (ConsumeRecord) getItem(position);

        ViewHolder holder;
        // A recycled view without a tag is inflated anew; one tagged with something other than a
        // ViewHolder is returned unchanged, keeping its old text.
        if (convertView == null || convertView.getTag() == null) {
            convertView = mInflater.inflate(R.layout.item_conmuse_record_v4,null);
            holder = createHolder(convertView);
            convertView.setTag(holder);
        } else if (convertView.getTag() instanceof ViewHolder) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            return convertView;
        }

        // A gift named Rose with count 3 and money 30 shows 购买礼物： Rose( 3) and 消费爱币： 30枚.
        holder.consume_subject.setText("购买礼物： " + consumeRecord.giftname + "( " + consumeRecord.giftcount +")");
        holder.consume_gold.setText("消费爱币： " + consumeRecord.money + "枚 ");
        holder.consume_time.setText(DateUtil.convertTimeTime(consumeRecord.recvtime));
        
        return convertView;
    }

    private ViewHolder createHolder(View convertView) {
        ViewHolder holder = new ViewHolder();
        holder.consume_subject = (TextView) convertView.findViewById(R.id.consume_subject);
        holder.consume_gold = (TextView) convertView.findViewById(R.id.consume_gold);
        holder.consume_time = (TextView) convertView.findViewById(R.id.consume_time);
        return holder;
    }

    private static class ViewHolder {
        public TextView consume_subject;
        public TextView consume_gold;
        public TextView consume_time;
    }

}

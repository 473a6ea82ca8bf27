/*
 * Fills a gift list: getView inflates or reuses a row and sets its icon, name, price and sound
 * marker from a Gift. The same adapter acts as the list's item click listener and passes the
 * tapped Gift to the registered OnGiftItemClick.
 */
package cn.symetix.gallavia.room;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.symetix.gonghui.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.garretra.kshare.adapter.ArrayListAdapter;
import com.garretra.kshare.requestobjs.Gift;
import com.garretra.kshare.utils.ImageUtil;

public class RoomGiftAdapter extends ArrayListAdapter<Gift> implements android.widget.AdapterView.OnItemClickListener{
    DisplayImageOptions options = ImageUtil.getDefaultOptionForGift();
    private OnGiftItemClick onGiftItemClick = null;
    private ImageLoader imgLoader = ImageLoader.getInstance();
    public RoomGiftAdapter(Activity context) {
        super(context);
    }
    
    public void setOnGiftItemClick(OnGiftItemClick click) {
        this.onGiftItemClick = click;
    }

    @SuppressWarnings("deprecation")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // A row without a holder tag is inflated again and given a new holder.
        if (convertView == null || convertView.getTag() == null) {
            convertView = mInflater.inflate(R.layout.item_send_gift_v3, null);
            holder = createHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Gift gift = (Gift) getItem(position);
        holder.mGiftName.setText(gift.name);
        // A price of "0" shows "免费" (free); otherwise mShowValue is preferred, and the raw price
        // is used when mShowValue is empty.
        if ("0".equalsIgnoreCase(gift.price)) {
            holder.mGiftValue.setText("免费");
        } else {
            if(TextUtils.isEmpty(gift.mShowValue)){
                holder.mGiftValue.setText(gift.price);
            }else{
                holder.mGiftValue.setText(gift.mShowValue);
            }
        }
        
        // 有音效的礼物显示音效标记
        if(!TextUtils.isEmpty(gift.mSoundPath)) {
            // The sound marker is set on every bind, so a reused row never keeps the previous
            // gift's state.
            holder.mGiftSoundIcon.setVisibility(View.VISIBLE);
        } else {
            holder.mGiftSoundIcon.setVisibility(View.GONE);
        }

        // ImageLoader loads the icon asynchronously with the gift display options.
        imgLoader.displayImage(gift.icon, holder.mGiftIcon, options);
        return convertView;
    }
    
    private ViewHolder createHolder(View convertView) {
        ViewHolder holder = new ViewHolder();
        holder.mGiftIcon = (ImageView) convertView.findViewById(R.id.gift_item_image);
        holder.mGiftName = (TextView) convertView.findViewById(R.id.gift_item_name);
        holder.mGiftValue = (TextView) convertView.findViewById(R.id.gift_item_value);
        holder.mGiftSoundIcon = (ImageView) convertView.findViewById(R.id.gift_type_icon);
        return holder;
    }

    private static class ViewHolder {
        public ImageView mGiftSoundIcon;
        public ImageView mGiftIcon;
        public TextView mGiftName;
        public TextView mGiftValue;
    }

    public static interface OnGiftItemClick {
        public void OnGiftClick(Gift gift);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions at or beyond getCount() are ignored, and so are clicks made while no listener
        // is set.
        if (position < getCount() && onGiftItemClick != null) {
            Gift gift = (Gift)getItem(position);
            onGiftItemClick.OnGiftClick(gift);
        }
    }
}

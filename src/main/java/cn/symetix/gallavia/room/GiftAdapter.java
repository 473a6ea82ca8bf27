/*
 * Turns a list of Gift objects into rows showing icon, name, price and an optional type badge, and
 * passes item clicks to an OnGiftItemClick. getView reuses recycled rows through a ViewHolder kept
 * in the view's tag. It loads each icon through the shared ImageLoader with gift display options.
 * Item clicks reach the caller only after setOnGiftItemClick has been given a listener; until
 * then, onItemClick returns without acting.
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

public class GiftAdapter extends ArrayListAdapter<Gift> implements AdapterView.OnItemClickListener {
    DisplayImageOptions options = ImageUtil.getDefaultOptionForGift();
    private OnGiftItemClick onGiftItemClick = null;
    private ImageLoader imgLoader = ImageLoader.getInstance();

    public void setOnGiftItemClick(OnGiftItemClick listener) {
        onGiftItemClick = listener;
    }

    /**
     * 礼物点击监听接口
     */
    public interface OnGiftItemClick {
        public void OnGiftClick(Gift gift);
    }

    public GiftAdapter(Activity context) {
        super(context);
    }

    private static class ViewHolder {

        public ImageView mGiftIcon;
        public TextView mGiftName;
        public TextView mGiftValue;
        public ImageView mGiftSoundIcon;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh;
        // A recycled view with no tag is inflated again, because the holder is read from the tag.
        if (convertView == null || convertView.getTag() == null) {
            convertView = mInflater.inflate(R.layout.item_gift_v3, null);

            vh = (ViewHolder) createHolder(convertView);
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }
        Gift g = (Gift) this.getItem(position);

        vh.mGiftName.setText(g.name);
        //setting price text
        if ("0".equalsIgnoreCase(g.price)) {
            vh.mGiftValue.setText("免费");
        } else {
            if (TextUtils.isEmpty(g.mShowValue)) {
                vh.mGiftValue.setText(g.price);
            } else {
                vh.mGiftValue.setText(g.mShowValue);
            }
        }
        // A global gift shows its badge ahead of a sound gift. Any gift with neither gets the
        // badge hidden, so a recycled row keeps no old badge.
        if ("1".equalsIgnoreCase(g.mGlobal)) {
            vh.mGiftSoundIcon.setImageResource(R.drawable.all_room_gift);
            vh.mGiftSoundIcon.setVisibility(View.VISIBLE);
        } else if (!TextUtils.isEmpty(g.mSoundPath)) {
            vh.mGiftSoundIcon.setImageResource(R.drawable.gift_sound_tip);
            vh.mGiftSoundIcon.setVisibility(View.VISIBLE);
        } else {
            vh.mGiftSoundIcon.setVisibility(View.GONE);
        }

        imgLoader.displayImage(g.icon, vh.mGiftIcon, options);

        return convertView;
    }


    /**
     * Finds the four row views once per inflated row, so later getView calls for that row skip the
     * lookups.
     */
    private ViewHolder createHolder(View parent) {
        ViewHolder h = new ViewHolder();
        h.mGiftIcon = (ImageView) parent.findViewById(R.id.gift_item_image);
        h.mGiftName = (TextView) parent.findViewById(R.id.gift_item_name);
        h.mGiftValue = (TextView) parent.findViewById(R.id.gift_item_value);
        h.mGiftSoundIcon = (ImageView) parent.findViewById(R.id.gift_type_icon);
        return h;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions at or past getCount have no gift and are ignored.
        if (position < this.getCount()) {
            if (onGiftItemClick == null) {
                return;
            }
            Gift g = (Gift) this.getItem(position);
            onGiftItemClick.OnGiftClick(g);
        }

    }

}

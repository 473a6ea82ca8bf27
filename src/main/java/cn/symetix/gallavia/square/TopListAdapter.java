/*
 * Fills a list of GuangChang items, giving each row a title, an image loaded by URL and a left
 * strip colored by position. It also serves as the list's item-click listener and opens a screen
 * chosen by the item's datatype. Rows are recycled through a ViewHolder kept as the view's tag.
 */
package cn.symetix.gallavia.square;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.symetix.gallavia.songstudio.VodCategorySingerClassActivity;
import cn.symetix.gallavia.ui.BanzouSimpleActivity;
import cn.symetix.gallavia.ui.UserListSimpleActivity;
import cn.symetix.gallavia.ui.WeiBoListSimpleActivity;
import cn.symetix.gonghui.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.garretra.kshare.requestobjs.Channel;
import com.garretra.kshare.requestobjs.GuangChang;
import com.garretra.kshare.requestobjs.UserList;
import com.garretra.kshare.requestobjs.WeiBoList;
import com.garretra.kshare.utils.ImageUtil;

import java.util.List;

public class TopListAdapter extends ArrayAdapter<GuangChang.Item> implements AdapterView.OnItemClickListener{
    private LayoutInflater inflater;
    ImageLoader imgLoader;
    /**
     * One option set shared by every row's image load.
     */
    DisplayImageOptions options = ImageUtil.getDefaultOption();
    
    public TopListAdapter(Context context, List<GuangChang.Item> objects) {
        // The resource ids are 0 because getView inflates its own row layout instead of relying on
        // ArrayAdapter's default.
        super(context, 0, 0, objects);
        inflater = LayoutInflater.from(context);
        imgLoader = ImageLoader.getInstance();
    }

    /**
     * Five ARGB colors cycled through by row.
     */
    int[] colorvalues = new int[]{
            0xFFFE8595,
            0xFFF7D072,
            0xFF8EE1C9,
            0xFFB3E954,
            0xFFE5A1E3
    };
    
    /**
     * Wraps the position over the five colors; for example, position 7 gives 7 % 5 = 2, which is
     * 0xFF8EE1C9.
     */
    private int getColor(int position) {
        int item = position % colorvalues.length;
        return colorvalues[item];
    }
    
    class ViewHolder {
        View leftImage;
        ImageView singerClassImage;
        TextView singerClassName;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        
        // A recycled view without a tag is inflated fresh instead of being cast to a missing
        // holder.
        if(convertView == null || convertView.getTag() == null) {
            convertView = inflater.inflate(R.layout.top_list_v3, null);
            viewHolder = new ViewHolder();
            viewHolder.leftImage = (View) convertView.findViewById(R.id.top_list_left_image);
            viewHolder.singerClassImage = (ImageView) convertView.findViewById(R.id.top_list_image);
            viewHolder.singerClassName = (TextView) convertView.findViewById(R.id.top_list_name);
            convertView.setTag(viewHolder);
        }else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Set on every bind, because a recycled row keeps the color of its earlier position.
        viewHolder.leftImage.setBackgroundColor(getColor(position));
        
        GuangChang.Item item = getItem(position);
        viewHolder.singerClassName.setText(item.title);
        // The image is fetched by the shared ImageLoader singleton into the row's ImageView.
        imgLoader.displayImage(item.image, viewHolder.singerClassImage, options);
        return convertView;
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
        // arg2 is used directly as the adapter index, so the list is expected to have no header
        // rows.
        GuangChang.Item item = getItem(arg2);
        // Items with access_type "4" or "5" do nothing on click. Comparisons ignore case.
        if(!(item.access_type.equalsIgnoreCase("4") || item.access_type.equalsIgnoreCase("5"))) {
            // Datatype "5" opens a rank search channel built from the item's keywords, "10" opens
            // a GuangChang singer-class screen, "2" opens a ranked user list and "4" opens a
            // WeiBoRank list. Other values open nothing.
            if(item.datatype.equalsIgnoreCase("5")) {
                Channel rObj = new Channel(Channel.ChannelType.Search, Channel.ChannelSearchType.ByRank, item.keywords, item);
                BanzouSimpleActivity.launch(getContext(), rObj);
            }
            if(item.datatype.equalsIgnoreCase("10")) {
                GuangChang guangchang = new GuangChang(true);
                guangchang.mItem = item;
                guangchang.mTitle = item.title;
                VodCategorySingerClassActivity.launch(getContext(), guangchang);
            }
            if(item.datatype.equalsIgnoreCase("2")) {
                UserList mUsers = new UserList(UserList.UserListType.Rank, item);
                UserListSimpleActivity.launch(getContext(), mUsers);
            }
            if(item.datatype.equalsIgnoreCase("4")) {
                WeiBoList mWeiBos = new WeiBoList(WeiBoList.WeiBoListType.WeiBoRank, 20, item);
                WeiBoListSimpleActivity.launch(getContext(), mWeiBos);
            }
        }
    }
}

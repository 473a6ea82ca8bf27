/*
 * Shows category items as a list of titles and, when one is tapped, opens either a search ranked
 * by that item's keywords or a list of singers at the item's access URL. getView reuses each row's
 * views through a ViewHolder kept in the row's tag. onItemClick fetches the item at the same
 * adapter position and chooses the screen from its datatype.
 */
package cn.symetix.gallavia.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cn.symetix.gallavia.songstudio.SearchSingerActivity;
import cn.symetix.gallavia.ui.BanzouSimpleActivity;
import cn.symetix.gonghui.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.garretra.kshare.requestobjs.Channel;
import com.garretra.kshare.requestobjs.GuangChang;
import com.garretra.kshare.requestobjs.SingerList;
import com.garretra.kshare.utils.ImageUtil;

import java.util.List;

public class VodCategoryAdapter extends ArrayAdapter<GuangChang.Item> implements
		AdapterView.OnItemClickListener {

	private LayoutInflater inflater;
	ImageLoader imgLoader = null;
	DisplayImageOptions options = ImageUtil.getDefaultOption();

	public VodCategoryAdapter(Context context, List<GuangChang.Item> objects) {
		// The resource ids are 0 because getView is overridden and inflates its own layout, so
		// ArrayAdapter's default row-building path is never reached.
		super(context, 0, 0, objects);
		this.inflater = LayoutInflater.from(context);
		this.imgLoader = ImageLoader.getInstance();

	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		// A recycled view with no tag holds no ViewHolder, so it is inflated again rather than
		// cast.
		if (convertView == null || convertView.getTag() == null) {
			convertView = inflater.inflate(R.layout.vod_singer_class_list_v3,
					null);
			viewHolder = new ViewHolder();
			viewHolder.singerClassName = (TextView) convertView
					.findViewById(R.id.vod_singer_class_name);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		GuangChang.Item item = getItem(position);

		viewHolder.singerClassName.setText(item.title);

		return convertView;
	}

	class ViewHolder {
		TextView singerClassName;

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The position is used as given, with no offset, so this adapter's items must start at
		// list position 0, with no header rows ahead of them.
		GuangChang.Item vodItem = getItem(position);
		// Only datatype "5" (in any case) builds a by-rank search channel from the item's
		// keywords. Every other value opens the singer list, titled and imaged from the item, with
		// its count set to 0.
		if (vodItem.datatype.equalsIgnoreCase("5")) {
			Channel rObj = new Channel(Channel.ChannelType.Search,
					Channel.ChannelSearchType.ByRank, vodItem.keywords, vodItem);
			BanzouSimpleActivity.launch(getContext(), rObj);
			return;
		} else {
			SingerList singerlist = new SingerList(vodItem.getAccessUrl());
			singerlist.title = vodItem.title;
			singerlist.imageUrl = vodItem.image;
			singerlist.count = 0;
			SearchSingerActivity.launch(getContext(), singerlist);
		}
	}

}

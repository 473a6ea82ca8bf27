/*
 * Binds search-result singers to gallery cells and turns a tap on a cell into a search by that
 * singer. getView reuses the recycled cell's ViewHolder when it has one, sets the name and passes
 * the picture URL to the shared ImageLoader. onItemClick reads the same list by position and
 * launches BanzouSimpleActivity with a Search/BySinger Channel. Both read the list held by
 * ArrayListAdapter, so what a tap opens is whatever that list holds at tap time.
 */
package cn.symetix.gallavia.songstudio;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.symetix.gallavia.ui.BanzouSimpleActivity;
import cn.symetix.gonghui.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.garretra.kshare.adapter.ArrayListAdapter;
import com.garretra.kshare.requestobjs.Channel;
import com.garretra.kshare.requestobjs.SingerList;
import com.garretra.kshare.utils.ImageUtil;

/**
 * The singers a song search found, shown in the RotationGallery above the song list: picture and
 * name. Tapping a singer opens the accompaniments searched by that singer.
 */
public class SearchSingerAdapter extends ArrayListAdapter<SingerList.Singer> implements AdapterView.OnItemClickListener {

	/**
	 * Every cell shares these oval options, so all pictures are displayed the same way.
	 */
	private DisplayImageOptions options = ImageUtil.getOvalDefaultOption();
	private ImageLoader imgLoader = ImageLoader.getInstance();

	public SearchSingerAdapter(Activity c) {
		super(c);
	}

	private static class ViewHolder {
		ImageView imgSinger;
		TextView tvSingerName;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A recycled view whose tag is not a ViewHolder is not one of these cells, so a new cell
		// is inflated instead of casting the tag.
		if (convertView == null || !(convertView.getTag() instanceof ViewHolder)) {
			convertView = mInflater.inflate(R.layout.item_search_singer_gallery, null);
			holder = new ViewHolder();
			holder.imgSinger = (ImageView) convertView.findViewById(R.id.search_singer_img);
			holder.tvSingerName = (TextView) convertView.findViewById(R.id.search_singer_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		SingerList.Singer singer = mList.get(position);
		holder.tvSingerName.setText(singer.name);
		// ImageLoader loads the picture asynchronously into this cell's ImageView, using the
		// shared oval options.
		imgLoader.displayImage(singer.picURL, holder.imgSinger, options);
		return convertView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Positions outside the current list are ignored instead of throwing
		// IndexOutOfBoundsException, e.g. a tap delivered after the list shrank.
		if (position < 0 || position >= mList.size()) {
			return;
		}
		// As in SingerAdapter: the singer's name is the search key and the opened list's title.
		SingerList.Singer singer = mList.get(position);
		Channel rObj = new Channel(Channel.ChannelType.Search, Channel.ChannelSearchType.BySinger, singer.name);
		rObj.title = singer.name;
		BanzouSimpleActivity.launch(mContext, rObj);
	}
}

/*
 * Lists singers grouped under pinyin index keys and opens a song search by singer name when a row
 * is tapped. getView compares each singer's pinYinKey with the previous entry's to decide whether
 * the key header and divider show, so the grouping depends on the order of the list passed to
 * refreshUI.
 */
package cn.symetix.gallavia.adapter;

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
import com.garretra.kshare.KShareApplication;
import com.garretra.kshare.adapter.ArrayListAdapter;
import com.garretra.kshare.requestobjs.Channel;
import com.garretra.kshare.requestobjs.SingerList;
import com.garretra.kshare.utils.ImageUtil;
import com.garretra.kshare.utils.ULog;

import java.util.List;

public class SingerAdapter extends ArrayListAdapter<SingerList.Singer> implements AdapterView.OnItemClickListener{
	public static final String TAG = "SingerAdapter";

	public SingerAdapter(Activity c) {
		super(c);
	}

	private static class ViewHolder {
		ImageView imgSinger;
		TextView tvIndexkey;
		TextView tvSingerName;
		TextView tvSongCount;
		View viewLine;
	}

	@Override
	public void refreshUI(List<SingerList.Singer> list) {
		super.refreshUI(list);
	}

	/**
	 * 加载图片的选项
	 */
	DisplayImageOptions options = ImageUtil.getDefaultOption();
	ImageLoader imgLoader = ImageLoader.getInstance();

	@Override
	public int getCount() {
		// Counts and items come straight from mList, so positions map one to one onto list
		// entries.
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position itself, so ids change whenever the list is refreshed.
		return position;
	}

	/**
	 * Counts getView calls, used only in the log line.
	 */
	int i = 0;

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ULog.i("SingerAdapter", "getView:" + i++);
		ViewHolder viewholder;
		if (convertView == null) {
			viewholder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.frag_indexsearch_item_v3, null);
			viewholder.tvIndexkey = (TextView) convertView.findViewById(R.id.indexsearch_tv_keyword);
			viewholder.viewLine = convertView.findViewById(R.id.indexsearch_line);
			viewholder.imgSinger = (ImageView) convertView.findViewById(R.id.indexsearch_img_user);
			viewholder.tvSingerName = (TextView) convertView.findViewById(R.id.indexsearch_tv_user);
			viewholder.tvSongCount = (TextView) convertView.findViewById(R.id.indexsearch_tv_count_song);
			convertView.setTag(viewholder);
		} else {
			viewholder = (ViewHolder) convertView.getTag();
		}

		SingerList.Singer singer = mList.get(position);

		String currentStr = singer.pinYinKey;
		String previewStr;
		// The first row is compared against a single space, so it shows a header unless its key is
		// exactly " ". Keys A, A, B give headers on rows 0 and 2 only.
		if (position - 1 >= 0) {
			previewStr = mList.get(position - 1).pinYinKey;
		} else {
			previewStr = " ";
		}
		// Both branches set header and divider visibility, since a recycled row may still show the
		// previous row's header.
		if (!currentStr.equals(previewStr)) {
			viewholder.tvIndexkey.setVisibility(View.VISIBLE);
			viewholder.tvIndexkey.setText(currentStr);
			viewholder.viewLine.setVisibility(View.VISIBLE);
		} else {
			viewholder.tvIndexkey.setVisibility(View.GONE);
			viewholder.viewLine.setVisibility(View.GONE);
		}

		viewholder.tvSingerName.setText(singer.name);
		// The song count is followed by the R.string.shou suffix from the application's resources.
		viewholder.tvSongCount.setText(String.valueOf(singer.songCount) + KShareApplication.getInstance().getResources().getString(R.string.shou));
		imgLoader.displayImage(singer.picURL, viewholder.imgSinger, options);
		return convertView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Builds a search request by the tapped singer's name, titles it with that name, and
		// passes it to BanzouSimpleActivity.
		Channel rObj = new Channel(Channel.ChannelType.Search, Channel.ChannelSearchType.BySinger, mList.get(position).name);
		rObj.title = mList.get(position).name;
		BanzouSimpleActivity.launch(mContext, rObj);
	}
}

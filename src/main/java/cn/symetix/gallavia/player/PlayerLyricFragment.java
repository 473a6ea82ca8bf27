/*
 * Shows a track's lyrics in a TwoLineLyricView. Each onStart calls initData(). It either reloads
 * cached lyric text into the shared LyricManager, or starts a download whose listener decodes the
 * bytes as UTF-8, stores them in LyricManager and registers the view with the shared
 * LyricController. A failed download is retried until error_num reaches 3, and then an error is
 * shown. onDestroy unregisters the view from the controller.
 */
package cn.symetix.gallavia.player;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.symetix.gonghui.R;

import com.garretra.kshare.http.KHttpRequest;
import com.garretra.kshare.http.OnKHttpRequestListener;
import com.garretra.kshare.lyric.LyricController;
import com.garretra.kshare.lyric.LyricManager;
import com.garretra.kshare.requestobjs.WeiBo;
import com.garretra.kshare.utils.CommonUtil;
import com.garretra.kshare.utils.KShareUtil;
import com.garretra.kshare.utils.ULog;
import com.garretra.kshare.widget.TwoLineLyricView;

import java.io.UnsupportedEncodingException;

public final class PlayerLyricFragment extends Fragment {

	private static final String TAG = "PlayerLyricFragment";
	private TwoLineLyricView lyricView;

	private WeiBo weibo = null;
	private static final String KEY_CONTENT = "TestFragment:Content";
	// 歌词内容
	private String lyricContent = null;

	private TwoLineLyricView.SeekToCallback mSeekToCallback;

	private View.OnClickListener userPhotoAreaOnClickListener;

	/**
	 * Default Constructor
	 */
	public PlayerLyricFragment() {
	}

	/**
	 * The fields are set directly rather than through arguments. Only weibo is saved in
	 * onSaveInstanceState, so a recreated fragment has no seek callback or click listener.
	 */
	public static PlayerLyricFragment newInstance(WeiBo info, TwoLineLyricView.SeekToCallback aSeekToCallback, View.OnClickListener aListener) {
		PlayerLyricFragment fragment = new PlayerLyricFragment();
		fragment.weibo = info;
		fragment.mSeekToCallback = aSeekToCallback;
		fragment.userPhotoAreaOnClickListener = aListener;
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if ((savedInstanceState != null) && savedInstanceState.containsKey(KEY_CONTENT)) {
			weibo = (WeiBo) savedInstanceState.getSerializable(KEY_CONTENT);
		}

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable(KEY_CONTENT, weibo);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Drawable alpha ranges from 0 to 255, so 50 leaves the background mostly transparent.
		ViewGroup  root_view = (ViewGroup) inflater.inflate(R.layout.player_lyric_viewpager, null);
		root_view.getBackground().setAlpha(50);

		lyricView = (TwoLineLyricView) root_view.findViewById(R.id.playmusic_lyricsview_lyric);
		if (userPhotoAreaOnClickListener != null) {
			root_view.findViewById(R.id.lyrics_pageview).setOnClickListener(userPhotoAreaOnClickListener);
		}

		return root_view;
	}

	@Override
	public void onStart() {
		super.onStart();

		initData();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LyricController.getInstance().removeRender(lyricView);
		ULog.d(TAG, "onDestroy");
	}

	/**
	 * Does nothing until onCreateView has found the view. lyricContent holds the last successful
	 * download, so a restart rebinds it without a new request.
	 */
	private void initData() {
		if (lyricView == null) {
			return;
		}

		lyricView.setError("");

		if (lyricContent != null) {
			LyricManager.getInstance().setCurrentLyric(lyricContent);
			bindLyricRender();
		} else {
			getLyricByApi(weibo.lyrc_url);
			lyricView.setSeekToCallback(mSeekToCallback);
		}

	}

	/**
	 * Clearing the cached text forces a fresh download for the new item.
	 */
	public void resetData(WeiBo curr) {
		weibo = curr;
		lyricContent = null;
		this.initData();
	}

	private void bindLyricRender() {
		if (lyricView != null) {
			// The controller gets the current lyric before the view is added, and is then moved to
			// time 0 so the opening lines show before progress arrives.
			LyricController.getInstance().onLyricChangge(LyricManager.getInstance().getCurrentLyric());
			LyricController.getInstance().addRender(lyricView);
			lyricView.postInvalidate();
			LyricController.getInstance().updateByTime(0);
		}
	}

	private void getLyricByApi(String url) {
		// Only the emptiness of url is checked; the request itself comes from weibo.getSongLyrc().
		if ("".equals(url) || (url == null)) {
			ULog.d(TAG, "歌词url为空");
		} else {
			KShareUtil.runAsyncTask(weibo.getSongLyrc(), mLyricListener, CommonUtil.getSongLyricPath());
		}
	}

	private OnKHttpRequestListener mLyricListener = new OnKHttpRequestListener() {

		@Override
		public void requestFinished(KHttpRequest request) {
			// 判断是否存在
			if ((getActivity() == null) || getActivity().isFinishing()) {
				return;
			}

			byte[] lyricByte = request.getResponseData();
			try {
				lyricContent = new String(lyricByte, 0, lyricByte.length, "UTF-8");

				ULog.i(TAG, lyricContent);

				// When setCurrentLyric returns false, the view shows the error state instead of
				// being bound.
				boolean isDataAvaiable = LyricManager.getInstance().setCurrentLyric(lyricContent);

				if (isDataAvaiable) {
					bindLyricRender();
				} else {
					setError("");
				}
			} catch (UnsupportedEncodingException e) {
			}
		}

		@Override
		public void requestFailed(KHttpRequest request) {
			if ((getActivity() == null) || getActivity().isFinishing()) {
				return;
			}
			// Example: the first two failures give error_num 1 and 2 and retry through initData();
			// the third makes it 3 and shows the error.
			++error_num;
			if (error_num < 3)
				initData();
			else
				setError("");
		}

	};

	protected int error_num = 0;

	private void setError(String aMessage) {
		if (lyricView == null) {
			return;
		}
		ULog.d(TAG, aMessage);
		lyricView.setError(aMessage);
		lyricView.postInvalidate();
	}
}

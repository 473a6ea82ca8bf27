/*
 * Runs one page of a player screen: the poster's avatar, an optional invited-singer row, a
 * two-line lyric view and a sing button. All of these widgets are looked up in the host activity's
 * layout, not in the inflated page. newInstance stores the post, and onCreateView binds the
 * widgets and calls initData, which onStart repeats. initData fills the invite row, the song and
 * button text, the lyrics (cached, or fetched with retries) and the avatar. A button click either
 * opens the record dialog or starts a download, whose progress goes from downListener through
 * mHandler to the button text.
 */
package cn.symetix.gallavia.player;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.symetix.gallavia.utils.DialogUtil;
import cn.symetix.gallavia.zone.ZoneActivity;
import cn.symetix.gonghui.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.garretra.kshare.Session;
import com.garretra.kshare.http.KHttpRequest;
import com.garretra.kshare.http.OnKHttpRequestListener;
import com.garretra.kshare.lyric.LyricController;
import com.garretra.kshare.lyric.LyricManager;
import com.garretra.kshare.requestobjs.Account;
import com.garretra.kshare.requestobjs.RequestObj;
import com.garretra.kshare.requestobjs.SimpleRequestListener;
import com.garretra.kshare.requestobjs.Song;
import com.garretra.kshare.requestobjs.WeiBo;
import com.garretra.kshare.utils.CommonUtil;
import com.garretra.kshare.utils.ImageUtil;
import com.garretra.kshare.utils.KShareUtil;
import com.garretra.kshare.utils.Toaster;
import com.garretra.kshare.utils.ULog;
import com.garretra.kshare.widget.TwoLineLyricView;

import java.io.File;
import java.io.UnsupportedEncodingException;

public final class PlayerPhotoFragment extends Fragment implements View.OnClickListener {
    protected final String TAG = "PlayerPhotoFragment";
    private ImageView mUserHead;
    private ImageView mInviteUserHead;
    private Song song ;
    private Button iWantSingBtn ;
    private View.OnClickListener userPhotoAreaOnClickListener;
    /**
     * Message codes for mHandler.
     */
    protected final int DOWNLOAD_PROGRESS = 301;
    protected final int DOWNLOAD_START = 302;
    protected final int DOWNLOAD_FINISH = 303;
    
    private static final String KEY_CONTENT="TestFragment:Content";
    private static final String KEY_CONTENT_INPUT="TestFragment:ContentInput";

	private ImageLoader imgLoader ;
	DisplayImageOptions options = com.garretra.kshare.utils.ImageUtil.getOvalDefaultOption();

	/**
	 * The post exactly as handed in; it supplies invite data and the zone target. weibo is the
	 * post whose song, lyrics and avatar are shown, which is the replied-to post when there is
	 * one.
	 */
	private WeiBo inputWeiBo = null ;
	private WeiBo weibo = null;

	/**
     * 歌词
     */
    private TwoLineLyricView lyricView;
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores both posts saved by onSaveInstanceState, so initData can run again after
		// re-creation.
		if(savedInstanceState != null) {
			if(savedInstanceState.containsKey(KEY_CONTENT)) {
				weibo= (WeiBo) savedInstanceState.getSerializable(KEY_CONTENT);
			}
			if(savedInstanceState.containsKey(KEY_CONTENT_INPUT)) {
				inputWeiBo= (WeiBo) savedInstanceState.getSerializable(KEY_CONTENT_INPUT);
			}
		}
	}

	@SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		imgLoader = ImageLoader.getInstance();
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.player_photo_viewpager,null);
		// These views belong to the activity, so the fragment must be attached and the activity
		// layout must hold these ids. initData below also needs the posts set by newInstance or by
		// restored state.
		mUserHead = (ImageView) getActivity().findViewById(R.id.player_user_photo);
		mUserHead.setOnClickListener(this);
		mInviteUserHead = (ImageView) getActivity().findViewById(R.id.player_user_photo_invite);
		mInviteUserHead.setOnClickListener(this);
		iWantSingBtn = (Button) getActivity().findViewById(R.id.btn_i_want_singing);
		iWantSingBtn.setOnClickListener(this);
		lyricView = (TwoLineLyricView) getActivity().findViewById(R.id.playmusic_lyricsview_lyric);

		initData();
		// noDownloaded lets a later button click start the download instead of showing the network
		// toast.
		if (song.fileURL == null) {
			noDownloaded = true;
		}
		if (userPhotoAreaOnClickListener != null) {
			rootView.setOnClickListener(userPhotoAreaOnClickListener);
		}
        return rootView;
    }

	@Override
    public void onStart() {
	    super.onStart();
		initData();
    }
    
    /**
     * The click listener is attached to the whole inflated page in onCreateView.
     */
    public static PlayerPhotoFragment newInstance(WeiBo weibo, View.OnClickListener mOnClickListener) {
        PlayerPhotoFragment fragment = new PlayerPhotoFragment();
        fragment.initWeiBo(weibo);
        fragment.userPhotoAreaOnClickListener = mOnClickListener;
        return fragment;
    }
    
    /**
	 * 歌词下载回调
	 */
	private OnKHttpRequestListener mLyricListener = new OnKHttpRequestListener() {

		@Override
		public void requestFailed(KHttpRequest httpRequest) {
			if(getActivity() != null && !getActivity().isFinishing()) {
				error_num ++ ;
				if(error_num < 3) {
					initData();
				} else {
					setError("");
				}
			}
		}

		@Override
		public void requestFinished(KHttpRequest httpRequest) {
			if(getActivity() != null && !getActivity().isFinishing()) {
				byte [] bs = httpRequest.getResponseData();
				String lyric;
				try {
					// The text is cached before parsing, so later initData calls reuse it without
					// a request, whether or not it parsed.
					lyric = new String(bs, 0, bs.length, "UTF-8");
					lyricContent = lyric;
					ULog.i(TAG, lyric);
					boolean isSuccess = LyricManager.getInstance()
							.setCurrentLyric(lyric);
					if (isSuccess) {
						bindLyricRender();
					} else {
						setError("");
					}
				} catch (UnsupportedEncodingException e) {

				}
			}
		}
	};

	/**
	 * Hands the parsed lyric to the shared controller, registers the view to be drawn and starts
	 * from time 0. onDestroy removes the same view.
	 */
	private void bindLyricRender() {
		if (lyricView != null) {
			LyricController.getInstance().onLyricChangge(
					LyricManager.getInstance().getCurrentLyric());
			LyricController.getInstance().addRender(lyricView);
			lyricView.postInvalidate();
			LyricController.getInstance().updateByTime(0);
		}
	}

	private String lyricContent = null;
	protected int error_num = 0;
	
	private void getLyricByApi(final String lyricURL) {
		// The argument only gates the request; the address fetched comes from weibo.getSongLyrc().
		if (!"".equals(lyricURL) && lyricURL != null) {
		    KShareUtil.runAsyncTask(weibo.getSongLyrc(),
					mLyricListener, CommonUtil.getSongLyricPath());
		} else {
			ULog.d(TAG, "\u6b4c\u8bcdurl\u4e3a\u7a7a");
		}
	}
	 
	private void setError(String error) {
		if (lyricView != null) {
			ULog.d(TAG, error);
			lyricView.setError(error);
			lyricView.postInvalidate();
		}
	}

	public void initData() throws OutOfMemoryError{
		// The invite row is hidden when there is no invite post, when the shown post is itself an
		// invite, or when the invite was deleted.
		WeiBo inviteWeibo = inputWeiBo.getInviteWeibo();
		if (inviteWeibo == null) {
		    getActivity().findViewById(R.id.user_info_invite).setVisibility(View.GONE);
		} else {
		    if (weibo.getFanChangType() == WeiBo.FanchangType.INVITE || inviteWeibo.isDeleted()) {
		        getActivity().findViewById(R.id.user_info_invite).setVisibility(View.GONE);
		    } else {
		        getActivity().findViewById(R.id.user_info_invite).setVisibility(View.VISIBLE);
		        imgLoader.displayImage(inviteWeibo.face, mInviteUserHead,options);
		        TextView nickName = (TextView) getActivity().findViewById(R.id.player_user_nickname_invite);
		        nickName.setText(inviteWeibo.getFullName());
		    }
		}
		initSongData(weibo);
		
		if (lyricView != null) {
			lyricView.setError("");
			// A cached lyric is rebound without the network; resetData clears the cache so a new
			// post fetches its own.
			if (lyricContent != null) {
				LyricManager.getInstance().setCurrentLyric(lyricContent);
				bindLyricRender();
			} else {
				getLyricByApi(weibo.lyrc_url);
				lyricView.setSeekToCallback(mSeekToCallback);
			}
			// The avatar is only loaded when the lyric view was found.
			imgLoader.displayImage(weibo.face, mUserHead,options);
		}
	}

	private void initSongData(WeiBo weibo) {
		// The button text depends on whether the song file is already stored and on whether the
		// song is an invite. Invite songs get the chorus wording.
		song = weibo.getSong();
		song.setListener(downListener);
		if (Song.isDownloaded(song.uid)) {
			if (song.is_invite) {
				iWantSingBtn.setText(R.string.playmusic_hechang);
			} else {
				iWantSingBtn.setText(R.string.playmusic_sing);
			}
		} else {
			song.fileURL = "";
			if (song.is_invite) {
				iWantSingBtn.setText(R.string.playmusic_wanthechang);
			} else {
				iWantSingBtn.setText(R.string.playmusic_wantsing);
			}
		}

		song.fileURL = null;
		song.refresh();
	}
    
    /**
     * Callers must set the posts through this method before the view is created.
     */
    public void initWeiBo(WeiBo weibo){
        this.inputWeiBo = weibo;
        this.weibo = weibo ;
        if(null != weibo.replyTo){
            this.weibo = weibo.replyTo ;
      }
    }

	public void resetData(WeiBo weibo) {
		lyricContent = null;
		initWeiBo(weibo);
		initData();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LyricController.getInstance().removeRender(lyricView);
		ULog.d(TAG, "onDestroy");
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Both posts are saved, because inputWeiBo may differ from weibo when the post is a reply.
		outState.putSerializable(KEY_CONTENT, weibo);
		outState.putSerializable(KEY_CONTENT_INPUT, inputWeiBo);
	}

	private TwoLineLyricView.SeekToCallback mSeekToCallback;
	
	private void launchUserZoneActivity() {
		// Opens the zone of the replied-to post's author when there is one, otherwise the author
		// of the given post.
		WeiBo replyTo = null;
		if (inputWeiBo.replyTo != null) {
			replyTo = inputWeiBo.replyTo;
		} else {
			replyTo = inputWeiBo;
		}

		Account account = new Account(replyTo.username);
		account.uid = replyTo.uid;
		ZoneActivity.launch(getActivity(),
				account);
	}

	private void launchInviteUserZoneActivity() {
		WeiBo invite = inputWeiBo.getInviteWeibo();
		// A deleted invite post opens nothing.
		if (invite != null && !invite.isDeleted()) {
			Account account = new Account(invite.username);
			account.uid = invite.uid;
			ZoneActivity.launch(getActivity(),
					account);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.player_user_photo:
			// isPlay is set before leaving for a zone page; downSong clears it before recording.
			PlayerActivity.isPlay = true ;
			launchUserZoneActivity();
			break;
		case R.id.player_user_photo_invite:
			PlayerActivity.isPlay = true ;
			launchInviteUserZoneActivity();
			break;
		case R.id.btn_i_want_singing:
			downSong();
			break;
		default:
			break;
		}
	}
	//判断user_local_song_error:
	private void downSong() {
		// A uid of zero or below shows an error and stops. A uid that is not a number is ignored
		// by the catch and falls through to the checks below.
		try {
			int songid = Integer.parseInt(song.uid);
			if(songid <=0){
				Toaster.showShortAtCenter(this.getActivity(), this.getString(R.string.user_local_song_error));
				return;
			}
		} catch (Exception e) {
		}
		if (Song.isDownloaded(song.uid)) {
			// The local file is named by uid inside the songs folder; "songs/123" for uid 123.
			song.fileURL = CommonUtil.getSongsDir() + "/" + song.uid ;
			File file = new File(song.fileURL);
			if (file.exists()) {
				Song clone;
				try {
					// The clone carries the chorus flags to the dialog without changing the shown
					// song. If cloning fails the same object is used and changed.
					clone = (Song) song.clone();
				} catch (CloneNotSupportedException e) {
					e.printStackTrace();
					clone = song;
				}
				if (song.is_invite) {
					clone.is_invite = false;
					clone.fcid = song.fcid;
					clone.is_hechang = true;
				}
				PlayerActivity.isPlay = false ;
				// The last dialog argument is false only for video posts.
				if (weibo.getMediaType() == WeiBo.MediaType.Video) {
					DialogUtil.showRecordDialog(clone,getActivity(),false);
				} else {
					DialogUtil.showRecordDialog(clone,getActivity(),true);
				}
			} else {
				// A song marked as stored but with no file on disk is downloaded again. The button
				// shows 0% at once.
				song.download();
				handleMessage(DOWNLOAD_PROGRESS, 0);
				KShareUtil.showToast(getActivity(), "\u6587\u4ef6\u5f02\u5e38\uff0c\u91cd\u65b0\u4e0b\u8f7d\u4e2d");
			}
		} else {
			WeiBo inviteWeibo = inputWeiBo.getInviteWeibo();
			if (inviteWeibo != null && inviteWeibo.isDeleted()) {
			    KShareUtil.showToast(getActivity(), "\u4eb2\uff0c\u8be5\u5408\u5531\u5df2\u88ab\u5220\u9664\u4e86");
			} else {
				// A download starts only after noDownloaded was set. Otherwise the song is reset
				// and refreshed so a later click can try again.
				if (noDownloaded) {
					song.download();
					handleMessage(DOWNLOAD_PROGRESS, 0);
				} else {
					KShareUtil.showToast(this.getActivity(), "\u7f51\u7edc\u5f02\u5e38\u7a0d\u540e\u91cd\u8bd5\uff01");
					song.fileURL = "";
					song.refresh();
				}
			}
		}
	}

	private SimpleRequestListener downListener = new SimpleRequestListener() {

		@Override
		public void onRequesting(RequestObj rObj) {
			if (song != null) {
				// Progress is reported only for song requests while the song has a file address. A
				// fraction of 0.42 becomes 42.0 here and 42 in the message.
				if (rObj.getClass() == Song.class
						&& song.fileURL != null) {
					float progress = Session.getSharedSession().getDownloadProgress(song.uid) * 100;
					handleMessage(DOWNLOAD_PROGRESS, progress);
				}
			}
		}

		@Override
		public void onRequestFinished(RequestObj rObj) {
			if (song != null) {
				// A finish with no file address allows a later click to download. Otherwise the
				// button is restored through DOWNLOAD_FINISH.
				if (song.fileURL == null) {
					noDownloaded = true;
				} else {
					handleMessage(DOWNLOAD_FINISH, 0);
				}
			}
		}

		@Override
		public void onRequestFailed(RequestObj rObj) {
			KShareUtil.showToastJsonStatus(getActivity(), rObj);
		}

	};

	private boolean noDownloaded = false;
	/**
	 * The no-argument Handler binds to the looper of the thread that builds the fragment, so
	 * button text changes run on that thread.
	 */
	private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            switch (what) {
                case DOWNLOAD_PROGRESS: {
                    int progresss = msg.arg1;
                    iWantSingBtn.setText("\u7f13\u51b2.." + progresss + "%");
                    break ;
                }
                case DOWNLOAD_START: {
                    iWantSingBtn.setText("\u7f13\u51b2..0%");
                    break ;
                }
                case DOWNLOAD_FINISH:{
                    // The label is restored only if the song now counts as stored; otherwise the
                    // last progress text stays.
                    if(Song.isDownloaded(song.uid)){
                        if (song.is_invite) {
                            iWantSingBtn.setText(R.string.playmusic_hechang);
                        } else {
                            iWantSingBtn.setText(R.string.playmusic_sing);
                        }
                    }
                    break;
                }
                default : break ;
            }
            super.handleMessage(msg);
        }   
    };
    
    private void handleMessage(int what,float arg1) {
        Message message = mHandler.obtainMessage() ;
        message.what = what ;
        // The float is cut to an int, so 99.9 shows as 99%.
        message.arg1 = (int)arg1 ;
        ULog.d(TAG, "downprogress"+message.arg1+"="+arg1);
        mHandler.sendMessage(message) ;
    }
}

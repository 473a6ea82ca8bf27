/*
 * A popup panel for tuning a recording: music and voice volume sliders, a row of effect choices,
 * and an optional vocal delay slider, each forwarded to SongStudio when one is present. The
 * constructor inflates the panel once and restores saved values. showOrDismissAudioProcess toggles
 * the window and slides the lyric view to make room. A 3-second timer then asks the fragment to
 * hide the panel, unless a user interaction cancels it first. Dismissing saves the settings and
 * delay. setDelayMode must run before any delay tip is set, because the delay views are only
 * looked up there.
 */
package cn.symetix.gallavia.realtime.record;

import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import cn.gallavia.songstudio.SongStudio;
import cn.symetix.gallavia.utils.SharedPreferencesUtil;
import cn.symetix.gonghui.R;

import com.garretra.kshare.utils.ULog;

import java.util.Timer;
import java.util.TimerTask;

public class TongingPopupWindow implements OnClickListener{
	private final String TAG = "TongingPopupWindow";
	private PopupWindow mPopupWindow = null;
	private Timer showProcessTimer = null;
	private SeekBar mSeekBarMusicSize = null;
	private SeekBar mSeekBarTongingDelay = null;
	private SeekBar mSeekBarVoice = null;
	private View processPopunWindow = null;
	private RadioGroup toning_rb_group;
	/**
	 * Set to true by any user effect tap or slider drag.
	 */
	public boolean isTongingRecord = false;
	/**
	 * Signed delay in milliseconds, a multiple of UNIT_DELAY_TIME; the middle of the delay slider
	 * means zero.
	 */
	public long delayTime;
	/**
	 * Holds the delay as loaded from preferences, before any change in this panel.
	 */
	public long initdelayTime;
	private final long UNIT_DELAY_TIME = 10;
	private BaseFragment fragment;
	private SongStudio mSongStudio;
	/**
	 * Effect buttons: this marks user interaction, stops the auto-hide timer and leaves only the
	 * tapped child selected. The first four ids map to effect params 0–3, and the original-sound
	 * id turns effects off instead.
	 */
	private OnClickListener onClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			isTongingRecord = true;
			cancelTime();
			setSelectedAllChild(false);
			v.setSelected(true);
			switch (v.getId()) {
			case R.id.type_music_hall:
				if (mSongStudio != null) {
					mSongStudio.setEffectParam(0);
				}
				break;
			case R.id.type_small_hall:
				if (mSongStudio != null) {
					mSongStudio.setEffectParam(1);
				}
				break;
			case R.id.type_big_room:
				if (mSongStudio != null) {
					mSongStudio.setEffectParam(2);
				}
				break;
			case R.id.type_small_house:
				if (mSongStudio != null) {
					mSongStudio.setEffectParam(3);
				}
				break;
			case R.id.type_recording_original_sound:
				if (mSongStudio != null) {
					mSongStudio.enableEffect(false);
				}

				break;

			default:
				break;
			}
		}
	};

	private OnSeekBarChangeListener mAudioProcessBarListener = new OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		// This also fires for programmatic setProgress calls (restore, the add and reduce
		// buttons), so only real drags mark interaction and stop the timer.
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			ULog.d(TAG, "fromUser = " + fromUser);
			if (fromUser) {
				isTongingRecord = true;
				cancelTime();
			}
			// 音量调整
			float volume = (float) seekBar.getProgress() / seekBar.getMax();
			// Volume is progress over max, e.g. 50/100 gives 0.5; channel 0 is music and channel 1
			// is voice.
			switch (seekBar.getId()) {
			case R.id.audio_process_music:
				if (mSongStudio != null) {
					mSongStudio.setVolume(0, volume);
				}
				break;
			case R.id.audio_process_rensheng:
				if (mSongStudio != null) {
					mSongStudio.setVolume(1, volume);
				}
				break;
			case R.id.btn_tonging_delay_seekbar:// 延迟设置
				// Example: with max 200 and progress 130, (130 - 100) * 10 = 300 ms; below the
				// middle it goes negative.
				delayTime = ((progress - seekBar.getMax() / 2) * UNIT_DELAY_TIME);
				setDelayTip(delayTime);
				break;
			}
			ULog.d(TAG, "onProgressChanged volume=" + volume + "");

		}
	};

	public TongingPopupWindow(BaseFragment fragment, SongStudio songStudio,View mLyricView) {
		this.fragment = fragment;
		this.mSongStudio = songStudio;
		initToningView();
		this.mLyricView = mLyricView;
	}

	/**
	 * Replaces any running timer so the 3-second countdown restarts on every show. The TimerTask
	 * runs on the Timer's own thread and posts message 4002 through fragment.handleMessage.
	 */
	private void showAudioProcessWindow() {
		if (showProcessTimer != null) {
			showProcessTimer.cancel();
			showProcessTimer = null;
		}
		showProcessTimer = new Timer();
		if (!mPopupWindow.isShowing()) {
			ULog.d(TAG, "mPopupWindow.showAudioProcessWindow");
			mPopupWindow.showAtLocation(fragment.getView(), Gravity.CENTER, 0, -100);
		}
		showProcessTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				fragment.handleMessage(4002);
			}
		}, 3 * 1000);
	}

	private View tonging_delay_layout;
	private ImageView btn_tonging_add;
	private ImageView btn_tonging_reduce;
	private TextView tonging_delay_time_tip_left;
	private TextView tonging_delay_time_tip;
	private TextView tonging_delay_time_tip_right;

	/**
	 * 设置延迟
	 */
	public void setDelayMode() {
		// Reveals the delay row and wires it up. Add and reduce move the slider by one step (10
		// ms) through setProgress, which fires the shared listener to recompute delayTime and the
		// tip.
		tonging_delay_layout = processPopunWindow
				.findViewById(R.id.btn_tonging_delay_layout);
		tonging_delay_layout.setVisibility(View.VISIBLE);
		mSeekBarTongingDelay = (SeekBar) processPopunWindow
				.findViewById(R.id.btn_tonging_delay_seekbar);
		tonging_delay_time_tip = (TextView) processPopunWindow
				.findViewById(R.id.tonging_delay_time_tip);
		tonging_delay_time_tip_left = (TextView) processPopunWindow
				.findViewById(R.id.tonging_delay_time_tip_left);
		tonging_delay_time_tip_right = (TextView) processPopunWindow
				.findViewById(R.id.tonging_delay_time_tip_right);
		btn_tonging_add = (ImageView) processPopunWindow
				.findViewById(R.id.btn_tonging_add);
		btn_tonging_add.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				cancelTime();
				mSeekBarTongingDelay.setProgress(mSeekBarTongingDelay
						.getProgress() + 1);
			}
		});
		btn_tonging_reduce = (ImageView) processPopunWindow
				.findViewById(R.id.btn_tonging_reduce);
		btn_tonging_reduce.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				cancelTime();
				mSeekBarTongingDelay.setProgress(mSeekBarTongingDelay
						.getProgress() - 1);
			}
		});

		mSeekBarTongingDelay.setOnSeekBarChangeListener(mAudioProcessBarListener);
		// Inverse of the listener formula: 300 ms with max 200 gives 300/10 + 100 = 130, which
		// puts the slider and tip in line with the stored delay.
		mSeekBarTongingDelay.setProgress((int)(delayTime/UNIT_DELAY_TIME + mSeekBarTongingDelay.getMax() / 2));
	}

	private View toning_linearlayout;
	private View top_textview;

	/**
	 * The null check on mPopupWindow keeps inflation and listener wiring to a single pass.
	 */
	private void initToningView() {
		if (mPopupWindow == null) {
			// 弹出Popupwindoww
			processPopunWindow = fragment
					.getActivity()
					.getLayoutInflater()
					.inflate(R.layout.popun_window_record_toning_v3, null);
			toning_linearlayout = processPopunWindow
					.findViewById(R.id.toning_linearlayout);
			top_textview = processPopunWindow.findViewById(R.id.top_textview);
			// An alpha of 100 out of 255 makes the top overlay semi-transparent; tapping it closes
			// the panel through onClick.
			top_textview.getBackground().setAlpha(100);
			top_textview.setOnClickListener(this);
			processPopunWindow.findViewById(R.id.tonging_btn_finish)
					.setOnClickListener(this);
			mSeekBarMusicSize = (SeekBar) processPopunWindow
					.findViewById(R.id.audio_process_music);
			mSeekBarMusicSize
					.setOnSeekBarChangeListener(mAudioProcessBarListener);

			mSeekBarVoice = (SeekBar) processPopunWindow
					.findViewById(R.id.audio_process_rensheng);
			mSeekBarVoice
					.setOnSeekBarChangeListener(mAudioProcessBarListener);
			mPopupWindow = new PopupWindow(processPopunWindow,
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			mPopupWindow.setAnimationStyle(android.R.style.Animation_InputMethod);
			mPopupWindow.setOnDismissListener(onDismissListener);

			toning_rb_group = (RadioGroup) processPopunWindow
					.findViewById(R.id.toning_rb_group);
			for (int i = 0; i < toning_rb_group.getChildCount(); i++) {
				toning_rb_group.getChildAt(i).setOnClickListener(
						onClickListener);
			}
			// The array is read as voice volume, music volume, effect index, in the same order as
			// the saveToningSetting arguments.
			Integer[] toningSetting = SharedPreferencesUtil
					.getToningSetting(fragment.getActivity());
			ULog.d(TAG, "getToningSetting = " + toningSetting);
			initToningSetting(toningSetting[0], toningSetting[1], toningSetting[2]);
			delayTime = SharedPreferencesUtil.getDeltaTime(fragment.getActivity());
			initdelayTime = delayTime;
		}
	}

	public void saveDeltaTime(){
		SharedPreferencesUtil.saveDeltaTime(delayTime,fragment.getActivity());
	}

	/**
	 * setProgress fires the slider listener, so restored volumes also reach SongStudio. An effect
	 * index with no matching child leaves nothing selected and sends no effect param.
	 */
	private void initToningSetting(int voice_size, int music_size, int music_type) {
		mSeekBarVoice.setProgress(voice_size);
		mSeekBarMusicSize.setProgress(music_size);
		setSelectedAllChild(false);
		if (toning_rb_group.getChildAt(music_type) != null) {
			toning_rb_group.getChildAt(music_type).setSelected(true);
			if(mSongStudio != null) {
				mSongStudio.setEffectParam(music_type);
			}
		}
	}
	
	/**
	 * Reapplies the selected effect; with nothing selected, index 0 is sent.
	 */
	public void resetEffectParam() {
		if(mSongStudio != null) {
			mSongStudio.setEffectParam(getSelectedIndexOfChild());
		}
	}

	// 没有选中项时返回0
	private int getSelectedIndexOfChild() {
		int i = 0;
		for (i = 0; i < toning_rb_group.getChildCount(); i++) {
			if (toning_rb_group.getChildAt(i).isSelected()) {
				return i;
			}
		}
		return 0;
	}

	private void setSelectedAllChild(boolean isSelected) {
		for (int i = 0; i < toning_rb_group.getChildCount(); i++) {
			toning_rb_group.getChildAt(i).setSelected(isSelected);
		}
	}

	/**
	 * Writes the same three values through a separate preference call, without the delay.
	 */
	public void saveLastSaveToningSetting(){
		SharedPreferencesUtil.saveLastSaveToningSetting(fragment.getActivity(),
				mSeekBarVoice.getProgress(), mSeekBarMusicSize.getProgress(),
				getSelectedIndexOfChild());
	}
	/**
	 * Runs from the dismiss listener, so every close of the popup stores volumes, effect index and
	 * delay.
	 */
	private void saveToningSetting() {
		SharedPreferencesUtil.saveToningSetting(fragment.getActivity(),
				mSeekBarVoice.getProgress(), mSeekBarMusicSize.getProgress(),
				getSelectedIndexOfChild());
		saveDeltaTime();
	}

	private OnDismissListener onDismissListener = new OnDismissListener() {

		@Override
		public void onDismiss() {
			saveToningSetting();
		}
	};

	/**
	 * Clears the side labels so only the given text shows in the middle.
	 */
	public void setFirstTongingTimeTip(String str) {
		tonging_delay_time_tip_left.setText("");
		tonging_delay_time_tip.setText(str);
		tonging_delay_time_tip_right.setText("");
	}

	/**
	 * Example: 1230 gives "人声前移", "1秒230", "毫秒"; -50 gives "人声后移", "50", "毫秒"; zero shows the
	 * no-move wording with an empty middle. Labels change only when a SongStudio exists.
	 */
	private void setDelayTip(long delayTime) {
		if (mSongStudio != null) {
			String delayTimeTextLeft = "";
			String delayTimeText = "";
			String delayTimeTextRigth = "毫秒";
			if (delayTime == 0) {
				delayTimeTextLeft = "人声没有";
				delayTimeText = "";
				delayTimeTextRigth = "移动";
			} else {
				if (delayTime > 0) {
					delayTimeTextLeft = "人声前移";
				} else {
					delayTime = -delayTime;
					delayTimeTextLeft = "人声后移";
				}
				int ms = (int) (delayTime % 1000);
				int s = (int) (delayTime / 1000);
				if (s > 0) {
					delayTimeText = s + "秒" + ms;
				} else {
					delayTimeText = ms + "";
				}
			}
			tonging_delay_time_tip_left.setText(delayTimeTextLeft);
			tonging_delay_time_tip.setText(delayTimeText);
			tonging_delay_time_tip_right.setText(delayTimeTextRigth);
		}
	}

	/**
	 * Does nothing while the lyric view is gone. Otherwise it stops the timer and, if the panel is
	 * showing, slides the lyric view back and dismisses it, which triggers saving.
	 */
	public void dismissAudioProcess() {
		if(mLyricView.getVisibility() == View.GONE) {
			return;
		}
		cancelTime();
		if (mPopupWindow != null  && mPopupWindow.isShowing()) {
			showLyricAnim(true,R.anim.slide_out_from_top_to_mid);
			top_textview.setVisibility(View.GONE);
			mPopupWindow.dismiss();
		}
	}

	public void cancelTime() {
		if (showProcessTimer != null) {
			showProcessTimer.cancel();
			showProcessTimer = null;
		}
	}
	
	private View mLyricView;
	/**
	 * Captured on the first toggle, after the lyric view has been laid out, and restored when the
	 * panel hides.
	 */
	private int lyricHeight = 0;
	/**
	 * Passing true always takes the show path, even when the panel is already up, which only
	 * restarts the auto-hide timer.
	 */
	public void showOrDismissAudioProcess(Boolean isShowFromLeft) {
		if(mLyricView.getVisibility() == View.GONE) {
			return;
		}
		if(lyricHeight == 0) {
			lyricHeight = mLyricView.getHeight();
		}
		if (isShowFromLeft || mPopupWindow == null
				|| !mPopupWindow.isShowing()) {
			showLyricAnim(false,R.anim.slide_in_from_mide_to_top);
			showAudioProcessWindow();

		} else {
			ULog.d(TAG, "mPopupWindow.dismiss");
			showLyricAnim(true,R.anim.slide_out_from_top_to_mid);
			top_textview.setVisibility(View.GONE);
			mPopupWindow.dismiss();
		}
	}

	/**
	 * Skipped while the lyric view is gone. The height change is applied in onAnimationEnd, so the
	 * layout jumps to its final size after the slide finishes.
	 */
	private void showLyricAnim(final boolean hide, int id) {
		if(mLyricView.getVisibility() == View.GONE) {
			return;
		}
		Animation animation = AnimationUtils.loadAnimation(
				mLyricView.getContext(), id);
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (mLyricView != null) {
					LayoutParams laParams = mLyricView.getLayoutParams();
					if (hide) {
						laParams.height = lyricHeight;
						top_textview.setVisibility(View.GONE);
					} else {
						// Example: a panel measured at 600 with a lyric height of 200 gives 600 -
						// 100 = 500.
						laParams.height = toning_linearlayout.getMeasuredHeight()
								- lyricHeight / 2;
						top_textview.setVisibility(View.VISIBLE);
					}
					mLyricView.setLayoutParams(laParams);
				}
			}
		});
		mLyricView.startAnimation(animation);

	}

	/**
	 * Moves music volume by add steps. A result outside 0..max is dropped, not clamped: progress
	 * 99, max 100, add 2 leaves it at 99.
	 */
	public void adjustStreamMusicVolume(int add) {
		int volume = mSeekBarMusicSize.getProgress();
		volume += add;
		if (volume >= 0 && volume <= mSeekBarMusicSize.getMax()) {
			mSeekBarMusicSize.setProgress(volume);
		}
	}

	/**
	 * Same rule as the music volume, applied to the voice slider.
	 */
	public void adjustStreamVoiceVolume(int add) {
		int volume = mSeekBarVoice.getProgress();
		volume += add;
		if (volume >= 0 && volume <= mSeekBarVoice.getMax()) {
			mSeekBarVoice.setProgress(volume);
		}
	}

	@Override
	public void onClick(View v) {
		// The overlay and the finish button both toggle with false, so either one closes the panel
		// while it is showing.
		switch (v.getId()) {
		case R.id.top_textview:
			showOrDismissAudioProcess(false);
			break;
		case R.id.tonging_btn_finish:
			showOrDismissAudioProcess(false);
			break;
		}
	}
}

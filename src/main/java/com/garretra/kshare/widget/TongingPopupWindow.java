/*
 * Controls a full-screen popup for adjusting a recording: accompaniment and voice volume, a pitch
 * offset, a reverb preset and a delay between voice and accompaniment, passing each change to the
 * BaseSongStudio when one is present. The constructor inflates the layout once, then restores and
 * applies the stored volumes, preset and delay. setDelayMode must be called afterwards, before the
 * delay controls or tips are used. showOrDismissAudioProcess toggles the window while shrinking or
 * restoring the lyric view, and dismissing the window stores the settings. Any user change cancels
 * the timer started on showing; otherwise that timer notifies a RecordMusicFragment after three
 * seconds.
 */
package com.garretra.kshare.widget;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.symetix.gallavia.record.RecordMusicFragment;
import cn.symetix.gallavia.utils.SharedPreferencesUtil;
import cn.symetix.gonghui.R;

import com.garretra.kshare.utils.PreferencesUtils;
import com.garretra.kshare.utils.ULog;
import com.garretra.songstudio.BaseSongStudio;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as the click listener for the top tip text, the mute button and the finish button; the
 * preset buttons and the seek bars use separate listeners defined below.
 */
public class TongingPopupWindow implements View.OnClickListener {

	private final String TAG = "TongingPopupWindow";
	private PopupWindow mPopupWindow = null;
	private Timer showProcessTimer = null;
	private SeekBar mSeekBarMusicSize = null;
	private SeekBar mSeekBarTongingDelay = null;
	private SeekBar mSeekBarVoice = null;
	private View processPopunWindow = null;
	/**
	 * Set to true by any preset click or user-dragged seek bar change and never reset here, so
	 * callers can tell whether the user adjusted anything.
	 */
	public boolean isTongingRecord = false;
	private RadioGroup toning_rb_group;
	private View toning_linearlayout;
	private TextView tonging_delay_time_tip;
	private TextView tonging_delay_time_tip_left;
	private TextView tonging_delay_time_tip_right;
	private ImageView btn_tonging_add;

	/**
	 * Keeps the delay loaded from preferences at construction, while delayTime follows the slider.
	 */
	public long initdelayTime;
	/**
	 * Delay in milliseconds, where positive moves the voice later; it is derived from the delay
	 * slider in steps of UNIT_DELAY_TIME and stored on dismiss.
	 */
	public long delayTime;

	private Activity activity;
	private BaseSongStudio mSongStudio;
	/**
	 * Milliseconds per delay slider step; the slider midpoint means zero, so with a max of 200 the
	 * range is -1000 to +1000 ms.
	 */
	private final long UNIT_DELAY_TIME = 10;
	private View mLyricView;// 获取歌词的View

	private Fragment fragment;

	private View tonging_delay_layout;// 延时栏
	private View top_textview;

	/**
	 * When false, showLyricAnim leaves the lyric height alone and only shows the top tip.
	 */
	public boolean isLyricViewUp = true;

	/**
	 * This form leaves fragment null, so the timer task finds no fragment to notify;
	 * initToningView never reads mLyricView, so assigning it afterwards works.
	 */
	public TongingPopupWindow(Activity activity, BaseSongStudio songStudio, View lyricView) {
		this.activity = activity;
		this.mSongStudio = songStudio;
		initToningView();
		mLyricView = lyricView;
	}

	public TongingPopupWindow(Fragment fragment, BaseSongStudio songStudio, View lyricView) {
		this.fragment = fragment;
		this.activity = fragment.getActivity();
		this.mSongStudio = songStudio;
		initToningView();
		mLyricView = lyricView;
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// A preset click counts as a user adjustment and stops the pending notify timer.
			isTongingRecord = true;
			cancelTime();
			// Selection is kept exclusive by hand through setSelected on every child, and
			// getSelectedIndexOfChild reads that state back.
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
			// The original-sound option turns effects off instead of choosing a preset index.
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

	private void showAudioProcessWindow() {
		// A new Timer is created on every show, and cancelTime is the only place that stops it, so
		// the fragment is notified only if nothing is touched within 3000 ms.
		showProcessTimer = new Timer();
		if (mPopupWindow != null && !mPopupWindow.isShowing()) {
			ULog.d(TAG, "mPopupWindow.showAudioProcessWindow");

			// Shown centred over the activity's container view, shifted 100 pixels up.
			mPopupWindow.showAtLocation((View) this.activity.findViewById(R.id.container), Gravity.CENTER, 0, -100);
		}

		showProcessTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Runs on the timer's background thread, and only a RecordMusicFragment receives
				// the message.
				if (fragment != null && fragment instanceof RecordMusicFragment) {
					((RecordMusicFragment) fragment).handleMessage(4002);
				}
			}
		}, 3000);
	}

	/**
	 * Must run before setFirstTongingTimeTip or any delay slider change, because it looks up the
	 * delay tip views, wires the plus and minus buttons and attaches the slider listener. The
	 * delay bar is hidden when the stored karaoke preference flag is true, which also changes the
	 * height chosen in showLyricAnim.
	 */
	public void setDelayMode() {
		if (PreferencesUtils.loadPrefBooleanWriteable(this.activity, "vivo_karaoke", false)) {
			tonging_delay_layout.setVisibility(View.GONE);
		} else {
			tonging_delay_layout.setVisibility(View.VISIBLE);
		}
		// delay的初始化
		mSeekBarTongingDelay = (SeekBar) processPopunWindow.findViewById(R.id.btn_tonging_delay_seekbar);
		tonging_delay_time_tip = (TextView) processPopunWindow.findViewById(R.id.tonging_delay_time_tip);
		tonging_delay_time_tip_left = (TextView) processPopunWindow.findViewById(R.id.tonging_delay_time_tip_left);
		tonging_delay_time_tip_right = (TextView) processPopunWindow.findViewById(R.id.tonging_delay_time_tip_right);

		btn_tonging_add = (ImageView) processPopunWindow.findViewById(R.id.btn_tonging_add);
		btn_tonging_add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelTime();
				// One click moves one step, i.e. UNIT_DELAY_TIME ms; the progress change goes
				// through mAudioProcessBarListener, which updates delayTime and the studio.
				mSeekBarTongingDelay.setProgress(mSeekBarTongingDelay.getProgress() + 1);
			}
		});

		btn_tonging_reduce = (ImageView) processPopunWindow.findViewById(R.id.btn_tonging_reduce);
		btn_tonging_reduce.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelTime();
				mSeekBarTongingDelay.setProgress(mSeekBarTongingDelay.getProgress() - 1);
			}
		});

		// Attached before the initial setProgress below, so restoring the position also recomputes
		// delayTime, the tip and the studio delay whenever the progress changes. With a max of 200
		// and a stored 505 ms, 505/10 truncates to 50, giving progress 150, and the listener turns
		// that back into 500 ms.
		mSeekBarTongingDelay.setOnSeekBarChangeListener(mAudioProcessBarListener);

		// 按保存的延时时间初始化进度，进度中点对应零延时
		mSeekBarTongingDelay.setProgress((int) ((delayTime / UNIT_DELAY_TIME) + mSeekBarTongingDelay.getMax() / 2));
	}

	private ImageView btn_tonging_reduce;
	private SeekBar.OnSeekBarChangeListener mAudioProcessBarListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			ULog.d(TAG, "fromUser = " + fromUser);
			if (fromUser) {
				isTongingRecord = true;
				cancelTime();
			}
			// Fraction of full scale passed to setVolume; progress 40 of max 100 gives 0.4.
			float result = (float) seekBar.getProgress() / (float) seekBar.getMax();

			switch (seekBar.getId()) {
			case R.id.btn_tonging_delay_seekbar:
				// The midpoint is zero: with max 200, progress 150 gives (150-100)*10 = 500 ms and
				// progress 70 gives -300 ms.
				delayTime = (progress - seekBar.getMax() / 2) * UNIT_DELAY_TIME;
				setDelayTip((long) delayTime);
				break;
			// The pitch offset is signed around the slider midpoint, shown as a number and sent to
			// setPitch.
			case R.id.audio_process_key:
				((TextView) (processPopunWindow.findViewById(R.id.audio_process_key_num))).setText((progress - seekBar.getMax() / 2) + "");
				if (mSongStudio != null) {
					mSongStudio.setPitch(progress - seekBar.getMax() / 2);
				}
				break;
			// Channel 0 gets the accompaniment level and channel 1 the voice level; raising either
			// above zero clears the mute button's selected state.
			case R.id.audio_process_music:
				if (mSongStudio != null) {
					mSongStudio.setVolume(0, result);
				}
				if (progress > 0 && record_btn_mute != null && record_btn_mute.isSelected()) {
					record_btn_mute.setSelected(false);
				}
				((TextView) (processPopunWindow.findViewById(R.id.audio_process_music_num))).setText(progress + "%");
				break;
			case R.id.audio_process_rensheng:
				if (mSongStudio != null) {
					mSongStudio.setVolume(1, result);
				}
				if (progress > 0 && record_btn_mute != null && record_btn_mute.isSelected()) {
					record_btn_mute.setSelected(false);
				}
				((TextView) (processPopunWindow.findViewById(R.id.audio_process_rensheng_num))).setText(progress + "%");
				break;
			default:
				break;
			}

			// Runs for every slider, including delay and pitch, so the mute button becomes
			// selected whenever both volume bars sit at zero, however they got there.
			if (mSeekBarMusicSize.getProgress() == 0 && mSeekBarVoice.getProgress() == 0) {
				if (record_btn_mute != null) {
					record_btn_mute.setSelected(true);
				}
			}
			ULog.d(TAG, "mSongStudio=" + mSongStudio);
			ULog.d(TAG, "onProgressChanged volume=" + result);
		}
	};

	/**
	 * Guarded by mPopupWindow, so inflation and restore happen once per instance. The volume bars
	 * get their listener before initToningSetting restores them, so the restored levels reach the
	 * studio through onProgressChanged with fromUser false.
	 */
	private void initToningView() {
		if (mPopupWindow == null) {
			processPopunWindow = activity.getLayoutInflater().inflate(R.layout.popun_window_record_toning_v3, null);

			toning_linearlayout = processPopunWindow.findViewById(R.id.toning_linearlayout);

			top_textview = processPopunWindow.findViewById(R.id.top_textview);
			top_textview.setOnClickListener(this);

			record_btn_mute = processPopunWindow.findViewById(R.id.record_btn_mute);
			record_btn_mute.setOnClickListener(this);

			processPopunWindow.findViewById(R.id.tonging_btn_finish).setOnClickListener(this);
			tonging_delay_layout = processPopunWindow.findViewById(R.id.btn_tonging_delay_layout);

			mSeekBarMusicSize = (SeekBar) processPopunWindow.findViewById(R.id.audio_process_music);
			mSeekBarMusicSize.setOnSeekBarChangeListener(mAudioProcessBarListener);
			mSeekBarVoice = (SeekBar) processPopunWindow.findViewById(R.id.audio_process_rensheng);
			mSeekBarVoice.setOnSeekBarChangeListener(mAudioProcessBarListener);
			((SeekBar) processPopunWindow.findViewById(R.id.audio_process_key)).setOnSeekBarChangeListener(mAudioProcessBarListener);

			mPopupWindow = new PopupWindow(processPopunWindow, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

			mPopupWindow.setOnDismissListener(onDismissListener);

			toning_rb_group = (RadioGroup) processPopunWindow.findViewById(R.id.toning_rb_group);

			for (int i = 0; i < toning_rb_group.getChildCount(); i++) {
				toning_rb_group.getChildAt(i).setOnClickListener(onClickListener);

			}

			// The stored array is read as voice level, accompaniment level and preset index, in
			// that order.
			Integer[] toningSetting = SharedPreferencesUtil.getToningSetting(activity);
			ULog.d(TAG, "getToningSetting = " + toningSetting);
			initToningSetting(toningSetting[0], toningSetting[1], toningSetting[2]);

			// The loaded delay goes to the studio as both totalDelayTime and skip time; the slider
			// and tip are only synced later, in setDelayMode.
			delayTime = SharedPreferencesUtil.getDeltaTime(activity);
			if (mSongStudio != null) {
				mSongStudio.totalDelayTime = delayTime;
			}

			initdelayTime = delayTime;
			if (mSongStudio != null) {
				mSongStudio.setSkipTime(initdelayTime);
			}
		}
	}

	public void saveDeltaTime() {
		SharedPreferencesUtil.saveDeltaTime(delayTime, activity);
	}

	/**
	 * Every dismissal, including one from dismissAudioProcess, persists the volumes, preset and
	 * delay.
	 */
	private PopupWindow.OnDismissListener onDismissListener = new PopupWindow.OnDismissListener() {
		@Override
		public void onDismiss() {
			saveToningSetting();
		}
	};

	/**
	 * Voice is restored first, so if it is 0 while accompaniment still reads 0, onProgressChanged
	 * selects mute, and a non-zero accompaniment then clears it. An out-of-range preset index
	 * leaves nothing selected and applies no effect.
	 */
	private void initToningSetting(int voice_size, int music_size, int music_type) {
		mSeekBarVoice.setProgress(voice_size);
		mSeekBarMusicSize.setProgress(music_size);

		setSelectedAllChild(false);
		if (toning_rb_group.getChildAt(music_type) != null) {
			toning_rb_group.getChildAt(music_type).setSelected(true);
			if (mSongStudio != null) {
				mSongStudio.setEffectParam(music_type);
			}
		}
	}

	public void resetEffectParam() {
		if (mSongStudio != null) {
			mSongStudio.setEffectParam(getSelectedIndexOfChild());
		}
	}

	/**
	 * Returns the first selected child, or 0 when none is selected, so callers always get a preset
	 * index.
	 */
	private int getSelectedIndexOfChild() {
		for (int i = 0; i < toning_rb_group.getChildCount(); i++) {
			if (toning_rb_group.getChildAt(i).isSelected()) {
				return i;
			}
		}
		return 0;
	}

	private void setSelectedAllChild(boolean b) {
		for (int i = 0; i < toning_rb_group.getChildCount(); i++) {
			toning_rb_group.getChildAt(i).setSelected(b);
		}
	}

	/**
	 * Unlike saveToningSetting, this stores the current bar positions even while muted.
	 */
	public void saveLastSaveToningSetting() {
		SharedPreferencesUtil.saveLastSaveToningSetting(activity, mSeekBarVoice.getProgress(), mSeekBarMusicSize.getProgress(), getSelectedIndexOfChild());
	}

	private int voiceBeforeMute;
	private int musicSizeBeforeMute;

	/**
	 * While muted the bars read 0, so the levels saved by the mute click are stored instead, and a
	 * later restore does not start silent.
	 */
	private void saveToningSetting() {
		if (record_btn_mute != null && record_btn_mute.isSelected()) {
			SharedPreferencesUtil.saveToningSetting(activity, voiceBeforeMute, musicSizeBeforeMute, getSelectedIndexOfChild());
		} else {
			SharedPreferencesUtil.saveToningSetting(activity, mSeekBarVoice.getProgress(), mSeekBarMusicSize.getProgress(), getSelectedIndexOfChild());
		}
		saveDeltaTime();
	}

	/**
	 * Shows the same zero-delay wording that setDelayTip uses when the delay is 0.
	 */
	public void setFirstTongingTimeTip(String string) {
		tonging_delay_time_tip_left.setText("人声没有");
		tonging_delay_time_tip.setText("");
		tonging_delay_time_tip_right.setText("移动");
	}

	/**
	 * The studio receives the negated delay, and the text changes only when a studio is present.
	 * 1500 gives "1秒500" with the millisecond unit, 2000 gives "2" with the second unit, and -300
	 * gives the forward-move label with 300 milliseconds.
	 */
	private void setDelayTip(long delayTime) {
		if (mSongStudio != null) {
			mSongStudio.setDelay(-1l * delayTime, false);
			if (delayTime == 0) {
				tonging_delay_time_tip_left.setText("人声没有");
				tonging_delay_time_tip.setText("");
				tonging_delay_time_tip_right.setText("移动");
			} else {
				String left;
				String right;
				if (delayTime > 0) {
					left = "人声后移";
				} else {
					left = "人声前移";
					// Negative delays are made positive here, so the formatting below works on
					// magnitudes only.
					delayTime = -delayTime;
				}
				int millisecond = (int) (delayTime % 1000);
				int second = (int) (delayTime / 1000);
				String time = "";

				if (second > 0) {
					if (millisecond == 0) {
						time = second + "";
						right = "秒";
					} else {
						time = second + "秒" + millisecond;
						right = "毫秒";
					}
				} else {
					right = "毫秒";
					time = millisecond + "";
				}

				tonging_delay_time_tip_left.setText(left);
				tonging_delay_time_tip.setText(time);
				tonging_delay_time_tip_right.setText(right);
			}
		}
	}

	/**
	 * Unlike the toggle, this only closes the window and does nothing when the lyric view is gone
	 * or the window is not showing; it cancels the pending timer first.
	 */
	public void dismissAudioProcess() {
		if (mLyricView.getVisibility() != View.GONE) {
			cancelTime();
			if (mPopupWindow != null && mPopupWindow.isShowing()) {
				showLyricAnim(true, R.anim.slide_out_from_top_to_mid);
				top_textview.setVisibility(View.GONE);
				mPopupWindow.dismiss();
			}
		}
	}

	/**
	 * Nulls the field after cancelling, so repeated calls do nothing and the next show starts a
	 * fresh timer.
	 */
	public void cancelTime() {
		if (showProcessTimer != null) {
			showProcessTimer.cancel();
			showProcessTimer = null;
		}
	}

	/**
	 * Full lyric view height, used to restore the lyric area and to size the shrunk one.
	 */
	public int lyricHeight = 0;

	/**
	 * The whole toggle is skipped when the lyric view is gone.
	 */
	public void showOrDismissAudioProcess() {
		if (mLyricView.getVisibility() != View.GONE) {
			// 缩上去 缩下来
			if (lyricHeight == 0) {
				// Only captured while still 0, so a height read after shrinking does not replace
				// it.
				lyricHeight = mLyricView.getHeight();
			}
			if (mPopupWindow != null && mPopupWindow.isShowing()) {
				ULog.d(TAG, "mPopupWindow.dismiss");
				showLyricAnim(true, R.anim.slide_out_from_top_to_mid);// 歌词view缩回去
				top_textview.setVisibility(View.GONE);// 隐藏顶部提示

				mPopupWindow.dismiss();

			} else {

				// The horizontal scroll view is hidden on showing, and nothing here shows it
				// again.
				View record_horizontal_scrollview = activity.findViewById(R.id.record_horizontal_scrollview);
				if (record_horizontal_scrollview != null) {
					record_horizontal_scrollview.setVisibility(View.GONE);
				}

				// The lyric area is resized before the window is shown.
				showLyricAnim(false, R.anim.slide_in_from_mide_to_top);// 歌词缩上去

				showAudioProcessWindow();
			}
		}

	}

	/**
	 * Its selected state marks mute and is kept in step by onClick and onProgressChanged.
	 */
	private View record_btn_mute;

	/**
	 * 调整歌词区高度
	 *
	 * @param dismisslyric
	 *            true 恢复歌词原高度，false 缩小歌词区
	 * @param outAnim
	 *            动画资源，当前未使用
	 */
	private void showLyricAnim(boolean dismisslyric, int outAnim) {
		if (mLyricView.getVisibility() != View.GONE) {
			if (!isLyricViewUp) {
				top_textview.setVisibility(View.VISIBLE);

			} else {
				if (mLyricView != null) {
					ViewGroup.LayoutParams layoutParams = mLyricView.getLayoutParams();
					if (dismisslyric) {
						layoutParams.height = lyricHeight;
						top_textview.setVisibility(View.GONE);

					} else {

						if (tonging_delay_layout.getVisibility() == View.GONE) {// 延时栏隐藏
							// With the tuning layout 1200 px tall and lyricHeight 400, this gives
							// 800 px without the delay bar and 600 px with it, since 1.5 times 400
							// is subtracted.
							layoutParams.height = toning_linearlayout.getHeight() - lyricHeight;
						} else {
							layoutParams.height = (int) (toning_linearlayout.getHeight() - lyricHeight * 1.5);
						}

						top_textview.setVisibility(View.VISIBLE);

					}
					mLyricView.setLayoutParams(layoutParams);
				}

			}

		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.top_textview:
			showOrDismissAudioProcess();
			break;
		// Muting saves both levels and zeroes the bars; unmuting restores them, and each
		// setProgress sends the new level to the studio through onProgressChanged.
		case R.id.record_btn_mute:// 静音事件
			if (record_btn_mute != null) {
				if (record_btn_mute.isSelected()) {
					record_btn_mute.setSelected(false);
					mSeekBarVoice.setProgress(voiceBeforeMute);
					mSeekBarMusicSize.setProgress(musicSizeBeforeMute);
				} else {
					record_btn_mute.setSelected(true);
					voiceBeforeMute = mSeekBarVoice.getProgress();
					musicSizeBeforeMute = mSeekBarMusicSize.getProgress();
					mSeekBarVoice.setProgress(0);
					mSeekBarMusicSize.setProgress(0);
				}
			}
			break;

		case R.id.tonging_btn_finish:
			showOrDismissAudioProcess();
			break;
		default:
			break;
		}
	}
}

/*
 * Screen for choosing when video plays, offering three mutually exclusive rows whose check icons
 * mirror a single integer stored through NetUseConfigSetting. On start it reads the stored value
 * and applies it. Each row click rewrites both the icons and the stored value through the same
 * method, so display and storage change together. The back button in the header closes the screen.
 */
package cn.symetix.gallavia.setting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.symetix.gallavia.http.netconfig.NetUseConfigSetting;
import cn.symetix.gallavia.ui.BaseFragmentActivity;
import cn.symetix.gonghui.R;

import com.garretra.kshare.dialog.MyDialogFragment;

public class VedioSettingActivity extends BaseFragmentActivity implements
		View.OnClickListener {

	/**
	 * Starts the screen from any Context with no extras, since its state is read from storage in
	 * initView.
	 */
	public static void launch(Context c) {
		Intent intent = new Intent(c, VedioSettingActivity.class);
		c.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vedio_setting);
		initView();
	}

	private void initView() {
		findViewById(R.id.head_back).setOnClickListener(this);
		((TextView) findViewById(R.id.head_title))
				.setText(R.string.setting_vedio);
		findViewById(R.id.setting_vedio_play_always).setOnClickListener(this);
		findViewById(R.id.setting_vedio_play_no).setOnClickListener(this);
		findViewById(R.id.setting_vedio_play_only_wifi).setOnClickListener(this);

		// Applying the stored value also writes that same value back, because setVedioPlayType
		// always saves what it is given.
		setVedioPlayType(NetUseConfigSetting.getPlayVedioType(this));
	}

	/**
	 * Codes are 0 from the only-wifi row, 1 from the always row and 2 from the never row. Any
	 * other value leaves the icons as they were but is still stored.
	 */
	private void setVedioPlayType(int type) {
		switch (type) {
		case 0:
			((CheckBox) findViewById(R.id.setting_vedio_play_only_icon))
					.setChecked(true);
			((CheckBox) findViewById(R.id.setting_vedio_play_always_icon))
					.setChecked(false);
			((CheckBox) findViewById(R.id.setting_vedio_play_no_icon))
					.setChecked(false);
			break;
		case 1:
			((CheckBox) findViewById(R.id.setting_vedio_play_only_icon))
					.setChecked(false);
			((CheckBox) findViewById(R.id.setting_vedio_play_always_icon))
					.setChecked(true);
			((CheckBox) findViewById(R.id.setting_vedio_play_no_icon))
					.setChecked(false);
			break;
		case 2:
			((CheckBox) findViewById(R.id.setting_vedio_play_only_icon))
					.setChecked(false);
			((CheckBox) findViewById(R.id.setting_vedio_play_always_icon))
					.setChecked(false);
			((CheckBox) findViewById(R.id.setting_vedio_play_no_icon))
					.setChecked(true);
			break;
		}
		
		NetUseConfigSetting.setPlayVedioType(this, type);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.head_back:
			finish();
			break;
		case R.id.setting_vedio_play_only_wifi:
			setVedioPlayType(0);
			break;
		case R.id.setting_vedio_play_always:
			// The notice dialog does not block: the choice is saved right after show() returns,
			// whatever the user later does with the dialog.
			MyDialogFragment.createBuilder(this, getSupportFragmentManager())
					.setTitle("提示")
					.setMessage(R.string.net_3g_status_tip)
					.setPositiveButtonText(R.string.knowed).show();
			setVedioPlayType(1);
			break;
		case R.id.setting_vedio_play_no:
			setVedioPlayType(2);
			break;
		}
	}
}

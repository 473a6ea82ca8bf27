/*
 * Builds the orders screen: a title bar with a back button, two radio tabs and a ViewPager over
 * OrdersFragmentAdapter. Clicking a tab moves the pager, and paging re-checks the tabs through the
 * page listener, so both inputs end in the same state. The tabs are set as separate click
 * listeners, not through a group, and onPageSelected sets both of them each time.
 */
package cn.symetix.gallavia.pay;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import cn.symetix.gallavia.ui.BaseFragmentActivity;
import cn.symetix.gonghui.R;

/**
 * 我的订单, opened from the charge screen: two pages over OrdersFragmentAdapter, the user's charge
 * orders (page 0) and consume records (page 1), switched by the two tabs or by paging.
 */
public class UserAllOrdersActivity extends BaseFragmentActivity implements View.OnClickListener {

	private ViewPager mPager;
	private RadioButton mChargeTab;
	private RadioButton mConsumeTab;

	/**
	 * Starting an activity from a Context that is not an Activity needs FLAG_ACTIVITY_NEW_TASK on
	 * Android, so c should be an Activity.
	 */
	public static void launch(Context c) {
		Intent intent = new Intent(c, UserAllOrdersActivity.class);
		c.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_user_all_orders);
		((TextView) findViewById(R.id.head_title)).setText("我的订单");
		findViewById(R.id.head_back).setOnClickListener(this);
		mChargeTab = (RadioButton) findViewById(R.id.orders_tab_charge);
		mChargeTab.setOnClickListener(this);
		mConsumeTab = (RadioButton) findViewById(R.id.orders_tab_consume);
		mConsumeTab.setOnClickListener(this);

		mPager = (ViewPager) findViewById(R.id.orders_pager);
		mPager.setAdapter(new OrdersFragmentAdapter(getSupportFragmentManager()));
		mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Setting both buttons each time keeps exactly one of them checked, whichever way
				// the page changed.
				mChargeTab.setChecked(position == 0);
				mConsumeTab.setChecked(position == 1);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.head_back:
			finish();
			break;
		case R.id.orders_tab_charge:
			// setCurrentItem fires onPageSelected only when the page really changes, and that call
			// re-checks the tabs.
			mPager.setCurrentItem(0);
			break;
		case R.id.orders_tab_consume:
			mPager.setCurrentItem(1);
			break;
		default:
			break;
		}
	}
}

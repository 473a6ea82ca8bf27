/*
 * Lists the VIP packages offered in a room and buys one after the user confirms. launch passes the
 * room in the intent. onCreate wires the header buttons, and initData then requests the room's VIP
 * gift list; when that request completes, the screen is rebuilt with one row per Gift. Tapping a
 * row opens a confirmation dialog, and confirming sends the purchase for that gift with the room
 * id and reports the outcome in a toast. The header's right button opens the charge screen, and a
 * separate button opens the privilege description page.
 */
package cn.symetix.gallavia.room;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.symetix.gallavia.pay.ChargeCrashActivity;
import cn.symetix.gallavia.ui.SimpleWebView;
import cn.symetix.gonghui.R;

import com.garretra.kshare.Session;
import com.garretra.kshare.http.ContextError;
import com.garretra.kshare.requestobjs.Gift;
import com.garretra.kshare.requestobjs.GiftList;
import com.garretra.kshare.requestobjs.RequestObj;
import com.garretra.kshare.requestobjs.Room;
import com.garretra.kshare.requestobjs.SimpleRequestListener;
import com.garretra.kshare.utils.ToastUtils;
import com.garretra.kshare.utils.Toaster;
import com.garretra.kshare.utils.ULog;
import com.garretra.kshare.widget.MMAlert;

public class VipBuyActivity extends FragmentActivity implements View.OnClickListener {
	/** log标签 */
	private static final String TAG = VipBuyActivity.class.getName();
	/** 礼物列表对象 */
	private GiftList giftList;
	/** 房间实例 */
	private Room room;

	/**
	 * 打开vip购买页
	 * @param context 上下文
	 * @param room 房间对象
	 */
	public static void launch(Context context, Room room) {
		ULog.d(TAG, "launch");
		Intent intent = new Intent(context, VipBuyActivity.class);
		// With a null room nothing starts, so this screen is never opened through launch without a
		// room extra.
		if (null != room) {
			intent.putExtra("room", room);
			context.startActivity(intent);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vip_buy);
		initView();
		initData();
	}

	/**
	 * 初始化界面UI
	 */
	private void initView() {
		((TextView) findViewById(R.id.head_title))
				.setText(R.string.vip_buy_title);
		Button batn = (Button) findViewById(R.id.head_right);
		batn.setVisibility(View.VISIBLE);
		batn.setText(R.string.pay);
		batn.setPadding(5, 0, 5, 0);
		batn.setOnClickListener(this);

		findViewById(R.id.head_back).setOnClickListener(this);
		findViewById(R.id.vip_privilege_btn).setOnClickListener(this);
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		// Falls back to a new Room when the extra is missing, so room is non-null both for the
		// list request and later in buyVip.
		room = (Room) getIntent().getSerializableExtra("room");
		if (room == null) {
			room = new Room();
		}
		giftList = new GiftList(GiftList.GiftListType.RoomVip);
		giftList.rid = room.rid;
		// A failed request leaves the price list as it was and shows no message.
		giftList.setListener(new SimpleRequestListener() {

			@Override
			public void onRequestFinished(RequestObj rObj) {
				adapteGiftList();
			}

			@Override
			public void onRequestFailed(RequestObj rObj) {
			}
		});
		giftList.refresh();
	}

	/**
	 * 绑定礼物内容
	 */
	@SuppressLint("InflateParams")
	private void adapteGiftList() {
		if (null != giftList) {
			LinearLayout group = (LinearLayout) findViewById(R.id.vip_price_list);
			// Cleared first so that a repeated refresh replaces the rows instead of adding
			// duplicates.
			group.removeAllViews();
			for (Gift g : giftList.mGiftList) {
				View v = creatView(g);
				if (null != v) {
					group.addView(v);
				}
			}
		}
	}

	@SuppressLint("InflateParams")
	private View creatView(Gift g) {
		LayoutInflater lf = LayoutInflater.from(this);
		View view = lf.inflate(R.layout.item_vip_buy_gift_list, null);
		TextView title = (TextView) view.findViewById(R.id.vip_gift_title);
		TextView price = (TextView) view.findViewById(R.id.vip_price);
		// The row keeps its Gift as the tag, and the click handler reads it back to know which
		// package was tapped.
		view.setTag(g);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				buyAffirm((Gift) v.getTag());
			}
		});
		title.setText(g.mTitle);
		price.setText(g.mShowValue);
		return view;
	}

	/**
	 * 购买确认
	 * @param g 购买对象
	 */
	public void buyAffirm(final Gift g) {
		MMAlert.showMyAlertDialog(this, getString(R.string.alert),
				"购买此服务将花费爱币" + g.mShowValue + ",确认购买吗",
				R.string.buy, R.string.cancel, new MMAlert.OnAlertSelectId() {
					@Override
					public void onClick(int whichButton) {
						// Only dialog button id 102 leads to a purchase; any other choice just
						// closes the dialog.
						switch (whichButton) {
						case 102:
							buyVip(g);
							break;
						}
					}
				});
	}

	/**
	 * 发出购买请求
	 * @param g 购买对象
	 */
	private void buyVip(Gift g) {
		g.setListener(new SimpleRequestListener() {
			@Override
			public void onRequestFinished(RequestObj rObj) {
				int errno = rObj.getErrno();
				// errno -1000 shows the success toast. Codes 536 and 621 show the message
				// ContextError builds from the error, and any other code on a finished request
				// shows a generic failure toast.
				if (errno != -1000) {
					switch (errno) {
					case 536:
					case 621:
						ToastUtils.show(
								VipBuyActivity.this,
								ContextError.getErrorString(rObj.getErrno(),
										rObj.getErrObj()));
						break;
					default:
						Toaster.showShortToast("购买失败");
						break;
					}
				} else {
					Toaster.showShortToast("购买成功");
				}
			}

			@Override
			public void onRequestFailed(RequestObj rObj) {
				int errno = rObj.getErrno();
				// On a failed request, every code other than -1000 shows the ContextError message
				// for that error.
				if (errno != -1000) {
					switch (errno) {
					case 536:
					case 621:
						ToastUtils.show(
								VipBuyActivity.this,
								ContextError.getErrorString(rObj.getErrno(),
										rObj.getErrObj()));
						break;
					default:
						ToastUtils.show(
								VipBuyActivity.this,
								ContextError.getErrorString(rObj.getErrno(),
										rObj.getErrObj()));
						break;
					}
				} else {
					Toaster.showShortToast("购买成功");
				}

			}
		});
		// The listener is set on the gift before this call so that the result of the purchase
		// reaches the toasts above.
		g.buyVip(room.rid);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.head_back:
			finish();
			break;
		case R.id.head_right: // 充值
			ChargeCrashActivity.launch(this, Session.getCurrentAccount());
			break;
		case R.id.vip_privilege_btn: // 查看特权说明
			String bodyUrl = "http://www.service.example/web/html/viplist.html";
			SimpleWebView.launch(this, getResources().getString(R.string.vip_privilege), bodyUrl, true);
			break;
		}

	}
}

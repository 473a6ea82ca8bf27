/*
 * Builds the sheet's grid in code from five or six platforms, one coloured TextView cell each,
 * filling rows four at a time. The sheet passes in its request map and silent flag through setData
 * and itself through setParent; a tapped cell writes the platform name and that flag into the map,
 * then calls the sheet's share with the platform.
 */
package cn.symetix.gallavia.share;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The grid of share targets inside OnekeyShare's sheet, four to a row. A song or a work
 * (hasGallavia) can also go to the app's own feed (GallaVia). A tap hands the chosen Platform to
 * the sheet, which closes and shares.
 */
public class PlatformGridView extends LinearLayout {

	public enum SharePlatformType {
		GallaVia("gallavia"), // 爱唱动态
		WeChat("weixin"), // 微信好友
		WeChatMoments("weixin_moments"), // 微信朋友圈
		QQSSO("qq"), // QQ好友
		QQ_QZONE("qzone"), // QQ空间
		Sina("sina"), // 新浪微博
		SheJiao("shejiao"); // 社交网站（微博）

		private String mValue;

		SharePlatformType(String value) {
			mValue = value;
		}

		/**
		 * The key sent as the share log's type and carried as a platform's name.
		 */
		public String getValue() {
			return mValue;
		}

		/**
		 * Matches a platform name ignoring case. An empty or unknown name gives SheJiao, the plain
		 * share to the bound weibo accounts.
		 */
		public static SharePlatformType getType(String name) {
			if (!TextUtils.isEmpty(name)) {
				for (SharePlatformType t : values()) {
					if (t.mValue.equalsIgnoreCase(name)) {
						return t;
					}
				}
			}
			return SheJiao;
		}
	}

	/**
	 * Each row's weight sum is the column count and each cell weighs 1, so a short last row keeps
	 * quarter-width cells: with GallaVia there are six cells, four on the first row and two on the
	 * second.
	 */
	private static final int COLUMNS = 4;

	private final boolean hasGallavia;
	private OnekeyShare mParent;
	private HashMap<String, Object> mReqMap;
	private boolean mSilent;

	public PlatformGridView(Activity activity, boolean hasGallavia) {
		super(activity);
		this.hasGallavia = hasGallavia;
		setOrientation(VERTICAL);
		initGrid();
	}

	/**
	 * List order is grid order; Sina is never offered in this grid.
	 */
	private List<Platform> getPlatforms() {
		List<Platform> list = new ArrayList<Platform>();
		if (hasGallavia) {
			list.add(new Platform(SharePlatformType.GallaVia));
		}
		list.add(new Platform(SharePlatformType.WeChat));
		list.add(new Platform(SharePlatformType.WeChatMoments));
		list.add(new Platform(SharePlatformType.QQSSO));
		list.add(new Platform(SharePlatformType.QQ_QZONE));
		list.add(new Platform(SharePlatformType.SheJiao));
		return list;
	}

	private static String getLabel(SharePlatformType type) {
		switch (type) {
		case GallaVia:
			return "爱唱动态";
		case WeChat:
			return "微信好友";
		case WeChatMoments:
			return "朋友圈";
		case QQSSO:
			return "QQ好友";
		case QQ_QZONE:
			return "QQ空间";
		case Sina:
			return "新浪微博";
		// SheJiao gets this default label.
		default:
			return "微博";
		}
	}

	private static int getColor(SharePlatformType type) {
		switch (type) {
		case GallaVia:
			return 0xFFE0527A;
		case WeChat:
			return 0xFF44B549;
		case WeChatMoments:
			return 0xFF2E8B3A;
		case QQSSO:
			return 0xFF2D8CF0;
		case QQ_QZONE:
			return 0xFFD08A00;
		// Sina and SheJiao share the default colour.
		default:
			return 0xFFE6162D;
		}
	}

	private int dip(int value) {
		// The cast truncates, so fractional pixel sizes round down.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
	}

	private void initGrid() {
		List<Platform> platforms = getPlatforms();
		LinearLayout row = null;
		for (int i = 0; i < platforms.size(); i++) {
			// A new row starts at indices 0 and 4.
			if (i % COLUMNS == 0) {
				row = new LinearLayout(getContext());
				row.setOrientation(HORIZONTAL);
				row.setWeightSum(COLUMNS);
				addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			}
			row.addView(createCell(platforms.get(i)));
		}
	}

	private View createCell(final Platform plat) {
		TextView cell = new TextView(getContext());
		cell.setText(getLabel(plat.getType()));
		cell.setTextColor(Color.WHITE);
		cell.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		cell.setGravity(Gravity.CENTER);
		// Solid colour per target, darker while pressed.
		int color = getColor(plat.getType());
		StateListDrawable bg = new StateListDrawable();
		// A state list uses the first entry that matches, so the pressed entry must come before
		// the empty catch-all.
		bg.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(darker(color)));
		bg.addState(new int[] {}, new ColorDrawable(color));
		cell.setBackgroundDrawable(bg);
		// Width 0 with weight 1 lets the row split its width evenly among cells.
		LayoutParams lp = new LayoutParams(0, dip(64), 1);
		int margin = dip(6);
		lp.setMargins(margin, margin, margin, margin);
		cell.setLayoutParams(lp);
		cell.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onPlatformClick(plat);
			}
		});
		return cell;
	}

	private static int darker(int color) {
		// Each colour channel drops to three quarters with alpha kept: 0x44 becomes 0x33.
		return Color.argb(Color.alpha(color), Color.red(color) * 3 / 4, Color.green(color) * 3 / 4,
				Color.blue(color) * 3 / 4);
	}

	/**
	 * The request map records the chosen platform's name before the sheet shares.
	 */
	private void onPlatformClick(Platform plat) {
		// Without setData the tap still shares; the map is just not written.
		if (mReqMap != null) {
			mReqMap.put("platform", plat.getName());
			mReqMap.put("silent", mSilent);
		}
		if (mParent != null) {
			mParent.share(plat, hasGallavia);
		}
	}

	public void setData(HashMap<String, Object> reqMap, boolean silent) {
		// The map is kept by reference, so the caller's own map receives the tap's entries.
		mReqMap = reqMap;
		mSilent = silent;
	}

	public void setParent(OnekeyShare parent) {
		mParent = parent;
	}
}

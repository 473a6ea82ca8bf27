/*
 * Binds Account objects to compact user rows and opens ZoneActivity when a row is tapped. Each row
 * shows name, portrait, gender, level badge, authentication icon and an optional add or delete
 * button. getView reuses rows through a ViewHolder from createHolder and reads flags set from
 * outside: showProcess stops portrait loading, and isShowAllowedMicBtn shows the button. A
 * listener is set on the button only when the host activity is SearchCommonActivity or
 * WhiteListAcitivity; the account goes on the button as its tag for that listener. The constructor
 * computes the maximum name widths once from the screen.
 */
package cn.symetix.gallavia.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import cn.symetix.gallavia.room.edit.WhiteListAcitivity;
import cn.symetix.gallavia.ui.SearchCommonActivity;
import cn.symetix.gallavia.utils.ImageLoaderUtil;
import cn.symetix.gallavia.zone.ZoneActivity;
import cn.symetix.gonghui.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.garretra.kshare.adapter.ArrayListAdapter;
import com.garretra.kshare.requestobjs.Account;
import com.garretra.kshare.requestobjs.Level;
import com.garretra.kshare.utils.ImageUtil;
import com.garretra.kshare.utils.UIUtil;

public class SimplePeopleAdapter extends ArrayListAdapter<Account> implements OnItemClickListener {

    private static final String TAG = "SimplePeopleAdapter";

    /**
     * The holder is public, so code holding a row's view can read from its tag the busy flag and
     * the portrait URL last bound to that row.
     */
    public static class ViewHolder {
        public ImageView mImgUserPortrait;
        public TextView mTvNickname;
        public ImageView mImgGender;
        public TextView addBtn;
        public boolean mBusy;
        public String mImageUrl;
        public ImageView mImgLevel;
        public View authIcon;
    }

    DisplayImageOptions options = ImageUtil.getOvalDefaultOption();
    DisplayImageOptions optionsNoDefault = ImageUtil.getNoDefaultOption();

    private Activity activity;

    public boolean isShowAllowedMicBtn;

    int[] colorvalues = new int[] { -96875, -536462, -7413303, -4986540, -1728029 };

    private int getColor(int position) {
        // Cycles through the five values by position; for example, position 7 gives index 7 % 5 =
        // 2.
        int item = position % colorvalues.length;
        return colorvalues[item];
    }

    /**
     * Set through showProcess; while true, getView puts the default drawable in each portrait
     * instead of starting an image load.
     */
    private boolean mBusy = false;

    public void showProcess(boolean busy) {
        mBusy = busy;
    }

    public SimplePeopleAdapter(Activity c) {
        super(c);
        activity = c;
        // Runs once here, so both maximum widths are set before any getView call and their -1
        // initial values are never applied.
        initUserNameMaxWidth();
    }

    public void loadImageView(ImageView iv, String url) {
        // imgLoader1 is set by its field initializer before the constructor body runs, even though
        // it is declared further down the class.
        imgLoader1.displayImage(url, iv, options);
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    int i = 0;
    private ImageLoader imgLoader1 = ImageLoader.getInstance();

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Account account = (Account) getItem(position);

        ViewHolder holder;
        if (convertView == null || convertView.getTag() == null) {
            convertView = mInflater.inflate(R.layout.item_simple_user_v3, null);
            holder = createHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.mTvNickname.setText(account.getFullName());
        // 根据是否有认证信息决定名称显示区域的最大宽度
        setUserNameMaxWidth(holder.mTvNickname, account);
        // Both values are copied onto the holder for each bind, so they describe the account this
        // row shows now.
        holder.mBusy = mBusy;
        holder.mImageUrl = account.face;
        if (holder.mBusy) {
            holder.mImgUserPortrait.setImageResource(R.drawable.default_my);
        } else {
            imgLoader1.displayImage(account.face, holder.mImgUserPortrait, options);
        }

        if (account.gender.intValue() == 1) {
            holder.mImgGender.setImageResource(R.drawable.zone_image_boy);
        } else {
            holder.mImgGender.setImageResource(R.drawable.zone_image_girl);
        }

        // A level of 0 or below hides the badge; a positive level is turned into an image path by
        // Level and loaded without a placeholder.
        if (account.mLevel > 0) {
            holder.mImgLevel.setVisibility(View.VISIBLE);
            String levelPhth = Level.getLevelStaticImage(Level.ImageSize.SIM, Level.ImageType.Level, account.mLevel);
            ImageLoader.getInstance().displayImage(levelPhth, holder.mImgLevel, optionsNoDefault);
        } else {
            holder.mImgLevel.setVisibility(View.GONE);
        }

        // 设置认证icons
        if (!TextUtils.isEmpty(account.auth_info)) {
            // The icon is shown only when auth_info is non-empty, the same test
            // setUserNameMaxWidth uses, so the narrower name width and the icon appear together.
            ImageLoaderUtil.displayImageBg(holder.authIcon, account.authIcon, optionsNoDefault);
            holder.authIcon.setVisibility(View.VISIBLE);
        } else {
            holder.authIcon.setVisibility(View.GONE);
        }

        if (isShowAllowedMicBtn) {
            holder.addBtn.setVisibility(View.VISIBLE);
            // The account is stored as the tag so the host activity's click handler can tell which
            // account the button belongs to.
            holder.addBtn.setTag(account);
            // Host activities other than these two get no listener or label set here.
            if (activity instanceof SearchCommonActivity) {
                holder.addBtn.setOnClickListener((SearchCommonActivity) activity);
                // On the search screen, the label shows whether the account is already on the
                // white list.
                if (account.isAddedWhiteList) {
                    holder.addBtn.setText(R.string.has_added);
                } else {
                    holder.addBtn.setText(R.string.setting_account_add);
                }
            }
            if (activity instanceof WhiteListAcitivity) {
                holder.addBtn.setOnClickListener((WhiteListAcitivity) activity);
                // On the white list screen, the label is always delete, whatever the account.
                holder.addBtn.setText(R.string.delete);
            }
        } else {
            holder.addBtn.setVisibility(View.GONE);
        }

        showLBS(holder, account);

        return convertView;
    }

    private void showLBS(ViewHolder holder, Account account) {
    }

    private int maxWidthWithAuth = -1;

    private int maxWidthNoAuth = -1;

    private void initUserNameMaxWidth() {
        int screenW = UIUtil.getInstance().getmScreenWidth();
        // Example: a 1080 px screen at density 3 gives 1080 - 408 = 672 px with authentication and
        // 1080 - 345 = 735 px without. The 21 dp difference matches the rows that also show the
        // auth icon.
        maxWidthWithAuth = (int) (screenW - 136.0 * UIUtil.getInstance().getDensity());
        maxWidthNoAuth = (int) (screenW - 115.0 * UIUtil.getInstance().getDensity());
    }

    private void setUserNameMaxWidth(TextView tvUsername, Account account) {
        if (!TextUtils.isEmpty(account.auth_info)) {
            tvUsername.setMaxWidth(maxWidthWithAuth);
        } else {
            tvUsername.setMaxWidth(maxWidthNoAuth);
        }
    }

    /**
     * Looks up only the views that getView binds; authIcon is kept as a plain View and is filled
     * through a background image.
     */
    private ViewHolder createHolder(View convertView) {
        ViewHolder holder = new ViewHolder();

        holder.mImgUserPortrait = (ImageView) convertView.findViewById(R.id.useritem_img_usericon);
        holder.mTvNickname = (TextView) convertView.findViewById(R.id.useritem_tv_username);
        holder.mImgGender = (ImageView) convertView.findViewById(R.id.useritem_img_gender);
        holder.addBtn = (TextView) convertView.findViewById(R.id.useritem_add_or_del_btn);
        holder.mImgLevel = (ImageView) convertView.findViewById(R.id.useritem_img_level);
        holder.authIcon = (ImageView) convertView.findViewById(R.id.useritem_img_auth);
        return holder;
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
        int len = position - 1;
        // Position 0 and any position past the list are ignored; position 1 maps to mList index 0.
        if (len > -1 && len < this.getCount()) {
            Account account = (Account) mList.get(position - 1);
            ZoneActivity.launch(mContext, account);
        }
    }

}

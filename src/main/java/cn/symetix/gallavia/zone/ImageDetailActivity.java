/*
 * Shows one user's album photos full screen in a swipeable pager and lets the viewer save the
 * current photo or, if they own the album, delete it. The album list lives in the Account held by
 * this activity, which comes from the launching screen or is fetched when absent. That list feeds
 * the pager adapter, the page-count title and the save/delete actions. extraCurrentItem tracks the
 * selected page and is kept current by onPageSelected. Delete and save run through async callbacks
 * that re-read that index and the list when they complete, then refresh the adapter or show a
 * toast.
 */
package cn.symetix.gallavia.zone;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import cn.symetix.gallavia.ui.BaseFragmentActivity;
import cn.symetix.gonghui.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.garretra.kshare.Session;
import com.garretra.kshare.http.ContextError;
import com.garretra.kshare.http.KHttpRequest;
import com.garretra.kshare.requestobjs.Account;
import com.garretra.kshare.requestobjs.RequestObj;
import com.garretra.kshare.requestobjs.SimpleRequestListener;
import com.garretra.kshare.utils.ImageUtil;
import com.garretra.kshare.utils.Toaster;
import com.garretra.kshare.utils.ULog;
import com.garretra.kshare.widget.MMAlert;

import java.io.File;

public class ImageDetailActivity extends BaseFragmentActivity implements View.OnClickListener,
        ViewPager.OnPageChangeListener {

    public static final String TAG = "ImageDetailActivity";
    /**
     * The what code of the message that saveImage's loader callback posts to handler once a bitmap
     * has been written to disk.
     */
    private static final int SAVE_PHOTO = 0;

    private DisplayImageOptions options;
    private ViewPager mPager;

    private View backBtn;
    private TextView numTv;
    /**
     * Zero-based index into account.albums of the page on screen; set from the launch extra, then
     * from every page selection, and used by save, delete and the title.
     */
    private int extraCurrentItem;
    private Account account;
    private ImagePagerAdapter mAdapter;

    /**
     * Receives the result of deleteUserAlbums, which showPopupWindow starts after the user
     * confirms; on success the local list and pager are updated to match.
     */
    private SimpleRequestListener listener = new SimpleRequestListener() {
        @Override
        public void onRequestFinished(RequestObj rObj) {
            if (ImageDetailActivity.this == null || ImageDetailActivity.this.isFinishing()) {
                return;
            }
            // Removes the entry at the index current when the request finishes;
            // notifyDataSetChanged then rebuilds every page because the adapter answers
            // POSITION_NONE.
            account.albums.remove(extraCurrentItem);
            mAdapter.notifyDataSetChanged();
            // Keeps every remaining page off screen alive, e.g. 4 photos left gives a limit of 3.
            mPager.setOffscreenPageLimit(mAdapter.getCount() - 1);

            // With the list emptied the title shows a no-photos message instead of a position,
            // since "1 of 0" would make no sense.
            if (account.albums.size() == 0) {
                numTv.setText("相册中已无照片");
            } else {
                numTv.setText(getNumIndex(extraCurrentItem));
            }
        }

        @Override
        public void onRequestFailed(RequestObj rObj) {
            Toaster.showLong(ImageDetailActivity.this, ContextError.getErrorString(rObj.getErrno(), rObj.getErrObj()));
        }
    };

    /**
     * Only used when no account came with the intent: once the fetched albums arrive the pager is
     * bound again so it picks them up.
     */
    private SimpleRequestListener albumListener = new SimpleRequestListener() {
        @Override
        public void onRequestFinished(RequestObj rObj) {
            setAccountData();
        }

        @Override
        public void onRequestFailed(RequestObj rObj) {
        }
    };

    /**
     * Negative indexes are clamped to 0 so the detail screen always opens on a valid first page
     * when the list is non-empty.
     */
    public static void launch(Context c, Account account, int imageIndex) {
        Intent intent = new Intent(c, ImageDetailActivity.class);
        intent.putExtra("account", account);
        intent.putExtra("image_index", imageIndex < 0 ? 0 : imageIndex);
        c.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_image_pager);

        // Full images are cached on disk, so saveImage can usually reuse the file that was already
        // downloaded for display.
        options = new DisplayImageOptions.Builder().cacheOnDisc().build();

        initView();
        initDate();
    }

    private void initView() {
        backBtn = findViewById(R.id.head_back);
        backBtn.setOnClickListener(this);
        numTv = (TextView) findViewById(R.id.head_title);
        Button headright = (Button) findViewById(R.id.head_right);
        headright.setBackgroundResource(R.drawable.zone_more_btn);
        headright.setVisibility(View.VISIBLE);
        headright.setOnClickListener(this);
        mPager = (ViewPager) findViewById(R.id.imagedetail_pager);
    }

    /**
     * initView must run first because this writes into numTv. When no account extra exists a new
     * Account is built and its albums requested with an always-use-cache policy; setAccountData is
     * still called at once, and called again by albumListener when that request finishes.
     */
    private void initDate() {
        account = (Account) getIntent().getSerializableExtra("account");
        if (account == null) {
            account = new Account("11");
            account.setListener(albumListener);
            account.setCachePolicy(KHttpRequest.HttpCachePolicy.Cache_Policy_AlwaysUseCache);
            account.getUserAlbums();
        }

        mAdapter = new ImagePagerAdapter(getSupportFragmentManager());
        extraCurrentItem = getIntent().getIntExtra("image_index", 0);
        numTv.setText(getNumIndex(extraCurrentItem));

        setAccountData();
    }

    /**
     * Safe to call more than once: it re-attaches the same adapter and listener, restores the
     * selected page and refreshes the title.
     */
    private void setAccountData() {
        mPager.setAdapter(mAdapter);
        mPager.setOnPageChangeListener(this);

        // A fresh ViewPager already shows page 0, so only a non-zero start needs an explicit jump.
        if (extraCurrentItem != 0) {
            mPager.setCurrentItem(extraCurrentItem);
        }

        if (numTv != null) {
            numTv.setText(getNumIndex(extraCurrentItem));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.head_back:
                finish();
                break;
            case R.id.head_right:
                showPopupWindow();
                break;

            default:
                break;
        }
    }

    /**
     * Builds the more-menu: index 0 is always save, index 1 (delete) exists only when the
     * signed-in session account has the same uid as the album's account.
     */
    public void showPopupWindow() {

        String items[] = null;

        // A viewer looking at someone else's album gets a one-item list, so case 1 below can only
        // be reached by the owner.
        if (!Session.getCurrentAccount().uid.equals(account.uid)) {
            items = new String[] { getResources().getString(R.string.photo_save_to_phone) };
        } else {
            items = new String[] { getResources().getString(R.string.photo_save_to_phone),
                    getResources().getString(R.string.photo_delete) };
        }

        MMAlert.showAlertListView(this, null, items, null, true, new MMAlert.OnAlertSelectId() {
            @Override
            public void onClick(int whichButton) {
                switch (whichButton) {
                    case 0:
                        // 保存图片.
                        saveImage();
                        break;
                    case 1:
                        // 去删除
                        MMAlert.showMyAlertDialog(ImageDetailActivity.this, getString(R.string.alert),
                                getString(R.string.alert_remove_pic_title), R.string.ok, R.string.cancel,
                                new MMAlert.OnAlertSelectId() {
                                    public void onClick(int whichButton) {
                                        switch (whichButton) {
                                            // The confirmation dialog reports 102 for the choice
                                            // that proceeds; any other value falls to default and
                                            // nothing is deleted.
                                            case 102:
                                                // Guards against an index past the end, for example
                                                // after earlier deletions shrank the list.
                                                if (account.albums.size() > extraCurrentItem) {
                                                    account.willdeletepids = account.albums.get(extraCurrentItem).pid;
                                                    // The account's listener is switched from
                                                    // albumListener to the delete listener so the result
                                                    // updates the pager.
                                                    account.setListener(listener);
                                                    account.deleteUserAlbums();
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                });
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Creates one ImageDetailFragment per album entry from its full and small image URLs, with the
     * shared disk-cache options.
     */
    private class ImagePagerAdapter extends FragmentStatePagerAdapter {

        public ImagePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return account.albums.size();
        }

        @Override
        public Fragment getItem(int position) {
            return ImageDetailFragment.newInstance(account.albums.get(position).image, account.albums.get(position).simage, options);
        }

        /**
         * Stops the fragment's image loads and drops its views before the base class removes it;
         * exceptions from the base removal are printed and swallowed rather than propagated.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ImageDetailFragment fragment = (ImageDetailFragment) object;
            fragment.cancelWork();
            try {
                super.destroyItem(container, position, object);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Reporting every fragment as gone makes notifyDataSetChanged recreate all pages, which is
         * what lets a deleted photo disappear and later pages shift down.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {

    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {

    }

    /**
     * Records the new page so save and delete act on the photo the user is looking at.
     */
    @Override
    public void onPageSelected(int arg0) {
        ULog.i(TAG, "pager select:" + arg0);
        this.extraCurrentItem = arg0;
        numTv.setText(getNumIndex(this.extraCurrentItem));
    }

    /**
     * Builds the title from a zero-based index, e.g. index 2 in a list of 5 yields "第 3张（共 5 张 ）".
     */
    private String getNumIndex(int index) {
        StringBuilder sb = new StringBuilder();
        sb.append("第 ").append(index + 1).append("张（共 ").append(account.albums.size()).append(" 张 ）");
        return sb.toString();
    }

    /**
     * Asks the image loader for the current photo's full image and writes it to storage from the
     * callback; out-of-range indexes do nothing.
     */
    private void saveImage() {
        if (this.extraCurrentItem < account.albums.size()) {
            ImageLoader.getInstance().loadImage(account.albums.get(this.extraCurrentItem).image,
                    new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String arg0, View arg1) {
                        }

                        @Override
                        public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {

                            // Memory exhaustion gets its own message; every other failure type
                            // shares the network-or-bad-image text.
                            if (arg2.getType() == FailReason.FailType.OUT_OF_MEMORY) {
                                Toaster.showLong(ImageDetailActivity.this, "保存图片失败!(程序内存不足!)");
                            } else {
                                Toaster.showLong(ImageDetailActivity.this, "保存图片失败!(网络或图片不正常!)");
                            }
                        }

                        @Override
                        public void onLoadingComplete(String arg0, View arg1, Bitmap bm) {
                            ULog.d(TAG, "onLoadingComplete");
                            if (bm == null) {
                                Toaster.showLong(ImageDetailActivity.this, "保存图片失败!(网络或图片不正常!)");
                                return;
                            }
                            // Files go into a folder named after the account's nickname under the
                            // app save path, created if missing, and are named by the current time
                            // in milliseconds, e.g. 1700000000000.jpg.
                            String saveName = account.nickname;
                            File saveFile = new File(ImageUtil.getSavePath(), saveName);
                            if (!saveFile.exists()) {
                                saveFile.mkdirs();
                            }
                            String picName = System.currentTimeMillis() + ".jpg";
                            File file = new File(saveFile, picName);
                            ImageUtil.saveBitmap(bm, file.getAbsolutePath());

                            // The saved path is handed to handler, which shows the success toast.
                            Message msg = handler.obtainMessage();
                            msg.what = SAVE_PHOTO;
                            msg.obj = file.getAbsolutePath();
                            handler.sendMessage(msg);

                        }

                        @Override
                        public void onLoadingCancelled(String arg0, View arg1) {

                        }
                    });
        }
    }

    /**
     * Created with the activity on the main thread, so handleMessage runs there; it reacts only to
     * SAVE_PHOTO carrying a String path.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SAVE_PHOTO: {
                    if (msg.obj != null && msg.obj instanceof String) {
                        String savepath = (String) msg.obj;
                        if (savepath != null) {
                            Toaster.showLong(ImageDetailActivity.this, "保存成功!地址:(" + savepath + ")");
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        };
    };

}

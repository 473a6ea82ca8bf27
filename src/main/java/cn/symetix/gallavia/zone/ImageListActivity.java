/*
 * Lists a user's album photos as a grid of thumbnails, four per list row, and opens the tapped one
 * in ImageDetailActivity. The user id comes in through the intent; onCreate builds an Account for
 * it and requests its albums with an always-use-cache policy. When the request finishes the albums
 * are handed to the adapter and the count shown in the title. The adapter maps each list row to
 * four consecutive album entries, tags each thumbnail with its album index, and on tap launches
 * the detail screen with the same account and that index.
 */
package cn.symetix.gallavia.zone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.symetix.gallavia.ui.BaseFragmentActivity;
import cn.symetix.gonghui.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.garretra.kshare.adapter.ArrayListAdapter;
import com.garretra.kshare.http.KHttpRequest;
import com.garretra.kshare.requestobjs.Account;
import com.garretra.kshare.requestobjs.RequestObj;
import com.garretra.kshare.requestobjs.SimpleRequestListener;
import com.garretra.kshare.requestobjs.UserAlbum;
import com.garretra.kshare.utils.ImageUtil;
import com.garretra.kshare.utils.UIUtil;

public class ImageListActivity extends BaseFragmentActivity implements View.OnClickListener {

    private Account account;

    private View backBtn;
    private TextView mTitle;
    private ListView mListView;
    private ImageListAdapter mAdapter;

    /**
     * Runs when the album request finishes; the title shows the number of photos followed by 张.
     */
    private SimpleRequestListener albumListener = new SimpleRequestListener() {
        @Override
        public void onRequestFinished(RequestObj rObj) {
            mAdapter.addItem(account.albums);
            mTitle.setText(account.albums.size() + "张");
        }

        @Override
        public void onRequestFailed(RequestObj rObj) {
        }
    };

    /**
     * 跳转到图片列表界面的参数
     * 
     * @param c
     * @param uid
     */
    public static void launch(Context c, String uid) {
        Intent intent = new Intent(c, ImageListActivity.class);
        intent.putExtra("UID", uid);
        c.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_image_list);
        findViews();
        initDate();
    }

    private void findViews() {
        backBtn = findViewById(R.id.head_back);
        backBtn.setOnClickListener(this);
        mTitle = (TextView) findViewById(R.id.head_title);
        mListView = (ListView) findViewById(R.id.public_items_listview);
        mListView.setDividerHeight(0);

        // With these flags image loading keeps going during a touch scroll and pauses only while
        // the list is flinging.
        PauseOnScrollListener listener = new PauseOnScrollListener(ImageLoader.getInstance(), false, true);
        mListView.setOnScrollListener(listener);
    }

    /**
     * The adapter is attached before the request so results can be added to it from albumListener.
     */
    private void initDate() {

        mAdapter = new ImageListAdapter(this);
        mListView.setAdapter(mAdapter);

        account = new Account();
        account.uid = getIntent().getStringExtra("UID");
        account.setListener(albumListener);
        account.setCachePolicy(KHttpRequest.HttpCachePolicy.Cache_Policy_AlwaysUseCache);
        account.getUserAlbums();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.head_back:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Rows hold four image slots; the backing list is the flat album list, so row positions and
     * album indexes differ by a factor of ITEMS.
     */
    private class ImageListAdapter extends ArrayListAdapter<UserAlbum> implements View.OnClickListener {

        private static final int ITEMS = 4;
        private static final int ITEM_MARGE = 15;

        DisplayImageOptions options = ImageUtil.getDefaultOption();
        /**
         * Row height in pixels, computed on the first row created and then reused; -1 means not
         * yet computed.
         */
        private int item_height = -1;
        private ImageLoader imgLoader;

        public ImageListAdapter(Activity context) {
            super(context);
            imgLoader = ImageLoader.getInstance();
        }

        /**
         * Rounds up to whole rows, e.g. 10 albums gives 10 / 4 = 2 plus 1 = 3 rows, and 0 albums
         * gives 0 rows.
         */
        @Override
        public int getCount() {
            int count = 0;
            if (mList.size() % ITEMS == 0) {
                count = mList.size() / ITEMS;
            } else {
                count = mList.size() / ITEMS + 1;
            }
            return count;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // A recycled row keeps its ViewHolder in its tag, so the inflate and lookups run only
            // for new rows.
            if (convertView != null && convertView.getTag() != null) {
                holder = (ViewHolder) convertView.getTag();
            } else {
                convertView = mInflater.inflate(R.layout.photo_list_item, null);
                holder = createHolder(convertView);
                convertView.setTag(holder);
            }

            ImageView[] images = new ImageView[] { holder.image01, holder.image02, holder.image03, holder.image04 };

            for (int i = 0; i < ITEMS; ++i) {
                // Album index for slot i, e.g. row 2, slot 1 is index 2 * 4 + 1 = 9.
                int convertPos = position * ITEMS + i;
                if (convertPos < mList.size()) {
                    images[i].setVisibility(View.VISIBLE);
                    UserAlbum userAlbum = mList.get(convertPos);
                    // The tag carries the album index to onClick, so a recycled view always opens
                    // the album it currently shows.
                    images[i].setTag(new Integer(convertPos));
                    if (userAlbum != null) {
                        imgLoader.displayImage(userAlbum.simage, images[i], options);
                    } else {
                        images[i].setImageResource(R.drawable.default_my);
                    }
                } else {
                    // Unused slots in the last row are made invisible rather than gone, so the
                    // remaining thumbnails keep their column width and position.
                    images[i].setVisibility(View.INVISIBLE);
                }
            }
            return convertView;
        }

        /**
         * Square-ish rows: screen width minus 15 dp of margin, split four ways, e.g. 1080 px at
         * density 3 gives (1080 - 45) / 4 = 258 px.
         */
        private void initHolderHeight(View convertView) {
            if (item_height < 0) {
                item_height = (UIUtil.getInstance().getmScreenWidth() - ((int) (UIUtil.getInstance().getDensity() * ITEM_MARGE)))
                        / ITEMS;
            }
            View view = convertView.findViewById(R.id.photo_list_layout);
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.height = item_height;
            view.setLayoutParams(params);
        }

        private ViewHolder createHolder(View convertView) {
            ViewHolder holder = new ViewHolder();
            initHolderHeight(convertView);

            holder.image01 = (ImageView) convertView.findViewById(R.id.imageview01);
            holder.image01.setOnClickListener(this);

            holder.image02 = (ImageView) convertView.findViewById(R.id.imageview02);
            holder.image02.setOnClickListener(this);

            holder.image03 = (ImageView) convertView.findViewById(R.id.imageview03);
            holder.image03.setOnClickListener(this);

            holder.image04 = (ImageView) convertView.findViewById(R.id.imageview04);
            holder.image04.setOnClickListener(this);
            return holder;
        }

        class ViewHolder {
            ImageView image01;
            ImageView image02;
            ImageView image03;
            ImageView image04;
        }

        /**
         * Any of the four slots opens the detail screen at the album index stored in its tag;
         * views without an Integer tag are ignored.
         */
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.imageview01:
                case R.id.imageview02:
                case R.id.imageview03:
                case R.id.imageview04:
                    Object obj = v.getTag();
                    if (obj instanceof Integer) {
                        ImageDetailActivity.launch(mContext, account, ((Integer) obj).intValue());
                    }
                    break;
                default:
                    break;
            }
        }
    }
}

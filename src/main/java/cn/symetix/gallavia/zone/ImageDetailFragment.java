/*
 * Displays one photo page inside ImageDetailActivity's pager. The page stacks two views: an
 * ImageView for the small image and a zoomable PhotoView for the full image. The thumbnail is
 * drawn only if it is already in the disc cache, and only until the full image arrives. The
 * full-image callback sets hasLoader, hides the progress bar and thumbnail and reveals the
 * PhotoView. cancelWork lets the pager adapter stop both loads when the page is destroyed.
 */
package cn.symetix.gallavia.zone;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import cn.symetix.gonghui.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.garretra.kshare.utils.ULog;

import java.io.File;

import uk.co.senab.photoview.PhotoView;

public class ImageDetailFragment extends Fragment {
    public static final String TAG = "ImageDetailFragment";
	private static final String IMAGE_DATA_EXTRA = "resId";
	private static final String IMAGE_DATA_URL = "resUrl";
	private static final String SMALL_IMAGE_DATA_URL = "small_resUrl";
	private String mImageUrl;
	private String mSmallImageUrl;
	private ImageView mImageView;
	private PhotoView mPhotoView;
	/**
	 * newInstance never stores this key, so the value read here is 0 and serves only in a log
	 * line.
	 */
	private int mImageNum;
	private ProgressBar progressBar;
	private DisplayImageOptions options;

	/**
	 * The URLs go into the arguments bundle, while options is set directly on the new instance's
	 * field.
	 */
	public static ImageDetailFragment newInstance(String url, String si_url,
			DisplayImageOptions options) {
		final ImageDetailFragment f = new ImageDetailFragment();
		f.options = options;
		final Bundle args = new Bundle();
		args.putString(IMAGE_DATA_URL, url);
		args.putString(SMALL_IMAGE_DATA_URL, si_url);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mImageNum = getArguments() != null ? getArguments().getInt(
				IMAGE_DATA_EXTRA) : -1;
		mImageUrl = getArguments() != null ? getArguments().getString(
				IMAGE_DATA_URL) : null;
		mSmallImageUrl = getArguments() != null ? getArguments().getString(
				SMALL_IMAGE_DATA_URL) : null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.frag_image_item, container,
				false);
		mImageView = (ImageView) v.findViewById(R.id.imageView);
		mPhotoView = (PhotoView) v.findViewById(R.id.gestureImageView);
		progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Image loading happens only when hosted by ImageDetailActivity; any other host gets just
		// the click wiring below.
		if (ImageDetailActivity.class.isInstance(getActivity())) {
            ULog.i(TAG, "act isInstance ,imageNum:" + mImageNum);
            try {
                File file = null;
                // The thumbnail is loaded only when it is already in the disc cache and the URL is
                // non-empty, so no network request is made for it; any exception here is ignored
                // and the page falls back to the full image alone.
                file = ImageLoader.getInstance().getDiscCache().get(mSmallImageUrl);
                if (!TextUtils.isEmpty(mSmallImageUrl) && file != null && file.exists()) {
                    ImageLoader.getInstance().loadImage(mSmallImageUrl, new ImageLoadingListener() {
						@Override
						public void onLoadingStarted(String arg0, View arg1) {

						}

						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        }

						@Override
						public void onLoadingComplete(String arg0, View arg1,
								Bitmap bitmap) {
                            // hasLoader stops a thumbnail that finishes after the full image from
                            // being put back over it.
                            if (!hasLoader) {
                                if (bitmap != null) {
                                    if (getActivity() != null
                                            && !getActivity().isFinishing())
                                        mImageView.setImageBitmap(bitmap);
                                }
                            }
						}

						@Override
						public void onLoadingCancelled(String arg0, View arg1) {

						}
					});
                }
            } catch (Exception e) {
            }

            // The full image goes into the PhotoView with the options passed to newInstance; an
            // empty URL leaves the progress bar showing.
            if (!TextUtils.isEmpty(mImageUrl)) {
                ImageLoader.getInstance().displayImage(mImageUrl, mPhotoView, options, new ImageLoadingListener() {

                    @Override
                    public void onLoadingStarted(String arg0, View arg1) {
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    }

                    @Override
                    public void onLoadingComplete(String arg0, View arg1, Bitmap bitmap) {

						if (bitmap != null) {
                            if (getActivity() != null && !getActivity().isFinishing()) {
                                // Set before swapping views so the thumbnail callback will no
                                // longer touch the ImageView.
                                hasLoader = true;
								progressBar.setVisibility(View.GONE);
								mPhotoView.setVisibility(View.VISIBLE);
                                mImageView.setImageDrawable(null);
                                mImageView.setVisibility(View.GONE);
                            }
						}
					}

					@Override
					public void onLoadingCancelled(String arg0, View arg1) {

					}
				});
			}

        }

		// Taps on the thumbnail view are forwarded to the host; ImageDetailActivity's onClick
		// ignores ids other than its header buttons.
		if (View.OnClickListener.class.isInstance(getActivity())) {
            ULog.i(TAG, "act isInstance - click");
			mImageView
					.setOnClickListener((View.OnClickListener) getActivity());
		}

	}

    /**
     * True once the full image is on screen; read by the thumbnail callback.
     */
    protected boolean hasLoader;

    /**
     * Needs onCreateView to have run, since both views are dereferenced; after it the fragment
     * holds no view references.
     */
    public void cancelWork() {
        ImageLoader.getInstance().cancelDisplayTask(mImageView);
        mImageView.setImageDrawable(null);
        mImageView = null;
        ImageLoader.getInstance().cancelDisplayTask(mPhotoView);
        mPhotoView.setImageDrawable(null);
        mPhotoView = null;
    }
}

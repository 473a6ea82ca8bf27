/*
 * Base for fragments that inflate their layout once and keep it across view re-creation.
 * Subclasses give the layout id through preContentView and fill the view in initView, which runs
 * right after inflation, and in initData, which is posted 300 ms later. Later onCreateView calls
 * reuse the cached root view. Lifecycle callbacks log, appear and disappear events go to MyLogger,
 * and onDestroy drops the cached view and clears the shared KQueue.
 */
package com.garretra.kshare.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.garretra.kshare.KQueue;
import com.garretra.kshare.log.MyLogger;
import com.garretra.kshare.utils.ULog;

public abstract class DefaultBaseFragment extends Fragment {
	public int rootId;

	public int getRootId() {
		return rootId;
	}

	public void setRootId(int rootId) {
		this.rootId = rootId;
	}

	private static final String TAG = DefaultBaseFragment.class.getSimpleName();
	public static final String LOG_RESUME = "display";
	public static final String LOG_PAUSE = "disappear";
	public boolean root = false;
	protected abstract int preContentView();

	protected abstract void initView(View paramView);

	protected abstract void initData();

	public View mRootview = null;

	public LayoutInflater inflater;

	public LayoutInflater getInflater() {

		return inflater;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ULog.i(TAG, "onCreateView");
		MyLogger.getLogger().logEvent(getClass(), LOG_RESUME,
				getClass().getSimpleName() + " - appear");
		this.inflater = inflater;
		// On the first call, or after mRootview was cleared, the layout is inflated and
		// initialised. Otherwise the cached view is returned without running initView or initData
		// again.
		if (mRootview == null) {
			mRootview = inflater.inflate(preContentView(), container, false);
			initView(mRootview);
			delayIninData();
		} else {
			View oldParent = (View) (mRootview.getParent());
			// A View can belong to only one parent, so the cached root is detached from its
			// previous container before the framework adds it to the new one.
			if (oldParent != null && oldParent != container) {
				((ViewGroup) oldParent).removeView(mRootview);
			}
		}

		return mRootview;
	}

	private void delayIninData() {
		// The Handler is built on the thread calling onCreateView, so the Runnable runs on that
		// thread's Looper 300 ms later.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				if (getActivity() == null) {
					// Not attached any more; the next onCreateView inflates again and reschedules.
					mRootview = null;
					return;
				}
				initData();
			}
		}, 300);
	}

	@Override
	public void onPause() {
		super.onPause();
		ULog.i(TAG, "onPause");
		MyLogger.getLogger().logEvent(getClass(), LOG_PAUSE,
				getClass().getSimpleName() + " - disappear");
	}

	@Override
	public void onResume() {
		super.onResume();
		ULog.i(TAG, "onResume");
		System.out.println("rootId:" + rootId);
	}

	@Override
	public void onDestroy() {
		inflater = null;
		mRootview = null;
		super.onDestroy();
		ULog.i(TAG, "onDestroy");
		// Clears the queue reached through KQueue.defaultInstance() whenever this fragment is
		// destroyed.
		KQueue.defaultInstance().removeAllTask();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		ULog.i(TAG, "onAttach");
	}

	@Override
	public void onStart() {
		super.onStart();
		ULog.i(TAG, "onStart");
	}

	@Override
	public void onStop() {
		super.onStop();
		ULog.i(TAG, "onStop");
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		ULog.i(TAG, "onDestroyView");
	}

	@Override
	public void onDetach() {
		super.onDetach();
		ULog.i(TAG, "onDetach");
	}

	private boolean mIsScrollingUp;
	private int mLastFirstVisibleItem;

	/**
	 * Tracks scroll direction by comparing the first visible position at each scroll-state change
	 * with the last one seen. Going from 5 to 3 sets mIsScrollingUp true, going from 3 to 5 sets
	 * it false, and an equal position leaves it unchanged.
	 */
	public AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			int currentFirstVisibleItem = view.getFirstVisiblePosition();
			if (currentFirstVisibleItem > mLastFirstVisibleItem) {
				mIsScrollingUp = false;

			} else if (currentFirstVisibleItem < mLastFirstVisibleItem) {

				mIsScrollingUp = true;

			}
			mLastFirstVisibleItem = currentFirstVisibleItem;
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {

		}
	};
}

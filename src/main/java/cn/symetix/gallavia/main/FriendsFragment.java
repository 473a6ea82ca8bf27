/*
 * Hosts the friends screen: a pager of friend pages under a radio-button header, plus a login
 * prompt for anonymous accounts. onCreateView inflates the layout and finds the prompt and pager,
 * then initView runs half a second later to attach the adapter and wire the header buttons. Page
 * swipes and header clicks both end in setTabChecked, which needs the groupHead field set by
 * initView. onResume toggles the prompt and pager on every resume, using only views found in
 * onCreateView.
 */
package cn.symetix.gallavia.main;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.symetix.gallavia.login.LoginByThirdActivity;
import cn.symetix.gonghui.R;

import com.garretra.kshare.Session;

@SuppressLint("InflateParams")
public class FriendsFragment extends Fragment {
    
    private View tv_no_login;
    private FriendsViewPage mPager;
    private FriendsFragmentAdapter mAdapter;
    private RadioGroup groupHead;
    private TextView hottestLiveBtn;
    private ViewGroup container;
    /**
     * Delayed tasks run on the looper of the thread that constructed the fragment.
     */
    private Handler mHandler = new Handler();
    
    public static FriendsFragment newInstance() {
        FriendsFragment fragment = new FriendsFragment();
        return fragment;
    }

    public FriendsFragment() {
    }
    
    @Override
    public void onCreate(Bundle savedInstane) {
    	super.onCreate(savedInstane);
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup view,
			Bundle savedInstanceState) {
		container = (ViewGroup) inflater.inflate(R.layout.fragment_friends_dynamic_v4, null);
		tv_no_login = container.findViewById(R.id.tv_no_login);
		mPager = (FriendsViewPage) container.findViewById(R.id.pager);
		// the pager and tabs are set up a little later
		mHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				initView(container);
			}
		}, 500);
		
		return container;
	}

	@Override
	public void onDestroyView() {
		// Drops a still-pending initView so it does not run against a destroyed view when the
		// screen closes quickly.
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroyView();
	}

	protected void initView(ViewGroup view) {
		// The child fragment manager ties the page fragments to this fragment's lifecycle.
		mAdapter = new FriendsFragmentAdapter(getChildFragmentManager());
		mPager.setAdapter(mAdapter);
		mPager.setOnPageChangeListener(mOnPageChangeListener);
		groupHead = (RadioGroup) view.findViewById(R.id.head_rb_group);
		hottestLiveBtn = (TextView) view.findViewById(R.id.btn_hot);
		// Marks the hot button selected at setup. The click handler later moves the pager and
		// radio buttons but does not change this selection state.
		hottestLiveBtn.setSelected(true);
		hottestLiveBtn.setOnClickListener(mOnClickListener);
		view.findViewById(R.id.head_rb_0).setOnClickListener(mOnClickListener);
		view.findViewById(R.id.head_rb_1).setOnClickListener(mOnClickListener);
		view.findViewById(R.id.head_rb_2).setOnClickListener(mOnClickListener);
		view.findViewById(R.id.btn_listening).setOnClickListener(mOnClickListener);
		view.findViewById(R.id.btn_forward).setOnClickListener(mOnClickListener);
		
	}
	
	private ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {
		
		@Override
		public void onPageScrollStateChanged(int arg0) {
			
		}
		
		@Override
		public void onPageScrolled(int arg0, float postionOffset,
				int positionOffsetPixels) {
			
		}
		
		@Override
		public void onPageSelected(int arg0) {
			// Keeps the header radio buttons in step when the user swipes.
			setTabChecked(arg0);
		}
	};
	
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// Reached only through onResume, which registers this listener on the prompt for
			// anonymous accounts.
			case R.id.tv_no_login:
				LoginByThirdActivity.launch(getActivity());
				break;
			case R.id.btn_listening:
			// Each header button and its radio button lead to the same page index; the adapter
			// reports two pages, so index 2 has no page behind it and its buttons are hidden.
			case R.id.head_rb_1:
				mPager.setCurrentItem(1);
				setTabChecked(1);
				break;
			case R.id.btn_forward:
			case R.id.head_rb_2:
				mPager.setCurrentItem(2);
				setTabChecked(2);
				break;
			case R.id.btn_hot:
			case R.id.head_rb_0:
				mPager.setCurrentItem(0);
				setTabChecked(0);
				break;
			}
		}
	};
	
	/**
	 * Checks the radio button at the given index and unchecks every other child, casting each
	 * child of groupHead to RadioButton. For example, 1 with three children checks the second and
	 * clears the first and third, while an index at or past the child count leaves all unchecked.
	 */
	private void setTabChecked(int arg0) {
		for (int i = 0; i < groupHead.getChildCount(); i++) {
			if (arg0 == i) {
				((RadioButton)groupHead.getChildAt(arg0)).setChecked(true);
			} else {
				((RadioButton)groupHead.getChildAt(i)).setChecked(false);
			}
		}
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// While the account is anonymous the pager is hidden, not just covered, and it is shown
		// again once the account is not anonymous.
		if (Session.getCurrentAccount().isAnonymous()) {
			tv_no_login.setVisibility(View.VISIBLE);
			tv_no_login.setOnClickListener(mOnClickListener);
			mPager.setVisibility(View.GONE);
		} else {
			tv_no_login.setVisibility(View.GONE);
			mPager.setVisibility(View.VISIBLE);
		}
	}

}

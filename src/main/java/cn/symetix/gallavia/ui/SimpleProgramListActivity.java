/*
 * Loads a list of hot programs and lets the user pick one, returning its title to the caller.
 * initData starts the request, and the listener shows a filter box only when more than seven
 * programs come back. UpdateProgramListTask copies the matching entries from mProgramList into
 * mShowProgramList in the background and hands them to the adapter on the UI thread. Tapping a row
 * finishes the screen with a "title" extra.
 */
package cn.symetix.gallavia.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.symetix.gonghui.R;

import com.garretra.kshare.adapter.ArrayListAdapter;
import com.garretra.kshare.requestobjs.RequestObj;
import com.garretra.kshare.requestobjs.SimpleProgramList;
import com.garretra.kshare.requestobjs.SimpleProgramList.SimpleProgram;
import com.garretra.kshare.requestobjs.SimpleRequestListener;
import com.garretra.kshare.utils.KShareUtil;
import com.garretra.kshare.utils.ULog;

public class SimpleProgramListActivity extends BaseFragmentActivity implements View.OnClickListener , AdapterView.OnItemClickListener{
	private final static String TAG = "SimpleProgramListActivity";
	
	private EditText mSearchEdit;
	private TextView mTitle;
	private ListView mListView;
	private View mHeadBack;
	private View headTitleView;
	
	/**
	 * mProgramList holds the full server result; mShowProgramList holds the filtered copy that the
	 * adapter shows.
	 */
	private SimpleProgramList mProgramList;
	private SimpleProgramList mShowProgramList;
	private SimpleProgramAdapter mProgramAdapter;
	private SimpleRequestListener requestListen = new SimpleRequestListener() {
		
		@Override
		public void onRequestFinished(RequestObj rObj) {
			if(rObj instanceof SimpleProgramList) {
				SimpleProgramList list = (SimpleProgramList)rObj;
				// With 8 programs, the box appears and the task runs with "", which copies all of
				// them; with 7 or fewer, they go straight to the adapter with no filter.
				if(list.count() > 7) {
					mSearchEdit.setVisibility(View.VISIBLE);
					new UpdateProgramListTask().execute("");
				}else {
					mSearchEdit.setVisibility(View.GONE);
					mProgramAdapter.clearItem();
					mProgramAdapter.addItem(mProgramList.getList());
				}
			}
		}
		
		// Failure and cancel leave the list empty and the search box hidden.
		@Override
		public void onRequestFailed(RequestObj rObj) {
			
		}
		
		@Override
		public void onRequestCancel(RequestObj rObj) {
			
		}
	};
	
	private TextWatcher getTextWatcher() {
        return new TextWatcher(){
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            	// Every text change starts a new filter task with the trimmed text; an empty
            	// result shows the full list again.
            	String content = mSearchEdit.getText().toString().trim();
            	ULog.i(TAG, "key-search:" + content);
                if(content == null)
                	content = "";
                new UpdateProgramListTask().execute(content);
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
    }
	/**
	 * The caller must match 108 as the result code, since onItemClick passes requestCode to
	 * setResult as well.
	 */
	public static void launchActivityForResult(Activity c) {
		Intent intent = new Intent(c, SimpleProgramListActivity.class);
		c.startActivityForResult(intent, requestCode);
	}

	public static final int requestCode = 108;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.firends_list_v3);
		initView();
		initData();
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	protected int preContentView() {
		return R.layout.frag_simplebanzou_list_v3;
	}
	
	protected void initView() {
		mTitle = (TextView)findViewById(R.id.head_title);
		mHeadBack = findViewById(R.id.head_back);
		mHeadBack.setOnClickListener(this);
		headTitleView = findViewById(R.id.head_title_linearLayout);
		headTitleView.setOnClickListener(this);
		mListView = (ListView)findViewById(R.id.firends_listview);
		mListView.setOnTouchListener(new View.OnTouchListener() {
	        
	        @Override
	        public boolean onTouch(View v, MotionEvent event) {
	            KShareUtil.hideSoftInputFromActivity(SimpleProgramListActivity.this);
	            return false;
	        }
	    });
		mSearchEdit = (EditText)findViewById(R.id.search_user_edit);
		mSearchEdit.setHint(R.string.search_program_hint);
		mSearchEdit.addTextChangedListener(getTextWatcher());
	}
	
	/**
	 * The listener is attached before getHotProgram so the response is caught, and the box stays
	 * hidden until the count is known.
	 */
	protected void initData() {
		mProgramList = new SimpleProgramList();
		mTitle.setText("热门活动");
		mProgramList.setListener(requestListen);
		
		mShowProgramList = new SimpleProgramList();
		mProgramAdapter = new SimpleProgramAdapter(this);
		mListView.setAdapter(mProgramAdapter);
		mListView.setOnItemClickListener(this);
		
		mSearchEdit.setVisibility(View.GONE);
		mProgramList.getHotProgram();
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
	
	private String[] items = null;

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ULog.d(TAG, "POSITION:" + position + ",id:" + id);
		// Positions map straight to adapter items because this list has no header row.
		SimpleProgram program = (SimpleProgram) mProgramAdapter.getItem(position);
		Intent intent = new Intent();
		intent.putExtra("title", program.title);
		setResult(SimpleProgramListActivity.requestCode, intent);
		finish();
	}
	
	private class UpdateProgramListTask extends AsyncTask<String, Void, Void> {
		private boolean mShow = false;
		@Override
		protected Void doInBackground(String... params) {
			// mShow stays false when the full list is missing or no argument is given, and then
			// onPostExecute leaves the adapter untouched.
			mShow = false;
			if(mProgramList != null && params.length > 0) {
				String search = params[0];
				if(TextUtils.isEmpty(search)) {
					mShow = true;
					mShowProgramList.clear();
					mShowProgramList.getList().addAll(mProgramList.getList());
				}else {
					mShow = true;
					mShowProgramList.clear();
					for(SimpleProgram p : mProgramList.getList()) {
						// Matching is a case-sensitive substring test, so "Song" matches "Song A"
						// but "song" does not. Programs with empty titles are dropped while
						// filtering but kept when the search is empty.
						if(!TextUtils.isEmpty(p.title) && p.title.indexOf(search) > -1)
							mShowProgramList.add(p);
					}
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The adapter is changed only here, on the UI thread, after the background copy is
			// done.
			if(mShow) {
				mProgramAdapter.clearItem();
				mProgramAdapter.addItem(mShowProgramList.getList());
				mProgramAdapter.notifyDataSetChanged();
			}
		}
		
	}
	
	private class SimpleProgramAdapter extends ArrayListAdapter<SimpleProgram> {
		
		public SimpleProgramAdapter(Activity context) {
			super(context);
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SimpleProgram program = (SimpleProgram)getItem(position);
			ViewHolder holder;
			// A recycled row is reused only if it carries a holder tag; otherwise a new row is
			// inflated and tagged.
			if(convertView != null && convertView.getTag() != null) {
				holder = (ViewHolder) convertView.getTag();
			}else {
				convertView = mInflater.inflate(R.layout.simple_program_item, null);
				holder = createHolder(convertView);
				convertView.setTag(holder);
			}
			holder.item.setText(program.title);
			return convertView;
		}
		private ViewHolder createHolder(View convertView) {
			ViewHolder holder = new ViewHolder();
			holder.item = (TextView) convertView.findViewById(R.id.textItem);
			return holder;
		}
		
		class ViewHolder {
			TextView item;
		}
	}
	
}

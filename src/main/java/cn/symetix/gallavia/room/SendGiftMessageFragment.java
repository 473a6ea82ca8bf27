/*
 * Lets the user write a short message to go with a gift in a room, confirm its cost and send it
 * with Gift.Hanhua. onCreateView inflates the layout, wires the header back and send buttons and
 * the emoji toggle, and shows the keyboard. initData then sets a hint and a byte-based length
 * filter from the gift's character limit. The keyboard and the emoji grid take turns: showInput
 * hides and empties the grid, while showAndHideEmojiDialog hides the keyboard and builds a new
 * grid. Sending checks for non-blank text and shows a dialog with price and free uses; on OK it
 * starts the request, and mGiftListener then toasts, refreshes a hosting SimpleLiveRoomActivity
 * and closes the fragment on success.
 */
package cn.symetix.gallavia.room;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.symetix.gallavia.emoji.EmojiParser;
import cn.symetix.gallavia.pay.HorizontalScrollViewGridView;
import cn.symetix.gallavia.room.message.User;
import cn.symetix.gallavia.room.test.SimpleLiveRoomActivity;
import cn.symetix.gonghui.R;

import com.garretra.kshare.KShareApplication;
import com.garretra.kshare.dialog.MyDialogFragment;
import com.garretra.kshare.http.ContextError;
import com.garretra.kshare.requestobjs.Gift;
import com.garretra.kshare.requestobjs.RequestObj;
import com.garretra.kshare.requestobjs.Room;
import com.garretra.kshare.utils.KShareUtil;
import com.garretra.kshare.utils.Toaster;

import eu.inmite.android.lib.dialogs.ISimpleDialogListener;

import java.util.Arrays;
import java.util.List;

@SuppressLint({"DefaultLocale" })
public class SendGiftMessageFragment extends BaseFragment implements View.OnClickListener {

    private EditText inputMessage;
    private View gridView;
    private LinearLayout emotion_grid_layout;

    private Gift mGift = null;
    private Room mRoom = null;
    private User mUser = null;
    private Button btnConfirmSend;
    
    private TextView mTitle;
    private TextView tvTips;
    
    // Bytes counted per Chinese character; the filter measures text with String.getBytes(), and
    // under Android's default UTF-8 a common Chinese character takes 3 bytes while an ASCII letter
    // takes 1.
    private static final int EVERY_CH = 3;
    // Default of 40 characters, i.e. 120 bytes; initData replaces it with the gift's own limit
    // times EVERY_CH.
    private int MAX_TEXT_LENGTH = 40 * EVERY_CH;
    
    private ImageView mIconOrInput = null;
    
    public SendGiftMessageFragment() {
    }
    
    // The only way to set room, gift and user; with the empty constructor mGift stays null, so no
    // hint or filter is set and sending does nothing.
    public SendGiftMessageFragment(Room room, Gift gift, User user) {
        mRoom = room;
        mGift = gift;
        mUser = user;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.frag_sendgiftmessage_view, null);
        initView(layout);
        initData();
        return layout;
    }
    
    private void initHeadView(View view){
    	mTitle = (TextView)view.findViewById(R.id.head_title);
        btnConfirmSend = (Button)view.findViewById(R.id.head_right);
        btnConfirmSend.setVisibility(View.VISIBLE);
        btnConfirmSend.setText(R.string.public_send);
        btnConfirmSend.setOnClickListener(this);
    	view.findViewById(R.id.head_back).setOnClickListener(this);
    }
    
    private void initView(View view) {
    	initHeadView(view);
        inputMessage = (EditText) view.findViewById(R.id.sendgift_message_edit);
        tvTips = (TextView)view.findViewById(R.id.sendgift_message_num);
        mIconOrInput = (ImageView)view.findViewById(R.id.room_message_gif);
        mIconOrInput.setOnClickListener(this);
        
        emotion_grid_layout = (LinearLayout) view.findViewById(R.id.emotion_grid_layout);
        emotion_grid_layout.setVisibility(View.GONE);
        // Emptied so the next opening of the grid starts with no children.
        emotion_grid_layout.removeAllViews();
        
        inputMessage.setHint("");
        showInput();
    }
    
    private void showInput(){
          inputMessage.setFocusable(true); 
          inputMessage.requestFocus(); 
          inputMessage.setFocusableInTouchMode(true); 
          KShareUtil.showSoftInput(getActivity());
          // Showing the keyboard also hides and empties the emoji grid and puts the emoji picture
          // on the toggle, so the toggle always offers the other mode.
          emotion_grid_layout.setVisibility(View.GONE);
          emotion_grid_layout.removeAllViews();
          if(mIconOrInput != null){
              mIconOrInput.setImageResource(R.drawable.room_message_icon_emoji);
          }
    }
    
    private void showAndHideEmojiDialog() {
        if(emotion_grid_layout != null) {
            final EmojiParser emojiParser = EmojiParser.getInstance();
            // Only GONE opens the grid; a visible grid sends the user back to the keyboard.
            if (emotion_grid_layout.getVisibility() == View.GONE) {
                 KShareUtil.hideSoftInputFromActivity(getActivity());
                 emotion_grid_layout.setVisibility(View.VISIBLE);
                 if(mIconOrInput != null){
                     mIconOrInput.setImageResource(R.drawable.room_message_icon_input);
                 }
                 final List<Integer> itemLists = Arrays.asList(EmojiParser.DEFAULT_EMOJI_RES_IDS);
                 // A fresh grid is built on each opening and showInput removes it again, so at
                 // most one grid is attached at a time.
                 HorizontalScrollViewGridView gridView = new HorizontalScrollViewGridView(getActivity(), itemLists);
                 View viewGroup = gridView.show(new AdapterView.OnItemClickListener() {
                     @Override
                     public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                         // The clicked item is mapped back to its index in DEFAULT_EMOJI_RES_IDS
                         // and that index is used in mEmojiTexts, so both arrays must list emojis
                         // in the same order; an item not found gives -1 and is ignored.
                         int emojiPos = itemLists.indexOf(parent.getAdapter().getItem(position));
                         if(emojiPos >= 0 && emojiPos < EmojiParser.mEmojiTexts.length) {
                             String emojiStr = EmojiParser.mEmojiTexts[emojiPos];
                             CharSequence emojiString = emojiParser.addEmojiSpans(emojiStr, getActivity());
                             if (inputMessage != null) {
                                 // Inserts at the start of the selection, which is the cursor when
                                 // nothing is selected.
                                 inputMessage.getText().insert(inputMessage.getSelectionStart(), emojiString);
                             }
                         }
                     }
                 });
                 emotion_grid_layout.addView(viewGroup);
            }else{
                showInput();
            }
       }
    }
    
    private void initData() {
    	if(mGift != null){
	    	// E.g. mLimitMessage 20 gives the hint "能够发送最多20个汉字" and a limit of 60 bytes.
	    	String hint = String.format("能够发送最多%d个汉字", mGift.mLimitMessage);
	        inputMessage.setHint(hint);
            MAX_TEXT_LENGTH = mGift.mLimitMessage * EVERY_CH;
            
            // Replaces all existing filters on the box with the byte-length filter.
            InputFilter[] filters = {new NameLengthFilter(MAX_TEXT_LENGTH)};
            inputMessage.setFilters(filters);
    	}
    }

    public void closeFragment() {
        KShareUtil.hideSoftInputFromActivity(getActivity());
        KShareUtil.pop(this);
    }

    // Reacts only to finish and failure; the other callbacks are empty.
    private RequestObj.RequestListener mGiftListener = new RequestObj.RequestListener() {

        @Override

        public void onRequesting(RequestObj rObj) {

        }

        @Override
        public void onRequestStarted(RequestObj rObj) {
        }

        @Override
        public void onRequestFinished(RequestObj rObj) {
        	String toastString = "发送成功";
        	// The toast reports mFreeCount - 1, e.g. 3 free uses give 2, while the confirm dialog
        	// before sending shows mFreeCount itself.
        	if(mGift.mFreeCount > 0){
        		toastString += String.format(", 您还有%d次免费%s机会", mGift.mFreeCount - 1, mGift.name);
        	}
        	 KShareUtil.showToast(KShareApplication.getInstance(), toastString);
        	 // Refreshes the host only while its activity is present and not finishing.
        	 if (getActivity() != null && !getActivity().isFinishing()) {
                 if(getActivity() instanceof SimpleLiveRoomActivity){
                	 SimpleLiveRoomActivity activity = (SimpleLiveRoomActivity) getActivity();
                     activity.refreshHanHuaRoomInfo();
                 }
             }
        	 // Closes only on success; on failure the fragment stays open with the text kept.
        	 closeFragment();
        }

        @Override
        public void onRequestFailed(RequestObj rObj) {
            // Error number -1000 gives no toast; any other number is turned into a message by
            // ContextError.
            if (rObj.getErrno() != -1000) {
                KShareUtil.showToast(KShareApplication.getInstance(), ContextError.getErrorString(rObj.getErrno(),rObj.getErrObj()));
            }
        }

        @Override
        public void onRequestCancel(RequestObj rObj) {
        }
    };

    /**
     * Limits input by byte length, counting one Chinese character as EVERY_CH bytes.
     */
    private  class NameLengthFilter implements InputFilter {   
        /**
         * The limit is in bytes, not characters.
         */
        int MAX_EN;   
        
         public NameLengthFilter(int maxEn) {   
             this.MAX_EN=maxEn;   
         }   
          
        @Override    
        public CharSequence filter(CharSequence source, int start, int end,  Spanned dest, int dstart, int dend) {   
             // The check adds the byte length of the whole current text to that of the whole
             // incoming text.
             int dDestlen = dest.toString().getBytes().length;
             int dSourcelen = source.toString().getBytes().length;
             
             // An insertion that would pass the limit is rejected entirely rather than cut to fit,
             // and the toast gives the limit in characters, e.g. MAX_EN 60 shows 20.
             if (dDestlen + dSourcelen > MAX_EN)
             {
            	 Toaster.showLong(getActivity(), "输入字数达到上限" + MAX_EN / EVERY_CH + "个汉字");
                 return "";
             }
             else
             {
            	 // Remaining characters, rounded down: with MAX_EN 60, current text "你好" (6 bytes)
            	 // and incoming "ab" (2 bytes), tvTips shows (60 - 6 - 2) / 3 = 17.
            	 int aliseCn = (MAX_EN - dest.toString().getBytes().length - source.toString().getBytes().length) / EVERY_CH;
            	 tvTips.setText(aliseCn + "");
                 return source;
             }
        }
    }
    
    private void sendGiftMessage() {
        // Gift, input view and room must all be present, otherwise the tap does nothing.
        if (mGift != null && inputMessage != null && mRoom != null) {
            if (TextUtils.isEmpty(inputMessage.getText().toString()) || TextUtils.isEmpty(inputMessage.getText().toString().trim())) {
               
                KShareUtil.showToast(KShareApplication.getInstance(), R.string.empty_sms);
            } else {
                // The dialog shows the price per gift and, when any remain, the free count before
                // this send.
                String text = String.format("每个%s需要花费%s爱币", mGift.name, mGift.price);
                if(mGift.mFreeCount > 0){
                    String freeMessage = String.format(", 您还有%d次免费%s机会", mGift.mFreeCount, mGift.name);
                    text += freeMessage;
                }
                MyDialogFragment fragment = (MyDialogFragment)MyDialogFragment.createBuilder(getActivity(), getActivity().getSupportFragmentManager())
                    .setTitle(R.string.room_send_gift)
                    .setMessage(text)
                    .setNegativeButtonText(R.string.cancel)
                    .setPositiveButtonText(R.string.ok)
                    .show();
                
                fragment.setISimpleDialogListener(new ISimpleDialogListener(){
                    @Override
                    public void onPositiveButtonClicked(int requestCode) {
                        // The text is read again at the moment OK is pressed and sent trimmed with
                        // the room id.
                        mGift.Hanhua(mRoom.rid, inputMessage.getText().toString().trim());
                        mGift.setListener(mGiftListener);
                    }
                    // Cancel leaves the text and the fragment as they are.
                    @Override
                    public void onNegativeButtonClicked(int requestCode) {
                        
                    }
                });
            }
        }
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.head_back:
                closeFragment();
                break;
            case R.id.room_message_gif:
                showAndHideEmojiDialog();
                break;
            // head_right is the header button set up as the send button in initHeadView.
            case R.id.head_right: 
            	sendGiftMessage();
            break;
            default:
                break;
        }
    }
}

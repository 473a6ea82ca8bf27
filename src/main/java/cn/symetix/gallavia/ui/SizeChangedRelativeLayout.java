/*
 * RelativeLayout that tells one optional listener each time its size changes, after the normal
 * size handling has run; no sizes are passed along, so the listener must read them itself.
 */
package cn.symetix.gallavia.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.garretra.kshare.utils.ULog;

public class SizeChangedRelativeLayout extends RelativeLayout {
    private static final String TAG = "SizeChangedRelativeLayout";
    
    private onSizeChangedListener mSizeChanged = null;
    
    public SizeChangedRelativeLayout(Context context) {
        super(context);
    }

    public SizeChangedRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        ULog.d(TAG, "onSizeChanged");
        if(mSizeChanged != null) {
            mSizeChanged.onSizeChanged();
        }
    }
    
    /**
     * Replaces any earlier listener; passing null stops notifications.
     */
    public void setSizeChanged(onSizeChangedListener listener) {
        this.mSizeChanged = listener;
    }
    
    public interface onSizeChangedListener {
        void onSizeChanged();
    }
}

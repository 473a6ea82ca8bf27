/*
 * Lets a user top up an in-app balance. A header holds the user's name, balance and three
 * pay-channel buttons, and sits above a list of pay event notices. Each button opens a dialog of
 * price options, and picking one asks the server for an order string through the shared
 * payOderInfo. When that request finishes, pay() hands the string either to Alipay on a background
 * thread or to the WeiXin/QPay helper plus a broadcast receiver. Both paths end in
 * getOrderStatus(), whose result updates the balance and shows a status dialog. On back or close,
 * the balance goes back to the caller through setResult.
 */
package cn.symetix.gallavia.pay;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.symetix.gallavia.alipay.BaseHelper;
import cn.symetix.gallavia.alipay.Result;
import cn.symetix.gonghui.R;
import cn.symetix.gonghui.wxapi.WeiXinPay;

import com.alipay.sdk.app.PayTask;
import com.garretra.kshare.API.APIKey;
import com.garretra.kshare.KShareApplication;
import com.garretra.kshare.Session;
import com.garretra.kshare.http.ContextError;
import com.garretra.kshare.requestobjs.Account;
import com.garretra.kshare.requestobjs.PayOderInfo;
import com.garretra.kshare.requestobjs.PayOderInfoList;
import com.garretra.kshare.requestobjs.RequestObj;
import com.garretra.kshare.requestobjs.SimpleRequestListener;
import com.garretra.kshare.utils.Constants;
import com.garretra.kshare.utils.ToastUtils;
import com.garretra.kshare.utils.Toaster;
import com.garretra.kshare.utils.UIUtil;
import com.garretra.kshare.utils.ULog;
import com.garretra.kshare.widget.PullToRefreshBase;

/**
 * 爱唱币充值
 */
@SuppressLint({ "InflateParams", "HandlerLeak" })
public class ChargeCrashActivity extends FragmentActivity implements View.OnClickListener,
        PullToRefreshBase.OnRefreshListener2 {

    // Pay-type keys that showPriceMenu stores in payOderInfo.payType and that pay() matches to
    // choose the payment channel.
    private static String PAY_WEI_XIN = "weixin";
    private static String PAY_ALIPAY = "alipay";
    private static String PAY_QPAY = "qpay";

    private String TAG = ChargeCrashActivity.class.getName();

    private View mZoneHead;
    private ListView listView;
    private Account account;
    private ListView priceListView;

    private TextView balanceTV;
    private TextView userNameTV;

    private Dialog dialog;

    // Single order object shared by the price dialog, the request listener, the Alipay handler and
    // the broadcast receiver; it is created in initDate, so every path that uses it depends on
    // initDate having run.
    private PayOderInfo payOderInfo;
    private PayOderInfoList payOderInfoList;
    private PriceListAdapter orderAdapter;

    // Starts the screen only when an account is given; with null nothing happens.
    public static void launch(Context c, Account account) {
        if (account != null) {
            Intent intent = new Intent(c, ChargeCrashActivity.class);
            intent.putExtra("account", account);
            c.startActivity(intent);
        }
    }

    // Unlike the Context overload, this always starts the activity for a result; when account is
    // null the extra is left out and onCreate falls back to the session account.
    public static void launch(Fragment c, Account account) {
        Intent intent = new Intent(c.getActivity(), ChargeCrashActivity.class);
        if (account != null) {
            intent.putExtra("account", account);
        }
        c.startActivityForResult(intent, Constants.CHARGE_REQUES_CODE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_charge);

        account = (Account) getIntent().getSerializableExtra("account");
        if (account == null) {
            account = Session.getCurrentAccount();
        }
        // initView must run first because initDate writes into the header text views that initView
        // inflates.
        initView();
        initDate();
    }

    private void initView() {
        mZoneHead = getLayoutInflater().inflate(R.layout.charge_listview_head, null);
        balanceTV = (TextView) mZoneHead.findViewById(R.id.user_balance);
        userNameTV = (TextView) mZoneHead.findViewById(R.id.user_name);

        Bundle appMeta = KShareApplication.getApplicationMetaData();

        // When the app metadata market value equals "wo" ignoring case, the first channel button,
        // which starts Alipay, is hidden; its click listener is still set below.
        if (appMeta != null && appMeta.getString("market") != null
                && appMeta.getString("market").equalsIgnoreCase("wo")) {
            mZoneHead.findViewById(R.id.charge_btn_100).setVisibility(View.GONE);
        }

        mZoneHead.findViewById(R.id.charge_btn_100).setOnClickListener(this);
        mZoneHead.findViewById(R.id.charge_btn_200).setOnClickListener(this);
        mZoneHead.findViewById(R.id.charge_btn_300).setOnClickListener(this);
        findViewById(R.id.head_back).setOnClickListener(this);
        ((TextView)findViewById(R.id.head_title)).setText(R.string.room_charge);
        findViewById(R.id.head_right).setVisibility(View.VISIBLE);
        ((Button)findViewById(R.id.head_right)).setText(R.string.pay_orders_title);
        // 进行排版防止换字变形
        ((Button)findViewById(R.id.head_right)).setPadding(5, 0, 5, 0);
        findViewById(R.id.head_right).setOnClickListener(this);

        listView = (ListView) findViewById(R.id.public_items_listview);

        // ListView on older platforms rejects addHeaderView after setAdapter, so this runs before
        // initDate sets the notice adapter.
        listView.addHeaderView(mZoneHead);
    }

    private PayEventNoticeAdapter payEventNoticeAdapter; 
    private PayOderInfoList payEventNoticeList;
    private void initDate() {
        userNameTV.setText(account.getFullName());
        balanceTV.setText(account.mBalance + "");
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        filter.addDataScheme("package");

        // The order starts with only the user id; price, amount, subject, body and payType are
        // filled in later by the price dialog, before getOrderInfo.
        payOderInfo = new PayOderInfo(account.uid);
        payOderInfo.setListener(listener);
        
        payEventNoticeAdapter = new PayEventNoticeAdapter(this);
        listView.setAdapter(payEventNoticeAdapter);
        
        // The notice list is created once and reused; it and the price list both report to
        // getPriceListlistener, which tells them apart by API key.
        if (payEventNoticeList == null) {
	        payEventNoticeList = new PayOderInfoList(account.uid, PayOderInfoList.PayOderInfoListType.EventNotice);
	        payEventNoticeList.setListener(getPriceListlistener);
        }

        payEventNoticeList.refreshPage();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.head_back:
            // Back in the title bar stores the balance for the caller before finishing, the same
            // as onBackPressed.
            setResult();
            finish();
            break;
        // The three header buttons map to Alipay, WeiXin and QPay; each only opens the price menu,
        // which records the chosen channel.
        case R.id.charge_btn_100:
            showPriceMenu(PAY_ALIPAY);
            break;

        case R.id.charge_btn_200:
            showPriceMenu(PAY_WEI_XIN);
            break;

        case R.id.charge_btn_300:
            showPriceMenu(PAY_QPAY);
            break;

        case R.id.head_right:
            UserAllOrdersActivity.launch(this);
            break;

        default:
            break;
        }
    }

    /**
     * 按订单的支付类型发起支付
     * 
     * @param payOderInfo
     *            已取得支付串的订单
     */
    public void pay(PayOderInfo payOderInfo) {
        ULog.d(TAG, "payOderInfo.orderStr = " + payOderInfo.orderStr);
        // WeiXin and QPay report back by broadcast, so the receiver is registered before handing
        // off; Alipay instead returns its result on its own thread.
        if (PAY_WEI_XIN.equals(payOderInfo.payType)) {
            registerPayReceiver(this);
            WeiXinPay.pay(this, payOderInfo.orderStr);
        } else if (PAY_ALIPAY.equals(payOderInfo.payType)) {
            aliPay(payOderInfo.orderStr);
        } else if (PAY_QPAY.equals(payOderInfo.payType)) {
            registerPayReceiver(this);
            WeiXinPay.payQpay(this, payOderInfo.orderStr);
        }
    }

    public void aliPay(final String orderStr) {
        // The progress dialog is closed before the Alipay SDK shows its own pay screen.
        closeProgress();
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                // 构造PayTask 对象
                PayTask alipay = new PayTask(ChargeCrashActivity.this);
                // 调用支付接口，获取支付结果
                String result = alipay.pay(orderStr);
                ULog.d(TAG, result);
                // The result string is posted to mHandler so that it is parsed and toasted on the
                // main thread.
                Message msg = new Message();
                msg.what = SDK_PAY_FLAG;
                msg.obj = result;
                mHandler.sendMessage(msg);
            }
        };
        // 必须异步调用
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    // Message codes for mHandler; only SDK_PAY_FLAG is sent within this class.
    private static final int SDK_PAY_FLAG = 1;
    private static final int SDK_CHECK_FLAG = 2;

    @SuppressLint("HandlerLeak")
    @SuppressWarnings("rawtypes")
    private Handler mHandler = new Handler() {
        // Runs on the main thread, since the field is set while the activity is constructed; any
        // exception, such as a failed cast or substring on an unexpected result string, is caught
        // and printed instead of crashing the activity.
        public void handleMessage(Message msg) {
            try {
                String ret = (String) msg.obj;
                ULog.e(TAG, ret);

                switch (msg.what) {
                case SDK_PAY_FLAG: {
                    Result resultObj = new Result(ret);
                    // 同步返回需要验证的信息
                    String resultStatus = resultObj.resultStatus;
                    // resultStatus 为“9000”代表支付成功，从返回串中取出订单号查询订单状态
                    if (TextUtils.equals(resultStatus, "9000")) {
                        if (payOderInfo != null) {
                            // For a result containing out_trade_no="123"&subject, indexOf finds
                            // the key without its quote. Adding the 14-character length of
                            // out_trade_no=" skips past the opening quote, and the end index is
                            // the quote before &subject, so orderId becomes 123. If out_trade_no=
                            // is absent, the start becomes 13 and the end is -1, so substring
                            // throws and the catch below swallows it.
                            String out_trade_no = "out_trade_no=\"";
                            int out_trade_no_start = ret
                                    .indexOf("out_trade_no=");
                            out_trade_no_start += out_trade_no.length();
                            int out_trade_no_end = ret.indexOf("\"&subject");
                            payOderInfo.orderId = ret.substring(
                                    out_trade_no_start, out_trade_no_end);
                            // Asks the server to confirm the order; the answer arrives in listener
                            // under APIKey_GetOrderStatus.
                            payOderInfo.getOrderStatus();
                        }
                    } else {
                        // 判断resultStatus 为非“9000”则代表可能支付失败
                        // “8000”代表支付结果因为支付渠道原因或者系统原因还在等待支付结果确认，最终交易是否成功以服务端异步通知为准（小概率状态）
                        if (TextUtils.equals(resultStatus, "8000")) {
                            Toast.makeText(ChargeCrashActivity.this, "支付结果确认中",
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            // 其他值就可以判断为支付失败，包括用户主动取消支付，或者系统返回的错误
                            Toast.makeText(ChargeCrashActivity.this, "支付失败",
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                }
                case SDK_CHECK_FLAG: {
                    Toast.makeText(ChargeCrashActivity.this, "检查结果为：" + msg.obj,
                            Toast.LENGTH_SHORT).show();
                    break;
                }
                default:
                    break;

                }
                super.handleMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    // Callbacks for payOderInfo requests: a finished order-info request goes straight to pay(),
    // and a finished status request ends the flow.
    private SimpleRequestListener listener = new SimpleRequestListener() {

        @Override
        public void onRequestFinished(RequestObj rObj) {

            // Successful results that arrive after the activity has started finishing are dropped,
            // so no dialog opens on a closing window; failures below have no such check.
            if (!isFinishing()) {
                switch (rObj.getAPIKey()) {
                case APIKey_GetOrderInfo:
                    pay(payOderInfo);
                    break;

                case APIKey_GetOrderStatus:
                    closeProgress();
                    if (payOderInfo != null) {
                        // Only a balance of zero or more is copied to the session account, this
                        // screen's account and the header; lower values leave all three unchanged.
                        if (payOderInfo.balance > -1) {
                            Session.getCurrentAccount().mBalance = payOderInfo.balance;
                            account.mBalance = payOderInfo.balance;
                            balanceTV.setText(account.mBalance + "");
                        }
                        // Any payStatus other than 1, 2 or 3 keeps this default success text.
                        String statusStr = getString(R.string.pay_statu_succuss);
                        switch (payOderInfo.payStatus) {
                        case 1: // 未支付
                            statusStr = getString(R.string.pay_statu_no_pay);
                            break;

                        case 2: // 支付成功
                            statusStr = getString(R.string.pay_statu_succuss);
                            break;

                        case 3: // 支付异常
                            statusStr = getString(R.string.pay_statu_exception);
                            break;

                        default:
                            break;
                        }
                        // The status is shown both as a dialog and as a long toast.
                        BaseHelper.showDialog(ChargeCrashActivity.this,
                                getString(R.string.alert), statusStr,
                                R.drawable.app_icon);
                        Toaster.showLong(ChargeCrashActivity.this, statusStr);
                    }
                    break;
                default:
                    break;
                }
            }
        }

        @Override
        public void onRequestFailed(RequestObj rObj) {
            switch (rObj.getAPIKey()) {
            case APIKey_GetOrderInfo:
                closeProgress();
                Toaster.showLong(
                        ChargeCrashActivity.this,
                        getString(R.string.pay_statu_fail)
                                + ContextError.getErrorString(
                                        rObj.getErrno(), rObj.getErrObj()));
                break;
            case APIKey_GetOrderStatus:
                // getOrderInfo resets failRequestNum to 1, so failures at counts 1, 2 and 3 each
                // retry the query, three retries in all; the fourth failure, at count 4, shows the
                // exception dialog.
                if (failRequestNum < 4) {
                    failRequestNum++;
                    payOderInfo.getOrderStatus();
                } else {
                    closeProgress();
                    BaseHelper.showDialog(ChargeCrashActivity.this,
                            getString(R.string.alert),
                            getString(R.string.pay_statu_exception),
                            R.drawable.app_icon);
                }
                break;
            default:
                break;
            }

        }

    };

    private ProgressDialog mProgress = null;
    // Retry counter for status queries; see onRequestFailed.
    private int failRequestNum = 1;

    // Does nothing when no progress dialog is open; nulling the field makes later calls skip
    // dismiss, and an exception from dismiss is only printed.
    void closeProgress() {
        try {
            if (mProgress != null) {
                mProgress.dismiss();
                mProgress = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 爱唱币列表
     *
     * @param payType
     *            付款客户端
     */
    private void showPriceMenu(String payType) {
        // The price list is created on first use and shares getPriceListlistener with the notice
        // list.
        if (payOderInfoList == null) {
        	payOderInfoList = new PayOderInfoList(account.uid,  PayOderInfoList.PayOderInfoListType.Price);
        	payOderInfoList.setListener(getPriceListlistener);
        } 
        
        // The dialog is rebuilt on first open and whenever the price list is still empty, and each
        // rebuild starts a fresh price request in initPriceListView; once prices have loaded, the
        // same dialog is reused.
        if (dialog == null || payOderInfoList.getList().size() == 0) {
            dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawableResource(R.color.white);
            View view = dialog.getLayoutInflater().inflate(R.layout.dialog_price_list, null);
            initPriceListView(view);
            priceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1,
                        int position, long arg3) {
                    // The chosen row only supplies price and amount, which are copied into the
                    // shared payOderInfo; subject and body are built from the amount, so amount
                    // 100 gives 100爱唱币.
                    PayOderInfo info = (PayOderInfo) arg0.getAdapter().getItem(
                            position);
                    payOderInfo.price = info.price;
                    payOderInfo.amount = info.amount;
                    payOderInfo.subject = info.amount + "爱唱币";
                    payOderInfo.body = info.amount + "爱唱币";
                    getOrderInfo();
                    dialog.cancel();
                }
            });
            dialog.setContentView(view);
            dialog.setCanceledOnTouchOutside(true);
        }
        // payType is set on every call, so the channel used is the one from the latest button
        // press even when the dialog is reused.
        payOderInfo.payType = payType;
        // Pressing a button while the dialog is open closes it instead of reopening it.
        if (dialog.isShowing())
            dialog.cancel();
        else
            dialog.show();
    }

    private void getOrderInfo() {
        // Each new order resets the retry count and opens the progress dialog, which the Alipay
        // hand-off, the status result or a failure later closes.
        failRequestNum = 1;
        mProgress = BaseHelper.showProgress(this, null,
                getString(R.string.pay_statu_paying), false, true);
        payOderInfo.getOrderInfo();
    }

    // Shared callbacks for the notice list and the price list: APIKey_GetPayEventNotice refreshes
    // the notice adapter, any other key refreshes the price adapter, and an empty list leaves its
    // adapter as it is.
    private SimpleRequestListener getPriceListlistener = new SimpleRequestListener() {

        @Override
        public void onRequestFinished(RequestObj rObj) {
            if (ChargeCrashActivity.this != null
                    && !ChargeCrashActivity.this.isFinishing()) {
            	if (rObj.getAPIKey() == APIKey.APIKey_GetPayEventNotice) {
					if (payEventNoticeList != null && payEventNoticeList.getList().size()>0
							) {
						payEventNoticeAdapter.refreshUI(payEventNoticeList.getList());						
					}
				} else {
					if (payOderInfoList != null
							&& payOderInfoList.getList().size() > 0) {
						// orderAdapter is set here because initPriceListView creates it before it
						// starts the price request.
						orderAdapter.refreshUI(payOderInfoList.getList());
					}
				}
            }
        }

        @Override
        public void onRequestFailed(RequestObj rObj) {
            // Failures with errno -1000 get no toast; all others show the error text from
            // ContextError.
            if (rObj.getErrno() != -1000) {
                ToastUtils.show(
                        ChargeCrashActivity.this,
                        ContextError.getErrorString(rObj.getErrno(),
                                rObj.getErrObj()));
            }
        }
    };

    private void initPriceListView(View view) {
        priceListView = (ListView) view.findViewById(R.id.public_items_listview);

        View layout = view.findViewById(R.id.price_list_layout);

        ViewGroup.LayoutParams params = layout.getLayoutParams();
        // The dialog content takes 4/5 of the screen width and 11/14 of its height; on a 1080x1920
        // screen, integer math gives 864 by 1508 pixels.
        params.width = UIUtil.getInstance().getmScreenWidth() * 4 / 5;
        params.height = UIUtil.getInstance().getmScreenHeight() * 11 / 14;

        layout.setLayoutParams(params);

        orderAdapter = new PriceListAdapter(this);

        // The price request starts before the adapter is attached; its results reach orderAdapter
        // through getPriceListlistener.
        payOderInfoList.refreshPage();
        priceListView.setAdapter(orderAdapter);

    }

    @Override
    public void onBackPressed() {
        setResult();
        super.onBackPressed();
    }

    // The result code is the request code constant, and the extra carries the current balance so
    // that a caller started through the Fragment launch can read it.
    private void setResult() {
        Intent it = new Intent();
        it.putExtra(Constants.BALANCE, account.mBalance);
        setResult(Constants.CHARGE_REQUES_CODE, it);
    }

    @Override
    public void onDestroy() {
        // The progress dialog is dismissed and the pay receiver unregistered, so neither outlives
        // the activity.
        super.onDestroy();
        closeProgress();
        unregisterPayReceiver(this);
    }

    // Refreshes only the price list, and only after the price menu has been opened once.
    @Override
    public void onPullDownToRefresh() {
        if (payOderInfoList != null)
            payOderInfoList.refreshPage();
    }

    @Override
    public void onPullUpToRefresh() {
    }

    // Public action names below are the ones PayReceiver matches.
    private PayReceiver mPayReceiver;
    public static final String WEIXIN_PAY_SUCCEED_BROADCAST = "weixin_pay_succeed_broadcast";
    public static final String WEIXIN_PAY_FAIL_BROADCAST = "weixin_pay_fail_broadcast";

    // Success starts the same server status query as the Alipay path; failure only closes the
    // progress dialog and shows no message.
    private class PayReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            ULog.d(TAG, "intent.getAction()=" + intent.getAction());
            if (!TextUtils.isEmpty(action)
                    && action.equals(WEIXIN_PAY_SUCCEED_BROADCAST)) {
                if (payOderInfo != null) {
                    payOderInfo.getOrderStatus();
                }
            } else if (!TextUtils.isEmpty(action)
                    && action.equals(WEIXIN_PAY_FAIL_BROADCAST)) {
                closeProgress();
            }
        }
    }

    public void registerPayReceiver(Context context) {
        // Any earlier receiver is removed first, so repeated payments keep at most one registered.
        if (mPayReceiver != null) {
            unregisterPayReceiver(context);
        }
        mPayReceiver = new PayReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(WEIXIN_PAY_SUCCEED_BROADCAST);
        filter.addAction(WEIXIN_PAY_FAIL_BROADCAST);
        context.registerReceiver(mPayReceiver, filter);
    }

    public void unregisterPayReceiver(Context context) {
        // The null check and reset let onDestroy call this even when no payment registered a
        // receiver.
        if (mPayReceiver != null) {
            context.unregisterReceiver(mPayReceiver);
            mPayReceiver = null;
        }
    }

}

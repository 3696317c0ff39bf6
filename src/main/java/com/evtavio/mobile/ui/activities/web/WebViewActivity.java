/*
 * Hosts a HiWebView page and turns the page's events into native actions: setting the title,
 * opening more pages, logging in, storing or clearing the session, paying with Alipay, sharing
 * through the Umeng social SDK and going to a home tab. initViews looks up the views, and initData
 * uses webView and tvTitle from it to register share handlers, load the URL from the intent and
 * install the event listener. Results go back to the page by loading "javascript:" URLs that call
 * a function name the page supplied. The login result returns through onActivityResult; the
 * payment result returns through mHandler after a background thread finishes AliPay.pay.
 */
package com.evtavio.mobile.ui.activities.web;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.android.app.sdk.AliPay;
import com.evtavio.mobile.app.HiApplication;
import com.evtavio.mobile.app.Preferences;
import com.evtavio.mobile.data.DataParser;
import com.evtavio.mobile.entities.AlipayResult;
import com.evtavio.mobile.entities.UserInfoVo;
import com.evtavio.mobile.exceptions.HiDataException;
import com.evtavio.mobile.ui.activities.user.UserLoginActivity;
import com.evtavio.mobile.ui.comm.BaseActivityWithMenu;
import com.evtavio.mobile.utils.AppUtils;
import com.evtavio.mobile.widgets.HiWebView;
import com.evtavio.ysc.xionghaidao.R;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.media.QQShareContent;
import com.umeng.socialize.media.QZoneShareContent;
import com.umeng.socialize.media.SinaShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.QZoneSsoHandler;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 类描述：Web视图活动窗口
 */
public class WebViewActivity extends BaseActivityWithMenu {

    /**
     * Shared share service: initData registers platform handlers on it, and share() sets one
     * content object per platform on it before opening the share panel.
     */
    private final UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");

    /**
     * Intent extra keys read in initData; onOpenPage reuses the URL key to start a new instance of
     * this activity.
     */
    public static final String INTENT_PARAM_URL = "webUrl";
    public static final String INTENT_PARAM_TITLE = "webTitle";

    private TextView tvTitle;                               /* 标题文本视图 */
    private HiWebView webView;                              /* WebView视图 */
    private View lyLoading;                                 /* 进度视图 */

    /**
     * URL loaded when the activity starts, taken from the INTENT_PARAM_URL extra in initData.
     */
    public String strNavUrl;

    /**
     * Request code passed to startActivityForResult in onLogin and matched in onActivityResult.
     */
    private static final int REQUEST_LOGIN = 1000;
    /**
     * Page function name saved by onLogin and called from onActivityResult once the login screen
     * returns.
     */
    private String strLoginReflashFun;                      /* 登录刷新方法名 */
    private String strLoginReflashParam;                    /* 登录刷新回调参数 */

    // 支付宝回调标识
    public static final int RQF_PAY = 100;

    /**
     * Frame animation taken from the loading image's background; it is only assigned when the
     * layout has the loading overlay.
     */
    private AnimationDrawable loadingAnim;

    /**
     * Shows the inline loading overlay and starts its animation instead of a dialog; the page's
     * showLoading event calls this.
     */
    @Override
    protected synchronized void showProgressDlg() {
        lyLoading.setVisibility(View.VISIBLE);
        loadingAnim.start();
    }

    /**
     * Stops the animation before hiding the overlay; INVISIBLE keeps the overlay's space in the
     * layout.
     */
    @Override
    protected synchronized void closeProgressDlg() {
        loadingAnim.stop();
        lyLoading.setVisibility(View.INVISIBLE);

    }

    /**
     * Only sets the layout here; views are looked up in initViews and the page is loaded in
     * initData.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
    }

    /**
     * Handles the three header buttons that initViews registers: back closes the activity, refresh
     * reloads the current page, and more opens the menu anchored at the button.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgBack:
                finish();
                break;
            case R.id.imgReflash:
                webView.reload();
                break;
            case R.id.imgMore:
                showMenu(v);
                break;
        }
    }

    /**
     * Reports the login result to the page function saved by onLogin. With callback "cb" and token
     * "abc", RESULT_OK loads javascript:cb(0,'abc'); any other result code loads
     * javascript:cb(-1,''). Other request codes are ignored here and still reach super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_LOGIN:
                    webView.loadUrl("javascript:" + strLoginReflashFun + "(0,'" + Preferences.getAccessToken() + "');");
                    break;
                default:
                    break;
            }
        } else {
            switch (requestCode) {
                case REQUEST_LOGIN:
                    webView.loadUrl("javascript:" + strLoginReflashFun + "(-1,'');");
                    break;
                default:
                    break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Finds the web view, the optional loading overlay and the header views, then lets the base
     * class finish its own view setup.
     */
    @Override
    protected void initViews() {
        // 初始化基本控件
        webView = (HiWebView) findViewById(R.id.web_wvView);

        lyLoading = findViewById(R.id.lyLoading);
        if (lyLoading != null) {

            ImageView imgLoading = (ImageView) lyLoading.findViewById(R.id.imgLoading);
            loadingAnim = (AnimationDrawable) imgLoading.getBackground();

        }
        findViewById(R.id.imgBack).setOnClickListener(this);
        findViewById(R.id.imgReflash).setOnClickListener(this);
        findViewById(R.id.imgMore).setOnClickListener(this);
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        super.initViews();
    }

    @Override
    protected void initData() {

        mController.getConfig().removePlatform( SHARE_MEDIA.TENCENT);
        mController.getConfig().removePlatform( SHARE_MEDIA.QQ);
        // umeng-social微信分享  //这里是自已在微信开发平台申请的AppID和对应的AppSecret
        UMWXHandler wxCircleHandler = new UMWXHandler(this, "YOUR_WX_APP_ID",
                "YOUR_WX_APP_SECRET");
        // Two WeChat handlers are registered: this one is flagged for the circle target, and the
        // next one is left as the plain chat target.
        wxCircleHandler.setToCircle(true);
        wxCircleHandler.addToSocialSDK();
        UMWXHandler wxHandler = new UMWXHandler(this, "YOUR_WX_APP_ID", "YOUR_WX_APP_SECRET");
        wxHandler.addToSocialSDK();
        // umeng-social qq分享
        UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler(this,
                "YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY");
        qqSsoHandler.addToSocialSDK();
        // umeng-social QQ空间分享
        QZoneSsoHandler qZoneSsoHandler = new QZoneSsoHandler(this,
                "YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY");
        qZoneSsoHandler.addToSocialSDK();

        // The page is loaded only when the URL extra is present and non-empty; the header title is
        // set only when both the extra and the view exist.
        strNavUrl = getIntent().getStringExtra(INTENT_PARAM_URL);
        String title = getIntent().getStringExtra(INTENT_PARAM_TITLE);
        if (title != null && tvTitle != null) {
            tvTitle.setText(title);
        }

        if (strNavUrl != null && !strNavUrl.isEmpty()) {
            webView.loadUrl(strNavUrl);
        }
        // HiWebView calls these methods when the page asks for native work.
        webView.setOnWebViewEvent(new HiWebView.OnWebViewEvent() {
            @Override
            public void onSetTitle(String title) {
                // Both the activity title and the header text follow the page's title.
                WebViewActivity.this.setTitle(title);
                if (tvTitle != null)
                    tvTitle.setText(title);
            }

            @Override
            public void onScan(String calBack) {

            }

            @Override
            public void onOpenPage(String Url) {
                // Each opened page gets its own activity instance; only the URL is passed, so the
                // header title comes from that page's own title event.
                Intent intent = new Intent(WebViewActivity.this, WebViewActivity.class);
                intent.putExtra(INTENT_PARAM_URL, Url);
                startActivity(intent);
            }

            @Override
            public void onLogin(String callBack, String params) {
                // Both values are stored before the login screen starts, because the result
                // arrives later in onActivityResult.
                strLoginReflashFun = callBack;
                strLoginReflashParam = params;
                Intent intent = new Intent(WebViewActivity.this, UserLoginActivity.class);
                startActivityForResult(intent, REQUEST_LOGIN);
            }

            @Override
            public void onCameraCall(String flag, String postUrl) {

            }

            @Override
            public void showLoading() {
                showProgressDlg();
            }

            @Override
            public void hiddenLoading() {
                closeProgressDlg();
            }

            @Override
            public void updateState(String params) {
                try {
                    // Parses the page's user data, stores it, and uses its SessionToken as the
                    // access token that later login callbacks send. A HiDataException shows its
                    // Message field; any other failure shows its exception message.
                    UserInfoVo user = DataParser.getUserInfo(params);
                    Preferences.setMemberinfo(user);
                    Preferences.setAccessToken(user.SessionToken);
                    showToast(R.string.login_success);
                } catch (HiDataException e1) {
                    showToast(e1.Message);
                } catch (Exception e) {
                    showToast(e.getMessage());
                }
            }

            @Override
            public void clearLogin() {
                // Logging out resets the token to AppUtils.DEFAULT_ACCESS_TOKEN and clears the
                // stored member info.
                Preferences.setAccessToken(AppUtils.DEFAULT_ACCESS_TOKEN);
                Preferences.setMemberinfo(null);
            }

            @Override
            public void payOrder(String orderInfoString, String callbackFun) {

                try {
                    final String orderInfo = orderInfoString;   // 订单信息
                    final String callback = callbackFun;
                    // AliPay.pay waits for the payment to finish, so it runs on a new thread. Its
                    // result and the callback name then go to mHandler, which runs on the main
                    // thread where webView may be touched.
                    Thread payThread = new Thread() {
                        @Override
                        public void run() {
                            AliPay alipay = new AliPay(WebViewActivity.this, mHandler);

                            Log.v("Alipay", orderInfo);
                            String result = alipay.pay(orderInfo);
                            // The result goes both in obj and in the bundle; the handler reads
                            // only the bundle's "result" and "callback" entries.
                            Message msg = new Message();
                            msg.what = RQF_PAY;
                            msg.obj = result;
                            Bundle data = new Bundle();
                            data.putString("callback", callback);
                            data.putString("result", result);
                            msg.setData(data);
                            mHandler.sendMessage(msg);
                        }
                    };
                    // 必须异步调用
                    payThread.start();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Toast.makeText(WebViewActivity.this,
                            R.string.alipay_pay_error, Toast.LENGTH_SHORT).show();
                }

            }

            @Override
            public void goHome(int page) {

                // Only tab indexes 0 to 3 are forwarded; for example, 4 or -1 is ignored.
                if (page >= 0 && page <= 3) {
                    ((HiApplication) getApplication()).goHome(page);
                }
            }

            @Override
            public void share(String content) {

                String utf8shareContent;
                try {
                    // The page sends URL-encoded JSON; for example, %7B%22title%22%3A%22Hi%22%7D
                    // decodes to {"title":"Hi"}.
                    utf8shareContent = URLDecoder.decode(content, "UTF-8");
                } catch (UnsupportedEncodingException e1) {
                    Toast.makeText(mContext, e1.getMessage(), Toast.LENGTH_LONG).show();
                    e1.printStackTrace();
                    return;
                }


                String shareTitle, shareContent, shareUrl;
                UMImage shareImage = null;

                JSONTokener jsonTokener = new JSONTokener(utf8shareContent);
                try {
                    // Reads the keys title, content, url and image; optString turns a missing key
                    // into an empty string. A parse error shows a long toast and returns without
                    // opening the panel.
                    JSONObject shareJson = (JSONObject) jsonTokener.nextValue();

                    shareTitle = shareJson.optString("title");
                    shareContent = shareJson.optString("content");
                    shareUrl = shareJson.optString("url");
                    String imageUrl = shareJson.optString("image");
                    // No image object is created for an empty image URL, so each platform below
                    // skips setShareImage.
                    if( !imageUrl.isEmpty())
                        shareImage = new UMImage(WebViewActivity.this, imageUrl);
                } catch (JSONException ex) {
                    // 异常处理代码
                    Toast.makeText(mContext, ex.getMessage(), Toast.LENGTH_LONG).show();
                    ex.printStackTrace();
                    return;
                }

                // Empty title and content fall back to string resources; the URL has no fallback.
                if (shareTitle.length()<=0)
                    shareTitle = WebViewActivity.this.getString(R.string.code_about_share_title);
                if (shareContent.length()<=0)
                    shareContent = WebViewActivity.this.getString(R.string.code_about_share_content);

                // 设置微信好友分享内容
                WeiXinShareContent weixinContent = new WeiXinShareContent();
                // 设置分享文字
                weixinContent
                        .setTitle(shareTitle);
                weixinContent.setShareContent(shareContent);
                if( shareImage != null)
                    // 设置分享图片
                    weixinContent.setShareImage(shareImage);
                // 设置点击分享内容跳转到哪里
                weixinContent.setTargetUrl(shareUrl);
                // The same title, content, optional image and target URL are applied to each
                // platform's content object and set on mController.
                mController.setShareMedia(weixinContent);

                // 设置朋友圈分享的内容
                CircleShareContent circleMedia = new CircleShareContent();

                circleMedia
                        .setTitle(shareTitle);
                /*
                 * content是指定朋友圈分享内容，title是指定分享标题,content在微信朋友圈中是不显示的
				 * 微信朋友圈，分享图片+文字的话，分享的实际内容是图片，而文字是不显示的。
				 */
                circleMedia.setShareContent(shareContent);

                if( shareImage != null)
                    // 设置朋友圈title的分享图片
                    circleMedia.setShareImage(shareImage);
                circleMedia.setTargetUrl(shareUrl);
                mController.setShareMedia(circleMedia);

                // 设置QQ分享内容
                QQShareContent qqShareContent = new QQShareContent();

                qqShareContent.setTitle(shareTitle);

                qqShareContent.setShareContent(shareContent);
                if( shareImage != null)
                    qqShareContent.setShareImage(shareImage);
                qqShareContent.setTargetUrl(shareUrl);
                mController.setShareMedia(qqShareContent);

                // 设置QQ空间分享内容
                QZoneShareContent qzone = new QZoneShareContent();

                qzone.setTitle(shareTitle);
                qzone.setShareContent(shareContent);
                if( shareImage != null)
                    qzone.setShareImage(shareImage);
                qzone.setTargetUrl(shareUrl);
                mController.setShareMedia(qzone);

                // 设置新浪分享内容
                SinaShareContent sinaShareContent = new SinaShareContent();

                sinaShareContent.setTitle(shareTitle);
                // Sina's text has the URL appended directly, so content "Hi" with url "page"
                // becomes "Hipage".
                sinaShareContent.setShareContent(shareContent+shareUrl);
                if( shareImage != null)
                    sinaShareContent.setShareImage(shareImage);
                sinaShareContent.setTargetUrl(shareUrl);
                mController.setShareMedia(sinaShareContent);

                // Opens the share panel for the platforms registered in initData, using the
                // content objects set above.
                mController.openShare(WebViewActivity.this, false);
            }

        });

        super.initData();
    }

    /**
     * Created with this activity, so it handles messages on the main thread; payOrder passes it to
     * AliPay and posts the payment result to it.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String rstInfo = msg.getData().getString("result");
            String callback  = msg.getData().getString("callback");
            switch (msg.what) {
                case RQF_PAY: {
                    // A bad signature always shows a toast. The page gets callback(1) only when
                    // the signature and the result are both OK. In every other case it gets
                    // callback(0) and a toast showing resultStatus, so a bad signature shows two
                    // toasts.
                    AlipayResult result = new AlipayResult(rstInfo, WebViewActivity.this);
                    result.parseResult();
                    if (result.isSignOk == false) {
                        Toast.makeText(WebViewActivity.this, R.string.alipay_sign_error, Toast.LENGTH_SHORT)
                                .show();
                    }
                    if (result.isSignOk && result.isResultOk == true) {
                        webView.loadUrl("javascript:" + callback + "(1)");
                    } else {
                        webView.loadUrl("javascript:" + callback + "(0)");
                        Toast.makeText(WebViewActivity.this, result.resultStatus, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
                default:
                    break;
            }
        }
    };
}

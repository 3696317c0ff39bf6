/*
 * Shows a shop member's profile tab. With a valid access token it fetches the member record and
 * fills in name, points, balance, order counts, coupons and avatar; without one it shows a guest
 * panel with a login button. onCreateView binds the views and then calls onShow. onShow, a
 * successful login result and pull-to-refresh all call getData, and the server reply comes back to
 * httpListener under REQUEST_USER_INFO. The isLoaded flag is shared by onShow, the listener and
 * logout, so a shown tab does not fetch again once data has loaded. Menu buttons open token-gated
 * web pages, and the exit button clears the stored token after a confirmation dialog.
 */
package com.evtavio.mobile.ui.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evtavio.mobile.app.Preferences;
import com.evtavio.mobile.data.DataParser;
import com.evtavio.mobile.entities.UserInfoExtraVo;
import com.evtavio.mobile.exceptions.HiDataException;
import com.evtavio.mobile.ui.activities.more.AboutActivity;
import com.evtavio.mobile.ui.activities.user.UserLoginActivity;
import com.evtavio.mobile.ui.activities.web.WebViewActivity;
import com.evtavio.mobile.ui.comm.BaseFragMent;
import com.evtavio.mobile.utils.AppUtils;
import com.evtavio.mobile.utils.HttpUtil;
import com.evtavio.mobile.widgets.PullScrollListener;
import com.evtavio.mobile.widgets.PullScrollView;
import com.evtavio.mobile.widgets.roundedImageView.RoundedImageView;
import com.evtavio.ysc.xionghaidao.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Date;

/**
 * NewApi lint checks are suppressed for the whole class, including the Date.toLocaleString call
 * used for the refresh header text.
 */
@SuppressLint("NewApi")
public class TabUserProfileFragMent extends BaseFragMent {

    /**
     * 100 and 101 are request codes passed to HttpUtil and matched in httpListener.OnSuccess. 1000
     * is an activity request code matched in onActivityResult, a separate numbering space.
     */
    private static final int REQUEST_USER_LOGOUT = 101;
    private static final int REQUEST_USER_INFO = 100;
    private static final int REQUEST_LOGIN = 1000;

    private PullScrollView scrollView;
    private ImageLoader imageLoader;
    private HttpUtil http;
    private Button exitButton;
    private TextView userNameTextView;
    private TextView userPointsTextView;
    private TextView userCouponsCountTextView;
    private TextView userBillsTextView;
    private TextView waitPayCountTextView;
    private TextView waitFinishCountTextView;
    private RoundedImageView userPicture;
    private View guestInfoView, userInfoView,lyLoading;
    private AnimationDrawable loadingAnim;
    /**
     * True only after a member reply was parsed and shown; onShow uses it to skip the fetch. It is
     * set back to false by showGuest, logout, a 107 error and the logout reply.
     */
    private boolean isLoaded=false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for the avatar download in OnSuccess, which needs it before any reply arrives.
        imageLoader = ImageLoader.getInstance();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onShow() {
        // No valid token means no member data can be requested, so only the guest panel is shown.
        if(!AppUtils.IsValidAccessToken()){
            showGuest();
        }else {
            // isLoaded is cleared again whenever the guest view is shown (logout, error code 107,
            // a page's clearLogin), so the next show fetches again.
            if(!isLoaded){
            getData();
            showProgressDlg();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a confirmed login triggers a reload here, and it ignores isLoaded because the
        // member has just changed. A cancelled login leaves the guest view as it was.
        switch (requestCode){
            case REQUEST_LOGIN:
                if(resultCode==Activity.RESULT_OK){
                    getData();
                    showProgressDlg();
                }
                break;
            default:
                break;

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    @Override
    protected synchronized void showProgressDlg() {

        // Must only run after onCreateView has assigned lyLoading and loadingAnim, since both are
        // dereferenced without checks.
        lyLoading.setVisibility(View.VISIBLE);
        loadingAnim.start();

    }

    @Override
    protected synchronized void closeProgressDlg() {

        loadingAnim.stop();
        // INVISIBLE rather than GONE, so the overlay keeps its layout space and the page does not
        // shift when loading ends.
        lyLoading.setVisibility(View.INVISIBLE);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.tab_profile, container,false);

        ((TextView)v.findViewById(R.id.titleTextView)).setText("个人中心");

        // lyLoading is looked up first because the loading animation below is taken from the
        // background of its imgLoading child.
        lyLoading=v.findViewById(R.id.lyLoading);

        userNameTextView =(TextView)v.findViewById(R.id.tvUserName);
        userPointsTextView =(TextView)v.findViewById(R.id.tv_integral);
        userBillsTextView =(TextView)v.findViewById(R.id.tvBalance);
        waitPayCountTextView =(TextView)v.findViewById(R.id.waitPayCountTextView);
        waitFinishCountTextView =(TextView)v.findViewById(R.id.waitFinishCountTextView);
        userCouponsCountTextView =(TextView)v.findViewById(R.id.userCouponsCountTextView);
        userPicture =(RoundedImageView)v.findViewById(R.id.imgAvatar);

        v.findViewById(R.id.loginButton).setOnClickListener(onClickListener);

        v.findViewById(R.id.btnMyAddress).setOnClickListener(onClickListener);
        v.findViewById(R.id.btnMyProfile).setOnClickListener(onClickListener);

        v.findViewById(R.id.btnMyOrders).setOnClickListener(onClickListener);
        v.findViewById(R.id.btnMyOrders1).setOnClickListener(onClickListener);
        v.findViewById(R.id.btnMyOrders2).setOnClickListener(onClickListener);

        v.findViewById(R.id.btnMyFavorites).setOnClickListener(onClickListener);
        v.findViewById(R.id.btnMyCoupons).setOnClickListener(onClickListener);
        v.findViewById(R.id.btnMyMessages).setOnClickListener(onClickListener);

        exitButton = (Button) v.findViewById(R.id.btnExitApp);
        exitButton.setOnClickListener(onClickListener);

        v.findViewById(R.id.imgSearch).setOnClickListener(onClickListener);

        guestInfoView =v.findViewById(R.id.guestInfoView);
        userInfoView =v.findViewById(R.id.userInfoView);
        if (lyLoading != null) {
            loadingAnim = (AnimationDrawable) ((ImageView) lyLoading.findViewById(R.id.imgLoading))
                    .getBackground();
        }
        // httpListener is a field initializer, so it already exists when this runs; every reply
        // from this HttpUtil goes to it.
        http = new HttpUtil(getActivity(), httpListener);

        scrollView=(PullScrollView)v.findViewById(R.id.pull_refresh_scrollview);
        scrollView.setInfoVisible(View.VISIBLE);
        // The header text is the "last refreshed" label plus the time at view creation; nothing in
        // this class updates it after a refresh.
        scrollView.setInfo(getString(R.string.xlistview_header_last_time)
                + (new Date().toLocaleString()));
        scrollView.setScrollPullListener(new PullScrollListener() {

            @Override
            public void outTop(int t) {
            }

            @Override
            public void outBottom(int t) {
            }

            @Override
            public void onTop(int t) {
            }

            @Override
            public void onStop(int position) {
            }

            @Override
            public void onScroll(ViewGroup view, int l, int t, int oldl, int oldt) {
            }

            @Override
            public void onRefresh() {

                // Pull-to-refresh fetches without showing the loading overlay; OnSuccess,
                // OnTimeOut and OnError each end the refresh indicator.
                if(AppUtils.IsValidAccessToken()) {
                    getData();

                }else {
                    showToast(R.string.toast_login_prompts);
                    // Without a token no request is sent, so the indicator must be ended here or
                    // it would keep spinning.
                    scrollView.onRefreshComplete();
                }
            }

            @Override
            public void onBottom(int t) {
            }
        });

        // Called last because showGuest and the fetch path write to views that are bound above.
        onShow();

        return v;
    }

    private void getData()
    {
        // The current access token is sent as the sessionid query parameter of the getMember
        // action on the configured REST server.
        String url=app.getAppConfig().RestfulServer+"/AppShop/AppShopHandler.ashx?action=getMember&sessionid="+Preferences.getAccessToken();

        // Request code 100 sends the reply to the REQUEST_USER_INFO branch of httpListener.
        http.get(url, REQUEST_USER_INFO,-1);
    }

    private void showUser()
    {
        // The exit button is shown only together with the member panel, so logout is offered only
        // while member data is displayed.
        exitButton.setVisibility(View.VISIBLE);
        guestInfoView.setVisibility(View.GONE);
        userInfoView.setVisibility(View.VISIBLE);
    }

    private void showGuest(){
        // Pending order counts, coupons and avatar are reset so a previous member's numbers do not
        // stay visible under the guest view.
        waitFinishCountTextView.setText("0");
        waitPayCountTextView.setText("0");
        userCouponsCountTextView.setText("0");
        userPicture.setImageResource(R.drawable.default_avatar);
        isLoaded=false;
        exitButton.setVisibility(View.GONE);
        userInfoView.setVisibility(View.GONE);
        guestInfoView.setVisibility(View.VISIBLE);
    }

    private HttpUtil.HttpEventListener httpListener = new HttpUtil.HttpEventListener() {

        @Override
        public void OnSuccess(int RequestCode, String content) {

            // The overlay is closed before any parsing, so it also ends on a parse failure or on
            // pull-to-refresh replies that never showed it.
            closeProgressDlg();
            switch (RequestCode) {
                case REQUEST_USER_INFO:
                    try {

                        UserInfoExtraVo data = DataParser.getUserInfoExtra(content);
                        // The display name is the real name followed by the grade in brackets; a
                        // RealName of "Name" with GradeId 3 shows "Name(3)".
                        userNameTextView.setText((data.RealName)+"("+(data.GradeId)+")");

                        userPointsTextView.setText(getString(R.string.layout_profile_points)+data.Points);
                        userBillsTextView.setText(getString(R.string.layout_profile_consume)+data.Balance);
                        waitFinishCountTextView.setText(data.WaitFinishCount);
                        waitPayCountTextView.setText(data.WaitPayCount);
                        userCouponsCountTextView.setText(data.couponsCount);
                        // The avatar URL is the server base joined directly to data.picture, so
                        // picture has to be a path on that server.
                        imageLoader.displayImage(app.getAppConfig().RestfulServer+data.picture,userPicture);
                        // isLoaded is set before the panel switch, so a later onShow for this
                        // member does not fetch again.
                        isLoaded=true;
                        showUser();
                    } catch (HiDataException e) {
                        Toast.makeText(getActivity(), e.Message, Toast.LENGTH_LONG)
                                .show();
                        // Error code 107 is handled as an ended session. The stored token and
                        // member info are reset, and onShow then checks the reset token to pick
                        // the guest or fetch path.
                        if(e.ErrorCode==107)
                        {
                            Preferences.setAccessToken(AppUtils.DEFAULT_ACCESS_TOKEN);
                            Preferences.setMemberinfo(null);
                            isLoaded=false;
                            onShow();
                        }
                    } catch (Exception e) {
                        // Any other failure only shows a message; the panels and isLoaded stay as
                        // they were, so the next onShow retries if nothing had loaded.
                        Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG)
                                .show();
                        e.printStackTrace();
                    }
                    break;
                case REQUEST_USER_LOGOUT:
                    try {
                        // This branch only clears stored login state and does not switch the
                        // panels; showGuest is not called here.
                        Preferences.setAccessToken(AppUtils.DEFAULT_ACCESS_TOKEN);
                        Preferences.setMemberinfo(null);
                        isLoaded=false;
                    } catch (Exception e) {
                        Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG)
                                .show();
                        e.printStackTrace();
                    }
                    break;
            }
            // Runs after every request code, matched or not, so the pull indicator always ends on
            // success.
            scrollView.onRefreshComplete();
        }


        @Override
        public void OnTimeOut(int RequestCode) {

            // Neither the timeout nor the error path touches isLoaded, so a failed first load is
            // retried the next time the tab is shown.
            closeProgressDlg();
            Toast.makeText(getActivity(), R.string.request_time_out,
                    Toast.LENGTH_LONG).show();
            scrollView.onRefreshComplete();
        }

        @Override
        public void OnError(int RequestCode, int ErrorCode, String ErrorMsg) {

            closeProgressDlg();
            Toast.makeText(getActivity(), ErrorMsg,
                    Toast.LENGTH_LONG).show();
            scrollView.onRefreshComplete();
        }
    };

    private View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // A WebViewActivity intent is built first because every menu page uses it; only the
            // login and about buttons build their own.
            Intent intent = new Intent(getActivity(),WebViewActivity.class);
            switch (view.getId()) {
                case R.id.loginButton:
                    intent = new Intent(getActivity(),UserLoginActivity.class);
                    // Started for a result so that onActivityResult can reload the member data
                    // under REQUEST_LOGIN.
                    startActivityForResult(intent,REQUEST_LOGIN);
                    break;
                case R.id.btnMyOrders:
                    // Each web page needs the session, so each menu button checks the token and
                    // shows a login prompt instead of opening when it is not valid.
                    // WebViewActivity reads the page from the webTitle and webUrl extras.
                    if(AppUtils.IsValidAccessToken()){
                        intent.putExtra("webTitle", getString(R.string.layout_profile_wait_for_pay));
                        intent.putExtra("webUrl", app.getAppConfig().getUserOrderWaitPay());
                        startActivity(intent);
                    }else{
                        showToast(R.string.toast_login_prompts);
                    }
                    break;
                case R.id.btnMyOrders1:
                    if(AppUtils.IsValidAccessToken()){
                        intent.putExtra("webTitle", getString(R.string.layout_profile_wait_receive));
                        intent.putExtra("webUrl", app.getAppConfig().getUserOrderWaitReceive());
                        startActivity(intent);
                    }else{
                        showToast(R.string.toast_login_prompts);
                    }
                    break;
                case R.id.btnMyOrders2:
                    if(AppUtils.IsValidAccessToken()){
                        intent.putExtra("webTitle", getString(R.string.layout_profile_all_order));
                        intent.putExtra("webUrl", app.getAppConfig().getUserOrderAll());
                        startActivity(intent);
                    }else{
                        showToast(R.string.toast_login_prompts);
                    }
                    break;
                case R.id.btnMyFavorites:
                    if(AppUtils.IsValidAccessToken()){
                        intent.putExtra("webTitle", getString(R.string.layout_profile_my_favorites));
                        intent.putExtra("webUrl", app.getAppConfig().getUserFavorites());
                        startActivity(intent);
                    }else{
                        showToast(R.string.toast_login_prompts);
                    }
                    break;

                case R.id.btnMyCoupons:
                    if(AppUtils.IsValidAccessToken()){
                        intent.putExtra("webTitle", getString(R.string.layout_profile_my_coupon));
                        intent.putExtra("webUrl", app.getAppConfig().getUserCoupons());
                        startActivity(intent);
                    }else{
                        showToast(R.string.toast_login_prompts);
                    }
                    break;
                case R.id.btnMyMessages:
                    if(AppUtils.IsValidAccessToken()){
                        intent.putExtra("webTitle", getString(R.string.layout_profile_my_consult));
                        intent.putExtra("webUrl", app.getAppConfig().getUserConsultations());
                        startActivity(intent);
                    }else{
                        showToast(R.string.toast_login_prompts);
                    }
                    break;
                case R.id.btnMyAddress:
                    if(AppUtils.IsValidAccessToken()){
                        intent.putExtra("webTitle", getString(R.string.layout_profile_my_address));
                        intent.putExtra("webUrl", app.getAppConfig().getUserAddress());
                        startActivity(intent);
                    }else{
                        showToast(R.string.toast_login_prompts);
                    }
                    break;
                case R.id.btnMyProfile:
                    if(AppUtils.IsValidAccessToken()){
                        intent.putExtra("webTitle", getString(R.string.layout_profile_my_profile));
                        intent.putExtra("webUrl", app.getAppConfig().getUserProfile());
                        startActivity(intent);
                    }else{
                        showToast(R.string.toast_login_prompts);
                    }
                    break;
                case R.id.btnExitApp:
                    // The exit button opens the logout confirmation; nothing is cleared until OK
                    // is pressed.
                    logout();
                    break;
                case R.id.imgSearch:
                    // The imgSearch button opens AboutActivity.
                    Intent intentSearch = new Intent(getActivity(),AboutActivity.class);
                    startActivity(intentSearch);
                    break;
                default:
                    break;
            }

        }
    };


    private void logout()
    {
        // Only OK has a listener; Cancel passes null and just closes the dialog, leaving the login
        // state unchanged.
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.app_name)
                .setMessage(getString(R.string.dialog_content_sign_out))
                .setPositiveButton(R.string.button_title_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // Logout happens on the device only: the default token and empty
                                // member info are stored, and no server request is sent.
                                Preferences.setAccessToken(AppUtils.DEFAULT_ACCESS_TOKEN);
                                Preferences.setMemberinfo(null);
                                isLoaded=false;
                                ((MainActivity) getActivity()).clearWebCookies();
                                showGuest();

                            }
                        })
                .setNegativeButton(getString(R.string.button_title_cancel),
                        null).create();
        // Not cancelable, so back or an outside tap cannot dismiss the dialog; one of its two
        // buttons must be chosen.
        alertDialog.setCancelable(false);
        alertDialog.show();
    }
}

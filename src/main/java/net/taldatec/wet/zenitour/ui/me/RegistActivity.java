/*
 * Registers an account from a phone number, verification code and password. Tapping the code
 * button validates the phone and calls requestCode, which posts the phone, a salted MD5 signature
 * and the device IMEI, and on success starts a countdown on the button through the task Runnable.
 * regist validates every input, posts it to the register endpoint, saves the phone in shared
 * preferences and then calls login with the same credentials. A successful login signs into
 * instant messaging and opens UserInfoActivity with "fromRegist", while a failed one sends the
 * user to LoginActivity.
 */
package net.taldatec.wet.zenitour.ui.me;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.qcloud.tlslibrary.service.StrAccountLogin;
import com.tencent.qcloud.tlslibrary.service.TLSService;

import java.util.HashMap;
import java.util.Map;

import net.taldatec.wet.zenitour.R;
import net.taldatec.wet.zenitour.base.BaseActivity;
import net.taldatec.wet.zenitour.bean.User;
import net.taldatec.wet.zenitour.common.CommonData;
import net.taldatec.wet.zenitour.ui.im.util.DevicesUtil;
import net.taldatec.wet.zenitour.ui.im.util.SecurityUtil;
import net.taldatec.wet.zenitour.util.ActivityManager;
import net.taldatec.wet.zenitour.util.IMUtil;
import net.taldatec.wet.zenitour.util.SharedPreferencesHelper;
import net.taldatec.wet.zenitour.util.net.HttpListener;
import net.taldatec.wet.zenitour.util.net.HttpTool;

import org.json.JSONObject;

import tencent.tls.platform.TLSErrInfo;
import tencent.tls.platform.TLSStrAccRegListener;
import tencent.tls.platform.TLSUserInfo;

public class RegistActivity extends BaseActivity implements View.OnClickListener{
    /**
     * Seconds left on the code-button countdown; requestCode sets it back to 60 before each
     * countdown starts.
     */
    private int count = 60;
    /**
     * Each run on handler decrements count while it is above 1, shows the remaining seconds, keeps
     * the button disabled and reposts itself a second later. Starting from 60, the first tick
     * shows "59s" and the last disabled tick "1s"; the next run, with count at 1, restores the
     * label and enables the button.
     */
    Runnable task = new Runnable() {
        @Override
        public void run() {
            if(count > 1){
                count--;
                ((TextView)findViewById(R.id.regist_code_btn)).setText(count+"s后发送");
                findViewById(R.id.regist_code_btn).setEnabled(false);
                handler.postDelayed(this,1000);
            }else{
                ((TextView)findViewById(R.id.regist_code_btn)).setText("发送验证码");
                findViewById(R.id.regist_code_btn).setEnabled(true);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.regist);
        ((TextView)findViewById(R.id.titlelayout_title_tv)).setText("注册");
        findViewById(R.id.titlelayout_left_btn).setOnClickListener(this);
        findViewById(R.id.regist_code_btn).setOnClickListener(this);
        findViewById(R.id.regist_regist).setOnClickListener(this);
        findViewById(R.id.regist_code_btn).setOnClickListener(this);
    }

    //发送验证码
    private void requestCode(){
        // The phone is not checked here; onClick validates it before calling this method.
        String phone = ((TextView)findViewById(R.id.regist_phone)).getText().toString().trim();
        showProgress();
        Map<String,Object> params = new HashMap<>();
        params.put("mobile",phone);
        params.put("firstStr",phone);
        try {
            // secondStr is an MD5 of a fixed prefix joined to the phone, sent beside the plain
            // phone in firstStr. If hashing or the IMEI lookup throws, the exception is printed
            // and the request still goes out without whichever of secondStr and imei was not yet
            // added.
            params.put("secondStr",SecurityUtil.getMD5("SIGN_SALT_PLACEHOLDER"+phone));
            params.put("imei",DevicesUtil.getIMEI(context));
        } catch (Exception e) {
            e.printStackTrace();
        }
        HttpTool.doPost(context, CommonData.SERVER + "/api/user/get/register/code", params, new HttpListener(context) {
            @Override
            public void onComplete(JSONObject jsonObject) throws Exception {
                Toast.makeText(context,"发送成功，请及时查收",Toast.LENGTH_SHORT).show();
                // Resetting before posting task makes a repeated request restart the full
                // countdown; the button is disabled from the first tick on.
                count = 60;
                handler.post(task);
            }
        });
    }

    //注册
    private void regist(){
        // phone and pwd are final because the response callback reads them to log in.
        final String phone = ((TextView)findViewById(R.id.regist_phone)).getText().toString().trim();
        final String pwd = ((TextView)findViewById(R.id.regist_pwd)).getText().toString().trim();
        String code = ((TextView)findViewById(R.id.regist_code)).getText().toString().trim();
        if(TextUtils.isEmpty(phone)){
            Toast.makeText(context,"请输入手机号码",Toast.LENGTH_SHORT).show();
        }else if(phone.length()!=11 || !phone.startsWith("1")){
            Toast.makeText(context,"请输入正确的手机号码",Toast.LENGTH_SHORT).show();
        }else if(TextUtils.isEmpty(code)){
            Toast.makeText(context,"请输入验证码",Toast.LENGTH_SHORT).show();
        }else if(TextUtils.isEmpty(pwd)){
            Toast.makeText(context,"请输入密码",Toast.LENGTH_SHORT).show();
        }else if(pwd.length()<6 || pwd.length()>12) {
            Toast.makeText(context,"请输入6-12位密码",Toast.LENGTH_SHORT).show();
        }else{
            Map<String,Object> params = new HashMap<>();
            params.put("mobile",phone);
            params.put("password",pwd);
            params.put("code",code);
            showProgress();
            HttpTool.doPost(context, CommonData.SERVER + "/api/user/register/code", params, new HttpListener() {
                @Override
                public void onComplete(JSONObject jsonObject) throws Exception {
                    Toast.makeText(context,"注册成功",Toast.LENGTH_SHORT).show();
                    // This user is overwritten again by the login response.
                    CommonData.user = HttpTool.getReponseBean(jsonObject, User.class);
                    SharedPreferencesHelper spf = new SharedPreferencesHelper(context);
                    spf.putValue("phone",phone);
                    // Logs in with the trimmed phone as the account and the same trimmed password.
                    login(phone,pwd);

                }

                @Override
                public void onFail(String code, String message) throws Exception {
                    dismissProgress();
                    // An empty failure code shows a generic network-error message; any other code
                    // shows the server's message.
                    if("".equals(code)){
                        Toast.makeText(context,"网络异常，请稍后重试",Toast.LENGTH_SHORT).show();
                    }else{
                        Toast.makeText(context,message,Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    private void login(String name, String pwd) {
        Map<String, Object> params = new HashMap<>();
        params.put("account", name);
        params.put("password", pwd);
        showProgress();
        HttpTool.doPost(context, CommonData.SERVER + "/api/login/user", params, new HttpListener(context) {
            @Override
            public void onComplete(JSONObject jsonObject) throws Exception {
                CommonData.user = HttpTool.getReponseBean(jsonObject, User.class);
                IMUtil.loginTencentIM();
                // Calls ActivityManager.finishOther with this class, then opens UserInfoActivity
                // with fromRegist set to true and closes this screen.
                ActivityManager.getInstance().finishOther(RegistActivity.class);
                startActivity(new Intent(context, UserInfoActivity.class).putExtra("fromRegist", true));
                finish();
            }

            // The account already exists at this point, so a failed login shows no error here; the
            // user is sent to LoginActivity to sign in by hand.
            @Override
            public void onFail(String code, String message) throws Exception {
                dismissProgress();
                ActivityManager.getInstance().finishOther(RegistActivity.class);
                startActivity(new Intent(context, LoginActivity.class));
                finish();
            }
        });
    }

    /**
     * Registers CommonData.user._id as both account and password with the TLS service, so
     * CommonData.user must already be set. On success it clears the service's last error number
     * and logs in to instant messaging; failure and timeout do nothing.
     */
    private void RegistEM() {
        TLSService.getInstance().TLSStrAccReg(CommonData.user._id, CommonData.user._id, new TLSStrAccRegListener() {
            @Override
            public void OnStrAccRegSuccess(TLSUserInfo tlsUserInfo) {
                TLSService.getInstance().setLastErrno(0);
                StrAccountLogin mStrAccountLogin=new StrAccountLogin(context);
                IMUtil.loginTencentIM();
            }

            @Override
            public void OnStrAccRegFail(TLSErrInfo tlsErrInfo) {

            }

            @Override
            public void OnStrAccRegTimeout(TLSErrInfo tlsErrInfo) {

            }
        });
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()){
            case R.id.titlelayout_left_btn:
                finish();
                break;
            case R.id.regist_code_btn:
                // Applies the same phone checks as regist before requestCode, so no invalid number
                // is sent for a code.
                String phone = ((TextView)findViewById(R.id.regist_phone)).getText().toString().trim();
                if(TextUtils.isEmpty(phone)){
                    Toast.makeText(context,"请输入手机号码",Toast.LENGTH_SHORT).show();
                }else if(phone.length()!=11 || !phone.startsWith("1")){
                    Toast.makeText(context,"请输入正确的手机号码",Toast.LENGTH_SHORT).show();
                }else{
                    requestCode();
                }
                break;
            case R.id.regist_regist:
                regist();
                break;
        }
    }
}

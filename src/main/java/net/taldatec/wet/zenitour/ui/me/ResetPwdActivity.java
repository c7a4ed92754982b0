/*
 * Lets a user reset a forgotten password by phone. The code button sends the number to ask for a
 * verification code and, on success, starts a one-second countdown driven by the shared count
 * field. The confirm button validates the form and posts the new password. Both requests go
 * through HttpTool.doPost with an HttpListener whose onComplete and onFail callbacks run the
 * follow-up steps. On success a dialog is shown, and when it is dismissed the phone and password
 * are returned to the caller as the activity result before the activity finishes.
 */
package net.taldatec.wet.zenitour.ui.me;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import net.taldatec.wet.zenitour.R;
import net.taldatec.wet.zenitour.base.BaseActivity;
import net.taldatec.wet.zenitour.ui.im.util.DevicesUtil;
import net.taldatec.wet.zenitour.ui.im.util.SecurityUtil;
import net.taldatec.wet.zenitour.util.net.HttpListener;
import net.taldatec.wet.zenitour.util.net.HttpTool;
import net.taldatec.wet.zenitour.view.dialog.CommonDialog;

import org.json.JSONObject;
import net.taldatec.wet.zenitour.common.CommonData;

public class ResetPwdActivity extends BaseActivity implements View.OnClickListener{
    /**
     * Seconds left before another code may be requested. It is reset to 60 on each successful send
     * and is read and decremented only by task.
     */
    private int count = 60;
    /**
     * Each run decrements count and re-posts itself one second later, keeping the button disabled
     * and labeled with the seconds left. Starting from 60 the label shows 59 down to 1, and the
     * run that finds count at 1 restores the label and re-enables the button, about 59 seconds
     * after the send.
     */
    Runnable task = new Runnable() {
        @Override
        public void run() {
            if(count > 1){
                count--;
                findViewById(R.id.updatepwd_code_btn).setEnabled(false);
                ((TextView)findViewById(R.id.updatepwd_code_btn)).setText(count+"s后发送");
                handler.postDelayed(this,1000);
            }else{
                ((TextView)findViewById(R.id.updatepwd_code_btn)).setText("发送验证码");
                findViewById(R.id.updatepwd_code_btn).setEnabled(true);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.resetpwd);
        ((TextView)findViewById(R.id.titlelayout_title_tv)).setText("忘记密码");
        findViewById(R.id.titlelayout_left_btn).setOnClickListener(this);
        findViewById(R.id.updatepwd_code_btn).setOnClickListener(this);
        findViewById(R.id.confirm).setOnClickListener(this);
    }
    //发送验证码
    private void requestCode(){
        String phone = ((TextView)findViewById(R.id.updatepwd_phone)).getText().toString().trim();
        Map<String,Object> params = new HashMap<>();
        params.put("mobile",phone);
        params.put("firstStr",phone);
        // If MD5 hashing throws, the imei field is skipped too, and the request is still sent with
        // whatever params were already added.
        try {
            // The signature field is the MD5 of a fixed prefix joined to the phone number, so it
            // differs for each number.
            params.put("secondStr",SecurityUtil.getMD5("SIGN_SALT_PLACEHOLDER"+phone));
            params.put("imei",DevicesUtil.getIMEI(context));
        } catch (Exception e) {
            e.printStackTrace();
        }
        HttpTool.doPost(context, CommonData.SERVER + "/api/user/get/register/code", params, new HttpListener(context) {
            @Override
            public void onComplete(JSONObject jsonObject) throws Exception {
                // The countdown starts only after the server accepts the request, so a failed send
                // leaves the button enabled for another try.
                count = 60;
                handler.post(task);
                Toast.makeText(context,"发送成功，请及时查收",Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFail(String code, String message) throws Exception {
                // Code 1002 is shown as an invalid phone number, and every other failure gets the
                // default HttpListener handling.
                if("1002".equals(code)){
                    dismissProgress();
                    Toast.makeText(context,"请输入正确的手机号码",Toast.LENGTH_SHORT).show();
                }else{
                    super.onFail(code,message);
                }
            }
        });
    }

    private void reset(){
        final String phone = ((TextView)findViewById(R.id.updatepwd_phone)).getText().toString().trim();
        final String pwd = ((TextView)findViewById(R.id.updatepwd_pwd)).getText().toString().trim();
        String pwd1 = ((TextView)findViewById(R.id.updatepwd_pwd1)).getText().toString().trim();
        String code = ((TextView)findViewById(R.id.updatepwd_code)).getText().toString().trim();
        // Checks run in this order and stop at the first failure, so only one toast appears: phone
        // present, 11 characters starting with 1, code present, both passwords present, password
        // length 6 to 12 after trimming, then equality.
        if(TextUtils.isEmpty(phone)){
            Toast.makeText(context,"请输入手机号码",Toast.LENGTH_SHORT).show();
        }else if(phone.length()!=11 || !phone.startsWith("1")){
            Toast.makeText(context,"请输入正确的手机号码",Toast.LENGTH_SHORT).show();
        }else if(TextUtils.isEmpty(code)){
            Toast.makeText(context,"请输入验证码",Toast.LENGTH_SHORT).show();
        }else if(TextUtils.isEmpty(pwd)){
            Toast.makeText(context,"请输入密码",Toast.LENGTH_SHORT).show();
        }else if(TextUtils.isEmpty(pwd1)){
            Toast.makeText(context,"请输入确认密码",Toast.LENGTH_SHORT).show();
        }else if(pwd.length()<6 || pwd.length()>12){
            Toast.makeText(context,"请输入6-12位密码",Toast.LENGTH_SHORT).show();
        }else{
            if(!pwd.equals(pwd1)){
                Toast.makeText(context,"密码与确认密码不一致",Toast.LENGTH_SHORT).show();
            }else{
                Map<String,Object> params = new HashMap<>();
                params.put("mobile",phone);
                // newPsw takes pwd1, which equals pwd at this point.
                params.put("newPsw",pwd1);
                params.put("code",code);
                showProgress();
                HttpTool.doPost(context, CommonData.SERVER + "/api/user/forgetpsw", params, new HttpListener(context) {
                    @Override
                    public void onComplete(JSONObject jsonObject) throws Exception {
                        dismissProgress();
                        setResult(RESULT_OK);
                        CommonDialog dialog = new CommonDialog(context,R.drawable.icon_info_dialog,"亲，密码重置成功！",null,"我知道了",null,null,null);
                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                // Hands the phone and new password back to the caller in the
                                // result Intent under the keys phone and pwd, and finishes only
                                // once the dialog is closed.
                                setResult(RESULT_OK,new Intent().putExtra("phone",phone).putExtra("pwd",pwd));
                                finish();
                            }
                        });
                        dialog.show();
                    }
                });
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()){
            case R.id.titlelayout_left_btn:
                finish();
                break;
            case R.id.confirm:
                reset();
                break;
            case R.id.updatepwd_code_btn:
                // Only emptiness is checked here, since the 11-character check runs on confirm,
                // and a number the server rejects comes back through requestCode's onFail.
                String phone = ((TextView)findViewById(R.id.updatepwd_phone)).getText().toString().trim();
                if(TextUtils.isEmpty(phone)){
                    Toast.makeText(context,"请输入手机号码",Toast.LENGTH_SHORT).show();
                }else{
                    requestCode();
                }
                break;
        }
    }
}

/*
 * Login screen. The fields are prefilled from shared preferences, and the login button checks both
 * fields and posts them to the server. On success it stores the user and starts the IM login and
 * the family tag fetch, then either returns RESULT_OK to the caller or clears the other screens
 * and opens the main screen. Results from the reset-password screen refill the fields.
 */
package net.taldatec.wet.zenitour.ui.me;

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
import net.taldatec.wet.zenitour.bean.User;
import net.taldatec.wet.zenitour.common.CommonData;
import net.taldatec.wet.zenitour.ui.main.MainActivity;
import net.taldatec.wet.zenitour.util.ActivityManager;
import net.taldatec.wet.zenitour.util.IMUtil;
import net.taldatec.wet.zenitour.util.SharedPreferencesHelper;
import net.taldatec.wet.zenitour.util.net.HttpListener;
import net.taldatec.wet.zenitour.util.net.HttpTool;

import org.json.JSONObject;

/**
 * 登录. 带getResult启动时登录成功返回RESULT_OK, 否则进入首页
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {

    private SharedPreferencesHelper spf;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        ((TextView) findViewById(R.id.titlelayout_title_tv)).setText("登录");
        findViewById(R.id.titlelayout_left_btn).setOnClickListener(this);
        findViewById(R.id.login_login).setOnClickListener(this);
        findViewById(R.id.login_regist).setOnClickListener(this);
        findViewById(R.id.login_forget).setOnClickListener(this);
        // The prefill reads the stored keys phone and pwd, while a successful login writes only
        // phone.
        spf = new SharedPreferencesHelper(context);
        ((TextView) findViewById(R.id.login_phone)).setText(spf.getValue("phone"));
        ((TextView) findViewById(R.id.login_pwd)).setText(spf.getValue("pwd"));
    }

    private void login() {
        final String phone = ((TextView) findViewById(R.id.login_phone)).getText().toString().trim();
        final String pwd = ((TextView) findViewById(R.id.login_pwd)).getText().toString().trim();
        // Both values are trimmed, so input of only spaces counts as empty and stops here with a
        // toast.
        if (TextUtils.isEmpty(phone)) {
            Toast.makeText(context, "请输入手机号码", Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(pwd)) {
            Toast.makeText(context, "请输入密码", Toast.LENGTH_SHORT).show();
            return;
        }
        // The server expects the keys account and password; the phone number is sent as account.
        Map<String, Object> params = new HashMap<>();
        params.put("account", phone);
        params.put("password", pwd);
        showProgress();
        HttpTool.doPost(context, CommonData.SERVER + "/api/login/user", params, new HttpListener(context) {
            @Override
            public void onComplete(JSONObject jsonObject) throws Exception {
                // The parsed user becomes the app-wide current user before the IM login and the
                // family tag fetch are called.
                CommonData.user = HttpTool.getReponseBean(jsonObject, User.class);
                // The phone is saved only after a successful login, so a failed attempt keeps the
                // previously stored number.
                spf.putValue("phone", phone);
                IMUtil.loginTencentIM();
                FamilyAddActivity.getFamilyTag(context);
                // The getResult extra picks the flow. When true, a caller waits for RESULT_OK and
                // this screen just closes. Otherwise every other activity in the list is finished
                // and the main screen is opened.
                if (getIntent().getBooleanExtra("getResult", false)) {
                    setResult(RESULT_OK);
                } else {
                    ActivityManager.getInstance().finishOther(LoginActivity.class);
                    startActivity(new Intent(context, MainActivity.class));
                }
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 belongs to the reset-password screen started from onClick; its phone and
        // pwd extras replace the field contents.
        if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
            ((TextView) findViewById(R.id.login_phone)).setText(data.getStringExtra("phone"));
            ((TextView) findViewById(R.id.login_pwd)).setText(data.getStringExtra("pwd"));
        }
    }

    @Override
    public void onClick(View v) {
        // Registration is started without a result, so nothing is filled in when it returns.
        switch (v.getId()) {
            case R.id.titlelayout_left_btn:
                finish();
                break;
            case R.id.login_login:
                login();
                break;
            case R.id.login_regist:
                startActivity(new Intent(context, RegistActivity.class));
                break;
            case R.id.login_forget:
                startActivityForResult(new Intent(context, ResetPwdActivity.class), 1);
                break;
        }
    }
}

/*
 * Full-screen dialog that posts a reply to a comment. The constructor's type picks which kind of
 * comment it targets, and id is that comment's id. The confirm button checks that the text box is
 * not blank, then comment() sends the request; on success the dialog closes and tells the optional
 * listener.
 */
package net.taldatec.wet.zenitour.ui.explore;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import net.taldatec.wet.zenitour.R;
import net.taldatec.wet.zenitour.base.BaseActivity;
import net.taldatec.wet.zenitour.util.net.HttpListener;
import net.taldatec.wet.zenitour.util.net.HttpTool;

import org.json.JSONObject;
import net.taldatec.wet.zenitour.common.CommonData;

public class ReplyDialog extends Dialog implements View.OnClickListener {
    private BaseActivity context;
    private String id;
    /**
     * Selects the endpoint and id key: 1 for activity comments, 2 for institution comments, 3 for
     * image comments.
     */
    private int type;

    private ReplyListener listener;

    public ReplyDialog(BaseActivity context, int type, String id, ReplyListener listener) {
        super(context, R.style.dialog_full);
        this.id = id;
        this.type = type;
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_comment_reply);

        ((TextView) findViewById(R.id.titlelayout_title_tv)).setText("回复评论");
        ((TextView) findViewById(R.id.titlelayout_func_btn)).setText("确定");
        findViewById(R.id.titlelayout_func_btn).setVisibility(View.VISIBLE);
        findViewById(R.id.titlelayout_func_btn).setOnClickListener(this);
        findViewById(R.id.titlelayout_left_btn).setOnClickListener(this);
    }

    private void comment() {
        Map<String, Object> params = new HashMap<>();
        String url = CommonData.SERVER + "/api";
        // Any other type leaves the URL at the bare /api base and adds no id parameter.
        if (type == 1) {
            params.put("actionCommentId", id);
            url += "/activity/front/answer";
        } else if (type == 2) {
            params.put("instCommentId", id);
            url += "/institution/front/answer";
        } else if (type == 3) {
            params.put("imageCommentId", id);
            url += "/imagecomment/front/replysave";
        }

        // The text is read again here rather than passed in from onClick; the same trimmed text
        // goes under both the content and reply keys.
        String content = ((TextView) findViewById(R.id.content)).getText().toString().trim();
        params.put("content", content);
        params.put("reply", content);

        context.showProgress();

        HttpTool.doPost(context, url, params, new HttpListener(context) {
            @Override
            public void onComplete(JSONObject jsonObject) throws Exception {
                Toast.makeText(context, "回复成功", Toast.LENGTH_SHORT).show();
                // The dialog is dismissed before the listener is called, so the caller can refresh
                // its own view after the dialog closes.
                dismiss();

                if (listener != null) {
                    listener.onSuccess();
                }
            }
        });
    }

    public interface ReplyListener {
        public void onSuccess();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.titlelayout_left_btn:
                dismiss();
                break;
            case R.id.titlelayout_func_btn:
                String content = ((TextView) findViewById(R.id.content)).getText().toString().trim();
                // Blank or whitespace-only input stops here with a toast, so comment() is reached
                // only with non-empty text.
                if (TextUtils.isEmpty(content)) {
                    Toast.makeText(context, "请输入回复内容", Toast.LENGTH_SHORT).show();
                    return;
                }

                comment();
                break;
        }
    }
}

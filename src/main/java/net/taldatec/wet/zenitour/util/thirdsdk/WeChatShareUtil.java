/*
 * Builds a WeChat webpage share request and sends it through one lazily created, shared IWXAPI
 * instance. shareToWX wraps the URL, title and description in a media message, shrinks the
 * thumbnail with bmpToByteArray, picks the chat or timeline scene from mType, then sends it via
 * getIwxapi, which also backs the install check.
 */
package net.taldatec.wet.zenitour.util.thirdsdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;

/**
 * 微信分享
 */
public final class WeChatShareUtil
{
    
    private static final String WX_ID = "YOUR_WX_APP_ID";
    public static final int WX_MESSAGE = 0;
    public static final int WX_CIRCLE = WX_MESSAGE + 1;
    /**
     * Created on the first getIwxapi call and reused by every later call.
     */
    private static IWXAPI iwxapi = null;

    public static IWXAPI getIwxapi(Context context)
    {
        // The instance is created with the first caller's context; contexts passed on later calls
        // are ignored.
        if (iwxapi == null)
        {
            // 通过WXAPIFactory工厂，获取IWXAPI的实例
            iwxapi = WXAPIFactory.createWXAPI(context, WX_ID, true);
            // 将应用id注册到微信
            iwxapi.registerApp(WX_ID);
        }
        return iwxapi;
    }

    /**
     * 进行分享
     *
     * @param ctx
     * @param mType：WX_MESSAGE 分享给好友，其他值分享到朋友圈
     * @param title：分享标题
     * @param desc：分享内容简介
     * @param webpageUrl：分享的URL
     * @param thumbnailsImg：分享缩略图
     */
    public static void shareToWX(Context ctx, int mType, String title, String desc, String webpageUrl, Bitmap thumbnailsImg)
    {
        // 初始化一个WXWebpageObject对象
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = webpageUrl;

        // 用WXWebpageObject对象初始化一个WXMediaMessage对象
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;
        msg.description = desc;

        // The thumbnail is held to a 32 KB target, and decoding the bytes back gives a Bitmap that
        // carries any JPEG quality loss.
        byte[] b = bmpToByteArray(thumbnailsImg, 32);
        Bitmap bitmap = BitmapFactory.decodeByteArray(b, 0, b.length);
        msg.setThumbImage(bitmap);

        // 构造一个Req对象
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // transaction字段用来唯一标识一个请求
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        // 按类型发送到会话或朋友圈
        if (mType == WX_MESSAGE)
        {
            req.scene = SendMessageToWX.Req.WXSceneSession;
        }
        else
        {
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
        }

        // 调用api接口发送数据到微信
        getIwxapi(ctx).sendReq(req);
    }

    /**
     * Bitmap转换成byte[]并且进行压缩,压缩到不大于maxkb
     *
     * @param bitmap
     * @param maxkb
     * @return 处理后的图片byte[]字节流
     */
    public static byte[] bmpToByteArray(Bitmap bitmap, final int maxkb)
    {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        int options = 100;
        // Because of integer division, up to 1023 bytes over the limit still passes: with maxkb
        // 32, 33791 bytes gives 32 and the loop stops. Quality steps through 100, 90, down to 20,
        // and the loop ends once options reaches 10, so the result can stay above maxkb.
        while (output.toByteArray().length / 1024 > maxkb && options != 10)
        {
            output.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, options, output);
            options -= 10;
        }
        return output.toByteArray();
    }

    /**
     * 判断微信是否安装
     */
    public static boolean isInstallWX(Context ctx)
    {
        return getIwxapi(ctx).isWXAppInstalled();
    }
}

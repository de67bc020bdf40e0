/*
 * Shows a bottom share sheet and sends content to a chosen social platform through ShareSDK, to QQ
 * through a direct system intent, or to the system share chooser. show stores the title, text,
 * paths, URLs, shareType and shareSource, then displays the sheet and dims the window. Each button
 * click picks a platform, and shareType decides which builder runs: 0 a local image, 1 text, 3 an
 * image URL, any other value a fixed app-promotion web page. After a hand-off, grantSharePoints
 * may refresh points in the background, and every dismissal restores the window alpha.
 */
package popup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.common.BaseShareActivity;
import com.evvabex.activity.utils.UserManager;

import java.io.File;

import app.network.UserLoader;

public class SharePopup implements View.OnClickListener{

    private Context context;
    private String title, text, imageUrl;

    private PopupWindow popupWindow;
    private View contentView;
    /**
     * Selects the share builder in onClick: 0 local image, 1 plain text, 3 image URL, anything
     * else the fixed app web page.
     */
    private int shareType;
    private String imagePath, url;

    /**
     * A non-empty value turns on the point refresh after sharing.
     */
    private String shareSource;

    public SharePopup(Context context) {
        this.context = context;
        contentView = LayoutInflater.from(context).inflate(R.layout.share_window, null);
        // The fourth argument makes the popup focusable. With the empty background drawable and
        // outside touch enabled, taps outside the sheet close it.
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setContentView(contentView);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setAnimationStyle(R.style.paypop_anim_style);

        popupWindow.setBackgroundDrawable(new BitmapDrawable());

        contentView.findViewById(R.id.share_qzone).setOnClickListener(this);
        contentView.findViewById(R.id.share_wechatmoments).setOnClickListener(this);
        contentView.findViewById(R.id.share_wechat).setOnClickListener(this);
        contentView.findViewById(R.id.share_qq).setOnClickListener(this);
        contentView.findViewById(R.id.share_sinaweibo).setOnClickListener(this);

        contentView.findViewById(R.id.share_more).setOnClickListener(this);

        // Restores the window alpha that show lowered, on every dismissal path.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setWindowAlpha(1.0f);
            }
        });
    }

    /**
     * Only runs when show was given a non-empty shareSource. The refresh does network work, so it
     * runs on a background thread.
     */
    private void grantSharePoints() {
        if (!TextUtils.isEmpty(shareSource) && context != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // point_effect is read only after a successful refresh, and a positive value
                    // is passed to the host, which must be a BaseShareActivity. Exceptions from
                    // the cast or the user lookup are swallowed.
                    if (UserLoader.refreshSharePoints(context)) {
                        try {
                            int point_effect = UserManager.getInstance().getUserInfo().getPoint_effect();
                            if (point_effect > 0) {
                                ((BaseShareActivity)context).setToShare(point_effect);
                            }
                        } catch (Exception e) {

                        }
                    }
                }
            }).start();
        }

    }

    private void shareImage(String platformType) {
        Platform.ShareParams sp = new Platform.ShareParams();
        // Suffix built from the shareFrom string and appended to the text. QQ gets no text at all
        // here, only the image.
        String shareSuffix = " " + context.getString(R.string.shareFrom) + " @ExampleApp";
        if (platformType.equals(Wechat.NAME)) {
            sp.setShareType(Platform.SHARE_IMAGE);
            sp.setImagePath(imagePath);
            sp.setText(text + shareSuffix);
        } else if (platformType.equals(WechatMoments.NAME)) {
            sp.setShareType(Platform.SHARE_IMAGE);
            sp.setImagePath(imagePath);
            sp.setText(text + shareSuffix);
        } else if (platformType.equals(SinaWeibo.NAME)) {
            sp.setImagePath(imagePath);
            sp.setText(text + shareSuffix);
        } else if (platformType.equals(QZone.NAME)){
            sp.setImagePath(imagePath);
            sp.setText(text + shareSuffix);
            // QZone also gets the app page as both site and title link.
            sp.setSiteUrl("http://a.app.qq.com/o/simple.jsp?pkgname=com.evvabex.activity");
            sp.setTitleUrl("http://a.app.qq.com/o/simple.jsp?pkgname=com.evvabex.activity");
        } else if (platformType.equals(QQ.NAME)){
            sp.setImagePath(imagePath);
        }
        Platform platform = ShareSDK.getPlatform(platformType);
        platform.share(sp);
        grantSharePoints();
    }

    private void shareWebPage(String platformType) {

        // Overwrites the fields that show set with fixed promotion values. Whatever title, text,
        // imageUrl and url the caller passed are replaced, both for this share and for later ones.
        imageUrl = "http://cdn.example/imgs/app_logo.png";
        title = context.getString(R.string.share_app_title);
        text = context.getString(R.string.share_app_content);
        url = "http://a.app.qq.com/o/simple.jsp?pkgname=com.evvabex.activity";

        Platform.ShareParams sp = new Platform.ShareParams();
        if (platformType.equals(Wechat.NAME) || platformType.equals(WechatMoments.NAME)) {
            sp.setShareType(Platform.SHARE_WEBPAGE);
            sp.setText(text);
            sp.setTitle(title);
            // The WeChat targets get a bitmap decoded from a local drawable, while QZone and QQ
            // get the remote logo URL.
            sp.setImageData(BitmapFactory.decodeResource(context.getResources(), R.drawable.share_logo));
            sp.setUrl(url);
        } else if (platformType.equals(SinaWeibo.NAME)) {
            // Weibo receives everything as one text: title, text, suffix, then the url.
            sp.setText(title + text + " " + context.getString(R.string.shareFrom) + " @ExampleApp" + url);
        } else if (platformType.equals(QZone.NAME)){
            sp.setImageUrl(imageUrl);  //服务器 logo
            sp.setSiteUrl(url);
            sp.setText(text);
            sp.setTitle(title);
            sp.setTitleUrl(url);
        } else if (platformType.equals(QQ.NAME)){
            sp.setTitle(title);
            sp.setText(text);
            sp.setTitleUrl(url);
            sp.setImageUrl(imageUrl);
        }
        Platform platform = ShareSDK.getPlatform(platformType);
        platform.share(sp);
        grantSharePoints();

    }


    private void shareText(String platformType) {
        Platform.ShareParams sp = new Platform.ShareParams();
        // Used for every platform when shareType is 1, except QQ, which onClick sends through
        // shareToQq instead.
        sp.setShareType(Platform.SHARE_TEXT);
        sp.setText(text
                + " " + context.getString(R.string.shareFrom) + " @ExampleApp"
                );
        Platform platform = ShareSDK.getPlatform(platformType);
        platform.share(sp);
        grantSharePoints();
    }

    private void shareImageUrl(String platformType) {
        // Falls back to the default logo URL when the caller gave none.
        if (TextUtils.isEmpty(imageUrl)) {
            imageUrl = "http://cdn.example/imgs/app_logo.png";
        }
        Platform.ShareParams sp = new Platform.ShareParams();
        if (platformType.equals(Wechat.NAME) || platformType.equals(WechatMoments.NAME)) {
            sp.setShareType(Platform.SHARE_WEBPAGE);
            sp.setText(text);
            sp.setTitle(title);
            // The WeChat targets use the default logo whatever imageUrl held.
            imageUrl = "http://cdn.example/imgs/app_logo.png";
            sp.setImageUrl("http://cdn.example/imgs/app_logo.png");
            sp.setUrl(url);
        } else if (platformType.equals(SinaWeibo.NAME)) {
            // Unlike shareWebPage, the url comes before the suffix here.
            sp.setText(title + text + url + " " + context.getString(R.string.shareFrom) + " @ExampleApp");
        } else if (platformType.equals(QZone.NAME)){
            sp.setImageUrl(imageUrl);  //服务器 logo
            sp.setSiteUrl(url);
            sp.setText(text);
            sp.setTitle(title);
            sp.setTitleUrl(url);
        } else if (platformType.equals(QQ.NAME)){
            sp.setTitle(title);
            sp.setText(text);
            sp.setTitleUrl(url);
            sp.setImageUrl(imageUrl);
        }
        Platform platform = ShareSDK.getPlatform(platformType);
        platform.share(sp);
        grantSharePoints();
    }

    public void setWindowAlpha(float alpha) {
        // Requires the context to be an Activity. The dismiss listener also calls this to undo the
        // dim.
        Window window = ((Activity) context).getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.alpha = alpha;
        window.setAttributes(params);
    }

    public void shareToQq(Context context, String msg) {
        Intent intent = new Intent();
        // 分享事件
        intent.setAction(Intent.ACTION_SEND);
        // 分享内容
        intent.putExtra(Intent.EXTRA_TEXT, msg);
        intent.setType("text/plain");
        // QQ包
        intent.setPackage("com.tencent.mobileqq");
        // QQ弹出的页面
        intent.setClassName("com.tencent.mobileqq",
                "com.tencent.mobileqq.activity.JumpActivity");
        // Targets QQ's activity directly. If QQ is missing, startActivity throws, the error is
        // printed and a toast is shown; points are refreshed only after a successful start.
        try {
            context.startActivity(intent);
            grantSharePoints();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, "未安装QQ，或QQ版本过低！", Toast.LENGTH_SHORT).show();
        }
    }

    public void show(String title, String text, final String path, String url, int shareType, String shareSource, String imageUrl) {
        // The fields are stored before the activity check, so a call on a finishing activity still
        // replaces them but shows nothing.
        this.title = title;
        this.text = text;
        imagePath = path;
        this.shareType = shareType;
        this.shareSource = shareSource;
        this.url = url;
        this.imageUrl = imageUrl;

        // The context must be an Activity; a finishing one makes the call return without showing.
        Activity activity = (Activity)this.context;
        if (activity == null || activity.isFinishing())
            return;

        popupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
        setWindowAlpha(0.5f);
    }


    @Override
    public void onClick(final View v) {

        Tracker.onClick(v);
        // Stays null for the chooser paths and for QQ text sharing, so the ShareSDK dispatch below
        // is skipped for them.
        String platformType = null;
        switch (v.getId()) {
            case R.id.share_qzone:
                platformType = QZone.NAME;
                break;
            case R.id.share_wechatmoments:
                platformType = WechatMoments.NAME;
                break;
            case R.id.share_wechat:
                platformType = Wechat.NAME;
                break;
            case R.id.share_qq:
                // Text mode sends to QQ through a system intent instead of the SDK.
                if (shareType == 1) {
                    shareToQq(context, text + "\n"
                            + context.getString(R.string.shareFrom) + "@ExampleApp");
                } else {
                    platformType = QQ.NAME;
                }
                break;
            case R.id.share_sinaweibo:
                platformType = SinaWeibo.NAME;
                break;
            case R.id.share_more:
                if (shareType == 0) {
                    Intent contentIntent = new Intent(Intent.ACTION_SEND);
                    Uri uri = null;
                    // Image mode needs an existing regular file at imagePath, exposed through the
                    // app's FileProvider authority. Without one the method returns here, before
                    // the point refresh and the final dismiss, so the sheet stays open.
                    File file = new File(imagePath);
                    if (file.exists() && file.isFile()) {
                        uri = FileProvider.getUriForFile(context, "com.evvabex.activity.fileprovider", file);
                    }
                    if (uri == null)
                        return;
                    contentIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    contentIntent.setType("image/*");
                    context.startActivity(Intent
                            .createChooser(contentIntent, "share"));
                } else {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    // With an empty title only the text is shared; otherwise title, text and url
                    // go on separate lines.
                    intent.putExtra(Intent.EXTRA_TEXT, TextUtils.isEmpty(title) ? text : (title + "\n" + text + "\n" + url));
                    intent.setType("text/plain");
                    context.startActivity(Intent.createChooser(intent,
                            "share"));
                }
                grantSharePoints();
                break;
        }

        // Each builder shares and then calls grantSharePoints itself.
        if (platformType != null && !TextUtils.isEmpty(platformType)) {
            if(shareType == 1){
                shareText(platformType);
            }else if(shareType == 0){
                shareImage(platformType);
            } else if (shareType == 3) {
                shareImageUrl(platformType);
            } else {
                shareWebPage(platformType);
            }

        }
        // Closing the sheet triggers the dismiss listener, which restores full window alpha.
        popupWindow.dismiss();
    }

}

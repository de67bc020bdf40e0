/*
 * Customizes share content per target platform. For WeChat friends, WeChat Moments, Sina Weibo,
 * Twitter and QZone it forces a text-only share whose body is the stored text plus a footer built
 * from the localized "share from" string and an @ handle. Any other platform returns without
 * touching the parameters the caller prepared.
 */
package cn.sharesdk.onekeyshare;

import android.app.Activity;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.twitter.Twitter;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.evvabex.activity.R;
import app.core.AppInitializer;

public class TranslationShareCallback implements ShareContentCustomizeCallback {
  /**
   * Body of every share. It is fixed at construction and reused for each platform callback.
   */
  private String text;

  public TranslationShareCallback(String text, Activity activity) {
    this.text = text;
  }

  @Override public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
    // The leading space separates the footer from the body: text "hi" becomes "hi " + shareFrom +
    // " @ExampleTranslator". The char literals concatenate as text because the string resource
    // joins the expression before them.
    String shareFooter = ' ' + AppInitializer.getContext().getString(R.string.shareFrom) + ' ' + '@'
        + "ExampleTranslator";
    if (platform.getName().equals(Wechat.NAME)) {
      paramsToShare.setShareType(Platform.SHARE_TEXT);
      paramsToShare.setText(this.text + shareFooter);
    } else if (platform.getName().equals(WechatMoments.NAME)) {
      paramsToShare.setShareType(Platform.SHARE_TEXT);
      paramsToShare.setText(this.text + shareFooter);
    } else if (platform.getName().equals(SinaWeibo.NAME)) {
      paramsToShare.setShareType(Platform.SHARE_TEXT);
      paramsToShare.setText(this.text + shareFooter);
    } else if (platform.getName().equals(Twitter.NAME)) {
      // Twitter gets a different handle and an extra trailing space after it, so its body ends in
      // a space.
      String twitterFooter = ' ' + AppInitializer.getContext().getString(R.string.shareFrom) + ' '
          + "@" + "ExampleTranslatorApp" + ' ';
      paramsToShare.setShareType(Platform.SHARE_TEXT);
      paramsToShare.setText(this.text + twitterFooter);
    } else if (platform.getName().equals(QZone.NAME)) {
      paramsToShare.setShareType(Platform.SHARE_TEXT);
      paramsToShare.setText(this.text + shareFooter);
    }
  }
}

/*
 * Shows one shared picture full size in the given layout. It then hands the listener a translation
 * direction built from the two saved OCR languages. The listener is called right away in the
 * constructor, without waiting for the image to load.
 */
package crop;

import android.app.Activity;
import android.net.Uri;
import android.view.ViewGroup;

import com.evvabex.activity.model.CLanguage;
import com.evvabex.activity.utils.LanguageManager;
import com.facebook.drawee.view.SimpleDraweeView;

/**
 * 分享进来的图片：先在 layout 里显示第一张，再以保存的拍照翻译语言方向交给 listener 开始翻译。
 */
public class PictureCropLoader {

    public interface OnLoadListener {
        void onLoaded(String transType);
    }

    public PictureCropLoader(Activity activity, ViewGroup layout, String pictureUri, int pictureCount, OnLoadListener listener) {
        SimpleDraweeView imageView = new SimpleDraweeView(activity);
        imageView.setImageURI(Uri.parse(pictureUri));
        layout.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        CLanguage[] languages = LanguageManager.getInstance().getSavedOcrLanguages();
        // The direction is "<first code>2<second code>", so codes "zh" and "en" give "zh2en". The
        // saved array must hold at least two languages.
        listener.onLoaded(languages[0].getLanguage_code() + "2" + languages[1].getLanguage_code());
    }
}

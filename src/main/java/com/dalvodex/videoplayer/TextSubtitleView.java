/*
 * A vertical LinearLayout that hosts an inflated layout with one text view and shows the subtitle
 * cue covering a given playback time. setData stores a non-empty track. Each later updateSubtitle
 * call looks up the cues at that time with getCuesAt and renders the first one as HTML through
 * setHtmlText. While playOnBackground is set, updates are ignored. The hide, clear and setLanguage
 * methods do nothing.
 */
package com.dalvodex.videoplayer;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvabex.activity.R;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import subtitlecontrol.SubtitleTouchListener;
import subtitlemodel.SubtitleCue;
import subtitlemodel.SubtitleTrack;

import org.lanbenex.subtitleconverter.SubtitleTextView;

public class TextSubtitleView extends LinearLayout implements SubtitleTouchListener {
    private final String tag = getClass().getSimpleName();

    private Context context;
    private View rootView;
    private SubtitleTextView subtitleTextView;

    private SubtitleTrack subtitleTrack = null;
    private SubtitleCue currentCue = null;
    /** 是否在后台播放 */
    private boolean playOnBackground = false;

    public TextSubtitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public TextSubtitleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        this.context = context;

        rootView = View.inflate(context, R.layout.text_subtitle_view, null);
        subtitleTextView = rootView.findViewById(R.id.subTitleEnglish);
        subtitleTextView.setSingleLine(false);
        subtitleTextView.setBackgroundResource(R.color.dialog_bg);
        // The listener returns false, so touches are not consumed here and go on to the text
        // view's own handling.
        subtitleTextView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
        setOrientation(LinearLayout.VERTICAL);
        addView(rootView);
    }

    public void setLanguage(int i) {

    }

    /**
     * 查找满足当前时间的字幕
     */
    public List<SubtitleCue> getCuesAt(TreeMap<Integer, SubtitleCue> cues, long offset) {
        // Walks the map in ascending start-key order and collects cues whose inclusive start–end
        // range contains offset. Non-matching cues before the first match are skipped. After a
        // match, the first non-matching cue ends the scan. Example: cues 0–2000 and 1500–3000 at
        // offset 1800 both match; at offset 5000 the list is empty.
        List<SubtitleCue> list = new ArrayList<>();
        boolean less = false;
        for (Integer start : cues.keySet()) {
            SubtitleCue cue = cues.get(start);
            if (offset >= cue.start.getMilliseconds() && offset <= cue.end.getMilliseconds()) {
                less = true;
                list.add(cue);
            } else if (less) {
                break;
            }
        }
        return list;
    }

    public void updateSubtitle(long x) {
        /*当应用处于后台时不响应字幕更新*/
        if (playOnBackground) {
            return;
        }
        // With no track set, or an empty one, the view keeps whatever text it already shows.
        if (subtitleTrack == null || subtitleTrack.cues.isEmpty()) {
            return;
        }
        List<SubtitleCue> cues = getCuesAt(subtitleTrack.cues, x);
        // When no cue matches, the previous cue's text stays on screen.
        if (cues.size() > 0) {
            // Only the earliest-starting matching cue is displayed.
            SubtitleCue c = cues.get(0);
            currentCue = c;
            if (c != null) {
                setHtmlText(subtitleTextView, c.content);
            } else {
                setHtmlText(subtitleTextView, "");
            }
        }
    }

    public void setHtmlText(TextView tv, String text) {
        try {
            tv.setVisibility(View.VISIBLE);
            // drop the six trailing characters before rendering as HTML
            String substring = text.substring(0, text.length() - 6);
            tv.setText(Html.fromHtml(substring));
        } catch (Exception e) {
        }
    }

    @Override
    public void hide() {

    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        Log.d(tag, "onWindowFocusChanged:" + hasWindowFocus);
    }

    @Override
    public void clear() {

    }

    public void setData(SubtitleTrack track) {
        // A null or empty track is only logged, and any previously stored track is kept.
        if (track != null && track.cues.size() > 0) {
            this.subtitleTrack = track;
        } else {
            Log.e(tag, "subtitle data is empty");
        }
    }

    /**
     * While true, updateSubtitle returns at once and the displayed text is frozen.
     */
    public void setPlayOnBackground(boolean playOnBackground) {
        this.playOnBackground = playOnBackground;
    }
}

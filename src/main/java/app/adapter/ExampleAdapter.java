/*
 * Shows a dictionary entry's example list in a RecyclerView and can read each example aloud. Each
 * list entry is a JsonArray. With two or more elements it is an example pair: element 0 is the
 * source sentence, with highlightWord highlighted, and element 1 is its translation, and the row
 * gets a read button. With one element it is a heading such as a part of speech. Tapping the read
 * button logs analytics and passes the source sentence to speak, which picks a speech engine by
 * the script of the text and drives the button's play and stop states from that engine's
 * callbacks.
 */
package app.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.common.AppSettings;
import com.evvabex.activity.interpreter.Listener.SynthesizerListener;
import com.evvabex.activity.interpreter.speaker.MicrosoftTtsSpeaker;
import com.evvabex.activity.interpreter.util.SdkUtil;
import com.evvabex.activity.utils.HighlightSpanUtils;
import com.evvabex.activity.view.ReadAloudButton;
import com.google.gson.JsonArray;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SpeechUtility;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class ExampleAdapter extends RecyclerView.Adapter {
    private Context context;
    /**
     * Raw list whose elements are cast to JsonArray both when a row is bound and again when its
     * read button is clicked.
     */
    public List items;
    public String highlightWord;
    /**
     * Created lazily by the first speak call that reaches the last branch, then reused for every
     * row. So rate, pitch, volume and buffer time are read from AppSettings only once per adapter.
     */
    private SpeechSynthesizer synthesizer;

    public ExampleAdapter(Context context, List items, String highlightWord){
        this.context = context;
        this.items = items;
        this.highlightWord = highlightWord;
    }

    public static class ExampleViewHolder extends RecyclerView.ViewHolder {
        private TextView exampleEnText;
        private TextView exampleZhText;
        private ReadAloudButton readButton;
        private TextView partOfSpeechText;

        public ExampleViewHolder(View itemView) {
            super(itemView);
            exampleEnText = itemView.findViewById(R.id.tv_en_example);
            partOfSpeechText = itemView.findViewById(R.id.tv_por);
            exampleZhText = itemView.findViewById(R.id.tv_zh_example);
            readButton = itemView.findViewById(R.id.iv_read);
        }
    }

    /**
     * The engine is chosen in order. Text that SdkUtil reports as Japanese goes to the Japanese
     * voice, then Korean text goes to the Korean voice. Only after that does non-empty text go to
     * the shared SpeechSynthesizer, and an empty string that passes neither script check is not
     * spoken.
     */
    private void speak(String text, final ReadAloudButton readButton) {
        if (SdkUtil.isHaveJapanese(text)) {
            MicrosoftTtsSpeaker microsoftTtsSpeaker = new MicrosoftTtsSpeaker(context);
            // The Japanese and Korean callbacks post button changes through the context cast to
            // Activity, so this adapter must be built with an Activity context.
            microsoftTtsSpeaker.requestJPSynthesize(text, new SynthesizerListener() {
                @Override
                public void onSpeakBegin() {
                    ((Activity)context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            readButton.play();
                        }
                    });
                }

                @Override
                public void onCompleted() {
                    ((Activity)context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            readButton.stop();
                        }
                    });
                }
            });
        }else if (SdkUtil.isHaveKorean(text)) {
            MicrosoftTtsSpeaker microsoftTtsSpeaker = new MicrosoftTtsSpeaker(context);
            microsoftTtsSpeaker.requestKRSynthesize(text, new SynthesizerListener() {
                @Override
                public void onSpeakBegin() {
                    ((Activity)context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            readButton.play();
                        }
                    });
                }

                @Override
                public void onCompleted() {
                    ((Activity)context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            readButton.stop();
                        }
                    });
                }
            });
        } else if (!TextUtils.isEmpty(text)) {
            if (synthesizer == null) {
                // Initialises the speech SDK with the app id before the first synthesizer is
                // created. This block runs once because the synthesizer is then cached in the
                // field.
                SpeechUtility.createUtility(context, "appid=YOUR_IFLYTEK_APP_ID");
                // 创建合成对象
                synthesizer = SpeechSynthesizer.createSynthesizer(context, null);
                synthesizer.setParameter("speed", AppSettings.getString("tts_speed"));
                synthesizer.setParameter("pitch", AppSettings.getString("tts_pitch"));
                synthesizer.setParameter("volume", AppSettings.getString("tts_volume"));
                synthesizer.setParameter("engine_type", "cloud");
                synthesizer.setParameter("tts_buffer_time", AppSettings.getString("tts_buffer_time"));
            }
            // The voice is set on every call because the synthesizer is shared across rows. Any
            // character in the ideograph range U+4E00 to U+9FAF selects tts_zh_voicer, so "hello
            // 世界" gets the Chinese voice while "hello world" gets tts_en_voicer.
            if (text.matches(".*[\u4E00-\u9FAF].*")) {
                synthesizer.setParameter("voice_name", AppSettings.getString("tts_zh_voicer"));
            } else {
                synthesizer.setParameter("voice_name", AppSettings.getString("tts_en_voicer"));
            }
            // Only the begin and completion callbacks act. Completion calls stop whether or not
            // speechError is set, so the button also resets after a failed synthesis.
            synthesizer.startSpeaking(text, new com.iflytek.cloud.SynthesizerListener() {
                @Override
                public void onSpeakBegin() {
                    readButton.play();
                }

                @Override
                public void onSpeakPaused() {

                }

                @Override
                public void onSpeakResumed() {

                }

                @Override
                public void onSpeakProgress(int i, int i1, int i2) {

                }

                @Override
                public void onBufferProgress(int i, int i1, int i2, String s) {

                }

                @Override
                public void onCompleted(SpeechError speechError) {
                    readButton.stop();
                }

                @Override
                public void onEvent(int i, int i1, int i2, Bundle bundle) {

                }
            });
        }
    }

    public void bindExample(final ExampleViewHolder holder, final int position) {
            // Holders are recycled, so both branches set the visibility of all four views.
            // Skipping one would leave a view from the row's previous use showing.
            if (((JsonArray)items.get(position)).getAsJsonArray().size()>1) {
                holder.exampleEnText.setVisibility(View.VISIBLE);
                holder.exampleZhText.setVisibility(View.VISIBLE);
                holder.readButton.setVisibility(View.VISIBLE);
                holder.partOfSpeechText.setVisibility(View.GONE);
                // Wraps matches of highlightWord in the source sentence in a colour span built by
                // HighlightSpanUtils.
                holder.exampleEnText.setText(HighlightSpanUtils.highlightMatches(0xFF00BD58, ((JsonArray) items.get(position)).getAsJsonArray().get(0).getAsString(), highlightWord, true));
                holder.exampleZhText.setText(((JsonArray) items.get(position)).getAsJsonArray().get(1).getAsString());
                holder.readButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Tracker.onClick(v);
                        MobclickAgent.onEvent(context, "dict_example_read");
                        // The entry is looked up again by the position captured at bind time. The
                        // holder's own button is passed so the play and stop states land on this
                        // row.
                        speak(((JsonArray) items.get(position)).getAsJsonArray().get(0).getAsString(), holder.readButton);
                    }
                });
            }else{
                holder.exampleEnText.setVisibility(View.GONE);
                holder.exampleZhText.setVisibility(View.GONE);
                holder.readButton.setVisibility(View.GONE);
                holder.partOfSpeechText.setVisibility(View.VISIBLE);
                // Single-element entries carry only a heading, so the read button is hidden and
                // cannot speak them.
                holder.partOfSpeechText.setText(((JsonArray) items.get(position)).getAsJsonArray().get(0).getAsString());
            }
    }

    @NonNull
    @Override
    public ExampleViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.example_list_item, null, false);
        return new ExampleViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder returns only ExampleViewHolder.
        bindExample((ExampleViewHolder) holder, position);
    }
}

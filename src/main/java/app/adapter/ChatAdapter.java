/*
 * Shows a chat conversation in a RecyclerView, drawing each AiChat item in one of five layouts:
 * user message, user message with quoted text, bot answer, time label or bottom item.
 * getItemViewType reads the item's type string and quote meta to pick a code from 0 to 4,
 * onCreateViewHolder inflates the layout for that code, and onBindViewHolder fills the holder by
 * its class. The chats list comes from the caller and is not copied, and click handlers write
 * status values back into its items so that later binds show the new state. A retry tap hands the
 * message body to the ReplyListener, and a rating tap sends a tracking event that includes fileId
 * and url.
 */
package app.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.model.AiChat;
import com.evvabex.activity.model.AiChatMessage;
import com.evvabex.activity.model.AiChatMeta;
import com.evvabex.activity.model.AiChatMetaContext;
import com.evvabex.activity.model.UserInfo;
import com.evvabex.activity.utils.DataTrackingUtil;
import com.evvabex.activity.utils.UserManager;
import com.facebook.drawee.view.SimpleDraweeView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;

import popup.ChatPopupMenu;

public final class ChatAdapter extends RecyclerView.Adapter {
    /**
     * Held by reference from the constructor, so the caller and this adapter share one list.
     * Binding reads each item's type, status, message and meta, and the click handlers change
     * status and meta status in place.
     */
    private final List<AiChat> chats;
    private Context context;
    /**
     * Built once in the constructor from a string resource pattern and used only for time items.
     */
    private final SimpleDateFormat timeFormat;
    /**
     * Starts empty and is replaced through setUrl. sendFeedback adds it to the event only when it
     * is non-empty.
     */
    private String url;
    /**
     * Sent as doc_id in feedback events, and only when it is non-empty.
     */
    private final String fileId;
    /**
     * Called with the message body when the refresh icon of a user or quote item is tapped.
     */
    private final ReplyListener replyListener;

    public final List<AiChat> getChats() {
        return this.chats;
    }

    public final void setUrl(@NotNull String url) {
        this.url = url;
    }

    public int getItemCount() {
        return this.chats.size();
    }

    /**
     * Returns the code that onCreateViewHolder maps to a layout. "user" gives 4 when
     * meta.context.body is non-empty and 0 otherwise, "bot" gives 1, "time" gives 2, and anything
     * else gives 3. For example, a "user" item whose meta body is "abc" gives 4, and the same item
     * with an empty body gives 0.
     */
    public int getItemViewType(int position) {

        if (TextUtils.equals(this.chats.get(position).getType(), "user")) {
            if (this.chats.get(position).getMeta() != null) {
                // A user message that quotes some text uses the quote layout
                AiChatMeta meta = this.chats.get(position).getMeta();
                return meta != null && meta.getContext() != null && !TextUtils.isEmpty(meta.getContext().getBody()) ? 4 : 0;
            } else {
                return 0;
            }
        } else if (TextUtils.equals(this.chats.get(position).getType(), "bot")) {
            return 1;
        } else {
            // Any other type string, including null, falls through to 3, the bottom layout,
            // because TextUtils.equals(null, "time") is false.
            return TextUtils.equals(this.chats.get(position).getType(), "time") ? 2 : 3;
        }
    }

    /**
     * Chooses the branch by holder class rather than by view type code. Each branch sets every
     * visibility and listener it uses, because RecyclerView reuses holders and would otherwise
     * keep values left from an earlier item.
     */
    public void onBindViewHolder(@NotNull RecyclerView.ViewHolder viewHolder, int position) {
        Object holder;
        if (viewHolder instanceof TimeViewHolder) {
            holder = viewHolder;
            // created_at is read as seconds and scaled to milliseconds, so 90 becomes 90000 ms.
            // The label is the chat_history_time_des string followed by the formatted date.
            Date time = new Date(this.chats.get(position).getCreated_at() * 1000L);
            ((TimeViewHolder) holder).getTimeText().setText(this.context.getString(R.string.chat_history_time_des) + timeFormat.format(time));
        } else if (viewHolder instanceof UserViewHolder) {
            holder = viewHolder;
            AiChatMessage userMessage = this.chats.get(position).getMessage();
            ((UserViewHolder) holder).getUserText().setText(userMessage != null ? userMessage.getBody() : null);
            // Status 3 shows the error icon, and its click only reports to Tracker. Status 2 shows
            // the refresh icon. Every other status hides the button.
            if (this.chats.get(position).getStatus() == 3) {
                ((UserViewHolder) holder).getTextButton().setImageResource(R.drawable.error_red);
                ((UserViewHolder) holder).getTextButton().setVisibility(View.VISIBLE);
                ((UserViewHolder) holder).getTextButton().setOnClickListener((view) -> {
                    Tracker.onClick(view);
                });
            } else if (this.chats.get(position).getStatus() == 2) {
                ((UserViewHolder) holder).getTextButton().setImageResource(R.drawable.refresh3);
                ((UserViewHolder) holder).getTextButton().setVisibility(View.VISIBLE);
                ((UserViewHolder) holder).getTextButton().setOnClickListener((view) -> {
                    Tracker.onClick(view);

                    // A tap hides the icon and sets the item's status to 5, so a rebind no longer
                    // shows the button, then passes the message body to replyListener. Any
                    // exception, such as one from a null message, is swallowed.
                    try {
                        ((UserViewHolder) holder).getTextButton().setVisibility(View.GONE);
                        this.chats.get(position).setStatus(5);
                        ReplyListener listener = this.replyListener;
                        AiChatMessage chatMessage = this.chats.get(position).getMessage();
                        listener.onReply(chatMessage.getBody());
                    } catch (Exception ignored) {
                    }

                });
            } else {
                ((UserViewHolder) holder).getTextButton().setVisibility(View.GONE);
            }

            ((UserViewHolder) holder).getUserText().setOnLongClickListener(new View.OnLongClickListener() {
                // A long press opens a ChatPopupMenu anchored on the text for this item. The
                // context must be an Activity for the cast. Returning false leaves the long press
                // unconsumed.
                public boolean onLongClick(@Nullable View v) {
                    new ChatPopupMenu((Activity) ChatAdapter.this.context, v, ChatAdapter.this.getChats().get(position));
                    return false;
                }
            });
        } else if (viewHolder instanceof BotViewHolder) {
            holder = viewHolder;
            AiChatMessage message = ChatAdapter.this.getChats().get(position).getMessage();
            final String answer = message.getBody();
            // An empty answer with status 1 or 5 clears the text and plays the loading animation.
            // An empty answer with any other status stops the animation and shows a fixed notice
            // text. A non-empty answer stops the animation and shows the answer.
            if (TextUtils.isEmpty(answer)) {
                if (ChatAdapter.this.getChats().get(position).getStatus() != 1 && ChatAdapter.this.getChats().get(position).getStatus() != 5) {
                    ((BotViewHolder) holder).getLoadingAnimation().cancelAnimation();
                    ((BotViewHolder) holder).getLoadingAnimation().setVisibility(View.GONE);
                    ((BotViewHolder) holder).getBotText().setText("已停止回答");
                } else {
                    ((BotViewHolder) holder).getBotText().setText("");
                    ((BotViewHolder) holder).getLoadingAnimation().setVisibility(View.VISIBLE);
                    ((BotViewHolder) holder).getLoadingAnimation().playAnimation();
                }
            } else {
                ((BotViewHolder) holder).getLoadingAnimation().cancelAnimation();
                ((BotViewHolder) holder).getLoadingAnimation().setVisibility(View.GONE);
                ((BotViewHolder) holder).getBotText().setText(answer);
            }

            // The rating buttons appear only when the adapter position is 1, the status is 4 and
            // the answer is non-empty. For example, status 4 with "hi" shows them at position 1
            // and hides them at position 3.
            if (position == 1 && this.chats.get(position).getStatus() == 4 && !TextUtils.isEmpty(answer)) {
                ((BotViewHolder) holder).getEvaluateUp().setVisibility(View.VISIBLE);
                ((BotViewHolder) holder).getEvaluateDown().setVisibility(View.VISIBLE);
                ((BotViewHolder) holder).getEvaluateUp().setOnClickListener((view) -> {
                    Tracker.onClick(view);
                    // sendFeedback hides both buttons and records the answer with feedback "good".
                    // The down button below sends "bad".
                    ChatAdapter.this.sendFeedback(position, (BotViewHolder) holder, answer, "good");
                });
                ((BotViewHolder) holder).getEvaluateDown().setOnClickListener((view) -> {
                    Tracker.onClick(view);
                    ChatAdapter.this.sendFeedback(position, (BotViewHolder) holder, answer, "bad");
                });
            } else {
                ((BotViewHolder) holder).getEvaluateUp().setVisibility(View.GONE);
                ((BotViewHolder) holder).getEvaluateDown().setVisibility(View.GONE);
            }

            ((BotViewHolder) holder).getBotText().setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(@Nullable View v) {
                    // The menu opens only for a non-empty answer whose status is 4 or 0, so items
                    // in the other states get no menu on long press.
                    if (!TextUtils.isEmpty(answer) && (ChatAdapter.this.getChats().get(position).getStatus() == 4 || ChatAdapter.this.getChats().get(position).getStatus() == 0)) {
                        new ChatPopupMenu((Activity) ChatAdapter.this.context, v, ChatAdapter.this.getChats().get(position));
                    }

                    return false;
                }
            });
        } else if (viewHolder instanceof QuoteViewHolder) {
            holder = viewHolder;
            ((QuoteViewHolder) holder).getQuotedText().setMaxLines(99);
            TextView quotedView = ((QuoteViewHolder) holder).getQuotedText();
            AiChatMeta quoteMeta = this.chats.get(position).getMeta();
            AiChatMetaContext quoteContext;
            String quotedBody;
            // The quoted body comes from meta.context.body and is null when the meta or its
            // context is absent.
            if (quoteMeta != null && (quoteContext = quoteMeta.getContext()) != null) {
                quotedBody = quoteContext.getBody();
            } else {
                quotedBody = null;
            }
            quotedView.setText(quotedBody);
            AiChatMessage userMessage = this.chats.get(position).getMessage();
            ((QuoteViewHolder) holder).getUserText().setText(userMessage != null ? userMessage.getBody() : null);
            // Uses the same status rules as the plain user branch: 3 shows the error icon, 2 shows
            // the refresh icon and any other status hides the button.
            if (this.chats.get(position).getStatus() == 3) {
                ((QuoteViewHolder) holder).getTextButton().setImageResource(R.drawable.error_red);
                ((QuoteViewHolder) holder).getTextButton().setVisibility(View.VISIBLE);
                ((QuoteViewHolder) holder).getTextButton().setOnClickListener((view) -> {
                    Tracker.onClick(view);
                });
            } else if (this.chats.get(position).getStatus() == 2) {
                ((QuoteViewHolder) holder).getTextButton().setImageResource(R.drawable.refresh3);
                ((QuoteViewHolder) holder).getTextButton().setVisibility(View.VISIBLE);
                ((QuoteViewHolder) holder).getTextButton().setOnClickListener((view) -> {
                    Tracker.onClick(view);

                    // As in the user branch, the tap sets status 5 and sends the body to
                    // replyListener, and any exception is swallowed.
                    try {
                        ((QuoteViewHolder) holder).getTextButton().setVisibility(View.GONE);
                        this.chats.get(position).setStatus(5);
                        ReplyListener listener = this.replyListener;
                        AiChatMessage chatMessage = this.chats.get(position).getMessage();
                        listener.onReply(chatMessage.getBody());
                    } catch (Exception ignored) {
                    }

                });
            } else {
                ((QuoteViewHolder) holder).getTextButton().setVisibility(View.GONE);
            }

            ((QuoteViewHolder) holder).getUserText().setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(@Nullable View v) {
                    new ChatPopupMenu((Activity) ChatAdapter.this.context, v, ChatAdapter.this.getChats().get(position));
                    return false;
                }
            });
            // The meta's own status stores the fold state for each item, so the state survives
            // rebinding and scrolling.
            AiChatMeta foldMeta = this.chats.get(position).getMeta();
            // Status 0 means the quoted text is folded to at most 8 lines
            if (foldMeta != null && foldMeta.getStatus() == 0) {
                ((QuoteViewHolder) holder).getUpButton().setVisibility(View.GONE);
                ((QuoteViewHolder) holder).getQuotedText().post(() -> {
                    if (((QuoteViewHolder) holder).getQuotedText().getLineCount() > 8) {
                        ((QuoteViewHolder) holder).getQuotedText().setMaxLines(8);
                        ((QuoteViewHolder) holder).getRetractGroup().setVisibility(View.VISIBLE);
                    } else {
                        ((QuoteViewHolder) holder).getRetractGroup().setVisibility(View.GONE);
                    }

                });
            } else {
                ((QuoteViewHolder) holder).getRetractGroup().setVisibility(View.GONE);
                ((QuoteViewHolder) holder).getUpButton().setVisibility(View.VISIBLE);
            }

            ((QuoteViewHolder) holder).getRetractButton().setOnClickListener((view) -> {
                // Expands the quote to 99 lines, swaps the retract group for the up button and
                // sets the meta status to 1, so later binds stay expanded.
                Tracker.onClick(view);
                ((QuoteViewHolder) holder).getRetractGroup().setVisibility(View.GONE);
                ((QuoteViewHolder) holder).getUpButton().setVisibility(View.VISIBLE);
                ((QuoteViewHolder) holder).getQuotedText().setMaxLines(99);
                AiChatMeta clickedMeta = this.chats.get(position).getMeta();
                if (clickedMeta != null) {
                    clickedMeta.setStatus(1);
                }
            });
            ((QuoteViewHolder) holder).getUpButton().setOnClickListener((view) -> {
                // Does the reverse: folds the quote to 8 lines and sets the meta status to 0, so
                // the next bind folds it again.
                Tracker.onClick(view);
                ((QuoteViewHolder) holder).getUpButton().setVisibility(View.GONE);
                ((QuoteViewHolder) holder).getRetractGroup().setVisibility(View.VISIBLE);
                ((QuoteViewHolder) holder).getQuotedText().setMaxLines(8);
                AiChatMeta clickedMeta = this.chats.get(position).getMeta();
                if (clickedMeta != null) {
                    clickedMeta.setStatus(0);
                }
            });
        }

    }

    /**
     * Inflates the layout for the code from getItemViewType, and any unknown code falls back to
     * the bottom layout like 3. Passing the parent with false takes layout params from the parent
     * without attaching the view.
     */
    @NotNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NotNull ViewGroup parent, int viewType) {
        View view;
        switch (viewType) {
            case 0:
                view = LayoutInflater.from(this.context).inflate(R.layout.chat_user_item, parent, false);
                return new UserViewHolder(view);
            case 1:
                view = LayoutInflater.from(this.context).inflate(R.layout.chat_bot_item, parent, false);
                return new BotViewHolder(view);
            case 2:
                view = LayoutInflater.from(this.context).inflate(R.layout.chat_time_item, parent, false);
                return new TimeViewHolder(view);
            case 3:
                view = LayoutInflater.from(this.context).inflate(R.layout.chat_bottom_item, parent, false);
                return new BottomViewHolder(view);
            case 4:
                view = LayoutInflater.from(this.context).inflate(R.layout.chat_quoting_item, parent, false);
                return new QuoteViewHolder(view);
            default:
                view = LayoutInflater.from(this.context).inflate(R.layout.chat_bottom_item, parent, false);
                return new BottomViewHolder(view);
        }

    }

    /**
     * Sets the item's status to 5, so a rebind hides the rating buttons because the status is no
     * longer 4, and hides them now. It then builds an ask_feedback event with user_id, doc_id and
     * url when they are set, the question, the answer and the feedback type. Any exception,
     * including a JSON error or a missing item at position + 1, is swallowed, so a tap never
     * crashes.
     */
    private final void sendFeedback(int position, BotViewHolder holder, String value, String type) {
        try {
            this.chats.get(position).setStatus(5);
            holder.getEvaluateUp().setVisibility(View.GONE);
            holder.getEvaluateDown().setVisibility(View.GONE);
            JSONObject eventParams = new JSONObject();
            eventParams.put("user_id", UserManager.getInstance().getUserId());
            if (!TextUtils.isEmpty(this.fileId)) {
                eventParams.put("doc_id", this.fileId);
            }

            if (!TextUtils.isEmpty(this.url)) {
                eventParams.put("url", this.url);
            }

            // The question belongs to the item after the answer
            AiChatMessage question = this.chats.get(position + 1).getMessage();
            eventParams.put("msg", question.getBody());
            eventParams.put("answer", value);
            eventParams.put("feedback", type);
            DataTrackingUtil.trackEventObject("ask_feedback", eventParams);
        } catch (Exception ignored) {
        }

    }

    /**
     * Stores the list as given, not copied, and starts url as an empty string.
     */
    public ChatAdapter(@NotNull Context context, @NotNull String fileId, @NotNull List datas, @NotNull ReplyListener onClickListener) {
        super();
        this.fileId = fileId;
        this.chats = datas;
        this.replyListener = onClickListener;
        this.context = context;
        // SimpleDateFormat(String) uses the default locale with a pattern taken from resources.
        this.timeFormat = new SimpleDateFormat(this.context.getString(R.string.chat_history_time));
        this.url = "";
    }

    /**
     * Static accessor that BotViewHolder uses to reach the adapter's context while it is being
     * built.
     */
    public static final Context getContext(ChatAdapter adapter) {
        return adapter.context;
    }

    /**
     * Receives the message body of the item whose refresh icon was tapped.
     */
    public interface ReplyListener {
        void onReply(String content);
    }

    /**
     * Finds the quote layout's views and sets the user avatar once, when the holder is created.
     */
    public final class QuoteViewHolder extends RecyclerView.ViewHolder {
        public final TextView getUserText() {
            return userText;
        }

        public final TextView getQuotedText() {
            return quotedText;
        }

        public final ImageView getTextButton() {
            return textButton;
        }

        public final Group getRetractGroup() {
            return retractGroup;
        }

        public final View getUpButton() {
            return upButton;
        }

        public final View getRetractButton() {
            return retractButton;
        }

        private TextView quotedText;
        private View retractButton;
        private Group retractGroup;

        public QuoteViewHolder(@NotNull View view) {
            super(view);

            this.portraitView = (SimpleDraweeView) view.findViewById(R.id.user_portrait);
            this.userText = (TextView) view.findViewById(R.id.user_text);
            this.quotedText = (TextView) view.findViewById(R.id.chat_quoted_tv);
            this.textButton = (ImageView) view.findViewById(R.id.user_text_bt);
            this.retractGroup = (Group) view.findViewById(R.id.chat_quote_retract_group);
            this.upButton = view.findViewById(R.id.chat_quote_up_bt);
            this.retractButton = view.findViewById(R.id.chat_quote_retract_bt);
            UserManager userManager = UserManager.getInstance();
            UserInfo userInfo;
            String avatar;
            // A missing UserManager, missing user info or empty avatar gives default_head, and
            // otherwise the avatar is loaded by URI. This runs only at creation, so an avatar
            // change reaches only newly created holders.
            if (userManager != null && (userInfo = userManager.getUserInfo()) != null) {
                avatar = userInfo.getAvatar();
            } else {
                avatar = null;
            }
            if (TextUtils.isEmpty(avatar)) {
                this.portraitView.setImageResource(R.drawable.default_head);
            } else {
                this.portraitView.setImageURI(avatar);
            }

        }

        private SimpleDraweeView portraitView;
        private TextView userText;
        private ImageView textButton;
        private View upButton;
    }

    /**
     * Holds the answer text, the loading animation and the two rating buttons of the bot layout.
     */
    public final class BotViewHolder extends RecyclerView.ViewHolder {

        public final TextView getBotText() {
            return this.botText;
        }

        public final LottieAnimationView getLoadingAnimation() {
            return this.loadingAnimation;
        }

        public final ImageView getEvaluateUp() {
            return this.evaluateUp;
        }

        public final ImageView getEvaluateDown() {
            return this.evaluateDown;
        }

        public BotViewHolder(@NotNull View view) {
            super(view);

            this.botText = (TextView) view.findViewById(R.id.bot_text);
            this.loadingAnimation = (LottieAnimationView) view.findViewById(R.id.loding_animation);
            this.evaluateUp = (ImageView) view.findViewById(R.id.evaluate_up);
            this.evaluateDown = (ImageView) view.findViewById(R.id.evaluate_down);
            // When the dark_mode_judge resource equals "1", the night animation asset is used.
            // Since this is a resource, its value can follow the configuration qualifiers.
            if (TextUtils.equals(ChatAdapter.getContext(ChatAdapter.this).getString(R.string.dark_mode_judge), "1")) {
                this.loadingAnimation.setAnimation("lottie/chat_bot_answering_night.json");
            } else {
                this.loadingAnimation.setAnimation("lottie/chat_bot_answering.json");
            }
        }

        private TextView botText;
        private LottieAnimationView loadingAnimation;
        private ImageView evaluateUp;
        private ImageView evaluateDown;
    }

    /**
     * Has no views of its own to bind and serves type code 3 and any unknown code.
     */
    public final class BottomViewHolder extends RecyclerView.ViewHolder {
        public BottomViewHolder(@NotNull View view) {
            super(view);
        }
    }

    /**
     * Holds the single label of the time layout.
     */
    public final class TimeViewHolder extends RecyclerView.ViewHolder {
        public final TextView getTimeText() {
            return timeText;
        }

        private TextView timeText;

        public TimeViewHolder(@NotNull View view) {
            super(view);
            this.timeText = (TextView) view.findViewById(R.id.chat_time);
        }
    }

    /**
     * Finds the user layout's views and sets the avatar in the same way as QuoteViewHolder.
     */
    public final class UserViewHolder extends RecyclerView.ViewHolder {
        public final TextView getUserText() {
            return userText;
        }

        public final ImageView getTextButton() {
            return textButton;
        }

        private SimpleDraweeView portraitView;
        private TextView userText;
        private ImageView textButton;

        public UserViewHolder(@NotNull View view) {
            super(view);
            this.portraitView = (SimpleDraweeView) view.findViewById(R.id.user_portrait);
            this.userText = (TextView) view.findViewById(R.id.user_text);
            this.textButton = (ImageView) view.findViewById(R.id.user_text_bt);
            UserManager userManager = UserManager.getInstance();
            UserInfo userInfo;
            String avatar;
            if (userManager != null && (userInfo = userManager.getUserInfo()) != null) {
                avatar = userInfo.getAvatar();
            } else {
                avatar = null;
            }
            // An empty or missing avatar falls back to default_head, and otherwise the URI is
            // handed to the SimpleDraweeView.
            if (TextUtils.isEmpty(avatar)) {
                this.portraitView.setImageResource(R.drawable.default_head);
            } else {
                this.portraitView.setImageURI(avatar);
            }

        }
    }
}

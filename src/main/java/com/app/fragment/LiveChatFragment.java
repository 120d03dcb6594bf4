/*
 * Hosts a live chat panel for one room: it loads the room's messages from a server, polls for new
 * ones and posts what the user types. onStart runs a full load and then starts a polling chain on
 * the main looper, and onStop ends the chain. Both the load and send paths post a Base64 "data"
 * parameter and read the reply through resolvePayloadObject and parseMessage. Messages are merged
 * into chatItems, deduplicated by message id, and lastMessageId tracks the highest numeric id seen
 * so that polls ask only for newer messages. The close button hides the view and notifies
 * whichever ChatHost contains the fragment.
 */
package com.app.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.adapter.LiveChatAdapter;
import com.app.item.LiveChatMessage;
import com.app.truefutv.MyApplication;
import com.app.truefutv.R;
import com.app.util.API;
import com.app.util.Constant;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LiveChatFragment extends Fragment {

    public static final String TAG = "LiveChatFragment";

    /**
     * How many rows the last visible row may sit above the end of the list while still counting as
     * "near the bottom" for auto-scroll.
     */
    private static final int AUTO_SCROLL_THRESHOLD_ITEMS = 2;
    private static final int POLL_INTERVAL_MS = 2000;

    private static final String ARG_ROOM_TYPE = "arg_room_type";
    private static final String ARG_ROOM_ID = "arg_room_id";

    /**
     * Implemented by a parent fragment or the activity so that it can react when the user presses
     * the chat's close button.
     */
    public interface ChatHost {
        void onChatCloseRequested();
    }

    /**
     * An empty room type falls back to "sport" and an empty room id falls back to "0". A room id
     * of "0" makes fetchMessages and sendMessage refuse to run, so the fragment then shows no
     * messages.
     */
    @NonNull
    public static LiveChatFragment newInstance(
            @NonNull String roomType,
            @NonNull String roomId
    ) {
        Bundle args = new Bundle();
        args.putString(ARG_ROOM_TYPE, TextUtils.isEmpty(roomType) ? "sport" : roomType);
        args.putString(ARG_ROOM_ID, TextUtils.isEmpty(roomId) ? "0" : roomId);

        LiveChatFragment fragment = new LiveChatFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    public static LiveChatFragment newInstance() {
        return newInstance("sport", "0");
    }

    private RecyclerView rvLiveChat;
    private EditText etChatMessage;
    private ImageButton btnChatClose;
    private TextView tvChatSubtitle;

    private AsyncHttpClient chatClient;
    private MyApplication myApplication;

    private final ArrayList<LiveChatMessage> chatItems = new ArrayList<>();
    private LiveChatAdapter chatAdapter;

    /**
     * Highest numeric message id added so far. It is sent as since_id on incremental polls and
     * reset to 0 on every full load.
     */
    private long lastMessageId = 0L;
    /**
     * Set while a fetch is in flight, so that overlapping polls return at once instead of issuing
     * a second request.
     */
    private boolean requestRunning = false;
    /**
     * Stays false until the first successful fetch reply has been handled. Until then any new rows
     * force a scroll to the bottom, and a failed fetch resets the participant count.
     */
    private boolean chatInitialized = false;

    private String roomType = "sport";
    private String roomId = "0";

    private final Handler pollHandler = new Handler(Looper.getMainLooper());
    /**
     * Fetches and then reschedules itself every POLL_INTERVAL_MS. Once the fragment is detached or
     * has no view, it returns without rescheduling, which ends the chain.
     */
    private final Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isAdded() || getView() == null) {
                return;
            }
            fetchMessages(true);
            pollHandler.postDelayed(this, POLL_INTERVAL_MS);
        }
    };

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState
    ) {
        return inflater.inflate(R.layout.fragment_live_chat, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            // Applies the same defaults as newInstance, so arguments with empty values still yield
            // a usable room type and id.
            roomType = !TextUtils.isEmpty(args.getString(ARG_ROOM_TYPE)) ? args.getString(ARG_ROOM_TYPE, "sport") : "sport";
            roomId = !TextUtils.isEmpty(args.getString(ARG_ROOM_ID)) ? args.getString(ARG_ROOM_ID, "0") : "0";
        }

        myApplication = MyApplication.getInstance();

        chatClient = new AsyncHttpClient();
        // Each request gets a 12000 ms timeout.
        chatClient.setTimeout(12000);

        rvLiveChat = view.findViewById(R.id.rvLiveChat);
        etChatMessage = view.findViewById(R.id.etChatMessage);
        btnChatClose = view.findViewById(R.id.btnChatClose);
        tvChatSubtitle = view.findViewById(R.id.tvChatSubtitle);

        ImageView ivEmoji = view.findViewById(R.id.ivEmoji);
        ImageView ivSuperChat = view.findViewById(R.id.ivSuperChat);

        LinearLayoutManager layoutManager = new LinearLayoutManager(requireContext());
        // Rows fill from the bottom, so a short chat sits against the input field the way a
        // conversation reads.
        layoutManager.setStackFromEnd(true);
        rvLiveChat.setLayoutManager(layoutManager);
        rvLiveChat.setHasFixedSize(true);
        // With no item animator, resubmitting the whole list on each poll redraws rows without
        // change animations.
        rvLiveChat.setItemAnimator(null);

        chatAdapter = new LiveChatAdapter();
        rvLiveChat.setAdapter(chatAdapter);

        // Shows a count of 0 until the first fetch reports the real number.
        updateParticipantsSubtitle(0);

        // Hides the panel locally first, then lets the host react.
        btnChatClose.setOnClickListener(v -> {
            hideChat();
            notifyHostCloseRequested();
        });

        // The emoji and super chat icons only move focus to the input field.
        ivEmoji.setOnClickListener(v -> etChatMessage.requestFocus());
        ivSuperChat.setOnClickListener(v -> etChatMessage.requestFocus());

        // Sends on the keyboard's send, done or go action or on an Enter key-down. It returns true
        // to consume the event, so the field does not receive a newline.
        etChatMessage.setOnEditorActionListener((v, actionId, event) -> {
            boolean shouldSend = actionId == EditorInfo.IME_ACTION_SEND
                    || actionId == EditorInfo.IME_ACTION_DONE
                    || actionId == EditorInfo.IME_ACTION_GO;

            boolean enterPressed = event != null
                    && event.getAction() == KeyEvent.ACTION_DOWN
                    && event.getKeyCode() == KeyEvent.KEYCODE_ENTER;

            if (shouldSend || enterPressed) {
                sendCurrentInputMessage();
                return true;
            }
            return false;
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // The full load clears any earlier list. The first poll follows POLL_INTERVAL_MS later. If
        // the full load is still running at that moment, that poll is skipped by the
        // requestRunning guard but still rescheduled.
        fetchMessages(false);
        startPolling();
    }

    @Override
    public void onStop() {
        stopPolling();
        super.onStop();
    }

    public void showChat() {
        View root = getView();
        if (root != null) {
            root.setVisibility(View.VISIBLE);
        }
    }

    public void hideChat() {
        View root = getView();
        if (root != null) {
            root.setVisibility(View.GONE);
        }
    }

    /**
     * The parent fragment takes precedence. When it is a ChatHost the activity is not notified, so
     * exactly one host hears about the close.
     */
    private void notifyHostCloseRequested() {
        Fragment parentFragment = getParentFragment();
        if (parentFragment instanceof ChatHost) {
            ((ChatHost) parentFragment).onChatCloseRequested();
            return;
        }

        if (getActivity() instanceof ChatHost) {
            ((ChatHost) getActivity()).onChatCloseRequested();
        }
    }

    private void updateParticipantsSubtitle(int participants) {
        if (tvChatSubtitle == null || !isAdded()) {
            return;
        }
        tvChatSubtitle.setText(getString(R.string.live_chat_subtitle, participants));
    }

    /**
     * Posting to the RecyclerView delays the scroll until the adapter's new items have been laid
     * out. lastPos is read inside the post so that it reflects the list at that time.
     */
    private void scrollToBottom(boolean animated) {
        if (rvLiveChat == null || chatAdapter == null || chatAdapter.getItemCount() == 0) {
            return;
        }

        rvLiveChat.post(() -> {
            int lastPos = chatAdapter.getItemCount() - 1;
            if (animated) {
                rvLiveChat.smoothScrollToPosition(lastPos);
            } else {
                rvLiveChat.scrollToPosition(lastPos);
            }
        });
    }

    /**
     * With no items, no linear layout manager or no visible row, the user counts as at the bottom.
     * Example: with 10 items and a threshold of 2, the result is true when the last visible index
     * is at least 10 - 1 - 2 = 7.
     */
    private boolean isUserNearBottom() {
        if (rvLiveChat == null || chatAdapter == null || chatAdapter.getItemCount() == 0) {
            return true;
        }

        RecyclerView.LayoutManager lm = rvLiveChat.getLayoutManager();
        if (!(lm instanceof LinearLayoutManager)) {
            return true;
        }

        LinearLayoutManager layoutManager = (LinearLayoutManager) lm;
        int lastVisible = layoutManager.findLastVisibleItemPosition();
        if (lastVisible == RecyclerView.NO_POSITION) {
            return true;
        }

        return lastVisible >= chatAdapter.getItemCount() - 1 - AUTO_SCROLL_THRESHOLD_ITEMS;
    }

    private void sendCurrentInputMessage() {
        if (etChatMessage == null) {
            return;
        }

        // Trimming means text made only of spaces is not sent. The field is left unchanged until a
        // send succeeds.
        String text = etChatMessage.getText() == null
                ? ""
                : etChatMessage.getText().toString().trim();

        if (TextUtils.isEmpty(text)) {
            return;
        }

        sendMessage(text);
    }

    private void startPolling() {
        // Removing first keeps a repeated onStart from starting a second, parallel polling chain.
        pollHandler.removeCallbacks(pollRunnable);
        pollHandler.postDelayed(pollRunnable, POLL_INTERVAL_MS);
    }

    private void stopPolling() {
        pollHandler.removeCallbacks(pollRunnable);
    }

    /**
     * A full load (false) asks for up to 120 messages from since_id 0 and replaces the list. An
     * incremental poll (true) asks for up to 80 messages newer than lastMessageId and appends
     * them.
     */
    private void fetchMessages(boolean isIncrementalPoll) {
        if (!isAdded() || requestRunning || TextUtils.isEmpty(roomId) || "0".equals(roomId)) {
            return;
        }

        requestRunning = true;

        RequestParams params = new RequestParams();
        // The request JSON starts from the fields that Gson serializes from a new API object. The
        // room fields are added to that, and the whole string is passed through API.toBase64 as
        // the single "data" parameter.
        JsonObject object = (JsonObject) new Gson().toJsonTree(new API());
        object.addProperty("room_type", roomType);
        object.addProperty("room_id", roomId);
        object.addProperty("limit", isIncrementalPoll ? 80 : 120);
        object.addProperty("since_id", isIncrementalPoll ? lastMessageId : 0L);
        object.addProperty("user_id", myApplication != null ? myApplication.getUserId_2() : "");
        params.put("data", API.toBase64(object.toString()));

        chatClient.post(Constant.LIVE_CHAT_MESSAGES_URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // The flag is cleared before parsing, so a parse failure cannot leave later polls
                // blocked.
                requestRunning = false;

                String resultRes = responseBody == null
                        ? ""
                        : new String(responseBody, StandardCharsets.UTF_8);

                try {
                    JSONObject jsonRoot = new JSONObject(resultRes);
                    JSONObject jsonObject = resolvePayloadObject(jsonRoot);
                    if (jsonObject == null) {
                        return;
                    }

                    // A missing "success" field counts as success here. The send path instead
                    // treats a missing field as failure.
                    String success = jsonObject.optString("success", "1");
                    if (!"1".equals(success)) {
                        return;
                    }

                    int participants = Math.max(0, jsonObject.optInt("participants", 0));
                    updateParticipantsSubtitle(participants);

                    JSONArray messagesArray = jsonObject.optJSONArray("messages");
                    if (messagesArray == null) {
                        // When the reply has no message array, the still-empty list is submitted
                        // once so the adapter has shown an empty state.
                        if (!chatInitialized) {
                            chatInitialized = true;
                            chatAdapter.submitMessages(chatItems);
                        }
                        return;
                    }

                    // Read before the list changes, so it reflects where the user was scrolled
                    // when the reply arrived.
                    boolean wasNearBottom = isUserNearBottom();
                    int oldSize = chatItems.size();

                    // A full load starts from scratch, and oldSize becomes 0 so that any parsed
                    // message counts as new.
                    if (!isIncrementalPoll) {
                        chatItems.clear();
                        lastMessageId = 0L;
                        oldSize = 0;
                    }

                    for (int i = 0; i < messagesArray.length(); i++) {
                        JSONObject messageObject = messagesArray.optJSONObject(i);
                        if (messageObject == null) {
                            continue;
                        }

                        LiveChatMessage item = parseMessage(messageObject);
                        // Duplicate ids are skipped. This covers a poll overlapping a message
                        // already added by a send reply or by an earlier poll.
                        if (item == null || containsMessageId(item.getMessageId())) {
                            continue;
                        }

                        chatItems.add(item);
                        // A non-numeric id parses to 0 and never raises lastMessageId.
                        long itemId = parseLong(item.getMessageId());
                        if (itemId > lastMessageId) {
                            lastMessageId = itemId;
                        }
                    }

                    boolean hasNewItems = chatItems.size() > oldSize;
                    chatAdapter.submitMessages(chatItems);

                    // The first load always scrolls. Later updates scroll only if the user was
                    // near the bottom, so someone reading older messages is not pulled away. Full
                    // loads jump to the bottom and polls scroll smoothly.
                    boolean scrollNeeded = !chatInitialized || wasNearBottom;
                    chatInitialized = true;

                    if (hasNewItems && scrollNeeded) {
                        scrollToBottom(isIncrementalPoll);
                    }

                } catch (Exception ignored) {
                    // Conserva la UI actual si falla un parse puntual.
                }
            }

            @Override
            public void onFailure(
                    int statusCode,
                    Header[] headers,
                    byte[] responseBody,
                    Throwable error
            ) {
                requestRunning = false;
                // A failure before the first successful load shows 0 participants. Failures after
                // that keep the last known count.
                if (!chatInitialized && isAdded()) {
                    updateParticipantsSubtitle(0);
                }
            }
        });
    }

    private void sendMessage(@NonNull String messageText) {
        if (!isAdded() || TextUtils.isEmpty(messageText)) {
            return;
        }

        // The login check comes before the room check, so a logged-out user sees the login message
        // even when the room id is "0".
        if (myApplication == null || !myApplication.getIsLogin()) {
            Toast.makeText(
                    requireContext(),
                    getString(R.string.live_chat_login_required),
                    Toast.LENGTH_SHORT
            ).show();
            return;
        }

        if (TextUtils.isEmpty(roomId) || "0".equals(roomId)) {
            Toast.makeText(
                    requireContext(),
                    getString(R.string.live_chat_send_failed),
                    Toast.LENGTH_SHORT
            ).show();
            return;
        }

        RequestParams params = new RequestParams();
        JsonObject object = (JsonObject) new Gson().toJsonTree(new API());
        object.addProperty("room_type", roomType);
        object.addProperty("room_id", roomId);
        object.addProperty("user_id", myApplication.getUserId_2());
        object.addProperty("message", messageText);
        params.put("data", API.toBase64(object.toString()));

        chatClient.post(Constant.LIVE_CHAT_SEND_URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String resultRes = responseBody == null
                        ? ""
                        : new String(responseBody, StandardCharsets.UTF_8);

                try {
                    JSONObject jsonRoot = new JSONObject(resultRes);
                    JSONObject jsonObject = resolvePayloadObject(jsonRoot);
                    // On a failure reply, the server's "msg" text is shown when present, and the
                    // fixed send-failed text otherwise.
                    if (jsonObject == null || !"1".equals(jsonObject.optString("success", "0"))) {
                        if (isAdded()) {
                            Toast.makeText(
                                    requireContext(),
                                    jsonObject != null
                                            ? jsonObject.optString("msg", getString(R.string.live_chat_send_failed))
                                            : getString(R.string.live_chat_send_failed),
                                    Toast.LENGTH_SHORT
                            ).show();
                        }
                        return;
                    }

                    // The reply payload itself is parsed as the new message. When that yields
                    // nothing, or a message already in the list, an incremental fetch is started
                    // instead. That fetch returns at once if another fetch is still running.
                    LiveChatMessage messageItem = parseMessage(jsonObject);
                    if (messageItem != null && !containsMessageId(messageItem.getMessageId())) {
                        chatItems.add(messageItem);
                        long itemId = parseLong(messageItem.getMessageId());
                        if (itemId > lastMessageId) {
                            lastMessageId = itemId;
                        }
                        chatAdapter.submitMessages(chatItems);
                        scrollToBottom(true);
                    } else {
                        fetchMessages(true);
                    }

                    // The input is cleared only after a reply with success "1". On failures and
                    // parse errors the typed text stays, so the user can retry.
                    etChatMessage.setText("");

                } catch (Exception ignored) {
                    if (isAdded()) {
                        Toast.makeText(
                                requireContext(),
                                getString(R.string.live_chat_send_failed),
                                Toast.LENGTH_SHORT
                        ).show();
                    }
                }
            }

            @Override
            public void onFailure(
                    int statusCode,
                    Header[] headers,
                    byte[] responseBody,
                    Throwable error
            ) {
                if (isAdded()) {
                    Toast.makeText(
                            requireContext(),
                            getString(R.string.live_chat_send_failed),
                            Toast.LENGTH_SHORT
                    ).show();
                }
            }
        });
    }

    @Nullable
    private JSONObject resolvePayloadObject(@Nullable JSONObject jsonRoot) throws JSONException {
        if (jsonRoot == null || !jsonRoot.has("VIDEO_STREAMING_APP")) {
            return null;
        }

        Object rootValue = jsonRoot.get("VIDEO_STREAMING_APP");
        if (rootValue instanceof JSONArray) {
            JSONArray rootArray = (JSONArray) rootValue;
            if (rootArray.length() == 0) {
                return null;
            }
            return rootArray.optJSONObject(0);
        }

        if (rootValue instanceof JSONObject) {
            return (JSONObject) rootValue;
        }

        return null;
    }

    @Nullable
    private LiveChatMessage parseMessage(@Nullable JSONObject object) {
        if (object == null) {
            return null;
        }

        String messageId = object.optString("message_id", "");
        if (TextUtils.isEmpty(messageId)) {
            messageId = String.valueOf(System.currentTimeMillis());
        }

        String userId = object.optString("user_id", "");
        String userName = object.optString("user_name", "");
        if (TextUtils.isEmpty(userName)) {
            userName = "@usuario";
        }

        String message = object.optString("message", "");
        if (TextUtils.isEmpty(message)) {
            return null;
        }

        // Cannot fail, because userName is never empty at this point.
        String initial = userName.substring(0, 1).toUpperCase(Locale.ROOT);
        String color = buildUserColor(userId, userName);
        String avatarUrl = object.optString("avatar_url", "");
        long createdAtUnix = parseLong(object.optString("created_at_unix", "0"));
        // The row counts as the user's own when the server sets is_mine to "1" or when its user_id
        // matches the logged-in user's id.
        boolean isMine = "1".equals(object.optString("is_mine", "0"))
                || (myApplication != null && Objects.equals(userId, myApplication.getUserId_2()));

        return new LiveChatMessage(
                messageId,
                userId,
                userName,
                message,
                initial,
                color,
                avatarUrl,
                createdAtUnix,
                isMine,
                false,
                ""
        );
    }

    private boolean containsMessageId(@Nullable String messageId) {
        // An empty id never matches, so such messages are not treated as duplicates. The scan is
        // linear over the whole list.
        if (TextUtils.isEmpty(messageId)) {
            return false;
        }

        for (LiveChatMessage item : chatItems) {
            if (messageId.equals(item.getMessageId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns 0 for any text that is not a valid long. For example, "abc" gives 0 and "42" gives
     * 42.
     */
    private long parseLong(@NonNull String raw) {
        try {
            return Long.parseLong(raw);
        } catch (Exception ignored) {
            return 0L;
        }
    }

    @NonNull
    private String buildUserColor(@NonNull String userId, @NonNull String userName) {
        // The same user id and name always hash to the same entry, so each user keeps one color
        // across polls and reloads.
        int seed = Math.abs((userId + "|" + userName).hashCode());
        String[] colors = new String[]{"#72D6FF", "#D9D9D9", "#FFB26B", "#A4F3C8", "#CFA3FF", "#FF8EA1"};
        return colors[seed % colors.length];
    }
}

/*
 * Shows the signed-in user's list of private chats and keeps that list in step with events from a
 * view model. initData injects the dependencies, sets the toolbar and empty-state content, and
 * prepares the list. initViews relies on those injected fields: it creates the view model,
 * subscribes to its four streams, and reads the user id, token and open-chat count from shared
 * preferences. It then binds the adapter and requests the chats. Chat events change privateChats
 * in place, and the adapter is told which rows moved, changed or were inserted. A user check runs
 * at most once per activity instance, gated by a stored timestamp and the network state.
 */
package com.alledor.live.tv.ui.chathome;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.safedk.android.utils.Logger;
import com.alledor.live.tv.R;
import com.alledor.live.tv.ui.chatgroup.ChatGroupActivity;
import com.alledor.live.tv.ui.chatprivate.ChatPrivateActivity;
import com.alledor.live.tv.ui.main.MainActivity;
import com.alledor.live.tv.ui.profile.ProfileActivity;
import com.alledor.live.tv.ypylibs.view.CircularProgressBar;
import com.alledor.live.tv.ypylibs.view.YPYRecyclerView;
import com.ypylibs.data.model.BaseModel;
import com.ypylibs.data.model.ChatUserModel;
import com.ypylibs.data.model.PrivateChatModel;
import com.ypylibs.data.model.UserModel;
import com.ypylibs.domain.entity.YPYResponse;
import com.ypylibs.domain.entity.YPYResult;

import com.library.base.utils.LogUtils;
import com.ypylibs.data.storage.SharedPrefStorage;
import app.core.activity.BaseActivity;
import app.core.dialog.DialogManager;
import app.tv.live.core.common.factory.ViewModelFactory;
import com.alledor.live.tv.core.adapter.OnItemClickListener;
import app.core.utils.DateFormatter;
import app.core.utils.NetworkUtils;
import app.di.component.MainComponent;
import app.tv.live.core.input.UserInput;
import app.ui.adapter.PrivateChatAdapter;
import app.ui.base.MovieBaseActivity;
import app.tv.live.core.viewmodel.ChatHomeViewModel;

import java.util.ArrayList;
import java.util.HashMap;

import javax.inject.Inject;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;

/**
 * Tapping the group chat button or choosing the profile menu item opens that screen and finishes
 * this one, as does opening a private chat.
 */
public final class ChatHomeActivity extends MovieBaseActivity implements View.OnClickListener {

    /**
     * Set by component.inject in initData; the accessors and null checks below throw a Kotlin
     * uninitialized-property exception while these are still null.
     */
    @Inject
    public MainComponent mainComponent;

    @Inject
    public ViewModelFactory viewModelFactory;

    @Inject
    public DialogManager dialogManager;

    @Inject
    public SharedPrefStorage sharedPrefStorage;

    @Inject
    public ChatHomeViewModel chatHomeViewModel;
    /**
     * Built in initViews from the stored id and token; setupAdapter and startCheckUser both throw
     * if it has not been set yet.
     */
    public UserInput userInput;
    public PrivateChatAdapter chatAdapter;
    /**
     * Count of private chats opened, loaded from "count_private_chat"; openChatPrivateActivity
     * increments it and writes it back before scheduling the open.
     */
    public int privateChatCount;
    public long userId;
    /**
     * Handed to the adapter in setupAdapter; every update method changes this list first and then
     * notifies the adapter of the positions it touched.
     */
    public ArrayList<PrivateChatModel> privateChats = new ArrayList<>();
    /**
     * Newest chat seen so far according to isNewer; it starts null and decides whether an added or
     * changed chat moves to the top of the list.
     */
    public PrivateChatModel latestPrivateChat;
    /**
     * Set when startCheckUser sends a request and never cleared, so each activity instance sends
     * at most one check.
     */
    public boolean checkUserStarted;
    /**
     * Created lazily by findCachedView and keyed by view id.
     */
    public HashMap viewCache;

    /**
     * Logs the call, then starts the intent from the given activity; a null intent is ignored.
     */
    public static void startActivitySafely(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }

    @Override
    public int getLayoutResource() {
        return R.layout.activity_chat_home;
    }

    @Override
    public void initViews() {
        ViewModelFactory factory = this.viewModelFactory;
        if (factory == null) {
            Intrinsics.throwUninitializedPropertyAccessException("viewModelFactory");
            throw null;
        }
        // The provider returns the instance scoped to this activity, and it replaces the injected
        // field so the observers below and later calls all use the same view model.
        ChatHomeViewModel viewModel = new ViewModelProvider(this, factory).get(ChatHomeViewModel.class);
        this.chatHomeViewModel = viewModel;
        if (viewModel == null) {
            Intrinsics.throwUninitializedPropertyAccessException("chatHomeViewModel");
            throw null;
        }
        // Observing with this activity ties each subscription to its lifecycle; responses go to
        // the inherited handler together with the dialog manager.
        viewModel.responses().observe(this, new Observer<YPYResponse>() {
            @Override
            public final void onChanged(YPYResponse response) {
                Intrinsics.checkNotNullExpressionValue(response, "it");
                ChatHomeActivity.this.handleResponse(response, ChatHomeActivity.this.getDialogManager());
            }
        });
        ChatHomeViewModel loadingViewModel = this.chatHomeViewModel;
        if (loadingViewModel == null) {
            Intrinsics.throwUninitializedPropertyAccessException("chatHomeViewModel");
            throw null;
        }
        // Loading states switch the spinner, list and empty view through updateLoadingState.
        loadingViewModel.loadingStates().observe(this, new Observer<YPYResponse>() {
            @Override
            public final void onChanged(YPYResponse response) {
                ChatHomeActivity.this.updateLoadingState(response);
            }
        });
        ChatHomeViewModel updatesViewModel = this.chatHomeViewModel;
        if (updatesViewModel == null) {
            Intrinsics.throwUninitializedPropertyAccessException("chatHomeViewModel");
            throw null;
        }
        // Per-chat add, remove and change events, applied to the list by handlePrivateChatUpdate.
        updatesViewModel.privateChatUpdates().observe(this, new Observer<PrivateChatModel>() {
            @Override
            public final void onChanged(PrivateChatModel model) {
                ChatHomeActivity.this.handlePrivateChatUpdate(model);
            }
        });
        ChatHomeViewModel resultViewModel = this.chatHomeViewModel;
        if (resultViewModel == null) {
            Intrinsics.throwUninitializedPropertyAccessException("chatHomeViewModel");
            throw null;
        }
        resultViewModel.resultUpdates().observe(this, new Observer<YPYResult<BaseModel>>() {
            @Override
            public final void onChanged(YPYResult<BaseModel> result) {
                ChatHomeActivity activity = ChatHomeActivity.this;
                Intrinsics.checkNotNullExpressionValue(result, "it");
                // Ignores its string argument and only removes the "pivot_check_user" entry that
                // startCheckUser reads through isExpired.
                final class PivotResetAction extends Lambda implements Function1 {
                    public PivotResetAction() {
                        super(1);
                    }

                    public final void resetPivot(String value) {
                        ChatHomeActivity.this.getSharedPrefStorage().remove("pivot_check_user");
                    }

                    @Override
                    public Object invoke(Object value) {
                        resetPivot((String) value);
                        return Unit.INSTANCE;
                    }
                }
                final class ErrorAction extends Lambda implements Function0 {
                    public ErrorAction() {
                        super(0);
                    }

                    @Override
                    public Object invoke() {
                        showError();
                        return Unit.INSTANCE;
                    }

                    public final void showError() {
                        // status 402: the user has been banned
                        if (result.getStatus() == 402) {
                            ChatHomeActivity.this.showError(R.string.info_user_banned, null);
                            // Clears every stored preference, including the id and token read in
                            // initViews, before going back to the main screen.
                            ChatHomeActivity.this.getSharedPrefStorage().clear();
                            ChatHomeActivity.this.navigateBack();
                        } else {
                            ChatHomeActivity target = ChatHomeActivity.this;
                            // Falls back to the generic server error text when the result carries
                            // no message.
                            String msg = result.getMsg();
                            if (msg == null) {
                                msg = ChatHomeActivity.this.getString(R.string.info_server_error);
                                Intrinsics.checkNotNullExpressionValue(msg, "getString(R.string.info_server_error)");
                            }
                            target.showError(null, msg);
                        }
                    }
                }
                // The result is routed through processResult with the pivot reset and the error
                // handler as callbacks.
                activity.processResult(result, null, new PivotResetAction(), null,
                        new ErrorAction());
            }
        });
        SharedPrefStorage storage = this.sharedPrefStorage;
        if (storage == null) {
            Intrinsics.throwUninitializedPropertyAccessException("sharedPrefStorage");
            throw null;
        }
        // The stored id is read as a long and unboxed through Number; it is kept here and also
        // goes into userInput and the adapter.
        this.userId = ((Number) storage.get("id", Reflection.getOrCreateKotlinClass(long.class))).longValue();
        SharedPrefStorage tokenStorage = this.sharedPrefStorage;
        if (tokenStorage == null) {
            Intrinsics.throwUninitializedPropertyAccessException("sharedPrefStorage");
            throw null;
        }
        String token = (String) tokenStorage.get("user_token", Reflection.getOrCreateKotlinClass(String.class));
        long id = this.userId;
        // userInput must exist before setupAdapter and startCheckUser run, because both
        // dereference it.
        this.userInput = new UserInput(id, token);
        SharedPrefStorage countStorage = this.sharedPrefStorage;
        if (countStorage == null) {
            Intrinsics.throwUninitializedPropertyAccessException("sharedPrefStorage");
            throw null;
        }
        // Read now so that openChatPrivateActivity increments the saved value rather than starting
        // again from zero.
        this.privateChatCount = ((Number) countStorage.get("count_private_chat",
                Reflection.getOrCreateKotlinClass(int.class))).intValue();
        // The order matters: setupAdapter needs userId and userInput from above, and
        // startCheckUser may then send the first user check.
        this.setupAdapter();
        this.startCheckUser();
    }

    @Override
    public void initData() {
        // The injected fields stay null until component.inject(this) runs here, and initViews
        // dereferences them. Injection therefore has to happen before super.initData and before
        // the view model is created.
        MainComponent.Builder builder = this.getAppComponent().mainComponentBuilder();
        builder.activity(this);
        MainComponent component = builder.build();
        this.mainComponent = component;
        if (component == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mainComponent");
            throw null;
        }
        component.inject(this);
        super.initData();
        // Only the texts and icon of the empty state are set here; whether it is visible is
        // decided later by updateEmptyState.
        setupToolbar(0, true);
        this.setToolbarTitle(R.string.title_chat);
        TextView titleView = (AppCompatTextView) this.findCachedView(R.id.mTvTitleEmpty);
        Intrinsics.checkNotNullExpressionValue(titleView, "this.mTvTitleEmpty");
        titleView.setText(this.getString(R.string.title_empty_chat_data));
        TextView subInfoView = (AppCompatTextView) this.findCachedView(R.id.mTvSubInfoEmpty);
        Intrinsics.checkNotNullExpressionValue(subInfoView, "this.mTvSubInfoEmpty");
        subInfoView.setText(this.getString(R.string.info_empty_chat_data));
        ((AppCompatImageView) this.findCachedView(R.id.mIvEmpty)).setImageResource(R.drawable.ic_find_friends);
        ((YPYRecyclerView) this.findCachedView(R.id.mListPrivateChat)).setUpAsList();
    }

    /**
     * Retries the user check on each delayed resume; it can only send a request if no earlier call
     * did, since checkUserStarted stays true once set.
     */
    @Override
    public void onResumeDelayed() {
        super.onResumeDelayed();
        this.startCheckUser();
    }

    @Override
    public RelativeLayout getRootLayout() {
        return (RelativeLayout) this.findCachedView(R.id.mLayoutRoot);
    }

    /**
     * Looks a view up once and caches it by id. A null lookup is stored too, but because it reads
     * back as a miss, findViewById runs again on the next call.
     */
    public View findCachedView(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        View view = (View) this.viewCache.get(id);
        if (view == null) {
            view = this.findViewById(id);
            this.viewCache.put(id, view);
        }

        return view;
    }

    /**
     * Throws if injection has not happened yet, for example when called before initData.
     */
    public final DialogManager getDialogManager() {
        DialogManager manager = this.dialogManager;
        if (manager == null) {
            Intrinsics.throwUninitializedPropertyAccessException("dialogManager");
            throw null;
        }
        return manager;
    }

    public final SharedPrefStorage getSharedPrefStorage() {
        SharedPrefStorage storage = this.sharedPrefStorage;
        if (storage == null) {
            Intrinsics.throwUninitializedPropertyAccessException("sharedPrefStorage");
            throw null;
        }
        return storage;
    }

    public final void setupAdapter() {
        // Today's date as day/month/year goes to the adapter together with the user id and the
        // shared list.
        String today = DateFormatter.formatTime(System.currentTimeMillis(), "dd/MM/yyyy");
        ArrayList<PrivateChatModel> chats = this.privateChats;
        Intrinsics.checkNotNull(chats);
        long id = this.userId;
        PrivateChatAdapter adapter = new PrivateChatAdapter(this, chats, id, today);
        this.chatAdapter = adapter;
        if (adapter != null) {
            // Rows whose chat has no friend user do nothing when tapped.
            adapter.setOnItemClickListener(new OnItemClickListener<PrivateChatModel>() {
                @Override
                public void onItemClick(PrivateChatModel model) {
                    Intrinsics.checkNotNullParameter(model, "model");
                    ChatUserModel friendUser = model.getFriendUser();
                    if (friendUser != null) {
                        int friendBlock = friendUser.getBlock();
                        ChatUserModel currentUser = model.getCurrentUser();
                        // The current user's block value falls back to 0 when the chat has no
                        // current user; it is passed to UserModel ahead of the friend's own block
                        // value.
                        int block = currentUser != null ? currentUser.getBlock() : 0;

                        UserModel friend = new UserModel(friendUser.getUid(), friendUser.getName(), friendUser.getImg(),
                                null, null, null, null, block, friendBlock, friendUser.getAction());
                        ChatHomeActivity.this.openChatPrivateActivity(friend);
                    }
                }
            });
        }

        RecyclerView listView = (YPYRecyclerView) this.findCachedView(R.id.mListPrivateChat);
        Intrinsics.checkNotNullExpressionValue(listView, "this.mListPrivateChat");
        listView.setAdapter(this.chatAdapter);
        ChatHomeViewModel viewModel = this.chatHomeViewModel;
        if (viewModel == null) {
            Intrinsics.throwUninitializedPropertyAccessException("chatHomeViewModel");
            throw null;
        }

        UserInput input = this.userInput;
        if (input == null) {
            Intrinsics.throwUninitializedPropertyAccessException("userInput");
            throw null;
        }

        // Only requests the chats; they arrive later through the observers registered in
        // initViews, so the empty view first reflects the list as it is now.
        viewModel.loadPrivateChats(input.toModel());
        this.updateEmptyState();
    }

    public final void updateEmptyState() {
        ArrayList<PrivateChatModel> chats = this.privateChats;
        // A null list counts as empty: 0 items shows the empty layout, anything else hides it.
        int count = chats != null ? chats.size() : 0;
        View emptyView = this.findCachedView(R.id.mLayoutEmptyStates);
        Intrinsics.checkNotNullExpressionValue(emptyView, "this.mLayoutEmptyStates");
        emptyView.setVisibility(count != 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Position -1 reloads everything; position 3 with an action calls action(3); position 3
     * without one calls notifyItemChanged(3). With no adapter nothing happens, not even the
     * empty-state update.
     */
    public final void refreshList(int position, Function1<? super Integer, Unit> action) {
        PrivateChatAdapter adapter = this.chatAdapter;
        if (adapter != null) {
            // a negative position reloads the whole list
            if (position < 0) {
                Intrinsics.checkNotNull(adapter);
                adapter.notifyDataSetChanged();
            } else if (action != null) {
                action.invoke(position);
            } else {
                Intrinsics.checkNotNull(adapter);
                adapter.notifyItemChanged(position);
            }

            this.updateEmptyState();
        }

    }

    @Override
    public void onClick(View v) {
        // A null view or any id other than the group chat button is ignored.
        Integer viewId;
        if (v != null) {
            viewId = v.getId();
        } else {
            viewId = null;
        }

        if (viewId != null && viewId.intValue() == R.id.mBtnGroupChat) {
            startActivitySafely(this, new Intent(this, ChatGroupActivity.class));
            this.finish();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // If inflating the menu throws, the stack trace is printed and the base class decides the
        // return value.
        try {
            this.getMenuInflater().inflate(R.menu.main_chat, menu);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return super.onCreateOptionsMenu(menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intrinsics.checkNotNullParameter(item, "item");
        if (item.getItemId() == R.id.action_profile) {
            startActivitySafely(this, new Intent(this, ProfileActivity.class));
            this.finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean navigateBack() {
        // Always returns true after starting the main screen and finishing this one; the 402 error
        // path also leaves through here.
        Intent intent = new Intent(this, MainActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP: an existing MainActivity is brought
        // forward and the activities above it are closed.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivitySafely(this, intent);
        this.finish();
        return true;
    }

    public final void openChatPrivateActivity(final UserModel friend) {
        // Pre-increment: a stored count of 4 becomes 5, and 5 is both saved and passed to
        // scheduleAction.
        int count = ++this.privateChatCount;
        SharedPrefStorage storage = this.sharedPrefStorage;
        if (storage == null) {
            Intrinsics.throwUninitializedPropertyAccessException("sharedPrefStorage");
            throw null;
        }

        storage.put("count_private_chat", count);
        final class OpenChatAction extends Lambda implements Function0 {
            public OpenChatAction() {
                super(0);
            }

            @Override
            public Object invoke() {
                openChat();
                return Unit.INSTANCE;
            }

            public final void openChat() {
                Intent intent = new Intent(ChatHomeActivity.this, ChatPrivateActivity.class);
                // The friend model travels as the "friend_model" extra, and this screen finishes
                // right after starting the chat.
                intent.putExtra("friend_model", friend);
                startActivitySafely(ChatHomeActivity.this, intent);
                ChatHomeActivity.this.finish();
            }
        }
        // scheduleAction gets the updated count, the value 3 and the open action; when and whether
        // the chat opens is decided there.
        this.scheduleAction(this.privateChatCount, 3, new OpenChatAction());
    }

    /**
     * State 0 shows the spinner and hides both the list and the empty view. Any other state, or a
     * null response, hides the spinner, shows the list again and re-evaluates the empty view.
     */
    public final void updateLoadingState(YPYResponse response) {
        Integer state;
        if (response != null) {
            state = response.getState();
        } else {
            state = null;
        }

        if (state == null || state.intValue() != 0) {
            ProgressBar progressBar = (CircularProgressBar) this.findCachedView(R.id.mProgressBar);
            Intrinsics.checkNotNullExpressionValue(progressBar, "this.mProgressBar");
            progressBar.setVisibility(View.GONE);
            ((YPYRecyclerView) this.findCachedView(R.id.mListPrivateChat)).setVisibility(View.VISIBLE);
            this.updateEmptyState();
        } else {
            ProgressBar progressBar = (CircularProgressBar) this.findCachedView(R.id.mProgressBar);
            Intrinsics.checkNotNullExpressionValue(progressBar, "this.mProgressBar");
            progressBar.setVisibility(View.VISIBLE);
            ViewGroup listView = (YPYRecyclerView) this.findCachedView(R.id.mListPrivateChat);
            Intrinsics.checkNotNullExpressionValue(listView, "this.mListPrivateChat");
            listView.setVisibility(View.GONE);
            View emptyView = this.findCachedView(R.id.mLayoutEmptyStates);
            Intrinsics.checkNotNullExpressionValue(emptyView, "this.mLayoutEmptyStates");
            emptyView.setVisibility(View.GONE);
        }

    }

    /**
     * A null model, or a state other than 0, 1 or 2, is ignored. Added chats are also sent to
     * updatePrivateChat with the user id, while changed chats only update the local list.
     */
    public final void handlePrivateChatUpdate(PrivateChatModel privateChatModel) {
        Integer state;
        if (privateChatModel != null) {
            state = privateChatModel.getState();
        } else {
            state = null;
        }

        // state 0: chat added, 1: chat removed, 2: chat changed
        if (state != null && state.intValue() == 0) {
            // An added chat goes to the top only if it is newer than the latest one seen.
            // Otherwise upsertPrivateChat appends it, or updates its existing row in place.
            boolean newer = privateChatModel.isNewer(this.latestPrivateChat);
            if (newer) {
                this.latestPrivateChat = privateChatModel;
            }

            this.upsertPrivateChat(privateChatModel, newer);
            ChatHomeViewModel viewModel = this.chatHomeViewModel;
            if (viewModel == null) {
                Intrinsics.throwUninitializedPropertyAccessException("chatHomeViewModel");
                throw null;
            }

            viewModel.updatePrivateChat(this.userId, privateChatModel);
        } else if (state != null && state.intValue() == 1) {
            ArrayList<PrivateChatModel> chats = this.privateChats;
            if (chats != null) {
                // Removes every entry with the same key, not just the first, then reloads the
                // whole list.
                CollectionsKt.removeAll(chats, new KeyFilter(privateChatModel));
            }

            refreshList(-1, null);
        } else if (state != null && state.intValue() == 2) {
            // A change that makes this chat the newest moves its row to the top. Otherwise the
            // matching entry takes the new message at its current position.
            if (privateChatModel.isNewer(this.latestPrivateChat)) {
                this.latestPrivateChat = privateChatModel;
                this.upsertPrivateChat(privateChatModel, true);
            } else {
                ArrayList<PrivateChatModel> chats = this.privateChats;
                PrivateChatModel model = null;
                if (chats != null) {
                    // Takes the first entry whose key equals the update's key; entries with a null
                    // key never match.
                    for (PrivateChatModel chat : chats) {
                        String key = chat.getKey();
                        if (key != null && key.equals(privateChatModel.getKey())) {
                            model = chat;
                            break;
                        }
                    }
                }

                if (model != null) {
                    model.updatePrivateMsg(privateChatModel);
                }

                ArrayList<PrivateChatModel> list = this.privateChats;
                Intrinsics.checkNotNull(list);
                // With no match, indexOf gives -1 and the whole list reloads; otherwise only that
                // row is rebound.
                refreshList(CollectionsKt.indexOf(list, model), null);
            }
        }

    }

    /**
     * Updates the entry with the same key, or adds the chat. With moveToTop, a matched row at
     * index 4 moves to 0 and is rebound, and a new chat is inserted at 0. Without it, a matched
     * row is rebound where it is and a new chat is appended, so in a list of 3 the insert is
     * reported at index 3.
     */
    public final void upsertPrivateChat(PrivateChatModel newChat, boolean moveToTop) {
        ArrayList<PrivateChatModel> chats = this.privateChats;
        // Stays 0 for a chat inserted at the top; it is set to the last index only when appending.
        int newIndex = 0;
        PrivateChatModel model = null;
        if (chats != null) {
            for (PrivateChatModel chat : chats) {
                String key = chat.getKey();
                if (key != null && key.equals(newChat.getKey())) {
                    model = chat;
                    break;
                }
            }
        }

        if (model != null) {
            model.updatePrivateMsg(newChat);
            ArrayList<PrivateChatModel> list = this.privateChats;
            int oldIndex;
            if (list != null) {
                oldIndex = list.indexOf(model);
            } else {
                oldIndex = -1;
            }

            if (moveToTop) {
                if (oldIndex > 0) {
                    ArrayList<PrivateChatModel> moved = this.privateChats;
                    Intrinsics.checkNotNull(moved);
                    // Removing and then inserting keeps the other entries in order: [a, b, c] with
                    // c at index 2 becomes [c, a, b].
                    moved.add(0, moved.remove(oldIndex));
                    PrivateChatAdapter adapter = this.chatAdapter;
                    if (adapter != null) {
                        adapter.notifyItemMoved(oldIndex, 0);
                        // a move alone keeps the row's old content; the chat's new last message needs a rebind
                        adapter.notifyItemChanged(0);
                    }
                } else {
                    // Reached when oldIndex is 0 (nothing to move) or -1; refreshList gets position
                    // -1, so the adapter reloads everything.
                    refreshList(-1, null);
                }
            } else {
                // Not moving: the row is rebound at its current index.
                PrivateChatAdapter adapter = this.chatAdapter;
                if (adapter != null) {
                    adapter.notifyItemChanged(oldIndex);
                }
            }
        } else {
            if (moveToTop) {
                ArrayList<PrivateChatModel> list = this.privateChats;
                if (list != null) {
                    list.add(0, newChat);
                }
            } else {
                ArrayList<PrivateChatModel> list = this.privateChats;
                if (list != null) {
                    list.add(newChat);
                }

                ArrayList<PrivateChatModel> appended = this.privateChats;
                Intrinsics.checkNotNull(appended);
                // After appending to a list of 3, the size is 4 and newIndex is 3.
                newIndex = appended.size() - 1;
            }

            final class InsertNotifier extends Lambda implements Function1 {
                public InsertNotifier() {
                    super(1);
                }

                public final void notifyInserted(int position) {
                    PrivateChatAdapter adapter = ChatHomeActivity.this.chatAdapter;
                    if (adapter != null) {
                        adapter.notifyItemInserted(position);
                    }
                }

                @Override
                public Object invoke(Object position) {
                    notifyInserted(((Number) position).intValue());
                    return Unit.INSTANCE;
                }
            }
            // newIndex is never negative here, so refreshList always calls InsertNotifier rather
            // than reloading; a null adapter skips both the insert notice and the empty-state
            // update.
            refreshList(newIndex, new InsertNotifier());
        }

    }

    /**
     * The check runs only when the network is up, "pivot_check_user" is older than 600000 ms (10
     * minutes), and this instance has not started one yet. It is called from both initViews
     * and onResumeDelayed, so the flag stops a second request.
     */
    public final void startCheckUser() {
        SharedPrefStorage storage = this.sharedPrefStorage;
        if (storage == null) {
            Intrinsics.throwUninitializedPropertyAccessException("sharedPrefStorage");
            throw null;
        }

        boolean isExpired = storage.isExpired("pivot_check_user", 600000L);
        LogUtils.logD("DCM", "======>startCheckUser isCacheExpired=" + isExpired);
        // The network and expiry tests come before the flag is set, so a call skipped while
        // offline or inside the window can still start a check later.
        if (NetworkUtils.isOnline(this) && isExpired && !this.checkUserStarted) {
            this.checkUserStarted = true;
            ChatHomeViewModel viewModel = this.chatHomeViewModel;
            if (viewModel == null) {
                Intrinsics.throwUninitializedPropertyAccessException("chatHomeViewModel");
                throw null;
            }

            UserInput input = this.userInput;
            if (input == null) {
                Intrinsics.throwUninitializedPropertyAccessException("userInput");
                throw null;
            }

            viewModel.checkUser(input);
        }

    }
}

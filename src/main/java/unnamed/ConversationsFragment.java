/*
 * Shows a paged list of one role's conversations, either active or archived, read from local
 * storage through a cursor loader that joins conversations with their latest chat, user, item,
 * image and bid. ConversationsTask loads server pages into that store. The first page is requested
 * with -1 from onCreate and on pull-to-refresh, and later pages come from loadMore when scrolling
 * nears the end. The loading flag keeps loadMore to one page request at a time. On the active
 * list, long-press multi-select opens a contextual action mode that archives the checked
 * conversations. Tapping a conversation opens ChatActivity and subtracts its unread count from the
 * stored badge totals.
 */
package unnamed;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.branobex.yop.activities.ChatActivity;
import com.branobex.yop.util.CAListView;


public class ConversationsFragment extends Fragment implements
        LoaderManager.LoaderCallbacks<Cursor>, SwipeRefreshLayout.OnRefreshListener,
        AbsListView.OnScrollListener, ApiTaskCallback
{

    /**
     * The click handler reads indexes 0, 1 and 12 from these positions, so the order must stay
     * fixed.
     */
    public static final String[] columns = {
            "conversations._id",                //0
            "conversations.unread_count",       //1
            "conversations.user_id",            //2
            "users.username",                   //3
            "users.photo",                      //4
            "items.title",                      //5
            "item_images.url",                  //6
            "chats.date",                       //7
            "chats.message",                    //8
            "chats.type",                       //9
            "bids.pretty_price",                //10
            "conversations.result_id",          //11
            "conversations.type",               //12
            "chats.receiver_read",              //13
            "chats.user_id",
    };

    private String role;
    private CAListView listView;
    private NotificationAdapter adapter;
    private boolean archived;
    /**
     * Blocks further loadMore calls while a page request is pending. It is set in loadMore and
     * cleared in onError, or in onLoadFinished once the adapter reports a loading footer.
     */
    private boolean loading = false;

    /**
     * Holds the action mode currently open, so that onResume can close it and onCreateActionMode
     * inflates the menu only once.
     */
    private ActionMode actionMode;

    public static ConversationsFragment newInstance(final String role,
                                                    final boolean archived)
    {
        ConversationsFragment fragment = new ConversationsFragment();
        fragment.role = role;
        fragment.archived = archived;
        // Kept as arguments too, so a fragment the pager recreates gets them back in onCreate.
        Bundle args = new Bundle();
        args.putString("role", role);
        args.putBoolean("archived", archived);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
        // Only the active list is tracked; any role other than "SELLER" counts as the buy screen.
        if (isVisibleToUser && !archived)
            if ("SELLER".equals(role))
                AnalyticsTracker.trackScreen(this, "notification_center_sell");
            else
                AnalyticsTracker.trackScreen(this, "notification_center_buy");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        final LoaderManager loaderManager = getLoaderManager();
        loaderManager.initLoader(0, null, this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        role = getArguments().getString("role");
        archived = getArguments().getBoolean("archived");
        // The first page is requested before any view exists. onResult only ends the list's
        // updating state; onError also releases the loading flag.
        onRefresh();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {

        View rootView = inflater.inflate(R.layout.fragment_chat_center_buy_sell,
                container, false);

        adapter = new NotificationAdapter(getActivity(), archived);

        listView = (CAListView) rootView.findViewById(R.id
                .lst_notifications_buy_sell);
        ViewStub emptyView = (ViewStub) rootView.findViewById(R.id.stub_no_chats);
        emptyView.setLayoutResource(R.layout.stub_chats_empty);
        listView.setEmptyViewStub(emptyView, new CAListView.OnEmptyViewInflatedListener()
        {
            @Override
            public void onEmptyViewInflated(View inflatedView)
            {
                // The empty-state picture is set only on API 18 and above; older versions keep the
                // layout's default.
                if (Build.VERSION.SDK_INT >= 18) {
                    ((ImageView) inflatedView.findViewById(R.id.img_no_chats))
                            .setImageResource(R.drawable.img_notifications);
                }
            }
        });

        SwipeRefreshLayout swipeRefresh = (SwipeRefreshLayout) rootView
                .findViewById(R.id.swipe_container_buy_sell);
        listView.setSwipeRefreshLayout(swipeRefresh, this);
        AppUtils.styleRefreshLayout(getResources(), swipeRefresh, false);

        listView.setOnScrollListener(this);
        listView.setAdapter(adapter);
        listView.setLongClickable(true);

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Checking the item enters the multi-choice action mode on the active list.
                listView.setItemChecked(position, true);
                return true;
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The cursor at the clicked position supplies the id (column 0), unread count (1)
                // and conversation type (12).
                int conversationId = ((Cursor) adapter.getItem(position)).getInt(0);
                int unreadCount = ((Cursor) adapter.getItem(position)).getInt(1);
                String conversationType = ((Cursor) adapter.getItem(position)).getString(12);
                openConversation(conversationId, unreadCount, conversationType);
            }
        });

        final boolean isArchivedScreen = archived;
        // Archived conversations cannot be selected, so the archive action exists only on the
        // active list.
        if (!isArchivedScreen) {
            listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
            listView.setMultiChoiceModeListener(multiChoiceListener);
        }

        return rootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Any action mode still open from before the pause is closed before the list is
        // re-queried.
        if (actionMode != null) {
            actionMode.finish();
        }
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        Loader<Cursor> loader = null;
        if (id == 0) {
            // SQL stores the flag as 0 or 1.
            final int archived = this.archived ? 1 : 0;
            // Each conversation is joined only to its newest chat (the highest chat id) and its
            // image with zOrder 1 and the default variant. For example, role "SELLER" on the
            // active list requires conversations.archived = 0 AND conversations.type = 'SELLER'.
            // The OR branch also admits a row with result_id Integer.MAX_VALUE and no chat or
            // image conditions. Ascending result_id sorts that row last.
            loader = new CursorLoader(getActivity(), DataContract.Conversation
                    .contentUri, columns,

                    "( chats._id = ("
                            + "SELECT MAX(chats._id) "
                            + "FROM chats "
                            + "WHERE chats.conversation_id"
                            + " = conversations._id) "
                            + "AND (conversations.archived = "
                            + archived + " " + "AND conversations.type = '" + role + "' " + "AND "
                            + "item_images.zOrder" +
                            " = 1 AND item_images.variant_hash" +
                            " = 'DEFAULT_VARIANT')) "
                            + "OR (conversations.result_id = " + Integer.MAX_VALUE + " AND " +
                            "conversations.type = '" + role + "' AND conversations.archived = " + archived + " )"
                    , null,
                    "result_id ASC");
        }
        return loader;
    }

    @Override
    public void onSuccess(int requestCode, Bundle data)
    {
        // A successful page only stops the refresh indicator; the loading flag waits for the
        // cursor update.
        listView.setUpdating(false);
    }

    @Override
    public void onError(int requestCode, String error)
    {
        loading = false;
        listView.setUpdating(false);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor data)
    {
        if (cursorLoader.getId() == 0) {
            // The new cursor replaces the old one. The loading flag is released only when the
            // adapter reports a loading footer.
            adapter.swapCursor(data);
            if (adapter.hasLoadingFooter())
                loading = false;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader)
    {
        if (cursorLoader.getId() == 0) {
            adapter.swapCursor(null);
        }
    }

    /**
     * @param conversationId The ID of the conversation to open
     * @param unreadCount the number of unread messages
     * @param conversationType the type of conversation, BUYER or SELLER
     */
    private void openConversation(int conversationId, int unreadCount, String conversationType)
    {
        // The stored badge count is lowered by passing a negative increment; for example, 3 unread
        // messages gives -3. The "BUYER" type is matched without case, and every other type lowers
        // the seller count.
        if (unreadCount > 0) {
            if (conversationType.equalsIgnoreCase("BUYER")) {
                PreferenceStore.incrementUnreadBuyer(getActivity(), - (unreadCount));
            } else {
                PreferenceStore.incrementUnreadSeller(getActivity(), - (unreadCount));
            }
        }
        Intent intent = new Intent(getActivity(), ChatActivity.class);
        intent.putExtra("conversation_id", conversationId);
        startActivity(intent);
    }

    private void archiveSelected()
    {
        // The checked ids come from the adapter's item ids. The task is run without a callback.
        final long[] checkedItemIds = listView.getCheckedItemIds();
        final ArchiveConversationTask archiveTask = new ArchiveConversationTask
                (getActivity(), checkedItemIds);
        archiveTask.execute();
    }

    private final AbsListView.MultiChoiceModeListener multiChoiceListener =
            new AbsListView.MultiChoiceModeListener()
            {
                @Override
                public void onItemCheckedStateChanged(ActionMode mode, int position,
                                                      long id, boolean checked)
                {
                    final int checkedCount = listView.getCheckedItemCount();
                    // Subtitle examples: 0 checked shows nothing, 1 shows the single-item string,
                    // and 3 formats the plural string with 3.
                    switch (checkedCount) {
                        case 0:
                            mode.setSubtitle(null);
                            break;
                        case 1:
                            mode.setSubtitle(R.string.one_conversation_selected);
                            break;
                        default:
                            mode.setSubtitle(String.format(
                                    getString(R.string.conversations_selected), checkedCount));
                            break;
                    }

                    // The row's flip state follows its checked state.
                    if (checked)
                        adapter.flipToBack(position);
                    else
                        adapter.flipToFront(position);
                }

                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu)
                {
                    // The menu is inflated and titled only when no action mode is already held.
                    if (actionMode == null) {
                        actionMode = mode;
                        MenuInflater inflater = mode.getMenuInflater(); //Menu inflater
                        inflater.inflate(R.menu.inbox_context, menu); //Inflate the menu over action mode
                        mode.setTitle(R.string.notifications);
                    }
                    return true;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu)
                {
                    // Returning false tells the framework the menu was not changed.
                    return false;
                }

                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item)
                {
                    boolean result = false;
                    switch (item.getItemId()) {
                        case R.id.action_archive:
                            // The checked ids are read before finish() ends the mode.
                            archiveSelected();
                            mode.finish();
                            result = true;
                            break;
                        default:
                            break;
                    }
                    return result;
                }

                @Override
                public void onDestroyActionMode(ActionMode mode)
                {
                    mode.finish();
                    // Flips are reset and the reference cleared, so the next long press builds a
                    // fresh mode with its menu.
                    adapter.resetFlips();
                    actionMode = null;
                }
            };

    @Override
    public void onRefresh()
    {
        // Passing -1 requests the first page. The last argument tells the task whether the role is
        // "SELLER". An analytics event is also sent on the call from onCreate, not only on user
        // refreshes.
        final ConversationsTask conversationsTask =
                new ConversationsTask(getActivity(), this, archived,
                        -1, "SELLER".equals(role));
        conversationsTask.execute();
        AnalyticsTracker.trackEvent(getActivity(), "App", "Refresh");
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState)
    {
        //Do nothing
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount)
    {
        // Automatically fetch more items for infinite scrolling if there are still pages available
        if (totalItemCount > 4
                && (totalItemCount - (firstVisibleItem + visibleItemCount)) < 4) {
            loadMore();
        }
    }


    private void loadMore()
    {
        if (!loading) {
            final int lastNotificationId = adapter.getLastNotificationId();
            // -1 means no last notification id is available, so no page is requested.
            if (lastNotificationId != -1) {
                // The flag is set before execute so that the many scroll callbacks fired meanwhile
                // do not start duplicate requests.
                loading = true;
                final ConversationsTask conversationsTask =
                        new ConversationsTask(getActivity(), this, archived,
                                lastNotificationId, "SELLER".equals(role));
                conversationsTask.execute();
            }
        }
    }
}

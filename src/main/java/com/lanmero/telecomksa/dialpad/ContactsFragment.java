/*
 * Shows the device contact list held by MainActivity in a RecyclerView, with a search box,
 * pull-to-refresh and a button that adds a contact. The cursor always comes from MainActivity. A
 * search queries the contacts provider and hands the result back through setContactsCursor, and
 * clearing the search restarts MainActivity's loader 0. MainActivity calls back through
 * ContactsListener.onDataRefreshed so that refreshContactList redraws. Update requests go out as a
 * local broadcast, which the fragment's own receiver turns into a loadContacts call. That receiver
 * is registered only between onStart and onStop, and the fragment must be attached to a
 * MainActivity.
 */
package com.lanmero.telecomksa.dialpad;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanmero.telecomksa.MainActivity;
import com.lanmero.telecomksa.R;
import com.lanmero.telecomksa.Utililties.KeyboardUtils;
import com.lanmero.telecomksa.Utililties.LineSeparatorDecoration;
import com.lanmero.telecomksa.adapters.ContactsAdapter;
import com.lanmero.telecomksa.listeners.ContactsListener;
import com.lanmero.telecomksa.listeners.RefreshListener;

public class ContactsFragment extends Fragment implements ContactsListener, RefreshListener {
    public EditText searchBox;
    /**
     * Set to the most recently created fragment in onCreate, so each new creation replaces it.
     */
    private static ContactsFragment instance;
    FloatingActionButton addContactFab;
    /**
     * Last cursor taken from MainActivity, read again on every refreshContactList call.
     */
    private Cursor cursor;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private ContactsAdapter contactsAdapter;
    private MainActivity mainActivity;
    private SwipeRefreshLayout swipeRefresh;
    private LocalBroadcastManager broadcastManager;
    private BroadcastReceiver updateReceiver;
    private SharedPreferences prefs = null;
    private String username = "";
    private CoordinatorLayout coordinatorLayout;

    private TextView messageText, noDataText;

    static {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    private LinearLayout progressLayout;

    /**
     * Picks one of three states from MainActivity's current cursor. A non-empty cursor gets a new
     * adapter and shows the list. A null or empty cursor shows the progress layout while
     * MainActivity reports loading, and the no-data text otherwise.
     */
    private void refreshContactList() {
        cursor = mainActivity.getContactsCursor();

        if (cursor != null && cursor.getCount() > 0) {
            contactsAdapter = new ContactsAdapter(getActivity(), cursor);
            recyclerView.setAdapter(contactsAdapter);
            contactsAdapter.notifyDataSetChanged();
            recyclerView.setVisibility(View.VISIBLE);
            noDataText.setVisibility(View.GONE);
            progressLayout.setVisibility(View.GONE);
        } else {
            if (mainActivity.isContactsLoading()) {
                progressLayout.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
                noDataText.setVisibility(View.GONE);
            } else {
                progressLayout.setVisibility(View.GONE);
                recyclerView.setVisibility(View.GONE);
                noDataText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Builds the receiver but does not register it, because onStart and onStop do that. Only an
     * intent whose Updation extra is true triggers a reload, so requestUpdate(false) reaches the
     * receiver but does nothing.
     */
    private void createUpdateReceiver() {
        updateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean update = intent.getBooleanExtra("Updation", false);
                if (update) {
                    MainActivity.getInstance().loadContacts();
                }
            }
        };
    }

    /**
     * Opens the platform's new-contact editor with request code 2.
     */
    private void openAddContact() {
        Intent intent = new Intent(Intent.ACTION_INSERT);
        intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
        startActivityForResult(intent, 2);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With attachToRoot true, inflate returns the new LinearLayout wrapper, so the fragment's
        // view is that wrapper holding the contacts layout.
        View mainLayoutView = inflater.inflate(R.layout.contacts_activity, new LinearLayout(getActivity()), true);
        coordinatorLayout = (CoordinatorLayout) mainLayoutView.findViewById(R.id.coordinatorLayout);

        addContactFab = (FloatingActionButton) mainLayoutView.findViewById(R.id.contactsfab);
        addContactFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAddContact();
            }
        });

        progressLayout = (LinearLayout) mainLayoutView.findViewById(R.id.progressbar_layout);
        messageText = (TextView) mainLayoutView.findViewById(R.id.message);
        noDataText = (TextView) mainLayoutView.findViewById(R.id.nodata);
        prefs = getActivity().getSharedPreferences("appsettings", Context.MODE_PRIVATE);
        // The username is read again in onResume, so a value saved while the fragment was paused
        // is picked up.
        username = prefs.getString("username", "");

        swipeRefresh = (SwipeRefreshLayout) mainLayoutView.findViewById(R.id.contacts_swiperefresh_layout);

        recyclerView = (RecyclerView) mainLayoutView.findViewById(R.id.contacts_recyclerview);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.addItemDecoration(new LineSeparatorDecoration(getActivity().getApplicationContext())); //adds line seperator to the recycler view

        RecyclerView.ItemAnimator animator = new DefaultItemAnimator();
        animator.setAddDuration(1000L);
        animator.setRemoveDuration(1000L);
        recyclerView.setItemAnimator(animator);

        broadcastManager = LocalBroadcastManager.getInstance(getActivity());
        searchBox = (EditText) mainLayoutView.findViewById(R.id.editTextView1);
        searchBox.setText("");
        // A touch released over the right-hand compound drawable, which is the clear icon, clears
        // the search. Any other touch falls through to normal EditText handling.
        searchBox.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Index 2 is the right drawable in the left, top, right, bottom array returned by
                // getCompoundDrawables.
                final int DRAWABLE_RIGHT = 2;
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (searchBox.getRight() != 0) {
                        if (searchBox.getCompoundDrawables() != null && searchBox.getCompoundDrawables()[DRAWABLE_RIGHT] != null && searchBox.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds() != null) {
                            // The hit zone is the drawable's width measured back from the box's
                            // right edge. With getRight() at 1000 and a 48 px icon, an up event at
                            // raw x 952 or more counts as a tap.
                            if (event.getRawX() >= (searchBox.getRight() - searchBox.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
                                searchBox.setText("");
                                // Restarts MainActivity's loader 0 so the full, unfiltered list
                                // comes back.
                                mainActivity.getSupportLoaderManager().restartLoader(0, null, mainActivity);
                                // Used to check whether Keyboard is opened or not
                                InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                if (inputMethodManager.isAcceptingText()) {
                              /* opened */
                                    KeyboardUtils.hideKeyboard(getActivity());
                                }
                                // Returning true consumes the tap, so the EditText does not handle
                                // it as well.
                                return true;
                            }
                        }
                    }
                }
                return false;
            }
        });
        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear icon exists only while there is text, so on an empty box the touch
                // handler finds no right drawable and does nothing.
                if (searchBox.getText().toString().length() > 0) {
                    searchBox.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search, 0, android.R.drawable.ic_menu_close_clear_cancel, 0);
                } else {
                    searchBox.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search, 0, 0, 0);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0) {
                    // Filters by display names containing the typed text, sorted by name
                    // ascending. Typing Ann gives the bound argument %ann%, which is passed as a
                    // query argument and not spliced into the where clause.
                    String where = Contacts.DISPLAY_NAME + " like ?";
                    String[] whereArgs = new String[]{"%" + s.toString().toLowerCase() + "%"};
                    Cursor cr = getActivity().getContentResolver().query(Contacts.CONTENT_URI, null, where, whereArgs, Contacts.DISPLAY_NAME + " ASC");
                    // A non-empty result becomes MainActivity's cursor and is shown. An empty
                    // result is closed and the previous cursor stays on screen, so a search with
                    // no matches never shows the no-data text.
                    if (cr != null) {
                        if (cr.getCount() > 0) {
                            if (cr.moveToFirst()) {
                                mainActivity.setContactsCursor(cr);
                                refreshContactList();
                            }
                        } else {
                            cr.close();
                        }
                    }
                } else {
                    // An emptied box, including each setText("") call in this class, reloads the
                    // full list through loader 0.
                    mainActivity.getSupportLoaderManager().restartLoader(0, null, mainActivity);
                }
            }
        });
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout
                .OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Clearing the filter first also restarts loader 0 through the text watcher. The
                // fragment then marks contacts as loaded and asks MainActivity to reload.
                searchBox.setText("");
                mainActivity.setContactsLoaded(true);
                mainActivity.loadContacts();
            }
        });

        swipeRefresh.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        createUpdateReceiver();
        refreshContactList();

        return mainLayoutView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a MainActivity, because any other activity fails this cast. Registering
        // here lets MainActivity push onDataRefreshed calls to this fragment.
        mainActivity = (MainActivity) activity;
        mainActivity.setContactsListener(this);
    }

    /**
     * Shows the progress layout while loading. The pull-to-refresh spinner stops only when
     * MainActivity reports contacts as not loaded. refreshContactList runs last and replaces the
     * loading view whenever a non-empty cursor is already present.
     */
    @Override
    public void onDataRefreshed(Context context, boolean loading) {
        if (loading) {
            progressLayout.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            noDataText.setVisibility(View.GONE);
        }
        if (!mainActivity.isContactsLoaded()) {
            if (swipeRefresh != null) if (swipeRefresh.isRefreshing())
                swipeRefresh.setRefreshing(false);
        }
        refreshContactList();
    }

    @Override
    public void onUpdateRequested(Context context, boolean refresh, String selectedListItem) {
        if (refresh) {
            requestUpdate(true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
    }

    /**
     * Must run after onCreateView, which sets broadcastManager. This fragment's receiver picks the
     * broadcast up only while the fragment is started.
     */
    public void requestUpdate(boolean refresh) {
        Intent i = new Intent("com.lanmero.telecomksa.ContactsActivity.REQUEST_UPDATE");
        i.putExtra("Updation", refresh);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Hides the soft keyboard for whichever view in the activity has focus, and does nothing when
     * no view is focused.
     */
    protected void hideKeyboard(boolean applyColor) {
        Activity activity = getActivity();
        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputManager != null && activity.getCurrentFocus() != null && activity.getCurrentFocus().getWindowToken() != null) {
            inputManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        // The receiver is live only from onStart to onStop, so update broadcasts sent while the
        // fragment is stopped are not received.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updateReceiver, new IntentFilter("com.lanmero.telecomksa.ContactsActivity.REQUEST_UPDATE"));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clearing the text on each resume fires the text watcher, which restarts loader 0 and
        // drops any earlier filter.
        searchBox.setText("");
        prefs = getActivity().getSharedPreferences("appsettings", Context.MODE_PRIVATE);
        username = prefs.getString("username", "");
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updateReceiver);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        hideKeyboard(false);
    }

}

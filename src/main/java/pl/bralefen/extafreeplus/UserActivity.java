/*
 * Shows the users held by the shared connection as a list, with a long-press menu to change
 * permissions, change password, copy configuration or delete, and a dialog to add new users. Each
 * change is sent from a fresh background thread through the Model's connection thread, and results
 * arrive later in newMessage, which shows a toast and, after a success, asks for the user list
 * again. A USER_LIST reply replaces userList and rebuilds the ListView on the UI thread. A
 * configuration copy chosen for a new user passes through newUserCopyId and userCopyId until the
 * list reply that follows USER_ADDED.
 */
package pl.bralefen.extafreeplus;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import pl.bralefen.extafreeplus.dialogs.NewUserDialog;
import pl.bralefen.extafreeplus.dialogs.UserConfigurationDialog;
import pl.bralefen.extafreeplus.dialogs.UserPasswordDialog;
import pl.bralefen.extafreeplus.dialogs.UserPermissionsDialog;
import pl.bralefen.extafreeplus.model.Model;
import pl.bralefen.extafreeplus.model.base.User;
import pl.bralefen.extafreeplus.model.connection.ConnectionListener;
import pl.bralefen.extafreeplus.model.connection.ConnectionThread;
import pl.bralefen.extafreeplus.model.connection.Message;

/**
 * This class represents Users activity - it shows the user list and handles its context menu
 *
 */

public class UserActivity extends ParentActivity implements ConnectionListener {

    /**
     * Replaced as a whole by each USER_LIST reply. Rows in the ListView and positions passed to
     * the dialogs are indexes into this list, so its order must match what refresh last drew.
     */
    protected List<User> userList = new ArrayList<>();
    /**
     * Configuration choice waiting for the next USER_LIST reply, with -1 meaning none. It is set
     * from newUserCopyId on USER_ADDED and cleared as soon as a USER_LIST arrives.
     */
    private int userCopyId = -1;
    /**
     * The configuration chosen in the new-user dialog; USER_ADDED makes it the pending copy.
     */
    private int newUserCopyId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The listener is removed on pause and set again in onResume. Messages that arrive in
        // between do not reach this activity.
        Model.getInstance().getConnectionThread().deleteListener();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The listener is set before the list request below so that the USER_LIST reply reaches
        // newMessage.
        Model.getInstance().getConnectionThread().setListener(this);

        // refresh first draws whatever userList already holds (empty on first start), so the view
        // and its long-click listener exist before the reply arrives.
        refresh();
        getUserList();
    }

    /**
     * This method refreshes activity (creates list and sets onClickListeners)
     */
    public void refresh() {
        final UserActivity activity = this;

        final ListView listView = (ListView) findViewById(R.id.listView);

        List<pl.bralefen.extafreeplus.model.base.Menu> menuList = new ArrayList<>();


        // Icons come from two checks: an admin whose login equals the connected user's login gets
        // ikona_admin_l, other admins get ikona_admin_o, and non-admins get ikona_user_o.
        for (int i = 0; i < userList.size(); i++) {
            final User u = userList.get(i);
            if (u.isAdmin()) {
                if (u.getLogin().equals(Model.getInstance().getConnectionThread().getUser().getLogin())) {
                    menuList.add(new pl.bralefen.extafreeplus.model.base.Menu(1, u.getLogin(), "drawable/ikona_admin_l", "", "", "", 0));
                } else {
                    menuList.add(new pl.bralefen.extafreeplus.model.base.Menu(1, u.getLogin(), "drawable/ikona_admin_o", "", "", "", 0));
                }
            } else {
                menuList.add(new pl.bralefen.extafreeplus.model.base.Menu(1, u.getLogin(), "drawable/ikona_user_o", "", "", "", 0));
            }

        }


        final pl.bralefen.extafreeplus.model.base.Menu[] menuData = menuList.toArray(new pl.bralefen.extafreeplus.model.base.Menu[menuList.size()]);
        // Rows are built in userList order, so a clicked row position is also an index into
        // userList.
        ScenyPrzyciskAdapter adapter = new ScenyPrzyciskAdapter(this, R.layout.menu_item, menuData);
        listView.setAdapter(adapter);

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
                                           final int pos, long id) {

                final Dialog dialog = new Dialog(activity);
                dialog.setContentView(R.layout.dialog_with_list_view);
                dialog.setTitle(userList.get(pos).getLogin());

                String[] menuItems;
                String[] menuIcons;

                // Admins and other users get different item and icon arrays. Items and icons are
                // paired by index, so each icon array must be at least as long as its item array,
                // or the loop below throws.
                if (userList.get(pos).isAdmin()) {
                    menuItems = getResources().getStringArray(R.array.menu_users);
                    menuIcons = getResources().getStringArray(R.array.menu_users_icons);
                } else {
                    menuItems = getResources().getStringArray(R.array.menu_users_2);
                    menuIcons = getResources().getStringArray(R.array.menu_users_icons_2);
                }

                ListView listView = (ListView) dialog.findViewById(R.id.listView);

                List<ContextMenu> menuList = new ArrayList<>();
                for (int i = 0; i < menuItems.length; i++) {
                    menuList.add(new ContextMenu(
                            menuItems[i],
                            menuIcons[i]
                    ));

                }

                final ContextMenu[] menuData = menuList.toArray(new ContextMenu[menuList.size()]);
                ContextMenuAdapter adapter = new ContextMenuAdapter(activity, R.layout.dialog_listview_item, menuData);
                listView.setAdapter(adapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    public void onItemClick(AdapterView<?> parent, View view, final int position,
                                            long id) {

                        Log.i("POSITION", pos + "");
                        // The position mapping must match the order of the string arrays. For
                        // admins, 0 is permissions, 1 is password and 2 is delete. For others, 2
                        // copies a configuration and 3 deletes; for example, position 2 on a
                        // non-admin opens changeConfiguration.
                        if (userList.get(pos).isAdmin()) {
                            if (position == 0) {
                                changePermissions(pos);
                            } else if (position == 1) {
                                changePassword(pos);
                            } else if (position == 2) {
                                deleteUser(pos);
                            }
                        } else {
                            if (position == 0) {
                                changePermissions(pos);
                            } else if (position == 1) {
                                changePassword(pos);
                            } else if (position == 2) {
                                changeConfiguration(pos);
                            } else if (position == 3) {
                                deleteUser(pos);
                            }
                        }

                        // The dialog closes after every click, including positions that match no
                        // branch.
                        dialog.dismiss();
                    }
                });

                dialog.show();
                return true;
            }
        });
    }

    /**
     * This method gets clicked user's position and changes his permissions
     *
     * @param pos clicked user's position
     */
    public void changePermissions(int pos) {
        final User u = userList.get(pos);
        final UserPermissionsDialog dialog = new UserPermissionsDialog(this, u.getLogin());

        dialog.show();

        dialog.getOkButton().setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // The choice is read on the UI thread before the dialog is dismissed, and only the
                // value is handed to the thread.
                final char ch = dialog.getPermissions();

                Thread thread = new Thread(new Runnable() {
                    public void run() {
                        // The User object inside userList is changed in place from the background
                        // thread and then sent.
                        u.setPermissions(ch);
                        Model.getInstance().getConnectionThread().updateUserPermissions(u);
                    }
                });

                thread.start();

                // This redraws from the current userList. The server's view only comes back later,
                // through USER_EDITED and the list request it triggers.
                refresh();

                dialog.dismiss();

            }
        });
    }

    /**
     * This method gets clicked user's position and changes his password
     *
     * @param pos clicked user's position
     */
    public void changePassword(int pos) {
        final User u = userList.get(pos);
        final UserPasswordDialog dialog = new UserPasswordDialog(this, u.getLogin());
        dialog.show();
        final UserActivity activity = this;

        dialog.getOkButton().setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                final String s = dialog.getPassword();

                // A null password from the dialog means invalid input: a toast is shown and
                // nothing is sent. The dialog is dismissed in both cases.
                if (s == null) {
                    Toast.makeText(activity, getString(R.string.users_niepoprawne_dane), Toast.LENGTH_SHORT).show();
                } else {
                    Thread thread = new Thread(new Runnable() {
                        public void run() {
                            u.setPassword(s);
                            Model.getInstance().getConnectionThread().updateUserPassword(u);
                        }
                    });

                    thread.start();
                }

                refresh();

                dialog.dismiss();

            }
        });
    }

    /**
     * This method gets clicked user's position and copies another user's configuration to him
     *
     * @param pos clicked user's position
     */
    public void changeConfiguration(int pos) {
        final User u = userList.get(pos);
        // The whole userList is passed so the dialog can offer source users. Its result is used
        // below as an index into that same list.
        final UserConfigurationDialog dialog = new UserConfigurationDialog(this, u.getLogin(), userList);

        dialog.show();

        dialog.getOkButton().setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                final int sourceIndex = dialog.getConfigurationNumber();

                Thread thread = new Thread(new Runnable() {
                    public void run() {
                        // sourceIndex is the source user's place in userList, and u is the target.
                        Model.getInstance().getConnectionThread().copyUserConfiguration(userList.get(sourceIndex), u);
                    }
                });

                thread.start();

                refresh();

                dialog.dismiss();

            }
        });
    }

    /**
     * This method gets clicked user's position and sends a request to delete that user
     *
     * @param pos clicked user's position
     */
    public void deleteUser(final int pos) {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                // userList.get(pos) is evaluated when the thread runs, not when deleteUser is
                // called. The USER_DELETED reply then triggers a new list request.
                Model.getInstance().getConnectionThread().deleteUser(userList.get(pos));
            }
        });

        thread.start();
    }

    public void newItemButtonClicked(View view) {
        // At ten or more users the dialog is not opened and only a toast is shown.
        if (userList.size() >= 10) {
            Toast.makeText(this, getString(R.string.users_maksymalna), Toast.LENGTH_SHORT).show();
        } else {
            final NewUserDialog dialog = new NewUserDialog(this, getString(R.string.users_nowy), userList);

            dialog.show();
            final UserActivity activity = this;

            dialog.getOkButton().setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    final User u = dialog.getUser();

                    // A null user from the dialog means invalid input. Only a non-null user is
                    // sent with addUser.
                    if (u == null) {
                        Toast.makeText(activity, getString(R.string.users_niepoprawne_dane), Toast.LENGTH_SHORT).show();
                    } else {

                        Thread thread = new Thread(new Runnable() {
                            public void run() {
                                // This is stored before addUser, so USER_ADDED finds it; the
                                // USER_LIST reply that follows USER_ADDED then uses it.
                                newUserCopyId = dialog.getConfigurationNumber();
                                Log.i("CONF", newUserCopyId + "");
                                Model.getInstance().getConnectionThread().addUser(u);
                            }
                        });

                        thread.start();
                    }
                    refresh();

                    dialog.dismiss();

                }
            });
        }
    }

    public void cancelButtonClicked(View view) {
        // Finishing the activity goes through onPause, which removes this activity as the
        // connection listener.
        finish();
    }

    @Override
    public void newMessage(final Message msg) {
        super.newMessage(msg);

        // text stays empty for message types not handled below, including USER_LIST, so those show
        // no toast.
        String text = "";
        // Each success reply (added, edited, deleted, copied) requests a fresh list. Failure
        // replies only set the toast text.
        if (msg.getType() == Message.Type.USER_ADDED) {
            text = getString(R.string.users_dodano);
            // For example, picking the third configuration stores newUserCopyId 3, here it becomes
            // userCopyId 3, and the following USER_LIST copies from index 2 to the last user.
            userCopyId = newUserCopyId;
            getUserList();
        } else if (msg.getType() == Message.Type.USER_NOT_ADDED) {
            text = getString(R.string.users_nie_dodano);
        } else if (msg.getType() == Message.Type.USER_EDITED) {
            text = getString(R.string.users_zedytowano);
            getUserList();
        } else if (msg.getType() == Message.Type.USER_NOT_EDITED) {
            text = getString(R.string.users_nie_zedytowano);
        } else if (msg.getType() == Message.Type.USER_DELETED) {
            text = getString(R.string.users_usunieto);
            getUserList();
        } else if (msg.getType() == Message.Type.USER_NOT_DELETED) {
            text = getString(R.string.users_nie_usunieto);
        } else if (msg.getType() == Message.Type.COPY_OK) {
            text = getString(R.string.users_konfiguracja_ok);
            getUserList();
        } else if (msg.getType() == Message.Type.COPY_NOT_OK) {
            text = getString(R.string.users_konfiguracja_nie_ok);
        } else if (msg.getType() == Message.Type.USER_LIST) {
            // The pending copy is taken as the reply is delivered, in order with USER_ADDED, so a
            // list asked for before the add does not take it.
            final int copyId = userCopyId;
            userCopyId = -1;

            // userList and the ListView are changed on the UI thread, where the click handlers
            // also read userList.
            runOnUiThread(new Runnable() {
                public void run() {
                    Log.i("USERS", ConnectionThread.toHexString(msg.getFrame().getData()));
                    // The frame's data bytes are parsed into a new list that replaces the old one.
                    userList = User.getUserList(msg.getFrame().getData());
                    Log.i("CONF", "list: " + copyId);

                    // a newly added user gets the configuration chosen in the dialog copied to it
                    Thread thread = new Thread(new Runnable() {
                        public void run() {
                            // copyId is a one-based choice from the new-user dialog, so 0 and -1
                            // both mean no pending copy. The new user is taken to be the last list
                            // entry. For example, copyId 3 copies from userList.get(2) to
                            // userList.get(size - 1). It was cleared above, so later list reloads
                            // do not copy again.
                            if (copyId > 0) {
                                Model.getInstance().getConnectionThread().copyUserConfiguration(userList.get(copyId - 1), userList.get(userList.size() - 1));
                            }
                        }
                    });

                    thread.start();

                    // refresh runs right after the copy thread is started and does not wait for
                    // it. The COPY_OK reply leads to another list request.
                    refresh();
                }
            });
        }

        final String s = text;

        // Only message types that set text above show a toast.
        if (!s.equals("")) {
            final UserActivity activity = this;
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(activity, s, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * The request is sent from a new thread and nothing is returned here. The list arrives later
     * as a USER_LIST message in newMessage, but only while this activity is the listener.
     */
    public void getUserList() {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                Model.getInstance().getConnectionThread().getUserList();
            }
        });

        thread.start();
    }
}

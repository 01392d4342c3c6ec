/*
 * Lists a team's members and lets the user add, edit, delete and presence-check them, link or
 * unlink phone contacts, and sync members with contacts. onCreate reads the team id from the
 * intent and calls doQuery, which starts a query on QueryHandler; onQueryComplete then swaps the
 * cursor into MemberAdapter, hides the progress spinner and restores any saved list state. Screens
 * launched with startActivity set requeryMembersOnResume so the list reloads on return. Contact
 * picks come back through onActivityResult, where mMemberSelectedId decides whether an existing
 * member or a new one is synced. Syncs run in SyncContactsTask after a confirm dialog and report
 * to onTaskExecuted.
 */
package com.ixlatec.team.sport.member;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.AsyncQueryHandler;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ixlatec.team.sport.ASyncCursorListener;
import com.ixlatec.team.sport.ASyncQueryActivity;
import com.ixlatec.team.sport.R;
import com.ixlatec.team.sport.TaskListener;
import com.ixlatec.team.sport.contact.SyncContactsTask;
import com.ixlatec.team.sport.memberpresence.MemberPresenceListActivity;

import java.util.ArrayList;

/**
 * List all members for a team.
 */
public class MemberListActivity extends Activity
  implements ASyncQueryActivity, TaskListener
{
  //
  // Static and inner member classes
  //
  public static final String EXTRA_ID_TEAM = "ID_TEAM";
  /**
   * Passed to startQuery and cancelOperation, and checked in onQueryComplete so only member
   * results reach the adapter.
   */
  static final int MEMBER_QUERY_TOKEN = 535;
  /**
   * doQuery only builds a query for this data type; any other value makes it return null without
   * querying.
   */
  static final int MEMBER_DATA_TYPE = 1517;
  /**
   * Request code for the contact picker, matched in onActivityResult.
   */
  private static  final int RESULT_PICK_CONTACT =  1;

  /**
   * Non-static inner class, so it reads and updates the activity's list fields directly when a
   * result arrives.
   */
  class QueryHandler extends AsyncQueryHandler
  {
    public QueryHandler(Context context)
    {
      super(context.getContentResolver());
    }

    @Override
    protected void onQueryComplete(int token, Object cookie, Cursor cursor)
    {
      // Release the cursor when the activity is finishing or the cursor is already closed
      if (isFinishing() || (cursor != null && cursor.isClosed()))
      {
        if (cursor != null)
        {
          cursor.close();
        }
        return;
      }

      // No cursor was returned, so query again
      if (cursor == null)
      {
        // A null result restarts the same asynchronous member query for the current team.
        doQuery(false, MEMBER_DATA_TYPE, "");
      } else
      {
        if (token == MEMBER_QUERY_TOKEN)
        {
          mMemberAdapter.setLoading(false);
          // The previous cursor is fetched before changeCursor so it can be detached from activity
          // management afterwards.
          Cursor oldCursor = mMemberAdapter.getCursor();
          mMemberAdapter.changeCursor(cursor);
          if (oldCursor != null)
          {
            // Detaching stops the activity from requerying or closing the replaced cursor during
            // its own lifecycle.
            stopManagingCursor(oldCursor);
          }
          setProgressBarIndeterminateVisibility(false);
          // Now that the query is done, restore the saved list state
          if (mMemberListState != null)
          {
            // The list state is restored only after rows exist, since scroll position and
            // selection cannot apply to an empty list.
            mMemberListView.onRestoreInstanceState(mMemberListState);
            if (mMemberListHasFocus)
            {
              mMemberListView.requestFocus();
            }
            // Both values are cleared so the saved state is applied once, not after every later
            // requery.
            mMemberListHasFocus = false;
            mMemberListState = null;
          }
        }
      }
    }
  }

  //
  // Member variables
  //
  private View mEmpty = null;
  ListView mMemberListView;
  MemberAdapter mMemberAdapter;
  QueryHandler mQueryHandler;
  View mListContainer;
  View mProgressContainer;
  /**
   * Saved list scroll and selection state; onQueryComplete applies it after the next member query,
   * then resets it to null.
   */
  Parcelable mMemberListState = null;
  /**
   * -1 means no member; a positive id makes onActivityResult sync the picked contact into that
   * member. Reset to -1 after every activity result.
   */
  long mMemberSelectedId = -1;
  /**
   * Stays -1 when the intent has no team extra; doQuery then omits the team filter and lists
   * members of all teams.
   */
  long mTeamId = -1;
  boolean mListShown;
  boolean mMemberListHasFocus;
  /**
   * Set whenever the edit screen is opened, so onResume reloads the list once on return.
   */
  boolean requeryMembersOnResume = false;
  /**
   * Set when a picked contact creates a new member, so onTaskExecuted reloads the list after the
   * sync task finishes.
   */
  boolean requeryMembersOnFinish = false;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Window features must be requested before setContentView, or the call throws.
    requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

    setContentView(R.layout.memberlist);

    // ListView and its Adapter
    mEmpty = findViewById(android.R.id.empty);
    mMemberListView = (ListView)findViewById(android.R.id.list);
    mMemberListView.setEmptyView(mEmpty);
    mMemberAdapter = new MemberAdapter(
        this, this, R.layout.memberlist_item, new String[] {}, new int[] {});
    mMemberListView.setAdapter(mMemberAdapter);
    mMemberListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
      public void onItemClick(AdapterView<?> parent, View view, int position, long id)
      {
        // The id the list passes is the row id of the member, which editMember opens.
        mMemberSelectedId = id;
        editMember(id);
      }
    });
    mMemberListView.setOnCreateContextMenuListener(this);
    mMemberListView.setTextFilterEnabled(true);

    mQueryHandler = new QueryHandler(this);

    mProgressContainer = findViewById(R.id.progressContainer);
    mListContainer = findViewById(R.id.listContainer);

    View addItem = findViewById(R.id.add_member);
    addItem.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        addNewMember();
      }
    });

    // Execute the query using the query handler which works asynchronously
    mTeamId = getIntent().getLongExtra(EXTRA_ID_TEAM, -1);
    // Initial load runs asynchronously; the null return value is ignored and the rows arrive in
    // onQueryComplete.
    doQuery(false, MEMBER_DATA_TYPE, "");
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
  {
    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;

    // Inflate the menu options
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.context_menu_member, menu);

    // Retrieve the member from the database so that we can
    // set the context menu header appropriately
    Cursor cursor = Members.getMemberCursor(getApplicationContext(), info.id);
    if (cursor.moveToFirst())
    {
      // Shirt number becomes a prefix: shirt "7" and name "Alex" give the header "7. Alex", while
      // an empty or null shirt shows only the name.
      String prefix = cursor.getString(MemberColumns.MEMBER_SHIRT_INDEX);
      if (prefix != null && prefix.length() > 0)
      {
        prefix = prefix + ". ";
      } else
      {
        prefix = "";
      }
      menu.setHeaderTitle(prefix + cursor.getString(MemberColumns.MEMBER_NAME_INDEX));
      // Offer linking for unlinked members, sync and unlink for linked ones
      MenuItem sync = menu.findItem(R.id.sync_contact);
      MenuItem link = menu.findItem(R.id.link_contact);
      MenuItem unlink = menu.findItem(R.id.unlink_contact);
      // A contact id of zero or below, including the -1 written by unlink, counts as unlinked.
      if (cursor.getLong(MemberColumns.MEMBER_ID_CONTACT_INDEX) <= 0)
      {
        link.setVisible(true);
        sync.setVisible(false);
        unlink.setVisible(false);
      } else
      {
        link.setVisible(false);
        sync.setVisible(true);
        unlink.setVisible(true);
      }
    }
    cursor.close();
  }

  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
    // The row id is narrowed to int here and widened again when passed to the long-based member
    // methods.
    int memberId = (int)info.id;

    if (item.getItemId() == R.id.delete_member)
    {
      deleteMember(memberId);
    } else if(item.getItemId() == R.id.edit_member)
    {
      editMember(memberId);
    } else if(item.getItemId() == R.id.link_contact)
    {
      // Select contact from list
      mMemberSelectedId = memberId;
      Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
      startActivityForResult(intent, RESULT_PICK_CONTACT);
    } else if (item.getItemId() == R.id.unlink_contact)
    {
      // Unlink member from contact
      ContentValues values = new ContentValues();
      // -1 and an empty lookup key mark the member as unlinked, matching the zero-or-below test in
      // onCreateContextMenu; the list is not requeried here.
      values.put("idcontact", -1);
      values.put("lookupkey", "");
      Members.updateMember(getApplicationContext(), memberId, values);
    } else if (item.getItemId() == R.id.sync_contact)
    {
      // Sync contact for the selected member
      Cursor cursor = Members.getMemberCursor(getApplicationContext(), memberId);
      // Passing -1 keeps each member's stored contact id instead of replacing it.
      syncMembers(cursor, -1);
    } else if (item.getItemId() == R.id.menu_item_presence)
    {
      Intent intent = new Intent();
      intent.setClass(this, MemberPresenceListActivity.class);
      intent.putExtra("ID_MEMBER", (long)memberId);
      startActivity(intent);
    }
    // Every branch still falls through to the superclass result rather than reporting the item as
    // handled.
    return super.onContextItemSelected(item);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    // Inflate the menu options
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.memberlist_options_menu, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {      
    boolean handled = false;
    if (item.getItemId() == R.id.menu_import_contact)
    {
      // Select contact from list
      mMemberSelectedId = -1;
      Intent intent = new Intent(Intent.ACTION_PICK,
          ContactsContract.Contacts.CONTENT_URI);
      startActivityForResult(intent, RESULT_PICK_CONTACT);
      handled = true;
    } else if(item.getItemId() == R.id.menu_sync_all_contacts)
    {
      // Sync contact for all linked members of the team
      Cursor cursor = Members.getMemberCursor(getApplicationContext(),
          MemberColumns.QUERY_COLUMNS, 
          "idteam=? AND IFNULL(idcontact, 0) > 0",
          new String[] {String.valueOf(mTeamId)});
      syncMembers(cursor, -1);
    }
    // The sync branch leaves handled false, so its result comes from the superclass.
    return handled || super.onOptionsItemSelected(item);
  }

  /**
   * Builds a Member for each cursor row, overriding idContact when contactId is positive, and
   * closes the cursor in every case. A null or empty cursor yields an empty array, which shows the
   * nothing-found dialog.
   */
  private void syncMembers(Cursor cursor, long contactId)
  {
    ArrayList<Member> members = new ArrayList<Member>();
    if (cursor != null && cursor.moveToFirst())
    {
      do {
        Member member = new Member(cursor);
        if (contactId > 0)
        {
          member.idContact = contactId;
        }
        members.add(member);
      } while(cursor.moveToNext());
    }
    if (cursor != null)
    {
      cursor.close();
    }
    syncMembers(members.toArray(new Member[0]), contactId);
  }

  /**
   * With members present, asks for confirmation and, on OK, runs SyncContactsTask with this
   * activity as listener; cancel only closes the dialog. With none, shows an information dialog
   * instead.
   */
  private void syncMembers(final Member[] members, final long contactId)
  {
    if (members.length > 0)
    {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setMessage(R.string.sync_contacts_confirm);
      builder.setTitle(R.string.info_title);
      builder.setIcon(android.R.drawable.ic_dialog_info);
      builder.setCancelable(true)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id)
          {
            SyncContactsTask syncTask = new SyncContactsTask(MemberListActivity.this);
            syncTask.addTaskListener(MemberListActivity.this);
            // The array is captured by the listener, so the task syncs exactly the members
            // gathered before the dialog was shown.
            syncTask.execute(members);
            dialog.dismiss();
          }
        })
        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id)
          {
            dialog.dismiss();
          }
        });
      builder.create().show();
    } else
    {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setMessage(R.string.sync_contacts_none_found);
      builder.setTitle(R.string.info_title);
      builder.setIcon(android.R.drawable.ic_dialog_info);
      builder.setCancelable(false)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id)
          {
            dialog.dismiss();
          }
        });
      builder.create().show();
    }
  }

  /**
   * Queries the members of the team, either synchronously or through the query handler.
   */
  public Cursor doQuery(boolean sync, int dataType, String filterstring)
  {
    // With sync true, returns the cursor to the caller, who must close it; otherwise returns null
    // and the result arrives in onQueryComplete. Returns null too when dataType is not
    // MEMBER_DATA_TYPE or the provider rejects the query.
    int queryToken = 0;
    Uri mBaseUri = null;
    String[] cursorCols = new String[] {};
    String where = null;
    String[] match = null;
    String orderBy = null;
    ASyncCursorListener adapter = null;

    if (dataType == MEMBER_DATA_TYPE)
    {
      adapter = mMemberAdapter;
      queryToken = MEMBER_QUERY_TOKEN;
      mBaseUri = MemberColumns.CONTENT_URI;
      cursorCols = MemberColumns.QUERY_COLUMNS;
      orderBy = "type ASC, shirt ASC, name ASC";
      // A negative team id leaves where null, so the query covers every team; the id is a long, so
      // concatenating it yields only digits.
      if (mTeamId >= 0)
      {
        where = "idteam = " + mTeamId;
      }
    }

    // Any pending query on the same token is cancelled first so an older result cannot overwrite a
    // newer one.
    if (adapter != null)
    {
      // Cancel any pending queries
      mQueryHandler.cancelOperation(queryToken);
      if (sync)
      {
        // Sync query
        try
        {
          // UnsupportedOperationException from the provider is swallowed and the method falls
          // through to return null.
          return getContentResolver().query(
              mBaseUri, cursorCols, where, match, orderBy);
        }
        catch (UnsupportedOperationException e)
        {
          // Ignored, no cursor is returned
        }
      } else
      {
        // Async query
        adapter.setLoading(true);
        // The loading flag and the spinner stay on until onQueryComplete clears them.
        setProgressBarIndeterminateVisibility(true);
        mQueryHandler.startQuery(queryToken, null, mBaseUri,
            cursorCols, where, match, orderBy);
      }
    }
    return null;
  }

  @Override
  public void makeListShown()
  {
    // Shows the list and hides the progress container.
    mMemberListView.setVisibility(View.VISIBLE);
    mProgressContainer.setVisibility(View.GONE);
  }

  @Override
  public void onAttachedToWindow()
  {
    super.onAttachedToWindow();
    try
    {
      // Requests a 32-bit window surface; any failure is logged and the window keeps its default
      // format.
      getWindow().setFormat(PixelFormat.RGBA_8888);
    } catch (Exception e)
    {
      Log.e(getClass().getName(), e.getMessage());
    }
  }

  @Override
  protected void onDestroy()
  {
    // The adapter's cursor is not managed by the activity, so it is closed here.
    mMemberAdapter.changeCursor(null);
    super.onDestroy();
  }

  @Override
  protected void onResume()
  {
    // The flag is cleared after the check, so one edit causes one reload.
    if (requeryMembersOnResume)
    {
      doQuery(false, MEMBER_DATA_TYPE, "");
    }
    requeryMembersOnResume = false;
    super.onResume();
  }

  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Cancelled or failed picks skip processing but still reset mMemberSelectedId below.
    if (resultCode == Activity.RESULT_OK)
    {
      switch (requestCode)
      {
        case RESULT_PICK_CONTACT:
        {
          // Retrieve the picked contact
          Uri contactData = data.getData();
          // The returned contact URI is queried for its row so the contact _id can be read.
          Cursor c = managedQuery(contactData, null, null, null, null);
          if (c != null && c.moveToFirst())
          {
            long contactId = c.getLong(
                c.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
            // A positive selection syncs that member with the picked contact, replacing its stored
            // contact id.
            if (mMemberSelectedId > 0)
            {
              Cursor cursor = Members.getMemberCursor(getApplicationContext(), mMemberSelectedId);
              syncMembers(cursor, contactId);
            } else
            {
              // New member needs to be added
              Member newMember = new Member();
              newMember.idTeam = mTeamId;
              newMember.idContact = contactId;
              syncMembers(new Member[] {newMember}, contactId); 
              // Reloading waits until the sync task has finished, since the member row does not
              // exist until then.
              requeryMembersOnFinish = true;
            }
          }
          if (c != null)
          {
            // Unmanaged before it is closed, so a restart does not requery a closed cursor.
            stopManagingCursor(c);
            c.close();
          }
          break;
        }
      }
    } 
    // Cleared for every result, so a cancelled pick cannot leave a member selected for the next
    // pick.
    mMemberSelectedId = -1;
    super.onActivityResult(requestCode, resultCode, data);
  }

  public void addNewMember()
  {
    Intent intent = new Intent();
    intent.setClass(this, MemberEditActivity.class);
    // The team id lets the edit screen create the member in this team.
    intent.putExtra(EXTRA_ID_TEAM, mTeamId);
    startActivity(intent);
    // The list reloads in onResume once the edit screen returns.
    requeryMembersOnResume = true;
  }

  public void editMember(long memberId)
  {
    Intent intent = new Intent();
    intent.setClass(this, MemberEditActivity.class);
    // Opens the edit screen for this member id; the list reloads in onResume afterwards.
    intent.putExtra(MemberEditActivity.EXTRA_ID_MEMBER, memberId);
    startActivity(intent);
    requeryMembersOnResume = true;
  }

  public void deleteMember(long memberId)
  {
    // Deletes at once without confirmation, then clears the selection and starts an asynchronous
    // reload.
    Members.deleteMember(getApplicationContext(), memberId);
    mMemberSelectedId = -1;
    mMemberListView.setSelection(ListView.INVALID_POSITION);
    doQuery(false, MEMBER_DATA_TYPE, "");
  }

  public void onTaskExecuted(AsyncTask task, Object result)
  {
    // Only SyncContactsTask results matter; the flag is cleared before requerying so the list
    // reloads once.
    if (task instanceof SyncContactsTask)
    {
      if (requeryMembersOnFinish)
      {
        // Reset status and requery
        requeryMembersOnFinish = false;
        doQuery(false, MEMBER_DATA_TYPE, "");
      }
    }
  }

  /**
   * Progress callbacks from the task are not shown in this screen.
   */
  public void onMaximumUpdate(int maximum)
  {
  }

  public void onProgressUpdate(int value)
  {
  }
}

/*
 * Shows one team's members in an expandable list, grouped by member type, and lets the user add,
 * edit and delete members and link, unlink or sync them with device contacts. onCreate reads the
 * team id from the launching intent and starts a QueryMembersTask with this activity as its
 * listener. onPostQuery, the TeamQueryTaskListener callback, turns the returned cursor into group
 * and child maps and installs a fresh adapter. Context-menu actions and the contact picker feed
 * syncMembers, which confirms with a dialog and runs SyncContactsTask. Two flags,
 * requeryMembersOnResume and requeryMembersOnFinish, decide when the list is queried again, and
 * mMemberSelectedId carries the chosen member across the contact-picker round trip.
 */
package com.ixlatec.team.sport.member;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.ExpandableListContextMenuInfo;
import android.widget.ExpandableListView.OnChildClickListener;

import com.ixlatec.team.sport.R;
import com.ixlatec.team.sport.TaskListener;
import com.ixlatec.team.sport.contact.SyncContactsTask;
import com.ixlatec.team.sport.memberpresence.MemberPresenceListActivity;
import com.ixlatec.team.sport.team.TeamQueryTaskListener;

import java.util.ArrayList;
import java.util.HashMap;

public class MemberExpandableListActivity extends Activity implements
		TeamQueryTaskListener, TaskListener {

	/**
	 * Intent extra key for the team id; onCreate reads it with a default of -1, and addNewMember
	 * forwards it to MemberEditActivity.
	 */
	public static final String EXTRA_ID_TEAM = "ID_TEAM";

	static final int MEMBER_QUERY_TOKEN = 535;

	/**
	 * Request code for the contact picker, matched again in onActivityResult.
	 */
	private static final int RESULT_PICK_CONTACT = 1;

	protected ExpandableListView mMemberListView;

	protected MemberExpandableAdapter mMemberAdapter;

	/**
	 * Whether focus is requested again when mMemberListState is restored; onPostQuery resets it to
	 * false after use.
	 */
	boolean mMemberListHasFocus;

	/**
	 * Saved list state; when non-null, onPostQuery applies it to the new adapter once and then
	 * clears it.
	 */
	Parcelable mMemberListState = null;

	/**
	 * Member that the next picked contact is linked to; a value that is not positive makes a
	 * picked contact become a new member. onActivityResult resets it to -1 after every result.
	 */
	long mMemberSelectedId = -1;

	long mTeamId = -1;

	protected View mEmpty = null;

    protected View mListContainer;
    protected View mProgressContainer;
    protected boolean mListShown;
    
	/**
	 * Set when the editor is launched so that returning to this screen reloads the list; onResume
	 * clears it.
	 */
	boolean requeryMembersOnResume = false;
	
	/**
	 * This flag is set when a contact sync starts (a link, a new member from a contact, an update).
	 * onTaskExecuted clears it and requeries after the sync task finishes.
	 */
	boolean requeryMembersOnFinish = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(getLayoutId());

		mEmpty = findViewById(R.id.memberlistempty);
		mMemberListView = (ExpandableListView) findViewById(R.id.memberlist);
        mMemberListView.setEmptyView(mEmpty);
		mMemberListView
				.setOnChildClickListener(new OnChildClickListener() {
					@Override
					public boolean onChildClick(ExpandableListView l, View v,
							int groupPosition, int childPosition, long id) {
						// Records the selection before opening the editor; returning true marks
						// the click as consumed.
						mMemberSelectedId = id;
						editMember(id);
						return true;
					}
				});
		mMemberListView.setOnCreateContextMenuListener(this);
		mMemberListView.setTextFilterEnabled(true);

        mProgressContainer = findViewById(R.id.progressContainer);
        mListContainer = findViewById(R.id.listContainer);

        // The layout may lack an add button, so it is null-checked.
        View addItem = findViewById(R.id.add_member);
        if (addItem != null) {
            addItem.setOnClickListener(new OnClickListener() {
            	@Override
                public void onClick(View v) {
                    addNewMember();
                }
            });
        }
		

        mTeamId = getIntent().getLongExtra(EXTRA_ID_TEAM, -1);

        // Subclass hook runs before the first query; the title-bar spinner stays on until
        // onPostQuery turns it off.
        beforeQuery();
        setProgressBarIndeterminateVisibility(true);
        new QueryMembersTask().execute(this);
	}

	/**
	 * Subclasses may return another layout, but it must hold the views looked up in onCreate,
	 * since memberlist and progressContainer are used without null checks.
	 */
	protected int getLayoutId() {
		return R.layout.memberexpandlist;
	}

    protected void beforeQuery() {
    	
    }
    
	/**
	 * Only child rows get a menu. The header is the shirt plus the name, e.g. shirt "7" and name
	 * "Ann" give "7. Ann", and an empty shirt gives "Ann". Members without a positive contact id
	 * only offer Link; linked members offer Sync and Unlink.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		ExpandableListContextMenuInfo info = (ExpandableListContextMenuInfo) menuInfo;
		int type = ExpandableListView.getPackedPositionType(info.packedPosition);
		int groupPosition = ExpandableListView.getPackedPositionGroup(info.packedPosition);
		int childPosition = ExpandableListView.getPackedPositionChild(info.packedPosition);
		
		if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
			getMenuInflater().inflate(R.menu.context_menu_member, menu);
			HashMap<String,String> child = mMemberAdapter.getChild(groupPosition, childPosition);
			String name = child.get("shirt");
			if (name == null || name.length()<=0) {
				name = "";
			} else {
				name = name + ". ";
			}
			name = name + child.get("name");		
			menu.setHeaderTitle(name);
			
            MenuItem syncItem = menu.findItem(R.id.sync_contact);
            MenuItem linkItem = menu.findItem(R.id.link_contact);
            MenuItem unlinkItem = menu.findItem(R.id.unlink_contact);
            
            long idContact = -1;
            // A missing or non-numeric idcontact leaves -1, since Long.parseLong throws
            // NumberFormatException for both.
            try { idContact = Long.parseLong(child.get("idcontact")); } catch (NumberFormatException nfe) {}
            if (idContact <= 0) {
                linkItem.setVisible(true);
                syncItem.setVisible(false);
                unlinkItem.setVisible(false);
            } else {
                linkItem.setVisible(false);
                syncItem.setVisible(true);
                unlinkItem.setVisible(true);            	
            }
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		ExpandableListContextMenuInfo info = (ExpandableListContextMenuInfo) item.getMenuInfo();
		// info.id is the row id of the pressed child, which is also the member id passed to every
		// action below.
		int id = (int) info.id;
		if (item.getItemId() == R.id.delete_member) {
			deleteMember(id);
		} else if (item.getItemId() == R.id.edit_member) {
			editMember(id);
		} else if (item.getItemId() == R.id.link_contact) {
			// Kept so onActivityResult links the picked contact to this member.
			mMemberSelectedId = id;
            Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
            startActivityForResult(intent, RESULT_PICK_CONTACT);
		} else if (item.getItemId() == R.id.unlink_contact) {
			// Unlinking stores -1 and an empty lookup key, then requeries right away because the
			// update has already run.
			ContentValues values = new ContentValues();
			values.put("idcontact", -1);
			values.put("lookupkey", "");				
			Members.updateMember(getApplicationContext(), id, values);
			new QueryMembersTask().execute(this);
		} else if (item.getItemId() == R.id.sync_contact) {
			// A contact id of -1 keeps each member's stored contact id during the sync.
			syncMembers(Members.getMemberCursor(getApplicationContext(), (long)id), -1);
		} else if (item.getItemId() == R.id.menu_item_presence) {
            Intent i = new Intent();
            i.setClass(this, MemberPresenceListActivity.class);
            i.putExtra("ID_MEMBER", (long)id);
            startActivity(i);
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Reads every row into a Member and closes the cursor, so callers must not use it afterwards.
	 * A null or empty cursor produces zero members, which leads to the "none found" dialog.
	 */
	private void syncMembers(Cursor c, long idContact) {
		ArrayList<Member> members = new ArrayList<Member>();
		// Build a member for each row; a positive contact id overrides the stored one
		if (c != null && c.moveToFirst()) {
			do {
				Member member = new Member(c);
				if (idContact>0)
					member.idContact = idContact;
				members.add(member);
			} while (c.moveToNext());
		}
		if (c != null) {
			c.close();
		}

		syncMembers(members.toArray(new Member[0]), idContact);
	}

	/**
	 * With members, asks for confirmation and only OK starts SyncContactsTask; cancel just closes
	 * the dialog. With none, shows an informational dialog that cannot be dismissed by back.
	 */
	private void syncMembers(final Member[] members, final long idContact) {
		if (members.length > 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.sync_contacts_confirm);
			builder.setTitle(R.string.info_title);
			builder.setIcon(android.R.drawable.ic_dialog_info);
			builder.setCancelable(true)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog, int id) {
									SyncContactsTask syncTask = new SyncContactsTask(MemberExpandableListActivity.this);
									// Set before execute so onTaskExecuted sees the flag when this
									// task reports completion.
									requeryMembersOnFinish = true;
									syncTask.addTaskListener(MemberExpandableListActivity.this);
									syncTask.execute(members);
                                    dialog.dismiss();
								}
							})
					.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog, int id) {
									dialog.dismiss();
								}
							});
			AlertDialog alert = builder.create();
			alert.show();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.sync_contacts_none_found);
			builder.setTitle(R.string.info_title);
			builder.setIcon(android.R.drawable.ic_dialog_info);
			builder.setCancelable(false).setPositiveButton(
					android.R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}
	
	/**
	 * Ignores null, closed cursors and a finishing activity. Grouping assumes rows arrive ordered
	 * by member type, otherwise one type splits into several groups. For types A, A, B the groups
	 * are A with _id 1 and B with _id 2, and the children are [[row1, row2], [row3]]. Each child
	 * map holds every QUERY_COLUMNS value as a string.
	 */
	@Override
    public void onPostQuery(Cursor results) {
        if (results!=null) {
        	
            if (!isFinishing() && !results.isClosed()) {
            	ArrayList<HashMap<String,String>> groupData = new ArrayList<HashMap<String,String>>();
            	ArrayList<ArrayList<HashMap<String,String>>> childData = new ArrayList<ArrayList<HashMap<String,String>>>();
            	ArrayList<HashMap<String,String>> curChildList = new ArrayList<HashMap<String,String>>();
            	HashMap<String,String> curGroupMap = new HashMap<String,String>();
            	String lastMemberType = "" ;
            	int groupIndex = 0;
            	if (results.moveToFirst()) {
            		// Rows are grouped by member type (column 3); a new group starts whenever it changes
            		do { 
            			String memberType = results.getString(MemberColumns.MEMBER_TYPE_INDEX);
            			if (!lastMemberType.equals(memberType)) {
            				++groupIndex;
            				curGroupMap = new HashMap<String,String>();
            				curGroupMap.put("_id", Integer.toString(groupIndex));
            				curGroupMap.put("type", memberType);
            				groupData.add(curGroupMap);
            				// The previous group's children are appended only when a new group
            				// starts, keeping the i-th child list aligned with the i-th group.
            				if (curChildList.size() > 0) {
            	            	childData.add(curChildList);
            	            	curChildList = new ArrayList<HashMap<String,String>>();
            				}
	            			lastMemberType = memberType;
            			}
            			HashMap<String,String> curChildMap = new HashMap<String,String>();
            			for (int i=0; i<MemberColumns.QUERY_COLUMNS.length; i++) {
            				curChildMap.put(MemberColumns.QUERY_COLUMNS[i], results.getString(results.getColumnIndex(MemberColumns.QUERY_COLUMNS[i])));
            			}
            			curChildList.add(curChildMap);
            		} while (results.moveToNext());
                	// Flushes the last group, which no type change would otherwise close.
                	if (curChildList.size() > 0) {
		            	childData.add(curChildList);
					}
            	}
            	// A new adapter replaces the old one on every query instead of updating it.
            	mMemberAdapter = createMemberExpandableAdapter(getApplicationContext(),
            			mMemberListView, groupData, childData);
                mMemberListView.setAdapter(mMemberAdapter);
            	this.setProgressBarIndeterminateVisibility(false);
                makeListShown();
                // Saved state is applied once and then dropped, so later queries keep the current
                // scroll position and expansion.
                if (mMemberListState != null) {
                    mMemberListView.onRestoreInstanceState(mMemberListState);
                    if (mMemberListHasFocus) {
                        mMemberListView.requestFocus();
                    }
                    mMemberListHasFocus = false;
                    mMemberListState = null;
                }
            }
            // The cursor is closed here even when the activity is finishing and nothing was built.
            if (results!=null && !results.isClosed()) {
                results.close();
            }
        }
    }
	
	/**
	 * Subclass hook for supplying a different adapter over the same group and child data.
	 */
	protected MemberExpandableAdapter createMemberExpandableAdapter(Context context, ExpandableListView listView, ArrayList<HashMap<String,String>> groupData,
        	ArrayList<ArrayList<HashMap<String,String>>> childData) {
		MemberExpandableAdapter adapter = new MemberExpandableAdapter(context, mMemberListView, groupData,
        			childData);
		return adapter;
	}
	
    /**
     * Swaps the progress view for the list once data has arrived.
     */
    public void makeListShown() {
        mMemberListView.setVisibility(View.VISIBLE);
        mProgressContainer.setVisibility(View.GONE);
    }

	@Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        try {
        	// Any failure to set the 32-bit window format is logged and otherwise ignored.
        	getWindow().setFormat(PixelFormat.RGBA_8888);
        } catch(Exception e) {
    		Log.e(getClass().getName(), e.getMessage());
        }
    }

	@Override
	protected void onResume() {
		// Reloads after returning from the member editor; the flag is cleared whether or not it
		// was set.
		if (requeryMembersOnResume) {
			new QueryMembersTask().execute(this);
		}
		requeryMembersOnResume = false;
		super.onResume();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled picks skip all work, but the selection is still reset below so a stale id is
		// not reused by a later pick.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case RESULT_PICK_CONTACT:
				Uri contactData = data.getData();
				// The picked contact URI is queried only for its _ID column value.
				Cursor c = managedQuery(contactData, null, null, null, null);
				if (c != null && c.moveToFirst()) {
					long idContact = c.getLong(c.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
					// A positive selected id links the picked contact to that existing member.
					// Otherwise a new member is built for the current team. Either way the list is
					// requeried once the sync task reports completion.
					if (mMemberSelectedId>0) {
						syncMembers(Members
								.getMemberCursor(
										getApplicationContext(),
										mMemberSelectedId), idContact);						
					} else {
						// A new member carries only the team and the picked contact;
						// SyncContactsTask receives it in a one-element array.
						Member member = new Member();
						member.idTeam = mTeamId;
						member.idContact = idContact;
						syncMembers(new Member[]{member}, idContact);
					}
				}
				if (c != null) {
					// The cursor is released from activity management before closing, so the
					// activity does not touch a closed cursor later.
					stopManagingCursor(c);
					c.close();
				}
				break;
			default:
				break;
			}
		}
		mMemberSelectedId = -1;
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void addNewMember() {
        Intent i = new Intent();
        i.setClass(this, MemberEditActivity.class);
        i.putExtra(EXTRA_ID_TEAM, mTeamId);
        startActivity(i);
        // Flag set so onResume reloads the list after the editor returns.
        requeryMembersOnResume = true;
	}

	public void editMember(long memberId) {
        Intent i = new Intent();
        i.setClass(this, MemberEditActivity.class);
        i.putExtra(MemberEditActivity.EXTRA_ID_MEMBER, memberId);
        startActivity(i);
        requeryMembersOnResume = true;
	}

	/**
	 * Deletes immediately, without confirmation, clears the selection and reloads the list.
	 */
	public void deleteMember(long memberId) {
		Members.deleteMember(getApplicationContext(), memberId);
		mMemberSelectedId = -1;
		mMemberListView.setSelection(-1);
		new QueryMembersTask().execute(this);
	}

	/**
	 * Only a SyncContactsTask completion with the flag set causes a requery. Clearing the flag
	 * first means each sync leads to exactly one reload.
	 */
	@Override
	public void onTaskExecuted(AsyncTask task, Object result) {
		if (task instanceof SyncContactsTask) {
			if (requeryMembersOnFinish) {
				requeryMembersOnFinish = false;
				new QueryMembersTask().execute(this);
			}
		}
	}

	/**
	 * Sync progress is not displayed.
	 */
	@Override
	public void onProgressUpdate(int progress) {
	}

	@Override
	public void onMaximumUpdate(int max) {
	}

	/**
	 * Team taken from the launching intent, or -1 when none was given.
	 */
	@Override
	public long getTeamId() {
		return mTeamId;
	}

	/**
	 * No extra filter is added beyond the team id.
	 */
	@Override
	public String getWhereClause() {
		return null;
	}

}

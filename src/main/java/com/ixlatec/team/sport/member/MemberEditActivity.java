/*
 * Edits one team member: a new one when the intent carries no member id (a team id is then
 * required), or an existing one loaded from the database with its addresses, phones, emails and
 * links. Each child record is shown as a TableRow inflated into one of four tables. These rows are
 * the only in-memory copy of the children, and save() reads them back. Saving inserts or updates
 * the member row. For an existing member it then deletes every stored address, phone, email and
 * link and inserts one record per filled row, so the screen replaces what was stored.
 */
package com.ixlatec.team.sport.member;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewParent;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.ixlatec.team.sport.R;
import com.ixlatec.team.sport.log.Log;
import com.ixlatec.team.sport.memberaddress.MemberAddress;
import com.ixlatec.team.sport.memberaddress.MemberAddresses;
import com.ixlatec.team.sport.memberemail.MemberEmail;
import com.ixlatec.team.sport.memberemail.MemberEmailPicker;
import com.ixlatec.team.sport.memberemail.MemberEmails;
import com.ixlatec.team.sport.memberlink.MemberLink;
import com.ixlatec.team.sport.memberlink.MemberLinks;
import com.ixlatec.team.sport.memberphone.MemberPhone;
import com.ixlatec.team.sport.memberphone.MemberPhones;
import com.ixlatec.team.sport.memberpresence.MemberPresenceListActivity;
import com.ixlatec.team.sport.util.CommonDataKindsLib;
import com.ixlatec.team.sport.util.DateTimeLib;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Serves as the click listener for the OK and Cancel buttons, the add icons, the row remove icons
 * and link names, and onClick tells them apart by view id.
 */
public class MemberEditActivity extends Activity implements View.OnClickListener {
	
	/**
	 * Tag used by Log.e when onClick catches an exception.
	 */
	public final static String TAG = "MemberEditActivity";
	
	/**
	 * Intent extra keys. The member id is read in onCreate and returned with the OK result. It is
	 * also passed to the presence list and to a nested editor. The team id is read here and passed
	 * on to MemberPicker.
	 */
	public final static String EXTRA_ID_MEMBER = "ID_MEMBER";
	public final static String EXTRA_ID_TEAM = "ID_TEAM";
	
	Spinner mMemberType;
	EditText mMemberShirt;
	EditText mMemberName;
	EditText mMemberNotes;
	EditText mMemberActiveFrom;
	EditText mMemberActiveTo;
	EditText mMemberPosition1;
	EditText mMemberPosition2;
	EditText mMemberPosition3;
	TableLayout mMemberAddresses;
	ImageView mAddAddress;
	TableLayout mMemberPhones;
	ImageView mAddPhone;
	TableLayout mMemberEmails;
	ImageView mAddEmail;
	TableLayout mMemberLinks;
	ImageView mAddLink;
	ImageView mActiveFromButton;
	ImageView mActiveToButton;
	TextView mInfo;

	Button mOkButton;
	Button mCancelButton;

	/**
	 * Spinner adapters that the get...Adapter methods build on first use; one adapter is shared by
	 * every row of its table.
	 */
	ArrayAdapter<String> mAddressTypesAdapter = null;
	ArrayAdapter<String> mPhoneTypesAdapter = null;
	ArrayAdapter<String> mEmailTypesAdapter = null;
	ArrayAdapter<CharSequence> mLinkSourceTypesAdapter = null;
	ArrayAdapter<CharSequence> mLinkDestTypesAdapter = null;

	/**
	 * Stays -1 until the member exists in the database, and save() then sets it to the inserted
	 * id. Link rows built before the first save hold -1 for this member.
	 */
	private long mMemberId = -1;
	/**
	 * Comes from the intent for a new member and from the member row when editing. save() refuses
	 * to insert a member without it.
	 */
	private long mTeamId = -1;
	/**
	 * Dates as strings made by DateTimeLib.formatSQLiteDate. Null or empty means no date, and
	 * save() stores that as null.
	 */
	private String mActiveFrom = null;
	private String mActiveTo = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.member_edit);

		mMemberType = (Spinner)findViewById(R.id.member_type);
		mMemberShirt = (EditText)findViewById(R.id.member_shirt);
		mMemberName = (EditText)findViewById(R.id.member_name);
		mMemberNotes = (EditText)findViewById(R.id.member_notes);
		mMemberActiveFrom = (EditText)findViewById(R.id.member_activefrom);
		mMemberActiveTo = (EditText)findViewById(R.id.member_activeto);
		mMemberPosition1 = (EditText)findViewById(R.id.member_position1);
		mMemberPosition2 = (EditText)findViewById(R.id.member_position2);
		mMemberPosition3 = (EditText)findViewById(R.id.member_position3);
		mMemberAddresses = (TableLayout)findViewById(R.id.member_addresses);
		mAddAddress = (ImageView)findViewById(R.id.add_address);
		mAddAddress.setOnClickListener(this);
		mMemberPhones = (TableLayout)findViewById(R.id.member_phones);
		mAddPhone = (ImageView)findViewById(R.id.add_phone);
		mAddPhone.setOnClickListener(this);
		mMemberEmails = (TableLayout)findViewById(R.id.member_emails);
		mAddEmail = (ImageView)findViewById(R.id.add_email);
		mAddEmail.setOnClickListener(this);
		mMemberLinks = (TableLayout)findViewById(R.id.member_links);
		mAddLink = (ImageView)findViewById(R.id.add_link);
		mAddLink.setOnClickListener(this);
		// The rows' views share their ids from row to row, so their state is not saved: one row's
		// text would come back in every row. The rows are built again in onCreate.
		mMemberAddresses.setSaveFromParentEnabled(false);
		mMemberPhones.setSaveFromParentEnabled(false);
		mMemberEmails.setSaveFromParentEnabled(false);
		mMemberLinks.setSaveFromParentEnabled(false);
		mActiveFromButton = (ImageView)findViewById(R.id.member_activefrom_button);
		mActiveFromButton.setOnClickListener(this);
		mActiveToButton = (ImageView)findViewById(R.id.member_activeto_button);
		mActiveToButton.setOnClickListener(this);
		mInfo = (TextView)findViewById(R.id.info);
		
		mOkButton = (Button)findViewById(R.id.okayButton);
		mOkButton.setOnClickListener(this);
		mCancelButton = (Button)findViewById(R.id.cancelButton);
		mCancelButton.setOnClickListener(this);
		
		// Missing extras default to -1, which selects the new-member branch below.
		mMemberId = getIntent().getLongExtra(EXTRA_ID_MEMBER, -1);
		
		mTeamId = getIntent().getLongExtra(EXTRA_ID_TEAM, -1);
		
		if(mMemberId < 0) {
			String defaultname = null;

			// After recreation the name kept by onSaveInstanceState is reused, so the user's edit
			// survives and no fresh name is computed.
			if(savedInstanceState != null) {
				defaultname = savedInstanceState.getString("defaultname");
			} else {
				defaultname = makeMemberName();
			}
	
			// Nothing can be created without a name or a team, so the screen closes at once.
			// makeMemberName returns null when its cursor is null.
			if(defaultname == null || mTeamId < 0) {
				finish();
				return;
			}
			
			mMemberType.setSelection(0);
			mMemberName.setText(defaultname);
			mMemberName.setSelection(defaultname.length());
			// The shirt watcher is attached only on the new-member branch. It toggles the OK
			// button and the duplicate-shirt notice.
			mMemberShirt.addTextChangedListener(mTextWatcher);
			
			// A new member is active from today; active-to stays empty.
			mActiveFrom = DateTimeLib.formatSQLiteDate(new Date());
			updateActiveFromDate();
			
		} else {
			Cursor cursor = Members.getMemberCursor(getApplicationContext(), mMemberId);
			if(cursor != null) {
				// Puts the cursor on its first row if it is not on one, because the column reads
				// below expect one current row.
				if(cursor.isBeforeFirst() || cursor.isAfterLast()) {
					cursor.moveToFirst();
				}
				
				mTeamId = cursor.getLong(MemberColumns.MEMBER_ID_TEAM_INDEX);
				mMemberType.setSelection(cursor.getInt(MemberColumns.MEMBER_TYPE_INDEX));
				mMemberShirt.setText(cursor.getString(MemberColumns.MEMBER_SHIRT_INDEX));
				mMemberName.setText(cursor.getString(MemberColumns.MEMBER_NAME_INDEX));
				mMemberPosition1.setText(cursor.getString(MemberColumns.MEMBER_POSITION1_INDEX));
				mMemberPosition2.setText(cursor.getString(MemberColumns.MEMBER_POSITION2_INDEX));
				mMemberPosition3.setText(cursor.getString(MemberColumns.MEMBER_POSITION3_INDEX));
				mMemberNotes.setText(cursor.getString(MemberColumns.MEMBER_NOTES_INDEX));
				mActiveFrom = cursor.getString(MemberColumns.MEMBER_ACTIVE_FROM_INDEX);
				mActiveTo = cursor.getString(MemberColumns.MEMBER_ACTIVE_TO_INDEX);
				updateActiveFromDate();
				updateActiveToDate();
				
				// Each child cursor below is walked from its first row until past the last. Every
				// record becomes one table row through the matching add method, and the cursor is
				// closed afterwards.
				if(mMemberId >= 0) {
					Cursor cur = MemberAddresses.getMemberAddressCursorByMember(getApplicationContext(), mMemberId);
					if(cur != null) {
						if(cur.isBeforeFirst() || cur.isAfterLast()) {
							cur.moveToFirst();
						}
						
						while(!cur.isAfterLast()) {
							addAddress(new MemberAddress(cur));
							cur.moveToNext();
						}
						cur.close();
					}
				}

				if(mMemberId >= 0) {
					Cursor cur = MemberPhones.getMemberPhoneCursorByMember(getApplicationContext(), mMemberId);
					if(cur != null) {
						if(cur.isBeforeFirst() || cur.isAfterLast()) {
							cur.moveToFirst();
						}
						
						while(!cur.isAfterLast()) {
							addPhone(new MemberPhone(cur));
							cur.moveToNext();
						}
						cur.close();
					}
				}

				if(mMemberId >= 0) {
					Cursor cur = MemberEmails.getMemberEmailCursorByMember(getApplicationContext(), mMemberId);
					if(cur != null) {
						if(cur.isBeforeFirst() || cur.isAfterLast()) {
							cur.moveToFirst();
						}
						
						while(!cur.isAfterLast()) {
							addEmail(new MemberEmail(cur));
							cur.moveToNext();
						}
						cur.close();
					}
				}

				if(mMemberId >= 0) {
					// Links are read twice: first where this member is the source, then where it
					// is the destination. The isSource flag lets each row use the matching type
					// labels and show the other member's name.
					Cursor cur = MemberLinks.getMemberLinkCursorBySourceMember(getApplicationContext(), mMemberId);
					if(cur != null) {
						if(cur.isBeforeFirst() || cur.isAfterLast()) {
							cur.moveToFirst();
						}
						
						while(!cur.isAfterLast()) {
							addLink(new MemberLink(cur), true);
							cur.moveToNext();
						}
						cur.close();
					}
					cur = MemberLinks.getMemberLinkCursorByDestMember(getApplicationContext(), mMemberId);
					if(cur != null) {
						if(cur.isBeforeFirst() || cur.isAfterLast()) {
							cur.moveToFirst();
						}
						
						while(!cur.isAfterLast()) {
							addLink(new MemberLink(cur), false);
							cur.moveToNext();
						}
						cur.close();
					}
				}

				cursor.close();
			}

		}
		
	}

	/**
	 * Returns column 0 (the id) of the first member of mTeamId with this shirt, or -1 when there
	 * is none or the cursor is null.
	 */
	private long idForMember(String shirt) {
		long retId = -1; 
		Cursor cursor = Members.getMemberCursor(this, mTeamId, shirt);
		if(cursor != null) {
			cursor.moveToFirst();
			if(!cursor.isAfterLast()) {
				retId = cursor.getLong(0);
			}
			cursor.close();
		}
		
		return retId;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The fields and open dialogs keep their state. The name is also kept so onCreate can
		// restore it after recreation instead of calling makeMemberName() again.
		super.onSaveInstanceState(outState);
		outState.putString("defaultname", mMemberName.getText().toString());
	}

	/**
	 * Builds the first name from the template, filled with 1, 2, 3 and so on, that matches none of
	 * the queried names, ignoring case. Each match advances the counter, and another full pass
	 * over the cursor follows. The loop stops after a pass that finds no match, and the result is
	 * null if the cursor is null. For example, with a template giving "M 1", "M 2"… and names "m
	 * 2" then "M 1", pass one moves to "M 2", pass two moves to "M 3", and pass three returns "M
	 * 3".
	 */
	private String makeMemberName() {
		String membername = null, suggestedname = null;
		boolean found = false;
		int count = 1;
		
		String template = getString(R.string.new_member_name_template);
		
		String[] projection = new String[] {
			"name"
		};

		String selection = "name != ''";

		String[] selectionArgs = null;

		Cursor cursor = Members.getMemberCursor(this, projection, selection, selectionArgs);
		if(cursor != null) {
			suggestedname = String.format(template, count++);
			while(!found) {
				found = true;
				cursor.moveToFirst();
				while(!cursor.isAfterLast()) {
					membername = cursor.getString(0);
					if(membername.compareToIgnoreCase(suggestedname) == 0 ) {
						found = false;
						suggestedname = String.format(template, count++);
					}
					cursor.moveToNext();
				}
			}
			cursor.close();
		}
		return suggestedname;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.member_options_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		
		// Opens the presence list for this member. For a member not yet saved, the id passed is
		// -1.
		if(item.getItemId() == R.id.menu_item_presence) {
			Intent intent = new Intent();
			intent.setClass(this, MemberPresenceListActivity.class);
			intent.putExtra(EXTRA_ID_MEMBER, mMemberId);
			startActivity(intent);
			result = true;
		} else {
			result = super.onOptionsItemSelected(item);
		}
		
		return result;
	}

	@Override
	public void onClick(View view) {
		// Any exception thrown while a click is handled lands in the catch below, which shows its
		// message in a dialog. That includes save()'s required-name error. finish() is then
		// skipped, so the user can correct the input.
		try {
			int id = view.getId();
			
			if(id == R.id.okayButton) {
				// save() runs first so that the returned extra carries the id assigned on insert.
				save();
				setResult(RESULT_OK, new Intent().putExtra(EXTRA_ID_MEMBER, mMemberId));
				finish();
			} else if(id == R.id.cancelButton) {
				finish();
			} else if(id == R.id.add_address) {
				addAddress(new MemberAddress());
			} else if(id == R.id.add_phone) {
				addPhone(new MemberPhone());
			} else if(id == R.id.add_email) {
				addEmail(new MemberEmail());
			} else if(id == R.id.add_link) {
				// Members to link are chosen in MemberPicker for this team, and the selection
				// comes back in onActivityResult.
				Intent aIntent = new Intent(this, MemberPicker.class);
				aIntent.putExtra(EXTRA_ID_TEAM, mTeamId);
				startActivityForResult(aIntent, ACTIVITY_RESULT_PICK_MEMBER);
			} else if(id == R.id.phone_remove || id == R.id.email_remove || id == R.id.link_remove) {
				// Phone, email and link remove icons are direct children of their TableRow, so one
				// getParent() reaches the row to drop. The removal is stored only when saving.
				TableRow row = (TableRow)view.getParent();
				((TableLayout)row.getParent()).removeView(row);
			} else if(id == R.id.address_remove) {
				// The address remove icon sits deeper inside its row, so the parents are walked up
				// to the first TableRow.
				ViewParent parent = view.getParent();
				while(parent != null && !(parent instanceof TableRow)) {
					parent = parent.getParent();
				}
				if(parent != null && parent instanceof TableRow) {
					TableRow row = (TableRow)parent;
					((TableLayout)row.getParent()).removeView(row);
				}
			} else if(id == R.id.member_activefrom_button) {
				showDialog(DIALOG_ACTIVEFROM);
			} else if(id == R.id.member_activeto_button) {
				showDialog(DIALOG_ACTIVETO);
			} else if(id == R.id.link_name) {
				// A click on a linked member's name finds its row and reads that row's id text
				// views to get the other member. That is the destination, or the source when the
				// destination is this member.
				ViewParent parent = view.getParent();
				while(parent != null && !(parent instanceof TableRow)) {
					parent = parent.getParent();
				}
				if(parent != null && parent instanceof TableRow) {
					TableRow row = (TableRow)parent;
					long linkMemberId = Long.parseLong(((TextView)row.findViewById(R.id.link_member_dest)).getText().toString());
					if(linkMemberId == mMemberId) {
						linkMemberId = Long.parseLong(((TextView)row.findViewById(R.id.link_member_source)).getText().toString());
					}
					// If both ids are this member, nothing is opened and no dialog appears.
					if(linkMemberId != mMemberId) {
						final long openMemberId = linkMemberId;
						final TableRow removeMemberLinkRow = row;
						// entries and values are parallel resource arrays. The checked position
						// indexes values: "1" opens the other member in a new editor, and "2"
						// removes the row from the table.
						final String[] entries = getResources().getStringArray(R.array.member_link_action_entries);
						final String[] values = getResources().getStringArray(R.array.member_link_action_values);
						final String linkName = ((TextView)row.findViewById(R.id.link_name)).getText().toString();
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
				        builder.setTitle(linkName)
				        		.setSingleChoiceItems(entries, 0, null)
				               .setCancelable(false)
				               .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				                   public void onClick(DialogInterface dialog, int id) {
				                        dialog.cancel();
				                   }
				               })
				               .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						               public void onClick(DialogInterface dialog, int id) {
						            	   // The list starts with item 0 checked, so a valid
						            	   // position is read even if the user taps nothing.
						            	   int position = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
						            	   String value = values[position];
						            	   if("1".equals(value)) {
							    				Intent aIntent = new Intent(MemberEditActivity.this, MemberEditActivity.class);
							    				aIntent.putExtra(MemberEditActivity.EXTRA_ID_MEMBER, openMemberId);
							    				startActivity(aIntent);
						            	   } else if("2".equals(value)) {
						            		   ((TableLayout)removeMemberLinkRow.getParent()).removeView(removeMemberLinkRow);
						            	   }
							               dialog.dismiss();
						               }
						           });
						    AlertDialog alert = builder.create();
						    alert.show();
					} 
				}
			}
		} catch(Exception e) {
			Log.e(TAG, e);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setMessage(e.getMessage())
		        	.setTitle(R.string.info_title)
	               .setCancelable(false)
	               .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int id) {
	                        dialog.cancel();
	                   }
	               });
	        AlertDialog alert = builder.create();
	        alert.show();
		}
	}

	/**
	 * Ids for the managed date dialogs that showDialog asks for and onCreateDialog builds.
	 */
	private static final int DIALOG_ACTIVEFROM = 0;
	private static final int DIALOG_ACTIVETO = 1;

	/**
	 * Managed dialogs are built once per id. The picker therefore starts at the stored date, or
	 * today when there is none, as it was on first show, and later shows keep the picker's own
	 * state. Each listener stores the picked date and refreshes its text field.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
	    Dialog dialog = null;
	    switch(id) {
	    case DIALOG_ACTIVEFROM:
	    	{
				Date aDate;
				if(mActiveFrom != null && mActiveFrom.length() != 0) {    
					aDate = DateTimeLib.parseSQLiteDate(mActiveFrom);
				} else {
					aDate = new Date();
				}
				
				Calendar dateCal = Calendar.getInstance();
				dateCal.setTime(aDate);
	    		dialog = new DatePickerDialog(this,
	                    new DatePickerDialog.OnDateSetListener() {
							
							@Override
							public void onDateSet(DatePicker view, int year, int monthOfYear,
									int dayOfMonth) {
								// DatePicker's month is zero-based, like Calendar.MONTH, and is
								// passed to formatSQLiteDate as given.
								mActiveFrom = DateTimeLib.formatSQLiteDate(year, monthOfYear, dayOfMonth);
								updateActiveFromDate();
							}

	                    }, dateCal.get(Calendar.YEAR), dateCal.get(Calendar.MONTH), dateCal.get(Calendar.DAY_OF_MONTH));
	    	}
    		break;
	    case DIALOG_ACTIVETO:
			{
				Date aDate;
				if(mActiveTo != null && mActiveTo.length() != 0) {    
					aDate = DateTimeLib.parseSQLiteDate(mActiveTo);
				} else {
					aDate = new Date();
				}

				Calendar dateCal = Calendar.getInstance();
				dateCal.setTime(aDate);
		    	
		    	dialog = new DatePickerDialog(this, 
		                new DatePickerDialog.OnDateSetListener() {
								
							@Override
							public void onDateSet(DatePicker view, int year, int monthOfYear,
							int dayOfMonth) {
							mActiveTo = DateTimeLib.formatSQLiteDate(year, monthOfYear, dayOfMonth);
							updateActiveToDate();
							}
		                    }, dateCal.get(Calendar.YEAR), dateCal.get(Calendar.MONTH), dateCal.get(Calendar.DAY_OF_MONTH));
			}
    		break;
	    }
	    return dialog;
	}

	/**
	 * Request code for the MemberPicker launch, checked in onActivityResult.
	 */
	private static final int ACTIVITY_RESULT_PICK_MEMBER = 1;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each picked id string becomes a new link row with this member as source. The source is
        // -1 while the member is unsaved. Nothing reaches the database until save().
        if(resultCode == RESULT_OK) {
            switch(requestCode) {
                case ACTIVITY_RESULT_PICK_MEMBER: {
                	if(data.hasExtra(MemberEmailPicker.EXTRA_SELECTED_IDS)) {
                		ArrayList<String> selected = data.getStringArrayListExtra(MemberPicker.EXTRA_SELECTED_IDS);
                		for(String destId : selected) {
                			MemberLink link = new MemberLink();
                			link.idMemberSource = mMemberId;
                			link.idMemberDest = Long.parseLong(destId);
                			addLink(link, true);
                		}
                	}
                }
                break;
            }
        }
    }	

    /**
     * Validates before writing anything: a name that is blank after trimming focuses its field and
     * throws the formatted required-field message. The member's text fields are stored trimmed,
     * but the child record fields are stored as typed. The member row is written first, so an
     * inserted member has its id before any child row needs it.
     */
    public void save() throws Exception {
		
		int type, selectedType;
		String shirt, name, position1, position2, position3, notes;
		
		type = mMemberType.getSelectedItemPosition();
		shirt = mMemberShirt.getText().toString().trim();
		name = mMemberName.getText().toString().trim();
		if(name.length() == 0) {
			mMemberName.requestFocus();
			throw new Exception(String.format(getString(R.string.error_required_field), getString(R.string.member_name)));
		}
		position1 = mMemberPosition1.getText().toString().trim();
		position2 = mMemberPosition2.getText().toString().trim();
		position3 = mMemberPosition3.getText().toString().trim();
		notes = mMemberNotes.getText().toString().trim();

		ContentValues values = null;
		
		values = new ContentValues();
		
		values.put("type", type);
		values.put("shirt", shirt);
		values.put("name", name);
		values.put("position1", position1);
		values.put("position2", position2);
		values.put("position3", position3);
		values.put("notes", notes);
		// Empty dates are stored as null rather than as an empty string.
		values.put("activefrom", mActiveFrom == null || mActiveFrom.length() <= 0 ? null : mActiveFrom);
		values.put("activeto", mActiveTo == null || mActiveTo.length() <= 0 ? null : mActiveTo);
		
		/*
		 * Save member
		 */
		if(mMemberId < 0) {
			// An insert needs a team to attach the member to.
			if(mTeamId < 0) {
				throw new Exception("Application error: No team to assign the member to.");
			}
			values.put("idteam", mTeamId);
			mMemberId = Members.insertMember(this.getApplicationContext(), values);
		} else {
			// Children are not compared with what is stored. The update is followed by deleting
			// all of this member's children, and every row below is then inserted again. Rows
			// removed on screen therefore disappear, and unchanged ones get new records.
			Members.updateMember(this.getApplicationContext(), mMemberId, values);
			
			// Delete all addresses, phones, emails and links
			MemberAddresses.deleteMemberAddresses(this.getApplicationContext(), mMemberId);
			MemberPhones.deleteMemberPhones(this.getApplicationContext(), mMemberId);
			MemberEmails.deleteMemberEmails(this.getApplicationContext(), mMemberId);
			MemberLinks.deleteMemberLinks(this.getApplicationContext(), mMemberId);
		}
		
		/*
		 * Save address
		 */
		int childCount = mMemberAddresses.getChildCount();
		// Rows without a street1 field are skipped. A row is saved when any of its six text fields
		// holds text.
		for(int i = 0; i < childCount; i++) {
			EditText addressStreet1;
			TableRow row = (TableRow)mMemberAddresses.getChildAt(i);
			View view = row.findViewById(R.id.address_street1);
			if(view != null) {
				Spinner addressType = (Spinner)row.findViewById(R.id.address_type);
				addressStreet1 = (EditText)view;
				EditText addressStreet2 = (EditText)row.findViewById(R.id.address_street2);
				EditText addressZip = (EditText)row.findViewById(R.id.address_zip);
				EditText addressCity = (EditText)row.findViewById(R.id.address_city);
				EditText addressState = (EditText)row.findViewById(R.id.address_state);
				EditText addressCountry = (EditText)row.findViewById(R.id.address_country);
				if(addressStreet1.getText().length() > 0
						|| addressStreet2.getText().length() > 0
						|| addressZip.getText().length() > 0
						|| addressCity.getText().length() > 0
						|| addressState.getText().length() > 0
						|| addressCountry.getText().length() > 0) {
					selectedType = addressType.getSelectedItemPosition();
					// The spinner position indexes the address type map's key set, which is in the
					// same order the adapter was filled. For example, with keys 1, 2, 3, position
					// 1 stores type 2. No selection (-1) stores 0.
					int typeId = (selectedType == -1) ? 0 : (Integer)CommonDataKindsLib.getAddressTypes(this).keySet().toArray()[selectedType];
					values = new ContentValues();
					values.put("idmember", mMemberId);
					values.put("type", typeId);
					values.put("street1", addressStreet1.getText().toString());
					values.put("street2", addressStreet2.getText().toString());
					values.put("zip", addressZip.getText().toString());
					values.put("city", addressCity.getText().toString());
					values.put("state", addressState.getText().toString());
					values.put("country", addressCountry.getText().toString());
					MemberAddresses.insertMemberAddress(this.getApplicationContext(), values);
				}
			}
		}
		
		/*
		 * Save phone
		 */
		childCount = mMemberPhones.getChildCount();
		// A phone row is saved only when its number is non-empty, and its type is mapped as for
		// addresses.
		for(int i = 0; i < childCount; i++) {
			EditText phoneNumber;
			TableRow row = (TableRow)mMemberPhones.getChildAt(i);
			View view = row.findViewById(R.id.phone_number);
			if(view != null) {
				phoneNumber = (EditText)view;
				Spinner phoneType = (Spinner)row.findViewById(R.id.phone_type);
				if(phoneNumber.getText().length() > 0 ) {
					selectedType = phoneType.getSelectedItemPosition();
					int typeId = (selectedType == -1) ? 0 : (Integer)CommonDataKindsLib.getPhoneTypes(this).keySet().toArray()[selectedType];
					values = new ContentValues();
					values.put("idmember", mMemberId);
					values.put("type", typeId);
					values.put("phone", phoneNumber.getText().toString());
					MemberPhones.insertMemberPhone(this.getApplicationContext(), values);
				}
			}
		}
		
		/*
		 * Save email
		 */
		childCount = mMemberEmails.getChildCount();
		// An email row is saved only when its address is non-empty, and its type is mapped from
		// the email type key set.
		for(int i = 0; i < childCount; i++) {
			EditText emailAddress;
			TableRow row = (TableRow)mMemberEmails.getChildAt(i);
			View view = row.findViewById(R.id.email_address);
			if(view != null) {
				emailAddress = (EditText)view;
				Spinner emailType = (Spinner)row.findViewById(R.id.email_type);
				if(emailAddress.getText().length() > 0) {
					selectedType = emailType.getSelectedItemPosition();
					int typeId = (selectedType == -1) ? 0 : (Integer)CommonDataKindsLib.getEmailTypes(this).keySet().toArray()[selectedType];
					values = new ContentValues();
					values.put("idmember", mMemberId);
					values.put("type", typeId);
					values.put("email", emailAddress.getText().toString());
					MemberEmails.insertMemberEmail(this.getApplicationContext(), values);
				}
			}
		}
		
		/*
		 * Save link
		 */
		childCount = mMemberLinks.getChildCount();
		String[] sourceTypesEntries = getResources().getStringArray(R.array.member_link_source_entries);
		String[] destTypesEntries = getResources().getStringArray(R.array.member_link_dest_entries);
		for(int i = 0; i < childCount; i++) {
			View viewSource;
			View viewDest;
			TableRow row = (TableRow)mMemberLinks.getChildAt(i);
			viewSource = row.findViewById(R.id.link_member_source);
			viewDest = row.findViewById(R.id.link_member_dest);
			if(viewSource != null && viewDest != null) {
				TextView linkSourceId  = (TextView)viewSource;
				TextView linkDestId  = (TextView)viewDest;
				Spinner linkType = (Spinner)row.findViewById(R.id.link_type);
				// Both id texts must be set. The stored link type is the spinner position itself,
				// not a map key.
				if(linkSourceId.getText().length() > 0 && linkDestId.getText().length() > 0) {
					selectedType = linkType.getSelectedItemPosition();
					int typeId = (selectedType == -1) ? 0 : selectedType;
					// A negative id stands for this member before it was first saved
					long idMemberSource = Long.parseLong(linkSourceId.getText().toString()) < 0 ? mMemberId : Long.parseLong(linkSourceId.getText().toString());
					long idMemberDest = Long.parseLong(linkDestId.getText().toString()) < 0 ? mMemberId : Long.parseLong(linkDestId.getText().toString());
					values = new ContentValues();
					values.put("idmembersource", idMemberSource);
					values.put("idmemberdest", idMemberDest);
					values.put("type", typeId);
					MemberLinks.insertMemberLink(this.getApplicationContext(), values);
				}
			}
		}
		
	}
	
	/**
	 * Inflates one address row and fills it from the record. A record with id <= 0 starts at the
	 * first type. Otherwise the position of its type within the key set is selected; a type that
	 * is not found leaves index equal to the size, which falls back to 0. The row is appended
	 * after the table's last child.
	 */
	protected void addAddress(MemberAddress address) {
		TableRow row = (TableRow)getLayoutInflater().inflate (R.layout.memberaddress_row, null);
		
		Spinner addressType = (Spinner)row.findViewById(R.id.address_type);
		addressType.setAdapter(getAddressTypesAdapter());
		if(address.id <= 0) {
			addressType.setSelection(0);
		} else {
			int index = 0;
			for (Integer type : CommonDataKindsLib.getAddressTypes(this).keySet()) {
				if(address.type != type) {
					index++; 
				} else {
					break;
				}
			}
			if(index >= CommonDataKindsLib.getAddressTypes(this).size()) {
				index = 0;
			}
			addressType.setSelection(index);
		}
		
		EditText addressStreet1 = (EditText)row.findViewById(R.id.address_street1);
		addressStreet1.setText(address.street1);
		
		EditText addressStreet2 = (EditText)row.findViewById(R.id.address_street2);
		addressStreet2.setText(address.street2);
		
		EditText addressZip = (EditText)row.findViewById(R.id.address_zip);
		addressZip.setText(address.zip);
		
		EditText addressCity = (EditText)row.findViewById(R.id.address_city);
		addressCity.setText(address.city);
		
		EditText addressState = (EditText)row.findViewById(R.id.address_state);
		addressState.setText(address.state);
		
		EditText addressCountry = (EditText)row.findViewById(R.id.address_country);
		addressCountry.setText(address.country);
		
		ImageView removeAddress = (ImageView)row.findViewById(R.id.address_remove);
		removeAddress.setOnClickListener(this);
		
		mMemberAddresses.addView(row, mMemberAddresses.getChildCount());
	}
	
	/**
	 * Built on first use and then reused. Its entries are the address type map's values in key-set
	 * order, and save() relies on that order to turn a position back into a key.
	 */
	protected ArrayAdapter<String> getAddressTypesAdapter() {
		if(mAddressTypesAdapter == null) {
			mAddressTypesAdapter = new ArrayAdapter<String>(getApplicationContext(), android.R.layout.simple_spinner_item);
			mAddressTypesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			for (Integer add : CommonDataKindsLib.getAddressTypes(this).keySet()) {
				mAddressTypesAdapter.add(CommonDataKindsLib.getAddressTypes(this).get(add));
			}
		}
		return mAddressTypesAdapter;
	}

	/**
	 * Works like addAddress with the phone type map. The row is inserted before the table's last
	 * child, so that child stays at the end.
	 */
	protected void addPhone(MemberPhone phone) {
		TableRow row = (TableRow)getLayoutInflater().inflate (R.layout.memberphone_row, null);
		
		Spinner phoneType = (Spinner)row.findViewById(R.id.phone_type);
		phoneType.setAdapter(getPhoneTypesAdapter());
		if(phone.id <= 0) {
			phoneType.setSelection(0);
		} else {
			int index = 0;
			for (Integer ptype : CommonDataKindsLib.getPhoneTypes(this).keySet()) {
				if(phone.type != ptype) {
					index++; 
				} else {
					break;
				}
			}
			if(index >= CommonDataKindsLib.getPhoneTypes(this).size()) {
				index = 0;
			}
			phoneType.setSelection(index);
		}

		EditText phoneNumber = (EditText)row.findViewById(R.id.phone_number);
		phoneNumber.setText(phone.phone);
		
		ImageView removePhone = (ImageView)row.findViewById(R.id.phone_remove);
		removePhone.setOnClickListener(this);
		
		mMemberPhones.addView(row, mMemberPhones.getChildCount() - 1);
	}

	protected ArrayAdapter<String> getPhoneTypesAdapter() {
		if(mPhoneTypesAdapter == null) {
			mPhoneTypesAdapter = new ArrayAdapter<String>(getApplicationContext(), android.R.layout.simple_spinner_item);
			mPhoneTypesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			for (Integer pt : CommonDataKindsLib.getPhoneTypes(this).keySet()) {
				mPhoneTypesAdapter.add(CommonDataKindsLib.getPhoneTypes(this).get(pt));
			}
		}
		return mPhoneTypesAdapter;
	}
	
	/**
	 * Same as addPhone, using the email type map and the email table.
	 */
	protected void addEmail(MemberEmail email) {
		TableRow row = (TableRow)getLayoutInflater().inflate (R.layout.memberemail_row, null);
		
		Spinner emailType = (Spinner)row.findViewById(R.id.email_type);
		emailType.setAdapter(getEmailTypesAdapter());
		if(email.id <= 0) {
			emailType.setSelection(0);
		} else {
			int index = 0;
			for (Integer ptype : CommonDataKindsLib.getEmailTypes(this).keySet()) {
				if(email.type != ptype) {
					index++; 
				} else {
					break;
				}
			}
			if(index >= CommonDataKindsLib.getEmailTypes(this).size()) {
				index = 0;
			}
			emailType.setSelection(index);
		}

		EditText emailAddress = (EditText)row.findViewById(R.id.email_address);
		emailAddress.setText(email.email);
		
		ImageView removeEmail = (ImageView)row.findViewById(R.id.email_remove);
		removeEmail.setOnClickListener(this);
		
		mMemberEmails.addView(row, mMemberEmails.getChildCount() - 1);
	}

	/**
	 * isSource says whether this member is the link's source. It picks the source or destination
	 * type labels, and it decides which end's name is shown. A stored link selects its type as the
	 * spinner position when that is below the entry count, and otherwise 0.
	 */
	protected void addLink(MemberLink link, boolean isSource) {
		TableRow row = (TableRow)getLayoutInflater().inflate (R.layout.memberlink_row, null);
		
		Spinner linkType = (Spinner)row.findViewById(R.id.link_type);
		linkType.setAdapter(isSource ? getLinkSourceTypesAdapter() : getLinkDestTypesAdapter());
		if(link.id <= 0) {
			linkType.setSelection(0);
		} else {
			String[] entries = getResources().getStringArray(isSource ? R.array.member_link_source_entries : R.array.member_link_dest_entries);
			int index = 0;
			while(index < entries.length && link.type != index) {
				index++;
			}
			if(index >= entries.length) {
				index = 0;
			}
			linkType.setSelection(index);
		}

		// The name is set and made clickable only when the other member's row is found. Otherwise
		// the name stays as inflated and onClick is never called for it.
		Cursor cursor = Members.getMemberCursor(getApplicationContext(), isSource ? link.idMemberDest : link.idMemberSource);
		TextView linkMemberName = (TextView)row.findViewById(R.id.link_name);
		if(cursor != null) {
			if(cursor.moveToFirst()) {
				Member member = new Member(cursor);
				linkMemberName.setText( member.name );
				linkMemberName.setClickable(true);
				linkMemberName.setOnClickListener(this);
			}
			cursor.close();
		}
		
		// Both ids are kept as text in the row, because save() and the link-name click read them
		// back from there.
		TextView linkMemberSource = (TextView)row.findViewById(R.id.link_member_source);
		linkMemberSource.setText(Long.toString(link.idMemberSource));

		TextView linkMemberDest = (TextView)row.findViewById(R.id.link_member_dest);
		linkMemberDest.setText(Long.toString(link.idMemberDest));
		
		ImageView removeLink = (ImageView)row.findViewById(R.id.link_remove);
		removeLink.setOnClickListener(this);
		
		mMemberLinks.addView(row, mMemberLinks.getChildCount() - 1);
	}

	protected ArrayAdapter<String> getEmailTypesAdapter() {
		if(mEmailTypesAdapter == null) {
			mEmailTypesAdapter = new ArrayAdapter<String>(getApplicationContext(), android.R.layout.simple_spinner_item);
			mEmailTypesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			for (Integer et : CommonDataKindsLib.getEmailTypes(this).keySet()) {
				mEmailTypesAdapter.add(CommonDataKindsLib.getEmailTypes(this).get(et));
			}
		}
		return mEmailTypesAdapter;
	}
	
	/**
	 * Link type labels come straight from the string-array resources, so a position equals the
	 * stored type.
	 */
	protected ArrayAdapter<CharSequence> getLinkSourceTypesAdapter() {
		if(mLinkSourceTypesAdapter == null) {
			mLinkSourceTypesAdapter = ArrayAdapter.createFromResource(getApplicationContext(), R.array.member_link_source_entries, android.R.layout.simple_spinner_item);
			mLinkSourceTypesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		}
		return mLinkSourceTypesAdapter;
	}

	protected ArrayAdapter<CharSequence> getLinkDestTypesAdapter() {
		if(mLinkDestTypesAdapter == null) {
			mLinkDestTypesAdapter = ArrayAdapter.createFromResource(getApplicationContext(), R.array.member_link_dest_entries, android.R.layout.simple_spinner_item);
			mLinkDestTypesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		}
		return mLinkDestTypesAdapter;
	}

	/**
	 * Shows the stored date in the device's locale date format, or clears the field when there is
	 * no date.
	 */
	protected void updateActiveFromDate() {
		String text = "";
		if(mActiveFrom != null && mActiveFrom.length() > 0) {
			text = DateFormat.getDateFormat(this).format(DateTimeLib.parseSQLiteDate(mActiveFrom));
		}
		mMemberActiveFrom.setText(text);
	}
	
	protected void updateActiveToDate() {
		String text = "";
		if(mActiveTo != null && mActiveTo.length() > 0) {
			text = DateFormat.getDateFormat(this).format(DateTimeLib.parseSQLiteDate(mActiveTo));
		}
		mMemberActiveTo.setText(text);
	}
	
	/**
	 * Runs on every shirt edit and queries the database each time through idForMember. A blank
	 * shirt disables OK. Otherwise OK is enabled, and the notice appears when the team's first
	 * member with that shirt is not this member.
	 */
	TextWatcher mTextWatcher = new TextWatcher() {
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			boolean showInfo = false;
			String newText = mMemberShirt.getText().toString();
			if(newText.trim().length() == 0) {
				mOkButton.setEnabled(false);
			} else {
				mOkButton.setEnabled(true);
				// An unused shirt gives -1, which equals an unsaved member's id, so no notice is
				// shown in that case.
				if(idForMember(newText) != mMemberId) {
					mInfo.setText(R.string.member_shirt_already_exists);
					showInfo = true;
				}
			}
			if(showInfo) {
				mInfo.setVisibility(View.VISIBLE);
			} else {
				mInfo.setVisibility(View.GONE);
			}
		}

		public void afterTextChanged(Editable s) {
		}
	};

}

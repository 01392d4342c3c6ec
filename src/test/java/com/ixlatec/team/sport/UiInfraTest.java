package com.ixlatec.team.sport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.ixlatec.color.ColorBoxView;
import com.ixlatec.dialog.file.FileDialog;
import com.ixlatec.dialog.folder.FolderDialog;
import com.ixlatec.stub.ContactsProviderStub;
import com.ixlatec.team.sport.contact.ContactCommonDataKindPicker;
import com.ixlatec.team.sport.contact.Contacts;
import com.ixlatec.team.sport.contact.SyncContactsTask;
import com.ixlatec.team.sport.event.EventEditActivity;
import com.ixlatec.team.sport.location.LocationListActivity;
import com.ixlatec.team.sport.location.Locations;
import com.ixlatec.team.sport.member.Member;
import com.ixlatec.team.sport.member.MemberExpandableListActivity;
import com.ixlatec.team.sport.member.Members;
import com.ixlatec.team.sport.memberaddress.MemberAddresses;
import com.ixlatec.team.sport.memberemail.MemberEmailPicker;
import com.ixlatec.team.sport.memberemail.MemberEmails;
import com.ixlatec.team.sport.memberphone.MemberPhonePicker;
import com.ixlatec.team.sport.memberphone.MemberPhones;
import com.ixlatec.team.sport.memberpresence.MemberPresenceListActivity;
import com.ixlatec.team.sport.memberpresence.MemberPresences;
import com.ixlatec.team.sport.uniform.UniformListActivity;
import com.ixlatec.team.sport.uniform.Uniforms;
import com.ixlatec.widget.TriToggleButton;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The dialogs, pickers and list screens that the bigger screens start, driven as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public class UiInfraTest extends TeamCoachTestCase {
	/**
	 * JUnit gives each test a new empty directory and removes it afterwards. The two file-dialog
	 * tests use its root as the start path, so their rows depend only on the entries they create
	 * there.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Scans the adapter from the top and returns the first row whose text contains the label, so
	 * "season" would also match a "season.ics" row listed earlier. When nothing matches it throws
	 * AssertionError, so a bare call doubles as an assertion that the row is listed.
	 */
	private static int position(ListActivity activity, String label) {
		for (int i = 0; i < activity.getListAdapter().getCount(); i++) {
			if (activity.getListAdapter().getItem(i).toString().contains(label)) {
				return i;
			}
		}
		throw new AssertionError(label + " is not listed");
	}

	/**
	 * Goes through the list view's shadow so that the activity's own item-click handling runs, as
	 * for a tap. idle() then runs whatever the click posted, so results and dialogs are in place
	 * when the caller reads them.
	 */
	private static void click(ListActivity activity, int position) {
		shadowOf(activity.getListView()).performItemClick(position);
		idle();
	}

	@Test
	public void fileDialogListsTheMatchingFilesAndReturnsTheChosenOne() throws Exception {
		// Three entries: a file the pattern matches, a file it does not match, and a folder.
		File calendar = folder.newFile("season.ics");
		folder.newFile("notes.txt");
		folder.newFolder("archive");
		FileDialog dialog = start(FileDialog.class, new Intent().putExtra(FileDialog.START_PATH, folder.getRoot().getPath())
				.putExtra(FileDialog.FILENAME_REGEXP, ".*\\.ics"));
		assertEquals(4, dialog.getListAdapter().getCount());
		// The return value is dropped because the call is only there to assert that the folder is
		// listed, even though its name does not match the .ics pattern.
		position(dialog, "archive");
		assertFalse("a file that the pattern does not match is not listed",
				dialog.getListAdapter().getItem(dialog.getListAdapter().getCount() - 1).toString().contains("notes"));
		// Clicking the row marks the file. The select button then finishes with RESULT_OK and puts
		// the file's absolute path under RESULT_PATH, which the two asserts read back.
		click(dialog, position(dialog, "season.ics"));
		dialog.findViewById(com.ixlatec.filedialog.R.id.fdButtonSelect).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
		assertEquals(calendar.getAbsolutePath(), shadowOf(dialog).getResultIntent().getStringExtra(FileDialog.RESULT_PATH));
	}

	@Test
	public void folderDialogCreatesAFolderAndReturnsTheCheckedOne() throws Exception {
		folder.newFolder("exports");
		FolderDialog dialog = start(FolderDialog.class, new Intent().putExtra(FolderDialog.START_PATH, folder.getRoot().getPath()));
		// fdButtonNew opens the name field, and fdButtonCreate then tries to make a folder of that
		// name under the start path.
		dialog.findViewById(com.ixlatec.filedialog.R.id.fdButtonNew).performClick();
		EditText name = (EditText) dialog.findViewById(com.ixlatec.filedialog.R.id.fdEditTextFile);
		name.setText("exports");
		dialog.findViewById(com.ixlatec.filedialog.R.id.fdButtonCreate).performClick();
		// A name that already exists is refused with this toast and nothing is created. The second
		// try, with a new name, makes the directory on disk.
		assertEquals(dialog.getString(com.ixlatec.filedialog.R.string.folder_already_exists), ShadowToast.getTextOfLatestToast());
		name.setText("season");
		dialog.findViewById(com.ixlatec.filedialog.R.id.fdButtonCreate).performClick();
		assertTrue(new File(folder.getRoot(), "season").isDirectory());

		// Row views are built straight from the adapter with getView. Clicking the check box on
		// such a row marks that folder as the one fdButtonSelect returns.
		View row = dialog.getListAdapter().getView(position(dialog, "season"), null, dialog.getListView());
		row.findViewById(com.ixlatec.filedialog.R.id.check).performClick();
		dialog.findViewById(com.ixlatec.filedialog.R.id.fdButtonSelect).performClick();
		assertEquals(new File(folder.getRoot(), "season").getAbsolutePath(),
				shadowOf(dialog).getResultIntent().getStringExtra(FolderDialog.RESULT_PATH));
	}

	@Test
	public void locationAddedThenPickedComesBackById() {
		// The team id goes in as the ID_TEAM extra. The location button starts the location list
		// for a result, and the shadow hands back the intent it used.
		EventEditActivity edit = start(EventEditActivity.class, new Intent().putExtra("ID_TEAM", team("Eagles")));
		edit.findViewById(R.id.event_location_button).performClick();
		Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
		// Robolectric only records started activities and does not launch them, so the test starts
		// the list itself with the captured intent. That intent puts the list in the mode that
		// returns a picked row.
		LocationListActivity list = start(LocationListActivity.class, pick);
		list.findViewById(R.id.add_item).performClick();
		AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog's view holds a group of EditTexts as its first child. Index 0 is the name, 1
		// the first address line and 3 the city, as the asserts on the stored row show.
		ViewGroup fields = (ViewGroup) ((ViewGroup) shadowOf(form).getView()).getChildAt(0);
		((EditText) fields.getChildAt(0)).setText("Stadium");
		((EditText) fields.getChildAt(3)).setText("Springfield");
		form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(1, list.getListAdapter().getCount());

		// A long press on the only row opens a menu whose first item is edit. Choosing it reopens
		// the form, filled in from the stored row.
		list.getListView().getChildAt(0).performLongClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(list.getString(R.string.menu_edit), menu.getListView().getAdapter().getItem(0).toString());
		shadowOf(menu).clickOnItem(0);
		form = ShadowAlertDialog.getLatestAlertDialog();
		fields = (ViewGroup) ((ViewGroup) shadowOf(form).getView()).getChildAt(0);
		assertEquals("Stadium", ((EditText) fields.getChildAt(0)).getText().toString());
		((EditText) fields.getChildAt(1)).setText("1 Main Street");
		form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		// In pick mode an item click finishes with the row id as ID_LOCATION. Column 1 of the
		// location cursor is the name.
		click(list, 0);
		Intent picked = shadowOf(list).getResultIntent();
		long id = picked.getLongExtra("ID_LOCATION", 0);
		Cursor c = Locations.getLocationCursor(context(), id);
		assertTrue(c.moveToFirst());
		assertEquals("Stadium", c.getString(1));
		assertEquals("1 Main Street, Springfield", Locations.getAddressLine(c));
		c.close();
		// The result goes back under the intent the edit screen started with, so the screen treats
		// it as the answer to its location request and shows the first address line.
		shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, picked);
		assertEquals("1 Main Street", ((TextView) edit.findViewById(R.id.location_line1)).getText().toString());
	}

	/**
	 * Works on the dialog shown last. It sets the first history swatch to the wanted colour and
	 * clicks it to select it, so the test never drives the colour wheel; OK then applies the
	 * colour.
	 */
	private static void chooseColor(int color) {
		Dialog picker = ShadowDialog.getLatestDialog();
		ColorBoxView history = (ColorBoxView) picker.findViewById(R.id.historyColor1);
		history.setColor(color);
		history.performClick();
		picker.findViewById(R.id.okayButton).performClick();
		idle();
	}

	@Test
	public void uniformAddedWithAColourEditedAndPicked() {
		long teamId = team("Eagles");
		UniformListActivity list = start(UniformListActivity.class, new Intent().putExtra("ID_TEAM", teamId));
		list.findViewById(R.id.add_item).performClick();
		AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(name).getView()).setText("Home");
		name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		chooseColor(Color.RED);

		// Outside pick mode a row click edits the uniform: first the rename dialog, then the
		// colour dialog, which starts from the stored red.
		click(list, 0);
		name = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(name).getView()).setText("Home red");
		name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("the picker starts at the uniform's colour", Color.RED,
				((ColorBoxView) ShadowDialog.getLatestDialog().findViewById(R.id.selectedColor)).getColor());
		chooseColor(Color.BLUE);

		// With PICK set, the same list returns the clicked uniform's id as ID_UNIFORM instead of
		// editing it. Columns 1, 2 and 3 of its cursor are team id, name and colour.
		UniformListActivity picker = start(UniformListActivity.class, new Intent().putExtra("ID_TEAM", teamId).putExtra("PICK", true));
		click(picker, 0);
		Cursor c = Uniforms.getUniformCursor(context(), shadowOf(picker).getResultIntent().getLongExtra("ID_UNIFORM", 0));
		assertTrue(c.moveToFirst());
		assertEquals("Home red", c.getString(2));
		assertEquals(Color.BLUE, c.getInt(3));
		assertEquals(teamId, c.getLong(1));
		c.close();

		// The red drawable is kept while a blue one is made afterwards. It must still be red, so
		// making the second drawable may not change the first one's colour.
		GradientDrawable red = (GradientDrawable) Uniforms.getColorDrawable(context(), Color.RED);
		Uniforms.getColorDrawable(context(), Color.BLUE);
		assertEquals("a swatch keeps its colour", Color.RED, red.getColor().getDefaultColor());
	}

	@Test
	public void presencesToggledForAnEventAreStored() {
		long teamId = team("Eagles");
		long eventId = event(teamId, 0, "2026-05-04", "10:00:00");
		long anna = member(teamId, 0, "Anna", 7);
		long bert = member(teamId, 0, "Bert", 9);
		// Anna and Bert are type 0; the coach is type 1, so the list opened with MEMBER_TYPE 0
		// leaves him out and shows two rows.
		member(teamId, 1, "Coach", 0);
		MemberPresenceListActivity list = start(MemberPresenceListActivity.class,
				new Intent().putExtra("ID_EVENT", eventId).putExtra("MEMBER_TYPE", 0));
		assertEquals(2, list.getListAdapter().getCount());
		// Each call builds a new row view through the adapter. Its button still writes through to
		// the store, as the stored values checked below show.
		TriToggleButton annaButton = presenceButton(list, 0);
		annaButton.performClick();
		TriToggleButton bertButton = presenceButton(list, 1);
		bertButton.performClick();
		bertButton.performClick();
		// Changing a presence sets RESULT_OK on the list. In stored numbers absent is -1 and
		// unknown is 0, so Anna (clicked once) holds -1 and Bert (clicked twice) holds 0.
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
		// Unset presences start at the default, present; a click goes on to absent, then unknown.
		assertEquals(-1, presence(eventId, anna));
		assertEquals(0, presence(eventId, bert));
		// Counting type-0 members with presence -1 for this event finds only Anna.
		assertEquals(1, MemberPresences.getMemberPresenceCountByEvent(context(), eventId, 0, -1));
	}

	private static TriToggleButton presenceButton(ListActivity list, int position) {
		return (TriToggleButton) list.getListAdapter().getView(position, null, list.getListView()).findViewById(R.id.presence);
	}

	private static int presence(long eventId, long memberId) {
		// The selection names event._id and member._id because the presence query joins both
		// tables. Column 3 is the stored presence.
		Cursor c = MemberPresences.getMemberPresenceCursor(context(), null, "event._id=? AND member._id=?",
				new String[] { Long.toString(eventId), Long.toString(memberId) });
		// The result of moveToFirst is not checked, so for a member without a presence row the
		// getInt call throws instead of returning a value.
		c.moveToFirst();
		int present = c.getInt(3);
		c.close();
		return present;
	}

	/**
	 * Checks the first child of every group, then presses OK.
	 */
	private static ArrayList<String> pickFirstOfEach(Activity picker, String extra) {
		ExpandableListView list = (ExpandableListView) picker.findViewById(R.id.memberlist);
		for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) {
			// Child views are built from the adapter with getChildView, so no group has to be
			// expanded first. Child 0 is the first row the picker shows under each group.
			View child = list.getExpandableListAdapter().getChildView(g, 0, false, null, list);
			child.findViewById(R.id.check).performClick();
		}
		picker.findViewById(R.id.okayButton).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		// The checked row ids come back as decimal strings, in group order.
		return shadowOf(picker).getResultIntent().getStringArrayListExtra(extra);
	}

	@Test
	public void memberPickersReturnTheCheckedRows() {
		long teamId = team("Eagles");
		long anna = member(teamId, 0, "Anna", 7);
		long bert = member(teamId, 0, "Bert", 9);
		// Carl gets no e-mail, so only Anna and Bert form groups in the e-mail picker. Only Anna
		// gets a phone.
		member(teamId, 0, "Carl", 11);
		detail("memberemail", "email", anna, "anna@home.example", Email.TYPE_OTHER);
		long annaWork = detail("memberemail", "email", anna, "anna@work.example", Email.TYPE_WORK);
		long bertHome = detail("memberemail", "email", bert, "bert@home.example", Email.TYPE_HOME);
		long annaMobile = detail("memberphone", "phone", anna, "555-1", Phone.TYPE_MOBILE);

		MemberEmailPicker emails = start(MemberEmailPicker.class, new Intent().putExtra(MemberEmailPicker.EXTRA_ID_TEAM, teamId));
		ExpandableListView list = (ExpandableListView) emails.findViewById(R.id.memberlist);
		assertEquals("members without e-mail are left out", 2, list.getExpandableListAdapter().getGroupCount());
		// Anna's first child is her work address, although her other-type address was inserted
		// first. So row 0 carries the work label, and its id is the one returned for her group.
		View row = list.getExpandableListAdapter().getChildView(0, 0, false, null, list);
		assertEquals(Email.getTypeLabel(emails.getResources(), Email.TYPE_WORK, ""), ((TextView) row.findViewById(R.id.type)).getText());
		assertEquals(Arrays.asList(Long.toString(annaWork), Long.toString(bertHome)), pickFirstOfEach(emails, MemberEmailPicker.EXTRA_SELECTED_IDS));

		MemberPhonePicker phones = start(MemberPhonePicker.class, new Intent().putExtra(MemberPhonePicker.EXTRA_ID_TEAM, teamId));
		list = (ExpandableListView) phones.findViewById(R.id.memberlist);
		row = list.getExpandableListAdapter().getChildView(0, 0, false, null, list);
		assertEquals(Phone.getTypeLabel(phones.getResources(), Phone.TYPE_MOBILE, ""), ((TextView) row.findViewById(R.id.type)).getText());
		// Only Anna has a phone, so the phone picker returns a single id.
		assertEquals(Arrays.asList(Long.toString(annaMobile)), pickFirstOfEach(phones, MemberPhonePicker.EXTRA_SELECTED_IDS));
	}

	@Test
	public void contactPickerReturnsTheCheckedDataRows() {
		ContactsProviderStub contacts = Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
		long zoe = contact("Zoe");
		long adam = contact("Adam");
		long zoeMail = contactData(zoe, Email.CONTENT_ITEM_TYPE, "zoe@example.org", Email.TYPE_HOME);
		long adamMail = contactData(adam, Email.CONTENT_ITEM_TYPE, "adam@example.org", Email.TYPE_WORK);
		// Adam's phone row is not of the e-mail kind and so never appears in this picker.
		contactData(adam, Phone.CONTENT_ITEM_TYPE, "555-2", Phone.TYPE_MOBILE);
		ContactCommonDataKindPicker picker = start(ContactCommonDataKindPicker.class, new Intent().putExtra(
				ContactCommonDataKindPicker.EXTRA_COMMONDATAKIND, ContactCommonDataKindPicker.COMMONDATAKIND_EMAIL));
		// Adam's address comes first although Zoe was inserted first, so the picker does not list
		// contacts in insertion order.
		assertEquals(Arrays.asList(Long.toString(adamMail), Long.toString(zoeMail)),
				pickFirstOfEach(picker, ContactCommonDataKindPicker.EXTRA_SELECTED_IDS));
		contacts.shutdown();
	}

	static long contact(String name) {
		ContentValues values = new ContentValues();
		values.put(ContactsContract.Contacts.DISPLAY_NAME, name);
		return ContentUris.parseId(context().getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, values));
	}

	/**
	 * DATA1 holds the address or number and DATA2 its type, the same columns the e-mail and phone
	 * kinds use for value and type.
	 */
	static long contactData(long contactId, String mimeType, String value, int type) {
		ContentValues values = new ContentValues();
		values.put(ContactsContract.Data.CONTACT_ID, contactId);
		values.put(ContactsContract.Data.MIMETYPE, mimeType);
		values.put(ContactsContract.Data.DATA1, value);
		values.put(ContactsContract.Data.DATA2, type);
		return ContentUris.parseId(context().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values));
	}

	/**
	 * The long-press menu of the tab's first member: the titles it offers, in order.
	 */
	private static AlertDialog memberMenu(MemberExpandableListActivity tab, ArrayList<String> titles) {
		// Group 0 is expanded and idle() lets the list lay out. Child 1 is then the first member
		// row, because child 0 is the group header.
		ExpandableListView groups = (ExpandableListView) tab.findViewById(R.id.memberlist);
		groups.expandGroup(0);
		idle();
		groups.getChildAt(1).performLongClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// The caller's list is cleared and refilled, so after each call it holds only this menu's
		// titles, which the test looks up by index.
		titles.clear();
		for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
			titles.add(menu.getListView().getAdapter().getItem(i).toString());
		}
		return menu;
	}

	@Test
	public void membersTabLinksAndUnlinksAMemberAndItsContact() {
		Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
		long contactId = contact("Tomas Rivera");
		contactData(contactId, Phone.CONTENT_ITEM_TYPE, "555-1", Phone.TYPE_MOBILE);
		long teamId = team("Eagles");
		long memberId = member(teamId, 0, "Tomas R.", 7);
		MemberExpandableListActivity tab = start(MemberExpandableListActivity.class, new Intent().putExtra("ID_TEAM", teamId));
		ArrayList<String> titles = new ArrayList<String>();
		AlertDialog menu = memberMenu(tab, titles);
		// An unlinked member is offered link but not unlink.
		assertFalse(titles.contains(tab.getString(R.string.menu_unlink_contact)));
		shadowOf(menu).clickOnItem(titles.indexOf(tab.getString(R.string.menu_link_contact)));
		// Linking starts a contact picker for a result. The test answers it with the contact's URI
		// instead of running the picker.
		Intent pick = shadowOf(tab).getNextStartedActivityForResult().intent;
		shadowOf(tab).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId)));
		// Two confirm() calls answer what the link brings up next. After them, the contact's one
		// mobile number has been copied to the member.
		confirm();
		confirm();
		assertEquals(1, count(MemberPhones.getMemberPhoneCursorByMember(context(), memberId)));

		// Once the member is linked, the menu offers sync and unlink in place of link. Unlinking,
		// followed by idle(), brings link back and removes sync.
		menu = memberMenu(tab, titles);
		assertTrue(titles.contains(tab.getString(R.string.menu_sync_contact)));
		assertFalse(titles.contains(tab.getString(R.string.menu_link_contact)));
		shadowOf(menu).clickOnItem(titles.indexOf(tab.getString(R.string.menu_unlink_contact)));
		idle();
		memberMenu(tab, titles);
		assertTrue(titles.contains(tab.getString(R.string.menu_link_contact)));
		assertFalse(titles.contains(tab.getString(R.string.menu_sync_contact)));
	}

	@Test
	public void syncContactsFillsTheMemberFromItsContact() {
		Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
		long contactId = contact("Anna Smith");
		contactData(contactId, Email.CONTENT_ITEM_TYPE, "anna@example.org", Email.TYPE_HOME);
		contactData(contactId, Phone.CONTENT_ITEM_TYPE, "555-1", Phone.TYPE_MOBILE);
		contactData(contactId, Phone.CONTENT_ITEM_TYPE, "555-2", Phone.TYPE_WORK);
		// The postal row goes into the same data table under the StructuredPostal column names.
		// The city shows up in column 6 of the member's address row.
		ContentValues postal = new ContentValues();
		postal.put(ContactsContract.Data.CONTACT_ID, contactId);
		postal.put(ContactsContract.Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE);
		postal.put(StructuredPostal.TYPE, StructuredPostal.TYPE_HOME);
		postal.put(StructuredPostal.STREET, "1 Main Street");
		postal.put(StructuredPostal.CITY, "Springfield");
		postal.put(StructuredPostal.POSTCODE, "12345");
		context().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, postal);

		long memberId = member(team("Eagles"), 0, "Anna", 7);
		// Setting idcontact on the member row links the member to the contact. The Member object
		// is then read back so that it carries the contact id.
		ContentValues link = new ContentValues();
		link.put("idcontact", contactId);
		Members.updateMember(context(), memberId, link);
		Cursor c = Members.getMemberCursor(context(), memberId);
		c.moveToFirst();
		Member member = new Member(c);
		c.close();

		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		new SyncContactsTask(activity).execute(member);
		idle();
		assertEquals(activity.getString(R.string.sync_contacts_success), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals(2, count(MemberPhones.getMemberPhoneCursorByMember(context(), memberId)));
		assertEquals(1, count(MemberEmails.getMemberEmailCursorByMember(context(), memberId)));
		c = MemberAddresses.getMemberAddressCursorByMember(context(), memberId);
		assertTrue(c.moveToFirst());
		assertEquals("Springfield", c.getString(6));
		c.close();
		c = Members.getMemberCursor(context(), memberId);
		c.moveToFirst();
		member = new Member(c);
		assertEquals("key" + contactId, member.lookupKey);
		c.close();

		// The provider gave the contact a new row id, and Bert's contact is gone: Anna's link is
		// found again by its key, and Bert stays as he is.
		member.idContact = contactId + 100;
		Member bert = new Member();
		bert.id = member(team("Hawks"), 0, "Bert", 9);
		bert.idContact = contactId + 200;
		// Both members are synced in one run, and the run still ends with the success message even
		// though Bert's contact cannot be found.
		new SyncContactsTask(activity).execute(member, bert);
		idle();
		assertEquals(activity.getString(R.string.sync_contacts_success), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// Syncing Anna a second time still leaves two phones, so a repeated sync does not pile up
		// copies.
		assertEquals(2, count(MemberPhones.getMemberPhoneCursorByMember(context(), memberId)));
		c = Members.getMemberCursor(context(), memberId);
		c.moveToFirst();
		// The contact id found through the lookup key is written back over the stale id.
		assertEquals(contactId, new Member(c).idContact);
		c.close();
		// For an id with no member row, syncing with an existing contact leaves that id without a
		// row rather than creating one.
		Contacts.syncMemberWithContact(context(), bert.id + 1, contactId);
		assertEquals(0, count(Members.getMemberCursor(context(), bert.id + 1)));
	}

}

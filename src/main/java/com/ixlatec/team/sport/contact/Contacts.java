package com.ixlatec.team.sport.contact;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Data;

import com.ixlatec.team.sport.member.Member;
import com.ixlatec.team.sport.member.Members;
import com.ixlatec.team.sport.memberaddress.MemberAddresses;
import com.ixlatec.team.sport.memberemail.MemberEmails;
import com.ixlatec.team.sport.memberphone.MemberPhones;

/**
 * Copies a device contact's name, lookup key, addresses, emails and phones into the member tables.
 */
public class Contacts {

	/**
	 * Read member from contacts table
	 * and insert in member table
	 */
	public static void insertMemberFromContacts(Context context, long idTeam, long idContact){
		// A member whose id is not above zero makes the sync insert a new row.
		Member member = new Member();
		member.idTeam = idTeam;
		syncMemberWithContact(context, member, idContact);
	}

	/**
	 * Read member from contacts table
	 * and update member in member table
	 */
	public static void syncMemberWithContact(Context context, long idMember, long idContact){
		Member member = null;
		Cursor cursor = Members.getMemberCursor(context, idMember);
		// When no member row matches, there is no member to sync.
		if (cursor.moveToFirst()) member = new Member(cursor);
		cursor.close();
		if (member != null) syncMemberWithContact(context, member, idContact);
	}

	/**
	 * Read member from contacts table
	 * and update member in member table
	 */
	public static void syncMemberWithContact(Context context, Member member, long idContact) {

		ContentResolver cr = context.getContentResolver();
		String lookupKey = null;
		
		// For an existing member, the stored lookup key is used. The stored contact id replaces an
		// idContact of zero or less.
		if (member.id > 0) {
			lookupKey = member.lookupKey;
			if (idContact <= 0) idContact = member.idContact;
		}

		// pick member's name and lookup key from contact
		String displayName;
		{
			// looks up by lookupKey if available
			Uri uri;
			String selection;
			String[] selectionArgs;
			// A lookup URI still finds the contact if its row id has changed; without a key, the
			// raw _ID is matched instead.
			if (lookupKey != null && lookupKey.length() > 0) {
				uri = ContactsContract.Contacts.getLookupUri(idContact, lookupKey);
				selection = null;
				selectionArgs = null;
			}
			// or actual contact id for lookup key from scratch
			else {
				uri = ContactsContract.Contacts.CONTENT_URI;
				selection = ContactsContract.Contacts._ID + " = ?";
				selectionArgs = new String [] { idContact + "" };
			}
			final String[] projection = {
					ContactsContract.Contacts.DISPLAY_NAME,
					ContactsContract.Contacts.LOOKUP_KEY,
					ContactsContract.Contacts._ID
			};
			Cursor c = cr.query(uri, projection, selection, selectionArgs, null);
			try {
				// A contact that no longer exists leaves the member as it is.
				if (!c.moveToFirst()) return;
				displayName = c.getString(0);
				// The key and id read here replace the old ones, so the stored link is refreshed
				// on every sync, also when the contact's row id has changed.
				lookupKey = c.getString(1);
				idContact = c.getLong(2);
			} finally {
				c.close();
			}
		}

		// update or insert the member
		Members.getDatabaseHelper(context).beginTransaction();
		ContentValues values = new ContentValues();
		values.put("idcontact", idContact);
		values.put("lookupkey", lookupKey);
		if (member.id > 0) {
			Members.updateMember(context, member.id, values);
		} else {
			// The name is only set on insert, so an existing member keeps the name it already has.
			values.put("name", displayName);
			values.put("idteam", member.idTeam);
			// The new id is needed before the child rows below, which reference it.
			member.id = Members.insertMember(context, values);
		}

		// synchronize addresses
		MemberAddresses.deleteMemberAddresses(context, member.id);
		String selection = Data.CONTACT_ID +" = ? AND "+Data.MIMETYPE+" = ?";
		String[] selectionArgs = { idContact + "", ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE };
		Cursor c1 = cr.query(
			Data.CONTENT_URI,
			null,
			selection, selectionArgs,
			null);
		try {
			while (c1.moveToNext()) {
				ContentValues valueM = new ContentValues();
				valueM.put("idmember", member.id);
				// DATA2 holds the type. DATA4, DATA7, DATA8, DATA9 and DATA10 hold street, city,
				// region, postcode and country of a postal item. street2 is always empty.
				valueM.put("type",    c1.getInt(c1.getColumnIndex(Data.DATA2)));
				valueM.put("street1", c1.getString(c1.getColumnIndex(Data.DATA4)));
				valueM.put("street2", "");
				valueM.put("city",    c1.getString(c1.getColumnIndex(Data.DATA7)));
				valueM.put("zip",     c1.getString(c1.getColumnIndex(Data.DATA9)));
				valueM.put("state",   c1.getString(c1.getColumnIndex(Data.DATA8)));
				valueM.put("country", c1.getString(c1.getColumnIndex(Data.DATA10)));
				MemberAddresses.insertMemberAddress(context, valueM);
			}
		} finally {
			c1.close();
		}

		// synchronize emails
		MemberEmails.deleteMemberEmails(context, member.id);
		selection = Data.CONTACT_ID +" = ? AND "+Data.MIMETYPE+" = ?";
		String[] selectionArgs2 = { idContact + "", ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE };
		c1 = cr.query(
			Data.CONTENT_URI,
			null,
			selection, selectionArgs2,
			null);
		try {
			while (c1.moveToNext()) {
				int type = c1.getInt(c1.getColumnIndex(Data.DATA2));
				ContentValues valueM = new ContentValues();
				valueM.put("idmember",     member.id);
				valueM.put("type",         type);
				valueM.put("email",        c1.getString(c1.getColumnIndex(Data.DATA1)));
				MemberEmails.insertMemberEmail(context, valueM);
			}
		} finally {
			c1.close();
		}

		// synchronize phones
		MemberPhones.deleteMemberPhones(context, member.id);
		selection = Data.CONTACT_ID +" = ? AND "+Data.MIMETYPE+" = ?";
		String[] selectionArgs3 = { idContact + "", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE };
		c1 = cr.query(
			Data.CONTENT_URI,
			null,
			selection, selectionArgs3,
			null);
		try {
			while (c1.moveToNext()) {
				int type = c1.getInt(c1.getColumnIndex(Data.DATA2));
				ContentValues valueM = new ContentValues();
				valueM.put("idmember", member.id);
				valueM.put("type",     type);
				valueM.put("phone",    c1.getString(c1.getColumnIndex(Data.DATA1)));
				MemberPhones.insertMemberPhone(context, valueM);
			}
		} finally {
			c1.close();
		}

		// Closes the transaction opened before the member write, which spans every insert and
		// delete above.
		Members.getDatabaseHelper(context).endTransaction(true);
	}
}

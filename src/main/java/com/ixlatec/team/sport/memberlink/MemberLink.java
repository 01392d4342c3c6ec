/*
 * Holds one row of the member link table: the link id, the source and destination member ids, and
 * a type. It is filled either from a cursor projected with MemberLinkColumns.QUERY_COLUMNS or from
 * a Parcel, which is read back in the same field order that writeToParcel writes.
 */
package com.ixlatec.team.sport.memberlink;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public class MemberLink implements Parcelable {
	public long  id;
	public long  idMemberSource;
	public long  idMemberDest;
	public int   type;
	
    @Override
    public int describeContents() {
        return 0;
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
    	dest.writeLong(id);
    	dest.writeLong(idMemberSource);
    	dest.writeLong(idMemberDest);
    	dest.writeInt(type);
	}
	public static final Parcelable.Creator<MemberLink> CREATOR = new Parcelable.Creator<MemberLink>() {

		@Override
		public MemberLink createFromParcel(Parcel source) {
			return new MemberLink(source);
		}

		@Override
		public MemberLink[] newArray(int size) {
			return new MemberLink[size];
		}
		
	};
    /**
     * The cursor must use the QUERY_COLUMNS projection, so that the index constants point at the
     * right columns.
     */
    public MemberLink(Cursor c) {
    	id = c.getLong(MemberLinkColumns.MEMBERLINK_ID_INDEX);
    	idMemberSource = c.getLong(MemberLinkColumns.MEMBERLINK_ID_MEMBER_SOURCE_INDEX);
    	idMemberDest = c.getLong(MemberLinkColumns.MEMBERLINK_ID_MEMBER_DEST_INDEX);
    	type   = c.getInt(MemberLinkColumns.MEMBERLINK_TYPE_INDEX);
    }
    public MemberLink(Parcel source) {
    	id = source.readLong();
    	idMemberSource = source.readLong();
    	idMemberDest = source.readLong();
    	type = source.readInt();
    }
    /**
     * An id of -1 marks a link whose ids are not yet set.
     */
    public MemberLink() {
    	id = -1;
    	idMemberSource = -1;
    	idMemberDest = -1;
    	type = 0;
    }
    public MemberLink(long idmembersource, long idmemberdest) {
    	this();
    	idMemberSource = idmembersource;
    	idMemberDest   = idmemberdest;
    }
}

/*
 * Names the columns of the member link table, its content URI and its directory MIME type for the
 * app's provider. The index constants give each column's position in QUERY_COLUMNS.
 */
package com.ixlatec.team.sport.memberlink;

import android.net.Uri;
import android.provider.BaseColumns;

import com.ixlatec.team.sport.provider.TeamCoachContentProvider;

/**
 * Columns of member link entity
 *
 */
public class MemberLinkColumns implements BaseColumns {
    public static final Uri    CONTENT_URI         =  Uri.parse("content://" + TeamCoachContentProvider.getAuthority() + "/team/member/memberlink");
    public static final String CONTENT_TYPE        = "vnd.android.cursor.dir/vnd.dsol512.teammemberlinks";
    public static final String ID_MEMBER_SOURCE    = "idmembersource";
    public static final String ID_MEMBER_DEST      = "idmemberdest";
    public static final String TYPE                = "type";
    public static final String DEFAULT_SORT_ORDER  = "type ASC";
    /**
     * The order of this array fixes the four index constants below, so a change here must be made
     * to them as well.
     */
    public static final String[] QUERY_COLUMNS     = {_ID, ID_MEMBER_SOURCE, ID_MEMBER_DEST, TYPE};
    public static final int MEMBERLINK_ID_INDEX 			= 0;
    public static final int MEMBERLINK_ID_MEMBER_SOURCE_INDEX = 1;
    public static final int MEMBERLINK_ID_MEMBER_DEST_INDEX = 2;
    public static final int MEMBERLINK_TYPE_INDEX 			= 3;
}

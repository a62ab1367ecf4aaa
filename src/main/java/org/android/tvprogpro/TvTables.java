/*
 * Names shared by the provider and its callers: the authority, and each table's content URI, MIME
 * type, column names and default sort order.
 */
package org.android.tvprogpro;

import android.net.Uri;
import android.provider.BaseColumns;

public class TvTables {
	/**
	 * Must equal the authority the provider is registered under, since both content URIs are built
	 * from it.
	 */
	public static final String AUTHORITY = "org.android.tvprogpro.TvProvider";
	
	public static final class ChannelTable implements BaseColumns {
	    private ChannelTable() {}
	 
	    public static final Uri CHANNELS_CONTENT_URI = Uri.parse("content://"
			+ AUTHORITY + "/channels");
	 
	    public static final String CHANNELS_CONTENT_TYPE = "vnd.android.cursor.dir/vnd.google.channel";
	    public static final String NAME = "name";
	    public static final String IMAGE = "image";
	    public static final String DEFAULT_SORT_ORDER = "_id ASC";
	}
	 
	public static final class ScheduleTable implements BaseColumns {
	    private ScheduleTable() {}
	 
	    public static final Uri SCHEDULES_CONTENT_URI = Uri.parse("content://"
			+ AUTHORITY + "/schedules");
	    public static final String SCHEDULES_CONTENT_TYPE = "vnd.android.cursor.dir/vnd.google.schedule"; 
	    public static final String NAME = "name";
	    /**
	     * Programme start in Unix seconds; callers multiply it by 1000, and SQL reads it with
	     * 'unixepoch'.
	     */
	    public static final String TIME = "time";
	    public static final String CHANNEL_ID = "channel_id";
	    public static final String DEFAULT_SORT_ORDER = "time ASC";
	}
}

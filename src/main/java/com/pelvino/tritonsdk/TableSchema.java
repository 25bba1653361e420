/*
 * Holds CREATE TABLE statements for eleven local tables, each paired with a value that
 * ValueParser.decode computes at class load. Every statement uses IF NOT EXISTS, so running it
 * against a table that already exists leaves the table and its rows as they are and never adds new
 * columns. Every table has a username column. gid links the group, group contact, message, message
 * info and media tables; imid links messages to their extra info; and sid links status rows to
 * theirs.
 */
package com.pelvino.tritonsdk;

final class TableSchema {

	/**
	 * Only this table declares a primary key, so a second row with the same username is rejected.
	 * udid, displayname and presence are also required.
	 */
	protected static final String accountTableSql =
			"CREATE TABLE IF NOT EXISTS tbl_moca_account (" +
					"'username' VARCHAR(64) NOT NULL PRIMARY KEY" +
					", 'password' VARCHAR(64)" +
					", 'udid' VARCHAR(256) NOT NULL" +
					", 'displayname' VARCHAR(64) NOT NULL" +
					", 'presence' VARCHAR(32) NOT NULL" +
					", 'statusmsg' VARCHAR(128)" +
					", 'picture' VARCHAR(128)" +
					", 'email' VARCHAR(64)" +
					", 'mobile' VARCHAR(24)" +
					", 'did' VARCHAR(24)" +
					", 'extn' VARCHAR(16)" +
					", 'devicename' VARCHAR(64)" +
					", 'state' SMALLINT(1)" +
					", 'lastcontactssynctime' TIMESTAMP" +
					", 'lastimssynctime' TIMESTAMP" +
					", 'lastpicsynctime' TIMESTAMP" +
					", 'time' TIMESTAMP" +
					", 'readreceipts' boolean" +
					", 'hidecontacts' boolean" +
					", 'firstloginat' TIMESTAMP" +
					", 'lastloginat' TIMESTAMP" +
					", 'latitude' VARCHAR(16)" +
					", 'longitude' VARCHAR(16)" +
					", 'extra1' VARCHAR(32)" +
					", 'extra2' VARCHAR(32)" +
					", 'devicetoken' VARCHAR(256)" +
					")";
	protected static final String accountAux = ValueParser.decode("");


	/**
	 * No primary key or unique constraint is declared, so the same gid can be stored twice for one
	 * username unless callers prevent it. owner, gid and name are required.
	 */
	protected static final String groupTableSql =
			"CREATE TABLE IF NOT EXISTS tbl_moca_group (" +
					"'username' VARCHAR(64) NOT NULL" +
					", 'owner' VARCHAR(64) NOT NULL" +
					", 'gid' BIGINT(16) NOT NULL" +
					", 'name' VARCHAR(64) NOT NULL" +
					", 'statusmsg' VARCHAR(128)" +
					", 'picture' VARCHAR(128)" +
					", 'isenabled' SMALLINT(1)" +
					", 'isdeleted' SMALLINT(1)" +
					", 'createdat' TIMESTAMP" +
					")";
	protected static final String groupAux = ValueParser.decode("");


	/**
	 * Rows pair the local username with an rusername, with no uniqueness enforced. lastseen is NOT
	 * NULL, so every insert must supply a value for it along with rdisplayname and presence.
	 */
	protected static final String addressBookTableSql =
			"CREATE TABLE IF NOT EXISTS tbl_address_book (" +
					"'username' VARCHAR(64) NOT NULL" +
					", 'rusername' VARCHAR(64) NOT NULL" +
					", 'rdisplayname' VARCHAR(64) NOT NULL" +
					", 'type' VARCHAR(12)" +
					", 'presence' VARCHAR(32) NOT NULL" +
					", 'statusmsg' VARCHAR(128)" +
					", 'mobile' VARCHAR(24)" +
					", 'did' VARCHAR(24)" +
					", 'extn' VARCHAR(16)" +
					", 'picture' VARCHAR(128)" +
					", 'downloadpath' VARCHAR(128)" +
					", 'email' VARCHAR(64)" +
					", 'state' SMALLINT(2)" +
					", 'disabled' boolean" +
					", 'blocked' boolean" +
					", 'deleted' boolean" +
					", 'lastseen' TIMESTAMP NOT NULL" +
					", 'isservercontact' boolean" +
					", 'ismuted' boolean" +
					", 'iab' boolean" +
					", 'extra1' text" +
					", 'extra2' text" +
					")";
	protected static final String addressBookAux = ValueParser.decode("");


	/**
	 * Each row links a gid to an rusername. role, historyon and state are required small integers,
	 * while rdisplayname and tid may be null.
	 */
	protected static final String groupContactTableSql =
			"CREATE TABLE IF NOT EXISTS tbl_moca_group_contact (" +
					"'username' VARCHAR(64) NOT NULL" +
					", 'gid' BIGINT(16) NOT NULL" +
					", 'rusername' VARCHAR(64) NOT NULL" +
					", 'rdisplayname' VARCHAR(64)" +
					", 'role' SMALLINT(1) NOT NULL" +
					", 'historyon' SMALLINT(1) NOT NULL" +
					", 'state' SMALLINT(1) NOT NULL" +
					", 'tid' VARCHAR(32)" +
					")";
	protected static final String groupContactAux = ValueParser.decode("");


	/**
	 * imid is required but not unique, and gid is NOT NULL, so every message row needs a gid
	 * value. localstatus, status, message and time are required too, and the empty "" piece adds
	 * nothing to the statement.
	 */
	protected static final String imTableSql =
			"CREATE TABLE IF NOT EXISTS tbl_moca_im(" +
					"'imid' VARCHAR(32) NOT NULL" +
					", 'username' VARCHAR(64) NOT NULL" +
					", 'gid' BIGINT(16) NOT NULL" +
					", 'isreceived' boolean" +
					", 'rusername' VARCHAR(64) NOT NULL" +
					", 'iscompressed' boolean" +
					", 'message' text NOT NULL" +
					", 'type' VARCHAR(16)" +
					", 'time' TIMESTAMP NOT NULL" +
					", 'isedited' boolean"  +
					", 'lastedittime' TIMESTAMP" +
					", 'localstatus' smallint(2) NOT NULL" +
					", 'status' smallint(2) NOT NULL" +
					", 'readtime' TIMESTAMP" +
					", 'isstarred' boolean" +
					", 'isdeleted' boolean" +
					"" +
					", 'reviewstatus' smallint(2)" +
					", 'reviewby' VARCHAR(64)" +
					", 'trackid' VARCHAR(32)" +
					", 'ttl' SMALLINT(2)" +
					", 'expireat' TIMESTAMP" +
					", 'extra1' VARCHAR(32)" +
					", 'extra2' VARCHAR(32)" +
					")";
	protected static final String imAux = ValueParser.decode("");


	/**
	 * Extra rows matched to tbl_moca_im by imid. Unlike in tbl_moca_im, gid may be null here,
	 * while rusername is still required.
	 */
	protected static final String imMoreInfoTableSql =
			"CREATE TABLE IF NOT EXISTS tbl_moca_im_more_info (" +
					"'username' VARCHAR(64) NOT NULL" +
					", 'imid' VARCHAR(32) NOT NULL" +
					", 'gid' BIGINT(16)" +
					", 'rusername' VARCHAR(64) NOT NULL" +
					", 'type' SMALLINT(1)" +
					", 'time' TIMESTAMP" +
					", 'extra1' text" +
					", 'extra2' text" +
					")";
	protected static final String imMoreInfoAux = ValueParser.decode("");


	/**
	 * Every column except username is nullable, so a row can hold only some of the settings and
	 * leave the rest null.
	 */
	protected static final String notificationTableSql =
			"CREATE TABLE IF NOT EXISTS tbl_moca_notification (" +
					"'username' VARCHAR(64) NOT NULL" +
					", 'type' SMALLINT(1)" +
					", 'rusernamegid' VARCHAR(64)" +
					", 'imfilepath' VARCHAR(512)" +
					", 'callfilepath' VARCHAR(512)" +
					", 'groupfilepath' VARCHAR(512)" +
					", 'imvibratelevel' SMALLINT(1)" +
					", 'impopup' SMALLINT(1)" +
					", 'imnotificationcolor' SMALLINT(1)" +
					", 'groupvibratelevel' SMALLINT(1)" +
					", 'grouppopup' SMALLINT(1)" +
					", 'groupnotificationcolor' SMALLINT(1)" +
					", 'callvibratelevel' SMALLINT(1)" +

					", 'playsoundsim' SMALLINT(1)" +
					", 'customizationon' SMALLINT(1)" +
					", 'muteon' SMALLINT(1)"+
					", 'notifyon' SMALLINT(1)" +
					", 'mutetype' SMALLINT(1)" +
					", 'muteexpireat' TIMESTAMP" +
					")";
	protected static final String notificationAux = ValueParser.decode("");

	/**
	 * fileid is required but not unique. filesize is a BIGINT, and filepath, filename and url each
	 * allow 512 characters.
	 */
	protected static final String mediaTableSql =
			"CREATE TABLE IF NOT EXISTS tbl_moca_media (" +
					"'username' VARCHAR(64) NOT NULL" +
					", 'fileid' VARCHAR(32) NOT NULL" +
					", 'rusername' VARCHAR(64)" +
					", 'gid' BIGINT(16)" +
					", 'displayname' VARCHAR(64)" +
					", 'isupload' boolean" +
					", 'filepath' VARCHAR(512)" +
					", 'filename' VARCHAR(512)" +
					", 'filesize' BIGINT(16)" +
					", 'filetype' SMALLINT(1)" +
					", 'url' VARCHAR(512)" +
					", 'slidecount' SMALLINT(1)" +
					", 'status' SMALLINT(1)" +
					", 'time' TIMESTAMP" +
					", 'isdeleted' boolean" +
					", 'ttl' SMALLINT(1)" +
					", 'expireat' TIMESTAMP" +
					", 'extra1' text" +
					", 'extra2' text" +
					")";
	protected static final String mediaAux = ValueParser.decode("");

	/**
	 * Every column except localip, publicip and remark is NOT NULL, so each purchase insert must
	 * supply all three dates, featuretype, validity, status and syncstatus.
	 */
	protected static final String purchaseTableSql =
			"CREATE TABLE IF NOT EXISTS tbl_moca_purchase(" +
					"'pid' VARCHAR(32) NOT NULL" +
					", 'username' VARCHAR(64) NOT NULL" +
					", 'featuretype' smallint(2) NOT NULL" +
					", 'transactiondate' TIMESTAMP NOT NULL" +
					", 'activatedate' TIMESTAMP NOT NULL" +
					", 'expirydate' TIMESTAMP NOT NULL" +
					", 'validity' smallint(2) NOT NULL" +
					", 'status' smallint(2) NOT NULL" +
					", 'syncstatus' smallint(2) NOT NULL" +
					", 'localip' VARCHAR(16)" +
					", 'publicip' VARCHAR(46)" +
					", 'remark' text" +
					")";
	protected static final String purchaseAux = ValueParser.decode("");

	/**
	 * Rows are identified by sid, which is required but not unique. viewcount, likecount and
	 * dislikecount are the only INTEGER columns in the schema.
	 */
	protected static final String myStatusTableSql =
			"CREATE TABLE IF NOT EXISTS tbl_moca_mystatus (" +
					"'username' VARCHAR(64) NOT NULL" +
					", 'sid' VARCHAR(32) NOT NULL" +
					", 'rusername' VARCHAR(64)" +
					", 'caption' VARCHAR(64)" +
					", 'text' text" +
					", 'filepath' VARCHAR(512)" +
					", 'filename' VARCHAR(512)" +
					", 'filesize' BIGINT(16)" +
					", 'type' SMALLINT(1)" +
					", 'url' VARCHAR(512)" +
					", 'status' SMALLINT(1)" +
					", 'time' TIMESTAMP" +
					", 'ttl' SMALLINT(1)" +
					", 'expireat' TIMESTAMP" +
					", 'isviewed' boolean" +
					", 'mutestartat' TIMESTAMP" +
					", 'muteendat' TIMESTAMP" +
					", 'viewcount' INTEGER" +
					", 'likecount' INTEGER" +
					", 'dislikecount' INTEGER" +
					", 'isdeleted' boolean" +
					", 'extra1' text" +
					", 'extra2' text" +
					")";
	protected static final String myStatusAux = ValueParser.decode("");


	/**
	 * Same layout as tbl_moca_im_more_info, with sid in place of imid, no gid column and rusername
	 * allowed to be null.
	 */
	protected static final String myStatusMoreInfoTableSql =
			"CREATE TABLE IF NOT EXISTS tbl_moca_mystatus_more_info (" +
					"'username' VARCHAR(64) NOT NULL" +
					", 'sid' VARCHAR(32) NOT NULL" +
					", 'rusername' VARCHAR(64)" +
					", 'type' SMALLINT(1)" +
					", 'time' TIMESTAMP" +
					", 'extra1' text" +
					", 'extra2' text" +
					")";
	protected static final String myStatusMoreInfoAux = ValueParser.decode("");
}

/*
 * Describes one file transfer, built from a stored file record or from just an id and a direction.
 * get looks up the record only for file-bearing message types. When asked to reset, it marks the
 * stored transfer as failed both in memory and in the file table.
 */
package com.pelvino.tritonsdk;

import android.content.ContentValues;

public class MOCA_FILE_INFO {
	public String id = "", path = "", name = "";
	public long size = -1;
	public int slideCount = -1;
	
	public boolean isUpload = true;
	public String status = "", thumbnailUrl = "";
	
	protected MOCA_FILE_INFO(ContactModel.FileRecord rec){
		isUpload = rec.isUpload;
		id = rec.fileId;
		name = rec.fileName;
		path = rec.filePath;
		size = rec.fileSize;
		status = "" + rec.status;
		
		slideCount = rec.slideCount;
	}
	
	public MOCA_FILE_INFO(boolean isUploadInfo, String id){
		isUpload = isUploadInfo;
		this.id = id;
	}

	/**
	 * Returns null for message types that carry no file. For a file type with no stored record it
	 * returns a bare download entry (isUpload false) holding only the id.
	 */
	public static MOCA_FILE_INFO get(String fileId, MOCA_IM_TYPE type, boolean reset) {
		MOCA_FILE_INFO instance = null;

		switch (type) {
			case File:
            case Audio:
            case Video:
			case Picture:
			case DocShare:
			{
				ContactModel.FileRecord rec = FileTable.getInstance().findById(fileId);

				if (rec == null){
					instance = new MOCA_FILE_INFO(false, fileId);

				} else {
					// With reset set, the status is written as Failed both to the record and to
					// the database row, so the returned info and the stored row agree.
					if (reset){
						rec.status = MocaCommon.TransferState.Failed;

						//db update
						ContentValues updateValues = new ContentValues();
						updateValues.put(FileTable.FileColumn.Status.name(), MocaCommon.TransferState.Failed.ordinal());

						FileTable.getInstance().update(updateValues, rec.fileId);
					}

					instance = new MOCA_FILE_INFO(rec);
				}
			}
				break;

			default:
				break;
		}

		return instance;
	}
	
	@Override
	public String toString(){
		String value = "";

		return value;
	}
}

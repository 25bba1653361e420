/*
 * One overload reports byte counts; the other reports success, a transfer state and reason.
 */
package com.pelvino.tritonsdk;

interface FtStatusListener

{
	void onMocaFtStatus (FileTransferInfo ftInfo, long bytesTransferred, long totalBytes);
	void onMocaFtStatus (FileTransferInfo ftInfo, boolean    success, MocaCommon.TransferState tsuccess, String reason);
}

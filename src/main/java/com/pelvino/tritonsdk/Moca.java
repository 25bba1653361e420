package com.pelvino.tritonsdk;

import android.content.Context;
import android.content.Intent;

import java.util.List;
import java.util.Map;

/**
 * This is the "main" interface to the SDK. All SDK functionality is exposed via
 * this wrapper.
 */
public abstract class Moca {

    /**
     * The one shared SDK object. Only create() assigns it and nothing in this class sets it back
     * to null, so once built it stays set.
     */
    private static Moca sInstance = null;

    /**
     * Protected so that only subclasses, such as the MocaImpl that create() builds, can construct
     * one. Apps should go through create() and instance().
     */
    protected Moca() {
    }

    /**
     * Create the Moca SDK object. Not thread safe.
     *
     * @param context the context for this Android application
     * @param provUrl
     * @param mode
     * @return Moca
     */
    public static Moca create(Context context, String provUrl, String mode) {
        // Only the first call builds the object; later calls return it and ignore their context,
        // provUrl and mode. There is no locking, so callers must not run create() from two threads
        // at once.
        if (null == sInstance) {
            // MocaImpl is the only concrete type this class creates, so every abstract method
            // below runs MocaImpl's behaviour.
            sInstance = new MocaImpl(context, provUrl, mode);
        }
        // Returns the existing object even when its arguments differ from those passed here.
        return sInstance;
    }

    /**
     * Obtain the singleton Moca object.
     *
     * @return Moca singleton
     */
    public static Moca instance() {
        // Returns null until create() has run. Callers that can run first must check for null.
        return sInstance;
    }

    /**
     * Initialize the UCSDK.
     *
     * @param listener
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE initialize(OnMocaListener listener);

    /**
     * Update the android context used by the SDK.
     *
     * @param context
     */
    public abstract void updateContext(Context context);

    public abstract void updateBroadcastReceiver(Intent intent);

    public abstract void updatePermissions();

    /**
     * Finalise the UCSDK.
     *
     * @param identifier
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE finalize(String identifier);

    /**
     * Obtain the state of the Moca UCSDK.
     *
     * @return {@link MOCA_STATE}
     */
    public abstract MOCA_STATE getMocaState();

    /**
     * Obtain the Full Version of the MOCA SDK
     *
     * @param applicationSpecific
     * @return String
     */
    public abstract String getVersion(boolean applicationSpecific);

    /**
     * Sign in to the back end server.
     *
     * @param updateServerURL
     * @param identifier
     * @param value
     * @param password
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE register(boolean updateServerURL, String identifier, String value, String password);

    /**
     * Set the audio volume.
     *
     * @param value
     */
    public abstract void setAudioVolume(int value);

    /**
     * Logout from the back end server.
     *
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE unregister();

    /**
     * Change the password of the current logged in user.
     *
     * @param oldPassword
     * @param newPassword
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE changePassword(String oldPassword, String newPassword);

    /**
     * Request synchronization of contacts.
     *
     * @param allContacts
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE syncContacts(boolean allContacts);

    /**
     * Retrieve the user's profile details.
     *
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE getProfileDetails();

    /**
     * Retrieve the user's profile picture.
     *
     * @param squarePicture
     * @return String
     */
    public abstract String getProfilePicture(boolean squarePicture);

    /**
     * Set the user's profile display name.
     *
     * @param displayName
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE setProfileDisplayName(String displayName);

    /**
     * Retrieve the user's profile display name.
     *
     * @return String
     */
    public abstract String getProfileDisplayName();

    /**
     * Set the user's profile picture.
     *
     * @param pictureFilePath
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE setProfilePicture(String pictureFilePath);

    /**
     * Remove the user's profile picture.
     *
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE removeProfilePicture();

    /**
     * Update user's info.
     *
     * @param userPresence
     * @param statusInfo
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE setProfileInfo(MOCA_USER_PRESENCE userPresence, String statusInfo);

    /**
     * Block a Contact.
     *
     * @param ID contact name/number
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE blockContact(String ID);

    /**
     * Unblock a Contact.
     *
     * @param ID contact name/number
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE unblockContact(String ID);

    /**
     * Get blocked Contact List.
     *
     * @return List
     */
    public abstract List<MOCA_CONTACT> getBlockedContacts();

    /**
     * Mute a Contact.
     *
     * @param ID contact name/number
     * @param MUTE Status
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE muteContact(String ID, boolean MUTE);

    /**
     * Delete a Contact.
     *
     * @param ID contact name/number
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE deleteContact(String ID);

    /**
     * Get the picture of the given contact
     *
     * @param ID contact name/number
     * @param square
     * @return String
     */
    public abstract String getContactPicture(String ID, boolean square);

    /**
     * Update Contact.
     *
     * @param ID contact name/number
     * @param firstName
     * @param lastName
     * @param mobile
     * @param email
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE updateContact(String ID, String firstName, String lastName, String mobile, String email);

    /**
     * Set Device Token for push notification.
     *
     * @param token
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE setDeviceToken(String token);

    /**
     * Handle FCM message.
     *
     * @param intent Intent
     * @param purgedIntents
     * @param fromAppHasBeenInBackground
     */
    public abstract void handleFcmMessages(Intent intent, List<MOCA_FCM_INFO> purgedIntents, boolean fromAppHasBeenInBackground);

    /**
     * Send an IM to the provided target.
     *
     * @param ID
     * @param text
     * @param imBody
     * @param generateIMTransactionId
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE sendIM(String ID, String text, String imBody, StringBuffer generateIMTransactionId);

    /**
     * Send Group IMs to the provided group.
     *
     * @param groupIdentifier
     * @param text
     * @param imBody
     * @param generateIMTransactionId
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE sendGroupIM(String groupIdentifier, String text, String imBody, StringBuffer generateIMTransactionId);

    /**
     * Retrieve the Group Session History
     *
     * @param groupIdentifier
     * @param timestamp
     * @param smsCallsOnly
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE groupHistory(String groupIdentifier, String timestamp, boolean smsCallsOnly);

    /**
     * Request a page of data.
     *
     * @param ID
     * @param offSet
     * @param size
     * @param fromTimestamp
     * @param toTimestamp
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE requestPaginationData(String ID, int offSet, int size, String fromTimestamp, String toTimestamp);

    /**
     * Enable or disable pagination.
     *
     * @param enable
     */
    public abstract void setPagination(boolean enable);

    /**
     * Mark IMs as read/unread
     *
     * @param markIm
     * @param ID
     * @param imIdentifiers
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE markIMsAsRead(boolean markIm, String ID, List<String> imIdentifiers);

    /**
     * Mark IM as read/unread
     *
     * @param markIm
     * @param ID
     * @param imIdentifier
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE markIMAsRead(boolean markIm, String ID, String imIdentifier);

    /**
     * Mark all IMs as Read
     *
     * @param ID
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE markIMsAsRead(String ID);

    /**
     * Mark IMs as read/unread on Group Session
     *
     * @param markIm
     * @param ID
     * @param imIdentifiers
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE markGroupIMsAsRead(boolean markIm, String ID, List<String> imIdentifiers);

    /**
     * Mark IM as read/unread on Group Session
     *
     * @param markIm
     * @param ID
     * @param imIdentifier
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE markGroupIMAsRead(boolean markIm, String ID, String imIdentifier);

    /**
     * Mark all IMs as Read on Group Session
     *
     * @param ID
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE markGroupIMsAsRead(String ID);

    /**
     * Sets or remove the IM's Like/Dislike
     *
     * @param imIdentifier
     * @param userIdentifier
     * @param setLike
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE makeIMAsLike(String imIdentifier, String userIdentifier, boolean setLike);

    /**
     * Deletes IMs of the provided contact
     *
     * @param ID
     * @param localDelete
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE deleteMessageByContactNo(String ID, boolean localDelete);

    /**
     * Deletes an IM
     *
     * @param sessionId
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE deleteMessageByImId(String sessionId);

    /**
     * Deletes the IMs of the provided group ID
     *
     * @param groupId
     * @param localDelete
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE deleteMessageByGroupId(String groupId, boolean localDelete);

    /**
     * Send a file to the provided target.
     *
     * @param ID
     * @param fileIdentifier
     * @param filePath
     * @param thumbnail
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE sendFileToContact(String ID, StringBuffer fileIdentifier, String filePath, String thumbnail);

    /**
     * Send a file to the provided target.
     *
     * @param ID
     * @param fileId
     * @param filePath
     * @param thumbnail
     * @param imType
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE sendFileToContact(String ID, StringBuffer fileId, String filePath, String thumbnail, MOCA_IM_TYPE imType);

    /**
     * Send a file to the provided group
     *
     * @param groupId
     * @param fileId
     * @param imagePath
     * @param thumbnailPath
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE sendFileToGroup(String groupId, StringBuffer fileId, String imagePath, String thumbnailPath);

    /**
     * Resend the IM to the provided target.
     *
     * @param id
     * @param imIdentifier
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE resendIm(String id, StringBuffer imIdentifier);

    /**
     * Resend the File to the provided target.
     *
     * @param targetId
     * @param fileIdentifier
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE resendFile(String targetId, StringBuffer fileIdentifier);

    /**
     * Send a document to the provided target.
     *
     * @param targetId
     * @param fileIdentifier
     * @param filePath
     * @param thumbnail
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE sendDocumentToContact(String targetId, StringBuffer fileIdentifier, String filePath, String thumbnail);

    /**
     * Send a document to the provided group.
     *
     * @param targetId
     * @param fileIdentifier
     * @param filePath
     * @param thumbnail
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE sendDocumentToGroup(String targetId, StringBuffer fileIdentifier, String filePath, String thumbnail);

    /**
     * Download the thumbnail of the file represented by fileIdentifier.
     *
     * @param fileIdentifier
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE downloadThumbnail(String fileIdentifier);

    /**
     * Download the file represented by fileIdentifier.
     *
     * @param fileIdentifier
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE downloadFile(String fileIdentifier);

    /**
     * Retrieve all remote contacts.
     *
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE getPersonalContacts();

    /**
     * Add a personal contact.
     *
     * @param contact
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE addPersonalContact(MocaSettings.PersonalContact contact);

    /**
     * Change device for the provided user.
     *
     * @param fromDeviceId
     * @param toDeviceId
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE switchDevice(String fromDeviceId, String toDeviceId);

    /**
     * Delete the device token.
     *
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE deleteDeviceToken();

    /**
     * Request Grant Control
     *
     * @param targetID the participant id
     * @param sessionId
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE requestGrantControl(String targetID, String sessionId);

    /**
     * Accept Grant Control
     *
     * @param targetID the participant id
     * @param sessionId
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE acceptGrantControl(String targetID, String sessionId);

    /**
     * Reject Grant Control
     *
     * @param targetID the participant id
     * @param sessionId
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE rejectGrantControl(String targetID, String sessionId);

    /**
     * Request Revoke Control
     *
     * @param targetID the participant id
     * @param sessionId
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE requestRevokeControl(String targetID, String sessionId);

    /**
     * Accept Revoke Control
     *
     * @param targetID the participant id
     * @param sessionId
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE acceptRevokeControl(String targetID, String sessionId);

    /**
     * Reject Revoke Control
     *
     * @param targetID the participant id
     * @param sessionId
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE rejectRevokeControl(String targetID, String sessionId);

    /**
     * Create a group, with the user as creator.
     *
     * @param groupName the group name
     * @param userIds
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE createGroup(String groupName, List<String> userIds);

    /**
     * Create a group, with the user as creator.
     *
     * @param groupName the group name
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE createGroup(String groupName);

    /**
     * Retrieve group picture.
     *
     * @param groupId
     * @param thumbnail
     * @return String
     */
    public abstract String getGroupPicture(String groupId, boolean thumbnail);

    /**
     * Set the group picture.
     *
     * @param groupId
     * @param picturePath
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE setGroupPicture(String groupId, String picturePath);

    /**
     * Remove group picture.
     *
     * @param groupId
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE removeGroupPicture(String groupId);

    /**
     * Remove a group
     *
     * @param groupId
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE removeGroup(String groupId);

    /**
     * Exit from a group.
     *
     * @param groupId
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE exitFromGroup(String groupId);

    /**
     * Delete a contact from the provided group.
     *
     * @param groupId
     * @param contactId
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE deleteContactFromGroup(String groupId, String contactId);

    /**
     * Retrieve a list of contacts for the provided group Id.
     *
     * @param groupId
     * @return List
     */
    public abstract List<MOCA_GROUP_CONTACT> getContactsByGroupId(String groupId);

    /**
     * Add contact to group.
     *
     * @param contactIdentifier
     * @param firstName
     * @param lastName
     * @param department
     * @param position
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE addContactToGroup(String contactIdentifier, String firstName, String lastName, String department, String position);

    /**
     * Change the role of User.
     *
     * @param groupId
     * @param contactId
     * @param contactRole
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE changeGroupRole(String groupId, String contactId, MOCA_GROUP_ROLE contactRole);

    /**
     * Rename group name
     *
     * @param groupId
     * @param groupName
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE renameGroup(String groupId, String groupName);

    /**
     * Set group enable/disable
     *
     * @param groupId
     * @param enable
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE setGroupEnable(String groupId, boolean enable);

    /**
     * Deactivate the user.
     *
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE deactivate();

    /**
     * Switch to a different user name.
     *
     * @param userName
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE switchUser(String userName);

    /**
     * Set the network connection type
     *
     * @param connectionType
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE setConnectionType(String connectionType);

    /**
     * Enable Read Receipts
     *
     * @param enable
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE setReadReceipts(boolean enable);

    /**
     * IM and Media Retry
     *
     * @param retry
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE setChatAndMediaRetry(boolean retry);

    /**
     * Send IM Typing status notification
     *
     * @param ID
     * @param isTyping
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE sendIMTypingStatus(String ID, boolean isTyping);

    /**
     * Send Group IM Typing status notification
     *
     * @param groupIdentifier
     * @param isTyping
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE sendGroupIMTypingStatus(String groupIdentifier, boolean isTyping);

    /**
     * Get if platform user has access to a specific feature
     *
     * @param feature
     * @return boolean
     */
    public abstract boolean isSubscribed(MocaSettings.MOCA_FEATURE feature);

    /**
     * Retrieve the list of contacts location.
     *
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE getContactsLocation();

    /**
     * Publish current location.
     *
     * @param latitude
     * @param longitude
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE publishLocation(String latitude, String longitude);

    /**
     * Set current location.
     *
     * @param latitude
     * @param longitude
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE setLocation(String latitude, String longitude);

    /**
     * To get unread message count
     *
     * @param overall
     * @param id
     * @return int
     */
    public abstract int getUnreadCount(boolean overall, String id);

    /**
     * To get All Call Logs
     *
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE getCallLogs();

    // calls
    /**
     * Initiate a call.
     *
     * @param destinationID
     * @param callIdentifier
     * @param videoCall
     * @param youtubeVideoId
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE callStart(String destinationID, StringBuffer callIdentifier, boolean videoCall, String youtubeVideoId);

    /**
     * Pre-Request a call.
     *
     * @param destinationID
     * @param callIdentifier
     * @param videoCall
     * @param youtubeVideoId
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE callPreRequest(String destinationID, StringBuffer callIdentifier, boolean videoCall, String youtubeVideoId);

    /**
     * Accept a call.
     *
     * @param callId
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE callAccept(String callId);

    /**
     * Reject a call.
     *
     * @param callId
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE callReject(String callId);

    /**
     * Hold a call.
     *
     * @param callId
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE callHold(String callId);

    /**
     * Pause a call.
     *
     * @param callId
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE pause(String callId);

    /**
     * Resume a call.
     *
     * @param callId
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE resume(String callId);

    /**
     * Mute a call.
     *
     * @param callId
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE callMute(String callId);

    /**
     * Unmute a call.
     *
     * @param callId
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE callUnmute(String callId);

    /**
     * Send DTMF.
     *
     * @param callId
     * @param dtmf
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE sendDTMF(String callId, char dtmf);

    /**
     * UnHold a call.
     *
     * @param callId
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE callUnhold(String callId);

    /**
     * Set Call Video Listener
     *
     * @param callId
     * @param videoListener
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE setVideoListener(String callId, OnMocaVideoListener videoListener);

    /**
     * Set Network Preference
     *
     * @param enable
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE setNetworkPreference(boolean enable);

    /**
     * End a call.
     *
     * @param callId
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE callEnd(String callId);

    /**
     * Transfer a call.
     *
     * @param callId
     * @param destinationID
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE callTransfer(String callId, String destinationID);

    /**
     * Update call forwarding.
     *
     * @param forwardType
     * @param destination
     * @param options
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE updateCallForward(String forwardType, String destination, Map<String, String> options);

    /**
     * Enable speaker as default audio device
     *
     * @param enable
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE setSpeakerphoneOn(boolean enable);

    /**
     * To get whether the speaker is the default audio device.
     *
     * @return boolean
     */
    public abstract boolean isSpeakerphoneOn();

    /**
     * Add Video to ongoing Call.
     *
     * @param callId
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE callAddVideo(String callId);

    /**
     * Remove Video from ongoing Call.
     *
     * @param callId
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE callRemoveVideo(String callId);

    /**
     * Flip Camera.
     *
     * @param callId
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE flipCamera(String callId);

    /**
     * Set Video Quality.
     *
     * @param videoSize
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE setVideoQuality(String videoSize);

    /**
     * Set Local and remote Zoom Scales.
     *
     * @param callerId
     * @param scale
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE setLocalRemoteZoomScale(final String callerId, final float scale);

    /**
     * Start Screen share for Call.
     *
     * @param callId
     * @param screenDataField
     * @param contentSource
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE screenShareStart(String callId, StringBuffer screenDataField, String contentSource);

    /**
     * Send UI feature msg.
     *
     * @param callId
     * @param screenDataField
     * @param screenShareData
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE sendUiFeatureMsg(String callId, String screenDataField, String screenShareData);

    /**
     * Stop Screen share for Call.
     *
     * @param callId
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE screenShareEnd(String callId);

    /**
     * Get call recordings.
     *
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE getRecordings();

    /**
     * Get Visual voicemails.
     *
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE getVisualVoicemails();

    /**
     * Play a Voicemail.
     *
     * @param voicemailId
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE playVoicemail(String voicemailId);

    /**
     * Update a voicemail.
     *
     * @param voicemailId
     * @param markAsRead
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE setVoicemailRead(String voicemailId, boolean markAsRead);

    /**
     * Delete a voicemail.
     *
     * @param voicemailId
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE deleteVoicemail(String voicemailId);

    /**
     * Enable Voicemail deposit.
     *
     * @param enable
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE setVoicemailDepositEnabled(boolean enable);

    /**
     * Set Voicemail greeting.
     *
     * @param useSystemGreeting
     * @param greetingFile
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE setVoicemailGreeting(boolean useSystemGreeting, String greetingFile);

    /**
     * Set the recording status of the given call.
     *
     * @param contactID
     * @param callId
     * @param recordingState
     * @param recordingName
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE updateRecording(String contactID, String callId, String recordingState, String recordingName);

    /**
     * Create Conference session.
     *
     * @param participants
     * @param conferenceNumber
     * @param enableVideo
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE conferenceStart(List<String> participants, StringBuffer conferenceNumber, boolean enableVideo);

    /**
     * Join Conference session.
     *
     * @param conferenceNumber
     * @param enableVideo
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE conferenceJoin(String conferenceNumber, boolean enableVideo);

    /**
     * Hold Conference session.
     *
     * @param conferenceNumber
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE conferenceHold(String conferenceNumber);

    /**
     * Un Hold Conference session.
     *
     * @param conferenceNumber
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE conferenceUnHold(String conferenceNumber);

    /**
     * Reject Conference session.
     *
     * @param conferenceNumber
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE conferenceReject(String conferenceNumber);

    /**
     * Leave Conference session.
     *
     * @param conferenceNumber
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE conferenceLeave(String conferenceNumber);

    /**
     * End Conference session.
     *
     * @param conferenceNumber
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE conferenceEnd(String conferenceNumber);

    /**
     * Add Video to Conference.
     *
     * @param conferenceNumber
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE conferenceAddVideo(String conferenceNumber);

    /**
     * Drop Video from Conference.
     *
     * @param conferenceNumber
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE conferenceDropVideo(String conferenceNumber);

    /**
     * Switch Moderator Role.
     *
     * @param conferenceNumber
     * @param participantEntityID
     * @param moderator
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE conferenceChangeRole(String conferenceNumber, String participantEntityID, boolean moderator);

    /**
     * Mute Participant.
     *
     * @param conferenceNumber
     * @param participantEntityID
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE conferenceMuteParticipant(String conferenceNumber, String participantEntityID);

    /**
     * UnMute Participant.
     *
     * @param conferenceNumber
     * @param participantEntityID
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE conferenceUnmuteParticipant(String conferenceNumber, String participantEntityID);

    /**
     * Mute All Participants.
     *
     * @param conferenceNumber
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE conferenceMuteAll(String conferenceNumber);

    /**
     * UnMute All Participants.
     *
     * @param conferenceNumber
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE conferenceUnmuteAll(String conferenceNumber);

    /**
     * Lecture Mode.
     *
     * @param conferenceNumber
     * @param lectureMode
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE conferenceLectureMode(String conferenceNumber, boolean lectureMode);
    
    /**
     * Spotlight Mode.
     *
     * @param conferenceNumber
     * @param spotlightedCEID
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE conferenceSpotlight(String conferenceNumber, String spotlightedCEID);

    /**
     * Remove Participants.
     *
     * @param conferenceNumber
     * @param participantsEntityIDList
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE conferenceRemoveParticipants(String conferenceNumber, List<String> participantsEntityIDList);

    /**
     * Add Participants.
     *
     * @param conferenceNumber
     * @param participantsNumberList
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE conferenceAddParticipants(String conferenceNumber, List<String> participantsNumberList);

    /**
     * Change Video Layout for Conference.
     *
     * @param conferenceNumber
     * @param mode
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE conferenceVideoLayoutChange(String conferenceNumber, String mode);

    /**
     * Change Video Transition for Conference.
     *
     * @param conferenceNumber
     * @param mode
     * @param layout
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE conferenceVideoTransitionChange(String conferenceNumber, String mode, String layout);

    /**
     * Add users as conference participants.
     *
     * @param conferenceNumber
     * @param userList
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE conferenceAddExternalParticipants(String conferenceNumber, List<String> userList);

    /**
     * Join Conference Sharing.
     *
     * @param conferenceNumber
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE conferenceSharingJoin(String conferenceNumber);

    /**
     * Leave Conference Sharing.
     *
     * @param conferenceNumber
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE conferenceSharingLeave(String conferenceNumber);

    /**
     * Pause Video Conference.
     *
     * @param conferenceNumber
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE conferencePauseVideo(String conferenceNumber);

    /**
     * Resume Video Conference.
     *
     * @param conferenceNumber
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE conferenceResumeVideo(String conferenceNumber);

    /**
     * Self Mute Conference.
     *
     * @param conferenceNumber
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE conferenceSelfMute(String conferenceNumber);

    /**
     * Self UnMute Conference.
     *
     * @param conferenceNumber
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE conferenceSelfUnmute(String conferenceNumber);

    /**
     * To query about special dial plans
     *
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE getSpecialDialPlans();

    // wb calls
    /**
     * start WB.
     *
     * @param id
     * @param sessionId
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE startWb(String id, StringBuffer sessionId);

    /**
     * End wb.
     *
     * @param wbSessionId
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE endWb(String wbSessionId);

    /**
     * Send an IM to WB.
     *
     * @param wbSessionId
     * @param im
     * @param imIdentifier
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE sendWbIM(String wbSessionId, String im, StringBuffer imIdentifier);

    // wb Group Call
    /**
     * start Group WB.
     *
     * @param id
     * @param sessionId
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE startGroupWb(String id, StringBuffer sessionId);

    // presentation calls
    /**
     * join Presentation.
     *
     * @param id
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE presentationJoin(String id);

    /**
     * Move to slide.
     *
     * @param id
     * @param slideNumber
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE moveToSlide(String id, int slideNumber);

    /**
     * Leave Presentation.
     *
     * @param id
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE presentationLeave(String id);

    /**
     * End Presentation.
     *
     * @param id
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE presentationEnd(String id);

    /**
     * Update Presenter to all participants.
     *
     * @param id
     * @param entityId
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE notifyPresenterToAll(String id, String entityId);

    // FECC controls
    /**
     * Far end camera reset.
     *
     * @param id
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE feccReset(String id);

    /**
     * Far end camera zoom in/out.
     *
     * @param id
     * @param zoomIn
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE feccZoomInOut(String id, float zoomIn);

    /**
     * Join Meeting Session.
     *
     * @param joinMeetingId
     * @param pin
     * @param participantEntityId
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE joinMeetingNirvana(String joinMeetingId, String pin, String participantEntityId);

    /**
     * Join a scheduled meeting.
     *
     * @param meetingId
     * @param enableVideo
     * @param muteAudio
     * @param muteVideo
     * @param participants
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE joinScheduledMeeting(String meetingId, boolean enableVideo, boolean muteAudio,
            boolean muteVideo, List<String> participants);

    /**
     * Notify that a scheduled meeting was joined.
     *
     * @param meetingId
     * @param participantEntityId
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE notifyScheduledMeetingJoined(String meetingId, String participantEntityId);

    /**
     * login Nirvana user.
     *
     * @param callId
     * @param isJnanaUser
     * @param token
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE loginNirvana(String callId, String isJnanaUser, String token);

    /**
     * Invite participants to a meeting.
     *
     * @param meeting
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE conferenceInviteNirvanaParticipants(MOCA_SCHEDULE_MEETING meeting);

    /**
     * Get scheduled Meetings list.
     *
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE getMeetings();

    /**
     * Update Meeting Session.
     *
     * @param meetingId
     * @param meeting
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE updateMeeting(String meetingId, MOCA_SCHEDULE_MEETING meeting);

    /**
     * Get Meeting Details.
     *
     * @param meetingId
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE getMeetingInfo(String meetingId);

    /**
     * Forget Password.
     *
     * @param tenantCode
     * @param username
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE forgetPassword(String tenantCode, String username);

    /**
     * Update privacy settings
     *
     * @param privacy
     * @return {@link MOCA_STATUS_CODE}
     */
    public abstract MOCA_STATUS_CODE updatePrivacy(MocaSettings.MOCA_PRIVACY privacy);

    public abstract MOCA_STATUS_CODE updateLikesForMyStatus(String ID, boolean likes);

    public abstract MOCA_STATUS_CODE getLikeDislikeMessages(String messageId);

    public abstract MOCA_STATUS_CODE updateViewCountForMyStatus(String ID);

    /**
     * Takes and returns a MocaSettings.MOCA_NOTIFICATIONS object rather than a MOCA_STATUS_CODE,
     * like the getters that follow.
     */
    public abstract MocaSettings.MOCA_NOTIFICATIONS updateNotifications(MocaSettings.MOCA_NOTIFICATIONS notifications);

    public abstract MocaSettings.MOCA_NOTIFICATIONS getNotifications();

    public abstract MocaSettings.MOCA_NOTIFICATIONS getNotificationsByGroupId(String groupId);

    public abstract MocaSettings.MOCA_NOTIFICATIONS getNotificationsByContactNo(String contact);

    public abstract MOCA_STATUS_CODE muteGroup(String ID, boolean mute);

    public abstract MOCA_STATUS_CODE updateMyStatus(MocaSettings.MOCA_MYSTATUS_TYPE type, String status, String attachmentPath, StringBuffer myStatusId);

    public abstract MOCA_STATUS_CODE setMyStatusMute(String ID, boolean mute);

    public abstract MOCA_STATUS_CODE updateMyStatusPrivacy(MocaSettings.MOCA_PRIVACY_TYPE type, List<String> value);

    public abstract MOCA_STATUS_CODE deleteMyStatus(String ID);

    public abstract MOCA_STATUS_CODE setStarMessage(String ID);

    public abstract MOCA_STATUS_CODE removeStarMessage(String ID);

    public abstract MOCA_STATUS_CODE reviewIM(String messageId, String message);

    public abstract MOCA_STATUS_CODE editIM(String previousMsgId, String targetId, String newMessage);

    public abstract MOCA_STATUS_CODE editGroupIM(String previousMsgId, String GroupID, String newMessage);

    public abstract MOCA_STATUS_CODE recallIM(String imMessageId, String targetId, String conversationId);

    public abstract MOCA_STATUS_CODE searchPaginationData(String keyword, int offSet, int size, String fromTimestamp, String toTimestamp, String targetId);

    public abstract MOCA_STATUS_CODE sendP2pRecordingAction(String message, String recordingAction, String recordingId);

    public abstract MOCA_STATUS_CODE cancelFile(String fileId);

    /**
     * Overloads downloadFile(String). This one takes a meta-info string plus an int file type, so
     * the argument list chooses which one runs.
     */
    public abstract MOCA_STATUS_CODE downloadFile(String moreMetaInfo, int fileType);

    /**
     * Kept separate from removeGroup(String) and exitFromGroup(String) above, even though all
     * three take only a group id.
     */
    public abstract MOCA_STATUS_CODE deleteGroup(String groupId);

    /**
     * Returns a String directly, not a MOCA_STATUS_CODE. The receive time is passed as a string,
     * not a number.
     */
    public abstract String decompressText(String compressedIM, String key, String receivedAtProvAsMilliSecondsString);

    public abstract MOCA_STATUS_CODE setBackgroundMode(boolean isRunningInBackground);
}

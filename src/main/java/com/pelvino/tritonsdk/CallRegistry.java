/*
 * Keeps process-wide registries: call sessions in a list guarded by one lock, file transfers in a
 * list guarded by a second lock, and resend chains in a map keyed by id. Callers create sessions
 * through create or createWithCandidates, look them up by id, ask canProceed whether a new call
 * may start, and drop them with removeCall. The many one-line protected methods near the top are
 * alternate names that forward to these core methods. List order is insertion order, and lookups
 * return the first match.
 */
package com.pelvino.tritonsdk;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class CallRegistry {
    private static final String TAG = "ar";
    /**
     * Taken around every loop over calls and around the add in createCall.
     */
    private static ReentrantLock lock = new ReentrantLock();
    private static List<CallSession> calls = new ArrayList<>();
    /**
     * Guards fileTransfers; the methods using it unlock by hand on each return path, since none
     * uses try/finally.
     */
    private static ReentrantLock fileLock = new ReentrantLock();
    private static List<FileTransferInfo> fileTransfers = new ArrayList<>();
    /**
     * Maps an id to a pair whose first holds the value given on the first update and whose second
     * builds up a chain of numbers joined by "->".
     */
    private static HashMap<String, MocaCommon.CustomPair> resendInfos = new HashMap<>();

    protected static boolean isReady() {
        return true;
    }

    /**
     * These only forward; for example canAcceptCall and ensureReady both run canProceed with no
     * id.
     */
    protected static CallSession findCall(String id) { return find(id); }
    protected static CallSession getCall(String id) { return find(id); }
    /**
     * media is passed through as the remote name, and the session starts out not established.
     */
    protected static CallSession createCall(String id, String remoteId, String media) { return create(id, remoteId, media); }
    protected static void addTransfer(FileTransferInfo r) { putFileTransfer(r); }
    protected static FileTransferInfo getTransfer(String id) { return findFileTransfer(id); }
    protected static boolean remove(String sendId) { return removeFileTransfer(sendId); }
    protected static boolean canAcceptCall() { return canProceed(); }
    protected static boolean ensureReady() { return canProceed(); }
    protected static int getCallCount() { return count(); }
    protected static boolean hasActiveCall() { return hasCalls(); }
    /**
     * media ends up as the remote name of a session created established with no remote id; see
     * createWithCandidates.
     */
    protected static CallSession createConference(String id, List<String> candidates, String media) { return createWithCandidates(id, candidates, media); }

    /**
     * True when id is a conference session (a shared presentation runs in one); other ids are
     * one-to-one calls.
     */
    protected static boolean isShareCall(String id) {
        CallSession cs = find(id);
        return cs != null && cs.isConference();
    }

    /**
     * An ad-hoc group has no row in the group table; its session is registered here under the
     * group's id.
     */
    protected static CallSession findAdHocEvent(String groupId) {
        return find(groupId);
    }

    protected static boolean isAdHocEvent(String groupId) {
        return findAdHocEvent(groupId) != null;
    }

    /**
     * Same test as isAdHocEvent: a session registered under the group id exists.
     */
    protected static boolean isGroupActive(String groupId) {
        return findAdHocEvent(groupId) != null;
    }

    protected static boolean isGroupId(String id) {
        // Checks the group table, unlike isAdHocEvent, which checks the session list.
        return !TextUtils.isEmpty(id) && GroupTable.getInstance().getGroup(id) != null;
    }

    protected static void logEvent(String event, String id, String detail) {
        AppLogger.logMessage(TAG, event + " id:" + id + ", detail:" + detail);
    }

    protected static void notifyTransfer(String callId, String event, String fileId) {
        AppLogger.logMessage(TAG, event + " callId:" + callId + ", fileId:" + fileId);
    }

    protected static void onCallStarted() {
        AppLogger.logMessage(TAG, "call started, calls:" + calls.size());
    }

    /**
     * Creates or returns a session with established false; the third argument becomes the
     * session's remote name.
     */
    protected static CallSession create(String id, String remoteId, String remoteName) {
        return createCall(id, false, remoteId, remoteName);
    }

    /**
     * Creates or returns a session with established true and no remote id, then adds candidates
     * only when the list is non-empty. On an existing session the candidates are added to it as
     * well.
     */
    protected static CallSession createWithCandidates(String id, List<String> candidates, String remoteId) {
        CallSession cs = createCall(id, true, null, remoteId);
        if (candidates != null && candidates.size() != 0)
            cs.addCandidates(candidates);
        return cs;
    }

    private static CallSession createCall(String id, boolean isMt, String remoteId, String remoteName) {
        // An existing session under the same id is returned as is, so a second create neither
        // duplicates it nor resets its established flag or names.
        CallSession cs = find(id);
        if (cs == null) {
            cs = new CallSession(id, remoteId, remoteName);
            cs.setEstablished(isMt);
            lock.lock();
            calls.add(cs);
            lock.unlock();
        }
        return cs;
    }

    /**
     * Returns the id of the earliest-added session still in PreInit, or null when there is none.
     */
    protected static String findPreInitId() {
        String r = null;
        lock.lock();
        for (int i = 0; i < calls.size(); i++) {
            CallSession c = calls.get(i);
            if (c.getState() == CallState.PreInit) {
                r = c.getCallId();
                break;
            }
        }
        lock.unlock();
        return r;
    }

    /**
     * A null or empty id returns null without taking the lock; otherwise the first session whose
     * id matches exactly is returned.
     */
    protected static CallSession find(String id) {
        CallSession result = null;
        if (!TextUtils.isEmpty(id)) {
            lock.lock();
            for (int i = 0; i < calls.size(); i++) {
                CallSession cs = calls.get(i);
                if (cs.getCallId().equals(id)) {
                    result = cs;
                    break;
                }
            }
            lock.unlock();
        }
        return result;
    }

    /**
     * Returns a new list of ids in insertion order, so callers can iterate it without holding the
     * lock.
     */
    protected static List<String> allIds() {
        List<String> ids = new ArrayList<String>();
        lock.lock();
        for (int i = 0; i < calls.size(); i++)
            ids.add(calls.get(i).getCallId());
        lock.unlock();
        return ids;
    }

    /**
     * Keeps one entry per key: an entry with an equal key is replaced in its slot, otherwise the
     * transfer is appended. r must be non-null.
     */
    protected static void putFileTransfer(FileTransferInfo r) {
        fileLock.lock();
        for (int i = 0; i < fileTransfers.size(); i++) {
            if (fileTransfers.get(i).getKey().equals(r.getKey())) {
                fileTransfers.set(i, r);
                fileLock.unlock();
                return;
            }
        }
        fileTransfers.add(r);
        fileLock.unlock();
    }

    /**
     * The first call for an id stores (first, number); later calls append "->" and the number to
     * second and ignore first. Example: updates ("s1","A","f") then ("s1","B","g") leave
     * ("f","A->B").
     */
    protected static void updateResendInfo(String id, String number, String first) {
        MocaCommon.CustomPair info = resendInfos.get(id);
        if (info != null) {
            info.second += "->" + number;
        } else {
            info = new MocaCommon.CustomPair(first, number);
        }
        resendInfos.put(id, info);
    }

    /**
     * Linear search by key; an unknown or null id gives null.
     */
    protected static FileTransferInfo findFileTransfer(String id) {
        fileLock.lock();
        for (int i = 0; i < fileTransfers.size(); i++) {
            FileTransferInfo f = fileTransfers.get(i);
            if (f.getKey().equals(id)) {
                fileLock.unlock();
                return f;
            }
        }
        fileLock.unlock();
        return null;
    }

    /**
     * Removes only the first entry with the key and reports whether one was found.
     */
    protected static boolean removeFileTransfer(String sendId) {
        fileLock.lock();
        for (int i = 0; i < fileTransfers.size(); i++) {
            FileTransferInfo f = fileTransfers.get(i);
            if (f.getKey().equals(sendId)) {
                fileTransfers.remove(i);
                fileLock.unlock();
                return true;
            }
        }
        fileLock.unlock();
        return false;
    }

    /**
     * Removes by key first. When no entry has sendId as its key, it scans for an entry whose first
     * equals sendId, removes that one and returns at once, so the key-set iteration never
     * continues past a removal.
     */
    protected static void removeResendInfo(String sendId) {
        MocaCommon.CustomPair r = resendInfos.remove(sendId);
        if (r == null) {
            for (String key : resendInfos.keySet()) {
                MocaCommon.CustomPair r2 = resendInfos.get(key);
                if (r2 != null && r2.first != null && r2.first.equals(sendId)) {
                    AppLogger.logMessage(TAG, "removeResendFile fileId:" + sendId + ", info2:" + r2);
                    r = resendInfos.remove(key);
                    return;
                }
            }
        }
        AppLogger.logMessage(TAG, "removeResendFile not found fileId:" + sendId);
    }

    /**
     * True only when a session has this id and is established; a null or empty id gives false.
     */
    protected static boolean isEstablishedCall(String id) {
        boolean result = false;
        if (!TextUtils.isEmpty(id)) {
            lock.lock();
            for (int i = 0; i < calls.size(); i++) {
                CallSession cs = calls.get(i);
                if (cs.isEstablished() && cs.getCallId().equals(id)) {
                    result = true;
                    break;
                }
            }
            lock.unlock();
        }
        return result;
    }

    protected static boolean hasCalls() {
        return calls.size() != 0;
    }

    /**
     * Only the first session that cannot terminate decides: the result is true when it is an
     * MO2ACCEPT transfer or is in PreInit with the given id, otherwise false. With no sessions, or
     * with all of them able to terminate, the result is true. Example: sessions [A terminable, B
     * PreInit "x"] give true for id "x" and false for null.
     */
    protected static boolean canProceed(String id) {
        boolean result = true;
        lock.lock();
        if (calls.size() != 0) {
            for (int i = 0; i < calls.size(); i++) {
                CallSession cs = calls.get(i);
                if (!cs.canTerminate()) {
                    if (cs.isTransferType("MO2ACCEPT") ||
                            (id != null && cs.getState() == CallState.PreInit && id.equals(cs.getCallId())))
                        result = true;
                    else
                        result = false;
                    break;
                }
            }
        }
        lock.unlock();
        return result;
    }

    /**
     * With a null id the PreInit exception never applies, so a busy session blocks unless it is an
     * MO2ACCEPT transfer.
     */
    protected static boolean canProceed() {
        return canProceed(null);
    }

    protected static int count() {
        return calls.size();
    }

    /**
     * Removes the first session with this id; an unknown id leaves the list unchanged.
     */
    protected static void removeCall(String id) {
        lock.lock();
        for (int i = 0; i < calls.size(); i++) {
            CallSession cs = calls.get(i);
            if (cs.getCallId().equals(id)) {
                calls.remove(cs);
                break;
            }
        }
        lock.unlock();
    }
}

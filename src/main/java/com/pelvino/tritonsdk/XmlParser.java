/*
 * Turns XML response strings into maps, lists and model objects. Most parse methods first call
 * parseDocument, then walk the document element's direct children, match child names against fixed
 * tag strings and copy each value through getNodeText, often via ValueParser, into a new model
 * object. Most parse methods wrap their work in a catch-all, so a failure returns whatever was
 * gathered before it: an empty or partly filled list, or null from parseGroups and
 * parseGroupElements. extractTagValue and extractGroupIms search the raw string with indexOf and
 * build no DOM. applyCertInfo writes into the shared MocaImpl.session.certificates object, and
 * parseWithRootTag combines parseFlatXml with getRootTagName.
 */
package com.pelvino.tritonsdk;

import android.text.TextUtils;
import android.util.ArrayMap;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Has only static members and is final and package-private, so classes in this package call its
 * parsers directly and never create an instance.
 */
final class XmlParser {

    protected static final String TAG = "au";

    /**
     * Reads only the value of the node's first child. For an element such as <name>abc</name> that
     * child is the text node, so the result is "abc". Returns "" when the node is null, has no
     * children, or its first child has a null value, such as a child element. The result is never
     * null, so callers can call equals on it without a null check.
     */
    protected static String getNodeText(Node node) {
        String nodeValue = "";

        // Only the first child counts, so mixed content like <a>x<b/>y</a> gives "x". This relies
        // on parseDocument normalizing the tree, which joins adjacent text nodes into one.
        if(node != null && node.getFirstChild() != null && node.getFirstChild().getNodeValue() != null) {
            nodeValue = node.getFirstChild().getNodeValue();
        }

        if(nodeValue == null) {
            nodeValue = "";
        }

        return nodeValue;
    }

    /**
     * Builds a one-level map from element name to element text. By default it reads the root's
     * children. With walkChild it reads the children of the first element under the root.
     * Duplicate names keep the last value. For <r><data><a>1</a></data></r>, walkChild false gives
     * {data=""} because the first child of data is an element, while true gives {a="1"}.
     */
    protected static HashMap<String, String> parseFlatXml(MocaCommon.ServerCommand cmdType, boolean walkChild, String xmlData){
        HashMap<String, String> returnMap = new HashMap<>();

        try {
            Document doc = parseDocument(xmlData);
            if (doc != null) {
                Element root = doc.getDocumentElement();
                if (root != null) {
                    NodeList rootItems = root.getChildNodes();
                    // when walkChild is set, read the children of the first element below the root
                    if (walkChild && rootItems.getLength() != 0) {
                        // Whitespace between tags appears as "#text" nodes, so the loop skips them
                        // and takes the first real element. If none is found, rootItems still
                        // holds the root's children and those are read instead.
                        for (int i = 0; i < rootItems.getLength(); i++) {
                            Node subRoot = rootItems.item(i);
                            if (!subRoot.getNodeName().equals("#text")) {
                                rootItems = subRoot.getChildNodes();
                                break;
                            }
                        }
                    }

                    // Each non-text child becomes one entry. HashMap.put replaces an earlier value
                    // when a name repeats, so only the last one survives.
                    for (int i = 0; i < rootItems.getLength(); i++) {
                        Node item = rootItems.item(i);
                        String itemName = item.getNodeName();

                        // Filters out the whitespace text nodes that sit between elements in
                        // formatted XML, so they do not become "#text" keys.
                        if(!itemName.equals("#text")) {
                            String itemValue = getNodeText(item);
                            returnMap.put(itemName, itemValue);
                        }
                    }//for
                }//if
            }//if
        }
        catch (Exception e){
        }

        // If parsing failed, or an exception interrupted the loop, the map is empty or holds only
        // the entries read so far. It is never null.
        return returnMap;
    }

    /**
     * Recursively turns a node list into a LinkedHashMap that keeps document order. Values are
     * either a String or a nested map of the same shape. Text nodes are not filtered here. A text
     * node has no children, so it is stored under the key "#text" with the value "" from
     * getNodeText, and repeats get the index suffix like any other name.
     */
    private static LinkedHashMap<String, Object> nodeListToMap(String rootTag, NodeList subNodes) {
        int numNodes = subNodes.getLength();
        LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();

        for(int i=0; i < numNodes; i++) {
            Node node = subNodes.item(i);
            String nodeName = node.getNodeName();

            int childCount = node.getChildNodes().getLength();

            LinkedHashMap<String, Object> childMap = null;
            String value = null;

            boolean lookChildren = false;

            // With two or more children (for example an element plus surrounding whitespace), the
            // node is treated as a container and mapped recursively rather than read as text.
            if(childCount > 1) {
                lookChildren = true;
            }
            else {
                value = getNodeText(node);

                // A single child with empty text is usually a child element rather than text, as
                // in <a><b/></a>, so the node is mapped recursively as well.
                if(childCount > 0 && TextUtils.isEmpty(value)) {
                    lookChildren = true;
                }
            }

            if(lookChildren) {
                childMap = nodeListToMap(nodeName, node.getChildNodes());

                // a single child without text or sub elements is skipped
                if(childCount <= 1 && childMap.size() == 0) {
                    continue;
                }

                // A repeated name gets its position in the list appended so the earlier entry is
                // kept. Three <item> siblings at positions 1, 3 and 5, with whitespace between
                // them, become "item", "item3" and "item5".
                if(map.containsKey(nodeName)) {
                    map.put(nodeName + "" + i, childMap);
                }
                else {
                    map.put(nodeName, childMap);
                }
            }
            else {
                // Leaf values follow the same duplicate rule as containers: the first keeps the
                // bare name and later ones get the index suffix.
                if(map.containsKey(nodeName)) {
                    map.put(nodeName + i, value);
                }
                else {
                    map.put(nodeName, value);
                }
            }
        }

        return map;
    }

    /**
     * Reads groups from "groups" elements that sit directly under the root, one group per element.
     * The list is created only when the first "groups" element is met, so the result is null when
     * the document is empty, unparsable, has no such element, or when a failing status comes
     * before any group. Groups are not de-duplicated here, unlike parseGroupList.
     */
    protected static List<MOCA_GROUP_CONTACT> parseGroups(MocaCommon.ServerCommand cmdType, String xmlData){
        List<MOCA_GROUP_CONTACT> groupList = null;
        MOCA_GROUP_CONTACT groupContact;

        try{
            Document doc = parseDocument(xmlData);

            if(doc == null) {
                return groupList;
            }

            Element root = doc.getDocumentElement();

            if(root == null) {
                return groupList;
            }

            NodeList rootItems = root.getChildNodes();

            // Children are handled in document order, so where a status element sits decides how
            // many groups are read before a failing status ends the loop.
            for(int i=0; i<rootItems.getLength(); i++){
                Node item = rootItems.item(i);
                String itemName = item.getNodeName();

                if(itemName.equals("udid")){
                    continue;
                }

                if(itemName.equals("mobile")){
                    // mobile tag is ignored
                }
                else if(itemName.equals("groups")){
                    // A fresh object is made for each "groups" element. Fields whose tags are
                    // absent keep whatever the MOCA_GROUP_CONTACT constructor set.
                    groupContact = new MOCA_GROUP_CONTACT();

                    if(groupList == null) {
                        groupList = new ArrayList<>();
                    }

                    NodeList groupItems = item.getChildNodes();

                    for(int p=0; p<groupItems.getLength(); p++) {
                        Node groupItem = groupItems.item(p);
                        String groupItemName = groupItem.getNodeName();

                        if(groupItemName.equals("gname")) {
                            groupContact.groupName = getNodeText(groupItem);
                            groupContact.groupName = ValueParser.cleanText(groupContact.groupName);
                        }
                        else if(groupItemName.equals("groupid")) {
                            groupContact.groupId = getNodeText(groupItem);
                        }
                        else if(groupItemName.equals("role")) {
                            String role = getNodeText(groupItem);
                            // Role text is turned into a number with 0 as the fallback, and
                            // setRole receives that number.
                            groupContact.setRole(ValueParser.parseValue(role, 0));
                        }
                        else if(groupItemName.equals("gownerusername") ||
                                groupItemName.equals("username")) {
                            groupContact.mobileNo = getNodeText(groupItem);
                        }
                        else if(groupItemName.equals("enable")) {
                            // Enable falls back to true, so a group with no enable element is
                            // treated as enabled. Creation time falls back to -1.
                            groupContact.isEnabled = ValueParser.parseValue(getNodeText(groupItem), true);
                        }
                        else if(groupItemName.equals("createtimestamp")) {
                            groupContact.createdAt = ValueParser.parseTime(getNodeText(groupItem), -1);
                        }
                    }

                    // Groups without a group id are dropped. groupList is already non-null here
                    // because it was created above for this element.
                    if(!TextUtils.isEmpty(groupContact.groupId)) {
                        groupList.add(groupContact);
                    }
                }
                else {
                    // A status value that ValueParser.parseValue reads as false (false is also the
                    // fallback) stops the walk. Groups already added are kept and later children
                    // are not read.
                    if(itemName.equals("status")) {
                        String status = getNodeText(item);
                        boolean succ = ValueParser.parseValue(status, false);

                        if(!succ) {
                            break;
                        }
                    }
                }
            }
        }
        catch (Exception e){
        }

        return groupList;
    }

    /**
     * Builds one MOCA_IM for each "im" or "groupim" element under the root. It accepts two
     * spellings for several fields, such as imid/groupid/gid and fromusername/fromuser. After the
     * field loop it sets direction, file info and received status. Messages without an id and
     * repeated ids are left out, so the first copy of each id wins. The result is empty rather
     * than null when nothing qualifies.
     */
    protected static List<MOCA_IM> parseIms(MocaCommon.ServerCommand cmdType, String xmlData, String defaultGroupId){

        List<MOCA_IM> imList = new ArrayList<>();
        MOCA_IM im;

        // Holds the ids already added, so a message id seen twice in one response is added only
        // once.
        List<String> imIdList = new ArrayList<>();

        try{
            Document doc = parseDocument(xmlData);

            if(doc == null) {
                return imList;
            }

            Element root = doc.getDocumentElement();

            if(root == null) {
                return imList;
            }

            NodeList rootItems = root.getChildNodes();

            for(int i=0; i<rootItems.getLength(); i++){
                Node item = rootItems.item(i);
                String itemName = item.getNodeName();

                // Sender, recipient and file name are kept in locals because what they mean
                // depends on defaultGroupId and the sender, which are only settled once all fields
                // have been read.
                if(itemName.equals("im") || itemName.equals("groupim")){
                    im = new MOCA_IM();
                    String fromUser = null;
                    String toUser = null;
                    String imFileDisplayName = null;

                    NodeList imPropList = item.getChildNodes();

                    for(int p=0; p<imPropList.getLength(); p++) {
                        Node imProp = imPropList.item(p);
                        String imPropName = imProp.getNodeName();

                        if(imPropName.equals("imid")) {
                            im.imId = getNodeText(imProp);
                        }
                        else if(imPropName.equals("groupid") ||
                                imPropName.equals("gid")) {
                            im.gid = getNodeText(imProp);
                        }
                        else if(imPropName.equals("fromusername") ||
                                imPropName.equals("fromuser")) {
                            fromUser = getNodeText(imProp);
                        }
                        else if(imPropName.equals("tousername") ||
                                imPropName.equals("touser")) {
                            toUser = getNodeText(imProp);
                        }
                        else if(imPropName.equals("text")) {
                            // Any message that has a text element is flagged as compressed,
                            // whatever its type.
                            im.message = getNodeText(imProp);
                            im.isCompressed = true;
                        }
                        else if(imPropName.equals("starred")) {
                            im.isStarred = ValueParser.parseValue(getNodeText(imProp), false);
                        }
                        else if(imPropName.equals("imstate") ||
                                imPropName.equals("state")) {
                            // Maps the numeric state: 0 is Sending, 2 is Delivered, 3 is Read.
                            // Every other value becomes Sent, including 1 and the -1 fallback for
                            // missing or non-numeric text. So "2" gives Delivered and "7" gives
                            // Sent.
                            int imstate = ValueParser.parseValue(getNodeText(imProp), -1);

                            MOCA_DIRECTION_STATUS status;
                            switch (imstate) {
                                case 0:
                                    status = MOCA_DIRECTION_STATUS.Sending;
                                    break;
                                case 2:
                                    status = MOCA_DIRECTION_STATUS.Delivered;
                                    break;
                                case 3:
                                    status = MOCA_DIRECTION_STATUS.Read;
                                    break;
                                default:
                                    status = MOCA_DIRECTION_STATUS.Sent;
                                    break;
                            }

                            im.status = status;
                        }
                        else if(imPropName.equals("imtimestamp") ||
                                imPropName.equals("timestamp")) {
                            // Both timestamp spellings are read through ValueParser.parseTime with
                            // -1 as the fallback.
                            String timeStr = getNodeText(imProp);
                            im.time = ValueParser.parseTime(timeStr, -1);
                        }
                        else if(imPropName.equals("edited")) {
                            String editedStr = getNodeText(imProp);
                            im.isEdited = ValueParser.parseValue(editedStr, false);
                        }
                        else if(imPropName.equals("imtype") ||
                                imPropName.equals("type")) {
                            // Only the exact strings "1" and "2" choose File and DocShare.
                            // Anything else, including "" or " 1", gives Text. getNodeText never
                            // returns null, so equals is safe here.
                            String imTypeStr = getNodeText(imProp);

                            if(imTypeStr.equals("1")) {
                                im.type = MOCA_IM_TYPE.File;
                            }
                            else if(imTypeStr.equals("2")) {
                                im.type = MOCA_IM_TYPE.DocShare;
                            }
                            else {
                                im.type = MOCA_IM_TYPE.Text;
                            }
                        }
                        else if(imPropName.equals("filedisplayname")) {
                            imFileDisplayName = getNodeText(imProp);
                        }
                        else if(imPropName.equals("mt_markfordelete")) {
                            String deleteStr = getNodeText(imProp);
                            im.mark4DelOnMt = ValueParser.parseValue(deleteStr, false);
                        }
                        else if(imPropName.equals("mo_markfordelete")) {
                            String deleteStr = getNodeText(imProp);
                            im.mark4DelOnMo = ValueParser.parseValue(deleteStr, false);
                        }
                        else if(imPropName.equals("review")) {
                            // Review status is a number with 0 as the fallback. setReviewStatus
                            // decides what it means.
                            String reviewStr = getNodeText(imProp);
                            int value = ValueParser.parseValue(reviewStr, 0);
                            im.setReviewStatus(value);
                        }
                        else if(imPropName.equals("reviewby")) {
                            im.reviewBy = getNodeText(imProp);
                        }
                        else if(imPropName.equals("recall")) {
                            im.recall = getNodeText(imProp);
                        }
                    }

                    // A message is kept only if it has a non-empty id not seen earlier in this
                    // response.
                    if(!TextUtils.isEmpty(im.imId) && !imIdList.contains(im.imId)) {

                        // A non-empty defaultGroupId overrides any group id in the message. The
                        // contact becomes the sender, and the message counts as received unless
                        // MocaImpl.isOwnId says the sender is this user.
                        if(!TextUtils.isEmpty(defaultGroupId)) {
                            im.gid = defaultGroupId;
                            im.mobileno = fromUser;
                            im.isReceived = !MocaImpl.isOwnId(fromUser);
                        }
                        else if(MocaImpl.isOwnId(fromUser)) {
                            im.mobileno = toUser;
                            im.isReceived = false;
                        }
                        else {
                            im.mobileno = fromUser;
                            im.isReceived = true;
                        }

                        // This runs after the field loop because filedisplayname may come after
                        // the type element. For file and shared-document messages the body goes
                        // through transform (unpacked), and the display name becomes the file name.
                        if(im.type == MOCA_IM_TYPE.File || im.type == MOCA_IM_TYPE.DocShare) {
                            im.message = ValueParser.transform(false, im.message);
                            im.fileInfo = new MOCA_FILE_INFO(false, im.imId);
                            im.fileInfo.name = ValueParser.cleanText(imFileDisplayName);
                        }

                        // For received messages, Delivered is rewritten to Received in both status
                        // and localStatus, and Read only sets localStatus. Other states stay as
                        // they are.
                        if(im.isReceived) {
                            switch(im.status) {
                                case Delivered:
                                    im.status = MOCA_DIRECTION_STATUS.Received;
                                    im.localStatus = MOCA_DIRECTION_STATUS.Received;
                                    break;
                                case Read:
                                    im.localStatus = MOCA_DIRECTION_STATUS.Read;
                                    break;
                            }
                        }

                        // The id is recorded only once the message is accepted, so a later
                        // duplicate is skipped by the check above.
                        imIdList.add(im.imId);
                        imList.add(im);
                    }
                }
            }//for
        }
        catch (Exception e){
        }

        return imList;
    }

    /**
     * Reads either plain groups or group contact lists, chosen by gType. Only the section whose
     * element name equals gType is read, and each child of that element is one group. Group ids
     * are de-duplicated across the whole response, so the first entry for an id wins. A status
     * element read as false stops the walk early. The result is never null.
     */
    protected static List<MOCA_GROUP_CONTACT> parseGroupList(String gType, String xmlData){

        MOCA_GROUP_CONTACT groupContact;
        List<MOCA_GROUP_CONTACT> groupList = new ArrayList<>();

        List<String> groupIdList = new ArrayList<>();

        try{
            Document doc = parseDocument(xmlData);

            if(doc == null) {
                return groupList;
            }

            Element root = doc.getDocumentElement();

            if(root == null) {
                return groupList;
            }

            NodeList rootItems = root.getChildNodes();

            for(int i=0; i<rootItems.getLength(); i++){
                Node item = rootItems.item(i);
                String itemName = item.getNodeName();

                if(itemName.equals("udid")){
                    continue;
                }

                if(itemName.equals("mobile")){
                    // mobile tag is ignored
                }
                else if(gType.equals("groups") && itemName.equals("groups")){
                    // Unlike parseGroups, the groups here are the children of the "groups"
                    // element, one level deeper.
                    NodeList childNodes = item.getChildNodes();
                    int nodeCount = childNodes.getLength();

                    for(int p=0; p<nodeCount; p++) {
                        // Whitespace text nodes between the group elements also create an object
                        // here. They have no groupid child, so the id check below drops them.
                        groupContact = new MOCA_GROUP_CONTACT();

                        Node childItem = childNodes.item(p);
                        NodeList groupItems = childItem.getChildNodes();

                        for(int t=0; t<groupItems.getLength(); t++) {
                            Node groupItem = groupItems.item(t);
                            String groupItemName = groupItem.getNodeName();

                            if(groupItemName.equals("gname")) {
                                groupContact.groupName = getNodeText(groupItem);
                                groupContact.groupName = ValueParser.cleanText(groupContact.groupName);
                            }
                            else if(groupItemName.equals("groupid")) {
                                groupContact.groupId = getNodeText(groupItem);
                            }
                            else if(groupItemName.equals("role")) {
                                String role = getNodeText(groupItem);
                                groupContact.setRole(ValueParser.parseValue(role, 0));
                            }
                            else if(groupItemName.equals("gownerusername") ||
                                    groupItemName.equals("username")) {
                                groupContact.mobileNo = getNodeText(groupItem);
                            }
                            else if(groupItemName.equals("enable")) {
                                groupContact.isEnabled = ValueParser.parseValue(getNodeText(groupItem), true);
                            }
                            else if(groupItemName.equals("createtimestamp")) {
                                groupContact.createdAt = ValueParser.parseTime(getNodeText(groupItem), -1);
                            }
                        }

                        // Both an empty id and an already seen id reject the group, and only
                        // accepted ids are recorded.
                        if(!TextUtils.isEmpty(groupContact.groupId) && !groupIdList.contains(groupContact.groupId)) {
                            groupIdList.add(groupContact.groupId);
                            groupList.add(groupContact);
                        }
                    }
                }
                else if(gType.equals("groupcontacts") &&
                        itemName.equals("groupcontacts")) {
                    // The groupcontacts section uses its own tag mapping: contacts fills
                    // ownerMobile, moderators fills inviteToken, historyonusername fills groupKey
                    // and owner fills mobileNo.
                    NodeList childNodes = item.getChildNodes();
                    int nodeCount = childNodes.getLength();

                    for(int p=0; p<nodeCount; p++) {
                        groupContact = new MOCA_GROUP_CONTACT();

                        Node childItem = childNodes.item(p);
                        NodeList groupItems = childItem.getChildNodes();

                        for(int t=0; t<groupItems.getLength(); t++) {
                            Node groupItem = groupItems.item(t);
                            String groupItemName = groupItem.getNodeName();

                            if(groupItemName.equals("groupid")) {
                                groupContact.groupId = getNodeText(groupItem);
                            }
                            else if(groupItemName.equals("contacts")) {
                                groupContact.ownerMobile = getNodeText(groupItem);
                            }
                            else if(groupItemName.equals("moderators")) {
                                groupContact.inviteToken = getNodeText(groupItem);
                            }
                            else if(groupItemName.equals("historyonusername")) {
                                groupContact.groupKey = getNodeText(groupItem);
                            }
                            else if(groupItemName.equals("owner")) {
                                groupContact.mobileNo = getNodeText(groupItem);
                            }
                            else if(groupItemName.equals("enable")) {
                                groupContact.isEnabled = ValueParser.parseValue(getNodeText(groupItem), true);
                            }
                            else if(groupItemName.equals("createtimestamp")) {
                                groupContact.createdAt = ValueParser.parseTime(getNodeText(groupItem), -1);
                            }
                        }

                        // The id is recorded before the owner merge below, so if that step throws,
                        // the walk ends and this group is not added.
                        if(!TextUtils.isEmpty(groupContact.groupId) && !groupIdList.contains(groupContact.groupId)) {
                            groupIdList.add(groupContact.groupId);

                            // Adds the owner to the comma-separated contacts string unless it
                            // already appears in it. For example, contacts "a,b" with owner "c"
                            // become "a,b,c". The check is a substring test, so owner "12" counts
                            // as present in "1234".
                            if(!TextUtils.isEmpty(groupContact.mobileNo)
                                    && !groupContact.ownerMobile.contains(groupContact.mobileNo)) {
                                groupContact.ownerMobile = groupContact.ownerMobile + "," + groupContact.mobileNo;
                            }

                            groupList.add(groupContact);
                        }
                    }
                }
                else if(itemName.equals("status")) {
                    String status = getNodeText(item);
                    boolean succ = ValueParser.parseValue(status, false);

                    if(!succ) {
                        break;
                    }
                }
            }//for

            groupIdList.clear();
        }
        catch (Exception e){
        }

        return groupList;
    }

    /** parse the children of each row into a map of the requested columns **/
    protected static List<Map<String,String>> parseRows(String xmlData, String ...columns) {
        List<Map<String, String>> rows = new ArrayList<>();
        Map<String, String> row;
        String name;

        try{
            Document doc = parseDocument(xmlData);

            if(doc == null) {
                return rows;
            }

            Element root = doc.getDocumentElement();

            if(root == null) {
                return rows;
            }

            // Columns are compared against lowercased tag names, so they must be passed in
            // lowercase. <UserName> matches "username" but never "UserName".
            List<String> cols = Arrays.asList(columns);

            NodeList rootItems = root.getChildNodes();

            // Every direct child of the root adds one row, including whitespace text nodes, which
            // have no children and so add empty maps.
            for(int i = 0 ; i < rootItems.getLength(); i++) {
                Node rootItem = rootItems.item(i);

                //return the children as a hashmap
                NodeList items = rootItem.getChildNodes();
                row = new ArrayMap<>();

                for (int s = 0; s < items.getLength(); s++) {
                    Node item = items.item(s);
                    // Lowercasing also makes the stored keys lowercase whatever case the tag had.
                    name = item.getNodeName().toLowerCase();

                    if(cols.contains(name)) {
                        row.put(name, getNodeText(item));
                    }
                }//for

                // A row holds only the requested columns that were present. A missing column is
                // absent from the map, not stored as "".
                rows.add(row);
            }
        }
        catch (Exception e){
        }

        return rows;
    }

    /**
     * Builds a DOM from a string, or returns null for null or empty input or any parse or
     * configuration failure. Every DOM-based parser here relies on that null to stop early. A new
     * factory and builder are made on each call.
     */
    protected static Document parseDocument(String xmlData) {

        Document doc = null;

        try {
            // TextUtils.isEmpty treats null and "" alike, so neither input reaches the parser.
            if(TextUtils.isEmpty(xmlData)) {
                return doc;
            }

            // The factory's default settings apply apart from the two features below. Whitespace
            // text nodes between elements are kept, which is why callers filter "#text" nodes or
            // meet empty children.
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

            try {
                // keep external entities from being resolved
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (Exception e) {
                // the parser does not support these features
            }

            DocumentBuilder db = dbf.newDocumentBuilder();
            InputSource is = new InputSource( new StringReader( xmlData ) );
            // Malformed XML throws here, and the outer catch turns that into a null result.
            doc = db.parse(is);
            // Normalizing joins adjacent text nodes, so getNodeText, which reads only the first
            // child, sees the whole text of a simple element.
            doc.getDocumentElement().normalize();
        } catch (Exception e) {
        }

        return doc;
    }

    /** parse value of simple tags **/
    public static String extractTagValue(String xmlData, String tagName) {
        String value = null;

        if(TextUtils.isEmpty(xmlData) || TextUtils.isEmpty(tagName)) {
            return value;
        }

        // Only the exact form <name> matches. A tag with attributes or extra spaces, like <name
        // id="1">, is not found and the result is null.
        String openTag = "<" + tagName + ">";
        int pos = xmlData.indexOf(openTag);

        if(pos != -1) {
            // The close tag is searched after the open tag, so "<x></x>" yields "" rather than a
            // negative range.
            int pos2 = xmlData.indexOf("</" + tagName + ">", pos + openTag.length());

            if(pos2 != -1) {
                // Returns the raw text between the tags, from the first open tag to the next close
                // tag after it. Entities are not decoded and nested markup is kept. For
                // "<a><groupid>g1</groupid></a>" and "groupid" the result is "g1".
                value = xmlData.substring(pos + openTag.length(), pos2);
            }
        }

        return value;
    }

    /**
     * Reads "group" elements directly under the root with the same tag mapping as the
     * groupcontacts branch of parseGroupList, but without merging the owner into ownerMobile and
     * without a status check. The list is created lazily, so the result is null when no group
     * element exists or parsing fails. Groups are de-duplicated by id.
     */
    protected static List<MOCA_GROUP_CONTACT> parseGroupElements(MocaCommon.ServerCommand cmdType, String xmlData) {

        List<MOCA_GROUP_CONTACT> groupList = null;
        MOCA_GROUP_CONTACT groupContact;

        List<String> groupIdList = new ArrayList<>();

        try{
            Document doc = parseDocument(xmlData);

            if(doc == null) {
                return groupList;
            }

            Element root = doc.getDocumentElement();

            if(root == null) {
                return groupList;
            }

            NodeList rootItems = root.getChildNodes();

            for(int i=0; i<rootItems.getLength(); i++){
                Node item = rootItems.item(i);
                String itemName = item.getNodeName();

                // The list is created on the first "group" element even if that group is later
                // rejected, so a response with only id-less groups returns an empty list rather
                // than null.
                if(itemName.equals("group")){
                    if(groupList == null) {
                        groupList = new ArrayList<>();
                    }

                    groupContact = new MOCA_GROUP_CONTACT();
                    NodeList groupItems = item.getChildNodes();

                    for(int t=0; t<groupItems.getLength(); t++) {
                        Node groupItem = groupItems.item(t);
                        String groupItemName = groupItem.getNodeName();

                        if(groupItemName.equals("groupid")) {
                            groupContact.groupId = getNodeText(groupItem);
                        }
                        else if(groupItemName.equals("contacts")) {
                            groupContact.ownerMobile = getNodeText(groupItem);
                        }
                        else if(groupItemName.equals("moderators")) {
                            groupContact.inviteToken = getNodeText(groupItem);
                        }
                        else if(groupItemName.equals("historyonusername")) {
                            groupContact.groupKey = getNodeText(groupItem);
                        }
                        else if(groupItemName.equals("owner")) {
                            groupContact.mobileNo = getNodeText(groupItem);
                        }
                        else if(groupItemName.equals("enable")) {
                            groupContact.isEnabled = ValueParser.parseValue(getNodeText(groupItem), true);
                        }
                        else if(groupItemName.equals("createtimestamp")) {
                            groupContact.createdAt = ValueParser.parseTime(getNodeText(groupItem), -1);
                        }
                    }

                    // First occurrence of each non-empty group id wins, and later copies are
                    // skipped.
                    if(!TextUtils.isEmpty(groupContact.groupId) && !groupIdList.contains(groupContact.groupId)) {
                        groupIdList.add(groupContact.groupId);
                        groupList.add(groupContact);
                    }
                }
            }

            groupIdList.clear();
        }
        catch (Exception e){
        }

        return groupList;
    }

    /**
     * Applies a certificate response to the shared session: each commonName element sets the host
     * name and each cert element, after ValueParser.cleanText, is added to
     * MocaImpl.session.certificates in document order. Returns true once the walk finishes, even
     * if no cert was found. Returns false for empty or unparsable input or if any of those calls
     * throws, in which case earlier changes stay applied.
     */
    public static boolean applyCertInfo(String respValues) {
        boolean status = false;

        try{
            Document doc = parseDocument(respValues);

            if(doc == null) {
                return status;
            }

            Element root = doc.getDocumentElement();

            if(root == null) {
                return status;
            }

            NodeList rootItems = root.getChildNodes();

            for(int i=0; i<rootItems.getLength(); i++){
                Node item = rootItems.item(i);
                String itemName = item.getNodeName();

                String value;

                if(itemName.equals("commonName")){
                    value = getNodeText(item);
                    MocaImpl.session.certificates.setHostName(value);
                }
                else if(itemName.equals("cert")){
                    // The certificate text is passed through ValueParser.cleanText before it is
                    // stored.
                    value = getNodeText(item);
                    value = ValueParser.cleanText(value);

                    MocaImpl.session.certificates.addCertificate(value);
                }
            }

            // Reached only when every child was handled without an exception.
            status = true;
        }
        catch (Exception e){
        }

        return status;
    }

    /**
     * Converts the whole document into nested LinkedHashMaps through nodeListToMap. The root
     * element's own name is not a key: the map starts with the root's children. Returns an empty
     * map for empty or unparsable input.
     */
    public static LinkedHashMap<String, Object> parseToMap(String xmlData) {
        LinkedHashMap<String, Object> resultMap = new LinkedHashMap<String, Object>();

        try {
            Document doc = parseDocument(xmlData);

            if(doc == null) {
                return resultMap;
            }

            Element root = doc.getDocumentElement();

            String rootName = "#TOP_ROOT#";
            // The recursion starts from the root's child list, and "#TOP_ROOT#" is passed as the
            // tag for that top level.
            resultMap = nodeListToMap(rootName, root.getChildNodes());
        }
        catch(Exception e) {
        }

        return resultMap;
    }

    /**
     * Builds one MOCA_CONTACT for each "contact" element under the root, reading username,
     * presence, status text, display name (two spellings), last seen time, email, did, extn and
     * three "1"-valued flags. Contacts are de-duplicated by username, first occurrence winning.
     * The result is never null.
     */
    protected static List<MOCA_CONTACT> parseContacts(MocaCommon.ServerCommand cmdType, String xmlData){
        List<MOCA_CONTACT> phoneContacts = new ArrayList<>();
        MOCA_CONTACT contact;

        List<String> idList = new ArrayList<>();

        try{
            Document doc = parseDocument(xmlData);

            if(doc == null) {
                return phoneContacts;
            }

            Element root = doc.getDocumentElement();

            if(root == null) {
                return phoneContacts;
            }

            NodeList rootItems = root.getChildNodes();

            for(int i=0; i<rootItems.getLength(); i++){
                Node item = rootItems.item(i);
                String itemName = item.getNodeName();

                // Device id and mobile elements carry no contact data and are skipped.
                if(itemName.equals("udid")|| itemName.equals("mobile")) {
                    continue;
                }
                else if(itemName.equals("contact")) {
                    contact = new MOCA_CONTACT();

                    NodeList nodelist = item.getChildNodes();

                    for(int t=0; t<nodelist.getLength(); t++){
                        Node contactNode = nodelist.item(t);
                        String contactNodeName = contactNode.getNodeName();
                        String value;

                        // username fills mobileNo, which is also the key used for de-duplication
                        // below.
                        if(contactNodeName.equals("username")){
                            value = getNodeText(contactNode);
                            contact.mobileNo = value;
                        }
                        else if(contactNodeName.equals("presence")){
                            contact.presence = getNodeText(contactNode);
                            contact.presence = ValueParser.cleanText(contact.presence);
                        }
                        else if(contactNodeName.equals("statusmsg")){
                            contact.statusMsg = getNodeText(contactNode);
                            contact.statusMsg = ValueParser.cleanText(contact.statusMsg);
                        }
                        else if(contactNodeName.equals("displayname") ||
                                contactNodeName.equals("dispname")){
                            contact.displayName = getNodeText(contactNode);
                            contact.displayName = ValueParser.cleanText(contact.displayName);
                        }
                        else if(contactNodeName.equals("lastseen")){
                            String str = getNodeText(contactNode);
                            contact.lastSeenAt = ValueParser.parseTime(str, -1);
                        }
                        else if(contactNodeName.equals("emailid")){
                            contact.email = getNodeText(contactNode);
                        }
                        else if(contactNodeName.equals("did")){
                            contact.did = getNodeText(contactNode);
                        }
                        else if(contactNodeName.equals("extn")){
                            contact.extn = getNodeText(contactNode);
                        }
                        else if(contactNodeName.equals("ctstate") ||
                                contactNodeName.equals("state")){
                            // The flags are true only for the exact text "1". Both ctstate and
                            // state set isBlocked.
                            contact.isBlocked = getNodeText(contactNode).equals("1");
                        }
                        else if(contactNodeName.equals("disabled") ){
                            contact.isDisabled = getNodeText(contactNode).equals("1");
                        }
                        else if(contactNodeName.equals("iab")){
                            contact.iAmBlocked = getNodeText(contactNode).equals("1");
                        }
                    }

                    // ArrayList.contains accepts null, so the first contact without a username is
                    // kept and every later one without a username is dropped as a duplicate.
                    if(!idList.contains(contact.mobileNo)) {
                        idList.add(contact.mobileNo);
                        // normalize runs only for contacts that are kept, after the duplicate
                        // check, so de-duplication uses the raw username.
                        contact.normalize();
                        phoneContacts.add(contact);
                    }
                }
            }
        }
        catch (Exception e){
        }

        return phoneContacts;
    }

    /**
     * Parses the string again and returns the root element's tag name, or "" when parsing fails.
     * Unlike the parse methods it has no catch of its own.
     */
    private static String getRootTagName(String xmlData) {
        String name = "";
        Document doc = parseDocument(xmlData);

        if (doc != null) {
            Element root = doc.getDocumentElement();

            if (root != null) {
                name = root.getTagName();
            }
        }

        return name;
    }

    /**
     * Reads presence updates: every direct child of the root is treated as one contact, and its
     * ctusername, presence, statusmsg and lastseen children fill the object. There is no tag-name
     * check and no de-duplication, so whitespace text between entries also adds a contact with no
     * fields set.
     */
    protected static List<MOCA_CONTACT> parseContactPresence(MocaCommon.ServerCommand cmdType, String xmlData){
        List<MOCA_CONTACT> phoneContacts = new ArrayList<>();
        MOCA_CONTACT contact;

        try{
            Document doc = parseDocument(xmlData);

            if(doc == null) {
                return phoneContacts;
            }

            Element root = doc.getDocumentElement();

            if(root == null) {
                return phoneContacts;
            }

            NodeList rootItems = root.getChildNodes();

            // This loop does not check the child's name, so whatever element wraps each contact is
            // accepted.
            for(int t=0; t<rootItems.getLength(); t++){
                Node contactNode = rootItems.item(t);

                NodeList contactDetails = contactNode.getChildNodes();
                contact = new MOCA_CONTACT();

                for(int i=0; i<contactDetails.getLength(); i++) {

                    Node item = contactDetails.item(i);
                    String itemName = item.getNodeName();

                    String value = "";

                    // ctusername fills mobileNo. The continue only skips the rest of this pass,
                    // which holds no other work.
                    if(itemName.equals("ctusername")){
                        value = getNodeText(item);
                        contact.mobileNo = value;
                        continue;
                    }
                    else if(itemName.equals("presence")){
                        contact.presence = getNodeText(item);
                        contact.presence = ValueParser.cleanText(contact.presence);
                    }
                    else if(itemName.equals("statusmsg")){
                        contact.statusMsg = getNodeText(item);
                        contact.statusMsg = ValueParser.cleanText(contact.statusMsg);
                    }
                    else if(itemName.equals("lastseen")){
                        String str = getNodeText(item);
                        contact.lastSeenAt = ValueParser.parseTime(str, -1);
                    }
                }//for

                // Every child, whatever its name or content, is appended in document order.
                phoneContacts.add(contact);
            }
        }
        catch (Exception e){
        }

        return phoneContacts;
    }

    /**
     * Cuts raw text into <groupims>...</groupims> blocks without building a DOM. The result is a
     * flat list that alternates group id and block, for example [gid1, block1, gid2, block2], so
     * its size is always even. The id comes from extractTagValue and is null when a block has no
     * groupid tag. Null input throws inside the try and gives an empty list.
     */
    protected static List<String> extractGroupIms(MocaCommon.ServerCommand cmdType, String xmlData) {

        List<String> groupImList = new ArrayList<>();
        // cut the raw response into groupims blocks: group id followed by the block
        int pos = 0;
        String tagName = "groupims";

        try{
            do {
                // The search starts at pos, which begins at 0 and then moves to the end of the
                // previous block.
                int openId = xmlData.indexOf("<" + tagName + ">", pos);

                if(openId != -1) {
                    String closeTag = "</" + tagName + ">";
                    int closeId = xmlData.indexOf(closeTag, openId);
                    // Setting pos to the close tag's index is enough, because "</groupims>" does
                    // not contain "<groupims>", so the next open-tag search cannot match the same
                    // block again.
                    pos = closeId;

                    // A missing close tag gives -1, which fails this test and ends the loop, so an
                    // unclosed final block is left out.
                    if(closeId > openId) {
                        int endIndex = closeId + closeTag.length();

                        String imXml = xmlData.substring(openId, endIndex);
                        // The stored block includes its own open and close tags, so each entry can
                        // later be parsed as a standalone XML document.
                        String gid = extractTagValue(imXml, "groupid");
                        groupImList.add(gid);
                        groupImList.add(imXml);
                    }
                    else {
                        break;
                    }
                }
                else {
                    break;
                }
            } while (true);
        }
        catch (Exception e){
        }

        return groupImList;
    }

    /**
     * Reads the children of each "meetings" element under the root as meetings, one
     * MOCA_SCHEDULE_MEETING per child. Whitespace text between meeting elements also adds a
     * meeting with no fields set. Tag matching is case-sensitive, and several tags are mixed case,
     * so their spelling must match exactly.
     */
    protected static List<MOCA_SCHEDULE_MEETING> parseMeetings(MocaCommon.ServerCommand cmdType, String xmlData) {

        List<MOCA_SCHEDULE_MEETING> meetings = new ArrayList<MOCA_SCHEDULE_MEETING>();

        try{
            Document doc = parseDocument(xmlData);
            if (doc != null ) {
                Element root = doc.getDocumentElement();

                if (root != null) {

                    NodeList rootItems = root.getChildNodes();

                    for(int i=0; i<rootItems.getLength(); i++){
                        Node item = rootItems.item(i);
                        String itemName = item.getNodeName();

                        if(itemName.equals("meetings")){

                            NodeList meetingsList = item.getChildNodes();

                            for(int j=0; j<meetingsList.getLength(); j++) {
                                Node meetingItem = meetingsList.item(j);
                                NodeList list = meetingItem.getChildNodes();

                                MOCA_SCHEDULE_MEETING meeting = new MOCA_SCHEDULE_MEETING();

                                for(int t=0; t<list.getLength(); t++) {
                                    Node mitem = list.item(t);
                                    String mitemName = mitem.getNodeName();
                                    // Every child's text is fetched up front. Unknown tags are
                                    // read and ignored.
                                    String value = getNodeText(mitem);

                                    if(mitemName.equals("id")){
                                        meeting.id = value;
                                    }
                                    else if(mitemName.equals("owner")) {
                                        meeting.host = value;
                                    }
                                    else if(mitemName.equals("meetingname")){
                                        meeting.title = ValueParser.cleanText(value);
                                    }
                                    else if(mitemName.equals("notes")) {
                                        meeting.description = value;
                                    }
                                    else if(mitemName.equals("waittillownerjoin")) {
                                        // Boolean flags use two conventions: waittillownerjoin,
                                        // islive and isdeleted are true only for "1", while
                                        // isbroadcast, lecturemode, ispersonal, isrecording and
                                        // isdialin are true only for "yes".
                                        meeting.waitForLobby = value.equals("1");
                                    }
                                    else if(mitemName.equals("isbroadcast") ||
                                            mitemName.equals("lecturemode")) {
                                        // Both isbroadcast and lecturemode write isBroadcast, so
                                        // when both appear the one later in the meeting element
                                        // decides.
                                        meeting.isBroadcast = value.equals("yes");
                                    }
                                    else if(mitemName.equals("participants")){
                                        meeting.participants =
                                                ValueParser.splitList(value, true);
                                    }
                                    else if(mitemName.equals("guestlist")){
                                        meeting.guestParticipants =
                                                ValueParser.splitList(value, true);
                                    }
                                    else if(mitemName.equals("starttime")) {
                                        meeting.startTime = ValueParser.parseTime(value, -1);
                                    }
                                    else if(mitemName.equals("endtime")) {
                                        meeting.endTime = ValueParser.parseTime(value, -1);
                                    }
                                    else if(mitemName.equals("createdtime")) {
                                        meeting.createdTime = ValueParser.parseTime(value, -1);
                                    }
                                    else if(mitemName.equals("RecurrenceTime")) {
                                        // The RecurrenceTime tag is stored in recurrenceType as
                                        // raw text.
                                        meeting.recurrenceType = value;
                                    }
                                    else if(mitemName.equals("islive")) {
                                        meeting.isLive = value.equals("1");
                                    }
                                    else if(mitemName.equals("isdeleted")) {
                                        meeting.isDeleted = value.equals("1");
                                    }
                                    else if(mitemName.equals("tenantid")) {
                                        meeting.tenantId = value;
                                    }
                                    else if(mitemName.equals("HostPin")) {
                                        meeting.hostPin = value;
                                    }
                                    else if(mitemName.equals("ParticipantPin")) {
                                        meeting.participantPin = value;
                                    }
                                    else if(mitemName.equals("meetingpassword")) {
                                        meeting.meetingPwd = value;
                                    }
                                    else if(mitemName.equals("ispersonal")){
                                        meeting.isPersonal = value.equals("yes");
                                    }
                                    else if(mitemName.equals("isrecording")) {
                                        meeting.isRecordEnabled = value.equals("yes");
                                    }
                                    else if(mitemName.equals("isdialin")) {
                                        meeting.isDialIn = value.equals("yes");
                                    }
                                }

                                // Meetings are appended in document order with no id check, so a
                                // repeated id gives two entries.
                                meetings.add(meeting);
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e){
        }

        return meetings;
    }

    /**
     * Reads the children of each "visualvoicemails" element as voicemails, one VisualVoicemail per
     * child and in document order. As in the other list parsers, whitespace children add empty
     * entries.
     */
    protected static List<MocaSettings.VisualVoicemail> parseVoicemails(MocaCommon.ServerCommand cmdType, String xmlData) {

        List<MocaSettings.VisualVoicemail> voicemails = new ArrayList<MocaSettings.VisualVoicemail>();

        try{
            Document doc = parseDocument(xmlData);

            if (doc != null ) {
                Element root = doc.getDocumentElement();

                if (root != null) {

                    NodeList rootItems = root.getChildNodes();

                    for(int i=0; i<rootItems.getLength(); i++){
                        Node item = rootItems.item(i);
                        String itemName = item.getNodeName();

                        if(itemName.equals("visualvoicemails")){

                            NodeList vmailsList = item.getChildNodes();

                            for(int j=0; j<vmailsList.getLength(); j++) {
                                Node mitem = vmailsList.item(j);
                                NodeList list = mitem.getChildNodes();

                                MocaSettings.VisualVoicemail voicemail = new MocaSettings.VisualVoicemail();

                                for(int t=0; t<list.getLength(); t++) {
                                    Node vitem = list.item(t);
                                    String vitemName = vitem.getNodeName();
                                    String value = getNodeText(vitem);

                                    if(vitemName.equals("msg_id")){
                                        voicemail.messageId = value;
                                    }
                                    else if(vitemName.equals("callerid")) {
                                        voicemail.fromUser = ValueParser.cleanText(value);
                                    }
                                    else if(vitemName.equals("duration")) {
                                        // Duration falls back to 0 and time to -1 when the text is
                                        // missing or unreadable.
                                        voicemail.duration = ValueParser.parseValue(value, 0);
                                    }
                                    else if(vitemName.equals("isread")) {
                                        // isRead is true only for the exact lowercase text "true".
                                        // "1" or "True" give false.
                                        voicemail.isRead = value.equals("true");
                                    }
                                    else if(vitemName.equals("voicemailtime")){
                                        voicemail.time = ValueParser.parseTime(value, -1);
                                    }
                                }

                                voicemails.add(voicemail);
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e){
        }

        return voicemails;
    }

    /**
     * Reads the children of each "specialdialplans" element as SpecialDialPlan entries in document
     * order. Whitespace children add entries with no fields set.
     */
    protected static List<MocaSettings.SpecialDialPlan> parseDialPlans(MocaCommon.ServerCommand cmdType, String xmlData) {

        List<MocaSettings.SpecialDialPlan> dialPlans = new ArrayList<MocaSettings.SpecialDialPlan>();

        try{
            Document doc = parseDocument(xmlData);

            if (doc != null ) {
                Element root = doc.getDocumentElement();

                if (root != null) {

                    NodeList rootItems = root.getChildNodes();

                    for(int i=0; i<rootItems.getLength(); i++){
                        Node item = rootItems.item(i);
                        String itemName = item.getNodeName();

                        if(itemName.equals("specialdialplans")){

                            NodeList dialPlanList = item.getChildNodes();

                            for (int j = 0; j < dialPlanList.getLength(); j++) {
                                Node mitem = dialPlanList.item(j);
                                NodeList list = mitem.getChildNodes();

                                MocaSettings.SpecialDialPlan dialPlan = new MocaSettings.SpecialDialPlan();

                                for (int t = 0; t < list.getLength(); t++) {
                                    Node vitem = list.item(t);
                                    String vitemName = vitem.getNodeName();
                                    String value = getNodeText(vitem);

                                    if (vitemName.equals("primaryid")) {
                                        dialPlan.primaryId = value;
                                    } else if (vitemName.equals("dialnumber")) {
                                        dialPlan.dialNumber = value;
                                    } else if (vitemName.equals("description")) {
                                        dialPlan.description = value;
                                    } else if (vitemName.equals("usemobile")) {
                                        // usemobile goes through ValueParser.parseValue with false
                                        // as the fallback, unlike the plain string comparisons
                                        // used for other flags in this file.
                                        dialPlan.useMobile = ValueParser.parseValue(value, false);
                                    }
                                }

                                dialPlans.add(dialPlan);
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e){
        }

        return dialPlans;
    }

    /**
     * Reads the children of each "personalcontacts" element as PersonalContact entries. Each phone
     * tag adds one PhoneInfo per comma-separated number, labelled Mobile, Home, Work or Other, in
     * tag order.
     */
    protected static List<MocaSettings.PersonalContact> parsePersonalContacts(MocaCommon.ServerCommand cmdType, String xmlData) {

        List<MocaSettings.PersonalContact> contacts = new ArrayList<MocaSettings.PersonalContact>();

        try{
            Document doc = parseDocument(xmlData);

            if (doc != null ) {
                Element root = doc.getDocumentElement();

                if (root != null) {

                    NodeList rootItems = root.getChildNodes();

                    for(int i=0; i<rootItems.getLength(); i++){
                        Node item = rootItems.item(i);
                        String itemName = item.getNodeName();

                        if(itemName.equals("personalcontacts")){

                            NodeList dialPlanList = item.getChildNodes();

                            for(int j=0; j<dialPlanList.getLength(); j++) {
                                Node mitem = dialPlanList.item(j);
                                NodeList list = mitem.getChildNodes();

                                MocaSettings.PersonalContact contact = new MocaSettings.PersonalContact();

                                for(int t=0; t<list.getLength(); t++) {
                                    Node vitem = list.item(t);
                                    String vitemName = vitem.getNodeName();
                                    String value = getNodeText(vitem);

                                    // A switch on a String is case-sensitive, so only these
                                    // lowercase tag names fill the contact.
                                    switch (vitemName) {
                                        case "displayname":
                                            contact.displayName = value;
                                            break;
                                        case "mobilephone":
                                            // String.split on "" returns one empty element, so an
                                            // empty phone tag still adds one PhoneInfo with an
                                            // empty number. "555 1, 555 2" gives two Mobile
                                            // entries, "555 1" and "555 2", after trim.
                                            String[] numbers = value.split(",");
                                            for (String number: numbers) {
                                                contact.numbers.add(new MocaSettings.PhoneInfo("Mobile", number.trim()));
                                            }
                                            break;
                                        case "homephone":
                                            numbers = value.split(",");
                                            for (String number: numbers) {
                                                contact.numbers.add(new MocaSettings.PhoneInfo("Home", number.trim()));
                                            }
                                            break;
                                        case "workphone":
                                            numbers = value.split(",");
                                            for (String number: numbers) {
                                                contact.numbers.add(new MocaSettings.PhoneInfo("Work", number.trim()));
                                            }
                                            break;
                                        case "otherphone":
                                            numbers = value.split(",");
                                            for (String number: numbers) {
                                                contact.numbers.add(new MocaSettings.PhoneInfo("Other", number.trim()));
                                            }
                                            break;
                                    }
                                }
                                contacts.add(contact);
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e){
        }

        return contacts;
    }

    /**
     * Reads the children of each "calllogs" element as MOCA_CALL_LOG entries in document order.
     * Start and end times stay as raw strings rather than going through ValueParser.parseTime as
     * in the other parsers.
     */
    protected static List<MocaSettings.MOCA_CALL_LOG> parseCallLogs(MocaCommon.ServerCommand cmdType, String xmlData) {

        List<MocaSettings.MOCA_CALL_LOG> clogs = new ArrayList<MocaSettings.MOCA_CALL_LOG>();

        try{
            Document doc = parseDocument(xmlData);

            if (doc != null ) {
                Element root = doc.getDocumentElement();

                if (root != null) {

                    NodeList rootItems = root.getChildNodes();

                    for(int i=0; i<rootItems.getLength(); i++){
                        Node item = rootItems.item(i);
                        String itemName = item.getNodeName();

                        if(itemName.equals("calllogs")){

                            NodeList dialPlanList = item.getChildNodes();

                            for(int j=0; j<dialPlanList.getLength(); j++) {
                                Node mitem = dialPlanList.item(j);
                                NodeList list = mitem.getChildNodes();

                                MocaSettings.MOCA_CALL_LOG callLog = new MocaSettings.MOCA_CALL_LOG();

                                for(int t=0; t<list.getLength(); t++) {
                                    Node vitem = list.item(t);
                                    String vitemName = vitem.getNodeName();
                                    String value = getNodeText(vitem);

                                    if (vitemName.equals("callid")) {
                                        callLog.callId = value;
                                    } else if (vitemName.equals("fromusername")) {
                                        callLog.fromUser = value;
                                    } else if (vitemName.equals("tousername")) {
                                        callLog.toUser = value;
                                    } else if (vitemName.equals("sessiontype")) {
                                        callLog.sessionType = value;
                                    } else if (vitemName.equals("starttime")) {
                                        callLog.startTime = value;
                                    } else if (vitemName.equals("endtime")) {
                                        callLog.endTime = value;
                                    } else if (vitemName.equals("mocalltype")) {
                                        callLog.moCallType = value;
                                    } else if (vitemName.equals("mtcalltype")) {
                                        callLog.mtCallType = value;
                                    } else if (vitemName.equals("ismeeting")) {
                                        // isMeeting is true only for the exact text "1".
                                        callLog.isMeeting = value.equals("1");
                                    }
                                }

                                clogs.add(callLog);
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e){
        }

        return clogs;
    }

    /**
     * Reads the children of each "contactslocation" element as MOCA_LOCATION entries. Latitude and
     * longitude stay as text. Only entries that pass isValid are kept, with udid rewritten from
     * the user and the ValueParser.md5 of the raw udid.
     */
    protected static List<MocaSettings.MOCA_LOCATION> parseLocations(MocaCommon.ServerCommand cmdType, String xmlData) {

        List<MocaSettings.MOCA_LOCATION> locations = new ArrayList<MocaSettings.MOCA_LOCATION>();

        try{
            Document doc = parseDocument(xmlData);

            if(doc != null ) {
                Element root = doc.getDocumentElement();

                if(root != null) {

                    NodeList rootItems = root.getChildNodes();

                    for(int i=0; i<rootItems.getLength(); i++){
                        Node item = rootItems.item(i);
                        String itemName = item.getNodeName();

                        if(itemName.equals("contactslocation")){

                            NodeList dialPlanList = item.getChildNodes();

                            for(int j=0; j<dialPlanList.getLength(); j++) {
                                Node mitem = dialPlanList.item(j);
                                NodeList list = mitem.getChildNodes();

                                MocaSettings.MOCA_LOCATION loc = new MocaSettings.MOCA_LOCATION();

                                for(int t=0; t<list.getLength(); t++) {
                                    Node vitem = list.item(t);
                                    String vitemName = vitem.getNodeName();
                                    String value = getNodeText(vitem);

                                    // ctusername fills user and udid fills udid, and both feed the
                                    // udid rewrite below.
                                    if (vitemName.equals("ctusername")) {
                                        loc.user = value;
                                    } else if (vitemName.equals("udid")) {
                                        loc.udid = value;
                                    } else if (vitemName.equals("latitude")) {
                                        loc.latitude = value;
                                    } else if (vitemName.equals("longitude")) {
                                        loc.longitude = value;
                                    }
                                }

                                // Only locations that pass isValid are kept, and the check runs
                                // before udid is rewritten. The new udid is user + "_" + the
                                // normalized udid, so user "u1" gives "u1_" followed by
                                // the md5 of the raw value.
                                if(loc.isValid()) {
                                    loc.udid = loc.user + "_" + ValueParser.md5(loc.udid);
                                    locations.add(loc);
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e){
        }

        return locations;
    }

    /**
     * Reads "recording" elements directly under the root, with no wrapping list element, into
     * MOCA_RECORDING objects in document order. Times and most other fields stay as raw text.
     */
    protected static List<MocaSettings.MOCA_RECORDING> parseRecordings(MocaCommon.ServerCommand cmdType, String xmlData) {

        List<MocaSettings.MOCA_RECORDING> recordings = new ArrayList<MocaSettings.MOCA_RECORDING>();

        try{
            Document doc = parseDocument(xmlData);

            if (doc != null ) {
                Element root = doc.getDocumentElement();

                if (root != null) {

                    NodeList rootItems = root.getChildNodes();

                    for(int i=0; i<rootItems.getLength(); i++){
                        Node item = rootItems.item(i);
                        String itemName = item.getNodeName();

                        // Matching on the element name means whitespace text between recordings is
                        // skipped here, unlike the wrapped-list parsers above.
                        if(itemName.equals("recording")) {

                            MocaSettings.MOCA_RECORDING recording = new MocaSettings.MOCA_RECORDING();

                            NodeList list = item.getChildNodes();

                            for(int t=0; t<list.getLength(); t++) {
                                Node vitem = list.item(t);
                                String vitemName = vitem.getNodeName();
                                String value = getNodeText(vitem);

                                if (vitemName.equals("primaryid")) {
                                    recording.primaryId = value;
                                } else if (vitemName.equals("recaid")) {
                                    recording.id = value;
                                } else if (vitemName.equals("recordedbyloginid")) {
                                    recording.recordedBy = value;
                                } else if (vitemName.equals("recordedbydisplayname")) {
                                    recording.recordedByDisplayName = value;
                                } else if (vitemName.equals("type")) {
                                    recording.type = value;
                                } else if (vitemName.equals("callid")) {
                                    recording.callId = value;
                                } else if (vitemName.equals("url")) {
                                    recording.url = value;
                                } else if (vitemName.equals("starttime")) {
                                    recording.startTime = value;
                                } else if (vitemName.equals("endtime")) {
                                    recording.endTime = value;
                                } else if (vitemName.equals("duration")) {
                                    // Duration is parsed as a long with -1L as the fallback.
                                    // isdeleted goes through parseValue with false as the
                                    // fallback.
                                    recording.duration = ValueParser.parseValue(value, -1L);
                                } else if (vitemName.equals("guid")) {
                                    recording.guid = value;
                                } else if (vitemName.equals("av")) {
                                    recording.av = value;
                                } else if (vitemName.equals("tag")) {
                                    recording.tag = value;
                                } else if (vitemName.equals("lastmodified")) {
                                    recording.lastModified = value;
                                } else if (vitemName.equals("isdeleted")) {
                                    recording.isDeleted = ValueParser.parseValue(value, false);
                                } else if (vitemName.equals("tenantid")) {
                                    recording.tenantId = value;
                                } else if (vitemName.equals("status")) {
                                    recording.status = value;
                                }
                            }

                            recordings.add(recording);
                        }
                    }
                }
            }
        }
        catch (Exception e){
        }

        return recordings;
    }

    /**
     * Returns the root's direct children as a name-to-text map, plus a "roottag" entry holding the
     * root element's name. Empty input gives an empty map. The text is parsed twice, once by
     * parseFlatXml and once by getRootTagName.
     */
    public static HashMap<String, String> parseWithRootTag(MocaCommon.ServerCommand cmdType, String xmlData) {

        HashMap<String, String> respValues;

        if(TextUtils.isEmpty(xmlData)) {
            respValues = new HashMap<>();
        }
        else {
            // The whole response goes through ValueParser.cleanText before parsing, and that
            // cleaned text is what both parses read.
            xmlData = ValueParser.cleanText(xmlData);
            respValues = parseFlatXml(cmdType, false, xmlData);

            // The root name is added only when at least one child was read, so a failed parse or
            // an empty root still returns an empty map.
            if(respValues.size() != 0) {
                String roottag = getRootTagName(xmlData);

                if(!TextUtils.isEmpty(roottag)) {
                    // Written after the children, so a child element literally named roottag is
                    // replaced. Assuming cleanText leaves it unchanged,
                    // "<login><status>1</status></login>" gives {status=1, roottag=login}.
                    respValues.put("roottag", roottag);
                }
            }
        }

        return respValues;
    }
}

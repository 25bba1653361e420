package com.pelvino.tritonsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How the SDK reads what the engine reports: the flat map of a reply and a contact list. */
@RunWith(RobolectricTestRunner.class)
public class XmlParserTest {

    @Test
    public void aReplyIsReadAsAFlatMapWhereTheLastOfARepeatedNameWins() {
        HashMap<String, String> map = XmlParser.parseFlatXml(MocaCommon.ServerCommand.LOGIN, false,
                "<login><status>success</status><wburl>http://wb</wburl><presence>Away</presence>"
                        + "<presence>Online</presence><meeting><id>7</id></meeting></login>");

        assertEquals("success", map.get("status"));
        assertEquals("http://wb", map.get("wburl"));
        assertEquals("Online", map.get("presence"));
        assertEquals("", map.get("meeting"));
    }

    @Test
    public void aContactListKeepsTheFirstOfEachUserAndReadsItsState() {
        List<MOCA_CONTACT> contacts = XmlParser.parseContacts(MocaCommon.ServerCommand.GET_CONTACTS,
                "<getcontacts><udid>u</udid>"
                        + "<contact><username>bob@xobo.test</username><displayname>Bob</displayname><state>1</state></contact>"
                        + "<contact><username>carol@xobo.test</username><dispname>Carol</dispname><state>0</state></contact>"
                        + "<contact><username>bob@xobo.test</username><displayname>Bob again</displayname></contact>"
                        + "</getcontacts>");

        assertEquals(2, contacts.size());
        assertEquals("bob@xobo.test", contacts.get(0).mobileNo);
        assertEquals("Bob", contacts.get(0).displayName);
        assertTrue(contacts.get(0).isBlocked);
        assertEquals("Carol", contacts.get(1).displayName);
        assertFalse(contacts.get(1).isBlocked);
    }
}

package com.pelvino.triton.mystatus;

import static org.junit.Assert.assertEquals;

import com.pelvino.triton.ChatData;
import com.pelvino.tritonsdk.MocaSettings;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Deleting statuses of a contact removes every one asked for, neighbours included. */
@RunWith(RobolectricTestRunner.class)
public class MyStatusHelperTest {

    @Test
    public void removesTwoNeighbouringStatuses() {
        for (String id : new String[] {"s1", "s2", "s3"}) {
            ChatData.MyStatus status = new ChatData.MyStatus(MocaSettings.MOCA_MYSTATUS_TYPE.Text);
            status.id = id;
            status.name = "bob@xobo.test";
            status.subtitle = "Bob";
            status.hasOwnViewer = true;
            MyStatusHelper.addStatusItem(status);
        }

        assertEquals(1, MyStatusHelper.removeItems("bob@xobo.test", new ArrayList<>(Arrays.asList("s1", "s2"))));
        List<ChatData.MyStatus> left = MyStatusHelper.findGroup("bob@xobo.test").statuses;
        assertEquals("s3", left.get(0).id);
    }
}

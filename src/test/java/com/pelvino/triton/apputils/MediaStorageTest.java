package com.pelvino.triton.apputils;

import static org.junit.Assert.assertEquals;

import java.io.File;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A unique file path is made from the file's own name, not from dots in its folders. */
@RunWith(RobolectricTestRunner.class)
public class MediaStorageTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void uniquePathLooksOnlyAtTheFileName() throws Exception {
        String free = tmp.getRoot() + "/a.jpg.d/photo.jpg";
        assertEquals(free, MediaStorage.getUniqueFilePath(free));

        File taken = new File(tmp.newFolder(".tmp"), "README");
        taken.createNewFile();
        assertEquals(taken.getPath() + "_1", MediaStorage.getUniqueFilePath(taken.getPath()));
    }
}

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Resource readers: a missing pack gives null (or leaves the target alone), a present one gives its data. */
public class ResourceReadersTest {
    private static GameScreen screen;

    @BeforeClass
    public static void startGame() throws Exception {
        // The live canvas: its loading bar is already full, so loadImages draws nothing more.
        screen = GameHarness.start();
    }

    private static byte[] resource(String name) throws Exception {
        InputStream in = ResourceReadersTest.class.getResourceAsStream(name);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b = in.read(); b >= 0; b = in.read()) {
            out.write(b);
        }
        in.close();
        return out.toByteArray();
    }

    @Test
    public void missingNamesGiveNothing() throws Exception {
        assertNull(screen.loadImages("/missing.bin"));
        assertNull(screen.readResourceBytes("/missing.bin"));
        // param.bin is a resource, but no data pack: openByteStream reads only loaded packs.
        assertNull(screen.openByteStream("/param.bin"));
        assertNull(screen.getImageAt("/missing.bin", 0));
        // cycle.bin holds 30 images.
        assertNull(screen.getCycleImage(30));
        Image keep = GameScreen.imageTable[5][0];
        Image[] target = {keep, null, keep};
        screen.copyImagesChecked("/missing.bin", target, 0, 3, 0, true);
        assertArrayEquals(new Image[]{keep, null, keep}, target);
    }

    @Test
    public void presentNamesGiveTheirData() throws Exception {
        byte[] map1 = resource("/map1.bin");
        DataInputStream stream = screen.openByteStream("/map1.bin");
        byte[] head = new byte[map1.length];
        stream.readFully(head);
        assertArrayEquals(map1, head);
        assertArrayEquals(map1, screen.readResourceBytes("/map1.bin"));

        Image[] traps = screen.loadImages("/trap.bin");
        assertEquals(9, traps.length);
        Image[] loaded = GameScreen.imageTable[5];
        for (int i = 0; i < 9; i++) {
            assertNotNull(traps[i]);
            assertEquals(loaded[i].getWidth(), traps[i].getWidth());
            assertEquals(loaded[i].getHeight(), traps[i].getHeight());
        }
        // The lookups hand out the images loaded at start-up.
        assertSame(loaded[4], screen.getImageAt("/trap.bin", 4));
        assertNotNull(GameScreen.imageTable[2][29]);
        assertSame(GameScreen.imageTable[2][29], screen.getCycleImage(29));
        Image[] target = new Image[4];
        screen.copyImagesChecked("/trap.bin", target, 2, 4, 1, true);
        assertArrayEquals(new Image[]{null, loaded[2], loaded[3], null}, target);
    }
}

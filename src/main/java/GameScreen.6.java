import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameScreen extends GameCanvas {

    public  static Font font = null;
    public  static int particleAnimFrame = 0;

    public  static Image cartImage, bannerImage, loadingImage, loadingImage2;
    public  static Image[] effectImages = null;
    /**
     * One slot per name in imageResourceNames; findAaIndex gives the slot for a name.
     */
    public  static Image[][] imageTable = new Image[imageResourceNames.length][];
    public  static byte[][] byteTable = new byte[dataResourceNames.length][];
    public  static Graphics graphics;

    /////////////////////////////////////////////////////////////////////////////////
    //gameData
    public static int[] carIds = new int[7];
    public static int progressStep = 0;
    public static int carCount2;
    public static int crashPhase = 0;
    public static int levelCommitted;
    public static int finishZone;
    public static int menuCursor2;
    public static int[] optionValues;
    public static int[] stageTimes;
    public static int[] stageScores;
    public static int[] scores;
    public static int[] podium;
    public static int[] podiumTimes;
    public static int[] podiumIds;
    public static int nitroFlag;
    public static int languageIndex;

    public static String[] stringTable;
    public static final String[] fixedStrings;

    ////////////////////////////////////////////////////////////////////////////////

    public static int difficulty;

    public static int scrnW;
    public static int scrnH;

    // ===== Coordinate offset (single origin) =====
    public static int clipX, clipY;

    public static int careerYear;

    public Command leftCommand;
    public Command rightCommand;
    public int keyStates;

    // offscreen buffer returned by getGraphics()
    public static Image offscreenImage;

    public boolean konamiDone = false;
    public int[] keyHistory = new int[4];
    public int keyHistoryIndex = 0;
    public int[]	konamiCode = new int[] {
        KEY_POUND, KEY_NUM5, KEY_NUM6, KEY_STAR
    };

    public int lastKey2 = 0;

    public static int[] menuColors;
    public static int[] accentColors;
    public static int[] textColors;
    public static byte[][] mapDataA;
    public static byte[][] mapDataB;
    public static int tileMapWidth;
    public static byte[][] mapDataC;
    public static int particleMapResponseRate;

    // size of and gap between the squares of the loading bar
    public int blockSize;
    public int blockGap;

    public int loadingProgress;


    public final void paintMenu2(Graphics g) {
        try {
            if (leftCommand == null && rightCommand == null) return;

            // Drawing a command label resets the shared origin to 0, 0.
            setOrigin(0, 0);
            int h = scrnH+0;
            g.setClip(0, 0, scrnW, scrnH);
            g.setColor(0x999999);
            // A 16 px strip along the bottom edge, with the labels on the scrnH baseline.
            g.fillRect(0, scrnH-16, scrnW, 16);
            setDrawColor( g, packRgb( 0, 0, 0 ) );
            if (rightCommand != null)
                drawTextScaled(g, rightCommand.getLabel(), 5, h, Graphics.LEFT|Graphics.BASELINE, false);
            if (leftCommand != null)
                drawTextScaled(g, leftCommand.getLabel(), scrnW-5, h, Graphics.RIGHT|Graphics.BASELINE, false);
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    public final void setOrigin(int x, int y) { clipX = x; clipY = y; }

    /** Font compatibility: verify fonts can be created and queried */
    public static final int checkFont(Font f) {
        f.getHeight();
        f.getBaselinePosition();
        return 1;
    }

    /**
     * Resource layout: an int count, then for each image an int length followed by that many
     * bytes. A zero length leaves a null slot. Any read or decode failure returns null, not a
     * partial array.
     */
    public final Image[] loadImages(String s) {
        Image[] temp = null;
        byte[] buffer = null;

        DataInputStream d = null;

        try {

            d = new DataInputStream( ((Object) this).getClass().getResourceAsStream(s) );
            temp = new Image[d.readInt()];

            for(int i = 0; i < temp.length; i++) {
                buffer = new byte[d.readInt()];

                if(buffer.length > 0) {
                    d.readFully(buffer);
                	temp[i] = Image.createImage(buffer, 0, buffer.length);
				}
                // Each image advances the loading bar by one step.
                drawLoadingBar( graphics, loadingProgress++ );
            	Thread.sleep(1L);
        	}

            d.close();
            return temp;

        } catch (Exception ex) { }
        return null;
    }


    public final int findAaIndex( String s ) {
        for ( int i = 0; i < imageResourceNames.length; i++ ) if ( s.equals( imageResourceNames[i] ) ) return i;
        return -1;
    }

    public final int findAdIndex( String s ) {
        for ( int i = 0; i < dataResourceNames.length; i++ ) if ( s.equals( dataResourceNames[i] ) ) return i;
        return -1;
    }

    public final Image getCycleImage(int s) {
        try {
            return getImageAt( "/cycle.bin", s );
        } catch (Exception e) {
            return null;
        }
    }

    public final void copyImages( String s, Image[] array, int offset, int max, int pos ) {
        copyImagesChecked( s, array, offset, max, pos, true );
    }

    /**
     * Copies max - offset images from imageTable[index][offset..] into array[pos..]. The first
     * out-of-range index ends the copy quietly and keeps what was already copied.
     */
    public final void copyImagesChecked( String s, Image[] array, int offset, int max, int pos, boolean check ) {
        try {
            int index = findAaIndex(s); int j = 0;
            for ( int i = offset; i < max; ++i ) {
                array[pos + j] = imageTable[index][offset + j];
                j++;
            }
        } catch (Exception e) {
        }
    }

    /**
     * An unknown name gives index -1, and the resulting exception makes this return null.
     */
    public final Image getImageAt( String s, int off ) {
        Image i = null;
        try {
            i = imageTable[ findAaIndex(s) ][off];
        } catch (Exception e) {
        }
        return i;
    }

    /**
     * An unknown name or an unloaded slot returns null, not an empty stream.
     */
    public final DataInputStream openByteStream( String s ) {
        DataInputStream dis = null;
        int i = findAdIndex(s);

        try {
            dis = new DataInputStream( new ByteArrayInputStream( byteTable[i] ) );
        } catch (Exception e) {
        }
        return dis;
    }

    public final DataInputStream openResource(String s) {
        DataInputStream dis = null;
        try {
            dis = new DataInputStream( ( (Object)this ).getClass().getResourceAsStream( s ) );
        } catch (Exception ex) {
        }
        return dis;
    }

    /**
     * Reads one byte at a time until end of stream. A missing resource makes getResourceAsStream
     * return null, and the caught exception leads to null here.
     */
    public final byte[] readResourceBytes(String s) {
        byte[] temp = (byte[]) null;
        try {
            InputStream baseInputStream = ((Object)this).getClass().getResourceAsStream(s);
            ByteArrayOutputStream byteArrayInputStream = new ByteArrayOutputStream();
            int ch = baseInputStream.read();
            while( ch >= 0 ) {
                byteArrayInputStream.write(ch);
                ch = baseInputStream.read();
            }
            temp = byteArrayInputStream.toByteArray();
            byteArrayInputStream.close();
            baseInputStream.close();
            System.gc (); // trigger the gc
            return temp;
        }
        catch (Exception ex) {
        }
        return temp;
    }


    /////////////////////////////////////////////////////////////////
    /// storage

    public static final void loadState()
    {
        try
        {
            byte[] data = null;

            {
                try
                {
                    RecordStore rs = openRecord("TOURDEFRANCE");
                    try
                    {
                        data = rs.getRecord(1);
                        if (data == null || data.length == 0) throw new IllegalStateException();
                    }
                    catch (Exception ex) { data = new byte[ 500 ]; } // no saved record yet: read defaults from an empty buffer
                    rs.closeRecordStore();
                    System.gc (); // try to trigger the gc manually
                }
                catch (Exception ex)
                {
                }
            }

            try
            {
                // If each score array holds 7 entries, the record is 4*4 + 3*7*4 + 3*3 = 109
                // bytes, so the 500-byte default buffer reads every field as 0.
                DataInputStream inputStream = new DataInputStream(new ByteArrayInputStream(data));

                difficulty = inputStream.readInt();
                careerYear = inputStream.readInt();

                levelCommitted = inputStream.readInt();
                progressStep = inputStream.readInt();


                for (int i = 0; i < scores.length; i++)
                {
                    scores[i] = inputStream.readInt();
                }

                for (int i = 0; i < stageScores.length; i++)
                {
                    stageScores[i] = inputStream.readInt();
                }

                for (int i = 0; i < stageTimes.length; i++)
                {
                    stageTimes[i] = inputStream.readInt();
                }

                // The podium values are stored as single bytes, so only -128..127 come back
                // unchanged after a save and load.
                for (int i = 0; i < 3; i++)
                {
                    podiumIds[i] = inputStream.readByte();
                }

                for (int i = 0; i < 3; i++)
                {
                    podiumTimes[i] = inputStream.readByte();
                }

                for (int i = 0; i < 3; i++)
                {
                    podium[i] = inputStream.readByte();
                }
                inputStream.close();
                System.gc ();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }

        catch (Exception ex)
        {
        }
    }

    /**
     * Field order and widths here must match loadState exactly, since the record carries no field
     * tags or version.
     */
    public static final void saveState()
    {
        try
        {
            RecordStore store = openRecord("TOURDEFRANCE");
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream outputStream = new DataOutputStream(byteArrayOutputStream);


            outputStream.writeInt(difficulty);
            outputStream.writeInt( careerYear );

            outputStream.writeInt(levelCommitted);
            outputStream.writeInt(progressStep);



            for (int i = 0; i < scores.length; i++)
            {
                outputStream.writeInt(scores[i]);
            }

            for (int i = 0; i < stageScores.length; i++)
            {
                outputStream.writeInt(stageScores[i]);
            }

            for (int i = 0; i < stageTimes.length; i++)
            {
                outputStream.writeInt(stageTimes[i]);
            }

            for (int i = 0; i < 3; i++)
            {
                outputStream.writeByte(podiumIds[i]);
            }

            for (int i = 0; i < 3; i++)
            {
                outputStream.writeByte(podiumTimes[i]);
            }

            for (int i = 0; i < 3; i++)
            {
                outputStream.writeByte(podium[i]);
            }

            outputStream.flush();
            byte [] data = byteArrayOutputStream.toByteArray();

            // Record 1 is the only one read back; on a new store the first added record gets ID 1.
            try
            {
                // update the record #1
                store.setRecord( 1, data, 0, data.length );
            }
            catch ( InvalidRecordIDException e )
            { // if update failed, try add
                // setRecord throws InvalidRecordIDException when record 1 does not exist yet, so
                // the first save adds it.
                store.addRecord( data, 0, data.length );
            }

            store.closeRecordStore();
            outputStream.close();
            byteArrayOutputStream.close();
            System.gc (); // claim immediate gc, to free resources and memory holded by RMS streams and buffer
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * levelCommitted is always cleared; the rest only with includingCar, and only the first 7
     * entries of each array. Nothing is stored until saveState runs.
     */
    public static final void resetProgress(boolean includingCar)
    {
        levelCommitted = 0;
        if (includingCar)
        {
            progressStep = 0;
            carIds[0] = 0;
            for (int i = 0; i < 7; i++)
                scores[i] = 0;
            for (int i = 0; i < 7; i++)
                stageScores[i] = 0;
            for (int i = 0; i < 7; i++)
                stageTimes[i] = 0;
        }
    }

    public static final RecordStore openRecord(String name) throws RecordStoreException
    {
        return RecordStore.openRecordStore(name, true);
    }

    /**
     * Position 0 is leftCommand and 1 is rightCommand; an equal label keeps the existing Command
     * object, and other positions change nothing.
     */
    public final void setCommandLabel(int position, String m_keyLabel)
    {
        if (position == 0)
        {
            if (m_keyLabel == null)
            {
                if (leftCommand != null)
                {
                    leftCommand = null;
                }
            }
            else if (leftCommand == null)
            {
                leftCommand = new Command(m_keyLabel, 1, 1);
            }
            else if (!leftCommand.getLabel().equals(m_keyLabel))
            {
                leftCommand = new Command(m_keyLabel, 1, 1);
            }
        }
        else if (position == 1)
        {
            if (m_keyLabel == null)
            {
                if (rightCommand != null)
                {
                    rightCommand = null;
                }
            }
            else if (rightCommand == null)
            {
                rightCommand = new Command(m_keyLabel, 1, 2);
            }
            else if (!rightCommand.getLabel().equals(m_keyLabel))
            {
                rightCommand = new Command(m_keyLabel, 1, 2);
            }
        }
        System.gc();
        try
        {
            Thread.sleep(100L);
        }
        catch (Exception e)
        {
        }

        // Every key flag set before the label change is dropped here, including one still held
        // down.
        clearKeyFlags();
    }

    /**
     * Returns the flags as they were before clearing. Bits 0x400 and 0x800 are reported once and
     * then dropped, so a held star or pound key also shows only once.
     */
    public final int takeKeyFlags()
    {
        int keyflags = keyStates;

        // the soft key flags are one-shot: remove them once read
        if ((keyStates & 0x400) != 0)
        {
            keyStates &= ~0x400;
        }
        if ((keyStates & 0x800) != 0)
        {
            keyStates &= ~0x800;
        }

        return keyflags;
    }

    public final void clearKeyFlags() {
        keyStates = 0;
    }

    /**
     * Returns the graphics of the offscreen buffer, creating the buffer
     * and the default font on first use.
     * @return Graphics object of the screen
     */
    public final Graphics getGraphics() {
        if (offscreenImage == null)
            offscreenImage = Image.createImage(scrnW, scrnH);

        Graphics g = offscreenImage.getGraphics();
        if (g != null) {
            if (font == null)
                font = Font.getDefaultFont();
            g.setFont(font);
        }
        return g;
    }


    public final void keyPressed(int keyCode) {
        // The code is converted first so that the sequence check and the flags both see the
        // converted value.
        keyCode = cycle.minisoyoKeyConvert(keyCode);
        try {

            // << for KONAMI code check
            if ( lastKey2!=keyCode ) { // only on a new key, not a repeated one
                lastKey2 = keyCode;
                keyHistory[keyHistoryIndex] = keyCode;
                if ( keyHistory[keyHistoryIndex] == konamiCode[keyHistoryIndex] ) {
                    if ( ++keyHistoryIndex >= konamiCode.length ) { // >= length then done.
                        konamiDone = true;
                        keyHistoryIndex = 0;
                    }
                } else {
                    // A wrong key restarts the match, and that key is not itself tested as the
                    // first element of the sequence.
                    keyHistoryIndex = 0;
                }
            }
            // >>


            //////////////////////////////////////////////////////////////////////////
            setKeyFlag( keyCode, true );
            //////////////////////////////////////////////////////////////////////////

        } catch (Exception e) {
        }
    }

    public final void keyReleased(int keyCode) {
        keyCode = cycle.minisoyoKeyConvert(keyCode);
        try {

            //////////////////////////////////////////////////////////////////////////
            setKeyFlag( keyCode, false );
            //////////////////////////////////////////////////////////////////////////
        } catch ( Exception e ) {
        }
    }

    /**
     * Bit layout: 0 is 1, 2 is 4, 4 is 0x10, 5 is 0x20, 6 is 0x40, 7 is 0x80, 8 is 0x100, 9 is
     * 0x200, star is 0x400, pound is 0x800, then game actions UP 0x1000, LEFT 0x2000, RIGHT
     * 0x4000, DOWN 0x8000, FIRE 0x10000.
     */
    private final void setKeyFlag( int keyCode, boolean isDown ) {

            switch ( keyCode) {
                // Codes -22 and -21 only set their bit on press; the bit stays until takeKeyFlags
                // or clearKeyFlags removes it.
                case -22:
                    if (isDown) {
                        keyStates |= 0x400;
                    }
                    break;
                case -21:
                    if (isDown) {
                        keyStates |= 0x800;
                    }
                    break;
                case KEY_POUND:
                    if (isDown) {
                        keyStates |= 0x800;
                    } else {
                        keyStates &= ~0x800;
                    }
                    break;
                case KEY_STAR:
                    if (isDown) {
                        keyStates |= 0x400;
                    } else {
                        keyStates &= ~0x400;
                    }
                    break;
                case KEY_NUM0:
                    if (isDown) {
                        keyStates |= 1;
                    } else {
                        keyStates &= ~1;
                    }
                    break;
                // Key 1 sets the bits of keys 2 and 4 together, so it reads as both at once.
                case KEY_NUM1:
                    if (isDown) {
                        keyStates |= 4;
                        keyStates |= 0x10;
                    } else {
                        keyStates &= ~4;
                        keyStates &= ~0x10;
                    }
                    break;
                case KEY_NUM2:
                    if (isDown) {
                        keyStates |= 4;
                    } else {
                        keyStates &= ~4;
                    }
                    break;
                // Key 3 sets the bits of keys 2 and 6 together.
                case KEY_NUM3:
                    if (isDown) {
                        keyStates |= 4;
                        keyStates |= 0x40;
                    } else {
                        keyStates &= ~4;
                        keyStates &= ~0x40;
                    }
                    break;
                case KEY_NUM4:
                    if (isDown) {
                        keyStates |= 0x10;
                    } else {
                        keyStates &= ~0x10;
                    }
                    break;
                case KEY_NUM5:
                    if (isDown) {
                        keyStates |= 0x20;
                    } else {
                        keyStates &= ~0x20;
                    }
                    break;
                case KEY_NUM6:
                    if (isDown) {
                        keyStates |= 0x40;
                    } else {
                        keyStates &= ~0x40;
                    }
                    break;
                case KEY_NUM7:
                    if (isDown) {
                        keyStates |= 0x80;
                    } else {
                        keyStates &= ~0x80;
                    }
                    break;
                case KEY_NUM8:
                    if (isDown) {
                        keyStates |= 0x100;
                    } else {
                        keyStates &= ~0x100;
                    }
                    break;
                case KEY_NUM9:
                    if (isDown) {
                        keyStates |= 0x200;
                    } else {
                        keyStates &= ~0x200;
                    }
                    break;
                default:
                    try {
                        // other keys are mapped through their game action
                        int game_key = cycle.minisoyoGameAction(keyCode);
                        switch (game_key) {
                            case UP:
                                if (isDown) {
                                    keyStates |= 0x1000;
                                } else {
                                    keyStates &= ~0x1000;
                                }
                                break;
                            case LEFT:
                                if (isDown) {
                                    keyStates |= 0x2000;
                                } else {
                                    keyStates &= ~0x2000;
                                }
                                break;
                            case RIGHT:
                                if (isDown) {
                                    keyStates |= 0x4000;
                                } else {
                                    keyStates &= ~0x4000;
                                }
                                break;
                            case DOWN:
                                if (isDown) {
                                    keyStates |= 0x8000;
                                } else {
                                    keyStates &= ~0x8000;
                                }
                                break;
                            case FIRE:
                                if (isDown) {
                                    keyStates |= 0x10000;
                                } else {
                                    keyStates &= ~0x10000;
                                }
                                break;
                        }
                    } catch (Exception e) {
                    }
                    break;
        }
    }

    public final void drawTitleFade(Graphics g, int frame) {
        particleAnimFrame = frame;
        if (!gateScreen(g, 14)) return;

        // Tiles are drawn only while frame is below particleMapResponseRate; the screen is cleared
        // to white only on frame 0.
        if (frame < particleMapResponseRate) {
            int offsetY = scrnH / 60;
            if (frame == 0) {
                setDrawColor(g, GameScreen.packRgb( 0xFF, 0xFF, 0xFF));
                g.fillRect( 0, 0, scrnW, scrnH);
            }
            drawTiles( g, mapDataA, (scrnW - 160) / 2, (scrnH - 20 - 10) / 2 - offsetY, 1, 1, menuColors, frame == 0, true);
            drawTiles( g, mapDataB, 0, 0, 1, 1, accentColors, true, false);
            drawTiles( g, mapDataB, 0, 208 - 10, 1, 1, accentColors, true, true);
            drawTiles( g, mapDataC, (scrnW - tileMapWidth) / 2, (scrnH + 30 - 10) / 2 + offsetY, 1, 0, textColors, true, true);
        }
    }

    /**
     * Returns true once i exceeds the bar capacity, false while still drawing. Blocks stack four
     * to a column, left to right.
     */
    public final boolean drawLoadingBar(Graphics g, int i) {
        particleAnimFrame = i;

        // Columns that fit with at least 10 px spare on each side. For scrnW 176, blockSize 4,
        // blockGap 2: j = 156 / 6 = 26 and k = (176 - 156) / 2 = 10, so the bar holds 104 steps.
        int j = (scrnW - 20) / (blockSize + blockGap);
        int k = (scrnW - j * (blockSize + blockGap)) / 2;
        int l = scrnW / 60;

        if (i > j * 4) return true;
        if (!gateScreen(g, 15)) return false;

        g.setColor(0);
        g.fillRect(0, 0, scrnW, scrnH);

        g.setColor(0xFFFF00);
        g.drawString("\u8f7d\u5165...", scrnW >> 1, 100, Graphics.HCENTER | Graphics.TOP);

        setDrawColor( g, 0xFF9900 );

        for (int l1 = 0; l1 <= i / 4; l1++) {
            int j2 = (scrnH + 30 - 10) / 2 + l + 10;
            j2 += (scrnH - 15 - j2 - (blockSize + blockGap) * 4) / 2;
            for (int i3 = 0; i3 < 4; i3++) {
                g.fillRect(k, j2, blockSize, blockSize);
                j2 += blockGap + blockSize;
                // Draws at most i blocks; at least one is drawn even when i is 0.
                if ((l1 * 4 + i3 + 1) >= i) return false;
            }
            k += blockGap + blockSize;
        }
        return false;
    }

    public final void drawSplashA(Graphics g) {
        try {
            if (!gateScreen(g, 22)) return;
            g.setColor(GameScreen.packRgb( 0xFF, 0xFF, 0xFF));
            g.fillRect( 0, 0, scrnW, scrnH);
            if (loadingImage != null)
                g.drawImage(loadingImage, scrnW / 2, scrnH / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
        catch (Exception e) {
            e.printStackTrace ();
        }
    }

    public final void fillFade( Graphics g ) {
        if ( !gateScreen( g, 24 ) ) return;
        // Graphics.setColor with separate channels throws IllegalArgumentException above 255, so
        // particleAnimFrame must stay at 25 or below here.
        g.setColor( 10 * particleAnimFrame , 10 * particleAnimFrame , 10 * particleAnimFrame );
        g.fillRect( 0, 0, scrnW, scrnH );
    }

    public final void drawSplashB(Graphics g) {
        try {
            if (!gateScreen(g, 23)) return;
            g.setColor( GameScreen.packRgb( 0xFF, 0xFF, 0xFF) );
            g.fillRect( 0, 0, scrnW, scrnH);
            if (loadingImage2 != null)
                g.drawImage(loadingImage2, scrnW / 2, scrnH / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
        catch (Exception e) {
            e.printStackTrace ();
        }
    }

    public final void drawWipe(Graphics g, int frame) {
        particleAnimFrame = frame;
        if (!gateScreen(g, 16)) return;

        setDrawColor( g, GameScreen.packRgb( 0xFF, 0xFF, 0xFF) );
        int x = (scrnW - cartImage.getWidth()) / 2,
        y = (scrnH - cartImage.getHeight()) / 2;

        g.fillRect(0, 0, scrnW, scrnH);
        x = (scrnW - cartImage.getWidth()) / 2;
        y = (scrnH - cartImage.getHeight()) / 2;

        g.drawImage(cartImage, x, (scrnH - cartImage.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);

        // The banner slides right 4 px per frame: at frame 10 its right edge is 40 px past x.
        g.drawImage(bannerImage, (x - bannerImage.getWidth() + (frame << 2)), y, Graphics.LEFT | Graphics.TOP);

        // Covers the cart right of the banner edge, so the cart shows only where the banner has
        // passed.
        g.fillRect(x + (frame << 2), y, scrnW + 10, cartImage.getHeight());

        // These fills cover the sides and the area below the cart, hiding whatever the banner
        // draws outside the cart area.
        g.fillRect(0, y, x, cartImage.getHeight());
        g.fillRect(scrnW - x, y, x, cartImage.getHeight());

        g.fillRect(0, y + cartImage.getHeight(), scrnW, scrnH - y);
    }

    /**
     * Cells sit w + h apart and are w wide: with w 1 and h 1 the pitch is 2, with h 0 it is 1.
     * Negative entries are skipped. Entries below half the palette length are skipped unless
     * showAll.
     */
    public final void drawTiles( Graphics g, byte[][] mapData, int x, int y, int w, int h, int[] palette, boolean showAll, boolean resetMap) {
        for (int iY = 0; iY < mapData.length; iY++) {
            for (int iX = 0; iX < mapData[0].length; iX++) {
                if (mapData[iY][iX] < 0) continue;
                if (!showAll  && (mapData[iY][iX] < (palette.length / 2))) continue;
                setDrawColor( g, palette[mapData[iY][iX]] );
                g.fillRect(x + (iX * (w + h)),  y + (iY * (w + h)), w, w);
                // This writes into the shared map array, so with resetMap an upper-half entry is
                // drawn once and then skipped on every later call.
                if (resetMap && (mapData[iY][iX] >= (palette.length / 2)))
                    mapData[iY][iX] = -1;
            }
        }
    }

    /**
     * Each channel is cut to 8 bits: packRgb(0xFF, 0x99, 0) is 0xFF9900, and 256 wraps to 0.
     */
    public static final int packRgb( int r, int g, int b ) {
        return ( r & 255 ) << 16 | ( g & 255 ) << 8 | ( b & 255 );
    }

    public static final int packArgb ( int a, int r, int g, int b ) { // <alpha, r, g, b>, alpha is ignored
        return ( r & 255 ) << 16 | ( g & 255 ) << 8 | ( b & 255 );
    }

    /**
     * Widths come from GameScreen.font, which must already be set (getGraphics sets it); the font
     * argument is not read.
     */
    public final String[] wrapText(String s, int wrapWidth, Font font) {
        // Short strings are returned whole without measuring, on the assumption of at most 20 px
        // per char: with wrapWidth 120, strings of up to 6 chars pass.
        if (s.length() < (wrapWidth / 20) + 1) {
            return new String[] { s };
        }

        int length = s.length() - 1;
        int position = 0;
        Vector strings = new Vector(10);
        String finalStrings[];

        while (position <= length) {
            StringBuffer sb = new StringBuffer();
            int cumlativeWidth = 0;
            int carrigeReturn = 0;

            int ch;
            do {
                ch = s.charAt(position);
                // widths are measured with the screen font
                cumlativeWidth += GameScreen.font.charWidth((char)ch);
                // A newline always ends the line; it is consumed and not appended.
                if (ch == '\n') {
                    ch = ' ';
                    position++;
                    break;
                }

                if (cumlativeWidth >= wrapWidth)
                    break;

                if (ch == ' ')
                    carrigeReturn = sb.length();

                sb.append((char)ch);
            } while (++position <= length);

            String mark = sb.toString();

            // When the break fell inside a word, the line is cut after the last space and position
            // moves back so the word starts the next line.
            if ((position <= length) && (ch != ' ') &&
                (s.charAt(position - 1) != ' ') && (carrigeReturn > 0)) {

                mark = mark.substring(0, carrigeReturn + 1);
                position -= sb.length() - carrigeReturn - 1;
            }

            // One leading space, left over from the previous break, is dropped.
            if ( (mark.length() > 0 ) && (mark.charAt(0) == ' ')) {
                strings.addElement(mark.substring(1, mark.length()));
            }
            else {
                strings.addElement(mark);
            }
        }

        finalStrings = new String[strings.size()];
        strings.copyInto(finalStrings);
        strings = null;
        return finalStrings;
    }
}

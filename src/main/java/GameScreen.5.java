import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas {
    public static Image digitImage;
    public static Font font = null;
    public static int progressIndex = 0;
    public static Image panelImage;
    public static Image iconImage;
    public static int screenId = 0;
    public static Image[] spriteImages = null;
    public static Image[] cursorImages = null;
    public static Image[] backgroundImages2 = null;
    public static final int accentColor = rgb(249, 183, 15);
    public static int playerIndex = 0;
    public static int gameState;
    public static boolean hidden = false;
    public static int frameCount;
    public static int selection = 0;
    public static int timer = 0;
    public static int level;
    public static int[] stageScores = new int[4];
    public static int menuCursor = 0;
    public static int stage;
    public static int[] positions;
    public static int[][] tables;
    public static int[] scoreRecords;
    public static int[] levelRecords;
    public static int[] stageRecords;
    public static int[] scoreRecordIds;
    public static int[] levelRecordIds;
    public static int[] stageRecordIds;
    public static int visibleWidth;
    public static int menuScroll;
    public static byte[] paramBytes;
    public static int subState;
    public static int counter;
    public static int scrollOffset;
    public static int maxScrollOffset;
    public static String[] texts;
    public static final String[] menuTexts;
    public static final String[] buttonLabels;
    public static final String[] helpTexts;
    public static final String[] screenTitles;
    public static String[] recordHeaders;
    public static final String[] playerNames;
    public static final String[] infoTexts;
    public static boolean dirtyClip;
    public static int screenWidth;
    public static int screenHeight;
    public static int clipX;
    public static int clipY;
    public static MidiPlayerManager soundPlayer;
    public static int hoverIndex;
    public static int careerYear;
    public static int[] keyBuffer;

    // records: entries 0..6 belong to the players, entries 7..9 to the ids in extraIds
    public final void drawRecordList(Graphics graphics, int[] records, int[] extraIds, int mode) {
        try {
            int mainCount = 0;
            int extraCount = 0;
            int line = 0;
            int extraHeaderLines = 0;
            int slot = 1;
            int nextId = 0;
            int[] ids = new int[7];
            int[] values = new int[10];
            // the current player comes first, the other ids follow in order
            ids[0] = playerIndex;
            do {
                if (nextId == ids[0]) {
                    nextId++;
                }
                ids[slot] = nextId;
                nextId++;
            } while (++slot != 7);
            for (int i = 0; i < 7; i++) {
                // One positive record is enough to list all 7 players; mainCount is only ever 0 or
                // 7.
                if (records[i] > 0) {
                    mainCount = 7;
                }
                values[i] = records[i];
            }
            for (int i = 7; i < 10; i++) {
                if (records[i] > 0) {
                    extraCount++;
                }
                values[i] = records[i];
            }
            if (extraCount > 0) {
                extraHeaderLines = 2;
            }
            // One line per name and one per value, plus a blank line and a header for the extras,
            // plus the top header. For example, 7 players and 2 extras give 14+4+2+1 = 21 lines.
            String[] lines = new String[mainCount * 2 + extraCount * 2 + extraHeaderLines + 1];
            int[] anchors = new int[mainCount * 2 + extraCount * 2 + extraHeaderLines + 1];
            int[] styles = new int[mainCount * 2 + extraCount * 2 + extraHeaderLines + 1];
            for (int i = 0; i < lines.length; i++) {
                lines[i] = "";
                anchors[i] = 4;
                styles[i] = 0;
            }
            lines[0] = recordHeaders[mode];
            anchors[0] = 1;
            styles[0] = 0;
            line++;
            // times (mode 0) are ordered the other way round from the other values
            for (int i = 0; i < 7; i++) {
                for (int j = 0; j < 7; j++) {
                    if (mode == 0) {
                        if (values[i] < values[j]) {
                            int value = values[i];
                            values[i] = values[j];
                            values[j] = value;
                            int id = ids[i];
                            ids[i] = ids[j];
                            ids[j] = id;
                        }
                    } else if (values[j] < values[i]) {
                        int value = values[j];
                        values[j] = values[i];
                        values[i] = value;
                        int id = ids[j];
                        ids[j] = ids[i];
                        ids[i] = id;
                    }
                }
            }
            // This sort swaps the caller's extraIds array in place, so that array stays in step
            // with the sorted values after the call.
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 3; j++) {
                    if (mode == 0) {
                        if (values[7 + i] < values[7 + j]) {
                            int value = values[7 + i];
                            values[7 + i] = values[7 + j];
                            values[7 + j] = value;
                            int id = extraIds[i];
                            extraIds[i] = extraIds[j];
                            extraIds[j] = id;
                        }
                    } else if (values[7 + j] < values[7 + i]) {
                        int value = values[7 + j];
                        values[7 + j] = values[7 + i];
                        values[7 + i] = value;
                        int id = extraIds[j];
                        extraIds[j] = extraIds[i];
                        extraIds[i] = id;
                    }
                }
            }
            int rank = 1;
            for (int i = 0; i < 7; i++) {
                if (mainCount > 0) {
                    if (playerIndex == ids[i]) {
                        lines[line] = rank + ": " + playerNames[ids[i]] + " *";
                    } else {
                        lines[line] = rank + ": " + playerNames[ids[i]];
                    }
                    styles[line] = 1;
                    line++;
                    rank++;
                    if (mode == 0) {
                        lines[line] = formatTime(values[i]);
                    } else {
                        lines[line] = String.valueOf(values[i]);
                    }
                    anchors[line] = 8;
                    styles[line] = 1;
                    line++;
                }
            }
            if (extraHeaderLines > 0) {
                lines[line] = "";
                line++;
                lines[line] = recordHeaders[mode + 3];
                anchors[line] = 1;
                styles[line] = 0;
                line++;
            }
            int extraRank = 1;
            // Only the first extraCount entries after sorting are listed.
            for (int i = 0; i < extraCount; i++) {
                lines[line] = extraRank + ": " + playerNames[extraIds[i]];
                styles[line] = 1;
                line++;
                extraRank++;
                if (mode == 0) {
                    lines[line] = formatTime(values[7 + i]);
                } else {
                    lines[line] = String.valueOf(values[7 + i]);
                }
                anchors[line] = 8;
                styles[line] = 1;
                line++;
            }
            // When no player has a record, the top header is replaced by the "no records" header
            // at mode+6 and only the extras are shown.
            if (mainCount <= 0) {
                lines[0] = recordHeaders[mode + 6];
                anchors[0] = 1;
                styles[0] = 1;
            }
            maxScrollOffset = drawTextList(graphics, lines, anchors, styles, scrollOffset);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void drawStageRecords(Graphics graphics) {
        if (!gateScreen(graphics, 19)) {
            return;
        }
        drawScreenFrame(graphics, true, screenTitles[2]);
        drawRecordList(graphics, stageRecords, stageRecordIds, 0);
    }

    public final void drawLevelRecords(Graphics graphics) {
        if (!gateScreen(graphics, 20)) {
            return;
        }
        drawScreenFrame(graphics, true, screenTitles[3]);
        drawRecordList(graphics, levelRecords, levelRecordIds, 1);
    }

    public final void drawScoreRecords(Graphics graphics) {
        if (!gateScreen(graphics, 21)) {
            return;
        }
        drawScreenFrame(graphics, true, screenTitles[4]);
        drawRecordList(graphics, scoreRecords, scoreRecordIds, 2);
    }

    // Draws a number with the 6x7 digit sprites; anchor bit 1 aligns it to the right of x
    public final void drawNumber(Graphics graphics, int value, int x, int y, int anchor) {
        int rest = value;
        int divisor = 1;
        int lastDigit = 0;
        if ((anchor & 4) != 0 && (anchor & 1) != 0) {
            x -= 11;
        } else if ((anchor & 1) != 0) {
            x -= 6;
        }
        // lastDigit is the number of digits minus one. For 305, divisor ends at 100 and lastDigit
        // at 2, so the sprites drawn are 3, 0, 5.
        while (rest >= 10) {
            rest /= 10;
            divisor *= 10;
            lastDigit++;
        }
        int digitIndex = 0;
        do {
            int digit = value / divisor;
            value %= divisor;
            if ((anchor & 1) != 0) {
                drawImageFrame(graphics, digitImage, digit, 6, 7, x - (lastDigit - digitIndex) * 6, y, 0);
            } else {
                drawImageFrame(graphics, digitImage, digit, 6, 7, x + digitIndex * 6, y, 0);
            }
            divisor /= 10;
        } while (digitIndex++ != lastDigit);
    }

    public final void loadAssets() {
        try {
            setCommandLabel(0, null);
            setCommandLabel(1, null);
            // The gameState check below is always true because of this assignment.
            gameState = 0;
            if (gameState == 0) {
                // param.bin starts with a 16-bit length, followed by that many bytes.
                DataInputStream stream = openResource("/param.bin");
                paramBytes = new byte[stream.readShort()];
                stream.read(paramBytes);
                stream.close();
                System.gc();
                try {
                    Thread.sleep(20L);
                } catch (Exception ex) {
                }
                allocateImages();
                loadImages();
                // copyImages writes into cursorImages, so the array has to exist first.
                if (cursorImages == null) {
                    cursorImages = new Image[1];
                }
                copyImages("/loading.bin", cursorImages, 0, 1, 0);
                loadData();
                try {
                    soundPlayer = MidiPlayerManager.getInstance();
                } catch (Exception ex) {
                }
                digitImage = getImageAt("/window.bin", 1);
                backgroundImages2 = new Image[10];
                copyImages("/menu_bg.bin", backgroundImages2, 0, 10, 0);
            }
        } catch (Exception ex) {
        }
        // This runs even when loading fails, because all exceptions above are swallowed.
        progressIndex = 0;
    }

    /**
     * Draws the loading screen at loadTick percent. Lower ticks are ignored, so the bar never
     * moves backwards. Tick 100 is always accepted and resets progressIndex to 0 for the next
     * load.
     */
    public final void recordTransientMessage(Graphics graphics, int loadTick) {
        if (loadTick != 100 && loadTick < progressIndex) {
            return;
        }
        // This is stored before gateScreen because the repaint it triggers calls back in through
        // paint with progressIndex.
        progressIndex = loadTick;
        if (!gateScreen(graphics, 13)) {
            return;
        }
        int progress = loadTick;
        setOrigin(0, 0);
        setDrawColor(graphics, accentColor);
        fillRectAt(graphics, 0, 0, screenWidth, screenHeight);
        setDrawColor(graphics, rgb(255, 255, 255));
        fillRectAt(graphics, 0, scaleSize(screenHeight / 3), scaleSize(screenWidth), scaleSize(screenHeight / 3));
        boolean alloc = false;
        if (cursorImages == null) {
            cursorImages = new Image[1];
            alloc = true;
        }
        copyImagesChecked("/loading.bin", cursorImages, 0, 1, 0, alloc);
        int centerY = screenHeight / 2;
        int barWidth = screenWidth - 0;
        if (progress > 100) {
            progress = 100;
        }
        if (cursorImages != null) {
            // Anchor 6 is LEFT|VCENTER. x is centred by hand and the image is centred vertically
            // on centerY.
            graphics.drawImage(cursorImages[0], (screenWidth - cursorImages[0].getWidth()) / 2, centerY, 6);
            setDrawColor(graphics, accentColor);
            // Two 1-pixel bars grow with progress: one from the left below the image, one from the
            // right above it. At 50% on a 240-pixel screen, each is 120 pixels long.
            graphics.fillRect(0, centerY + cursorImages[0].getHeight() / 2 - 2, barWidth * progress / 100, 1);
            graphics.fillRect(screenWidth - barWidth * progress / 100, centerY - cursorImages[0].getHeight() / 2 + 2,
                    barWidth * progress / 100, 1);
        }
        setDrawColor(graphics, rgb(0, 0, 0));
        drawText(graphics, buttonLabels[12], scaleSize(screenWidth / 2),
                scaleSize(centerY - font.getHeight() / 2), 17);
        try {
            Thread.sleep(1L);
        } catch (Exception ex) {
        }
        System.gc();
        if (loadTick == 100) {
            progressIndex = 0;
            return;
        }
        progressIndex = loadTick;
    }

    public static final void drawTime(Graphics g, int time, int x, int y) {
        drawText(g, formatTime(time), x, y, 17);
    }

    /**
     * time is in tenths of a second: 600 per minute and 36000 per hour. 754 gives "01:15:4", and
     * 40000 gives "1:06:40:0". Hours are not padded, and tenths always take one digit.
     */
    public static final String formatTime(int time) {
        StringBuffer sb = new StringBuffer();
        if ((time / 36000) != 0) {
            sb.append(time / 36000);
            sb.append(':');
            time %= 36000;
        }

        if ((time / 600) % 60 < 10) {
            sb.append('0');
        }
        sb.append((time / 600) % 60);
        sb.append(':');

        if ((time / 10) % 60 < 10) {
            sb.append('0');
        }
        sb.append((time / 10) % 60);
        sb.append(':');
        sb.append(time % 10);
        return sb.toString();
    }

    // Draws a frame from the spritesheet
    public static final void drawImageFrame(Graphics g, Image img, int aFrame,
            int frameWidth, int frameHeight, int x, int y, int anchor) {
        try {
            int iw = scaleSize(img.getWidth()) / frameWidth;
            if ((anchor & 1) != 0) {
                x = x - (frameWidth / 2);
            }
            if ((anchor & 2) != 0) {
                y = y - (frameHeight / 2);
            } else if ((anchor & 4) != 0) {
                y = y - frameHeight;
            }
            if (x < visibleWidth || x + frameWidth > 0 || y + frameHeight > 0 || y < frameHeight) {
                drawImageClipped(g, img, x, y, aFrame % iw * frameWidth, aFrame / iw * frameHeight, frameWidth, frameHeight);
            }
        } catch (Exception ex) {
            // Ignore
        }

    }

    /**
     * Clips to the w x h target and offsets the whole image so that source point (sx, sy) lands on
     * (x, y). It sets dirtyClip so the next unclipped draw restores the full clip first.
     */
    public static final void drawImageClipped(Graphics g, Image img, int x, int y, int sx, int sy, int w, int h) {
        try {
            x = scaleCoord(x);
            y = scaleCoord(y);
            sx = scaleCoord(sx);
            sy = scaleCoord(sy);
            w = scaleCoord(w);
            h = scaleCoord(h);
            // Skips images lying completely off the screen to the left or right.
            if ((clipX) + x < screenWidth && (clipX) + x > 0 - img.getWidth()) {
                setClipRect(g, x, y, w, h);
                g.drawImage(img, (clipX) + x - sx, (clipY) + y - sy, Graphics.LEFT | Graphics.TOP);

                dirtyClip = true;
            }
        } catch (Exception ex) {
            // Ignore
        }

    }

    public static final void drawImageAt(Graphics g, Image img, int x, int y, int anchor) {
        if (g != null && img != null) {
            int tmpx = x;
            x = tmpx * 128 / 128;
            tmpx = y;
            y = tmpx * 128 / 128;
            // setClipRect adds clipX and clipY, so passing their negatives restores a clip
            // covering the whole screen.
            if (dirtyClip) {
                setClipRect(g, -clipX, -clipY, screenWidth, screenHeight);
                dirtyClip = false;
            }
            g.drawImage(img, clipX + x, clipY + y, anchor);
        }
    }

    public static final void fillRectAt(Graphics g, int x, int y, int w, int h) {
        if (g != null) {
            if (dirtyClip) {
                setClipRect(g, -clipX, -clipY, screenWidth, screenHeight);
                dirtyClip = false;
            }

            g.fillRect(clipX + scaleCoord(x),
                    clipY + scaleCoord(y),
                    scaleCoord(w),
                    scaleCoord(h));
        }
    }

    public static final void drawLineAt(Graphics g, int x1, int y1, int x2, int y2) {
        if (g != null) {
            if (dirtyClip) {
                setClipRect(g, -clipX, -clipY, screenWidth, screenHeight);
                dirtyClip = false;
            }
            x1 = x1 * 128 / 128;
            y1 = y1 * 128 / 128;
            x2 = x2 * 128 / 128;
            y2 = y2 * 128 / 128;
            g.drawLine(clipX + x1, clipY + y1, clipX + x2, clipY + y2);
        }
    }

    private final void drawDoubleLine(Graphics g, int x1, int y1, int x2, int y2) {
        if (g != null) {
            if (dirtyClip) {
                setClipRect(g, -clipX, -clipY, screenWidth, screenHeight);
                dirtyClip = false;
            }
            x1 = x1 * 128 / 128;
            y1 = y1 * 128 / 128;
            x2 = x2 * 128 / 128;
            y2 = y2 * 128 / 128;
            // Draws two lines, the first one pixel above the given coordinates.
            g.drawLine(clipX + x1, clipY + y1 - 1, clipX + x2, clipY + y2 - 1);
            g.drawLine(clipX + x1, clipY + y1, clipX + x2, clipY + y2);
        }
    }

    /**
     * Multiplying by 128 and dividing by 128 leaves the value unchanged, except that the product
     * overflows beyond about ±16.7 million.
     */
    public static final int scaleCoord(int i) {
        return i * 128 / 128;
    }

    public static final int scaleSize(int i) {
        return i * 128 / 128;
    }

    public static final int textWidth(String str) {
        return font.stringWidth(str);
    }

    public static final int fontHeight() {
        return font.getHeight();
    }

    public static final void drawText(Graphics g, String str, int x, int y, int anchor) {
        drawTextScaled(g, str, x, y, anchor, true);
    }

    public static final void drawTextScaled(Graphics g, String str, int x, int y, int anchor, boolean scale) {
        if (g != null && str != null) {
            if (scale) {
                x = scaleCoord(x);
                y = scaleCoord(y);
            }
            g.drawString(str, clipX + x, clipY + y, anchor);
        }
    }

    public static final void drawText2(Graphics g, String text, int x, int y, int width, int anchor) {
        try {
            if (g != null && text != null) {
                drawText(g, text, x, y, anchor);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static final void setDrawColor(Graphics g, int color) {
        if (g != null) {
            g.setColor(color);
        }
    }

    /**
     * Fills the polygon as a fan from point 0, so n points give n-2 triangles. Both arrays are
     * rewritten in place to screen coordinates; passing them in again would add clipX and clipY a
     * second time.
     */
    public final void fillTriangles(Graphics g, int[] x, int[] y) {
        if (dirtyClip) {
            setClipRect(g, -clipX, -clipY, screenWidth, screenHeight);
            dirtyClip = false;
        }

        for (int i = 0; i < x.length; i++) {
            x[i] = scaleCoord(x[i]);
            x[i] += clipX;
        }
        for (int i = 0; i < y.length; i++) {
            y[i] = scaleCoord(y[i]);
            y[i] += clipY;
        }
        g.setColor(g.getColor() | 0xFF000000);
        for (int i = 1; i < x.length - 1; i++) {
            g.fillTriangle(x[0], y[0], x[i], y[i], x[i + 1], y[i + 1]);
        }
    }

    public static final void setClipRect(Graphics g, int x, int y, int w, int h) {
        if (g != null) {
            g.setClip(clipX + x, clipY + y, w, h);
        }
    }

    /**
     * Rectangles are {left, top, right, bottom} with inclusive edges, so rectangles that only
     * touch still count as overlapping.
     */
    public static final boolean rectsOverlap(int[] rect1, int[] rect2) {
        if ((rect1[0] <= rect2[2])
                && (rect1[1] <= rect2[3])
                && (rect1[2] >= rect2[0])
                && (rect1[3] >= rect2[1])) {
            return true;
        }
        return false;
    }

    public final void releaseMemory() {
        System.gc();
    }

    public final void compactMemory() {
        System.gc();
    }

    /**
     * Every call first stops all players and waits 100 ms. Something new plays only while
     * careerYear is 0 and id is not 0. A num of 0 passes a count of 1; any other num passes -1.
     */
    public final void playSound(int id, int num) {
        try {
            hoverIndex = 0;
            System.gc();
            soundPlayer.releasePlayers();
            Thread.sleep(100L);

            if (careerYear == 0 && id != 0) {
                hoverIndex = num;
                int soundID = 0;
                int[] cords = {0, 1, 2, 3, 4, 5};
                switch (id - 1) {
                    case 0:
                        // The remainder lies in -5..5, so Math.abs keeps the index inside cords.
                        soundID = cords[Math.abs(new Random().nextInt() % cords.length)];
                        break;
                    case 1:
                        soundID = cords[Math.abs(new Random().nextInt() % cords.length)];
                        break;
                    case 2:
                        soundID = cords[Math.abs(new Random().nextInt() % cords.length)];
                        break;
                    case 3:
                        soundID = cords[Math.abs(new Random().nextInt() % cords.length)];
                        break;
                    case 4:
                        soundID = cords[Math.abs(new Random().nextInt() % cords.length)];
                        break;
                    case 5:
                        soundID = cords[Math.abs(new Random().nextInt() % cords.length)];
                        break;
                    case 6:
                        soundID = cords[Math.abs(new Random().nextInt() % cords.length)];
                        break;
                    case 7:
                        soundID = cords[Math.abs(new Random().nextInt() % cords.length)];
                        break;
                    // id 9 leaves soundID at 0.
                    case 8:
                        break;
                    case 9:
                        soundID = 9;
                        break;
                    case 10:
                        soundID = -1;
                        break;
                    case 11:
                        soundID = 6;
                        break;
                    case 12:
                        soundID = -1;
                        break;
                    case 13:
                        soundID = 7;
                        break;
                    case 14:
                        soundID = 8;
                        break;
                    default:
                        soundID = -1;
                        break;
                }

                // A soundID of -1 means nothing is played.
                if (soundID != -1) {
                    if (hoverIndex == 0) {
                        soundPlayer.play(soundID, 1);
                    } else {
                        soundPlayer.play(soundID, -1);
                    }
                }
            }
        } catch (Exception ex) {
            // Ignore
        }

    }

    /**
     * id 10 maps to sound 9. Turning music on plays it with num 0; turning it off fails the
     * careerYear check in playSound, which then only stops the players.
     */
    public final void toggleMusic() {
        careerYear = careerYear == 0 ? 1 : 0;
        hoverIndex = 0;
        if (gameState != 13) {
            playSound(10, careerYear);
        }
    }

    /**
     * Switches to state 12 with the menu cursor and scroll at the top, and stops any playing
     * sound.
     */
    public final void startBatch() {
        gameState = 12;
        menuCursor = 0;
        menuScroll = 0;
        if (soundPlayer != null) {
            soundPlayer.releasePlayers();
        }
    }

    /**
     * Screen ids 4 and 17 draw nothing except the overlay. Exceptions are swallowed so that one
     * failing screen does not stop later paints.
     */
    public final void paint(Graphics g2) {
        try {
            if (g2 == null) {
                return;
            }

            switch (screenId) {
                case 0:
                case 1:
                    paintMenu(g2);
                    break;
                case 2:
                    paintGame(g2);
                    break;
                case 3:
                    paintGameInfo(g2);
                    break;
                case 5:
                    paintMap(g2);
                    break;
                case 6:
                    paintLevel(g2);
                    break;
                case 7:
                    paintQuizResult(g2);
                    break;
                case 8:
                    paintOptions(g2);
                    break;
                case 9:
                    paintViewGame(g2);
                    break;
                case 10:
                    paintEnterGame(g2);
                    break;
                case 11:
                    paintStartMenu(g2);
                    break;
                case 12:
                    paintMainMenu(g2);
                    break;
                case 13:
                    recordTransientMessage(g2, progressIndex);
                    break;
                case 14:
                    paintLevelMap(g2, progressIndex);
                    break;
                case 15:
                    paintLoadingBar(g2, progressIndex);
                    break;
                case 16:
                    paintPlayerResultVersus(g2, progressIndex);
                    break;
                case 18:
                    drawOptionMenu(g2);
                    break;
                case 19:
                    drawStageRecords(g2);
                    break;
                case 20:
                    drawLevelRecords(g2);
                    break;
                case 21:
                    drawScoreRecords(g2);
                    break;
                case 22:
                    drawLostDialog(g2);
                    break;
                case 23:
                    drawFairyDialog(g2);
                    break;
                case 24:
                    fillFade(g2);
                    break;
                default:
                    break;
            }

            paintOverlay(g2);
        } catch (Exception ex) {
            // Ignore
        }
    }

    public final void showNotify() {
        // Clears the key flags so keys held while the screen was hidden do not stay pressed.
        clearKeyFlags();
    }

    public final void hideNotify() {
        clearKeyFlags();
        hidden = true;
        // When hidden during state 9 with subState 0, the game leaves for state 12.
        if (gameState == 9 && subState == 0) {
            startBatch();
        }
        if (soundPlayer != null) {
            soundPlayer.releasePlayers();
        }
    }

    // While no Graphics is given, switches to the requested screen and repaints it
    public final boolean gateScreen(Graphics g, int next) {
        if (g != null) {
            return true;
        }

        screenId = next;
        repaint();
        serviceRepaints();
        return false;
    }
}

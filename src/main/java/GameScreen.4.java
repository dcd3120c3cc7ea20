import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas {
    public static Font font = null;
    public static int animFrame3 = 0;
    public static int iconX = 0;
    public static boolean blinkOn = true;
    public static Image[] arrowImages = null;
    public static Image[] badgeImages = null;
    public static Image[] frameImages = null;
    public static Image[] buttonImages = null;
    public static Image[] miscImages = null;
    public static Image[] backgroundImages2 = null;
    public static final int colorWhite = packRgb(255, 255, 255);
    public static final int colorGray = packRgb(128, 128, 128);
    public static final int colorHighlight = packRgb(255, 255, 100);
    public static final int blackColor = packRgb(0, 0, 0);
    public static int[][] carX = new int[7][3];
    public static int[][] animFrame2 = new int[7][3];
    public static int gameState2;
    public static boolean hidden = false;
    public static int tickCount;
    public static int[] levelProgress = new int[7];
    public static int subState = 0;
    public static int stepCount = 0;
    public static int currentLevel;
    public static int levelCommitted;
    public static int[] starLevels = {1, 2, 8, 16, 17};
    public static int[] bonusLevels = {9, 10, 11, 13, 14, 15};
    public static int selection;
    public static int[] playerStats = new int[4];
    public static int[] averageStats = new int[4];
    public static int timerValue;
    public static int[] categoryCounts;
    public static int[][] bestTimes;
    public static int[] checkpoints;
    public static int[] stageTimes;
    public static int[] stageScores;
    public static int[] scores;
    public static int[] levelClears;
    public static int menuCursor;
    public static int lastKey;
    public static byte[] paramBytes;
    public static int animStep;
    public static int frameIndex;
    public static int frameOffset;
    public static int optionMenuId;
    public static int confirmTick;
    public static String[] menuLabels;
    public static String[] characterInfo;
    public static final int[] distances;
    public static final String[] categoryNames;
    public static final String[] buttonLabels;
    public static final String[] resultLabels;
    public static final String[] mainMenuLabels;
    public static final String[] headerLabels;
    public static final String[] statLabels;
    public static final String[] hudTexts;
    public static final String[] charNames;
    public static final String[] cityNames;
    public static boolean dirtyClip;
    public static int screenWidth;
    public static int screenHeight;
    public static int clipX;
    public static int clipY;
    public static int careerYear;
    public static final int[][] arrowOffsets;
    public static final int[][] pinOffsets;
    public static int gridSize;

    public final void paintInfoText(Graphics graphics) {
        if (!gateScreen(graphics, 3)) return;
        if (gameState2 == 42) {
            paintFrame(graphics, true, headerLabels[6]);
            // Stores the overflow so scrollByPage knows how far the text may scroll.
            confirmTick = drawTextBlock(graphics, optionLabels, null, null, optionMenuId);
            return;
        }
        if (gameState2 == 98) {
            paintFrame(graphics, true, "\u5173\u4e8e");
            confirmTick = drawTextBlock(graphics, aboutLabels, null, null, optionMenuId);
        }
    }

    public final void scrollByPage(boolean down, boolean up) {
        if (up) {
            if (optionMenuId + fontHeight() <= confirmTick) {
                optionMenuId += fontHeight();
            }
            hidden = true;
        }
        if (down) {
            if (optionMenuId - fontHeight() >= 0) {
                optionMenuId -= fontHeight();
            } else {
                optionMenuId = 0;
            }
            hidden = true;
        }
    }

    /**
     * Draws wrapped text lines shifted up by scrollY; only lines inside the viewport are painted.
     *
     * @return how far the text extends past the viewport
     */
    public final int drawTextBlock(Graphics g, String[] textLines, int[] lineFlags, int[] lineIndents, int scrollY) {
        if (dirtyClip) {
            setClipRect(g, -clipX, -clipY, screenWidth, screenHeight);
            dirtyClip = false;
        }

        // Text is wrapped 8 px narrower than this, which leaves the left margin at x 8.
        int wrapWidth = scaleSize(176 - clipX - 12);
        int viewportHeight = scaleSize(208 - clipY - 25);
        int lineHeight = fontHeight();
        int contentTop = checkFont(font);
        int drawIndex = 0;
        int renderedHeight = 0;
        // One line height is reserved, so a line whose top is at most clipHeight fits inside the
        // viewport.
        int clipHeight = viewportHeight - lineHeight;

        try {
            for (int i = 0; i < textLines.length; i++) {
                System.out.println("breakLines");
                String[] wrappedLines = wrapText(textLines[i], wrapWidth - 8, font);
                // Flag bits are tested in order 4, 8, 1. A line with none of them set is neither
                // drawn nor counted. A null lineFlags makes every line left aligned.
                if (lineFlags == null || (lineFlags[i] & 4) != 0) {
                    // left aligned
                    for (int j = 0; j < wrappedLines.length; j++) {
                        // drawIndex counts off-screen lines too, so scrolled positions stay
                        // consistent.
                        int y = contentTop + lineHeight * drawIndex - scrollY;
                        if (y >= 0 && y <= clipHeight) {
                            // A white copy is drawn one pixel right and down first, then black on
                            // top, giving a shadow.
                            g.setColor(16777215);
                            drawText(g, wrappedLines[j], 9, 5 + y + 1, 20);
                            g.setColor(0);
                            drawText(g, wrappedLines[j], 8, 5 + y, 20);
                        }
                        drawIndex++;
                    }
                } else if ((lineFlags[i] & 8) != 0) {
                    // right aligned
                    int x = wrapWidth - 8;
                    for (int j = 0; j < wrappedLines.length; j++) {
                        int y = contentTop + lineHeight * drawIndex - scrollY;
                        if (y >= 0 && y <= clipHeight) {
                            g.setColor(16777215);
                            drawText(g, wrappedLines[j], x + 1, 5 + y + 1, 24);
                            g.setColor(0);
                            drawText(g, wrappedLines[j], x, 5 + y, 24);
                        }
                        drawIndex++;
                    }
                } else if ((lineFlags[i] & 1) != 0) {
                    // centered
                    int x = wrapWidth / 2;
                    for (int j = 0; j < wrappedLines.length; j++) {
                        int y = contentTop + lineHeight * drawIndex - scrollY;
                        if (y >= 0 && y <= clipHeight) {
                            g.setColor(16777215);
                            drawText(g, wrappedLines[j], x + 1, 5 + y + 1, 17);
                            g.setColor(0);
                            drawText(g, wrappedLines[j], x, 5 + y, 17);
                        }
                        drawIndex++;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Negative when the text fits. Example: 10 lines of 12 px against clipHeight 150 returns
        // -30, which blocks scrolling down.
        renderedHeight = lineHeight * drawIndex;
        renderedHeight -= clipHeight;

        int max = 0;
        if (scrollY > max) {
            g.setColor(16711680);
        }

        return renderedHeight;
    }

    /**
     * Awards rank points per checkpoint, then adds categoryCounts into scores, advances the level
     * and saves. Only levels listed in starLevels (into stageScores) or bonusLevels (into
     * stageTimes) get rank points. The bonus loop runs second, so a level in both lists would use
     * stageTimes.
     */
    public final void nextStage() {
        int[] bearbeitung = null;
        int[][] timePoints = (int[][])null;
        for (int i=0; i<starLevels.length;++i) {
            if (currentLevel==starLevels[i]) {
                bearbeitung = stageScores;
                timePoints = new int[][]{{12,8,4,0,0,0,0},{20,15,10,0,0,0,0}};
                break;
            }
        }
        for (int i=0; i<bonusLevels.length;++i) {
            if (currentLevel==bonusLevels[i]) {
                bearbeitung = stageTimes;
                timePoints = new int[][]{{6,4,2,0,0,0,0},{15,10,5,0,0,0,0}};
                break;
            }
        }
        if (bearbeitung!=null) {
            for (int j=0; j<checkpoints.length;++j) {
                for (int i=0; i<categoryCounts.length;++i) {
                    // rank of entry i at checkpoint j; ties go to the lower index
                    int pos= 0;
                    for (int k=0; k<categoryCounts.length;++k) {
                        if (k != i && (bestTimes[i][j] > bestTimes[k][j] || bestTimes[i][j] == bestTimes[k][j] && i > k))
                            pos++;
                    }
                    // Row 1 of timePoints, the larger values, applies only at the last checkpoint.
                    // Ranks 3 and below score 0.
                    bearbeitung[i]+=timePoints[j==checkpoints.length-1?1:0][pos];
                }
            }
        }
        // Runs on every stage, including levels that award no rank points.
        for (int i=0; i<categoryCounts.length;++i) scores[i]+=categoryCounts[i];
		// Pre-increment, so currentLevel and levelCommitted both hold the next level before
		// saveState runs.
		levelCommitted = ++currentLevel;
		saveState();
    }

    public final void paintBackground(Graphics graphics) {
        paintFrame(graphics, false, null);
    }

    public final void paintScreen(Graphics graphics, boolean useBackground) {
        paintFrame(graphics, useBackground, null);
    }

    /**
     * Paints the common screen chrome at origin 0,0. Callers draw their own content after this
     * returns. Failures are printed and leave the frame partly drawn.
     */
    public final void paintFrame(Graphics graphics, boolean useBackground, String banner) {
        try {
            setOrigin(0, 0);
            setDrawColor(graphics, colorWhite);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            int bgHeight = backgroundImages2[4].getHeight();
            int bgWidth = backgroundImages2[4].getWidth();
            // The clip is reset at most once per dirty flag. Clearing the flag makes later checks
            // skip.
            if (dirtyClip) {
                setClipRect(graphics, -clipX, -clipY, screenWidth, screenHeight);
                dirtyClip = false;
            }
            if (backgroundImages2 != null) {
                graphics.drawImage(backgroundImages2[6], bgWidth, 0, 20);
            }
            setDrawColor(graphics, 0);
            graphics.drawLine(0, bgHeight - 1, screenWidth, bgHeight - 1);
            graphics.drawImage(backgroundImages2[4], 0, 0, 20);
            graphics.drawImage(backgroundImages2[2], 0, bgHeight, 20);
            if (banner == null) {
                // Centres the title image in the strip right of image 4. Example: screenWidth 176,
                // bgWidth 48 puts it at x 112. Anchor 3 is HCENTER | VCENTER.
                graphics.drawImage(backgroundImages2[5], bgWidth + (screenWidth - bgWidth) / 2, bgHeight / 2, 3);
            } else {
                try {
                    drawTextSafe(
                        graphics,
                        banner,
                        scaleSize(bgWidth + (screenWidth - bgWidth) / 2),
                        scaleSize(bgHeight - 8),
                        0,
                        33
                    );
                } catch (Exception ex) {
                }
            }
            if (dirtyClip) {
                setClipRect(graphics, -clipX, -clipY, screenWidth, screenHeight);
                dirtyClip = false;
            }
            // Set last so that everything above draws at origin 0,0.
            setOrigin(screenWidth - 128, 50);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void paintMenu(Graphics graphics) {
        try {
            if (!gateScreen(graphics, 5)) return;
            paintScreen(graphics, true);
            if (dirtyClip) {
                setClipRect(graphics, -clipX, -clipY, screenWidth, screenHeight);
                dirtyClip = false;
            }
            int spacing = 0;
            // Row spacing is (128 - gridSize) / 7, capped at fontHeight + 6 when above fontHeight
            // + 20. It is forced to 1 when below screenHeight / 7. Example: gridSize 0, font 12,
            // screen 208 gives 18, then 1.
            int baseOffset = 128 - gridSize;
            int itemHeight = (baseOffset - spacing) / 7;
            int startX = 0;
            int startY = fontHeight();
            if (itemHeight > startY + 20) {
                itemHeight = startY + 6;
            }
            if (itemHeight < screenHeight / 7) {
                itemHeight = 1;
            }

            int i = 0;
            // Draws mainMenuLabels 0 to 6, so that array needs at least seven entries.
            while (i < 7) {
                if (i == menuCursor) {
                    setDrawColor(graphics, colorHighlight);
                    fillRectAt(
                            graphics,
                            2,
                            i * font.getHeight() - 1 + itemHeight,
                            screenWidth,
                            scaleSize(fontHeight() + 1));
                }
                setDrawColor(graphics, 255);
                graphics.drawString(
                        mainMenuLabels[0 + i],
                        startX + 64,
                        clipY + scaleCoord(i * font.getHeight() + itemHeight),
                        20);
                i++;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void paintSelection(Graphics graphics) {
        try {
            if (!gateScreen(graphics, 6)) return;
            paintFrame(graphics, true, mainMenuLabels[4]);
            int rowStep = fontHeight() + 6;
            setDrawColor(graphics, colorHighlight);
            // lastKey 0 highlights the second row; any other value highlights the fourth. Arrows
            // sit on both sides of the chosen row.
            if (lastKey == 0) {
                fillRectAt(graphics, 2, fontHeight() + rowStep, screenWidth, scaleSize(fontHeight() + 1));
                drawImageAt(
                        graphics,
                        backgroundImages2[0],
                        3,
                        fontHeight() + fontHeight() / 2 + rowStep,
                        6);
                drawImageAt(
                        graphics,
                        backgroundImages2[1],
                        125,
                        fontHeight() + fontHeight() / 2 + rowStep,
                        10);
            } else {
                fillRectAt(graphics, 2, fontHeight() + 3 * rowStep, screenWidth, fontHeight() + 1);
                drawImageAt(
                        graphics,
                        backgroundImages2[0],
                        3,
                        fontHeight() + fontHeight() / 2 + 3 * rowStep,
                        6);
                drawImageAt(
                        graphics,
                        backgroundImages2[1],
                        125,
                        fontHeight() + fontHeight() / 2 + 3 * rowStep,
                        10);
            }
            setDrawColor(graphics, blackColor);
            drawTextSafe(graphics, mainMenuLabels[7], 64, fontHeight(), 0, 17);
            drawTextSafe(
                    graphics,
                    mainMenuLabels[8 + (careerYear == 0 ? 0 : 1)],
                    64,
                    fontHeight() + rowStep,
                    0,
                    17);
        } catch (Exception ex) {
        }
    }

    public final void paintResults(Graphics graphics) {
        try {
            if (!gateScreen(graphics, 7)) return;
            paintScreen(graphics, true);
            setDrawColor(graphics, packRgb(0, 0, 0));
            int x = 0;
            int y = 0;
            int width = 0;
            int height = fontHeight() + 1;
            setDrawColor(graphics, colorHighlight);
            // Text rows sit at y 20, 40 and 60. The bar starts one pixel above row lastKey + 1,
            // e.g. lastKey 1 gives 39.
            fillRectAt(graphics, 2, (lastKey + 1) * 20 - 1, screenWidth, height);
            setDrawColor(graphics, packRgb(0, 0, 0));
            drawTextSafe(graphics, buttonLabels[5], 64, 20, 1, 17);
            drawTextSafe(
                    graphics,
                    new StringBuffer(String.valueOf(buttonLabels[9]))
                            .append(" ")
                            .append(buttonLabels[10 + (careerYear == 0 ? 0 : 1)])
                            .toString(),
                    64,
                    40,
                    1,
                    17);
            drawTextSafe(graphics, buttonLabels[4], 64, 60, 1, 17);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void paintStats(Graphics graphics) {
        try {
            // Computed only when averageStats is null, then reused on later paints.
            if (averageStats == null) {
                averageStats = new int[4];
                int i = 0;
                do {
                    // Reads three groups of four bytes from offset 288 + menuCursor * 12. Example:
                    // menuCursor 2 reads bytes 312 to 323. Java bytes are signed, so stored values
                    // above 127 add as negative.
                    averageStats[2] += paramBytes[288 + menuCursor * 3 * 4 + i * 4 + 2];
                    averageStats[1] += paramBytes[288 + menuCursor * 3 * 4 + i * 4 + 1];
                    averageStats[0] += paramBytes[288 + menuCursor * 3 * 4 + i * 4 + 0];
                    averageStats[3] += paramBytes[288 + menuCursor * 3 * 4 + i * 4 + 3];
                } while (++i != 3);
                i = 0;
                do {
                    // Integer division truncates. Each average becomes a rating from 1 to 5. Slots
                    // 0 and 3 use thresholds 45, 50, 60, 70; slots 1 and 2 use 21, 41, 61, 81.
                    // Example: 72 rates 5 in slot 0 but 4 in slot 1.
                    averageStats[i] /= 3;
                    if (i == 0 || i == 3) {
                        if (averageStats[i] > 70) {
                            averageStats[i] = 5;
                        } else if (averageStats[i] > 60) {
                            averageStats[i] = 4;
                        } else if (averageStats[i] > 50) {
                            averageStats[i] = 3;
                        } else if (averageStats[i] > 45) {
                            averageStats[i] = 2;
                        } else {
                            averageStats[i] = 1;
                        }
                    } else if (averageStats[i] > 81) {
                        averageStats[i] = 5;
                    } else if (averageStats[i] > 61) {
                        averageStats[i] = 4;
                    } else if (averageStats[i] > 41) {
                        averageStats[i] = 3;
                    } else if (averageStats[i] > 21) {
                        averageStats[i] = 2;
                    } else {
                        averageStats[i] = 1;
                    }
                } while (++i != averageStats.length);
            }

            // The averages above are computed even when this gate returns early.
            if (!gateScreen(graphics, 8)) return;
            drawLoadingScreen(graphics, animFrame3);
            int titleY = 0;
            String[] lines = (String[])null;
            try {
                lines = wrapText(charNames[menuCursor], 150, font);
            } catch (Exception ex) {
            }
            // Raises the name by its line count so multi-line names stay above the label rows,
            // plus 2 px when wrapped.
            int y = 28 - lines.length * fontHeight() + titleY;
            if (lines.length > 1) {
                y += 2;
            }
            graphics.drawString(headerLabels[0], screenWidth / 2, 4, 17);
            y += 16;
            for (int i = 0; i < lines.length; i++) {
                drawTextSafe(
                        graphics,
                        lines[i].trim(),
                        screenWidth / 2,
                        y + i * fontHeight(),
                        0,
                        17);
            }
            drawTextSafe(
                    graphics,
                    new StringBuffer(String.valueOf(menuLabels[0]))
                            .append(" ")
                            .append(menuLabels[1 + menuCursor])
                            .toString(),
                    screenWidth / 2,
                    48,
                    0,
                    17);
            drawTextSafe(
                    graphics,
                    characterInfo[1 + menuCursor],
                    screenWidth / 2,
                    32 + 1 * fontHeight() + 16,
                    0,
                    17);
            drawImageFrame(graphics, badgeImages[0], iconX, 24, 22, 16, 42, 5);
            // Slot 0 is always drawn; another badge is added only for a nonzero menuCursor.
            if (menuCursor != 0) {
                drawImageFrame(graphics, badgeImages[menuCursor], iconX, 13, 11, 16, 33, 5);
            }
            drawImageAt(
                    graphics,
                    frameImages[menuCursor],
                    screenWidth - frameImages[menuCursor].getWidth(),
                    22,
                    0);
            int labelWidth = 0;
            for (int i = 0; i < 4; i++) {
                if (textWidth(statLabels[i]) > labelWidth) {
                    labelWidth = textWidth(statLabels[i]);
                }
            }
            boolean gapX = false;
            boolean gapY = false;
            // Panel width covers the widest label, the 42 px bar frame and padding.
            int panelWidth = 9 + labelWidth + 40 + 2;
            int panelHeight = 9 + 4 * fontHeight();
            int x = (screenWidth - panelWidth) / 2;
            y = 92;
            drawImageAt(graphics, backgroundImages2[0], x - 20, y + panelHeight / 2, 20);
            drawImageAt(
                    graphics,
                    backgroundImages2[1],
                    x + panelWidth + 20,
                    y + panelHeight / 2,
                    24);
            setDrawColor(graphics, packRgb(0, 0, 0));
            fillRectAt(graphics, x, y, panelWidth, panelHeight);
            setDrawColor(graphics, packRgb(255, 255, 255));
            fillRectAt(graphics, x + 1, y + 1, panelWidth - 2, panelHeight - 2);
            setDrawColor(graphics, packRgb(0, 0, 0));
            drawTextSafe(
                    graphics,
                    statLabels[0],
                    x + 3,
                    y + 5 + 0 * fontHeight(),
                    0,
                    20);
            drawTextSafe(
                    graphics,
                    statLabels[3],
                    x + 3,
                    y + 5 + 1 * fontHeight(),
                    0,
                    20);
            drawTextSafe(
                    graphics,
                    statLabels[1],
                    x + 3,
                    y + 5 + 2 * fontHeight(),
                    0,
                    20);
            drawTextSafe(
                    graphics,
                    statLabels[2],
                    x + 3,
                    y + 5 + 3 * fontHeight(),
                    0,
                    20);
            int barX = x + 6 + labelWidth;
            boolean barOffsetX = false;
            int barHeight = fontHeight() - 2;
            boolean barOffsetY = false;
            setDrawColor(graphics, packRgb(0, 0, 0));
            // Black bar frames sit at y + 6 + row * fontHeight. The fills below start one pixel
            // lower, giving a 1 px border.
            fillRectAt(graphics, barX, y + 6 + 0 * (fontHeight() - 1) + 0, 42, barHeight);
            fillRectAt(graphics, barX, y + 6 + 1 * (fontHeight() - 1) + 1, 42, barHeight);
            fillRectAt(graphics, barX, y + 6 + 2 * (fontHeight() - 1) + 2, 42, barHeight);
            fillRectAt(graphics, barX, y + 6 + 3 * (fontHeight() - 1) + 3, 42, barHeight);
            setDrawColor(graphics, 16374929);
            int barOffset = 0;
            // Width moves from playerStats * 8 toward averageStats * 8 as animStep goes 0 to 5.
            // Example: 2 to 4 at animStep 3 gives 16 + 48 / 5 = 25. A rating of 5 gives 40, inside
            // the 42 px frame. Bar rows show stat slots 2, 1, 0, 3 from the top.
            fillRectAt(
                    graphics,
                    barX + 1,
                    y + 7 + 0 * fontHeight(),
                    playerStats[2] * 8 + (averageStats[2] - playerStats[2]) * animStep * 8 / 5,
                    barHeight - 2);
            fillRectAt(
                    graphics,
                    barX + 1,
                    y + 7 + 1 * fontHeight(),
                    playerStats[1] * 8 + (averageStats[1] - playerStats[1]) * animStep * 8 / 5,
                    barHeight - 2);
            fillRectAt(
                    graphics,
                    barX + 1,
                    y + 7 + 2 * fontHeight(),
                    playerStats[0] * 8 + (averageStats[0] - playerStats[0]) * animStep * 8 / 5,
                    barHeight - 2);
            fillRectAt(
                    graphics,
                    barX + 1,
                    y + 7 + 3 * fontHeight(),
                    playerStats[3] * 8 + (averageStats[3] - playerStats[3]) * animStep * 8 / 5,
                    barHeight - 2);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void paintLevelInfo(Graphics graphics) {
        if (!gateScreen(graphics, 9)) return;
        paintFrame(
            graphics,
            true,
            new StringBuffer(String.valueOf(headerLabels[1]))
                    .append(" ")
                    .append(currentLevel + 1)
                    .toString());
        int textY = fontHeight() / 2 - 10;
        drawTextSafe(
                graphics,
                cityNames[2 * currentLevel].trim(),
                59,
                textY + 0 * fontHeight(),
                0,
                17);
        drawImageAt(
                graphics,
                buttonImages[2],
                64 + scaleSize(textWidth(cityNames[2 * currentLevel].trim())) / 2 + 5,
                textY + fontHeight() / 2,
                3);
        drawTextSafe(
                graphics,
                cityNames[2 * currentLevel + 1].trim(),
                64,
                textY + 1 * fontHeight() - 2,
                0,
                17);
        setDrawColor(graphics, 0);
        // The map image is centred on x 64. This black rectangle gives it a 1 px border.
        fillRectAt(
                graphics,
                64 - scaleSize(buttonImages[0].getWidth()) / 2 - 1,
                textY + 2 * fontHeight() + fontHeight() / 2 - 10,
                scaleSize(buttonImages[0].getWidth()) + 2,
                scaleSize(buttonImages[0].getHeight()) + 2);
        drawImageAt(
                graphics,
                buttonImages[0],
                64,
                textY + 2 * fontHeight() + fontHeight() / 2 - 10,
                17);
        boolean stars = false;
        // Either list marks the level with the extra icon.
        for (int i = 0; i < starLevels.length; i++) {
            if (currentLevel == starLevels[i]) {
                stars = true;
            }
        }
        for (int i = 0; i < bonusLevels.length; i++) {
            if (currentLevel == bonusLevels[i]) {
                stars = true;
            }
        }
        if (stars) {
            drawImageAt(
                    graphics,
                    arrowImages[0],
                    64 - buttonImages[0].getWidth() / 2,
                    textY + 2 * fontHeight() + fontHeight() / 2 + buttonImages[0].getHeight() - 10,
                    3);
        }
        // One gray pin per earlier level, so pinOffsets needs at least currentLevel rows.
        for (int i = 0; i < currentLevel; i++) {
            setDrawColor(graphics, colorGray);
            fillRectAt(
                    graphics,
                    64 - scaleSize(buttonImages[0].getWidth()) / 2 + pinOffsets[i][0],
                    textY + 2 * fontHeight() + fontHeight() / 2 + pinOffsets[i][1] - 10,
                    2,
                    2);
        }
        // The current level marker is drawn only on blink-on frames, so it flashes.
        if (blinkOn) {
            drawImageAt(
                    graphics,
                    buttonImages[1],
                    64 - scaleSize(buttonImages[0].getWidth()) / 2 + arrowOffsets[currentLevel][0],
                    textY + 2 * fontHeight() + fontHeight() / 2 + arrowOffsets[currentLevel][1] - 10,
                    20);
        }
        graphics.setColor(255);
        drawTextSafe(
                graphics,
                new StringBuffer(String.valueOf(distances[currentLevel]))
                        .append(" Km")
                        .toString(),
                64,
                102,
                0,
                17);
        drawTextSafe(
                graphics,
                categoryNames[currentLevel],
                64,
                112 + fontHeight() - 12,
                0,
                17);
    }

    public final void paintScoreScreen(Graphics graphics) {
        try {
            if (!gateScreen(graphics, 10)) return;
            paintBackground(graphics);
            graphics.setColor(0);
            drawText(graphics, hudTexts[2], 64, 5, 17);
            int y = 30;
            // Only the first uncleared level shows its image, and it pushes the text down to y 60.
            // Otherwise the text starts at 30.
            for (int i = 0; i < levelClears.length; i++) {
                if (levelClears[i] == 0) {
                    drawImageAt(
                            graphics,
                            frameImages[7 + i],
                            64,
                            25,
                            17);
                    y = 60;
                    break;
                }
            }
            if (dirtyClip) {
                setClipRect(graphics, -clipX, -clipY, screenWidth, screenHeight);
                dirtyClip = false;
            }
            graphics.setColor(0);
            drawText(
                    graphics,
                    new StringBuffer(String.valueOf(resultLabels[4])).append(": ").toString(),
                    64,
                    y,
                    17);
            drawTime(graphics, scores[0], 64, y + fontHeight());
            if (dirtyClip) {
                setClipRect(graphics, -clipX, -clipY, screenWidth, screenHeight);
                dirtyClip = false;
            }
            graphics.setColor(0);
            drawText(
                    graphics,
                    new StringBuffer(String.valueOf(hudTexts[0]))
                            .append(": ")
                            .append(levelProgress[0] + 1)
                            .toString(),
                    64,
                    y + 2 * fontHeight(),
                    17);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void paintSplash(Graphics graphics) {
        if (!gateScreen(graphics, 11)) return;
        paintBackground(graphics);
        setDrawColor(graphics, packRgb(234, 36, 36));
        drawTextSafe(graphics, resultLabels[5], 64, 64, 0, 33);

        int i = 0;
        // Three badge sprites trail to the left, 26 px apart from carX[0][0], each with its own
        // frame from animFrame2[0].
        do {
            drawImageFrame(
                    graphics,
                    badgeImages[0],
                    animFrame2[0][i],
                    24,
                    22,
                    carX[0][0] - 26 * i,
                    100,
                    5);
        } while (++i != 3);
    }
}

import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas {
    public static Image digitImage;
    public static int scrollOffset;
    public static int flashY = 0;
    public static Image auxImage;
    public static Image[] arrowImages = null;
    public static Image[] badgeImages = null;
    public static Image[] iconImages = null;
    public static Image[] frameImages = null;
    public static Image[] buttonImages = null;
    public static Image[] backgroundImages = null;
    public static Image[] effectImages = null;
    public static Image[] itemImages = null;
    public static Image[] auxImages = null;
    public static final int accentColor = packRgb(249, 183, 15);
    public static final int colorHighlight = packRgb(255, 255, 100);
    public static final int blackColor = packRgb(0, 0, 0);
    public static Random random = null;
    /**
     * Per-car tables are [7][3]: the first index is the car group, with 0 the player, and the
     * second a slot read through carLane. carCount and carCount2 must stay within 7 and 3.
     */
    public static int[][] carX = new int[7][3];
    public static int[][] carYOffset = new int[7][3];
    public static int[][] carY = new int[7][3];
    public static int[][] carSpriteIndex = new int[7][3];
    public static int[][] carYExtra = new int[7][3];
    public static int[][] carHealth = new int[7][3];
    public static int[][] carMaxHealth = new int[7][3];
    public static int[][] animFrame2 = new int[7][3];
    public static int[][] carBonus = new int[7][3];
    public static int[][] carLane = new int[7][3];
    public static int[] carIds = new int[7];
    public static int[] bonusType = new int[7];
    public static int[] bonusTimer = new int[7];
    public static int gameState;
    public static int carCount2;
    public static int trackPosition;
    public static int[] carSpeed = new int[7];
    public static int[] levelProgress = new int[7];
    public static int waveId;
    public static int laneCursor = 0;
    public static int auxValue = 0;
    public static int trackIndex;
    public static int[] trackType;
    public static int[] trackDistance;
    public static int leaderIndex;
    public static int finishZone;
    public static int frameTick;
    public static int kmCounter;
    public static int distanceShown;
    public static int[] itemOffsets;
    public static int[][] itemList;
    public static int[] particleX;
    public static int[] particleY;
    public static int[] particleLength;
    public static int[] categoryCounts;
    public static int[][] auxTable;
    public static int[] checkpoints;
    public static int[] scores;
    public static int[] levelClears;
    public static int effectLevel;
    public static int[] colorPalette;
    public static int minClipX;
    public static int screenWidth2;
    public static int gameTime;
    public static int menuCursor;
    public static int boostFrame;
    public static int playerMode;
    public static int carCount;
    public static boolean isServer;
    public static int nitroFlag;
    public static int animFrame;
    public static int CShapegoal;
    public static boolean rankFrozen;
    public static String[] auxTexts;
    public static final String[] helpLabels2;
    public static final String[] mainMenuLabels;
    public static final String[] headerLabels;
    public static final String[] hudTexts;
    public static final String[] cityNames;
    public static int screenWidth;
    public static int screenHeight;
    public static int clipY;
    public static int bottomMargin;

    public final void paintMainMenu(Graphics g) {
        try {
            if (!gateScreen(g, 12)) {
                return;
            }
            paintFrame(g, true, headerLabels[5]);
            // The row pitch is fontHeight + 15. The highlight is filled before the label, so the
            // text stays on top.
            int h2 = fontHeight() + 15;
            int j = 0;
            int k2 = 0;
            for (int i = 0; i < 3; i++) {
                if (i == menuCursor) {
                    setDrawColor(g, colorHighlight);
                    fillRectAt(g, 2, i * h2 - 1 + 15, screenWidth, scaleSize(fontHeight() + 1));
                }
                setDrawColor(g, packRgb(0, 0, 0));
                // Labels are skipped until frameImages is set.
                if (frameImages != null) {
                    drawTextSafe(g, mainMenuLabels[12 + i], 10, i * h2 + 15, 1, 20);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void paintOptionsMenu(Graphics g) {
        try {
            if (!gateScreen(g, 18)) {
                return;
            }
            paintScreen(g, true);
            int computedHeight = 0;
            int computedWidth = 0;
            int hh = fontHeight() + 1;
            // Two rows sit 30 pixels apart from y 32. Any exception ends this paint without
            // output.
            for (int i = 0; i < 2; i++) {
                if (i == menuCursor) {
                    setDrawColor(g, colorHighlight);
                    fillRectAt(g, 2, 32 + i * 30 + 4, screenWidth, scaleSize(hh));
                }
                setDrawColor(g, blackColor);
                drawTextSafe(g, mainMenuLabels[10 + i], 64, 32 + i * 30 + 5, 1, 17);
            }
        } catch (Exception ee) {
        }
    }

    public final void paintFadeTransition(Graphics g) {
        if (gameState == 64 || gameState == 62 || gameState == 60 || gameState == 41 || gameState == 37 || gameState == 33 || gameState == 21 || gameState == 30 || gameState == 2 || gameState == 4 || gameState == 6 || gameState == 15 || gameState == 17 || gameState == 19 || gameState == 8 || gameState == 99) {
            // For gameTime 0..3, a 3-pixel bar grows across the middle by a third of the width per
            // tick.
            if (gameTime <= 3) {
                if (!gateScreen(g, 0)) {
                    return;
                }
                setDrawColor(g, accentColor);
                fillRectAt(g, 0, (screenHeight - 3) / 2, screenWidth * gameTime / 3, 3);
            } else if (gameTime <= 9) {
                if (!gateScreen(g, 1)) {
                    return;
                }
                int k = gameTime - 3;
                setDrawColor(g, accentColor);
                fillRectAt(g, 0, (screenHeight - screenHeight * k / 6) / 2, screenWidth, screenHeight * k / 6);
            }
        }
    }

    public final void paintRace(Graphics g) {
        if (gameState != 9) {
            return;
        }
        try {
            if (!gateScreen(g, 2)) {
                return;
            }
            // Places the play area of height screenWidth2 vertically. It is centred on tall (260
            // and up) and short (140 and below) screens; otherwise 2/3 or 3/5 of the spare height
            // goes above. Example: screenHeight 220 with screenWidth2 128 gives origin 61.
            if (screenHeight >= 260) {
                setOrigin(0, (screenHeight - screenWidth2) / 2);
            } else if (screenHeight >= 200) {
                setOrigin(0, (screenHeight - screenWidth2) * 2 / 3);
            } else if (screenHeight > 140) {
                setOrigin(0, (screenHeight - screenWidth2) * 3 / 5);
            } else {
                setOrigin(0, (screenHeight - screenWidth2) / 2);
            }
            int i;
            // sky bands and ground
            int dy = (clipY + 20) / 3;
            setDrawColor(g, colorPalette[3]);
            fillRectAt(g, 0, -clipY, screenWidth, dy);
            setDrawColor(g, colorPalette[4]);
            fillRectAt(g, 0, -clipY + dy, minClipX, dy);
            setDrawColor(g, colorPalette[5]);
            fillRectAt(g, 0, -clipY + dy * 2, minClipX, dy + 30);
            setDrawColor(g, colorPalette[1]);
            fillRectAt(g, 0, 40, minClipX, screenHeight - 40);
            // With scrollOffset of 0 or more, the first 120-pixel tile starts in (-120, 0], so the
            // left edge is covered. Its height follows a third of trackDistance at the player's
            // segment, against seven times that for the road.
            i = -scrollOffset % 120;
            do {
                drawImageAt(g, effectImages[0], i, trackDistance[carX[0][carLane[0][0]] / 40] / 3, 20);
                i += 120;
            } while (i < minClipX);
            // road segments, 40 pixels each
            i = trackPosition / 40;
            // Example: trackPosition 1234 starts at segment 30, drawn from x -34.
            int k = -(trackPosition % 40);
            // laneCursor is reset only on odd frameTick values. It then advances once per drawn
            // segment and wraps at 3.
            if (frameTick % 2 != 0) {
                laneCursor = i % 3;
            }
            int mod2 = i % 2;
            try {
                do {
                    // Each trackDistance step raises a segment by 7 pixels, measured against the
                    // player car's carY so the view follows it.
                    int yOffset = -trackDistance[i] * 7 - carY[0][carLane[0][0]];
                    int xOffset = k;
                    if (trackType[i] == 0) {
                        // The last 20 segments draw iconImages[4] and skip the backgroundImages
                        // strip.
                        if (i >= trackType.length - 20) {
                            drawImageAt(g, iconImages[4], xOffset, yOffset, 20);
                        }
                        setDrawColor(g, colorPalette[0]);
                        fillRectAt(g, xOffset, yOffset + 40, 40, 60);
                        setDrawColor(g, packRgb(255, 255, 255));
                        drawDoubleLine(g, xOffset, yOffset + 46, xOffset + 40, yOffset + 46);
                        if (i < trackType.length - 20) {
                            drawImageFrame(g, backgroundImages[0], 0, 40, 15, xOffset, yOffset + 43, 4);
                        }
                        // Dashes follow segment parity, so they stay fixed to the road while it
                        // scrolls.
                        if (mod2 != 0) {
                            setDrawColor(g, packRgb(255, 255, 255));
                            drawDoubleLine(g, xOffset, yOffset + 69, xOffset + 40, yOffset + 69);
                        }
                        drawDoubleLine(g, xOffset, yOffset + 106, xOffset + 40, yOffset + 106);
                    } else if (trackType[i] == 1) {
                        setDrawColor(g, colorPalette[1]);
                        fillTriangles(g, new int[]{xOffset, xOffset + 40, xOffset + 40, xOffset}, new int[]{yOffset + 40, yOffset + 40 - 7, yOffset + 100 - 7, yOffset + 100});
                        setDrawColor(g, packRgb(255, 255, 255));
                        drawDoubleLine(g, xOffset, yOffset + 46, xOffset + 40, yOffset + 46 - 7);
                        drawImageFrame(g, backgroundImages[0], 1, 40, 15, xOffset, yOffset + 43, 4);
                        if (mod2 != 0) {
                            drawDoubleLine(g, xOffset, yOffset + 69, xOffset + 40, yOffset + 69 - 7);
                        }
                        drawDoubleLine(g, xOffset, yOffset + 106, xOffset + 40, yOffset + 106 - 7);
                    } else if (trackType[i] == 2) {
                        setDrawColor(g, colorPalette[2]);
                        fillTriangles(g, new int[]{xOffset, xOffset + 40, xOffset + 40, xOffset}, new int[]{yOffset + 40, yOffset + 40 + 7, yOffset + 100 + 7, yOffset + 100});
                        setDrawColor(g, packRgb(255, 255, 255));
                        drawDoubleLine(g, xOffset, yOffset + 46, xOffset + 40, yOffset + 46 + 7);
                        drawImageFrame(g, backgroundImages[0], 2, 40, 15, xOffset, yOffset + 50, 4);
                        if (mod2 != 0) {
                            drawDoubleLine(g, xOffset, yOffset + 69, xOffset + 40, yOffset + 69 + 7);
                        }
                        drawDoubleLine(g, xOffset, yOffset + 106, xOffset + 40, yOffset + 106 + 7);
                    }
                    // A 3-pixel white post marks the finishZone and leaderIndex segments.
                    if ((finishZone == i) || leaderIndex == i) {
                        setDrawColor(g, packRgb(255, 255, 255));
                        fillRectAt(g, xOffset, yOffset + 45, 3, 60);
                    }
                    try {
                        for (int lo = 0; lo < checkpoints.length; lo++) {
                            if (checkpoints[lo] == i) {
                                drawImageAt(g, arrowImages[0], xOffset, yOffset + 105, 33);
                            }
                        }
                    } catch (Exception cp) {
                    }
                    k += 40;
                    laneCursor++;
                    laneCursor %= 3;
                    i++;
                    mod2 = (mod2 + 1) % 2;
                } while (k < minClipX);
            } catch (Exception ee) {
            }
            // visible roadside items: types 1 and 2 are drawn at once, the rest are queued for depth sorting
            int iTmp = 0;
            // These buffers hold at most 50 queued items per frame.
            int uTmp[] = new int[50];
            int pX[] = new int[50];
            int pY[] = new int[50];
            int pYy[] = new int[50];
            int pc = 0;
            do {
                // The do-while reads itemList[0] before testing the length, so itemList must hold
                // at least one row.
                if (itemList[pc][3] != -1) {
                    // itemList rows are {segment, sub-position in 10-pixel steps, row in 10-pixel
                    // steps, type}, and type -1 marks an empty row. itemOffsets holds four values
                    // per type: [0] is an x offset and [2] the extent used for the visibility
                    // test. Example: segment 5, sub-position 2 and offset 3 give x 223.
                    int pX2 = itemList[pc][0] * 40 + itemList[pc][1] * 10 + itemOffsets[itemList[pc][3] * 4 + 0];
                    if (trackPosition < pX2 + itemOffsets[itemList[pc][3] * 4 + 2] && trackPosition + minClipX > pX2) {
                        if (itemList[pc][3] != -1) {
                            int lX = (itemList[pc][0] - trackPosition / 40) * 40 - trackPosition % 40;
                            int lY = -trackDistance[itemList[pc][0]] * 7 - carY[0][carLane[0][0]];
                            // Types 1 and 2 are drawn at once, so they always sit under cars and
                            // queued items.
                            if (itemList[pc][3] == 1 || itemList[pc][3] == 2) {
                                int itemY = lY + 10 * itemList[pc][2] + 55 - scaleSize(itemImages[itemList[pc][3]].getHeight());
                                if (trackType[itemList[pc][0]] == 1) {
                                    // On a type-1 segment the surface rises 7 pixels over 40, so
                                    // items are lifted by their 10-pixel sub-position:
                                    // sub-position 3 gives 300 / 52 = 5 pixels. Type 2 lowers them
                                    // the same way.
                                    itemY -= 10 * itemList[pc][1] * 10 / 52;
                                } else if (trackType[itemList[pc][0]] == 2) {
                                    itemY += 10 * itemList[pc][1] * 10 / 52;
                                }
                                drawImageAt(g, itemImages[itemList[pc][3]], lX + 10 * itemList[pc][1], itemY, 20);
                            } else {
                                uTmp[iTmp] = itemList[pc][3];
                                pX[iTmp] = lX + 10 * itemList[pc][1];
                                pY[iTmp] = 10 * itemList[pc][2] + 55;
                                pYy[iTmp] = lY;
                                if (trackType[itemList[pc][0]] == 1) {
                                    pYy[iTmp] -= 10 * itemList[pc][1] * 10 / 52;
                                } else if (trackType[itemList[pc][0]] == 2) {
                                    pYy[iTmp] += 10 * itemList[pc][1] * 10 / 52;
                                }
                                iTmp++;
                            }
                        }
                    }
                }
            } while (++pc != itemList.length);
            // collect visible cars and queued items, then sort them by depth
            int counterTmp = 0;
            int helpK[] = new int[carCount * carCount2 + iTmp];
            int helpTo[] = new int[carCount * carCount2 + iTmp];
            int i2 = 0;
            // carCount and carCount2 must both be at least 1, since these do-while loops run once
            // before testing.
            do {
                int j = 0;
                do {
                    int xTmp = carX[i2][j] - trackPosition - 11;
                    if (xTmp < minClipX && xTmp + 22 > 0) {
                        // Cars are encoded as group * carCount2 + slot, which stays below 21 with
                        // the 7x3 tables, and items as 100 + queue index. The draw loop tells them
                        // apart by the 100 threshold, so car codes must stay under 100.
                        helpK[counterTmp] = i2 * carCount2 + j;
                        helpTo[counterTmp] = carYOffset[i2][j];
                        counterTmp++;
                    }
                    j++;
                } while (j != carCount2);
                i2++;
            } while (i2 != carCount);
            for (int j = 0; j < iTmp; j++) {
                helpK[counterTmp] = 100 + j;
                helpTo[counterTmp] = pY[j];
                counterTmp++;
            }
            int ordered[] = new int[counterTmp];
            for (i2 = 0; i2 < ordered.length; i2++) {
                ordered[i2] = i2;
                // Insertion by rotation: entry i2 is swapped into the first slot whose key is not
                // smaller, and every later slot then swaps too, shifting the sorted prefix right
                // by one. The order comes out ascending by depth key, so larger keys paint over
                // smaller ones; on ties the later-collected entry goes first.
                for (int j = 0; j <= i2; j++) {
                    if (helpTo[ordered[j]] >= helpTo[i2]) {
                        // iTmp is reused as the swap temporary here; the queued-item count it held
                        // was already used by the loop that appended the items.
                        iTmp = ordered[i2];
                        ordered[i2] = ordered[j];
                        ordered[j] = iTmp;
                    }
                }
            }
            int drawX;
            for (i2 = 0; i2 < ordered.length; i2++) {
                if (helpK[ordered[i2]] >= 100) {
                    iTmp = helpK[ordered[i2]] - 100;
                    drawX = pX[iTmp];
                    // Subtracting the scaled image height puts the item's bottom edge at its row
                    // plus the segment's height.
                    drawImageAt(g, itemImages[uTmp[iTmp]], drawX, pY[iTmp] + pYy[iTmp] - scaleSize(itemImages[uTmp[iTmp]].getHeight()), 20);
                } else {
                    iTmp = helpK[ordered[i2]] / carCount2;
                    int jTmp = helpK[ordered[i2]] % carCount2;
                    // With isServer set, only group 0 is drawn.
                    if (!isServer || iTmp == 0) {
                        drawX = carX[iTmp][carLane[iTmp][jTmp]] - trackPosition;
                        int drawY = carY[iTmp][carLane[iTmp][jTmp]] - carY[0][carLane[0][0]];
                        boolean drawn = false;
                        drawImageFrame(g, badgeImages[carSpriteIndex[iTmp][carLane[iTmp][jTmp]] * 10], animFrame2[iTmp][carLane[iTmp][jTmp]], 24, 22, drawX,
                                drawY + carYOffset[iTmp][carLane[iTmp][jTmp]] + carYExtra[iTmp][carLane[iTmp][jTmp]], 5);
                        // In playerMode, the slot-0 car of a group listed in levelClears gets the
                        // overlay for its place (badge 7, 8 or 9 of its sprite set), and that
                        // overlay replaces the carBonus one. Each sprite set spans 10 badgeImages
                        // entries.
                        if (playerMode != 0 && carLane[iTmp][jTmp] == 0) {
                            for (int on = 0; on < 3; on++) {
                                if (levelClears[on] == iTmp) {
                                    drawImageFrame(g, badgeImages[7 + on + carSpriteIndex[iTmp][carLane[iTmp][jTmp]] * 10], animFrame2[iTmp][carLane[iTmp][jTmp]], 13, 11,
                                            drawX + 5 + 6 - 12,
                                            drawY + carYOffset[iTmp][carLane[iTmp][jTmp]] + carYExtra[iTmp][carLane[iTmp][jTmp]] + 1 + 11 - 22, 5);
                                    drawn = true;
                                    break;
                                }
                            }
                        }
                        if (carBonus[iTmp][carLane[iTmp][jTmp]] != 0 && drawn == false) {
                            drawImageFrame(g, badgeImages[carBonus[iTmp][carLane[iTmp][jTmp]] + carSpriteIndex[iTmp][carLane[iTmp][jTmp]] * 10],
                                    animFrame2[iTmp][carLane[iTmp][jTmp]], 13, 11, drawX + 5 + 6 - 12,
                                    drawY + carYOffset[iTmp][carLane[iTmp][jTmp]] + carYExtra[iTmp][carLane[iTmp][jTmp]] + 1 + 11 - 22, 5);
                        }
                        if (effectLevel == 2) {
                            drawImageClipped(g, effectImages[14], drawX - 24, drawY + carYOffset[iTmp][carLane[iTmp][jTmp]] + carYExtra[iTmp][carLane[iTmp][jTmp]] - 7,
                                    14 * boostFrame, 22, 14, 6);
                        }
                        if (bonusTimer[iTmp] != 0) {
                            if (bonusType[iTmp] == 2 && jTmp == 0) {
                                drawImageClipped(g, effectImages[14], drawX - 6,
                                        drawY + carYOffset[iTmp][carLane[iTmp][jTmp]] + carYExtra[iTmp][carLane[iTmp][jTmp]] - 24 - 12, 24, 53, 12, 12);
                            } else if (bonusType[iTmp] == 1 && jTmp == 0 && bonusTimer[iTmp] > 7) {
                                drawImageClipped(g, effectImages[14], drawX - 8, drawY + carYOffset[iTmp][carLane[iTmp][jTmp]] + carYExtra[iTmp][carLane[iTmp][jTmp]] - 24,
                                        16 * (bonusTimer[iTmp] % 3), 37, 16, 16);
                            } else if (bonusType[iTmp] == 4) {
                                drawImageClipped(g, effectImages[14], drawX - 6 - 12,
                                        drawY + carYOffset[iTmp][carLane[iTmp][jTmp]] + carYExtra[iTmp][carLane[iTmp][jTmp]] - 21, 12 * (bonusTimer[iTmp] % 2), 54, 12, 20);
                            } else if (bonusType[iTmp] == 32) {
                                drawImageClipped(g, effectImages[14], drawX - 8 - 12,
                                        drawY + carYOffset[iTmp][carLane[iTmp][jTmp]] + carYExtra[iTmp][carLane[iTmp][jTmp]] - 16, 12 * (bonusTimer[iTmp] % 3), 10, 12, 12);
                            }
                        }
                        if (iTmp == 0) {
                            // The warning appears below a quarter of max health, using integer
                            // division: max 200 warns below 50.
                            if (carHealth[iTmp][carLane[iTmp][jTmp]] < carMaxHealth[iTmp][carLane[iTmp][jTmp]] / 4) {
                                drawImageClipped(g, effectImages[14], drawX - 6,
                                        drawY + carYOffset[iTmp][carLane[iTmp][jTmp]] + carYExtra[iTmp][carLane[iTmp][jTmp]] - 24 - 12, 36, 53, 12, 12);
                            }
                            if (nitroFlag != 0 && jTmp == 0) {
                                drawImageClipped(g, effectImages[14], drawX - 12,
                                        drawY + carYOffset[iTmp][carLane[iTmp][jTmp]] + carYExtra[iTmp][carLane[iTmp][jTmp]] - 24, 52, 24 * (animFrame % 2), 26, 24);
                            }
                        }
                    }
                }
            }
            // falling streaks, more of them at higher effect levels
            if (effectLevel != 0) {
                setDrawColor(g, packRgb(192, 192, 192));
                // Streak count is 4 + effectLevel / 2 * 12 with integer division: level 1 gives 4,
                // and levels 2 and 3 give 16.
                int q = 0;
                do {
                    if (particleY[q] >= 100) {
                        // A streak that has fallen to y 100 or below respawns above the view, with
                        // y between -137 and -10.
                        particleY[q] = -10 - (random.nextInt() & 127);
                        particleLength[q] = 20;
                        int rndX = (random.nextInt() & 255);
                        // Each frame a streak moves 40 down and carSpeed[0] / 400 left, so the
                        // spawn x is pushed right by the drift it will gather before reaching y 0.
                        // Example: at speed 4000 and y -90 that is 4 steps of 10, giving +40.
                        particleX[q] = rndX * minClipX / 255 + (-particleY[q] / 20) * (carSpeed[0] / 400);
                    }
                    drawLineAt(g, particleX[q], particleY[q], particleX[q] - (carSpeed[0] / 400), particleY[q] + particleLength[q]);
                    particleY[q] += 40;
                    particleX[q] -= (carSpeed[0] / 400);
                } while (++q != 4 + effectLevel / 2 * 12);
            }
            // If more than 10 pixels remain below the play area, the HUD moves down by that amount
            // less 5; otherwise it moves up by 3.
            int hudOffset = (scaleSize(screenHeight - clipY) - screenWidth2 - bottomMargin > 10) ? (scaleSize(screenHeight - clipY) - screenWidth2 - bottomMargin - 5) : -3;
            // health bars of the player's cars
            iTmp = 0;
            do {
                if (iTmp == 0) {
                    // The first row uses the icon three slots further on, setting it apart from
                    // the other slots.
                    drawImageAt(g, effectImages[2 + carLane[0][iTmp] + 3], 2, 107 + hudOffset + iTmp * 7, 20);
                } else {
                    drawImageAt(g, effectImages[2 + carLane[0][iTmp]], 2, 107 + hudOffset + iTmp * 7, 20);
                }
                drawImageAt(g, effectImages[1], 26, 107 + hudOffset + iTmp * 7, 20);
                setDrawColor(g, packRgb(128, 128, 128));
                // The grey part covers the lost share of a 42-pixel bar that ends at x 69.
                // Example: max 200 and health 150 give w = 10, grey from 59 to 69. A zero
                // carMaxHealth throws, and the outer catch drops the rest of the frame.
                int w = 42 * (carMaxHealth[0][carLane[0][iTmp]] - carHealth[0][carLane[0][iTmp]]) / carMaxHealth[0][carLane[0][iTmp]];
                fillRectAt(g, 69 - w, 108 + hudOffset + iTmp * 7, w, 4);
            } while (++iTmp != carCount2);
            if (flashY != 0) {
                drawImageClipped(g, effectImages[14], minClipX - 20, flashY - 16, 36, 0, 16, 16);
            }
            if (!isServer) {
                setDrawColor(g, 0);
                drawText(g, hudTexts[0] + ": " + (levelProgress[0] + 1), minClipX - 2, 2 - clipY, 24);
            }
            // speed and race time (minutes:seconds.tenths)
            drawNumber(g, carSpeed[0] / 100, minClipX - 18, 120 + hudOffset, 1);
            drawImageClipped(g, digitImage, minClipX - 18, 120 + hudOffset, 0, 7, 17, 7);
            // categoryCounts[0] counts tenths of a second. Tenths are %10, seconds are /10 % 60
            // split into two digits, and minutes are /600. Example: 1234 shows 2:03.4.
            drawNumber(g, categoryCounts[0] % 10, minClipX - 1, 112 + hudOffset, 1);
            drawImageFrame(g, digitImage, categoryCounts[0] % 10, 6, 7, minClipX - 7, 112 + hudOffset, 0);
            drawImageClipped(g, digitImage, minClipX - 13, 112 + hudOffset, 60, 0, 6, 7);
            drawImageFrame(g, digitImage, categoryCounts[0] / 10 % 60 % 10, 6, 7, minClipX - 19, 112 + hudOffset, 0);
            drawImageFrame(g, digitImage, categoryCounts[0] / 10 % 60 / 10, 6, 7, minClipX - 25, 112 + hudOffset, 0);
            drawImageClipped(g, digitImage, minClipX - 31, 112 + hudOffset, 60, 0, 6, 7);
            drawImageFrame(g, digitImage, categoryCounts[0] / 600, 6, 7, minClipX - 37, 112 + hudOffset, 0);
            if (distanceShown != 0) {
                int lineNum = kmCounter + 1;
                setDrawColor(g, 0);
                drawText(g, hudTexts[1] + " " + lineNum + " km", minClipX / 2, 20, 17);
            }
            if (CShapegoal != 0) {
                int rr = 0;
                g.setColor(colorHighlight);
                // cityNames holds two lines per track, counted from trackIndex 1: trackIndex 3
                // reads entries 4 and 5.
                drawImageAt(g, buttonImages[2], minClipX / 2 + scaleSize(textWidth(cityNames[2 * (trackIndex - 1)].trim())) / 2 + 30, 10 + fontHeight() / 2 - 40, 3);
                drawTextSafe(g, cityNames[2 * (trackIndex - 1)], minClipX / 2 - 5, 10 + 0 * fontHeight() - 40, 0, 17);
                drawTextSafe(g, cityNames[2 * (trackIndex - 1) + 1].trim(), minClipX / 2, 10 + 1 * fontHeight() - 40, 0, 17);
                drawTextSafe(g, helpLabels2[2], minClipX / 2, 10 + 2 * fontHeight(), 0, 17);
                // Until rankFrozen is set, the rank is recounted on every painted frame as the
                // number of the six other cars with a lower score, so a lower score ranks better.
                // Example: scores[0] at 50, with two others at 40 and 45 and the rest higher,
                // shows place 3.
                if (!rankFrozen) {
                    levelProgress[0] = 0;
                    for (int k2 = 1; k2 < 7; k2++) {
                        if (scores[0] > scores[k2]) {
                            levelProgress[0]++;
                        }
                    }
                }
                drawText(g, hudTexts[0] + ": " + (levelProgress[0] + 1), minClipX / 2, 10 + 4 * fontHeight(), 33);
                waveId = 0;
                drawTime(g, categoryCounts[0], minClipX / 2, 90);
            } else if (leaderIndex * 40 > carX[0][carLane[0][0]]) {
                drawTextSafe(g, helpLabels2[0], minClipX / 2, 64, 0, 33);
            } else if (leaderIndex * 40 + 100 > carX[0][carLane[0][0]]) {
                drawTextSafe(g, helpLabels2[1], minClipX / 2, 64, 0, 33);
            }
            setOrigin(0, 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Keeps a three-entry ranking with scores in scoreArray[7..9] and ids in idArray[0..2], so
     * scoreArray needs at least 10 entries and i must be a valid carIds index (0..6). The entry
     * goes into the first slot it strictly beats. If it beats none, nothing changes, and equal
     * scores land behind existing ones.
     */
    public final void insertRank(int i, int[] scoreArray, int[] idArray, boolean descending) {
        for (int j = 0; j < 3; j++) {
            // With descending set, smaller scores rank first; otherwise larger ones do. Example
            // with descending: [5, 8, 12] and a new 7 gives [5, 7, 8], and 12 is dropped.
            if (descending) {
                if (scoreArray[i] < scoreArray[7 + j]) {
                    // Shifts slots j..1 down by one, walking backwards so each value is copied
                    // before it is overwritten; the old slot 2 falls off.
                    for (int k = 1; k >= j; k--) {
                        scoreArray[7 + k + 1] = scoreArray[7 + k];
                        idArray[k + 1] = idArray[k];
                    }
                    scoreArray[7 + j] = scoreArray[i];
                    idArray[j] = carIds[i];
                    break;
                }
            } else if (!descending) {
                if (scoreArray[7 + j] < scoreArray[i]) {
                    for (int k = 1; k >= j; k--) {
                        scoreArray[7 + k + 1] = scoreArray[7 + k];
                        idArray[k + 1] = idArray[k];
                    }
                    scoreArray[7 + j] = scoreArray[i];
                    idArray[j] = carIds[i];
                    break;
                }
            }
        }
    }
}

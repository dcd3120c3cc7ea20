import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Full-screen game canvas whose state lives in static fields. runGame drives everything in one
 * loop: read keys, derive a 70 ms beat, run the branch for gameState, then paint the screens that
 * redraw only on demand. Car 0 is the player and cars 1..6 are the opponents.
 */
public final class GameScreen extends GameCanvas {
    public static Font font = null;
    public static int bgScroll;
    public static int nextItemY = 0;
    public static Image splashBackImage;
    public static Image splashFrontImage;
    public static Image splashImage;
    public static Image logoImage;
    public static int teamAnimFrame = 0;
    public static int stageBlinkCounter = 0;
    public static boolean stageBlinkOn = true;
    public static Image[] titleImages = null;
    public static Image[] arrowImages = null;
    public static Image[] cycleImages = null;
    public static Image[] sprintBgImages = null;
    public static Image[] teamImages = null;
    public static Image[] stageImages = null;
    public static Image[] backgroundImages = null;
    public static Image[] raceImages = null;
    public static Image[] trapImages = null;
    public static Image[] demoImages = null;
    public static Image[] iconImages = null;
    public static Random random = null;
    public static Graphics graphics;
    public static long lastFrameTime = 0L;
    /** Key state read this frame */
    public static int keysDown;
    /** Keys newly pressed this frame */
    public static int keysNew;
    public static int prevKeys = 0;
    /** 0..6: newly pressed keys, 7..13: held keys */
    public static boolean[] keyState = new boolean[20];
    /**
     * The first index is the car and the second the rider slot. The code reaches the front rider
     * as carX[c][carLane[c][0]].
     */
    public static int[][] carX = new int[7][3];
    public static int[][] carY = new int[7][3];
    public static int[][] carSlopeY = new int[7][3];
    public static int[][] moveState = new int[7][3];
    public static int[][] carSlope = new int[7][3];
    public static int[][] carLift = new int[7][3];
    public static int[][] carHealth = new int[7][3];
    public static int[][] carMaxHealth = new int[7][3];
    public static int[][] animFrame = new int[7][3];
    public static int[][] animTimer = new int[7][3];
    public static int[][] carTeam = new int[7][3];
    /**
     * carLane[c][k] is the rider slot riding k-th in line, 0 in front. A rotation shifts it left
     * by one, so 0,1,2 becomes 1,2,0.
     */
    public static int[][] carLane = new int[7][3];
    public static int[] carIds = new int[7];
    public static int[] hitCooldown = new int[7];
    public static int[] hitEffect = new int[7];
    public static int[] hitEffectTimer = new int[7];
    public static int[] lastItem = new int[7];
    public static int savedTeam = 0;
    public static int gameState;
    public static boolean needsRepaint = false;
    public static boolean resumeFlag = false;
    public static boolean saveFlag = false;
    public static boolean fromPause = false;
    public static int riderCount;
    public static int blinkToggle = 0;
    public static int trackPosition;
    public static int[][] carSpeedMax = new int[7][3];
    /**
     * There is one speed per car, not per rider. A car moves carSpeed/400 px each beat, so 4000 is
     * 10 px.
     */
    public static int[] carSpeed = new int[7];
    /**
     * 0 means no other car is ahead.
     */
    public static int[] carRank = new int[7];
    public static int minSpeed;
    public static int crashPhase = 0;
    public static int crashTick = 0;
    public static int currentLevel;
    public static int savedLevel;
    public static int frameCounter = 0;
    /**
     * One entry per 40 px segment. Type 1 raises the height for the next segment, type 2 lowers
     * it, and any other type leaves it.
     */
    public static int[] trackType;
    public static int[] trackHeight;
    public static int startSegment;
    public static int finishSegment;
    public static int trackMode;
    public static int turnDirection;
    public static int[] playerStats = new int[4];
    public static int[] averageStats = new int[4];
    public static int distanceLeft;
    public static int distanceTimer;
    public static int scrollOffset = 0;
    public static int[] speedUps = new int[3];
    /**
     * Four ints per item type: x offset, y offset, width and height, read at type*4 + 0..3.
     */
    public static int[] itemOffsets;
    /**
     * Rows hold segment, x offset in 10 px units, y row in 10 px units, and type. Type -1 marks a
     * collected item, which is skipped.
     */
    public static int[][] itemList;
    public static int animTick;
    public static int sideTick;
    public static int animPhase;
    /**
     * Race times are counted in beats, and 5999 is the highest value stored.
     */
    public static int[] raceTimes;
    public static int[][] splitTimes;
    public static int[] checkPoints;
    public static int[] winTotals;
    public static int[] pointTotals;
    public static int[] timeTotals;
    public static int[] winEntries;
    public static int[] pointEntries;
    public static int[] timeEntries;
    public static int[] categoryLeaders;
    public static int weather;
    public static int boostTimer;
    public static int boostState;
    public static int boostRamp;
    public static int[] colorPalette;
    public static int viewWidth;
    public static int viewHeight;
    public static int fadeStep;
    public static int menuCursor;
    public static int optionCursor;
    public static int blinkPulse;
    public static int flickerToggle;
    public static int titleBlink;
    public static int titleTick;
    /**
     * From byte 0 there are 36 bytes per team, split into two 18-byte halves by trackMode % 2.
     * From byte 288 there are 12 bytes per team, 4 per rider.
     */
    public static byte[] paramBytes;
    public static int animStep;
    public static int playerMode;
    public static int carCount;
    public static boolean isNightTrack;
    public static int slipstream;
    public static int slipstreamCounter;
    public static int endState;
    public static boolean quickRace;
    public static int aiPatternCounter;
    public static int[] aiMode;
    public static int[] aiModeTimer;
    public static int[] demoObjectX;
    public static int demoScroll;
    public static int demoStep;
    public static int recordScroll;
    public static String[] helpLabels;
    public static final String[] categoryNames;
    public static final String[] buttonLabels;
    public static final String[] helpTexts;
    public static final String[] cityNames;
    public static int difficulty;
    public static int screenWidth;
    public static int screenHeight;
    public static MidiPlayerManager soundManager;
    public static int soundOption;
    public boolean konamiDone = false;
    public Random randomGen = new Random();
    public static int[] scores;
    public static byte[][] splashBytes;
    public static byte[][] logoBytes;
    public static byte[][] bannerBytes;

    /**
     * This method runs the splash screens once and then loops forever. Any exception reaching the
     * outer catch, including an interrupted sleep or a failed map read, ends the loop and the
     * method.
     */
    public final void runGame() {
        try {
            initFonts();
            viewWidth = 176;
            viewHeight = 128;
            screenWidth = 176;
            screenHeight = 208;
            screenHeight = 204;
            if (font == null) {
                font = Font.getDefaultFont();
            }
            font.getHeight();
            // A missing splash image is ignored so startup continues.
            try {
                splashImage = Image.createImage("/in.png");
            } catch (Exception e) {}
            drawSplash(graphics);
            try {
                loadSettings();
            } catch (Exception e) {}
            Thread.sleep(1000L);
            // Dropping these references before the next image is created lets the collector
            // reclaim them first.
            splashBytes = null;
            bannerBytes = null;
            logoBytes = null;
            splashImage = null;
            splashImage = Image.createImage("/h.png");
            drawSplash(graphics);
            splashBackImage = null;
            splashFrontImage = null;
            splashImage = null;
            System.gc();
            Thread.sleep(1000L);
            try {
                logoImage = Image.createImage("/tdf.png");
                Thread.sleep(50L);
            } catch (Exception e) {}
            drawLogo(graphics);
            Thread.sleep(1000L);
            logoImage = null;
            loadAssets();
            difficulty = 1;
            gameState = 6;
            // fadeStep starts at 19 so that state 6 reaches 20 on its first beat. That is past the
            // fade (anything above 9), and 20 is the value that skips the loading-bar drawings
            // there. Later entries into state 6 reset fadeStep to 0, fade for nine beats and show
            // the bars on the tenth.
            fadeStep = 19;
            while (true) {
                System.out.println(gameState);
                // There are seven key groups. Entry i is tested as a bit mask, so any bit in it
                // counts as that key. Throughout this loop, indices 4 and 6 both confirm, 5 goes
                // back, and 0..3 move cursors.
                int[] keyMasks = {8208, 4100, 16448, 33024, 1024, 2048, 65568};
                keysDown = keysNew = getKeyMask();
                // keysNew keeps only bits that are set now and were clear last frame. With
                // prevKeys 0110 and keys 0101, the XOR is 0011 and the AND leaves 0001.
                keysNew = (keysNew ^ prevKeys) & keysNew;
                // prevKeys is updated before the loop below. That way keyState[i + 7] reports keys
                // held in this frame, not the previous one.
                prevKeys = keysDown;
                int key = 0;
                do {
                    keyState[key] = (keysNew & keyMasks[key]) != 0;
                    keyState[key + 7] = (prevKeys & keyMasks[key]) != 0;
                } while (++key != 7);
                // set once every 70 ms
                boolean flag = false;
                long now = System.currentTimeMillis();
                // A zero lastFrameTime restarts the beat from this frame. Menu moves clear it, so
                // the next beat and its blink come a full 70 ms after the keypress.
                if (lastFrameTime == 0L) {
                    lastFrameTime = now;
                }
                if (now - lastFrameTime >= 70L) {
                    // blinkPulse works as a one-shot. A value of 1 becomes 0 on the next beat with
                    // one extra repaint, and 0 stays 0.
                    if (blinkPulse != 0) {
                        blinkPulse ^= 1;
                        needsRepaint = true;
                    }
                    // This sets lastFrameTime to now, so missed beats are dropped rather than
                    // caught up. A 200 ms frame still yields one beat, not two.
                    lastFrameTime += now - lastFrameTime;
                    flag = true;
                }
                if (gameState == 14) {
                    if (keyState[5]) {
                        cycle.getInstance().quit();
                    }
                } else if (gameState == 21) {
                    // This fade pattern is shared by many states. Each beat bumps fadeStep, beats
                    // 1..9 paint the fade, and the tenth does the state's work: about 700 ms at
                    // one beat per 70 ms.
                    if (flag) {
                        fadeStep++;
                        setOrigin(0, 0);
                        if (fadeStep <= 3) {
                            paintFadeTransition(graphics);
                        } else if (fadeStep <= 9) {
                            paintFadeTransition(graphics);
                        } else {
                            System.gc();
                            releaseMemory();
                            compactMemory();
                            long loadStart = now;
                            drawLoadingScreen(graphics, 0);
                            demoImages[0] = getCycleImage(0);
                            drawLoadingScreen(graphics, 15);
                            demoImages[1] = getCycleImage(1);
                            drawLoadingScreen(graphics, 30);
                            demoImages[6] = getImageAt("/window.bin", 0);
                            drawLoadingScreen(graphics, 45);
                            int frame = 0;
                            // Window frames 3..8 fill demoImages[8..13]. The bar reads 45, 46, 48,
                            // 50, 51, 53 because the division by 6 comes after multiplying by 10.
                            do {
                                demoImages[8 + frame] = getImageAt("/window.bin", 3 + frame);
                                drawLoadingScreen(graphics, 45 + frame * 10 / 6);
                            } while (++frame != 6);
                            drawLoadingScreen(graphics, 70);
                            demoImages[7] = getImageAt("/bg.bin", 9);
                            drawLoadingScreen(graphics, 75);
                            demoImages[2] = getImageAt("/trap.bin", 0);
                            drawLoadingScreen(graphics, 80);
                            demoImages[3] = getImageAt("/trap.bin", 4);
                            demoImages[4] = getImageAt("/trap.bin", 5);
                            drawLoadingScreen(graphics, 100);
                            long loadEnd;
                            // The loading screen stays up for at least 2 s. A load taking 600 ms
                            // sleeps the remaining 1400 ms.
                            if ((loadEnd = System.currentTimeMillis()) - loadStart < 2000L) {
                                Thread.sleep(2000L - (loadEnd - loadStart));
                            }
                            int carIdx = 0;
                            do {
                                carLane[carIdx][0] = 0;
                                carLane[carIdx][1] = 1;
                                carLane[carIdx][2] = 2;
                                // Cars are stacked 20 px apart from y 90 upwards, and each rider
                                // trails the one ahead by 26 px: x 64, 38, 12.
                                carY[carIdx][carLane[carIdx][0]] = 90 - 20 * carIdx;
                                carY[carIdx][carLane[carIdx][1]] = 90 - 20 * carIdx;
                                carY[carIdx][carLane[carIdx][2]] = 90 - 20 * carIdx;
                                carX[carIdx][carLane[carIdx][0]] = 64;
                                carX[carIdx][carLane[carIdx][1]] = carX[carIdx][carLane[carIdx][0]] - 26;
                                carX[carIdx][carLane[carIdx][2]] = carX[carIdx][carLane[carIdx][1]] - 26;
                                animFrame[carIdx][carLane[carIdx][0]] = 0;
                                animFrame[carIdx][carLane[carIdx][1]] = 1;
                                animFrame[carIdx][carLane[carIdx][2]] = 2;
                                carSpeed[carIdx] = 4000;
                                carIdx++;
                            } while (carIdx != carCount);
                            int rider = 0;
                            do {
                                // The rider table is read at 288 + team*12 + rider*4 + field.
                                // Field 3 times 100 is the rider's maximum health. For example,
                                // team 2, rider 1 reads byte 319.
                                carMaxHealth[0][rider] = paramBytes[288 + carIds[0] * 3 * 4 + rider * 4 + 3] * 100;
                                carHealth[0][rider] = carMaxHealth[0][rider];
                            } while (++rider != 3);
                            rider = 0;
                            do {
                                // Field 0 of the rider table sets top speed as 3400 + field*50, so
                                // a value of 40 gives 5400.
                                carSpeedMax[0][rider] = 3400 + paramBytes[288 + carIds[0] * 3 * 4 + rider * 4 + 0] * 5000 / 100;
                            } while (++rider != 3);
                            int timeIdx = 0;
                            do {
                                raceTimes[timeIdx] = 0;
                            } while (++timeIdx != 7);
                            colorPalette[0] = rgb(128, 128, 128);
                            colorPalette[1] = rgb(138, 138, 138);
                            colorPalette[2] = rgb(118, 118, 118);
                            colorPalette[3] = rgb(64, 128, 255);
                            colorPalette[4] = rgb(84, 168, 255);
                            colorPalette[5] = rgb(96, 192, 255);
                            demoObjectX = new int[3];
                            demoObjectX[0] = viewWidth + 128;
                            demoObjectX[1] = viewWidth + 256;
                            demoObjectX[2] = viewWidth + 256;
                            crashTick = 0;
                            demoScroll = 0;
                            demoStep = 0;
                            carCount = 1;
                            gameState = 22;
                            needsRepaint = true;
                            setCommandLabel(0, buttonLabels[0]);
                            setCommandLabel(1, buttonLabels[1]);
                        }
                    }
                } else if (gameState == 22) {
                    if (flag) {
                        int speedCap = 4000;
                        // This is the demo script. Step 0 speeds up and step 2 slows down. Step 1
                        // and every step from 6 on sprint (+200 per beat, cap 7200) while the
                        // front rider keeps 50 health, at a cost of 50 per beat. Steps 3..5 change
                        // speed only through the rotation.
                        if (demoStep == 0) {
                            carSpeed[0] += 100;
                        } else if (demoStep != 1 && demoStep < 6 || carHealth[0][carLane[0][0]] < 50) {
                            if (demoStep == 2) {
                                carSpeed[0] -= 200;
                            }
                        } else {
                            carSpeed[0] += 200;
                            speedCap = 7200;
                            carHealth[0][carLane[0][0]] -= 50;
                        }
                        // Outside a rotation the riders follow the leader one beat apart. The rear
                        // rider takes the middle's y and the middle takes the front's, so a
                        // sideways move reaches the last rider two beats later.
                        if (demoStep != 3 && crashTick == 0) {
                            carY[0][carLane[0][2]] = carY[0][carLane[0][1]];
                            carY[0][carLane[0][1]] = carY[0][carLane[0][0]];
                        } else {
                            // Demo step 3 replays the rotation back to back: crashTick restarts at
                            // 24 and counts again on the next beat. A rotation already under way
                            // finishes even after the step changes.
                            crashTick++;
                            if (crashTick >= 24) {
                                crashTick = 0;
                            } else if (crashTick >= 22) {
                                carSpeed[0] += 100;
                            } else if (crashTick >= 19) {
                                carY[0][carLane[0][2]] += 3;
                                moveState[0][carLane[0][2]] = 2;
                            } else if (crashTick >= 10) {
                                if (crashTick == 10) {
                                    int first = carLane[0][0];
                                    carLane[0][0] = carLane[0][1];
                                    carLane[0][1] = carLane[0][2];
                                    carLane[0][2] = first;
                                }
                                carX[0][carLane[0][0]] = carX[0][carLane[0][0]] + 2;
                                carX[0][carLane[0][1]] = carX[0][carLane[0][1]] + 2;
                                carX[0][carLane[0][2]] = carX[0][carLane[0][2]] - 4;
                                animFrame[0][carLane[0][0]]++;
                                animFrame[0][carLane[0][0]] %= 3;
                                animFrame[0][carLane[0][1]]++;
                                animFrame[0][carLane[0][1]] %= 3;
                                carHealth[0][carLane[0][0]] -= 20;
                                if (carHealth[0][carLane[0][0]] < 0) {
                                    carHealth[0][carLane[0][0]] = 0;
                                }
                                carHealth[0][carLane[0][1]] -= 20;
                                if (carHealth[0][carLane[0][1]] < 0) {
                                    carHealth[0][carLane[0][1]] = 0;
                                }
                                carSpeed[0] += 100;
                            } else if (crashTick >= 6) {
                                carX[0][carLane[0][0]] = carX[0][carLane[0][0]] - 4;
                                carX[0][carLane[0][1]] = carX[0][carLane[0][1]] + 2;
                                carX[0][carLane[0][2]] = carX[0][carLane[0][2]] + 2;
                                animFrame[0][carLane[0][1]]++;
                                animFrame[0][carLane[0][1]] %= 3;
                                animFrame[0][carLane[0][2]]++;
                                animFrame[0][carLane[0][2]] %= 3;
                                carHealth[0][carLane[0][1]] -= 20;
                                if (carHealth[0][carLane[0][1]] < 0) {
                                    carHealth[0][carLane[0][1]] = 0;
                                }
                                carHealth[0][carLane[0][2]] -= 20;
                                if (carHealth[0][carLane[0][2]] < 0) {
                                    carHealth[0][carLane[0][2]] = 0;
                                }
                                carSpeed[0] += 100;
                            } else if (crashTick >= 3) {
                                moveState[0][carLane[0][2]] = 0;
                                moveState[0][carLane[0][1]] = 0;
                                carY[0][carLane[0][0]] = carY[0][carLane[0][0]] - 3;
                                moveState[0][carLane[0][0]] = 1;
                            }
                        }
                        // The rear rider rests at +50 per beat, trimmed to its maximum further
                        // down.
                        carHealth[0][carLane[0][2]] += 50;
                        if (demoStep == 8) {
                            // Step 8 moves the rider across the screen instead of scrolling the
                            // road, stopping 128 px past the right edge.
                            carX[0][carLane[0][0]] += carSpeed[0] / 400;
                            if (carX[0][carLane[0][0]] > viewWidth + 128) {
                                carX[0][carLane[0][0]] = viewWidth + 128;
                            }
                        } else {
                            // The road scroll wraps every 80 px.
                            demoScroll += carSpeed[0] / 400;
                            demoScroll %= 80;
                        }
                        // This is the obstacle section. It runs during step 4 outside a rotation,
                        // and during step 5 until the front rider is back at y 90.
                        if (demoStep == 4 && crashTick == 0 || demoStep == 5 && carY[0][carLane[0][0]] != 90) {
                            demoObjectX[0] -= carSpeed[0] / 400;
                            demoObjectX[1] -= carSpeed[0] / 400;
                            if (demoObjectX[0] < 0) {
                                demoObjectX[0] = viewWidth + 128;
                            }
                            // The second object respawns 128 px beyond the first once the rider is
                            // more than 10 px past it.
                            if (demoObjectX[1] - 10 < carX[0][carLane[0][0]] && carX[0][carLane[0][0]] > demoObjectX[1] + 10) {
                                demoObjectX[1] = demoObjectX[0] + 128;
                            }
                            // The front rider climbs 3 px per beat while the obstacle is 32..96 px
                            // ahead. It drops back when the obstacle is 97 or more px ahead or 64
                            // or more px behind. y stays within 70..90.
                            if (demoObjectX[0] <= carX[0][carLane[0][0]] + 96 && demoObjectX[0] >= carX[0][carLane[0][0]] + 32) {
                                carY[0][carLane[0][0]] -= 3;
                            } else if (demoObjectX[0] <= carX[0][carLane[0][0]] - 64 || demoObjectX[0] >= carX[0][carLane[0][0]] + 32) {
                                carY[0][carLane[0][0]] += 3;
                            }
                            if (carY[0][carLane[0][0]] < 70) {
                                carY[0][carLane[0][0]] = 70;
                            } else if (carY[0][carLane[0][0]] > 90) {
                                carY[0][carLane[0][0]] = 90;
                            }
                        }
                        if (demoStep >= 5) {
                            if (demoStep == 8) {
                                // Step 8 sends object 2 rightward until it passes viewWidth + 128.
                                // It is then parked at -128, where the guard stops it from moving
                                // again.
                                if (demoObjectX[2] > -128) {
                                    demoObjectX[2] += carSpeed[0] / 420;
                                    if (demoObjectX[2] > viewWidth + 128) {
                                        demoObjectX[2] = -128;
                                    }
                                }
                            } else {
                                // In other steps the object scrolls left at speed/1000 (plus
                                // speed/600 in step 5) and wraps to the right edge.
                                demoObjectX[2] -= carSpeed[0] / 1000;
                                if (demoStep == 5) {
                                    demoObjectX[2] -= carSpeed[0] / 600;
                                }
                                if (demoObjectX[2] < 0) {
                                    demoObjectX[2] = viewWidth + 128;
                                }
                            }
                        }
                        int rider = 0;
                        do {
                            if (demoStep == 1) {
                                // The timer limit sets the animation rate. A limit of 1 resets
                                // every beat, so the frame advances each beat; 2 means every other
                                // beat. The fixed 1 in step 2 freezes the pedalling.
                                if (++animTimer[0][carLane[0][rider]] >= 1) {
                                    animTimer[0][carLane[0][rider]] = 0;
                                }
                            } else if (demoStep == 2) {
                                animTimer[0][carLane[0][rider]] = 1;
                            } else if (++animTimer[0][carLane[0][rider]] >= 2) {
                                animTimer[0][carLane[0][rider]] = 0;
                            }
                            if (animTimer[0][carLane[0][rider]] == 0) {
                                animFrame[0][carLane[0][rider]]++;
                                animFrame[0][carLane[0][rider]] %= 3;
                            }
                            if (carMaxHealth[0][carLane[0][rider]] < carHealth[0][carLane[0][rider]]) {
                                carHealth[0][carLane[0][rider]] = carMaxHealth[0][carLane[0][rider]];
                            } else if (carHealth[0][carLane[0][rider]] < 0) {
                                carHealth[0][carLane[0][rider]] = 0;
                            }
                            rider++;
                        } while (rider != riderCount);
                        // Going over the cap snaps speed to 95% of it, so 4100 with a cap of 4000
                        // becomes 3800. 1000 is the floor.
                        if (speedCap < carSpeed[0]) {
                            carSpeed[0] = speedCap * 95 / 100;
                        }
                        if (carSpeed[0] < 1000) {
                            carSpeed[0] = 1000;
                        }
                        needsRepaint = true;
                    }
                    // Each confirm advances the script. From step 6 on, only one rider is
                    // simulated.
                    if (keyState[6] || keyState[4]) {
                        demoStep++;
                        if (demoStep == 6) {
                            riderCount = 1;
                        }
                        needsRepaint = true;
                        fadeStep = 0;
                    }
                    // Back, or reaching step 9, returns to the main menu load.
                    if (keyState[5] || demoStep == 9) {
                        setCommandLabel(0, null);
                        setCommandLabel(1, null);
                        fadeStep = 0;
                        gameState = 6;
                        needsRepaint = true;
                    }
                } else if (gameState == 30) {
                    if (flag) {
                        fadeStep++;
                        setOrigin(0, 0);
                        if (fadeStep <= 3) {
                            paintFadeTransition(graphics);
                        } else if (fadeStep <= 9) {
                            paintFadeTransition(graphics);
                        } else {
                            optionCursor = 0;
                            gameState = 31;
                            needsRepaint = true;
                            fadeStep = 0;
                            setCommandLabel(0, buttonLabels[8]);
                            setCommandLabel(1, buttonLabels[1]);
                        }
                    }
                } else if (gameState != 41 && gameState != 99) {
                    if (gameState != 42 && gameState != 98) {
                        if (gameState == 60) {
                            if (flag) {
                                fadeStep++;
                                setOrigin(0, 0);
                                if (fadeStep <= 3) {
                                    paintFadeTransition(graphics);
                                } else if (fadeStep <= 9) {
                                    paintFadeTransition(graphics);
                                } else {
                                    // Records are written on this path only when saveFlag is set,
                                    // which the results screen does.
                                    if (saveFlag) {
                                        storeProgress(false);
                                        saveState();
                                    }
                                    saveFlag = false;
                                    gameState = 61;
                                    needsRepaint = true;
                                    fadeStep = 0;
                                    setCommandLabel(0, null);
                                    setCommandLabel(1, buttonLabels[1]);
                                }
                            }
                        } else if (gameState == 61) {
                            scrollRecords(keyState[1], keyState[3]);
                            if (keyState[5]) {
                                fadeStep = 0;
                                // fromPause marks an entry from a finished race, so back returns
                                // to that race screen instead of the records menu.
                                if (fromPause) {
                                    setCommandLabel(0, buttonLabels[0]);
                                    setCommandLabel(1, buttonLabels[14]);
                                    gameState = 9;
                                } else {
                                    setCommandLabel(0, null);
                                    setCommandLabel(1, null);
                                    gameState = 33;
                                }
                                needsRepaint = true;
                            }
                        } else if (gameState == 62) {
                            if (flag) {
                                fadeStep++;
                                setOrigin(0, 0);
                                if (fadeStep <= 3) {
                                    paintFadeTransition(graphics);
                                } else if (fadeStep <= 9) {
                                    paintFadeTransition(graphics);
                                } else {
                                    gameState = 63;
                                    needsRepaint = true;
                                    fadeStep = 0;
                                    setCommandLabel(0, null);
                                    setCommandLabel(1, buttonLabels[1]);
                                }
                            }
                        } else if (gameState == 63) {
                            scrollRecords(keyState[1], keyState[3]);
                            if (keyState[5]) {
                                setCommandLabel(0, null);
                                setCommandLabel(1, null);
                                fadeStep = 0;
                                gameState = 33;
                                needsRepaint = true;
                            }
                        } else if (gameState == 64) {
                            if (flag) {
                                fadeStep++;
                                setOrigin(0, 0);
                                if (fadeStep <= 3) {
                                    paintFadeTransition(graphics);
                                } else if (fadeStep <= 9) {
                                    paintFadeTransition(graphics);
                                } else {
                                    gameState = 65;
                                    needsRepaint = true;
                                    fadeStep = 0;
                                    setCommandLabel(0, null);
                                    setCommandLabel(1, buttonLabels[1]);
                                }
                            }
                        } else if (gameState == 65) {
                            scrollRecords(keyState[1], keyState[3]);
                            if (keyState[5]) {
                                setCommandLabel(0, null);
                                setCommandLabel(1, null);
                                fadeStep = 0;
                                gameState = 33;
                                needsRepaint = true;
                            }
                        } else if (gameState == 33) {
                            if (flag) {
                                fadeStep++;
                                setOrigin(0, 0);
                                if (fadeStep <= 3) {
                                    paintFadeTransition(graphics);
                                } else if (fadeStep <= 9) {
                                    paintFadeTransition(graphics);
                                } else {
                                    gameState = 34;
                                    needsRepaint = true;
                                    fadeStep = 0;
                                    if (teamImages == null) {
                                        teamImages = new Image[10];
                                    }
                                    loadImagesChecked("/team_select.bin", teamImages, 7, 10, 7, true);
                                    setCommandLabel(0, buttonLabels[3]);
                                    setCommandLabel(1, buttonLabels[1]);
                                }
                            }
                        } else if (gameState == 34) {
                            if (!keyState[6] && !keyState[4]) {
                                if (keyState[3]) {
                                    // Clearing lastFrameTime restarts the beat from this frame.
                                    // blinkPulse 1 then gives one extra repaint on the next beat.
                                    lastFrameTime = 0L;
                                    blinkPulse = 1;
                                    if (3 <= ++menuCursor) {
                                        menuCursor = 0;
                                    }
                                    needsRepaint = true;
                                } else if (keyState[1]) {
                                    lastFrameTime = 0L;
                                    blinkPulse = 1;
                                    if (--menuCursor < 0) {
                                        menuCursor = 2;
                                    }
                                    needsRepaint = true;
                                } else if (keyState[5]) {
                                    menuCursor = 0;
                                    setCommandLabel(0, null);
                                    setCommandLabel(1, null);
                                    fadeStep = 0;
                                    gameState = 6;
                                    needsRepaint = true;
                                }
                            } else {
                                recordScroll = 0;
                                demoScroll = 0;
                                // Cursor 0 opens stage records, 1 level records and 2 score
                                // records, each after its own fade state.
                                switch (menuCursor) {
                                    case 0:
                                        fromPause = false;
                                        gameState = 60;
                                        break;
                                    case 1:
                                        gameState = 62;
                                        break;
                                    case 2:
                                        gameState = 64;
                                        break;
                                    default:
                                        break;
                                }
                                setCommandLabel(0, null);
                                setCommandLabel(1, null);
                            }
                        } else if (gameState == 37) {
                            if (flag) {
                                fadeStep++;
                                setOrigin(0, 0);
                                if (fadeStep <= 3) {
                                    paintFadeTransition(graphics);
                                } else if (fadeStep <= 9) {
                                    paintFadeTransition(graphics);
                                } else {
                                    gameState = 38;
                                    needsRepaint = true;
                                    setCommandLabel(0, buttonLabels[3]);
                                    setCommandLabel(1, buttonLabels[1]);
                                }
                            }
                        } else if (gameState == 38) {
                            if (!keyState[6] && !keyState[4]) {
                                if (keyState[3]) {
                                    lastFrameTime = 0L;
                                    blinkPulse = 1;
                                    if (2 <= ++menuCursor) {
                                        menuCursor = 0;
                                    }
                                    needsRepaint = true;
                                } else if (keyState[1]) {
                                    lastFrameTime = 0L;
                                    blinkPulse = 1;
                                    if (--menuCursor < 0) {
                                        menuCursor = 1;
                                    }
                                    needsRepaint = true;
                                } else if (keyState[5]) {
                                    setCommandLabel(0, null);
                                    setCommandLabel(1, null);
                                    fadeStep = 0;
                                    gameState = 6;
                                    needsRepaint = true;
                                }
                            } else if (menuCursor == 0) {
                                setCommandLabel(0, null);
                                setCommandLabel(1, null);
                                fadeStep = 0;
                                gameState = 2;
                            } else if (menuCursor == 1) {
                                setCommandLabel(0, null);
                                setCommandLabel(1, null);
                                fadeStep = 0;
                                playerMode = 2;
                                gameState = 4;
                                menuCursor = 0;
                                currentLevel = savedLevel;
                                carIds[0] = savedTeam;
                            }
                        } else if (gameState == 0) {
                            try {
                                setCommandLabel(0, null);
                                setCommandLabel(1, null);
                                System.gc();
                                releaseMemory();
                                compactMemory();
                                System.gc();
                                loadImages("/title.bin", titleImages, 0, 4, 0);
                                playSound(10, 0);
                                setCommandLabel(1, buttonLabels[2]);
                                setCommandLabel(0, buttonLabels[0]);
                                gameState = 1;
                                needsRepaint = true;
                                animPhase = 0;
                                fadeStep = 0;
                            } catch (Exception e) {}
                        } else if (gameState == 1) {
                            // titleTick only counts beats, because && skips the increment on other
                            // frames. Every 10 beats the title moves to the next of three phases
                            // and the blink flips.
                            if (flag && ++titleTick == 10) {
                                animPhase++;
                                animPhase %= 3;
                                titleTick = 0;
                                titleBlink ^= 1;
                                needsRepaint = true;
                            }
                            if (!keyState[6] && !keyState[4]) {
                                if (keyState[2]) {
                                    lastFrameTime = 0L;
                                    blinkPulse = 1;
                                    if (++menuCursor > 2) {
                                        menuCursor = 0;
                                    }
                                    needsRepaint = true;
                                } else if (keyState[0]) {
                                    lastFrameTime = 0L;
                                    blinkPulse = 1;
                                    if (--menuCursor < 0) {
                                        menuCursor = 2;
                                    }
                                    needsRepaint = true;
                                } else if (keyState[5]) {
                                    cycle.getInstance().quit();
                                }
                            } else if (fadeStep != 10) {
                                fadeStep = 10;
                                needsRepaint = true;
                            } else {
                                gameState = 6;
                                System.gc();
                                fadeStep = 0;
                                setCommandLabel(0, null);
                                setCommandLabel(1, null);
                                menuCursor = 0;
                            }
                        } else if (gameState == 6) {
                            if (flag) {
                                fadeStep++;
                                setOrigin(0, 0);
                                if (fadeStep <= 3) {
                                    paintFadeTransition(graphics);
                                } else if (fadeStep <= 9) {
                                    paintFadeTransition(graphics);
                                } else {
                                    try {
                                        System.gc();
                                        releaseMemory();
                                        compactMemory();
                                        boolean created = false;
                                        if (titleImages == null) {
                                            titleImages = new Image[4];
                                            created = true;
                                        }
                                        // fadeStep is 20 on the entry from startup, which skips
                                        // the progress bars.
                                        if (fadeStep != 20) {
                                            drawLoadingScreen(graphics, 45);
                                        }
                                        loadImagesChecked("/title.bin", titleImages, 0, 4, 0, created);
                                        if (fadeStep != 20) {
                                            drawLoadingScreen(graphics, 70);
                                        }
                                        // saveFlag stores progress and forces a save. resumeFlag
                                        // alone (set on leaving the options screen) saves without
                                        // storing progress. Both flags are cleared afterwards.
                                        if (saveFlag) {
                                            storeProgress(false);
                                            resumeFlag = true;
                                        }
                                        if (resumeFlag) {
                                            saveState();
                                        }
                                        resumeFlag = false;
                                        saveFlag = false;
                                        if (fadeStep != 20) {
                                            drawLoadingScreen(graphics, 100);
                                        }
                                        gameState = 7;
                                        needsRepaint = true;
                                        playSound(10, 0);
                                        setCommandLabel(0, buttonLabels[3]);
                                        setCommandLabel(1, null);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        } else if (gameState == 7) {
                            quickRace = false;
                            if (!keyState[6] && !keyState[4]) {
                                if (keyState[3]) {
                                    lastFrameTime = 0L;
                                    blinkPulse = 1;
                                    if (++menuCursor > 6) {
                                        menuCursor = 0;
                                    }
                                    needsRepaint = true;
                                } else if (keyState[1]) {
                                    lastFrameTime = 0L;
                                    blinkPulse = 1;
                                    if (--menuCursor < 0) {
                                        menuCursor = 6;
                                    }
                                    needsRepaint = true;
                                }
                            } else {
                                if (menuCursor == 0) {
                                    // Java's % keeps the sign, so nextInt()*3 % 7 lies in -6..6
                                    // and Math.abs maps it to 0..6. Overflow in the multiplication
                                    // does not change that range.
                                    currentLevel = Math.abs(randomGen.nextInt() * 3 % 7);
                                    carIds[0] = Math.abs(randomGen.nextInt() * 3 % 7);
                                    playerMode = 0;
                                    fadeStep = 0;
                                    animStep = 0;
                                    needsRepaint = true;
                                    playerStats = new int[4];
                                    averageStats = null;
                                    releaseMemory();
                                    compactMemory();
                                    System.currentTimeMillis();
                                    gameState = 8;
                                    needsRepaint = true;
                                    quickRace = true;
                                } else if (menuCursor == 1) {
                                    // savedLevel 0 means there is no season to resume, so the mode
                                    // choice is skipped.
                                    if (savedLevel == 0) {
                                        fadeStep = 0;
                                        playerMode = 1;
                                        gameState = 2;
                                        menuCursor = 0;
                                        currentLevel = 0;
                                    } else {
                                        menuCursor = 0;
                                        gameState = 37;
                                        needsRepaint = true;
                                    }
                                } else if (menuCursor == 2) {
                                    gameState = 41;
                                    menuCursor = 0;
                                } else if (menuCursor == 3) {
                                    gameState = 33;
                                    menuCursor = 0;
                                } else if (menuCursor == 4) {
                                    gameState = 30;
                                    menuCursor = 0;
                                } else if (menuCursor == 5) {
                                    gameState = 99;
                                    menuCursor = 0;
                                } else if (menuCursor == 6) {
                                    cycle.getInstance().quit();
                                }
                                fadeStep = 0;
                                setCommandLabel(0, null);
                                setCommandLabel(1, null);
                            }
                        } else if (gameState == 31) {
                            // Left, right and both confirm keys toggle the option while
                            // optionCursor is 0. Back sets resumeFlag so that state 6 calls
                            // saveState.
                            if (!keyState[6] && !keyState[4] && !keyState[0] && !keyState[2]) {
                                if (keyState[5]) {
                                    setCommandLabel(0, null);
                                    setCommandLabel(1, null);
                                    fadeStep = 0;
                                    gameState = 6;
                                    resumeFlag = true;
                                    needsRepaint = true;
                                }
                            } else if (optionCursor == 0) {
                                if (keyState[0]) {
                                    lastFrameTime = 0L;
                                    blinkPulse = 1;
                                    needsRepaint = true;
                                } else {
                                    lastFrameTime = 0L;
                                    blinkPulse = 1;
                                    needsRepaint = true;
                                }
                                toggleOption();
                            }
                        } else if (gameState == 2) {
                            if (flag) {
                                fadeStep++;
                                setOrigin(0, 0);
                                if (fadeStep <= 3) {
                                    paintFadeTransition(graphics);
                                } else if (fadeStep <= 9) {
                                    paintFadeTransition(graphics);
                                } else {
                                    boolean created = false;
                                    if (teamImages == null) {
                                        teamImages = new Image[10];
                                        created = true;
                                    }
                                    long loadStart = now;
                                    drawLoadingScreen(graphics, 20);
                                    loadImagesChecked("/team_select.bin", teamImages, 0, 10, 0, created);
                                    drawLoadingScreen(graphics, 50);
                                    teamAnimFrame = 0;
                                    loadImages("/cycle.bin", cycleImages, 0, 7, 0);
                                    drawLoadingScreen(graphics, 100);
                                    long loadEnd;
                                    if ((loadEnd = System.currentTimeMillis()) - loadStart < 2000L) {
                                        Thread.sleep(2000L - (loadEnd - loadStart));
                                    }
                                    fadeStep = 0;
                                    animStep = 0;
                                    gameState = 3;
                                    needsRepaint = true;
                                    setCommandLabel(0, buttonLabels[3]);
                                    setCommandLabel(1, buttonLabels[1]);
                                    playerStats = new int[4];
                                    averageStats = null;
                                }
                            }
                        } else if (gameState == 3) {
                            if (flag) {
                                // teamAnimFrame cycles 0..2 each beat. animStep counts beats up to
                                // 5 and restarts at 0 on every cursor move.
                                teamAnimFrame = (teamAnimFrame + 1) % 3;
                                needsRepaint = true;
                            }
                            if (flag && animStep != 5) {
                                needsRepaint = true;
                                animStep++;
                            }
                            if (!keyState[6] && !keyState[4]) {
                                if (keyState[2]) {
                                    lastFrameTime = 0L;
                                    blinkPulse = 1;
                                    if (++menuCursor > 6) {
                                        menuCursor = 0;
                                    }
                                    needsRepaint = true;
                                    animStep = 0;
                                    // averageStats, when present, is copied back into playerStats
                                    // and dropped on a cursor move.
                                    if (averageStats != null) {
                                        System.arraycopy(averageStats, 0, playerStats, 0, averageStats.length);
                                        averageStats = null;
                                    }
                                } else if (keyState[0]) {
                                    lastFrameTime = 0L;
                                    blinkPulse = 1;
                                    if (--menuCursor < 0) {
                                        menuCursor = 6;
                                    }
                                    needsRepaint = true;
                                    animStep = 0;
                                    if (averageStats != null) {
                                        System.arraycopy(averageStats, 0, playerStats, 0, averageStats.length);
                                        averageStats = null;
                                    }
                                } else if (keyState[5]) {
                                    setCommandLabel(0, null);
                                    setCommandLabel(1, null);
                                    // playerMode 1 returns to the main menu with the cursor on
                                    // entry 1. Any other mode returns to the mode choice.
                                    if (playerMode == 1) {
                                        gameState = 6;
                                        menuCursor = 1;
                                    } else {
                                        gameState = 37;
                                        menuCursor = 0;
                                    }
                                    needsRepaint = true;
                                }
                            } else {
                                storeProgress(true);
                                fadeStep = 0;
                                // playerMode is forced to 1 just above the check, so savedTeam
                                // always takes the chosen team. The state ends as 4, the stage
                                // load.
                                playerMode = 1;
                                gameState = 2;
                                currentLevel = 0;
                                // The cursor index is the team id, 0..6.
                                carIds[0] = menuCursor;
                                if (playerMode == 1) {
                                    savedTeam = carIds[0];
                                }
                                menuCursor = 0;
                                gameState = 4;
                                setCommandLabel(0, null);
                                setCommandLabel(1, null);
                            }
                        } else if (gameState == 4) {
                            try {
                                if (flag) {
                                    fadeStep++;
                                    setOrigin(0, 0);
                                    if (fadeStep <= 3) {
                                        paintFadeTransition(graphics);
                                    } else if (fadeStep <= 9) {
                                        paintFadeTransition(graphics);
                                    } else {
                                        releaseMemory();
                                        compactMemory();
                                        long loadStart = now;
                                        drawLoadingScreen(graphics, 5);
                                        stageImages[0] = getImageAt("/stage_select.bin", 0);
                                        // playerMode 0 skips frame 1 + currentLevel of
                                        // stage_select.bin.
                                        if (playerMode != 0) {
                                            stageImages[1] = getImageAt("/stage_select.bin", 1 + currentLevel);
                                        }
                                        stageImages[2] = getImageAt("/stage_select.bin", 22);
                                        if (arrowImages == null) {
                                            arrowImages = new Image[1];
                                        }
                                        arrowImages[0] = getImageAt("/bg_obj.bin", 14);
                                        drawLoadingScreen(graphics, 100);
                                        long loadEnd;
                                        if ((loadEnd = System.currentTimeMillis()) - loadStart < 2000L) {
                                            Thread.sleep(2000L - (loadEnd - loadStart));
                                        }
                                        if (playerMode != 1 && playerMode != 2) {
                                            setCommandLabel(0, buttonLabels[0]);
                                            setCommandLabel(1, buttonLabels[4]);
                                        } else {
                                            setCommandLabel(0, buttonLabels[0]);
                                            setCommandLabel(1, buttonLabels[1]);
                                        }
                                        fadeStep = 0;
                                        gameState = 5;
                                        needsRepaint = true;
                                    }
                                }
                            } catch (Exception e) {}
                        } else if (gameState == 5) {
                            if (flag) {
                                stageBlinkCounter = (stageBlinkCounter + 1) % 5;
                                // The counter wraps through 0..4, so stageBlinkOn flips every
                                // fifth beat, about 350 ms.
                                if (stageBlinkCounter % 5 == 0) {
                                    stageBlinkOn = !stageBlinkOn;
                                }
                                needsRepaint = true;
                            }
                            if (!keyState[6] && !keyState[4]) {
                                if (keyState[5]) {
                                    if (playerMode == 1) {
                                        menuCursor = carIds[0];
                                        gameState = 2;
                                    } else if (playerMode == 2) {
                                        menuCursor = 1;
                                        gameState = 37;
                                    } else {
                                        gameState = 6;
                                    }
                                    setCommandLabel(0, null);
                                    setCommandLabel(1, null);
                                    needsRepaint = true;
                                }
                            } else {
                                menuCursor = 0;
                                gameState = 8;
                                setCommandLabel(0, null);
                                setCommandLabel(1, null);
                            }
                        } else if (gameState == 15) {
                            if (flag) {
                                fadeStep++;
                                setOrigin(0, 0);
                                if (fadeStep <= 3) {
                                    paintFadeTransition(graphics);
                                } else if (fadeStep > 9) {
                                    drawLoadingScreen(graphics, 0);
                                    for (int carIdx = 0; carIdx < 7; carIdx++) {
                                        tallyRecords(carIdx, timeTotals, timeEntries, true);
                                        tallyRecords(carIdx, pointTotals, pointEntries, false);
                                        tallyRecords(carIdx, winTotals, winEntries, false);
                                    }
                                    drawLoadingScreen(graphics, 25);
                                    // best car of each category; times rank lowest first
                                    for (int category = 0; category < 3; category++) {
                                        categoryLeaders[category] = -1;
                                        int best = 0;
                                        int[] totals;
                                        if (category == 0) {
                                            totals = timeTotals;
                                        } else if (category == 1) {
                                            totals = pointTotals;
                                        } else {
                                            totals = winTotals;
                                        }
                                        for (int carIdx = 1; carIdx < 7; carIdx++) {
                                            // Multiplying both sides by -1 turns the larger-wins
                                            // test into smaller-wins for times. On a tie, the
                                            // lower car index keeps the lead.
                                            if (totals[best] * (category == 0 ? -1 : 1) < totals[carIdx] * (category == 0 ? -1 : 1)) {
                                                best = carIdx;
                                            }
                                        }
                                        for (int previous = 0; previous < category; previous++) {
                                            if (categoryLeaders[previous] == categoryLeaders[category]) {
                                                best = -1;
                                            }
                                        }
                                        // A category only gets a leader when its best total is
                                        // above zero; otherwise it stays -1.
                                        if (best != -1 && totals[best] > 0) {
                                            categoryLeaders[category] = best;
                                        }
                                    }
                                    // The player's season place is the number of cars with a
                                    // strictly lower time total. So 0 is best, and equal totals
                                    // share a place.
                                    carRank[0] = 0;
                                    for (int carIdx = 1; carIdx < 7; carIdx++) {
                                        if (timeTotals[0] > timeTotals[carIdx]) {
                                            carRank[0]++;
                                        }
                                    }
                                    drawLoadingScreen(graphics, 40);
                                    boolean created = false;
                                    if (teamImages == null) {
                                        teamImages = new Image[10];
                                        created = true;
                                    }
                                    drawLoadingScreen(graphics, 60);
                                    loadImagesChecked("/team_select.bin", teamImages, 0, 10, 0, created);
                                    drawLoadingScreen(graphics, 100);
                                    playSound(14, 0);
                                    fadeStep = 0;
                                    gameState = 16;
                                    needsRepaint = true;
                                    setCommandLabel(0, buttonLabels[4]);
                                    setCommandLabel(1, buttonLabels[14]);
                                } else {
                                    paintFadeTransition(graphics);
                                }
                            }
                        } else if (gameState == 16) {
                            // Back goes to stage records (state 60) and confirm goes to the main
                            // menu. Both set saveFlag, so the season is stored on the way.
                            if (!keyState[6] && !keyState[4]) {
                                if (keyState[5]) {
                                    saveFlag = true;
                                    menuCursor = 0;
                                    fadeStep = 0;
                                    needsRepaint = true;
                                    fromPause = false;
                                    gameState = 60;
                                    System.gc();
                                    setCommandLabel(0, null);
                                    setCommandLabel(1, null);
                                }
                            } else {
                                saveFlag = true;
                                menuCursor = 0;
                                fadeStep = 0;
                                needsRepaint = true;
                                gameState = 6;
                                System.gc();
                                setCommandLabel(0, null);
                                setCommandLabel(1, null);
                            }
                        } else if (gameState == 17) {
                            if (flag) {
                                fadeStep++;
                                setOrigin(0, 0);
                                if (fadeStep <= 3) {
                                    paintFadeTransition(graphics);
                                } else if (fadeStep <= 9) {
                                    paintFadeTransition(graphics);
                                } else {
                                    releaseMemory();
                                    compactMemory();
                                    // The ending run starts just off the left edge and moves 3 px
                                    // per beat. It wraps once it is 90 px past the right edge.
                                    carX[0][0] = -21;
                                    playSound(15, 0);
                                    fadeStep = 0;
                                    gameState = 18;
                                    needsRepaint = true;
                                    setCommandLabel(1, buttonLabels[4]);
                                }
                            }
                        } else if (gameState == 18) {
                            if (flag) {
                                needsRepaint = true;
                                carX[0][0] += 3;
                                if (carX[0][0] > screenWidth + 90) {
                                    carX[0][0] = -21;
                                }
                                // From -21 in steps of 3, x is a multiple of 6 every other beat
                                // (-18, -12, ...). So the riders' frames advance at half the beat
                                // rate.
                                if (carX[0][0] % 6 == 0) {
                                    int rider = 0;
                                    do {
                                        animFrame[0][rider]++;
                                        animFrame[0][rider] %= 3;
                                    } while (++rider != 3);
                                }
                            }
                            if (keyState[6] || keyState[5]) {
                                menuCursor = 0;
                                fadeStep = 0;
                                needsRepaint = true;
                                gameState = 6;
                                System.gc();
                                setCommandLabel(0, null);
                                setCommandLabel(1, null);
                            }
                        } else if (gameState == 19) {
                            if (flag) {
                                fadeStep++;
                                setOrigin(0, 0);
                                if (fadeStep <= 3) {
                                    paintFadeTransition(graphics);
                                } else if (fadeStep <= 9) {
                                    paintFadeTransition(graphics);
                                } else {
                                    releaseMemory();
                                    compactMemory();
                                    menuCursor = 0;
                                    fadeStep = 0;
                                    gameState = 20;
                                    needsRepaint = true;
                                    setCommandLabel(0, null);
                                    setCommandLabel(1, buttonLabels[1]);
                                }
                            }
                        } else if (gameState != 20) {
                            if (gameState == 12) {
                                gameState = 13;
                                needsRepaint = true;
                                if (scrollOffset == 0) {
                                    setCommandLabel(0, buttonLabels[3]);
                                    setCommandLabel(1, null);
                                }
                            } else if (gameState == 13) {
                                if (!keyState[4] && !keyState[6]) {
                                    if (keyState[1]) {
                                        needsRepaint = true;
                                        if (--optionCursor < 0) {
                                            optionCursor = 2;
                                        }
                                        // Entry 1 is the toggle entry and has its own left command
                                        // label.
                                        if (optionCursor == 1) {
                                            setCommandLabel(0, buttonLabels[8]);
                                        } else {
                                            setCommandLabel(0, buttonLabels[3]);
                                        }
                                    } else if (keyState[3]) {
                                        needsRepaint = true;
                                        if (++optionCursor > 2) {
                                            optionCursor = 0;
                                        }
                                        if (optionCursor == 1) {
                                            setCommandLabel(0, buttonLabels[8]);
                                        } else {
                                            setCommandLabel(0, buttonLabels[3]);
                                        }
                                    } else if ((keyState[0] || keyState[2]) && optionCursor == 1) {
                                        needsRepaint = true;
                                        toggleOption();
                                    }
                                } else {
                                    needsRepaint = true;
                                    if (optionCursor == 0) {
                                        setCommandLabel(0, null);
                                        setCommandLabel(1, buttonLabels[7]);
                                        // Music resumes on return only when soundOption is 0.
                                        if (soundOption == 0) {
                                            soundManager.resume();
                                        }
                                        gameState = 9;
                                    } else if (optionCursor == 1) {
                                        toggleOption();
                                    } else if (optionCursor == 2) {
                                        setCommandLabel(0, null);
                                        setCommandLabel(1, null);
                                        fadeStep = 0;
                                        needsRepaint = true;
                                        gameState = 6;
                                    }
                                }
                            } else if (gameState == 10) {
                                setCommandLabel(0, null);
                                setCommandLabel(1, null);
                                if (playerMode != 0) {
                                    // When currentLevel is 21, the results tally (state 15)
                                    // follows; otherwise the next stage is loaded. Quick races
                                    // return to the main menu.
                                    if (currentLevel == 21) {
                                        gameState = 15;
                                    } else {
                                        gameState = 4;
                                    }
                                } else {
                                    fadeStep = 0;
                                    gameState = 6;
                                    needsRepaint = true;
                                }
                            } else if (gameState == 8) {
                                if (flag) {
                                    fadeStep++;
                                    setOrigin(0, 0);
                                    if (fadeStep <= 3) {
                                        paintFadeTransition(graphics);
                                    } else if (fadeStep > 9) {
                                        long loadStart = now;
                                        // Map files are numbered from 1, so level 0 reads
                                        // /map1.bin. The reads below must follow the file order: a
                                        // short that is read and discarded, trackMode, background
                                        // frame, object frame, checkpoint count and checkpoints,
                                        // segment count and packed segments, then item count and
                                        // items.
                                        DataInputStream stream = openStream(new StringBuffer("/map").append(currentLevel + 1)
                                                .append(".bin").toString());
                                        int height = 0;
                                        stream.readShort();
                                        trackMode = stream.readByte();
                                        // An even trackMode means a three-rider team run and an
                                        // odd one a single rider. The parity also picks which
                                        // 18-byte half of a team's pedal table is used.
                                        if (trackMode % 2 == 0) {
                                            riderCount = 3;
                                        } else {
                                            riderCount = 1;
                                        }
                                        Thread.sleep(15L);
                                        releaseMemory();
                                        if (trackMode % 2 == 0) {
                                            compactMemory();
                                        }
                                        stageImages[2] = getImageAt("/stage_select.bin", 22);
                                        carCount = 7;
                                        // isNightTrack is set for any trackMode other than 0 and
                                        // 1. It puts every car at x 216 and turns off slipstream
                                        // and car-to-car collisions.
                                        if (trackMode != 0 && trackMode != 1) {
                                            isNightTrack = true;
                                        } else {
                                            isNightTrack = false;
                                        }
                                        byte bgIndex = stream.readByte();
                                        boolean trapsCreated = false;
                                        if (trapImages == null) {
                                            trapImages = new Image[9];
                                            trapsCreated = true;
                                        }
                                        loadImagesChecked("/trap.bin", trapImages, 0, 9, 0, trapsCreated);
                                        byte objectIndex = stream.readByte();
                                        if (trapImages == null) {
                                            trapImages = new Image[9];
                                        }
                                        trapImages[8] = getImageAt("/bg_obj.bin", objectIndex * 2);
                                        System.gc();
                                        if (arrowImages == null) {
                                            arrowImages = new Image[1];
                                        }
                                        arrowImages[0] = getImageAt("/bg_obj.bin", 14);
                                        byte checkPointCount = stream.readByte();
                                        // 6000 marks a checkpoint not yet passed. A real split is
                                        // written on the first beat past it.
                                        splitTimes = new int[7][checkPointCount];
                                        for (int carIdx = 0; carIdx < 7; carIdx++) {
                                            for (int cp = 0; cp < checkPointCount; cp++) {
                                                splitTimes[carIdx][cp] = 6000;
                                            }
                                        }
                                        checkPoints = new int[checkPointCount];
                                        for (int cp = 0; cp < checkPointCount; cp++) {
                                            // Checkpoints are segment indices, compared against x
                                            // as checkPoints[cp]*40.
                                            checkPoints[cp] = stream.readShort();
                                        }
                                        fadeStep = 0;
                                        drawLoadingScreen(graphics, 0);
                                        loadImages("/cycle.bin", cycleImages, 0, cycleImages.length, 0);
                                        drawLoadingScreen(graphics, 40);
                                        boolean raceCreated = false;
                                        if (raceImages == null) {
                                            raceImages = new Image[16];
                                            raceCreated = true;
                                        }
                                        raceImages[0] = getImageAt("/bg.bin", bgIndex);
                                        raceImages[1] = getImageAt("/window.bin", 0);
                                        drawLoadingScreen(graphics, 45);
                                        loadImagesChecked("/window.bin", raceImages, 3, 9, 2, raceCreated);
                                        drawLoadingScreen(graphics, 55);
                                        raceImages[14] = getImageAt("/bg.bin", 9);
                                        drawLoadingScreen(graphics, 65);
                                        raceImages[13] = getImageAt("/bg.bin", 11);
                                        drawLoadingScreen(graphics, 75);
                                        drawLoadingScreen(graphics, 80);
                                        System.gc();
                                        if (backgroundImages == null) {
                                            backgroundImages = new Image[2];
                                        }
                                        backgroundImages[0] = getImageAt("/bg.bin", 8);
                                        System.gc();
                                        drawLoadingScreen(graphics, 90);
                                        if (sprintBgImages == null) {
                                            sprintBgImages = new Image[6];
                                        }
                                        loadImages("/sprint_bg.bin", sprintBgImages, 0, 6, 0);
                                        System.gc();
                                        drawLoadingScreen(graphics, 100);
                                        // weather is 100*k/255 for a random byte k. A k up to 173
                                        // gives 0 (174 of 256, about 68%). 174..224 gives 1 (about
                                        // 20%), and 225..255 gives 2 (about 12%).
                                        weather = 100 * (random.nextInt() & 0xff) / 255;
                                        if (weather < 68) {
                                            weather = 0;
                                        } else if (weather < 88) {
                                            weather = 1;
                                        } else {
                                            weather = 2;
                                        }
                                        colorPalette[0] = rgb(128, 128, 128);
                                        colorPalette[1] = rgb(138, 138, 138);
                                        colorPalette[2] = rgb(118, 118, 118);
                                        colorPalette[3] = rgb(64, 128, 255);
                                        colorPalette[4] = rgb(84, 168, 255);
                                        colorPalette[5] = rgb(96, 192, 255);
                                        // Weather 1 or 2 swaps the six palette colours for grey
                                        // tones.
                                        if (weather != 0) {
                                            colorPalette[0] = rgb(113, 113, 113);
                                            colorPalette[1] = rgb(118, 118, 118);
                                            colorPalette[2] = rgb(108, 108, 108);
                                            colorPalette[3] = rgb(192, 192, 192);
                                            colorPalette[4] = rgb(208, 208, 208);
                                            colorPalette[5] = rgb(218, 218, 218);
                                        }
                                        // the other teams are every team but the player's
                                        int carIdx = 1;
                                        int teamId = 0;
                                        // The player's team is skipped once, so opponents get the
                                        // other six ids in order. With the player on team 3 they
                                        // are 0, 1, 2, 4, 5, 6.
                                        do {
                                            if (teamId == carIds[0]) {
                                                teamId++;
                                            }
                                            carIds[carIdx] = teamId;
                                            teamId++;
                                            carIdx++;
                                        } while (carIdx != carCount);
                                        int rider = 0;
                                        do {
                                            carMaxHealth[0][rider] = paramBytes[288 + carIds[0] * 3 * 4 + rider * 4 + 3] * 100;
                                            carHealth[0][rider] = carMaxHealth[0][rider];
                                        } while (++rider != 3);
                                        int timeIdx = 0;
                                        do {
                                            raceTimes[timeIdx] = 0;
                                        } while (++timeIdx != 7);
                                        // speedUps start at zero every race, so the top speeds set
                                        // below carry no bonus.
                                        speedUps = new int[3];
                                        carRank = new int[7];
                                        int rankIdx = 0;
                                        do {
                                            // Starting ranks run from 6 for the player down to 0
                                            // for car 6, before the opponents are shuffled.
                                            carRank[rankIdx] = carCount - 1 - rankIdx;
                                            rankIdx++;
                                        } while (rankIdx != carCount);
                                        // shuffle the starting order of the opponents
                                        int shuffleIdx = 1;
                                        do {
                                            int swapIdx;
                                            // swapIdx = k*(carCount-2)/255 + 1 for a random byte
                                            // k, which lies in 1..6 with seven cars (k 128 gives
                                            // 3). Index 0 is never swapped, so the player keeps
                                            // rank 6 and starts last. The clamp only matters for
                                            // other car counts.
                                            if ((swapIdx = (random.nextInt() & 0xff) * (carCount - 2) / 255 + 1) > carCount - 1) {
                                                swapIdx = carCount - 1;
                                            }
                                            int swap = carRank[shuffleIdx];
                                            carRank[shuffleIdx] = carRank[swapIdx];
                                            carRank[swapIdx] = swap;
                                            shuffleIdx++;
                                        } while (shuffleIdx != carCount);
                                        int speedIdx = 0;
                                        do {
                                            // Top speed per rider is 3400 + field0*50, plus 300
                                            // per speed-up item that rider has taken.
                                            carSpeedMax[0][speedIdx] = speedUps[speedIdx] * 300 + 3400
                                                    + paramBytes[288 + carIds[0] * 3 * 4 + speedIdx * 4 + 0] * 5000 / 100;
                                        } while (++speedIdx != 3);
                                        minSpeed = 1000;
                                        int startIdx = 0;
                                        do {
                                            carLane[startIdx][0] = 0;
                                            carLane[startIdx][1] = 1;
                                            carLane[startIdx][2] = 2;
                                            carY[startIdx][carLane[startIdx][0]] = 75;
                                            carY[startIdx][carLane[startIdx][1]] = 75;
                                            carY[startIdx][carLane[startIdx][2]] = 75;
                                            // The start grid goes by rank: 448 - rank*64 on team
                                            // tracks (rank 6 at 64) or 216 - rank*32 on solo
                                            // tracks (rank 6 at 24). Every car starts at 216 when
                                            // isNightTrack is set. Followers trail by 26 px.
                                            if (isNightTrack) {
                                                carX[startIdx][carLane[startIdx][0]] = 216;
                                            } else {
                                                carX[startIdx][carLane[startIdx][0]] = 448 - carRank[startIdx] * 64;
                                                if (trackMode % 2 != 0) {
                                                    carX[startIdx][carLane[startIdx][0]] = 216 - carRank[startIdx] * 32;
                                                }
                                            }
                                            carX[startIdx][carLane[startIdx][1]] = carX[startIdx][carLane[startIdx][0]] - 26;
                                            carX[startIdx][carLane[startIdx][2]] = carX[startIdx][carLane[startIdx][1]] - 26;
                                            animFrame[startIdx][carLane[startIdx][0]] = 0;
                                            animFrame[startIdx][carLane[startIdx][1]] = 1;
                                            animFrame[startIdx][carLane[startIdx][2]] = 2;
                                            carTeam[startIdx][carLane[startIdx][0]] = carIds[startIdx];
                                            carTeam[startIdx][carLane[startIdx][1]] = carIds[startIdx];
                                            carTeam[startIdx][carLane[startIdx][2]] = carIds[startIdx];
                                            carSpeed[startIdx] = 4000;
                                            startIdx++;
                                        } while (startIdx != carCount);
                                        trackType = null;
                                        trackHeight = null;
                                        trackType = new int[stream.readShort()];
                                        trackHeight = new int[trackType.length];
                                        // four 2-bit segment types per byte; heights accumulate along the track
                                        for (int packedIdx = 0; packedIdx < trackType.length / 4 + trackType.length % 4; packedIdx++) {
                                            byte packed = stream.readByte();
                                            int segment = 0;
                                            for (int shift = 0; shift < 8; shift += 2) {
                                                segment = packedIdx * 4 + shift / 2;
                                                if (trackType.length <= segment) {
                                                    break;
                                                }
                                                trackType[segment] = packed >> shift & 3;
                                                trackHeight[segment] = height;
                                                if (trackType[segment] == 1) {
                                                    height++;
                                                } else if (trackType[segment] == 2) {
                                                    height--;
                                                }
                                            }
                                            if (trackType.length <= segment) {
                                                break;
                                            }
                                        }
                                        itemList = new int[stream.readShort()][4];
                                        for (int itemIdx = 0; itemIdx < itemList.length; itemIdx++) {
                                            // Each item is one short and one byte. The short holds
                                            // the segment in its top 12 bits and the type in its
                                            // low 4. The byte holds the x offset in its high
                                            // nibble and the y row in its low nibble, both biased
                                            // by 8. Example: short 293 (18*16+5) and byte 58
                                            // (3*16+10) give segment 18, type 5, x offset -5 and
                                            // row 2. That places the item at x 18*40-50 = 670 and
                                            // y 2*10+55 = 75, before the per-type offsets are
                                            // added.
                                            short packedPos = stream.readShort();
                                            byte packedOffset = stream.readByte();
                                            itemList[itemIdx][0] = (short) (packedPos >> 4 & 0xfff);
                                            itemList[itemIdx][1] = (byte) ((packedOffset >> 4 & 0xf) - 8);
                                            itemList[itemIdx][2] = (byte) ((packedOffset & 0xf) - 8);
                                            itemList[itemIdx][3] = (byte) (packedPos & 0xf);
                                        }
                                        stream.close();
                                        System.gc();
                                        Thread.sleep(1L);
                                        for (int category = 0; category < 3; category++) {
                                            categoryLeaders[category] = -1;
                                            int best = 0;
                                            int[] totals;
                                            if (category == 0) {
                                                totals = timeTotals;
                                            } else if (category == 1) {
                                                totals = pointTotals;
                                            } else {
                                                totals = winTotals;
                                            }
                                            for (int other = 1; other < 7; other++) {
                                                if (totals[best] * (category == 0 ? -1 : 1) < totals[other] * (category == 0 ? -1 : 1)) {
                                                    best = other;
                                                }
                                            }
                                            for (int previous = 0; previous < category; previous++) {
                                                if (categoryLeaders[previous] == categoryLeaders[category]) {
                                                    best = -1;
                                                }
                                            }
                                            if (best != -1 && totals[best] > 0) {
                                                categoryLeaders[category] = best;
                                            }
                                        }
                                        long loadEnd;
                                        if ((loadEnd = System.currentTimeMillis()) - loadStart < 2000L) {
                                            Thread.sleep(2000L - (loadEnd - loadStart));
                                        }
                                        // AI timers start at zero each race, so every opponent
                                        // picks a pattern on its first beat in the course.
                                        aiMode = new int[carCount];
                                        aiModeTimer = new int[carCount];
                                        boostTimer = 0;
                                        boostState = 0;
                                        boostRamp = 0;
                                        // The first and last 8 segments lie outside the timed
                                        // course. With 200 segments the course runs from x 320 to
                                        // x 7680.
                                        startSegment = 8;
                                        finishSegment = trackType.length - 8;
                                        slipstream = 0;
                                        slipstreamCounter = 0;
                                        endState = 0;
                                        crashPhase = 0;
                                        crashTick = 0;
                                        sideTick = 0;
                                        animPhase = 0;
                                        gameState = 9;
                                        // Every non-quick race runs as playerMode 3.
                                        if (playerMode != 0) {
                                            playerMode = 3;
                                        }
                                        playSound(4, 1);
                                        distanceTimer = 0;
                                        // distanceLeft is in 100 px units, so 200 segments give
                                        // 192*40/100 = 76.
                                        distanceLeft = (trackType.length - 8) * 40 / 100;
                                        setCommandLabel(0, null);
                                        setCommandLabel(1, buttonLabels[7]);
                                    } else {
                                        paintFadeTransition(graphics);
                                    }
                                }
                            } else if (gameState == 9) {
                                if (konamiDone) {
                                    // konamiDone puts the front rider one screen width before the
                                    // finish, and the flag is cleared after one use.
                                    carX[0][carLane[0][0]] = finishSegment * 40 - viewWidth;
                                    trackPosition = carX[0][carLane[0][0]] - 64;
                                    konamiDone = false;
                                }
                                // During the race, back pauses. Once endState is set, confirm
                                // moves on to state 10, and back (outside quick races) opens the
                                // stage records and returns here afterwards.
                                if (keyState[5] && endState == 0) {
                                    pauseRace();
                                } else if (endState != 0 && (keyState[6] || keyState[4])) {
                                    gameState = 10;
                                } else if (endState != 0 && keyState[5] && !quickRace) {
                                    setCommandLabel(0, null);
                                    setCommandLabel(1, null);
                                    fromPause = true;
                                    gameState = 60;
                                }
                                if (flag && gameState == 9) {
                                    // The player only steers and pedals between the start and
                                    // finish lines, outside a rotation, and before the race ends.
                                    if (crashPhase == 0 && startSegment * 40 <= carX[0][carLane[0][0]]
                                            && finishSegment * 40 >= carX[0][carLane[0][0]] && endState == 0) {
                                        carY[0][carLane[0][2]] = carY[0][carLane[0][1]];
                                        carY[0][carLane[0][1]] = carY[0][carLane[0][0]];
                                        moveState[0][carLane[0][2]] = moveState[0][carLane[0][1]];
                                        moveState[0][carLane[0][1]] = moveState[0][carLane[0][0]];
                                        moveState[0][carLane[0][0]] = 0;
                                        // The rear rider regains 1% of its maximum each beat, for
                                        // example 60 for a maximum of 6000.
                                        carHealth[0][carLane[0][2]] += carMaxHealth[0][carLane[0][2]] / 100;
                                        if (carHealth[0][carLane[0][2]] > carMaxHealth[0][carLane[0][2]]) {
                                            carHealth[0][carLane[0][2]] = carMaxHealth[0][carLane[0][2]];
                                        }
                                        if (keyState[9]) {
                                            // Pedalling needs 70 health in the front rider and
                                            // costs 70 per beat.
                                            if (carHealth[0][carLane[0][0]] >= 70) {
                                                int trackLength;
                                                int power;
                                                // The pedal table is read at team*36 + 18*(trackMode
                                                // % 2) + field. Fields 0..5 depend on which sixth of
                                                // the track the front rider is in. Fields 6 and 7
                                                // are added on rising and falling segments, 8..10
                                                // are picked by weather and 11..17 by current rank,
                                                // 18 bytes in all. On a 200-segment track (8000 px),
                                                // field 5 applies past x 6666. The final pedal value
                                                // adds pedal*10 to speed per beat.
                                                if ((trackLength = trackType.length * 40) * 5 / 6 < carX[0][carLane[0][0]]) {
                                                    power = 10 + paramBytes[carIds[0] * 18 * 2 + 18 * (trackMode % 2) + 0 + 5];
                                                } else if (trackLength * 4 / 6 < carX[0][carLane[0][0]]) {
                                                    power = 10 + paramBytes[carIds[0] * 18 * 2 + 18 * (trackMode % 2) + 0 + 4];
                                                } else if (trackLength * 3 / 6 < carX[0][carLane[0][0]]) {
                                                    power = 10 + paramBytes[carIds[0] * 18 * 2 + 18 * (trackMode % 2) + 0 + 3];
                                                } else if (trackLength * 2 / 6 < carX[0][carLane[0][0]]) {
                                                    power = 10 + paramBytes[carIds[0] * 18 * 2 + 18 * (trackMode % 2) + 0 + 2];
                                                } else if (trackLength * 1 / 6 < carX[0][carLane[0][0]]) {
                                                    power = 10 + paramBytes[carIds[0] * 18 * 2 + 18 * (trackMode % 2) + 0 + 1];
                                                } else {
                                                    power = 10 + paramBytes[carIds[0] * 18 * 2 + 18 * (trackMode % 2) + 0];
                                                }
                                                if (trackType[carX[0][carLane[0][0]] / 40] == 1) {
                                                    power += paramBytes[carIds[0] * 18 * 2 + 18 * (trackMode % 2) + 6];
                                                } else if (trackType[carX[0][carLane[0][0]] / 40] == 2) {
                                                    power += paramBytes[carIds[0] * 18 * 2 + 18 * (trackMode % 2) + 7];
                                                }
                                                int pedal = power + paramBytes[carIds[0] * 18 * 2 + 18 * (trackMode % 2) + 8 + weather]
                                                        + paramBytes[carIds[0] * 18 * 2 + 18 * (trackMode % 2) + 11 + carRank[0]];
                                                carSpeed[0] += pedal * 10;
                                                int rider = 0;
                                                do {
                                                    // Frames advance every beat at half top speed or
                                                    // more, every second beat from a quarter, every
                                                    // third beat from speed 100, and freeze below that.
                                                    if (carSpeed[0] >= carSpeedMax[0][carLane[0][0]] / 2) {
                                                        if (++animTimer[0][carLane[0][rider]] >= 1) {
                                                            animTimer[0][carLane[0][rider]] = 0;
                                                        }
                                                    } else if (carSpeed[0] >= carSpeedMax[0][carLane[0][0]] / 4) {
                                                        if (++animTimer[0][carLane[0][rider]] >= 2) {
                                                            animTimer[0][carLane[0][rider]] = 0;
                                                        }
                                                    } else if (carSpeed[0] >= 100) {
                                                        if (++animTimer[0][carLane[0][rider]] >= 3) {
                                                            animTimer[0][carLane[0][rider]] = 0;
                                                        }
                                                    } else {
                                                        animTimer[0][carLane[0][rider]] = 1;
                                                    }
                                                    if (animTimer[0][carLane[0][rider]] == 0) {
                                                        animFrame[0][carLane[0][rider]]++;
                                                        animFrame[0][carLane[0][rider]] %= 3;
                                                    }
                                                    rider++;
                                                } while (rider != riderCount);
                                                carHealth[0][carLane[0][0]] -= 70;
                                                if (carHealth[0][carLane[0][0]] < 0) {
                                                    carHealth[0][carLane[0][0]] = 0;
                                                }
                                            }
                                        } else if (keyState[7]) {
                                            carSpeed[0] -= 200;
                                        } else if (trackMode % 2 == 0) {
                                            int rider = 0;
                                            do {
                                                if (carSpeed[0] >= carSpeedMax[0][carLane[0][0]] / 4) {
                                                    if (++animTimer[0][carLane[0][rider]] >= 2) {
                                                        animTimer[0][carLane[0][rider]] = 0;
                                                    }
                                                    if (animTimer[0][carLane[0][rider]] == 0) {
                                                        animFrame[0][carLane[0][rider]]++;
                                                        animFrame[0][carLane[0][rider]] %= 3;
                                                    }
                                                } else if (carSpeed[0] != 0) {
                                                    if (++animTimer[0][carLane[0][rider]] >= 3) {
                                                        animTimer[0][carLane[0][rider]] = 0;
                                                    }
                                                    if (animTimer[0][carLane[0][rider]] == 0) {
                                                        animFrame[0][carLane[0][rider]]++;
                                                        animFrame[0][carLane[0][rider]] %= 3;
                                                    }
                                                }
                                                rider++;
                                            } while (rider != riderCount);
                                        } else {
                                            // On solo tracks, a front rider who neither pedals nor
                                            // brakes regains 1% of its maximum per beat.
                                            carHealth[0][carLane[0][0]] += carMaxHealth[0][carLane[0][0]] / 100;
                                            if (carHealth[0][carLane[0][0]] > carMaxHealth[0][carLane[0][0]]) {
                                                carHealth[0][carLane[0][0]] = carMaxHealth[0][carLane[0][0]];
                                            }
                                        }
                                        // rotate the lead rider to the back
                                        if (keyState[13] && trackMode % 2 == 0) {
                                            // Rotation is only allowed on team tracks. Holding the
                                            // key starts a new rotation as soon as the previous
                                            // one ends, because this branch is skipped while
                                            // crashPhase is 1.
                                            crashPhase = 1;
                                            crashTick = 0;
                                            turnDirection = 1;
                                            if (carY[0][carLane[0][0]] < 75) {
                                                turnDirection = -1;
                                            }
                                        }
                                        if (keyState[8]) {
                                            // The sideways step is field 2 of the rider table / 20
                                            // + 1, so 60 gives 4 px per beat. y stays within
                                            // 46..106.
                                            int step = paramBytes[288 + carIds[0] * 3 * 4 + carLane[0][0] * 4 + 2] / 20 + 1;
                                            moveState[0][carLane[0][0]] = 1;
                                            if ((carY[0][carLane[0][0]] -= step) < 46) {
                                                carY[0][carLane[0][0]] = 46;
                                            }
                                        } else if (keyState[10]) {
                                            int step = paramBytes[288 + carIds[0] * 3 * 4 + carLane[0][0] * 4 + 2] / 20 + 1;
                                            moveState[0][carLane[0][0]] = 2;
                                            if ((carY[0][carLane[0][0]] += step) > 106) {
                                                carY[0][carLane[0][0]] = 106;
                                            }
                                        }
                                    } else if (crashPhase == 1) {
                                        crashTick++;
                                        // A rotation lasts 22 beats, about 1.5 s. Steering,
                                        // pedalling and braking are blocked until it ends.
                                        if (crashTick >= 22) {
                                            crashTick = 0;
                                            crashPhase = 0;
                                        } else if (crashTick >= 19) {
                                            // Ticks 19..21 close each sideways gap by a third per
                                            // tick. Integer division leaves gaps under 3 px alone:
                                            // with the front at 60 and the middle at 75, the
                                            // middle moves by -5 to 70.
                                            int shiftMiddle = (carY[0][carLane[0][0]] - carY[0][carLane[0][1]]) / 3;
                                            moveState[0][carLane[0][1]] = 0;
                                            if (shiftMiddle < 0) {
                                                moveState[0][carLane[0][1]] = 1;
                                            } else if (shiftMiddle > 0) {
                                                moveState[0][carLane[0][1]] = 2;
                                            }
                                            carY[0][carLane[0][1]] += shiftMiddle;
                                            int shiftLast = (carY[0][carLane[0][1]] - carY[0][carLane[0][2]]) / 3;
                                            moveState[0][carLane[0][2]] = 0;
                                            if (shiftLast < 0) {
                                                moveState[0][carLane[0][2]] = 1;
                                            } else if (shiftLast > 0) {
                                                moveState[0][carLane[0][2]] = 2;
                                            }
                                            carY[0][carLane[0][2]] += shiftLast;
                                        } else if (crashTick >= 10) {
                                            // On tick 10 the front slot moves to the back of
                                            // carLane. Over ticks 6..9 the front rider loses 16 px
                                            // and the other two gain 8. Over ticks 10..18 the old
                                            // front rider loses 36 more and the other two gain 18.
                                            // Starting from x, x-26, x-52, the line ends as x,
                                            // x-26, x-52 again with the old leader last, so the 26
                                            // px spacing survives the swap.
                                            if (crashTick == 10) {
                                                int first = carLane[0][0];
                                                carLane[0][0] = carLane[0][1];
                                                carLane[0][1] = carLane[0][2];
                                                carLane[0][2] = first;
                                            }
                                            carX[0][carLane[0][0]] = carX[0][carLane[0][0]] + 2;
                                            carX[0][carLane[0][1]] = carX[0][carLane[0][1]] + 2;
                                            carX[0][carLane[0][2]] = carX[0][carLane[0][2]] - 4;
                                            animFrame[0][carLane[0][0]]++;
                                            animFrame[0][carLane[0][0]] %= 3;
                                            animFrame[0][carLane[0][1]]++;
                                            animFrame[0][carLane[0][1]] %= 3;
                                            // The two riders moving forward pay 20 health on each
                                            // of ticks 6..18, floored at 0. That is 13 ticks, so
                                            // up to 260 each per rotation.
                                            carHealth[0][carLane[0][0]] -= 20;
                                            if (carHealth[0][carLane[0][0]] < 0) {
                                                carHealth[0][carLane[0][0]] = 0;
                                            }
                                            carHealth[0][carLane[0][1]] -= 20;
                                            if (carHealth[0][carLane[0][1]] < 0) {
                                                carHealth[0][carLane[0][1]] = 0;
                                            }
                                            carSpeed[0] += 100;
                                        } else if (crashTick >= 6) {
                                            carX[0][carLane[0][0]] = carX[0][carLane[0][0]] - 4;
                                            carX[0][carLane[0][1]] = carX[0][carLane[0][1]] + 2;
                                            carX[0][carLane[0][2]] = carX[0][carLane[0][2]] + 2;
                                            animFrame[0][carLane[0][1]]++;
                                            animFrame[0][carLane[0][1]] %= 3;
                                            animFrame[0][carLane[0][2]]++;
                                            animFrame[0][carLane[0][2]] %= 3;
                                            carHealth[0][carLane[0][1]] -= 20;
                                            if (carHealth[0][carLane[0][1]] < 0) {
                                                carHealth[0][carLane[0][1]] = 0;
                                            }
                                            carHealth[0][carLane[0][2]] -= 20;
                                            if (carHealth[0][carLane[0][2]] < 0) {
                                                carHealth[0][carLane[0][2]] = 0;
                                            }
                                            carSpeed[0] += 100;
                                        } else if (crashTick >= 3) {
                                            moveState[0][carLane[0][2]] = 0;
                                            moveState[0][carLane[0][1]] = 0;
                                            // Ticks 3..5 swing the front rider 9 px toward y 75.
                                            // turnDirection is 1 (moving up) unless the rider was
                                            // already above 75 when the rotation began.
                                            carY[0][carLane[0][0]] = carY[0][carLane[0][0]] - 3 * turnDirection;
                                            moveState[0][carLane[0][0]] = 2;
                                            if (turnDirection == 1) {
                                                moveState[0][carLane[0][0]] = 1;
                                            }
                                        }
                                    }
                                    // Slipstream lifts the front rider's top speed by 10 each beat
                                    // while the counter runs, so 50 beats give +500.
                                    if (slipstream != 0) {
                                        if (--slipstreamCounter == 0) {
                                            slipstream = 0;
                                        }
                                        carSpeedMax[0][carLane[0][0]] += 10;
                                    }
                                    // Clamping x to the last pixel keeps x / 40 a valid segment
                                    // index. With 200 segments, x goes up to 7999, which is index
                                    // 199.
                                    if (carX[0][carLane[0][0]] >= trackType.length * 40) {
                                        carX[0][carLane[0][0]] = trackType.length * 40 - 1;
                                    }
                                    // Past the start line, rising segments cost 3% of speed per
                                    // beat and falling ones add 100, then 1% drag applies to all.
                                    // Exceeding top speed snaps speed to 95% of it, and minSpeed
                                    // is the floor.
                                    if (startSegment * 40 <= carX[0][carLane[0][0]]) {
                                        if (trackType[carX[0][carLane[0][0]] / 40] == 1) {
                                            carSpeed[0] = carSpeed[0] * 97 / 100;
                                        } else if (trackType[carX[0][carLane[0][0]] / 40] == 2) {
                                            carSpeed[0] += 100;
                                        }
                                        carSpeed[0] = carSpeed[0] * 99 / 100;
                                        if (carSpeed[0] > carSpeedMax[0][carLane[0][0]]) {
                                            carSpeed[0] = carSpeedMax[0][carLane[0][0]] * 95 / 100;
                                        } else if (carSpeed[0] < minSpeed) {
                                            carSpeed[0] = minSpeed;
                                        }
                                    }
                                    // opponents
                                    int opponent = 1;
                                    do {
                                        // Opponents follow the leader like the player. carY is
                                        // indexed by slot here while moveState goes through
                                        // carLane; the two agree while the opponent's carLane
                                        // keeps the 0,1,2 order set at race start.
                                        moveState[opponent][carLane[opponent][2]] = moveState[opponent][carLane[opponent][1]];
                                        moveState[opponent][carLane[opponent][1]] = moveState[opponent][carLane[opponent][0]];
                                        moveState[opponent][carLane[opponent][0]] = 0;
                                        carY[opponent][2] = carY[opponent][1];
                                        carY[opponent][1] = carY[opponent][0];
                                        if (startSegment * 40 <= carX[opponent][carLane[opponent][0]]
                                                && finishSegment * 40 >= carX[opponent][carLane[opponent][0]]) {
                                            // When its timer runs out, an opponent takes the next
                                            // pattern from one counter shared by all opponents (1,
                                            // 2, 3, 4, 0, ...), so neighbours get different
                                            // patterns. A pattern lasts 40 beats, except the weave
                                            // patterns 2 and 3, which last 20 / step beats (5 for
                                            // a step of 4). Patterns 0 and 4 do not steer.
                                            if (aiModeTimer[opponent] == 0) {
                                                aiPatternCounter++;
                                                aiPatternCounter %= 5;
                                                aiMode[opponent] = aiPatternCounter;
                                                aiModeTimer[opponent] = 40;
                                                if (aiMode[opponent] == 2 || aiMode[opponent] == 3) {
                                                    aiModeTimer[opponent] = 20 / (paramBytes[288 + carIds[opponent] * 3 * 4 + carLane[opponent][0] * 4 + 2] / 20 + 1);
                                                }
                                            } else {
                                                aiModeTimer[opponent]--;
                                            }
                                            if (aiMode[opponent] != 0) {
                                                if (aiMode[opponent] == 1) {
                                                    // follow the player's line
                                                    if (carY[opponent][carLane[opponent][0]] - 6 > carY[0][carLane[0][0]]) {
                                                        int step = paramBytes[288 + carIds[opponent] * 3 * 4 + carLane[opponent][0] * 4 + 2] / 20 + 1;
                                                        moveState[opponent][carLane[opponent][0]] = 1;
                                                        if ((carY[opponent][carLane[opponent][0]] -= step) < 46) {
                                                            carY[opponent][carLane[opponent][0]] = 46;
                                                        }
                                                    } else if (carY[opponent][carLane[opponent][0]] < carY[0][carLane[0][0]]) {
                                                        int step = paramBytes[288 + carIds[opponent] * 3 * 4 + carLane[opponent][0] * 4 + 2] / 20 + 1;
                                                        moveState[opponent][carLane[opponent][0]] = 2;
                                                        if ((carY[opponent][carLane[opponent][0]] += step) > 106) {
                                                            carY[opponent][carLane[opponent][0]] = 106;
                                                        }
                                                    }
                                                } else if (aiMode[opponent] == 2) {
                                                    int step = paramBytes[288 + carIds[opponent] * 3 * 4 + carLane[opponent][0] * 4 + 2] / 20 + 1;
                                                    moveState[opponent][carLane[opponent][0]] = 1;
                                                    if ((carY[opponent][carLane[opponent][0]] -= step) < 46) {
                                                        carY[opponent][carLane[opponent][0]] = 46;
                                                        // A weave turns at the edge of the road and halves
                                                        // the time left.
                                                        aiMode[opponent] = 3;
                                                        aiModeTimer[opponent] /= 2;
                                                    }
                                                } else if (aiMode[opponent] == 3) {
                                                    int step = paramBytes[288 + carIds[opponent] * 3 * 4 + carLane[opponent][0] * 4 + 2] / 20 + 1;
                                                    moveState[opponent][carLane[opponent][0]] = 2;
                                                    if ((carY[opponent][carLane[opponent][0]] += step) > 106) {
                                                        carY[opponent][carLane[opponent][0]] = 106;
                                                        aiMode[opponent] = 2;
                                                        aiModeTimer[opponent] /= 2;
                                                    }
                                                }
                                            }
                                        }
                                        int trackLength;
                                        int power;
                                        // Opponents read rider 0 directly and use the same pedal
                                        // table as the player, but only accelerate inside the
                                        // timed course.
                                        if ((trackLength = trackType.length * 40) * 5 / 6 < carX[opponent][0]) {
                                            power = 10 + paramBytes[carIds[opponent] * 18 * 2 + 18 * (trackMode % 2) + 0 + 5];
                                        } else if (trackLength * 4 / 6 < carX[opponent][0]) {
                                            power = 10 + paramBytes[carIds[opponent] * 18 * 2 + 18 * (trackMode % 2) + 0 + 4];
                                        } else if (trackLength * 3 / 6 < carX[opponent][0]) {
                                            power = 10 + paramBytes[carIds[opponent] * 18 * 2 + 18 * (trackMode % 2) + 0 + 3];
                                        } else if (trackLength * 2 / 6 < carX[opponent][0]) {
                                            power = 10 + paramBytes[carIds[opponent] * 18 * 2 + 18 * (trackMode % 2) + 0 + 2];
                                        } else if (trackLength * 1 / 6 < carX[opponent][0]) {
                                            power = 10 + paramBytes[carIds[opponent] * 18 * 2 + 18 * (trackMode % 2) + 0 + 1];
                                        } else {
                                            power = 10 + paramBytes[carIds[opponent] * 18 * 2 + 18 * (trackMode % 2) + 0];
                                        }
                                        if (trackType[carX[opponent][0] / 40] == 1) {
                                            power += paramBytes[carIds[opponent] * 18 * 2 + 18 * (trackMode % 2) + 6];
                                        } else if (trackType[carX[opponent][0] / 40] == 2) {
                                            power += paramBytes[carIds[opponent] * 18 * 2 + 18 * (trackMode % 2) + 7];
                                        }
                                        int pedal = power + (paramBytes[carIds[opponent] * 18 * 2 + 18 * (trackMode % 2) + 8 + weather]
                                                + paramBytes[carIds[opponent] * 18 * 2 + 18 * (trackMode % 2) + 11 + carRank[opponent]]);
                                        if (startSegment * 40 <= carX[opponent][0] && finishSegment * 40 >= carX[opponent][0]) {
                                            carSpeed[opponent] += pedal * 10;
                                        }
                                        carSpeedMax[opponent][0] = (pedal + 35) * 100;
                                        // Opponent top speed is (pedal + 35)*100, redrawn every
                                        // beat with a random value 0..127. Because only the first
                                        // term is scaled by 95 before the division by 100, pedal
                                        // 25 gives 6000 and then 5700 to 5709.
                                        carSpeedMax[opponent][0] = (carSpeedMax[opponent][0] * 95 + (random.nextInt() & 0x7f) * carSpeedMax[opponent][0] * 15 / 12700) / 100;
                                        if (carX[opponent][0] >= trackType.length * 40) {
                                            carX[opponent][0] = trackType.length * 40 - 1;
                                        }
                                        if (startSegment * 40 <= carX[opponent][0]) {
                                            if (trackType[carX[opponent][0] / 40] == 1) {
                                                carSpeed[opponent] = carSpeed[opponent] * 97 / 100;
                                            } else if (trackType[carX[opponent][0] / 40] == 2) {
                                                carSpeed[opponent] += 100;
                                            }
                                            carSpeed[opponent] = carSpeed[opponent] * 99 / 100;
                                            if (carSpeed[opponent] > carSpeedMax[opponent][0]) {
                                                carSpeed[opponent] = carSpeedMax[opponent][0] * 95 / 100;
                                            } else if (carSpeed[opponent] < minSpeed) {
                                                carSpeed[opponent] = minSpeed;
                                            }
                                        }
                                        // Opponent riders animate every beat on solo tracks and
                                        // every other beat on team tracks.
                                        int rider = 0;
                                        do {
                                            if (trackMode % 2 == 1) {
                                                if (++animTimer[opponent][rider] >= 1) {
                                                    animTimer[opponent][rider] = 0;
                                                }
                                            } else if (++animTimer[opponent][rider] >= 2) {
                                                animTimer[opponent][rider] = 0;
                                            }
                                            if (animTimer[opponent][rider] == 0) {
                                                animFrame[opponent][rider]++;
                                                animFrame[opponent][rider] %= 3;
                                            }
                                            rider++;
                                        } while (rider != riderCount);
                                        opponent++;
                                    } while (opponent != carCount);
                                    // catch-up boost for opponents behind the leading player
                                    if (carRank[0] == 0 && boostState == 0) {
                                        boostRamp = 0;
                                        boostState = 1;
                                    }
                                    // This is the boost state machine. State 1 grows boostRamp by
                                    // 1 per beat (2 on solo tracks) and adds it to boostTimer
                                    // until the ramp passes 50. State 2 keeps adding it while the
                                    // player still leads. State 3 counts boostTimer down by 1 per
                                    // beat after the player loses the lead, and returns to 0 once
                                    // it is below 400. On a team track the ramp adds 1+2+...+50 =
                                    // 1275, then 51 per beat.
                                    if (boostState == 1) {
                                        if (1 == riderCount) {
                                            boostRamp += 2;
                                        } else {
                                            boostRamp++;
                                        }
                                        if (boostRamp > 50) {
                                            boostState = 2;
                                        } else {
                                            boostTimer += boostRamp;
                                        }
                                    } else if (boostState == 2) {
                                        if (carRank[0] == 0) {
                                            boostTimer += boostRamp;
                                        } else {
                                            boostState = 3;
                                        }
                                    } else if (boostState == 3 && --boostTimer < 400) {
                                        boostState = 0;
                                    }
                                    int moveCar = 0;
                                    do {
                                        int rider = 0;
                                        do {
                                            // Each opponent behind the player gains 400 speed per
                                            // beat (800 from currentLevel 15) plus boostTimer.
                                            // This happens once per car, since only rider 0
                                            // triggers it.
                                            if (moveCar != 0 && carRank[0] < carRank[moveCar] && rider == 0) {
                                                carSpeed[moveCar] += (currentLevel < 15 ? 400 : 800) + boostTimer;
                                            }
                                            // Before the start line every car rolls at a fixed 10
                                            // px per beat, judged by its front rider.
                                            if (carX[moveCar][carLane[moveCar][0]] < startSegment * 40) {
                                                carX[moveCar][carLane[moveCar][rider]] += 10;
                                            } else {
                                                carX[moveCar][carLane[moveCar][rider]] += carSpeed[moveCar] / 400;
                                            }
                                            if (carX[moveCar][carLane[moveCar][rider]] >= trackType.length * 40) {
                                                carX[moveCar][carLane[moveCar][rider]] = trackType.length * 40 - 1;
                                            }
                                            carLift[moveCar][carLane[moveCar][rider]] = 0;
                                            // Screen lift is 7 px per height step, plus up to 7 px
                                            // within a sloped segment. At x % 40 = 39 the extra is
                                            // 10*39/52 = 7, so the climb stays continuous across
                                            // segment edges.
                                            carSlopeY[moveCar][carLane[moveCar][rider]] = -trackHeight[carX[moveCar][carLane[moveCar][rider]] / 40] * 7;
                                            if (trackType[carX[moveCar][carLane[moveCar][rider]] / 40] == 0) {
                                                carSlope[moveCar][carLane[moveCar][rider]] = 0;
                                            } else if (trackType[carX[moveCar][carLane[moveCar][rider]] / 40] == 1) {
                                                carSlope[moveCar][carLane[moveCar][rider]] = 1;
                                                carSlopeY[moveCar][carLane[moveCar][rider]] -= 10 * (carX[moveCar][carLane[moveCar][rider]] % 40) / 52;
                                            } else if (trackType[carX[moveCar][carLane[moveCar][rider]] / 40] == 2) {
                                                carSlope[moveCar][carLane[moveCar][rider]] = 2;
                                                carSlopeY[moveCar][carLane[moveCar][rider]] += 10 * (carX[moveCar][carLane[moveCar][rider]] % 40) / 52;
                                                carLift[moveCar][carLane[moveCar][rider]] = 3;
                                            }
                                            rider++;
                                        } while (rider != riderCount);
                                        moveCar++;
                                    } while (moveCar != carCount);
                                    // blinkToggle flips every 10 beats and flickerToggle every
                                    // beat.
                                    if (++animTick == 10) {
                                        animTick = 0;
                                        blinkToggle ^= 1;
                                    }
                                    flickerToggle ^= 1;
                                    if (endState == 0) {
                                        int timedCar = 0;
                                        while (true) {
                                            // Every car's clock runs once the player's front rider
                                            // has crossed the start line. It stops when that car's
                                            // own front rider passes the finish. The first beat
                                            // past a checkpoint records the split.
                                            if (startSegment * 40 <= carX[0][carLane[0][0]] && finishSegment * 40 >= carX[timedCar][carLane[timedCar][0]]) {
                                                raceTimes[timedCar]++;
                                            }
                                            for (int cp = 0; cp < checkPoints.length; cp++) {
                                                if (carX[timedCar][carLane[timedCar][0]] >= checkPoints[cp] * 40 && splitTimes[timedCar][cp] == 6000) {
                                                    splitTimes[timedCar][cp] = raceTimes[timedCar];
                                                }
                                            }
                                            if (++timedCar == 7) {
                                                if (finishSegment * 40 < carX[0][carLane[0][0]]) {
                                                    // estimate the finishing times of the cars still on the course
                                                    for (int other = 1; other < raceTimes.length; other++) {
                                                        if (finishSegment * 40 > carX[other][carLane[other][0]]) {
                                                            int remaining = finishSegment * 40 - carX[other][carLane[other][0]];
                                                            int step = carSpeed[0] / 400;
                                                            raceTimes[other] += remaining / step;
                                                            if (raceTimes[other] >= 6000) {
                                                                raceTimes[other] = 5999;
                                                            }
                                                        }
                                                    }
                                                    endState = 1;
                                                    playSound(12, 0);
                                                } else if (raceTimes[0] >= 6000) {
                                                    endState = 2;
                                                    raceTimes[0] = 5999;
                                                }
                                                if (endState != 0) {
                                                    setCommandLabel(0, buttonLabels[0]);
                                                    if (!quickRace) {
                                                        if (playerMode != 0) {
                                                            completeLevel();
                                                        }
                                                        setCommandLabel(1, buttonLabels[14]);
                                                        break;
                                                    }
                                                    currentLevel++;
                                                }
                                                break;
                                            }
                                        }
                                    }
                                    if (trackMode % 2 == 0) {
                                        // The camera sits 64 px (team) or 24 px (solo) behind the
                                        // front rider. It is kept between 64 px before the start
                                        // line and 32 px before the finish line.
                                        trackPosition = carX[0][carLane[0][0]] - 64;
                                    } else {
                                        trackPosition = carX[0][carLane[0][0]] - 24;
                                    }
                                    if (trackPosition < startSegment * 40 - 64) {
                                        trackPosition = startSegment * 40 - 64;
                                    } else if (trackPosition > finishSegment * 40 - 32) {
                                        trackPosition = finishSegment * 40 - 32;
                                    }
                                    nextItemY = 0;
                                    // 10240 is larger than the 320 px look-ahead, so any
                                    // qualifying item replaces it. nextItemY stays 0 when no item
                                    // lies within 320 px ahead of the player.
                                    int nearestItem = 10240;
                                    int hitCar = 0;
                                    // Each car is compared only with cars after it, so every pair
                                    // is checked once. The last car never leads a check.
                                    do {
                                        // riding close behind another team charges the slipstream
                                        if (hitCar == 0 && slipstream == 0 && startSegment * 40 <= carX[hitCar][carLane[hitCar][0]]
                                                && finishSegment * 40 >= carX[hitCar][carLane[hitCar][0]]) {
                                            int other = hitCar + 1;
                                            // Car-to-car slipstream and collision checks are
                                            // skipped entirely when isNightTrack is set.
                                            while (!isNightTrack) {
                                                int gap = 24;
                                                if (trackMode % 2 == 0) {
                                                    gap = -12;
                                                }
                                                // This is the drafting window behind the other car's
                                                // rear rider. On team tracks the player's front
                                                // rider must be from 46 px behind to 12 px ahead of
                                                // it; on solo tracks, 46 to 24 px behind. It must
                                                // also be within 3 px in y. Eight consecutive beats
                                                // in the window start a 50-beat slipstream, and a
                                                // beat with no match resets the count.
                                                if (carX[other][carLane[other][riderCount - 1]] - gap >= carX[hitCar][carLane[hitCar][0]]
                                                        && carX[other][carLane[other][riderCount - 1]] - 46 <= carX[hitCar][carLane[hitCar][0]]
                                                        && carY[other][carLane[other][riderCount - 1]] + 3 >= carY[hitCar][carLane[hitCar][0]]
                                                        && carY[other][carLane[other][riderCount - 1]] - 3 <= carY[hitCar][carLane[hitCar][0]]) {
                                                    if (++slipstreamCounter >= 8) {
                                                        slipstreamCounter = 50;
                                                        slipstream = 1;
                                                    }
                                                    break;
                                                }
                                                other++;
                                                if (other == carCount) {
                                                    break;
                                                }
                                            }
                                            if (other == carCount) {
                                                slipstreamCounter = 0;
                                            }
                                        }
                                        // Collisions and item hits are only checked for cars
                                        // within 20 px of the visible window.
                                        if (trackPosition - 20 < carX[hitCar][carLane[hitCar][0]] && trackPosition + 20 + viewWidth > carX[hitCar][carLane[hitCar][0]]) {
                                            int[] rectA = {carX[hitCar][carLane[hitCar][0]] - 10, carY[hitCar][carLane[hitCar][0]] - 4,
                                                    carX[hitCar][carLane[hitCar][0]] + 10, carY[hitCar][carLane[hitCar][0]] + 1};
                                            int other = hitCar + 1;
                                            while (!isNightTrack) {
                                                if (trackPosition - 20 < carX[other][carLane[other][0]] && trackPosition + 20 + viewWidth > carX[other][carLane[other][0]]) {
                                                    int[] rectB = {carX[other][carLane[other][0]] - 11, carY[other][carLane[other][0]] - 4,
                                                            carX[other][carLane[other][0]] + 11, carY[other][carLane[other][0]] + 1};
                                                    // Only the first overlapping car is handled for each
                                                    // car per beat. The car with the lower field 1 in
                                                    // the rider table loses 10% speed and is pushed
                                                    // clear in y; on a tie the later car gives way.
                                                    if (intersects(rectA, rectB)) {
                                                        int overlapDown = rectA[3] - rectB[1];
                                                        int overlapUp = rectB[3] - rectA[1];
                                                        boolean[] edges = new boolean[4];
                                                        // edges[1] means A's top lies within B's height, and
                                                        // edges[3] means A's bottom does. The push moves the
                                                        // losing car by the overlap plus 1 px and keeps y
                                                        // within 46..106.
                                                        if (rectB[1] <= rectA[1] && rectA[1] <= rectB[3]) {
                                                            edges[1] = true;
                                                        }
                                                        if (rectB[1] <= rectA[3] && rectA[3] <= rectB[3]) {
                                                            edges[3] = true;
                                                        }
                                                        // the weaker car is slowed and pushed aside
                                                        if (paramBytes[288 + carIds[hitCar] * 3 * 4 + carLane[hitCar][0] * 4 + 1]
                                                                < paramBytes[288 + carIds[other] * 3 * 4 + carLane[other][0] * 4 + 1]) {
                                                            carSpeed[hitCar] = carSpeed[hitCar] * 90 / 100;
                                                            if (edges[1]) {
                                                                carY[hitCar][carLane[hitCar][0]] = carY[hitCar][carLane[hitCar][0]] + 1 + overlapUp;
                                                                if (carY[hitCar][carLane[hitCar][0]] > 106) {
                                                                    carY[hitCar][carLane[hitCar][0]] = 106;
                                                                }
                                                                break;
                                                            }
                                                            if (edges[3]) {
                                                                carY[hitCar][carLane[hitCar][0]] = carY[hitCar][carLane[hitCar][0]] - 1 - overlapDown;
                                                                if (carY[hitCar][carLane[hitCar][0]] < 46) {
                                                                    carY[hitCar][carLane[hitCar][0]] = 46;
                                                                }
                                                            }
                                                            break;
                                                        }
                                                        carSpeed[other] = carSpeed[other] * 90 / 100;
                                                        if (edges[1]) {
                                                            carY[other][carLane[other][0]] = carY[other][carLane[other][0]] - 1 - overlapDown;
                                                            if (carY[other][carLane[other][0]] < 46) {
                                                                carY[other][carLane[other][0]] = 46;
                                                            }
                                                            break;
                                                        }
                                                        if (edges[3]) {
                                                            carY[other][carLane[other][0]] = carY[other][carLane[other][0]] + 1 + overlapUp;
                                                            if (carY[other][carLane[other][0]] > 106) {
                                                                carY[other][carLane[other][0]] = 106;
                                                            }
                                                        }
                                                        break;
                                                    }
                                                }
                                                other++;
                                                if (other == carCount) {
                                                    break;
                                                }
                                            }
                                            // These timers only count down while the car is near
                                            // the screen.
                                            if (hitEffectTimer[hitCar] != 0) {
                                                hitEffectTimer[hitCar]--;
                                            }
                                            if (hitCooldown[hitCar] != 0) {
                                                hitCooldown[hitCar]--;
                                            }
                                            int itemIdx = 0;
                                            do {
                                                // Most item types sit behind a 10-beat cooldown.
                                                // Types 0, 6 and 8 halve speed, and type 0 also
                                                // halves the player's front-rider health. Type 3
                                                // cuts speed to 80%, 1 to 70% and 2 to 98%. Types 4
                                                // and 5 are for the player only and ignore the
                                                // cooldown. They are removed by setting the type to
                                                // -1, and give 70% of maximum health or +300 top
                                                // speed. hitEffect takes a power of two per kind of
                                                // hit.
                                                if (itemList[itemIdx][3] != -1) {
                                                    int itemX = itemList[itemIdx][0] * 40 + itemList[itemIdx][1] * 10 + itemOffsets[itemList[itemIdx][3] * 4 + 0];
                                                    if (hitCar == 0 && itemX > carX[0][carLane[0][0]] && itemX - carX[0][carLane[0][0]] < 320
                                                            && itemX - carX[0][carLane[0][0]] < nearestItem) {
                                                        nearestItem = itemX - carX[0][carLane[0][0]];
                                                        nextItemY = itemList[itemIdx][2] * 10 + 55 + itemOffsets[itemList[itemIdx][3] * 4 + 1];
                                                    }
                                                    if (trackPosition < itemX + itemOffsets[itemList[itemIdx][3] * 4 + 2] && trackPosition + viewWidth > itemX) {
                                                        int itemY = itemList[itemIdx][2] * 10 + 55 + itemOffsets[itemList[itemIdx][3] * 4 + 1];
                                                        int itemWidth = itemOffsets[itemList[itemIdx][3] * 4 + 2];
                                                        int itemHeight = itemOffsets[itemList[itemIdx][3] * 4 + 3];
                                                        if (intersects(rectA, new int[]{itemX, itemY, itemX + itemWidth, itemY + itemHeight})) {
                                                            if (itemList[itemIdx][3] == 0 && hitCooldown[hitCar] == 0) {
                                                                hitEffect[hitCar] = 1;
                                                                hitEffectTimer[hitCar] = 10;
                                                                carSpeed[hitCar] = carSpeed[hitCar] / 2;
                                                                if (hitCar == 0) {
                                                                    carHealth[hitCar][carLane[hitCar][0]] /= 2;
                                                                }
                                                                hitCooldown[hitCar] = 10;
                                                            } else if (itemList[itemIdx][3] == 8 && hitCooldown[hitCar] == 0) {
                                                                hitEffect[hitCar] = 1;
                                                                hitEffectTimer[hitCar] = 10;
                                                                carSpeed[hitCar] = carSpeed[hitCar] / 2;
                                                                hitCooldown[hitCar] = 10;
                                                            } else if (itemList[itemIdx][3] == 6 && hitCooldown[hitCar] == 0) {
                                                                hitEffect[hitCar] = 1;
                                                                hitEffectTimer[hitCar] = 10;
                                                                carSpeed[hitCar] = carSpeed[hitCar] / 2;
                                                                hitCooldown[hitCar] = 10;
                                                            } else if (itemList[itemIdx][3] == 3 && hitCooldown[hitCar] == 0) {
                                                                carSpeed[hitCar] = carSpeed[hitCar] * 80 / 100;
                                                                hitCooldown[hitCar] = 10;
                                                                hitEffect[hitCar] = 32;
                                                                hitEffectTimer[hitCar] = 10;
                                                            } else if (itemList[itemIdx][3] == 1 && hitCooldown[hitCar] == 0) {
                                                                carSpeed[hitCar] = carSpeed[hitCar] * 70 / 100;
                                                                hitCooldown[hitCar] = 10;
                                                                hitEffect[hitCar] = 8;
                                                                hitEffectTimer[hitCar] = 10;
                                                            } else if (itemList[itemIdx][3] == 2 && hitCooldown[hitCar] == 0) {
                                                                lastItem[hitCar] = itemList[itemIdx][3];
                                                                carSpeed[hitCar] = carSpeed[hitCar] * 98 / 100;
                                                                hitCooldown[hitCar] = 10;
                                                                hitEffect[hitCar] = 16;
                                                                hitEffectTimer[hitCar] = 5;
                                                            } else if (itemList[itemIdx][3] == 4 && hitCar == 0) {
                                                                lastItem[hitCar] = itemList[itemIdx][3];
                                                                itemList[itemIdx][3] = -1;
                                                                carHealth[hitCar][carLane[hitCar][0]] += carMaxHealth[hitCar][carLane[hitCar][0]] * 70 / 100;
                                                                if (carHealth[hitCar][carLane[hitCar][0]] > carMaxHealth[hitCar][carLane[hitCar][0]]) {
                                                                    carHealth[hitCar][carLane[hitCar][0]] = carMaxHealth[hitCar][carLane[hitCar][0]];
                                                                }
                                                                hitEffect[hitCar] = 2;
                                                                hitEffectTimer[hitCar] = 10;
                                                            } else if (itemList[itemIdx][3] == 5 && hitCar == 0) {
                                                                lastItem[hitCar] = itemList[itemIdx][3];
                                                                itemList[itemIdx][3] = -1;
                                                                carSpeedMax[hitCar][carLane[hitCar][0]] += 300;
                                                                hitEffect[hitCar] = 4;
                                                                hitEffectTimer[hitCar] = 10;
                                                                speedUps[carLane[hitCar][0]]++;
                                                            }
                                                        }
                                                    }
                                                }
                                                itemIdx++;
                                            } while (itemIdx != itemList.length);
                                        }
                                        hitCar++;
                                    } while (hitCar != carCount - 1);
                                    // The background scrolls at a fifth of the camera speed and
                                    // wraps every 120 px.
                                    bgScroll = trackPosition / 5;
                                    bgScroll %= 120;
                                    if (++sideTick == 10) {
                                        sideTick = 0;
                                        if (trackMode % 2 != 0) {
                                            animPhase ^= 1;
                                        }
                                    }
                                    // Finished cars keep the rank they had when they crossed. A
                                    // car still racing counts every other car at or ahead of its
                                    // front rider, so two cars side by side both get the worse
                                    // place.
                                    for (int rankedCar = 0; rankedCar < carCount; rankedCar++) {
                                        if (carX[rankedCar][carLane[rankedCar][0]] < finishSegment * 40) {
                                            carRank[rankedCar] = 0;
                                            for (int other = 0; other < carCount; other++) {
                                                if (rankedCar != other && carX[other][carLane[other][0]] >= carX[rankedCar][carLane[rankedCar][0]]) {
                                                    carRank[rankedCar]++;
                                                }
                                            }
                                        }
                                    }
                                    if (distanceTimer != 0) {
                                        distanceTimer--;
                                    } else if (distanceLeft / 10 != ((trackType.length - 8) * 40 - carX[0][carLane[0][0]]) / 1000) {
                                        distanceTimer = 20;
                                        distanceLeft = ((trackType.length - 8) * 40 - carX[0][carLane[0][0]]) / 100;
                                    }
                                    // The race screen is redrawn on every beat here, not through
                                    // needsRepaint.
                                    paintRace(graphics);
                                }
                                if (++frameCounter >= 20) {
                                    frameCounter = 0;
                                }
                            }
                        }
                    } else {
                        // States 42 and 98 scroll a text page, and back returns to the main menu
                        // load.
                        scrollRecords(keyState[1], keyState[3]);
                        if (keyState[5]) {
                            gameState = 6;
                            needsRepaint = true;
                            setCommandLabel(0, null);
                            setCommandLabel(1, null);
                        }
                    }
                } else if (flag) {
                    // States 41 and 99 fade in and then become 42 and 98.
                    fadeStep++;
                    recordScroll = 0;
                    demoScroll = 0;
                    if (fadeStep <= 3) {
                        paintFadeTransition(graphics);
                    } else if (fadeStep <= 9) {
                        paintFadeTransition(graphics);
                    } else {
                        menuCursor = 0;
                        if (gameState == 41) {
                            gameState = 42;
                        } else if (gameState == 99) {
                            gameState = 98;
                        }
                        needsRepaint = true;
                        fadeStep = 0;
                        setCommandLabel(0, null);
                        setCommandLabel(1, buttonLabels[1]);
                    }
                }
                // Only these screens are painted on demand, and state 1 paints nothing here. Fade,
                // loading and race screens draw themselves in the update above.
                if (needsRepaint) {
                    if (++frameCounter >= 20) {
                        frameCounter = 0;
                    }
                    needsRepaint = false;
                    if (gameState == 1) {
                        continue;
                    }
                    if (gameState == 3) {
                        paintTeamSelect(graphics);
                        continue;
                    }
                    if (gameState == 5) {
                        paintStageSelect(graphics);
                        continue;
                    }
                    if (gameState == 7) {
                        paintMainMenu(graphics);
                        continue;
                    }
                    if (gameState == 13) {
                        paintPauseMenu(graphics);
                        continue;
                    }
                    if (gameState == 16) {
                        paintResults(graphics);
                        continue;
                    }
                    if (gameState == 18) {
                        paintDemoRun(graphics);
                        continue;
                    }
                    if (gameState == 20) {
                        paintRecordMenu(graphics);
                        continue;
                    }
                    if (gameState == 42) {
                        paintTextPage(graphics);
                        continue;
                    }
                    if (gameState == 98) {
                        paintTextPage(graphics);
                        continue;
                    }
                    if (gameState == 31) {
                        paintOptions(graphics);
                        continue;
                    }
                    if (gameState == 34) {
                        paintRecordMenu(graphics);
                        continue;
                    }
                    if (gameState == 38) {
                        paintModeSelect(graphics);
                        continue;
                    }
                    if (gameState == 61) {
                        drawStageRecords(graphics);
                        continue;
                    }
                    if (gameState == 63) {
                        drawLevelRecords(graphics);
                        continue;
                    }
                    if (gameState == 65) {
                        drawScoreRecords(graphics);
                    }
                }
            }
        } catch (Exception e) {
            return;
        }
    }
}

/*
 * Runs a side-scrolling cycle race game on a fixed 176 by 204 screen. At start-up, every packed
 * image file named in imageResourceNames and every track file named in dataResourceNames is read
 * whole into imageTable and byteTable. Later states take single frames with getImageAt or
 * copyImages, and parse a track again through openByteStream. Key events set bits in keyStates
 * through setKeyFlag, and runGame reads those bits once per loop. A paint method handed a null
 * Graphics goes through gateScreen, which stores a screenId for paint to dispatch on. Settings,
 * season totals and records persist through loadState and saveState in a single record.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Full-screen MIDP canvas whose game state lives almost entirely in static fields, so all
 * instances share it. The static block below fills those tables once, when the class is loaded.
 *
 * runGame drives everything in one loop: read keys, derive a 70 ms beat, run the branch for
 * gameState, then paint the screens that redraw only on demand. Car 0 is the player and cars 1..6
 * are the opponents.
 */
public final class GameScreen extends GameCanvas {

    // --- 字体 ---
    public static Font font = null;

    // --- 图片与资源池 ---
    public static Image bannerImage;
    /**
     * Title frames, slots 0..3. allocateImages creates each of these arrays at a fixed length, and
     * any state that finds one null creates it again before copying, because copyImages only
     * writes into an array that already exists.
     */
    public static Image[] titleImages = null;
    /**
     * Slot 0 holds frame 14 of the background-object file. paintRace draws it at each checkpoint
     * segment, and paintLevelInfo draws it beside levels that award points.
     */
    public static Image[] arrowImages = null;
    /**
     * Thirty entries in three sets of ten, one set per carSlope value. paintRace reads
     * riderImages[carSlope * 10] for the body, entries 1..6 of a set for the carTeam overlay and
     * entries 7..9 for the category badges. State 2 copies only frames 0..6, and state 8 fills all
     * thirty.
     */
    public static Image[] riderImages = null;
    /**
     * Copied from the sprint background file by state 8. paintRace draws entry 4 under the last 20
     * road segments.
     */
    public static Image[] sprintBgImages = null;
    /**
     * Ten frames of the team-select file. Entries 0..6 are the team pictures drawn by
     * paintTeamSelect, and 7..9 are the pictures paintScoreScreen shows when the player leads a
     * category.
     */
    public static Image[] teamImages = null;
    /**
     * Entry 0 is the route map. Entry 1 is the marker for the current level, frame 1 +
     * currentLevel. Entry 2 is frame 22, drawn next to the city name on the level screen and at
     * the finish.
     */
    public static Image[] stageImages = null;
    /**
     * Entry 0 is frame 8 of the background file. paintRace cuts it into 40-pixel pieces, with the
     * frame column chosen by the slope of the segment.
     */
    public static Image[] backgroundImages = null;
    /**
     * Sixteen race frames. Entry 0 is the backdrop named by the map, 1 the health frame, 2..7 the
     * rider badges beside the health bars, and 13 and 14 two more background frames. Entry 14 is
     * the sheet that every effect overlay is clipped from.
     */
    public static Image[] effectImages = null;
    /**
     * Indexed by item type 0..8. It starts with frames 0..8 of the trap file, and entry 8 is then
     * replaced by the roadside object that the map names.
     */
    public static Image[] trapImages = null;
    /**
     * Demo sprites loaded by state 21 into entries 0..4 and 6..13; entry 5 is left as it was.
     */
    public static Image[] demoImages = null;
    /**
     * One frame of the loading file, centred by drawLoadingScreen.
     */
    public static Image[] loadingImages = null;
    /**
     * Ten frames of the menu background file. paintFrame draws entries 2, 4, 5 and 6 as header and
     * side art, and entries 0 and 1 are the arrows placed beside a selected row.
     */
    public static Image[] menuImages = null;

    // --- 游戏核心 UI 常量 ---
    public static final int accentColor = packRgb(249, 183, 15);

    // --- 资源名表 ---
    public static final String[] imageResourceNames = {"/title.bin", "/team_select.bin", "/cycle.bin",
            "/stage_select.bin", "/bg_obj.bin", "/trap.bin", "/window.bin", "/bg.bin", "/sprint_bg.bin", "/loading.bin",
            "/menu_bg.bin"};
    /**
     * State 8 builds the name as "/map" + (currentLevel + 1) + ".bin", so only currentLevel values
     * 0..20 find a track here.
     */
    public static final String[] dataResourceNames = {"/map1.bin", "/map2.bin", "/map3.bin", "/map4.bin", "/map5.bin",
            "/map6.bin", "/map7.bin", "/map8.bin", "/map9.bin", "/map10.bin", "/map11.bin", "/map12.bin", "/map13.bin",
            "/map14.bin", "/map15.bin", "/map16.bin", "/map17.bin", "/map18.bin", "/map19.bin", "/map20.bin",
            "/map21.bin"};

    // --- 关键数据仓库 ---
    /**
     * One slot per name in imageResourceNames; findImageIndex gives the slot for a name.
     */
    public static Image[][] imageTable = new Image[imageResourceNames.length][]; // 图片资源表
    /**
     * Whole files read by loadAllData, one per dataResourceNames entry. openByteStream wraps an
     * entry in a fresh stream on every call, so each race parses its track from the first byte.
     */
    public static byte[][] byteTable = new byte[dataResourceNames.length][];   // 数据字节流

    // --- 系统句柄与辅助工具 ---
    public static Random random = null;
    /**
     * Passed to every paint call from runGame. While it is null, each paint method defers through
     * gateScreen, and the actual drawing happens inside paint with the canvas's own Graphics.
     */
    public static Graphics graphics;

    /**
     * 0 while the player steers and pedals. 1 while a lead-rider rotation plays out over
     * rotationTick 1..21; steering and pedalling are ignored during that time.
     */
    public static int rotationPhase = 0;
    /**
     * Selects the branch runGame runs. Most states come in pairs: a load state (0, 2, 4, 6, 8, 15,
     * 17, 19, 21, 30, 33, 37, 41, 60, 62, 64, 99) hands over to an input state (1, 3, 5, 7, 9, 16,
     * 18, 20, 22, 31, 34, 38, 42, 61, 63, 65, 98) once its work is done. State 12 becomes the
     * pause menu 13, and state 10 routes the end of a race.
     */
    public static int gameState = 0;
    /**
     * Segment where timing stops, set by state 8 to trackType.length - 8. The view stops 32 pixels
     * short of it, and paintRace draws a white post on it.
     */
    public static int finishSegment;
    /**
     * Four ints per item type 0..8: x offset, y offset, width and height of the hit box, read as
     * itemOffsets[type * 4 + k]. The x offset and width also decide when an item is inside the
     * view.
     */
    public static int[] itemOffsets;
    /**
     * Counts race beats up to 10, then toggles blinkToggle.
     */
    public static int animTick;
    /**
     * Counts race beats up to 10. On solo tracks, each wrap flips animPhase.
     */
    public static int sideTick;
    /**
     * Title frame 0..2 in state 1. State 8 resets it to 0, and sideTick then toggles it on solo
     * tracks.
     */
    public static int animPhase;

    /**
     * Sixteen weather streaks, of which paintRace moves 4 or 16. A streak whose y reaches 100
     * restarts above the view at a random x.
     */
    public static int[] particleX;
    public static int[] particleY;
    public static int[] particleLength;
    /**
     * One count per car per beat, while the player is past the start segment and that car's front
     * has not passed the finish. Capped at 5999, since 6000 marks an unset split.
     */
    public static int[] raceTimes;
    /**
     * splitTimes[car][checkpoint] holds the car's raceTimes value from the beat its front first
     * reached that checkpoint, and 6000 until then. State 8 resizes it to the map's checkpoint
     * count.
     */
    public static int[][] splitTimes;
    /**
     * Segment indices read from the map. A car records a split when its front x is at least
     * checkPoints[cp] * 40.
     */
    public static int[] checkPoints;
    /**
     * Ten entries in each season table. Entries 0..6 are per-car totals, and 7..9 are the best
     * three values ever kept by insertRank. saveState stores all ten and loadState restores them.
     */
    public static int[] mountainTotals;
    public static int[] pointTotals;
    public static int[] timeTotals;
    /**
     * Team ids for record slots 7..9 of the matching totals array. They are saved as single bytes.
     */
    public static int[] mountainEntries;
    public static int[] pointEntries;
    public static int[] timeEntries;
    /**
     * For each category (time, points, mountain), the car that leads it, or -1. A car that already
     * leads an earlier category is not named again, and a category whose best total is 0 has no
     * leader.
     */
    public static int[] categoryLeaders;
    /**
     * Entries 0..2 colour flat, climbing and falling road, and entry 1 also fills the ground.
     * Entries 3..5 are the three sky bands. State 8 switches to the grey set whenever weather is
     * not 0.
     */
    public static int[] colorPalette;
    /**
     * Cleared by pauseRace. State 12 sets the pause-menu soft key labels only while this is 0.
     */
    public static int scrollOffset;
    /**
     * Counts repaints and race loops, wrapping at 20.
     */
    public static int frameCounter;

    // --- 文本与菜单显示 ---
    public static String[] captainNames;
    /**
     * Same layout as captainNames: entry 0 is a label, and team n uses entry 1 + n.
     */
    public static String[] countryNames;

    // --- 关卡管理 ---
    public static final int[] distances;
    /**
     * Level type label per currentLevel, with the same 21 entries as distances.
     */
    public static final String[] stageTypeNames;

    /**
     * Soft key and menu labels by index. Commands use 0, 1, 3, 4, 7, 8 and 14. Entry 2 appears on
     * the title, 5 and 9..11 in the pause menu, and 12 on the loading screen.
     */
    public static final String[] buttonLabels;
    /**
     * Entries 0 and 1 are drawn near the start line, 2 over the finish overlay, and 4 before the
     * total time on the score screen.
     */
    public static final String[] raceMessages;
    /**
     * Entries 0..6 are the main menu rows in cursor order. 7..9 are the sound label and its two
     * states, 10..11 the two mode choices, and 12..14 the three record screens.
     */
    public static final String[] mainMenuLabels; // 主菜单文字
    /**
     * Banners by index: 0 for team select, 1 for the level prefix, 2..4 for the time, points and
     * mountain records, 5 for the records menu and 6 for help.
     */
    public static final String[] headerLabels; // 顶部提示文字
    /**
     * State 42 shows these through paintInfoText, and drawTextBlock wraps each entry.
     */
    public static final String[] optionLabels; // 帮助文字
    /**
     * State 98 shows these through paintInfoText.
     */
    public static final String[] aboutLabels; // 关于文字
    /**
     * drawRecordList reads entry mode (0..2) as the list title, mode + 3 above the all-time slots,
     * and mode + 6 when no car has a total.
     */
    public static String[] messageLabels;

    // --- 角色属性系统常量 ---
    public static final String[] statLabels;

    /**
     * Entry 0 prefixes the rank, entry 1 the distance banner, and entry 2 heads the score screen.
     */
    public static final String[] hudTexts;
    /**
     * Indexed by team id in paintTeamSelect and drawRecordList.
     */
    public static final String[] teamNames;
    /**
     * Two lines per level. paintLevelInfo reads entries 2 * currentLevel and the one after before
     * a race. The finish overlay reads from currentLevel - 1, because the level has already been
     * advanced by then.
     */
    public static final String[] stageCityNames;

    /**
     * Stored and restored with the save, and otherwise only ever set to 1.
     */
    public static int difficulty;
    /**
     * Set after drawImageClipped narrows the clip. The next helper that draws unclipped restores a
     * full-screen clip and clears this flag.
     */
    public static boolean dirtyClip;
    /**
     * runGame fixes the screen at 176 by 204. getGraphics sizes the offscreen image from these
     * values, so they must be set before its first call.
     */
    public static int screenWidth;
    public static int screenHeight;
    // ===== Coordinate offset (single origin) =====
    public static int originX;
    public static int originY;
    /**
     * Null until loadAssets. playSound calls it without a null check, and any exception there is
     * swallowed.
     */
    public static MidiPlayerManager soundPlayer;
    /**
     * The num argument of the last playSound call that reached a sound choice, and 0 otherwise.
     */
    public static int musicLoop;
    /**
     * 1 silences music. toggleMusic flips it, and it is saved with the season.
     */
    public static int musicOff;

    // --- 全局坐标表 ---
    public static final int[][] arrowOffsets;
    /**
     * For each level, the offset of the grey dot that paintLevelInfo draws once that level has
     * been ridden.
     */
    public static final int[][] rankOffsets;

    /**
     * Feeds the HUD offset in paintRace and the row spacing of the main menu. drawTextBlock uses
     * its own local of the same name.
     */
    public static int lineHeight;
    public static int highlightColor;
    // offscreen buffer returned by getGraphics()
    public static Image offscreenImage;
    /**
     * Palettes for drawTiles, indexed by the cell values of a tile grid. drawTiles treats the
     * upper half of a palette as one-shot colours, which it can clear from the grid after drawing.
     */
    public static int[] menuColors;
    public static int[] titleColors;
    public static int[] textColors;
    /**
     * Width that drawTitleFade centres under the title.
     */
    public static int barWidth;

    // size of and gap between the squares of the loading bar
    public int blockSize;
    public int blockGap;

    private int loadIndex;

    /**
     * Backdrop offset, trackPosition / 5 wrapped to 0..119, so the backdrop moves at a fifth of
     * the road's speed.
     */
    public static int bgScroll;
    /**
     * Y of the nearest item ahead of the player within 320 pixels, or 0 when there is none. At 0,
     * paintRace skips the warning icon.
     */
    public static int nextItemY = 0;
    public static Image cartImage;
    /**
     * Start-up pictures that runGame shows in turn and then releases.
     */
    public static Image splashImage;
    public static Image logoImage;
    /**
     * Frame 0..2 of the team-select rider sprite, advanced every beat in state 3.
     */
    public static int teamAnimFrame = 0;
    /**
     * Counts beats 0..4 in state 5. Each wrap to 0 flips stageBlinkOn, so the level marker changes
     * every 5 beats.
     */
    public static int stageBlinkCounter = 0;
    public static boolean stageBlinkOn = true;
    /**
     * Time of the last beat in milliseconds. A value of 0 makes the next loop start a new 70 ms
     * count from the current time.
     */
    public static long lastFrameTime = 0L;
    /** Key state read this frame */
    public static int keysDown;
    /** Keys newly pressed this frame */
    public static int keysNew;
    /**
     * Keys seen on the previous loop, used to tell new presses from held keys.
     */
    public static int prevKeys = 0;
    /** 0..6: newly pressed keys, 7..13: held keys */
    public static boolean[] keyState = new boolean[20];
    /**
     * The first index is the car and the second the rider slot. The code reaches the front rider
     * as carX[c][carLane[c][0]].
     *
     * Per-car tables are [7][3]: the first index is the car group, with 0 the player, and the
     * second a slot read through carLane. carCount and riderCount must stay within 7 and 3.
     */
    public static int[][] carX = new int[7][3];
    /**
     * Vertical road position of each rider, clamped to 46..106 while steering. Each beat, the
     * player's followers take the y of the rider ahead.
     */
    public static int[][] carY = new int[7][3];
    /**
     * Lift in pixels from the track under the rider: -trackHeight * 7, plus the part of a slope
     * already covered.
     */
    public static int[][] carSlopeY = new int[7][3];
    /**
     * 1 while a rider moves up the screen, 2 while it moves down, and 0 otherwise.
     */
    public static int[][] moveState = new int[7][3];
    /**
     * trackType under the rider, 0..2. It picks the sprite set in riderImages.
     */
    public static int[][] carSlope = new int[7][3];
    /**
     * 3 on falling segments and 0 elsewhere. It is added to the drawn y.
     */
    public static int[][] carYExtra = new int[7][3];
    /**
     * Energy of each rider, 0..carMaxHealth. Pedalling needs at least 70 on the front rider and
     * costs 70.
     */
    public static int[][] carHealth = new int[7][3];
    /**
     * Stat 3 of the rider times 100, set when a race or the demo starts.
     */
    public static int[][] carMaxHealth = new int[7][3];
    /**
     * Sprite frame 0..2.
     */
    public static int[][] animFrame = new int[7][3];
    /**
     * Beat counter that paces animFrame. The frame advances whenever the counter wraps to 0.
     */
    public static int[][] animTimer = new int[7][3];
    /**
     * Team id drawn as an overlay when it is not 0. State 8 sets it for every slot.
     */
    public static int[][] carTeam = new int[7][3];
    /**
     * A permutation of 0..2 per car. carLane[c][0] leads, and a rotation cycles the three entries
     * so the old leader goes to the back.
     */
    public static int[][] carLane = new int[7][3];
    /**
     * Team id of each car. carIds[0] is the player's pick, and state 8 gives cars 1..6 the
     * remaining ids in ascending order.
     */
    public static int[] carIds = new int[7];
    /**
     * Beats until an item can affect the car again. It counts down only while the car is near the
     * view.
     */
    public static int[] hitCooldown = new int[7];
    /**
     * Code of the car's last effect: 1 for item types 0, 6 and 8, 2 for type 4, 4 for type 5, 8
     * for type 1, 16 for type 2 and 32 for type 3. paintRace draws the matching overlay while
     * hitEffectTimer is above 0.
     */
    public static int[] hitEffect = new int[7];
    /**
     * Beats that the hitEffect overlay stays on screen. It counts down only while the car is near
     * the view.
     */
    public static int[] hitEffectTimer = new int[7];
    /**
     * Type of the last item of type 2, 4 or 5 that the car touched.
     */
    public static int[] lastItem = new int[7];
    /**
     * Team of the saved season. drawRecordList lists this team first and marks it.
     */
    public static int savedTeam = 0;
    /**
     * Asks runGame to call the painter of the current state at the end of this loop.
     */
    public static boolean needsRepaint = false;
    /**
     * Makes the next completion of state 6 save the settings.
     */
    public static boolean resumeFlag = false;
    /**
     * Set when a season ends. States 6 and 60 then clear levelCommitted and save.
     */
    public static boolean saveFlag = false;
    /**
     * True when the time records were opened from a finished race, so that back returns to state
     * 9.
     */
    public static boolean fromPause = false;
    /**
     * 3 on team tracks (even trackMode) and 1 on solo tracks. Every loop over riders runs up to
     * this count.
     */
    public static int riderCount;
    /**
     * Flips every 10 race beats.
     */
    public static int blinkToggle = 0;
    /**
     * World x at the left edge of the road view. It follows the player's front rider and is kept
     * between the start and finish margins.
     */
    public static int trackPosition;
    /**
     * Speed cap. For the player it is per rider slot, 3400 + stat 0 * 50, read through the front
     * rider. For opponents only slot 0 is used, and it is rebuilt every beat from the pedal power.
     */
    public static int[][] carSpeedMax = new int[7][3];
    /**
     * One value per car. Once past the start segment, a car covers carSpeed / 400 pixels per beat,
     * so 4000 gives 10.
     */
    public static int[] carSpeed = new int[7];
    /**
     * Number of other cars whose front x is at least this car's, so 0 means leading. It also picks
     * the per-rank power byte.
     */
    public static int[] carRank = new int[7];
    /**
     * Lower limit of race speed, set to 1000 by state 8.
     */
    public static int minSpeed;
    /**
     * Step of a rotation: 1..21 in a race and 1..23 in the demo.
     */
    public static int rotationTick = 0;
    /**
     * Level index 0..20. nextStage advances it, and state 10 ends the season once it reaches 21.
     */
    public static int currentLevel;
    /**
     * Level that a saved season continues from. 0 means there is no season to resume.
     */
    public static int levelCommitted;
    /**
     * One entry per 40-pixel segment. 0 is flat; 1 climbs, raising height and cutting speed to
     * 97%; 2 falls, lowering height and adding 100 to speed.
     */
    public static int[] trackType;
    /**
     * Running height at the start of each segment. Each climb adds 1 and each descent subtracts 1.
     */
    public static int[] trackHeight;
    /**
     * Segment where timing starts, 8. Until a car's front passes it, the car rolls 10 pixels per
     * beat.
     */
    public static int startSegment;
    /**
     * Byte read from the map. Even values are team tracks with three riders and odd values are
     * solo tracks. trackMode % 2 also picks which 18-byte half of a team's paramBytes block
     * applies.
     */
    public static int trackMode;
    /**
     * +1 or -1. A leaving rider moves up 3 pixels per beat when this is 1 and down when it is -1.
     */
    public static int turnDirection;
    /**
     * Ratings 0..5 that the stat bars start from. averageStats holds the target ratings of the
     * highlighted team.
     */
    public static int[] playerStats = new int[4];
    public static int[] averageStats = new int[4];
    /**
     * Remaining distance, in hundreds of pixels, as last shown.
     */
    public static int distanceLeft;
    /**
     * Beats left for the distance banner; set to 20 when the banner appears.
     */
    public static int distanceTimer;
    /**
     * Speed pickups per rider slot. State 8 resets them to zeros before it computes the caps.
     */
    public static int[] speedUps = new int[3];
    /**
     * Per item: segment, x cell (-8..7), y cell (-8..7) and type. Type -1 marks a collected item,
     * which is no longer drawn or tested.
     */
    public static int[][] itemList;
    /**
     * 0 is clear. 1 and 2 switch to the grey palette and the streaks, and 2 also adds an overlay
     * on each rider. The value selects paramBytes byte 8 + weather.
     */
    public static int weather;
    /**
     * Extra speed given to opponents ranked behind the player. boostState controls how it grows
     * and drains.
     */
    public static int boostTimer;
    /**
     * 0 idle, 1 ramping up, 2 holding while the player leads, 3 draining once the player no longer
     * leads.
     */
    public static int boostState;
    /**
     * Amount added to boostTimer each beat in state 1. It grows by 1 per beat, or by 2 on solo
     * tracks, until it passes 50.
     */
    public static int boostRamp;
    /**
     * Size of the race area, 176 by 128.
     */
    public static int viewWidth;
    public static int viewHeight;
    /**
     * Beats into a fade. 1..3 draw the bar, 4..9 widen it, and 10 or more runs the state's load.
     */
    public static int fadeStep;
    /**
     * Selected row of the current menu. Each state wraps it to its own row count.
     */
    public static int menuCursor;
    /**
     * Pause menu row 0..2. It stays 0 on the options screen.
     */
    public static int optionCursor;
    /**
     * 1 forces one extra repaint on the next beat, after which it stays 0.
     */
    public static int blinkPulse;
    /**
     * Flips every race beat and picks the frame of the weather overlay.
     */
    public static int flickerToggle;
    /**
     * Flips each time titleTick reaches 10.
     */
    public static int titleBlink;
    /**
     * Beat count in state 1, reset when it reaches 10.
     */
    public static int titleTick;
    /**
     * Table read from param.bin. A team's race values start at carIds * 36 + 18 * (trackMode % 2):
     * bytes 0..5 give power per sixth of the track, 6 a climb bonus, 7 a descent bonus, 8..10
     * weather and 11..17 rank. From byte 288 (8 teams times 36) come 12 bytes per team, 4 per
     * rider: top speed, collision strength, steering and health.
     */
    public static byte[] paramBytes;
    /**
     * 0..5, how far the stat bars have moved from playerStats toward averageStats.
     */
    public static int animStep;
    /**
     * 0 for a quick race, 1 for a new season chosen on team select, 2 for a resumed season, and 3
     * while a season race runs.
     */
    public static int playerMode;
    /**
     * Cars in play: 7 in races and 1 in the demo. The loops over cars are do-while, so this must
     * be at least 1.
     */
    public static int carCount;
    public static boolean isTimeTrial;
    /**
     * 1 while the player's slipstream is active. Each active beat raises the front rider's cap by
     * 10.
     */
    public static int slipstream;
    /**
     * Counts consecutive beats in a draft, up to 8. Once the slipstream is active, it counts the
     * beats left.
     */
    public static int slipstreamCounter;
    /**
     * 0 while racing, 1 once the player's front passes the finish, and 2 when the player's clock
     * reaches 6000.
     */
    public static int endState;
    /**
     * True for races started from main menu row 0. These races skip season scoring.
     */
    public static boolean quickRace;
    /**
     * Shared by all opponents and cycled through 0..4, so opponents that pick a new mode one after
     * another get different modes.
     */
    public static int aiPatternCounter;
    /**
     * 0 holds the line, 1 follows the player's y, 2 drifts up and 3 drifts down. Mode 4 has no
     * branch, so it also holds.
     */
    public static int[] aiMode;
    /**
     * Beats until a new mode is picked: 40, or a shorter time scaled by steering for modes 2 and
     * 3.
     */
    public static int[] aiModeTimer;
    public static int[] demoObjectX;
    /**
     * Scroll offset in pixels on the record and info screens. In the demo it is the road scroll,
     * 0..79.
     */
    public static int scrollPosition;
    /**
     * Demo page 0..8. Reaching 9 returns to the menu.
     */
    public static int demoStep;
    /**
     * Largest scroll offset, as returned by drawTextBlock. It is negative when the text fits.
     */
    public static int scrollLimit;
    /**
     * Set by keyPressed when the konamiCode keys are entered in order. State 9 consumes it.
     */
    public boolean konamiDone = false;
    /**
     * Picks the level and the team for quick races.
     */
    public Random randomGen = new Random();
    public static byte[][] splashBytes;
    public static byte[][] logoBytes;
    public static byte[][] bannerBytes;
    /**
     * Frame 1 of the window file. Digit d is the 6 by 7 cell at x 6 * d, and the other glyphs are
     * clipped from fixed spots.
     */
    public static Image digitImage;
    public static final int colorHighlight = packRgb(255, 255, 100);
    public static final int blackColor = packRgb(0, 0, 0);
    public static int waveId;
    public static int laneCursor = 0;
    /**
     * Last step passed to a loading or title screen. paint hands it back to the method selected by
     * screenId.
     */
    public static int progressIndex = 0;
    public static final int colorWhite = packRgb(255, 255, 255);
    public static final int colorGray = packRgb(128, 128, 128);
    /**
     * Level indices for which nextStage adds rank points to pointTotals. paintLevelInfo marks
     * these levels.
     */
    public static int[] pointLevels = {1, 2, 8, 16, 17};
    /**
     * Level indices for which nextStage adds rank points to mountainTotals. paintLevelInfo marks
     * these too.
     */
    public static int[] mountainLevels = {9, 10, 11, 13, 14, 15};
    /**
     * Selects the method that paint calls. gateScreen sets it.
     */
    public static int screenId = 0;
    /**
     * paintCommands draws rightCommand's label at the bottom left and leftCommand's label at the
     * bottom right.
     */
    public Command leftCommand;
    public Command rightCommand;
    /**
     * Bit mask of keys, kept by setKeyFlag and read once per loop by takeKeyFlags.
     */
    public int keyStates;
    /**
     * Recent key codes for the konamiCode match. keyHistoryIndex counts how many keys have matched
     * in a row.
     */
    public int[] keyHistory = new int[4];
    public int keyHistoryIndex = 0;
    /**
     * Key sequence that sets konamiDone when entered in order.
     */
    public int[]	konamiCode = new int[] {
        KEY_POUND, KEY_NUM5, KEY_NUM6, KEY_STAR
    };

    /**
     * Last pressed key code. Pressing the same key again is left out of the sequence match.
     */
    public int lastKeyCode = 0;
    /**
     * Tile grids for drawTitleFade. Cells below 0 are blank.
     */
    public static byte[][] mapDataA;
    public static byte[][] mapDataB;
    public static byte[][] mapDataC;
    /**
     * Number of drawTitleFade frames that still draw tiles.
     */
    public static int titleFadeFrames;

    static {
        // Nine groups of four, for item types 0..8. Type 0, for example, has a 20 by 10 box that
        // starts 10 pixels above its cell.
        itemOffsets = new int[]{0, -10, 20, 10, 2, -12, 30, 12, 2, -17, 22, 14, 0, -10, 20, 10, 3, -7, 10, 7, 3, -7,
                10, 7, 0, -6, 16, 6, 3, -4, 9, 4, 2, -7, 12, 7};
        animTick = 0;
        sideTick = 0;
        animPhase = 0;
        particleX = new int[16];
        particleY = new int[16];
        particleLength = new int[16];
        raceTimes = new int[7];
        splitTimes = new int[7][];
        checkPoints = new int[0];
        mountainTotals = new int[10];
        pointTotals = new int[10];
        timeTotals = new int[10];
        mountainEntries = new int[3];
        pointEntries = new int[3];
        timeEntries = new int[3];
        categoryLeaders = new int[3];
        colorPalette = new int[6];
        scrollOffset = 0;
        frameCounter = 0;
        captainNames = new String[]{"\u961f\u957f:", "\u5927\u536b", "\u743c\u65af", "\u7b80", "\u5170\u65af",
                "\u7ea6\u7ff0", "\u4f0a\u66fc", "\u6cf0\u52d2", "\u5f17\u5170\u514b", "\u4f0a\u51e1"};
        countryNames = new String[]{"\u56fd\u5bb6:", "\u6cd5\u56fd", "\u6cd5\u56fd", "\u5fb7\u56fd", "\u7f8e\u56fd",
                "\u897f\u73ed\u7259", "\u745e\u58eb", "\u610f\u5927\u5229"};
        distances = new int[]{19, 182, 208, 66, 179, 187, 225, 235, 170, 192, 173, 187, 162, 220, 205, 177, 239, 189,
                154, 55, 164};
        stageTypeNames = new String[]{"\u4e2a\u4eba\u8ba1\u65f6\u8d5b", "\u5e73\u5730\u8d5b\u6bb5",
                "\u5e73\u5730\u8d5b\u6bb5", "\u5927\u7ec4\u8d5b", "\u5e73\u5730\u8d5b\u6bb5",
                "\u5e73\u5730\u8d5b\u6bb5", "\u5e73\u5730\u8d5b\u6bb5", "\u5e73\u5730\u8d5b\u6bb5",
                "\u5e73\u5730\u8d5b\u6bb5", "\u5c71\u5730\u8d5b\u6bb5", "\u5c71\u5730\u8d5b\u6bb5",
                "\u5c71\u5730\u8d5b\u6bb5", "\u5e73\u5730\u8d5b\u6bb5", "\u5c71\u5730\u8d5b\u6bb5",
                "\u5c71\u5730\u8d5b\u6bb5", "\u5c71\u5730\u8d5b\u6bb5", "\u5e73\u5730\u8d5b\u6bb5",
                "\u5e73\u5730\u8d5b\u6bb5", "\u5e73\u5730\u8d5b\u6bb5", "\u5927\u7ec4\u8d5b",
                "\u5e73\u5730\u8d5b\u6bb5"};
        buttonLabels = new String[]{"\u7ee7\u7eed", "\u8fd4\u56de", "\u9000\u51fa", "\u9009\u62e9", "\u4e3b\u83dc\u5355",
                "\u7ee7\u7eed", "\u91cd\u8bd5", "\u83dc\u5355", "\u6539\u53d8", "\u58f0\u97f3:", "\u5f00", "\u5173",
                "\u8f7d\u5165..", "\u8bed\u8a00", "\u6392\u540d"};
        raceMessages = new String[]{"\u51c6\u5907", "\u51fa\u53d1!", "\u5b8c\u6210!", "\u75be\u9a70",
                "\u603b\u65f6\u95f4"};
        mainMenuLabels = new String[]{"\u7ec3\u4e60\u8d5b", "\u73af\u6cd5\u81ea\u884c\u8f66\u8d5b", "\u5e2e\u52a9",
                "\u6392\u540d", "\u9009\u9879", "\u5173\u4e8e", "\u9000\u51fa", "\u58f0\u97f3:", "\u5f00", "\u5173",
                "\u65b0\u6e38\u620f", "\u7ee7\u7eed", "\u603b\u6210\u7ee9", "\u5206\u6570", "\u5c71\u5730\u6210\u7ee9"};
        headerLabels = new String[]{"\u9009\u62e9\u4f60\u7684\u961f\u4f0d", "\u8d5b\u6bb5", "\u603b\u6210\u7ee9",
                "\u5206\u6570", "\u5c71\u5730\u6210\u7ee9", "\u6392\u540d", "\u5e2e\u52a9"};
        messageLabels = new String[]{"\u76ee\u524d\u7eaa\u5f55", "\u76ee\u524d\u7eaa\u5f55", "\u76ee\u524d\u7eaa\u5f55",
                "\u603b\u65f6\u95f4\u7eaa\u5f55", "\u603b\u65f6\u95f4\u7eaa\u5f55", "\u603b\u65f6\u95f4\u7eaa\u5f55",
                "\u6ca1\u6709\u65f6\u95f4\u8bb0\u5f55", "\u6ca1\u6709\u5206\u6570", "\u6ca1\u6709\u5206\u6570"};
        optionLabels = new String[]{"\u65b9\u5411\u952e\u62162/4/6/8: \u79fb\u52a8\u5149\u6807",
                "5\u3001*\u3001\u786e\u8ba4\u952e\u6216\u53f3\u8f6f\u952e: \u786e\u8ba4",
                "#\u6216\u5de6\u8f6f\u952e: \u8fd4\u56de", "\u6bd4\u8d5b\u4e2d:",
                "\u53f3\u952e\u62166: \u8e29\u8e0f\u677f\u52a0\u901f, \u6d88\u8017\u9886\u9a91\u8005\u4f53\u529b",
                "\u5de6\u952e\u62164: \u5239\u8f66", "\u4e0a/\u4e0b\u952e\u62162/8: \u6362\u9053",
                "\u786e\u8ba4\u952e\u62165: \u56e2\u4f53\u8d5b\u6bb5\u8f6e\u6362\u9886\u9a91",
                "#\u6216\u5de6\u8f6f\u952e: \u6682\u505c"};
        aboutLabels = new String[]{"cycle", "\u7248\u672c 1.0.0"};
        statLabels = new String[]{"\u64cd\u63a7", "\u901f\u5ea6", "\u8010\u529b", "\u4f53\u683c"};
        hudTexts = new String[]{"\u6392\u540d", "\u6700\u540e", "\u795d\u8d3a"};
        teamNames = new String[]{"\u79d1\u7c73\u8fea\u65af\u961f", "\u5e03\u91cc\u5965\u5207\u961f",
                "tt-\u83b1\u67ef\u59c6\u961f", "\u63a2\u7d22\u7f51\u7edc\u961f", "\u989d\u601d\u5361\u67cf\u961f",
                "\u5cf0\u529b\u542c\u529b\u7cfb\u7edf\u961f", "\u6cd5\u7d22 \u6ce2\u7279\u7f57\u961f",
                "\u585e\u52d2\u5854\u961f"};
        stageCityNames = new String[]{"\u5f17\u7f57\u8292\u8482\u8bb7", "\u52aa\u74e6\u5c14\u6155\u6377",
                "\u6c99\u6717", "\u83b1\u585e\u8428\u5c14", "\u62c9\u6c99\u6cf0\u6d85\u8d56", "\u8d5b\u7a0b",
                "\u8d5b\u7a0b", "\u5e03\u5362\u74e6", "\u9999\u535a\u5821", "\u8499\u5854\u5c14\u7eaa\t",
                "\u7279\u9c81\u74e6", "\u5357\u9521", "\u5415\u7eb3\u7ef4", "\u5361\u5c14\u65af\u9c81\u5384",
                "\u666e\u798f\u5c14\u8328\u6d77\u59c6", "\u683c\u62c9\u5fb7\u6885\u5c14",
                "\u683c\u62c9\u5fb7\u6885\u5c14", "\u7c73\u5362\u5179", "\u683c\u52d2\u8bfa\u5e03\u5c14",
                "\u9ad8\u96ea\u7ef4\u5c14", "\u9ad8\u96ea\u7ef4\u5c14", "\u5e03\u91cc\u6602\u677e",
                "\u5e03\u91cc\u6602\u677e", "\u8fea\u6d85", "\u739b\u62c9\u9ea6\u65af", "\u8499\u5f7c\u5229\u57c3",
                "\u963f\u683c\u5fb7", "ax 3 \u591a\u7c73\u7eb3\u65af", "\u96f7\u838e \u585e \u857e\u6ecb",
                "\u5723 \u62c9\u91cc", "\u8499\u745e\u65af", "\u6ce2", "\u6ce2", "\u745e\u5f17", "\u963f\u52d2\u6bd4",
                "\u66fc\u8fea", "\u4f0a\u82cf\u74e6\u5c14", "\u52d2\u76ae-\u6602\u6c83\u83b1",
                "\u5723\u827e\u8482\u5b89", "\u5723\u827e\u8482\u5b89", "\u79d1\u67cf\u8036 \u827e\u68ee",
                "\u5df4\u9ece"};
        // Starts at 1, and loadState later replaces it with the saved value.
        difficulty = 1;
        dirtyClip = false;
        screenWidth = 0;
        screenHeight = 0;
        originX = 0;
        originY = 0;
        soundPlayer = null;
        musicLoop = 0;
        musicOff = 0;
        // 以下表格在此处构建后未被保存
        int[][][] blockTables = new int[6][][];
        blockTables[0] = new int[][]{{125, 192}, {126, 192}, {127, 195}, {128, 136}, {129, 136}, {130, 144},
                {131, 90}, {132, 29}, {133, 76}, {140, 247}, {141, 12}, {142, 142}, {149, 229}, {150, 229}, {151, 229},
                {152, 228}, {153, 22}, {154, 132}, {155, 229}, {156, 229}, {157, 229}, {161, 136}, {162, 136},
                {163, 144}, {164, 192}, {165, 192}, {166, 195}, {890, 196}, {891, 151}, {892, 26}, {893, 104}};
        blockTables[1] = new int[][]{{131, 20}, {132, 60}, {133, 130}, {137, 0}, {139, 100}, {140, 0}, {141, 0},
                {142, 255}, {143, 220}, {144, 130}, {145, 80}, {146, 250}, {147, 200}, {149, 150}, {150, 220},
                {152, 75}, {153, 150}, {154, 255}, {155, 150}, {156, 220}, {890, 75}, {891, 103}, {892, 214},
                {893, 106}};
        blockTables[2] = new int[][]{{131, 70}, {132, 70}, {133, 120}, {137, 20}, {138, 20}, {139, 60}, {140, 80},
                {141, 80}, {142, 120}, {144, 110}, {145, 60}, {146, 240}, {147, 180}, {148, 100}, {149, 220},
                {150, 220}, {152, 160}, {153, 160}, {154, 220}, {155, 220}, {156, 220}, {890, 25}, {891, 149},
                {892, 223}, {893, 156}};
        blockTables[3] = new int[][]{{131, 30}, {132, 10}, {133, 0}, {137, 140}, {138, 10}, {139, 0}, {140, 255},
                {141, 50}, {142, 0}, {143, 220}, {144, 150}, {145, 80}, {146, 250}, {147, 230}, {148, 150}, {149, 150},
                {150, 80}, {151, 20}, {152, 75}, {153, 20}, {154, 0}, {155, 150}, {156, 80}, {157, 20}, {158, 30},
                {159, 10}, {161, 75}, {162, 20}, {163, 0}, {164, 150}, {165, 80}, {166, 20}, {890, 173}, {891, 242},
                {892, 250}, {893, 20}};
        blockTables[4] = new int[][]{{131, 130}, {133, 55}, {137, 150}, {139, 50}, {140, 255}, {141, 0}, {142, 100},
                {143, 255}, {144, 150}, {145, 90}, {146, 255}, {147, 230}, {148, 150}, {149, 255}, {150, 150},
                {151, 220}, {152, 200}, {154, 110}, {155, 255}, {156, 150}, {157, 220}, {158, 130}, {159, 30},
                {160, 55}, {161, 200}, {162, 75}, {163, 110}, {164, 255}, {165, 150}, {166, 220}, {890, 50}, {891, 29},
                {892, 147}, {893, 75}};
        blockTables[5] = new int[][]{{131, 15}, {132, 100}, {133, 40}, {137, 150}, {138, 75}, {140, 255}, {141, 150},
                {142, 26}, {149, 80}, {150, 255}, {151, 150}, {152, 20}, {153, 160}, {154, 60}, {155, 80}, {156, 255},
                {157, 150}, {890, 45}, {891, 5}, {892, 239}, {893, 48}};
        arrowOffsets = new int[][]{{9, 22}, {12, 25}, {17, 22}, {22, 20}, {26, 18}, {37, 14}, {47, 11}, {50, 13},
                {48, 18}, {45, 34}, {47, 33}, {46, 37}, {37, 45}, {29, 48}, {21, 49}, {15, 47}, {18, 46}, {29, 41},
                {34, 34}, {37, 33}, {28, 12}};
        rankOffsets = new int[][]{{9, 22}, {13, 26}, {17, 27}, {22, 23}, {26, 22}, {37, 17}, {47, 14}, {55, 13},
                {50, 18}, {45, 36}, {49, 33}, {49, 37}, {42, 47}, {35, 48}, {26, 49}, {15, 48}, {18, 47}, {29, 45},
                {34, 34}, {38, 34}, {32, 15}};
        lineHeight = 16;
        highlightColor = accentColor;
        offscreenImage = null;
        // packArgb ignores its alpha argument, so these are plain RGB values such as 0xFFFFFF.
        menuColors = new int[]{packArgb(0, 255, 255, 255), packArgb(0, 40, 40, 150), packArgb(0, 255, 153, 0),
                packArgb(0, 84, 84, 84), packArgb(0, 84, 84, 84), packArgb(0, 84, 84, 84)};
        titleColors = new int[]{packArgb(0, 255, 153, 0), packArgb(0, 255, 255, 255)};
        textColors = new int[]{packArgb(0, 255, 255, 255), packArgb(0, 255, 153, 0), packArgb(0, 255, 255, 255),
                packArgb(0, 255, 255, 255)};
        barWidth = 150;
    }

    public GameScreen() {
        // Passing false keeps key events flowing to keyPressed and keyReleased, which is where
        // keyStates is built.
        super(false);
        // drawLoadingBar uses these for the square size and the gap, so 2 and 2 give a 4-pixel
        // pitch.
        this.blockSize = 2;
        this.blockGap = 2;
        // loadAllImages passes this value to drawLoadingBar before incrementing it, so the first step
        // seen is 0.
        this.loadIndex = 0;
        setFullScreenMode(true);
        setFullScreenMode(true);
    }

    /**
     * 加载字体并创建随机数生成器
     */
    public final void initFonts() {
        // Only the small proportional font is kept. On failure font stays null, and runGame then
        // falls back to the default font.
        try {
            font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
            random = new Random();
            System.currentTimeMillis();
        } catch (Exception e) {

        }
    }

    /**
     * 初始化并分配图片数组
     */
    public final void allocateImages() {
        // The lengths match the frame ranges later copied in. A copy that runs past an array's end
        // makes copyImagesChecked stop at that point.
        titleImages = new Image[4];
        arrowImages = new Image[1];
        riderImages = new Image[30];
        sprintBgImages = new Image[6];
        teamImages = new Image[10];
        stageImages = new Image[3];
        backgroundImages = new Image[2];
        effectImages = new Image[16];
        trapImages = new Image[9];
        demoImages = new Image[14];
        loadingImages = new Image[1];
        menuImages = new Image[10];
    }

    /**
     * 依次载入所有图片资源，然后逐步执行初始化直到完成
     */
    public final void loadAllImages() {
        // Any exception ends all remaining loading and is swallowed, so later imageTable slots
        // stay null and drawLoadingBar may never report done.
        try {
            for (int index = 0; index < imageResourceNames.length; index++) {
                // Each file is decoded whole. loadImages advances loadIndex once per frame, so the
                // bar counts frames rather than files.
                imageTable[index] = loadImages(imageResourceNames[index]);
                System.gc();
                Thread.sleep(1L);
            }
            // Calls drawLoadingBar with 0, 1, 2, … until it returns true. loadIndex is never reset, so a
            // second call resumes after the last step instead of starting over.
            for (boolean done = false; !done; done = drawLoadingBar(graphics, loadIndex++)) {}
        } catch (Exception e) {

        }
    }

    /**
     * 依次载入所有数据资源
     */
    public final void loadAllData() {
        try {
            // A failure stops this loop and leaves the remaining byteTable slots null.
            // openByteStream then returns null for those names.
            for (int index = 0; index < dataResourceNames.length; index++) {
                byteTable[index] = readResourceBytes(dataResourceNames[index]);
                System.gc();
                Thread.sleep(1L);
            }
        } catch (Exception e) {

        }
    }

    /**
     * An exception that escapes a state's branch ends this method silently, through the outer
     * catch.
     */
    public final void runGame() {
        try {
            initFonts();
            // The race area is 176 by 128 inside a 176 by 204 screen; the second screenHeight
            // assignment is the one that stands.
            viewWidth = 176;
            viewHeight = 128;
            screenWidth = 176;
            screenHeight = 208;
            screenHeight = 204;
            // initFonts may leave font null, so the default font stands in, and every text helper
            // can then use it.
            if (font == null) {
                font = Font.getDefaultFont();
            }
            font.getHeight();
            try {
                // A missing first splash is skipped, and drawSplash then paints only the white
                // background.
                splashImage = Image.createImage("/in.png");
            } catch (Exception e) {}
            drawSplash(graphics);
            try {
                // Settings and season data are read before any menu, so musicOff is known before
                // the first playSound.
                loadState();
            } catch (Exception e) {}
            Thread.sleep(1000L);
            splashBytes = null;
            bannerBytes = null;
            logoBytes = null;
            splashImage = null;
            // Unlike the first splash, this load has no local try, so a failure here ends runGame
            // through the outer catch.
            splashImage = Image.createImage("/h.png");
            drawSplash(graphics);
            cartImage = null;
            bannerImage = null;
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
            // Loads param.bin, all images, the tracks, the sound player and the digit and menu
            // frames. It leaves gameState at 0, which the next lines replace.
            loadAssets();
            difficulty = 1;
            gameState = 6;
            // fadeStep 19 makes the first beat in state 6 reach 20 at once. That skips both fade
            // phases, and state 6 skips its loading-screen draws when fadeStep is 20.
            fadeStep = 19;
            while (true) {
                System.out.println(gameState);
                // Each mask joins two keyStates bits: 0x2000|0x10 is left or 4, 0x1000|0x4 is up
                // or 2, 0x4000|0x40 is right or 6, 0x8000|0x100 is down or 8, 0x400 and 0x800 are
                // the two soft-key bits, and 0x10000|0x20 is fire or 5.
                int[] keyMasks = {8208, 4100, 16448, 33024, 1024, 2048, 65568};
                // takeKeyFlags also clears the two soft-key bits, so a soft key appears in exactly
                // one loop.
                keysDown = keysNew = takeKeyFlags();
                // A bit survives only if it is down now and was up on the last loop. For example,
                // keysDown 0x60 with prevKeys 0x20 leaves 0x40.
                keysNew = (keysNew ^ prevKeys) & keysNew;
                prevKeys = keysDown;
                int key = 0;
                do {
                    // Entries 0..6 are new presses of left, up, right, down, 0x400, 0x800 and
                    // fire. Entries 7..13 are the same keys while held, which the race uses for
                    // pedal, brake, steering and rotation.
                    keyState[key] = (keysNew & keyMasks[key]) != 0;
                    keyState[key + 7] = (prevKeys & keyMasks[key]) != 0;
                } while (++key != 7);
                // set once every 70 ms
                boolean flag = false;
                long now = System.currentTimeMillis();
                // Menus set lastFrameTime to 0 on a cursor move, so the next beat comes a full 70
                // ms after that move.
                if (lastFrameTime == 0L) {
                    lastFrameTime = now;
                }
                if (now - lastFrameTime >= 70L) {
                    // blinkPulse 1 becomes 0 here, which gives exactly one extra repaint after a
                    // cursor move.
                    if (blinkPulse != 0) {
                        blinkPulse ^= 1;
                        needsRepaint = true;
                    }
                    // Moves the reference up to the current time, so a stall of any length yields
                    // one beat rather than a burst of catch-up beats.
                    lastFrameTime += now - lastFrameTime;
                    flag = true;
                }
                if (gameState == 14) {
                    // In state 14, a new press of the 0x800 key calls quit on the cycle instance.
                    if (keyState[5]) {
                        cycle.getInstance().quit();
                    }
                } else if (gameState == 21) {
                    if (flag) {
                        fadeStep++;
                        setOrigin(0, 0);
                        // Every load state uses the same three phases: fadeStep 1..3 and 4..9 draw
                        // paintFadeTransition on successive beats, and the first beat at 10 or
                        // more runs the load and changes state.
                        if (fadeStep <= 3) {
                            paintFadeTransition(graphics);
                        } else if (fadeStep <= 9) {
                            paintFadeTransition(graphics);
                        } else {
                            // The demo frames come out of imageTable while the loading screen
                            // advances in fixed steps.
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
                            do {
                                demoImages[8 + frame] = getImageAt("/window.bin", 3 + frame);
                                // Progress 45 + frame * 10 / 6 gives 45, 46, 48, 50, 51 and 53 for
                                // the six window frames.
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
                            // The loading screen stays up for at least 2 seconds. A load that took
                            // 600 ms sleeps for another 1400 ms.
                            if ((loadEnd = System.currentTimeMillis()) - loadStart < 2000L) {
                                Thread.sleep(2000L - (loadEnd - loadStart));
                            }
                            // Sets up every car up to carCount. Car 0 starts at y 90, each later
                            // car 20 pixels higher, and riders trail 26 pixels apart from x 64.
                            int carIdx = 0;
                            do {
                                carLane[carIdx][0] = 0;
                                carLane[carIdx][1] = 1;
                                carLane[carIdx][2] = 2;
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
                                // Stat 3 of the player's rider times 100. A stat of 60 gives 6000.
                                carMaxHealth[0][rider] = paramBytes[288 + carIds[0] * 3 * 4 + rider * 4 + 3] * 100;
                                carHealth[0][rider] = carMaxHealth[0][rider];
                            } while (++rider != 3);
                            rider = 0;
                            do {
                                // Adds stat 0 times 50 to 3400, so a stat of 80 gives 3400 + 4000
                                // = 7400.
                                carSpeedMax[0][rider] = 3400 + paramBytes[288 + carIds[0] * 3 * 4 + rider * 4 + 0] * 5000 / 100;
                            } while (++rider != 3);
                            int timeIdx = 0;
                            do {
                                raceTimes[timeIdx] = 0;
                            } while (++timeIdx != 7);
                            colorPalette[0] = packRgb(128, 128, 128);
                            colorPalette[1] = packRgb(138, 138, 138);
                            colorPalette[2] = packRgb(118, 118, 118);
                            colorPalette[3] = packRgb(64, 128, 255);
                            colorPalette[4] = packRgb(84, 168, 255);
                            colorPalette[5] = packRgb(96, 192, 255);
                            // Three scenery objects start off the right edge, at viewWidth + 128
                            // and viewWidth + 256.
                            demoObjectX = new int[3];
                            demoObjectX[0] = viewWidth + 128;
                            demoObjectX[1] = viewWidth + 256;
                            demoObjectX[2] = viewWidth + 256;
                            rotationTick = 0;
                            scrollPosition = 0;
                            demoStep = 0;
                            // In the demo only car 0 is set to move.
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
                        // Step 0 accelerates. Step 2 brakes. Steps 1 and 6..8 pedal at 200 per
                        // beat, with a 7200 cap and 50 health per beat, while the leader has at
                        // least 50. Any other step, or a leader below 50, coasts.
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
                        // With no rotation running, the followers take the y of the rider ahead.
                        // Step 3 always runs the rotation sequence instead.
                        if (demoStep != 3 && rotationTick == 0) {
                            carY[0][carLane[0][2]] = carY[0][carLane[0][1]];
                            carY[0][carLane[0][1]] = carY[0][carLane[0][0]];
                        } else {
                            // Demo step 3 replays the rotation back to back: rotationTick restarts at
                            // 24 and counts again on the next beat. A rotation already under way
                            // finishes even after the step changes.
                            rotationTick++;
                            // Ticks 3..5 lift the leader. Ticks 6..9 move it back 4 pixels per
                            // beat while the others move up 2. Tick 10 cycles carLane. Ticks
                            // 10..18 move the new order. Ticks 19..21 lower the new last rider.
                            // Ticks 22 and 23 add speed.
                            if (rotationTick >= 24) {
                                rotationTick = 0;
                            } else if (rotationTick >= 22) {
                                carSpeed[0] += 100;
                            } else if (rotationTick >= 19) {
                                carY[0][carLane[0][2]] += 3;
                                moveState[0][carLane[0][2]] = 2;
                            } else if (rotationTick >= 10) {
                                if (rotationTick == 10) {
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
                            } else if (rotationTick >= 6) {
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
                            } else if (rotationTick >= 3) {
                                moveState[0][carLane[0][2]] = 0;
                                moveState[0][carLane[0][1]] = 0;
                                carY[0][carLane[0][0]] = carY[0][carLane[0][0]] - 3;
                                moveState[0][carLane[0][0]] = 1;
                            }
                        }
                        // The last rider recovers 50 per beat, and the clamp in the rider loop
                        // below keeps it at or under its maximum.
                        carHealth[0][carLane[0][2]] += 50;
                        if (demoStep == 8) {
                            // Step 8 moves the rider itself across a still background, up to
                            // viewWidth + 128. Every other step scrolls the road by the same
                            // amount.
                            carX[0][carLane[0][0]] += carSpeed[0] / 400;
                            if (carX[0][carLane[0][0]] > viewWidth + 128) {
                                carX[0][carLane[0][0]] = viewWidth + 128;
                            }
                        } else {
                            // Wrapping at 80 repeats the road pattern every two 40-pixel segments.
                            scrollPosition += carSpeed[0] / 400;
                            scrollPosition %= 80;
                        }
                        // Steps 4 and 5 show an obstacle drill, in which the leader steers around
                        // objects that scroll toward it.
                        if (demoStep == 4 && rotationTick == 0 || demoStep == 5 && carY[0][carLane[0][0]] != 90) {
                            demoObjectX[0] -= carSpeed[0] / 400;
                            demoObjectX[1] -= carSpeed[0] / 400;
                            if (demoObjectX[0] < 0) {
                                demoObjectX[0] = viewWidth + 128;
                            }
                            if (demoObjectX[1] - 10 < carX[0][carLane[0][0]] && carX[0][carLane[0][0]] > demoObjectX[1] + 10) {
                                demoObjectX[1] = demoObjectX[0] + 128;
                            }
                            // An object 32..96 pixels ahead lifts the leader 3 pixels per beat.
                            // Otherwise the leader drops 3 pixels per beat when the object is 64
                            // or more behind or at least 32 ahead. Either way, y stays within
                            // 70..90.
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
                        // From step 5, a third object drifts left, faster in step 5. In step 8 it
                        // moves right instead, until it reaches -128 or less.
                        if (demoStep >= 5) {
                            if (demoStep == 8) {
                                if (demoObjectX[2] > -128) {
                                    demoObjectX[2] += carSpeed[0] / 420;
                                    if (demoObjectX[2] > viewWidth + 128) {
                                        demoObjectX[2] = -128;
                                    }
                                }
                            } else {
                                demoObjectX[2] -= carSpeed[0] / 1000;
                                if (demoStep == 5) {
                                    demoObjectX[2] -= carSpeed[0] / 600;
                                }
                                if (demoObjectX[2] < 0) {
                                    demoObjectX[2] = viewWidth + 128;
                                }
                            }
                        }
                        // Step 1 animates every beat, step 2 freezes the frames, and every other
                        // step animates every second beat.
                        int rider = 0;
                        do {
                            if (demoStep == 1) {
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
                            // Keeps every rider's health within 0..carMaxHealth after the gains
                            // and costs above.
                            if (carMaxHealth[0][carLane[0][rider]] < carHealth[0][carLane[0][rider]]) {
                                carHealth[0][carLane[0][rider]] = carMaxHealth[0][carLane[0][rider]];
                            } else if (carHealth[0][carLane[0][rider]] < 0) {
                                carHealth[0][carLane[0][rider]] = 0;
                            }
                            rider++;
                        } while (rider != riderCount);
                        // Speed above the cap drops to 95% of the cap; with the 7200 cap, 7300
                        // becomes 6840. Speed never falls below 1000.
                        if (speedCap < carSpeed[0]) {
                            carSpeed[0] = speedCap * 95 / 100;
                        }
                        if (carSpeed[0] < 1000) {
                            carSpeed[0] = 1000;
                        }
                        needsRepaint = true;
                    }
                    // Each new press of fire or the 0x400 key moves to the next page. Page 6
                    // switches to a single rider.
                    if (keyState[6] || keyState[4]) {
                        demoStep++;
                        if (demoStep == 6) {
                            riderCount = 1;
                        }
                        needsRepaint = true;
                        fadeStep = 0;
                    }
                    // Back, or reaching page 9, returns to the main menu load.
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
                            // The options screen always opens on row 0.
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
                                    // A season that has just ended clears levelCommitted and
                                    // saves, so it cannot be resumed, while its totals stay for
                                    // the records.
                                    if (saveFlag) {
                                        resetProgress(false);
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
                            // Passing the up key as the first argument scrolls back, and the down
                            // key scrolls forward.
                            scrollByPage(keyState[1], keyState[3]);
                            if (keyState[5]) {
                                fadeStep = 0;
                                // Back returns to the finished race when the list was opened from
                                // it; otherwise it returns to the records menu.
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
                            scrollByPage(keyState[1], keyState[3]);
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
                            scrollByPage(keyState[1], keyState[3]);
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
                                    // Copies frames 7..9 of the team-select file into the same
                                    // slots for later screens, leaving 0..6 as they were.
                                    copyImagesChecked("/team_select.bin", teamImages, 7, 10, 7, true);
                                    setCommandLabel(0, buttonLabels[3]);
                                    setCommandLabel(1, buttonLabels[1]);
                                }
                            }
                        } else if (gameState == 34) {
                            if (!keyState[6] && !keyState[4]) {
                                if (keyState[3]) {
                                    lastFrameTime = 0L;
                                    blinkPulse = 1;
                                    // The three record lists wrap around: from row 2, down goes to
                                    // row 0.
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
                                scrollLimit = 0;
                                scrollPosition = 0;
                                // Cursor 0 opens the time records, 1 the points records and 2 the
                                // mountain records, each after its own fade state.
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
                                // Row 0 starts a new season through team select.
                                setCommandLabel(0, null);
                                setCommandLabel(1, null);
                                fadeStep = 0;
                                gameState = 2;
                            } else if (menuCursor == 1) {
                                setCommandLabel(0, null);
                                setCommandLabel(1, null);
                                fadeStep = 0;
                                // Row 1 resumes the saved season: the level and team come from the
                                // save, and the level screen follows directly.
                                playerMode = 2;
                                gameState = 4;
                                menuCursor = 0;
                                currentLevel = levelCommitted;
                                carIds[0] = savedTeam;
                            }
                        } else if (gameState == 0) {
                            try {
                                // Clears both soft keys before the title frames load, then sets
                                // the title's own labels.
                                setCommandLabel(0, null);
                                setCommandLabel(1, null);
                                System.gc();
                                releaseMemory();
                                compactMemory();
                                System.gc();
                                // Copies title frames 0..3 into titleImages.
                                copyImages("/title.bin", titleImages, 0, 4, 0);
                                playSound(10, 0);
                                setCommandLabel(1, buttonLabels[2]);
                                setCommandLabel(0, buttonLabels[0]);
                                gameState = 1;
                                needsRepaint = true;
                                animPhase = 0;
                                fadeStep = 0;
                            } catch (Exception e) {}
                        } else if (gameState == 1) {
                            // Every 10 beats the title frame steps 0..2 and titleBlink flips.
                            if (flag && ++titleTick == 10) {
                                animPhase++;
                                animPhase %= 3;
                                titleTick = 0;
                                titleBlink ^= 1;
                                needsRepaint = true;
                            }
                            if (!keyState[6] && !keyState[4]) {
                                // The title moves its cursor with left and right, and wraps over
                                // rows 0..2.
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
                                        // Loading-screen draws are skipped when fadeStep is 20,
                                        // which happens only on the start-up entry from runGame.
                                        if (fadeStep != 20) {
                                            drawLoadingScreen(graphics, 45);
                                        }
                                        copyImagesChecked("/title.bin", titleImages, 0, 4, 0, created);
                                        if (fadeStep != 20) {
                                            drawLoadingScreen(graphics, 70);
                                        }
                                        // saveFlag clears levelCommitted and then saves through
                                        // resumeFlag. resumeFlag alone, set by the options screen,
                                        // just saves.
                                        if (saveFlag) {
                                            resetProgress(false);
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
                                    // The seven main menu rows wrap around in both directions.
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
                                    // nextInt() * 3 may overflow, but the remainder by 7 still
                                    // lies in -6..6, so Math.abs gives a level and a team in 0..6.
                                    currentLevel = Math.abs(randomGen.nextInt() * 3 % 7);
                                    carIds[0] = Math.abs(randomGen.nextInt() * 3 % 7);
                                    playerMode = 0;
                                    fadeStep = 0;
                                    animStep = 0;
                                    needsRepaint = true;
                                    playerStats = new int[4];
                                    // Clearing averageStats makes paintTeamSelect work out the
                                    // highlighted team's ratings again.
                                    averageStats = null;
                                    releaseMemory();
                                    compactMemory();
                                    System.currentTimeMillis();
                                    // Quick races go straight to the race load and skip the level
                                    // screen.
                                    gameState = 8;
                                    needsRepaint = true;
                                    quickRace = true;
                                } else if (menuCursor == 1) {
                                    // levelCommitted 0 means there is no season to resume, so the mode
                                    // choice is skipped.
                                    if (levelCommitted == 0) {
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
                                    // Rows 2..5 open help (41), records (33), options (30) and
                                    // about (99), each through its fade state. Row 6 quits.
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
                            // Any new press of left, right, fire or the 0x400 key toggles music on
                            // row 0. Back returns to the main menu and asks for a save.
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
                                // State 31 is not 13, so toggleMusic starts or stops the menu
                                // sound at once.
                                toggleMusic();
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
                                    // Copies all ten team-select frames, so both the team pictures
                                    // and the category pictures are present.
                                    copyImagesChecked("/team_select.bin", teamImages, 0, 10, 0, created);
                                    drawLoadingScreen(graphics, 50);
                                    teamAnimFrame = 0;
                                    // Only rider frames 0..6 are needed here: the body and the
                                    // team overlays of the first sprite set.
                                    copyImages("/cycle.bin", riderImages, 0, 7, 0);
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
                                    // Zero ratings make the bars grow from empty for the first
                                    // team shown.
                                    playerStats = new int[4];
                                    averageStats = null;
                                }
                            }
                        } else if (gameState == 3) {
                            if (flag) {
                                // The rider sprite animates every beat, and animStep rises to 5 to
                                // finish the bar animation.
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
                                    // The ratings of the team just left become the bars' starting
                                    // point, so the bars slide from the old team to the new one.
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
                                    // Back from a new season returns to main menu row 1; from a
                                    // resumed season it returns to the mode select.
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
                                // Confirming wipes the season totals, takes the highlighted team
                                // and opens the level screen. gameState ends at 4, since the
                                // earlier 2 is replaced before the loop reads it.
                                resetProgress(true);
                                fadeStep = 0;
                                playerMode = 1;
                                gameState = 2;
                                currentLevel = 0;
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
                                        // The map and frame 22 always load. The level marker loads
                                        // only in season play, and the arrow comes from the
                                        // background-object file.
                                        stageImages[0] = getImageAt("/stage_select.bin", 0);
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
                                        // Quick races get a main menu label on the right soft key,
                                        // and season modes get back.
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
                                // stageBlinkOn flips every 5 beats, so the level marker blinks.
                                stageBlinkCounter = (stageBlinkCounter + 1) % 5;
                                if (stageBlinkCounter % 5 == 0) {
                                    stageBlinkOn = !stageBlinkOn;
                                }
                                needsRepaint = true;
                            }
                            if (!keyState[6] && !keyState[4]) {
                                if (keyState[5]) {
                                    // Back goes to team select for a new season, to the mode
                                    // select for a resumed one, and to the main menu otherwise.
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
                                // Confirm starts the race load, with no fade of its own.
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
                                    // Offers every car's season total to the all-time top three of
                                    // each category. Times rank lowest first.
                                    for (int carIdx = 0; carIdx < 7; carIdx++) {
                                        insertRank(carIdx, timeTotals, timeEntries, true);
                                        insertRank(carIdx, pointTotals, pointEntries, false);
                                        insertRank(carIdx, mountainTotals, mountainEntries, false);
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
                                            totals = mountainTotals;
                                        }
                                        for (int carIdx = 1; carIdx < 7; carIdx++) {
                                            // Multiplying by -1 for times turns the larger-wins
                                            // test into a smaller-wins test. Car 0 starts as the
                                            // best and keeps ties.
                                            if (totals[best] * (category == 0 ? -1 : 1) < totals[carIdx] * (category == 0 ? -1 : 1)) {
                                                best = carIdx;
                                            }
                                        }
                                        // A car already leading an earlier category is dropped, so
                                        // no car leads two categories.
                                        for (int previous = 0; previous < category; previous++) {
                                            if (categoryLeaders[previous] == best) {
                                                best = -1;
                                            }
                                        }
                                        if (best != -1 && totals[best] > 0) {
                                            categoryLeaders[category] = best;
                                        }
                                    }
                                    // The player's final place is the number of cars with a
                                    // strictly lower total time.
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
                                    copyImagesChecked("/team_select.bin", teamImages, 0, 10, 0, created);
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
                            // Back goes to the time records (state 60) and confirm goes to the main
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
                                    // The ending rider starts 21 pixels off the left edge.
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
                                // Moves 3 pixels per beat and starts again on the left after
                                // passing screenWidth + 90.
                                carX[0][0] += 3;
                                if (carX[0][0] > screenWidth + 90) {
                                    carX[0][0] = -21;
                                }
                                // Starting from -21 in steps of 3, every second x is a multiple of
                                // 6, so the pedal frames advance every other beat.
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
                                // State 12 is the entry point of the pause. It sets the pause
                                // labels once and hands over to state 13.
                                gameState = 13;
                                needsRepaint = true;
                                if (scrollOffset == 0) {
                                    setCommandLabel(0, buttonLabels[3]);
                                    setCommandLabel(1, null);
                                }
                            } else if (gameState == 13) {
                                if (!keyState[4] && !keyState[6]) {
                                    // The three pause rows wrap around. Row 1 puts the change
                                    // label on the left soft key, and the other rows put the
                                    // select label there.
                                    if (keyState[1]) {
                                        needsRepaint = true;
                                        if (--optionCursor < 0) {
                                            optionCursor = 2;
                                        }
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
                                        toggleMusic();
                                    }
                                } else {
                                    needsRepaint = true;
                                    // Row 0 resumes the race, with the menu label back on the
                                    // right soft key.
                                    if (optionCursor == 0) {
                                        setCommandLabel(0, null);
                                        setCommandLabel(1, buttonLabels[7]);
                                        // Music resumes on return only when musicOff is 0.
                                        if (musicOff == 0) {
                                            soundPlayer.resume();
                                        }
                                        gameState = 9;
                                    } else if (optionCursor == 1) {
                                        toggleMusic();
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
                                    // nextStage has already advanced currentLevel, so 21 means
                                    // levels 0..20 are all done and the season result follows.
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
                                        // Map layout: a short that is skipped, then bytes for
                                        // trackMode, backdrop and roadside object, the checkpoint
                                        // count, a short per checkpoint, the segment count with
                                        // packed types, and the item count with 3 bytes per item.
                                        DataInputStream stream = openByteStream(new StringBuffer("/map").append(currentLevel + 1)
                                                .append(".bin").toString());
                                        int height = 0;
                                        stream.readShort();
                                        trackMode = stream.readByte();
                                        // Even trackMode values race three riders per car, odd
                                        // values one.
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
                                        // isTimeTrial is set for any trackMode other than 0 and
                                        // 1. It puts every car at x 216 and turns off slipstream
                                        // and car-to-car collisions.
                                        if (trackMode != 0 && trackMode != 1) {
                                            isTimeTrial = true;
                                        } else {
                                            isTimeTrial = false;
                                        }
                                        // The backdrop frame, used as effectImages[0].
                                        byte bgIndex = stream.readByte();
                                        boolean trapsCreated = false;
                                        if (trapImages == null) {
                                            trapImages = new Image[9];
                                            trapsCreated = true;
                                        }
                                        copyImagesChecked("/trap.bin", trapImages, 0, 9, 0, trapsCreated);
                                        byte objectIndex = stream.readByte();
                                        if (trapImages == null) {
                                            trapImages = new Image[9];
                                        }
                                        // Frame objectIndex * 2 of the background-object file
                                        // replaces trap slot 8.
                                        trapImages[8] = getImageAt("/bg_obj.bin", objectIndex * 2);
                                        System.gc();
                                        if (arrowImages == null) {
                                            arrowImages = new Image[1];
                                        }
                                        arrowImages[0] = getImageAt("/bg_obj.bin", 14);
                                        byte checkPointCount = stream.readByte();
                                        // Every split starts at 6000, meaning the checkpoint has
                                        // not been reached.
                                        splitTimes = new int[7][checkPointCount];
                                        for (int carIdx = 0; carIdx < 7; carIdx++) {
                                            for (int cp = 0; cp < checkPointCount; cp++) {
                                                splitTimes[carIdx][cp] = 6000;
                                            }
                                        }
                                        checkPoints = new int[checkPointCount];
                                        for (int cp = 0; cp < checkPointCount; cp++) {
                                            checkPoints[cp] = stream.readShort();
                                        }
                                        fadeStep = 0;
                                        drawLoadingScreen(graphics, 0);
                                        // Copies all thirty rider frames, since the race needs
                                        // every slope set.
                                        copyImages("/cycle.bin", riderImages, 0, riderImages.length, 0);
                                        drawLoadingScreen(graphics, 40);
                                        boolean raceCreated = false;
                                        if (effectImages == null) {
                                            effectImages = new Image[16];
                                            raceCreated = true;
                                        }
                                        effectImages[0] = getImageAt("/bg.bin", bgIndex);
                                        effectImages[1] = getImageAt("/window.bin", 0);
                                        drawLoadingScreen(graphics, 45);
                                        // Copies window frames 3..8 into effectImages 2..7, the
                                        // badges beside the health bars.
                                        copyImagesChecked("/window.bin", effectImages, 3, 9, 2, raceCreated);
                                        drawLoadingScreen(graphics, 55);
                                        effectImages[14] = getImageAt("/bg.bin", 9);
                                        drawLoadingScreen(graphics, 65);
                                        effectImages[13] = getImageAt("/bg.bin", 11);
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
                                        copyImages("/sprint_bg.bin", sprintBgImages, 0, 6, 0);
                                        System.gc();
                                        drawLoadingScreen(graphics, 100);
                                        // Maps a random byte to 0..100. Below 68 gives clear
                                        // weather, 68..87 level 1 and 88 or more level 2, roughly
                                        // 68%, 20% and 12%.
                                        weather = 100 * (random.nextInt() & 0xff) / 255;
                                        if (weather < 68) {
                                            weather = 0;
                                        } else if (weather < 88) {
                                            weather = 1;
                                        } else {
                                            weather = 2;
                                        }
                                        colorPalette[0] = packRgb(128, 128, 128);
                                        colorPalette[1] = packRgb(138, 138, 138);
                                        colorPalette[2] = packRgb(118, 118, 118);
                                        colorPalette[3] = packRgb(64, 128, 255);
                                        colorPalette[4] = packRgb(84, 168, 255);
                                        colorPalette[5] = packRgb(96, 192, 255);
                                        if (weather != 0) {
                                            colorPalette[0] = packRgb(113, 113, 113);
                                            colorPalette[1] = packRgb(118, 118, 118);
                                            colorPalette[2] = packRgb(108, 108, 108);
                                            colorPalette[3] = packRgb(192, 192, 192);
                                            colorPalette[4] = packRgb(208, 208, 208);
                                            colorPalette[5] = packRgb(218, 218, 218);
                                        }
                                        // the other teams are every team but the player's
                                        int carIdx = 1;
                                        int teamId = 0;
                                        do {
                                            // With carIds[0] at 2, cars 1..6 get 0, 1, 3, 4, 5 and
                                            // 6.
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
                                        // speedUps starts at zero, so the caps below come from
                                        // stat 0 alone.
                                        speedUps = new int[3];
                                        carRank = new int[7];
                                        int rankIdx = 0;
                                        do {
                                            // Ranks start as 6..0 by car index, so the player
                                            // begins with rank 6.
                                            carRank[rankIdx] = carCount - 1 - rankIdx;
                                            rankIdx++;
                                        } while (rankIdx != carCount);
                                        // shuffle the starting order of the opponents
                                        int shuffleIdx = 1;
                                        do {
                                            int swapIdx;
                                            // swapIdx is (0..255) * 5 / 255 + 1, which lies in
                                            // 1..6. Car 0 is never swapped and starts last on the
                                            // grid, and the clamp does not trigger with 7 cars.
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
                                            // isTimeTrial is set. Followers trail by 26 px.
                                            if (isTimeTrial) {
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
                                        // The segment count sizes both tables, and the bytes that
                                        // follow are read to fill them.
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
                                                // Bits 0-1 hold the first segment of each byte. The
                                                // signed shift can bring in ones, but & 3 keeps two
                                                // bits, so 0x24 gives types 0, 1, 2 and 0.
                                                trackType[segment] = packed >> shift & 3;
                                                trackHeight[segment] = height;
                                                if (trackType[segment] == 1) {
                                                    height++;
                                                } else if (trackType[segment] == 2) {
                                                    height--;
                                                }
                                            }
                                            // The loop bound length / 4 + length % 4 can exceed
                                            // the bytes needed, so this stops once the last
                                            // segment is filled. A length of 10 reads 3 bytes.
                                            if (trackType.length <= segment) {
                                                break;
                                            }
                                        }
                                        itemList = new int[stream.readShort()][4];
                                        for (int itemIdx = 0; itemIdx < itemList.length; itemIdx++) {
                                            short packedPos = stream.readShort();
                                            byte packedOffset = stream.readByte();
                                            // The high 12 bits of the short give the segment and
                                            // the low 4 the type. The two nibbles of the byte,
                                            // minus 8, give the cells. For example, 0x0123 and
                                            // 0x9A give segment 18, type 3 and cells 1 and 2.
                                            itemList[itemIdx][0] = packedPos >> 4 & 0xfff;
                                            itemList[itemIdx][1] = (packedOffset >> 4 & 0xf) - 8;
                                            itemList[itemIdx][2] = (packedOffset & 0xf) - 8;
                                            itemList[itemIdx][3] = packedPos & 0xf;
                                        }
                                        stream.close();
                                        System.gc();
                                        Thread.sleep(1L);
                                        // Works out the category leaders again from the season
                                        // totals, so the badges appear from the first beat.
                                        for (int category = 0; category < 3; category++) {
                                            categoryLeaders[category] = -1;
                                            int best = 0;
                                            int[] totals;
                                            if (category == 0) {
                                                totals = timeTotals;
                                            } else if (category == 1) {
                                                totals = pointTotals;
                                            } else {
                                                totals = mountainTotals;
                                            }
                                            for (int other = 1; other < 7; other++) {
                                                if (totals[best] * (category == 0 ? -1 : 1) < totals[other] * (category == 0 ? -1 : 1)) {
                                                    best = other;
                                                }
                                            }
                                            for (int previous = 0; previous < category; previous++) {
                                                if (categoryLeaders[previous] == best) {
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
                                        aiMode = new int[carCount];
                                        aiModeTimer = new int[carCount];
                                        boostTimer = 0;
                                        boostState = 0;
                                        boostRamp = 0;
                                        // Timing and control start at segment 8 and end 8 segments
                                        // before the last.
                                        startSegment = 8;
                                        finishSegment = trackType.length - 8;
                                        slipstream = 0;
                                        slipstreamCounter = 0;
                                        endState = 0;
                                        rotationPhase = 0;
                                        rotationTick = 0;
                                        sideTick = 0;
                                        animPhase = 0;
                                        gameState = 9;
                                        if (playerMode != 0) {
                                            playerMode = 3;
                                        }
                                        playSound(4, 1);
                                        distanceTimer = 0;
                                        // The first distance value, in hundreds of pixels from the
                                        // start of the track to the finish.
                                        distanceLeft = (trackType.length - 8) * 40 / 100;
                                        setCommandLabel(0, null);
                                        setCommandLabel(1, buttonLabels[7]);
                                    } else {
                                        paintFadeTransition(graphics);
                                    }
                                }
                            } else if (gameState == 9) {
                                if (konamiDone) {
                                    // Puts the player's front rider one view width before the
                                    // finish line, and moves the view with it.
                                    carX[0][carLane[0][0]] = finishSegment * 40 - viewWidth;
                                    trackPosition = carX[0][carLane[0][0]] - 64;
                                    konamiDone = false;
                                }
                                // During the race, back pauses. Once endState is set, confirm
                                // moves on to state 10, and back (outside quick races) opens the
                                // time records and returns here afterwards.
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
                                    // Control applies only when no rotation runs, the front rider
                                    // is between start and finish, and the race is not over.
                                    // Before the start the cars just roll.
                                    if (rotationPhase == 0 && startSegment * 40 <= carX[0][carLane[0][0]]
                                            && finishSegment * 40 >= carX[0][carLane[0][0]] && endState == 0) {
                                        // The followers take the y and moveState of the rider
                                        // ahead, one step later each, so the line follows the
                                        // leader's path.
                                        carY[0][carLane[0][2]] = carY[0][carLane[0][1]];
                                        carY[0][carLane[0][1]] = carY[0][carLane[0][0]];
                                        moveState[0][carLane[0][2]] = moveState[0][carLane[0][1]];
                                        moveState[0][carLane[0][1]] = moveState[0][carLane[0][0]];
                                        moveState[0][carLane[0][0]] = 0;
                                        // The last rider recovers 1% of its maximum per beat, so a
                                        // rider with a 6000 maximum regains 60.
                                        carHealth[0][carLane[0][2]] += carMaxHealth[0][carLane[0][2]] / 100;
                                        if (carHealth[0][carLane[0][2]] > carMaxHealth[0][carLane[0][2]]) {
                                            carHealth[0][carLane[0][2]] = carMaxHealth[0][carLane[0][2]];
                                        }
                                        // Pedalling needs at least 70 health on the front rider
                                        // and costs 70 per beat.
                                        if (keyState[9]) {
                                            if (carHealth[0][carLane[0][0]] >= 70) {
                                                int trackLength;
                                                int power;
                                                // Tests the sixths of the track from the last down,
                                                // and uses the power byte of the sixth the front
                                                // rider is in.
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
                                                // A climb adds byte 6 and a descent adds byte 7.
                                                // Then weather and rank bytes join, and speed rises
                                                // by ten times the sum: bytes 5, 2, 3 and 1 give 21,
                                                // which adds 210.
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
                                                    // At half the leader's cap or more, frames advance
                                                    // every beat; from a quarter, every second beat;
                                                    // from 100, every third beat. Below 100 they stop.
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
                                            // The brake takes 200 per beat, before the per-beat
                                            // friction below.
                                            carSpeed[0] -= 200;
                                        } else if (trackMode % 2 == 0) {
                                            // While coasting on a team track, frames advance every
                                            // second beat above a quarter of the cap, every third
                                            // beat at any other non-zero speed, and stop at 0.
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
                                            // Coasting on a solo track lets the single rider
                                            // recover 1% of its maximum per beat.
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
                                            // rotationPhase is 1.
                                            rotationPhase = 1;
                                            rotationTick = 0;
                                            turnDirection = 1;
                                            if (carY[0][carLane[0][0]] < 75) {
                                                turnDirection = -1;
                                            }
                                        }
                                        if (keyState[8]) {
                                            // Steering moves by steering stat / 20 + 1 pixels per
                                            // beat, so a stat of 45 moves 3.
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
                                    } else if (rotationPhase == 1) {
                                        // A race rotation runs like the demo's up to tick 18.
                                        // Ticks 19..21 let the followers close in, and tick 22
                                        // returns control.
                                        rotationTick++;
                                        if (rotationTick >= 22) {
                                            rotationTick = 0;
                                            rotationPhase = 0;
                                        } else if (rotationTick >= 19) {
                                            // Each follower closes a third of its y gap to the
                                            // rider ahead per beat. A gap of 9 moves 3 pixels, and
                                            // a gap of 2 does not move at all.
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
                                        } else if (rotationTick >= 10) {
                                            if (rotationTick == 10) {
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
                                        } else if (rotationTick >= 6) {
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
                                        } else if (rotationTick >= 3) {
                                            moveState[0][carLane[0][2]] = 0;
                                            moveState[0][carLane[0][1]] = 0;
                                            // The leaving rider swings 3 pixels per beat to the
                                            // side away from the road centre at 75.
                                            carY[0][carLane[0][0]] = carY[0][carLane[0][0]] - 3 * turnDirection;
                                            moveState[0][carLane[0][0]] = 2;
                                            if (turnDirection == 1) {
                                                moveState[0][carLane[0][0]] = 1;
                                            }
                                        }
                                    }
                                    // The slipstream raises the front rider's cap by 10 each beat
                                    // it lasts, and that cap is not lowered again during the race.
                                    if (slipstream != 0) {
                                        if (--slipstreamCounter == 0) {
                                            slipstream = 0;
                                        }
                                        carSpeedMax[0][carLane[0][0]] += 10;
                                    }
                                    // Keeps the front inside the last segment, so trackType[x /
                                    // 40] stays in range.
                                    if (carX[0][carLane[0][0]] >= trackType.length * 40) {
                                        carX[0][carLane[0][0]] = trackType.length * 40 - 1;
                                    }
                                    // From the start segment, a climb takes 3% and a descent adds
                                    // 100, then every beat takes 1%. On the flat, 5000 becomes
                                    // 4950.
                                    if (startSegment * 40 <= carX[0][carLane[0][0]]) {
                                        if (trackType[carX[0][carLane[0][0]] / 40] == 1) {
                                            carSpeed[0] = carSpeed[0] * 97 / 100;
                                        } else if (trackType[carX[0][carLane[0][0]] / 40] == 2) {
                                            carSpeed[0] += 100;
                                        }
                                        // Speed above the cap drops to 95% of it, so 5000 over a
                                        // 4800 cap gives 4560. Speed below minSpeed is raised to
                                        // it.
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
                                        // Opponents never rotate, so their carLane stays 0, 1, 2,
                                        // and the fixed slots used for y match that order.
                                        moveState[opponent][carLane[opponent][2]] = moveState[opponent][carLane[opponent][1]];
                                        moveState[opponent][carLane[opponent][1]] = moveState[opponent][carLane[opponent][0]];
                                        moveState[opponent][carLane[opponent][0]] = 0;
                                        carY[opponent][2] = carY[opponent][1];
                                        carY[opponent][1] = carY[opponent][0];
                                        if (startSegment * 40 <= carX[opponent][carLane[opponent][0]]
                                                && finishSegment * 40 >= carX[opponent][carLane[opponent][0]]) {
                                            // A new mode is picked when the timer runs out, taken
                                            // in turn from the shared counter.
                                            if (aiModeTimer[opponent] == 0) {
                                                aiPatternCounter++;
                                                aiPatternCounter %= 5;
                                                aiMode[opponent] = aiPatternCounter;
                                                aiModeTimer[opponent] = 40;
                                                if (aiMode[opponent] == 2 || aiMode[opponent] == 3) {
                                                    // Modes 2 and 3 last 20 / (steering / 20 + 1) beats,
                                                    // so a steering stat of 45 gives 6.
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
                                                        // At the top edge the drift turns around and the
                                                        // remaining time halves; the bottom edge does the
                                                        // same below.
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
                                        // An opponent's power follows the same table as the
                                        // player's, read for its slot-0 rider, which is always its
                                        // front.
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
                                        // Opponents add power only between start and finish, and
                                        // roll at the fixed pre-start speed before that.
                                        if (startSegment * 40 <= carX[opponent][0] && finishSegment * 40 >= carX[opponent][0]) {
                                            carSpeed[opponent] += pedal * 10;
                                        }
                                        // The cap follows the pedal: (pedal + 35) * 100. A pedal
                                        // of 21 gives 5600, and the next line brings that to
                                        // 5320..5328 depending on the random value.
                                        carSpeedMax[opponent][0] = (pedal + 35) * 100;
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
                                        int rider = 0;
                                        do {
                                            // Solo opponents animate every beat, and team
                                            // opponents every second beat.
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
                                    // On a team track the ramp adds 1, 2, 3 and so on, so after 50
                                    // beats boostTimer has grown by 1275. The ramp then reaches
                                    // 51, which passes it to state 2.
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
                                            // Added once per car per beat to every opponent ranked
                                            // behind the player: 400 before level 15, 800 from
                                            // level 15 on, plus boostTimer.
                                            if (moveCar != 0 && carRank[0] < carRank[moveCar] && rider == 0) {
                                                carSpeed[moveCar] += (currentLevel < 15 ? 400 : 800) + boostTimer;
                                            }
                                            // The front rider decides for the whole car: while it
                                            // is before the start, every rider rolls 10 pixels per
                                            // beat.
                                            if (carX[moveCar][carLane[moveCar][0]] < startSegment * 40) {
                                                carX[moveCar][carLane[moveCar][rider]] += 10;
                                            } else {
                                                carX[moveCar][carLane[moveCar][rider]] += carSpeed[moveCar] / 400;
                                            }
                                            if (carX[moveCar][carLane[moveCar][rider]] >= trackType.length * 40) {
                                                carX[moveCar][carLane[moveCar][rider]] = trackType.length * 40 - 1;
                                            }
                                            carYExtra[moveCar][carLane[moveCar][rider]] = 0;
                                            // On a climb at x % 40 = 26 the lift grows by 10 * 26
                                            // / 52 = 5 pixels, and at 39 it reaches 7, the
                                            // segment's full rise.
                                            carSlopeY[moveCar][carLane[moveCar][rider]] = -trackHeight[carX[moveCar][carLane[moveCar][rider]] / 40] * 7;
                                            if (trackType[carX[moveCar][carLane[moveCar][rider]] / 40] == 0) {
                                                carSlope[moveCar][carLane[moveCar][rider]] = 0;
                                            } else if (trackType[carX[moveCar][carLane[moveCar][rider]] / 40] == 1) {
                                                carSlope[moveCar][carLane[moveCar][rider]] = 1;
                                                carSlopeY[moveCar][carLane[moveCar][rider]] -= 10 * (carX[moveCar][carLane[moveCar][rider]] % 40) / 52;
                                            } else if (trackType[carX[moveCar][carLane[moveCar][rider]] / 40] == 2) {
                                                carSlope[moveCar][carLane[moveCar][rider]] = 2;
                                                carSlopeY[moveCar][carLane[moveCar][rider]] += 10 * (carX[moveCar][carLane[moveCar][rider]] % 40) / 52;
                                                carYExtra[moveCar][carLane[moveCar][rider]] = 3;
                                            }
                                            rider++;
                                        } while (rider != riderCount);
                                        moveCar++;
                                    } while (moveCar != carCount);
                                    if (++animTick == 10) {
                                        animTick = 0;
                                        blinkToggle ^= 1;
                                    }
                                    flickerToggle ^= 1;
                                    if (endState == 0) {
                                        int timedCar = 0;
                                        while (true) {
                                            // A car's clock runs while the player is past the
                                            // start and that car's front has not passed the
                                            // finish.
                                            if (startSegment * 40 <= carX[0][carLane[0][0]] && finishSegment * 40 >= carX[timedCar][carLane[timedCar][0]]) {
                                                raceTimes[timedCar]++;
                                            }
                                            // A split is stored on the first beat the car's front
                                            // reaches the checkpoint, because only a split still
                                            // at 6000 is overwritten.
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
                                                            int step = carSpeed[other] / 400;
                                                            // Remaining pixels divided by pixels per beat: 800
                                                            // left at speed 4000 adds 80.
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
                                                // On the beat the race ends, season races score and
                                                // save through nextStage and show the ranking label,
                                                // while quick races only step currentLevel. Later
                                                // beats skip this block, since endState is no longer
                                                // 0.
                                                if (endState != 0) {
                                                    setCommandLabel(0, buttonLabels[0]);
                                                    if (!quickRace) {
                                                        if (playerMode != 0) {
                                                            nextStage();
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
                                        // The view keeps the player's front 64 pixels from the
                                        // left edge on team tracks and 24 pixels on solo tracks.
                                        trackPosition = carX[0][carLane[0][0]] - 64;
                                    } else {
                                        trackPosition = carX[0][carLane[0][0]] - 24;
                                    }
                                    // The view never goes further back than 64 pixels before the
                                    // start or further forward than 32 pixels before the finish.
                                    if (trackPosition < startSegment * 40 - 64) {
                                        trackPosition = startSegment * 40 - 64;
                                    } else if (trackPosition > finishSegment * 40 - 32) {
                                        trackPosition = finishSegment * 40 - 32;
                                    }
                                    nextItemY = 0;
                                    // Starts above the 320-pixel search range, so the first item
                                    // found ahead always takes it.
                                    int nearestItem = 10240;
                                    int hitCar = 0;
                                    do {
                                        // riding close behind another team charges the slipstream
                                        if (hitCar == 0 && slipstream == 0 && startSegment * 40 <= carX[hitCar][carLane[hitCar][0]]
                                                && finishSegment * 40 >= carX[hitCar][carLane[hitCar][0]]) {
                                            int other = hitCar + 1;
                                            // Car-to-car slipstream and collision checks are
                                            // skipped entirely when isTimeTrial is set.
                                            while (!isTimeTrial) {
                                                // On team tracks the player must be between 46
                                                // pixels behind and 12 pixels ahead of the other
                                                // car's last rider; on solo tracks, between 46 and
                                                // 24 behind. The y values must be within 3.
                                                int gap = 24;
                                                if (trackMode % 2 == 0) {
                                                    gap = -12;
                                                }
                                                if (carX[other][carLane[other][riderCount - 1]] - gap >= carX[hitCar][carLane[hitCar][0]]
                                                        && carX[other][carLane[other][riderCount - 1]] - 46 <= carX[hitCar][carLane[hitCar][0]]
                                                        && carY[other][carLane[other][riderCount - 1]] + 3 >= carY[hitCar][carLane[hitCar][0]]
                                                        && carY[other][carLane[other][riderCount - 1]] - 3 <= carY[hitCar][carLane[hitCar][0]]) {
                                                    // Eight beats in a draft switch the slipstream on,
                                                    // and the counter then holds its 50 remaining beats.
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
                                            // Leaving the draft before it switches on resets the
                                            // count.
                                            if (other == carCount) {
                                                slipstreamCounter = 0;
                                            }
                                        }
                                        // Only cars within 20 pixels of the visible road get
                                        // collision and item tests.
                                        if (trackPosition - 20 < carX[hitCar][carLane[hitCar][0]] && trackPosition + 20 + viewWidth > carX[hitCar][carLane[hitCar][0]]) {
                                            // Boxes are {left, top, right, bottom}: 20 by 5 pixels
                                            // around hitCar's front and 22 by 5 around the other
                                            // car's. Only later cars are tested against hitCar,
                                            // which covers each pair once.
                                            int[] rectA = {carX[hitCar][carLane[hitCar][0]] - 10, carY[hitCar][carLane[hitCar][0]] - 4,
                                                    carX[hitCar][carLane[hitCar][0]] + 10, carY[hitCar][carLane[hitCar][0]] + 1};
                                            int other = hitCar + 1;
                                            while (!isTimeTrial) {
                                                if (trackPosition - 20 < carX[other][carLane[other][0]] && trackPosition + 20 + viewWidth > carX[other][carLane[other][0]]) {
                                                    int[] rectB = {carX[other][carLane[other][0]] - 11, carY[other][carLane[other][0]] - 4,
                                                            carX[other][carLane[other][0]] + 11, carY[other][carLane[other][0]] + 1};
                                                    if (rectsOverlap(rectA, rectB)) {
                                                        int overlapDown = rectA[3] - rectB[1];
                                                        int overlapUp = rectB[3] - rectA[1];
                                                        boolean[] edges = new boolean[4];
                                                        // edges[1] is set when hitCar's top lies within the
                                                        // other box, and edges[3] when its bottom does. The
                                                        // push moves the slowed car out by the overlap plus
                                                        // 1, within 46..106.
                                                        if (rectB[1] <= rectA[1] && rectA[1] <= rectB[3]) {
                                                            edges[1] = true;
                                                        }
                                                        if (rectB[1] <= rectA[3] && rectA[3] <= rectB[3]) {
                                                            edges[3] = true;
                                                        }
                                                        // the weaker car is slowed and pushed aside
                                                        if (paramBytes[288 + carIds[hitCar] * 3 * 4 + carLane[hitCar][0] * 4 + 1]
                                                                < paramBytes[288 + carIds[other] * 3 * 4 + carLane[other][0] * 4 + 1]) {
                                                            // hitCar is the weaker one when its stat 1 is lower;
                                                            // a tie counts against the other car.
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
                                                        // Otherwise the other car takes the 90% cut and is
                                                        // pushed the opposite way.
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
                                            // These timers count down only while the car is near
                                            // the view.
                                            if (hitEffectTimer[hitCar] != 0) {
                                                hitEffectTimer[hitCar]--;
                                            }
                                            if (hitCooldown[hitCar] != 0) {
                                                hitCooldown[hitCar]--;
                                            }
                                            // The do-while reads entry 0 before testing, so
                                            // itemList must hold at least one item.
                                            int itemIdx = 0;
                                            do {
                                                if (itemList[itemIdx][3] != -1) {
                                                    // World x of the item's hit box: a segment of 18, an
                                                    // x cell of 1 and type 1 give 720 + 10 + 2 = 732.
                                                    int itemX = itemList[itemIdx][0] * 40 + itemList[itemIdx][1] * 10 + itemOffsets[itemList[itemIdx][3] * 4 + 0];
                                                    if (hitCar == 0 && itemX > carX[0][carLane[0][0]] && itemX - carX[0][carLane[0][0]] < 320
                                                            && itemX - carX[0][carLane[0][0]] < nearestItem) {
                                                        nearestItem = itemX - carX[0][carLane[0][0]];
                                                        nextItemY = itemList[itemIdx][2] * 10 + 55 + itemOffsets[itemList[itemIdx][3] * 4 + 1];
                                                    }
                                                    // Only items whose box overlaps the visible road can
                                                    // be hit.
                                                    if (trackPosition < itemX + itemOffsets[itemList[itemIdx][3] * 4 + 2] && trackPosition + viewWidth > itemX) {
                                                        int itemY = itemList[itemIdx][2] * 10 + 55 + itemOffsets[itemList[itemIdx][3] * 4 + 1];
                                                        int itemWidth = itemOffsets[itemList[itemIdx][3] * 4 + 2];
                                                        int itemHeight = itemOffsets[itemList[itemIdx][3] * 4 + 3];
                                                        if (rectsOverlap(rectA, new int[]{itemX, itemY, itemX + itemWidth, itemY + itemHeight})) {
                                                            // Types 0, 6 and 8 halve speed, and type 0 also
                                                            // halves the player's front health. Type 3 keeps
                                                            // 80%, type 1 70% and type 2 98%. Each sets a
                                                            // 10-beat cooldown, so a car in a box is hit at most
                                                            // once per 10 beats.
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
                                    bgScroll = trackPosition / 5;
                                    bgScroll %= 120;
                                    if (++sideTick == 10) {
                                        sideTick = 0;
                                        if (trackMode % 2 != 0) {
                                            animPhase ^= 1;
                                        }
                                    }
                                    // Cars already past the finish keep the rank they had when
                                    // they crossed.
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
                                    // The banner stays for 20 beats. When 12400 pixels are left,
                                    // 124 is stored and 125 is shown, and the banner returns once
                                    // the remainder drops below 12000.
                                    if (distanceTimer != 0) {
                                        distanceTimer--;
                                    } else if (distanceLeft / 10 != ((trackType.length - 8) * 40 - carX[0][carLane[0][0]]) / 1000) {
                                        distanceTimer = 20;
                                        distanceLeft = ((trackType.length - 8) * 40 - carX[0][carLane[0][0]]) / 100;
                                    }
                                    paintRace(graphics);
                                }
                                // Counts race beats alongside repaints.
                                if (++frameCounter >= 20) {
                                    frameCounter = 0;
                                }
                            }
                        }
                    } else {
                        // The help and about screens scroll like the record lists, and back
                        // returns to the main menu.
                        scrollByPage(keyState[1], keyState[3]);
                        if (keyState[5]) {
                            gameState = 6;
                            needsRepaint = true;
                            setCommandLabel(0, null);
                            setCommandLabel(1, null);
                        }
                    }
                } else if (flag) {
                    fadeStep++;
                    scrollLimit = 0;
                    scrollPosition = 0;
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
                // States not named below, such as 22, paint nothing here, and state 1 skips
                // painting on purpose. The race and the load states draw inside their own
                // branches.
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
                        paintLevelInfo(graphics);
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
                        paintScoreScreen(graphics);
                        continue;
                    }
                    if (gameState == 18) {
                        paintEnding(graphics);
                        continue;
                    }
                    if (gameState == 20) {
                        paintRecordMenu(graphics);
                        continue;
                    }
                    if (gameState == 42) {
                        paintInfoText(graphics);
                        continue;
                    }
                    if (gameState == 98) {
                        paintInfoText(graphics);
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
                        drawTimeRecords(graphics);
                        continue;
                    }
                    if (gameState == 63) {
                        drawPointRecords(graphics);
                        continue;
                    }
                    if (gameState == 65) {
                        drawMountainRecords(graphics);
                    }
                }
            }
        } catch (Exception e) {
            return;
        }
    }

    public final void paintRecordMenu(Graphics g) {
        try {
            // With a null Graphics this defers to paint, which calls back with a real one.
            if (!gateScreen(g, 12)) {
                return;
            }
            paintFrame(g, true, headerLabels[5]);
            // Rows sit fontHeight + 15 apart from y 15, and the highlight bar starts one pixel
            // above the selected row.
            int rowHeight = fontHeight() + 15;
            for (int i = 0; i < 3; i++) {
                if (i == menuCursor) {
                    setDrawColor(g, colorHighlight);
                    fillRectAt(g, 2, i * rowHeight - 1 + 15, screenWidth, scaleSize(fontHeight() + 1));
                }
                setDrawColor(g, blackColor);
                // Labels are skipped until teamImages is set.
                if (teamImages != null) {
                    drawText2(g, mainMenuLabels[12 + i], 10, i * rowHeight + 15, 1, 20);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void paintModeSelect(Graphics g) {
        try {
            if (!gateScreen(g, 18)) {
                return;
            }
            paintScreen(g, true);
            // Two rows 30 pixels apart, starting at y 36, with the selected one highlighted.
            int rowHeight = fontHeight() + 1;
            for (int i = 0; i < 2; i++) {
                if (i == menuCursor) {
                    setDrawColor(g, colorHighlight);
                    fillRectAt(g, 2, 32 + i * 30 + 4, screenWidth, scaleSize(rowHeight));
                }
                setDrawColor(g, blackColor);
                drawText2(g, mainMenuLabels[10 + i], 64, 32 + i * 30 + 5, 1, 17);
            }
        } catch (Exception ee) {
        }
    }

    public final void paintFadeTransition(Graphics g) {
        // Only the listed load states draw; any other state leaves the screen as it is.
        if (gameState == 64 || gameState == 62 || gameState == 60 || gameState == 41 || gameState == 37 || gameState == 33 || gameState == 21 || gameState == 30 || gameState == 2 || gameState == 4 || gameState == 6 || gameState == 15 || gameState == 17 || gameState == 19 || gameState == 8 || gameState == 99) {
            // For fadeStep 0..3, a 3-pixel bar grows across the middle by a third of the width per
            // tick.
            if (fadeStep <= 3) {
                if (!gateScreen(g, 0)) {
                    return;
                }
                setDrawColor(g, accentColor);
                fillRectAt(g, 0, (screenHeight - 3) / 2, screenWidth * fadeStep / 3, 3);
            } else if (fadeStep <= 9) {
                if (!gateScreen(g, 1)) {
                    return;
                }
                int k = fadeStep - 3;
                setDrawColor(g, accentColor);
                // k = fadeStep - 3 widens a full-width band from the centre by a sixth of the
                // height per beat. fadeStep 6 gives k = 3, a band of 102 pixels on a 204-pixel
                // screen.
                fillRectAt(g, 0, (screenHeight - screenHeight * k / 6) / 2, screenWidth, screenHeight * k / 6);
            }
        }
    }

    public final void paintRace(Graphics g) {
        // Draws only in state 9. With a null Graphics it defers to paint through gateScreen.
        if (gameState != 9) {
            return;
        }
        try {
            if (!gateScreen(g, 2)) {
                return;
            }
            // Places the play area of height viewHeight vertically. It is centred on tall (260
            // and up) and short (140 and below) screens; otherwise 2/3 or 3/5 of the spare height
            // goes above. Example: screenHeight 220 with viewHeight 128 gives origin 61.
            if (screenHeight >= 260) {
                setOrigin(0, (screenHeight - viewHeight) / 2);
            } else if (screenHeight >= 200) {
                setOrigin(0, (screenHeight - viewHeight) * 2 / 3);
            } else if (screenHeight > 140) {
                setOrigin(0, (screenHeight - viewHeight) * 3 / 5);
            } else {
                setOrigin(0, (screenHeight - viewHeight) / 2);
            }
            int i;
            // sky bands and ground
            int dy = (originY + 20) / 3;
            setDrawColor(g, colorPalette[3]);
            fillRectAt(g, 0, -originY, screenWidth, dy);
            setDrawColor(g, colorPalette[4]);
            fillRectAt(g, 0, -originY + dy, viewWidth, dy);
            setDrawColor(g, colorPalette[5]);
            fillRectAt(g, 0, -originY + dy * 2, viewWidth, dy + 30);
            setDrawColor(g, colorPalette[1]);
            // Ground colour fills from y 40 down, and the road segments are then painted over it.
            fillRectAt(g, 0, 40, viewWidth, screenHeight - 40);
            // With bgScroll of 0 or more, the first 120-pixel tile starts in (-120, 0], so the
            // left edge is covered. Its height follows a third of trackHeight at the player's
            // segment, against seven times that for the road.
            i = -bgScroll % 120;
            do {
                drawImageAt(g, effectImages[0], i, trackHeight[carX[0][carLane[0][0]] / 40] / 3, 20);
                i += 120;
            } while (i < viewWidth);
            // road segments, 40 pixels each
            i = trackPosition / 40;
            int k = -(trackPosition % 40);
            // laneCursor is reset only on odd trackMode values. It then advances once per drawn
            // segment and wraps at 3.
            if (trackMode % 2 != 0) {
                laneCursor = i % 3;
            }
            int mod2 = i % 2;
            try {
                do {
                    // Each trackHeight step raises a segment by 7 pixels, measured against the
                    // player car's carSlopeY so the view follows it.
                    int yOffset = -trackHeight[i] * 7 - carSlopeY[0][carLane[0][0]];
                    int xOffset = k;
                    if (trackType[i] == 0) {
                        // The last 20 segments draw sprintBgImages[4] and skip the backgroundImages
                        // strip.
                        if (i >= trackType.length - 20) {
                            drawImageAt(g, sprintBgImages[4], xOffset, yOffset, 20);
                        }
                        setDrawColor(g, colorPalette[0]);
                        fillRectAt(g, xOffset, yOffset + 40, 40, 60);
                        setDrawColor(g, colorWhite);
                        drawDoubleLine(g, xOffset, yOffset + 46, xOffset + 40, yOffset + 46);
                        if (i < trackType.length - 20) {
                            drawImageFrame(g, backgroundImages[0], 0, 40, 15, xOffset, yOffset + 43, 4);
                        }
                        if (mod2 != 0) {
                            setDrawColor(g, colorWhite);
                            drawDoubleLine(g, xOffset, yOffset + 69, xOffset + 40, yOffset + 69);
                        }
                        drawDoubleLine(g, xOffset, yOffset + 106, xOffset + 40, yOffset + 106);
                    } else if (trackType[i] == 1) {
                        setDrawColor(g, colorPalette[1]);
                        // The climb shape's right edge is 7 pixels higher, matching the height
                        // step. fillTriangles splits the four corners into two triangles.
                        fillTriangles(g, new int[]{xOffset, xOffset + 40, xOffset + 40, xOffset}, new int[]{yOffset + 40, yOffset + 40 - 7, yOffset + 100 - 7, yOffset + 100});
                        setDrawColor(g, colorWhite);
                        drawDoubleLine(g, xOffset, yOffset + 46, xOffset + 40, yOffset + 46 - 7);
                        drawImageFrame(g, backgroundImages[0], 1, 40, 15, xOffset, yOffset + 43, 4);
                        if (mod2 != 0) {
                            drawDoubleLine(g, xOffset, yOffset + 69, xOffset + 40, yOffset + 69 - 7);
                        }
                        drawDoubleLine(g, xOffset, yOffset + 106, xOffset + 40, yOffset + 106 - 7);
                    } else if (trackType[i] == 2) {
                        setDrawColor(g, colorPalette[2]);
                        fillTriangles(g, new int[]{xOffset, xOffset + 40, xOffset + 40, xOffset}, new int[]{yOffset + 40, yOffset + 40 + 7, yOffset + 100 + 7, yOffset + 100});
                        setDrawColor(g, colorWhite);
                        drawDoubleLine(g, xOffset, yOffset + 46, xOffset + 40, yOffset + 46 + 7);
                        drawImageFrame(g, backgroundImages[0], 2, 40, 15, xOffset, yOffset + 50, 4);
                        if (mod2 != 0) {
                            drawDoubleLine(g, xOffset, yOffset + 69, xOffset + 40, yOffset + 69 + 7);
                        }
                        drawDoubleLine(g, xOffset, yOffset + 106, xOffset + 40, yOffset + 106 + 7);
                    }
                    // A 3-pixel white post marks the finishSegment and startSegment segments.
                    if ((finishSegment == i) || startSegment == i) {
                        setDrawColor(g, colorWhite);
                        fillRectAt(g, xOffset, yOffset + 45, 3, 60);
                    }
                    try {
                        for (int cp = 0; cp < checkPoints.length; cp++) {
                            if (checkPoints[cp] == i) {
                                drawImageAt(g, arrowImages[0], xOffset, yOffset + 105, 33);
                            }
                        }
                    } catch (Exception ex) {
                    }
                    k += 40;
                    laneCursor++;
                    laneCursor %= 3;
                    i++;
                    mod2 = (mod2 + 1) % 2;
                } while (k < viewWidth);
            } catch (Exception ee) {
            }
            // visible roadside items: types 1 and 2 are drawn at once, the rest are queued for depth sorting
            int iTmp = 0;
            int queuedTypes[] = new int[50];
            int queuedX[] = new int[50];
            int queuedY[] = new int[50];
            int queuedLift[] = new int[50];
            // Items are gathered in world order. More than 50 queued items on screen at once would
            // overrun the queues.
            int itemIdx = 0;
            do {
                if (itemList[itemIdx][3] != -1) {
                    int itemX = itemList[itemIdx][0] * 40 + itemList[itemIdx][1] * 10 + itemOffsets[itemList[itemIdx][3] * 4 + 0];
                    if (trackPosition < itemX + itemOffsets[itemList[itemIdx][3] * 4 + 2] && trackPosition + viewWidth > itemX) {
                        if (itemList[itemIdx][3] != -1) {
                            // Screen x of the item's segment, in the same frame as the road loop
                            // above.
                            int segmentX = (itemList[itemIdx][0] - trackPosition / 40) * 40 - trackPosition % 40;
                            int segmentY = -trackHeight[itemList[itemIdx][0]] * 7 - carSlopeY[0][carLane[0][0]];
                            if (itemList[itemIdx][3] == 1 || itemList[itemIdx][3] == 2) {
                                // Types 1 and 2 are drawn at once, under every car. The image
                                // bottom sits on the item's road line, shifted along a slope by
                                // the x cell.
                                int itemY = segmentY + 10 * itemList[itemIdx][2] + 55 - scaleSize(trapImages[itemList[itemIdx][3]].getHeight());
                                if (trackType[itemList[itemIdx][0]] == 1) {
                                    itemY -= 10 * itemList[itemIdx][1] * 10 / 52;
                                } else if (trackType[itemList[itemIdx][0]] == 2) {
                                    itemY += 10 * itemList[itemIdx][1] * 10 / 52;
                                }
                                drawImageAt(g, trapImages[itemList[itemIdx][3]], segmentX + 10 * itemList[itemIdx][1], itemY, 20);
                            } else {
                                queuedTypes[iTmp] = itemList[itemIdx][3];
                                queuedX[iTmp] = segmentX + 10 * itemList[itemIdx][1];
                                queuedY[iTmp] = 10 * itemList[itemIdx][2] + 55;
                                queuedLift[iTmp] = segmentY;
                                if (trackType[itemList[itemIdx][0]] == 1) {
                                    queuedLift[iTmp] -= 10 * itemList[itemIdx][1] * 10 / 52;
                                } else if (trackType[itemList[itemIdx][0]] == 2) {
                                    queuedLift[iTmp] += 10 * itemList[itemIdx][1] * 10 / 52;
                                }
                                iTmp++;
                            }
                        }
                    }
                }
            } while (++itemIdx != itemList.length);
            // collect visible cars and queued items, then sort them by depth
            int drawCount = 0;
            int drawCodes[] = new int[carCount * riderCount + iTmp];
            int depthKeys[] = new int[carCount * riderCount + iTmp];
            int i2 = 0;
            // carCount and riderCount must both be at least 1, since these do-while loops run once
            // before testing.
            do {
                int j = 0;
                do {
                    int xTmp = carX[i2][j] - trackPosition - 11;
                    if (xTmp < viewWidth && xTmp + 22 > 0) {
                        // Cars are encoded as group * riderCount + slot, which stays below 21 with
                        // the 7x3 tables, and items as 100 + queue index. The draw loop tells them
                        // apart by the 100 threshold, so car codes must stay under 100.
                        drawCodes[drawCount] = i2 * riderCount + j;
                        depthKeys[drawCount] = carY[i2][j];
                        drawCount++;
                    }
                    j++;
                } while (j != riderCount);
                i2++;
            } while (i2 != carCount);
            for (int j = 0; j < iTmp; j++) {
                drawCodes[drawCount] = 100 + j;
                depthKeys[drawCount] = queuedY[j];
                drawCount++;
            }
            // Builds an index order sorted by ascending depth key. Keys 80 then 60 give the order
            // 1, 0, so riders lower on the screen are drawn last and appear in front.
            int ordered[] = new int[drawCount];
            for (i2 = 0; i2 < ordered.length; i2++) {
                ordered[i2] = i2;
                for (int j = 0; j <= i2; j++) {
                    if (depthKeys[ordered[j]] >= depthKeys[i2]) {
                        iTmp = ordered[i2];
                        ordered[i2] = ordered[j];
                        ordered[j] = iTmp;
                    }
                }
            }
            int drawX;
            for (i2 = 0; i2 < ordered.length; i2++) {
                // Codes of 100 and above are queued items; the rest decode as group = code /
                // riderCount and slot = code % riderCount.
                if (drawCodes[ordered[i2]] >= 100) {
                    iTmp = drawCodes[ordered[i2]] - 100;
                    drawX = queuedX[iTmp];
                    drawImageAt(g, trapImages[queuedTypes[iTmp]], drawX, queuedY[iTmp] + queuedLift[iTmp] - scaleSize(trapImages[queuedTypes[iTmp]].getHeight()), 20);
                } else {
                    iTmp = drawCodes[ordered[i2]] / riderCount;
                    int jTmp = drawCodes[ordered[i2]] % riderCount;
                    // With isTimeTrial set, only group 0 is drawn.
                    if (!isTimeTrial || iTmp == 0) {
                        drawX = carX[iTmp][carLane[iTmp][jTmp]] - trackPosition;
                        // The vertical offset is relative to the player's front rider, so the
                        // player stays level while others rise or sink with the road.
                        int drawY = carSlopeY[iTmp][carLane[iTmp][jTmp]] - carSlopeY[0][carLane[0][0]];
                        boolean drawn = false;
                        drawImageFrame(g, riderImages[carSlope[iTmp][carLane[iTmp][jTmp]] * 10], animFrame[iTmp][carLane[iTmp][jTmp]], 24, 22, drawX,
                                drawY + carY[iTmp][carLane[iTmp][jTmp]] + carYExtra[iTmp][carLane[iTmp][jTmp]], 5);
                        // In playerMode, the slot-0 car of a group listed in categoryLeaders gets the
                        // overlay for its place (badge 7, 8 or 9 of its sprite set), and that
                        // overlay replaces the carTeam one. Each sprite set spans 10 riderImages
                        // entries.
                        if (playerMode != 0 && carLane[iTmp][jTmp] == 0) {
                            for (int category = 0; category < 3; category++) {
                                if (categoryLeaders[category] == iTmp) {
                                    drawImageFrame(g, riderImages[7 + category + carSlope[iTmp][carLane[iTmp][jTmp]] * 10], animFrame[iTmp][carLane[iTmp][jTmp]], 13, 11,
                                            drawX + 5 + 6 - 12,
                                            drawY + carY[iTmp][carLane[iTmp][jTmp]] + carYExtra[iTmp][carLane[iTmp][jTmp]] + 1 + 11 - 22, 5);
                                    drawn = true;
                                    break;
                                }
                            }
                        }
                        if (carTeam[iTmp][carLane[iTmp][jTmp]] != 0 && drawn == false) {
                            drawImageFrame(g, riderImages[carTeam[iTmp][carLane[iTmp][jTmp]] + carSlope[iTmp][carLane[iTmp][jTmp]] * 10],
                                    animFrame[iTmp][carLane[iTmp][jTmp]], 13, 11, drawX + 5 + 6 - 12,
                                    drawY + carY[iTmp][carLane[iTmp][jTmp]] + carYExtra[iTmp][carLane[iTmp][jTmp]] + 1 + 11 - 22, 5);
                        }
                        // Weather level 2 lays an overlay on every rider, alternating two frames
                        // with flickerToggle.
                        if (weather == 2) {
                            drawImageClipped(g, effectImages[14], drawX - 24, drawY + carY[iTmp][carLane[iTmp][jTmp]] + carYExtra[iTmp][carLane[iTmp][jTmp]] - 7,
                                    14 * flickerToggle, 22, 14, 6);
                        }
                        // Each effect code picks its own clip from effectImages[14]. Codes 1 and 2
                        // show only on a car's first slot, and code 1 only for its first 3 beats.
                        if (hitEffectTimer[iTmp] != 0) {
                            if (hitEffect[iTmp] == 2 && jTmp == 0) {
                                drawImageClipped(g, effectImages[14], drawX - 6,
                                        drawY + carY[iTmp][carLane[iTmp][jTmp]] + carYExtra[iTmp][carLane[iTmp][jTmp]] - 24 - 12, 24, 53, 12, 12);
                            } else if (hitEffect[iTmp] == 1 && jTmp == 0 && hitEffectTimer[iTmp] > 7) {
                                drawImageClipped(g, effectImages[14], drawX - 8, drawY + carY[iTmp][carLane[iTmp][jTmp]] + carYExtra[iTmp][carLane[iTmp][jTmp]] - 24,
                                        16 * (hitEffectTimer[iTmp] % 3), 37, 16, 16);
                            } else if (hitEffect[iTmp] == 4) {
                                drawImageClipped(g, effectImages[14], drawX - 6 - 12,
                                        drawY + carY[iTmp][carLane[iTmp][jTmp]] + carYExtra[iTmp][carLane[iTmp][jTmp]] - 21, 12 * (hitEffectTimer[iTmp] % 2), 54, 12, 20);
                            } else if (hitEffect[iTmp] == 32) {
                                drawImageClipped(g, effectImages[14], drawX - 8 - 12,
                                        drawY + carY[iTmp][carLane[iTmp][jTmp]] + carYExtra[iTmp][carLane[iTmp][jTmp]] - 16, 12 * (hitEffectTimer[iTmp] % 3), 10, 12, 12);
                            }
                        }
                        if (iTmp == 0) {
                            // The player's riders below a quarter of their maximum health get a
                            // warning icon.
                            if (carHealth[iTmp][carLane[iTmp][jTmp]] < carMaxHealth[iTmp][carLane[iTmp][jTmp]] / 4) {
                                drawImageClipped(g, effectImages[14], drawX - 6,
                                        drawY + carY[iTmp][carLane[iTmp][jTmp]] + carYExtra[iTmp][carLane[iTmp][jTmp]] - 24 - 12, 36, 53, 12, 12);
                            }
                            // The slipstream icon blinks on the player's front rider as
                            // slipstreamCounter counts down.
                            if (slipstream != 0 && jTmp == 0) {
                                drawImageClipped(g, effectImages[14], drawX - 12,
                                        drawY + carY[iTmp][carLane[iTmp][jTmp]] + carYExtra[iTmp][carLane[iTmp][jTmp]] - 24, 52, 24 * (slipstreamCounter % 2), 26, 24);
                            }
                        }
                    }
                }
            }
            // falling streaks, more of them at higher effect levels
            if (weather != 0) {
                setDrawColor(g, packRgb(192, 192, 192));
                // Streak count is 4 + weather / 2 * 12 with integer division: level 1 gives 4,
                // and levels 2 and 3 give 16.
                int q = 0;
                do {
                    if (particleY[q] >= 100) {
                        particleY[q] = -10 - (random.nextInt() & 127);
                        particleLength[q] = 20;
                        int rndX = (random.nextInt() & 255);
                        particleX[q] = rndX * viewWidth / 255 + (-particleY[q] / 20) * (carSpeed[0] / 400);
                    }
                    drawLineAt(g, particleX[q], particleY[q], particleX[q] - (carSpeed[0] / 400), particleY[q] + particleLength[q]);
                    particleY[q] += 40;
                    particleX[q] -= (carSpeed[0] / 400);
                } while (++q != 4 + weather / 2 * 12);
            }
            // With screenHeight 204 the origin is 50, and 204 - 50 - 128 - 16 = 10 is not above
            // 10, so the HUD moves up 3 pixels.
            int hudOffset = (scaleSize(screenHeight - originY) - viewHeight - lineHeight > 10) ? (scaleSize(screenHeight - originY) - viewHeight - lineHeight - 5) : -3;
            // health bars of the player's cars
            iTmp = 0;
            // One bar per rider. The front rider's badge comes from 5..7 and a follower's from
            // 2..4, chosen by rider slot.
            do {
                if (iTmp == 0) {
                    drawImageAt(g, effectImages[2 + carLane[0][iTmp] + 3], 2, 107 + hudOffset + iTmp * 7, 20);
                } else {
                    drawImageAt(g, effectImages[2 + carLane[0][iTmp]], 2, 107 + hudOffset + iTmp * 7, 20);
                }
                drawImageAt(g, effectImages[1], 26, 107 + hudOffset + iTmp * 7, 20);
                setDrawColor(g, colorGray);
                // The grey part covers lost health: with a 6000 maximum and 3000 left, w = 21
                // greys x 48..69.
                int w = 42 * (carMaxHealth[0][carLane[0][iTmp]] - carHealth[0][carLane[0][iTmp]]) / carMaxHealth[0][carLane[0][iTmp]];
                fillRectAt(g, 69 - w, 108 + hudOffset + iTmp * 7, w, 4);
            } while (++iTmp != riderCount);
            // Shows the warning icon at the height of the next item ahead.
            if (nextItemY != 0) {
                drawImageClipped(g, effectImages[14], viewWidth - 20, nextItemY - 16, 36, 0, 16, 16);
            }
            // Time trials hide the rank, since every car starts at the same spot.
            if (!isTimeTrial) {
                setDrawColor(g, 0);
                drawText(g, hudTexts[0] + ": " + (carRank[0] + 1), viewWidth - 2, 2 - originY, 24);
            }
            // speed and race time (minutes:seconds.tenths)
            drawNumber(g, carSpeed[0] / 100, viewWidth - 18, 120 + hudOffset, 1);
            drawImageClipped(g, digitImage, viewWidth - 18, 120 + hudOffset, 0, 7, 17, 7);
            // raceTimes[0] counts tenths of a second. Tenths are %10, seconds are /10 % 60
            // split into two digits, and minutes are /600. Example: 1234 shows 2:03.4.
            drawNumber(g, raceTimes[0] % 10, viewWidth - 1, 112 + hudOffset, 1);
            drawImageFrame(g, digitImage, raceTimes[0] % 10, 6, 7, viewWidth - 7, 112 + hudOffset, 0);
            drawImageClipped(g, digitImage, viewWidth - 13, 112 + hudOffset, 60, 0, 6, 7);
            drawImageFrame(g, digitImage, raceTimes[0] / 10 % 60 % 10, 6, 7, viewWidth - 19, 112 + hudOffset, 0);
            drawImageFrame(g, digitImage, raceTimes[0] / 10 % 60 / 10, 6, 7, viewWidth - 25, 112 + hudOffset, 0);
            drawImageClipped(g, digitImage, viewWidth - 31, 112 + hudOffset, 60, 0, 6, 7);
            drawImageFrame(g, digitImage, raceTimes[0] / 600, 6, 7, viewWidth - 37, 112 + hudOffset, 0);
            // The banner shows the stored distance plus one while distanceTimer runs.
            if (distanceTimer != 0) {
                int lineNum = distanceLeft + 1;
                setDrawColor(g, 0);
                drawText(g, hudTexts[1] + " " + lineNum + " km", viewWidth / 2, 20, 17);
            }
            if (endState != 0) {
                g.setColor(colorHighlight);
                // stageCityNames holds two lines per track, counted from currentLevel 1: currentLevel 3
                // reads entries 4 and 5.
                drawImageAt(g, stageImages[2], viewWidth / 2 + scaleSize(textWidth(stageCityNames[2 * (currentLevel - 1)].trim())) / 2 + 30, 10 + fontHeight() / 2 - 40, 3);
                drawText2(g, stageCityNames[2 * (currentLevel - 1)], viewWidth / 2 - 5, 10 + 0 * fontHeight() - 40, 0, 17);
                drawText2(g, stageCityNames[2 * (currentLevel - 1) + 1].trim(), viewWidth / 2, 10 + 1 * fontHeight() - 40, 0, 17);
                drawText2(g, raceMessages[2], viewWidth / 2, 10 + 2 * fontHeight(), 0, 17);
                // Until quickRace is set, the rank is recounted on every painted frame as the
                // number of the six other cars with a lower score, so a lower score ranks better.
                // Example: timeTotals[0] at 50, with two others at 40 and 45 and the rest higher,
                // shows place 3.
                if (!quickRace) {
                    carRank[0] = 0;
                    for (int other = 1; other < 7; other++) {
                        if (timeTotals[0] > timeTotals[other]) {
                            carRank[0]++;
                        }
                    }
                }
                // The final place is shown one-based, below the finish lines.
                drawText(g, hudTexts[0] + ": " + (carRank[0] + 1), viewWidth / 2, 10 + 4 * fontHeight(), 33);
                waveId = 0;
                drawTime(g, raceTimes[0], viewWidth / 2, 90);
            } else if (startSegment * 40 > carX[0][carLane[0][0]]) {
                drawText2(g, raceMessages[0], viewWidth / 2, 64, 0, 33);
            } else if (startSegment * 40 + 100 > carX[0][carLane[0][0]]) {
                drawText2(g, raceMessages[1], viewWidth / 2, 64, 0, 33);
            }
            setOrigin(0, 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Keeps a three-entry ranking with timeTotals in scoreArray[7..9] and ids in idArray[0..2], so
     * scoreArray needs at least 10 entries and i must be a valid carIds index (0..6). The entry
     * goes into the first slot it strictly beats; with lowestFirst, a time beats an empty (zero)
     * slot. If it beats none, nothing changes, and equal timeTotals land behind existing ones.
     */
    public final void insertRank(int i, int[] scoreArray, int[] idArray, boolean lowestFirst) {
        for (int j = 0; j < 3; j++) {
            // With lowestFirst set, smaller timeTotals rank first; otherwise larger ones do. Example
            // with lowestFirst: [5, 8, 12] and a new 7 gives [5, 7, 8], and 12 is dropped.
            if (lowestFirst) {
                if (scoreArray[i] > 0 && (scoreArray[7 + j] == 0 || scoreArray[i] < scoreArray[7 + j])) {
                    // Moves slots j..1 down one place, so the old slot 9 drops out before the new
                    // entry goes into slot 7 + j.
                    for (int k = 1; k >= j; k--) {
                        scoreArray[7 + k + 1] = scoreArray[7 + k];
                        idArray[k + 1] = idArray[k];
                    }
                    scoreArray[7 + j] = scoreArray[i];
                    idArray[j] = carIds[i];
                    break;
                }
            } else if (!lowestFirst) {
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

    public final void paintInfoText(Graphics graphics) {
        if (!gateScreen(graphics, 3)) return;
        // Help and about share this painter; only the banner and the text array differ.
        if (gameState == 42) {
            paintFrame(graphics, true, headerLabels[6]);
            scrollLimit = drawTextBlock(graphics, optionLabels, null, null, scrollPosition);
            return;
        }
        if (gameState == 98) {
            paintFrame(graphics, true, "\u5173\u4e8e");
            scrollLimit = drawTextBlock(graphics, aboutLabels, null, null, scrollPosition);
        }
    }

    public final void scrollByPage(boolean down, boolean up) {
        // Moves forward one text line per press, but only while the new offset stays within
        // scrollLimit.
        if (up) {
            if (scrollPosition + fontHeight() <= scrollLimit) {
                scrollPosition += fontHeight();
            }
            needsRepaint = true;
        }
        // Moving back stops at 0.
        if (down) {
            if (scrollPosition - fontHeight() >= 0) {
                scrollPosition -= fontHeight();
            } else {
                scrollPosition = 0;
            }
            needsRepaint = true;
        }
    }

    /**
     * Draws wrapped text lines shifted up by scrollY; only lines inside the viewport are painted.
     *
     * @return how far the text extends past the viewport
     */
    public final int drawTextBlock(Graphics g, String[] textLines, int[] lineFlags, int[] lineIndents, int scrollY) {
        if (dirtyClip) {
            setClipRect(g, -originX, -originY, screenWidth, screenHeight);
            dirtyClip = false;
        }

        // After paintFrame, originX is 48 and originY is 50, so lines wrap at 116 pixels and the
        // viewport is 133 pixels tall.
        int wrapWidth = scaleSize(176 - originX - 12);
        int viewportHeight = scaleSize(208 - originY - 25);
        int lineHeight = fontHeight();
        // checkFont returns 1, so the first line starts one pixel down.
        int contentTop = checkFont(font);
        int drawIndex = 0;
        int renderedHeight = 0;
        // A line is drawn only if its top lies in 0..clipHeight, which leaves room for its full
        // height; with a 12-pixel font that is 0..121.
        int clipHeight = viewportHeight - lineHeight;

        try {
            for (int i = 0; i < textLines.length; i++) {
                System.out.println("breakLines");
                String[] wrappedLines = wrapText(textLines[i], wrapWidth - 8, font);
                // With no flags, every line is left-aligned. Otherwise bit 4 aligns left, 8 aligns
                // right and 1 centres; a line with none of these bits is skipped and takes no row.
                if (lineFlags == null || (lineFlags[i] & 4) != 0) {
                    // left aligned
                    for (int j = 0; j < wrappedLines.length; j++) {
                        int y = contentTop + lineHeight * drawIndex - scrollY;
                        if (y >= 0 && y <= clipHeight) {
                            g.setColor(colorWhite);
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
                            g.setColor(colorWhite);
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
                            g.setColor(colorWhite);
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

        // Text height minus the visible height. With 20 rows of 12 pixels and a clipHeight of 121
        // this gives 119, and it is negative when everything fits.
        renderedHeight = lineHeight * drawIndex;
        renderedHeight -= clipHeight;

        if (scrollY > 0) {
            g.setColor(16711680);
        }

        return renderedHeight;
    }

    /**
     * Awards rank points per checkpoint, then adds raceTimes into timeTotals, advances the level
     * and saves. Only levels listed in pointLevels (into pointTotals) or mountainLevels (into
     * mountainTotals) get rank points. The mountain loop runs second, so a level in both lists would
     * use mountainTotals.
     */
    public final void nextStage() {
        int[] rankTotals = null;
        int[][] timePoints = null;
        // A level in neither list leaves rankTotals null, and only times are added.
        for (int i=0; i<pointLevels.length;++i) {
            if (currentLevel==pointLevels[i]) {
                rankTotals = pointTotals;
                // Row 0 pays the first three at each intermediate checkpoint and row 1 at the last
                // one. On a points level, first place earns 12 at an intermediate checkpoint and
                // 20 at the last.
                timePoints = new int[][]{{12,8,4,0,0,0,0},{20,15,10,0,0,0,0}};
                break;
            }
        }
        for (int i=0; i<mountainLevels.length;++i) {
            if (currentLevel==mountainLevels[i]) {
                rankTotals = mountainTotals;
                timePoints = new int[][]{{6,4,2,0,0,0,0},{15,10,5,0,0,0,0}};
                break;
            }
        }
        if (rankTotals!=null) {
            for (int j=0; j<checkPoints.length;++j) {
                for (int i=0; i<raceTimes.length;++i) {
                    // rank of entry i at checkpoint j; ties go to the lower index
                    int pos= 0;
                    for (int k=0; k<raceTimes.length;++k) {
                        if (k != i && (splitTimes[i][j] > splitTimes[k][j] || splitTimes[i][j] == splitTimes[k][j] && i > k))
                            pos++;
                    }
                    // With splits 50, 40 and 50, car 0 gets position 1 and car 2 gets position 2,
                    // since the tie goes to the lower index.
                    rankTotals[i]+=timePoints[j==checkPoints.length-1?1:0][pos];
                }
            }
        }
        // Every car's race time joins its season total, including the estimated times.
        for (int i=0; i<raceTimes.length;++i) timeTotals[i]+=raceTimes[i];
		// The level advances and becomes the resume point before the save.
		levelCommitted = ++currentLevel;
		saveState();
    }

    public final void paintBackground(Graphics graphics) {
        paintFrame(graphics, false, null);
    }

    public final void paintScreen(Graphics graphics, boolean useBackground) {
        paintFrame(graphics, useBackground, null);
    }

    public final void paintFrame(Graphics graphics, boolean useBackground, String banner) {
        try {
            setOrigin(0, 0);
            setDrawColor(graphics, colorWhite);
            // Clears the whole screen to white with the origin at 0, so the art is placed in
            // screen coordinates.
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            // The size of menuImages[4] places everything else: the header line sits at its bottom
            // and the right-hand art starts at its width.
            int bgHeight = menuImages[4].getHeight();
            int bgWidth = menuImages[4].getWidth();
            if (dirtyClip) {
                setClipRect(graphics, -originX, -originY, screenWidth, screenHeight);
                dirtyClip = false;
            }
            if (menuImages != null) {
                graphics.drawImage(menuImages[6], bgWidth, 0, 20);
            }
            setDrawColor(graphics, 0);
            graphics.drawLine(0, bgHeight - 1, screenWidth, bgHeight - 1);
            graphics.drawImage(menuImages[4], 0, 0, 20);
            graphics.drawImage(menuImages[2], 0, bgHeight, 20);
            if (banner == null) {
                // Without a banner the centre of the header shows menuImages[5]; with one, the
                // banner text takes its place.
                graphics.drawImage(menuImages[5], bgWidth + (screenWidth - bgWidth) / 2, bgHeight / 2, 3);
            } else {
                try {
                    drawText2(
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
                setClipRect(graphics, -originX, -originY, screenWidth, screenHeight);
                dirtyClip = false;
            }
            // Leaves the origin at (48, 50) on a 176-pixel screen, so callers draw inside a
            // 128-pixel-wide content area.
            setOrigin(screenWidth - 128, 50);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void paintMainMenu(Graphics graphics) {
        try {
            if (!gateScreen(graphics, 5)) return;
            paintScreen(graphics, true);
            if (dirtyClip) {
                setClipRect(graphics, -originX, -originY, screenWidth, screenHeight);
                dirtyClip = false;
            }
            // Row spacing is (128 - lineHeight) / 7, capped at fontHeight + 6 when above fontHeight
            // + 20. It is forced to 1 when below screenHeight / 7. Example: lineHeight 0, font 12,
            // screen 208 gives 18, then 1.
            int baseOffset = 128 - lineHeight;
            int itemHeight = baseOffset / 7;
            int startY = fontHeight();
            if (itemHeight > startY + 20) {
                itemHeight = startY + 6;
            }
            if (itemHeight < screenHeight / 7) {
                itemHeight = 1;
            }

            int i = 0;
            // The highlight bar uses the menu coordinates, while the labels are drawn at x 64 with
            // the origin added to y only.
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
                        64,
                        originY + scaleCoord(i * font.getHeight() + itemHeight),
                        20);
                i++;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void paintOptions(Graphics graphics) {
        try {
            if (!gateScreen(graphics, 6)) return;
            paintFrame(graphics, true, mainMenuLabels[4]);
            int rowStep = fontHeight() + 6;
            setDrawColor(graphics, colorHighlight);
            // optionCursor 0 highlights the second row; any other value highlights the fourth. Arrows
            // sit on both sides of the chosen row.
            if (optionCursor == 0) {
                fillRectAt(graphics, 2, fontHeight() + rowStep, screenWidth, scaleSize(fontHeight() + 1));
                drawImageAt(
                        graphics,
                        menuImages[0],
                        3,
                        fontHeight() + fontHeight() / 2 + rowStep,
                        6);
                drawImageAt(
                        graphics,
                        menuImages[1],
                        125,
                        fontHeight() + fontHeight() / 2 + rowStep,
                        10);
            } else {
                fillRectAt(graphics, 2, fontHeight() + 3 * rowStep, screenWidth, fontHeight() + 1);
                drawImageAt(
                        graphics,
                        menuImages[0],
                        3,
                        fontHeight() + fontHeight() / 2 + 3 * rowStep,
                        6);
                drawImageAt(
                        graphics,
                        menuImages[1],
                        125,
                        fontHeight() + fontHeight() / 2 + 3 * rowStep,
                        10);
            }
            setDrawColor(graphics, blackColor);
            drawText2(graphics, mainMenuLabels[7], 64, fontHeight(), 0, 17);
            drawText2(
                    graphics,
                    mainMenuLabels[8 + (musicOff == 0 ? 0 : 1)],
                    64,
                    fontHeight() + rowStep,
                    0,
                    17);
        } catch (Exception ex) {
        }
    }

    public final void paintPauseMenu(Graphics graphics) {
        try {
            if (!gateScreen(graphics, 7)) return;
            paintScreen(graphics, true);
            setDrawColor(graphics, blackColor);
            int height = fontHeight() + 1;
            setDrawColor(graphics, colorHighlight);
            // Text rows sit at y 20, 40 and 60. The bar starts one pixel above row optionCursor + 1,
            // e.g. optionCursor 1 gives 39.
            fillRectAt(graphics, 2, (optionCursor + 1) * 20 - 1, screenWidth, height);
            setDrawColor(graphics, blackColor);
            drawText2(graphics, buttonLabels[5], 64, 20, 1, 17);
            drawText2(
                    graphics,
                    new StringBuffer(String.valueOf(buttonLabels[9]))
                            .append(" ")
                            .append(buttonLabels[10 + (musicOff == 0 ? 0 : 1)])
                            .toString(),
                    64,
                    40,
                    1,
                    17);
            drawText2(graphics, buttonLabels[4], 64, 60, 1, 17);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void paintTeamSelect(Graphics graphics) {
        try {
            // The averages are worked out once for the highlighted team and kept until the cursor
            // moves.
            if (averageStats == null) {
                averageStats = new int[4];
                int i = 0;
                do {
                    averageStats[2] += paramBytes[288 + menuCursor * 3 * 4 + i * 4 + 2];
                    averageStats[1] += paramBytes[288 + menuCursor * 3 * 4 + i * 4 + 1];
                    averageStats[0] += paramBytes[288 + menuCursor * 3 * 4 + i * 4 + 0];
                    averageStats[3] += paramBytes[288 + menuCursor * 3 * 4 + i * 4 + 3];
                } while (++i != 3);
                i = 0;
                do {
                    // Stats 0 and 3 rate above 70, 60, 50 and 45 as 5..2, and the others step
                    // every 20 above 21. An average of 65 for stat 0 rates 4, and 30 for stat 1
                    // rates 2.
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

            if (!gateScreen(graphics, 8)) return;
            drawLoadingScreen(graphics, progressIndex);
            String[] lines = null;
            try {
                // Team names wrap at 150 pixels.
                lines = wrapText(teamNames[menuCursor], 150, font);
            } catch (Exception ex) {
            }
            // With a 12-pixel font, a one-line name starts at y 32 and a two-line name at 22, two
            // pixels lower than its plain lift.
            int y = 28 - lines.length * fontHeight();
            if (lines.length > 1) {
                y += 2;
            }
            graphics.drawString(headerLabels[0], screenWidth / 2, 4, 17);
            y += 16;
            for (int i = 0; i < lines.length; i++) {
                drawText2(
                        graphics,
                        lines[i].trim(),
                        screenWidth / 2,
                        y + i * fontHeight(),
                        0,
                        17);
            }
            drawText2(
                    graphics,
                    new StringBuffer(String.valueOf(captainNames[0]))
                            .append(" ")
                            .append(captainNames[1 + menuCursor])
                            .toString(),
                    screenWidth / 2,
                    48,
                    0,
                    17);
            drawText2(
                    graphics,
                    countryNames[1 + menuCursor],
                    screenWidth / 2,
                    32 + 1 * fontHeight() + 16,
                    0,
                    17);
            // The body sprite is always frames of riderImages[0], animated by teamAnimFrame.
            drawImageFrame(graphics, riderImages[0], teamAnimFrame, 24, 22, 16, 42, 5);
            // Team 0 has no overlay; the other teams use riderImages[team], as carTeam does in a
            // race.
            if (menuCursor != 0) {
                drawImageFrame(graphics, riderImages[menuCursor], teamAnimFrame, 13, 11, 16, 33, 5);
            }
            drawImageAt(
                    graphics,
                    teamImages[menuCursor],
                    screenWidth - teamImages[menuCursor].getWidth(),
                    22,
                    0);
            int labelWidth = 0;
            for (int i = 0; i < 4; i++) {
                if (textWidth(statLabels[i]) > labelWidth) {
                    labelWidth = textWidth(statLabels[i]);
                }
            }
            // Panel width is the widest label plus 40 for the bar and 11 for margins.
            int panelWidth = 9 + labelWidth + 40 + 2;
            int panelHeight = 9 + 4 * fontHeight();
            int x = (screenWidth - panelWidth) / 2;
            y = 92;
            // The two arrows sit 20 pixels outside the panel, vertically centred on it.
            drawImageAt(graphics, menuImages[0], x - 20, y + panelHeight / 2, 20);
            drawImageAt(
                    graphics,
                    menuImages[1],
                    x + panelWidth + 20,
                    y + panelHeight / 2,
                    24);
            setDrawColor(graphics, blackColor);
            fillRectAt(graphics, x, y, panelWidth, panelHeight);
            setDrawColor(graphics, colorWhite);
            fillRectAt(graphics, x + 1, y + 1, panelWidth - 2, panelHeight - 2);
            setDrawColor(graphics, blackColor);
            drawText2(
                    graphics,
                    statLabels[0],
                    x + 3,
                    y + 5 + 0 * fontHeight(),
                    0,
                    20);
            drawText2(
                    graphics,
                    statLabels[3],
                    x + 3,
                    y + 5 + 1 * fontHeight(),
                    0,
                    20);
            drawText2(
                    graphics,
                    statLabels[1],
                    x + 3,
                    y + 5 + 2 * fontHeight(),
                    0,
                    20);
            drawText2(
                    graphics,
                    statLabels[2],
                    x + 3,
                    y + 5 + 3 * fontHeight(),
                    0,
                    20);
            // Each bar starts 6 pixels after the widest label, and rows are one pixel further
            // apart than the font height.
            int barX = x + 6 + labelWidth;
            int barHeight = fontHeight() - 2;
            setDrawColor(graphics, blackColor);
            fillRectAt(graphics, barX, y + 6 + 0 * (fontHeight() - 1) + 0, 42, barHeight);
            fillRectAt(graphics, barX, y + 6 + 1 * (fontHeight() - 1) + 1, 42, barHeight);
            fillRectAt(graphics, barX, y + 6 + 2 * (fontHeight() - 1) + 2, 42, barHeight);
            fillRectAt(graphics, barX, y + 6 + 3 * (fontHeight() - 1) + 3, 42, barHeight);
            setDrawColor(graphics, 16374929);
            // Each rating point is 8 pixels. Going from 2 to 4 at animStep 3 gives 16 + 2 * 3 * 8
            // / 5 = 25 pixels.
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
        // Lines start just above the content origin set by paintFrame; the map is drawn two lines
        // further down.
        int textY = fontHeight() / 2 - 10;
        drawText2(
                graphics,
                stageCityNames[2 * currentLevel].trim(),
                59,
                textY + 0 * fontHeight(),
                0,
                17);
        drawImageAt(
                graphics,
                stageImages[2],
                64 + scaleSize(textWidth(stageCityNames[2 * currentLevel].trim())) / 2 + 5,
                textY + fontHeight() / 2,
                3);
        drawText2(
                graphics,
                stageCityNames[2 * currentLevel + 1].trim(),
                64,
                textY + 1 * fontHeight() - 2,
                0,
                17);
        setDrawColor(graphics, 0);
        // A 1-pixel black frame around the map.
        fillRectAt(
                graphics,
                64 - scaleSize(stageImages[0].getWidth()) / 2 - 1,
                textY + 2 * fontHeight() + fontHeight() / 2 - 10,
                scaleSize(stageImages[0].getWidth()) + 2,
                scaleSize(stageImages[0].getHeight()) + 2);
        drawImageAt(
                graphics,
                stageImages[0],
                64,
                textY + 2 * fontHeight() + fontHeight() / 2 - 10,
                17);
        // Levels listed in either pointLevels or mountainLevels get the arrow under the map.
        boolean awardsPoints = false;
        for (int i = 0; i < pointLevels.length; i++) {
            if (currentLevel == pointLevels[i]) {
                awardsPoints = true;
            }
        }
        for (int i = 0; i < mountainLevels.length; i++) {
            if (currentLevel == mountainLevels[i]) {
                awardsPoints = true;
            }
        }
        if (awardsPoints) {
            drawImageAt(
                    graphics,
                    arrowImages[0],
                    64 - stageImages[0].getWidth() / 2,
                    textY + 2 * fontHeight() + fontHeight() / 2 + stageImages[0].getHeight() - 10,
                    3);
        }
        // One gray pin per earlier level, so rankOffsets needs at least currentLevel rows.
        for (int i = 0; i < currentLevel; i++) {
            setDrawColor(graphics, colorGray);
            fillRectAt(
                    graphics,
                    64 - scaleSize(stageImages[0].getWidth()) / 2 + rankOffsets[i][0],
                    textY + 2 * fontHeight() + fontHeight() / 2 + rankOffsets[i][1] - 10,
                    2,
                    2);
        }
        if (stageBlinkOn) {
            drawImageAt(
                    graphics,
                    stageImages[1],
                    64 - scaleSize(stageImages[0].getWidth()) / 2 + arrowOffsets[currentLevel][0],
                    textY + 2 * fontHeight() + fontHeight() / 2 + arrowOffsets[currentLevel][1] - 10,
                    20);
        }
        graphics.setColor(255);
        drawText2(
                graphics,
                new StringBuffer(String.valueOf(distances[currentLevel]))
                        .append(" Km")
                        .toString(),
                64,
                102,
                0,
                17);
        drawText2(
                graphics,
                stageTypeNames[currentLevel],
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
            // If the player leads any category, the first such category's picture is drawn and the
            // text moves down to y 60.
            for (int i = 0; i < categoryLeaders.length; i++) {
                if (categoryLeaders[i] == 0) {
                    drawImageAt(
                            graphics,
                            teamImages[7 + i],
                            64,
                            25,
                            17);
                    y = 60;
                    break;
                }
            }
            if (dirtyClip) {
                setClipRect(graphics, -originX, -originY, screenWidth, screenHeight);
                dirtyClip = false;
            }
            graphics.setColor(0);
            drawText(
                    graphics,
                    new StringBuffer(String.valueOf(raceMessages[4])).append(": ").toString(),
                    64,
                    y,
                    17);
            // The season time total uses the same hours, minutes, seconds and tenths format as
            // formatTime.
            drawTime(graphics, timeTotals[0], 64, y + fontHeight());
            if (dirtyClip) {
                setClipRect(graphics, -originX, -originY, screenWidth, screenHeight);
                dirtyClip = false;
            }
            graphics.setColor(0);
            drawText(
                    graphics,
                    new StringBuffer(String.valueOf(hudTexts[0]))
                            .append(": ")
                            .append(carRank[0] + 1)
                            .toString(),
                    64,
                    y + 2 * fontHeight(),
                    17);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void paintEnding(Graphics graphics) {
        if (!gateScreen(graphics, 11)) return;
        paintBackground(graphics);
        setDrawColor(graphics, packRgb(234, 36, 36));
        drawText2(graphics, raceMessages[5], 64, 64, 0, 33);

        int i = 0;
        // Three rider sprites trail to the left, 26 px apart from carX[0][0], each with its own
        // frame from animFrame[0].
        do {
            drawImageFrame(
                    graphics,
                    riderImages[0],
                    animFrame[0][i],
                    24,
                    22,
                    carX[0][0] - 26 * i,
                    100,
                    5);
        } while (++i != 3);
    }

    // records: entries 0..6 belong to the players, entries 7..9 to the ids in extraIds
    public final void drawRecordList(Graphics graphics, int[] records, int[] extraIds, int mode) {
        try {
            int mainCount = 0;
            int extraCount = 0;
            int line = 0;
            int extraHeaderLines = 0;
            // Slot 0 is taken by savedTeam, so filling starts at slot 1.
            int slot = 1;
            int nextId = 0;
            int[] ids = new int[7];
            int[] values = new int[10];
            // the current player comes first, the other ids follow in order
            ids[0] = savedTeam;
            do {
                if (nextId == ids[0]) {
                    nextId++;
                }
                ids[slot] = nextId;
                nextId++;
            } while (++slot != 7);
            // Any positive total shows all seven rows; with none, the list shows only the empty
            // message.
            for (int i = 0; i < 7; i++) {
                if (records[i] > 0) {
                    mainCount = 7;
                }
                values[i] = records[i];
            }
            // extraCount counts only the positive record slots; the sort below moves them to the
            // front.
            for (int i = 7; i < 10; i++) {
                if (records[i] > 0) {
                    extraCount++;
                }
                values[i] = records[i];
            }
            if (extraCount > 0) {
                extraHeaderLines = 2;
            }
            // One title line, two lines per row and two header lines for the record slots: with
            // totals present and two records, that is 1 + 14 + 2 + 4 = 21.
            String[] lines = new String[mainCount * 2 + extraCount * 2 + extraHeaderLines + 1];
            int[] anchors = new int[mainCount * 2 + extraCount * 2 + extraHeaderLines + 1];
            int[] styles = new int[mainCount * 2 + extraCount * 2 + extraHeaderLines + 1];
            for (int i = 0; i < lines.length; i++) {
                lines[i] = "";
                anchors[i] = 4;
                styles[i] = 0;
            }
            lines[0] = messageLabels[mode];
            anchors[0] = 1;
            styles[0] = 0;
            line++;
            // times (mode 0) are ordered the other way round from the other values, and an empty
            // (zero) time goes last
            for (int i = 0; i < 7; i++) {
                // Swaps i and j whenever j should come after i, which leaves the seven entries
                // ordered. Points and mountain values come out highest first.
                for (int j = 0; j < 7; j++) {
                    if (mode == 0) {
                        if (values[i] > 0 && (values[j] == 0 || values[i] < values[j])) {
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
            // The sort swaps a copy of extraIds, so the caller's ids stay paired with its records.
            int[] callerIds = extraIds;
            extraIds = new int[3];
            System.arraycopy(callerIds, 0, extraIds, 0, 3);
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 3; j++) {
                    if (mode == 0) {
                        if (values[7 + i] > 0 && (values[7 + j] == 0 || values[7 + i] < values[7 + j])) {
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
            // Each row is a rank and team name line, followed by a right-aligned value line;
            // savedTeam's row is marked with an asterisk.
            int rank = 1;
            for (int i = 0; i < 7; i++) {
                if (mainCount > 0) {
                    if (savedTeam == ids[i]) {
                        lines[line] = rank + ": " + teamNames[ids[i]] + " *";
                    } else {
                        lines[line] = rank + ": " + teamNames[ids[i]];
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
            // A blank line and a subheading separate the all-time slots from the season list.
            if (extraHeaderLines > 0) {
                lines[line] = "";
                line++;
                lines[line] = messageLabels[mode + 3];
                anchors[line] = 1;
                styles[line] = 0;
                line++;
            }
            int extraRank = 1;
            for (int i = 0; i < extraCount; i++) {
                lines[line] = extraRank + ": " + teamNames[extraIds[i]];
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
            if (mainCount <= 0) {
                lines[0] = messageLabels[mode + 6];
                anchors[0] = 1;
                styles[0] = 1;
            }
            // The anchors act as drawTextBlock's alignment flags: 4 left, 8 right and 1 centred.
            scrollLimit = drawTextBlock(graphics, lines, anchors, styles, scrollPosition);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void drawTimeRecords(Graphics graphics) {
        if (!gateScreen(graphics, 19)) {
            return;
        }
        paintFrame(graphics, true, headerLabels[2]);
        // Times are listed with mode 0, so the lowest time ranks first and is formatted as a time.
        drawRecordList(graphics, timeTotals, timeEntries, 0);
    }

    public final void drawPointRecords(Graphics graphics) {
        if (!gateScreen(graphics, 20)) {
            return;
        }
        paintFrame(graphics, true, headerLabels[3]);
        drawRecordList(graphics, pointTotals, pointEntries, 1);
    }

    public final void drawMountainRecords(Graphics graphics) {
        if (!gateScreen(graphics, 21)) {
            return;
        }
        paintFrame(graphics, true, headerLabels[4]);
        drawRecordList(graphics, mountainTotals, mountainEntries, 2);
    }

    // Draws a number with the 6x7 digit sprites; anchor bit 1 aligns it to the right of x
    public final void drawNumber(Graphics graphics, int value, int x, int y, int anchor) {
        int rest = value;
        int divisor = 1;
        int lastDigit = 0;
        // Anchor bits 1 and 4 together move x left by 11, and bit 1 alone by 6, so the last digit
        // ends at the given x.
        if ((anchor & 4) != 0 && (anchor & 1) != 0) {
            x -= 11;
        } else if ((anchor & 1) != 0) {
            x -= 6;
        }
        // Counts digits past the first. 345 gives lastDigit 2 and divisor 100; 0 draws a single
        // digit. value must not be negative.
        while (rest >= 10) {
            rest /= 10;
            divisor *= 10;
            lastDigit++;
        }
        int digitIndex = 0;
        // Right-aligned 345 at x 158 moves x to 152 and draws 3, 4 and 5 at 140, 146 and 152.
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
            // The gameState test that follows always holds, since 0 was just assigned.
            gameState = 0;
            if (gameState == 0) {
                DataInputStream stream = openResource("/param.bin");
                // param.bin starts with a short that sizes paramBytes, followed by that many
                // bytes.
                paramBytes = new byte[stream.readShort()];
                stream.readFully(paramBytes);
                stream.close();
                System.gc();
                try {
                    Thread.sleep(20L);
                } catch (Exception ex) {
                }
                allocateImages();
                loadAllImages();
                // copyImages writes into loadingImages, so the array has to exist first.
                if (loadingImages == null) {
                    loadingImages = new Image[1];
                }
                copyImages("/loading.bin", loadingImages, 0, 1, 0);
                loadAllData();
                try {
                    soundPlayer = MidiPlayerManager.getInstance();
                } catch (Exception ex) {
                }
                // Digits come from window frame 1, and the menu art from all ten menu frames.
                digitImage = getImageAt("/window.bin", 1);
                menuImages = new Image[10];
                copyImages("/menu_bg.bin", menuImages, 0, 10, 0);
            }
        } catch (Exception ex) {
        }
        // Starts the next loading sequence from 0.
        progressIndex = 0;
    }

    public final void drawLoadingScreen(Graphics graphics, int loadTick) {
        // Progress only rises: after 45, a later 20 is ignored. 100 always draws and then resets
        // the progress to 0.
        if (loadTick != 100 && loadTick < progressIndex) {
            return;
        }
        progressIndex = loadTick;
        if (!gateScreen(graphics, 13)) {
            return;
        }
        int progress = loadTick;
        setOrigin(0, 0);
        setDrawColor(graphics, accentColor);
        fillRectAt(graphics, 0, 0, screenWidth, screenHeight);
        setDrawColor(graphics, colorWhite);
        // A white band over the middle third of the accent background.
        fillRectAt(graphics, 0, scaleSize(screenHeight / 3), scaleSize(screenWidth), scaleSize(screenHeight / 3));
        boolean alloc = false;
        if (loadingImages == null) {
            loadingImages = new Image[1];
            alloc = true;
        }
        // The loading frame is copied again on every call, so it is present even after
        // loadingImages is replaced.
        copyImagesChecked("/loading.bin", loadingImages, 0, 1, 0, alloc);
        int centerY = screenHeight / 2;
        if (progress > 100) {
            progress = 100;
        }
        if (loadingImages != null) {
            graphics.drawImage(loadingImages[0], (screenWidth - loadingImages[0].getWidth()) / 2, centerY, 6);
            setDrawColor(graphics, accentColor);
            // Two 1-pixel lines grow from opposite sides; at 50 on a 176-pixel screen each is 88
            // pixels.
            graphics.fillRect(0, centerY + loadingImages[0].getHeight() / 2 - 2, screenWidth * progress / 100, 1);
            graphics.fillRect(screenWidth - screenWidth * progress / 100, centerY - loadingImages[0].getHeight() / 2 + 2,
                    screenWidth * progress / 100, 1);
        }
        setDrawColor(graphics, blackColor);
        drawText(graphics, buttonLabels[12], scaleSize(screenWidth / 2),
                scaleSize(centerY - font.getHeight() / 2), 17);
        try {
            Thread.sleep(1L);
        } catch (Exception ex) {
        }
        System.gc();
        // Resets for the next sequence once the load is complete.
        if (loadTick == 100) {
            progressIndex = 0;
            return;
        }
        progressIndex = loadTick;
    }

    public static final void drawTime(Graphics g, int time, int x, int y) {
        // Centred horizontally on x, with the top at y.
        drawText(g, formatTime(time), x, y, 17);
    }

    public static final String formatTime(int time) {
        StringBuffer sb = new StringBuffer();
        // Counts are tenths, so 36000 is an hour and 600 a minute. For example, 1234 gives
        // 02:03:4, and the hour field appears only when it is non-zero.
        if ((time / 36000) != 0) {
            sb.append(time / 36000);
            sb.append(':');
            time %= 36000;
        }

        // Pads minutes and seconds to two digits.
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
            // Frames are laid out in rows. A 72-pixel-wide sheet with 24-pixel frames holds 3 per
            // row, so frame 4 is cut from (24, 22).
            int framesPerRow = scaleSize(img.getWidth()) / frameWidth;
            // Bit 1 centres x, bit 2 centres y, and bit 4 anchors y at the bottom.
            if ((anchor & 1) != 0) {
                x = x - (frameWidth / 2);
            }
            if ((anchor & 2) != 0) {
                y = y - (frameHeight / 2);
            } else if ((anchor & 4) != 0) {
                y = y - frameHeight;
            }
            if (x < viewWidth || x + frameWidth > 0 || y + frameHeight > 0 || y < frameHeight) {
                drawImageClipped(g, img, x, y, aFrame % framesPerRow * frameWidth, aFrame / framesPerRow * frameHeight, frameWidth, frameHeight);
            }
        } catch (Exception ex) {
            // Ignore
        }

    }

    public static final void drawImageClipped(Graphics g, Image img, int x, int y, int sx, int sy, int w, int h) {
        try {
            // The source rectangle (sx, sy, w, h) is shown at (x, y).
            x = scaleCoord(x);
            y = scaleCoord(y);
            sx = scaleCoord(sx);
            sy = scaleCoord(sy);
            w = scaleCoord(w);
            h = scaleCoord(h);
            // Images entirely left or right of the screen are skipped.
            if ((originX) + x < screenWidth && (originX) + x > 0 - img.getWidth()) {
                // Clips to the destination rectangle and shifts the image by -sx and -sy, so only
                // the source rectangle shows. The narrowed clip is flagged for the next helper to
                // undo.
                setClipRect(g, x, y, w, h);
                g.drawImage(img, (originX) + x - sx, (originY) + y - sy, Graphics.LEFT | Graphics.TOP);

                dirtyClip = true;
            }
        } catch (Exception ex) {
            // Ignore
        }

    }

    public static final void drawImageAt(Graphics g, Image img, int x, int y, int anchor) {
        if (g != null && img != null) {
            x = x * 128 / 128;
            y = y * 128 / 128;
            // setClipRect adds originX and originY, so passing their negatives restores a clip
            // covering the whole screen.
            if (dirtyClip) {
                setClipRect(g, -originX, -originY, screenWidth, screenHeight);
                dirtyClip = false;
            }
            g.drawImage(img, originX + x, originY + y, anchor);
        }
    }

    public static final void fillRectAt(Graphics g, int x, int y, int w, int h) {
        if (g != null) {
            if (dirtyClip) {
                setClipRect(g, -originX, -originY, screenWidth, screenHeight);
                dirtyClip = false;
            }

            // All four values pass through scaleCoord, and the origin is added to the position
            // only.
            g.fillRect(originX + scaleCoord(x),
                    originY + scaleCoord(y),
                    scaleCoord(w),
                    scaleCoord(h));
        }
    }

    public static final void drawLineAt(Graphics g, int x1, int y1, int x2, int y2) {
        if (g != null) {
            if (dirtyClip) {
                setClipRect(g, -originX, -originY, screenWidth, screenHeight);
                dirtyClip = false;
            }
            x1 = x1 * 128 / 128;
            y1 = y1 * 128 / 128;
            x2 = x2 * 128 / 128;
            y2 = y2 * 128 / 128;
            // Coordinates are relative to originX and originY.
            g.drawLine(originX + x1, originY + y1, originX + x2, originY + y2);
        }
    }

    private final void drawDoubleLine(Graphics g, int x1, int y1, int x2, int y2) {
        if (g != null) {
            if (dirtyClip) {
                setClipRect(g, -originX, -originY, screenWidth, screenHeight);
                dirtyClip = false;
            }
            x1 = x1 * 128 / 128;
            y1 = y1 * 128 / 128;
            x2 = x2 * 128 / 128;
            y2 = y2 * 128 / 128;
            // Draws two lines one pixel apart, so road lines are 2 pixels thick.
            g.drawLine(originX + x1, originY + y1 - 1, originX + x2, originY + y2 - 1);
            g.drawLine(originX + x1, originY + y1, originX + x2, originY + y2);
        }
    }

    public static final int scaleCoord(int i) {
        // Multiplies by 128 and divides by 128, which gives i back whenever the product fits in an
        // int.
        return i * 128 / 128;
    }

    public static final int scaleSize(int i) {
        // Same arithmetic as scaleCoord, used for sizes rather than positions.
        return i * 128 / 128;
    }

    public static final int textWidth(String str) {
        // Measured with the shared font, whatever Graphics will draw it.
        return font.stringWidth(str);
    }

    public static final int fontHeight() {
        return font.getHeight();
    }

    public static final void drawText(Graphics g, String str, int x, int y, int anchor) {
        // Always scales the position before adding the origin.
        drawTextScaled(g, str, x, y, anchor, true);
    }

    public static final void drawTextScaled(Graphics g, String str, int x, int y, int anchor, boolean scale) {
        if (g != null && str != null) {
            // With scale false the position is used as given. paintCommands uses that form after
            // resetting the origin.
            if (scale) {
                x = scaleCoord(x);
                y = scaleCoord(y);
            }
            g.drawString(str, originX + x, originY + y, anchor);
        }
    }

    public static final void drawText2(Graphics g, String text, int x, int y, int width, int anchor) {
        try {
            // Skips null text and prints any drawing exception instead of passing it on.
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
     * rewritten in place to screen coordinates; passing them in again would add originX and originY a
     * second time.
     */
    public final void fillTriangles(Graphics g, int[] x, int[] y) {
        if (dirtyClip) {
            setClipRect(g, -originX, -originY, screenWidth, screenHeight);
            dirtyClip = false;
        }

        // Adds the origin to every point before filling.
        for (int i = 0; i < x.length; i++) {
            x[i] = scaleCoord(x[i]);
            x[i] += originX;
        }
        for (int i = 0; i < y.length; i++) {
            y[i] = scaleCoord(y[i]);
            y[i] += originY;
        }
        g.setColor(g.getColor() | 0xFF000000);
        // Each triangle joins point 0 with two neighbouring points, so four points give two
        // triangles.
        for (int i = 1; i < x.length - 1; i++) {
            g.fillTriangle(x[0], y[0], x[i], y[i], x[i + 1], y[i + 1]);
        }
    }

    public static final void setClipRect(Graphics g, int x, int y, int w, int h) {
        if (g != null) {
            // Takes origin-relative coordinates, like the other helpers.
            g.setClip(originX + x, originY + y, w, h);
        }
    }

    public static final boolean rectsOverlap(int[] rect1, int[] rect2) {
        // Boxes are {left, top, right, bottom} with inclusive edges, so boxes that only touch
        // count as overlapping.
        if ((rect1[0] <= rect2[2])
                && (rect1[1] <= rect2[3])
                && (rect1[2] >= rect2[0])
                && (rect1[3] >= rect2[1])) {
            return true;
        }
        return false;
    }

    public final void releaseMemory() {
        // Asks the runtime to collect garbage, as compactMemory does.
        System.gc();
    }

    public final void compactMemory() {
        System.gc();
    }

    /**
     * Every call first stops all players and waits 100 ms. Something new plays only while
     * musicOff is 0 and id is not 0. A num of 0 passes a count of 1; any other num passes -1.
     */
    public final void playSound(int id, int num) {
        try {
            musicLoop = 0;
            System.gc();
            // Stops whatever plays, even when nothing new follows.
            soundPlayer.releasePlayers();
            Thread.sleep(100L);

            if (musicOff == 0 && id != 0) {
                musicLoop = num;
                int soundID = 0;
                int[] tracks = {0, 1, 2, 3, 4, 5};
                // ids 1..8 pick a random track 0..5. id 9 keeps track 0, 10 plays 9, 12 plays 6,
                // 14 plays 7 and 15 plays 8. 11, 13 and any other id play nothing.
                switch (id - 1) {
                    case 0:
                        // The remainder lies in -5..5, so Math.abs keeps the index inside tracks.
                        soundID = tracks[Math.abs(new Random().nextInt() % tracks.length)];
                        break;
                    case 1:
                        soundID = tracks[Math.abs(new Random().nextInt() % tracks.length)];
                        break;
                    case 2:
                        soundID = tracks[Math.abs(new Random().nextInt() % tracks.length)];
                        break;
                    case 3:
                        soundID = tracks[Math.abs(new Random().nextInt() % tracks.length)];
                        break;
                    case 4:
                        soundID = tracks[Math.abs(new Random().nextInt() % tracks.length)];
                        break;
                    case 5:
                        soundID = tracks[Math.abs(new Random().nextInt() % tracks.length)];
                        break;
                    case 6:
                        soundID = tracks[Math.abs(new Random().nextInt() % tracks.length)];
                        break;
                    case 7:
                        soundID = tracks[Math.abs(new Random().nextInt() % tracks.length)];
                        break;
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

                // soundID -1 means stop only.
                if (soundID != -1) {
                    if (musicLoop == 0) {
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
     * musicOff check in playSound, which then only stops the players.
     */
    public final void toggleMusic() {
        musicOff = musicOff == 0 ? 1 : 0;
        musicLoop = 0;
        // In the pause menu only the flag flips, so the paused race music is not replaced by the
        // menu sound.
        if (gameState != 13) {
            playSound(10, musicOff);
        }
    }

    public final void pauseRace() {
        // State 12 sets the pause labels and passes control to state 13 on the next loop.
        gameState = 12;
        scrollOffset = 0;
        optionCursor = 0;
        // The race music stops while paused.
        if (soundPlayer != null) {
            soundPlayer.releasePlayers();
        }
    }

    public final void paint(Graphics g2) {
        try {
            // No Graphics means nothing can be drawn.
            if (g2 == null) {
                return;
            }

            // Every case calls a paint method with a real Graphics, so gateScreen lets it draw
            // straight away. Ids without a case draw nothing.
            switch (screenId) {
                case 0:
                case 1:
                    paintFadeTransition(g2);
                    break;
                case 2:
                    paintRace(g2);
                    break;
                case 3:
                    paintInfoText(g2);
                    break;
                case 5:
                    paintMainMenu(g2);
                    break;
                case 6:
                    paintOptions(g2);
                    break;
                case 7:
                    paintPauseMenu(g2);
                    break;
                case 8:
                    paintTeamSelect(g2);
                    break;
                case 9:
                    paintLevelInfo(g2);
                    break;
                case 10:
                    paintScoreScreen(g2);
                    break;
                case 11:
                    paintEnding(g2);
                    break;
                case 12:
                    paintRecordMenu(g2);
                    break;
                case 13:
                    drawLoadingScreen(g2, progressIndex);
                    break;
                case 14:
                    drawTitleFade(g2, progressIndex);
                    break;
                case 15:
                    drawLoadingBar(g2, progressIndex);
                    break;
                case 16:
                    drawWipe(g2, progressIndex);
                    break;
                case 18:
                    paintModeSelect(g2);
                    break;
                case 19:
                    drawTimeRecords(g2);
                    break;
                case 20:
                    drawPointRecords(g2);
                    break;
                case 21:
                    drawMountainRecords(g2);
                    break;
                case 22:
                    drawSplash(g2);
                    break;
                case 23:
                    drawLogo(g2);
                    break;
                case 24:
                    fillFade(g2);
                    break;
                default:
                    break;
            }

            // The soft key strip is drawn last, over every screen.
            paintCommands(g2);
        } catch (Exception ex) {
            // Ignore
        }
    }

    public final void showNotify() {
        // Clears the key flags so keys held while the screen was needsRepaint do not stay pressed.
        clearKeyFlags();
    }

    public final void hideNotify() {
        // Any key held while hidden is dropped, and a repaint is requested for the return.
        clearKeyFlags();
        needsRepaint = true;
        // When needsRepaint during state 9 with endState 0, the game leaves for state 12.
        if (gameState == 9 && endState == 0) {
            pauseRace();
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

        // Remembers which screen to draw, so paint can call the same method back.
        screenId = next;
        repaint();
        // serviceRepaints blocks until paint has run, so when gateScreen returns false the screen
        // is already drawn.
        serviceRepaints();
        return false;
    }

    public final void paintCommands(Graphics g) {
        try {
            // With no labels the strip is not drawn at all.
            if (leftCommand == null && rightCommand == null) return;

            setOrigin(0, 0);
            // Resets the origin and clip so the strip is not cut by a narrower clip set earlier.
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0x999999);
            // A 16 px strip along the bottom edge, with the labels on the screenHeight baseline.
            g.fillRect(0, screenHeight-16, screenWidth, 16);
            setDrawColor( g, blackColor );
            // rightCommand's label goes on the left and leftCommand's on the right.
            if (rightCommand != null)
                drawTextScaled(g, rightCommand.getLabel(), 5, screenHeight, Graphics.LEFT|Graphics.BASELINE, false);
            if (leftCommand != null)
                drawTextScaled(g, leftCommand.getLabel(), screenWidth-5, screenHeight, Graphics.RIGHT|Graphics.BASELINE, false);
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Every later helper call adds these two values to its coordinates.
     */
    public final void setOrigin(int x, int y) { originX = x; originY = y; }

    /** Font compatibility: verify fonts can be created and queried */
    public static final int checkFont(Font f) {
        // Always returns 1; drawTextBlock uses that as the top margin.
        f.getHeight();
        f.getBaselinePosition();
        return 1;
    }

    public final Image[] loadImages(String s) {
        Image[] temp = null;
        byte[] buffer = null;

        DataInputStream d = null;

        try {

            // File layout: an int count, then for each frame an int length followed by that many
            // image bytes.
            d = new DataInputStream( getClass().getResourceAsStream(s) );
            temp = new Image[d.readInt()];

            for(int i = 0; i < temp.length; i++) {
                buffer = new byte[d.readInt()];

                // A zero-length entry leaves that frame null.
                if(buffer.length > 0) {
                    d.readFully(buffer);
                	temp[i] = Image.createImage(buffer, 0, buffer.length);
				}
                // Each frame read advances loadIndex and redraws the loading bar.
                drawLoadingBar( graphics, loadIndex++ );
            	Thread.sleep(1L);
        	}

            d.close();
            return temp;

        } catch (Exception ex) { }
        // Any read or decode failure returns null, so that imageTable slot stays empty.
        return null;
    }


    public final int findImageIndex( String s ) {
        // Linear search, returning -1 for a name not in the table.
        for ( int i = 0; i < imageResourceNames.length; i++ ) if ( s.equals( imageResourceNames[i] ) ) return i;
        return -1;
    }

    public final int findDataIndex( String s ) {
        for ( int i = 0; i < dataResourceNames.length; i++ ) if ( s.equals( dataResourceNames[i] ) ) return i;
        return -1;
    }

    public final Image getCycleImage(int s) {
        try {
            // Frame s of the cycle file, or null.
            return getImageAt( "/cycle.bin", s );
        } catch (Exception e) {
            return null;
        }
    }

    public final void copyImages( String s, Image[] array, int offset, int max, int pos ) {
        // Always passes true as the last argument.
        copyImagesChecked( s, array, offset, max, pos, true );
    }

    public final void copyImagesChecked( String s, Image[] array, int offset, int max, int pos, boolean check ) {
        try {
            // Copies max - offset frames, from slot offset of the file into array from pos. Window
            // frames 3..8 with pos 2 fill entries 2..7.
            int index = findImageIndex(s); int j = 0;
            for ( int i = offset; i < max; ++i ) {
                // The first failure, such as a missing file or the end of either array, stops the
                // copy and leaves the rest unchanged.
                array[pos + j] = imageTable[index][offset + j];
                j++;
            }
        } catch (Exception e) {
        }
    }

    public final Image getImageAt( String s, int off ) {
        Image i = null;
        try {
            // Returns null for an unknown name or an index outside the file.
            i = imageTable[ findImageIndex(s) ][off];
        } catch (Exception e) {
        }
        return i;
    }

    public final DataInputStream openByteStream( String s ) {
        DataInputStream dis = null;
        int i = findDataIndex(s);

        try {
            // Each call reads from the start of the stored bytes. An unknown name gives null.
            dis = new DataInputStream( new ByteArrayInputStream( byteTable[i] ) );
        } catch (Exception e) {
        }
        return dis;
    }

    public final DataInputStream openResource(String s) {
        DataInputStream dis = null;
        try {
            // Reads straight from the packaged resource, unlike openByteStream.
            dis = new DataInputStream( getClass().getResourceAsStream( s ) );
        } catch (Exception ex) {
        }
        return dis;
    }

    public final byte[] readResourceBytes(String s) {
        byte[] temp = null;
        try {
            InputStream baseInputStream = getClass().getResourceAsStream(s);
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            // Reads one byte at a time until read returns -1.
            int ch = baseInputStream.read();
            while( ch >= 0 ) {
                byteStream.write(ch);
                ch = baseInputStream.read();
            }
            temp = byteStream.toByteArray();
            byteStream.close();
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
                    // Creates the record store if it does not exist yet.
                    RecordStore rs = openRecord("TOURDEFRANCE");
                    try
                    {
                        // Record 1 holds the whole save.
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
                // A fresh zero-filled buffer reads every field as 0.
                DataInputStream inputStream = new DataInputStream(new ByteArrayInputStream(data));

                // Field order and widths must match saveState exactly: four ints, three sets of
                // ten ints, then nine bytes, 145 bytes in all.
                difficulty = inputStream.readInt();
                musicOff = inputStream.readInt();

                levelCommitted = inputStream.readInt();
                savedTeam = inputStream.readInt();


                for (int i = 0; i < timeTotals.length; i++)
                {
                    timeTotals[i] = inputStream.readInt();
                }

                for (int i = 0; i < pointTotals.length; i++)
                {
                    pointTotals[i] = inputStream.readInt();
                }

                for (int i = 0; i < mountainTotals.length; i++)
                {
                    mountainTotals[i] = inputStream.readInt();
                }

                // The mountainEntries values are stored as single bytes, so only -128..127 come back
                // unchanged after a save and load.
                for (int i = 0; i < 3; i++)
                {
                    // Team ids are stored as single bytes, the same width saveState writes.
                    timeEntries[i] = inputStream.readByte();
                }

                for (int i = 0; i < 3; i++)
                {
                    pointEntries[i] = inputStream.readByte();
                }

                for (int i = 0; i < 3; i++)
                {
                    mountainEntries[i] = inputStream.readByte();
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

    public static final void saveState()
    {
        try
        {
            // Opens, or creates, the same store that loadState reads.
            RecordStore store = openRecord("TOURDEFRANCE");
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream outputStream = new DataOutputStream(byteArrayOutputStream);


            // Writes the fields in the order loadState reads them back.
            outputStream.writeInt(difficulty);
            outputStream.writeInt( musicOff );

            outputStream.writeInt(levelCommitted);
            outputStream.writeInt(savedTeam);



            for (int i = 0; i < timeTotals.length; i++)
            {
                outputStream.writeInt(timeTotals[i]);
            }

            for (int i = 0; i < pointTotals.length; i++)
            {
                outputStream.writeInt(pointTotals[i]);
            }

            for (int i = 0; i < mountainTotals.length; i++)
            {
                outputStream.writeInt(mountainTotals[i]);
            }

            for (int i = 0; i < 3; i++)
            {
                outputStream.writeByte(timeEntries[i]);
            }

            for (int i = 0; i < 3; i++)
            {
                outputStream.writeByte(pointEntries[i]);
            }

            for (int i = 0; i < 3; i++)
            {
                outputStream.writeByte(mountainEntries[i]);
            }

            outputStream.flush();
            byte [] data = byteArrayOutputStream.toByteArray();

            // setRecord fails with InvalidRecordIDException when record 1 does not exist yet.
            // addRecord then creates it, and the first record of a store gets id 1.
            try
            {
                // update the record #1
                store.setRecord( 1, data, 0, data.length );
            }
            catch ( InvalidRecordIDException e )
            { // if update failed, try add
                store.addRecord( data, 0, data.length );
            }

            // Closing the store after each save keeps no record store open between saves.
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

    public static final void resetProgress(boolean includingCar)
    {
        // Clearing levelCommitted alone ends the resumable season, while totals and records
        // remain.
        levelCommitted = 0;
        if (includingCar)
        {
            savedTeam = 0;
            carIds[0] = 0;
            // Clears only entries 0..6 of each totals array; record slots 7..9 stay.
            for (int i = 0; i < 7; i++)
                timeTotals[i] = 0;
            for (int i = 0; i < 7; i++)
                pointTotals[i] = 0;
            for (int i = 0; i < 7; i++)
                mountainTotals[i] = 0;
        }
    }

    public static final RecordStore openRecord(String name) throws RecordStoreException
    {
        // true creates the store when it is missing.
        return RecordStore.openRecordStore(name, true);
    }

    public final void setCommandLabel(int position, String label)
    {
        // Position 0 is the left slot and position 1 the right. A Command is replaced only when
        // the label text changes.
        if (position == 0)
        {
            if (label == null)
            {
                if (leftCommand != null)
                {
                    leftCommand = null;
                }
            }
            else if (leftCommand == null)
            {
                // Command type 1 with priority 1 for the left slot, and type 1 with priority 2 for
                // the right.
                leftCommand = new Command(label, 1, 1);
            }
            else if (!leftCommand.getLabel().equals(label))
            {
                leftCommand = new Command(label, 1, 1);
            }
        }
        else if (position == 1)
        {
            if (label == null)
            {
                if (rightCommand != null)
                {
                    rightCommand = null;
                }
            }
            else if (rightCommand == null)
            {
                rightCommand = new Command(label, 1, 2);
            }
            else if (!rightCommand.getLabel().equals(label))
            {
                rightCommand = new Command(label, 1, 2);
            }
        }
        // Every call sleeps 100 ms, so a state change that sets two labels pauses about 200 ms.
        System.gc();
        try
        {
            Thread.sleep(100L);
        }
        catch (Exception e)
        {
        }

        // Drops every key bit, so a key still held must be pressed again to count.
        clearKeyFlags();
    }

    public final int takeKeyFlags()
    {
        // Returns the mask as it was, including soft-key bits that are removed from keyStates
        // right after.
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
        // Clears every key bit at once.
        keyStates = 0;
    }

    /**
     * Returns the graphics of the offscreen buffer, creating the buffer
     * and the default font on first use.
     * @return Graphics object of the screen
     */
    public final Graphics getGraphics() {
        // Created on first use at screenWidth by screenHeight, so the screen size must be set
        // before this is called.
        if (offscreenImage == null)
            offscreenImage = Image.createImage(screenWidth, screenHeight);

        Graphics g = offscreenImage.getGraphics();
        if (g != null) {
            if (font == null)
                font = Font.getDefaultFont();
            // Every Graphics handed out draws with the shared font.
            g.setFont(font);
        }
        return g;
    }


    public final void keyPressed(int keyCode) {
        // Key codes are converted before both the sequence match and the bit mask.
        keyCode = cycle.minisoyoKeyConvert(keyCode);
        try {

            // << for KONAMI code check
            if ( lastKeyCode!=keyCode ) { // only on a new key, not a repeated one
                lastKeyCode = keyCode;
                // Compares each new key with the konamiCode entry at the current position.
                keyHistory[keyHistoryIndex] = keyCode;
                // Pressing the pound key, 5, 6 and the star key in order sets konamiDone; the
                // fourth key completes it.
                if ( keyHistory[keyHistoryIndex] == konamiCode[keyHistoryIndex] ) {
                    if ( ++keyHistoryIndex >= konamiCode.length ) { // >= length then done.
                        konamiDone = true;
                        keyHistoryIndex = 0;
                    }
                } else {
                    // A wrong key restarts the match, and is not itself tested as the first key of
                    // the sequence.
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
        // Uses the same conversion as keyPressed, so each press and its release clear the same
        // bit.
        keyCode = cycle.minisoyoKeyConvert(keyCode);
        try {

            //////////////////////////////////////////////////////////////////////////
            setKeyFlag( keyCode, false );
            //////////////////////////////////////////////////////////////////////////
        } catch ( Exception e ) {
        }
    }

    private final void setKeyFlag( int keyCode, boolean isDown ) {

            // Digits 1 and 3 set two bits each: 1 sets up and 4, and 3 sets up and 6.
            switch ( keyCode) {
                // Soft keys -22 and -21 set their bits only on press, and takeKeyFlags removes the
                // bits after one read.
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
                // The pound and star keys share bits with the soft keys, but clear them on
                // release.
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
                        int gameAction = cycle.minisoyoGameAction(keyCode);
                        // Game actions use the bits above 0x800, so they never clash with the
                        // digit keys.
                        switch (gameAction) {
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
        // Stores the frame so paint can pass it back.
        progressIndex = frame;
        if (!gateScreen(g, 14)) return;

        // Tiles are drawn only while frame is below titleFadeFrames; the screen is cleared
        // to white only on frame 0.
        if (frame < titleFadeFrames) {
            // With a 204-pixel screen the offset is 3, which spreads the upper and lower groups
            // apart by that much each way.
            int offsetY = screenHeight / 60;
            if (frame == 0) {
                setDrawColor(g, colorWhite);
                g.fillRect( 0, 0, screenWidth, screenHeight);
            }
            // The top group is cleared only on frame 0, and draws its erasable cells only then.
            drawTiles( g, mapDataA, (screenWidth - 160) / 2, (screenHeight - 20 - 10) / 2 - offsetY, 1, 1, menuColors, frame == 0, true);
            drawTiles( g, mapDataB, 0, 0, 1, 1, titleColors, true, false);
            drawTiles( g, mapDataB, 0, 208 - 10, 1, 1, titleColors, true, true);
            drawTiles( g, mapDataC, (screenWidth - barWidth) / 2, (screenHeight + 30 - 10) / 2 + offsetY, 1, 0, textColors, true, true);
        }
    }

    public final boolean drawLoadingBar(Graphics g, int i) {
        // Stores the step so paint can pass it back.
        progressIndex = i;

        // Columns that fit with at least 10 px spare on each side. For screenWidth 176, blockSize 2,
        // blockGap 2: columns = 156 / 4 = 39 and x = (176 - 156) / 2 = 10, so the bar holds 156
        // steps.
        int columns = (screenWidth - 20) / (blockSize + blockGap);
        int x = (screenWidth - columns * (blockSize + blockGap)) / 2;
        int offsetY = screenWidth / 60;

        // Past the last square the bar reports done and draws nothing; loadAllImages stops calling
        // it then.
        if (i > columns * 4) return true;
        // Done is tested before the Graphics, so a null Graphics still ends the loop at the right
        // step.
        if (!gateScreen(g, 15)) return false;

        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);

        g.setColor(0xFFFF00);
        g.drawString("\u8f7d\u5165...", screenWidth >> 1, 100, Graphics.HCENTER | Graphics.TOP);

        setDrawColor( g, 0xFF9900 );

        for (int column = 0; column <= i / 4; column++) {
            // The bar sits in the lower part of the screen, centred in the space below the text.
            int y = (screenHeight + 30 - 10) / 2 + offsetY + 10;
            y += (screenHeight - 15 - y - (blockSize + blockGap) * 4) / 2;
            for (int row = 0; row < 4; row++) {
                g.fillRect(x, y, blockSize, blockSize);
                y += blockGap + blockSize;
                // Stops after square i, counting from 1, so step 0 and step 1 both show one square
                // and step 5 shows five.
                if ((column * 4 + row + 1) >= i) return false;
            }
            x += blockGap + blockSize;
        }
        return false;
    }

    public final void drawSplash(Graphics g) {
        try {
            // With a null Graphics this defers to paint.
            if (!gateScreen(g, 22)) return;
            g.setColor(colorWhite);
            g.fillRect( 0, 0, screenWidth, screenHeight);
            // A null splash leaves a plain white screen.
            if (splashImage != null)
                g.drawImage(splashImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
        catch (Exception e) {
            e.printStackTrace ();
        }
    }

    public final void fillFade( Graphics g ) {
        if ( !gateScreen( g, 24 ) ) return;
        // Graphics.setColor with separate channels throws IllegalArgumentException above 255, so
        // progressIndex must stay at 25 or below here.
        g.setColor( 10 * progressIndex , 10 * progressIndex , 10 * progressIndex );
        // Each step adds 10 to all three channels, so step 10 gives the grey 100, 100, 100.
        g.fillRect( 0, 0, screenWidth, screenHeight );
    }

    public final void drawLogo(Graphics g) {
        try {
            // With a null Graphics this defers to paint.
            if (!gateScreen(g, 23)) return;
            g.setColor( colorWhite );
            g.fillRect( 0, 0, screenWidth, screenHeight);
            if (logoImage != null)
                g.drawImage(logoImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
        catch (Exception e) {
            e.printStackTrace ();
        }
    }

    public final void drawWipe(Graphics g, int frame) {
        progressIndex = frame;
        if (!gateScreen(g, 16)) return;

        // White is set first, so every fill below paints white.
        setDrawColor( g, colorWhite );
        int x = (screenWidth - cartImage.getWidth()) / 2,
        y = (screenHeight - cartImage.getHeight()) / 2;

        g.fillRect(0, 0, screenWidth, screenHeight);
        x = (screenWidth - cartImage.getWidth()) / 2;
        y = (screenHeight - cartImage.getHeight()) / 2;

        // cartImage sits in the centre of the screen.
        g.drawImage(cartImage, x, (screenHeight - cartImage.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);

        // The banner slides right 4 pixels per frame, starting with its right edge at the cart's
        // left edge.
        g.drawImage(bannerImage, (x - bannerImage.getWidth() + (frame << 2)), y, Graphics.LEFT | Graphics.TOP);

        // Everything to the right of the banner's leading edge is whited out, so the cart is
        // revealed from left to right.
        g.fillRect(x + (frame << 2), y, screenWidth + 10, cartImage.getHeight());

        // The side margins and the area below are whited out, so only the cart's rectangle shows.
        g.fillRect(0, y, x, cartImage.getHeight());
        g.fillRect(screenWidth - x, y, x, cartImage.getHeight());

        g.fillRect(0, y + cartImage.getHeight(), screenWidth, screenHeight - y);
    }

    public final void drawTiles( Graphics g, byte[][] mapData, int x, int y, int w, int h, int[] palette, boolean showAll, boolean resetMap) {
        // Every row must be at least as long as row 0.
        for (int iY = 0; iY < mapData.length; iY++) {
            for (int iX = 0; iX < mapData[0].length; iX++) {
                if (mapData[iY][iX] < 0) continue;
                // With showAll false, only the upper half of the palette is drawn.
                if (!showAll  && (mapData[iY][iX] < (palette.length / 2))) continue;
                setDrawColor( g, palette[mapData[iY][iX]] );
                // Each cell is a w by w square on a pitch of w + h; with 1 and 1 that is 1-pixel
                // dots every 2 pixels.
                g.fillRect(x + (iX * (w + h)),  y + (iY * (w + h)), w, w);
                // With resetMap, cells using the upper half of the palette are drawn once and then
                // set to -1.
                if (resetMap && (mapData[iY][iX] >= (palette.length / 2)))
                    mapData[iY][iX] = -1;
            }
        }
    }

    public static final int packRgb( int r, int g, int b ) {
        // Masks each channel to 8 bits before packing, so 256 would wrap to 0. For example, (255,
        // 255, 100) gives 0xFFFF64.
        return ( r & 255 ) << 16 | ( g & 255 ) << 8 | ( b & 255 );
    }

    public static final int packArgb ( int a, int r, int g, int b ) { // <alpha, r, g, b>, alpha is ignored
        // Same packing as packRgb.
        return ( r & 255 ) << 16 | ( g & 255 ) << 8 | ( b & 255 );
    }

    public final String[] wrapText(String s, int wrapWidth, Font font) {
        // Strings shorter than wrapWidth / 20 + 1 characters are returned whole without measuring:
        // with 142 that is 8 characters.
        if (s.length() < (wrapWidth / 20) + 1) {
            return new String[] { s };
        }

        int length = s.length() - 1;
        int position = 0;
        // Collects one string per output line.
        Vector strings = new Vector(10);
        String finalStrings[];

        while (position <= length) {
            StringBuffer sb = new StringBuffer();
            int lineWidth = 0;
            int lastSpace = 0;

            int ch;
            do {
                // A line ends at a newline, on the first character that brings the width to
                // wrapWidth or more, or at the end of the text.
                ch = s.charAt(position);
                // widths are measured with the screen font
                lineWidth += GameScreen.font.charWidth((char)ch);
                // A newline ends the line and is consumed.
                if (ch == '\n') {
                    ch = ' ';
                    position++;
                    break;
                }

                // The character that crosses the width is left out and starts the next line.
                if (lineWidth >= wrapWidth)
                    break;

                // Remembers where the last space was, for breaking between words.
                if (ch == ' ')
                    lastSpace = sb.length();

                sb.append((char)ch);
            } while (++position <= length);

            String mark = sb.toString();

            // A break inside a word backs up to just after the last space, and the rest of the
            // word moves to the next line.
            if ((position <= length) && (ch != ' ') &&
                (s.charAt(position - 1) != ' ') && (lastSpace > 0)) {

                mark = mark.substring(0, lastSpace + 1);
                position -= sb.length() - lastSpace - 1;
            }

            // A leading space left over from the previous break is dropped.
            if ( (mark.length() > 0 ) && (mark.charAt(0) == ' ')) {
                strings.addElement(mark.substring(1, mark.length()));
            }
            else {
                strings.addElement(mark);
            }
        }

        // Copies the collected lines into an array in order.
        finalStrings = new String[strings.size()];
        strings.copyInto(finalStrings);
        strings = null;
        return finalStrings;
    }
}

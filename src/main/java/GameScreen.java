import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Full-screen MIDP canvas whose game state lives almost entirely in static fields, so all
 * instances share it. The static block below fills those tables once, when the class is loaded.
 */
public final class GameScreen extends GameCanvas {

    // --- 字体 ---
    public static Font font = null;

    // --- 图片与资源池 ---
    public static Image bannerImage;
    public static Image[] menuIcons = null;
    public static Image[] arrowImages = null;
    public static Image[] spriteImages = null;
    public static Image[] mainMenuIcons = null;
    public static Image[] panelImages = null;
    public static Image[] buttonImages = null;
    public static Image[] backgroundImages = null;
    public static Image[] effectImages = null;
    public static Image[] itemImages = null;
    public static Image[] animationImages = null;
    public static Image[] cursorImages = null;
    public static Image[] backdropImages = null;

    // --- 游戏核心 UI 常量 ---
    public static final int accentColor = packRgb(249, 183, 15);

    // --- 关键数据仓库 ---
    public static Image[][] imageTable = new Image[((GameScreen) null).imageResourceNames.length][]; // 图片资源表
    /**
     * Sized the same way from dataResourceNames; slots stay null until loadAllData fills them.
     */
    public static byte[][] byteTable = new byte[((GameScreen) null).dataResourceNames.length][];   // 数据字节流

    // --- 系统句柄与辅助工具 ---
    public static Random random = null;
    public static Graphics graphics;

    public static int crashPhase = 0;
    public static int gameState = 0;
    public static int finishZone;
    public static int[] itemOffsets;
    public static int animTick;
    public static int cursor;
    public static int menuCursor2;

    public static int[] particleX;
    public static int[] particleY;
    public static int[] trackOffsets;
    public static int[] teamValues;
    public static int[][] teamTables;
    public static int[] rankList;
    public static int[] riderPositions;
    public static int[] riderSpeeds;
    public static int[] riderTimes;
    public static int[] leaderPositions;
    public static int[] leaderSpeeds;
    public static int[] leaderTimes;
    public static int[] leaderIds;
    public static int[] stageResults;
    public static int selectedTeam;
    public static int selectedStage;
    public static int scrollOffset;
    public static int frameCounter;
    public static int menuIndex;
    public static int subMenuIndex;
    public static int timerValue;
    public static int scoreValue;
    public static boolean paused;
    public static int raceTime;

    // --- 文本与菜单显示 ---
    public static String[] captainNames;
    public static String[] countryNames;

    // --- 关卡管理 ---
    public static final int[] distances;
    public static final String[] stageTypeNames;

    public static final String[] buttonLabels;
    public static final String[] raceMessages;
    public static final String[] mainMenuLabels; // 主菜单文字
    public static final String[] headerLabels; // 顶部提示文字
    public static String[] messageLabels;

    // --- 角色属性系统常量 ---
    public static final String[] statLabels;

    public static final String[] resultLabels;
    public static final String[] teamNames;
    public static final String[] stageCityNames;

    public static int stageNumber;
    public static boolean soundOn;
    public static int menuSelection;
    public static int menuScroll;
    public static int pendingState;
    public static int previousState;
    public static GameManager gameManager;
    public static int pressedKeys;
    public static int releasedKeys;

    // --- 全局坐标表 ---
    public static final int[][] arrowOffsets;
    public static final int[][] rankOffsets;

    public static int lineHeight;
    public static int highlightColor;
    public static Image bufferImage;
    public static int[] menuColors;
    public static int[] titleColors;
    public static int[] textColors;
    public static int barWidth;

    public int cellSize;
    public int cellGap;

    private int loadIndex;

    static {
        itemOffsets = new int[]{0, -10, 20, 10, 2, -12, 30, 12, 2, -17, 22, 14, 0, -10, 20, 10, 3, -7, 10, 7, 3, -7,
                10, 7, 0, -6, 16, 6, 3, -4, 9, 4, 2, -7, 12, 7};
        animTick = 0;
        cursor = 0;
        menuCursor2 = 0;
        particleX = new int[16];
        particleY = new int[16];
        trackOffsets = new int[16];
        teamValues = new int[7];
        teamTables = new int[7][];
        // Starts as an empty array rather than null, so reading its length gives 0 instead of
        // throwing.
        rankList = new int[0];
        riderPositions = new int[10];
        riderSpeeds = new int[10];
        riderTimes = new int[10];
        leaderPositions = new int[3];
        leaderSpeeds = new int[3];
        leaderTimes = new int[3];
        leaderIds = new int[3];
        stageResults = new int[6];
        selectedTeam = 0;
        selectedStage = 0;
        scrollOffset = 0;
        frameCounter = 0;
        menuIndex = 0;
        subMenuIndex = 0;
        timerValue = 0;
        scoreValue = 0;
        paused = false;
        raceTime = 0;
        // Entry 0 ends in a colon, unlike the others, which leaves nine entries from index 1 up.
        captainNames = new String[]{"\u961f\u957f:", "\u5927\u536b", "\u743c\u65af", "\u7b80", "\u5170\u65af",
                "\u7ea6\u7ff0", "\u4f0a\u66fc", "\u6cf0\u52d2", "\u5f17\u5170\u514b", "\u4f0a\u51e1"};
        // Entry 0 ends in a colon as in captainNames, which leaves seven entries from index 1 up.
        countryNames = new String[]{"\u56fd\u5bb6:", "\u6cd5\u56fd", "\u6cd5\u56fd", "\u5fb7\u56fd", "\u7f8e\u56fd",
                "\u897f\u73ed\u7259", "\u745e\u58eb", "\u610f\u5927\u5229"};
        // 21 entries. stageTypeNames, arrowOffsets and rankOffsets also hold 21, and they are kept
        // at the same length.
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
        statLabels = new String[]{"\u64cd\u63a7", "\u901f\u5ea6", "\u8010\u529b", "\u4f53\u683c"};
        resultLabels = new String[]{"\u6392\u540d", "\u6700\u540e", "\u795d\u8d3a"};
        teamNames = new String[]{"\u79d1\u7c73\u8fea\u65af\u961f", "\u5e03\u91cc\u5965\u5207\u961f",
                "tt-\u83b1\u67ef\u59c6\u961f", "\u63a2\u7d22\u7f51\u7edc\u961f", "\u989d\u601d\u5361\u67cf\u961f",
                "\u5cf0\u529b\u542c\u529b\u7cfb\u7edf\u961f", "\u6cd5\u7d22 \u6ce2\u7279\u7f57\u961f",
                "\u585e\u52d2\u5854\u961f"};
        // 42 entries, two for each of the 21 entries in distances.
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
        stageNumber = 1;
        soundOn = false;
        menuSelection = 0;
        menuScroll = 0;
        pendingState = 0;
        previousState = 0;
        gameManager = null;
        pressedKeys = 0;
        releasedKeys = 0;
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
        // accentColor is not a compile-time constant, so it is set by its own field initializer,
        // which runs before this block only because it appears earlier in the class. Moving that
        // field below this block would leave highlightColor at 0.
        highlightColor = accentColor;
        bufferImage = null;
        menuColors = new int[]{packArgb(0, 255, 255, 255), packArgb(0, 40, 40, 150), packArgb(0, 255, 153, 0),
                packArgb(0, 84, 84, 84), packArgb(0, 84, 84, 84), packArgb(0, 84, 84, 84)};
        titleColors = new int[]{packArgb(0, 255, 153, 0), packArgb(0, 255, 255, 255)};
        textColors = new int[]{packArgb(0, 255, 255, 255), packArgb(0, 255, 153, 0), packArgb(0, 255, 255, 255),
                packArgb(0, 255, 255, 255)};
        barWidth = 150;
    }

    public GameScreen() {
        // false keeps keyPressed and keyReleased events flowing in addition to getKeyStates
        // polling.
        super(false);
        this.cellSize = 2;
        this.cellGap = 2;
        // loadAllImages passes this value to loadStep before incrementing it, so the first step
        // seen is 0.
        this.loadIndex = 0;
        setFullScreenMode(true);
        setFullScreenMode(true);
    }

    /**
     * 加载字体并创建随机数生成器
     */
    public final void initFonts() {
        // If font lookup or Random creation throws, the exception is swallowed and font or random
        // stays null.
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
        // Array sizes are fixed here, so indices used to store images must stay below them.
        // Calling this again replaces every array and drops images already stored.
        menuIcons = new Image[4];
        arrowImages = new Image[1];
        spriteImages = new Image[30];
        mainMenuIcons = new Image[6];
        panelImages = new Image[10];
        buttonImages = new Image[3];
        backgroundImages = new Image[2];
        effectImages = new Image[16];
        itemImages = new Image[9];
        animationImages = new Image[14];
        cursorImages = new Image[1];
        backdropImages = new Image[10];
    }

    /**
     * 依次载入所有图片资源，然后逐步执行初始化直到完成
     */
    public final void loadAllImages() {
        // Any exception ends all remaining loading and is swallowed, so later imageTable slots
        // stay null and loadStep may never report done.
        try {
            for (int index = 0; index < imageResourceNames.length; index++) {
                imageTable[index] = readImages(imageResourceNames[index]);
                // Requests a collection after each decoded resource and sleeps 1 ms so the
                // previous resource's garbage can be reclaimed before the next read, and other
                // threads get a turn.
                System.gc();
                Thread.sleep(1L);
            }
            // Calls loadStep with 0, 1, 2, … until it returns true. loadIndex is never reset, so a
            // second call resumes after the last step instead of starting over.
            for (boolean done = false; !done; done = loadStep(graphics, loadIndex++)) {}
        } catch (Exception e) {

        }
    }

    /**
     * 依次载入所有数据资源
     */
    public final void loadAllData() {
        // As with images, the first failure silently stops the loop; that entry and all later
        // byteTable entries remain null.
        try {
            for (int index = 0; index < dataResourceNames.length; index++) {
                byteTable[index] = readBytes(dataResourceNames[index]);
                System.gc();
                Thread.sleep(1L);
            }
        } catch (Exception e) {

        }
    }
}

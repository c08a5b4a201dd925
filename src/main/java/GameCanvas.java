/*
 * Runs a full-screen MIDP canvas as a numbered state machine: logo, splash, language list, music
 * choice, main menu, options, two scrolling text pages, a quit prompt with typed-out text, a
 * loading bar and a scripted animation of one of four images. Callers request a state with
 * requestState, and the loop in run applies it at the start of the next frame through enterState,
 * which loads that state's images or text before the per-state input logic runs. paint draws
 * whatever currentState says, and it writes the highlighted language back into fields that the
 * loop reads when the choice is confirmed. All state lives in static fields shared by the loop
 * thread, paint and the key and pointer callbacks. Key callbacks set bits in keyState that
 * consumeKey clears, and pointer callbacks record a position that the loop polls. Menu text comes
 * from resource files read into Config.messages and cut into Config.labels at numeric marker
 * lines.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas
        extends Canvas
        implements Runnable {

    static int colorCount = 0;
    /**
     * Parses the current text resource; loadLanguage copies its strings from index 2 upward into
     * Config.messages.
     */
    private static StringTableLoader textLoader;
    /**
     * Seeded from the clock in the constructor; it feeds randomInRange for the animation's speed
     * changes and the drawn position's jitter.
     */
    private static Random random;
    /**
     * Soft-key icons loaded in state 1; okIcon goes in the bottom-left corner, and noIcon or
     * undoIcon go in the bottom-right corner.
     */
    private static Image okIcon, noIcon, undoIcon;
    /**
     * menuBars[0] is drawn behind the highlighted row and menuBars[1] behind every other row; the
     * logo is dropped before the splash image is loaded.
     */
    private static Image menuBars[], splashImage, logoImage,
            menuBackground, characterImage, titleImage;
    /**
     * Count of whole frame periods that elapsed, worked out after each pass of the loop; it is
     * used only to move lastFrameTime forward.
     */
    private static int frameSteps;
    private static long frameNow, lastFrameTime;
    /**
     * Frame period in milliseconds; 33 gives about 30 loop passes a second.
     */
    private static int frameDelay;
    /**
     * Condition of the main loop; only confirming the quit prompt in state 18 clears it, after
     * which run ends the MIDlet.
     */
    private static boolean running;
    /**
     * Index of the first wrapped line shown in states 7 and 8, kept between 0 and lineCount -
     * visibleItemCount.
     */
    private static int menuScroll;
    /**
     * Resource name without the leading slash and the ".txt" suffix; loadLanguage reads it
     * whenever readLanguageList is false.
     */
    private static String textFile;
    /**
     * Position of the chosen language in the language list; its three strings start at
     * messages[languageIndex * 3].
     */
    static int languageIndex;
    /**
     * Written by paint for the language highlighted in states 3 and 14, and copied into textFile
     * and languageIndex when the choice is confirmed.
     */
    private static String pendingTextFile;
    private static int pendingLanguageIndex;
    /**
     * Highlighted row; in states 3 and 14 it counts languages, not strings, so row n uses labels
     * 3n to 3n+2.
     */
    private static int selectedItem;
    /**
     * Set while the pointer is over a row, so that a later release confirms that row.
     */
    private static boolean pointerHit;
    /**
     * enterState saves returnState and previousItem before it switches, so a back press can
     * restore both. nextParam becomes selectedItem when the next state is entered, stateTimer
     * counts frames since entry, and textPhase is the marker that loadItemsForPhase searches for.
     */
    private static int previousItem, nextParam, stateTick,
            itemCount, currentState, requestedState,
            returnState, stateTimer, textPhase, visibleItemCount;
    /**
     * Forces enterState to run even when the requested state equals the current one.
     */
    private static boolean stateChanged;
    /**
     * Chooses between the language list and textFile as the source read by loadLanguage.
     */
    private static boolean readLanguageList;
    /**
     * paint draws only while needsPaint is set; repaintRequested gates the repaint call in run and
     * is cleared by requestState until enterState has set up the new state.
     */
    private static boolean needsPaint, repaintRequested;
    /**
     * animStep indexes animTable in the loading state 19; barX to barHeight give the progress
     * bar's outline, and animTimer counts that state's frames.
     */
    private static int animStep;
    private static byte[][] animTable;
    private static int barX, barY, barWidth, barHeight, animTimer;
    /**
     * Indexed by characterIndex, which is the row picked in state 17; each index has its own
     * motion script in state 20.
     */
    private static String[] characterImagePaths;
    /**
     * Fill colour behind the image for each characterIndex; entry 0 equals the menu's clear
     * colour.
     */
    private static int[] backgroundColors;
    /**
     * offsetX and offsetY are whole pixels, while scrollX, scrollY, velocityX, velocityY and
     * scaledImageWidth are fixed point with 8 fraction bits, so 256 is one pixel. phase and
     * phaseTimer step through each motion script, and phaseLength and phaseAmplitude shape the
     * triangle wave in shakeOffset.
     */
    private static int characterIndex, offsetX, offsetY, scrollX,
            scrollY, velocityX, velocityY, phaseTimer, phase,
            totalTicks, shakeOffset, phaseLength, phaseAmplitude,
            scaledImageWidth;
    /**
     * Chooses between the two mappings in keyPressed and keyReleased; only the constructor sets
     * it, and it sets it to true.
     */
    private static boolean useCharKeys;
    /**
     * Bit per logical key: bits 0 to 3 are up, down, left and right, bit 4 is fire, bits 5 and 6
     * are key codes -6 and -7, bits 7 and 8 are pound and star, bit 9 is code -8, and bits 10 to
     * 19 are the digits 0 to 9. consumeKey(n) tests bit n.
     */
    private static int keyState;
    private static char lastKeyChar;
    /**
     * Set at the start of run, and true only when the device reports both pointer presses and
     * pointer motion.
     */
    private static boolean hasPointer;
    /**
     * pointerState is 0 when nothing is pressed, 1 on a press and 2 while dragging; pointerAnchorY
     * keeps the y of the press, and dragCount counts drag events since the press.
     */
    private static int pointerAnchorY, pointerX, pointerY,
            pointerState, dragCount;

    /**
     * Fills the static fields with their defaults through this, switches to full screen and queues
     * state 1; nothing is loaded until run applies that state.
     */
    public GameCanvas() {
        // The pending language values match these defaults, so a confirm made before any paint
        // keeps them.
        this.textFile = "Texto_es";
        this.running = true;
        this.readLanguageList = false;
        this.needsPaint = false;
        this.repaintRequested = false;
        this.useCharKeys = true;

        this.frameDelay = 33;
        this.menuScroll = 0;
        this.languageIndex = 1;
        this.pendingTextFile = "Texto_es";
        this.pendingLanguageIndex = 1;
        this.pointerHit = false;
        this.itemCount = 0;
        this.textPhase = 0;

        // loading screen steps: {tick threshold, label index, progress percent}
        this.animTable = new byte[][]{
                {0, 1, 0}, {10, 2, 5}, {20, 3, 10},
                {25, 3, 15}, {30, 3, 20}, {45, 4, 23},
                {50, 5, 30}, {60, 5, 40}, {70, 6, 50},
                {73, 6, 58}, {77, 6, 60}, {80, 7, 70},
                {85, 8, 80}, {90, 9, 90}, {100, 9, 100}
        };

        // A 160-pixel bar starting at x 80 is centred in the 320-pixel layout that the drawing
        // code assumes.
        this.barX = 80;
        this.barY = 140;
        this.barWidth = 160;
        this.barHeight = 4;

        // The order matches the characterIndex branches in state 20: 0 rises from below, 1 swings
        // in from the left, and 2 and 3 slide in from the right.
        this.characterImagePaths = new String[]{
                "/xhead.png", "/xhand.png",
                "/xbodym.png", "/xbodyw.png"
        };
        this.backgroundColors = new int[]{789516, 0, 0, 0};

        // With a length of 30 and an amplitude of 64, phase 5 ramps shakeOffset from 0 up to 64
        // over 30 frames; at phaseTimer 15 it is 64 * 15 / 30 = 32.
        this.phaseLength = 30;
        this.phaseAmplitude = 64;

        this.hasPointer = false;
        this.menuBars = new Image[2];

        this.random = new Random(System.currentTimeMillis());
        // Full-screen mode is set before any layout runs, so the getHeight read in paint covers
        // the whole display.
        this.setFullScreenMode(true);
        this.textLoader = new StringTableLoader();
        // Only records the request; the setup of state 1 runs on the loop thread during the first
        // pass of run.
        requestState(1);
    }

    /**
     * The change takes effect when run next checks stateChanged. Clearing repaintRequested stops
     * repaint calls between the request and the end of the new state's setup.
     */
    private static void requestState(int stateId) {
        requestedState = stateId;
        stateChanged = true;
        repaintRequested = false;
    }

    /**
     * Runs the setup for stateId, then makes it current, resets the frame counters and copies
     * nextParam into selectedItem. Because selectedItem is overwritten only at the end, the setup
     * code still sees the row picked in the state being left.
     */
    private static void enterState(int stateId) {
        returnState = currentState;
        previousItem = selectedItem;

        switch (stateId) {
            case 1 -> {
                // The glyph table is built before the font images are stored into GlyphFont.images
                // and tinted.
                GlyphFont.buildGlyphTable();
                try {
                    // The inner try keeps a failure to load a font image from skipping the icons
                    // and menu images below.
                    try {
                        GlyphFont.images[0][0] = Image.createImage("/fnt_small.png");
                        GlyphFont.images[1][0] = Image.createImage("/fnt_big.png");
                        GlyphFont.tintImage(0, 1);
                        GlyphFont.tintImage(1, 1);
                    } catch (Exception _ex) {
                    }
                    okIcon = Image.createImage("/icon_ok.png");
                    noIcon = Image.createImage("/icon_no.png");
                    undoIcon = Image.createImage("/icon_undo.png");
                    Image.createImage("/icon_menu.png");

                    menuBackground = Image.createImage("/mmenu.png");

                    titleImage = Image.createImage("/mtitle.png");

                    menuBars[0] = Image.createImage("/mbar1.png");
                    menuBars[1] = Image.createImage("/mbar2.png");

                    logoImage = Image.createImage("/logokit.png");

                    System.gc();
                } catch (Exception _ex) {
                }
                // Runs after the image loading whether or not it succeeded; state 2 later checks
                // SaveData.loaded to decide whether to show the language list.
                SaveData.load(2);
            }
            case 2 -> {
                try {
                    // The logo is released and a collection is requested before the splash is
                    // decoded, so the two images are not kept in memory together.
                    logoImage = null;
                    System.gc();
                    splashImage = Image.createImage("/msplash.png");
                    System.gc();
                } catch (Exception _ex) {
                }
            }
            // Reads the language list and copies its non-null strings into a 45-slot page. The
            // strings come in threes per language: the row label, a heading shown above the list,
            // and the text file name. More than 45 strings would overrun the page.
            case 3, 14 -> {
                readLanguageList = true;
                RayXPro.ms_vMain.loadLanguage();
                String[] page = new String[45];
                itemCount = 0;
                for (int index = 0; Config.messages[index] != null; index++) {
                    page[itemCount] = Config.messages[index];
                    itemCount++;
                }
                Config.labels = page;
            }
            // Marker 10 selects the music on/off rows, which states 4 and 15 both use.
            case 4, 15 -> {
                textPhase = 10;
                Config.labels = loadItemsForPhase();
            }
            // Main menu: the music track is requested before its rows are loaded from marker 1.
            case 5 -> {
                MusicPlayer.requestTrack((byte) 0, true, 100);
                textPhase = 1;
                Config.labels = loadItemsForPhase();
            }
            case 7 -> {
                menuScroll = 0;
                // Number of text rows that fit in 180 pixels. The row height is 1.25 times the
                // font's tallest glyph row, and two rows are kept free. A row of 16 gives 180/20 -
                // 2 = 7.
                visibleItemCount = 180
                        / (GlyphFont.maxRowHeights[0] + (GlyphFont.maxRowHeights[0] >> 2)) - 2;
                textPhase = 5;
                Config.labels = loadItemsForPhase();
            }
            // Same row budget as state 7, with its text taken from marker 6.
            case 8 -> {
                menuScroll = 0;
                visibleItemCount = 180
                        / (GlyphFont.maxRowHeights[0] + (GlyphFont.maxRowHeights[0] >> 2)) - 2;
                textPhase = 6;
                Config.labels = loadItemsForPhase();
            }
            case 9 -> {
                textPhase = 7;
                Config.labels = loadItemsForPhase();
            }
            case 11 -> {
                textPhase = 8;
                Config.labels = loadItemsForPhase();
            }
            // Leaves the menu music playing and releases the last animation image before the menu
            // rows are loaded from marker 3.
            case 17 -> {
                MusicPlayer.requestTrack((byte) 0, true, 100);
                characterImage = null;
                textPhase = 3;
                Config.labels = loadItemsForPhase();
            }
            case 18 -> {
                textPhase = 11;
                Config.labels = loadItemsForPhase();
            }
            // selectedItem still holds the row picked in state 17 here, which becomes the image
            // and script index for states 19 and 20.
            case 19 -> {
                MusicPlayer.stopPlayback();
                characterIndex = selectedItem;
                animTimer = 0;
                animStep = 0;
                textPhase = 12;
                Config.labels = loadItemsForPhase();
            }
            // Each branch sets a starting pose. For index 0, offsetX = (320 - width) >> 1 centres
            // the image, which starts 320 pixels down. For index 1, scrollX = (10 - width) << 8
            // leaves 10 pixels showing at the left edge and scrollY centres it in 240 rows. For
            // indexes 2 and 3, offsetY centres the image and scrollX starts at pixel 240.
            case 20 -> {
                try {
                    characterImage = Image.createImage(characterImagePaths[characterIndex]);
                    if (characterIndex == 0) {
                        offsetX = 320 - characterImage.getWidth() >> 1;
                        offsetY = 0;
                        velocityX = 0;
                        velocityY = 0;
                        scrollX = 0;
                        scrollY = 320 << 8;
                    } else if (characterIndex == 1) {
                        offsetX = 0;
                        offsetY = 0;
                        velocityX = 0;
                        velocityY = -30 + 240;
                        scrollX = -characterImage.getWidth() + 10 << 8;
                        scrollY = 240
                                - characterImage.getHeight() >> 1 << 8;
                    } else if (characterIndex == 2 || characterIndex == 3) {
                        offsetX = 0;
                        offsetY = 240
                                - characterImage.getHeight() >> 1;
                        velocityX = 0;
                        velocityY = 0;
                        scrollX = 240 << 8;
                        scrollY = 0;
                    }
                    phaseTimer = 0;
                    phase = 0;
                    // The image width in fixed point, used by the index 2 and 3 script to find
                    // where the right edge meets x 320.
                    scaledImageWidth = characterImage.getWidth() << 8;
                } catch (Exception _ex) {
                }

                MusicPlayer.stopPlayback();
                MusicPlayer.requestTrack((byte) 1, true, 0);
            }
            default -> {
            }
        }
        // These resets run for every state, so each new state starts at stateTimer 0 and with
        // selectedItem equal to nextParam.
        requestedState = stateId;
        currentState = stateId;
        stateTimer = 0;
        stateChanged = false;
        stateTick = 0;
        selectedItem = nextParam;
        needsPaint = true;
        repaintRequested = true;
    }

    /**
     * Runs the frame loop on whichever thread calls it: apply a pending state, run the current
     * state's logic, update music, request a repaint, then wait for the next frame. It ends the
     * MIDlet once running is cleared.
     */
    public final void run() {
        // Both kinds of event are required, because row selection and text scrolling read
        // positions from drags.
        hasPointer = (hasPointerEvents()) && (hasPointerMotionEvents());

        frameSteps = 1;
        lastFrameTime = System.currentTimeMillis();
        frameDelay = 33;
        // Music players are prepared before the first state setup, since several setups request
        // tracks.
        MusicPlayer.preloadPlayers();
        while (running) {
            // State setup runs here on the loop thread, never inside requestState. Resetting
            // lastFrameTime stops slow image loading from counting as missed frames.
            if ((stateChanged) || (currentState != requestedState)) {
                enterState(requestedState);
                lastFrameTime = System.currentTimeMillis();
            }
            // Incremented before the state logic, so the first frame of a state sees 1.
            stateTimer++;
            switch (currentState) {
                case 1 -> {
                    // 120 frames at 33 ms is about four seconds on the logo, and state 2 waits the
                    // same time on the splash.
                    if (stateTimer >= 120) {
                        requestState(2);
                    }
                }
                case 2 -> {
                    if (stateTimer >= 120) {
                        // With saved settings already present, the language chooser is skipped.
                        // The saved language's text-file name is read from its triple in the
                        // language list, that file is loaded and the menu goes straight to state 4.
                        if (SaveData.loaded) {
                            textPhase = 1;
                            readLanguageList = true;
                            // With readLanguageList set, this first load puts the language triples
                            // into Config.messages, so messages[languageIndex * 3 + 2] is that
                            // language's file name; for languageIndex 1 that is messages[5].
                            loadLanguage();
                            readLanguageList = false;
                            textFile = Config.messages[languageIndex * 3 + 2];
                            loadLanguage();
                            textPhase = 9;
                            loadItemsForPhase();
                            requestState(4);
                        } else {
                            requestState(3);
                        }
                    }
                }
                case 3, 14 -> {
                    // Index of the last language row; 9 strings give (9 - 1) / 3 = 2, so rows 0 to
                    // 2.
                    int lastIndex = (itemCount - 1) / 3;
                    boolean shouldConfirm = false;

                    if (hasPointer) {
                        // Same geometry as paint uses for these states. With three languages and
                        // 32-pixel bars, rowSpacing = min(60, 40) = 40 and the first bar is at 150
                        // - 16 - 40 = 94. The list needs at least one full triple, because
                        // itemCount / 3 is a divisor.
                        int height = menuBars[0].getHeight();
                        int rowSpacing = Math.min(180 / (itemCount / 3), height + (height >> 2));
                        int drawY = 150 - (height >> 1) - ((itemCount / 3 - 1) * rowSpacing >> 1);
                        for (int item = 0; item < itemCount; item += 3) {
                            if (isPointerInRect(160, drawY, 320, drawY + height, false, true)) {
                                pointerHit = true;
                                selectedItem = item / 3;
                                needsPaint = true;
                                break;
                            }
                            drawY += rowSpacing;
                        }
                        // A release counts only if the press first landed on a row, so lifting the
                        // pointer elsewhere does not confirm.
                        if ((isPointerReleased()) && (pointerHit)) {
                            shouldConfirm = true;
                            pointerHit = false;
                            needsPaint = true;
                        }
                    }

                    // Confirm keys: bit 5 (key code -6), bit 4 (fire), bit 15 (digit 5), or a tap
                    // on the bottom-left soft key.
                    if ((consumeKey((byte) 5, true))
                            || (consumeKey((byte) 4, true))
                            || (consumeKey((byte) 15, true))
                            || (consumeSideButton(0, true))
                            || (shouldConfirm)) {
                        // The states reached from here open with their first row highlighted.
                        nextParam = 0;
                        readLanguageList = false;
                        // pendingTextFile and pendingLanguageIndex are filled in by paint() for the
                        // highlighted language. Confirming therefore relies on at least one paint
                        // having drawn the current selection.
                        textFile = pendingTextFile;
                        languageIndex = pendingLanguageIndex;
                        loadLanguage();
                        textPhase = 9;
                        loadItemsForPhase();
                        // The chosen language is stored, so the next start skips this list through
                        // the SaveData.loaded branch of state 2.
                        SaveData.save(2);
                        // State 3 is the first-run path and continues to the music choice; state
                        // 14 was opened from the options and returns there.
                        if (currentState == 3) {
                            requestState(4);
                        } else if (currentState == 14) {
                            requestState(11);
                        }
                    } else if ((consumeKey((byte) 0, true))
                            || (consumeKey((byte) 3, true))
                            || (consumeKey((byte) 12, true))
                            || (consumeKey((byte) 16, true))) {
                        // Clamped at the first row, so moving up from row 0 stays on row 0.
                        selectedItem = Math.max(selectedItem - 1, 0);
                    } else if ((consumeKey((byte) 1, true))
                            || (consumeKey((byte) 2, true))
                            || (consumeKey((byte) 18, true))
                            || (consumeKey((byte) 14, true))) {
                        selectedItem = Math.min(selectedItem + 1, lastIndex);
                    }
                }
                // Moves at most one row a frame, leaving row k once animTimer exceeds
                // animTable[k][0]. Row 13 (90) is left at animTimer 91, so the last row is reached
                // after about three seconds and state 20 is requested.
                case 19 -> {
                    animTimer++;
                    if ((animStep < animTable.length - 1)
                            && (animTimer > animTable[animStep][0])) {
                        animStep++;
                    }
                    if (animStep == animTable.length - 1) {
                        requestState(20);
                    }
                }
                // List menus with one row per label. In these states lastIndex is itemCount - 1,
                // because each label is a row.
                case 4, 5, 9, 11, 15, 17 -> {
                    int lastIndex = itemCount - 1;
                    // Back is bit 6 (key code -7) or the bottom-right soft key. States 11, 17 and
                    // 9 return to the main menu on rows 1, 0 and 2, which are the rows that open
                    // them. State 15 returns to returnState with previousItem. States 4 and 5
                    // ignore back.
                    if ((consumeKey((byte) 6, true))
                            || (consumeSideButton(1, true))) {
                        if (currentState == 11) {
                            nextParam = 1;
                            requestState(5);
                        } else if (currentState == 17) {
                            nextParam = 0;
                            requestState(5);
                        } else if (currentState == 9) {
                            nextParam = 2;
                            requestState(5);
                        } else if ((currentState != 4) && (currentState != 5)) {
                            nextParam = previousItem;
                            requestState(returnState);
                        }
                    } else if ((consumeKey((byte) 5, true))
                            || (consumeKey((byte) 4, true))
                            || (consumeKey((byte) 15, true))
                            || (consumeSideButton(0, true))) {
                        handleSelection();
                    } else if ((consumeKey((byte) 0, true))
                            || (consumeKey((byte) 3, true))
                            || (consumeKey((byte) 12, true))
                            || (consumeKey((byte) 16, true))) {
                        selectedItem = Math.max(selectedItem - 1, 0);
                    } else if ((consumeKey((byte) 1, true))
                            || (consumeKey((byte) 2, true))
                            || (consumeKey((byte) 18, true))
                            || (consumeKey((byte) 14, true))) {
                        selectedItem = Math.min(selectedItem + 1, lastIndex);
                    }
                    // Hit rows use the same layout as drawMenuItems; itemCount must be at least 1,
                    // since it is a divisor.
                    if (hasPointer) {
                        int height = menuBars[0].getHeight();
                        int rowSpacing = Math.min(180 / itemCount, height + (height >> 2));
                        int drawY = 150 - (height >> 1) - ((itemCount - 1) * rowSpacing >> 1);
                        for (int item = 0; item < itemCount; item++) {
                            if (isPointerInRect(160, drawY, 320, drawY + height, false, true)) {
                                pointerHit = true;
                                selectedItem = item;
                                needsPaint = true;
                                break;
                            }
                            drawY += rowSpacing;
                        }
                        // Selecting by pointer calls the same handler as the confirm keys.
                        if ((isPointerReleased()) && (pointerHit)) {
                            handleSelection();
                            pointerHit = false;
                            needsPaint = true;
                        }
                    }
                }
                case 7, 8 -> {
                    // dragging the pointer scrolls the text every third frame
                    // The pointer test is true for any press or drag, since the last clause accepts
                    // every drag. Scrolling runs only every third frame, which limits the speed to
                    // about 10 lines a second at 33 ms.
                    if (((((pointerState == 1)
                            || ((pointerState == 2)
                            && (dragCount < 5)))
                            || ((pointerState == 2)))
                            && (hasPointer))
                            && ((stateTimer % 3) == 0)) {
                        // The else test holds whenever the first one fails, so a drag that ends at
                        // least 30 pixels below the press point scrolls forward and any other
                        // position scrolls back. With an anchor of 100 and a pointer at 140, 100 >
                        // 110 fails, so the text scrolls forward.
                        if (pointerAnchorY > pointerY - 30) {
                            needsPaint = true;
                            menuScroll = Math.max(menuScroll - 1, 0);
                        } else if (pointerAnchorY < pointerY + 30) {
                            needsPaint = true;
                            // Clamped to lineCount - visibleItemCount and then to 0. With 12 lines
                            // and 7 visible rows, menuScroll stops at 5; when the text fits, it
                            // stays at 0.
                            menuScroll = Math.max(menuScroll = Math.min(menuScroll + 1, GlyphFont.lineCount - visibleItemCount), 0);
                        }
                    }

                    if ((consumeKey((byte) 5, true))
                            || (consumeKey((byte) 4, true))
                            || (consumeKey((byte) 15, true))
                            || (consumeSideButton(0, true))) {
                        // Highlights the row in state 9 that leads back to this page, since row 0
                        // there opens state 8 and row 1 opens state 7.
                        nextParam = currentState == 8 ? 0 : 1;
                        requestState(9);
                    } else if ((consumeKey((byte) 0, true))
                            || (consumeKey((byte) 12, true))) {
                        menuScroll = Math.max(menuScroll - 1, 0);
                    } else if ((consumeKey((byte) 1, true))
                            || (consumeKey((byte) 18, true))) {
                        menuScroll = Math.max(menuScroll = Math.min(menuScroll + 1, GlyphFont.lineCount - visibleItemCount), 0);
                    }
                }
                // Keeps redrawing while the typed-out text is still growing by one character a
                // frame.
                case 18 -> {
                    if (stateTimer < Config.labels[0].length() + 1) {
                        needsPaint = true;
                    }
                    if ((consumeKey((byte) 5, true))
                            || (consumeKey((byte) 4, true))
                            || (consumeKey((byte) 15, true))
                            || (consumeSideButton(0, true))) {
                        // Confirming the quit prompt stops the loop; run then calls exitMIDlet.
                        running = false;
                    } else if ((consumeKey((byte) 6, true))
                            || (consumeSideButton(1, true))) {
                        // Back returns to the main menu with row 3, the row that opens this
                        // prompt, highlighted.
                        nextParam = 3;
                        requestState(5);
                    }
                }
                // Each script runs in fixed point: the velocities are changed by the phase rules,
                // then added to the scroll position. The loop body runs once per frame, for tick
                // 0.
                case 20 -> {
                    for (int tick = 0; tick < 30; tick += 30) {
                        phaseTimer++;
                        totalTicks++;
                        if (characterIndex == 0) {
                            if (phase == 0) {
                                // Phase 0 rises from the bottom: it accelerates upward, up to a
                                // speed of 1024, while below y 200 and brakes above y 80. The next
                                // phase starts once upward motion stops above y 160.
                                if ((scrollY > 200 << 8) && (velocityY > -1024)) {
                                    velocityY -= randomInRange(30, 60);
                                }
                                if (scrollY < 80 << 8) {
                                    if (velocityY < 0) {
                                        velocityY += randomInRange(30, 60);
                                    }
                                }
                                if ((velocityY >= 0) && (scrollY < 160 << 8)) {
                                    phaseTimer = 0;
                                    phase++;
                                }
                            } else if (phase == 1) {
                                if (phaseTimer % 30 == 0) {
                                    velocityY += randomInRange(-30, 30);
                                }
                                if (phaseTimer > 30) {
                                    phaseTimer = 0;
                                    phase++;
                                }
                            } else if (phase == 2) {
                                if (phaseTimer % 15 == 0) {
                                    velocityX = randomInRange(-10, 10);
                                }
                                if (scrollY < 106 << 8) {
                                    if (velocityY < 512) {
                                        velocityY += randomInRange(10, 30);
                                    }
                                }
                                if (scrollY > 100 << 8) {
                                    phaseTimer = 0;
                                    phase++;
                                }
                            } else if (phase == 3) {
                                if (velocityY > -768) {
                                    velocityY -= randomInRange(10, 30);
                                }
                                if (scrollY < 80 << 8) {
                                    phaseTimer = 0;
                                    phase++;
                                }
                            } else if (phase == 4) {
                                if ((phaseTimer > 90) && (scrollY > 80 << 8)) {
                                    phaseTimer = 0;
                                    phase++;
                                }
                                if (velocityY < 768) {
                                    velocityY += randomInRange(10, 30);
                                }
                            } else if (phase == 5) {
                                if (velocityY > 60) {
                                    velocityY -= randomInRange(30, 60);
                                }
                                if (phaseTimer < phaseLength) {
                                    shakeOffset = phaseAmplitude * phaseTimer / phaseLength;
                                }
                                if ((phaseTimer > phaseLength) && (phaseTimer < phaseLength * 3 / 2)) {
                                    shakeOffset = phaseAmplitude - phaseAmplitude * (phaseTimer - phaseLength) / phaseLength;
                                }
                                if ((phaseTimer > phaseLength * 3 / 2) && (phaseTimer < phaseLength << 1)) {
                                    shakeOffset = phaseAmplitude * (phaseTimer - phaseLength) / phaseLength;
                                }
                                if ((phaseTimer > phaseLength << 1) && (phaseTimer < phaseLength * 3)) {
                                    shakeOffset = phaseAmplitude
                                            - phaseAmplitude * (phaseTimer - (phaseLength << 1)) / phaseLength;
                                }
                                if (phaseTimer > phaseLength * 3) {
                                    shakeOffset = 0;
                                }
                                if (phaseTimer > 90) {
                                    phaseTimer = 0;
                                    phase++;
                                }
                            } else if (phase == 6) {
                                velocityY += randomInRange(10, 30);
                                if (scrollY > 320 << 8) {
                                    requestState(17);
                                    MusicPlayer.stopPlayback();
                                }
                            }
                            // Every 15 frames a new sideways speed is drawn. Past 500 in either
                            // direction (just under 2 pixels), only speeds pointing back toward 0
                            // are drawn.
                            if (phaseTimer % 15 == 0) {
                                velocityX = randomInRange(-10, 10);
                                if (scrollX < -500) {
                                    velocityX = randomInRange(0, 10);
                                }
                                if (scrollX > 500) {
                                    velocityX = randomInRange(-10, 0);
                                }
                            }
                            scrollX += velocityX;
                            scrollY += velocityY;
                        } else if (characterIndex == 1) {
                            // A 120-frame vertical bob: 60 frames pushing up to -512, then 60
                            // pushing down to 512. phaseTimer is never reset in this script, so
                            // the bob keeps its period.
                            if (phaseTimer % 120 < 60) {
                                if (velocityY > -512) {
                                    velocityY -= 7;
                                }
                            } else if (velocityY < 512) {
                                velocityY += 7;
                            }
                            // Even phases accelerate right until the image's left edge passes
                            // -width/4. Odd phases accelerate left until it is below -width/2.
                            // Four swings each way lead to phase 8.
                            if ((phase == 0) || (phase == 2) || (phase == 4) || (phase == 6)) {
                                if (velocityX < 1024) {
                                    velocityX += randomInRange(30, 60);
                                }
                                if (scrollX > (-characterImage.getWidth() >> 2) << 8) {
                                    phase++;
                                }
                            } else if ((phase == 1) || (phase == 3) || (phase == 5) || (phase == 7)) {
                                if (velocityX > -1024) {
                                    velocityX -= randomInRange(30, 60);
                                }
                                if (scrollX < (-(characterImage.getWidth() >> 1)) << 8) {
                                    phase++;
                                }
                            } else if (phase == 8) {
                                // Phase 8 moves one pixel left per frame on top of the current
                                // speed, and requests state 17 once past -30720, which is pixel
                                // -120.
                                scrollX -= 256;
                                if (scrollX < -30720) {
                                    requestState(17);
                                    MusicPlayer.stopPlayback();
                                }
                            }
                            scrollX += velocityX;
                            scrollY += velocityY;
                            // Clamped so the image's left edge never moves right of x 0.
                            if (scrollX > 0) {
                                scrollX = 0;
                            }
                        } else if ((characterIndex == 2) || (characterIndex == 3)) {
                            // limit is the fixed-point x at which the image's right edge meets x
                            // 320. With a 200-pixel image it is 120 << 8 = 30720, so the phase 0
                            // target is 15360 - 480 = 14880, about pixel 58.
                            int limit = (320 << 8) - scaledImageWidth;
                            if (phaseTimer % 15 == 0) {
                                velocityY = randomInRange(-10, 10);
                                if (scrollY < -400) {
                                    velocityY = randomInRange(0, 10);
                                }
                                if (scrollY > 400) {
                                    velocityY = randomInRange(-10, 0);
                                }
                            }
                            scrollY += velocityY;
                            // The image slides left, up to a speed of 512, while right of the
                            // target. Past the target it brakes, and the phase ends once the
                            // sideways speed is no longer negative.
                            if ((phase == 0) || (phase == 2)) {
                                int target = (limit / 2 - (limit >> 6)) * 320 / 320;
                                if (phase == 2) {
                                    target = (limit - (limit >> 3)) * 320 / 320;
                                }
                                if ((scrollX > target) && (velocityX > -512)) {
                                    velocityX -= randomInRange(30, 60);
                                }
                                if (scrollX < target) {
                                    if (velocityX < 0) {
                                        velocityX += randomInRange(30, 60);
                                    }
                                    if (velocityX >= 0) {
                                        phaseTimer = 0;
                                        phase++;
                                    }
                                }
                                scrollX += velocityX;
                            }
                            // Phase 1 moves on in the same frame it is reached, so phase 2 starts
                            // with a further target.
                            if (phase == 1) {
                                phaseTimer = 0;
                                phase++;
                            }
                            if (phase == 3) {
                                // Phase 3 moves right one pixel a frame and ends past 61440, which
                                // is pixel 240.
                                if ((scrollX += 256) > 61440) {
                                    MusicPlayer.stopPlayback();
                                    requestState(17);
                                }
                            }
                        }
                    }
                    // Back may be pressed at any point of the script; it returns to state 17 with
                    // this image's row highlighted.
                    if ((consumeKey((byte) 6, true))
                            || (consumeSideButton(1, true))) {
                        MusicPlayer.stopPlayback();
                        nextParam = characterIndex;
                        requestState(17);
                    }
                }
                default -> {
                }
            }
            // Music is updated once per loop pass, whatever the state.
            MusicPlayer.updatePlayback();
            // Only enterState sets this flag, so no repaint is requested between a requestState
            // call and the new state's setup.
            if (repaintRequested) {
                repaint();
            }
            // fixed-step timing: catch up at most 5 frames, otherwise wait for the next frame
            frameNow = System.currentTimeMillis();
            // Counts whole 33 ms periods since the last scheduled frame, so 100 ms gives 3. After
            // a long stall the count is capped at 5, which moves lastFrameTime forward by 165 ms
            // per pass, so several passes run back to back until the schedule catches up.
            frameSteps = (int) ((frameNow - lastFrameTime) / frameDelay);
            if (frameSteps > 5) {
                frameSteps = 5;
            }
            // When less than one period has passed, the loop yields until a full period has
            // elapsed since lastFrameTime.
            if (frameSteps == 0) {
                frameSteps = 1;
                while (System.currentTimeMillis() - lastFrameTime < frameDelay) {
                    Thread.yield();
                }
            }
            try {
                Thread.sleep(5L);
            } catch (InterruptedException _ex) {
            }
            // lastFrameTime moves forward by whole periods rather than being set to the current
            // time, so the rate does not drift.
            lastFrameTime += frameSteps * frameDelay;
        }
        RayXPro.ms_vMidlet.exitMIDlet();
    }

    /**
     * Draws the current state on a cleared background; the bottom soft-key bands and the
     * side-button tests use Config.clipHeight, which is set first.
     */
    public final void paint(Graphics screen) {
        Config.clipHeight = getHeight();
        if (needsPaint) {
            screen.setColor(789516);
            screen.fillRect(0, 0, getWidth(), getHeight());
            switch (currentState) {
                case 1 -> {
                    screen.setColor(16777215);
                    screen.fillRect(0, 0, getWidth(), getHeight());
                    // Centred on the white fill: (clipHeight - height) >> 1 gives the top, because
                    // subtraction binds before the shift.
                    screen.drawImage(logoImage,
                            160 - (logoImage.getWidth() >> 1),
                            Config.clipHeight - logoImage.getHeight() >> 1, 0);
                }
                case 2 -> {
                    screen.drawImage(splashImage, 0, 0, 0);
                }
                case 3, 14 -> {
                    screen.drawImage(menuBackground, 0, 0, 0);
                    screen.drawImage(titleImage, 320 - titleImage.getWidth() >> 1, 0, 0);
                    // The bar layout must match the hit test in run, so taps land on the rows that
                    // are drawn.
                    int height = menuBars[0].getHeight();
                    int rowSpacing = Math.min(180 / (itemCount / 3), height + (height >> 2));
                    int top;
                    // top is the first bar's y, and textY is the middle of that bar, where the
                    // label is drawn. The column is centred on y = 150, as in the pointer hit test.
                    int textY = (top = 150 - (height >> 1) - ((itemCount / 3 - 1) * rowSpacing >> 1)) + (menuBars[0].getHeight() >> 1);
                    // The selected language's heading is drawn 20 pixels above the first bar.
                    int titleY = top - 20;

                    for (int item = 0; item < itemCount; item += 3) {
                        // Row n's strings start at 3n, so the highlight compares item with
                        // selectedItem * 3.
                        screen.drawImage(menuBars[(item == selectedItem * 3) ? 0 : 1],
                                160 - (menuBars[0].getWidth() >> 1), top, 0);
                        top += rowSpacing;
                    }
                    for (int item = 0; item < itemCount; item += 3) {
                        GlyphFont.drawString(screen, 0, Config.labels[item], 160,
                                textY, 0, 3, -1);
                        if (item == selectedItem * 3) {
                            GlyphFont.drawString(screen, 0, Config.labels[(item + 1)], 160,
                                    titleY, 0, 65, -1);
                            // These writes feed the confirm branch in run, so the file and index
                            // stored are those of the row last drawn as highlighted.
                            pendingTextFile = Config.labels[(item + 2)];
                            pendingLanguageIndex = item / 3;
                        }
                        textY += rowSpacing;
                    }
                    drawSoftKeys(screen, okIcon, null);
                }
                case 4, 5, 15 -> {
                    screen.drawImage(menuBackground, 0, 0, 0);
                    screen.drawImage(titleImage, 320 - titleImage.getWidth() >> 1, 0, 0);
                    drawMenuItems(screen);
                    drawSoftKeys(screen, okIcon, null);
                }
                case 7, 8 -> {
                    screen.drawImage(menuBackground, 0, 0, 0);
                    // Same row height as used for visibleItemCount in states 7 and 8, so the shown
                    // rows fit the 180-pixel budget.
                    int rowHeight = GlyphFont.maxRowHeights[0]
                            + (GlyphFont.maxRowHeights[0] >> 2);
                    int count = 0;
                    // The label arrays have 45 slots and loadItemsForPhase fills only the start,
                    // so the first null marks the end of the text.
                    while (Config.labels[count] != null) {
                        count++;
                    }
                    String[] items = new String[count];
                    for (int item = 0; item < count; item++) {
                        items[item] = Config.labels[item];
                    }
                    GlyphFont.wrapText(items, 240, 0, 1);

                    int rowY;
                    // The shown rows are centred on y 120. With 4 lines of 20 pixels, rowY starts
                    // at 120 - (3 * 20 >> 1) = 90.
                    if (GlyphFont.lineCount <= visibleItemCount) {
                        rowY = 120
                                - ((GlyphFont.lineCount - 1) * rowHeight >> 1);
                    } else {
                        rowY = 120
                                - ((visibleItemCount - 1) * rowHeight >> 1);
                    }

                    // The up arrow appears only when lines are hidden above.
                    if (menuScroll > 0) {
                        drawScrollArrow(screen, 307, rowY - 20, 20, 20, 2,
                                16777215);
                    }

                    screen.setColor(16777215);
                    // The null check skips rows past the last wrapped line when the text is
                    // shorter than the window.
                    for (int item = 0 + menuScroll; item < visibleItemCount + menuScroll; item++) {
                        if (GlyphFont.wrapLines[item] != null) {
                            GlyphFont.drawString(screen, 0, GlyphFont.wrapLines[item],
                                    160, rowY, 1, 3, -1);
                        }
                        rowY += rowHeight;
                    }

                    // The down arrow appears only while wrapped lines remain below the window.
                    if (menuScroll + visibleItemCount
                            < GlyphFont.lineCount) {
                        drawScrollArrow(screen, 307, rowY - 20, 20, 20, 3,
                                16777215);
                    }

                    drawSoftKeys(screen, okIcon, null);
                }
                case 9, 11 -> {
                    screen.drawImage(menuBackground, 0, 0, 0);
                    screen.drawImage(titleImage, 320 - titleImage.getWidth() >> 1, 0, 0);
                    drawMenuItems(screen);
                    drawSoftKeys(screen, okIcon, noIcon);
                }
                case 17 -> {
                    screen.drawImage(menuBackground, 0, 0, 0);
                    screen.drawImage(titleImage, 320 - titleImage.getWidth() >> 1, 0, 0);
                    drawMenuItems(screen);
                    drawSoftKeys(screen, okIcon, noIcon);
                }
                case 18 -> {
                    // Typewriter effect: one more character each frame, up to the label's full
                    // length.
                    int shown = Math.min(Config.labels[0].length(), stateTimer);
                    screen.drawImage(menuBackground, 0, 0, 0);
                    GlyphFont.drawString(screen, 0, Config.labels[0], 160,
                            120, 0, 3, shown);
                    drawSoftKeys(screen, okIcon, noIcon);
                }
                case 19 -> {
                    // Shows a fixed title, the label named by the current animTable row and its
                    // progress percent.
                    GlyphFont.drawString(screen, 1, Config.labels[0], 160,
                            118, 0, 65, -1);

                    GlyphFont.drawString(screen, 0,
                            Config.labels[animTable[animStep][1]], 160,
                            122, 0, 17, -1);

                    screen.setColor(65280);
                    screen.drawRect(barX, barY, barWidth, barHeight);
                    // Fill width is (barWidth + 3) * percent / 100, capped at barWidth - 3. At 50
                    // % it is 163 * 50 / 100 = 81; at 100 % it is min(157, 163) = 157.
                    int fill = Math.min(barWidth - 3, (barWidth + 3) * animTable[animStep][2] / 100);
                    screen.fillRect(barX + 2, barY + 2, fill, barHeight - 3);
                }
                case 20 -> {
                    screen.setColor(backgroundColors[characterIndex]);
                    screen.fillRect(0, 0, getWidth(), getHeight());
                    // The random term is added to the fixed-point position before the shift to
                    // pixels, so each paint can move the image by one pixel.
                    int drawX = offsetX + (scrollX + randomInRange(-20, 20) >> 8);
                    int drawY = offsetY + (scrollY + randomInRange(-20, 20) >> 8);
                    // Index 1 scales its x by 320 / 240; every image has its y scaled to the
                    // 240-pixel height.
                    if (characterIndex == 1) {
                        screen.drawImage(characterImage, drawX * 320 / 240,
                                scaleToScreenY(drawY), 0);
                    } else {
                        screen.drawImage(characterImage, drawX, scaleToScreenY(drawY), 0);
                    }
                    drawSoftKeys(screen, null, undoIcon);
                }
                default -> {
                }
            }
            // needsPaint is set again after each paint, so the following paint call draws as well.
            needsPaint = false;
        }
        needsPaint = true;
    }

    /**
     * Finds the entry equal to textPhase, then collects the entries after it up to the entry equal
     * to textPhase + 1, and leaves textPhase at that next marker. For textPhase 10 it returns the
     * entries between "10" and "11", and textPhase ends at 11. Both markers must exist in that
     * order, or the scan runs past the loaded strings. At most 45 entries fit between them.
     */
    private static String[] loadItemsForPhase() {
        String[] items = new String[45];
        itemCount = 0;
        int index = 0;
        String phaseKey = String.valueOf(textPhase);
        while (true) {
            if (Config.messages[index].equals(phaseKey)) {
                index++;
                String nextKey = String.valueOf(++textPhase);
                while (!Config.messages[index].equals(nextKey)) {
                    items[itemCount] = Config.messages[index];
                    itemCount++;
                    index++;
                }
                return items;
            }
            index++;
        }
    }

    /**
     * One bar and one centred label per row, using the same geometry as the pointer test for these
     * states. The column is centred on y 150, and rows are spaced at most 1.25 bar heights apart.
     */
    private static void drawMenuItems(Graphics graphics) {
        int height = menuBars[0].getHeight();
        int rowSpacing = Math.min(180 / itemCount, height + (height >> 2));
        int top;
        int textY = (top = 150 - (height >> 1) - ((itemCount - 1) * rowSpacing >> 1)) + (menuBars[0].getHeight() >> 1);
        for (int item = 0; item < itemCount; item++) {
            graphics.drawImage(menuBars[item == selectedItem ? 0 : 1], 160 - (menuBars[0].getWidth() >> 1), top, 0);
            top += rowSpacing;
        }
        for (int item = 0; item < itemCount; item++) {
            GlyphFont.drawString(graphics, 0, Config.labels[item], 160, textY, 0, 3, -1);
            textY += rowSpacing;
        }
    }

    /**
     * Acts on the highlighted row of the current list state by setting music options or queuing
     * the next state, with nextParam picking the row to highlight there.
     */
    private static void handleSelection() {
        switch (currentState) {
            case 4 -> {
                // Row 0 turns music on and any other row turns it off, after which the main menu
                // opens.
                MusicPlayer.musicEnabled = selectedItem == 0;
                MusicPlayer.requestTrack((byte) 0, true, 100);
                nextParam = 0;
                requestState(5);
            }
            case 5 -> {
                nextParam = 0;
                // Rows 0 to 3 open states 17, 11, 9 and 18.
                switch (selectedItem) {
                    case 0 -> {
                        requestState(17);
                        break;
                    }
                    case 1 -> {
                        requestState(11);
                        break;
                    }
                    case 2 -> {
                        menuScroll = 0;
                        requestState(9);
                        break;
                    }
                    case 3 -> {
                        requestState(18);
                        break;
                    }
                }
            }
            case 9 -> {
                // Row 0 opens page 8 and row 1 opens page 7.
                switch (selectedItem) {
                    case 0 -> {
                        requestState(8);
                        break;
                    }
                    case 1 -> {
                        requestState(7);
                        break;
                    }
                }
            }
            case 11 -> {
                switch (selectedItem) {
                    case 0 -> {
                        // The language list opens on the current language.
                        nextParam = languageIndex;
                        requestState(14);
                        break;
                    }
                    case 1 -> {
                        // The music choice opens on the current setting: row 0 when music is on.
                        nextParam = MusicPlayer.musicEnabled ? 0 : 1;
                        MusicPlayer.stopPlayback();
                        requestState(15);
                    }
                }
            }
            case 15 -> {
                // Same meaning as in state 4, but it returns to the options with row 1, the music
                // row, highlighted.
                MusicPlayer.musicEnabled = selectedItem == 0;
                MusicPlayer.requestTrack((byte) 0, true, 100);
                nextParam = 1;
                requestState(11);
            }
            case 17 -> {
                // Starts the loading bar for the highlighted row; enterState for state 19 copies
                // that row into characterIndex.
                requestState(19);
            }
        }
    }

    /**
     * Reads either the language list or the current text file, and copies the loader's strings
     * from index 2 onward into a fresh 65-slot Config.messages until the first null. An
     * IOException ends the load early and is not reported.
     */
    private void loadLanguage() {
        try {
            int index = 2;
            int count = 0;
            InputStream stream;
            if (readLanguageList) {
                stream = getClass().getResourceAsStream("/Languages.txt");
            } else {
                stream = getClass().getResourceAsStream("/" + textFile + ".txt");
            }
            textLoader.load(null, stream, 1200, 63);
            Config.messages = new String[65];
            while (textLoader.getString(index) != null) {
                Config.messages[count] = textLoader.getString(index);
                index++;
                count++;
            }
            stream.close();
        } catch (IOException ioe) {
        }
    }

    /**
     * Marks a redraw and restarts the music for the current state: track 1 in the animation, and
     * track 0 in states 5 to 18.
     */
    public static void requestRedraw() {
        needsPaint = true;
        if ((currentState > 4) && (currentState < 19)) {
            MusicPlayer.requestTrack((byte) 0, true, 0);
        }
        if (currentState == 20) {
            MusicPlayer.requestTrack((byte) 1, true, 0);
        }
    }

    /**
     * Playback stops while the canvas is hidden; showNotify restarts it through requestRedraw.
     */
    public final void hideNotify() {
        MusicPlayer.stopPlayback();
    }

    public final void showNotify() {
        requestRedraw();
    }

    /**
     * Sets keyState bits for a pressed key. The call to getGameAction is guarded because it throws
     * for codes that are not valid keys.
     */
    public final void keyPressed(int keyCode) {
        int gameAction = 0;
        try {
            gameAction = getGameAction(keyCode);
        } catch (Exception _ex) {
        }
        // In this mode a key can set two bits: one from the special-key and game-action chain, and
        // one from the character switch. A device that maps KEY_NUM2 to UP sets bits 0 and 12.
        if (useCharKeys) {
            if (keyCode == -6) {
                keyState |= 32;
            } else if (keyCode == -7) {
                keyState |= 64;
            } else if (keyCode == KEY_POUND) {
                keyState |= 128;
            } else if (keyCode == KEY_STAR) {
                keyState |= 256;
            } else if (keyCode == -8) {
                keyState |= 512;
            } else if (gameAction == UP) {
                keyState |= 1;
            } else if (gameAction == DOWN) {
                keyState |= 2;
            } else if (gameAction == LEFT) {
                keyState |= 4;
            } else if (gameAction == RIGHT) {
                keyState |= 8;
            } else if ((gameAction == FIRE) && (keyCode != KEY_NUM5)) {
                keyState |= 16;
            }
            // Negative key codes become characters that match none of the cases, so soft keys set
            // only their own bit.
            lastKeyChar = ("" + (char) keyCode).toLowerCase().charAt(0);
            switch (lastKeyChar) {
                case '0' -> {
                    keyState |= 1024;
                }
                case '1' -> {
                    keyState |= 2048;
                }
                case '2' -> {
                    keyState |= 4096;
                }
                case '3' -> {
                    keyState |= 8192;
                }
                case '4' -> {
                    keyState |= 16384;
                }
                case '5' -> {
                    keyState |= 32768;
                }
                case '6' -> {
                    keyState |= 65536;
                }
                case '7' -> {
                    keyState |= 131072;
                }
                case '8' -> {
                    keyState |= 262144;
                }
                case '9' -> {
                    keyState |= 524288;
                }
                // Letters map onto digit bits in a 3 by 3 grid: w, e, r are 1 to 3, s, d, f are 4
                // to 6, and z, x, c are 7 to 9. '%' maps to 0.
                case 's' -> {
                    keyState |= 16384;
                }
                case 'w' -> {
                    keyState |= 2048;
                }
                case 'e' -> {
                    keyState |= 4096;
                }
                case 'd' -> {
                    keyState |= 32768;
                }
                case 'r' -> {
                    keyState |= 8192;
                }
                case 'x' -> {
                    keyState |= 262144;
                }
                case 'z' -> {
                    keyState |= 131072;
                }
                case 'c' -> {
                    keyState |= 524288;
                }
                case 'f' -> {
                    keyState |= 65536;
                }
                case '%' -> {
                    keyState |= 1024;
                }
            }
        } else {
            // This mode stops at the first match, so each key sets exactly one bit.
            if (keyCode == -6) {
                keyState |= 32;
                return;
            }
            if (keyCode == -7) {
                keyState |= 64;
                return;
            }
            if (keyCode == KEY_POUND) {
                keyState |= 128;
                return;
            }
            if (keyCode == KEY_STAR) {
                keyState |= 256;
                return;
            }
            if (keyCode == -8) {
                keyState |= 512;
                return;
            }
            if (keyCode == KEY_NUM0) {
                keyState |= 1024;
                return;
            }
            if (keyCode == KEY_NUM1) {
                keyState |= 2048;
                return;
            }
            if (keyCode == KEY_NUM2) {
                keyState |= 4096;
                return;
            }
            if (keyCode == KEY_NUM3) {
                keyState |= 8192;
                return;
            }
            if (keyCode == KEY_NUM4) {
                keyState |= 16384;
                return;
            }
            if (keyCode == KEY_NUM5) {
                keyState |= 32768;
                return;
            }
            if (keyCode == KEY_NUM6) {
                keyState |= 65536;
                return;
            }
            if (keyCode == KEY_NUM7) {
                keyState |= 131072;
                return;
            }
            if (keyCode == KEY_NUM8) {
                keyState |= 262144;
                return;
            }
            if (keyCode == KEY_NUM9) {
                keyState |= 524288;
                return;
            }
            if (gameAction == UP) {
                keyState |= 1;
                return;
            }
            if (gameAction == DOWN) {
                keyState |= 2;
                return;
            }
            if (gameAction == LEFT) {
                keyState |= 4;
                return;
            }
            if (gameAction == RIGHT) {
                keyState |= 8;
                return;
            }
            if ((gameAction == FIRE) && (keyCode != KEY_NUM5)) {
                keyState |= 16;
            }
        }
    }

    /**
     * Clears the bits that keyPressed set for the same key. Each mask is the complement of one
     * bit; -33 is every bit except 32.
     */
    public final void keyReleased(int keyCode) {
        int gameAction = getGameAction(keyCode);
        if (useCharKeys) {
            if (keyCode == -6) {
                keyState &= -33;
            } else if (keyCode == -7) {
                keyState &= -65;
            } else if (keyCode == KEY_POUND) {
                keyState &= -129;
            } else if (keyCode == KEY_STAR) {
                keyState &= -257;
            } else if (keyCode == -8) {
                keyState &= -513;
            } else if (gameAction == UP) {
                keyState &= -2;
            } else if (gameAction == DOWN) {
                keyState &= -3;
            } else if (gameAction == LEFT) {
                keyState &= -5;
            } else if (gameAction == RIGHT) {
                keyState &= -9;
            } else if ((gameAction == FIRE) && (keyCode != KEY_NUM5)) {
                keyState &= -17;
            }

            switch (("" + (char) keyCode).toLowerCase().charAt(0)) {
                case '0' -> {
                    keyState &= -1025;
                }
                case '1' -> {
                    keyState &= -2049;
                }
                case '2' -> {
                    keyState &= -4097;
                }
                case '3' -> {
                    keyState &= -8193;
                }
                case '4' -> {
                    keyState &= -16385;
                }
                case '5' -> {
                    keyState &= -32769;
                }
                case '6' -> {
                    keyState &= -65537;
                }
                case '7' -> {
                    keyState &= -131073;
                }
                case '8' -> {
                    keyState &= -262145;
                }
                case '9' -> {
                    keyState &= -524289;
                }
                case 's' -> {
                    keyState &= -16385;
                }
                case 'w' -> {
                    keyState &= -2049;
                }
                case 'e' -> {
                    keyState &= -4097;
                }
                case 'd' -> {
                    keyState &= -32769;
                }
                case 'r' -> {
                    keyState &= -8193;
                }
                case 'x' -> {
                    keyState &= -262145;
                }
                case 'z' -> {
                    keyState &= -131073;
                }
                case 'c' -> {
                    keyState &= -524289;
                }
                case 'f' -> {
                    keyState &= -65537;
                }
                case '%' -> {
                    keyState &= -1025;
                }
            }
        } else {
            if (keyCode == -6) {
                keyState &= -33;
                return;
            }
            if (keyCode == -7) {
                keyState &= -65;
                return;
            }
            if (keyCode == KEY_POUND) {
                keyState &= -129;
                return;
            }
            if (keyCode == KEY_STAR) {
                keyState &= -257;
                return;
            }
            if (keyCode == -8) {
                keyState &= -513;
                return;
            }
            if (keyCode == KEY_NUM0) {
                keyState &= -1025;
                return;
            }
            if (keyCode == KEY_NUM1) {
                keyState &= -2049;
                return;
            }
            if (keyCode == KEY_NUM2) {
                keyState &= -4097;
                return;
            }
            if (keyCode == KEY_NUM3) {
                keyState &= -8193;
                return;
            }
            if (keyCode == KEY_NUM4) {
                keyState &= -16385;
                return;
            }
            if (keyCode == KEY_NUM5) {
                keyState &= -32769;
                return;
            }
            if (keyCode == KEY_NUM6) {
                keyState &= -65537;
                return;
            }
            if (keyCode == KEY_NUM7) {
                keyState &= -131073;
                return;
            }
            if (keyCode == KEY_NUM8) {
                keyState &= -262145;
                return;
            }
            if (keyCode == KEY_NUM9) {
                keyState &= -524289;
                return;
            }
            if (gameAction == UP) {
                keyState &= -2;
                return;
            }
            if (gameAction == DOWN) {
                keyState &= -3;
                return;
            }
            if (gameAction == LEFT) {
                keyState &= -5;
                return;
            }
            if (gameAction == RIGHT) {
                keyState &= -9;
                return;
            }
            if ((gameAction == FIRE) && (keyCode != KEY_NUM5)) {
                keyState &= -17;
            }
        }
    }

    /**
     * Reports whether the bit for key is set and clears it, so one press is handled once. The XOR
     * clears the bit only because it is known to be set. Key 15 tests mask 32768, the digit 5.
     */
    private static boolean consumeKey(byte key, boolean consume) {
        boolean consumed;
        if (consumed = (keyState & 1 << key) != 0) {
            keyState ^= 1 << key;
            needsPaint = true;
        }
        return consumed;
    }

    /**
     * The press point is kept in pointerAnchorY, so drags in states 7 and 8 are measured from it.
     */
    protected final void pointerPressed(int x, int y) {
        pointerState = 1;
        pointerX = x;
        pointerY = y;
        pointerAnchorY = y;
        dragCount = 0;
    }

    protected final void pointerDragged(int x, int y) {
        pointerState = 2;
        pointerX = x;
        pointerY = y;
        dragCount++;
    }

    /**
     * The -1 coordinates mark a finished touch; isPointerReleased tests pointerX for that value.
     */
    protected final void pointerReleased(int x, int y) {
        pointerState = 0;
        pointerX = -1;
        pointerY = -1;
        pointerAnchorY = -1;
        dragCount = 0;
    }

    /**
     * True while the pointer is pressed or dragging, lies strictly between x 160 and 320, and lies
     * strictly between y1 and y2.
     */
    private static boolean isPointerInRect(int x1, int y1, int x2, int y2, boolean fromDrag, boolean fromPress) {
        return
                (((pointerState == 1)
                        || ((pointerState == 2) && (dragCount < 5))
                        || ((pointerState == 2)))
                        && (hasPointer) && (pointerX > 160)
                        && (pointerX < 320) && (pointerY > y1) && (pointerY < y2));
    }

    /**
     * Detects a tap on a soft key's 40-pixel band at the bottom: x 1 to 80 for side 0 and x 240 to
     * 320 for side 1. Only a press, or a drag of fewer than 5 events, counts. A hit sets dragCount
     * to 5 and pointerState to 0, so the same touch cannot fire twice. With clipHeight 240, the
     * band covers y 201 to 239.
     */
    private static boolean consumeSideButton(int side, boolean consume) {
        boolean pressed = false;
        if (hasPointer) {
            if ((pointerState == 1) || ((pointerState == 2) && (dragCount < 5))) {
                if ((side == 0) && (pointerX > 1) && (pointerX < 80)
                        && (pointerY > Config.clipHeight - 40) && (pointerY < Config.clipHeight)) {
                    dragCount = 5;
                    pressed = true;
                }
                if ((side == 1) && (pointerX > 240)
                        && (pointerX < 320) && (pointerY > Config.clipHeight - 40)
                        && (pointerY < Config.clipHeight)) {
                    dragCount = 5;
                    pressed = true;
                }
            }
            if (pressed) {
                pointerState = 0;
            }
        }
        return pressed;
    }

    /**
     * True from a release until the next press. Before the first touch pointerX is 0, so it is
     * false.
     */
    private static boolean isPointerReleased() {
        if (pointerX == -1) {
            return true;
        }
        return false;
    }

    /**
     * Puts the icons in the bottom corners with a 1-pixel margin; a null icon leaves its corner
     * empty.
     */
    private static void drawSoftKeys(Graphics graphics, Image left, Image right) {
        if (left != null) {
            graphics.drawImage(left, 1, Config.clipHeight - left.getHeight() - 1, 0);
        }
        if (right != null) {
            graphics.drawImage(right,
                    320 - right.getWidth() - 1,
                    Config.clipHeight - right.getHeight() - 1, 0);
        }
    }

    /**
     * Draws a triangle from shrinking 1-pixel strips: black first, then white one pixel up and
     * left. Directions 2 and 3 have their base at y and their tip above or below it, and
     * directions 0 and 1 point sideways. Strips are 20 - 2 * step long, so only the first ten
     * steps draw anything.
     */
    private static void drawScrollArrow(Graphics graphics, int x, int y,
                                        int width, int height, int direction, int color) {
        if (direction == 0) {
            graphics.setColor(0);
            for (int step = 0; step < 20; step++) {
                graphics.fillRect(307 - step, y - 10 + step, 1, 20 - (step << 1));
            }
            graphics.setColor(16777215);
            for (int step = 0; step < 20; step++) {
                graphics.fillRect(307 - step - 1, y - 10 + step - 1, 1, 20 - (step << 1));
            }
        } else if (direction == 1) {
            graphics.setColor(0);
            for (int step = 0; step < 20; step++) {
                graphics.fillRect(307 + step, y - 10 + step, 1, 20 - (step << 1));
            }
            graphics.setColor(16777215);
            for (int step = 0; step < 20; step++) {
                graphics.fillRect(307 + step - 1, y - 10 + step - 1, 1, 20 - (step << 1));
            }
        } else if (direction == 2) {
            graphics.setColor(0);
            for (int step = 0; step < 20; step++) {
                graphics.fillRect(297 + step, y - step, 20 - (step << 1), 1);
            }
            graphics.setColor(16777215);
            for (int step = 0; step < 20; step++) {
                graphics.fillRect(297 + step - 1, y - step - 1, 20 - (step << 1), 1);
            }
        } else if (direction == 3) {
            graphics.setColor(0);
            for (int step = 0; step < 20; step++) {
                graphics.fillRect(297 + step, y + step, 20 - (step << 1), 1);
            }
            graphics.setColor(16777215);
            for (int step = 0; step < 20; step++) {
                graphics.fillRect(297 + step - 1, y + step - 1, 20 - (step << 1), 1);
            }
        }
    }

    /**
     * Adds to min the remainder of a raw random int divided by the span; equal bounds would divide
     * by zero.
     */
    private static int randomInRange(int min, int max) {
        return min + random.nextInt() % (max - min);
    }

    // maps a vertical position from a 320-unit range onto 240 pixels
    private static int scaleToScreenY(int y) {
        // 160 maps to 160 * 240 / 320 = 120, and 320 maps to 240.
        return y * 240 / 320;
    }
}

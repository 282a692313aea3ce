/*
 * Runs the whole game on one background thread that a SurfaceView starts once its surface exists.
 * Key, touch and surface callbacks arrive on the UI thread and become either volatile input flags
 * or Command objects in a shared queue. Each frame of at least 50 ms, the game thread sends
 * pending key presses to the scene manager's layers, handles every queued command (scene switches,
 * pause and resume, resize, saving), then updates and paints. Images are listed in three
 * registries whose integer handles load lazily for the current screen size class and are flushed
 * on each scene switch. A 4 by 9 board of ItemSlot records progress column by column and is saved
 * to a small private file.
 */
package pl.minoto.en.playstore.petshop;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

/**
 * Game state is static so other classes can read it as GameView fields, while each instance owns
 * the thread, input flags, pause state and draw buffer. run must register resources and build the
 * board before any scene or static helper that reads them is used.
 */
public final class GameView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
    /**
     * Each of these shorts is an index into spriteRegistry, assigned in run by registerSprite and
     * passed to getSprite.
     */
    static short rankArrow;
    static short padlock;
    static short sold;
    static short avatar;
    static short timeBar;
    static short miniOrbs;
    static short miniOrbFont;
    static short cursorArrows;
    static short explosion;
    static short hourglass;
    static short shopHeader;
    static short matchEffect;
    static short orbs;
    static short boardBgTile;
    static short hudBgTile;

    /**
     * Unlike its neighbours, this is a bitmapRegistry index from registerBitmap, not a sprite
     * handle, so it belongs with loadBitmap.
     */
    static short groundTile;
    static short menuIconHighlight;
    static short menuIcons;
    static short menuBgCity;
    static short softKeys;
    static short publisherLogo;
    static short publisherSiteLogo;
    static short developerLogo;
    static short splashTitle;
    static short splashHills;
    static short splashCity;
    static short splashClouds;
    static short border;
    static short scrollButtons;
    static short cityImage;
    static short cityGrass;
    static short cityHills;
    static short cityHills2;
    static short rankStar;
    /**
     * run overwrites both with registerFrame handles. frameRegistry starts empty, so they again
     * become 0 and 1, which keeps these initial values in step with the handles.
     */
    static short fontSprite = 0;
    static short font2Sprite = 1;

    /**
     * Saved and loaded as the first byte of the save file, and set from a Byte payload by command
     * 21.
     */
    static byte language = 0;

    // Sprite frame sizes per screen size class
    private static byte[] fontCellWidth = {9, 9, 18, 18};
    /**
     * Each array here holds four entries, one per screen size class, and is read through
     * byteForScreen or indexed by screenSizeClass directly. Class 2 font cells, for example, are
     * 18 by 26 pixels.
     */
    private static byte[] fontCellHeight = {13, 13, 26, 26};
    private static byte[] softKeysWidth = {32, 48, 64, 64};
    private static byte[] softKeysHeight = {32, 48, 64, 64};
    private static byte[] menuIconsWidth = {32, 48, 64, 64};
    private static byte[] menuIconsHeight = {32, 48, 64, 64};
    private static byte[] borderWidth = {13, 16, 16, 32};
    private static byte[] borderHeight = {13, 16, 16, 32};
    private static byte[] scrollButtonsWidth = {32, 48, 64, 64};
    private static byte[] scrollButtonsHeight = {32, 48, 64, 64};
    private static short[] avatarWidth = {34, 46, 53, 53};
    private static short[] avatarHeight = {36, 48, 55, 55};
    private static byte[] timeBarWidth = {13, 17, 26, 26};
    private static byte[] timeBarHeight = {13, 17, 26, 26};
    private static byte[] miniOrbsWidth = {19, 25, 38, 38};
    private static byte[] miniOrbsHeight = {19, 25, 38, 38};
    private static byte[] miniOrbFontWidth = {9, 9, 18, 18};
    private static byte[] miniOrbFontHeight = {9, 9, 18, 18};
    private static byte[] cursorArrowsWidth = {6, 9, 14, 14};
    private static byte[] cursorArrowsHeight = {11, 17, 28, 28};
    private static short[] explosionWidth = {35, 45, 58, 58};
    private static short[] explosionHeight = {35, 45, 58, 58};
    private static short[] matchEffectWidth = {25, 35, 56, 56};
    private static short[] matchEffectHeight = {25, 35, 56, 56};
    private static short[] orbsWidth = {25, 35, 56, 58};
    private static short[] orbsHeight = {25, 35, 56, 58};
    private static short[] rankArrowWidth = {15, 18, 29, 29};
    private static short[] rankArrowHeight = {14, 17, 27, 27};

    // Pixel sizes per screen size class
    static final byte[] smallGap = {5, 7, 8, 8};
    /**
     * Read with byteForScreen, so on a size class 1 screen smallGap gives 7 and largeGap 14.
     */
    static final byte[] largeGap = {10, 14, 22, 22};
    static final byte[] fixedGap = {10, 10, 10, 10};
    static final byte[] smallPadding = {6, 7, 12, 15};
    static final byte[] largePadding = {10, 12, 20, 25};
    // Screen scale per size class (fixed-point 16.16)
    static final int[] screenScale = {65536, 87162, 131072, 163840};

    static PetShop activity; // Android activity
    static byte orientation; // 0 = portrait, 1 = landscape
    /**
     * Set from the view size in run and again from each command 46 payload, so it follows surface
     * changes.
     */
    static int screenWidth;
    static int screenHeight;
    /**
     * Integer halves, so a 481 pixel wide screen has its centre at 240.
     */
    static int screenCenterX;
    static int screenCenterY;

    /**
     * Created in run; the run loop sends key presses, touch events and per-frame update and paint
     * calls through it.
     */
    static ScreenManager sceneManager;
    static Hashtable menuPages;

    static Resources resources;
    /**
     * Bitmap handles for the 36 board images, named by row then column and passed into the
     * matching ItemSlot in run.
     */
    private static short item0Col0;
    private static short item0Col1;
    private static short item0Col2;
    private static short item0Col3;
    private static short item0Col4;
    private static short item0Col5;
    private static short item0Col6;
    private static short item0Col7;
    private static short item0Col8;
    private static short item1Col0;
    /**
     * Built with three tracks in run: the looping theme at index 0 and two short tracks at 1 and
     * 2.
     */
    static SoundPlayer music;
    static boolean musicOn; // Music enabled
    /**
     * Indexed board[row][column]. Each column is one level, and setLevel, advanceLevel and
     * loadGame write mode values 0, 1 and 2 into its slots.
     */
    static ItemSlot[][] board; // 4 x 9 item slots
    /**
     * Reset to null whenever the main menu opens (command 22) and by commands 42 and 36.
     */
    static ItemSlot selectedTile;

    /**
     * Also the column that setLevel opens. It is written to the save file, and advanceLevel moves
     * it forward by at most one column per call.
     */
    static byte level; // Current level (0-8)
    static byte bonusLevel;

    static int score;
    /**
     * Saved and loaded with the level, and set back to 3 by command 36.
     */
    static byte lives = 3;
    /**
     * Set only by advanceLevel, when column 8 finishes, and cleared by command 36.
     */
    static boolean levelComplete;

    /**
     * These flags are all cleared together by command 42 and all set together by command 36.
     */
    static boolean fullVersion;
    static boolean adsRemoved;
    static boolean hintsEnabled;
    static boolean[] unlocked = new boolean[4];
    static boolean bonusUnlocked;
    private static short item1Col1;
    private static short item1Col2;
    private static short item1Col3;
    private static short item1Col4;
    private static short item1Col5;
    private static short item1Col6;
    private static short item1Col7;
    private static short item1Col8;
    private static short item2Col0;
    private static short item2Col1;
    private static short item2Col2;
    private static short item2Col3;
    private static short item2Col4;
    private static short item2Col5;
    private static short item2Col6;
    private static short item2Col7;
    private static short item2Col8;
    private static short item3Col0;
    private static short item3Col1;
    private static short item3Col2;
    private static short item3Col3;
    private static short item3Col4;
    private static short item3Col5;
    private static short item3Col6;
    private static short item3Col7;
    private static short item3Col8;
    /**
     * spriteRegistry handles for the two fonts, kept only so run can wrap each one in a
     * frameRegistry entry.
     */
    private static short fontSpriteIndex;
    private static short font2SpriteIndex;
    private static SurfaceHolder surfaceHolder;
    /**
     * Guarded by its own monitor in postMessage and in the run loop. The UI thread fills it and
     * the game thread drains it.
     */
    private static Vector eventQueue; // Pending command queue
    private static byte screenSizeClass; // 0=small, 1=medium, 2=large, 3=xlarge
    private static Random random;
    /**
     * Each entry is Object[]{file name, cached Bitmap}, and an entry's index is its handle. The
     * cache slot stays null until loadBitmap decodes the image.
     */
    private static Vector bitmapRegistry;
    /**
     * Each entry is Object[]{bitmap handle, frame width, frame height, cached TileAnimation},
     * stored as shorts, with the cache filled by getSprite.
     */
    private static Vector spriteRegistry;
    /**
     * Each entry is Object[]{sprite handle, cached Strings}, filled lazily by getSpriteFrame.
     */
    private static Vector frameRegistry;
    /**
     * Only read from and written to the save file here.
     */
    private static boolean tutorialDone;
    private long frameStartTime;

    private long frameEndTime;
    /**
     * The run loop sleeps for 50 ms minus this value, so a frame never ends before 50 ms have
     * passed.
     */
    private long frameTime; // Last frame duration (ms)

    // Input state
    private Thread gameThread;
    /**
     * The Pressed flags are one-shot. onKeyDown on the UI thread sets them and the game thread
     * reads and clears them, which is why they are volatile.
     */
    private volatile boolean leftPressed;
    private volatile boolean rightPressed;
    private volatile boolean upPressed;
    private volatile boolean downPressed;

    private volatile boolean firePressed; // Action key pressed
    /**
     * Not volatile, because only queued commands 7 and 8, handled on the game thread, set these
     * two.
     */
    private boolean selectPending;
    private boolean backPending;
    /**
     * The Held flags stay true from key down to key up and drive the per-frame auto-repeat at the
     * end of each loop pass.
     */
    private volatile boolean upHeld;

    private volatile boolean downHeld;
    private volatile boolean leftHeld;
    private volatile boolean rightHeld;
    /**
     * Repeat counters start at -5 on a press and go up by one per frame, and a new press fires
     * when one reaches 3. The first repeat therefore comes 8 frames after the press and later ones
     * every 3 frames, so at least 400 ms and then 150 ms apart.
     */
    private int upRepeat;

    private int downRepeat;
    private int leftRepeat;
    private int rightRepeat;

    /**
     * Created in run after the board. Command 46 swaps in a new bitmap when the surface size
     * changes.
     */
    private DrawContext buffer; // Double-buffered draw context
    /**
     * Only commands 47 and 48 change it, so posting either one twice in a row has no further
     * effect.
     */
    private boolean paused;
    /**
     * Checked once per frame by run. Setting it lets the current frame finish first, then run
     * releases music and finishes the activity.
     */
    private volatile boolean finished; // Thread control

    /**
     * Registers this view as its own surface callback so that surfaceCreated can start the game
     * thread. The queue starts with room for 10 commands and grows by 10.
     */
    public GameView(final PetShop shop) {
        super(shop);

        paused = false;
        (GameView.surfaceHolder = this.getHolder()).addCallback(this);
        this.setFocusable(true);
        GameView.activity = shop;
        GameView.eventQueue = new Vector(10, 10);
        GameView.menuPages = new Hashtable(10);
        this.finished = false;
    }

    // 16.16 fixed-point division
    public static final int fixedDiv(final int a, final int b) {
        // Shifting a into a long before dividing keeps the fraction bits. With a = 131072 (2.0)
        // and b = 65536 (1.0), the quotient is 8589934592 and the shift by 16 gives 131072, which
        // is 2.0. A zero b throws ArithmeticException.
        return (int) (((long) a << 32) / b >> 16);
    }

    /**
     * screenSizeClass is 0 until run measures the view, so earlier calls read the small-screen
     * entry. On size class 2, byteForScreen(softKeysWidth) returns 64.
     */
    public static int byteForScreen(final byte[] array) {
        return array[GameView.screenSizeClass];
    }

    /**
     * Same lookup for int tables, so intForScreen(screenScale) on size class 3 gives 163840, which
     * is 2.5 in 16.16.
     */
    public static int intForScreen(final int[] array) {
        return array[GameView.screenSizeClass];
    }

    /**
     * Reads the whole private file into memory and returns a stream over that array, so the caller
     * never holds a file handle. Any failure, such as a missing file that openFileInput cannot
     * open, yields null.
     */
    private static DataInputStream openSaveInput(final String fileName) {
        FileInputStream inputStream = null;
        try {
            // The length is taken from the file on disk before it is opened. A file over 2 GB
            // would be truncated by the int cast.
            final int length = (int) GameView.activity.getFileStreamPath(fileName).length();
            inputStream = GameView.activity.openFileInput(fileName);
            final byte[] data = new byte[length];
            int i;
            int read;
            // Keeps reading until length bytes have arrived or EOF is reached. If the file ends
            // early, the tail of the array stays zero.
            for (i = 0; i != length && (read = inputStream.read(data, i, length - i)) != -1; i += read) {
            }
            // The file itself is closed in finally. The returned stream works only on the
            // in-memory copy.
            return new DataInputStream(new ByteArrayInputStream(data));
        } catch (Exception ex) {
            // Callers find a null here, not an exception, and loadGame relies on its first read
            // then failing.
            return null;
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Returns the last slot in the row of board whose mode is 2, or null if none has mode 2. The
     * loop scans all nine entries and does not stop at the first match.
     */
    static ItemSlot findTileInRow(final int row) {
        ItemSlot itemSlot = null;
        // row must be 0 to 3 and the board must already exist, or the access throws.
        for (int i = 0; i < 9; ++i) {
            if (GameView.board[row][i].mode == 2) {
                itemSlot = GameView.board[row][i];
            }
        }
        return itemSlot;
    }

    /**
     * Matches by identity and returns the slot one column to the left in the same row, so
     * board[2][5] gives board[2][4]. Slots in column 0 and objects not on the board give null.
     */
    static ItemSlot findPreviousTile(final ItemSlot itemSlot) {
        for (int i = 0; i < 4; ++i) {
            for (int j = 1; j < 9; ++j) {
                if (GameView.board[i][j] == itemSlot) {
                    return GameView.board[i][j - 1];
                }
            }
        }
        return null;
    }

    /**
     * Handles count up from 0 in registration order, and the short cast caps them at 32767. A
     * frame width or height of 0 makes getSprite use the whole bitmap as one image.
     */
    private static short registerSprite(final int bitmap, final int frameWidth, final int frameHeight) {
        final short handle = (short) GameView.spriteRegistry.size();
        GameView.spriteRegistry.addElement(new Object[]{(short) bitmap, (short) frameWidth, (short) frameHeight, null});
        return handle;
    }

    /**
     * Only queues command 47. The game thread pauses at its next drain, where it stops music and
     * clears input.
     */
    static void pauseGame() {
        postMessage(new Command((short) 47));
    }

    /**
     * A null command is dropped. The monitor is re-entrant, so commands posted by handlers during
     * a drain are appended and handled in the same drain; for example, command 51 posts 20 or 25
     * and that scene opens in the same frame.
     */
    static void postMessage(final Command command) {
        synchronized (GameView.eventQueue) {
            if (command != null) {
                GameView.eventQueue.addElement(command);
            }
        }
    }

    /**
     * random is created in run, so this and nextRandom need run to have started. The result lies
     * in 0 to bound minus 1.
     */
    static int randomInt(final int bound) {
        return GameView.random.nextInt(bound);
    }

    // 16.16 fixed-point multiplication
    public static final int fixedMul(final int a, final int b) {
        // Example: 131072 (2.0) times 98304 (1.5) is 12884901888 as a long, and the shift by 16
        // gives 196608, which is 3.0.
        return (int) ((long) a * b >> 16);
    }

    /**
     * Only records the name; nothing is decoded until loadBitmap is called with the returned
     * handle.
     */
    private static short registerBitmap(final String fileName) {
        final short handle = (short) GameView.bitmapRegistry.size();
        GameView.bitmapRegistry.addElement(new Object[]{fileName, null});
        return handle;
    }

    /**
     * Queues command 48. If the game is not paused, the handler does nothing.
     */
    static void resumeGame() {
        postMessage(new Command((short) 48));
    }

    /**
     * Decodes on first use and caches the result in the registry entry. A bad handle or failed
     * decode returns null and leaves the cache empty, so the next call tries again.
     */
    static Bitmap loadBitmap(final int handle) {
        try {
            final Object[] slot = (Object[]) GameView.bitmapRegistry.elementAt(handle);
            if (slot[1] == null) {
                final String fileName = (String) slot[0];
                // Strips the extension and then picks a prefix by size class. At class 1,
                // "game1.png" is looked up first as "s320_game1" and then as plain "game1" if no
                // sized drawable exists.
                final String name = fileName.substring(0, fileName.lastIndexOf("."));
                final String prefix = (GameView.screenSizeClass == 0) ? "s240_" : ((GameView.screenSizeClass == 1) ? "s320_" : ((GameView.screenSizeClass == 2) ? "s480_" : "s600_"));
                final int sizedId = GameView.resources.getIdentifier(prefix + name, "drawable", "pl.minoto.en.playstore.petshop");
                final int resId = (sizedId == 0) ? GameView.resources.getIdentifier(name, "drawable", "pl.minoto.en.playstore.petshop") : sizedId;
                final BitmapFactory.Options inOptions = new BitmapFactory.Options();
                // Turning off density scaling keeps each bitmap at its stored pixel size, which
                // the per-class frame sizes in the tables assume.
                inOptions.inScaled = false;
                slot[1] = BitmapFactory.decodeResource(GameView.resources, resId, inOptions);
            }
            return (Bitmap) slot[1];
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Works on the current column only. When rows 0 to 2 are all 2 and row 3 is 0, row 3 opens
     * (1). When row 3 is 2, the next column opens, or at column 8 levelComplete is set. A row 3
     * value of 1 changes nothing, so finishing column 4 takes one call to open row 3 and another,
     * after row 3 reaches 2, to move to column 5.
     */
    static void advanceLevel() {
        if (GameView.board[3][GameView.level].mode == 0) {
            if (GameView.board[0][GameView.level].mode == 2 && GameView.board[1][GameView.level].mode == 2 && GameView.board[2][GameView.level].mode == 2) {
                GameView.board[3][GameView.level].mode = 1;
            }
        } else if (GameView.board[3][GameView.level].mode == 2) {
            if (GameView.level < 8) {
                // The pre-increment stores the new level before setLevel rewrites the board for
                // it.
                setLevel(++GameView.level);
            } else {
                GameView.levelComplete = true;
            }
        }
    }

    /**
     * Clears the given area of the back buffer to black and shows it at once, without going
     * through the scene manager.
     */
    private void drawFrame(final int width, final int height) {
        this.buffer.setColor(Color.BLACK);
        this.buffer.clipTo(0, 0, width, height);
        this.buffer.fillRect(0, 0, width, height);
        this.present();
    }

    /**
     * Builds the TileAnimation the first time it is asked for, loading its bitmap through
     * loadBitmap. If the bitmap cannot be loaded the entry stays null and null is returned, so the
     * next call tries again.
     */
    static TileAnimation getSprite(final int handle) {
        try {
            final Object[] slot = (Object[]) GameView.spriteRegistry.elementAt(handle);
            if (slot[3] == null) {
                final short frameWidth = (short) slot[1];
                final short frameHeight = (short) slot[2];
                final Bitmap bitmap = loadBitmap((short) slot[0]);
                if (bitmap != null) {
                    // Frame sizes above 0 cut the bitmap into frames. The 0 by 0 registrations,
                    // such as the splash and city layers, use the whole image.
                    if (frameWidth > 0 && frameHeight > 0) {
                        slot[3] = new TileAnimation(bitmap, frameWidth, frameHeight);
                    } else {
                        slot[3] = new TileAnimation(bitmap);
                    }
                }
            }
            return (TileAnimation) slot[3];
        } catch (Exception ex) {
            return null;
        }
    }

    static boolean hasValidLevel() {
        // False in two cases: level 0 with no slot in column 0 at mode 2, such as straight after
        // setLevel(0), which leaves modes 1, 1, 1, 0; or level 8 with all four slots in column 8
        // at mode 2. Any level from 1 to 7 returns true.
        return (GameView.level != 0 || GameView.board[0][0].mode == 2 || GameView.board[1][0].mode == 2 || GameView.board[2][0].mode == 2 || GameView.board[3][0].mode == 2) && (GameView.level != 8 || GameView.board[0][8].mode != 2 || GameView.board[1][8].mode != 2 || GameView.board[2][8].mode != 2 || GameView.board[3][8].mode != 2);
    }

    /**
     * Wraps the cached sprite in a Strings object on first use. clearCaches drops both, so the
     * next call rebuilds them.
     */
    static Strings getSpriteFrame(final int handle) {
        try {
            final Object[] slot = (Object[]) GameView.frameRegistry.elementAt(handle);
            if (slot[1] == null) {
                slot[1] = new Strings(getSprite((short) slot[0]));
            }
            return (Strings) slot[1];
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Unlike randomInt, this covers the full int range, negatives included.
     */
    static int nextRandom() {
        return GameView.random.nextInt();
    }

    /**
     * Drops only the decoded bitmap, leaving the handle valid. spriteRegistry is not touched, so
     * getSprite keeps returning the object it built earlier. A bad handle is ignored.
     */
    static void clearBitmap(final int handle) {
        try {
            ((Object[]) GameView.bitmapRegistry.elementAt(handle))[1] = null;
        } catch (Exception ex) {
        }
    }

    /**
     * Blacks out the whole screen at its current size; command 0 calls it.
     */
    private void redraw() {
        this.drawFrame(GameView.screenWidth, GameView.screenHeight);
    }

    /**
     * Rewrites the whole board for the column. Earlier columns are all 2. The column has rows 0 to
     * 2 at 1 and row 3 at 0. Later columns are all 0. For example, setLevel(2) completes columns 0
     * and 1 and opens column 2.
     */
    private static void setLevel(final int column) {
        // Every column below the argument is marked 2. setLevel(9) would therefore mark all 36
        // slots 2, but advanceLevel only calls it for columns up to 8.
        for (int i = 0; i < 9; ++i) {
            if (i < column) {
                GameView.board[0][i].mode = 2;
                GameView.board[1][i].mode = 2;
                GameView.board[2][i].mode = 2;
                GameView.board[3][i].mode = 2;
            } else if (i == column) {
                GameView.board[0][i].mode = 1;
                GameView.board[1][i].mode = 1;
                GameView.board[2][i].mode = 1;
                GameView.board[3][i].mode = 0;
            } else {
                GameView.board[0][i].mode = 0;
                GameView.board[1][i].mode = 0;
                GameView.board[2][i].mode = 0;
                GameView.board[3][i].mode = 0;
            }
        }
    }

    /**
     * Registration order sets the handle, which is why the two font frames get 0 and 1 in run.
     */
    private static short registerFrame(final int sprite) {
        final short handle = (short) GameView.frameRegistry.size();
        GameView.frameRegistry.addElement(new Object[]{(short) sprite, null});
        return handle;
    }

    /**
     * Copies the whole back buffer to the surface. lockCanvas returns null while no surface
     * exists, for example after surfaceDestroyed, and the frame is then skipped.
     */
    private void present() {
        final Canvas lockCanvas = GameView.surfaceHolder.lockCanvas();
        if (lockCanvas != null) {
            lockCanvas.drawBitmap(this.buffer.bitmap, 0.0f, 0.0f, null);
            GameView.surfaceHolder.unlockCanvasAndPost(lockCanvas);
        }
    }

    /**
     * Drops both one-shot presses and held keys, so a key down when a scene changes or the game
     * pauses neither acts nor repeats. The repeat counters are left as they are because the next
     * press resets them to -5.
     */
    private void clearInputFlags() {
        this.leftPressed = false;
        this.rightPressed = false;
        this.upPressed = false;
        this.downPressed = false;
        this.firePressed = false;
        this.selectPending = false;
        this.backPending = false;
        this.upHeld = false;
        this.downHeld = false;
        this.leftHeld = false;
        this.rightHeld = false;
    }

    /**
     * Reads fields in exactly the order saveGame writes them, nine bytes in all. Any failure,
     * including a missing file where openSaveInput returns null, makes it return false, and fields
     * read before the failure keep their new values.
     */
    private boolean loadGame() {
        DataInputStream input = null;
        boolean loaded = true;
        try {
            input = openSaveInput("petshop");
            GameView.language = input.readByte();
            GameView.musicOn = input.readBoolean();
            GameView.tutorialDone = input.readBoolean();
            // setLevel first rebuilds every column from the saved level, then the four bytes after
            // it overwrite the current column's modes. A level byte above 8 makes the board access
            // throw, so the load reports false.
            setLevel(GameView.level = input.readByte());
            GameView.board[0][GameView.level].mode = input.readByte();
            GameView.board[1][GameView.level].mode = input.readByte();
            GameView.board[2][GameView.level].mode = input.readByte();
            GameView.board[3][GameView.level].mode = input.readByte();
            GameView.lives = input.readByte();
        } catch (Exception ex) {
            loaded = false;
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
            } catch (Exception ex) {
            }
        }
        return loaded;
    }

    /**
     * Builds the record in memory first, so a serialisation failure returns before the file is
     * opened and the old save stays intact. Only the current column's four modes are stored,
     * because loadGame rebuilds the rest with setLevel.
     */
    private void saveGame() {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        FileOutputStream openFileOutput = null;
        try {
            dataOutputStream.writeByte(GameView.language);
            dataOutputStream.writeBoolean(GameView.musicOn);
            dataOutputStream.writeBoolean(GameView.tutorialDone);
            dataOutputStream.writeByte(GameView.level);
            dataOutputStream.writeByte(GameView.board[0][GameView.level].mode);
            dataOutputStream.writeByte(GameView.board[1][GameView.level].mode);
            dataOutputStream.writeByte(GameView.board[2][GameView.level].mode);
            dataOutputStream.writeByte(GameView.board[3][GameView.level].mode);
            dataOutputStream.writeByte(GameView.lives);
            dataOutputStream.close();
        } catch (Exception ex) {
            try {
                dataOutputStream.close();
                return;
            } catch (Exception ex2) {
                return;
            }
        } finally {
            try {
                dataOutputStream.close();
            } catch (Exception ex) {
            }
        }
        // The nine bytes are language, music flag, tutorial flag, level, four slot modes and
        // lives.
        final byte[] byteArray = byteArrayOutputStream.toByteArray();
        try {
            // A private file replaces the previous contents. Write errors are ignored and leave no
            // state behind.
            openFileOutput = GameView.activity.openFileOutput("petshop", Context.MODE_PRIVATE);
            openFileOutput.write(byteArray);
        } catch (Exception ex) {
        } finally {
            try {
                if (openFileOutput != null) {
                    openFileOutput.close();
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Empties the cache slot of every registry entry while keeping the entries, so all handles
     * stay valid and reload lazily when next used. Every scene switch in run calls it between
     * removing the old scene and adding the new one.
     */
    private static void clearCaches() {
        for (int i = 0; i < GameView.bitmapRegistry.size(); ++i) {
            ((Object[]) GameView.bitmapRegistry.elementAt(i))[1] = null;
        }
        for (int j = 0; j < GameView.spriteRegistry.size(); ++j) {
            ((Object[]) GameView.spriteRegistry.elementAt(j))[3] = null;
        }
        for (int k = 0; k < GameView.frameRegistry.size(); ++k) {
            final Object[] array = (Object[]) GameView.frameRegistry.elementAt(k);
            if (array[1] != null) {
                ((Strings) array[1]).sprite = null;
                array[1] = null;
            }
        }
        System.gc();
    }

    /**
     * Ends the loop without posting a command, so anything left in the queue is never handled.
     */
    final void stop() {
        this.finished = true;
    }

    @Override
    public final boolean onKeyDown(final int keyCode, final KeyEvent keyEvent) {
        boolean handled = false;
        if (keyEvent.getRepeatCount() == 0) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP: {
                    this.upPressed = true;
                    this.upHeld = true;
                    // Starting at -5 gives the 8-frame delay before the first repeat.
                    this.upRepeat = -5;
                    handled = true;
                    break;
                }
                case KeyEvent.KEYCODE_DPAD_DOWN: {
                    this.downPressed = true;
                    this.downHeld = true;
                    this.downRepeat = -5;
                    handled = true;
                    break;
                }
                case KeyEvent.KEYCODE_DPAD_LEFT: {
                    this.leftPressed = true;
                    this.leftHeld = true;
                    this.leftRepeat = -5;
                    handled = true;
                    break;
                }
                case KeyEvent.KEYCODE_DPAD_RIGHT: {
                    this.rightPressed = true;
                    this.rightHeld = true;
                    this.rightRepeat = -5;
                    handled = true;
                    break;
                }
                // Both Enter and the D-pad centre count as the action key.
                case KeyEvent.KEYCODE_ENTER: {
                    this.firePressed = true;
                    handled = true;
                    break;
                }
                case KeyEvent.KEYCODE_DPAD_CENTER: {
                    this.firePressed = true;
                    handled = true;
                    break;
                }
            }
        }
        return handled;
    }

    @Override
    public final boolean onKeyUp(final int keyCode, final KeyEvent keyEvent) {
        boolean handled = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP: {
                this.upHeld = false;
                break;
            }
            case KeyEvent.KEYCODE_DPAD_DOWN: {
                this.downHeld = false;
                break;
            }
            case KeyEvent.KEYCODE_DPAD_LEFT: {
                this.leftHeld = false;
                break;
            }
            case KeyEvent.KEYCODE_DPAD_RIGHT: {
                this.rightHeld = false;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        return handled;
    }

    @Override
    public final boolean onTouchEvent(final MotionEvent motionEvent) {
        // Coordinates are truncated to whole pixels, and actions other than down, up and move are
        // ignored while still being reported as handled.
        final int action = motionEvent.getAction();
        final int x = (int) motionEvent.getX();
        final int y = (int) motionEvent.getY();
        if (action == MotionEvent.ACTION_DOWN) {
            // The point is boxed as Integer[], and cases 16 and 18 in run read it back in that
            // form.
            postMessage(new Command((short) 16, new Integer[]{x, y}));
        } else if (action == MotionEvent.ACTION_UP) {
            postMessage(new Command((short) 18, new Integer[]{x, y}));
        } else if (action == MotionEvent.ACTION_MOVE) {
            postMessage(new Command((short) 17, new Integer[]{x, y}));
        }
        return true;
    }

    @Override
    public final void run() {
        GameView.resources = GameView.activity.getResources();
        // The shorter side picks the size class: a 480 by 800 screen has 480 and gets class 2, and
        // a 240 by 320 screen gets class 0.
        final int min = Math.min(this.getWidth(), this.getHeight());
        if (min < 320) {
            GameView.screenSizeClass = 0;
        } else if (min < 480) {
            GameView.screenSizeClass = 1;
        } else if (min < 600) {
            GameView.screenSizeClass = 2;
        } else {
            GameView.screenSizeClass = 3;
        }
        GameView.bitmapRegistry = new Vector(100, 50);
        GameView.spriteRegistry = new Vector(100, 50);
        GameView.frameRegistry = new Vector(2, 1);
        // These bitmaps and ground_1 to ground_3 are registered without keeping their handles,
        // which still moves every later handle along by one.
        registerBitmap("game1.png");
        registerBitmap("game2.png");
        registerBitmap("game3.png");
        GameView.item0Col0 = registerBitmap("item_0_0.png");
        GameView.item0Col1 = registerBitmap("item_0_1.png");
        GameView.item0Col2 = registerBitmap("item_0_2.png");
        GameView.item0Col3 = registerBitmap("item_0_3.png");
        GameView.item0Col4 = registerBitmap("item_0_4.png");
        GameView.item0Col5 = registerBitmap("item_0_5.png");
        GameView.item0Col6 = registerBitmap("item_0_6.png");
        GameView.item0Col7 = registerBitmap("item_0_7.png");
        GameView.item0Col8 = registerBitmap("item_0_8.png");
        GameView.item1Col0 = registerBitmap("item_1_0.png");
        GameView.item1Col1 = registerBitmap("item_1_1.png");
        GameView.item1Col2 = registerBitmap("item_1_2.png");
        GameView.item1Col3 = registerBitmap("item_1_3.png");
        GameView.item1Col4 = registerBitmap("item_1_4.png");
        GameView.item1Col5 = registerBitmap("item_1_5.png");
        GameView.item1Col6 = registerBitmap("item_1_6.png");
        GameView.item1Col7 = registerBitmap("item_1_7.png");
        GameView.item1Col8 = registerBitmap("item_1_8.png");
        GameView.item2Col0 = registerBitmap("item_2_0.png");
        GameView.item2Col1 = registerBitmap("item_2_1.png");
        GameView.item2Col2 = registerBitmap("item_2_2.png");
        GameView.item2Col3 = registerBitmap("item_2_3.png");
        GameView.item2Col4 = registerBitmap("item_2_4.png");
        GameView.item2Col5 = registerBitmap("item_2_5.png");
        GameView.item2Col6 = registerBitmap("item_2_6.png");
        GameView.item2Col7 = registerBitmap("item_2_7.png");
        GameView.item2Col8 = registerBitmap("item_2_8.png");
        GameView.item3Col0 = registerBitmap("item_3_0.png");
        GameView.item3Col1 = registerBitmap("item_3_1.png");
        GameView.item3Col2 = registerBitmap("item_3_2.png");
        GameView.item3Col3 = registerBitmap("item_3_3.png");
        GameView.item3Col4 = registerBitmap("item_3_4.png");
        GameView.item3Col5 = registerBitmap("item_3_5.png");
        GameView.item3Col6 = registerBitmap("item_3_6.png");
        GameView.item3Col7 = registerBitmap("item_3_7.png");
        GameView.item3Col8 = registerBitmap("item_3_8.png");
        GameView.groundTile = registerBitmap("ground_0.png");
        registerBitmap("ground_1.png");
        registerBitmap("ground_2.png");
        registerBitmap("ground_3.png");
        // Each font gets a sprite handle and, further down, a frame handle, with cell sizes taken
        // from the size-class tables.
        fontSpriteIndex = registerSprite(registerBitmap("font.png"), byteForScreen(GameView.fontCellWidth), byteForScreen(GameView.fontCellHeight));
        font2SpriteIndex = registerSprite(registerBitmap("font2.png"), byteForScreen(GameView.fontCellWidth), byteForScreen(GameView.fontCellHeight));
        GameView.softKeys = registerSprite(registerBitmap("softkeys.png"), byteForScreen(GameView.softKeysWidth), byteForScreen(GameView.softKeysHeight));
        GameView.menuIcons = registerSprite(registerBitmap("menu_icons.png"), byteForScreen(GameView.menuIconsWidth), byteForScreen(GameView.menuIconsHeight));
        GameView.border = registerSprite(registerBitmap("border.png"), byteForScreen(GameView.borderWidth), byteForScreen(GameView.borderHeight));
        GameView.scrollButtons = registerSprite(registerBitmap("scroll_buttons.png"), byteForScreen(GameView.scrollButtonsWidth), byteForScreen(GameView.scrollButtonsHeight));
        GameView.avatar = registerSprite(registerBitmap("avatar.png"), GameView.avatarWidth[GameView.screenSizeClass], GameView.avatarHeight[GameView.screenSizeClass]);
        GameView.timeBar = registerSprite(registerBitmap("timebar.png"), byteForScreen(GameView.timeBarWidth), byteForScreen(GameView.timeBarHeight));
        GameView.miniOrbs = registerSprite(registerBitmap("miniorbs.png"), byteForScreen(GameView.miniOrbsWidth), byteForScreen(GameView.miniOrbsHeight));
        GameView.miniOrbFont = registerSprite(registerBitmap("miniorb_font.png"), byteForScreen(GameView.miniOrbFontWidth), byteForScreen(GameView.miniOrbFontHeight));
        GameView.cursorArrows = registerSprite(registerBitmap("cursor_arrows.png"), byteForScreen(GameView.cursorArrowsWidth), byteForScreen(GameView.cursorArrowsHeight));
        GameView.explosion = registerSprite(registerBitmap("explosion.png"), GameView.explosionWidth[GameView.screenSizeClass], GameView.explosionHeight[GameView.screenSizeClass]);
        GameView.matchEffect = registerSprite(registerBitmap("match_effect.png"), GameView.matchEffectWidth[GameView.screenSizeClass], GameView.matchEffectHeight[GameView.screenSizeClass]);
        GameView.orbs = registerSprite(registerBitmap("orbs.png"), GameView.orbsWidth[GameView.screenSizeClass], GameView.orbsHeight[GameView.screenSizeClass]);
        GameView.rankArrow = registerSprite(registerBitmap("rank_arrow.png"), GameView.rankArrowWidth[GameView.screenSizeClass], GameView.rankArrowHeight[GameView.screenSizeClass]);
        // Sizes of 0 register the whole image as one frame.
        GameView.publisherLogo = registerSprite(registerBitmap("softgameslogo.png"), 0, 0);
        GameView.publisherSiteLogo = registerSprite(registerBitmap("softgamesde.png"), 0, 0);
        GameView.developerLogo = registerSprite(registerBitmap("minoto.png"), 0, 0);
        GameView.splashTitle = registerSprite(registerBitmap("splash_title.png"), 0, 0);
        GameView.splashHills = registerSprite(registerBitmap("splash_hills.png"), 0, 0);
        GameView.splashCity = registerSprite(registerBitmap("splash_city.png"), 0, 0);
        GameView.splashClouds = registerSprite(registerBitmap("splash_clouds.png"), 0, 0);
        GameView.menuIconHighlight = registerSprite(registerBitmap("menu_icon_hl.png"), 0, 0);
        GameView.boardBgTile = registerSprite(registerBitmap("board_bg_tile.png"), 0, 0);
        GameView.hudBgTile = registerSprite(registerBitmap("hud_bg_tile.png"), 0, 0);
        GameView.menuBgCity = registerSprite(registerBitmap("menu_bg_city.png"), 0, 0);
        registerSprite(registerBitmap("menu_bg_crane.png"), 0, 0);
        GameView.cityImage = registerSprite(registerBitmap("city.png"), 0, 0);
        GameView.cityGrass = registerSprite(registerBitmap("city_grass.png"), 0, 0);
        GameView.cityHills = registerSprite(registerBitmap("city_hills.png"), 0, 0);
        GameView.cityHills2 = registerSprite(registerBitmap("city_hills_2.png"), 0, 0);
        GameView.rankStar = registerSprite(registerBitmap("rank_star.png"), 0, 0);
        GameView.padlock = registerSprite(registerBitmap("padlock.png"), 0, 0);
        GameView.sold = registerSprite(registerBitmap("sold.png"), 0, 0);
        GameView.hourglass = registerSprite(registerBitmap("hourglass.png"), 0, 0);
        GameView.shopHeader = registerSprite(registerBitmap("shop_header.png"), 0, 0);
        // Frames must come after sprites because each frame entry refers to a sprite handle.
        GameView.fontSprite = registerFrame(GameView.fontSpriteIndex);
        GameView.font2Sprite = registerFrame(GameView.font2SpriteIndex);
        GameView.music = new SoundPlayer(3);
        GameView.music.loadTrack(0, "/music.mid", -1);
        GameView.music.loadTrack(1, "/match3.mid", 1);
        GameView.music.loadTrack(2, "/match4.mid", 1);
        GameView.screenWidth = this.getWidth();
        GameView.screenHeight = this.getHeight();
        GameView.screenCenterX = GameView.screenWidth / 2;
        GameView.screenCenterY = GameView.screenHeight / 2;
        // A square screen counts as portrait, because the test is height at least width.
        GameView.orientation = ((GameView.screenHeight >= GameView.screenWidth) ? ((byte) 0) : 1);
        GameView.sceneManager = new ScreenManager();
        GameView.sceneManager.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
        GameView.random = new Random();
        // Every slot in a row shares the same trailing constructor arguments and differs only in
        // its bitmap handle and its short value. These objects are built once and kept across
        // scene switches.
        GameView.board = new ItemSlot[4][9];
        GameView.board[0][0] = new ItemSlot(GameView.item0Col0, GameView.item0Col0, (short) 56, 2, 6, 1, 6, 4);
        GameView.board[0][1] = new ItemSlot(GameView.item0Col1, GameView.item0Col1, (short) 57, 2, 6, 1, 6, 4);
        GameView.board[0][2] = new ItemSlot(GameView.item0Col2, GameView.item0Col2, (short) 58, 2, 6, 1, 6, 4);
        GameView.board[0][3] = new ItemSlot(GameView.item0Col3, GameView.item0Col3, (short) 59, 2, 6, 1, 6, 4);
        GameView.board[0][4] = new ItemSlot(GameView.item0Col4, GameView.item0Col4, (short) 60, 2, 6, 1, 6, 4);
        GameView.board[0][5] = new ItemSlot(GameView.item0Col5, GameView.item0Col5, (short) 61, 2, 6, 1, 6, 4);
        GameView.board[0][6] = new ItemSlot(GameView.item0Col6, GameView.item0Col6, (short) 62, 2, 6, 1, 6, 4);
        GameView.board[0][7] = new ItemSlot(GameView.item0Col7, GameView.item0Col7, (short) 63, 2, 6, 1, 6, 4);
        GameView.board[0][8] = new ItemSlot(GameView.item0Col8, GameView.item0Col8, (short) 64, 2, 6, 1, 6, 4);
        GameView.board[1][0] = new ItemSlot(GameView.item1Col0, GameView.item1Col0, (short) 65, 2, 1, 1, 4, 4);
        GameView.board[1][1] = new ItemSlot(GameView.item1Col1, GameView.item1Col1, (short) 66, 2, 1, 1, 4, 4);
        GameView.board[1][2] = new ItemSlot(GameView.item1Col2, GameView.item1Col2, (short) 67, 2, 1, 1, 4, 4);
        GameView.board[1][3] = new ItemSlot(GameView.item1Col3, GameView.item1Col3, (short) 68, 2, 1, 1, 4, 4);
        GameView.board[1][4] = new ItemSlot(GameView.item1Col4, GameView.item1Col4, (short) 69, 2, 1, 1, 4, 4);
        GameView.board[1][5] = new ItemSlot(GameView.item1Col5, GameView.item1Col5, (short) 70, 2, 1, 1, 4, 4);
        GameView.board[1][6] = new ItemSlot(GameView.item1Col6, GameView.item1Col6, (short) 71, 2, 1, 1, 4, 4);
        GameView.board[1][7] = new ItemSlot(GameView.item1Col7, GameView.item1Col7, (short) 72, 2, 1, 1, 4, 4);
        GameView.board[1][8] = new ItemSlot(GameView.item1Col8, GameView.item1Col8, (short) 73, 2, 1, 1, 4, 4);
        GameView.board[2][0] = new ItemSlot(GameView.item2Col0, GameView.item2Col0, (short) 74, 2, 8, 6, 4, 4);
        GameView.board[2][1] = new ItemSlot(GameView.item2Col1, GameView.item2Col1, (short) 75, 2, 8, 6, 4, 4);
        GameView.board[2][2] = new ItemSlot(GameView.item2Col2, GameView.item2Col2, (short) 76, 2, 8, 6, 4, 4);
        GameView.board[2][3] = new ItemSlot(GameView.item2Col3, GameView.item2Col3, (short) 77, 2, 8, 6, 4, 4);
        GameView.board[2][4] = new ItemSlot(GameView.item2Col4, GameView.item2Col4, (short) 78, 2, 8, 6, 4, 4);
        GameView.board[2][5] = new ItemSlot(GameView.item2Col5, GameView.item2Col5, (short) 79, 2, 8, 6, 4, 4);
        GameView.board[2][6] = new ItemSlot(GameView.item2Col6, GameView.item2Col6, (short) 80, 2, 8, 6, 4, 4);
        GameView.board[2][7] = new ItemSlot(GameView.item2Col7, GameView.item2Col7, (short) 81, 2, 8, 6, 4, 4);
        GameView.board[2][8] = new ItemSlot(GameView.item2Col8, GameView.item2Col8, (short) 82, 2, 8, 6, 4, 4);
        GameView.board[3][0] = new ItemSlot(GameView.item3Col0, GameView.item3Col0, (short) 83, 2, 1, 6, 6, 4);
        GameView.board[3][1] = new ItemSlot(GameView.item3Col1, GameView.item3Col1, (short) 84, 2, 1, 6, 6, 4);
        GameView.board[3][2] = new ItemSlot(GameView.item3Col2, GameView.item3Col2, (short) 85, 2, 1, 6, 6, 4);
        GameView.board[3][3] = new ItemSlot(GameView.item3Col3, GameView.item3Col3, (short) 86, 2, 1, 6, 6, 4);
        GameView.board[3][4] = new ItemSlot(GameView.item3Col4, GameView.item3Col4, (short) 87, 2, 1, 6, 6, 4);
        GameView.board[3][5] = new ItemSlot(GameView.item3Col5, GameView.item3Col5, (short) 88, 2, 1, 6, 6, 4);
        GameView.board[3][6] = new ItemSlot(GameView.item3Col6, GameView.item3Col6, (short) 89, 2, 1, 6, 6, 4);
        GameView.board[3][7] = new ItemSlot(GameView.item3Col7, GameView.item3Col7, (short) 90, 2, 1, 6, 6, 4);
        GameView.board[3][8] = new ItemSlot(GameView.item3Col8, GameView.item3Col8, (short) 91, 2, 1, 6, 6, 4);
        // Starts a fresh board at column 0. Command 51 later overwrites it from the save file if
        // one loads.
        setLevel(0);
        this.buffer = new DrawContext();
        // Clears the screen to black before the first scene exists.
        this.redraw();

        // Command 49 opens the first intro screen, which hands off to 50 and then to 51, where the
        // save is loaded and either the main scene or the main menu scene opens.
        postMessage(new Command((short) 0));
        postMessage(new Command((short) 49));
        while (!this.finished) {
            this.frameStartTime = System.currentTimeMillis();
            // Each flag is cleared even when no layer is set for it, so a press with no target is
            // dropped and not kept for later.
            if (this.firePressed) {
                final Widget confirmLayer;
                if ((confirmLayer = GameView.sceneManager.confirmLayer) != null) {
                    confirmLayer.onConfirm();
                }
                this.firePressed = false;
            }
            if (this.selectPending) {
                final Widget selectLayer;
                if ((selectLayer = GameView.sceneManager.selectLayer) != null) {
                    selectLayer.onSelect();
                }
                this.selectPending = false;
            }
            if (this.backPending) {
                final Widget backLayer;
                if ((backLayer = GameView.sceneManager.backLayer) != null) {
                    backLayer.onBack();
                }
                this.backPending = false;
            }
            if (this.upPressed) {
                final Widget upLayer;
                if ((upLayer = GameView.sceneManager.upLayer) != null) {
                    upLayer.onUp();
                }
                this.upPressed = false;
            }
            if (this.downPressed) {
                final Widget downLayer;
                if ((downLayer = GameView.sceneManager.downLayer) != null) {
                    downLayer.onDown();
                }
                this.downPressed = false;
            }
            if (this.leftPressed) {
                final Widget leftLayer;
                if ((leftLayer = GameView.sceneManager.leftLayer) != null) {
                    leftLayer.onLeft();
                }
                this.leftPressed = false;
            }
            if (this.rightPressed) {
                final Widget rightLayer;
                if ((rightLayer = GameView.sceneManager.rightLayer) != null) {
                    rightLayer.onRight();
                }
                this.rightPressed = false;
            }
            // The lock is held for the whole drain, so UI-thread posts wait until it ends.
            // Commands posted by the handlers themselves are handled before the drain finishes.
            synchronized (GameView.eventQueue) {
                while (!GameView.eventQueue.isEmpty()) {
                    // The head is removed only after it has been handled, at the bottom of the
                    // loop, so a handler that posts more commands appends them after itself.
                    final Command command = (Command) GameView.eventQueue.elementAt(0);
                    switch (command.code) {
                        case 0: {
                            this.redraw();
                            break;
                        }
                        case 46: {
                            // The payload is the int[]{width, height} from surfaceChanged.
                            final int[] size = (int[]) command.payload;
                            GameView.screenWidth = size[0];
                            GameView.screenHeight = size[1];
                            GameView.screenCenterX = GameView.screenWidth / 2;
                            GameView.screenCenterY = GameView.screenHeight / 2;
                            GameView.orientation = ((GameView.screenHeight >= GameView.screenWidth) ? ((byte) 0) : 1);
                            // A new back buffer is made only when the size really changes. The
                            // scene manager then gets the new clip, the screen is cleared and
                            // every layer is laid out again.
                            if (this.buffer.bitmap.getWidth() != GameView.screenWidth || this.buffer.bitmap.getHeight() != GameView.screenHeight) {
                                this.buffer.bitmap = Bitmap.createBitmap(GameView.screenWidth, GameView.screenHeight, Bitmap.Config.ARGB_8888);
                                this.buffer.canvas.setBitmap(this.buffer.bitmap);
                            }
                            GameView.sceneManager.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
                            GameView.sceneManager.invalidate(0, 0, GameView.screenWidth, GameView.screenHeight);
                            this.drawFrame(GameView.screenWidth, GameView.screenHeight);
                            GameView.sceneManager.layoutAll();
                            break;
                        }
                        case 47: {
                            if (!this.paused) {
                                this.paused = true;
                                GameView.sceneManager.refreshAll();
                                GameView.music.suspendAll();
                                // Input is cleared on pause so a key held at that moment cannot
                                // fire or repeat after resume.
                                this.clearInputFlags();
                            }
                            break;
                        }
                        case 48: {
                            if (this.paused) {
                                this.paused = false;
                                GameView.sceneManager.prepareAll();
                                GameView.music.resumeAll();
                            }
                            break;
                        }
                        // Commands 3 to 6 act as key presses and 10 to 13 as the matching
                        // releases, with the same -5 repeat start as onKeyDown.
                        case 3: {
                            this.upPressed = true;
                            this.upHeld = true;
                            this.upRepeat = -5;
                            break;
                        }
                        case 10: {
                            this.upHeld = false;
                            break;
                        }
                        case 4: {
                            this.downPressed = true;
                            this.downHeld = true;
                            this.downRepeat = -5;
                            break;
                        }
                        case 11: {
                            this.downHeld = false;
                            break;
                        }
                        case 5: {
                            this.leftPressed = true;
                            this.leftHeld = true;
                            this.leftRepeat = -5;
                            break;
                        }
                        case 12: {
                            this.leftHeld = false;
                            break;
                        }
                        case 6: {
                            this.rightPressed = true;
                            this.rightHeld = true;
                            this.rightRepeat = -5;
                            break;
                        }
                        case 13: {
                            this.rightHeld = false;
                            break;
                        }
                        // Commands 2, 7 and 8 raise the fire, select and back flags, which the
                        // next frame passes to the matching layers.
                        case 2: {
                            this.firePressed = true;
                            break;
                        }
                        case 7: {
                            this.selectPending = true;
                            break;
                        }
                        case 8: {
                            this.backPending = true;
                            break;
                        }
                        case 16: {
                            final Integer[] point = (Integer[]) command.payload;
                            // Touch down (16) asks the scene manager for the layer at the point,
                            // move (17) does nothing, and up (18) clicks the manager's
                            // focusedLayer and clears it, so each up event clicks at most once.
                            GameView.sceneManager.findLayerAt(point[0], point[1]);
                            break;
                        }
                        case 17: {
                            break;
                        }
                        case 18: {
                            if (GameView.sceneManager.focusedLayer != null) {
                                GameView.sceneManager.focusedLayer.fireClick();
                                GameView.sceneManager.focusedLayer = null;
                            }
                            break;
                        }
                        // Every scene switch follows the same order: remove all layers, drop the
                        // image caches, clear input, add the new scene, then lay it out.
                        case 25: {
                            GameView.sceneManager.clearAll();
                            clearCaches();
                            this.clearInputFlags();
                            GameView.sceneManager.addLayer(new MainScene());
                            GameView.sceneManager.layoutAll();
                            break;
                        }
                        case 27: {
                            GameView.sceneManager.clearAll();
                            clearCaches();
                            this.clearInputFlags();
                            // The splash screen gets command 22, which leads to the main menu.
                            GameView.sceneManager.addLayer(new SplashScreen(new Command((short) 22)));
                            GameView.sceneManager.layoutAll();
                            break;
                        }
                        case 23: {
                            GameView.sceneManager.clearAll();
                            clearCaches();
                            this.clearInputFlags();
                            GameView.sceneManager.addLayer(new ShopScreen());
                            GameView.sceneManager.layoutAll();
                            break;
                        }
                        case 32: {
                            GameView.sceneManager.clearAll();
                            clearCaches();
                            this.clearInputFlags();
                            GameView.sceneManager.addLayer(new ShopMenuScreen());
                            GameView.sceneManager.layoutAll();
                            break;
                        }
                        case 22: {
                            GameView.sceneManager.clearAll();
                            clearCaches();
                            this.clearInputFlags();
                            GameView.sceneManager.addLayer(new MainMenu());
                            GameView.sceneManager.layoutAll();
                            GameView.selectedTile = null;
                            // The theme restarts only when track 0 is not already playing, so
                            // moving between menus does not restart it.
                            if (!GameView.music.isPlaying(0)) {
                                GameView.music.releaseAll();
                                GameView.music.play(0, false);
                            }
                            break;
                        }
                        case 26: {
                            // The payload must be a Boolean. The new setting is stored in musicOn
                            // and written to the save file at once.
                            if ((GameView.musicOn = (Boolean) command.payload)) {
                                GameView.music.muted = false;
                                GameView.music.play(0, false);
                            } else {
                                GameView.music.muted = true;
                                GameView.music.pauseAll();
                            }
                            this.saveGame();
                            break;
                        }
                        case 40: {
                            GameView.sceneManager.clearAll();
                            clearCaches();
                            this.clearInputFlags();
                            GameView.sceneManager.addLayer(new PetBrowseScreen());
                            GameView.sceneManager.layoutAll();
                            break;
                        }
                        case 45: {
                            GameView.sceneManager.clearAll();
                            clearCaches();
                            this.clearInputFlags();
                            GameView.sceneManager.addLayer(new OptionsScreen());
                            GameView.sceneManager.layoutAll();
                            break;
                        }
                        case 35: {
                            GameView.sceneManager.clearAll();
                            clearCaches();
                            this.clearInputFlags();
                            GameView.sceneManager.addLayer(new AboutScreen());
                            GameView.sceneManager.layoutAll();
                            break;
                        }
                        case 37: {
                            GameView.sceneManager.clearAll();
                            clearCaches();
                            this.clearInputFlags();
                            GameView.sceneManager.addLayer(new HelpScreen());
                            GameView.sceneManager.layoutAll();
                            break;
                        }
                        // Music is released here and again after the loop; the loop ends once this
                        // drain has finished.
                        case 24: {
                            GameView.music.releaseAll();
                            this.finished = true;
                            break;
                        }
                        case 49: {
                            GameView.sceneManager.clearAll();
                            clearCaches();
                            this.clearInputFlags();
                            GameView.sceneManager.addLayer(new IntroScreen((byte) 0, new Command((short) 50)));
                            GameView.sceneManager.layoutAll();
                            break;
                        }
                        case 50: {
                            GameView.sceneManager.clearAll();
                            clearCaches();
                            this.clearInputFlags();
                            GameView.sceneManager.addLayer(new IntroScreen((byte) 1, new Command((short) 51)));
                            GameView.sceneManager.layoutAll();
                            break;
                        }
                        case 51: {
                            // A failed load, including the first run with no save file, opens the
                            // main menu scene; a good load opens the main scene.
                            if (!this.loadGame()) {
                                postMessage(new Command((short) 20));
                            } else {
                                postMessage(new Command((short) 25));
                            }
                            break;
                        }
                        case 21: {
                            // The payload is cast to byte, so it must be a Byte or the cast
                            // throws.
                            GameView.language = (byte) command.payload;
                            this.saveGame();
                            break;
                        }
                        case 54: {
                            this.saveGame();
                            break;
                        }
                        case 38: {
                            GameView.sceneManager.clearAll();
                            clearCaches();
                            this.clearInputFlags();
                            if (!GameView.music.isPlaying(0)) {
                                GameView.music.releaseAll();
                                GameView.music.play(0, false);
                            }
                            // Progress is saved before the new scene is created.
                            this.saveGame();
                            GameView.sceneManager.addLayer(new BounceGameScreen());
                            GameView.sceneManager.layoutAll();
                            break;
                        }
                        case 39: {
                            GameView.sceneManager.clearAll();
                            clearCaches();
                            this.clearInputFlags();
                            if (!GameView.music.isPlaying(0)) {
                                GameView.music.releaseAll();
                                GameView.music.play(0, false);
                            }
                            GameView.sceneManager.addLayer(new LevelSelectScene());
                            GameView.sceneManager.layoutAll();
                            break;
                        }
                        case 34: {
                            GameView.sceneManager.clearAll();
                            clearCaches();
                            this.clearInputFlags();
                            GameView.sceneManager.addLayer(new GameScreen());
                            GameView.sceneManager.layoutAll();
                            break;
                        }
                        case 41: {
                            GameView.sceneManager.clearAll();
                            clearCaches();
                            this.clearInputFlags();
                            // This scene switch stops all music and does not start the theme
                            // again.
                            GameView.music.releaseAll();
                            GameView.sceneManager.addLayer(new GemBoardScreen());
                            GameView.sceneManager.layoutAll();
                            break;
                        }
                        case 42: {
                            // Clears purchase and unlock flags and the score, but leaves level,
                            // lives and the board as they are.
                            GameView.fullVersion = false;
                            GameView.adsRemoved = false;
                            GameView.hintsEnabled = false;
                            GameView.unlocked[0] = false;
                            GameView.unlocked[1] = false;
                            GameView.unlocked[2] = false;
                            GameView.unlocked[3] = false;
                            GameView.bonusUnlocked = false;
                            GameView.selectedTile = null;
                            GameView.score = 0;
                            break;
                        }
                        case 36: {
                            // Sets every unlock flag and restarts progress at column 0 with 3
                            // lives. The board is reset here but not saved.
                            GameView.fullVersion = true;
                            GameView.adsRemoved = true;
                            GameView.hintsEnabled = true;
                            GameView.unlocked[0] = true;
                            GameView.unlocked[1] = true;
                            GameView.unlocked[2] = true;
                            GameView.unlocked[3] = true;
                            GameView.bonusUnlocked = true;
                            GameView.selectedTile = null;
                            GameView.level = 0;
                            GameView.lives = 3;
                            GameView.score = 0;
                            GameView.levelComplete = false;
                            setLevel(GameView.level);
                            break;
                        }
                        case 43: {
                            // The payload is Object[]{Widget, Command}, which delivers the inner
                            // command to that widget on the game thread. A null widget is skipped.
                            final Object[] target = (Object[]) command.payload;
                            final Widget widget = (Widget) target[0];
                            if (widget != null) {
                                widget.onCommand((Command) target[1]);
                            }
                            break;
                        }
                        case 19: {
                            // Each command in the batch goes to the end of the queue and runs in
                            // this same drain, after any commands already waiting.
                            final Command[] commands = (Command[]) command.payload;
                            for (int i = 0; i < commands.length; ++i) {
                                postMessage(commands[i]);
                            }
                            break;
                        }
                        case 20: {
                            GameView.sceneManager.clearAll();
                            clearCaches();
                            this.clearInputFlags();
                            GameView.sceneManager.addLayer(new MainMenuScene());
                            GameView.sceneManager.layoutAll();
                            break;
                        }
                        case 202: {
                            try {
                                // Opens the payload string as a URI with the system's view action.
                                // Any failure is ignored, and the game ends either way.
                                GameView.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse((String) command.payload)));
                            } catch (Exception ex) {
                            }
                            this.finished = true;
                            break;
                        }
                    }
                    GameView.eventQueue.removeElementAt(0);
                }
            }
            // Auto-repeat runs after the queue is drained, so a press posted in this frame has
            // already moved its counter to -5 here. A counter that reaches 3 queues a press for
            // the next frame.
            if (this.upHeld && ++this.upRepeat >= 3) {
                this.upPressed = true;
                this.upRepeat = 0;
            }
            if (this.downHeld && ++this.downRepeat >= 3) {
                this.downPressed = true;
                this.downRepeat = 0;
            }
            if (this.leftHeld && ++this.leftRepeat >= 3) {
                this.leftPressed = true;
                this.leftRepeat = 0;
            }
            if (this.rightHeld && ++this.rightRepeat >= 3) {
                this.rightPressed = true;
                this.rightRepeat = 0;
            }
            // While paused the scenes stop updating but are still painted, so the screen keeps its
            // last state.
            if (!this.paused) {
                GameView.sceneManager.updateAll();
            }
            GameView.sceneManager.paintDirty(this.buffer);
            // Screen output is posted only when paintDirty reports a change, so idle frames cost
            // no surface lock.
            if (GameView.sceneManager.dirty) {
                this.present();
            }
            this.frameEndTime = System.currentTimeMillis();
            // A frame that took 12 ms sleeps for 38 ms and one that took 70 ms does not sleep, so
            // the loop runs at most 20 frames per second.
            if ((this.frameTime = this.frameEndTime - this.frameStartTime) < 50L) {
                try {
                    Thread.sleep(50L - this.frameTime);
                } catch (Exception ex) {
                }
            }
        }
        // Reached only after finished is set, by command 24, command 202 or stop.
        GameView.music.releaseAll();
        GameView.activity.finish();
    }

    @Override
    public final void surfaceChanged(final SurfaceHolder surfaceHolder, final int format, final int width, final int height) {
        // The new width and height are applied on the game thread.
        postMessage(new Command((short) 46, new int[]{width, height}));
    }

    @Override
    public final void surfaceCreated(final SurfaceHolder surfaceHolder) {
        if (this.gameThread == null) {
            (this.gameThread = new Thread(this)).start();
        } else {
            resumeGame();
        }
    }

    @Override
    public final void surfaceDestroyed(final SurfaceHolder surfaceHolder) {
        // The pause command is handled on the game thread, while input is cleared here at once so
        // no press left over from before the surface went away fires first.
        pauseGame();
        this.clearInputFlags();
    }
}

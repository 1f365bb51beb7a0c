/*
 * Runs a boules game on a MIDP phone. One class serves as a fixed-point ball body, a bitmap font,
 * a sprite set, the menu screens, the match and the drawn playing field; each role is set up by
 * its own constructor and reuses the same fields with different meanings. A menu object's
 * paintMenu and a game object's paintGame are each called once per frame with the elapsed time and
 * return the next screen code. Static fields such as screenState, gameState, teams, the scores and
 * the camera carry state between screens and match. In play, updatePhysics steps, collides and
 * depth-sorts the balls, and project3d maps field points to the screen.
 */
package unnamed;

import app.GameMIDlet;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/*
 * One class in several roles: a physics ball, a bitmap font, a sprite set,
 * the menu screens, the running game and the playing field.
 * Numbers are fixed point with 12 fractional bits (4096 == 1.0).
 */
public final class Petanca {
    /**
     * Fraction of vertical speed a ball keeps when it hits the ground, one entry per field picked
     * by fieldIndex; 819 keeps about a fifth and 2048 half, so a ball falling at -8192 on field 0
     * rises again at 1638.
     */
    public static final int[] BOUNCE;
    /**
     * Speed taken off the x and z velocity per unit of time while a ball is within 409 of the
     * ground, one entry per field. update scales it by dt, so with dt 410 field 0 removes 398 per
     * step.
     */
    public static final int[] FRICTION;
    /**
     * Source of the id each new ball gets; the game constructor then sets the id of each of its
     * balls to its array index, which the contacts arrays and the collide guard rely on.
     */
    public static int ballCounter;
    /**
     * Ball radius in field units: the jack uses 614 and thrown balls 1024. The font keeps the
     * caret glyph offset here, the title intro uses it as the bouncing ball's screen y, and the
     * game object uses it as the falling speed of the satellite picture.
     */
    public int radius;
    /**
     * Weight of a ball, read by collide through its inverse: 4096 for thrown balls and 819 for the
     * jack, which therefore takes about five sixths of each impulse. Menu and game objects reuse
     * it as an animation progress value.
     */
    public int scale;
    /**
     * Screen point of the ball's base, written by projectSize and read when drawing the ball, its
     * shadow, the distance arrows and the thrower's sprite.
     */
    public int[] screenPos;
    /**
     * Ball position: x across the field from 0 to 24576, y the height above the ground and z the
     * depth toward the back wall at 34816. The sprite set keeps the current animation of each
     * sprite here and the game object the thrower's screen position.
     */
    public int[] pos;
    /**
     * Velocity in field units per unit of time, changed by update and collide. The game object
     * keeps the satellite picture's field position here.
     */
    public int[] velocity;
    /**
     * Acceleration gathered for one step: applyForce and update add to it and applyMove clears it,
     * so gravity has to be added again on every update. The sprite set keeps a timer and a frame
     * number per animation here, the game object the depth order of the balls and the field object
     * its near and far end points.
     */
    public int[] force;
    /**
     * Displacement worked out by update for the current step and added to pos by applyMove;
     * collide compares the two balls' deltas. The game object keeps the cheat key sequence here.
     */
    public int[] delta;
    /**
     * Index of the ball in the game's balls array, used in contacts and by the collide guard. The
     * font keeps the diaeresis glyph offset here, the intro the bounce angle and the game object
     * the progress of the running aim dot.
     */
    public int id;
    /**
     * Set by applyMove when any axis moved this step; it drives the rolling frames in update and
     * the settling test in waitingForBalls. On the game object it means the power gauge stood at
     * its top when drawn.
     */
    public boolean moving;
    /**
     * Set after more than 10 steps without motion, after which update returns at once; applyForce
     * and a hit in collide clear it. The game object keeps the challenge verdict here.
     */
    public boolean stopped;
    /**
     * Marks a ball held in the thrower's hand: update keeps its y force at zero and drawBalls
     * draws it at the hand. On the game object it switches the distance line on.
     */
    public boolean noGravity;
    /**
     * Whether a ball is on the field; closestBall, physics and drawing skip inactive balls, and
     * countPoints and checkChallenge clear it for a moment to step through balls from the nearest
     * outward. The game object sets it when the lift gauge reached 3276.
     */
    public boolean active;
    /**
     * On a ball, marks one taken out of play after a throw with the power gauge at its top;
     * nextBall skips such a ball. On the sprite set it is raised when an animation wraps to its
     * first step, and on the menu object it means the title intro still runs.
     */
    public boolean animDone;
    /**
     * Owning team of a ball, with the two pairs of a four-team game sharing numbers 0 and 1, and
     * -1 before it is given out; the jack has 126. On the menu object it counts down the flash
     * after a button is chosen, and in a challenge it is the index of the distance line's target
     * ball.
     */
    public byte state;
    /**
     * Height of one of the three owner rows of the arrow image, worked out on first use by
     * drawDistance.
     */
    public byte arrowFrameHeight;
    /**
     * Rolling frame 0 to 3 that update advances while the ball moves. The menu object uses it as
     * the intro phase and a challenge as the index of the measured ball.
     */
    public byte phase;
    /**
     * Per other ball id, 1 once this ball has touched it; 13 entries fit the jack plus three balls
     * for each of four teams. The font keeps six bytes per glyph here, the sprite set the first
     * image slot of each sprite, and countPoints the saved active flags.
     */
    public byte[] contacts;
    /**
     * Set on both balls at their first hit and not cleared later, so landed stops changing after
     * it. On the game object it marks that checkChallenge has already judged this throw.
     */
    public boolean collided;
    /**
     * Raised when the ball reaches the ground before it has touched another ball; challenge opcode
     * 1 passes only while it is still false.
     */
    public boolean landed;
    /**
     * Scratch vectors for collide: the offset to the other ball, the relative velocity and the
     * impulse. The game object keeps the aim line's two ends in diff, the throw direction in
     * relPos and six aim dot phases in impulse.
     */
    public int[] diff;
    public int[] relPos;
    public int[] impulse;
    /**
     * Id of the ball last tested against this one in the current step; applyMove sets it back to
     * -1. The font keeps the tallest glyph height here, the menu the y of the top title picture in
     * fixed point, and the game object how many cheat keys matched so far.
     */
    public int lineHeight;
    /**
     * Timer of the rolling frames, where each 4096 is one frame. The font keeps the acute accent
     * glyph offset here; menu and game objects keep the screen code they return to.
     */
    public int nextState;
    /**
     * dt of the latest update call, kept so that collide can step both balls again after a hit
     * without being given the time.
     */
    public static int frameDelta;
    /**
     * Steps in a row without motion; more than 10 stop the ball. The font keeps the tilde glyph
     * offset here and the game object the time the CPU has waited.
     */
    public int restFrames;
    /**
     * Projected size last returned by projectSize, which drawDistance uses to lift its arrows
     * above the ball. The font keeps the backquote glyph offset here, and the game uses it as the
     * throw's horizontal multiplier.
     */
    public int tagI;
    public Image fontImage;
    /**
     * Offset into contacts of the glyph for each of the 256 character codes; codes the font file
     * did not list stay 0 and so draw the first glyph.
     */
    public short[] charIndex;
    /**
     * Per field, four ints per overlay picture: a timer, a period, and x and y from the
     * background's top-left corner. The timer runs from minus the period up to the period and the
     * overlay shows only while it is not negative, so field 0's picture is seen for 2.0 units of
     * time and then hidden for 2.0.
     */
    public static int[][] overlayAnims;
    /**
     * Per sprite, four shorts per frame: x and y of the frame in its image, then width and height.
     * The eight characters share seven 24 by 40 frames side by side; entry 8 holds the small aim
     * markers.
     */
    public static short[][] frameRects;
    /**
     * Image files of each sprite; loadSprite puts them in consecutive slots, so spriteIndex can
     * add 0, 1 or 2 to the first slot.
     */
    public static String[][] spriteNames;
    /**
     * Per sprite and frame, which of the sprite's images holds the frame; drawFrame adds it to the
     * sprite's first slot.
     */
    public static byte[][] spriteIndex;
    /**
     * Per animation, the composite records shown one after the other; animation 1, the throw,
     * shows records 0, 1, 0 and 2.
     */
    public static byte[][] frameTable;
    /**
     * Per character, x and y pairs of the ball in the hand for each step of the throw animation;
     * pair 0 also places the sprite over a held ball. The sprite constructor scales the table in
     * place once.
     */
    public static byte[][] offsets;
    /**
     * Per sprite, five composite records, each a part count followed by frame, dx and dy for every
     * part; drawComposite finds a record by skipping those before it.
     */
    public static byte[][] animData;
    public static byte[] emptyData;
    public static byte[] seed;
    /**
     * Per sprite and animation, an x and y shift for each step; an x of -127 makes drawAnimation
     * draw frame 1 mirrored instead.
     */
    public static byte[][][] frameData;
    /**
     * Guards the one-time scaling in the sprite constructor; the tables are rewritten in place, so
     * a second pass would shrink them again.
     */
    public static boolean tablesReady;
    /**
     * Images: 32 slots for the sprite set, one image per ground row for the field object, and the
     * ball picture of each team for the game object.
     */
    public Image[] images;
    /**
     * Latest menu object, through which the static updateMenu reads and changes the flash
     * countdown and blink timers.
     */
    public static Petanca instance;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Lines of the menu text file; they are addressed by fixed indexes, such as 18 and 19 for the
     * two sound states and 30 plus a character number for that character's name.
     */
    public static String[] texts;
    /**
     * Lines of the help or about text after wrapping, with the page count, a flag asking for the
     * background to be redrawn, and the first line of the page on view.
     */
    public static String[] wrappedLines;
    public static byte pageCount;
    public static boolean textDirty;
    public static short firstLine;
    /**
     * Index of the chosen item in texts and menuFlags; the join list, the field grid and the pause
     * menu reuse it as a plain row or cell number.
     */
    public static byte selected;
    /**
     * Character under the arrow on the selection wheel, 0 to 7.
     */
    public static byte wheelIndex;
    /**
     * One byte per line of texts; 1 shows that line as a button on the current menu screen.
     */
    public static byte[] menuFlags;
    /**
     * Number of shown items, and how far the last shown item lies beyond that count; updateMenu
     * wraps a downward move at their sum.
     */
    public static byte visibleCount;
    public static byte menuOffset;
    /**
     * Vertical scroll of the tiled menu background in fixed point, kept within one tile height.
     */
    public static int bgOffset;
    public static Random random;
    /**
     * Set on the first visit to the main menu, the only visit on which the title pictures slide
     * away; later menu objects start with scale 0 and skip the slide.
     */
    public static boolean titleSlidOut;
    /**
     * State of the character pick: 0 while choosing, -1 once a character is taken and the human or
     * CPU question is up, 1 once it is answered and the blinks may run.
     */
    public static byte pickState;
    /**
     * Whether the runtime has the Bluetooth API class, looked up once at start.
     */
    public static boolean hasBluetooth;
    public static boolean finished;
    public static boolean tournament;
    public static boolean challengeMode;
    public static boolean linkGame;
    /**
     * Challenge level just finished, whose field name the results screen shows.
     */
    public static byte passedLevel;
    public static boolean[] characterLocked;
    public static boolean[] fieldLocked;
    /**
     * Tournament match counter; setupTournament uses it as the field and then raises it, and
     * winning when it stands at 4 unlocks a character.
     */
    public static byte matchNumber;
    /**
     * Current menu screen: 0 splash, 1 title, 2 main, 3 and 4 text pages, 5 play, 6 link, 7 host,
     * 8 join, 9 team count, 11 characters, 12 fields, 13 results.
     */
    public static int screenState;
    /**
     * Step of the character exchange on the results screen of a link game; 2 means it is done.
     */
    public static byte step;
    /**
     * Angle of the character wheel, 6433 per character, so eight characters make the full turn of
     * 51470. The game object keeps here how far the camera pans per unit of ball movement.
     */
    public int wheelAngle;
    /**
     * Radius of the character wheel or spread of the field grid in fixed point, eased toward its
     * target each frame; the game object reuses it as the phase of the gauge sine.
     */
    public int wheelScroll;
    /**
     * Time left in the current blink, 409 each, with blinkCount the blinks left; the game object
     * uses blinkCount to count frames during the aim.
     */
    public int timer;
    public int blinkCount;
    public Image satelliteImage;
    public Image shadowImage;
    public Image chicoImage;
    public Image background;
    public static Image buttonsImage;
    /**
     * Sprite set that previews characters on the menu; in the game it is the ball being placed or
     * thrown.
     */
    public Petanca ballView;
    /**
     * File name of the character now loaded in ballView, so the wheel reloads only on a change.
     */
    public String loadedSprite;
    public Image slotImage;
    public Image smallDigits;
    public Image markersImage;
    public Image arrowImage;
    public Image winnerImage;
    /**
     * Character unlocked in this tournament, 0 when none; the game object keeps the resting camera
     * angle here.
     */
    public int winIndex;
    public static int[] colors;
    public static Object midi;
    /**
     * Lift gauge value in the game, 0 to 4096; the title intro only counts it round in a loop.
     */
    public int aimAngle;
    /**
     * Offsets of the top and bottom bars; they start hidden and drawBars brings them in a pixel
     * per frame.
     */
    public static int topY;
    public static int bottomY;
    /**
     * Lines that fit on one page, counted on the first page by loadText.
     */
    public static short linesPerPage;
    public Image mainImage;
    public int counter;
    public Image logoPImage;
    /**
     * Splash letters: the y offset and fall speed of each of the two. The game object reuses shift
     * as the ball's sideways speed, shiftSpeed as the aim angle, shiftB as the power gauge and
     * shiftBSpeed as the summed, then averaged, frame time.
     */
    public int shift;
    public int shiftSpeed;
    public int shiftB;
    public int shiftBSpeed;
    /**
     * Sky fill of each of the four fields, handed to the field constructor.
     */
    public static int[] fieldColors = {8900331, 8834047, 12639424, 4210816};
    public static Petanca gameInstance;
    public static int viewWidth;
    public static int viewHeight;
    public static boolean paused;
    /**
     * Output of project3d: screen x and y of the last point, and a y shift that alignField sets so
     * the near end of the field meets the bottom of the view.
     */
    public static int projX;
    public static int projY;
    public static int projOffsetY;
    /**
     * Phase of a throw: -1 challenge brief, 0 placing the ball, 1 aiming, 2 power, 3 lift, 4
     * release, 5 release animation, 6 balls rolling and scoring, 7 link round end, 8 challenge
     * retry.
     */
    public static int gameState;
    /**
     * Match points of each team and the points of each of up to ten rounds; the pairs of a
     * four-team game use rows 0 and 1.
     */
    public static int[] totalScores = {0, 0, 0, 0};
    public static byte[][] roundScores = {{0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0}};
    /**
     * Team that won the last scored round, -1 while a round is in play.
     */
    public static byte winnerTeam;
    /**
     * Rounds played in the current match; scoreRound writes into this column of roundScores.
     */
    public static byte round;
    public static BluetoothLink link;
    /**
     * Camera offset added to every point before projection: x pans with the ball, y starts raised
     * and drops to 2048.
     */
    public static int[] camera;
    /**
     * Tilt of the camera about the x axis, in the angle units of sin and cos.
     */
    public static int cameraAngle;
    /**
     * Focal factors worked out from the screen size by initProjection.
     */
    public static int focalX;
    public static int focalY;
    /**
     * Character of each team, and whether each team is played by a person (1) or the CPU (0).
     */
    public static byte[] teams = {0, 0, 0, 0};
    public static byte[] humanTeam = {0, 0, 0, 0};
    /**
     * First and last team to throw in this round, and the team throwing now; endThrow moves them
     * on.
     */
    public static byte firstTeam;
    public static byte lastTeam;
    public static byte currentTeam;
    public static byte teamCount = 2;
    public static byte fieldIndex = 0;
    /**
     * Challenge level 1 to 3, which is also the field it is played on.
     */
    public static byte challengeLevel;
    /**
     * Buffer for link messages; byte 0 is the type: 0 ball placement, 3 character choice, 4 throw,
     * 126 quit, 127 ready.
     */
    public static byte[] packet = new byte[32];
    public Petanca field;
    public Petanca[] balls;
    public Image[] overlays;
    public Image[] portraits;
    public Petanca sprites;
    public boolean showingHelp;
    public boolean showSatellite;
    public boolean linkReady;
    /**
     * Sound players; only slot 0 is filled, and playSound ignores numbers above 1.
     */
    public static Object[] sounds;
    /**
     * Time left to type the next key of the cheat sequence; each matched key renews it to
     * cheatWindow.
     */
    public int cheatTimer;
    public boolean cheatEnabled;
    public static int cheatWindow = 4096;
    public int lastSound;
    /**
     * Written by receive and read by paintGame; volatile so that a write from another thread is
     * seen by the frame loop.
     */
    public volatile boolean peerQuit;
    public volatile boolean peerReady;
    /**
     * Score panel animation: drop of the portraits, progress of the ball marker from one portrait
     * to the next, height of the round banner, and the packed team and points from countPoints.
     */
    public static int scoreSlide;
    public static boolean showingScore;
    public static short[][] portraitX;
    /**
     * Team that throws after the current one, worked out once per score panel; -1 means not yet.
     */
    public static int nextPlayer = -1;
    public static int slideProgress;
    public static int bannerHeight;
    public static int roundResult;
    /**
     * Edge and fill colours of the distance line and arrows for each owner 0 to 2.
     */
    public static int[] lineOuterColors = {10068, 5505045, 5505045};
    public static int[] lineColors = {30719, 16711744, 4184848};
    /**
     * Pose of the thrower after a throw: 1 throwing, 2 pleased, 3 disappointed.
     */
    public int throwResult;
    /**
     * Calls in a row in which no ball moved, counted by waitingForBalls.
     */
    public int stillFrames;
    // per level, per challenge: opcodes with their arguments, as checkChallenge reads them
    public static int[][][] challengeRules = {
            {{0, 0, 1, 4096, 0}, {0, 0, 1, 2048, 0}, {0, 0, 1, 1024, 0, 2, 0, 0}},
            {{2, 2, 1, 0, 0, 2, 4096, 0}, {1, 2, 2, 1}, {3, 0, 1}},
            {{2, 0, 0, 3, 0, 1}, {4, 2}, {2, 0, 1, 0, 0, 1, 2048, 0}}};
    /**
     * Stage of the CPU throw: 0 choose x, 1 wait until the held ball has been drawn, 2 choose the
     * direction, 3 choose the strength.
     */
    public int aiStep;
    /**
     * Whether the CPU is aiming at the jack or at another ball.
     */
    public boolean aimAtJack;
    public boolean aimAtBall;
    // row 0: sizes of the 16-px cells of a strip, row 2: of the 8-px cells; no strip uses row 1
    public static int[][] sizeSteps = {{16, 14, 12, 10, 8, 6, 4, 2}, {}, {8, 6, 4, 2}};
    /**
     * Challenge briefs and the buffers drawChallenge reuses to wrap them each frame.
     */
    public String[] challengeTexts;
    public StringBuffer challengeText;
    public StringBuffer lineBuffer;
    public StringBuffer wordBuffer;
    /**
     * Bytes of the last archive entry found by loadResource; loadImage clears it after use.
     */
    public static byte[] resourceData;

    static {
        pickState = 0;
        // Box fill colour behind each character on the wheel.
        colors = new int[]{12285696, 3355494, 10053171, 13369344, 3381606, 16777164, 16737996, 10066329};
        overlayAnims = new int[][]{{0, 8192, 40, 8}, {0, 12288, 180, 6}, {0, 6144, 100, 10}, {0, 16384, 60, 4}};
        // Seven frames 24 wide and 40 high side by side, at x 0, 24, up to 144.
        short[] character = {0, 0, 24, 40, 24, 0, 24, 40, 48, 0, 24, 40, 72, 0, 24, 40, 96, 0, 24, 40, 120, 0, 24, 40, 144, 0, 24, 40};
        // All eight characters share one frame layout; the ninth sheet has six aim marker frames,
        // 4, 6 and 8 pixels across and then 2, 3 and 4.
        frameRects = new short[][]{character, character, character, character, character, character, character, character,
                {0, 0, 4, 4, 4, 0, 6, 6, 10, 0, 8, 8, 18, 0, 2, 2, 20, 0, 3, 3, 23, 0, 4, 4}};
        spriteNames = new String[][]{{"sepia_t.png"}, {"ninja_t.png"}, {"mono1_t.png", "mono2_t.png"}, {"torero_t.png"},
                {"ferdis_t.png"}, {"vaca1_t.png", "vaca2_t.png"}, {"animad2_t.png", "animad1_t.png", "animad3_t.png"},
                {"robot1_t.png", "robot2_t.png"}, {"flechas_a.png"}};
        // Characters with two or three images take later frames from them: the two-image ones read
        // frames 3 to 6 from their second image.
        spriteIndex = new byte[][]{{0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 1, 1, 1, 1}, {0, 0, 0, 0, 0, 0, 0},
                {0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 1, 1, 1, 1}, {0, 1, 2, 2, 2, 2, 2}, {0, 0, 0, 1, 1, 1, 1},
                {0, 0, 0, 0, 0, 0}};
        // Animation 0 stands on record 0, 1 throws, and 2 and 3 repeat one record for eight steps.
        frameTable = new byte[][]{{0}, {0, 1, 0, 2}, {3, 3, 3, 3, 3, 3, 3, 3}, {4, 4, 4, 4, 4, 4, 4, 4}};
        // sprite 0 gets 8 pixels (6 below 176 wide) more on its hand's first y and on its frame 4 once scaled: its rows take them back
        offsets = new byte[][]{{27, 21, 30, 45, 27, 33, 24, 21}, {27, 33, 30, 45, 27, 33, 24, 21}, {27, 33, 30, 45, 27, 33, 24, 21},
                {27, 33, 30, 45, 27, 33, 24, 21}, {27, 33, 30, 45, 27, 33, 24, 21}, {27, 33, 30, 45, 27, 33, 24, 21},
                {27, 33, 30, 45, 27, 33, 24, 21}, {27, 33, 30, 45, 27, 33, 24, 21}};
        // Every record here has one part; the first sprite's frame 4 record is raised by 12 before
        // scaling.
        animData = new byte[][]{{1, 0, 0, 0, 1, 3, 0, 0, 1, 4, 0, -12, 1, 5, 0, 0, 1, 6, 0, 0},
                {1, 0, 0, 0, 1, 3, 0, 0, 1, 4, 0, 0, 1, 5, 0, 0, 1, 6, 0, 0}, {1, 0, 0, 0, 1, 3, 0, 0, 1, 4, 0, 0, 1, 5, 0, 0, 1, 6, 0, 0},
                {1, 0, 0, 0, 1, 3, 0, 0, 1, 4, 0, 0, 1, 5, 0, 0, 1, 6, 0, 0}, {1, 0, 0, 0, 1, 3, 0, 0, 1, 4, 0, 0, 1, 5, 0, 0, 1, 6, 0, 0},
                {1, 0, 0, 0, 1, 3, 0, 0, 1, 4, 0, 0, 1, 5, 0, 0, 1, 6, 0, 0}, {1, 0, 0, 0, 1, 3, 0, 0, 1, 4, 0, 0, 1, 5, 0, 0, 1, 6, 0, 0},
                {1, 0, 0, 0, 1, 3, 0, 0, 1, 4, 0, 0, 1, 5, 0, 0, 1, 6, 0, 0}};
        emptyData = new byte[]{};
        seed = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        // Shift per step: animation 2 bobs the sprite up by 2 and 4 pixels, animation 3 asks for
        // the mirrored frame on every other step.
        byte[][] moves = {{0, 0}, {0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, -2, 0, -4, 0, -2, 0, 0, 0, -2, 0, -4, 0, -2},
                {0, 0, -127, 0, 0, 0, -127, 0, 0, 0, -127, 0, 0, 0, -127, 0}};
        frameData = new byte[][][]{moves, moves, moves, moves, moves, moves, moves, moves};
        // Bounce and friction of each field, in the same order as fieldIndex.
        BOUNCE = new int[]{819, 819, 2048, 1843};
        FRICTION = new int[]{3982, 6553, 3072, 2662};
    }

    /* Ball */
    public Petanca(int x, int y, int z, int radius) {
        // A ball at (x, y, z) with weight 4096 for collide, the pair guard cleared to -1, and no
        // owner.
        scale = 4096;
        pos = new int[]{x, y, z};
        this.radius = radius;
        screenPos = new int[]{0, 0};
        velocity = new int[]{0, 0, 0};
        force = new int[]{0, 0, 0};
        delta = new int[]{0, 0, 0};
        diff = new int[3];
        relPos = new int[3];
        impulse = new int[3];
        lineHeight = -1;
        id = ballCounter++;
        state = -1;
        stopped = false;
        contacts = new byte[13];
    }

    /**
     * Advances the ball's velocity by one step of dt and works out delta, leaving pos unchanged
     * until applyMove; a stopped ball is skipped. Friction acts on x and z near the ground,
     * gravity adds 20480 times dt to the y force unless the ball is held, and the ground, the back
     * wall at 34816 and the sides at 0 and 24576 reverse the matching velocity. With bounded false
     * the walls are ignored.
     */
    public final void update(int dt, boolean bounded) {
        if (stopped) {
            return;
        }
        frameDelta = dt;
        int friction = mulFixed(FRICTION[fieldIndex], dt);
        // Friction only within 409 of the ground, so a ball in the air keeps its sideways speed.
        if (pos[1] <= 409) {
            int axis = 3;
            // Axis 1 is height and is skipped; for x and z the speed moves toward zero and is
            // clamped there rather than changing sign.
            while (--axis >= 0) {
                if (axis == 1) {
                    continue;
                }
                if (velocity[axis] < 0) {
                    velocity[axis] += friction;
                    if (velocity[axis] > 0) {
                        velocity[axis] = 0;
                    }
                }
                if (velocity[axis] > 0) {
                    velocity[axis] -= friction;
                    if (velocity[axis] < 0) {
                        velocity[axis] = 0;
                    }
                }
            }
        }
        if (!noGravity) {
            // Gravity of 5.0 per unit of time; a held ball gets no y force at all.
            force[1] -= mulFixed(20480, dt);
        } else {
            force[1] = 0;
        }
        int axis = 3;
        while (--axis >= 0) {
            // Velocity takes the force first and delta then covers dt at the new velocity: a
            // resting ball with force -2050 after dt 410 gets velocity -2050 and delta -206.
            delta[axis] = mulFixed(velocity[axis] += force[axis], dt);
        }
        // The step would take the ball through the ground, so it is put on the ground and bounces
        // instead.
        if (pos[1] + delta[1] <= 0) {
            // The sound plays only while falling, not on the zero-speed step of a ball already on
            // the ground.
            if (delta[1] < 0 && GameMIDlet.sSound) {
                gameInstance.playSound(1);
            }
            // landed records a ground touch only before the first hit, which challenge opcode 1
            // reads.
            if (!collided) {
                landed = true;
            }
            pos[1] = 0;
            force[1] = 0;
            // Vertical speed reverses and shrinks by the field's bounce fraction.
            velocity[1] = -mulFixed(velocity[1], BOUNCE[fieldIndex]);
            delta[1] = mulFixed(velocity[1] += force[1], dt);
            // A rebound step smaller than 409 is dropped so the ball settles instead of hopping.
            if (delta[1] < 409) {
                delta[1] = 0;
            }
        }
        // Back wall: the jack rebounds at half speed, other balls at a tenth.
        if (pos[2] + delta[2] >= 34816 && bounded) {
            force[2] = 0;
            if (radius != 614) {
                velocity[2] = -mulFixed(velocity[2], 409);
            } else {
                velocity[2] = -mulFixed(velocity[2], 2048);
            }
            delta[2] = mulFixed(velocity[2] += force[2], dt);
        }
        // The sides test the current x, not x plus delta, so a ball may cross the line by one step
        // before it turns.
        if ((pos[0] < 0 || pos[0] > 24576) && bounded) {
            force[0] = 0;
            if (radius != 614) {
                velocity[0] = -mulFixed(velocity[0], BOUNCE[fieldIndex]);
            } else {
                velocity[0] = -mulFixed(velocity[0], 2048);
            }
            delta[0] = mulFixed(velocity[0] += force[0], dt);
        }
        // Rolling frames: nextState grows by 4 times dt, so each 1024 of elapsed time is one frame
        // and phase cycles 0 to 3.
        if (moving) {
            nextState += dt << 2;
            phase = (byte) (nextState >> 12);
            if (phase == 4) {
                phase = 0;
                nextState = 0;
            }
        }
    }

    /**
     * Adds this step's delta to pos, clears the force for the next step and counts still steps;
     * the eleventh still step in a row stops the ball. Setting lineHeight back to -1 lets collide
     * test every pair again in the next step.
     */
    public final void applyMove() {
        moving = false;
        int axis = 3;
        while (--axis >= 0) {
            pos[axis] += delta[axis];
            if (delta[axis] != 0) {
                moving = true;
            }
            force[axis] = 0;
        }
        lineHeight = -1;
        if (!moving) {
            restFrames++;
        } else {
            restFrames = 0;
        }
        if (restFrames > 10) {
            stopped = true;
        }
    }

    /**
     * Adds a force scaled by dt to the pending force and wakes the ball; releaseBall passes dt
     * 4096 so the whole force lands at once.
     */
    public final void applyForce(int fx, int fy, int fz, int dt) {
        force[0] += mulFixed(fx, dt);
        force[1] += mulFixed(fy, dt);
        force[2] += mulFixed(fz, dt);
        stopped = false;
    }

    /**
     * Tests whether this ball, moving, reaches other during the current step and, if so, exchanges
     * velocity along the line between their centres and moves both again at once. Each pair is
     * tested once per step, since marking the other ball stops the reverse call. Returns whether
     * they touched.
     */
    public final boolean collide(Petanca other) {
        if (delta[0] == 0 && delta[1] == 0 && delta[2] == 0) {
            return false;
        }
        // lineHeight holds the id of the last ball tested against this one in this step
        if (lineHeight == other.id) {
            return false;
        }
        int axis = 3;
        while (--axis >= 0) {
            diff[axis] = other.pos[axis] - pos[axis];
            relPos[axis] = other.velocity[axis] - velocity[axis];
        }
        // A dot product of relative velocity and offset that is not negative means the balls are
        // not closing in, so nothing is done.
        if (dot(relPos, diff) >= 0) {
            return false;
        }
        other.lineHeight = id;
        int[] relDelta;
        // The relative step is cut into 16 parts, and the probe walks them from this ball's
        // position toward the other ball, which is held fixed.
        int stepX = (relDelta = new int[]{delta[0] - other.delta[0], delta[1] - other.delta[1], delta[2] - other.delta[2]})[0] / 16;
        int stepY = relDelta[1] / 16;
        int stepZ = relDelta[2] / 16;
        int[] probe = {pos[0], pos[1], pos[2]};
        int minDistance = radius + other.radius;
        boolean hit = false;
        for (int n = 0; n < 16; n++) {
            // Contact when the centres are closer than the two radii less 40; two thrown balls
            // touch below 2008.
            if (distance(probe, other.pos) < minDistance - 40) {
                hit = true;
                break;
            }
            probe[0] += stepX;
            probe[1] += stepY;
            probe[2] += stepZ;
        }
        if (hit) {
            stopped = false;
            other.stopped = false;
            // Both balls record each other in contacts at the first hit only.
            if (!collided) {
                collided = true;
                other.collided = true;
                contacts[other.id] = 1;
                other.contacts[id] = 1;
            }
            int approach;
            if ((approach = dot(relPos, diff)) < 0) {
                // ratio is the closing speed over the squared distance, and the impulse is 1.5
                // times ratio times the offset, shared by inverse weight: the jack at 819 has an
                // inverse of about 20485 against 4096, so it takes about five sixths and the ball
                // one sixth.
                int ratio = divFixed(approach, dot(diff, diff));
                int a = 3;
                while (--a >= 0) {
                    impulse[a] = mulFixed(6144, mulFixed(ratio, diff[a]));
                }
                int invMass = divFixed(4096, scale);
                int otherInvMass = divFixed(4096, other.scale);
                velocity[0] += divFixed(mulFixed(impulse[0], invMass), invMass + otherInvMass);
                velocity[1] += divFixed(mulFixed(impulse[1], invMass), invMass + otherInvMass);
                velocity[2] += divFixed(mulFixed(impulse[2], invMass), invMass + otherInvMass);
                other.velocity[0] -= divFixed(mulFixed(impulse[0], otherInvMass), invMass + otherInvMass);
                other.velocity[1] -= divFixed(mulFixed(impulse[1], otherInvMass), invMass + otherInvMass);
                other.velocity[2] -= divFixed(mulFixed(impulse[2], otherInvMass), invMass + otherInvMass);
                // Both balls are stepped and moved a second time with the new velocities, so they
                // move apart within this frame.
                update(frameDelta, true);
                other.update(frameDelta, true);
                applyMove();
                other.applyMove();
            }
        }
        return hit;
    }

    /**
     * Projects the ball's left and right edges at the given height and stores the midpoint as
     * screenPos; returns size shrunk with depth. The depth factor is (45056 - z) over 40960,
     * floored at half: at z 20480 it is 2457, so size 6 becomes 3. At z 45056 and above or 4096
     * and below the factor leaves the range and size comes back unchanged.
     */
    public final int projectSize(int size, int height) {
        project3d(pos[0] + radius, height, pos[2]);
        int right = projX;
        project3d(pos[0] - radius, height, pos[2]);
        int half = (right - projX) >> 1;
        screenPos[0] = projX + half;
        screenPos[1] = projY;
        int depth;
        if ((depth = divFixed(45056 - pos[2], 40960)) > 0 && depth < 4096) {
            if (depth < 2048) {
                depth = 2048;
            }
            tagI = mulFixed(size, depth);
            return tagI;
        }
        tagI = size;
        return tagI;
    }

    /**
     * Scales a three-part vector to length 4096; each part is divided by the length, so a zero
     * vector stays zero since divFixed returns 0 for a zero numerator.
     */
    public static final void normalize(int[] vector) {
        int length = length(vector);
        int n = 3;
        while (--n >= 0) {
            vector[n] = divFixed(vector[n], length);
        }
    }

    /**
     * Euclidean distance in fixed point: with dx 3.0 and dz 4.0 the squares add to 25.0 and the
     * result is 20480, or 5.0.
     */
    public static final int distance(int[] first, int[] second) {
        int dx = first[0] - second[0];
        int dy = first[1] - second[1];
        int dz = first[2] - second[2];
        return sqrt(mulFixed(dx, dx) + mulFixed(dy, dy) + mulFixed(dz, dz));
    }

    private static int length(int[] vector) {
        return sqrt(mulFixed(vector[0], vector[0]) + mulFixed(vector[1], vector[1]) + mulFixed(vector[2], vector[2]));
    }

    private static int dot(int[] first, int[] second) {
        return mulFixed(first[0], second[0]) + mulFixed(first[1], second[1]) + mulFixed(first[2], second[2]);
    }

    /**
     * Integer square root found one bit at a time from bit 15 down, keeping each bit whose square
     * stays within value. Since value carries 12 fractional bits the root carries 6, and the shift
     * by 6 restores 12: 16384 (4.0) gives root 128 and returns 8192 (2.0).
     */
    private static int sqrt(int value) {
        int root = 0;
        int bit = 32768;
        do {
            if ((root ^= bit) * root > value) {
                root ^= bit;
            }
        } while ((bit >>= 1) != 0);
        return root << 6;
    }

    /* Bitmap font */
    public Petanca(String path) {
        // Reads a font file: one skipped byte, a big-endian length and that many bytes of image
        // data, a glyph count less one, then seven bytes per glyph, namely its code and six bytes
        // kept in contacts: source x, source y, width, height, y offset and advance. Any error is
        // swallowed and leaves the font partly built.
        try {
            DataInputStream stream;
            (stream = new DataInputStream(getClass().getResourceAsStream(path))).readByte();
            int size;
            byte[] data = new byte[size = stream.readInt()];
            readFully(stream, data, 0, size);
            fontImage = Image.createImage(data, 0, size);
            int glyphs = (stream.readByte() & 0xff) + 1;
            contacts = new byte[glyphs * 6];
            charIndex = new short[256];
            // lineHeight ends as the height of the tallest glyph.
            lineHeight = 0;
            for (int n = 0; n < glyphs; n++) {
                int offset = n * 6;
                int code = stream.readByte() & 0xff;
                contacts[offset + 0] = stream.readByte();
                contacts[offset + 1] = stream.readByte();
                contacts[offset + 2] = stream.readByte();
                byte glyphHeight = stream.readByte();
                contacts[offset + 3] = glyphHeight;
                if (glyphHeight > lineHeight) {
                    lineHeight = contacts[offset + 3];
                }
                contacts[offset + 4] = stream.readByte();
                contacts[offset + 5] = stream.readByte();
                charIndex[code] = (short) offset;
            }
            stream.close();
            // glyph offsets of the accent characters
            nextState = charIndex[180];
            // id keeps the diaeresis, tagI the backquote, radius the caret and restFrames the
            // tilde, as nextState keeps the acute accent.
            id = charIndex[168];
            tagI = charIndex[96];
            radius = charIndex[94];
            restFrames = charIndex[126];
        } catch (Exception e) {
        }
    }

    /**
     * Horizontal step of a character's glyph, byte 5 of its entry.
     */
    public int advance(char c) {
        return contacts[charIndex[c & 0xff] + 5];
    }

    /**
     * Drawn width of a character's glyph, byte 2 of its entry.
     */
    public int charWidth(char c) {
        return contacts[charIndex[c & 0xff] + 2];
    }

    /**
     * Sums the advances but uses the drawn width for the last character, and skips accent glyphs,
     * which drawString lays over the following letter: for "AB" the result is the advance of A
     * plus the width of B.
     */
    public int stringWidth(String s) {
        int width = 0;
        int index = 0;
        for (int left = s.length(); left != 0; left--) {
            short glyph;
            if ((glyph = charIndex[s.charAt(index) & 0xff]) != nextState && glyph != id && glyph != radius && glyph != tagI && glyph != restFrames) {
                width += left > 1 ? contacts[glyph + 5] : contacts[glyph + 2];
            }
            index++;
        }
        return width;
    }

    /**
     * Draws s glyph by glyph from the font image, each clipped to its own box inside the caller's
     * clip, which is restored after every glyph and at the end. The low nibble of anchor moves x
     * left by half the width per step (1 centres, 2 right-aligns); the high nibble moves y up by
     * half the line height per step.
     */
    public void drawString(Graphics graphics, String s, int x, int y, int anchor) {
        int accent = 0;
        if ((anchor & 0xf) != 0) {
            x -= (stringWidth(s) >> 1) * (anchor & 0xf);
        }
        if ((anchor & 0xf0) != 0) {
            y -= (lineHeight >> 1) * (anchor >> 4 & 0xf);
        }
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int index = 0;
        for (int left = s.length(); left != 0; left--) {
            char c;
            // accent characters are drawn on top of the next glyph
            switch (c = s.charAt(index)) {
                case '^':
                    accent = radius;
                    break;
                case '`':
                    accent = tagI;
                    break;
                case '~':
                    accent = restFrames;
                    break;
                case '\u00a8':
                    accent = id;
                    break;
                case '\u00b4':
                    accent = nextState;
                    break;
                default:
                    {
                        short glyph = charIndex[c];
                        // The clip is reset first because clipRect only narrows the current clip.
                        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                        graphics.clipRect(x, y + contacts[glyph + 4], contacts[glyph + 2], contacts[glyph + 3]);
                        // The whole image is shifted so the glyph's source corner, read as
                        // unsigned bytes, lands on the box.
                        graphics.drawImage(fontImage, x - (contacts[glyph + 0] & 0xff), y + contacts[glyph + 4] - (contacts[glyph + 1] & 0xff), 0);
                        if (accent != 0) {
                            // The accent's right edge lines up with the letter's advance, and its
                            // y comes from the accent's own offset.
                            int accentX = x + contacts[glyph + 5] - contacts[accent + 5];
                            int accentY = y + contacts[accent + 4];
                            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                            graphics.clipRect(accentX, accentY, contacts[accent + 2], contacts[accent + 3]);
                            graphics.drawImage(fontImage, accentX - (contacts[accent + 0] & 0xff), accentY - (contacts[accent + 1] & 0xff), 0);
                            accent = 0;
                        }
                        x += contacts[glyph + 5];
                        break;
                    }
            }
            index++;
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Reads until length bytes have arrived, since one read call may deliver fewer.
     */
    public static void readFully(InputStream stream, byte[] buffer, int offset, int length) throws IOException {
        int read;
        for (; length > 0; length -= read) {
            read = stream.read(buffer, offset, length);
            offset += read;
        }
    }

    /* Sprite set */
    public Petanca() {
        // Sprite set: 32 image slots, the first slot of each sprite in contacts, a timer and step
        // per animation in force, and the current animation of each sprite in pos.
        images = new Image[32];
        contacts = new byte[spriteNames.length];
        force = new int[frameTable.length << 1];
        pos = new int[spriteNames.length];
        // The static tables are scaled to the screen by the first sprite set only.
        if (!tablesReady) {
            tablesReady = true;
            // scale the animation offsets to the screen: by 2/3 from 176 pixels wide, else by 1/2
            int factor = Platform.width >= 176 ? 2730 : 2048;
            // Each of a sprite's five records has its dx and dy multiplied by the factor; the -12
            // of the first sprite becomes -8 at 2730, and the 8 added after it brings it back to
            // 0.
            for (int sprite = 0; sprite < animData.length; sprite++) {
                int offset = 0;
                for (int anim = 0; anim < 5; anim++) {
                    for (int part = 0; part < animData[sprite][offset]; part++) {
                        int entry = part * 3 + 1;
                        int dx = animData[sprite][offset + entry + 1] << 12;
                        animData[sprite][offset + entry + 1] = (byte) (mulFixed(dx, factor) >> 12);
                        int dy = animData[sprite][offset + entry + 2] << 12;
                        animData[sprite][offset + entry + 2] = (byte) (mulFixed(dy, factor) >> 12);
                        if (sprite == 0 && animData[sprite][offset + entry] == 4) {
                            if (Platform.width >= 176) {
                                animData[sprite][offset + entry + 2] += 8;
                            } else {
                                animData[sprite][offset + entry + 2] += 6;
                            }
                        }
                    }
                    // Moves to the next record: one count byte plus three bytes per part.
                    offset += animData[sprite][offset] * 3 + 1;
                }
            }
            // Hand offsets are scaled the same way: 27 becomes 17 with factor 2730 and 13 with
            // 2048, and 33 becomes 21 or 16; the first sprite's 21 becomes 13 or 10 and then 21 or
            // 16 with the added pixels.
            for (int sprite = 0; sprite < offsets.length; sprite++) {
                for (int n = 0; n < offsets[sprite].length; n++) {
                    int value = offsets[sprite][n] << 12;
                    offsets[sprite][n] = (byte) (mulFixed(value, factor) >> 12);
                    if (sprite == 0 && n == 1) {
                        if (Platform.width >= 176) {
                            offsets[sprite][n] += 8;
                        } else {
                            offsets[sprite][n] += 6;
                        }
                    }
                }
            }
        }
    }

    /**
     * Finds the first run of free slots long enough for the sprite's images, records its start in
     * contacts and loads the images, the aim markers (sprite 8) from the in-game archive and
     * characters from the character archive. If no run fits, nothing is loaded and contacts keeps
     * its old value; a failed load returns with the slots filled so far.
     */
    public void loadSprite(int sprite) {
        for (int slot = 0; slot < images.length; slot++) {
            if (images[slot] == null) {
                int needed = spriteNames[sprite].length;
                int free = 0;
                // The window is cut at the end of the array, so a run near the end counts fewer
                // free slots and is passed over.
                for (int n = slot; n < slot + needed && n < images.length; n++) {
                    if (images[n] == null) {
                        free++;
                    }
                }
                if (needed == free) {
                    contacts[sprite] = (byte) slot;
                    int n = 0;
                    try {
                        for (; n < free; n++) {
                            if (sprite != 8) {
                                images[slot + n] = loadImage("/personajes.d", spriteNames[sprite][n]);
                            } else {
                                images[slot + n] = loadImage("/ingame.d", spriteNames[sprite][n]);
                            }
                        }
                        return;
                    } catch (Exception e) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Empties every slot but keeps the array, so the set can load other sprites afterwards.
     */
    public void releaseRefs() {
        for (int n = 0; n < images.length; n++) {
            images[n] = null;
        }
        System.gc();
    }

    /**
     * Clips to the frame's size at (x, y) and draws the sprite's image shifted so the frame's
     * source corner lands there, then restores the caller's clip.
     */
    public void drawFrame(Graphics graphics, int sprite, int frame, int x, int y) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int base = frame * 4;
        graphics.clipRect(x, y, frameRects[sprite][base + 2], frameRects[sprite][base + 3]);
        graphics.drawImage(images[contacts[sprite] + spriteIndex[sprite][frame]], x - frameRects[sprite][base], y - frameRects[sprite][base + 1], 0);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public static int spriteWidth(int sprite, int frame) {
        return frameRects[sprite][frame * 4 + 2];
    }

    public static int spriteHeight(int sprite, int frame) {
        return frameRects[sprite][frame * 4 + 3];
    }

    /**
     * Draws one composite record: every part is a frame at its own dx and dy, with x moved back by
     * the first part's dx so the first part lands exactly on x.
     */
    public void drawComposite(Graphics graphics, int sprite, int anim, int x, int y) {
        int offset = 0;
        for (int n = 0; n < anim; n++) {
            offset += animData[sprite][offset] * 3 + 1;
        }
        for (int part = 0; part < animData[sprite][offset]; part++) {
            int entry = part * 3 + 1;
            byte frame = animData[sprite][offset + entry];
            byte dx = animData[sprite][offset + entry + 1];
            byte dy = animData[sprite][offset + entry + 2];
            drawFrame(graphics, sprite, frame, x - animData[sprite][offset + 2] + dx, y + dy);
        }
    }

    /**
     * Advances and draws one animation of a sprite. A change of animation for that sprite restarts
     * it; otherwise the timer gains dt and each frameTime moves to the next step of frameTable,
     * wrapping to 0 and raising animDone. Timers are kept per animation, not per sprite, so two
     * sprites playing the same animation share one.
     */
    public void drawAnimation(Graphics graphics, int dt, int sprite, int anim, int frameTime, int x, int y) {
        if (pos[sprite] != anim) {
            pos[sprite] = anim;
            force[anim * 2] = 0;
            force[anim * 2 + 1] = 0;
            animDone = false;
        }
        int slot = anim << 1;
        force[slot] += dt;
        // With frameTime 819 and dt 410 the step changes on every second call.
        if (force[slot] >= frameTime) {
            force[slot] = 0;
            force[slot + 1]++;
            if (force[slot + 1] >= frameTable[slot >> 1].length) {
                force[slot + 1] = 0;
                animDone = true;
            }
        }
        byte frame = frameTable[slot >> 1][force[slot + 1]];
        // An x shift of -127 asks for frame 1 drawn mirrored at (x, y) instead of the composite;
        // transform 2 is the MIDP mirror.
        if (frameData[sprite][slot >> 1][(force[slot + 1] << 1) + 0] > -127) {
            drawComposite(graphics, sprite, frame, x + frameData[sprite][slot >> 1][(force[slot + 1] << 1) + 0],
                    y + frameData[sprite][slot >> 1][(force[slot + 1] << 1) + 1]);
            return;
        }
        graphics.drawRegion(images[contacts[sprite] + spriteIndex[sprite][1]], frameRects[sprite][4], frameRects[sprite][5],
                frameRects[sprite][6], frameRects[sprite][7], 2, x, y, 0);
    }

    /**
     * Step of the animation now on show; the release reads it to place the ball in the hand and to
     * know when the throw has ended.
     */
    public int currentFrame(int anim) {
        return force[(anim << 1) + 1];
    }

    public static int animLength(int anim) {
        return frameTable[anim].length;
    }

    /**
     * Drops the slot array itself, so the set cannot load again afterwards.
     */
    public void unloadImages() {
        for (int n = 0; n < images.length; n++) {
            images[n] = null;
        }
        images = null;
    }

    /* Menu */
    public Petanca(int initialState, int width, int height) {
        // Prepares menu screen initialState: each case loads the pictures it draws, sets nextState
        // for the back key and chooses which text lines show as buttons through clearItems and
        // enableItem.
        aimAngle = 0;
        instance = this;
        screenState = initialState;
        screenWidth = width;
        screenHeight = height;
        random = new Random();
        Platform.introMode = false;
        switch (screenState) {
            case 0:
                {
                    byte[] data;
                    // No saved sound setting means sound on; otherwise only a first byte of 0
                    // turns it off.
                    GameMIDlet.sSound = (data = readRecord("petanca_movilenio_sfx")) == null || data[0] != 0;
                    midi = Platform.instance.createPlayer("/long.mid", "audio/midi");
                    hasBluetooth = true;
                    try {
                        // The Bluetooth API class is looked up by name; its absence turns off the
                        // link options.
                        Class.forName("javax.bluetooth.LocalDevice");
                    } catch (Exception e) {
                        hasBluetooth = false;
                    }
                    texts = Platform.readLines("/menu.txt", GameMIDlet.font, 0, null);
                    menuFlags = new byte[texts.length];
                    characterLocked = new boolean[8];
                    // Characters 4 to 7 and fields 1 to 3 start locked, and loadProgress then
                    // replaces these with any saved state.
                    for (int n = 4; n < characterLocked.length; n++) {
                        characterLocked[n] = true;
                    }
                    fieldLocked = new boolean[4];
                    for (int n = 1; n < fieldLocked.length; n++) {
                        fieldLocked[n] = true;
                    }
                    loadProgress();
                    initSplash();
                    return;
                }
            case 1:
                if (GameMIDlet.sSound) {
                    Platform.instance.play(midi, 1);
                }
                selected = 0;
                animDone = true;
                shadowImage = Platform.loadImage(null, "/menu2.png");
                buttonsImage = Platform.loadImage("/menu.d", "botones.png");
                fontImage = loadIngameImage("/bola1.png");
                markersImage = Platform.loadImage(null, "/marcadores.png");
                // The bars start off screen, the top one 16 pixels up and the bottom one its whole
                // height down, and drawBars brings them in.
                topY = -16;
                bottomY = -(markersImage.getHeight() - 16);
                satelliteImage = Platform.loadImage(null, "/menu.png");
                return;
            case 2:
                if (midi == null) {
                    midi = Platform.instance.createPlayer("/long.mid", "audio/midi");
                }
                if (GameMIDlet.sSound && !Platform.musicPlaying) {
                    Platform.instance.play(midi, 1);
                }
                selected = 0;
                shadowImage = Platform.loadImage(null, "/menu2.png");
                buttonsImage = Platform.loadImage("/menu.d", "botones.png");
                markersImage = Platform.loadImage(null, "/marcadores.png");
                satelliteImage = Platform.loadImage(null, "/menu.png");
                // scale 4096 makes slideOut move the title pictures away on this first visit.
                if (!titleSlidOut) {
                    scale = 4096;
                    titleSlidOut = true;
                }
                clearItems();
                enableItem((byte) 0);
                enableItem((byte) 2);
                enableItem((byte) 3);
                enableItem((byte) 4);
                enableItem((byte) 6);
                return;
            case 3:
            case 4:
                nextState = 2;
                // Both text screens go back to the main menu.
                loadText(screenState == 4 ? "/about.txt" : "/help.txt", screenHeight);
                return;
            case 5:
                linkGame = false;
                // the link of a Bluetooth game that ended or was left, before a new one is made
                if (link != null) {
                    link.close();
                }
                markersImage = Platform.loadImage(null, "/marcadores.png");
                buttonsImage = Platform.loadImage("/menu.d", "botones.png");
                satelliteImage = Platform.loadImage(null, "/menu.png");
                shadowImage = Platform.loadImage(null, "/menu2.png");
                nextState = 2;
                // Items 7, 8 and 9 lead in updateMenu to a free game, a tournament and a
                // challenge.
                selected = 7;
                finished = false;
                clearItems();
                enableItem((byte) 7);
                enableItem((byte) 8);
                enableItem((byte) 9);
                return;
            case 6:
                buttonsImage = Platform.loadImage("/menu.d", "botones.png");
                markersImage = Platform.loadImage(null, "/marcadores.png");
                nextState = 5;
                // Items 53 and 54 lead to hosting and to joining a link game.
                selected = 53;
                clearItems();
                enableItem((byte) 53);
                enableItem((byte) 54);
                return;
            case 7:
                nextState = 6;
                markersImage = Platform.loadImage(null, "/marcadores.png");
                // Hosting passes true to BluetoothLink and joining false; both use the packet
                // size.
                link = new BluetoothLink("", packet.length, true);
                return;
            case 8:
                nextState = 6;
                buttonsImage = Platform.loadImage("/menu.d", "botones.png");
                markersImage = Platform.loadImage(null, "/marcadores.png");
                link = new BluetoothLink("", packet.length, false);
                finished = false;
                selected = 0;
                return;
            case 9:
                markersImage = Platform.loadImage(null, "/marcadores.png");
                buttonsImage = Platform.loadImage("/menu.d", "botones.png");
                // Items 12 to 14 choose two, three or four teams; with Bluetooth, item 12 first
                // opens the local or link choice.
                selected = 12;
                nextState = 5;
                clearItems();
                enableItem((byte) 12);
                enableItem((byte) 13);
                enableItem((byte) 14);
                finished = false;
                return;
            case 11:
                markersImage = Platform.loadImage(null, "/marcadores.png");
                buttonsImage = Platform.loadImage("/menu.d", "botones.png");
                wheelIndex = 0;
                selected = 15;
                pickState = 0;
                nextState = 9;
                chicoImage = Platform.loadImage(null, "/chrico.png");
                arrowImage = Platform.loadImage("/menu.d", "selector.png");
                ballView = new Petanca();
                loadedSprite = "";
                scale = 4096;
                // The wheel starts with a radius of twice the screen width and an angle of one and
                // a half turns, so it spins in toward character 0 while shrinking.
                wheelScroll = screenWidth << 13;
                wheelAngle = 77205;
                timer = 0;
                blinkCount = 0;
                currentTeam = 0;
                clearItems();
                enableItem((byte) 15);
                enableItem((byte) 16);
                return;
            case 12:
                markersImage = Platform.loadImage(null, "/marcadores.png");
                nextState = 2;
                selected = 0;
                // fieldIndex -1 means no field chosen yet; the grid cells start spread by a full
                // screen height and close in.
                fieldIndex = -1;
                slotImage = loadImage("/menu.d", "campos.png");
                smallDigits = loadImage("/menu.d", "candado.png");
                wheelScroll = screenHeight << 12;
                return;
            case 13:
                if (GameMIDlet.sSound && !Platform.musicPlaying) {
                    midi = Platform.instance.createPlayer("/long.mid", "audio/midi");
                    Platform.instance.play(midi, 1);
                }
                markersImage = Platform.loadImage(null, "/marcadores.png");
                nextState = 2;
                finished = false;
                winnerImage = loadImage("/menu.d", "ganador.png");
                // In a link game before the exchange the link's active flag is cleared and no
                // sprites are loaded; paintResults loads them once the characters have been
                // traded.
                if (linkGame && step == 0) {
                    link.active = false;
                    return;
                }
                ballView = new Petanca();
                for (int n = 0; n < teamCount; n++) {
                    ballView.loadSprite(teams[n]);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Drops every menu picture and the preview sprites so the memory can be collected before the
     * game loads its own.
     */
    public void releaseMenu() {
        satelliteImage = null;
        shadowImage = null;
        chicoImage = null;
        background = null;
        buttonsImage = null;
        if (ballView != null) {
            ballView.unloadImages();
        }
        ballView = null;
        loadedSprite = null;
        slotImage = null;
        smallDigits = null;
        markersImage = null;
        arrowImage = null;
        winnerImage = null;
        System.gc();
    }

    /**
     * Draws one frame of the current menu screen and returns the screen code for the next frame,
     * or -2 while a chosen button still flashes. Frames with dt below 0 or above 8192 are skipped.
     */
    public int paintMenu(Graphics graphics, int dt) {
        if (dt < 0) {
            return screenState;
        }
        if (dt > 8192) {
            return screenState;
        }
        // During the flash the screen is held: only the background, the buttons of the screen the
        // choice was made on and the bars are drawn, and on the character wheel only the buttons.
        if (state != 0) {
            if (screenState != 11) {
                drawBackground(graphics, false, dt);
                updateMenu(graphics, dt);
                drawBars(graphics, null);
            } else {
                updateMenu(graphics, dt);
            }
            if (state == 0) {
                return screenState;
            }
            return -2;
        }
        switch (screenState) {
            case 0:
                Platform.introMode = true;
                paintSplash(graphics);
                // The splash ends when updateSplash says so, and the title follows.
                if (updateSplash()) {
                    screenState = 1;
                    releaseSplash();
                    Platform.introMode = false;
                }
                break;
            case 1:
                screenState = paintTitle(graphics, dt);
                drawSoftKeys(graphics, true, false);
                break;
            case 2:
                screenState = paintMain(graphics, dt);
                drawSoftKeys(graphics, true, false);
                break;
            case 3:
            case 4:
                // Key 128 leaves a text page at once.
                if (Platform.pressed(128)) {
                    screenState = nextState;
                }
                if (textDirty) {
                    textDirty = false;
                    drawBackground(graphics, false, dt);
                }
                if (drawText(graphics, 0, screenState == 4, true)) {
                    screenState = nextState;
                }
                break;
            case 5:
                screenState = paintPlayMenu(graphics, dt);
                drawSoftKeys(graphics, true, true);
                break;
            case 6:
                screenState = paintLinkMenu(graphics, dt);
                drawSoftKeys(graphics, true, true);
                break;
            case 7:
                screenState = paintHost(graphics, dt);
                drawSoftKeys(graphics, false, true);
                break;
            case 8:
                screenState = paintJoin(graphics, dt);
                // Joining shows the left key label only while the device list is up.
                drawSoftKeys(graphics, link.state == 10, true);
                break;
            case 9:
                screenState = paintPlayersMenu(graphics, dt);
                drawSoftKeys(graphics, true, true);
                break;
            case 11:
                screenState = paintCharacterSelect(graphics, dt);
                drawSoftKeys(graphics, true, true);
                break;
            case 12:
                screenState = paintFieldSelect(graphics, dt);
                drawSoftKeys(graphics, true, true);
                break;
            case 13:
                screenState = paintResults(graphics, dt);
                if (!linkGame) {
                    drawSoftKeys(graphics, true, false);
                    break;
                }
                drawSoftKeys(graphics, finished, true);
                break;
            default:
                break;
        }
        if (state == 0) {
            return screenState;
        }
        return -2;
    }

    /**
     * Runs the intro while animDone is true; afterwards shows the title pictures and moves to the
     * main menu on any key. A key during the intro ends it and is cleared so it does not also
     * leave the title.
     */
    public int paintTitle(Graphics graphics, int dt) {
        drawBackground(graphics, false, dt);
        if (animDone) {
            animDone = animateIntro(graphics, dt);
            return screenState;
        }
        graphics.drawImage(shadowImage, screenWidth - shadowImage.getWidth() >> 1, 0, 0);
        graphics.drawImage(satelliteImage, screenWidth - satelliteImage.getWidth() >> 1, screenHeight - satelliteImage.getHeight(), 0);
        if (Platform.lastKey != 0) {
            Platform.lastKey = 0;
            screenState = 2;
        }
        return screenState;
    }

    /**
     * One frame of the title intro; returns true while it still runs.
     */
    public boolean animateIntro(Graphics graphics, int dt) {
        if (Platform.lastKey != 0) {
            Platform.lastKey = 0;
            return false;
        }
        switch (phase) {
            case 0:
                {
                    // a ball that grows as it bounces ever higher, then drops off the screen
                    tagI = screenWidth >> 1;
                    // The bounce height grows with scale, y is measured from 8 pixels above the
                    // bottom, and id, the sine angle, advances by 4 times dt.
                    int bounce = mulFixed(screenHeight << 12, scale) >> 12;
                    radius = screenHeight - 8 - (sinPrecise(id) * bounce >> 12);
                    id += dt << 2;
                    int size;
                    // Ball size is scale times 16, at least 2 pixels, so 16 once scale reaches
                    // 4096.
                    if ((size = mulFixed(scale, 65536) >> 12) < 2) {
                        size = 2;
                    }
                    drawClipped(graphics, fontImage, 16, tagI - (size >> 1), radius, size);
                    aimAngle += dt << 3;
                    if (aimAngle >> 12 >= 4) {
                        aimAngle = 0;
                    }
                    scale += dt >> 2;
                    if (scale >= 4096) {
                        scale = 4096;
                    }
                    // Until the ball is full size each bounce restarts at angle 0 when the angle
                    // reaches 25735, half a sine turn; once full size the angle runs on, the sine
                    // turns negative and the ball sinks below the screen, which starts phase 1.
                    if (id >= 25735 && scale < 4096) {
                        id = 0;
                    }
                    if (radius >= screenHeight) {
                        phase = 1;
                        restFrames = screenHeight << 12;
                        lineHeight = screenHeight << 12;
                        scale = 0;
                    }
                    return true;
                }
            case 1:
                if (slideIn(graphics, dt)) {
                    return false;
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * Moves the top picture from below the screen up to the top and the bottom picture up to the
     * bottom edge as scale rises by half of dt per frame; with dt 410 that takes about 20 frames.
     * Returns true when done.
     */
    public boolean slideIn(Graphics graphics, int dt) {
        lineHeight = lerp(screenHeight << 12, 0, scale);
        graphics.drawImage(shadowImage, screenWidth - shadowImage.getWidth() >> 1, lineHeight >> 12, 0);
        restFrames = lerp(screenHeight << 12, screenHeight - satelliteImage.getHeight() << 12, scale);
        graphics.drawImage(satelliteImage, screenWidth - satelliteImage.getWidth() >> 1, restFrames >> 12, 0);
        if (scale < 4096) {
            scale += dt >> 1;
            return false;
        }
        scale = 4096;
        return true;
    }

    /**
     * The reverse of slideIn at twice its speed; returns true at once if either picture is
     * missing.
     */
    public boolean slideOut(Graphics graphics, int dt) {
        if (satelliteImage == null) {
            return true;
        }
        if (shadowImage == null) {
            return true;
        }
        restFrames = lerp(screenHeight << 12, screenHeight - satelliteImage.getHeight() << 12, scale);
        lineHeight = lerp(screenHeight << 12, 0, scale);
        graphics.drawImage(shadowImage, screenWidth - shadowImage.getWidth() >> 1, lineHeight >> 12, 0);
        graphics.drawImage(satelliteImage, screenWidth - satelliteImage.getWidth() >> 1, restFrames >> 12, 0);
        if (scale > 0) {
            scale -= dt;
            return false;
        }
        scale = 0;
        return true;
    }

    /**
     * Draws the first 16 rows of the markers image as the top bar and its remaining rows as the
     * bottom bar, offset by topY and bottomY. During a flash the bars do not move, and the bottom
     * bar starts only once the top one is within 10 pixels.
     */
    public void drawBars(Graphics graphics, String title) {
        graphics.setClip(0, topY, screenWidth, 16);
        graphics.drawImage(markersImage, 0, topY, 0);
        if (topY < 0 && state == 0) {
            topY++;
        }
        if (title != null) {
            // The title is centred in the 16-pixel bar.
            GameMIDlet.sFontBig.drawString(graphics, title, screenWidth >> 1, 16 - GameMIDlet.sFontBig.lineHeight >> 1, 1);
        }
        graphics.setClip(0, screenHeight - (markersImage.getHeight() - 16) - bottomY, screenWidth, markersImage.getHeight() - 16);
        graphics.drawImage(markersImage, 0, screenHeight - markersImage.getHeight() - bottomY, 0);
        if (bottomY < 0 && topY > -10 && state == 0) {
            bottomY++;
        }
    }

    /**
     * Tiles the background over the screen, centred across and scrolling up by dt times 16 in
     * fixed point, with one extra row so the scroll never shows a gap; withFrame adds the two
     * title pictures.
     */
    public void drawBackground(Graphics graphics, boolean withFrame, int dt) {
        if (background == null) {
            background = Platform.loadImage("/menu.d", "fondo.png");
        }
        int columns;
        if ((columns = screenWidth / background.getWidth()) * background.getWidth() < screenWidth) {
            columns++;
        }
        int rows;
        if ((rows = screenHeight / background.getHeight()) * background.getHeight() < screenHeight) {
            rows++;
        }
        rows++;
        int startX = screenWidth - columns * background.getWidth() >> 1;
        int y = 0;
        for (int row = 0; row < rows; row++) {
            int x = startX;
            for (int column = 0; column < columns; column++) {
                graphics.drawImage(background, x, y - (bgOffset >> 12), 0);
                x += background.getWidth();
            }
            y += background.getHeight();
        }
        // Wraps after one tile height so the offset stays within one tile.
        bgOffset += dt << 4;
        if (bgOffset >> 12 > background.getHeight()) {
            bgOffset -= background.getHeight() << 12;
        }
        if (withFrame) {
            graphics.drawImage(shadowImage, screenWidth - shadowImage.getWidth() >> 1, 0, 0);
            graphics.drawImage(satelliteImage, screenWidth - satelliteImage.getWidth() >> 1, screenHeight - satelliteImage.getHeight(), 0);
        }
    }

    /**
     * The buttons appear only after the title pictures have slid away.
     */
    public int paintMain(Graphics graphics, int dt) {
        drawBackground(graphics, false, dt);
        if (slideOut(graphics, dt)) {
            updateMenu(graphics, dt);
            drawBars(graphics, null);
        }
        return screenState;
    }

    /**
     * The play, team count and link menus differ only in their buttons, set by the constructor.
     */
    public int paintPlayMenu(Graphics graphics, int dt) {
        drawBackground(graphics, false, dt);
        updateMenu(graphics, dt);
        drawBars(graphics, null);
        return screenState;
    }

    public int paintPlayersMenu(Graphics graphics, int dt) {
        drawBackground(graphics, false, dt);
        updateMenu(graphics, dt);
        drawBars(graphics, null);
        return screenState;
    }

    public int paintLinkMenu(Graphics graphics, int dt) {
        drawBackground(graphics, false, dt);
        updateMenu(graphics, dt);
        drawBars(graphics, null);
        return screenState;
    }

    /**
     * Shows the link status and moves to the character wheel once the link reports state 6 and
     * connectedState confirms the connection.
     */
    public int paintHost(Graphics graphics, int dt) {
        drawBackground(graphics, false, dt);
        drawSmall(graphics, BluetoothLink.status, screenWidth >> 1, screenHeight >> 1, 1);
        if (link != null && link.state == 6) {
            screenState = connectedState(11);
            linkGame = true;
        }
        drawBars(graphics, null);
        return screenState;
    }

    /**
     * While the link reports state 10 it lists the found devices as buttons, wrapping the choice
     * at both ends, and a confirm key asks the link to connect to the chosen one; otherwise it
     * shows the status.
     */
    public int paintJoin(Graphics graphics, int dt) {
        drawBackground(graphics, false, dt);
        if (link.state == 10) {
            int x = screenWidth - buttonsImage.getWidth() >> 1;
            int y = screenHeight - link.deviceCount * ((buttonsImage.getHeight() >> 1) + 3) >> 1;
            for (int n = 0; n < link.deviceCount; n++) {
                graphics.setClip(x, y, buttonsImage.getWidth(), buttonsImage.getHeight() >> 1);
                // The button image holds the normal look in its top half and the highlighted look
                // below it.
                graphics.drawImage(buttonsImage, x, y - (n != selected ? 0 : buttonsImage.getHeight() >> 1), 0);
                GameMIDlet.sFontBig.drawString(graphics, link.deviceNames[n].toUpperCase(), x,
                        y + ((buttonsImage.getHeight() >> 1) - GameMIDlet.sFontBig.lineHeight >> 1), 0);
                y += (buttonsImage.getHeight() >> 1) + 3;
            }
            if (Platform.pressed(4)) {
                selected++;
            }
            if (Platform.pressed(2)) {
                selected--;
            }
            if (selected < 0) {
                selected = (byte) (link.deviceCount - 1);
            }
            if (selected >= link.deviceCount) {
                selected = 0;
            }
            if (Platform.pressed(32) || Platform.pressed(64)) {
                link.select(selected);
            }
        } else {
            drawSmall(graphics, BluetoothLink.status, screenWidth >> 1, screenHeight >> 1, 1);
        }
        if (link.state == 6) {
            linkGame = true;
            screenState = connectedState(11);
        }
        drawBars(graphics, null);
        return screenState;
    }

    /**
     * Returns target once the link is connected, or 1 when target is 0; until then the current
     * screen.
     */
    public static int connectedState(int target) {
        if (link.isConnected()) {
            if (target != 0) {
                return target;
            }
            return 1;
        }
        return screenState;
    }

    /**
     * Character wheel: eight portraits on a circle that shrinks to its rest radius and turns to
     * bring wheelIndex under the arrow at the bottom. Once both settle, an unlocked character is
     * shown in a box; choosing it starts ten blinks, the human or CPU question is asked in a free
     * game, and at the end the screen moves on by game mode. Keys 8 and 16 move wheelIndex only
     * while no pick is under way.
     */
    public int paintCharacterSelect(Graphics graphics, int dt) {
        drawBackground(graphics, false, dt);
        boolean wheelSettled = false;
        boolean zoomSettled = false;
        int maxHeight;
        if ((maxHeight = screenHeight) > 140) {
            maxHeight = 140;
        }
        // The radius eases toward its rest value by dt times 2 of the gap each frame; the zoom
        // counts as settled within one pixel.
        int offset = wheelScroll - ((maxHeight - markersImage.getHeight() + 8 >> 1) - 16 << 12);
        wheelScroll -= mulFixed(offset, dt << 1);
        if (offset < 0) {
            offset = -offset;
        }
        if (offset < 4096) {
            zoomSettled = true;
        }
        int centerY = screenHeight >> 1;
        for (int n = 0; n < 8; n++) {
            // Character n sits at angle -wheelAngle + 6433 times (n + 2); with wheelAngle at
            // wheelIndex times 6433 the chosen one lands on a quarter turn, straight below the
            // centre where the arrow is drawn.
            int x = (screenWidth >> 1) + (mulFixed(cosPrecise(-wheelAngle + 6433 * (n + 2)), wheelScroll) >> 12);
            int y = centerY + (mulFixed(sinPrecise(-wheelAngle + 6433 * (n + 2)), wheelScroll) >> 12);
            graphics.setClip(x - 8, y - 8, 16, 16);
            if (!characterLocked[n]) {
                // Portraits are 15 pixels apart in the strip; locked characters show the cell at
                // 120.
                graphics.drawImage(chicoImage, x - 8 - n * 15, y - 8, 0);
            } else {
                graphics.drawImage(chicoImage, x - 8 - 120, y - 8, 0);
            }
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(arrowImage, screenWidth >> 1, centerY + (wheelScroll >> 12) - 1, 3);
        if (screenHeight >= 160 && !characterLocked[wheelIndex]) {
            drawSmall(graphics, texts[30 + wheelIndex], screenWidth >> 1, centerY + (wheelScroll >> 12) + (arrowImage.getHeight() >> 1), 1);
        }
        int angleOffset = wheelAngle - wheelIndex * 6433;
        int distance = angleOffset;
        int clamped = angleOffset;
        // The turn per frame is the remaining angle clamped to about a quarter of a character and
        // scaled by 24 times dt, then kept from passing the target.
        if (angleOffset > 1608) {
            clamped = 1608;
        }
        if (clamped < -1609) {
            clamped = -1609;
        }
        int turn = mulFixed(clamped, dt * 24);
        wheelAngle -= turn;
        if (turn < 0) {
            if (wheelAngle > wheelIndex * 6433) {
                wheelAngle = wheelIndex * 6433;
            }
        } else if (wheelAngle < wheelIndex * 6433) {
            wheelAngle = wheelIndex * 6433;
        }
        if (distance < 0) {
            distance = -distance;
        }
        // The turn counts as settled within 204.
        if (distance < 204) {
            wheelSettled = true;
        }
        if (zoomSettled && pickState == 0) {
            if (Platform.pressed(16)) {
                wheelSettled = false;
                wheelIndex++;
                moving = false;
            }
            if (Platform.pressed(8)) {
                wheelSettled = false;
                wheelIndex--;
                moving = false;
            }
        }
        // Wrapping the index also moves the angle by a full turn so the wheel takes the short way
        // round.
        if (wheelIndex < 0) {
            wheelIndex = 7;
            wheelAngle += 51470;
        }
        if (wheelIndex >= 8) {
            wheelIndex = 0;
            wheelAngle -= 51470;
        }
        if (wheelSettled && zoomSettled && !characterLocked[wheelIndex]) {
            if (screenHeight < 160) {
                moving = true;
            }
            int boxX = screenWidth - 46 >> 1;
            // The preview sprite is reloaded only when the character under the arrow changes.
            if (loadedSprite.compareTo(spriteNames[wheelIndex][0]) != 0) {
                ballView.releaseRefs();
                ballView.loadSprite(wheelIndex);
                loadedSprite = spriteNames[wheelIndex][0];
            }
            int spriteX = screenWidth - spriteWidth(wheelIndex, 1) >> 1;
            int boxY = screenHeight - 46 >> 1;
            graphics.setClip(boxX, boxY, 47, 47);
            graphics.setColor(colors[wheelIndex]);
            graphics.fillRect(boxX, boxY, 46, 46);
            if (blinkCount > 0) {
                ballView.drawAnimation(graphics, dt, wheelIndex, 2, 409, spriteX, boxY + 46 - spriteHeight(wheelIndex, 1));
            } else {
                ballView.drawFrame(graphics, wheelIndex, 1, spriteX, boxY + 46 - spriteHeight(wheelIndex, 1));
            }
            graphics.setColor((blinkCount & 1) == 0 ? 0 : 16777215);
            // Blinks run only after the human or CPU question is answered, or at once in
            // tournament, link and challenge games, where it is not asked.
            if (timer > 0 && (pickState == 1 || tournament || linkGame || challengeMode)) {
                timer -= dt;
                if (timer <= 0 && blinkCount > 0) {
                    blinkCount--;
                    timer = 409;
                }
                if (timer <= 0 && blinkCount == 0) {
                    wheelIndex = 0;
                    wheelScroll = screenWidth << 13;
                    wheelAngle = 77205;
                    pickState = 0;
                    // Next screen: the fields after the last team, or at once for the host; the
                    // results screen for a link client and for a tournament after setupTournament
                    // picks opponents; the game itself for a challenge. A later test overrides an
                    // earlier one.
                    if (currentTeam == teamCount || linkGame && link.isServer) {
                        screenState = 12;
                    }
                    if (linkGame && link.isClient) {
                        screenState = 13;
                    }
                    if (tournament) {
                        setupTournament();
                        screenState = 13;
                    }
                    if (challengeMode) {
                        screenState = 0;
                        Platform.mode = 1;
                    }
                }
            }
            graphics.drawRect(boxX, boxY, 46, 46);
            graphics.drawRect(boxX + 1, boxY + 1, 44, 44);
        }
        if ((pickState == 0 || tournament || linkGame || challengeMode) && (Platform.pressed(32) || Platform.pressed(64)) && !characterLocked[wheelIndex]) {
            pickState = -1;
            // the key that picked the character must not also answer the human / CPU question
            Platform.lastKey = 0;
            timer = 409;
            blinkCount = 10;
            byte team;
            if (!linkGame) {
                team = currentTeam;
                currentTeam = (byte) (team + 1);
            } else {
                // In a link game the host is team 0 and the joining phone team 1.
                team = link.isServer ? (byte) 0 : (byte) 1;
            }
            setTeam(team, wheelIndex);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // Outside those modes the human and CPU buttons are drawn and handled here.
        if (pickState == -1 && !tournament && !linkGame && !challengeMode) {
            updateMenu(graphics, dt);
        }
        drawBars(graphics, !moving ? texts[24] : texts[30 + wheelIndex].toUpperCase());
        return screenState;
    }

    /**
     * Sets up the next tournament match: two teams for the first two matches and three after, on
     * field matchNumber, with each opponent a random unlocked character not already in teams. From
     * the fourth match the second opponent is the first locked character, the one a win of that
     * match unlocks. Then raises matchNumber.
     */
    public static void setupTournament() {
        int firstLocked = 0;
        for (int n = 0; n < 8; n++) {
            if (characterLocked[n]) {
                firstLocked = n;
                break;
            }
        }
        teamCount = 2;
        if (matchNumber >= 2) {
            teamCount = 3;
        }
        fieldIndex = matchNumber;
        for (int team = 1; team < teamCount; team++) {
            int pick = -1;
            while (pick == -1) {
                pick = random(8);
                if (characterLocked[pick]) {
                    pick = -1;
                }
                for (int other = 0; other < teamCount; other++) {
                    if (teams[other] == pick) {
                        pick = -1;
                    }
                }
                // firstLocked 0 means no locked character was found, and then the random pick
                // stands.
                if (matchNumber >= 3 && team == 2 && firstLocked != 0) {
                    pick = firstLocked;
                }
            }
            teams[team] = (byte) pick;
            humanTeam[team] = 0;
        }
        matchNumber++;
    }

    /**
     * Four field pictures in a 2 by 2 grid, one quadrant of slotImage each, sliding in from the
     * corners. Until a field is chosen the selected cell's frame and the padlocks blink once per
     * 4096 of time; choosing an unlocked field starts ten blinks and then opens the results
     * screen.
     */
    public int paintFieldSelect(Graphics graphics, int dt) {
        drawBackground(graphics, false, dt);
        int cellWidth = slotImage.getWidth() >> 1;
        int cellHeight = slotImage.getHeight() >> 1;
        int gap = screenWidth - (cellWidth << 1) >> 1;
        int x = screenWidth - (slotImage.getWidth() + gap) >> 1;
        int y = screenHeight - (slotImage.getHeight() + gap) >> 1;
        if (screenHeight <= 130 && screenHeight > 116) {
            y -= 4;
        }
        for (int n = 0; n < 4; n++) {
            int cellX = (n & 1) == 0 ? x - (wheelScroll >> 12) : x + (wheelScroll >> 12);
            int cellY = n < 2 ? y - (wheelScroll >> 12) : y + (wheelScroll >> 12);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0);
            graphics.fillRect(cellX + 2, cellY + 2, cellWidth + 4, cellHeight + 4);
            // White frame around the selected cell while blinking or before any choice.
            graphics.setColor(n == selected && ((blinkCount & 1) != 0 || fieldIndex == -1) ? 16777215 : 0);
            graphics.fillRect(cellX - 2, cellY - 2, cellWidth + 4, cellHeight + 4);
            graphics.setClip(cellX, cellY, cellWidth, cellHeight);
            graphics.drawImage(slotImage, cellX - ((n & 1) == 1 ? cellWidth : 0), cellY - (n > 1 ? cellHeight : 0), 0);
            if (fieldLocked[n] && (fieldIndex != -1 || blinkCount == 0)) {
                graphics.drawImage(smallDigits, cellX + ((slotImage.getWidth() >> 1) - smallDigits.getWidth() >> 1), cellY, 0);
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
            // Names appear once the cells are within 2 pixels of their place; the selected one is
            // set in angle brackets.
            if (wheelScroll < 8192) {
                int textIndex = 26 + n;
                if (n != selected) {
                    drawSmall(graphics, texts[textIndex], cellX + (cellWidth - textWidth(texts[textIndex]) >> 1), cellY + cellHeight + 8, 0);
                } else {
                    drawSmall(graphics, new StringBuffer().append("<").append(texts[textIndex]).append(">").toString(),
                            cellX + (cellWidth - textWidth(new StringBuffer().append("<").append(texts[textIndex]).append(">").toString()) >> 1),
                            cellY + cellHeight + 8, 0);
                }
            }
            x += cellWidth + gap;
            if (n == 1) {
                y += cellHeight + gap;
                x = screenWidth - (slotImage.getWidth() + gap) >> 1;
            }
        }
        if (fieldIndex == -1) {
            timer += dt;
            blinkCount = timer >> 12 & 1;
        }
        wheelScroll = lerp(wheelScroll, 0, dt << 1);
        if (fieldIndex == -1) {
            // Keys 8 and 16 step by one cell and 2 and 4 by a row of two, wrapping: 0 minus 2
            // gives -2 and then 2, and 3 plus 2 gives 5 and then 1.
            if (Platform.pressed(8)) {
                selected--;
            }
            if (Platform.pressed(16)) {
                selected++;
            }
            if (Platform.pressed(2)) {
                selected -= 2;
            }
            if (Platform.pressed(4)) {
                selected += 2;
            }
            if (selected == -1) {
                selected = 3;
            }
            if (selected == 4) {
                selected = 0;
            }
            if (selected < 0) {
                selected += 4;
            }
            if (selected > 4) {
                selected -= 4;
            }
            if ((Platform.pressed(32) || Platform.pressed(64)) && !fieldLocked[selected]) {
                fieldIndex = selected;
                timer = 409;
                blinkCount = 10;
            }
        }
        if (timer > 0 && fieldIndex != -1) {
            timer -= dt;
            if (timer <= 0 && blinkCount > 0) {
                blinkCount--;
                timer = 409;
            }
            if (timer <= 0 && blinkCount == 0) {
                screenState = 13;
            }
        }
        drawBars(graphics, texts[25]);
        return screenState;
    }

    /**
     * In a link game it first trades characters with the other phone. Then it shows every team's
     * character as winner or loser of the last round over the winner picture, a score table once a
     * round is played, and a title. A key either starts the next round or, when a team has reached
     * the target, ends the match and resets the scores.
     */
    public int paintResults(Graphics graphics, int dt) {
        drawBackground(graphics, false, dt);
        // step 2 marks the exchange as done, so later visits skip it.
        if (step == 2) {
            linkGame = true;
            finished = true;
        }
        if (linkGame && !finished) {
            // exchange the chosen characters over the link
            switch (step) {
                case 0:
                    if (link.isConnected()) {
                        // The other side's slot is emptied, and it waits for the other side's
                        // character to be written there.
                        teams[link.isServer ? 1 : 0] = -1;
                        step++;
                    }
                    break;
                case 1:
                    // Message type 3 carries the sender's team number and character; it is sent
                    // every frame until teams holds the other side's character.
                    packet[0] = 3;
                    packet[1] = link.isServer ? (byte) 0 : (byte) 1;
                    packet[2] = teams[link.isServer ? 0 : 1];
                    // the host's field, so that both phones play on it
                    packet[3] = fieldIndex;
                    link.send(packet);
                    if (teams[link.isServer ? 1 : 0] != -1) {
                        ballView = new Petanca();
                        for (int n = 0; n < teamCount; n++) {
                            ballView.loadSprite(teams[n]);
                        }
                        humanTeam[1] = 1;
                        humanTeam[0] = 1;
                        finished = true;
                        step = 2;
                    }
                    break;
                default:
                    break;
            }
            drawSmall(graphics, BluetoothLink.status, screenWidth >> 1, screenHeight >> 1, 1);
            drawBars(graphics, null);
            return screenState;
        }
        Petanca font;
        int rowHeight = (font = GameMIDlet.font).lineHeight + 2;
        // Four teams play as two pairs, so the table has two rows.
        byte rows = teamCount < 4 ? teamCount : 2;
        int tableHeight = rowHeight * rows;
        graphics.setColor(0);
        int imageX = screenWidth - winnerImage.getWidth() >> 1;
        int imageY = (screenHeight - (winnerImage.getHeight() + 10 + tableHeight) >> 1) + 5;
        graphics.fillRect(imageX - 2, imageY - 2, winnerImage.getWidth() + 4, winnerImage.getHeight() + 4);
        graphics.fillRect(imageX + 2, imageY + 2, winnerImage.getWidth() + 4, winnerImage.getHeight() + 4);
        graphics.drawImage(winnerImage, imageX, imageY, 0);
        graphics.setClip(imageX, imageY, winnerImage.getWidth(), winnerImage.getHeight());
        int slotWidth = winnerImage.getWidth() / teamCount;
        int slotX = imageX + (slotWidth >> 1);
        for (int team = 0; team < teamCount; team++) {
            // Before the first round every team is drawn as a winner; four teams map to pairs by
            // halving.
            if (round == 0) {
                winnerTeam = (byte) team;
                if (teamCount == 4) {
                    winnerTeam = (byte) (team >> 1);
                }
            }
            boolean winner = teamCount != 4 && winnerTeam == team || teamCount == 4 && team < 2 && winnerTeam == 0
                    || teamCount == 4 && team >= 2 && winnerTeam == 1;
            if (challengeMode) {
                winner = true;
            }
            ballView.drawComposite(graphics, teams[team], winner ? 3 : 4, slotX - (spriteWidth(teams[team], winner ? 1 : 2) >> 1),
                    imageY + winnerImage.getHeight() - spriteHeight(teams[team], winner ? 1 : 2));
            slotX += slotWidth;
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (!challengeMode && round > 0) {
            // score table: team number, points per round, total
            int cellWidth = font.charWidth('W') + 2;
            int tableY = (screenHeight - (winnerImage.getHeight() + 10 + tableHeight) >> 1) + winnerImage.getHeight() + 10;
            // Eleven cells across: the team number, nine round columns and the total.
            int tableWidth = cellWidth * 11 + 4;
            int tableX = screenWidth - tableWidth >> 1;
            graphics.setColor(5988042);
            graphics.fillRect(tableX, tableY, cellWidth, tableHeight);
            graphics.setColor(16777215);
            graphics.drawRect(tableX, tableY, cellWidth, tableHeight);
            int rowY = tableY;
            for (int row = 0; row < rows; row++) {
                graphics.drawLine(tableX, rowY, tableX + cellWidth, rowY);
                font.drawString(graphics, new StringBuffer().append("").append(row + 1).toString(), tableX + 2, rowY + 2, 0);
                rowY += rowHeight;
            }
            int scoresX = tableX + (2 + cellWidth);
            graphics.setColor(906);
            graphics.fillRect(scoresX, tableY, tableWidth - 4 - cellWidth * 2, tableHeight);
            graphics.setColor(16777215);
            graphics.drawRect(scoresX, tableY, tableWidth - 4 - cellWidth * 2, tableHeight);
            int lineY = tableY;
            for (int row = 0; row < rows; row++) {
                graphics.drawLine(scoresX, lineY, scoresX + tableWidth - 4 - cellWidth * 2, lineY);
                lineY += rowHeight;
            }
            int lineX = scoresX;
            for (int column = 0; column < 9; column++) {
                graphics.drawLine(lineX, tableY, lineX, tableY + tableHeight);
                lineX += cellWidth;
            }
            int scoreY = tableY;
            for (int row = 0; row < rows; row++) {
                int cellX = scoresX;
                for (int column = 0; column < round; column++) {
                    font.drawString(graphics, new StringBuffer().append("").append(roundScores[row][column]).toString(), cellX + 2, scoreY + 2, 0);
                    cellX += cellWidth;
                }
                scoreY += rowHeight;
            }
            int totalX = scoresX + (tableWidth - 2 - cellWidth * 2);
            graphics.setColor(5988042);
            graphics.fillRect(totalX, tableY, cellWidth, tableHeight);
            graphics.setColor(16777215);
            graphics.drawRect(totalX, tableY, cellWidth, tableHeight);
            int totalY = tableY;
            for (int row = 0; row < rows; row++) {
                graphics.drawLine(totalX, totalY, totalX + cellWidth, totalY);
                font.drawString(graphics, new StringBuffer().append("").append(totalScores[row]).toString(), totalX + 2, totalY + 2, 0);
                totalY += rowHeight;
            }
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // A match ends at 3 points, or at 5 in a free game of two teams.
        int target = tournament || teamCount != 2 ? 3 : 5;
        boolean matchOver = false;
        for (int team = 0; team < teamCount; team++) {
            if (totalScores[team] >= target) {
                matchOver = true;
            }
        }
        boolean won;
        // Winning the match when matchNumber stands at 4 unlocks the first locked character once
        // and saves it; winIndex then names it.
        if ((won = matchOver && winnerTeam == 0) && matchNumber == 4 && winIndex == 0) {
            for (int n = 0; n < characterLocked.length; n++) {
                if (characterLocked[n]) {
                    characterLocked[n] = false;
                    winIndex = n;
                    saveProgress();
                    break;
                }
            }
        }
        // Any key except 128 leaves the screen.
        if (Platform.lastKey != 0 && !Platform.held(128)) {
            Platform.instance.stop(midi);
            // Match still open: the next round starts, with introMode set in a link game.
            if (!matchOver && !challengeMode) {
                if (linkGame) {
                    Platform.introMode = true;
                }
                Platform.mode = 1;
                screenState = 0;
            } else {
                for (int team = 0; team < teamCount; team++) {
                    round = 0;
                    totalScores[team] = 0;
                    for (int column = 0; column < roundScores[team].length; column++) {
                        roundScores[team][column] = 0;
                    }
                }
                if (!tournament) {
                    return 2;
                }
                // A lost match or the end of the last match closes the tournament and clears its
                // progress.
                if (matchNumber > 3 || !won) {
                    matchNumber = 0;
                    fieldIndex = 0;
                    saveProgress();
                    return 2;
                }
                // Otherwise the next match is set up and -1 is returned as the screen.
                setupTournament();
                screenState = -1;
                if (tournament) {
                    saveProgress();
                }
            }
        }
        if (round > 0) {
            if (winIndex == 0 && tournament) {
                if (won) {
                    drawBars(graphics,
                            matchOver ? texts[40] : new StringBuffer().append(texts[39]).append(" ").append(round).toString());
                } else {
                    drawBars(graphics,
                            matchOver ? texts[42] : new StringBuffer().append(texts[39]).append(" ").append(round).toString());
                }
            }
            // After an unlock or a challenge the title alternates between the prize's name and
            // texts[41], switching every 2048 of time.
            if (tournament && winIndex != 0 || challengeMode) {
                timer += dt;
                if (timer > 1024) {
                    timer = -1024;
                    blinkCount++;
                }
                if ((blinkCount & 1) == 0) {
                    if (!challengeMode) {
                        drawBars(graphics, texts[30 + winIndex].toUpperCase());
                    } else {
                        drawBars(graphics, texts[26 + passedLevel].toUpperCase());
                    }
                } else {
                    drawBars(graphics, texts[41]);
                }
            } else {
                drawBars(graphics,
                        matchOver ? tournament && won ? texts[40] : texts[42]
                        : new StringBuffer().append(texts[39]).append(" ").append(round).toString());
            }
        } else {
            // Before any round the prompt is shown and the throwing order starts at team 0.
            drawBars(graphics, texts[38]);
            lastTeam = 0;
            firstTeam = 0;
        }
        return screenState;
    }

    /**
     * Returns 0 to range - 1: the remainder of nextInt may be negative and is then negated, so -7
     * with range 5 gives 2.
     */
    public static int random(int range) {
        if (random == null) {
            random = new Random();
        }
        int value;
        if ((value = random.nextInt() % range) >= 0) {
            return value;
        }
        return -value;
    }

    /**
     * Draws the left and right key labels at the bottom; key 128 with a right label goes to
     * nextState and, where Bluetooth exists, closes and drops the link.
     */
    public void drawSoftKeys(Graphics graphics, boolean left, boolean right) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int y = screenHeight - GameMIDlet.font.lineHeight - 1;
        if (left) {
            drawSmall(graphics, texts[22], 0, y, 0);
        }
        if (right) {
            int x = screenWidth - GameMIDlet.font.stringWidth(texts[23]);
            drawSmall(graphics, texts[23], x, y, 0);
        }
        if (right && Platform.pressed(128)) {
            screenState = nextState;
            if (hasBluetooth) {
                if (link != null) {
                    link.close();
                }
                link = null;
            }
        }
    }

    /**
     * Handles and draws the buttons of the current menu, returning the chosen index. While state
     * counts down a flash, keys are cleared; each 409 of time takes one off, and reaching 0 primes
     * the next screen's blink timer. A confirm key starts a flash of 7 and acts on selected,
     * changing screenState, the sound setting, the game mode flags, the team count or the scores.
     */
    public static byte updateMenu(Graphics graphics, int dt) {
        if (instance.state > 0) {
            Platform.lastKey = 0;
            instance.timer += dt;
            if (instance.timer >= 409) {
                instance.state--;
                instance.timer = 0;
                if (instance.state == 0) {
                    instance.timer = 409;
                    instance.blinkCount = 10;
                }
            }
        }
        // Down: to the next shown item, wrapping to the first shown one past visibleCount plus
        // menuOffset.
        if (Platform.pressed(4)) {
            selected++;
            if (selected >= menuFlags.length) {
                selected = 0;
            }
            while (menuFlags[selected] == 0) {
                selected++;
                if (selected >= visibleCount + menuOffset) {
                    selected = 0;
                    while (menuFlags[selected] == 0) {
                        selected++;
                    }
                }
            }
        }
        // Up: to the previous shown item, wrapping from the end of menuFlags.
        if (Platform.pressed(2)) {
            selected--;
            if (selected < 0) {
                selected = (byte) (menuFlags.length - 1);
            }
            while (menuFlags[selected] == 0) {
                selected--;
                if (selected < 0) {
                    selected = (byte) (menuFlags.length - 1);
                    while (menuFlags[selected] == 0) {
                        selected--;
                    }
                }
            }
        }
        int item = 0;
        // Buttons are stacked, each half the button image high plus 3 pixels, centred between the
        // bars.
        int y = 16 + (screenHeight - instance.markersImage.getHeight() - visibleCount * ((buttonsImage.getHeight() >> 1) + 3) >> 1);
        for (int n = 0; n < visibleCount; n++) {
            // skip the hidden items
            while (menuFlags[item] == 0) {
                item++;
            }
            int x = screenWidth - buttonsImage.getWidth() >> 1;
            graphics.setClip(x, y, buttonsImage.getWidth(), buttonsImage.getHeight() >> 1);
            // The highlighted half shows for the selected item, and during a flash only on even
            // counts, which makes it blink.
            graphics.drawImage(buttonsImage, x,
                    y - (item == selected && (item != selected || (instance.state & 1) != 1) ? buttonsImage.getHeight() >> 1 : 0), 0);
            // Item 2 shows the sound state appended from text 18 or 19.
            if (item != 2) {
                int textX = screenWidth - GameMIDlet.sFontBig.stringWidth(texts[item]) >> 1;
                GameMIDlet.sFontBig.drawString(graphics, texts[item], textX,
                        y + ((buttonsImage.getHeight() >> 1) - GameMIDlet.sFontBig.lineHeight >> 1), 0);
            } else {
                int textX = screenWidth - (GameMIDlet.sFontBig.stringWidth(texts[item])
                        + GameMIDlet.sFontBig.stringWidth(texts[GameMIDlet.sSound ? 18 : 19])) >> 1;
                GameMIDlet.sFontBig.drawString(graphics,
                        new StringBuffer().append(texts[item]).append(texts[GameMIDlet.sSound ? 18 : 19]).toString(), textX,
                        y + ((buttonsImage.getHeight() >> 1) - GameMIDlet.sFontBig.lineHeight >> 1), 0);
            }
            y += (buttonsImage.getHeight() >> 1) + 3;
            item++;
        }
        if (Platform.pressed(32) || Platform.pressed(64)) {
            instance.state = 7;
            switch (selected) {
                case 0:
                    screenState = 5;
                    break;
                case 2:
                    GameMIDlet.sSound = !GameMIDlet.sSound;
                    // The sound setting is saved as one byte, then the music is restarted or left
                    // stopped.
                    writeRecord("petanca_movilenio_sfx", new byte[]{GameMIDlet.sSound ? (byte) 1 : (byte) 0});
                    if (Platform.musicPlaying) {
                        Platform.instance.stop(midi);
                    }
                    if (GameMIDlet.sSound) {
                        Platform.instance.play(midi, 1);
                    }
                    break;
                case 3:
                    screenState = 3;
                    break;
                case 4:
                    screenState = 4;
                    break;
                case 6:
                    instance.state = 0;
                    Platform.instance.quit = true;
                    break;
                case 7:
                    challengeMode = false;
                    tournament = false;
                    round = 0;
                    humanTeam[0] = 1;
                    firstTeam = 0;
                    lastTeam = 0;
                    screenState = 9;
                    tournament = false;
                    challengeMode = false;
                    break;
                case 8:
                    challengeMode = false;
                    round = 0;
                    humanTeam[0] = 1;
                    humanTeam[1] = 0;
                    humanTeam[2] = 0;
                    humanTeam[3] = 0;
                    firstTeam = 0;
                    lastTeam = 0;
                    for (int team = 0; team < teamCount; team++) {
                        round = 0;
                        totalScores[team] = 0;
                        for (int column = 0; column < roundScores[team].length; column++) {
                            roundScores[team][column] = 0;
                        }
                    }
                    // A tournament starts from the saved locks with match 0.
                    loadProgress();
                    screenState = 11;
                    matchNumber = 0;
                    instance.winIndex = -1;
                    tournament = true;
                    break;
                case 9:
                    challengeMode = true;
                    tournament = false;
                    teamCount = 1;
                    round = 0;
                    humanTeam[0] = 1;
                    firstTeam = 0;
                    lastTeam = 0;
                    screenState = 11;
                    // The challenge level is the first locked field, or a random level once all
                    // are open; the field follows it.
                    if (fieldLocked[fieldLocked.length - 1]) {
                        for (int n = 1; n < fieldLocked.length; n++) {
                            if (fieldLocked[n]) {
                                challengeLevel = (byte) n;
                                break;
                            }
                        }
                    } else {
                        challengeLevel = (byte) (1 + random(3));
                    }
                    fieldIndex = challengeLevel;
                    break;
                case 10:
                    teamCount = 2;
                    screenState = 11;
                    break;
                case 11:
                    teamCount = 2;
                    screenState = 6;
                    step = 0;
                    break;
                case 12:
                case 13:
                case 14:
                    // With Bluetooth, item 12 first swaps the buttons for items 10 and 11 with the
                    // flash cut short; otherwise items 12 to 14 give 2 to 4 teams.
                    if (hasBluetooth && (!hasBluetooth || selected == 12)) {
                        if (!finished) {
                            finished = true;
                            clearItems();
                            enableItem((byte) 10);
                            enableItem((byte) 11);
                            selected = 10;
                            instance.state = 0;
                        }
                    } else {
                        teamCount = (byte) (selected + 2 - 12);
                        screenState = 11;
                    }
                    round = 0;
                    for (int team = 0; team < teamCount; team++) {
                        round = 0;
                        totalScores[team] = 0;
                        for (int column = 0; column < roundScores[team].length; column++) {
                            roundScores[team][column] = 0;
                        }
                    }
                    break;
                case 15:
                case 16:
                    if (selected == 15) {
                        // currentTeam has already moved past the team just picked, so the answer
                        // goes to the one before it.
                        humanTeam[currentTeam - 1] = 1;
                    } else {
                        humanTeam[currentTeam - 1] = 0;
                    }
                    pickState = 1;
                    break;
                case 53:
                    screenState = 7;
                    step = 0;
                    break;
                case 54:
                    screenState = 8;
                    break;
                default:
                    break;
            }
        }
        return selected;
    }

    /**
     * Wraps a text file to the screen width and counts pages: each page holds (height less one
     * line) divided by the line height, so height 160 with 10-pixel lines gives 15 lines.
     */
    public static void loadText(String path, int height) {
        int pageHeight = height - GameMIDlet.font.lineHeight;
        wrappedLines = Platform.readLines(path, GameMIDlet.font, screenWidth, null);
        firstLine = 0;
        pageCount = 1;
        int remaining = pageHeight;
        linesPerPage = 0;
        boolean pageFull = false;
        for (int n = 0; n < wrappedLines.length; n++) {
            remaining -= GameMIDlet.font.lineHeight;
            if (!pageFull) {
                linesPerPage++;
            }
            if (remaining <= 0) {
                pageFull = true;
                pageCount++;
                remaining = pageHeight;
            }
        }
        textDirty = true;
    }

    /**
     * Draws the page starting at firstLine, centred vertically on the lines it shows when asked,
     * and on any key except 128 turns the page. Returns true when a key is pressed on the last
     * page.
     */
    public static boolean drawText(Graphics graphics, int y, boolean centered, boolean centerVertically) {
        if (centerVertically) {
            int lines = wrappedLines.length - firstLine;
            if (linesPerPage < lines) {
                lines = linesPerPage;
            }
            y = screenHeight - lines * GameMIDlet.font.lineHeight >> 1;
        }
        for (int n = 0; n < linesPerPage && n + firstLine < wrappedLines.length; n++) {
            if (centered) {
                GameMIDlet.font.drawString(graphics, wrappedLines[n + firstLine], screenWidth >> 1, y, 1);
            } else {
                GameMIDlet.font.drawString(graphics, wrappedLines[n + firstLine], 0, y, 0);
            }
            y += GameMIDlet.font.lineHeight;
        }
        if (Platform.lastKey != 0 && !Platform.held(128)) {
            Platform.lastKey = 0;
            if (firstLine + linesPerPage >= wrappedLines.length) {
                return true;
            }
            firstLine += linesPerPage;
            textDirty = true;
        }
        return false;
    }

    /**
     * Shows one item and recounts: with items 0, 2, 3, 4 and 6 shown, visibleCount is 5 and
     * menuOffset 2, so moving down wraps after item 6.
     */
    public static void enableItem(byte item) {
        menuFlags[item] = 1;
        visibleCount = 0;
        menuOffset = 0;
        int last = -1;
        for (int n = 0; n < menuFlags.length; n++) {
            if (menuFlags[n] != 0) {
                visibleCount++;
                last = n;
            }
        }
        menuOffset = (byte) (last - visibleCount + 1);
    }

    public static void clearItems() {
        visibleCount = 0;
        menuOffset = 0;
        for (int n = 0; n < menuFlags.length; n++) {
            menuFlags[n] = 0;
        }
    }

    public static void drawSmall(Graphics graphics, String s, int x, int y, int anchor) {
        GameMIDlet.font.drawString(graphics, s, x, y, anchor);
    }

    public static int textWidth(String s) {
        return GameMIDlet.font.stringWidth(s);
    }

    /**
     * Writes 32 bytes: 8 character locks, 4 field locks, the first three teams, the team count,
     * the match number and the field. loadProgress reads back only the locks.
     */
    public static void saveProgress() {
        int index = 0;
        byte[] data = new byte[32];
        for (int n = 0; n < characterLocked.length; n++) {
            data[index++] = characterLocked[n] ? (byte) 1 : (byte) 0;
        }
        for (int n = 0; n < fieldLocked.length; n++) {
            data[index++] = fieldLocked[n] ? (byte) 1 : (byte) 0;
        }
        data[index++] = teams[0];
        data[index++] = teams[1];
        data[index++] = teams[2];
        data[index++] = teamCount;
        data[index++] = matchNumber;
        data[index] = fieldIndex;
        writeRecord("petanca_movilenio", data);
    }

    public static void loadProgress() {
        byte[] data;
        if ((data = readRecord("petanca_movilenio")) == null) {
            return;
        }
        int index = 0;
        for (int n = 0; n < characterLocked.length; n++) {
            characterLocked[n] = data[index++] == 1;
        }
        for (int n = 0; n < fieldLocked.length; n++) {
            fieldLocked[n] = data[index++] == 1;
        }
    }

    /**
     * Opens or creates the store and writes record 1, adding it when the store is empty; errors
     * are printed and otherwise ignored.
     */
    public static void writeRecord(String name, byte[] data) {
        try {
            RecordStore store;
            if ((store = RecordStore.openRecordStore(name, true)).getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Record 1 of the store, or null when the store is missing or cannot be read.
     */
    public static byte[] readRecord(String name) {
        byte[] data = null;
        try {
            RecordStore store;
            data = (store = RecordStore.openRecordStore(name, false)).getRecord(1);
            store.closeRecordStore();
        } catch (Exception e) {
        }
        return data;
    }

    /**
     * Loads the two splash pictures and puts the two letters 100 and 150 pixels above their rest,
     * with a 32-frame hold once they settle.
     */
    public void initSplash() {
        Platform.lastKey = 0;
        try {
            mainImage = Image.createImage("/m.png");
            logoPImage = Image.createImage("/p.png");
        } catch (Exception e) {
        }
        shift = -100;
        shiftSpeed = 0;
        shiftB = -150;
        shiftBSpeed = 0;
        counter = 32;
    }

    public void releaseSplash() {
        logoPImage = null;
        mainImage = null;
    }

    public boolean updateSplash() {
        // two letters drop in and bounce until they rest
        if (++shiftSpeed > 9) {
            shiftSpeed = 9;
        }
        if ((shift += shiftSpeed) > 8) {
            shift = 8;
            shiftSpeed = -shiftSpeed * 3 / 4;
        }
        if (++shiftBSpeed > 9) {
            shiftBSpeed = 9;
        }
        if ((shiftB += shiftBSpeed) > 8) {
            shiftB = 8;
            shiftBSpeed = -shiftBSpeed * 3 / 4;
        }
        if (shift == 8 && shiftSpeed == 0 && shiftB == 8 && shiftBSpeed == 0) {
            counter--;
        }
        if (counter != 0 && Platform.lastKey == 0) {
            return false;
        }
        return true;
    }

    /**
     * Fills the screen, centres the main picture and draws the second picture twice, 73 and 97
     * pixels across, each at its letter's drop.
     */
    public void paintSplash(Graphics graphics) {
        int width = screenWidth;
        int height = screenHeight;
        int x = width - mainImage.getWidth() >> 1;
        int y = height - mainImage.getHeight() >> 1;
        graphics.setColor(16737792);
        graphics.fillRect(0, 0, width, height);
        graphics.drawImage(mainImage, x, y, 0);
        graphics.drawImage(logoPImage, x + 73, y + shift, 0);
        graphics.drawImage(logoPImage, x + 97, y + shiftB, 0);
    }

    /* Game */
    public Petanca(int width, int height) {
        // Game setup: the cheat keys, the field and sprites for fieldIndex and teams, the camera,
        // ball images and portraits, then the jack and the unused balls. delta holds the eight key
        // codes paintGame expects in order.
        delta = new int[]{2, 4, 2, 4, 8, 16, 8, 16};
        lastSound = -1;
        peerQuit = false;
        peerReady = false;
        aimAtJack = false;
        aimAtBall = false;
        // Text lines and the opening jingle are loaded once and kept for later games.
        if (texts == null) {
            texts = Platform.readLines("/menu.txt", GameMIDlet.font, 0, null);
        }
        if (sounds == null) {
            sounds = new Object[5];
            sounds[0] = Platform.instance.createPlayer("/short.mid", "audio/midi");
        }
        gameInstance = this;
        viewWidth = width;
        viewHeight = height;
        if (hasBluetooth && link != null) {
            link.active = false;
        }
        // A round starts at firstTeam; when first and last coincide, the last becomes the final
        // team.
        currentTeam = challengeMode ? 0 : firstTeam;
        if (lastTeam == firstTeam) {
            lastTeam = (byte) (teamCount - 1);
        }
        // A challenge opens on its brief.
        gameState = challengeMode ? -1 : 0;
        projOffsetY = 0;
        paused = false;
        winnerTeam = -1;
        // Field pictures are named after fieldIndex plus 1.
        field = new Petanca(new StringBuffer().append("/fond_").append(fieldIndex + 1).append(".png").toString(),
                new StringBuffer().append("/suelo").append(fieldIndex + 1).append(".png").toString(), fieldColors[fieldIndex], 1);
        sprites = new Petanca();
        for (int n = 0; n < teamCount; n++) {
            sprites.loadSprite(teams[n]);
        }
        pos = new int[2];
        sprites.loadSprite(8);
        arrowImage = loadImage("/ingame.d", "flech.png");
        smallDigits = loadImage("/ingame.d", "numpeque.png");
        initProjection();
        camera = new int[]{-12288, 2048, 8192};
        field.alignField();
        cameraAngle = 0;
        projY = viewHeight;
        // tilt the camera until the far end of the field is in the upper half
        while (projY > viewHeight >> 1) {
            project3d(field.force[3], field.force[4], field.force[5] + 16384);
            cameraAngle += 50;
        }
        // The tilt found is kept as the resting angle, and the camera is raised by 10240 so
        // paintGame can lower it to 2048 as the opening move.
        winIndex = cameraAngle;
        camera[1] += 10240;
        // The near end's projected width gives the pan: wheelAngle is the background's spare width
        // over that span, and updatePosition moves camera x by wheelAngle times the ball's
        // movement.
        project3d(0, field.force[1], field.force[2]);
        int left = projX;
        project3d(24576, field.force[1], field.force[2]);
        int span = projX - left;
        shift = 4096;
        int ratio = divFixed(field.images[0].getWidth() - 1 - viewWidth << 12, span << 12);
        wheelAngle = mulFixed(shift, ratio);
        // Four teams share two ball pictures by pairs; a challenge needs the player's and the
        // opponent's.
        images = new Image[!challengeMode ? teamCount : 2];
        if (teamCount < 4) {
            for (int n = 0; n < teamCount; n++) {
                images[n] = loadIngameImage(new StringBuffer().append("/bola").append(n + 1).append(".png").toString());
            }
        } else {
            images[0] = loadIngameImage("/bola1.png");
            images[1] = loadIngameImage("/bola2.png");
        }
        mainImage = loadIngameImage("/boliche.png");
        if (challengeMode) {
            images[1] = loadIngameImage("/bola2.png");
        }
        shadowImage = loadIngameImage("/sombra_b1.png");
        overlays = new Image[2];
        try {
            satelliteImage = loadImage("/ingame.d", "satelite.png");
            overlays[0] = loadImage("/ingame.d", "m_fuerza.png");
            overlays[1] = loadImage("/ingame.d", "barras.png");
            System.gc();
            portraits = new Image[teamCount];
            Image sheet = Image.createImage("/chrico.png");
            for (int n = 0; n < teamCount; n++) {
                // Each portrait is 16 pixels cut from the strip at 15 pixels per character.
                portraits[n] = Image.createImage(16, sheet.getHeight());
                portraits[n].getGraphics().drawImage(sheet, -teams[n] * 15, 0, 0);
            }
            System.gc();
        } catch (Exception e) {
        }
        // The jack plus three balls per team; a challenge has six slots.
        int ballTotal = !challengeMode ? 1 + teamCount * 3 : 6;
        balls = new Petanca[ballTotal];
        force = new int[ballTotal];
        Random rng = new Random();
        if (!challengeMode && !linkGame) {
            // The jack lands up to 4095 from (3.0, 5.0) on each axis at random, except in
            // challenge and link games, where it is fixed.
            balls[0] = new Petanca(12288 + rng.nextInt() % 4096, 0, 20480 + rng.nextInt() % 4096, 614);
        } else {
            balls[0] = new Petanca(12288, 0, 20480, 614);
        }
        // The jack weighs 819 in collide and rests until hit.
        balls[0].scale = 819;
        balls[0].active = true;
        balls[0].stopped = true;
        balls[0].state = 126;
        balls[0].id = 0;
        for (int n = 1; n < balls.length; n++) {
            balls[n] = new Petanca(0, 0, 0, 1024);
            balls[n].active = false;
            balls[n].id = n;
        }
        try {
            // The first ball goes to firstTeam, or its pair in a four-team game.
            ballView = nextBall(teamCount < 4 ? firstTeam : firstTeam >> 1);
        } catch (Exception e) {
        }
        if (challengeMode) {
            setupChallenge(round);
            noGravity = true;
        }
        diff = new int[6];
        relPos = new int[3];
        impulse = new int[6];
        // Six aim dots spread evenly over one pass, 682 apart.
        for (int n = 0; n < 6; n++) {
            impulse[n] = 682 * n;
        }
        // Start point of the satellite picture, high above the field.
        velocity = new int[]{12288, 32768, 20480};
        if (GameMIDlet.sSound) {
            playSound(0);
        }
        lastSound = -1;
    }

    /**
     * Plays sound 0 or 1; numbers above 1 are ignored and 1 waits until the opening jingle is
     * over. A sound does not play over one with the same or a higher number; lastSound set back to
     * -1 allows any again.
     */
    public void playSound(int sound) {
        if (sound > 1) {
            return;
        }
        if (sound > 0 && scale >> 12 < 17) {
            return;
        }
        if (sound > lastSound) {
            if (lastSound != -1) {
                Platform.stopSound(sounds[lastSound]);
            }
            Platform.playSound(sounds[sound], 0);
            lastSound = sound;
        }
    }

    public void stopSounds() {
        if (sounds != null) {
            for (int n = 0; n < sounds.length; n++) {
                Platform.stopSound(sounds[n]);
            }
            lastSound = -1;
        }
    }

    /**
     * Frees the sound players and drops the field, balls, overlays, portraits and sprites, after
     * which the game object cannot draw.
     */
    public void releaseGame() {
        for (int n = 0; n < sounds.length; n++) {
            if (sounds[n] != null) {
                Platform.freeSound(sounds[n]);
            }
        }
        sounds = null;
        field.releaseField();
        field = null;
        balls = null;
        overlays[0] = null;
        overlays[1] = null;
        overlays = null;
        if (portraits != null) {
            for (int n = 0; n < portraits.length; n++) {
                portraits[n] = null;
            }
        }
        portraits = null;
        satelliteImage = null;
        sprites.releaseRefs();
        sprites = null;
    }

    public static void setTeam(int team, int character) {
        if (teams == null) {
            teams = new byte[8];
        }
        teams[team] = (byte) character;
    }

    /**
     * Focal factors from the screen size: width over 2.73 and height times 2.
     */
    public static void initProjection() {
        focalX = divFixed(Platform.width << 12, 11182);
        focalY = divFixed(Platform.height << 12, 2048);
        camera = new int[]{-12288, 2048, 8192};
    }

    /**
     * Applies a link message: type 0 sets the other side's ball x and y, camera x and placing
     * phase; type 4 starts its throw once with power, direction and average frame time; 126 and
     * 127 raise peerQuit and peerReady.
     */
    public void receive(byte[] data) {
        switch (data[0]) {
            case 0:
                ballView.pos[0] = Platform.readInt(data, 1);
                ballView.pos[1] = Platform.readInt(data, 5);
                camera[0] = Platform.readInt(data, 9);
                gameState = data[0];
                return;
            case 4:
                if (gameState != 4) {
                    gameState = 4;
                    timer = Platform.readInt(data, 1);
                    relPos[0] = Platform.readInt(data, 5);
                    relPos[2] = Platform.readInt(data, 9);
                    // no direction: the thrower's power gauge stood at the top (updateLift), so the ball is lost here too
                    shiftB = relPos[0] == 0 && relPos[2] == 0 ? 4096 : 0;
                    shiftBSpeed = Platform.readInt(data, 13);
                    animDone = true;
                    return;
                }
                break;
            case 126:
                peerQuit = true;
                return;
            case 127:
                peerReady = true;
                break;
            default:
                break;
        }
    }

    /**
     * One frame of the match: cheat keys, opening jingle, help and pause, the link turn handshake,
     * camera descent, input of the current phase, physics, then drawing of field, aim, balls,
     * distance, thrower and gauges, and the end of a throw. Returns nextState, which endThrow and
     * the pause menu change to leave the game.
     */
    public int paintGame(Graphics graphics, int dt) {
        if (!cheatEnabled) {
            // a key sequence typed quickly enough enables the cheat
            if (Platform.lastKey != 0 && !paused && lineHeight < delta.length && Platform.held(delta[lineHeight])) {
                lineHeight++;
                if (lineHeight == delta.length) {
                    cheatEnabled = true;
                    lineHeight = 0;
                }
                cheatTimer = cheatWindow;
            }
            // Letting cheatWindow pass without the next key resets the count.
            cheatTimer -= dt;
            if (cheatTimer < 0) {
                lineHeight = 0;
            }
        }
        // Opening jingle: scale counts elapsed time up to 17 units, jumping there if the player
        // stops early.
        if (scale >> 12 < 17) {
            if (dt > 0) {
                scale += dt;
            }
            // Player.STARTED is the MMAPI state of a player that is playing.
            if (((Player) sounds[0]).getState() != Player.STARTED) {
                scale = 69632;
            }
            if (scale >> 12 >= 17) {
                Platform.stopSound(sounds[0]);
            }
        }
        if (showingHelp) {
            if (textDirty) {
                textDirty = false;
                graphics.setColor(4050165);
                graphics.fillRect(0, 0, viewWidth, viewHeight);
            }
            if (Platform.pressed(128)) {
                showingHelp = false;
                return nextState;
            }
            showingHelp = !drawText(graphics, 0, false, true);
            return nextState;
        }
        // Key 128 pauses, except on the retry screen and while the score panel is up; a paused
        // frame runs with dt 0.
        if (gameState != 8 && Platform.pressed(128) && !showingScore) {
            paused = true;
        }
        if (paused) {
            dt = 0;
        }
        // Until the throw is released, frames are counted and their time summed so updateLift can
        // send the average.
        if (!animDone) {
            blinkCount++;
            shiftBSpeed += dt;
        }
        // Once the link is up, the side whose turn it is not announces it is ready.
        if (linkGame && !linkReady && link != null) {
            linkReady = link.isConnected();
            Platform.lastKey = 0;
            if (linkReady && (link.isClient && currentTeam == 0 || link.isServer && currentTeam == 1)) {
                packet[0] = 127;
                link.send(packet);
                peerReady = false;
            }
        }
        if (linkGame && linkReady) {
            if (link != null) {
                // The side waiting for the other's throw keeps its keys cleared unless paused and
                // sends ready each frame; the side to throw has its keys cleared until the other's
                // ready has arrived.
                if (link.isServer && currentTeam == 1) {
                    if (!paused) {
                        Platform.lastKey = 0;
                    }
                    packet[0] = 127;
                    link.send(packet);
                    peerReady = false;
                }
                if (link.isServer && currentTeam == 0 && !peerReady) {
                    Platform.lastKey = 0;
                }
                if (link.isClient && currentTeam == 0) {
                    if (!paused) {
                        Platform.lastKey = 0;
                    }
                    packet[0] = 127;
                    link.send(packet);
                    peerReady = false;
                }
                if (link.isClient && currentTeam == 1 && !peerReady && !paused) {
                    Platform.lastKey = 0;
                }
            }
            // Round end in a link game: quit messages go out every frame until the other side's
            // has arrived, then the results screen follows.
            if (gameState == 7) {
                if (peerQuit) {
                    packet[0] = 126;
                    link.send(packet);
                    Platform.mode = 0;
                    Platform.transition = 5;
                    stopSounds();
                    return 13;
                }
                packet[0] = 126;
                link.send(packet);
            }
        }
        // Opening camera descent toward 2048 at half of dt per frame; any key skips it.
        if (camera[1] > 2048) {
            camera[1] = lerp(camera[1], 2048, dt >> 1);
            if (Platform.lastKey != 0) {
                Platform.lastKey = 0;
                camera[1] = 2048;
            }
            if (camera[1] < 2048) {
                camera[1] = 2048;
            }
        }
        // Phases are handled from 4 down to 0, so a phase entered this frame waits for the next
        // frame.
        if (!paused) {
            if (gameState == 4) {
                releaseBall();
            }
            if (gameState == 3) {
                updateLift(dt);
            }
            if (gameState == 2) {
                updatePower(dt);
            }
            if (gameState == 1) {
                updateDirection(dt);
            }
            if (gameState == 0) {
                updatePosition(dt);
            }
        }
        if (camera[1] <= 2457 && gameState == 10) {
            updateCpu(dt);
        }
        updateCamera(dt);
        updatePhysics(dt);
        field.animateField(dt);
        field.drawField(graphics);
        if (gameState == 1) {
            drawAim(graphics, dt);
        }
        if (Platform.mode == 0) {
            return nextState;
        }
        Petanca closest = null;
        Petanca target = balls[0];
        // The distance line joins the closest ball and the jack, or in a challenge the two balls
        // setupChallenge names.
        if (noGravity) {
            try {
                closest = closestBall(-1);
            } catch (Exception e) {
            }
            if (challengeMode) {
                closest = balls[phase];
                target = balls[state];
            }
        }
        int ballSize = drawBalls(graphics, dt);
        if (noGravity) {
            drawDistance(graphics, closest, target);
        }
        // After a throw: once the balls have settled and the thrower's pose has finished, the
        // score panel runs, then endThrow passes the turn.
        if (gameState == 6 && (collided || !challengeMode)) {
            boolean done = sprites.animDone;
            if (waitingForBalls(dt)) {
                done = false;
            }
            if (done) {
                showingScore = true;
            }
            if (showingScore && paintScore(graphics, dt)) {
                done = true;
                showingScore = false;
            }
            if (done && !showingScore) {
                showSatellite = false;
                velocity[1] = 32768;
                endThrow();
                animDone = false;
                shiftBSpeed = 0;
                blinkCount = 0;
            }
        }
        // The thrower stands so the held ball sits in its hand, using hand pair 0; this also lets
        // the CPU move from aiStep 1 to 2.
        if (ballView.noGravity && gameState != 4) {
            pos[0] = ballView.screenPos[0] - offsets[teams[currentTeam]][0] - ballSize;
            pos[1] = ballView.screenPos[1] - offsets[teams[currentTeam]][1] - ballSize;
            if (aiStep == 1) {
                aiStep = 2;
            }
        }
        // The current thrower is drawn, or after a scored round the winner cheering, the first of
        // the winning pair in a four-team game.
        sprites.drawAnimation(graphics, dt, teams[winnerTeam == -1 ? currentTeam : teamCount != 4 ? winnerTeam : winnerTeam << 1],
                winnerTeam == -1 ? throwAnimation(dt) : 2, 819, pos[0], pos[1]);
        boolean showGauges = false;
        if (gameState > 1 && gameState < 4) {
            showGauges = true;
        }
        // Gauges stay up for a person's throw while the ball is still near, below 4096 in z.
        if (gameState >= 4 && humanTeam[currentTeam] != 0 && ballView.pos[2] < 4096) {
            showGauges = true;
        }
        if (camera[1] <= 2457 && showGauges) {
            drawGauge(graphics, viewWidth - (overlays[0].getWidth() >> 1) - 1, viewHeight - overlays[0].getHeight() - 1, aimAngle);
            drawGauge(graphics, 1, viewHeight - overlays[0].getHeight() - 1, shiftB);
        }
        if (gameState == -1) {
            graphics.setClip(0, 0, viewWidth, viewHeight);
            drawChallenge(graphics, (challengeLevel - 1) * 3 + round);
            if (texts != null) {
                GameMIDlet.font.drawString(graphics, texts[21], viewWidth >> 1, viewHeight - GameMIDlet.font.lineHeight - 2, 1);
            }
            if (Platform.lastKey != 0) {
                gameState = 0;
            }
        }
        if (gameState == 8) {
            paintRetry(graphics);
        }
        if (paused) {
            paintPause(graphics);
        }
        graphics.setClip(0, 0, viewWidth, viewHeight);
        // A small black square marks the cheat.
        if (cheatEnabled) {
            graphics.setColor(0);
            graphics.fillRect(0, viewHeight - 8, 8, 8);
        }
        if (linkGame && !linkReady && link != null) {
            graphics.setClip(0, 0, viewWidth, viewHeight);
            drawSmall(graphics, BluetoothLink.status, viewWidth >> 1, viewHeight - GameMIDlet.font.lineHeight >> 1, 1);
        }
        return nextState;
    }

    /**
     * Score panel after a throw: portraits drop in with the points of the current count, a ball
     * marker slides from the current team to the next, and at the end of a round a banner names
     * the winner and its points. Returns true when the panel has slid back out; a challenge skips
     * it.
     */
    public boolean paintScore(Graphics graphics, int dt) {
        if (challengeMode) {
            showingScore = false;
            return true;
        }
        // The next team and the round end are worked out once: past lastTeam with the last team's
        // three balls thrown, the round is scored and nextPlayer stays on the current team, which
        // selects the banner.
        if (nextPlayer == -1) {
            nextPlayer = currentTeam;
            nextPlayer++;
            if (nextPlayer > lastTeam || nextPlayer >= teamCount) {
                if (nextPlayer == lastTeam + 1 && countBalls(teamCount < 4 ? lastTeam : lastTeam >> 1) >= 3) {
                    nextPlayer = currentTeam;
                    scoreRound();
                }
                if (nextPlayer >= teamCount) {
                    nextPlayer = 0;
                }
            }
            roundResult = countPoints();
        }
        if (portraitX == null) {
            // Portrait x for 2, 3 and 4 teams, indexed by teamCount - 2.
            portraitX = new short[3][];
            portraitX[0] = new short[]{2, (short) (viewWidth - portraits[0].getWidth() - 2)};
            portraitX[1] = new short[]{2, (short) (viewWidth - portraits[0].getWidth() >> 1), (short) (viewWidth - portraits[0].getWidth() - 2)};
            portraitX[2] = new short[]{2, (short) portraits[0].getWidth(), (short) (viewWidth - portraits[0].getWidth() * 2 - 1),
                    (short) (viewWidth - portraits[0].getWidth() - 2)};
        }
        int slideEnd = portraits[0].getHeight() + 2 << 12;
        boolean slid = true;
        // The portraits drop by dt times 32 a frame until fully in.
        if (scoreSlide < slideEnd && slideProgress < 4096) {
            slid = false;
            scoreSlide += dt << 5;
            if (scoreSlide >= slideEnd) {
                scoreSlide = slideEnd;
            }
        }
        int bannerMax = portraits[0].getHeight() + GameMIDlet.sFontBig.lineHeight + 2;
        if (nextPlayer == currentTeam) {
            graphics.setColor(lineColors[winnerTeam]);
            graphics.fillRect(0, viewHeight - (bannerHeight >> 12) >> 1, viewWidth, bannerHeight >> 12);
            if (bannerHeight < bannerMax << 12) {
                bannerHeight += dt << 7;
            }
        }
        int markerX = portraitX[teamCount - 2][currentTeam];
        int portraitY = -portraits[0].getHeight() + (scoreSlide >> 12);
        // roundResult holds the leading team from bit 16 up and its points in the low 16 bits.
        int leader = roundResult >> 16;
        int points = roundResult & 0xffff;
        for (int team = 0; team < teamCount; team++) {
            graphics.drawImage(portraits[team], portraitX[teamCount - 2][team], portraitY, 0);
            if (teamCount < 4 || teamCount == 4 && (team & 1) == 0) {
                if (teamCount != 4 && team == leader || teamCount == 4 && team >> 1 == leader) {
                    GameMIDlet.sFontBig.drawString(graphics, new StringBuffer().append("").append(points).toString(),
                            portraitX[teamCount - 2][team] + 1, portraitY + 1, 0);
                } else {
                    GameMIDlet.sFontBig.drawString(graphics, "0", portraitX[teamCount - 2][team] + 1, portraitY + 1, 0);
                }
            }
        }
        int ball = slideProgress < 4096 ? currentTeam : nextPlayer;
        if (teamCount > 3) {
            ball >>= 1;
        }
        // Once the portraits are down, the marker moves from the current team to the next over
        // 4096 of time.
        if (slid) {
            if (slideProgress < 4096) {
                slideProgress += dt;
                if (slideProgress >= 4096) {
                    slideProgress = 4096;
                }
            }
            markerX = lerp(portraitX[teamCount - 2][currentTeam] << 12, portraitX[teamCount - 2][nextPlayer] << 12, slideProgress) >> 12;
        }
        if (nextPlayer != currentTeam) {
            drawClipped(graphics, images[ball], 16, markerX + portraits[0].getWidth() - 4, portraitY + portraits[0].getHeight() - 4, 8);
        } else {
            pos[0] = viewWidth - spriteWidth(currentTeam, 2) >> 1;
            int bannerY = viewHeight - bannerMax >> 1;
            if (teamCount < 4) {
                graphics.drawImage(portraits[winnerTeam], viewWidth - portraits[0].getWidth() >> 1, bannerY, 0);
            } else {
                int pairX = viewWidth - (portraits[0].getWidth() << 1) >> 1;
                graphics.drawImage(portraits[winnerTeam << 1], pairX, bannerY, 0);
                graphics.drawImage(portraits[(winnerTeam << 1) + 1], pairX + portraits[0].getWidth(), bannerY, 0);
            }
            int textY = bannerY + (portraits[0].getHeight() + 2);
            GameMIDlet.sFontBig.drawString(graphics, texts[50 + (roundScores[winnerTeam][round] - 1)], viewWidth >> 1, textY, 1);
        }
        // The portraits slide back up, and the panel resets for the next throw.
        if (scoreSlide > 0 && slideProgress >= 4096) {
            scoreSlide -= dt << 5;
            if (scoreSlide <= 0) {
                scoreSlide = 0;
                nextPlayer = -1;
                slideProgress = 0;
                showingScore = false;
                bannerHeight = 0;
                return true;
            }
        }
        return false;
    }

    /**
     * Draws arrows over two balls, a thick line between them and the distance as digits; nothing
     * is drawn if either is missing or held or the first is out of play. The arrow row is the
     * first ball's owner, 0 for owners above 2. In a challenge the gap between the surfaces is
     * shown instead of the centre distance.
     */
    public void drawDistance(Graphics graphics, Petanca first, Petanca second) {
        if (first != null && second != null) {
            if (!first.noGravity && !second.noGravity && !first.animDone) {
                if (arrowFrameHeight == 0) {
                    arrowFrameHeight = (byte) (arrowImage.getHeight() / 3);
                }
                byte owner;
                if (first.state < 3) {
                    owner = first.state;
                } else {
                    owner = 0;
                }
                int x1 = first.screenPos[0] - (arrowImage.getWidth() >> 1);
                int y1 = first.screenPos[1] - (first.tagI << 1) - arrowFrameHeight - 1;
                int x2 = second.screenPos[0] - (arrowImage.getWidth() >> 1);
                int y2 = second.screenPos[1] - (second.tagI << 1) - arrowFrameHeight - 1;
                graphics.setClip(x1, y1, arrowImage.getWidth(), arrowFrameHeight);
                graphics.drawImage(arrowImage, x1, y1 - arrowFrameHeight * owner, 0);
                graphics.setClip(x2, y2, arrowImage.getWidth(), arrowFrameHeight);
                graphics.drawImage(arrowImage, x2, y2 - arrowFrameHeight * owner, 0);
                graphics.setClip(0, 0, viewWidth, viewHeight);
                // Points are ordered left to right for the end caps.
                if (x2 < x1) {
                    int swapX = x2;
                    int swapY = y2;
                    x2 = x1;
                    y2 = y1;
                    x1 = swapX;
                    y1 = swapY;
                }
                y1 -= 6;
                y2 -= 6;
                x1 += 4;
                x2 += 2;
                graphics.setColor(lineOuterColors[owner]);
                graphics.fillRect(x1 - 3 + 1, y1, 3, 6);
                graphics.fillRect(x2, y2, 3, 6);
                graphics.setColor(lineColors[owner]);
                graphics.fillRect(x1 - 3 + 2, y1 + 1, 1, 5);
                graphics.fillRect(x2 + 1, y2 + 1, 1, 5);
                drawThickLine(graphics, x1, y1, x2, y2, lineColors[owner], lineOuterColors[owner], 3);
                if (y2 < y1) {
                    int swapY = y2;
                    int swapX = x2;
                    y2 = y1;
                    x2 = x1;
                    y1 = swapY;
                    x1 = swapX;
                }
                // The number is the distance times 100 in whole units: 6144, or 1.5, prints 150.
                int dist = distance(first.pos, second.pos);
                if (challengeMode) {
                    dist = dist - first.radius - second.radius;
                }
                if (dist < 0) {
                    dist = 0;
                }
                String s = new StringBuffer().append("").append(mulFixed(dist, 100)).toString();
                drawDigits(graphics, s, x1 + (x2 - x1 >> 1) - ((s.length() + 2) * 6 >> 1), y1 + (y2 - y1 >> 1) - 7);
                return;
            }
            return;
        }
    }

    /**
     * Draws thickness one-pixel lines side by side, the outer colour on the first and last:
     * stacked downward for a line wider than tall, else side by side across.
     */
    public static void drawThickLine(Graphics graphics, int x1, int y1, int x2, int y2, int innerColor, int outerColor, int thickness) {
        if (y2 < y1) {
            int swapX = x1;
            int swapY = y1;
            x1 = x2;
            y1 = y2;
            x2 = swapX;
            y2 = swapY;
        }
        int width;
        if ((width = x2 - x1) < 0) {
            width = -width;
        }
        if (y2 - y1 < width) {
            for (int n = 0; n < thickness; n++) {
                if (n != 0 && n != thickness - 1) {
                    graphics.setColor(innerColor);
                } else {
                    graphics.setColor(outerColor);
                }
                graphics.drawLine(x1, y1 + n, x2, y2 + n);
            }
            return;
        }
        if (x2 < x1) {
            int swapX = x1;
            int swapY = y1;
            x1 = x2;
            y1 = y2;
            x2 = swapX;
            y2 = swapY;
        }
        int startX = x1 - (thickness >> 1);
        for (int n = 0; n < thickness; n++) {
            if (n != 0 && n != thickness - 1) {
                graphics.setColor(innerColor);
            } else {
                graphics.setColor(outerColor);
            }
            graphics.drawLine(startX + n, y1, x2 + n, y2);
        }
    }

    /**
     * Digits are 6 by 7 cells in a strip, digit d at y 7 times d, so the ten digits end at y 70.
     */
    public void drawDigits(Graphics graphics, String s, int x, int y) {
        for (int n = 0; n < s.length(); n++) {
            int digit = s.charAt(n) - 48;
            graphics.setClip(x, y, 6, 7);
            graphics.drawImage(smallDigits, x, y - digit * 7, 0);
            x += 6;
        }
        // the unit glyphs follow the ten digits in the strip
        y++;
        graphics.setClip(x, y, 6, 6);
        graphics.drawImage(smallDigits, x, y - 70, 0);
        x += 6;
        graphics.setClip(x, y, 7, 6);
        graphics.drawImage(smallDigits, x, y - 70 - 6, 0);
        graphics.setClip(0, 0, viewWidth, viewHeight);
    }

    /**
     * Draws balls far to near in the order updatePhysics stored in force: for each ball in play
     * its shadow, then the ball sized by depth, the held ball in the thrower's colour and at the
     * hand during the release. Returns the size of the last ball drawn, which paintGame uses to
     * place the thrower.
     */
    public int drawBalls(Graphics graphics, int dt) {
        int size = 0;
        for (int n = 0; n < balls.length; n++) {
            if (balls[n].active || balls[n].noGravity || balls[n].animDone) {
                int index = force[n];
                if ((size = balls[index].projectSize(index == 0 ? 3 : 6, 0)) == 0) {
                    size = 1;
                }
                int shadowHeight;
                // Shadow height is half the size, at least 1: size 6 gives 3.
                if ((shadowHeight = mulFixed(divFixed(size << 12, 65536), 32768) >> 12) == 0) {
                    shadowHeight = 1;
                }
                byte owner = balls[index].state;
                if (balls[index] != ballView || balls[index] == ballView && !ballView.noGravity) {
                    drawClipped(graphics, shadowImage, 8, balls[index].screenPos[0] - size, balls[index].screenPos[1] - (shadowHeight << 1), size << 1);
                    if (owner < 0) {
                        owner = 0;
                    }
                    size = balls[index].projectSize(index == 0 ? 4 : 6, balls[index].pos[1]);
                    if (index == 0) {
                        drawClipped(graphics, mainImage, 8, balls[index].screenPos[0] - size, balls[index].screenPos[1] - (size << 1), size << 1);
                    } else {
                        // Over a high lob the satellite picture falls with radius as a growing
                        // fall speed, and stops once below 0.
                        if (showSatellite && balls[index] == ballView) {
                            project3d(velocity[0], velocity[1], velocity[2]);
                            graphics.drawImage(satelliteImage, projX, projY, 3);
                            if (velocity[1] >= 0) {
                                velocity[1] -= radius += dt >> 1;
                            } else {
                                velocity[1] = 0;
                                radius = -radius >> 2;
                            }
                        }
                        drawClipped(graphics, images[owner], 16, balls[index].screenPos[0] - size, balls[index].screenPos[1] - (size << 1), size << 1);
                    }
                }
                if (balls[index] == ballView && ballView.noGravity) {
                    if (gameState != 4) {
                        size = ballView.projectSize(6, ballView.pos[1]);
                        drawClipped(graphics, images[teamCount < 4 ? currentTeam : currentTeam >> 1], 16, ballView.screenPos[0] - size,
                                ballView.screenPos[1] - (size << 1), size << 1);
                    } else {
                        size = ballView.projectSize(6, ballView.pos[1]);
                        // During the release the ball follows the hand offset for the current step
                        // of the throw animation.
                        ballView.screenPos[0] = pos[0] + offsets[teams[currentTeam]][sprites.currentFrame(1) << 1] + size;
                        ballView.screenPos[1] = pos[1] + offsets[teams[currentTeam]][(sprites.currentFrame(1) << 1) + 1] + size;
                        drawClipped(graphics, images[teamCount < 4 ? currentTeam : currentTeam >> 1], 16, ballView.screenPos[0] - size,
                                ballView.screenPos[1] - (size << 1), size << 1);
                    }
                }
            }
        }
        return size;
    }

    /**
     * Challenge failed: key 64 replays from the level's first challenge, key 128 leaves to the
     * main menu.
     */
    public void paintRetry(Graphics graphics) {
        graphics.setClip(0, 0, viewWidth, viewHeight);
        if (Platform.pressed(64)) {
            nextState = -1;
            round = 0;
        }
        if (Platform.pressed(128)) {
            Platform.transition = 5;
            nextState = 2;
            Platform.mode = 0;
            stopSounds();
        }
        GameMIDlet.font.drawString(graphics, texts[43], viewWidth >> 1, viewHeight - GameMIDlet.font.lineHeight >> 1, 1);
        GameMIDlet.font.drawString(graphics, texts[44], 1, viewHeight - GameMIDlet.font.lineHeight - 1, 0);
        GameMIDlet.font.drawString(graphics, texts[45], viewWidth - GameMIDlet.font.stringWidth(texts[45]) - 1,
                viewHeight - GameMIDlet.font.lineHeight - 1, 0);
    }

    /**
     * Pause menu of four rows, sound, help, resume and quit, with ball pictures marking the chosen
     * row.
     */
    public void paintPause(Graphics graphics) {
        graphics.setClip(0, 0, viewWidth, viewHeight);
        int rowHeight = GameMIDlet.font.lineHeight + 2;
        int y = viewHeight - (rowHeight + 4) * 4 >> 1;
        for (int n = 0; n < 4; n++) {
            graphics.setColor(906);
            graphics.fillRect(0, y, viewWidth, rowHeight);
            int width;
            int x;
            if (n != 0) {
                width = GameMIDlet.font.stringWidth(texts[46 + n]);
                x = viewWidth - width >> 1;
                GameMIDlet.font.drawString(graphics, texts[46 + n], x, y + 1, 0);
            } else {
                width = GameMIDlet.font.stringWidth(new StringBuffer().append(texts[46 + n])
                        .append(texts[GameMIDlet.sSound ? 18 : 19]).toString());
                x = viewWidth - width >> 1;
                GameMIDlet.font.drawString(graphics,
                        new StringBuffer().append(texts[46 + n]).append(texts[GameMIDlet.sSound ? 18 : 19]).toString(),
                        x, y + 1, 0);
            }
            if (n == selected) {
                drawClipped(graphics, images[1], 16, x - rowHeight, y + 2, rowHeight - 4);
                drawClipped(graphics, images[1], 16, x + width, y + 2, rowHeight - 4);
            }
            y += rowHeight + 4;
        }
        if (Platform.pressed(4)) {
            selected++;
        }
        if (Platform.pressed(2)) {
            selected--;
        }
        if (selected < 0) {
            selected = 3;
        }
        if (selected >= 4) {
            selected = 0;
        }
        if (Platform.pressed(64) || Platform.pressed(32)) {
            switch (selected) {
                case 0:
                    GameMIDlet.sSound = !GameMIDlet.sSound;
                    writeRecord("petanca_movilenio_sfx", new byte[]{GameMIDlet.sSound ? (byte) 1 : (byte) 0});
                    stopSounds();
                    return;
                case 1:
                    loadText("/help.txt", viewHeight);
                    showingHelp = true;
                    return;
                case 2:
                    paused = false;
                    return;
                case 3:
                    Platform.transition = 5;
                    nextState = 2;
                    Platform.mode = 0;
                    stopSounds();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Draws one gauge from overlays[0], filled from the bottom by value over 4096 of the bar
     * image's height. The gauge right of centre is the lift gauge and lights a 9-pixel strip at
     * 3276 and above; the left one is power and lights at 4014 and above. The flags set here,
     * active and moving, then decide the throw in updateLift.
     */
    public void drawGauge(Graphics graphics, int x, int y, int value) {
        boolean right = false;
        graphics.setClip(x, y + 9, overlays[0].getWidth() >> 1, overlays[0].getHeight() - 9);
        if (x > viewWidth >> 1) {
            if (aimAngle >= 3276) {
                active = true;
            } else {
                active = false;
            }
            // The gauge image holds both gauges side by side; the right one is drawn shifted left
            // by half so its half falls in the clip.
            x -= overlays[0].getWidth() >> 1;
            right = true;
        } else if (shiftB >= 4014) {
            moving = true;
        } else {
            moving = false;
        }
        graphics.drawImage(overlays[0], x, y, 0);
        int level = value * overlays[1].getHeight() >> 12;
        if (right) {
            if (active) {
                graphics.setClip(x + (overlays[0].getWidth() >> 1), y + 31, overlays[0].getWidth() >> 1, 9);
                graphics.drawImage(overlays[0], x, y + 31, 0);
            }
            x += (overlays[1].getWidth() >> 1) + 14;
            y += 18;
            graphics.setClip(x, y + overlays[1].getHeight() - level, overlays[1].getWidth() >> 1, level);
        }
        if (!right) {
            if (moving) {
                graphics.setClip(x, y + 17, overlays[0].getWidth() >> 1, 9);
                graphics.drawImage(overlays[0], x, y + 17, 0);
            }
            x -= 5;
            y += 24;
            graphics.setClip(x + (overlays[1].getWidth() >> 1), y + overlays[1].getHeight() - level, overlays[1].getWidth() >> 1, level);
        }
        graphics.drawImage(overlays[1], x, y, 0);
    }

    /**
     * Chooses the thrower's animation by phase, and moves from 5 to 6 when the throw animation is
     * back at its first step. In 6, once the balls have settled, a ball thrown with the power
     * gauge at its top is taken out of play, and the pose becomes 2 when the current team holds
     * the closest ball, else 3; a challenge asks checkChallenge instead.
     */
    public int throwAnimation(int dt) {
        switch (gameState) {
            case 4:
                throwResult = 1;
                return 1;
            case 5:
                if (sprites.currentFrame(1) != 0) {
                    throwResult = 1;
                    return 1;
                }
                sprites.animDone = false;
                gameState = 6;
                break;
            case 6:
                if (!waitingForBalls(dt)) {
                    if (!ballView.animDone) {
                        noGravity = true;
                    }
                    if (!challengeMode) {
                        if (moving) {
                            ballView.animDone = true;
                            // Out of play and moved to -4096 in x and z, off the field.
                            ballView.pos[0] = -4096;
                            ballView.pos[2] = -4096;
                        }
                        Petanca closest = null;
                        try {
                            closest = closestBall(-1);
                        } catch (Exception e) {
                        }
                        if ((teamCount != 4 && closest.state == currentTeam || teamCount == 4 && closest.state == currentTeam >> 1) && !ballView.animDone) {
                            pos[0] = viewWidth - spriteWidth(currentTeam, 2) >> 1;
                            if (GameMIDlet.sSound) {
                                playSound(4);
                            }
                            throwResult = 2;
                            return 2;
                        }
                        if (GameMIDlet.sSound) {
                            playSound(3);
                        }
                        pos[0] = viewWidth - spriteWidth(currentTeam, 1) >> 1;
                        throwResult = 3;
                        return 3;
                    }
                    stopped = checkChallenge(round);
                    throwResult = stopped ? 2 : 3;
                    return throwResult;
                }
                break;
            case 8:
                throwResult = 3;
                return 3;
            default:
                break;
        }
        if (throwResult != 3 && throwResult != 2) {
            return 0;
        }
        if (gameState == 6) {
            return throwResult;
        }
        return 0;
    }

    /**
     * True while any ball moved and for 10 calls after the last movement; dt 0 keeps waiting.
     */
    public boolean waitingForBalls(int dt) {
        if (dt == 0) {
            return true;
        }
        int n = balls.length;
        while (--n >= 0) {
            if (balls[n].moving) {
                stillFrames = 0;
                return true;
            }
        }
        stillFrames++;
        if (stillFrames > 10) {
            stillFrames = 0;
            return false;
        }
        return true;
    }

    /**
     * Passes the turn to the next team or, when the last team has thrown all three balls, ends the
     * round and moves the throwing order on. A round end leads to the link quit handshake, the
     * results screen, the next challenge or, when a challenge failed, the retry screen; after a
     * level's third challenge its field is unlocked. Errors are swallowed and the gauges are reset
     * in every case.
     */
    public void endThrow() {
        boolean roundOver = false;
        try {
            currentTeam++;
            if (currentTeam > lastTeam || currentTeam >= teamCount) {
                if (currentTeam == lastTeam + 1 && countBalls(teamCount < 4 ? lastTeam : lastTeam >> 1) >= 3) {
                    roundOver = true;
                }
                if (currentTeam >= teamCount) {
                    currentTeam = 0;
                }
            }
            if (challengeMode) {
                roundOver = true;
            }
            if (!roundOver) {
                ballView = nextBall(teamCount < 4 ? currentTeam : currentTeam >> 1);
                gameState = 0;
                camera[0] = -12288;
            } else {
                // First and last thrower move on by one team, or one pair of four, wrapping.
                if (teamCount != 4) {
                    firstTeam++;
                } else {
                    firstTeam += 2;
                }
                if (firstTeam == teamCount) {
                    firstTeam = 0;
                }
                lastTeam += teamCount < 4 ? 1 : 2;
                if (lastTeam >= teamCount) {
                    lastTeam = 0;
                    if (teamCount == 4) {
                        lastTeam = 1;
                    }
                }
                round++;
                if (linkGame) {
                    gameState = 7;
                    currentTeam = 1;
                } else if (!challengeMode) {
                    Platform.transition = 5;
                    nextState = 13;
                    Platform.mode = 0;
                    stopSounds();
                } else if (stopped) {
                    nextState = -1;
                    passedLevel = challengeLevel;
                    if (round == 3) {
                        fieldLocked[challengeLevel] = false;
                        passedLevel = challengeLevel;
                        saveProgress();
                        Platform.transition = 5;
                        nextState = 13;
                        Platform.mode = 0;
                        stopSounds();
                    }
                } else {
                    gameState = 8;
                }
            }
        } catch (Exception e) {
        }
        shiftB = 0;
        aimAngle = 0;
        moving = false;
        active = false;
        peerQuit = false;
    }

    /**
     * Judges a challenge once per throw by running the rules of challengeRules for this level and
     * round; every rule must pass and the first failure stops. balls[1] is the thrown ball and
     * team 0 is the player.
     */
    public boolean checkChallenge(int challenge) {
        if (cheatEnabled) {
            stopped = true;
        }
        if (collided) {
            return stopped;
        }
        collided = true;
        boolean passed = false;
        int n = 0;
        // each rule is an opcode followed by its arguments
        while (n < challengeRules[challengeLevel - 1][challenge].length) {
            switch (challengeRules[challengeLevel - 1][challenge][n]) {
                // Opcode 0 with balls a and b, a limit and a mode: the gap between their surfaces
                // must be under the limit for mode 0, or not under it otherwise. {0, 0, 1, 4096,
                // 0} wants the thrown ball within 1.0 of the jack.
                case 0:
                    {
                        n++;
                        Petanca first = balls[challengeRules[challengeLevel - 1][challenge][n++]];
                        Petanca second = balls[challengeRules[challengeLevel - 1][challenge][n++]];
                        int limit = challengeRules[challengeLevel - 1][challenge][n++];
                        boolean closer = challengeRules[challengeLevel - 1][challenge][n++] == 0;
                        passed = (distance(second.pos, first.pos) - second.radius - first.radius < limit) == closer;
                        break;
                    }
                // Opcode 1 takes no argument: the thrown ball must have hit another ball before
                // the ground.
                case 1:
                    n++;
                    passed = !ballView.landed;
                    break;
                // Opcode 2 with a ball and a value: the thrown ball's contact flag for that ball
                // must equal the value.
                case 2:
                    {
                        n++;
                        int ballIndex = challengeRules[challengeLevel - 1][challenge][n++];
                        int expected = challengeRules[challengeLevel - 1][challenge][n++];
                        passed = balls[1].contacts[ballIndex] == expected;
                        break;
                    }
                // Opcode 3 skips one value, then asks whether the closest ball is the player's (1)
                // or not (0).
                case 3:
                    {
                        n++;
                        n++;
                        boolean ownBall = challengeRules[challengeLevel - 1][challenge][n++] == 1;
                        Petanca closest = null;
                        try {
                            closest = closestBall(-1);
                        } catch (Exception e) {
                        }
                        passed = (closest.state == 0) == ownBall;
                        break;
                    }
                // Opcode 4 with a count: that many balls nearest the jack must all be the
                // player's; they are set aside one by one and every ball is made active again
                // afterwards.
                case 4:
                    {
                        n++;
                        int count = challengeRules[challengeLevel - 1][challenge][n];
                        Petanca closest = null;
                        try {
                            closest = closestBall(-1);
                        } catch (Exception e) {
                        }
                        closest.active = false;
                        int found = 0;
                        if (closest.state == 0) {
                            passed = true;
                            int k;
                            for (k = 1; k < count; k++) {
                                try {
                                    closest = closestBall(-1);
                                } catch (Exception e) {
                                }
                                closest.active = false;
                                if (closest.state != 0) {
                                    break;
                                }
                            }
                            found = k;
                        } else {
                            passed = false;
                        }
                        if (passed) {
                            passed = found == count;
                        }
                        for (n = 0; n < balls.length; n++) {
                            balls[n].active = true;
                        }
                        break;
                    }
                default:
                    break;
            }
            if (!passed) {
                break;
            }
        }
        return passed;
    }

    /**
     * Places the extra balls of challenge (level - 1) times 3 plus round, and names through phase
     * and state the two balls the distance line joins. Team 0 balls are the player's and team 1
     * the opponent's; z is set from the jack, so pos[2] - 4096 puts a ball 1.0 nearer the thrower.
     */
    public void setupChallenge(int challenge) {
        switch ((challengeLevel - 1) * 3 + challenge) {
            case 0:
            case 1:
            case 2:
                phase = 0;
                state = 1;
                return;
            case 3:
                balls[2].active = true;
                balls[2].state = 0;
                balls[2].pos[0] = 18432;
                balls[2].pos[2] = balls[0].pos[2] - 4096;
                phase = 0;
                state = 2;
                return;
            case 4:
                balls[2].active = true;
                balls[2].state = 1;
                balls[2].pos[0] = 11879;
                balls[2].pos[2] = balls[0].pos[2] - 2048;
                phase = 0;
                state = 2;
                return;
            case 5:
                balls[2].active = true;
                balls[2].state = 1;
                balls[2].pos[0] = 12288;
                balls[2].pos[2] = balls[0].pos[2] - 2048;
                return;
            case 6:
                for (int n = 2; n < balls.length; n++) {
                    balls[n].active = true;
                    balls[n].state = 1;
                }
                balls[2].pos[0] = 12288;
                balls[2].pos[2] = balls[0].pos[2] + 4096;
                balls[3].pos[0] = 12288;
                balls[3].pos[2] = balls[0].pos[2] - 4096;
                balls[4].pos[0] = 8192;
                balls[4].pos[2] = balls[0].pos[2] - 2457;
                balls[5].pos[0] = 16384;
                balls[5].pos[2] = balls[0].pos[2] - 2457;
                return;
            case 7:
                {
                    for (int n = 2; n < 5; n++) {
                        balls[n].active = true;
                    }
                    balls[2].state = 0;
                    balls[4].state = 1;
                    balls[3].state = 1;
                    balls[3].pos[0] = 10240;
                    balls[3].pos[2] = balls[0].pos[2] - 2457;
                    balls[4].pos[0] = 14336;
                    balls[4].pos[2] = balls[0].pos[2] - 2457;
                    balls[2].pos[0] = 12288;
                    balls[2].pos[2] = balls[0].pos[2] - 2457;
                    break;
                }
            // Any other index leaves only the jack.
            default:
                break;
        }
    }

    /**
     * Writes the leader's points into this round's column and adds them to its total.
     */
    public void scoreRound() {
        int result;
        int team = (result = countPoints()) >> 16;
        int points = result & 0xffff;
        winnerTeam = (byte) team;
        roundScores[winnerTeam][round] = (byte) points;
        totalScores[winnerTeam] += roundScores[winnerTeam][round];
    }

    // returns the leading team in the upper half and its points in the lower half
    public int countPoints() {
        // Counts the leader's points: the team of the closest ball scores one, plus one for each
        // next closest ball of the same team, at most 3. Balls are set aside by clearing active
        // and restored from contacts. With no ball in play the exception leaves team 0 with 1
        // point; team 1 with 2 points returns 65538.
        byte team = 0;
        int points = 1;
        if (contacts == null) {
            contacts = new byte[13];
        }
        for (int n = 0; n < balls.length; n++) {
            if (balls[n].active) {
                contacts[n] = 1;
            } else {
                contacts[n] = 0;
            }
        }
        try {
            Petanca closest;
            team = (closest = closestBall(-1)).state;
            closest.active = false;
            do {
                Petanca next;
                if ((next = closestBall(-1)).state != team) {
                    break;
                }
                points++;
                next.active = false;
            } while (points != 3);
        } catch (Exception e) {
        }
        for (int n = 0; n < balls.length; n++) {
            if (contacts[n] == 1) {
                balls[n].active = true;
            }
        }
        return points | team << 16;
    }

    /**
     * Nearest active ball to the jack among those of owner, or of anyone for -1; the jack itself
     * is skipped. Throws when none qualifies, and callers catch it.
     */
    public Petanca closestBall(int owner) throws Exception {
        Petanca closest = null;
        Petanca jack = balls[0];
        int best = 536870911;
        for (int n = 1; n < balls.length; n++) {
            int dist;
            if (balls[n].active && (owner == -1 || balls[n].state == owner) && (dist = distance(balls[n].pos, jack.pos)) < best) {
                closest = balls[n];
                best = dist;
            }
        }
        if (closest == null) {
            throw new Exception("Error in GetClosest() > No ball found closer than 0x1fffffff to the jack.");
        }
        return closest;
    }

    /**
     * With an owner, counts that team's balls whether in play or not, which tells how many it has
     * thrown; with -1, counts balls in play.
     */
    public int countBalls(int owner) {
        int count = 0;
        for (int n = 1; n < balls.length; n++) {
            if (owner != -1) {
                if (balls[n].state == owner) {
                    count++;
                }
            } else if (balls[n].active) {
                count++;
            }
        }
        return count;
    }

    /**
     * Takes the first ball neither in play nor taken out, puts it in the thrower's hand at the
     * middle of the field and gives it to owner; returns null when all are used.
     */
    public Petanca nextBall(int owner) {
        Petanca ball = null;
        int n = 1;
        while (n < balls.length) {
            if (balls[n].active || balls[n].animDone) {
                n++;
                continue;
            }
            (ball = balls[n]).pos[0] = 12288;
            // Character 0 holds the ball lower.
            ball.pos[1] = teams[currentTeam] != 0 ? 2048 : 1228;
            ball.pos[2] = 4;
            ball.active = true;
            ball.noGravity = true;
            ball.state = (byte) owner;
            break;
        }
        return ball;
    }

    /**
     * Draws the aim line from diff[0..2] to diff[3..5] as six dots moving from the ball to the
     * end, using frames 3 to 5 by thirds of the way, plus the end marker and a larger running dot.
     * Phases rise by dt over 4 a frame, so with dt 410 a dot crosses in about 40 frames. The
     * running dot, id, goes from -12288 to 4096 and shows only at 0 and above, so it pauses for
     * 3.0 of time between runs.
     */
    public void drawAim(Graphics graphics, int dt) {
        project3d(diff[3], 0, diff[5]);
        int endX = projX;
        int endY = projY;
        project3d(diff[0], 0, diff[2]);
        for (int n = 0; n < 6; n++) {
            int size;
            if (impulse[n] < 1365) {
                size = 0;
            } else if (impulse[n] >= 1365 && impulse[n] < 2730) {
                size = 1;
            } else {
                size = 2;
            }
            int frame = 3 + size;
            int x = lerp(projX << 12, endX << 12, impulse[n]) >> 12;
            int y = lerp(projY << 12, endY << 12, impulse[n]) >> 12;
            if (size == 0) {
                x--;
            }
            sprites.drawFrame(graphics, 8, frame, x - (spriteWidth(8, frame) >> 1), y);
            impulse[n] += dt >> 2;
            if (impulse[n] >= 4096) {
                impulse[n] -= 4096;
            }
        }
        sprites.drawFrame(graphics, 8, 2, endX - (spriteWidth(8, 2) >> 1), endY);
        if (id >= 0) {
            int frame;
            if (id < 1365) {
                frame = 0;
            } else if (id >= 1365 && id < 2730) {
                frame = 1;
            } else {
                frame = 2;
            }
            int x = lerp(projX << 12, endX << 12, id) >> 12;
            int y = lerp(projY << 12, endY << 12, id) >> 12;
            if (frame == 0) {
                x--;
            }
            sprites.drawFrame(graphics, 8, frame, x - (spriteWidth(8, frame) >> 1), y);
        }
        if (id > 4096) {
            id = -12288;
        }
        id += dt;
    }

    /**
     * Waits for the last step of the throw animation, then lets go: the ball gets the horizontal
     * push in relPos and an upward push of timer times 2.5, all in one step.
     */
    public void releaseBall() {
        if (sprites.currentFrame(1) < animLength(1) - 1) {
            return;
        }
        ballView.noGravity = false;
        ballView.applyForce(relPos[0], mulFixed(timer, 10240), relPos[2], 4096);
        wheelScroll = 0;
        gameState = 5;
        lastSound = -1;
    }

    /**
     * Lift gauge: wheelScroll advances 2.5 times dt and its sine fills the gauge over a quarter
     * turn, then restarts. On confirm, the horizontal multiplier tagI is 1 plus twice the gauge,
     * so 0.5 gives 2.0, or 8.0 when the gauge stood at 3276 or more; power is scaled by 2.5. A
     * power gauge at its top instead throws straight up with power 2.5 or 5.0. The throw then goes
     * to release and, in a link game, to the other side.
     */
    public void updateLift(int dt) {
        tagI = sinPrecise(wheelScroll += mulFixed(10240, dt));
        if (wheelScroll >= 12867) {
            wheelScroll = 0;
        }
        aimAngle = tagI;
        if (Platform.pressed(32) || Platform.pressed(64)) {
            tagI = 4096 + mulFixed(tagI, 8192);
            timer = mulFixed(timer, 10240);
            if (aimAngle >= 3276) {
                active = true;
            } else {
                active = false;
            }
            if (active) {
                tagI = 32768;
            }
            if (moving) {
                if (!active) {
                    timer = 10240;
                    tagI = 0;
                } else {
                    timer = 20480;
                    tagI = 0;
                }
            }
            relPos[0] = mulFixed(relPos[0], tagI);
            relPos[2] = mulFixed(relPos[2], tagI);
            wheelScroll = 0;
            // Average frame time over the aim, from the sums paintGame keeps.
            shiftBSpeed /= blinkCount;
            blinkCount = 0;
            animDone = true;
            if (linkGame && linkReady) {
                // Message 4: power at byte 1, direction x at 5 and z at 9, average frame time at
                // 13.
                packet[0] = 4;
                Platform.writeInt(timer, packet, 1);
                Platform.writeInt(relPos[0], packet, 5);
                Platform.writeInt(relPos[2], packet, 9);
                Platform.writeInt(shiftBSpeed, packet, 13);
                link.send(packet);
            }
            gameState = 4;
        }
    }

    /**
     * Power gauge by the same sine; confirm moves to the lift gauge with its phase reset.
     */
    public void updatePower(int dt) {
        timer = sinPrecise(wheelScroll += mulFixed(10240, dt));
        shiftB = timer;
        if (wheelScroll >= 12867) {
            wheelScroll = 0;
        }
        if (Platform.pressed(32) || Platform.pressed(64)) {
            wheelScroll = 0;
            gameState = 3;
        }
    }

    /**
     * Keys 8 and 16 turn the aim by half of dt a frame; confirm moves to the power gauge.
     */
    public void updateDirection(int dt) {
        if (Platform.pressed(32) || Platform.pressed(64)) {
            gameState = 2;
        }
        if (Platform.held(8)) {
            shiftSpeed += dt >> 1;
        }
        if (Platform.held(16)) {
            shiftSpeed -= dt >> 1;
        }
        updateAimLine();
    }

    public void updateAimLine() {
        relPos[0] = cosPrecise(shiftSpeed);
        relPos[2] = sinPrecise(shiftSpeed);
        diff[0] = ballView.pos[0];
        diff[2] = ballView.pos[2] + 1638;
        diff[3] = diff[0] + mulFixed(relPos[0], 16384);
        diff[5] = diff[2] + mulFixed(relPos[2], 16384);
    }

    /**
     * Ball placement: the CPU takes over for non-human teams once the camera is down. Keys 8 and
     * 16 slide the ball across the field, clamped to 0 to 24576, with the camera panning the other
     * way and a slight bob; confirm starts aiming straight ahead. In a link game the thrower sends
     * its placement each frame once the other side is ready.
     */
    public void updatePosition(int dt) {
        if (humanTeam[currentTeam] == 0) {
            if (camera[1] <= 2457) {
                updateCpu(dt);
            }
            return;
        }
        if (Platform.pressed(32) || Platform.pressed(64)) {
            noGravity = false;
            shiftSpeed = 12867;
            updateAimLine();
            gameState = 1;
        }
        if (Platform.held(8)) {
            if (ballView.pos[0] > 0) {
                ballView.pos[0] -= mulFixed(shift, dt);
                ballView.pos[1] += mulFixed(sinPrecise(counter), 32);
                if (ballView.pos[0] < 0) {
                    ballView.pos[0] = 0;
                }
                camera[0] += mulFixed(wheelAngle, dt);
            }
            counter += 2048;
        }
        if (Platform.held(16)) {
            if (ballView.pos[0] < 24576) {
                ballView.pos[0] += mulFixed(shift, dt);
                ballView.pos[1] -= mulFixed(sinPrecise(counter), 32);
                if (ballView.pos[0] > 24576) {
                    ballView.pos[0] = 24576;
                }
                camera[0] -= mulFixed(wheelAngle, dt);
            }
            counter -= 2048;
        }
        if (linkGame && linkReady && (link.isServer && currentTeam == 0 || link.isClient && currentTeam == 1) && peerReady) {
            packet[0] = (byte) gameState;
            Platform.writeInt(ballView.pos[0], packet, 1);
            Platform.writeInt(ballView.pos[1], packet, 5);
            Platform.writeInt(camera[0], packet, 9);
            link.send(packet);
        }
    }

    /**
     * CPU throw after 2048 of waiting: it aims at the jack, or at an opponent ball that leads or
     * lies within 1.0 of the jack, and when its own ball leads at the nearest opponent ball within
     * 2.0. It picks an x near the target, waits for the sprite, then sets direction and strength.
     */
    public void updateCpu(int dt) {
        restFrames += dt;
        if (restFrames < 2048) {
            return;
        }
        noGravity = false;
        Petanca target = null;
        try {
            target = closestBall(-1);
        } catch (Exception e) {
        }
        int owner = teamCount < 4 ? currentTeam : currentTeam >> 1;
        if (target.state != owner || countBalls(owner) <= 1) {
            if (distance(target.pos, balls[0].pos) < 4096) {
                aimAtBall = true;
            } else {
                aimAtJack = true;
                aimAtBall = false;
                target = balls[0];
            }
        }
        if ((target.state == owner || aimAtBall) && countBalls(owner) > 1) {
            aimAtBall = true;
            aimAtJack = false;
            int best = 8192;
            int bestTeam = -1;
            Petanca candidate = null;
            for (int team = 0; team < (teamCount < 4 ? teamCount : 2); team++) {
                if (team != currentTeam) {
                    try {
                        candidate = closestBall(team);
                    } catch (Exception e) {
                    }
                    int dist;
                    if (candidate != null && (dist = distance(candidate.pos, balls[0].pos)) < best && candidate.state != owner) {
                        best = dist;
                        bestTeam = team;
                        target = candidate;
                    }
                }
            }
            if (bestTeam == -1) {
                aimAtJack = true;
                aimAtBall = false;
                target = balls[0];
            }
        }
        if (aiStep == 0) {
            aiStep = 1;
            if (target.pos[0] < balls[0].pos[0]) {
                // x is placed up to 2.25 from the target on the jack's side, so the shot comes in
                // at an angle.
                ballView.pos[0] = target.pos[0] + random(6144);
                ballView.pos[0] += random(3072);
            } else if (target.pos[0] > balls[0].pos[0]) {
                ballView.pos[0] = target.pos[0] - random(6144);
                ballView.pos[0] -= random(3072);
            } else {
                ballView.pos[0] += random(1536) * (random(100) < 50 ? -1 : 1);
            }
            if (ballView.pos[0] < 0) {
                ballView.pos[0] = 1;
            }
            if (ballView.pos[0] > 24576) {
                ballView.pos[0] = 24575;
            }
            // Camera x follows a quarter of the ball's offset from the middle.
            camera[0] = -12288 - (ballView.pos[0] - 12288) / 4;
        }
        int[] direction = null;
        if (aiStep == 2) {
            int side = 0;
            // A ball in front of the jack is aimed at its side toward the jack's x.
            if (aimAtBall && target.pos[2] < balls[0].pos[2]) {
                if (target.pos[0] <= balls[0].pos[0]) {
                    side = target.radius;
                } else {
                    side = -target.radius;
                }
            }
            // direction is local, so steps 2 and 3 must run in the same call; step 2 sets aiStep
            // to 3 just before.
            normalize(direction = new int[]{target.pos[0] - ballView.pos[0] + side, 0, target.pos[2] - ballView.pos[2]});
            aiStep = 3;
        }
        if (aiStep == 3) {
            relPos[0] = direction[0];
            relPos[2] = direction[2];
            // Strength is the distance over 8.0 for the jack, 7.0 on field 1, or 6.0 for a ball;
            // tagI is 3 times that plus (0.5 - spread) times it, with power 1.25 plus spread. 4.0
            // to the jack on field 0 with spread 1024 gives reach 2048 and tagI 6656.
            int reach = divFixed(distance(ballView.pos, target.pos), 40960 - (aimAtJack ? fieldIndex != 1 ? 8192 : 12288 : 16384));
            int spread = random(5120);
            timer = 5120 + spread;
            tagI = mulFixed(12288, reach);
            tagI += mulFixed(2048 - spread, reach);
            // Jack shots on fields 2 and 3 are cut to three quarters.
            if (fieldIndex >= 2 && aimAtJack) {
                tagI = mulFixed(3072, tagI);
            }
            if (cheatEnabled) {
                tagI = 2048;
            }
            relPos[0] = mulFixed(relPos[0], tagI);
            relPos[2] = mulFixed(relPos[2], tagI);
            gameState = 4;
            restFrames = 0;
            aiStep = 0;
        }
    }

    /**
     * Keys 2 and 4 tilt the camera up to 163 either side of its resting angle at dt over 16 a
     * frame; without them it eases back by 4 times dt of the gap.
     */
    public void updateCamera(int dt) {
        if (Platform.held(2)) {
            if (cameraAngle < winIndex + 163) {
                cameraAngle += dt >> 4;
                return;
            }
        } else if (Platform.held(4)) {
            if (cameraAngle > winIndex - 163) {
                cameraAngle -= dt >> 4;
                return;
            }
        } else {
            cameraAngle += mulFixed(winIndex - cameraAngle, dt << 2);
        }
    }

    /**
     * Steps every ball in play, then tests each ordered pair for a hit, then moves them, so all
     * collisions see this step's deltas before any position changes. Finally it ranks balls by
     * depth into force: force[0] is the farthest, ties broken by id, and drawBalls draws in that
     * order.
     */
    public void updatePhysics(int dt) {
        if (dt == 0) {
            return;
        }
        int count;
        int n = count = balls.length;
        while (--n >= 0) {
            if (balls[n].active && !balls[n].animDone) {
                balls[n].update(dt, true);
            }
        }
        int first = count;
        while (--first >= 0) {
            int second = count;
            while (--second >= 0) {
                if (first != second && balls[first].active && balls[second].active && !balls[first].animDone && !balls[second].animDone) {
                    balls[first].collide(balls[second]);
                }
            }
        }
        int m = count;
        while (--m >= 0) {
            if (balls[m].active && !balls[m].animDone) {
                balls[m].applyMove();
            }
        }
        // A lob made with both gauge flags set, falling faster than 4.0, shows the satellite
        // picture.
        if (active && moving && ballView.velocity[1] < -16384) {
            showSatellite = true;
        }
        // sort the balls by depth for drawing
        for (int a = 0; a < count; a++) {
            int order = 0;
            for (int b = 0; b < count; b++) {
                if (a != b) {
                    if (balls[a].pos[2] < balls[b].pos[2]) {
                        order++;
                    }
                    if (balls[a].pos[2] == balls[b].pos[2] && balls[a].id < balls[b].id) {
                        order++;
                    }
                }
            }
            force[order] = a;
        }
    }

    /**
     * Rotates (y, z) by cameraAngle about the x axis, with y negated because screen y grows
     * downward, adds the camera offset and divides by depth; the result, centred on the screen and
     * shifted by projOffsetY, goes to projX and projY.
     */
    public static void project3d(int x, int y, int z) {
        int rotY = mulFixed(cos(cameraAngle), -y) - mulFixed(sin(cameraAngle), z);
        int rotZ = mulFixed(sin(cameraAngle), rotY) + mulFixed(cos(cameraAngle), z);
        int camX = x + camera[0];
        int camY = rotY + camera[1];
        int camZ = rotZ + camera[2];
        projX = (divFixed(mulFixed(camX, focalX), camZ) >> 12) + (Platform.width >> 1);
        projY = (divFixed(mulFixed(camY, focalY), camZ) >> 12) + (Platform.height >> 1) + projOffsetY;
    }

    public static Image loadIngameImage(String path) {
        if (path.startsWith("/")) {
            return loadImage("/ingame.d", path.substring(1));
        }
        return loadImage("/ingame.d", path);
    }

    // draws the frame of a size strip that is closest to the wanted size
    public static void drawClipped(Graphics graphics, Image image, int type, int x, int y, int size) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int row = 0;
        int cell = 0;
        // Type 16 uses 16-pixel cells for sizes 16 down to 2; type 8 does too unless the image is
        // narrower than 48 pixels, then 8-pixel cells for 8 to 2. A tie keeps the larger size:
        // size 11 picks 12, cell 2.
        switch (type) {
            case 8:
                cell = 16;
                row = 0;
                if (image.getWidth() < sizeSteps[0][0] * 3) {
                    cell = 8;
                    row = 2;
                }
                break;
            case 16:
                cell = 16;
                row = 0;
                break;
            default:
                break;
        }
        int bestDiff = 9999999;
        int best = 0;
        for (int n = 0; n < sizeSteps[row].length; n++) {
            int difference;
            if ((difference = size - sizeSteps[row][n]) < 0) {
                difference = -difference;
            }
            if (difference < bestDiff) {
                best = n;
                bestDiff = difference;
            }
        }
        graphics.setClip(x, y, cell, cell);
        graphics.drawImage(image, x - cell * best, y, 0);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public void drawChallenge(Graphics graphics, int challenge) {
        if (challengeTexts == null) {
            challengeTexts = Platform.readLines("/challenge.txt", GameMIDlet.font, 0, null);
            challengeText = new StringBuffer();
            lineBuffer = new StringBuffer();
            wordBuffer = new StringBuffer();
        }
        challengeText.delete(0, challengeText.length());
        challengeText.append(challengeTexts[challenge]);
        lineBuffer.delete(0, lineBuffer.length());
        wordBuffer.delete(0, wordBuffer.length());
        // Start y centres a guessed line count, text width over view width plus two.
        int y = viewHeight - (GameMIDlet.font.stringWidth(challengeTexts[challenge]) / viewWidth + 2) * GameMIDlet.font.lineHeight >> 1;
        int index = 0;
        // word wrap: a word that does not fit starts the next line
        do {
            wordBuffer.delete(0, wordBuffer.length());
            while (challengeText.charAt(index) != ' ' && index < challengeText.length() - 1) {
                wordBuffer.append(challengeText.charAt(index++));
            }
            wordBuffer.append(challengeText.charAt(index++));
            if (GameMIDlet.font.stringWidth(new StringBuffer().append(lineBuffer.toString()).append(wordBuffer.toString()).toString())
                    >= viewWidth) {
                GameMIDlet.font.drawString(graphics, lineBuffer.toString(), viewWidth >> 1, y, 1);
                lineBuffer.delete(0, lineBuffer.length());
                // The word that did not fit is read again for the next line.
                index -= wordBuffer.length();
                y += GameMIDlet.font.lineHeight;
            } else {
                lineBuffer.append((Object) wordBuffer);
            }
        } while (index < challengeText.length() - 1);
        GameMIDlet.font.drawString(graphics, lineBuffer.toString(), viewWidth >> 1, y, 1);
    }

    /**
     * Blends from and to by t over 4096: lerp(0, 8192, 1024) is 2048. Called with a per-frame step
     * as t, it moves a value that fraction of the way each frame.
     */
    public static int lerp(int from, int to, int t) {
        return mulFixed(4096 - t, from) + mulFixed(t, to);
    }

    /**
     * a over b in fixed point; 0 when a is 0, and the largest int with a's sign when b is 0.
     * divFixed(4096, 819) is 20485.
     */
    public static int divFixed(int a, int b) {
        if (a == 0) {
            return 0;
        }
        if (b == 0) {
            if (a < 0) {
                return -Integer.MAX_VALUE;
            }
            return Integer.MAX_VALUE;
        }
        return (int) (((long) a << 12) / b);
    }

    /**
     * Product taken in a long so the intermediate does not overflow, then shifted by 12:
     * mulFixed(6144, 8192) is 12288.
     */
    public static int mulFixed(int a, int b) {
        if (a != 0 && b != 0) {
            return (int) ((long) a * b >> 12);
        }
        return 0;
    }

    // polynomial sine approximation
    public static int sin(int angle) {
        // The angle is folded into 0 to 12867, a quarter of the 51470 turn, with the sign kept,
        // and an odd polynomial is evaluated with 12-bit products; cos halves sin of the
        // complementary angle.
        int sign = 1;
        int a;
        if ((a = angle % (25735 * 2)) < 0) {
            a = 25735 * 2 + a;
        }
        if (a > 12867 && a <= 25735) {
            a = 25735 - a;
        } else if (a > 25735 && a <= 25735 + 12867) {
            a -= 25735;
            sign = -1;
        } else if (a > 25735 + 12867) {
            a = (25735 << 1) - a;
            sign = -1;
        }
        int square = mulFixed(a, a);
        int term = mulFixed(62, square);
        term -= 1360;
        int poly = mulFixed(term, square);
        poly += 8192;
        return sign * mulFixed(poly, a) >> 1;
    }

    public static int cos(int angle) {
        return sin(12867 - angle) >> 1;
    }

    /**
     * Same folding and polynomial with 13-bit products, giving 4095 at 12867 and 2896 at 6433, so
     * 4096 stands for 1.0 here.
     */
    public static int sinPrecise(int angle) {
        int sign = 1;
        int a;
        if ((a = angle % (25735 * 2)) < 0) {
            a = 25735 * 2 + a;
        }
        if (a > 12867 && a <= 25735) {
            a = 25735 - a;
        } else if (a > 25735 && a <= 25735 + 12867) {
            a -= 25735;
            sign = -1;
        } else if (a > 25735 + 12867) {
            a = (25735 << 1) - a;
            sign = -1;
        }
        int square = mulFixed13(a, a);
        int term = mulFixed13(62, square);
        term -= 1360;
        int poly = mulFixed13(term, square);
        poly += 8192;
        return sign * mulFixed13(poly, a) >> 1;
    }

    public static int cosPrecise(int angle) {
        return sinPrecise(12867 - angle);
    }

    /**
     * Product shifted by 13, half of what mulFixed returns.
     */
    public static int mulFixed13(int a, int b) {
        if (a != 0 && b != 0) {
            return (int) ((long) a * b >> 13);
        }
        return 0;
    }

    /* Playing field */
    public Petanca(String backgroundPath, String groundPath, int color, int rowHeight) {
        // Field: the sky colour in shiftBSpeed and the ground row height in nextState; the ground
        // picture is cut into one image per row, and the background and its overlays are loaded.
        // force holds the near end (3.0, 0, 0) and far end (3.0, 0, 10.0) of the field's centre
        // line.
        this.shiftBSpeed = color;
        this.nextState = rowHeight;
        try {
            Image ground = Image.createImage(groundPath);
            images = new Image[ground.getHeight() / this.nextState];
            for (int n = 0; n < ground.getHeight(); n++) {
                (images[n] = Image.createImage(ground.getWidth(), this.nextState)).getGraphics().drawImage(ground, 0, -n * this.nextState, 0);
            }
            System.gc();
            mainImage = Image.createImage(backgroundPath);
            overlays = new Image[overlayAnims[fieldIndex].length >> 2];
            // Overlay names are the background's name without slash and extension plus a number:
            // /fond_1.png gives fond_11.png.
            String prefix = backgroundPath.substring(1, backgroundPath.length() - 4);
            for (int n = 0; n < overlays.length; n++) {
                overlays[n] = loadImage("/ingame.d", new StringBuffer().append(prefix).append(n + 1).append(".png").toString());
            }
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
        force = new int[6];
        force[0] = 12288;
        force[2] = 0;
        force[3] = 12288;
        force[5] = 40960;
    }

    public void releaseField() {
        mainImage = null;
        if (images != null) {
            for (int n = 0; n < images.length; n++) {
                images[n] = null;
            }
        }
        images = null;
        if (overlays != null) {
            for (int n = 0; n < overlays.length; n++) {
                overlays[n] = null;
            }
        }
        overlays = null;
    }

    /**
     * Shifts all later projections so the field's near end sits on the bottom of the view;
     * projOffsetY must be 0 when it is called.
     */
    public void alignField() {
        project3d(force[0], force[1], force[2]);
        projOffsetY = viewHeight - projY;
    }

    /**
     * Advances each overlay's timer and wraps it to minus its period, which hides the overlay for
     * one period.
     */
    public void animateField(int dt) {
        for (int n = 0; n < overlays.length; n++) {
            overlayAnims[fieldIndex][n << 2] += dt;
            if (overlayAnims[fieldIndex][n << 2] > overlayAnims[fieldIndex][(n << 2) + 1]) {
                overlayAnims[fieldIndex][n << 2] = -overlayAnims[fieldIndex][(n << 2) + 1];
            }
        }
    }

    /**
     * Fills the sky, then draws the ground line by line between the projected far and near ends,
     * each screen line showing ground row (row over 4096) centred on an x moving from the far to
     * the near centre. Anchor 17 is HCENTER with TOP and 33 HCENTER with BOTTOM, so the background
     * stands on the far end. Lines below the view are cut off.
     */
    public void drawField(Graphics graphics) {
        graphics.setColor(shiftBSpeed);
        graphics.fillRect(0, 0, viewWidth, viewHeight);
        project3d(force[0], force[1], force[2]);
        int nearX = projX;
        int nearY = projY;
        project3d(force[3], force[4], force[5]);
        int farX = projX;
        int farY = projY;
        int rows;
        if ((rows = nearY - farY) == 0) {
            rows = 1;
        }
        int offsetX = 0;
        int row = 0;
        // With as many ground rows as screen lines each line steps one row; with more lines, rows
        // repeat.
        int stepX = (nearX - farX << 12) / rows;
        int stepRow = (images.length << 12) / rows;
        if (farY + rows > viewHeight) {
            rows -= farY + rows - viewHeight;
        }
        // the ground is drawn one stretched row per screen line
        for (int n = 0; n < rows; n++) {
            graphics.drawImage(images[row >> 12], farX + (offsetX >> 12), farY + n, 17);
            offsetX += stepX;
            row += stepRow;
        }
        graphics.drawImage(mainImage, farX, farY, 33);
        int baseX = farX - (mainImage.getWidth() >> 1);
        int baseY = farY - mainImage.getHeight();
        for (int n = 0; n < overlays.length; n++) {
            if (overlayAnims[fieldIndex][n << 2] >= 0) {
                graphics.drawImage(overlays[n], baseX + overlayAnims[fieldIndex][(n << 2) + 2], baseY + overlayAnims[fieldIndex][(n << 2) + 3], 0);
            }
        }
    }

    // looks up an entry in a packed archive and reads it into resourceData
    public static int loadResource(String archive, String name) {
        // Archive layout: 4 skipped bytes, a little-endian table size, then 22-byte entries of a
        // 16-byte zero-padded name, a 2-byte size and a 4-byte offset counted from the end of the
        // table. Returns 1 with resourceData filled when the name matches, else 0.
        resourceData = null;
        System.gc();
        DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream(archive));
        char[] entryName = new char[16];
        try {
            stream.skip(4L);
            int tableSize = stream.readUnsignedByte() | stream.readUnsignedByte() << 8 | stream.readUnsignedByte() << 16
                    | stream.readUnsignedByte() << 24;
            for (int offset = 0; offset < tableSize; offset += 22) {
                int length = 0;
                for (int n = 0; n < 16; n++) {
                    entryName[n] = (char) stream.readByte();
                    if (entryName[n] != '\0') {
                        length++;
                    }
                }
                boolean match = true;
                if (length == name.length()) {
                    for (int n = 0; n < length; n++) {
                        if (entryName[n] != name.charAt(n)) {
                            match = false;
                            break;
                        }
                    }
                } else {
                    match = false;
                }
                if (match) {
                    int size = stream.readUnsignedByte() | stream.readUnsignedByte() << 8;
                    int position = stream.readUnsignedByte() | stream.readUnsignedByte() << 8
                            | stream.readUnsignedByte() << 16 | stream.readUnsignedByte() << 24;
                    resourceData = new byte[size];
                    // On a match the rest of the table is skipped, then offset bytes: with three
                    // entries and the first matching, two entries, 44 bytes, are skipped.
                    while (offset < tableSize - 22) {
                        offset += 22;
                        stream.skip(22L);
                    }
                    stream.skip(position);
                    for (int n = 0; n < size; n++) {
                        resourceData[n] = stream.readByte();
                    }
                    stream.close();
                    stream = null;
                    System.gc();
                    return 1;
                }
                stream.skip(6L);
            }
            stream.close();
            return 0;
        } catch (Exception e) {
            try {
                stream.close();
            } catch (IOException e1) {
            }
            System.gc();
            return 0;
        }
    }

    /**
     * Image from an archive entry, or null when the entry is not found; resourceData is cleared
     * afterwards.
     */
    public static Image loadImage(String archive, String name) {
        Image image = null;
        loadResource(archive, name);
        if (resourceData != null) {
            image = Image.createImage(resourceData, 0, resourceData.length);
        }
        resourceData = null;
        System.gc();
        return image;
    }
}

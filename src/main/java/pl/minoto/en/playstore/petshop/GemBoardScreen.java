/*
 * Runs a timed match-three round on an 8×8 grid of Pet sprites. The constructor rolls up to three
 * goals and a time limit from GameView.level and GameView.bonusLevel, onShow builds the board and
 * its scene layers, and the input handlers move a cursor and swap neighbours. After a swap,
 * update() steps the state field through the swap animation, match resolution in resolveMatches,
 * gravity and refill, and cascades, waiting on Pet.walkingCount and Pet.effectCount between steps.
 * resolveMatches fills the shared scores and matchCounts tallies, which drive the goal digits in
 * slots and decide goalReached. The round ends when the timer reaches zero or every goal is met,
 * and onConfirm then posts the next command to GameView.
 */
package pl.minoto.en.playstore.petshop;

public final class GemBoardScreen extends Widget
{
   /**
    * Direction arrows drawn around the selected pet while state is 1; updateCursorArrows shows
    * only the ones that point to a cell inside the board.
    */
   private Sprite arrowLeft;
   private Sprite arrowRight;
   private Sprite arrowUp;
   private Sprite arrowDown;

   /**
    * Level that the leftMeter frame steps toward, one frame per update and never outside 0..2.
    * Matches raise it (to 3 for a run of four or more, to at least 2 for a run of three), and
    * failed swaps and decayTimer lower it.
    */
   private byte targetLevel;
   /**
    * Counts updates while targetLevel is above zero; at 60 it wraps to 0 and targetLevel drops by
    * one, and every scored match resets it.
    */
   private byte decayTimer;

   /**
    * Title of the goals board shown before play; it becomes null once onConfirm in state 7 removes
    * the board.
    */
   private OptionList titleLabel;

   /**
    * Backing panel of the pre-play goals board; layout recenters it only while it is not null.
    */
   private Panel boardPanel;

   private Sprite boardBorder;

   /**
    * Screen phase, set and read by update and the input handlers: 0 moving the cursor, 1 choosing
    * a swap direction, 2 swap walking, 3 swap-back walking, 4 waiting for match effects before
    * refill, 5 waiting for falling pets before re-checking, 6 bonus popup, 7 goals board, 8 round
    * over.
    */
   private byte state;
   private Sprite topBar;
   /**
    * Remaining time in milliseconds; onConfirm sets it to timeLimit * 1000 when play starts, and
    * each update subtracts 50, stopping at 0.
    */
   private int timeLeft;
   /**
    * Set by resolveMatches when any run reaches four; the next refill turns one new pet into kind
    * 6 or 7 and clears the flag.
    */
   private boolean hasBonus;
   /**
    * Latched true once a single resolveMatches pass finds every goal met; nothing sets it back to
    * false.
    */
   private boolean goalReached;
   private Sprite logo;
   private Panel header;
   /**
    * The current popup: the bonus notice, the confirmation after a menu choice, or the
    * end-of-round message. The end sparkles are placed around it.
    */
   private PagedMenu popup;
   /**
    * The 8×8 grid, indexed [column][row]. Swaps and refills move references between slots, while
    * each pet's screen position is driven separately through setTarget.
    */
   private Pet[][] cells;
   private OutlinedRect cursor;
   /**
    * Column and row of the selected cell. moveCursor keeps them within 0..7, and touch input
    * writes them directly from the tapped cell.
    */
   private byte selCol;
   private byte selRow;
   /**
    * Cell the selected pet was swapped with, kept so update can swap the pair back when the swap
    * forms no match.
    */
   private byte swapCol;
   private byte swapRow;
   private byte flashIndex;
   private byte arrowFrame;
   /**
    * Border colors the cursor cycles through, one step per update while state is 0; flashIndex
    * wraps at the array length.
    */
   private int[] flashColors = new int[]{
           0xFFFFFF, 0xFAFF6D, 0xFFD200,
           0xFE5E08, 0xFE5E08, 0xFE5E08,
           0xFFD200, 0xFAFF6D
   };
   /**
    * Scratch buffers. During matching they hold the grown pets found along the row and column
    * runs; during refill colRun holds a column's survivors and rowRun its removed pets. Eight
    * entries cover one full line of the board.
    */
   private Pet[] colRun = new Pet[8];
   private Pet[] rowRun = new Pet[8];
   /**
    * Indexed [kind][length - 3]. A run of length n adds one to entries 0 through n - 3, so entry k
    * counts runs at least k + 3 long; for example a run of five bumps entries 0, 1 and 2.
    */
   private short[][] matchCounts = new short[6][6];
   /**
    * Points gathered for each kind 0..5; point goals compare against the entry for their color.
    */
   private short[] scores = new short[6];
   /**
    * Pixel side of one cell, taken from the orb tile width; the board is 8 cells wide and 8 cells
    * tall.
    */
   private int cellSize;
   private PageMenu menu;
   private Background background;
   private AnimatedSprite leftButton;
   private AnimatedSprite rightButton;
   private Sprite leftMeter;
   private Sprite rightMeter;
   /**
    * Four digit sprites per goal row: [0] the tens of the remaining amount, [1] the units, [2] a
    * fixed frame 10, and [3] the required run length for count goals. goalIcons sits centred over
    * [3].
    */
   private Sprite[][] slots;
   private Sprite[] goalIcons;
   /**
    * During play, one slot per goal holds either a short burst over that goal's icon or null. At
    * round end, if the goal was reached, the array is replaced by five looping sparkles.
    */
   private Sprite[] sparkles;
   /**
    * One row per goal: [0] type (0 collects points of a color, 1 counts runs of a color), [1]
    * target amount, [2] color, [3] required run length, which is 4 for count goals and unused for
    * point goals.
    */
   private byte[][] goals;
   /**
    * Round length in seconds, summed from the goals and never less than 90.
    */
   private int timeLimit;
   private SwitchPanel progressBar;

   /**
    * True while the goals board or the in-game menu is up. update and handleTouch return at once,
    * so the timer stops.
    */
   static boolean inMenu;
   /**
    * Set by update when the round ends; it switches update over to animating the end-of-round
    * sparkles.
    */
   static boolean gameOver;

   /**
    * Builds the parts that do not depend on the board and rolls the round's goals; the grid itself
    * is created later in onShow.
    */
   public GemBoardScreen()
   {
      TileAnimation cellTiles = GameView.getSprite(GameView.orbs);
      // prepare group
      this.x = 0;
      this.y = 0;
      cellSize = cellTiles.getWidth();
      this.width = cellSize * 8;
      this.height = width;

      // In-game menu with three pages. The second and third wrap commands 39 and 22 in command 43
      // together with this screen, and onCommand answers 39 and 22 with a confirmation popup.
      menu = new PageMenu((byte) 5);
      menu.addPage(new OptionList(Strings.get(4)),
              new AnimatedSprite(GameView.getSprite(GameView.menuIcons), 1),
              new Command((short) 8));
      menu.addPage(new OptionList(Strings.get(43)),
              new AnimatedSprite(GameView.getSprite(GameView.menuIcons), 9),
              new Command((short) 43, new Object[]{this, new Command((short) 39)}));
      menu.addPage(new OptionList(Strings.get(42)),
              new AnimatedSprite(GameView.getSprite(GameView.menuIcons), 8),
              new Command((short) 43, new Object[]{this, new Command((short) 22)}));
      menu.setVisible(false);
      background = new Background();

      leftButton = new AnimatedSprite(GameView.getSprite(GameView.softKeys), 0);
      leftButton.setPosition(0, GameView.screenHeight - leftButton.getHeight());
      leftButton.reset(0, 0);
      rightButton = new AnimatedSprite(GameView.getSprite(GameView.softKeys), 2);
      rightButton.setPosition(GameView.screenWidth - rightButton.getWidth(), GameView.screenHeight - rightButton.getHeight());

      leftMeter = new Sprite(GameView.getSprite(GameView.avatar));
      rightMeter = new Sprite(GameView.getSprite(GameView.hourglass));

      // Room for three goals, the most that goalNumber can reach after clamping.
      slots = new Sprite[3][4];
      goalIcons = new Sprite[3];
      sparkles = new Sprite[3];
      {
         TileAnimation miniOrbs = GameView.getSprite(GameView.miniOrbs);
         TileAnimation miniOrbFont = GameView.getSprite(GameView.miniOrbFont);

         for (int i = 2; i >= 0; --i)
         {
            slots[i][0] = new Sprite(miniOrbFont);
            slots[i][1] = new Sprite(miniOrbFont);
            slots[i][2] = new Sprite(miniOrbFont);
            slots[i][3] = new Sprite(miniOrbFont);
            goalIcons[i] = new Sprite(miniOrbs);
         }
      }

      // Start paused: play begins only when onConfirm leaves state 7.
      inMenu = true;
      gameOver = false;

      // Draws three distinct colors for the goals from the pool 0..5. A drawn entry is replaced by
      // -1, so when the while loop draws it again it keeps drawing until it hits a live entry.
      byte[] colors = new byte[]{-1, -1, -1};
      byte[] colorPool = new byte[]{0, 1, 2, 3, 4, 5};

      for (int i = 0; i < 3; ++i)
      {
         while (colors[i] < 0)
         {
            colors[i] = colorPool[GameView.randomInt(
                    colorPool.length)];
            if (colors[i] >= 0)
            {
               // a used color leaves the pool; colors 3 and 4 exclude each other
               colorPool[colors[i]] = -1;
               if (colors[i] == 3) colorPool[4] = -1;
               else if (colors[i] == 4) colorPool[3] = -1;
            }
         }
      }
      byte[] colRepeat;
      byte[] goalStandard;
      byte[] countStandard;
      // Per-level tables. colRepeat holds level + 1 ones among its ten entries, so each goal after
      // the first becomes a count goal with chance (level + 1) / 10. goalStandard lists point
      // targets and countStandard lists run counts.
      switch (GameView.level)
      {
         case 0:
            colRepeat = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 1};
            goalStandard = new byte[]{12, 12, 15, 15, 18};
            countStandard = new byte[]{1, 1, 1};
            break;
         case 1:
            colRepeat = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 1, 1};
            goalStandard = new byte[]{15, 15, 18, 18, 21};
            countStandard = new byte[]{1, 1, 1};
            break;
         case 2:
            colRepeat = new byte[]{0, 0, 0, 0, 0, 0, 0, 1, 1, 1};
            goalStandard = new byte[]{18, 18, 21, 21, 24};
            countStandard = new byte[]{1, 1, 2};
            break;
         case 3:
            colRepeat = new byte[]{0, 0, 0, 0, 0, 0, 1, 1, 1, 1};
            goalStandard = new byte[]{21, 21, 24, 24, 27};
            countStandard = new byte[]{1, 1, 2, 2};
            break;
         case 4:
            colRepeat = new byte[]{0, 0, 0, 0, 0, 1, 1, 1, 1, 1};
            goalStandard = new byte[]{24, 24, 27, 27, 30};
            countStandard = new byte[]{2, 2, 2};
            break;
         case 5:
            colRepeat = new byte[]{0, 0, 0, 0, 1, 1, 1, 1, 1, 1};
            goalStandard = new byte[]{27, 27, 30, 30, 33};
            countStandard = new byte[]{2, 2, 2};
            break;
         case 6:
            colRepeat = new byte[]{0, 0, 0, 1, 1, 1, 1, 1, 1, 1};
            goalStandard = new byte[]{30, 30, 33, 33, 37};
            countStandard = new byte[]{2, 2, 3};
            break;
         case 7:
            colRepeat = new byte[]{0, 0, 1, 1, 1, 1, 1, 1, 1, 1};
            goalStandard = new byte[]{33, 33, 37, 37, 40};
            countStandard = new byte[]{2, 2, 3, 3};
            break;
         case 8:
            colRepeat = new byte[]{0, 1, 1, 1, 1, 1, 1, 1, 1, 1};
            goalStandard = new byte[]{37, 37, 40, 40, 43};
            countStandard = new byte[]{2, 3, 3, 3};
            break;
         default:
            goalStandard = countStandard = colRepeat = null;
            break;
      }
      // The goal count grows with the level: level 0 gives 1 and level 5 gives 5 / 2 + 1 = 3.
      // Bonus level 0 adds 0 or 1 goal and bonus level 3 adds 1, both also raise the point
      // targets, and the count is then clamped to 3.
      int goalNumber = (GameView.level / 2) + 1;
      if (GameView.bonusLevel == 0)
      {
         goalNumber += GameView.randomInt(2);
         // The tables are new local arrays, so raising their entries affects only this round.
         for (int i = 0; i < goalStandard.length; ++i) goalStandard[i] += 3;
      }
      if (GameView.bonusLevel == 3)
      {
         ++goalNumber;
         for (int i = 0; i < goalStandard.length; ++i) goalStandard[i] += 6;
      }
      if (goalNumber > 3) goalNumber = 3;
      goals = new byte[goalNumber][4];
      // The first goal is always a point goal.
      goals[0][0] = 0;
      for (int i = 1; i < goalNumber; ++i)
      {
         goals[i][0] = colRepeat[GameView.randomInt(colRepeat.length)];
      }
      // Seconds per goal: three per point needed and 36 per run required. For example, a 15-point
      // goal plus a goal of 2 runs gives 45 + 72 = 117 seconds.
      timeLimit = 0;
      for (int i = 0; i < goalNumber; ++i)
      {
         if (goals[i][0] == 0)
         {
            goals[i][1] = goalStandard[GameView.randomInt(goalStandard.length)];
            goals[i][2] = colors[i];
            timeLimit += (goals[i][1] * 3);
         }
         else
         {
            goals[i][1] = countStandard[GameView.randomInt(countStandard.length)];
            goals[i][2] = colors[i];
            goals[i][3] = 4;
            timeLimit += (goals[i][1] * 36);
         }
      }
      // A single 12-point goal gives 36 seconds, which this raises to 90.
      if (timeLimit < 90) timeLimit = 90;
      // The bar starts full at timeLimit; update lowers its scrollEnd to the whole seconds left.
      progressBar = new SwitchPanel(0, 0,
              GameView.getSprite(GameView.timeBar), 0, 1, 2, 3, 4, 5,
              (byte) 0, GameView.screenWidth, timeLimit, timeLimit, (byte) 0);
      leftButton.setTouchAction(new Command((short) 7));
      rightButton.setTouchAction(new Command((short) 8));
   }

   /**
    * Positions the goal digit rows for the current phase. While state is 7 they form a column
    * inside the goals board; in orientation 0 they sit in one row under the hourglass; otherwise
    * they form a column in the side bar under leftMeter.
    */
   private void layoutGoals()
   {
      if (state == 7)
      {
         // Each goal row takes three slot heights. With slot width w, the four slots in a row
         // start at 0, w, 2.5w and 4.5w and end at 5.5w, inside the 6.5w block that is centred.
         int slotHeight = slots[0][0].getHeight() * 3;
         int slotsWidth = slots[0][0].getWidth() * 7 - slots[0][0].getWidth() / 2;
         int tarx = boardPanel.getCenterX() - slotsWidth / 2;
         // Rows start one slot height below the title.
         int tary = titleLabel.getY() + titleLabel.getHeight() + slots[0][0].getHeight();
         for (int i = 0; i < goals.length; ++i)
         {
            slots[i][0].setPosition(tarx, tary);
            int sx = tarx + slots[i][0].getWidth();
            slots[i][1].setPosition(sx, tary);
            sx += slots[i][0].getWidth() + (slots[i][0].getWidth() / 2);
            slots[i][2].setPosition(sx, tary);
            slots[i][2].setFrameIndex(10);
            sx += slots[i][0].getWidth() + slots[i][0].getWidth();
            slots[i][3].setPosition(sx, tary);
            goalIcons[i].setPosition(
                    slots[i][3].getX() + slots[i][3].getWidth() / 2 - goalIcons[i].getWidth() / 2,
                    slots[i][3].getY() + slots[i][3].getHeight() / 2 - goalIcons[i].getHeight() / 2);
            tary += slotHeight;
         }
      }
      else if (GameView.orientation == 0)
      {
         int slotWidth = slots[0][0].getWidth();
         // all goals side by side in one row
         int slotsWidth = (slotWidth * 5 + (slotWidth / 2)) * goals.length
                 + (goals.length - 1) * slotWidth + (slotWidth / 2);
         // Centres the row in the part of the top bar to the right of the hourglass.
         int tarx = rightMeter.getX() + (topBar.getX() + topBar.getWidth() - rightMeter.getX()) / 2 - slotsWidth / 2;
         int tary = rightMeter.getY() + rightMeter.getHeight();
         // Shifts the digits down so they sit vertically centred against the taller goal icons.
         tary += (goalIcons[0].getHeight() - slots[0][0].getHeight()) / 2;
         for (int i = 0; i < goals.length; ++i)
         {
            slots[i][0].setPosition(tarx, tary);
            tarx += slotWidth;
            slots[i][1].setPosition(tarx, tary);
            tarx += (slotWidth / 2 + slotWidth);
            slots[i][2].setPosition(tarx, tary);
            slots[i][2].setFrameIndex(10);
            tarx += (slotWidth + slotWidth);
            slots[i][3].setPosition(tarx, tary);
            goalIcons[i].setPosition(
                    slots[i][3].getX() + slots[i][3].getWidth() / 2 - goalIcons[i].getWidth() / 2,
                    slots[i][3].getY() + slots[i][3].getHeight() / 2 - goalIcons[i].getHeight() / 2);
            // After the last slot, tarx moves on by a further 2w, so consecutive goals start 6.5w
            // apart.
            tarx += (slotWidth + slotWidth);
         }
      }
      else
      {
         int slotsWidth = slots[0][0].getWidth() * 7 - slots[0][0].getWidth() / 2;
         int slotHeight = slots[0][0].getHeight() * 3;
         int tarx = topBar.getCenterX() - slotsWidth / 2;
         int tary = leftMeter.getY() + leftMeter.getHeight() + slots[0][0].getHeight();
         for (int i = 0; i < goals.length; ++i)
         {
            slots[i][0].setPosition(tarx, tary);
            int sx = tarx + slots[i][0].getWidth();
            slots[i][1].setPosition(sx, tary);
            sx += slots[i][0].getWidth() + (slots[i][0].getWidth() / 2);
            slots[i][2].setPosition(sx, tary);
            slots[i][2].setFrameIndex(10);
            sx += slots[i][0].getWidth() + slots[i][0].getWidth();
            slots[i][3].setPosition(sx, tary);
            goalIcons[i].setPosition(
                    slots[i][3].getX() + slots[i][3].getWidth() / 2 - goalIcons[i].getWidth() / 2,
                    slots[i][3].getY() + slots[i][3].getHeight() / 2 - goalIcons[i].getHeight() / 2);
            tary += slotHeight;
         }
      }
   }

   /**
    * Starts a burst over each goal this match serves: same goal type and color, no burst already
    * running, and, for count goals, a run at least as long as required. update advances each burst
    * to frame 7 and then removes it.
    */
   private void spawnGoalEffect(byte xtype, byte color, byte length)
   {
      for (int i = 0; i < goals.length; ++i)
      {
         if ((xtype == goals[i][0]) && (color == goals[i][2])
                 && sparkles[i] == null && (xtype != 1
                 || length >= goals[i][3]))
         {
            sparkles[i] = new Sprite(GameView.getSprite(GameView.explosion));
            sparkles[i].setPosition(
                    goalIcons[i].getX() + goalIcons[i].getWidth() / 2 - sparkles[i].getWidth() / 2,
                    goalIcons[i].getY() + goalIcons[i].getHeight() / 2 - sparkles[i].getHeight() / 2);
            GameView.sceneManager.addLayer(sparkles[i]);
         }
      }
   }

   /**
    * Checks whether the pair starting at (x, y), to the right and then below, has a matching third
    * pet that one swap can move into line at either end.
    */
   private boolean hasPossibleMove(int x, int y)
   {
      // First checks the pair (x, y),(x+1, y): a third pet that pairs with both and sits two cells
      // left, diagonally left of the pair, three cells right or diagonally right can be swapped
      // into line. Only moves that extend an adjacent pair are looked for.
      boolean result = false;
      if (x <= 6)
         result = cells[x][y].canPair(cells[x + 1][y]);
      if (result)
      {
         if (x - 2 >= 0 && cells[x][y].canPair(cells[x - 2][y])
                 && cells[x + 1][y].canPair(cells[x - 2][y]))
            return true;
         if (x - 1 >= 0 && y - 1 >= 0 && cells[x][y].canPair(cells[x - 1][y - 1])
                 && cells[x + 1][y].canPair(cells[x - 1][y - 1]))
            return true;
         if (x - 1 >= 0 && y + 1 <= 7 && cells[x][y].canPair(cells[x - 1][y + 1])
                 && cells[x + 1][y].canPair(cells[x - 1][y + 1]))
            return true;
         if (x + 3 <= 7 && cells[x][y].canPair(cells[x + 3][y])
                 && cells[x + 1][y].canPair(cells[x + 3][y]))
            return true;
         if (x + 2 <= 7 && y - 1 >= 0 && cells[x][y].canPair(cells[x + 2][y - 1])
                 && cells[x + 1][y].canPair(cells[x + 2][y - 1]))
            return true;
         if (x + 2 <= 7 && y + 1 <= 7 && cells[x][y].canPair(cells[x + 2][y + 1])
                 && cells[x + 1][y].canPair(cells[x + 2][y + 1]))
            return true;
      }
      {
         // Runs the same six checks for the vertical pair (x, y),(x, y+1). This is reached
         // whenever the horizontal pair gave no move, including when x is 7.
         result = y <= 6 && cells[x][y].canPair(cells[x][y + 1]);
         if (result)
         {
            if (y - 2 >= 0 && cells[x][y].canPair(cells[x][y - 2])
                    && cells[x][y + 1].canPair(cells[x][y - 2]))
               return true;
            if (y - 1 >= 0 && x - 1 >= 0 && cells[x][y].canPair(cells[x - 1][y - 1])
                    && cells[x][y + 1].canPair(cells[x - 1][y - 1]))
               return true;
            if (y - 1 >= 0 && x + 1 <= 7 && cells[x][y].canPair(cells[x + 1][y - 1])
                    && cells[x][y + 1].canPair(cells[x + 1][y - 1]))
               return true;
            if (y + 3 <= 7 && cells[x][y].canPair(cells[x][y + 3])
                    && cells[x][y + 1].canPair(cells[x][y + 3]))
               return true;
            if (y + 2 <= 7 && x - 1 >= 0 && cells[x][y].canPair(cells[x - 1][y + 2])
                    && cells[x][y + 1].canPair(cells[x - 1][y + 2]))
               return true;
            if (y + 2 <= 7 && x + 1 <= 7 && cells[x][y].canPair(cells[x + 1][y + 2])
                    && cells[x][y + 1].canPair(cells[x + 1][y + 2]))
               return true;
         }
      }
      return false;
   }

   /**
    * True when (x, y) is the middle of three mutually pairing pets in a row. Any position that
    * reaches off the board, such as x = 0 or x = -1, yields false, which onShow relies on when it
    * checks x - 1.
    */
   private boolean matchesHorizontally(int x, int y)
   {
      int cx1 = x - 1;
      int cx2 = x + 1;
      if (cx1 >= 0 && cx2 <= 7 && y >= 0 && y <= 7)
      {
         return cells[x][y].canPair(cells[cx1][y]) && cells[x][y].canPair(cells[cx2][y])
                 && cells[cx1][y].canPair(cells[cx2][y]);
      }
      return false;
   }

   /**
    * Vertical counterpart: true when (x, y) is the middle of a column triple, false when y - 1 or
    * y + 1 leaves the board.
    */
   private boolean matchesVertically(int x, int y)
   {
      int cy1 = y - 1;
      int cy2 = y + 1;
      if (cy1 >= 0 && cy2 <= 7 && x >= 0 && x <= 7)
      {
         return cells[x][y].canPair(cells[x][cy1])
                 && cells[x][y].canPair(cells[x][cy2])
                 && cells[x][cy1].canPair(cells[x][cy2]);
      }
      return false;
   }

   /**
    * Clears the highlight on the old cell before moving, so only one pet shows as selected, then
    * clamps each coordinate to 0..7; for example selCol 7 with xChange 1 stays 7. onConfirm calls
    * it with (0, 0) just to mark the current cell.
    */
   private void moveCursor(int xChange, int yChange)
   {
      cells[selCol][selRow].setState((byte) 0);
      selCol += xChange;
      if (selCol < 0) selCol = 0;
      else if (selCol > 7) selCol = 7;
      selRow += yChange;
      if (selRow < 0) selRow = 0;
      else if (selRow > 7) selRow = 7;
      cells[selCol][selRow].setState((byte) 1);
      updateCursorArrows();
   }

   /**
    * Swaps the selected pet with its neighbour in the given direction. Both pets walk toward each
    * other's pixel slot, and the grid references swap at once, so resolveMatches in state 2 sees
    * the new arrangement. A neighbour off the board leaves state at 1, though swapCol and swapRow
    * are still overwritten.
    */
   private void trySwap(int xChange, int yChange)
   {
      swapCol = (byte) (selCol + xChange);
      swapRow = (byte) (selRow + yChange);
      int ox = x + selCol * cellSize;
      int oy = y + selRow * cellSize;
      int tx = x + swapCol * cellSize;
      int ty = y + swapRow * cellSize;
      if (swapCol >= 0 && swapCol <= 7 && swapRow >= 0 && swapRow <= 7)
      {
         Pet cellA = cells[selCol][selRow];
         Pet cellB = cells[swapCol][swapRow];
         cellA.setState((byte) 2);
         cellA.setTarget(tx, ty);
         cellB.setState((byte) 2);
         cellB.setTarget(ox, oy);
         // selCol and selRow now name the cell holding the other pet; the swap-back in update uses
         // the same pair of coordinates.
         cells[selCol][selRow] = cellB;
         cells[swapCol][swapRow] = cellA;
         state = 2;
         updateCursorArrows();
      }
   }

   /**
    * Builds the goals board shown before play. The panel is as wide as the wider of the title and
    * a goal row, as tall as three slot heights per goal plus the title, and centred on screen.
    * layoutGoals places the rows inside it only if state is already 7 when it is called.
    */
   private void setupBoard()
   {
      titleLabel = new OptionList(Strings.get(48));
      int slotHeight = slots[0][0].getHeight() * 3;
      int slotsWidth = slots[0][0].getWidth() * 7 - slots[0][0].getWidth() / 2;
      int boardWidth = Math.max(titleLabel.getWidth(), slotsWidth);
      int boardHeight = slotHeight * goals.length + titleLabel.getHeight();
      int tarx = GameView.screenCenterX - boardWidth / 2;
      int tary = GameView.screenCenterY - boardHeight / 2;
      // panel and border therefore
      boardPanel = new Panel(false);
      boardBorder = new Sprite(GameView.getSprite(GameView.hudBgTile));
      boardPanel.setWidth(boardWidth);
      boardPanel.setHeight(boardHeight);
      boardPanel.setPosition(tarx, tary);
      boardBorder.setWidth(boardPanel.getWidth());
      boardBorder.setHeight(boardPanel.getHeight());
      boardBorder.setPosition(boardPanel.getX(), boardPanel.getY());
      GameView.sceneManager.addLayer(boardPanel);
      GameView.sceneManager.addLayer(boardBorder);
      // description
      GameView.sceneManager.addLayer(titleLabel);
      titleLabel.setPosition(boardPanel.getCenterX() - titleLabel.getWidth() / 2, boardPanel.getY());
      // pre-visuals
      for (int i = 0; i < goals.length; ++i)
      {
         GameView.sceneManager.addLayer(goalIcons[i]);
         GameView.sceneManager.addLayer(slots[i][0]);
         GameView.sceneManager.addLayer(slots[i][1]);
         GameView.sceneManager.addLayer(slots[i][2]);
         GameView.sceneManager.addLayer(slots[i][3]);
      }
      layoutGoals();
      updateGoalDisplay();
   }

   /**
    * Shows the cursor only in state 0 and the arrows only in state 1, hiding any arrow that would
    * point off the board. Positions are recomputed from selCol and selRow each time, so calling
    * this after any state change keeps everything in step.
    */
   private void updateCursorArrows()
   {
      int dx = selCol * cellSize + x;
      int dy = selRow * cellSize + y;
      int half = cellSize / 2;
      cursor.setVisible(state == 0);
      cursor.setPosition(dx, dy);
      arrowLeft.setVisible(state == 1 && selCol > 0);
      arrowRight.setVisible(state == 1 && selCol < 7);
      arrowUp.setVisible(state == 1 && selRow > 0);
      arrowDown.setVisible(state == 1 && selRow < 7);
      arrowLeft.setPosition(dx - arrowLeft.getWidth(), dy + half - arrowLeft.getHeight() / 2);
      // The right and down arrows reuse the left arrow's y and the up arrow's x, so the left and
      // up placements must come first.
      arrowRight.setPosition(cellSize + dx, arrowLeft.getY());
      arrowUp.setPosition(dx + half - arrowUp.getWidth() / 2, dy - arrowUp.getHeight());
      arrowDown.setPosition(arrowUp.getX(), cellSize + dy);
   }

   /**
    * Marks every pet that lies in a line of three or more, adds points and run counts, and reports
    * whether anything matched. Plain pets (first branch) extend runs through pairing neighbours;
    * grown pets (second branch) are tried as each basic kind. Cells are scanned row by row, left
    * to right, and each cell sets only its own state.
    */
   private boolean resolveMatches()
   {
      boolean matchFound = false;
      boolean threeMatched = false;
      boolean fourMatched = false;
      hasBonus = false;
      for (int y = 0; y < 8; ++y)
      {
         for (int x = 0; x < 8; ++x)
         {
            if (!cells[x][y].isGrown())
            {
               int colCount = 0;
               int rowCount = 0;
               boolean horizontal = true;
               // A run direction counts toward matchCounts only if no pet along it is already in
               // an effect state. Pets earlier in the scan that matched have already been set to
               // state 3 or 4, so if that reads as an effect state, only the leftmost or topmost
               // cell of a run counts it.
               boolean vertical = true;
               /** -----HORIZONTAL-MATCHING----- */
               int hStart = x;
               for (int cx0 = x - 1; cx0 >= 0; --cx0)
               {
                  if (cells[cx0][y].canPair(cells[x][y]))
                  {
                     // Grown pets met along the run are saved so they can scale this cell's points
                     // later.
                     if (cells[cx0][y].isGrown()) colRun[colCount++] = cells[cx0][y];
                     if (cells[cx0][y].isEffectState()) horizontal = false;
                     hStart = cx0;
                  }
                  else break;
               }
               int hEnd = x;
               for (int cx0 = x + 1; cx0 <= 7; ++cx0)
               {
                  if (cells[cx0][y].canPair(cells[x][y]))
                  {
                     if (cells[cx0][y].isGrown()) colRun[colCount++] = cells[cx0][y];
                     if (cells[cx0][y].isEffectState()) horizontal = false;
                     hEnd = cx0;
                  }
                  else break;
               }
               /** -----VERTICAL-MATCHING----- */
               int vStart = y;
               for (int cy0 = y - 1; cy0 >= 0; --cy0)
               {
                  if (cells[x][cy0].canPair(cells[x][y]))
                  {
                     if (cells[x][cy0].isGrown()) rowRun[rowCount++] = cells[x][cy0];
                     if (cells[x][cy0].isEffectState()) vertical = false;
                     vStart = cy0;
                  }
                  else break;
               }
               int vEnd = y;
               for (int cy0 = y + 1; cy0 <= 7; ++cy0)
               {
                  if (cells[x][cy0].canPair(cells[x][y]))
                  {
                     if (cells[x][cy0].isGrown()) rowRun[rowCount++] = cells[x][cy0];
                     if (cells[x][cy0].isEffectState()) vertical = false;
                     vEnd = cy0;
                  }
                  else break;
               }
               // Both sizes include the cell itself: matching neighbours at x-1 and x+1 alone give
               // hStart x-1, hEnd x+1 and a size of 3.
               int hSize = hEnd - hStart + 1;
               int vSize = vEnd - vStart + 1;
               // Any run of four or more, in either direction, earns a bonus pet at the next
               // refill.
               if (hSize >= 4 || vSize >= 4)
               {
                  hasBonus = true;
               }
               // State 3 marks a plain line of three and state 4 a line of four or more; a cell
               // that is in no line of three keeps its current state.
               if (hSize <= 3 && vSize <= 3)
               {
                  if (hSize == 3 || vSize == 3)
                  {
                     cells[x][y].setState((byte) 3);
                     matchFound = true;
                     threeMatched = true;
                  }
               }
               else
               {
                  cells[x][y].setState((byte) 4);
                  fourMatched = true;
                  matchFound = true;
               }
               // Every cell in an effect state is scored here, which includes cells just marked
               // above.
               if (cells[x][y].isEffectState())
               {
                  if (horizontal)
                  {
                     for (int i = hSize - 3; i >= 0; --i)
                     {
                        ++matchCounts[cells[x][y].kind][i];
                     }
                     spawnGoalEffect((byte) 1,
                             cells[x][y].kind, (byte) hSize);
                  }
                  if (vertical)
                  {
                     for (int i = vSize - 3; i >= 0; --i)
                     {
                        ++matchCounts[cells[x][y].kind][i];
                     }
                     spawnGoalEffect((byte) 1,
                             cells[x][y].kind, (byte) vSize);
                  }
                  // Each scoring cell's points start at 1 and pass through scaleByKind of every
                  // grown pet in its runs.
                  int points = 1;
                  for (int i = 0; i < colCount; ++i)
                  {
                     points = colRun[i].scaleByKind(points);
                  }
                  for (int i = 0; i < rowCount; ++i)
                  {
                     points = rowRun[i].scaleByKind(points);
                  }
                  scores[cells[x][y].kind] = (short) (points + scores[cells[x][y].kind]);
                  spawnGoalEffect((byte) 0,
                          cells[x][y].kind, (byte) 0);
               }
            }
            else
            {
               // a grown pet is tried as every basic kind; runs it would join score for that kind
               byte tmpKind = cells[x][y].kind;
               // init is this grown pet's own factor applied to 1. The kind field is overwritten
               // for each trial so that canPair tests against that kind, and it is restored after
               // the loop.
               int init = cells[x][y].scaleByKind(1);
               for (int kind = 0; kind < 6; ++kind)
               {
                  cells[x][y].kind = (byte) kind;
                  int colCount = 0;
                  int rowCount = 0;
                  // hPlain and vPlain count the plain pets in the runs; a run made only of grown
                  // pets scores nothing here.
                  int hPlain = 0;
                  int vPlain = 0;
                  int hStart = x;
                  for (int cx0 = x - 1; cx0 >= 0; --cx0)
                  {
                     if (cells[cx0][y].canPair(cells[x][y]))
                     {
                        if (cells[cx0][y].isGrown()) colRun[colCount++] = cells[cx0][y];
                        else ++hPlain;
                        hStart = cx0;
                     }
                     else break;
                  }
                  int hEnd = x;
                  for (int cx0 = x + 1; cx0 <= 7; ++cx0)
                  {
                     if (cells[cx0][y].canPair(cells[x][y]))
                     {
                        if (cells[cx0][y].isGrown()) colRun[colCount++] = cells[cx0][y];
                        else ++hPlain;
                        hEnd = cx0;
                     }
                     else break;
                  }
                  int vStart = y;
                  for (int cy0 = y - 1; cy0 >= 0; --cy0)
                  {
                     if (cells[x][cy0].canPair(cells[x][y]))
                     {
                        if (cells[x][cy0].isGrown()) rowRun[rowCount++] = cells[x][cy0];
                        else ++vPlain;
                        vStart = cy0;
                     }
                     else break;
                  }
                  int vEnd = y;
                  for (int cy0 = y + 1; cy0 <= 7; ++cy0)
                  {
                     if (cells[x][cy0].canPair(cells[x][y]))
                     {
                        if (cells[x][cy0].isGrown()) rowRun[rowCount++] = cells[x][cy0];
                        else ++vPlain;
                        vEnd = cy0;
                     }
                     else break;
                  }
                  int hSize = hEnd - hStart + 1;
                  int vSize = vEnd - vStart + 1;
                  // The last kind that forms a line decides between state 3 and state 4. This
                  // branch leaves threeMatched and fourMatched alone, so it plays no sound and
                  // does not change the meter.
                  if (hSize <= 3 && vSize <= 3)
                  {
                     if (hSize == 3 || vSize == 3)
                     {
                        cells[x][y].setState((byte) 3);
                        matchFound = true;
                     }
                  }
                  else
                  {
                     cells[x][y].setState((byte) 4);
                     matchFound = true;
                  }
                  if (hPlain != 0 && hSize >= 3)
                  {
                     int points = init;
                     for (int i = 0; i < colCount; ++i)
                     {
                        points = colRun[i].scaleByKind(points);
                     }
                     scores[cells[x][y].kind] = (short) (points + scores[cells[x][y].kind]);
                  }
                  if (vPlain != 0 && vSize >= 3)
                  {
                     int points = init;
                     for (int i = 0; i < rowCount; ++i)
                     {
                        points = rowRun[i].scaleByKind(points);
                     }
                     scores[cells[x][y].kind] = (short) (points + scores[cells[x][y].kind]);
                  }
               }
               cells[x][y].kind = tmpKind;
            }
         }
      }
      // A run of four or more plays sound 2 and fills the meter; otherwise sound 1 plays and the
      // meter rises to at least 2. decayTimer restarts, so the new level holds for 60 updates
      // before dropping.
      if (threeMatched || fourMatched)
      {
         GameView.music.play(fourMatched ? 2 : 1, false);
         if (fourMatched)
         {
            targetLevel = 3;
         }
         else
         {
            if (targetLevel < 2) targetLevel = 2;
         }
         decayTimer = 0;
      }
      // A goal is met once its tally reaches the target. Point goals read scores[color]; count
      // goals read matchCounts[color][length - 3], which for the usual length 4 is index 1.
      int goalsFulfilled = 0;
      // now we can calculate goals ;)
      for (int i = 0; i < goals.length; ++i)
      {
         if (goals[i][0] == 0 && scores[goals[i][2]] >= goals[i][1])
         {
            ++goalsFulfilled;
         }
         else if (goals[i][0] == 1
                 && matchCounts[goals[i][2]][goals[i][3] - 3] >= goals[i][1])
         {
            ++goalsFulfilled;
         }
      }
      if (goalsFulfilled == goals.length)
      {
         goalReached = true;
      }
      // Refreshes the remaining-amount digits after every pass, whether or not anything matched.
      updateGoalDisplay();
      return matchFound;
   }

   /**
    * Shows how much of each goal is left, clamped at 0 and split into a tens digit and a units
    * digit; the tens slot hides when it is 0. For example, a target of 18 with 5 points gives 13:
    * tens frame 1, units frame 3. Count goals also show their required run length in slot 3.
    */
   private void updateGoalDisplay()
   {
      for (int i = 0; i < goals.length; ++i)
      {
         if (goals[i][0] == 0)
         {
            int volume = goals[i][1] - scores[goals[i][2]];
            if (volume < 0) volume = 0;
            int high = volume / 10;
            volume %= 10;
            if (high != 0)
            {
               slots[i][0].setVisible(true);
               slots[i][0].setFrameIndex(high);
            }
            else slots[i][0].setVisible(false);
            slots[i][1].setVisible(true);
            slots[i][1].setFrameIndex(volume);
            slots[i][3].setVisible(false);
            goalIcons[i].setFrameIndex(goals[i][2]);
         }
         else if (goals[i][0] == 1)
         {
            int volume = goals[i][1]
                    - matchCounts[goals[i][2]][goals[i][3] - 3];
            if (volume < 0) volume = 0;
            int high = volume / 10;
            volume %= 10;
            if (high != 0)
            {
               slots[i][0].setVisible(true);
               slots[i][0].setFrameIndex(high);
            }
            else slots[i][0].setVisible(false);
            slots[i][1].setVisible(true);
            slots[i][1].setFrameIndex(volume);
            slots[i][3].setVisible(true);
            slots[i][3].setFrameIndex(goals[i][3]);
            goalIcons[i].setFrameIndex(goals[i][2]);
         }
      }
   }

   /**
    * Creates the board and its layers when the screen appears: an 8×8 grid of random pets,
    * rerolled so that no line of three exists yet and at least one move does. The screen then
    * opens on the bonus popup (state 6) when a bonus is unlocked, otherwise on the goals board
    * (state 7).
    */
   @Override
   final void onShow()
   {
      GameView.sceneManager.insertLayerBefore(this, background);
      logo = new Sprite(GameView.getSprite(GameView.boardBgTile));
      GameView.sceneManager.addLayer(logo);
      header = new Panel(false);
      GameView.sceneManager.insertLayerBefore(this, header);
      topBar = new Sprite(GameView.getSprite(GameView.hudBgTile));
      GameView.sceneManager.addLayer(topBar);
      GameView.sceneManager.addLayer(leftMeter);
      GameView.sceneManager.addLayer(rightMeter);
      GameView.sceneManager.addLayer(progressBar);

      TileAnimation matrix = GameView.getSprite(GameView.orbs);
      cells = new Pet[8][8];
      for (int x = 0; x < 8; ++x)
      {
         for (int y = 0; y < 8; ++y)
         {
            Pet tmpPet = new Pet(matrix, GameView.randomInt(6));
            // Pets take absolute pixel positions from the board origin; layout shifts them with
            // moveBy when the origin moves.
            tmpPet.setPosition(this.x + cellSize * x, this.y + cellSize * y);
            tmpPet.setParent(this);
            cells[x][y] = tmpPet;
            GameView.sceneManager.addLayer(tmpPet);
         }
      }
      // reroll kinds until no cell starts inside a ready-made line of three
      for (int x = 0; x < 8; ++x)
      {
         for (int y = 0; y < 8; ++y)
         {
            // Cells to the right and below are checked later, so testing (x - 1, y) and (x, y - 1)
            // as middles catches lines that end at this cell. Incrementing the kind mod 6 tries
            // each kind in turn.
            while (matchesHorizontally(x, y) || matchesVertically(x, y)
                    || matchesHorizontally(x - 1, y) || matchesVertically(x, y - 1))
            {
               cells[x][y].kind = (byte) (cells[x][y].kind + 1);
               if (cells[x][y].kind == 6) cells[x][y].kind = 0;
            }
         }
      }
      // make sure at least one move is possible
      boolean valid = false;
      for (int x = 0; x < 8; ++x)
      {
         for (int y = 0; y < 8; ++y)
         {
            if (hasPossibleMove(x, y))
            {
               valid = true;
               break;
            }
         }
         if (valid) break;
      }
      // Gives cells (0,0) and (1,0) the kind at (3,0), so swapping (2,0) with (3,0) forms a line.
      // (2,0) is rerolled until (1,0),(2,0),(3,0) is no longer a line, and the first three cells
      // of row 1 are rerolled against lines formed with the changed row 0.
      if (!valid)
      {
         cells[0][0].kind = cells[3][0].kind;
         cells[1][0].kind = cells[3][0].kind;
         while (matchesHorizontally(2, 0))
         {
            cells[2][0].kind = (byte) (cells[2][0].kind + 1);
            if (cells[2][0].kind == 6)
            {
               cells[2][0].kind = 0;
            }
         }
         for (int x = 0; x < 3; ++x)
         {
            while (matchesHorizontally(x, 1) || matchesVertically(x, 1) || matchesHorizontally(x - 1, 1))
            {
               cells[x][1].kind = (byte) (cells[x][1].kind + 1);
               if (cells[x][1].kind == 6)
               {
                  cells[x][1].kind = 0;
               }
            }
         }
      }
      // The cursor and arrows are created here, so updateCursorArrows and moveCursor must not run
      // before onShow.
      cursor = new OutlinedRect(x, y, cellSize, cellSize, 0xFFFFFFFF, 0xFFFFFF);
      GameView.sceneManager.addLayer(cursor);
      TileAnimation arrows = GameView.getSprite(GameView.cursorArrows);
      arrowLeft = new Sprite(arrows, 0, 0);
      arrowRight = new Sprite(arrows, 0, 3);
      arrowUp = new Sprite(arrows, 0, 5);
      arrowDown = new Sprite(arrows, 0, 6);
      GameView.sceneManager.addLayer(arrowLeft);
      GameView.sceneManager.addLayer(arrowRight);
      GameView.sceneManager.addLayer(arrowUp);
      GameView.sceneManager.addLayer(arrowDown);
      arrowLeft.setVisible(false);
      arrowRight.setVisible(false);
      arrowUp.setVisible(false);
      arrowDown.setVisible(false);

      // Resets the shared pet counters that update waits on, so update starts from zero pending
      // walks and effects.
      Pet.walkingCount = 0;
      Pet.effectCount = 0;

      // With a bonus unlocked, the popup takes the left and right keys, and state 6 waits for
      // confirm, which then opens the goals board.
      if (GameView.bonusUnlocked)
      {
         popup = new PagedMenu(Strings.get(55), 1, 35);
         GameView.sceneManager.addLayer(popup);
         GameView.sceneManager.leftLayer = popup;
         GameView.sceneManager.rightLayer = popup;
         state = 6;
      }
      else
      {
         setupBoard();
         state = 7;
      }
      GameView.sceneManager.addLayer(menu);
      GameView.sceneManager.addLayer(leftButton);
      // Confirm and select route to this screen, where onConfirm advances through states 6, 7, 0
      // and 1.
      GameView.sceneManager.confirmLayer = this;
      GameView.sceneManager.selectLayer = this;
   }

   /**
    * Handles the menu flow: 22 and 39 ask for confirmation in a popup, 44 cancels back to the
    * menu, and 55 carries the confirmed choice out.
    */
   @Override
   final void onCommand(Command oCommand)
   {
      switch (oCommand.code)
      {
         case 22:
         case 39:
            menu.setVisible(false);
            popup = new PagedMenu(Strings.get(44), 1, -1);
            GameView.sceneManager.addLayer(popup);
            GameView.sceneManager.leftLayer = popup;
            GameView.sceneManager.rightLayer = popup;
            // The left soft key will send 55 wrapping the original command and the right soft key
            // will send 44. Confirm, up and down are cut off, so only the two keys act.
            leftButton.setCommand(new Command((short) 43, new Object[]{this,
                                    new Command((short) 55, oCommand)}));
            GameView.sceneManager.selectLayer = leftButton;
            rightButton.setCommand(new Command((short) 43, new Object[]{this,
                                    new Command((short) 44)}));
            GameView.sceneManager.backLayer = rightButton;
            GameView.sceneManager.confirmLayer = null;
            GameView.sceneManager.upLayer = null;
            GameView.sceneManager.downLayer = null;
            break;
         case 44:
            GameView.sceneManager.removeLayer(popup);
            popup.clear();
            popup = null;
            menu.setVisible(true);
            leftButton.setCommand((Command) null);
            rightButton.setCommand((Command) null);
            GameView.sceneManager.confirmLayer = menu;
            GameView.sceneManager.selectLayer = menu;
            GameView.sceneManager.upLayer = menu;
            GameView.sceneManager.downLayer = menu;
            GameView.sceneManager.leftLayer = null;
            GameView.sceneManager.rightLayer = null;
            GameView.sceneManager.backLayer = this;
            break;
         case 55:
            leftButton.setCommand((Command) null);
            // Posts 54 ahead of the confirmed command when a life is taken; with no lives left,
            // only the confirmed command is posted.
            if (GameView.lives > 0)
            {
               --GameView.lives;
               GameView.postMessage(new Command((short) 54));
            }
            GameView.postMessage((Command) oCommand.payload);
            break;
         default:
            break;
      }
   }

   /**
    * Runs once per tick. It eases the meter, then either animates the end sparkles or runs the
    * timer, the end check and the state machine. Each tick counts as 50 ms on the timer.
    */
   @Override
   final void update()
   {
      // Paused while inMenu, so the timer and every board phase stand still.
      if (inMenu) return;
      // Steps one frame toward targetLevel; frames stay within 0..2 even though targetLevel can be
      // 3.
      if (leftMeter.frame < targetLevel && leftMeter.frame < 2)
      {
         leftMeter.setFrameIndex(leftMeter.frame + 1);
      }
      else if (leftMeter.frame > targetLevel && leftMeter.frame > 0)
      {
         leftMeter.setFrameIndex(leftMeter.frame - 1);
      }
      if (targetLevel > 0)
      {
         ++decayTimer;
         if (decayTimer == 60)
         {
            --targetLevel;
            decayTimer = 0;
         }
      }
      if (gameOver)
      {
         if (goalReached)
         {
            // Each end sparkle plays forward from a random offset. When it runs out, or on its
            // first tick while still hidden, it restarts at a random frame on one side of the
            // popup: 0 left, 1 above, 2 right, 3 below.
            for (int i = 0; i < sparkles.length; ++i)
               if (sparkles[i] != null)
               {
                  if (sparkles[i].hasNextFrame() && sparkles[i].isVisible())
                  {
                     sparkles[i].setFrameOffset(sparkles[i].frame + 1, GameView.randomInt(8));
                  }
                  else
                  {
                     // restart the sparkle on a random edge of the popup
                     sparkles[i].setFrameOffset(GameView.randomInt(sparkles[i].getFrameCount()), GameView.randomInt(8));
                     int tx;
                     int ty;
                     int r = GameView.randomInt(4);
                     if (r == 0)
                     {
                        tx = popup.getX() - sparkles[i].getWidth();
                        ty = popup.getY() + GameView.randomInt(popup.getHeight())
                                - sparkles[i].getHeight() / 2;
                     }
                     else if (r == 1)
                     {
                        tx = popup.getX() + GameView.randomInt(popup.getWidth())
                                - sparkles[i].getWidth() / 2;
                        ty = popup.getY() - sparkles[i].getHeight();
                     }
                     else if (r == 2)
                     {
                        tx = popup.getX()
                                + popup.getWidth();
                        ty = popup.getY() + GameView.randomInt(popup.getHeight())
                                - sparkles[i].getHeight() / 2;
                     }
                     else
                     {
                        tx = popup.getX() + GameView.randomInt(popup.getWidth())
                                - sparkles[i].getWidth() / 2;
                        ty = popup.getY() + popup.getHeight();
                     }
                     sparkles[i].setPosition(
                             tx,
                             ty);
                     if (!sparkles[i].isVisible()) sparkles[i].setVisible(true);
                  }
               }
         }
      }
      else
      {
         // Play bursts advance one frame per tick and are removed after frame 7.
         for (int i = 0; i < goals.length; ++i)
         {
            if (sparkles[i] != null)
            {
               if (sparkles[i].frame < 7)
               {
                  sparkles[i].setFrameIndex(sparkles[i].frame + 1);
               }
               else
               {
                  GameView.sceneManager.removeLayer(sparkles[i]);
                  sparkles[i].clear();
                  sparkles[i] = null;
               }
            }
         }
         // With timeLimit 90 the timer starts at 90000 and reaches zero after 1800 ticks. The bar
         // shows whole seconds and is redrawn only when that number changes.
         timeLeft -= 50;
         if (timeLeft < 0) timeLeft = 0;
         int seconds = timeLeft / 1000;
         if (seconds > progressBar.scrollStart)
         {
            seconds = progressBar.scrollStart;
         }
         else if (seconds < 0)
         {
            seconds = 0;
         }
         if (progressBar.scrollEnd != seconds)
         {
            progressBar.scrollEnd = seconds;
            progressBar.updateFrame();
         }
         // The round ends only once no match effects are running, so a final match finishes
         // animating first.
         if ((timeLeft == 0 || goalReached) && Pet.effectCount == 0)
         {
            gameOver = true;
            String message = goalReached ? Strings.get(47)
                    : Strings.get(46);
            popup = new PagedMenu(message, 1, -1);
            GameView.sceneManager.addLayer(popup);
            GameView.sceneManager.removeLayer(rightButton);
            GameView.sceneManager.addLayer(leftButton);
            GameView.sceneManager.selectLayer = this;
            GameView.sceneManager.backLayer = null;
            // Removes any play bursts; on success, five new hidden sparkles placed within the
            // popup replace them.
            for (int i = 0; i < sparkles.length; ++i)
            {
               if (sparkles[i] != null)
               {
                  GameView.sceneManager.removeLayer(sparkles[i]);
                  sparkles[i].clear();
                  sparkles[i] = null;
               }
            }
            if (goalReached)
            {
               sparkles = new Sprite[5];
               for (int i = 0; i < sparkles.length; ++i)
               {
                  sparkles[i] = new Sprite(GameView.getSprite(GameView.explosion));
                  sparkles[i].setPosition(
                          popup.getX() + GameView.randomInt(popup.getWidth()) - sparkles[i].getWidth() / 2,
                          popup.getY() + GameView.randomInt(popup.getHeight()) - sparkles[i].getHeight() / 2);
                  sparkles[i].setFrameOffset(GameView.randomInt(sparkles[i].getFrameCount()), GameView.randomInt(8));
                  sparkles[i].setVisible(false);
                  GameView.sceneManager.addLayer(sparkles[i]);
               }
            }
            // The meter goes full on success and empties on failure; state 8 makes the next
            // confirm leave the round.
            targetLevel = (byte) (goalReached ? 3 : 0);
            state = 8;
         }
         else
         {
            switch (state)
            {
               // Flashes the cursor border through flashColors.
               case 0:
                  ++flashIndex;
                  if (flashIndex == flashColors.length) flashIndex = 0;
                  cursor.borderColor = flashColors[flashIndex];
                  cursor.invalidate();
                  break;
               // Cycles the arrows through frames 0..2.
               case 1:
                  ++arrowFrame;
                  if (arrowFrame == 3) arrowFrame = 0;
                  arrowLeft.setFrameIndex(arrowFrame);
                  arrowRight.setFrameIndex(arrowFrame);
                  arrowUp.setFrameIndex(arrowFrame);
                  arrowDown.setFrameIndex(arrowFrame);
                  break;
               // Once the swap walk finishes, a match moves on to state 4. Otherwise the two pets
               // walk back, state 3 waits for them, and the meter drops one level.
               case 2:
                  if (Pet.walkingCount == 0)
                  {
                     if (resolveMatches())
                     {
                        state = 4;
                        updateCursorArrows();
                     }
                     else
                     {
                        // no match: swap the pets back
                        int ox = x + selCol * cellSize;
                        int oy = y + selRow * cellSize;
                        int tx = x + swapCol * cellSize;
                        int ty = y + swapRow * cellSize;
                        Pet cellA = cells[selCol][selRow];
                        Pet cellB = cells[swapCol][swapRow];
                        cellA.setState((byte) 2);
                        cellA.setTarget(tx, ty);
                        cellB.setState((byte) 2);
                        cellB.setTarget(ox, oy);
                        cells[selCol][selRow] = cellB;
                        cells[swapCol][swapRow] = cellA;
                        state = 3;
                        updateCursorArrows();
                        if (targetLevel > 0)
                        {
                           --targetLevel;
                        }
                     }
                  }
                  break;
               // Once the swap-back walk ends, reselects the original pet and returns to cursor
               // movement.
               case 3:
                  if (Pet.walkingCount != 0) break;
                  state = 0;
                  cells[selCol][selRow].setState((byte) 1);
                  updateCursorArrows();
                  break;
               // When all match effects are done, pets in state 5 count as removed: survivors
               // fall, and removed pets are reused as new pets dropping in from above.
               case 4:
                  if (Pet.effectCount == 0)
                  {
                     // drop the remaining pets down and refill each column from above
                     for (int col = 0; col < 8; ++col)
                     {
                        int capacity = 0;
                        int added = 0;
                        // Scanning bottom-up keeps the survivors in bottom-to-top order, so
                        // repacking from row 7 upward preserves their order.
                        for (int row = 7; row >= 0; --row)
                        {
                           if (cells[col][row].state != 5)
                           {
                              colRun[capacity++] = cells[col][row];
                           }
                           else
                           {
                              rowRun[added++] = cells[col][row];
                           }
                        }
                        // Example: removing rows 5 and 6 moves the survivors from rows 7, 4, 3, 2,
                        // 1 and 0 into rows 7 down to 2. The two reused pets get new random kinds,
                        // start one and two cells above the board, and fall into rows 1 and 0.
                        int iy = 7;
                        for (int i = 0; i < capacity; ++i)
                        {
                           cells[col][iy] = colRun[i];
                           // Survivors walk to their new row at once. Reused pets keep state 5
                           // until the end of this step, which marks them for the bonus and
                           // move-repair steps below.
                           colRun[i].setState((byte) 2);
                           colRun[i].setTarget(colRun[i].getX(), y + cellSize * iy);
                           --iy;
                        }
                        int ty = y - cellSize;
                        for (int i = 0; i < added; ++i)
                        {
                           rowRun[i].kind = (byte) GameView.randomInt(6);
                           cells[col][iy] = rowRun[i];
                           rowRun[i].setPosition(rowRun[i].getX(), ty);
                           rowRun[i].setTarget(rowRun[i].getX(), y + cellSize * iy);
                           --iy;
                           ty -= cellSize;
                        }
                     }
                     // Starting at a random column and wrapping, the lowest reused pet in the
                     // first column that has one becomes kind 6 or 7.
                     if (hasBonus)
                     {
                        // one refilled pet becomes a grown one
                        int col = GameView.randomInt(8);
                        while (hasBonus)
                        {
                           for (int row = 7; row >= 0; --row)
                           {
                              if (cells[col][row].state == 5)
                              {
                                 cells[col][row].kind = GameView.randomInt(2) == 0 ? (byte) 6 : (byte) 7;
                                 hasBonus = false;
                                 break;
                              }
                           }
                           if (++col == 8) col = 0;
                        }
                     }
                     // noMovesLeft ?
                     boolean possibleMove = false;
                     for (int col = 0; col < 8; ++col)
                     {
                        for (int row = 0; row < 8; ++row)
                           if (hasPossibleMove(col, row))
                           {
                              possibleMove = true;
                              break;
                           }
                        if (possibleMove) break;
                     }
                     // If the refilled board has no move, three reused pets in row 0 are rewritten
                     // so one swap forms a line. At column 0 the first two copy the kind at column
                     // 3 and the third is random; elsewhere the last two copy the kind at col - 1
                     // and the first is random. Failing that, rows 0 and 1 of a column whose top
                     // three pets were reused copy the kind in row 3.
                     if (!possibleMove)
                     {
                        for (int col = 0; col <= 5; ++col)
                        {
                           if (cells[col][0].state != 5 || cells[col + 1][0].state
                                   != 5 || cells[col + 2][0].state != 5)
                           {
                              continue;
                           }
                           if (col == 0)
                           {
                              byte olditem = cells[col + 3][0].kind;
                              cells[col][0].kind = olditem;
                              cells[col + 1][0].kind = olditem;
                              cells[col + 2][0].kind = (byte) GameView.randomInt(6);
                           }
                           else
                           {
                              byte olditem = cells[col - 1][0].kind;
                              cells[col][0].kind = (byte) GameView.randomInt(6);
                              cells[col + 1][0].kind = olditem;
                              cells[col + 2][0].kind = olditem;
                           }
                           possibleMove = true;
                           break;
                        }
                        if (!possibleMove)
                        {
                           for (int col = 0; col < 8; ++col)
                           {
                              if (cells[col][0].state == 5 &&
                                      cells[col][1].state == 5 &&
                                      cells[col][2].state == 5)
                              {
                                 byte olditem = cells[col][3].kind;
                                 cells[col][0].kind = olditem;
                                 cells[col][1].kind = olditem;
                                 cells[col][2].kind = (byte) GameView.randomInt(6);
                                 break;
                              }
                           }
                        }
                     }
                     // Releases every reused pet to fall; state 5 then waits for the walk to
                     // finish.
                     for (int col = 0; col < 8; ++col)
                     {
                        for (int row = 0; row < 8; ++row)
                           if (cells[col][row].state == 5)
                           {
                              cells[col][row].setState((byte) 2);
                           }
                     }
                     state = 5;
                     updateCursorArrows();
                  }
                  break;
               // Cascade: after falling, checks again. New lines loop back to state 4; otherwise
               // play resumes with the selection restored.
               case 5:
                  if (Pet.walkingCount == 0)
                  {
                     if (resolveMatches())
                     {
                        state = 4;
                        updateCursorArrows();
                     }
                     else
                     {
                        state = 0;
                        cells[selCol][selRow].setState((byte) 1);
                        updateCursorArrows();
                     }
                  }
                  break;
               default:
                  break;
            }
         }
      }
   }

   /**
    * Maps a tap to a board cell and acts like the keys. It returns true for every tap made outside
    * the menu, whether on or off the board.
    */
   @Override
   final boolean handleTouch(int px, int py)
   {
      boolean result = false;
      if (inMenu) return result;
      int col = (px - x) / cellSize;
      int row = (py - y) / cellSize;
      // px >= x is needed because integer division rounds toward zero: px - x = -5 with cellSize
      // 16 gives column 0.
      if (px >= x && col <= 7 && py >= y && row <= 7)
      {
         switch (state)
         {
            // A tap in state 0 selects the tapped cell and confirms, which enters direction
            // choice.
            case 0:
               cells[selCol][selRow].setState((byte) 0);
               selCol = (byte) col;
               selRow = (byte) row;
               cells[selCol][selRow].setState((byte) 1);
               onConfirm();
               break;
            // While picking a direction, a tap beside the selected pet swaps toward it. Up and
            // down go through onUp and onDown, the same handlers the keys use.
            case 1:
               // A tap further along the row or column still swaps only with the adjacent pet;
               // diagonal taps are ignored.
               if (col == selCol && row == selRow)
               {
                  onConfirm();
               }
               else if (col > selCol && row == selRow)
               {
                  onRight();
               }
               else if (col < selCol && row == selRow)
               {
                  onLeft();
               }
               else if (col == selCol && row < selRow)
               {
                  onUp();
               }
               else if (col == selCol && row > selRow)
               {
                  onDown();
               }
               break;
            default:
               break;
         }
      }
      result = true;
      return result;
   }

   /**
    * Advances the screen on confirm. It toggles between cursor movement and direction choice,
    * closes the bonus popup, starts play from the goals board, or leaves a finished round.
    */
   @Override
   final void onConfirm()
   {
      switch (state)
      {
         case 0:
            state = 1;
            updateCursorArrows();
            break;
         case 1:
            state = 0;
            updateCursorArrows();
            break;
         // state is set to 7 before setupBoard so that its layoutGoals call places the rows inside
         // the board.
         case 6:
            GameView.sceneManager.removeLayer(popup);
            popup.clear();
            popup = null;
            GameView.sceneManager.leftLayer = null;
            GameView.sceneManager.rightLayer = null;
            leftButton.reset(0, 0);
            GameView.bonusUnlocked = false;
            state = 7;
            setupBoard();
            break;
         // The board is removed and titleLabel and boardPanel are nulled, so state becomes 0
         // before layoutGoals, which would otherwise read them. Direction keys and back now route
         // to this screen, and the timer starts.
         case 7:
            GameView.sceneManager.removeLayer(boardPanel);
            GameView.sceneManager.removeLayer(boardBorder);
            GameView.sceneManager.removeLayer(titleLabel);
            boardPanel.clear();
            boardPanel = null;
            boardBorder.clear();
            boardBorder = null;
            titleLabel.clear();
            titleLabel = null;
            leftButton.reset(0, 0);
            GameView.sceneManager.removeLayer(leftButton);
            GameView.sceneManager.addLayer(rightButton);
            GameView.sceneManager.upLayer = this;
            GameView.sceneManager.downLayer = this;
            GameView.sceneManager.leftLayer = this;
            GameView.sceneManager.rightLayer = this;
            GameView.sceneManager.backLayer = this;
            state = 0;
            layoutGoals();
            moveCursor(0, 0);
            inMenu = false;
            timeLeft = timeLimit * 1000;
            break;
         // Success advances the level and posts 38; failure posts 39.
         case 8:
            if (goalReached)
            {
               GameView.selectedTile.mode = 2;
               GameView.advanceLevel();
               GameView.postMessage(new Command((short) 38));
            }
            else
            {
               GameView.postMessage(new Command((short) 39));
            }
            break;
         default:
            break;
      }
   }

   @Override
   final void clear()
   {
      super.clear();
   }

   /**
    * Lays out the side or top bar and the board for the current orientation, then shifts every pet
    * by however far the board origin moved. It uses topBar, logo and header, which onShow creates,
    * so onShow must have run first.
    */
   @Override
   final void layout()
   {
      background.setWidth(GameView.screenWidth);
      background.setHeight(GameView.screenHeight);
      int ofx = x;
      int ofy = y;
      // Orientation 0 puts a bar across the top holding both meters and a horizontal timer bar,
      // and pushes the board below it. Otherwise a full-height side bar, slotsWidth + 2 wide,
      // stacks the meters, goals and a vertical timer bar, and the board is pushed to its right.
      if (GameView.orientation == 0)
      {
         centerOnScreen();
         topBar.setPosition(0, 0);
         topBar.setFrame(0, true);
         topBar.setWidth(GameView.screenWidth);
         topBar.setHeight(rightMeter.getHeight() + goalIcons[0].getHeight() + 3);
         leftMeter.setPosition(2, topBar.getHeight() / 2 - leftMeter.getHeight() / 2);
         rightMeter.setPosition(leftMeter.getX() + leftMeter.getWidth() + 2, topBar.getY() + 1);
         progressBar.setOrientation((byte) 0);
         progressBar.setPosition(rightMeter.getX() + rightMeter.getWidth() + 2,
                 rightMeter.getCenterY() - progressBar.getHeight() / 2);
         progressBar.setWidth(topBar.getWidth() - rightMeter.getWidth()
                 - leftMeter.getWidth() - 8);
         int fixminy = topBar.getY() + topBar.getHeight() + 2
                 + header.cornerTopLeft.getWidth();
         if (y < fixminy) y = fixminy;
      }
      else
      {
         centerOnScreen();
         topBar.setPosition(0, 0);
         topBar.setFrame(5, true);
         int slotsWidth = slots[0][0].getWidth() * 7 - slots[0][0].getWidth() / 2;
         topBar.setWidth(slotsWidth + 2);
         topBar.setHeight(GameView.screenHeight);
         leftMeter.setPosition(topBar.getWidth() / 2 - leftMeter.getWidth() / 2, 2);
         rightMeter.setPosition(topBar.getCenterX() - rightMeter.getWidth() / 2,
                 leftMeter.getY() + leftMeter.getHeight() + 2
                         + slots[0][0].getHeight() * 3 * goals.length + 1);
         progressBar.setOrientation((byte) 1);
         progressBar.setPosition(rightMeter.getCenterX() - progressBar.getWidth() / 2,
                 rightMeter.getY() + rightMeter.getHeight() + 1);
         progressBar.setHeight(topBar.getHeight() - progressBar.getY() - 4
                 - leftButton.getHeight());
         int fixminx = topBar.getX() + topBar.getWidth() + 2
                 + header.cornerTopLeft.getWidth();
         if (x < fixminx) x = fixminx;
      }
      logo.setWidth(width);
      logo.setHeight(height);
      logo.setPosition(x, y);
      header.setWidth(width);
      header.setHeight(height);
      header.setPosition(x, y);
      // The offset is taken before the loop because the loop variables x and y shadow the board
      // origin fields. For example, a board moved from y 40 to y 52 moves every pet down 12
      // pixels.
      ofx = x - ofx;
      ofy = y - ofy;
      for (int x = 0; x < 8; ++x)
         for (int y = 0; y < 8; ++y) cells[x][y].moveBy(ofx, ofy);
      if (boardPanel != null)
      {
         boardPanel.centerOnScreen();
         boardBorder.setPosition(boardPanel.getX(), boardPanel.getY());
         titleLabel.setPosition(boardPanel.getCenterX() - titleLabel.getWidth() / 2, boardPanel.getY());
      }
      layoutGoals();
      // The menu fills the screen minus margins of two panel corners at each side and two arrow
      // heights at the top and bottom.
      menu.setPosition(menu.panel.cornerTopLeft.getWidth() * 2,
              menu.prevArrow.getHeight() * 2);
      menu.setWidth(GameView.screenWidth - menu.panel.cornerTopLeft.getWidth() * 4);
      menu.setHeight(GameView.screenHeight - menu.prevArrow.getHeight() * 4);
      menu.resizeToFit();
      updateCursorArrows();

      leftButton.setPosition(0, GameView.screenHeight - leftButton.getHeight());
      rightButton.setPosition(GameView.screenWidth - rightButton.getWidth(),
              GameView.screenHeight - rightButton.getHeight());

   }

   /**
    * Select behaves exactly like confirm.
    */
   @Override
   final void onSelect()
   {
      onConfirm();
   }

   /**
    * Toggles the in-game menu. Opening it brings the menu to the front, adds the left soft key,
    * routes confirm, select, up and down to the menu, and sets inMenu, which pauses update and
    * touches. Closing hands confirm, select and every direction key back to this screen.
    */
   @Override
   final void onBack()
   {
      if (menu.isVisible())
      {
         menu.setVisible(false);
         GameView.sceneManager.removeLayer(leftButton);
         GameView.sceneManager.confirmLayer = this;
         GameView.sceneManager.selectLayer = this;
         GameView.sceneManager.upLayer = this;
         GameView.sceneManager.downLayer = this;
         GameView.sceneManager.leftLayer = this;
         GameView.sceneManager.rightLayer = this;
         inMenu = false;
      }
      else
      {
         GameView.sceneManager.moveLayerToFront(menu);
         menu.setVisible(true);
         GameView.sceneManager.addLayer(leftButton);
         GameView.sceneManager.confirmLayer = menu;
         GameView.sceneManager.selectLayer = menu;
         GameView.sceneManager.upLayer = menu;
         GameView.sceneManager.downLayer = menu;
         GameView.sceneManager.leftLayer = null;
         GameView.sceneManager.rightLayer = null;
         inMenu = true;
      }
   }

   /**
    * In state 0 the key moves the cursor and in state 1 it swaps in that direction; other states
    * ignore it. onRight, onUp and onDown follow the same pattern.
    */
   @Override
   final void onLeft()
   {
      switch (state)
      {
         case 0:
            moveCursor(-1, 0);
            break;
         case 1:
            trySwap(-1, 0);
            break;
         default:
            break;
      }
   }

   @Override
   final void onRight()
   {
      switch (state)
      {
         case 0:
            moveCursor(1, 0);
            break;
         case 1:
            trySwap(1, 0);
            break;
         default:
            break;
      }
   }

   @Override
   final void onUp()
   {
      switch (state)
      {
         case 0:
            moveCursor(0, -1);
            break;
         case 1:
            trySwap(0, -1);
            break;
         default:
            break;
      }
   }

   @Override
   final void onDown()
   {
      switch (state)
      {
         case 0:
            moveCursor(0, 1);
            break;
         case 1:
            trySwap(0, 1);
            break;
         default:
            break;
      }
   }
}

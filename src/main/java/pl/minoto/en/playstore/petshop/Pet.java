/*
 * Animates and moves one pet through a small state machine that update advances once per tick.
 * setState enters a state: it resets the frame and, for states 3 and 4, creates a hidden effect
 * sprite with a delay. update then cycles the frames in state 1, walks toward the setTarget point
 * in state 2 and drops back to state 0 on arrival, or plays the effect and an explosion bubble in
 * states 3 and 4 before entering state 5. The static walkingCount and effectCount are shared by
 * all pets. moveBy shifts the target and the attached sprites together with the pet, so the offset
 * to the target is preserved.
 */
package pl.minoto.en.playstore.petshop;

public final class Pet extends Widget {
    private TileAnimation game;
    /**
     * Raised on entering state 2 and lowered when update ends the walk.
     */
    public static byte walkingCount;
    /**
     * Raised when state 3 or 4 creates the effect sprite, and lowered when update removes that
     * sprite at timer 8.
     */
    public static byte effectCount;
    private short targetX;
    private short targetY;
    private byte frameIndex;
    /**
     * In states 3 and 4 it starts at -(randomInt(4) + 1) and counts up by one each tick. At 0 the
     * effect is shown, at 5 the pet hides, and at 8 the effect ends.
     */
    private byte stateTimer;
    byte state;
    private Sprite effect;
    private Sprite bubble;
    /**
     * Holds one frame sequence per kind, indexed first by kind and then by frameIndex, so kind
     * must be 0 to 7. Rows 0 to 5 have 22 entries and rows 6 and 7 have 12, with each frame
     * repeated for two ticks.
     */
    private static byte[][] frameTable;
    /**
     * Effect frames for state 3; update only reads indices 1 to 7.
     */
    private static byte[] effectFramesA;
    private static byte[] effectFramesB;
    /**
     * Pixels moved per tick on each axis. The first Pet constructed computes it and later pets
     * reuse it; 0 means it has not been set.
     */
    private static int walkSpeed;
    byte kind;

    static {
        frameTable = new byte[][]{{0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 3, 3, 2, 2, 1, 1, 0, 0, 0, 0, 0, 0}, {5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 8, 8, 7, 7, 6, 6, 5, 5, 5, 5, 5, 5}, {10, 10, 11, 11, 12, 12, 13, 13, 14, 14, 13, 13, 12, 12, 11, 11, 10, 10, 10, 10, 10, 10}, {15, 15, 16, 16, 17, 17, 18, 18, 19, 19, 18, 18, 17, 17, 16, 16, 15, 15, 15, 15, 15, 15}, {20, 20, 21, 21, 22, 22, 23, 23, 24, 24, 23, 23, 22, 22, 21, 21, 20, 20, 20, 20, 20, 20}, {25, 25, 26, 26, 27, 27, 28, 28, 29, 29, 28, 28, 27, 27, 26, 26, 25, 25, 25, 25, 25, 25}, {30, 30, 30, 30, 31, 31, 32, 32, 32, 32, 31, 31}, {30, 30, 30, 30, 33, 33, 34, 34, 34, 34, 33, 33}};
        effectFramesA = new byte[]{8, 9, 10, 11, 4, 5, 6, 7};
        effectFramesB = new byte[]{0, 1, 2, 3, 4, 5, 6, 7};
        walkSpeed = 0;
    }

    public Pet(TileAnimation game, int kind) {
        this.state = 0;
        this.game = game;
        this.width = game.getWidth();
        this.height = game.getHeight();
        this.kind = (byte) kind;
        if (walkSpeed == 0) {
            walkSpeed = GameView.byteForScreen(GameView.largePadding);
        }
    }

    /**
     * Doubles the value for kind 6, triples it for kind 7 and returns it unchanged otherwise; for
     * example, 5 becomes 10 or 15.
     */
    final int scaleByKind(int value) {
        if (this.kind == 6) {
            value *= 2;

        } else if (this.kind == 7) {

            value *= 3;
        }
        return value;
    }

    /**
     * Does nothing when the state is unchanged, so repeated calls neither reset the frame nor
     * raise a counter again. States 3 and 4 create an effect only when none exists, so effectCount
     * rises once per effect.
     */
    final void setState(byte newState) {
        if (this.state != newState) {
            this.state = newState;
            switch (this.state) {
                case 0:
                    this.frameIndex = 0;
                    this.invalidate();
                    break;
                case 1:
                    this.frameIndex = 0;
                    break;
                case 2:
                    this.setVisible(true);
                    walkingCount = (byte) (walkingCount + 1);
                    this.frameIndex = 0;
                    break;
                case 3:
                    this.frameIndex = 0;
                    if (this.effect == null) {
                        effectCount = (byte) (effectCount + 1);
                        this.stateTimer = (byte) (-GameView.randomInt(4) - 1);
                        this.effect = new Sprite(GameView.getSprite(GameView.matchEffect));
                        this.effect.setPosition(this.x, this.y);
                        this.effect.setVisible(false);
                        GameView.sceneManager.addLayer(this.effect);
                    }
                    break;
                case 4:
                    this.frameIndex = 0;
                    if (this.effect == null) {
                        effectCount = (byte) (effectCount + 1);
                        this.stateTimer = (byte) (-GameView.randomInt(4) - 1);
                        this.effect = new Sprite(GameView.getSprite(GameView.matchEffect));
                        this.effect.setPosition(this.x, this.y);
                        this.effect.setVisible(false);
                        GameView.sceneManager.addLayer(this.effect);
                    }
                    break;

            }
        }
    }

    @Override
    final void moveBy(int dx, int dy) {
        super.moveBy(dx, dy);
        if (this.effect != null) {
            this.effect.moveBy(dx, dy);
        }
        if (this.bubble != null) {
            this.bubble.moveBy(dx, dy);
        }
        // The target is stored as shorts, so the coordinates are cut to 16 bits.
        this.targetX = (short) (this.targetX + dx);
        this.targetY = (short) (this.targetY + dy);
    }

    /**
     * Clips drawing to the pet's rectangle and draws its kind's frame, then restores the saved
     * clip. The frame, direction and offset are set on the TileAnimation on every draw because
     * they are state held on that object.
     */
    @Override
    final void draw(DrawContext ctx) {
        int clipX = ctx.clipBounds.left;
        int clipY = ctx.clipBounds.top;
        int clipW = ctx.getClipWidth();
        int clipH = ctx.getClipHeight();
        ctx.intersectClip(this.x, this.y, this.width, this.height);
        this.game.setFrame(frameTable[this.kind][this.frameIndex]);
        this.game.direction = 0;
        this.game.setOffset(this.x, this.y);
        this.game.draw(ctx);
        ctx.clipTo(clipX, clipY, clipW, clipH);
    }

    /**
     * True for equal kinds or when either pet is kind 6 or 7. Kinds 2 and 6 pair; kinds 2 and 3 do
     * not.
     */
    final boolean canPair(Pet other) {
        return this.kind == other.kind || this.isGrown() || other.isGrown();
    }

    final boolean isGrown() {
        return this.kind == 6 || this.kind == 7;
    }

    final void setTarget(int targetX, int targetY) {
        this.targetX = (short) targetX;
        this.targetY = (short) targetY;
    }

    final boolean isEffectState() {
        return this.state == 3 || this.state == 4;
    }

    @Override
    final void update() {
        // Nothing moves while GemBoardScreen.inMenu is set. After game over, the bubble still
        // advances and is removed, but the state machine stops.
        if (GemBoardScreen.inMenu) {
            return;
        }
        if (this.bubble != null) {
            // The bubble advances one frame per tick and is removed from the layers after frame 7.
            if (this.bubble.frame < 7) {
                this.bubble.setFrameIndex(this.bubble.frame + 1);
            } else {
                GameView.sceneManager.removeLayer(this.bubble);
                this.bubble.clear();
                this.bubble = null;
            }
        }
        if (GemBoardScreen.gameOver) {
            return;
        }
        switch (this.state) {
            case 0:
                if (this.isGrown()) {
                    // Assigned directly, bypassing setState, so a grown idle pet starts cycling
                    // its frames on the next tick.
                    this.state = 1;
                }
                return;
            case 1:
                this.frameIndex = (byte) (this.frameIndex + 1);
                // Wraps at the row length, so kinds 6 and 7 cycle through 12 entries and the other
                // kinds through 22.
                if (this.frameIndex == frameTable[this.kind].length) {
                    this.frameIndex = 0;
                }
                this.invalidate();
                return;
            case 2:
                // Each axis moves up to walkSpeed toward the target and is clamped so it never
                // overshoots; x 100 with target 104 and speed 6 gives 104. The walk ends on the
                // first tick with no movement, one tick after the pet reaches the target.
                int newX = this.x;
                int newY = this.y;
                int speed = walkSpeed;
                if (this.x < this.targetX) {
                    newX += speed;
                    if (newX > this.targetX) {
                        newX = this.targetX;
                    }
                } else if (this.x > this.targetX) {
                    newX -= speed;
                    if (newX < this.targetX) {
                        newX = this.targetX;
                    }
                }
                if (this.y < this.targetY) {
                    newY += speed;
                    if (newY > this.targetY) {
                        newY = this.targetY;
                    }
                } else if (this.y > this.targetY) {
                    newY -= speed;
                    if (newY < this.targetY) {
                        newY = this.targetY;
                    }
                }
                if (this.x == newX && this.y == newY) {
                    this.setState((byte) 0);
                    walkingCount = (byte) (walkingCount - 1);
                } else {
                    this.setPosition(newX, newY);
                }
                return;
            case 3:
                // Starting from -3, the ticks give -2, -1 and then 0, which shows the effect.
                // Values 1 to 7 pick effect frames, 5 also hides the pet and spawns the bubble,
                // and 8 removes the effect and enters state 5. update has no case for state 5, so
                // the pet stays there until setState is called again.
                this.stateTimer = (byte) (this.stateTimer + 1);
                if (this.stateTimer == 0) {
                    this.effect.setVisible(true);
                }
                if (this.stateTimer > 0 && this.stateTimer < 8) {
                    this.effect.setFrameIndex(effectFramesA[this.stateTimer]);
                }
                if (this.stateTimer == 5) {
                    this.setVisible(false);
                    if (this.bubble == null) {
                        this.bubble = new Sprite(GameView.getSprite(GameView.explosion));
                        // Centres the bubble on the pet plus an offset on each axis of up to
                        // byteForScreen(smallGap) in size. Java's % keeps the sign of the
                        // dividend, so a negative nextRandom gives a negative offset.
                        this.bubble.setPosition(this.x + this.width / 2 - this.bubble.getWidth() / 2 + GameView.nextRandom() % GameView.byteForScreen(GameView.smallGap), this.y + this.height / 2 - this.bubble.getHeight() / 2 + GameView.nextRandom() % GameView.byteForScreen(GameView.smallGap));
                        GameView.sceneManager.addLayer(this.bubble);
                    }
                }
                if (this.stateTimer == 8) {
                    GameView.sceneManager.removeLayer(this.effect);
                    this.effect.clear();
                    this.effect = null;
                    this.setState((byte) 5);
                    effectCount = (byte) (effectCount - 1);
                }
                return;
            case 4:
                // Follows the same timeline as state 3, but with effectFramesB and a bubble offset
                // under 10 in size.
                this.stateTimer = (byte) (this.stateTimer + 1);
                if (this.stateTimer == 0) {
                    this.effect.setVisible(true);
                }
                if (this.stateTimer > 0 && this.stateTimer < 8) {
                    this.effect.setFrameIndex(effectFramesB[this.stateTimer]);
                }
                if (this.stateTimer == 5) {
                    this.setVisible(false);
                    if (this.bubble == null) {
                        this.bubble = new Sprite(GameView.getSprite(GameView.explosion));
                        this.bubble.setPosition(this.x + this.width / 2 - this.bubble.getWidth() / 2 + GameView.nextRandom() % 10, this.y + this.height / 2 - this.bubble.getHeight() / 2 + GameView.nextRandom() % 10);
                        GameView.sceneManager.addLayer(this.bubble);
                    }
                }
                if (this.stateTimer == 8) {
                    GameView.sceneManager.removeLayer(this.effect);
                    this.effect.clear();
                    this.effect = null;
                    this.setState((byte) 5);
                    effectCount = (byte) (effectCount - 1);
                }
                break;
        }
    }

    @Override
    final void clear() {
        super.clear();
        this.game = null;
    }

}

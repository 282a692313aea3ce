/*
 * A sprite button that flips between two looks and two commands each time it is confirmed. While
 * toggled, draw uses frame 7 with direction 0; otherwise it uses the inherited frame and
 * direction. onConfirm flips the flag first, posts activeCommand when the button turns on or the
 * inherited command when it turns off, and then invalidates so the new look is redrawn.
 */
package pl.minoto.en.playstore.petshop;

public final class ToggleButton extends AnimatedSprite {
    private boolean toggled;
    private int frameIndex2 = 7;
    private int frameOffset2 = 0;
    private Command activeCommand;

    public ToggleButton(TileAnimation spriteSheet, int startX, int startY, int endX, int endY,
                        Command inactiveCommand, Command activeCommand, boolean initialState) {
        super(spriteSheet, 8, 0);
        this.command = inactiveCommand;
        this.activeCommand = activeCommand;
        this.toggled = initialState;
    }

    @Override
    public final void draw(DrawContext ctx) {
        if (this.toggled) {
            sprite.setFrame(this.frameIndex2);
            sprite.direction = this.frameOffset2;
            sprite.setOffset(this.x, this.y);
            sprite.draw(ctx);
        } else {
            sprite.setFrame(this.frameIndex);
            sprite.direction = this.frameOffset;
            sprite.setOffset(this.x, this.y);
            sprite.draw(ctx);
        }
    }

    @Override
    final void onConfirm() {
        this.toggled = !this.toggled;
        GameView.postMessage(this.toggled ? this.activeCommand : this.command);
        this.invalidate();
    }

    @Override
    final void clear() {
        super.clear();
        this.activeCommand = null;
    }
}

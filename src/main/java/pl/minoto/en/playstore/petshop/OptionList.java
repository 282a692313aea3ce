/*
 * Wraps a text into lines for a given width and draws them one line per font height, clipped to
 * its own bounds. An optional background sprite follows the list's position, size, visibility and
 * layer. setText measures the lines and sets width and height, so draw and setWidth rely on it
 * having run; the constructor runs it at screen width.
 */
package pl.minoto.en.playstore.petshop;

import java.util.Vector;

public final class OptionList extends Widget {

	/** Text to display in menu option. */
	private String text;
	private Vector optionCaptions;
	
	private int spacing = 5;
	private int fontIndex = GameView.fontSprite;
	/** Alignment of text. */
	int alignment = 17;
	/** Optional frame drawn behind the text. */
	private Sprite indicator;
	
	
	public OptionList(String text) {
		this(text, GameView.screenWidth); 
	}
	
	
	private OptionList(String text, int screenWidth) {
		setText(text, screenWidth);
	}
	
	/**
	 * Keeps the indicator a little larger than the text: it starts 3 pixels left and 1 up and is 5
	 * wider and 2 taller.
	 */
	private void layoutIndicator() {
		if(indicator != null) {
			indicator.setPosition(x - 3, y - 1);
			indicator.setWidth(width + 5);
			indicator.setHeight(height + 2);
		}
	}
	
	final void onShow() {
		if(indicator != null) {
			// The indicator is inserted before this list so it draws behind the text.
			GameView.sceneManager.insertLayerBefore(this, indicator);
		}
	}
	
	
	final void setText(String text, int width) {
		this.text = text;
		invalidate();
		
		Strings font = GameView.getSpriteFrame(fontIndex);
		optionCaptions = font.wrapText(text, width);
		
		// A single line is measured as the whole text. Several lines take the widest line, and the
		// height is line height times line count; for example, 3 lines of a 12 pixel font give 36.
		if(optionCaptions.size() == 1) {
			this.width = font.getTextWidth(text);
			height = font.sprite.getHeight();
		}
		else {
			this.width = 0;
			for(int i=0; i<optionCaptions.size(); i++) {
				int size = font.getTextWidth((String) optionCaptions.elementAt(i));
				if(size > this.width) {
					this.width = size;
				}
			}
			height = font.sprite.getHeight() * optionCaptions.size();
		}
		
		invalidate();
	}
	

	public final void update() {
	}
	

	public final void draw(DrawContext g) {
		Strings font = GameView.getSpriteFrame(fontIndex);
		int lineHeight = font.sprite.getHeight();
		int yPos = y;
		int xPivot = x + (width)/2;
		// Anchor x for the text: 4 - left edge, 1 - center, 8 - right edge.
		if ((alignment & 4) != 0) {
            xPivot = x;
        } else if ((alignment & 1) != 0) {
			xPivot = x + (width)/2;
        } else if ((alignment & 8) != 0) {
        	xPivot = x + width;
        }

		// The current clip is saved and restored after drawing, so narrowing it to this list does
		// not affect later layers.
		int prevClipX = g.clipBounds.left;
		int prevClipY = g.clipBounds.top;
		int prevClipWidth = g.getClipWidth();
		int prevClipHeight = g.getClipHeight();

		g.intersectClip(x, y, width, height);
		
		for(int i=0; i<optionCaptions.size(); ++i) {
			font.drawString((String) optionCaptions.elementAt(i), xPivot, yPos, alignment, g);
			yPos += lineHeight; 
		}

		g.clipTo(prevClipX, prevClipY, prevClipWidth, prevClipHeight);
	} 
	
	
	final void setVisible(boolean visible) {
		super.setVisible(visible);
		if(indicator != null) {
			indicator.setVisible(visible);
		}
	}
	
	final void setWidth(int width) {
		// A new width re-wraps the text, which can change the height, so the indicator is laid out
		// again.
		setText(text, width);
		layoutIndicator();
	}
	
	final void setPosition(int x, int y) {
		super.setPosition(x, y);
		layoutIndicator();
	}
	
	
	final void onHide() {
		if(indicator != null) {
			GameView.sceneManager.removeLayer(indicator);
		}
	}
	
	
	final void setFontIndex(int index) {
		this.fontIndex = index;
		invalidate();
	}
	
	final void clear() {
		super.clear();
		optionCaptions = null;
		text = null;
	}


	final void createIndicator() {
		indicator = new Sprite(GameView.getSprite(GameView.hudBgTile));
		layoutIndicator();
	}
	
}

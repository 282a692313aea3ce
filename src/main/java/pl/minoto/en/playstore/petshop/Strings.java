package pl.minoto.en.playstore.petshop;

import android.graphics.Paint;

import java.io.InputStreamReader;
import java.util.Properties;
import java.util.Vector;

/**
 * Game texts and the font that draws them. The texts of each language are the raw resource
 * "lang" + language, read when GameView.language names another one than the one held.
 * Text is drawn with Android's default typeface at the height of the font sheet's frame.
 */
public final class Strings {
	private static Properties texts;
	private static byte textsLanguage;

	TileAnimation sprite;
	private Paint paint;

	public Strings(TileAnimation sprite) {
		this.sprite = sprite;
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// The text is 4/5 of the frame height; for example, a 20-pixel frame gives 16-pixel text.
		paint.setTextSize(sprite.getHeight() * 4 / 5);
	}

	static String get(int id) {
		// Only one language's table is held; changing GameView.language reloads it on the next
		// call.
		if (texts == null || textsLanguage != GameView.language) {
			Properties table = new Properties();
			try {
				int resId = GameView.resources.getIdentifier("lang" + GameView.language, "raw", "pl.minoto.en.playstore.petshop");
				InputStreamReader reader = new InputStreamReader(GameView.resources.openRawResource(resId), "UTF-8");
				table.load(reader);
				reader.close();
			} catch (Exception ex) {
			}
			// After a failure the table holds whatever loaded before it, possibly nothing, and is
			// still cached for this language.
			texts = table;
			textsLanguage = GameView.language;
		}
		// A missing id yields "", never null.
		return texts.getProperty(String.valueOf(id), "");
	}

	final int getTextWidth(String s) {
		return (int) paint.measureText(s);
	}

	/**
	 * Lines break at "\n" and wrap at spaces; a word wider than the width stays on its own line.
	 */
	final Vector wrapText(String text, int width) {
		Vector lines = new Vector();
		// The limit of -1 keeps trailing empty paragraphs, so "a\n" gives two lines, the second
		// empty.
		String[] paragraphs = text.split("\n", -1);
		for (int i = 0; i < paragraphs.length; i++) {
			String[] words = paragraphs[i].split(" ");
			String line = "";
			for (int j = 0; j < words.length; j++) {
				String longer = line.length() == 0 ? words[j] : line + " " + words[j];
				// The first word of a line is always taken, so a word wider than width never
				// produces an empty line.
				if (line.length() > 0 && getTextWidth(longer) > width) {
					lines.addElement(line);
					line = words[j];
				} else {
					line = longer;
				}
			}
			lines.addElement(line);
		}
		return lines;
	}

	/**
	 * Anchors: 17 centred, 20 left, 24 right, each at the top; the selected-row font, font2, is
	 * red and the other dark.
	 */
	final void drawString(String s, int x, int y, int anchor, DrawContext g) {
		// Bit 1 centres and bit 8 right-aligns; 17 is 16|1, 24 is 16|8, and 20 has neither bit, so
		// it stays left-aligned.
		if ((anchor & 1) != 0) {
			x -= getTextWidth(s) / 2;
		} else if ((anchor & 8) != 0) {
			x -= getTextWidth(s);
		}
		paint.setColor(this == GameView.getSpriteFrame(GameView.font2Sprite) ? 0xFFB00000 : 0xFF202020);
		// drawText places the baseline at y; ascent is negative, so subtracting it makes y the top
		// of the text.
		g.canvas.drawText(s, x, y - paint.ascent(), paint);
	}
}

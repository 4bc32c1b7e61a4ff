/*
 * Turns subtitle lines into a transparent ABGR image of white text with a one-pixel black outline,
 * sized to the text plus a border. renderSubtitle measures on a throwaway 1x1 image and asks
 * getLayouts to wrap each line to the given width, using a font scaled from that width. It then
 * has getDimension total the wrapped lines' bounds and draws the lines bottom-up onto a new image.
 * The chosen font family and the system font list are cached in fields after first use.
 */
package com.galnelor.air.video.common.subtitle.renderer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Renders the subtitle. Draws white characters with black shadow.
 *
 */
public class SubtitleRenderer {
	/**
	 * Both the measuring and the drawing graphics get these same hints, so the FontRenderContext
	 * used to wrap lines matches the one used to draw them.
	 */
	private Graphics2D createGraphics2D(BufferedImage image) {
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		return g;
	}

	private String fontFamilyName = null;
	private int fontSize = 100;

	public void setFontFamilyName(String fontFamilyName) {
		this.fontFamilyName = fontFamilyName;
	}

	public void setFontSize(int fontSize) {
		this.fontSize = fontSize;
	}

	private String searchCaseInsensitive(List<String> strings, String searched) {
		for (String s : strings)
			if (s.equalsIgnoreCase(searched))
				return s;
		return null;
	}

	public String getFontFamilyName() {
		// Picks the first of four preferred families that is installed, matched
		// case-insensitively, else the first installed family, and stores it so later calls skip
		// the search.
		if (fontFamilyName == null) {
			List<String> available = getAvailableFontFamilyNames();
			String name = searchCaseInsensitive(available, "Lucida Grande");
			if (name == null)
				name = searchCaseInsensitive(available, "Tahoma");
			if (name == null)
				name = searchCaseInsensitive(available, "Verdana");
			if (name == null)
				name = searchCaseInsensitive(available, "Arial");
			if (name == null)
				name = available.iterator().next();
			fontFamilyName = name;
		}
		return fontFamilyName;
	}

	private List<String> fontFamilyNames = null;

	public List<String> getAvailableFontFamilyNames() {
		if (fontFamilyNames == null) {
			fontFamilyNames = Arrays.asList(GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames());
		}
		return fontFamilyNames;
	}

	private float getFontZoom() {
		return fontSize / 100.0f;
	}

	public List<TextLayout> getLayouts(List<AttributedString> text, float wrappingWidth, FontRenderContext context) {
		List<TextLayout> res = new ArrayList<TextLayout>();
		for (AttributedString attributed : text) {
			AttributedCharacterIterator characterIterator = attributed.getIterator();
			if (characterIterator.getBeginIndex() == characterIterator.getEndIndex()) {
				// ignore empty lines
				continue;
			}
			AttributedString s = new AttributedString(characterIterator);
			s.addAttribute(TextAttribute.FAMILY, getFontFamilyName());
			// Font size is a 31st of the wrapping width scaled by the fontSize percentage: width
			// 620 at fontSize 100 gives 20, at 150 gives 30.
			s.addAttribute(TextAttribute.SIZE, new Float(((double) wrappingWidth / 31) * getFontZoom()));
			s.addAttribute(TextAttribute.RUN_DIRECTION, TextAttribute.RUN_DIRECTION_LTR);

			LineBreakMeasurer measurer = new LineBreakMeasurer(s.getIterator(), context);
			// One source line may break into several layouts, none wider than wrappingWidth;
			// nextLayout returns null once the text is used up.
			while (true) {
				TextLayout layout = measurer.nextLayout(wrappingWidth);
				if (layout != null)
					res.add(layout);
				else
					break;
			}
		}
		return res;
	}

	private static final int BORDER_HORIZONTAL = 5;
	private static final int BORDER_VERTICAL = 5;
	private static final int PADDING = BORDER_VERTICAL;

	/**
	 * Width is the widest line's bounds and height the sum of line heights with PADDING between
	 * lines, so two 20-pixel lines give 45; fractions are truncated per line.
	 */
	private Dimension getDimension(List<TextLayout> layouts, FontRenderContext context) {
		int maxWidth = 0;
		int height = 0;
		for (TextLayout layout : layouts) {
			Rectangle2D pixelBounds = layout.getBounds();
			if (maxWidth < (int) pixelBounds.getWidth())
				maxWidth = (int) pixelBounds.getWidth();
			if (height > 0)
				height += PADDING;
			height += (int) pixelBounds.getHeight();
		}
		return new Dimension(maxWidth, height);
	}

	private void draw(Graphics2D g, TextLayout layout, int x, int y, int height) {
		// draw borders
		g.setColor(Color.BLACK);
		// The four diagonal one-pixel offsets in black form the outline and the white pass after
		// them covers the centre; y counts up from the image bottom, hence height - y.
		layout.draw(g, x - 1, height - y - 1);
		layout.draw(g, x - 1, height - y + 1);
		layout.draw(g, x + 1, height - y - 1);
		layout.draw(g, x + 1, height - y + 1);
		// draw text
		g.setColor(Color.WHITE);
		layout.draw(g, x, height - y);
	}

	/**
	 * Returns null when every line is empty; otherwise the image is the text size plus the border
	 * on each side.
	 */
	public BufferedImage renderSubtitle(List<AttributedString> text, int wrappingWidth) {
		BufferedImage tmp = new BufferedImage(1, 1, BufferedImage.TYPE_4BYTE_ABGR);
		Graphics2D tmpGraphics = createGraphics2D(tmp);
		List<TextLayout> layouts = getLayouts(text, wrappingWidth, tmpGraphics.getFontRenderContext());
		if (layouts.isEmpty())
			return null; // nothing to draw, the server then sends no overlay
		Dimension dimension = getDimension(layouts, tmpGraphics.getFontRenderContext());
		BufferedImage res = new BufferedImage(BORDER_HORIZONTAL * 2 + dimension.width, BORDER_VERTICAL * 2 + dimension.height, BufferedImage.TYPE_4BYTE_ABGR);
		Graphics2D g = createGraphics2D(res);

		int y = PADDING;
		// y counts distance from the image bottom, so reversing puts the last line at the bottom
		// and stacks earlier lines above it.
		Collections.reverse(layouts);

		for (TextLayout layout : layouts) {
			Rectangle2D pixelBounds = layout.getBounds();
			// Centres the line in the text area: max width 200 and line width 100 give 100 - 50 +
			// 5 = 55.
			int x = dimension.width / 2 - (int) pixelBounds.getWidth() / 2 + BORDER_HORIZONTAL;
			// baseline above the border and this line's descent, counted from the image bottom
			draw(g, layout, x, y + (int) pixelBounds.getMaxY(), dimension.height + BORDER_VERTICAL * 2);
			y += PADDING;
			y += (int) pixelBounds.getHeight();
		}

		// dispose resources
		g.dispose();
		tmpGraphics.dispose();

		return res;
	}
}

/*
 * Wraps an Image with a source offset (anchorX, anchorY), a size and a drawRegion transform, so
 * one image can serve many cells. A sprite is built from image bytes, from a packed resource name,
 * from a region of another sprite or from another sprite with a transform. split cuts equal cells
 * that share the image. Drawing clips to the cell for untransformed sprites and uses drawRegion
 * for transformed ones.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
	// drawRegion transform; values of 4 and above swap width and height
	private int transform;

	public Image image;

	public int anchorX;

	public int anchorY;

	public int width;

	public int height;

	/**
	 * Shares src's image. anchorX and anchorY give this cell's origin inside that image.
	 */
	public Sprite(Sprite src, int anchorX, int anchorY, int width, int height) {
		transform = 0;
		image = src.image;
		this.width = width;
		this.height = height;
		this.anchorX = anchorX;
		this.anchorY = anchorY;
	}

	/**
	 * If decoding fails, image stays null and width and height stay 0.
	 */
	public Sprite(byte[] data) {
		transform = 0;
		try {
			image = Image.createImage(data, 0, data.length);
			width = (short) image.getWidth();
			height = (short) image.getHeight();
		} catch (Exception ex) {
		}
	}

	/**
	 * Transforms 4 and above swap the size: a 10 by 20 source becomes 20 by 10.
	 */
	public Sprite(Sprite src, int transform) {
		image = src.image;
		anchorX = src.anchorX;
		anchorY = src.anchorY;
		this.transform = transform;

		if (transform >= 4) {
			width = src.height;
			height = src.width;
		} else {
			width = src.width;
			height = src.height;
		}
	}

	/**
	 * Unlike the byte constructor, this one lets load and decode failures propagate.
	 */
	public Sprite(String name) {
		transform = 0;
		byte[] bytes = Engine.loadPackedByName(name);
		image = Image.createImage(bytes, 0, bytes.length);
		width = image.getWidth();
		height = image.getHeight();
	}

	public final void draw(Graphics graphics, int x, int y) {
		if (transform != 0) {
			drawAnchored(graphics, x, y, 20);
			return;
		}

		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();

		// Clipping to the cell and then shifting the image by the anchor shows only this cell's
		// part of a shared image.
		graphics.clipRect(x, y, width, height);
		graphics.drawImage(image, x - anchorX, y - anchorY, 20);
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	public final void drawAnchored(Graphics graphics, int x, int y, int anchor) {
		if (transform != 0) {
			// The region is the cell at anchorX/anchorY of the shared image.
			if (transform < 4) {
				graphics.drawRegion(image, anchorX, anchorY, width, height,
						transform, x, y, anchor);
				return;
			}

			// drawRegion takes the source size, so the swapped width and height are swapped back
			// here.
			graphics.drawRegion(image, anchorX, anchorY, height, width, transform,
					x, y, anchor);
		} else {
			int clipX = graphics.getClipX();
			int clipY = graphics.getClipY();
			int clipWidth = graphics.getClipWidth();
			int clipHeight = graphics.getClipHeight();

			graphics.clipRect(x, y, width, height);
			graphics.drawImage(image, x - anchorX, y - anchorY, anchor);
			// The caller's clip is restored afterwards.
			graphics.setClip(clipX, clipY, clipWidth, clipHeight);
		}
	}

	/**
	 * Cuts the sprite into parts equal columns; rows works out to 1 for any non-zero height.
	 * Example: width 30 and parts 3 give cells 10 wide at anchorX, anchorX + 10 and anchorX + 20.
	 * Pixels left over from an uneven division are dropped.
	 */
	public final Sprite[] split(int parts) {
		int cellWidth = width / parts;
		int cellHeight = height;
		int cols = parts;
		int rows = height / cellHeight;
		Sprite[] cells = new Sprite[cols * rows];

		int index = 0;
		for (int row = 0; row < rows; ++row) {
			for (int col = 0; col < cols; ++col) {
				cells[index++] = new Sprite(this, anchorX + col * cellWidth, anchorY + row
						* cellHeight, cellWidth, cellHeight);
			}
		}

		return cells;
	}
}

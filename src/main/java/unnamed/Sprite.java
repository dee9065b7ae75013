/*
 * Sprite plays two roles: a sheet that holds an image plus frame geometry (built by the first two
 * constructors), and a game entity (built by the third) that stores a sheet in `sheet` and draws
 * through the sheet's drawFrame. Each game tick, update dispatches on kind: kind 0 goes to
 * updateAnimation, kind 1 to updateAI, and the other kinds run updateMovement plus a lifetime
 * countdown kept in mode. Walking and attacking swap the frames array through setDirection,
 * startAttack and setFrames, which always restart at frame 0. Collision and level bounds come from
 * the shared Game.instance, and all kind-7 sprites share the static swayOffset.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite
{
	public boolean alive = true;
	public boolean visible = true;
	/**
	 * Movement accumulator: updateMovement adds one per call, turns it into a distance through
	 * speedFactor, and clears it once a step is taken; setDirection also clears it.
	 */
	public byte tickCount;
	public Image spriteImage;
	public boolean inAction;
	/**
	 * For entities this is the position. For a grid sheet from the second constructor it is the
	 * frame width, and posY is the frame height; a tile-table sheet stores tileH in posY.
	 */
	public short posX;
	public short posY;
	/**
	 * For entities this is the index into frames. A grid sheet reuses it for the number of frame
	 * columns, which is the divisor drawFrame uses.
	 */
	public byte frameIndex;
	public byte[] frames;
	public byte[] frameFlags;
	public short speedX;
	public short speedY;
	public byte direction;
	public boolean moving;
	public short cooldown;
	public byte offsetX;
	public byte offsetY;
	public byte width;
	public byte height;
	public byte kind;
	public boolean dirty;
	public byte team;
	public byte speedFactor;
	public short unitSpeed;
	public Sprite target;
	public byte slotKey;
	public boolean aggressive;
	public byte ticks;
	private String text;
	public int textColor;
	public long stateStartTime = -1;
	public Sprite sheet;
	public byte typeIndex;
	/**
	 * -1 means no respawn is pending; updateAnimation compares the elapsed milliseconds against
	 * respawnDelay.
	 */
	public long respawnStart = -1;
	public long respawnDelay = 0;
	public boolean pendingUpdate;
	public short spawnDelay;
	/**
	 * claimSlot treats -1 as an empty entry and fills entries from the front.
	 */
	public byte[] slots;
	/**
	 * Kinds 3 to 8 use this as the number of frame-cycle wraparounds left before the sprite dies.
	 * Kinds 0 and 1 use it to choose the AI strategy: 1 and 3 choose tiles from distanceMap, and 2
	 * never walks.
	 */
	public byte mode;
	public long lastActionTime = 0;
	public short lastX;
	public byte prevFrame = -1;

	public short[] frameData;
	public short[] tileOffsets;
	public byte[] tileYs;
	public short[] tileWidths;
	public short tileHeight;
	/**
	 * 3 selects the tile-table drawing path in drawFrame; any other value uses the fixed-size grid
	 * path.
	 */
	public int renderMode = -1;

	public boolean mirrored;
	public short animStep;
	public static byte tick = 0;
	/**
	 * Shared by every kind-7 sprite, so each render of any of them moves the common sway by one
	 * pixel.
	 */
	private static byte swayOffset = 0;

	/**
	 * Builds a tile-table sheet whose frames have their own x offset, y offset and width, with one
	 * shared height. Storing tileH in posY lets getSpriteHeight read it the same way it reads a
	 * grid sheet.
	 */
	public Sprite(Image spriteImage, short[] tileOffsets, byte[] tileYs, short[] tileWidths, byte tileH, byte[] frameFlags, byte mode, boolean[] flags)
	{
		this.renderMode = mode;
		this.spriteImage = spriteImage;
		this.tileOffsets = tileOffsets;
		this.tileYs = tileYs;
		this.tileWidths = tileWidths;
		this.tileHeight = tileH;
		this.frameIndex = 0;
		this.posX = 0;
		this.posY = tileH;
		this.speedX = 0;
		this.speedY = 0;
		this.frameFlags = frameFlags;
	}

	/**
	 * Builds a grid sheet of equal-sized frames. When the image is null, the column count stays 0.
	 */
	public Sprite(Image image, short frameWidth, short frameHeight, short[] frameData, byte mode, boolean[] flags)
	{
		this.renderMode = mode;
		this.spriteImage = image;
		this.posX = frameWidth;
		this.posY = frameHeight;
		if (this.spriteImage != null)
		{
			// number of frame columns in the sheet
			this.frameIndex = (byte) (this.spriteImage.getWidth() / this.posX);
		}
		this.speedX = 0;
		this.speedY = 0;
		this.frameData = frameData;
	}

	/**
	 * Kind 6 carries a text string; every other kind takes data as the sheet it draws from.
	 */
	public Sprite(byte kind, Object data)
	{
		this.kind = kind;
		if (this.kind == 6)
		{
			this.text = (String) data;
			this.width = (byte) GameScreen.menuFont.stringWidth(this.text);
			this.height = (byte) GameScreen.menuFont.getHeight();
		}
		else
		{
			this.sheet = (Sprite) data;
		}
		this.posX = 0;
		this.posY = 0;
		this.offsetX = 0;
		this.offsetY = 0;
		// This must come after sheet is assigned, because getSpriteWidth reads it; frames is still
		// null here, so tile-table sheets report tileWidths[0]. The width is stored as a byte, so
		// getSpriteWidth masks kind-6 widths with 255 to read back values up to 255.
		this.width = (byte) this.getSpriteWidth();
		this.height = (byte) this.getSpriteHeight();
		this.speedX = 0;
		this.speedY = 0;
	}

	/**
	 * Returns false as soon as other's slotKey is found, otherwise writes the key into the first
	 * -1 entry and returns true; a full array returns false.
	 */
	public boolean claimSlot(Sprite other)
	{
		for (int i = 0; i < this.slots.length; ++i)
		{
			if (this.slots[i] == other.slotKey)
			{
				return false;
			}
			if (this.slots[i] == -1)
			{
				this.slots[i] = other.slotKey;
				return true;
			}
		}
		return false;
	}

	/**
	 * The test includes edges, so boxes that only touch still count as overlapping.
	 */
	private boolean overlapsRect(int rx, int ry, int rw, int rh)
	{
		int left = this.posX + this.offsetX;
		int right = left + this.width;
		int top = this.posY + this.offsetY;
		int bottom = top + this.height;
		// Hero and monsters test only a half-edge on their facing side. For a box spanning x
		// 10..30 and y 0..20, direction 0 gives the top line y=0 for x 20..30, and direction 2
		// gives the bottom line y=20 for x 10..20.
		if (this.kind == 0 || this.kind == 1)
		{
			switch (this.direction)
			{
			case 0:
				bottom = top;
				left = (left + right) / 2;
				break;
			case 1:
				top = bottom;
				left = (left + right) / 2;
				break;
			case 2:
				top = bottom;
				right = (left + right) / 2;
				break;
			case 3:
				bottom = top;
				right = (left + right) / 2;
				break;
			}
		}
		if (bottom < ry || top > ry + rh || right < rx || left > rx + rw)
		{
			return false;
		}
		return true;
	}

	public final boolean overlapsEncoded(byte[] data, boolean teamCheck)
	{
		int type = data[1];
		if (this.alive && type != 0)
		{
			int tx = Game.readShort(data, 4);
			// Record layout: byte 1 is the type (0 means no hit), bytes 4-5 are x and 6-7 are y,
			// byte 8 is the width, and byte 9 shifts the tile-high box down from y.
			int ty = Game.readShort(data, 6) + data[9] - Game.instance.tileHeight;
			return this.overlapsRect(tx, ty, data[8], Game.instance.tileHeight);
		}
		return false;
	}

	public final boolean overlapsSprite(Sprite other, boolean teamCheck)
	{
		if (!this.alive || !other.alive)
		{
			return false;
		}
		int rx = other.posX + other.offsetX;
		int ry = other.posY + other.offsetY;
		return this.overlapsRect(rx, ry, other.width, other.height);
	}

	public void setHitBox(int offX, int offY, int width, int height)
	{
		this.offsetX = (byte) offX;
		this.offsetY = (byte) offY;
		this.width = (byte) width;
		this.height = (byte) height;
	}

	public void drawFrame(Graphics graphics, int frameIndex, int screenX, int screenY)
	{
		if (this.renderMode != 3)
		{
			// The high byte of a frameData entry is the frame number, and a nonzero value in its
			// low three bits selects mirroring. Here frameIndex holds the column count, so frame 7
			// on a 6-column sheet gives tileRow 1 (vertical step) and tileColumn 1 (horizontal
			// step).
			byte frame = (byte) (this.frameData[frameIndex] >> 8);
			int tileRow = frame / this.frameIndex;
			int tileColumn = frame % this.frameIndex;
			int oldClipX = graphics.getClipX();
			int oldClipY = graphics.getClipY();
			int oldClipW = graphics.getClipWidth();
			int oldClipH = graphics.getClipHeight();
			if ((this.frameData[frameIndex] & 7) != 0)
			{
				// mirrored: draw one pixel column at a time
				for (int px = 0; px < this.posX; ++px)
				{
					// Each one-pixel column px shows source column posX-1-px of the frame, which
					// flips it horizontally; with posX 16, screen column 0 shows source column 15.
					graphics.setClip(screenX + px, screenY, 1, this.posY);
					graphics.drawImage(this.spriteImage, screenX + px - this.posX * tileColumn - (this.posX - px) + 1, screenY - this.posY * tileRow, Graphics.TOP | Graphics.LEFT);
				}
			}
			else
			{
				graphics.setClip(screenX, screenY, this.posX, this.posY);
				graphics.drawImage(this.spriteImage, screenX - this.posX * tileColumn, screenY - this.posY * tileRow, Graphics.TOP | Graphics.LEFT);
			}
			// The caller's clip is put back so later drawing is not confined to this frame.
			graphics.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
		}
		else
		{
			// The geometry index wraps modulo the table length, but frameFlags is read with the
			// unwrapped index.
			byte index = (byte) (frameIndex % this.tileOffsets.length);
			int flags = this.frameFlags[frameIndex] & 7;
			short offX = this.tileOffsets[index];
			byte offY = this.tileYs[index];
			short w = this.tileWidths[index];
			short h = this.tileHeight;
			int oldClipX = graphics.getClipX();
			int oldClipY = graphics.getClipY();
			int oldClipW = graphics.getClipWidth();
			int oldClipH = graphics.getClipHeight();
			int tilePixel;
			if (flags != 0)
			{
				for (tilePixel = 0; tilePixel < w; ++tilePixel)
				{
					graphics.setClip(screenX + tilePixel, screenY, 1, h);
					// Same one-column flip as the grid path: screen column tilePixel shows source
					// x offX+w-1-tilePixel.
					graphics.drawImage(this.spriteImage, screenX + tilePixel - offX - (w - tilePixel) + 1, screenY - offY, Graphics.TOP | Graphics.LEFT);
				}
			}
			else
			{
				graphics.setClip(screenX, screenY, w, h);
				graphics.drawImage(this.spriteImage, screenX - offX, screenY - offY, Graphics.TOP | Graphics.LEFT);
			}
			graphics.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
		}
	}

	/**
	 * Text sprites report 10 frames, so for them nextFrame wraps every 10 calls; that paces the
	 * lifetime countdown in update.
	 */
	public int getFrameCount()
	{
		if (this.kind == 6)
		{
			return 10;
		}
		return this.frames.length;
	}

	public final short getSpriteHeight()
	{
		if (this.kind == 6)
		{
			return this.height;
		}
		return this.sheet.posY;
	}

	public int getFrameDataCount()
	{
		return this.frameData.length;
	}

	/**
	 * An entity takes its size from its sheet: the fixed frame size for grid sheets, or the
	 * current frame's tileWidths entry for tile tables (kind 0 always uses entry 0).
	 */
	public final short getSpriteWidth()
	{
		if (this.kind == 6)
		{
			return (short) (this.width & 255);
		}
		if (this.sheet.renderMode != 3)
		{
			return this.sheet.posX;
		}
		if (this.frames == null || this.kind == 0)
		{
			return this.sheet.tileWidths[0];
		}
		// The frames value indexes tileWidths directly, without the modulo that drawFrame applies.
		byte frameVal = this.frames[this.frameIndex];
		return this.sheet.tileWidths[frameVal];
	}

	/**
	 * Kinds 5 and 6 animate and rise 1 px per call, kinds 7 and 9 only animate, and the rest
	 * travel along direction once their cooldown reaches 0.
	 */
	public void updateMovement()
	{
		if ((this.kind == 0 || this.kind == 1) && this.mode == 2)
		{
			return;
		}
		if (this.kind != 5 && this.kind != 6)
		{
			if (this.kind != 9 && this.kind != 7)
			{
				if (this.cooldown > 0)
				{
					return;
				}
				++this.tickCount;
				int dy;
				// A negative speedFactor gives a zero distance. Kinds other than 0 and 1 still
				// animate every call, while kinds 0 and 1 never move.
				if (this.speedFactor < 0)
				{
					dy = 0;
				}
				else
				{
					dy = this.tickCount * this.speedFactor / 2;
					if (this.kind == 1 && GameScreen.savedDifficulty != 0)
					{
						dy = this.tickCount * (this.speedFactor * 5 + GameScreen.savedDifficulty * 2) / 10;
					}
				}
				// Kinds 0 and 1 wait until the accumulated distance reaches 3. With speedFactor 2,
				// the third tick gives dy 3 and dx 6. For kind 1 at difficulty 1, the rate is
				// (10+2)/10 per tick, so tick 3 gives 36/10 = 3.
				if (this.kind != 0 && this.kind != 1 || dy >= 3)
				{
					// horizontal step is twice the vertical one
					int dx = dy + dy;
					// The directions are diagonal: 0 is right-up, 1 is right-down, 2 is left-down
					// and 3 is left-up, matching turnTowardsPlayer.
					switch (this.direction)
					{
					case 0:
						dy = -dy;
						break;
					case 2:
						dx = -dx;
						break;
					case 3:
						dx = -dx;
						dy = -dy;
						break;
					}
					this.tickCount = 0;
					if (!this.inAction)
					{
						this.nextFrame();
					}
					if (this.kind == 0 || this.kind == 1)
					{
						int ex;
						int ey;
						// move in small steps, clamping to the level and undoing blocked steps
						if (dx < 0)
						{
							ex = -4;
						}
						else
						{
							ex = 4;
						}
						// Steps are at most 4 px, and the last step is cut down to what remains,
						// so dx 6 moves 4 then 2.
						while (dx * ex > 0)
						{
							if (dx < 0 && dx - ex > 0 || dx > 0 && dx - ex < 0)
							{
								ex = dx;
							}
							this.move(ex, 0);
							int sideLeft = this.posX;
							int sideRight = this.posX + this.getSpriteWidth();
							// The collision footprint is the bottom tileHeight pixels of the
							// sprite.
							int sideTop = this.posY + this.getSpriteHeight() - Game.instance.tileHeight;
							int sideBottom = this.posY + this.getSpriteHeight();
							if (sideLeft < 0)
							{
								this.move(-sideLeft, 0);
							}
							else if (sideRight >= Game.instance.levelWidth)
							{
								this.move(Game.instance.levelWidth - sideRight, 0);
							}
							else if (Game.instance.isBlocked(sideLeft, sideTop, sideRight, sideBottom, this.direction) || Game.instance.isBlockedBySprite(this))
							{
								// A step blocked by the map or by another sprite is undone. Steps
								// that leave the level are instead pushed back to the edge.
								this.move(-ex, 0);
							}
							dx -= ex;
						}
						if (dy < 0)
						{
							ey = -3;
						}
						else
						{
							ey = 3;
						}
						while (dy * ey > 0)
						{
							if (dy < 0 && dy - ey > 0 || dy > 0 && dy - ey < 0)
							{
								ey = dy;
							}
							this.move(0, ey);
							int sideLeft = this.posX;
							int sideRight = this.posX + this.getSpriteWidth();
							int sideTop = this.posY + this.getSpriteHeight() - Game.instance.tileHeight;
							int sideBottom = this.posY + this.getSpriteHeight();
							if (sideTop < 0)
							{
								this.move(0, -sideTop);
							}
							else if (sideBottom >= Game.instance.levelHeightPx)
							{
								this.move(0, Game.instance.levelHeightPx - sideBottom);
							}
							else if (Game.instance.isBlocked(sideLeft, sideTop, sideRight, sideBottom, this.direction) || Game.instance.isBlockedBySprite(this))
							{
								this.move(0, -ey);
							}
							dy -= ey;
						}
					}
					else
					{
						// Kinds other than 0 and 1 move the whole distance at once, with no bounds
						// or collision checks.
						this.move(dx, dy);
					}
				}
			}
			else
			{
				this.nextFrame();
			}
		}
		else
		{
			this.nextFrame();
			this.move(0, -1);
		}
	}

	/**
	 * Update path for kind 0: ends a timed respawn, plays an action animation one frame per call,
	 * and otherwise counts down cooldown and takes at most one queued movement step.
	 */
	public void updateAnimation()
	{
		// When loadSprite throws IOException, the old sheet is kept, but team and respawnStart are
		// reset anyway.
		if (this.respawnStart > 0 && System.currentTimeMillis() - this.respawnStart > this.respawnDelay)
		{
			this.respawnStart = -1;
			this.team = 0;
			try
			{
				this.sheet = Game.instance.loadSprite("_hero", null);
			}
			catch (IOException e)
			{
			}
		}
		if (this.inAction)
		{
			if (this.ticks >= 0)
			{
				if (this.frameIndex + 1 >= this.getFrameCount())
				{
					this.inAction = false;
					this.setDirection(this.direction, true);
				}
				else
				{
					// The effect fires on the second-to-last frame; reaching the last frame ends
					// the action, and the forced setDirection restores the walking frames.
					if (this.frameIndex == this.getFrameCount() - 2)
					{
						Game.instance.spawnEffect((byte) 3, this, this.direction, (byte) 1, (byte) 1, (short) 0);
					}
					this.nextFrame();
				}
			}
		}
		else
		{
			if (this.cooldown > 0)
			{
				--this.cooldown;
			}
			// Hero movement happens only when pendingUpdate was set elsewhere, and each flag buys
			// exactly one step.
			if (this.pendingUpdate)
			{
				this.updateMovement();
				this.pendingUpdate = false;
			}
		}
	}

	/**
	 * Only strictly diagonal offsets turn the sprite; when x or y equals the hero's, the direction
	 * stays as it was.
	 */
	public void turnTowardsPlayer(boolean force)
	{
		Sprite hero = Game.instance.sprites[0];
		if (this.posX < hero.posX && this.posY < hero.posY)
		{
			this.setDirection((byte) 1, force);
		}
		else if (this.posX > hero.posX && this.posY < hero.posY)
		{
			this.setDirection((byte) 2, force);
		}
		else if (this.posX < hero.posX && this.posY > hero.posY)
		{
			this.setDirection((byte) 0, force);
		}
		else if (this.posX > hero.posX && this.posY > hero.posY)
		{
			this.setDirection((byte) 3, force);
		}
	}

	public void update()
	{
		++this.ticks;
		switch (this.kind)
		{
		case 0:
			this.updateAnimation();
			break;
		case 1:
			this.updateAI();
			break;
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
			// A kind-7 sprite dies when its target dies or when the target's cooldown runs out.
			// Its mode is reset to 1, so frame wraps alone never kill it.
			if (this.kind == 7 && (!this.target.alive || this.target.cooldown <= 0))
			{
				this.alive = false;
			}
			this.updateMovement();
			// Each wraparound to frame 0 uses up one unit of mode. A text sprite with mode 2 dies
			// after 20 updates, having risen 20 px.
			if (this.frameIndex == 0)
			{
				--this.mode;
				if (this.mode <= 0)
				{
					if (this.kind == 7)
					{
						this.mode = 1;
					}
					else
					{
						this.alive = false;
					}
				}
			}
			break;
		case 9:
			this.updateMovement();
			break;
		default:
			break;
		}
	}

	/**
	 * Monster logic for kind 1: advance a running action, then wander when out of sight or on the
	 * hero's team, otherwise choose a skill or a plain attack, or step across the 3x3 tiles around
	 * it using distanceMap.
	 */
	public void updateAI()
	{
		if (this.inAction)
		{
			// The threshold is 1 + 254 / ((stats[10] + savedDifficulty) * 3), and that sum must be
			// nonzero. A sum of 3 gives 29 ticks per frame.
			int threshold = 1 + 127 * 2 / ((Game.stats[10] + GameScreen.savedDifficulty) * 3);
			if (this.ticks >= threshold)
			{
				if (this.frameIndex + 1 >= this.getFrameCount() || this.aggressive)
				{
					this.inAction = false;
					this.setDirection(this.direction, true);
				}
				else
				{
					if (this.frameIndex == this.getFrameCount() - 2)
					{
						Game.instance.spawnEffect((byte) 3, this, this.direction, (byte) 2, (byte) 1, (short) 0);
					}
					this.nextFrame();
					this.ticks = 0;
				}
				return;
			}
			// A non-aggressive action blocks all other AI until it ends, while an aggressive
			// action lets the monster keep thinking.
			if (!this.aggressive)
			{
				return;
			}
		}
		if (this.cooldown > 0)
		{
			--this.cooldown;
		}
		Sprite hero = Game.instance.sprites[0];
		// Tile coordinates use the horizontal centre and a point 4 px above the feet.
		int heroTileX = (hero.posX + hero.getSpriteWidth() / 2) / Game.instance.tileWidth;
		int heroTileY = (hero.posY + hero.getSpriteHeight() - 4) / Game.instance.tileHeight;
		int myTileX = (this.posX + this.getSpriteWidth() / 2) / Game.instance.tileWidth;
		int myTileY = (this.posY + this.getSpriteHeight() - 4) / Game.instance.tileHeight;
		int distSq = (heroTileX - myTileX) * (heroTileX - myTileX) + (heroTileY - myTileY) * (heroTileY - myTileY);
		int visionRange = Game.instance.sightRanges[this.typeIndex] & 255;
		// sightRanges entries are read as unsigned bytes. Among random values, those below 5 take
		// a step, 5 picks a new direction, and the rest idle.
		if (this.team == hero.team || distSq >= visionRange * visionRange)
		{
			int r = GameScreen.randomRange(0, 9);
			if (r < 5)
			{
				this.updateMovement();
			}
			else if (r == 5)
			{
				this.setDirection((byte) GameScreen.randomRange(0, 3), false);
			}
			return;
		}
		// -2 means no attack, -1 a plain adjacent attack, and 0 or more a skill index; mode 3
		// skips selection, so it never attacks.
		byte skillId = -2;
		if (this.mode != 3)
		{
			int distX = myTileX - heroTileX;
			int distY = myTileY - heroTileY;
			if (distX < 0)
			{
				distX = -distX;
			}
			if (distY < 0)
			{
				distY = -distY;
			}
			boolean adjacent = distX <= 2 && distY <= 2;
			// Diagonal requires exactly equal tile offsets on both axes and a squared distance
			// under 3600.
			boolean diagonal = distX == distY && distX * distX + distY * distY < 3600;
			short skillBitmask = Game.instance.skillMasks[this.typeIndex];
			short bit = 1;
			byte[] candidates = new byte[17];
			byte candidateCount = 0;
			// Bit i of skillMasks enables skill i. Only skills 0 to 6 have a condition, so 7
			// to 13 never become candidates.
			for (byte skillIdx = 0; skillIdx < 14; ++skillIdx)
			{
				if ((skillBitmask & bit) != 0)
				{
					boolean conditionMet = false;
					switch (skillIdx)
					{
					case 0:
					case 1:
					case 2:
					case 3:
					case 4:
					case 5:
						conditionMet = adjacent;
						break;
					case 6:
						conditionMet = diagonal;
						break;
					}
					if (conditionMet)
					{
						int skillData = Game.instance.checkSkill(this, skillIdx, false);
						if (skillData != -1)
						{
							candidates[candidateCount++] = skillIdx;
						}
					}
				}
				bit <<= 1;
			}
			if (candidateCount <= 0 && !adjacent)
			{
				skillId = -2;
			}
			else
			{
				if (candidateCount > 0)
				{
					// Only results below candidateCount pick a skill. With 2 candidates the range
					// is 0..9 and only 0 or 1 chooses, so an adjacent monster often falls back to
					// -1.
					int choice = GameScreen.randomRange(0, candidateCount * 5 - 1);
					if (choice < candidateCount)
					{
						skillId = candidates[choice];
					}
				}
				if (skillId == -2 && adjacent)
				{
					skillId = -1;
				}
				if (skillId != -2)
				{
					this.turnTowardsPlayer(false);
				}
			}
		}
		if (skillId == -2)
		{
			this.inAction = false;
			this.aggressive = false;
			if (this.cooldown > 0)
			{
				return;
			}
			int bestX = myTileX;
			int bestY = myTileY;
			// Mode 1 only accepts values below 20, mode 3 any value above the starting 0, and
			// values of 1 or less are always skipped; any other mode keeps the current tile.
			int bestValue = this.mode == 1 ? 20 : 0;
			int dx = heroTileX > myTileX ? -1 : 1;
			int dy = heroTileY > myTileY ? -1 : 1;
			if (this.mode == 3)
			{
				dx = -dx;
				dy = -dy;
			}
			// Each loop covers own tile -1 to +1 and starts on the side facing the hero (away from
			// it in mode 3). Since comparisons are strict, ties go to the tile scanned first.
			for (int sy = myTileY - dy; sy != myTileY + dy + dy; sy += dy)
			{
				for (int sx = myTileX - dx; sx != myTileX + dx + dx; sx += dx)
				{
					if (sy >= 0 && sx >= 0 && sy < Game.instance.mapRows && sx < Game.instance.mapCols)
					{
						int value = Game.distanceMap[sy][sx];
						if (value > 1)
						{
							if (this.mode == 1 && value < bestValue)
							{
								bestValue = value;
								bestX = sx;
								bestY = sy;
							}
							else if (this.mode == 3 && value > bestValue)
							{
								bestValue = value;
								bestX = sx;
								bestY = sy;
							}
						}
					}
				}
			}
			// The chosen tile becomes a 3x3 index, with 4 as the centre; a tile one row up in the
			// same column gives relPos 1, which is direction 0.
			int relX = bestX - myTileX + 1;
			int relY = bestY - myTileY + 1;
			int relPos = relY * 3 + relX;
			if (this.mode == 2)
			{
				relPos = 4;
			}
			switch (relPos)
			{
			case 0:
			case 3:
				this.setDirection((byte) 3, false);
				break;
			case 1:
			case 2:
				this.setDirection((byte) 0, false);
				break;
			case 5:
			case 8:
				this.setDirection((byte) 1, false);
				break;
			case 6:
			case 7:
				this.setDirection((byte) 2, false);
				break;
			}
			// Staying on the current tile changes nothing, and cooldown was already required to be
			// 0 to get here.
			if (relPos != 4)
			{
				this.updateMovement();
			}
		}
		else
		{
			// An aggressive monster attacks through Game.attack whenever no action is running.
			// Otherwise startAttack plays the directional attack frames.
			if (this.aggressive)
			{
				if (!this.inAction)
				{
					Game.instance.attack(this, skillId);
				}
			}
			else
			{
				this.startAttack(false);
			}
		}
	}

	public void move(int dx, int dy)
	{
		this.posX += dx;
		this.posY += dy;
	}

	public void nextFrame()
	{
		++this.frameIndex;
		if (this.frameIndex >= this.getFrameCount())
		{
			this.frameIndex = 0;
		}
	}

	/**
	 * Uses the full frame box, ignoring the hitbox offsets, and includes touching edges.
	 */
	public boolean intersects(int rx, int ry, int rw, int rh)
	{
		if (this.posY + this.getSpriteHeight() < ry || this.posY > ry + rh || this.posX + this.getSpriteWidth() < rx || this.posX > rx + rw)
		{
			return false;
		}
		return true;
	}

	/**
	 * Draws in world coordinates minus the camera offset; dead sprites are skipped.
	 */
	public final void render(Graphics graphics) throws Exception
	{
		if (!this.alive)
		{
			return;
		}
		if (this.kind == 6)
		{
			graphics.setFont(GameScreen.menuFont);
			GameScreen.drawText(graphics, this.text, this.posX - Game.cameraX, this.posY - Game.cameraY, this.textColor);
		}
		else
		{
			byte frame = this.frames[this.frameIndex];
			// The mirrored flag only picks the sway direction: the shared offset goes down to -5,
			// then up to 5, and back.
			if (this.kind == 7)
			{
				if (!this.mirrored)
				{
					--swayOffset;
					if (swayOffset == -5)
					{
						this.mirrored = true;
					}
				}
				else
				{
					++swayOffset;
					if (swayOffset == 5)
					{
						this.mirrored = false;
					}
				}
				// Centred horizontally over the target plus the sway, with a 2 px gap above its
				// top.
				this.posX = (short) (this.target.posX + (this.target.getSpriteWidth() - this.getSpriteWidth()) / 2 + swayOffset);
				this.posY = (short) (this.target.posY - this.getSpriteHeight() - 2);
			}
			this.sheet.drawFrame(graphics, frame, this.posX - Game.cameraX, this.posY - Game.cameraY);
			if (this.kind == 0)
			{
				short barWidth = this.getSpriteWidth();
				// Bars are scaled to the sprite width and clamped. At width 24 with life 50 of
				// stats[4] 100, the red bar is 12 px; the blue qi bar sits 4 px lower.
				int filledRed = Game.life * barWidth / Game.stats[4];
				if (filledRed > barWidth)
				{
					filledRed = barWidth;
				}
				int filledBlue = Game.qi * barWidth / Game.stats[5];
				if (filledBlue > barWidth)
				{
					filledBlue = barWidth;
				}
				graphics.setColor(0xff0000);
				graphics.fillRect(this.posX - Game.cameraX, this.posY - Game.cameraY - 8, filledRed, 3);
				graphics.setColor(0x0000ff);
				graphics.fillRect(this.posX - Game.cameraX, this.posY - Game.cameraY - 4, filledBlue, 3);
			}
		}
	}

	/**
	 * auto=true keeps the walking frames and lets updateAI run during the action. Otherwise the
	 * frames for the current direction come from the hero or monster attack set.
	 */
	public void startAttack(boolean auto)
	{
		this.inAction = true;
		this.aggressive = auto;
		this.ticks = 0;
		if (this.aggressive)
		{
			this.setDirection(this.direction, true);
		}
		else
		{
			switch (this.direction)
			{
			case 0:
				if (this.kind == 0)
				{
					this.setFrames(Game.heroAttackUp);
				}
				else
				{
					this.setFrames(Game.monsterAttackUp);
				}
				break;
			case 1:
				if (this.kind == 0)
				{
					this.setFrames(Game.heroAttackLeft);
				}
				else
				{
					this.setFrames(Game.monsterAttackLeft);
				}
				break;
			case 2:
				if (this.kind == 0)
				{
					this.setFrames(Game.heroAttackRight);
				}
				else
				{
					this.setFrames(Game.monsterAttackRight);
				}
				break;
			case 3:
				if (this.kind == 0)
				{
					this.setFrames(Game.heroAttackDown);
				}
				else
				{
					this.setFrames(Game.monsterAttackDown);
				}
			}
		}
	}

	/**
	 * Without force, facing the current direction again leaves the animation as it is.
	 */
	public void setDirection(byte dir, boolean force)
	{
		if (dir != this.direction || force)
		{
			this.direction = dir;
			switch (this.direction)
			{
			case 0:
				if (this.kind == 0)
				{
					this.setFrames(Game.heroWalkUp);
				}
				else
				{
					this.setFrames(Game.monsterWalkUp);
				}
				break;
			case 1:
				if (this.kind == 0)
				{
					this.setFrames(Game.heroWalkLeft);
				}
				else
				{
					this.setFrames(Game.monsterWalkLeft);
				}
				break;
			case 2:
				if (this.kind == 0)
				{
					this.setFrames(Game.heroWalkRight);
				}
				else
				{
					this.setFrames(Game.monsterWalkRight);
				}
				break;
			case 3:
				if (this.kind == 0)
				{
					this.setFrames(Game.heroWalkDown);
				}
				else
				{
					this.setFrames(Game.monsterWalkDown);
				}
			}
			// Clearing tickCount discards any accumulated movement distance when the sprite turns.
			this.ticks = 0;
			this.tickCount = 0;
		}
	}

	/**
	 * Every frame change restarts at index 0, so callers never hold a stale index past the end of
	 * the new array.
	 */
	public void setFrames(byte[] frames)
	{
		this.frames = frames;
		this.frameIndex = 0;
	}

	/**
	 * A speaker other than the hero turns to face the hero.
	 */
	public void setSpeaking(boolean speaking)
	{
		if (speaking)
		{
			this.turnTowardsPlayer(false);
		}
	}

	/**
	 * Coordinates are truncated to short.
	 */
	public void setPosition(int x, int y)
	{
		this.posX = (short) x;
		this.posY = (short) y;
	}
}

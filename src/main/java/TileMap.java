/*
 * Loads one map from map.bin and draws it. loadMap reads the chosen map's ground, object and flag
 * layers plus its ground and decoration tables, then loads into the shared tileSprites array only
 * the sprites those tables reference. The flag layer also records occupancy: a value from -1 to
 * -123 names slot 0 to 122 of slotCounts and actorSlots, which list up to five actor ids per cell,
 * and both isBlocked and drawMap read it. drawMap draws ground tiles, queues decorations and
 * actors from a window eight cells wider on each side, then draws the main queue and finally the
 * deferred one.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class TileMap
{
	// 每个槽位上的角色数量
	public static byte[] slotCounts = new byte[100 + 23];
	// 每个槽位的角色编号（每槽5个）
	public static short[] actorSlots = new short[5 * 100 + 5 * 23];
	public static byte tileSet;
	public static short[] slotKinds = new short[100 + 23];
	// 瓦片的精灵
	public static TileSprite[] tileSprites = null;

	// 整张地图尺寸（瓦片）
	private short mapWidth;
	private short mapHeight;

	// 瓦片尺寸（像素）
	private byte tileWidth;
	private byte tileHeight;

	// 整张地图尺寸（像素）
	private short pixelWidth;
	private short pixelHeight;

	// 地面层
	private byte[] groundLayer;
	// 物件层
	private byte[] objectLayer;
	// 标志层
	private byte[] flagLayer;

	// 当前使用的资源映射表编号
	private byte layoutIndex;

	// 地面图块表
	private short[] groundIds;
	private short[][] groundCells;
	// 精灵映射A/B
	private byte[] spriteMapA;
	/**
	 * Two bytes per ground value: an index into spriteMapA's pairs and an animation frame;
	 * spriteMapA's pairs give a sprite index and its frame.
	 */
	private byte[] spriteMapB;
	// 地面块数量
	private byte groundCount;

	// 当前使用的物件映射编号
	private byte decorIndex;

	// 物件表
	private short[] objectIds;
	private short[][] objectCells;
	// 物件精灵
	private byte[] objectSprites;
	// 物件组
	private byte[][] decorGroups;
	// 物件数量
	private byte objectCount;

	private static int viewX, viewY;
	/**
	 * Visible cell window and the pixel shift of its first cell; drawMap widens the window by
	 * eight cells partway through and leaves it widened.
	 */
	private static int startRow, startCol, offsetX, offsetY, endCol, endRow;
	/**
	 * Cells needed to cover a 240 by 320 screen plus one, set by loadMap from the tile size.
	 */
	private static byte tilesAcross, tilesDown;

	// 绘制队列：每个条目格式为 [编号, x, y]，编号为负表示物件组，否则为角色编号
	private static short[] drawQueue = new short[90 * 4];
	private static short drawCount;

	// 延迟队列
	private static short[] deferredQueue = new short[30 * 4];
	private static short deferredCount;

	/**
	 * 解析地图文件
	 * 
	 * @param mapIndex 要使用的地图索引
	 * @return 返回一个初始化完成的tilemap
	 */
	public static TileMap loadMap(int mapIndex) throws IOException
	{
		// One bit per tile sprite, 64 per long, recording which sprites this map's tables
		// reference.
		long[] usedSprites = new long[GameWorld.tileSpriteCount / 64 + 1];

		DataInputStream inputStream = GameUtil.openResource("map.bin");

		int[] dataOffsets = new int[inputStream.readByte() + 1];

		for (int i = 0; i < dataOffsets.length; i++)
			dataOffsets[i] = inputStream.readInt();

		int[] mapOffsets = new int[inputStream.readByte() + 1];

		for (int i = 0; i < mapOffsets.length; i++)
			mapOffsets[i] = inputStream.readInt();

		inputStream.skipBytes(mapOffsets[mapIndex]);

		TileMap instance = new TileMap();

		instance.mapWidth = (short)((inputStream.readByte() & 0xFF));
		instance.mapHeight = (short)(inputStream.readByte() & 0xFF);
		instance.tileWidth = inputStream.readByte();
		instance.tileHeight = inputStream.readByte();
		// Fits a short: at most 255 cells times 127 pixels is 32385.
		instance.pixelWidth = (short)(instance.mapWidth * instance.tileWidth);
		instance.pixelHeight = (short)(instance.mapHeight * instance.tileHeight);
		instance.layoutIndex = inputStream.readByte();
		instance.decorIndex = inputStream.readByte();
		instance.groundLayer = new byte[instance.mapWidth * instance.mapHeight];

		inputStream.readFully(instance.groundLayer);

		instance.objectLayer = new byte[instance.mapWidth * instance.mapHeight];

		inputStream.readFully(instance.objectLayer);

		instance.flagLayer = new byte[instance.mapWidth * instance.mapHeight];

		inputStream.readFully(instance.flagLayer);
		// Skips the remaining maps so the stream lands on the layout section; e.g. mapOffsets {0,
		// 500, 900, 1200} with mapIndex 1 skips 500, reads map 1, then skips 300. Each map must
		// fill exactly the bytes between its offset and the next.
		inputStream.skipBytes(mapOffsets[mapOffsets.length - 1] - mapOffsets[mapIndex + 1]);

		int[] layoutOffsets = new int[(inputStream.readByte() & 0xFF) + 1];

		for (int i = 0; i < layoutOffsets.length; i++)
			layoutOffsets[i] = inputStream.readInt();

		inputStream.skipBytes(layoutOffsets[instance.layoutIndex]);

		instance.groundCount = inputStream.readByte();
		instance.groundIds = new short[instance.groundCount];
		instance.groundCells = new short[instance.groundCount][];

		for (int i = 0; i < instance.groundCount; i++)
		{
			instance.groundIds[i] = inputStream.readShort();
			// Sprite 70 sets bit 6 of word 1.
			usedSprites[instance.groundIds[i] / 64] |= 1L << (instance.groundIds[i] % 64);
		}

		for (int i = 0; i < instance.groundCount; i++)
		{
			int j = inputStream.readShort();

			instance.groundCells[i] = new short[j];

			for (int k = 0; k < j; k++)
				instance.groundCells[i][k] = inputStream.readShort();
		}

		// Count read unsigned and doubled, since each entry is a byte pair.
		instance.spriteMapA = new byte[(inputStream.readByte() & 0xFF) << 1];

		inputStream.readFully(instance.spriteMapA);

		instance.spriteMapB = new byte[(inputStream.readByte() & 0xFF) << 1];

		inputStream.readFully(instance.spriteMapB);
		inputStream.skipBytes(layoutOffsets[layoutOffsets.length - 1] - layoutOffsets[instance.layoutIndex + 1]);

		int[] decorOffsets = new int[inputStream.readByte() + 1];

		for (int i = 0; i < decorOffsets.length; i++)
			decorOffsets[i] = inputStream.readInt();

		inputStream.skipBytes(decorOffsets[instance.decorIndex]);

		instance.objectCount = inputStream.readByte();
		instance.objectIds = new short[instance.objectCount];
		instance.objectCells = new short[instance.objectCount][];

		for (int i = 0; i < instance.objectCount; i++)
		{
			instance.objectIds[i] = inputStream.readShort();
			usedSprites[instance.objectIds[i] / 64] |= 1L << (instance.objectIds[i] % 64);
		}

		for (int i = 0; i < instance.objectCount; i++)
		{
			int j = inputStream.readShort();

			instance.objectCells[i] = new short[j];

			for (int k = 0; k < j; k++)
				instance.objectCells[i][k] = inputStream.readShort();
		}

		instance.objectSprites = new byte[inputStream.readByte() << 1];

		inputStream.readFully(instance.objectSprites);

		int i = inputStream.readByte();

		instance.decorGroups = new byte[i][];
		for (int k = 0; k < i; k++)
		{
			int j = inputStream.readByte();

			// Each group entry is four bytes: tile, animation frame, x offset and y offset, as
			// drawMap reads them.
			instance.decorGroups[k] = new byte[j << 2];

			inputStream.readFully(instance.decorGroups[k]);
		}

		inputStream.skipBytes(decorOffsets[decorOffsets.length - 1] - decorOffsets[instance.decorIndex + 1]);

		// tileSpriteCount + 1 offsets, so each sprite's byte length is the difference of
		// neighbouring offsets.
		int[] spriteOffsets = new int[GameWorld.tileSpriteCount + 1];

		for (int k = 0; k < spriteOffsets.length; k++)
		{
			spriteOffsets[k] = inputStream.readInt();
		}

		for (int k = 0; k < GameWorld.tileSpriteCount; k++)
		{
			// Unreferenced sprites are skipped by their byte length, which needs TileSprite.load
			// to consume exactly one sprite's bytes.
			if ((usedSprites[k / 64] & 1L << (k % 64)) != 0L)
			{
				// tileSprites is not allocated here, so it must already hold tileSpriteCount
				// slots; sprites in slots this map does not load keep their earlier value.
				tileSprites[k] = TileSprite.load(inputStream);
			}
			else
			{
				inputStream.skipBytes(spriteOffsets[k + 1] - spriteOffsets[k]);
			}
		}

		inputStream.close();

		// 16-pixel tiles give 240 / 16 = 15 columns; 24-pixel tiles give 320 / 24 = 13 remainder
		// 8, so 14 rows; one more is added to each because a scrolled view shows part of an extra
		// cell.
		tilesAcross = (byte)(240 / instance.tileWidth);
		tilesDown = (byte)(320 / instance.tileHeight);

		if (240 % instance.tileWidth != 0)
			tilesAcross += 1;
		if (320 % instance.tileHeight != 0)
			tilesDown += 1;

		tilesAcross += 1;
		tilesDown += 1;

		return instance;
	}

	/**
	 * 获取地图在指定位置的标志值
	 * 
	 * @param layer 未使用，总是读取标志层
	 * @param x 列X坐标
	 * @param y 行Y坐标
	 * @return 该格的标志字节
	 */
	public final int getFlag(byte layer, int x, int y)
	{
		// With 16-pixel tiles and mapWidth 20, x 40 and y 35 give cell 2 * 20 + 2 = 42; no bounds
		// test is made, so coordinates must lie inside the map.
		int idx = (y / tileHeight) * mapWidth + (x / tileWidth);
		int readLayer = 2;

		switch (readLayer)
		{
			case 0:
				return groundLayer[idx] & 0xFF;
			case 1:
				return objectLayer[idx];
			case 2:
				return flagLayer[idx];
			default:
				return -1;
		}
	}

	/**
	 * 设置指定位置的标志值（坐标自动换算为网格索引）
	 * 
	 * @param layer 未使用，总是写入标志层
	 * @param x 列X坐标
	 * @param y 行Y坐标
	 * @param value 要写入的值
	 * @return 目标格的线性索引
	 */
	public final short setFlagAt(byte layer, int x, int y, byte value)
	{
		int idx = (y / tileHeight) * mapWidth + (x / tileWidth);

		setLayerValue((byte)2, value, idx);

		return (short)idx;
	}

	/**
	 * 设置指定线性索引位置的标志值
	 * 
	 * @param layer 目标数据层
	 * @param x 列索引
	 * @param y 行索引
	 * @param value 要写入的值
	 * @return 目标格的线性索引
	 */
	public final short setFlagDirect(byte layer, int x, int y, byte value)
	{
		int idx = y * mapWidth + x;

		setLayerValue(layer, value, idx);

		return (short)idx;
	}

	/**
	 * 清除指定位置的标志值
	 * 
	 * @param layer 未使用，总是清除标志层
	 * @param idx 格子线性索引
	 * @param value 保留参数（未使用）
	 * @return 格子线性索引
	 */
	public final short clearFlag(byte layer, short idx, byte value)
	{
		setLayerValue((byte)2, (byte)0, idx);

		return idx;
	}

	/**
	 * 按层写入指定线性索引的数据
	 * 
	 * @param layer 数据层
	 * @param value 要写入的值
	 * @param idx 格子线性索引
	 */
	private void setLayerValue(byte layer, byte value, int idx)
	{
		switch (layer)
		{
			case 0: // 地面层
				groundLayer[idx] = value;
				break;
			case 1: // 物件层
				objectLayer[idx] = value;
				break;
			case 2: // 标志层
				flagLayer[idx] = value;
				break;
		}
	}

	/**
	 * 判断指定位置是否被阻挡不可通行
	 * 
	 * @param x 列X坐标
	 * @param y 行Y坐标
	 * @return 该格不可通行返回true
	 */
	public final boolean isBlocked(int x, int y)
	{
		// 检查坐标是否超出地图边界
		int index = (y / tileHeight) * mapWidth + (x / tileWidth);

		if (index < 0 || index >= groundLayer.length)
			return true;

		byte flags = flagLayer[index];

		// Positive flags block; zero and values of -124 or less are open; only -1 to -123 lead to
		// the occupancy slots.
		if (flags > 0)
			return true;

		if (flags >= 0 || flags <= -124)
			return false;

		// E.g. flag -3 is slot 2, whose ids are actorSlots[10] to actorSlots[14].
		int idx = -flags - 1;

		// 槽位已满
		if (slotCounts[idx] == 5)
			return true;

		Actor actor = null;

		for (int i = 0; i < slotCounts[idx]; i++)
		{
			int actorId = actorSlots[idx * 5 + i];

			if (actorId < 120)
			{
				actor = GameWorld.actors[GameWorld.actorIndex[actorId]];
			}
			else
			{
				actor = GameWorld.heroes[actorId - 120];

				// A hero with flag 16384 makes the whole cell passable at once, even if later
				// actors in the slot would block.
				if (actor.hasFlag(16384))
					return false;
			}

			if (actor != null && actor.props[4] != 0 && actor.props[4] != 100)
				return true;
		}

		return false;
	}

	/**
	 * 释放该tilemap的所有JAVA数据
	 * 
	 * @return void
	 */
	public final void releaseLayers()
	{
		// Dimensions and the static tileSprites are kept; afterwards drawMap, isBlocked, getFlag
		// and the setters can no longer be used on this map.
		groundLayer = null;
		objectLayer = null;
		flagLayer = null;
		groundIds = null;
		groundCells = null;
		spriteMapA = null;
		spriteMapB = null;
		objectIds = null;
		objectCells = null;
		objectSprites = null;
		decorGroups = null;
	}

	/**
	 * 按相机视角将整个地图（图块+物件+角色）渲染到屏幕
	 * 
	 * @param g 绘图上下文
	 * @param camX 相机X坐标
	 * @param camY 相机Y坐标
	 * @param drawActors 是否绘制标志层上的角色
	 * @return void
	 */
	public final void drawMap(Graphics g, int camX, int camY, boolean drawActors)
	{
		viewX = camX;
		viewY = camY;
		startRow = camY / tileHeight;
		startCol = camX / tileWidth;
		endRow = startRow + tilesDown;
		endCol = startCol + tilesAcross;
		// Offsets are zero or negative: camX 37 with 16-pixel tiles gives startCol 2 and offsetX
		// -5.
		offsetY = -(camY % tileHeight);
		offsetX = -(camX % tileWidth);

		// 绘制地面图块
		for (int i = startRow, y = offsetY; i < endRow; i++, y += tileHeight)
		{
			if (i < 0)
				continue;

			if (i >= mapHeight)
				break;

			int offset = i * mapWidth;

			for (int j = startCol, x = offsetX; j < endCol; j++, x += tileWidth)
			{
				if (j < 0)
					continue;

				if (j >= mapWidth)
					break;

				int groundValue = groundLayer[offset + j] & 0xFF;

				if (groundValue != 0xFF)
				{
					// The ground value's spriteMapB pair gives a tile and animation frame, and the
					// tile's spriteMapA pair gives the sprite and its frame; anchor 20 is
					// Graphics.TOP | Graphics.LEFT.
					int tile = spriteMapB[groundValue << 1] & 0xFF;
					int animFrame = spriteMapB[(groundValue << 1) + 1] & 0xFF;
					int idx = tile << 1;
					int spriteIndex = spriteMapA[idx++] & 0xFF;
					int frame = spriteMapA[idx] & 0xFF;

					tileSprites[spriteIndex].draw(g, frame, x, y, 20, animFrame);
				}
			}
		}

		// 填充绘制队列：地图物件 + 所有可见角色
		drawCount = deferredCount = 0;

		int startRow0 = startRow;
		int startCol0 = startCol;

		// 向外扩展8格，以包含超出屏幕的物件和角色
		startRow -= 8;
		endRow += 8;
		startCol -= 8;
		endCol += 8;

		for (int i = startRow; i < endRow; i++)
		{
			if (i < 0)
				continue;

			if (i >= mapHeight)
				break;

			int offset = i * mapWidth;

			for (int j = startCol; j < endCol; j++)
			{
				if (j < 0)
					continue;

				if (j >= mapWidth)
					break;

				int idx = offset + j;

				// 物件层
				short data = objectLayer[idx];

				if (data != -1)
				{
					if (data >= 0)
					{
						// Uses the unwidened start so positions match the ground pass: with
						// startCol0 2 and offsetX -5, cell 1 lands at (1 - 2) * 16 - 5 = -21.
						int tempX = (j - startCol0) * tileWidth + offsetX;
						int tempY = (i - startRow0) * tileHeight + offsetY;

						// Stored as -(data + 1) so every group entry is negative, which the draw
						// loop tests for; group 0 becomes -1.
						drawQueue[drawCount++] = (short)-(data + 1);
						drawQueue[drawCount++] = (short)tempX;
						drawQueue[drawCount++] = (short)tempY;
					}
				}

				if (!drawActors)
					continue;

				// 标志层：该格上的角色
				data = flagLayer[idx];

				if (data > -124 && data < 0)
				{
					int index = -data - 1;

					for (int k = 0; k < slotCounts[index]; k++)
					{
						int actorId = actorSlots[index * 5 + k];

						Actor actor = null;

						if (actorId < 120)
						{
							actor = GameWorld.actors[GameWorld.actorIndex[actorId]];
						}
						else
						{
							actor = GameWorld.heroes[actorId - 120];
						}

						// 转换为屏幕坐标
						int drawX = actor.props[8] - viewX;
						int drawY = actor.props[9] - viewY;

						// props[4] of 0 draws at once, beneath everything queued; 100 goes to the
						// deferred queue, drawn last; any other value joins the decorations in row
						// order.
						if (actor.props[4] == 0)
						{
							actor.draw(g, drawX, drawY);
						}
						else if (actor.props[4] == 100)
						{
							deferredQueue[deferredCount++] = actor.props[1];
							deferredQueue[deferredCount++] = (short)drawX;
							deferredQueue[deferredCount++] = (short)drawY;
						}
						else
						{
							drawQueue[drawCount++] = actor.props[1];
							drawQueue[drawCount++] = (short)drawX;
							drawQueue[drawCount++] = (short)drawY;
						}
					}
				}
			}
		}

		// 统一绘制：负编号为物件组，其余按角色编号绘制
		for (int i = 0; i < drawCount; i += 3)
		{
			// Entries were queued row by row, so items in lower rows are drawn over those above
			// them.
			if (drawQueue[i] < 0)
			{
				short baseX = drawQueue[i + 1];
				short baseY = drawQueue[i + 2];
				int decorIdx = -(drawQueue[i] + 1);
				int count = decorGroups[decorIdx].length >> 2;

				for (int j = 0; j < count; j++)
				{
					int idx = j << 2;
					int tile = decorGroups[decorIdx][idx++];
					int animFrame = decorGroups[decorIdx][idx++];
					int dx = decorGroups[decorIdx][idx++];
					int dy = decorGroups[decorIdx][idx];

					idx = tile << 1;

					int spriteIndex = objectSprites[idx++];
					int frame = objectSprites[idx];

					tileSprites[spriteIndex].draw(g, frame, baseX + dx, baseY + dy, 20, animFrame);
				}
			}
			else
			{
				// Resolved again by id; an id that no longer gives an actor is skipped.
				Actor actor = GameWorld.getActor(drawQueue[i]);

				if (actor != null)
					actor.draw(g, drawQueue[i + 1], drawQueue[i + 2]);
			}
		}

		// 延迟队列
		for (int i = 0; i < deferredCount; i += 3)
		{
			Actor actor = GameWorld.getActor(deferredQueue[i]);

			if (actor != null)
				actor.draw(g, deferredQueue[i + 1], deferredQueue[i + 2]);
		}
	}

	/**
	 * 获取地图总宽度（像素）
	 * 
	 * @return 地图像素宽度
	 */
	public final int getPixelWidth()
	{
		return pixelWidth;
	}

	/**
	 * 获取地图总高度（像素）
	 * 
	 * @return 地图像素高度
	 */
	public final int getPixelHeight()
	{
		return pixelHeight;
	}

	/**
	 * 获取一个图块像素宽
	 * 
	 * @return 图块像素宽
	 */
	public final int getTileWidth()
	{
		return tileWidth;
	}

	/**
	 * 获取一个图块像素高
	 * 
	 * @return 图块像素高
	 */
	public final int getTileHeight()
	{
		return tileHeight;
	}
}

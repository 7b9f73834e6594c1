/*
 * Runs an enemy's battle logic from row props[14] of the GameDataLoader tables: initProperties
 * fills stats, chooseAction returns a skill or the default attack, and updateFrame and applyFrame
 * play its animations. props[3] holds the current action and selects both the per-frame handler
 * and the frame table, while props[15] picks a frame inside the chosen pose group. Enter, attack
 * and hurt return to action 6 when their animation ends, and dying marks the actor done.
 */
import java.util.Hashtable;

public final class AttackActor extends Actor
{
	/**
	 * Filled once by the static initializer and shared by every instance; an action with n poses
	 * needs 4n entries, e.g. action 9 has 16 for poses 0 to 3.
	 */
	private static Hashtable frameTable;
	/**
	 * Cleared whenever chooseAction returns a low-HP special; nothing in this class sets it back
	 * to true, so each instance uses such a special at most once.
	 */
	private boolean ready = true;
	/**
	 * Copied from enemyStats[id][1] on each chooseAction call; values 1 to 5 pick a low-HP rule,
	 * and any other value uses only the regular rolls.
	 */
	private short bossType;

	static
	{
		// 动作编号 -> 帧表，每4个为一组（按方向）
		frameTable = new Hashtable();
		// Keys are action numbers as strings. applyFrame looks up String.valueOf(props[3]), so every
		// action it can see needs an entry.
		frameTable.put(String.valueOf(5), new short[]
		{	0, 0, 0, 0});
		frameTable.put(String.valueOf(6), new short[]
		{	0, 0, 0, 0, 3, 3, 3, 3});
		frameTable.put(String.valueOf(7), new short[]
		{	0, 0, 0, 0});
		frameTable.put(String.valueOf(8), new short[]
		{	0, 0, 0, 0});
		// Action 9 takes its pose from actionType, so poses 0, 1, 2 and 3 show frames 1, 5, 6 and
		// 7.
		frameTable.put(String.valueOf(9), new short[]
		{	1, 1, 1, 1, 5, 5, 5, 5, 6, 6, 6, 6, 7, 7, 7, 7});
		frameTable.put(String.valueOf(10), new short[]
		{	2, 2, 2, 2});
		frameTable.put(String.valueOf(11), new short[]
		{	0, 0, 0, 0});
		frameTable.put(String.valueOf(12), new short[]
		{	4, 4, 4, 4});
	}

	public AttackActor()
	{
	}

	public final void initProperties()
	{
		short id = props[14];

		if (id == -1)
		{
			System.out.println("Fihgt Enemy initProperty ERROR! DataID = -1, actorID =" + props[1]
					+ ", plz set DATAID");
		}

		// 基础属性
		short[] base = GameDataLoader.enemyValues[id];
		stats = new short[23];

		for (int i = 0; i <= 11; i++)
		{
			// stats is new and zero-filled, so += acts as a copy of base[0..11]; stats[12] stays 0
			// and chooseAction reads stats[1] and stats[2] as HP.
			stats[i] += base[i];
		}

		stats[13] = 4;

		setAnimationSet(GameDataLoader.enemyStats[id][2]);
		stats[16] = GameDataLoader.enemyStats[id][0];

		stats[17] = GameDataLoader.enemyList[id].length > 0 ? GameDataLoader.enemyList[id][0] : -1;
		stats[19] = 0;
		stats[20] = 0;
	}

	public final String getName()
	{
		short id = props[14];

		return GameDataLoader.enemyNames[id][0];
	}

	public final String getDisplayName()
	{
		return getName();
	}

	public final int[] chooseAction()
	{
		int id = props[14];
		int hp = stats[1];
		short maxHp = stats[2];

		// Returns null rather than an action array when no data row is set, so callers must handle
		// that.
		if (id == -1)
			return null;

		// 使用对象id访问数据
		short row[] = GameDataLoader.enemyStats[id];

		bossType = GameDataLoader.enemyStats[id][1];

		switch (bossType)
		{
			case 1:
				// maxHp / 2 is integer division: with maxHp 99 the rule applies at hp 49 or less.
				if (hp <= maxHp / 2 && GameUtil.chance(30) && ready)
				{
					ready = false;

					// Result format: 1, skill id, three skillStats values, then the slot. Skill 12 is
					// slot 1 and skill 14 is slot 2.
					return new int[]
					{	1, row[14], GameDataLoader.skillStats[row[14]][3], GameDataLoader.skillStats[row[14]][4], GameDataLoader.skillStats[row[14]][5], 2};
				}
				break;
			case 2:
				// Two separate rolls: the first returns the row[12] skill in slot 1, and only if
				// it fails does the second try the row[14] skill in slot 2.
				if (hp <= maxHp / 2)
				{
					if (GameUtil.chance(50) && ready)
					{
						ready = false;

						return new int[]
						{	1, row[12], GameDataLoader.skillStats[row[12]][3], GameDataLoader.skillStats[row[12]][4], GameDataLoader.skillStats[row[12]][5], 1};
					}
					else if (GameUtil.chance(50) && ready)
					{
						ready = false;

						return new int[]
						{	1, row[14], GameDataLoader.skillStats[row[14]][3], GameDataLoader.skillStats[row[14]][4], GameDataLoader.skillStats[row[14]][5], 2};
					}
				}
				break;
			case 3:
				if (hp <= maxHp / 5)
				{
					if (ready)
					{
						ready = false;

						return new int[]
						{	1, row[14], GameDataLoader.skillStats[row[14]][3], GameDataLoader.skillStats[row[14]][4], GameDataLoader.skillStats[row[14]][5], 2};
					}
				}
				break;
			case 4:
				if (hp <= maxHp / 2)
				{
					if (ready)
					{
						ready = false;

						return new int[]
						{	1, row[14], GameDataLoader.skillStats[row[14]][3], GameDataLoader.skillStats[row[14]][4], GameDataLoader.skillStats[row[14]][5], 2};
					}
				}
				break;
			case 5:
				// The lower threshold is tested first: with maxHp 100, hp 20 gives the row[14]
				// skill, hp 50 the row[12] skill, and hp 51 falls through to the regular rolls.
				if (hp <= maxHp / 5)
				{
					if (ready)
					{
						ready = false;

						return new int[]
						{	1, row[14], GameDataLoader.skillStats[row[14]][3], GameDataLoader.skillStats[row[14]][4], GameDataLoader.skillStats[row[14]][5], 2};
					}
				}
				else if (hp <= maxHp / 2)
				{
					if (ready)
					{
						ready = false;

						return new int[]
						{	1, row[12], GameDataLoader.skillStats[row[12]][3], GameDataLoader.skillStats[row[12]][4], GameDataLoader.skillStats[row[12]][5], 1};
					}
				}
				break;
			default:
				break;
		}

		int idx = 0;

		// 10-14 攻击技能
		for (int i = 10; i <= 14; i++)
		{
			short skillId = row[i];

			if (skillId != -1)
			{
				// 概率
				short skillRate = row[i + 1];

				// The first successful roll wins, so row[10] gets the first chance; a -1 skill id
				// skips its roll but still uses up a slot number.
				if (GameUtil.chance(skillRate))
				{
					return new int[]
					{	1, skillId, GameDataLoader.skillStats[skillId][3], GameDataLoader.skillStats[skillId][4], GameDataLoader.skillStats[skillId][5], idx};
				}
			}

			// With the loop's own increment this steps i by two, so i visits 10, 12 and 14,
			// reading rates from 11, 13 and 15, while idx becomes 0, 1 and 2.
			i++;

			idx++;
		}
		// 没有选中技能时的默认行动
		return BattleScene.attackTemplate;
	}

	public final byte updateFrame()
	{
		switch (props[3])
		{
			case 5:
				updateEnter();
				break;
			case 8:
				break;
			case 9:
				updateAttack();
				break;
			case 10:
				updateHurt();
				break;
			case 12:
				updateDying();
				break;
		}
		return result;
	}

	public final void updateEnter()
	{
		if (isAnimationDone())
		{
			setAction((short)6);
		}
	}

	public final void tick()
	{
	}

	public final void updateAttack()
	{
		if (isAnimationDone())
		{
			setAction((short)6);
		}
	}

	public final void updateHurt()
	{
		if (isAnimationDone())
		{
			setAction((short)6);
		}
	}

	public final void updateDying()
	{
		if (isAnimationDone())
		{
			clearFlag(8);
			clearFlag(512);
			setFlag(256);
			setDone(true);
		}
	}

	public final void setLevel(int level, boolean recalcBase)
	{
	}

	public final byte[][] getFrames()
	{
		return null;
	}

	public final void applyFrame()
	{
		// 按动作和方向选取帧
		byte pose = 0;

		switch (props[3])
		{
			case 6:
				if (isAlternatePose())
				{
					pose = 1;
				}
				break;
			case 9:
				pose = this.actionType;
				break;
			case 10:
				pose = 0;
				break;
			default:
				break;
		}

		// pose picks a group of four frames and props[15] picks one inside it. For example,
		// action 9 with pose 2 and direction 1 gives index 9, which is frame 6.
		super.setFrame(((short[])frameTable.get(String.valueOf(props[3])))[(pose << 2) + props[15]]);
	}
}

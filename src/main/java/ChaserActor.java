/**
 * A map actor that wanders, chases the hero and, in mode 1, instead walks straight to a target
 * point. In the default mode updateIdle switches to action 13 when canSeePlayer finds the hero
 * inside getRange; updateFrame then steers toward the hero, sets result to 1 once the hero is
 * inside the attack box, and passes that on to the actor whose id is in stats[23]. In mode 1 the
 * actor neither wanders nor chases: updateAutoWalk moves it axis by axis toward targetX and
 * targetY and shifts the actors listed in GameWorld.linkedIds by the same offset, while other
 * modes call followPath.
 */
public final class ChaserActor extends Actor
{
	private int mode;

	/**
	 * Rows are indexed by action (props[3]) and columns by direction (props[15]); only actions 0
	 * to 4 and 13 have frames, and chasing (13) reuses action 1's frames.
	 */
	private static final short[][] frameTableA =
	{
		{	0, 0, 1, 2},
		{	3, 3, 4, 5},
		{	0, 0, 1, 2},
		{	0, 0, 1, 2},
		{	3, 3, 4, 5},
		new short[0],
		new short[0],
		new short[0],
		new short[0],
		new short[0],
		new short[0],
		new short[0],
		new short[0],
		{	3, 3, 4, 5},
		new short[0]
	};

	private static final short[][] frameTableB =
	{
		{	0, 0, 0, 0},
		{	0, 0, 0, 0},
		{	0, 0, 0, 0},
		{	0, 0, 0, 0},
		{	3, 3, 4, 5},
		new short[0],
		new short[0],
		new short[0],
		new short[0],
		new short[0],
		new short[0],
		new short[0],
		new short[0],
		{	0, 0, 0, 0},
		new short[0]
	};

	private int cooldown;
	/**
	 * Static and shared by all instances. It is only meaningful within a single updateAutoWalk call.
	 */
	private static int lastX;
	private static int lastY;
	
	public ChaserActor()
	{
		mode = 0;
	}

	public ChaserActor(int mode)
	{
		this.mode = mode;
	}

	public final void initProperties()
	{
		stats = new short[26];

		// stats[23] is the id of the actor told about an attack in updateFrame; -1 means none.
		stats[21] = props[16];
		stats[13] = props[18];
		stats[23] = props[17];
		stats[24] = props[19];
		stats[25] = props[20];

		setAction((short)0);
	}

	public final void applyFrame()
	{
		if (mode == 1)
		{
			super.setFrame(frameTableB[props[3]][props[15]]);
		}
		else
		{
			super.setFrame(frameTableA[props[3]][props[15]]);
		}
	}

	public final byte updateFrame()
	{
		if (checkDone(false))
			return 0;

		switch (props[3])
		{
			case 13:
				if (mode != 1)
				{
					// 检测看见玩家的话就去追
					chaseTicks++;

					if (canSeePlayer())
					{
						// 刚看见玩家，需要先重置路径
						if (chaseTicks == 1 || isAnimationDone())
							setDirection(directionTo(GameWorld.hero));

						boolean moved = tryMove(props[15], 0, 0);
						short[] box = Actor.attackBox(props[6], props[7], (short)0, props[8], props[9]);

						// 玩家进入攻击范围就攻击
						if (GameUtil.pointInRect(GameWorld.hero.props[8], GameWorld.hero.props[9],
								box[0], box[1], box[2], box[3]))
						{
							result = 1;
						}
						else
						{
							if (isInRange() && moved)
							{
								break;
							}

							setDirection((short)nextDirection());
						}
						break;
					}
				}
				// Reached when the hero cannot be seen, or always in mode 1: the chase ends and
				// the actor returns to action 0.
				setAction((short)0);
				break;
			default:
				super.updateFrame();
				break;
		}

		if (result == 1)
		{
			// 通知关联的对象
			short actorId = stats[23];

			if (actorId != -1)
			{
				Actor actor = GameWorld.getActor(actorId);

				if (actor != null && actor instanceof BattleScene)
					((BattleScene)actor).cacheInstance();
			}
			else
			{
				// With no linked actor the attack is dropped, so the caller gets 0.
				result = 0;
			}
		}
		return result;
	}

	public final void updateIdle()
	{
		if (mode == 1)
			return;

		// 能看见主角就追过去
		if (canSeePlayer())
		{
			setAction((short)13);

			return;
		}

		// Set to 30 by updateMove. It suppresses random wandering for that many calls, but seeing the
		// hero still overrides it.
		if (cooldown > 0)
		{
			cooldown--;
			return;
		}

		// 随机游走
		if (GameUtil.chance(8))
		{
			setDirection((short)GameUtil.random(4));

			setAction((short)1);
		}

	}

	public final void updateAction()
	{
	}

	public final void updateMove()
	{
		if (mode == 1)
		{
			setAction((short)0);

			return;
		}

		// Keeps the current heading while each step succeeds and stays inside getRange; a blocked
		// step or leaving the range makes it turn via nextDirection.
		boolean moved = tryMove(props[15], 0, 0);

		if (isInRange() && moved)
		{
			if (isAnimationDone() && GameUtil.chance(20))
			{
				// There is a 20 percent chance to pause, and this starts the cooldown checked in
				// updateIdle.
				cooldown = 30;

				setAction((short)0);

				return;
			}

			if (canSeePlayer())
				setAction((short)13);

			return;
		}

		// 寻路一下
		setDirection((short)nextDirection());
	}

	public final void updateAutoWalk()
	{
		if (mode != 1)
		{
			followPath();
		}
		else if (mode == 1)
		{
			lastX = props[8];
			lastY = props[9];

			byte nextDir = 1;

			// X is closed before Y: at (10, 5) with target (10, 8), x already matches and 5 < 8
			// gives direction 3.
			if (props[8] < targetX)
				nextDir = 1;
			else if (props[8] > targetX)
				nextDir = 0;
			else if (props[9] < targetY)
				nextDir = 3;
			else if (props[9] > targetY)
				nextDir = 2;

			if (nextDir != props[15])
			{
				setDirection(nextDir);
			}

			if (!tryMove(props[15], 0, 0))
			{
				stuckCount++;
			}

			// When moveX or moveY has passed the target along the current direction, the
			// coordinate is set exactly to the target so the equality test below can end the walk.
			switch (props[15])
			{
				case 0:
					if (moveX < targetX)
						props[8] = targetX;
					break;
				case 1:
					if (moveX > targetX)
						props[8] = targetX;
					break;
				case 2:
					if (moveY < targetY)
						props[9] = targetY;
					break;
				case 3:
					if (moveY > targetY)
						props[9] = targetY;
					break;
				default:
					break;
			}

			// The walk ends on arrival or after four failed steps: action 0, savedDirection
			// restored, and flag 64, if set, cleared with linkedCount lowered by one.
			if (stuckCount >= 4 || (props[8] == targetX && props[9] == targetY))
			{
				setAction((short)0);
				setDirection(savedDirection);

				if (hasFlag(64))
				{
					clearFlag(64);
					linkedCount--;
				}
			}

			// 关联的角色跟着移动
			int vx = props[8] - lastX;
			int vy = props[9] - lastY;

			for (int i = 0; i < GameWorld.linkedActorCount; i++)
			{
				GameWorld.getActor(GameWorld.linkedIds[i]).props[8] += vx;
				GameWorld.getActor(GameWorld.linkedIds[i]).props[9] += vy;
			}
		}
	}

	public final byte[][] getFrames()
	{
		return new byte[][]
		{	Actor.defaultFrames, new byte[0]};
	}

	private boolean isInRange()
	{
		short[] range = getRange();

		return GameUtil.pointInRect(props[8], props[9], range[0], range[1], range[2], range[3]);
	}

	private boolean canSeePlayer()
	{
		Hero hero = GameWorld.hero;

		if (hero.isInvisible())
		{
			return false;
		}

		short[] range = getRange();

		return GameUtil.pointInRect(hero.props[8], hero.props[9], range[0], range[1], range[2], range[3]);
	}

	public final void setLevel(int level, boolean recalcBase)
	{

	}

}

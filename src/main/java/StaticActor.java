import javax.microedition.lcdui.Graphics;

/**
 * 静态物体
 */
public final class StaticActor extends Actor
{
	public final byte[][] getFrames()
	{
		return new byte[][]
		{
			defaultFrames,
			null
		};
	}

	public final void initProperties()
	{
		stats = new short[23];
	}

	public final void update()
	{
	}

	public final void onEvent(int eventType, boolean flag)
	{
	}

	public final byte act()
	{
		// Only advances the animation. It always returns 0.
		advance(false);

		return 0;
	}

	public final void paint(Graphics g, int x, int y)
	{
		Animation sprite = getAnimation();

		if (sprite == null)
		{
			return;
		}

		// Without an animation nothing is drawn. The flip flag is true only when props[15] is 1.
		sprite.draw(g, props[7], frameState[0], x, y, props[15] == 1);
	}

}

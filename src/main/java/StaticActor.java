/*
 * An actor with no behaviour of its own: updateFrame only runs checkDone, and draw renders
 * frameState[0] of the animation for props[7], passing whether props[15] is 1, and draws nothing
 * when there is no animation.
 */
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

	public final void applyFrame()
	{
	}

	public final void setLevel(int level, boolean recalcBase)
	{
	}

	public final byte updateFrame()
	{
		// Only runs checkDone. It always returns 0.
		checkDone(false);

		return 0;
	}

	public final void draw(Graphics g, int x, int y)
	{
		Animation sprite = getAnimation();

		if (sprite == null)
		{
			return;
		}

		sprite.draw(g, props[7], frameState[0], x, y, props[15] == 1);
	}

}

/*
 * Sprite drawn with image slot 175 that moves 20 pixels right and down on each move call. Once it
 * passes the 176 by 208 screen, it adds a type 3 SpriteEffect at a random camera-offset position
 * and sets done to 1.
 */
import javax.microedition.lcdui.Graphics;

/** 斜向移动的图片精灵 */
public final class MovingSprite {
	/** 图片的坐标 */	
	public int posX,posY;
	/** 是否已经结束,1表示结束 */
	public byte done=0;

	public MovingSprite(int x,int y) {
		this.posX=x;
		this.posY=y;
	}
	/** 绘制函数 */
	public final void draw(Graphics g)
	{
		g.setClip(posX, posY,
				ImageManager.imageWidths[175],
				ImageManager.imageHeights[175]);
		g.drawImage(ImageManager.images[175],
				posX,posY, 0);
	}

	public final void move(){
		posX+=20;
		posY+=20;
		//越过屏幕的时候生成一个随机位置的特效
		if ((posX>=176)||(posY>=208))
		{
			SpriteEffect effect = new SpriteEffect(3);
			// The offset subtracts half of one eighth of slot 141's width, and half of its height.
			effect.setPosition(
					GameEngine.cameraX+DrawUtil.randomInRange(0, 176)-ImageManager.imageWidths[141]/8/2,
					GameEngine.cameraY+DrawUtil.randomInRange(0, 208)-ImageManager.imageHeights[141]/2);
			
			GameEngine.addEffect(effect);
			done=1;
		}
	}
}

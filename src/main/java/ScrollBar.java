/*
 * Draws a vertical scroll bar and turns pointer presses and drags into a scroll position. The
 * owning PageView holds three bars in buttons, and moveThumb lets only one of them be dragged at a
 * time. Only the bar at buttons[0] writes its position to owner.view.depth. setGeometry must run
 * before paint, which divides by contentSize. Thumb hits depend on paint, which fills thumbRect.
 */
import javax.microedition.lcdui.Graphics;

final class ScrollBar{
	private boolean enabled;
	private int contentSize;
	private PageView owner;
	public int trackLength;
	private int position;
	public int trackY;
	private int trackX;
	private final Point thumbRect = new Point(0, 0, 0, 0);
	/**
	 * Set once a drag goes below the track. Further drags below it are then ignored until the
	 * pointer comes back.
	 */
	private boolean dragOverflow;
	/**
	 * True from the first press until release. While set, contains accepts any point, so a drag
	 * may leave the track.
	 */
	private boolean active;

	protected ScrollBar(PageView owner){
		this.owner = owner;
		enabled = true;
	}

	protected final void setGeometry(int x, int y, int length, int contentSize, int position){
		// The track reaches 3 pixels past each end of the given span. A zero content size is
		// stored as 1 so paint never divides by zero. The thumb area is cleared until the next
		// paint.
		trackX = x + 3;
		trackY = y - 3;
		trackLength = length + 6;
		this.contentSize = (contentSize == 0) ? 1 : contentSize;
		this.position = position;
		thumbRect.set(0, 0, 0, 0);
	}

	protected final void dragTo(int x, int y){
		if(!enabled) return;
		if(dragOverflow && y > trackY + trackLength) return;
		moveThumb(x, y, true);
		dragOverflow = y > trackY + trackLength;
	}

	protected final void jumpTo(int x, int y){
		if(!enabled) return;
		moveThumb(x, y, false);
	}

	private void moveThumb(int x, int y, boolean drag){
		if(!enabled) return;
		boolean isX = (this == owner.buttons[1]);
		boolean isY = (this == owner.buttons[2]);
		// only one scroll bar may be dragged at a time
		if(isX){
			if(owner.buttons[0].active || owner.buttons[2].active) return;
		}else if(isY){
			if(owner.buttons[0].active || owner.buttons[1].active) return;
		}else{
			if(owner.buttons[1].active || owner.buttons[2].active) return;
		}
		active = true;
		// A press on the thumb only marks the bar active so a drag can follow.
		if(thumbRect.contains(x,y) && !drag) return;
		int oldPosition = position;
		// Maps the pointer's place on the track to a position: trackY 10, trackLength 100,
		// contentSize 500 and y 60 give 50 * 400 / 100 = 200.
		position = ((y - trackY) * (contentSize - trackLength)) / trackLength;
		if(!drag){
			// A press off the thumb pages one track length toward the pointer instead, for example
			// from 0 to 100.
			if(position > oldPosition) position = oldPosition + trackLength;
			else if(position < oldPosition) position = oldPosition - trackLength;
		}
		if(position == oldPosition) return;
		// Clamped to the range 0 to contentSize - trackLength.
		if(position > contentSize - trackLength) position = contentSize - trackLength;
		if(position < 0) position = 0;

		if(!isX && !isY) owner.view.depth = position;
		TSunami.gameCanvas.repaintRegion();
	}

	protected final void release(){
		if(!enabled) return;
		active = false;
	}

	protected final boolean contains(int x, int y){
		if(!enabled) return false;
		if(!active && (x < trackX || x > trackX + GameCanvas.scrollBarWidth || y < trackY || y > trackY + trackLength)) return false;
		else return true;
	}

	protected final boolean isScrollable(){
		if(contentSize > trackLength) return true;
		else return false;
	}

	protected final void paint(Graphics graphics){
		GameCanvas.setClipRect(graphics, trackX, trackY, GameCanvas.scrollBarWidth, trackLength + 1);

		int thumbLength;
		// The thumb is trackLength squared over contentSize, in integer percent steps: 100 and 500
		// give 20. Nothing is drawn when the content fits, which also keeps the division below
		// from seeing zero.
		if((thumbLength = (((trackLength * 100) / contentSize) * trackLength) / 100) >= trackLength) return;
		// A 20-pixel minimum applies only when the track is longer than that.
		if(thumbLength < 20 && 20 < trackLength) thumbLength = 20;
		// At the last position the thumb is pinned to the bottom so rounding leaves no gap.
		// Otherwise it is proportional: position 200 of 400 with 80 free pixels gives 40.
		int thumbTop = trackY + (position == contentSize - trackLength ? trackLength - thumbLength : ((trackLength - thumbLength) * position / (contentSize - trackLength)));
		if(thumbTop < trackY) thumbTop = trackY;
		if(thumbTop > trackY + trackLength  - thumbLength) thumbTop = trackY + trackLength - thumbLength;
		graphics.setColor(GameCanvas.palette[16]);
		graphics.drawLine(trackX, trackY, trackX, (trackY + trackLength) - 1);
		graphics.drawLine((trackX + GameCanvas.scrollBarWidth) - 1, trackY, (trackX + GameCanvas.scrollBarWidth) - 1, (trackY + trackLength) - 1);
		int k = 0;
		int shades[];
		(shades = new int[4])[k++] = GameCanvas.palette[21];
		shades[k++] = GameCanvas.palette[22];
		shades[k++] = GameCanvas.palette[23];
		shades[k++] = GameCanvas.palette[24];
		for(int l = 0; l < 4; l++){
			graphics.setColor(shades[l]);
			graphics.drawLine(trackX + 1 + l, trackY, trackX + 1 + l, trackY + trackLength - 1);
		}
		// The fill uses palette[24], still set from the last loop step.
		graphics.fillRect(trackX + 1 + 4, trackY, GameCanvas.scrollBarWidth - 6, trackLength);
		int left;
		int right;
		int thumbBottom = thumbTop + Math.max(thumbLength, 4);
		left = trackX + 1;
		right = (left + GameCanvas.scrollBarWidth) - 3;
		graphics.setColor(GameCanvas.palette[16]);
		graphics.drawLine(left - 1, thumbTop, right + 1, thumbTop);
		graphics.drawLine(left - 1, thumbBottom, right + 1, thumbBottom);
		graphics.setColor(GameCanvas.palette[17]);
		graphics.drawLine(left, thumbTop + 1, left, thumbBottom - 1);
		graphics.drawLine(left, thumbTop + 1, right, thumbTop + 1);
		graphics.setColor(GameCanvas.palette[18]);
		graphics.drawLine(left + 1, thumbBottom - 1, right, thumbBottom - 1);
		graphics.drawLine(right, thumbBottom - 1, right, thumbTop + 2);
		graphics.setColor(GameCanvas.palette[19]);
		graphics.fillRect(left + 1, thumbTop + 2, (right - left) - 1, (thumbBottom - thumbTop) - 3);
		graphics.setColor(GameCanvas.palette[20]);
		graphics.drawLine(right - 1, thumbTop + 3, right - 1, thumbBottom - 2);
		graphics.setColor(thumbLength);
		// Kept for the on-thumb test in moveThumb.
		thumbRect.set(trackX + 1, thumbTop + 1, GameCanvas.scrollBarWidth - 1, thumbLength - 1);
	}
}

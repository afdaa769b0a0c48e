/*
 * A base class for screens drawn on the one shared canvas. Subclasses paint through a Painter and
 * can react to keys, ticks and resumes. show resets the soft labels, calls onResume and makes this
 * screen the active one. It then either puts the canvas on display or only repaints it. The busy
 * flag set by markBusy blocks repaint requests until finishUpdate runs prepare, clears the flag
 * and repaints; dismiss also clears it.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;

public abstract class CanvasScreen
extends ScreenHolder
{
	public final static int scrollBarWidth;
	public final static int buttonHeight;
	static {
		Canvas cnv = (Canvas) ScreenCanvas.getCanvas();
		// Scroll bar width is 5% of the shorter side on touch screens and 2% otherwise, at least
		// 4 px; for example, 240 px wide with touch gives 12.
		scrollBarWidth = Math.max(
				Math.min(ScreenCanvas.getWidth(), ScreenCanvas.getHeight()) * (cnv.hasPointerEvents() ? 5 : 2) / 100,
				4);
		Displayable display = ScreenCanvas.getCanvas();
		// The button height is 30% of the shorter side; a 240x320 canvas gives 72.
		buttonHeight = Math.min(display.getHeight(), display.getWidth()) * 30 / 100;
	}
	

	private boolean busy = false;

	protected void onTick() {}
	protected void onResume() {}

	protected abstract void paint(Painter p);
	protected void onKey(int keyCode, int gameAction, int eventType) {}	
	
	public static void paintScreen(Painter p, Object screen)
	{
		try
		{
			if (screen instanceof CanvasScreen)
			{
				((CanvasScreen) screen).paint(p);
			}
			else
			{
				p.setColor((byte) 14); // fallback background color
				p.fillRectangle(p.getClipLeft(), p.getClipTop(), p.getClipWidth(), p.getClipHeight());
			}
		}
		catch (Exception e) {}
		// This runs whichever branch painted, even after a swallowed exception, so the clip always
		// ends within the screen size.
		p.clipRect(0, 0, ScreenCanvas.getWidth(), ScreenCanvas.getHeight());
	}

	protected void resetCanvas()
	{
		ScreenCanvas.setLabels(null, null);
	}
	
	public final void dismiss()
	{
		busy = false;
		Device.show(this);
	}
	
	public final void show()
	{
		resetCanvas();
		onResume();
		ScreenCanvas.setActive(this);

		Displayable d = ScreenCanvas.getCanvas();
		// The canvas is handed to Device only when the current display is not a CanvasScreen or
		// the canvas is hidden; otherwise a repaint is enough.
		if (!(Device.getCurrent() instanceof CanvasScreen) || !d.isShown())
			Device.show(d);
		else
			ScreenCanvas.repaintIfActive(this);
	}
	
	public final void requestRepaint()
	{
		if (busy)
			return;
			
		ScreenCanvas.repaintIfActive(this);
	}
	
	public final void markBusy()
	{
		busy = true;
	}
	
	protected void prepare() {}
	public final void finishUpdate()
	{
		prepare();
		busy = false;
		requestRepaint();
	}
}

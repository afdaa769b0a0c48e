package unnamed;

import javax.microedition.lcdui.Displayable;

/**
 * Base class for objects that involve showing one screen in place and/or instead of another.
 * Class holds result object that is to be shown when current screen dismised, and implements
 * several "return" actions that single screen can need.
 * Handling of Displayable and ScreenHolder afterwards result object set are to be implemented
 * in derivatives.
 */

public abstract class ScreenHolder
{

public Object result;

public abstract void dismiss();
public abstract void show();

/**
 * Notifies screen that it is about to leave the display.
 * If result is another form - it will be shown. Can be other ScreenHolder object is to be
 * shown instead of current screen after it get dismissed or another Displayable.
 */
public final void setResult(Object result)
{
	// onDismiss runs before the result is stored and before dismiss is called.
	onDismiss();
	// Passing the screen itself keeps the previous result, so a screen never becomes its own
	// result.
	if (result != this)
	{
		this.result = result;
	}
	dismiss();
}

/**
 * Returns to the screen that was active before dismiss
 */
public final void goBack()
{
	setResult(Device.getCurrent());
}

/**
 * Shows screen assigned as result.
 */
public final void dismissResult()
{
	if (result instanceof ScreenHolder)
	{
		((ScreenHolder) result).dismiss(); // if screen defined to be shown on dismiss, show it
	}
	else if (result instanceof Displayable)
	{
		Device.show(result);
	}
	// The result is cleared after use, so a second call does nothing.
	result = null;
}

protected void onDismiss() {}
	
}

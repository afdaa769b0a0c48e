/*
 * Draws one shared full-screen splash that also serves as the key-lock screen: logo, optional
 * notice image, optional clock and date, and a footer status line with an optional icon and a
 * progress bar. Static methods change INSTANCE's fields and request a repaint, and paint reads the
 * same fields. onTick counts down the timed states and repaints when one ends. While keys are
 * locked, onKey turns a long '#' press into an unlock and any other key into a short locked
 * notice.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Singleton splash and lock screen. The tick counters are decremented once per onTick, and -1
 * means inactive.
 */
public final class SplashScreen extends CanvasScreen {

  private SplashScreen() {
	statusTicks = (short) -1;
	// This countdown starts active at 80 ticks, while the other two start inactive at -1.
	noticeTicks = (short) 80;
	splashTicks = (short) -1;
	logoImage = Images.load("/logo.png");
	noticeImage = Images.load("/notice.png");
	titleFont = Font.getFont(0, 1, 16);
	byte face = 0;
	Font.getFont(face, 0, 8);
	bodyFont = Font.getFont(face, 0, 8);
    cancelListener = null;
  }

  public static void showMessage(String statusText) {
    INSTANCE.footerText = statusText;
	INSTANCE.hintItem = null;
    INSTANCE.progressPercent = 0;
    INSTANCE.requestRepaint();
  }

  public static void showMessageWithIcon(IconRef hint, String statusText) {
    INSTANCE.hintItem = hint;
    INSTANCE.footerText = statusText;
    // When splashTicks reaches 0, twelve ticks after this call, onTick puts back the default
    // status text and removes the icon.
    INSTANCE.splashTicks = 12;
    INSTANCE.requestRepaint();
  }

  public static void refresh() {
	INSTANCE.show();
  }

  public static void setProgress(int percent) {
	// An unchanged percentage causes no refresh or repaint.
	if(percent == INSTANCE.progressPercent) {
	  return;
	}
    INSTANCE.progressPercent = percent;
    ScreenCanvas.refresh();
    INSTANCE.requestRepaint();
  }

  private static void showStatusText() {
	showMessage(Resources.getString("43"));
    INSTANCE.hintItem = null;
  }

  public final void reset() {
    // With a value of 0, the next onTick repaints once and then sets the count to -1, which hides
    // any locked-keys dialog still shown.
    statusTicks = 0;
    cancelListener = null;

	showStatusText();
	refreshLevel();
	show();
  }

  public static void refreshLevel() {
    // The unread count is tracked only while the keys are locked, which is the only time paint
    // shows it. A repaint is requested only when the count changes.
    if(Device.isKeyLocked()) {
        int unread = AppController.getInstance().countAllUnread();
        if(unread != INSTANCE.pendingCount) {
            INSTANCE.pendingCount = unread;
            INSTANCE.requestRepaint();
        }
    }
  }

  /**
   * ContactInfo type 1 is a press, 2 a repeat and 3 a release. While the keys are locked, a '#' (35)
   * press records the start time. A repeat or release more than 900 ms later unlocks, and an
   * earlier release clears the timer. Any other key clears the timer and shows the locked notice
   * for 8 ticks.
   */
  protected final void onKey(int key, int gameAction, int eventType) {
	if(eventType == 1) {
	  if(Device.isKeyLocked()) {
		// holding '#' long enough unlocks the keys
		if(35 == key) {
		  if(0L == pressStartTime) {
			pressStartTime = System.currentTimeMillis();
		  }
		} else {
		  pressStartTime = 0L;
		  statusTicks = 8;
		  requestRepaint();
		}
	  } else if(1048577 == key) {
		CancelListener listener;
		if((listener = cancelListener) != null) {
		  listener.onCancel();
		}
		return;
	  }
      return;
	} else {
	  if(!Device.isKeyLocked()) {
		return;
      }
	  if(35 != key) {
		return;
      }
	  if(0L != pressStartTime && System.currentTimeMillis() - pressStartTime > 900L) {
		Device.unlockKeys();
		pressStartTime = 0L;
      } else if(3 == eventType) {
		pressStartTime = 0L;
      }
    }
  }

  protected final void onTick() {
    boolean repaint = false;
    if(splashTicks >= 0) {
      if(splashTicks == 0) {
		showStatusText();
        repaint = true;
	  }
      splashTicks--;
    }
    if(statusTicks >= 0) {
      if(statusTicks == 0) {
		repaint = true;
	  }
      statusTicks--;
    }
    if(noticeTicks >= 0) {
      noticeTicks--;
      // When the count drops below 0, it restarts at 80 only while setting 129 is on. Otherwise it
      // stays at -1 and the cycle stops. Setting 129 also decides whether paint draws the clock.
      if(noticeTicks < 0) {
		if(AccountSettings.getBoolean(129)) {
		  noticeTicks = 80;
		}
		repaint = true;
      }
    }
    if(repaint) {
      requestRepaint();
	}
  }

  private static void drawDialog(Painter graphics, String text, int width, int height) {
	// The box is eight tenths of the width and centred. For width 176, width / 10 = 17, so boxw =
	// 136 and boxx = 88 - 68 = 20. Its height is the wrapped text plus 4 pixels of padding on each
	// side.
	int boxw = (width / 10) << 3;
	ItemLayout layout = new ItemLayout();
	layout.width = boxw - 8;
	layout.fonts = Painter.getFonts(0);
	layout.addText(text, (byte) 22, (byte) 0, -1);
    int boxh = 8 + layout.getHeight();
    int boxx = width / 2 - ((width / 10) << 2);
    int boxy = height / 2 - boxh / 2;

	graphics.setColor((byte) 21);
	graphics.fillRectangle(boxx, boxy, boxw, boxh);
	graphics.setColor((byte) 22);
	graphics.drawBorder(boxx + 2, boxy + 2, boxw - 5, boxh - 5);
	graphics.setColor((byte) 22);
	layout.paint(graphics, boxx + 4, boxy + 4);
  }

  protected final void paint(Painter g) {
	int h = ScreenCanvas.getHeight();
	int w = ScreenCanvas.getWidth();

	int footerfonth = bodyFont.getHeight();
	int progressy = h - footerfonth - 2;
    // When the clip lies wholly inside the footer area, the background, logo, clock and lock
    // details are skipped and only the footer is redrawn.
    if(g.getClipTop() < progressy) {
        int cx = w / 2;
		int cy = h / 2;
		g.setColor((byte) 15);
		g.fillRectangle(0, 0, w, h);

		if(logoImage != null) {
			g.drawImage(logoImage, cx, cy, 3);
		} else {
          g.setColor((byte) 16);
          g.setFont(titleFont);
          g.drawText("QIP Mobile", cx, cy + 5, 65);
          g.setFont(bodyFont);
		}

		if(noticeImage != null) {
			g.drawImage(noticeImage, cx, 2, 17);
		}

		if(AccountSettings.getBoolean(129)) {
			g.setColor((byte) 18);
			g.setFont(bodyFont);
			g.drawText(ByteCodec.getClockText(false), cx, 12, 17);
            int lineHeight = 1 + bodyFont.getHeight();
            g.drawText(ByteCodec.getDateText(), cx, 12 + lineHeight, 17);
        }

		if(Device.isKeyLocked()) {
			if(pendingCount > 0) {
                IconRef unreadIcon = IconStrip.messages.get(3);
				if(unreadIcon != null) {
					g.drawIcon(unreadIcon, 1, h - 2 * footerfonth - 9);
                }
				g.setColor((byte) 17);
				g.setFont(bodyFont);
				int baseY = h - footerfonth - footerfonth - 5;
				int textX = IconStrip.messages.getCellSize() + 4;
                g.drawText((new StringBuffer().append("# ").append(pendingCount)).toString(), textX, baseY, 20);
			}

            // The dialog shows while statusTicks is above 0; onKey sets it to 8 when a key other
            // than '#' is pressed while locked.
            if(statusTicks > 0) {
                drawDialog(g, Resources.getString("23"), w, h);
            }
		}

	}

    int cw = (hintItem == null) ? 0 : hintItem.width;
    int ch = bodyFont.getHeight();
    if(hintItem != null) {
        ch = Math.max(ch, hintItem.height);
    }

    int textw = bodyFont.stringWidth(footerText);
    g.setFont(bodyFont);
    g.setColor((byte) 19);
    g.setStrokeWidth(1);
    g.drawLine(0, h - ch - 3, w, (h - ch) - 3);

    g.setColor((byte) 19);
    // The text is shifted right by half the icon's width, which leaves room for the icon drawn
    // just to its left.
    g.drawText(footerText, (w/2) + (cw / 2), h, 33);

    if(hintItem != null) {
        g.drawIconCentered(hintItem, (w/2) - (textw / 2), h - ch / 2);
    }

    // The bar is that percentage of the screen width, so 50 percent of 240 pixels gives 120. A
    // width of zero or less draws nothing more.
    int progressw = (progressPercent * w) / 100;
    if(progressw <= 0) {
        return;
    }

    // Clipping to the bar lets the text and icon be redrawn in colour 20 only over the filled
    // part, so the footer looks split at the bar's edge.
    g.setClip(0, h - ch - 2, progressw, ch + 2);

    g.setColor((byte) 19);
    g.fillRectangle(0, h - ch - 2, progressw, ch + 2);
    g.setColor((byte) 20);
    g.drawText(footerText, (w/2) + (cw / 2), h, 33);

    if(hintItem != null) {
        g.drawIconCentered(hintItem, (w/2) - (textw / 2), h - ch / 2);
    }

  }

  protected final void resetCanvas() {
	// A cancel label is offered only on non-touch screens and only while a cancel listener is set.
	boolean cancellable = cancelListener != null;
	ScreenCanvas.setLabels(null, !ScreenCanvas.isTouchMode() && cancellable ? "r1" : null);
  }

  public static void setListener(CancelListener listener) {
	INSTANCE.cancelListener = listener;
  }

  private String footerText;
  private IconRef hintItem;
  private short statusTicks;
  private short noticeTicks;
  private final Image logoImage;
  private final Image noticeImage;
  private final Font titleFont;
  private final Font bodyFont;
  private short splashTicks;
  private CancelListener cancelListener;
  /**
   * The field is volatile, so a read on any thread sees the latest value written by setProgress.
   */
  private volatile int progressPercent;
  public static final SplashScreen INSTANCE = new SplashScreen();
  private int pendingCount;
  /**
   * A value of 0 means no '#' press is being timed.
   */
  private long pressStartTime;

}

/*
 * Shows a live camera preview, takes one still picture and hands its bytes to a SnapshotListener.
 * show remembers the current screen and starts the player. The capture command sets state 1 and
 * runs run on a new thread, which tries a series of snapshot encodings, releases the player and
 * decodes a preview scaled to the canvas. In state 1 the capture command delivers the bytes and
 * back restarts the preview, while back in state 0 returns to the remembered screen. A static
 * failure count shared by all instances makes later captures skip encodings that already failed.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

public final class CameraCanvas extends Canvas implements Runnable, CommandListener {
   private Object previousScreen;
   private SnapshotListener listener;
   private Player player;
   private VideoControl videoControl;
   private byte[] snapshotData;
   private Command backCommand;
   private Command captureCommand;
   /**
    * Counts snapshot calls that failed with anything but a SecurityException. run starts its
    * encoding list at this position, and from 5 on it tries only the default encoding.
    */
   private static int snapshotAttempts;
   private Image previewImage;
   /**
    * 0 while the live preview runs, 1 once a capture has been requested or taken.
    */
   private byte state;

   public static boolean isCaptureSupported() {
      String[] contentTypes;
      // True when the platform lists at least one content type for the capture protocol.
      return (contentTypes = Manager.getSupportedContentTypes("capture")) != null && 0 < contentTypes.length;
   }

   public final void show() {
      this.previousScreen = Device.getCurrent();
      Device.show(this);
      this.startCapture();
   }

   public final void setListener(SnapshotListener listener) {
      this.listener = listener;
   }

   public CameraCanvas() {
      this.player = null;
      this.videoControl = null;
      // Both commands end up in handleCommand, the same path that key presses take.
      this.backCommand = new Command(Resources.getString("o1"), TextBox.getBackCommandType(), 2);
      this.captureCommand = new Command(Resources.getString("O3"), Command.OK, 1);
      this.previewImage = null;
      this.state = 0;
      this.addCommand(this.backCommand);
      this.addCommand(this.captureCommand);
      this.setCommandListener(this);
   }

   /**
    * In state 0 the VideoControl draws the video over this white fill.
    */
   public final void paint(Graphics g) {
      // -1 sets all colour bits, which lcdui draws as white.
      g.setColor(-1);
      int width = this.getWidth();
      int height = this.getHeight();
      g.fillRect(0, 0, width, height);
      g.setColor(0);
      if (1 == this.state) {
         if (this.previewImage != null) {
            g.drawImage(this.previewImage, width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
         } else {
            // A capture is under way, but its image is not decoded yet.
            g.drawString("...", width / 2 - 5, height / 2, Graphics.TOP | Graphics.LEFT);
         }
      }

      g.drawString(Resources.getString(this.state == 0 ? "M5" : "A4"), 1, 1, Graphics.TOP | Graphics.LEFT);
   }

   private void startPlayer(String mediaURL) throws IOException, MediaException {
      this.player = Manager.createPlayer(mediaURL);
      this.player.realize();
      // Left null when the player offers no VideoControl, which startCapture checks.
      this.videoControl = (VideoControl)this.player.getControl("VideoControl");
   }

   private void startCapture() {
      // Any earlier player is released first, so calling this again restarts the preview.
      this.stopPlayer();

      try {
         this.previewImage = null;
         this.snapshotData = null;

         try {
            try {
               // Device option 3 tries image capture first. Any failure there is ignored, and
               // video capture is the fallback.
               if (Device.isOptionOn((byte)3)) {
                  this.startPlayer("capture://image");
               }
            } catch (Exception e) {
            }

            if (this.videoControl == null) {
               this.stopPlayer();
               this.startPlayer("capture://video");
            }

            if (this.videoControl == null) {
               throw new AppException(180, 0, (byte)0);
            }

            // USE_DIRECT_VIDEO draws onto this canvas.
            this.videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);
            int screenWidth = this.getWidth();
            int screenHeight = this.getHeight();

            // The preview is first asked for a 2-pixel inset. Where that is refused, full screen
            // is tried, and a failure of both is tolerated.
            try {
               this.videoControl.setDisplayLocation(2, 2);
               this.videoControl.setDisplaySize(screenWidth - 4, screenHeight - 4);
            } catch (MediaException e) {
               try {
                  this.videoControl.setDisplayFullScreen(true);
               } catch (MediaException fullScreenError) {
               }
            }

            // The size actually granted is read back and centred, since the platform may not
            // honour the request.
            int actualWidth = this.videoControl.getDisplayWidth();
            int actualHeight = this.videoControl.getDisplayHeight();
            int x = (screenWidth - actualWidth) / 2;
            int y = (screenHeight - actualHeight) / 2;
            this.videoControl.setDisplayLocation(x, y);
            this.videoControl.setVisible(true);
            this.player.start();
         } catch (IOException e) {
            throw new AppException(181, 0, (byte)0);
         } catch (MediaException e) {
            throw new AppException(181, 1, (byte)0);
         } catch (SecurityException e) {
            throw new AppException(181, 2, (byte)0);
         } catch (Exception e) {
            throw new AppException(181, 3, (byte)0);
         }

         // Reached only when the preview started, so a failed start keeps the previous state.
         this.state = 0;
      } catch (AppException error) {
         // Any failure releases the player before the error is reported, so no half-started player
         // is left behind.
         this.stopPlayer();
         AppException.report(error);
      }
   }

   private void stopPlayer() {
      if (this.videoControl != null) {
         try {
            this.videoControl.setVisible(false);
            // Device option 0 also moves the video area off-screen after hiding it.
            if (Device.isOptionOn((byte)0)) {
               this.videoControl.setDisplayLocation(1000, 1000);
            }
         } catch (Exception e) {
         }
      }

      this.videoControl = null;
      if (this.player != null) {
         try {
            // Only a started player is stopped before close. Cleanup errors are swallowed and both
            // fields are cleared regardless.
            if (Player.STARTED == this.player.getState()) {
               this.player.stop();
            }

            this.player.close();
         } catch (Exception e) {
         }
      }

      this.player = null;
      // Requests garbage collection once the camera resources are dropped.
      System.gc();
   }

   private byte[] getSnapshot(String encoding) {
      try {
         return this.videoControl.getSnapshot(encoding);
      } catch (SecurityException e) {
         return null;
      } catch (Exception e) {
         // Raising the shared count makes later runs start further down the list in run.
         ++snapshotAttempts;
         return null;
      }
   }

   public final void reset() {
      // Drops the player, the captured data, the preview and the listener; previousScreen is kept.
      this.stopPlayer();
      this.snapshotData = null;
      this.previewImage = null;
      this.listener = null;
   }

   public final void run() {
      // Does nothing once the player is gone.
      if (this.player != null) {
         this.snapshotData = null;
         String encodingParam;
         // A device property, when present, supplies the first encoding to try.
         if ((encodingParam = Device.getProperty("QIP-Snapshot", null)) != null) {
            this.snapshotData = this.getSnapshot(encodingParam);
         }

         // falls through to the next encoding while no snapshot was taken
         switch(snapshotAttempts) {
         // Example: after two failed calls in earlier runs, snapshotAttempts is 2 and this run
         // starts at the 640x480 request. Any value above 4 goes to default and skips the whole
         // list.
         case 0:
            if (this.snapshotData == null) {
               this.snapshotData = this.getSnapshot("encoding=jpeg&width=320&height=240");
            }
         case 1:
            if (this.snapshotData == null) {
               this.snapshotData = this.getSnapshot("encoding=jpeg&width=480&height=640");
            }
         case 2:
            if (this.snapshotData == null) {
               this.snapshotData = this.getSnapshot("encoding=jpeg&width=640&height=480");
            }
         case 3:
            if (this.snapshotData == null) {
               this.snapshotData = this.getSnapshot("encoding=jpeg");
            }
         case 4:
            if (this.snapshotData == null) {
               this.snapshotData = this.getSnapshot("JPEG");
            }
            break;
         default:
            break;
         }

         if (this.snapshotData == null) {
            // As a last resort, the platform's default encoding is requested.
            this.snapshotData = this.getSnapshot(null);
         }

         // The player is released before the image is decoded, and the repaint in between shows
         // "..." in place of the preview.
         this.state = 1;
         this.stopPlayer();
         this.repaint();
         if (this.snapshotData == null) {
            AppException.report(new AppException(183, 0, (byte)0));
            return;
         }

         // The bytes are decoded and scaled to the canvas size for the preview.
         this.previewImage = ByteCodec.scaleImage(Image.createImage(this.snapshotData, 0, this.snapshotData.length), this.getWidth(), this.getHeight());
         this.repaint();
      }

   }

   protected final void keyPressed(int keyCode) {
      // Raw key codes go through ScreenCanvas translation, so keys reach the same command codes as
      // the soft commands.
      this.handleCommand(ScreenCanvas.resolveKey(ScreenCanvas.translateKey(keyCode), keyCode));
   }

   private void handleCommand(int commandCode) {
      switch(commandCode) {
      // Code used for the back command: in state 0 it leaves the screen, otherwise it discards the
      // picture and restarts the preview.
      case 1048577:
         if (this.state == 0) {
            this.stopPlayer();
            Object previous = this.previousScreen;
            this.reset();
            Device.show(previous);
         } else {
            this.state = 0;
            this.startCapture();
         }
         break;
      case 1048589:
         if (this.state == 0) {
            // Setting state 1 before the thread starts means a second press cannot start another
            // capture.
            this.state = 1;
            (new Thread(this)).start();
         } else if (this.previewImage != null) {
            // The bytes are delivered only once a preview image exists. reset then clears
            // previewImage, so a repeated press does nothing.
            this.stopPlayer();
            this.listener.onSnapshot(this.snapshotData);
            this.reset();
         }
      }

   }

   public final void commandAction(Command cmd, Displayable disp) {
      if (this.backCommand == cmd) {
         this.handleCommand(1048577);
      } else if (this.captureCommand == cmd) {
         this.handleCommand(1048589);
      }

   }
}

/*
 * Keeps byte counters for sent and received data and turns them into a cost. A single instance
 * loads the totals saved earlier in record 2 of the "traffic" store. addSent and addReceived raise
 * this session's counts, with an estimated overhead added. save writes the sums back in the same
 * field order. calculateCost prices bytes in blocks and adds a charge once per day, and
 * formatMoney renders amounts in units of 1/100000.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

public final class TrafficMonitor {
   private int savedTx;
   private int savedRx;
   private int sessionTx;
   private int sessionRx;
   /**
    * Start of the counting period, shown by formatStartTime and renewed by reset.
    */
   private Date startTime;
   /**
    * Day the daily charge was last applied. It starts one millisecond after the epoch, so the
    * first check sees a different day.
    */
   private Date dayStamp;
   private int savedCounter;
   private int dailyCharge;
   private static TrafficMonitor instance = new TrafficMonitor();
   /**
    * Bytes counted since the title was last updated.
    */
   private volatile int pendingBytes = 0;

   private TrafficMonitor() {
      this.sessionTx = 0;
      this.sessionRx = 0;
      this.savedCounter = 0;
      this.dayStamp = new Date(1L);
      this.dailyCharge = 0;
      this.startTime = new Date();

      RecordStoreWrapper trafficStore = new RecordStoreWrapper("traffic");
      try {
         trafficStore.open(false);
         // Record 2 holds the sent and received totals (int), the start time and day stamp (long),
         // and a counter (int), in that order.
         byte[] recordData = trafficStore.readRecord(2);
         ByteArrayInputStream byteInputStream = new ByteArrayInputStream(recordData);
         DataInputStream dataInput = new DataInputStream(byteInputStream);

         this.savedTx = dataInput.readInt();
         this.savedRx = dataInput.readInt();
         this.startTime.setTime(dataInput.readLong());
         this.dayStamp.setTime(dataInput.readLong());
         this.savedCounter = dataInput.readInt();
      } catch (Exception e) {
         // A missing or unreadable record starts fresh counters with the current time; the day
         // stamp keeps whatever was already set.
         this.startTime.setTime((new Date()).getTime());
         this.savedTx = 0;
         this.savedRx = 0;
         this.savedCounter = 0;
      }
      trafficStore.close();

   }

   public static TrafficMonitor getInstance() {
      return instance;
   }

   private synchronized void save() throws IOException {
      RecordStoreWrapper trafficStore;
      (trafficStore = new RecordStoreWrapper("traffic")).open(true);
      trafficStore.ensureRecord(2);
      ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
      DataOutputStream dataOutput;
      // Only the daily-charge side effect is used, so the day stamp it updates is the one saved.
      this.calculateCost(0, 0);
      (dataOutput = new DataOutputStream(byteOutputStream)).writeInt(this.savedTx + this.sessionTx);
      dataOutput.writeInt(this.savedRx + this.sessionRx);
      dataOutput.writeLong(this.startTime.getTime());
      dataOutput.writeLong(this.dayStamp.getTime());
      dataOutput.writeInt(this.savedCounter);
      trafficStore.writeRecord(2, byteOutputStream.toByteArray());
      trafficStore.close();
   }

   public final void saveQuietly() {
      try {
         this.save();
      } catch (Exception e) {
      }

   }

   public final int getTotalSent() {
      return this.savedTx + this.sessionTx;
   }

   public final int getTotalReceived() {
      return this.savedRx + this.sessionRx;
   }

   public final int getSessionSent() {
      return this.sessionTx;
   }

   public final int getSessionReceived() {
      return this.sessionRx;
   }

   protected final String formatStartTime() {
      Calendar calendar;
      (calendar = Calendar.getInstance()).setTime(this.startTime);
      // Builds "DD.MM.YYYY HH:MM". Calendar months start at 0, hence the + 1.
      return (new StringBuffer()).append(ByteCodec.padTwoDigits(calendar.get(Calendar.DAY_OF_MONTH))).append(".").append(ByteCodec.padTwoDigits(calendar.get(Calendar.MONTH) + 1)).append(".").append(calendar.get(Calendar.YEAR)).append(" ").append(ByteCodec.padTwoDigits(calendar.get(Calendar.HOUR_OF_DAY))).append(":").append(ByteCodec.padTwoDigits(calendar.get(Calendar.MINUTE))).toString();
   }

   /**
    * Amounts are in units of 1/100000 and are cut, not rounded, to two decimals: 123456 gives
    * "1.23" and 199999 gives "1.99". Setting 6 is appended as a suffix.
    */
   public static String formatMoney(int amount) {
      String formattedAmount = null;

      try {
         if (amount != 0) {
            String wholePart = Integer.toString(amount / 100000);
            String fractionalPart;
            // Left-pads the remainder to five digits, so 97 becomes "00097" and the decimals read
            // "00".
            for(fractionalPart = Integer.toString(amount % 100000); fractionalPart.length() != 5; fractionalPart = (new StringBuffer()).append("0").append(fractionalPart).toString()) {
            }

            formattedAmount = (new StringBuffer()).append(wholePart).append(".").append(fractionalPart.substring(0, 2)).toString();
         } else {
            formattedAmount = "0.00";
         }
      } catch (Exception e) {
         formattedAmount = "0.00";
      }

      return (new StringBuffer()).append(formattedAmount).append(AccountSettings.getString(6)).toString();
   }

   protected final int calculateCost(int bytesSent, int bytesReceived) {
      // Setting 70 times 100 is the price per 1048576 bytes, in the units formatMoney uses, so a
      // setting of 1000 makes that many bytes cost 1.00.
      int costPerMB = AccountSettings.getInt(70) * 100;
      // Block size from setting 72, at least 1.
      int bytesPerBlock = Math.max(AccountSettings.getInt(72), 1);
      long bytesTotal = 0L;
      if (bytesSent != 0) {
         // Each direction is rounded up to whole blocks separately. Example: block 1024, 1500
         // bytes sent and none received gives 2 blocks, billed as 2048 bytes.
         bytesTotal += (bytesSent + bytesPerBlock - 1) / bytesPerBlock;
      }

      if (bytesReceived != 0) {
         bytesTotal += (bytesReceived + bytesPerBlock - 1) / bytesPerBlock;
      }

      int cost;
      // The product is computed in long. 2048 bytes at a price of 100000 gives 2048 * 100000 /
      // 1048576 = 195.
      cost = (int)(bytesTotal * bytesPerBlock * costPerMB / 1048576L);
      Calendar today = Calendar.getInstance();
      Calendar stamped = Calendar.getInstance();
      today.setTime(new Date());
      stamped.setTime(this.dayStamp);
      boolean isSameDay = today.get(Calendar.DAY_OF_MONTH) == stamped.get(Calendar.DAY_OF_MONTH) && today.get(Calendar.MONTH) == stamped.get(Calendar.MONTH) && today.get(Calendar.YEAR) == stamped.get(Calendar.YEAR);
      // The daily charge (setting 71) is added when the day has changed and something was sent
      // this session. dailyCharge only grows from zero here, so the charge is added at most once
      // per run.
      if (!isSameDay && this.sessionTx != 0 && this.dailyCharge == 0) {
         this.dailyCharge += AccountSettings.getInt(71);
         this.dayStamp.setTime((new Date()).getTime());
      }

      cost += this.dailyCharge;
      return cost;
   }

   public final int getSessionBytes() {
      return this.sessionTx + this.sessionRx;
   }

   private void addPending(int byteCount) {
      this.pendingBytes += byteCount;
      // Whenever more than 2048 bytes have piled up since the last update, the title is updated.
      if (this.pendingBytes > 2048) {
         this.pendingBytes = 0;
         AppController.getInstance().updateTitle();
      }

   }

   public final void addSent(int byteCount) {
      int mtu = 576;
      // Adds an overhead estimate of 24 times the count plus 575, divided by 576. Example: 1000
      // bytes count as 1000 + 24 * 1575 / 576 = 1065, and a single byte counts as 25.
      byteCount += 24 * (byteCount + mtu - 1) / mtu;
      this.sessionTx += byteCount;
      this.addPending(byteCount);
   }

   public final void addReceived(int byteCount) {
      int mtu = 576;
      byteCount += 24 * (byteCount + mtu - 1) / mtu;
      this.sessionRx += byteCount;
      this.addPending(byteCount);
   }

   public final void reset() {
      // Clears both the session and the saved counters and restarts the period. The day stamp and
      // any daily charge already added stay, and the zeros are saved at once.
      this.sessionTx = this.sessionRx = this.savedRx = this.savedTx = this.savedCounter = 0;
      this.startTime.setTime((new Date()).getTime());

      try {
         this.save();
      } catch (Exception e) {
      }

   }
}

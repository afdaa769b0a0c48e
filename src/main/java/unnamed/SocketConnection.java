/*
 * Reads and writes framed messages over one socket on its own thread: connect opens the socket,
 * then run loops until close clears the running flag. Each pass ticks the dispatcher, and if bytes
 * are waiting it reads a 6-byte header and body, decodes channels 1, 2 and 4 into messages, and
 * offers each message to the dispatcher's pending requests before its default handler. When no
 * bytes are waiting it may send the ping frame and sleeps 250 ms. send stamps request ids and
 * writeFrame stamps sequence numbers, both under the object lock, and failures end run through the
 * dispatcher's onError.
 */
package unnamed;

public final class SocketConnection extends Task implements Runnable {
  private SocketStream socket;
  Dispatcher dispatcher;
  private byte[] header = new byte[6];
  /**
   * Volatile because close runs on another thread; the loop checks it at the top of every pass.
   */
  private volatile boolean running = true;
  Thread thread;
  private int sentCount = 0;
  public byte[] pingPayload = null;
  /**
   * Caller-set; run writes pingPayload as a frame only on an idle pass once lastPingTime +
   * pingInterval is in the past.
   */
  public long lastPingTime, pingInterval;
  /**
   * Random start; writeFrame masks it into 0..32767 before each use.
   */
  private int frameSequence = ByteCodec.randomInt() % 32768;

  private void dispatchError(AppException error) {
    Dispatcher current;

    if ((current = dispatcher) != null) current.onError(error);
  }

  /**
   * Leaves the socket open; the loop sees running false on its next pass and run then closes the
   * socket. Clearing dispatcher first means errors raised while stopping are not reported.
   */
  public final void close() {
    dispatcher = null;

    running = false;

    thread = null;
  }

  /**
   * Replaces any earlier socket, and once close has run it opens nothing. run reads socket, so
   * this must succeed first.
   */
  public final void connect(String address) throws AppException {
    try {
      if (socket != null) socket.close();

      if (!running) return;
      
      socket = new SocketStream();
      socket.open("socket://" + address);
    } catch (AppException error) {
      throw error;
    } 
  }

  /**
   * Reset to 0 at the start of run, so ids count up from 0 per run.
   */
  private int nextRequestId;

  public final synchronized void send(Packet message) {
    sentCount++;

    if (message instanceof SequencedMessage) {
      SequencedMessage snac = (SequencedMessage)message;

      snac.requestId = nextRequestId++;
    }

    writeFrame(message.encode());
  }

  /**
   * The frame needs at least 4 bytes for the sequence short; writing also resets ticksLeft to 120,
   * as a received frame does.
   */
  private synchronized void writeFrame(byte[] frame) {
    // The sequence number stays within 0..32767 and wraps, so it never goes negative when stored
    // as a short at offset 2 of the frame.
    frameSequence = ++frameSequence & 0x7FFF;
    ByteCodec.putShort(frame, 2, frameSequence);
    socket.write(frame);
    ticksLeft = 120;
  }

  public final void run() {
    register();
    long now;
    Packet      received;

    try {
      int seed = ByteCodec.randomInt();
      int total = 0;

      // derive a small pseudo-random start value for the send counter
      for (int value = seed; (value >>= 3) != 0; ) total += value;

      // Flips some of the low three bits of seed and adds 2; sentCount then starts one above that.
      seed = (seed ^ (0 - total ^ (byte)seed) & 7) + 7 - 5;
      sentCount = seed + 1;

      nextRequestId = 0;

      if (AccountSettings.getBoolean(139)) new ThreadPriority(1).execute();

      // A null dispatcher throws NullPointerException here, which ends run through the catch below
      // without any report, since dispatchError skips a null dispatcher.
      dispatcher.tick();

      loop: while (true) {
        if (! running) break;

        dispatcher.tick();

        // Reading only when bytes are waiting keeps the loop from blocking, so ticks, pings and
        // the running check still happen.
        if (socket.available() > 0) {
          socket.readFully(header);

          // A frame starts with a 6-byte header: byte 0 must be 42, byte 1 is the channel, and
          // the short at offset 4 is the body length.
          if (ByteCodec.getByte(header, 0) != 42) throw new AppException(124, 0, (byte) 0);

          // The unsigned length gives bodies of 0 to 65535 bytes.
          byte[] body = new byte[ByteCodec.readUnsignedShort(header, 4)];
          socket.readFully(body);
          TrafficMonitor.getInstance().addReceived(header.length + body.length + 51 + 6);

          // Frames on any other channel are consumed but dropped: received stays null.
          switch (ByteCodec.getByte(header, 1)) {
            case 1:
              // A channel 1 body must begin with a 4-byte value of exactly 1; the TLV fields start
              // after it, at offset 4.
              if (body.length < 4 || ByteCodec.readInt(body, 0) != 1L) throw new AppException(132, 0, (byte) 0);
              byte[] cookie = null, clientId = null, value;
              String uin = null, platform = null;

              // Each field takes 4 header bytes plus its value, so a field at 4 with an 8-byte
              // value moves the next read to 16; a field that getTlvValue cannot read fails with
              // 132/1.
              for (int at = 4; at < body.length; at += 4 + value.length) {
                if ((value = ByteCodec.getTlvValue(body, at)) == null) throw new AppException(132, 1, (byte) 0);

                switch (ByteCodec.readUnsignedShort(body, at)) {
                  case 3:
                    platform = StringUtil.fromBytes(value, 0, value.length);
                    break;
                  case 22:
                    clientId = value;
                    break;
                  case 1:
                    uin = StringUtil.fromBytes(value, 0, value.length);
                    break;
                  case 6:
                    cookie = value;
                    break;
                  case 14:
                    StringUtil.fromBytes(value, 0, value.length);
                    break;
                  case 15:
                    StringUtil.fromBytes(value, 0, value.length);
                    break;
                }
              }

              // Only two shapes are accepted: no known fields at all, or a cookie alone. Any
              // user id, platform or client id field rejects the frame.
              if (cookie == null && uin == null && platform == null && clientId == null)
                received = new AuthMessage();
              else if (cookie != null && uin == null && platform == null && clientId == null)
                received = new AuthMessage(cookie);
              else
                throw new AppException(132, 3, (byte) 0);
              break;
            case 2:
              received = DataMessage.parse(body);
              break;
            case 4:
              int error = -1;
              String redirectUin = null;
              String address = null;
              byte[] redirectCookie = null;
              String errorText = null;
              byte[] field;

              // Unlike channel 1, fields start at offset 0.
              for (int at = 0; at < body.length; at += 4 + field.length) {
                if ((field = ByteCodec.getTlvValue(body, at)) == null)
                  throw new AppException(135, 0, (byte) 0);

                switch (ByteCodec.readUnsignedShort(body, at)) {
                  case 1:
                    redirectUin = StringUtil.fromBytes(field, 0, field.length);
                    break;
                  case 5:
                    address = StringUtil.fromBytes(field, 0, field.length);
                    break;
                  case 6:
                    redirectCookie = field;
                    break;
                  case 8:
                    error = ByteCodec.readUnsignedShort(field, 0);
                    break;
                  case 9:
                    error = ByteCodec.readUnsignedShort(field, 0);
                    break;
                  case 4:
                    errorText = StringUtil.fromBytes(field, 0, field.length);
                    break;
                  case 11:
                    errorText = StringUtil.fromBytes(field, 0, field.length);
                    break;
                }
              }

              // Three shapes pass: no known fields, a full redirect with user id, address and
              // cookie and no error, or an error code with text and no address or cookie. Types 8
              // and 9 both set the code, 4 and 11 the text, and a later field overwrites an
              // earlier one.
              if (redirectUin == null && address == null && redirectCookie == null && error == -1 && errorText == null)
                received = new ResultMessage();
              else if (redirectUin != null && address != null && redirectCookie != null && error == -1 && errorText == null)
                received = new ResultMessage(redirectUin, address, redirectCookie);
              else if (address == null && redirectCookie == null && error != -1 && errorText != null)
                received = new ResultMessage(error, errorText);
              else
                throw new AppException(135, 2, (byte) 0);
              break;
            default: 
              received = null;
          }

          ticksLeft = 120;

          if (received != null) {
            Dispatcher current = dispatcher;

            // offer the message to the pending requests first, then to the default handler
            for (int index = 0; index < current.pending.size(); index++) {
              PendingRequest request = (PendingRequest) current.pending.elementAt(index);

              if (!request.isCancelled() && !request.isComplete()) {
                try {
                  if (request.handle(received)) {
                    if (!request.isComplete() && !request.isCancelled()) continue loop;

                    current.pending.removeElement(request);
                    continue loop;
                  }
                } catch (AppException error) {
                  throw error;
                } catch (Exception exception) {
                }
              }
            }

            try {
              // Reached only when no pending request claimed the message.
              current.defaultHandler.onMessage(received);
            } catch (AppException error) {
              throw error;
            } catch (Exception exception) {
            }
          }
        } else {
          now = System.currentTimeMillis();

          if (pingPayload != null && lastPingTime + pingInterval < now) {
            lastPingTime = now;
            writeFrame(pingPayload);
          }

          try {
            Thread.sleep(250L);
          } catch (InterruptedException exception) {
          }
        }
      }
    } catch (NullPointerException nullPointerException) {
      dispatchError(new AppException(120, 11, (byte) 0));
    } catch (AppException error) {
      dispatchError(error);
    } catch (Exception exception) {
      dispatchError(new AppException(120, 12, (byte) 0));
    }

    // Also runs after a plain stop, so the socket is closed and released whichever way the loop
    // ended.
    close();
    if (socket != null) socket.close();
    socket = null;
  }

  public final Account getAccount() {
    Dispatcher current = dispatcher;

    // Returns null once close has cleared the dispatcher.
    return current == null ? null : current.account;
  }

  /**
   * Run as a Task, this only stops the loop; the socket closes as run exits.
   */
  public final void execute() {
    close();
  }
}

/*
 * Runs one client connection of a packet-based protocol. The constructor ties a channel, packet
 * reader and response sink to one connection key. initialize must run before connect and onData.
 * connect sends the opening handshake. onData cuts received bytes into packets. dispatchPacket
 * passes packets that arrive before authentication to processPacket, which advances the
 * authenticator and, once it reports Authenticated, builds the session and execution context.
 * Later packets are parsed into a Request and handed to the subclass's executeQuery. A one-element
 * boolean array shared between these steps tells onData to stop reading and close the connection.
 */
package SolriDor;

import java.nio.charset.Charset;

abstract class AbstractProtocolSession
    implements ProtocolListener {
  /**
   * Ignores every message; initialize uses it as the listener of each new local scope.
   */
  public class NoOpListener
      implements ScopeListener {
    protected NoOpListener() {
    }

    @Override
    public void onMessage(String sender, String message) {
    }

  }

  /**
   * Guards idCounter, which is shared by every session in the process.
   */
  private static Object lock = new Object();
  private static final int MAX_ID = 16777215;
  private static int idCounter = 0;
  private ConnectionHost host;
  protected ConnectionState connectionInfo;
  protected Settings logger;
  private int connectionId;
  /**
   * Read once in initialize; it caps the packet reader and the header peek in onData.
   */
  private long maxPacketLength;
  /**
   * Null until connect() runs. onData and processPacket read its phase directly, so connect() must
   * come before any data arrives.
   */
  private Authenticator authenticator;
  private final PacketReader packetReader;
  protected final PacketChannel channel;
  protected final ResponseSink responseSink;
  protected SessionInfo session;
  protected ExecutionContext context;
  protected final String connectionKey;

  public AbstractProtocolSession(final ConnectionHost host, String connectionKey, Settings logger) {
    this.host = host;
    this.logger = logger;

    // Each instance takes a new id at construction; connect() later embeds it in the handshake.
    connectionId = nextConnectionId();

    this.connectionKey = connectionKey;
    channel = new SessionChannel(this.connectionKey, this.host);
    // The packet reader and the response sink are both built on this same channel.
    packetReader = new PacketReader(channel);
    responseSink = new SessionResponseSink(this.connectionKey, this.host, channel);
  }

  public SessionInfo getSession() {
    return session;
  }

  /**
   * Call this before connect() and onData(). Both read connectionInfo, and the packet reader needs
   * the maximum packet length before the first packet arrives.
   */
  public void initialize(ConnectionState info) {
    connectionInfo = info;

    // the local scope inherits from the global scope
    connectionInfo.localScope = new VariableScope(new NoOpListener());
    // Lookups that miss the local scope fall back to the global one. A limit set globally therefore
    // applies unless it is overridden locally.
    connectionInfo.localScope.setParent(connectionInfo.globalScope);

    // set up the initial maximum packet length
    maxPacketLength = connectionInfo.localScope.getLong(VariableScope.MAX_ALLOWED_PACKET, ProtocolPackets.DEFAULT_MAX_PACKET_LENGTH);
    packetReader.setMaxLength(maxPacketLength);
  }

  @Override
  public void connect() {
    if (this.authenticator != null) {
      // connection has already been established
      return;
    }

    this.authenticator = new Authenticator(this.connectionKey, connectionInfo, this.host);
    // Requires the host to also implement AuthOptionsProvider, or the cast fails.
    this.authenticator.setAuthOptions(((AuthOptionsProvider)this.host).getAuthOptions());
    this.authenticator.setLogger(logger);

    // A handshake failure is only logged. authenticator is already set, so a later connect() will not
    // retry.
    try {
      byte[] buffer = authenticator.buildHandshake(0, connectionId, false, connectionInfo.handshakeOptions);
      host.send(this.connectionKey, buffer, 0, buffer.length);
    } catch (Exception ex) {
      logger.log(0, this.connectionKey, ErrorMessages.getMessage(ex));
    }
  }

  @Override
  public void onData(byte[] buffer, int offset, int len) {
    int remaining = len;
    int position = offset;
    Packet p = null;

    // While the scramble is outstanding, the first packet should be the handshake reply,
    // identified by a header length of 36 or 8. It is consumed here so that any bytes after it go
    // through the normal packet loop. Only the len bytes from offset are this read's data.
    if (authenticator.getPhase() == AuthState.SentScramble) {
      try {
        Packet cpacket = null;
        if (len >= 36 || len >= 8) {
          // The copy holds only this read's bytes, so peekHeader sees offset as position zero.
          cpacket = Packet.peekHeader(java.util.Arrays.copyOfRange(buffer, offset, offset + len), maxPacketLength);
        }

        if (cpacket != null && (cpacket.length == 36 || cpacket.length == 8)) {
          // Exactly cpacket.length bytes go to the reader, so it holds one whole packet and the
          // rest stays for the loop below.
          packetReader.append(buffer, offset, cpacket.length);
          remaining -= cpacket.length;
          position += cpacket.length;

          p = packetReader.readPacket();
          host.traceReceived(this.connectionKey, p.payload, 0, p.payload.length);
          // A one-element array lets processPacket report a stop request back to this caller.
          boolean[] stop = new boolean[] {
              false
          };
          processPacket(p, stop).execute();
          // A stop request closes the connection and drops any bytes left in this read.
          if (stop[0]) {
            if (host.isConnected(this.connectionKey)) {
              host.close(this.connectionKey);
            }
            return;
          }
        }
      } catch (Exception ex) {
        String msg = ErrorMessages.getMessage(ex);
        logger.log(0, this.connectionKey, ErrorMessages.getMessage(ex));
        // Any failure while handling the handshake reply sends an error packet whose sequence
        // follows 0, then returns without reading further.
        byte[] buf = ProtocolPackets.errorPacket(Packet.nextSequence((byte)0),
                             ServerError.GENERAL_ERROR.withMessage(msg), ProtocolCharsets.DEFAULT_CHARSET);
        (new PacketResponse(buf, responseSink)).execute();
        return;
      }
    }

    // nothing left once the handshake packet is consumed
    if (remaining == 0) {
      return;
    }

    try {
      packetReader.append(buffer, position, remaining);
    } catch (PacketFormatException qex) {
      if (host.isConnected(this.connectionKey)) {
        host.close(this.connectionKey);
      }
      return;
    } catch (Exception ex) {
      logger.log(0, this.connectionKey, ErrorMessages.getMessage(ex));
      if (host.isConnected(this.connectionKey)) {
        host.close(this.connectionKey);
      }
      return;
    }

    boolean stopClient;
    String message;
    boolean[] flags;
    // Each pass reads one complete packet. A null packet means no complete packet is buffered, so
    // the method returns and leaves the connection open for the next onData call.
    do {
      p = null;
      try {
        p = packetReader.readPacket();
      } catch (Exception ex1) {
        logger.log(0, this.connectionKey, ErrorMessages.getMessage(ex1));
        if (host.isConnected(this.connectionKey)) {
          host.close(this.connectionKey);
        }
        return;
      }

      if (null == p) {
        return;
      }
      host.traceReceived(this.connectionKey, p.payload, 0, p.payload.length);
      stopClient = false;
      // The flag starts false for every packet; only a handler or the catch below can set it.
      flags = new boolean[] {
          stopClient
      };
      long start = System.currentTimeMillis();

      Response result = null;
      // context stays null until authentication has created an execution context.
      if (this.context != null) {
        // The context is marked Busy while the packet runs; the finally block resets it to Idle
        // and records the activity time even when an exception escapes.
        this.context.setState(ContextState.Busy);
      }
      try {
        result = this.dispatchPacket(p, flags);
        result.execute();
      } catch (RuntimeException ex) {
        // A RuntimeException becomes an error packet and sets the stop flag, which ends the loop
        // and closes the connection below.
        byte[] buf = ProtocolPackets.errorPacket(Packet.nextSequence((byte)0),
                             ServerError.GENERAL_ERROR.withMessage(ErrorMessages.getMessage(ex)), ProtocolCharsets.DEFAULT_CHARSET);
        (new PacketResponse(buf, responseSink)).execute();
        flags[0] = true;
        logger.log(0, this.connectionKey, ErrorMessages.getMessage(ex));
      }
      finally {
        if (this.context != null) {
          this.context.setLastActivity(System.currentTimeMillis());
          this.context.setState(ContextState.Idle);
        }
      }

      long elapsed = System.currentTimeMillis() - start;
      // Only successful packets with a non-negative result count are logged, at level 2. For
      // example, 3 results in 12 ms give "The operation was successful: 3 results (12 ms)."
      if ( (result != null) && (result.getResultCount() >= 0L) && !flags[0]) {
        // report statement
        message = StringUtils.format("The {0} was successful: {1} results ({2} ms).",
                           new Object[] {
                           "operation", Long.valueOf(result.getResultCount()),
                           Long.valueOf(elapsed)});
        logger.log(2, this.connectionKey, message);
      }
    }
    while (!flags[0]);

    if (host.isConnected(this.connectionKey)) {
      host.close(this.connectionKey);
    }
  }

  /**
   * Ids run from 1 to MAX_ID and then wrap. When idCounter holds 16777214 the call returns
   * 16777215; the next call resets the counter to 0 and returns 1.
   */
  private static int nextConnectionId() {
    synchronized (lock) {
      if (idCounter >= MAX_ID) {
        idCounter = 0;
      }
      return ++idCounter;
    }
  }

  /**
   * Called only for authenticated packets whose payload parsed into a Request.
   */
  abstract protected Response executeQuery(Request request);

  /**
   * Advances authentication with the packet. Until the authenticator reports Authenticated, the
   * reply is just its bytes. On that transition it builds the session from the catalog account,
   * creates the execution context, selects the requested database and registers the context with
   * the host. With no login handler the context gets null options. Otherwise the handler must
   * accept the credentials first, then may supply server variables, and the context takes the
   * host's context options. If the phase is already Authenticated on entry, the reply stays an
   * empty byte array.
   */
  protected Response processPacket(final Packet p,
                                   final boolean[] stopClient) {
    byte[] response = new byte[0];
    if (authenticator.getPhase() == AuthState.SentScramble) {
      response = authenticator.handleHandshakeResponse(p.payload, connectionInfo.localScope, channel);
    }
    else if (authenticator.getPhase() == AuthState.AuthSwitch) {
      response = authenticator.handleAuthSwitch(p.payload);
    }

    // Still in handshake or auth switch, so the authenticator's reply is sent back as is.
    if (authenticator.getPhase() != AuthState.Authenticated) {
      return new PacketResponse(response, responseSink);
    }

    session = new SessionInfo();

    final AccountEntry acc = connectionInfo.catalog
        .findAccount(authenticator.getUserName());
    // The catalog account's user must be a SessionUser, or the cast fails.
    session.user = (SessionUser)acc.getUser();
    session.user.setClientAddress(host.getClientAddress(this.connectionKey));

    ServerError err;
    String message;

    if (null == connectionInfo.loginHandler) {
      context = new EncodingConfig(session, connectionInfo,
                                         connectionKey, host,
                                         responseSink, null);
      context.setCatalog(connectionInfo.catalog);
      // set database
      if (authenticator.getDatabase() != null) {
        // An unknown database returns error 1049 with state 42000. The context is kept but not
        // registered with the host, and no stop is requested.
        if (!context.useDatabase(authenticator.getDatabase())) {
          message = StringUtils.format("Unknown database '{0}'.", new Object[] {
              authenticator.getDatabase()});
          logger.log(0, connectionKey, message);
          return new ErrorResponse(context,
              new ServerError(1049, "42000", message));
        }
        session.database = connectionInfo.catalog
            .getDatabase(authenticator.getDatabase());
      }

      host.setExecutionContext(connectionKey, context);

      return new PacketResponse(response, responseSink);
    }

    try {
      connectionInfo.loginHandler.authenticate(connectionKey,
                                        acc.getName(),
                                        authenticator.getCredentials());
    }
    catch (Exception ex) {
      // A rejected login answers with ACCESS_DENIED, using the sequence after the client's, and
      // sets the stop flag so onData closes the connection.
      err = ServerError.ACCESS_DENIED.withMessage(
          ErrorMessages.getMessage(ex));
      logger.log(0, connectionKey, err.getMessage());
      byte[] buf = ProtocolPackets.errorPacket(Packet.nextSequence(p.sequence),
                                   err, ProtocolCharsets.DEFAULT_CHARSET);
      stopClient[0] = true;
      return new PacketResponse(buf, responseSink);
    }

    connectionInfo.loginHandler.onLoggedIn(connectionKey, acc.getName());

    // the login handler may supply server variables for the account
    Object[] vars = new Object[] {
        null};
    connectionInfo.loginHandler.loadVariables(connectionKey, acc.getName(), vars);
    if (vars[0] instanceof ServerVariables) {
      connectionInfo.serverVariables = (ServerVariables)vars[0];
    }

    context = new EncodingConfig(session,
                                       connectionInfo, connectionKey,
                                       host, responseSink,
                                       ( (ContextOptionsProvider)host).getContextOptions());
    context.setCatalog(connectionInfo.catalog);
    // set database
    if (authenticator.getDatabase() != null) {
      if (!context.useDatabase(authenticator.getDatabase())) {
        message = StringUtils.format("Unknown database '{0}'.", new Object[] {
            authenticator.getDatabase()});
        logger.log(0, connectionKey, message);
        return new ErrorResponse(context,
            new ServerError(1049, "42000", message));
      }
      session.database = connectionInfo.catalog
          .getDatabase(authenticator.getDatabase());
    }

    host.setExecutionContext(connectionKey, context);

    return new PacketResponse(response, responseSink);

  }

  /**
   * Sends packets to processPacket until authentication completes. After that it parses each
   * payload into a Request and calls executeQuery. A parse failure produces an error packet
   * without setting the stop flag, so the session keeps reading.
   */
  private Response dispatchPacket(Packet p, boolean[] stopClient) {
    if (authenticator.getPhase() != AuthState.Authenticated) {
      return processPacket(p, stopClient);
    }

    // Without a context, the payload is decoded with the default protocol charset.
    Charset charset = context != null ? context.getCharset() : ProtocolCharsets.DEFAULT_CHARSET;

    Request request = null;
    try {
      request = Request.parse(p.payload, charset);
    } catch (QueryParseException ex) {
      String errMsg = StringUtils.format("The query failed: '{0}'.",
                                new Object[]{ErrorMessages.getMessage(ex)});
      logger.log(0, connectionKey, errMsg);

      // send error contents
      byte[] error = ProtocolPackets.errorPacket(Packet.nextSequence(p.sequence),
                                   ServerError.GENERAL_ERROR.withMessage(StringUtils.format(
          "The query failed: '{0}'.", new Object[] {
          ErrorMessages.getMessage(ex)})), charset);
      return new PacketResponse(error, responseSink);
    }

    return executeQuery(request);
  }
}

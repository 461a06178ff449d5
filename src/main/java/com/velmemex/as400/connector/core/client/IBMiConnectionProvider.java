/*
 * Manages one AS400ConnectionPool for the configured IBM i endpoint: builds and prestarts it from
 * an IBMiConnectionProperties object, checks the connector license over a borrowed connection, and
 * lends connections that are set up once each. The constructor runs startConnectionPool first;
 * getConnection then applies the license gate, borrows from the pool and on first use signs on and
 * sets job defaults. isConnected probes a borrowed connection and returns or evicts it, and
 * validateOrReconnect repeats close-and-restart cycles around that probe, recording failures in a
 * ConnectionStatus. The pool reference, license flag and initialized-connection map are shared by
 * all these paths.
 */
package com.velmemex.as400.connector.core.client;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400ConnectionPool;
import com.ibm.as400.access.AS400SecurityException;
import com.ibm.as400.access.CommandCall;
import com.ibm.as400.access.ErrorCompletingRequestException;
import com.ibm.as400.access.SocketProperties;
import com.velmemex.as400.connector.core.enums.ConnectionStatusEnum;
import com.velmemex.as400.connector.core.error.exception.AS400LicenseException;
import com.velmemex.as400.connector.core.error.exception.AS400TransportException;
import com.velmemex.as400.connector.core.license.LicenseValidation;

import java.beans.PropertyVetoException;
import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IBMiConnectionProvider {

  private static final Logger logger = LoggerFactory.getLogger(IBMiConnectionProvider.class);

  /**
   * Null until startConnectionPool builds it; disconnect closes it but leaves the reference, so
   * validateOrReconnect clears it before restarting.
   */
  private AS400ConnectionPool connectionPool;
  /**
   * Keyed by System.identityHashCode of each AS400 object, so a pooled connection borrowed again
   * skips initialization; each value holds the library list under libraryList.
   */
  private final Map<Integer, Properties> initializedConnections = new ConcurrentHashMap<>();
  private IBMiConnectionProperties ibMiConnectionProperties;
  /**
   * Changed only through setLastConnectionFailed; validateOrReconnect reads it once at the start
   * to decide whether a failure warns and whether success logs a restore.
   */
  private boolean lastConnectionFailed;
  /**
   * Static, so the five-minute grace period in licenseWarningOrDisconnect runs from class loading
   * and is shared by every provider.
   */
  private static final Instant loadTime = Instant.now();
  private boolean validLicense = false;

  /**
   * Starts the pool right away, so construction fails with AS400TransportException if the pool
   * cannot be filled or the license check cannot borrow a connection.
   */
  public IBMiConnectionProvider(IBMiConnectionProperties ibMiConnectionProperties) throws AS400TransportException, AS400LicenseException {
    this.ibMiConnectionProperties = ibMiConnectionProperties;
    startConnectionPool();
  }

  /**
   * Only a null pool is configured and filled, and an existing one is left as it is, but the
   * license is checked on every call. Any exception is logged and rethrown as
   * AS400TransportException.
   */
  public void startConnectionPool() throws AS400TransportException, AS400LicenseException {
    try {
      if (connectionPool == null) {
        connectionPool = new AS400ConnectionPool();
        SocketProperties socketProperties = new SocketProperties();
        // Values the caller left unset (null, or 0 for the buffer sizes) are not handed on.
        if (ibMiConnectionProperties.getKeepalive() != null) {
          socketProperties.setKeepAlive(ibMiConnectionProperties.getKeepalive());
        }
        socketProperties.setLoginTimeout(ibMiConnectionProperties.getLoginTimeOut());
        if (ibMiConnectionProperties.getReceiveBufferSize() != 0) {
          socketProperties.setReceiveBufferSize(ibMiConnectionProperties.getReceiveBufferSize());
        }
        if (ibMiConnectionProperties.getSendBufferSize() != 0) {
          socketProperties.setSendBufferSize(ibMiConnectionProperties.getSendBufferSize());
        }
        socketProperties.setSoLinger(ibMiConnectionProperties.getSoLinger());
        socketProperties.setSoTimeout(ibMiConnectionProperties.getSoTimeout());
        if (ibMiConnectionProperties.getTcpNoDelay() != null) {
          socketProperties.setTcpNoDelay(ibMiConnectionProperties.getTcpNoDelay());
        }
        connectionPool.setSocketProperties(socketProperties);

        connectionPool.setCleanupInterval(ibMiConnectionProperties.getCleanupInterval());
        connectionPool.setMaxConnections(ibMiConnectionProperties.getMaxConnections());
        connectionPool.setMaxInactivity(ibMiConnectionProperties.getMaxInactivity());
        connectionPool.setMaxLifetime(ibMiConnectionProperties.getMaxLifetime());
        connectionPool.setMaxUseCount(ibMiConnectionProperties.getMaxUseCount());
        connectionPool.setMaxUseTime(ibMiConnectionProperties.getMaxUseTime());
        connectionPool.setPretestConnections(ibMiConnectionProperties.getPretestConnections());
        connectionPool.setRunMaintenance(ibMiConnectionProperties.getRunMaintenance());
        connectionPool.setThreadUsed(ibMiConnectionProperties.getThreadUsed());

        if (ibMiConnectionProperties.getCCSID() != 0) {
          connectionPool.setCCSID(ibMiConnectionProperties.getCCSID());
        }
        connectionPool.fill(ibMiConnectionProperties.getEndpoint(),
          ibMiConnectionProperties.getUserId(),
          ibMiConnectionProperties.getPassword(),
          AS400.COMMAND,
          Integer.max(ibMiConnectionProperties.getPreStartCountCommand(), 1));
        if (ibMiConnectionProperties.getPreStartCountDataQueue() > 0) {
          connectionPool.fill(ibMiConnectionProperties.getEndpoint(),
            ibMiConnectionProperties.getUserId(),
            ibMiConnectionProperties.getPassword(),
            AS400.DATAQUEUE,
            ibMiConnectionProperties.getPreStartCountDataQueue());
        }
      }
      // Runs even when the pool already existed, so calling this method again refreshes
      // validLicense.
      validateLicense();
      logger.info("AS400 Connector : Transport : connection pool " + connectionPool.toString() + " has been initialized");
    } catch (Exception e) {
      logger.error("AS400 Connector: Transport : connection pool error " + e.getMessage(), e);
      throw new AS400TransportException("AS400 Connector: Transport : connection pool error " + e.getMessage(), e);
    }
  }

  /**
   * Failures on close are only logged, and connectionPool keeps pointing at the closed pool, so
   * startConnectionPool alone will not rebuild it.
   */
  public void disconnect() {
    if (connectionPool != null) {
      try {
        connectionPool.close();
        logger.debug("AS400 Connector : Transport : connection pool " + connectionPool.toString() + " has been disconnected");
      } catch (Exception e) {
        logger.warn("AS400 Connector : Transport : errors while closing connection pool " + connectionPool.toString(), e);
      }
    }
  }

  /**
   * Each call returns a new status. numberRetry 0 only checks once, a positive value caps the
   * reconnect attempts, and a negative value retries without limit. Each attempt closes and
   * restarts the pool, and the wait happens only after a failed attempt. An interrupt of the
   * calling thread ends the retries.
   */
  public ConnectionStatus validateOrReconnect(int operationType, int numberRetry, long waitBeforeReconnect,
                                              String processorName) throws AS400TransportException, AS400LicenseException {
    ConnectionStatus connectionStatus = new ConnectionStatus();
    boolean beforeConnectionFailed = isLastConnectionFailed();

    connectionStatus.setConnected(isConnected(operationType));
    // a negative numberRetry retries until the connection is restored or the thread is interrupted
    while (!connectionStatus.isConnected() && !Thread.currentThread().isInterrupted() && ((numberRetry < 0) || ((numberRetry > 0) && (connectionStatus.getAttemptCount() < numberRetry)))) {
      // Counted before the attempt, so with numberRetry 3 the loop runs for counts 1, 2 and 3 and
      // stops once the count reaches 3.
      connectionStatus.incrementAttemptCount();
      try {
        disconnect();
        // A closed pool is dropped, so startConnectionPool builds and fills a new one.
        connectionPool = null;
        startConnectionPool();
        // isConnected reports failure as false rather than throwing, so a pool that starts but
        // fails the probe loops again without a wait or a recorded status.
        connectionStatus.setConnected(isConnected(operationType));
      } catch (Exception e) {
        // Walks to the innermost cause, because startConnectionPool and getConnection wrap the
        // toolbox exception in AS400TransportException; a root cause that is an Error rather than
        // an Exception falls back to e.
        Throwable cause = e;
        while (cause.getCause() != null) {
          cause = cause.getCause();
        }
        connectionStatus.addConnectionStatus(cause instanceof Exception ? (Exception) cause : e);
        // Warns only on the first failed attempt of an outage that was not already failing, so a
        // long outage logs one warning.
        if (!beforeConnectionFailed && connectionStatus.getAttemptCount() == 1) {
          logger.warn("AS400 connector: " +  processorName + ": No connection to " + ibMiConnectionProperties.getEndpoint() +
            ". Will retry every " + waitBeforeReconnect + " milliseconds until connection is restored."
            ,e);
        }
        beforeConnectionFailed = true;
        if (waitBeforeReconnect > 0) {
          waitForDelay(waitBeforeReconnect);
        }
      }
    }
    // IS_CONNECTED is recorded only when a failure was seen before or during this call, so a
    // healthy first probe returns an empty history.
    if (connectionStatus.isConnected() && beforeConnectionFailed) {
      logger.info("AS400 Connector: Transport : Connection started or restored"
        , processorName);
      connectionStatus.addConnectionStatus(ConnectionStatusEnum.IS_CONNECTED);
    }

    return connectionStatus;
  }

  /**
   * Borrows a connection of the given type, which also applies the license gate, and gives it back
   * on success or evicts it on failure; any exception only makes the result false, and a null pool
   * gives false without probing.
   */
  public boolean isConnected(int operationType) {
    boolean connected = false;
    if (connectionPool != null) {
      AS400 system = null;
      try {
        system = getConnection(operationType);
        // Systems reporting a version above 6 are checked with the toolbox's isConnectionAlive;
        // older ones are probed by running CHGLIBL with *SAME values, which leaves the library
        // list unchanged.
        if (system.getVersion() > 6) {
          connected = system.isConnectionAlive(operationType);
        } else {
          CommandCall commandCall = new CommandCall(system);
          commandCall.run("QSYS/CHGLIBL LIBL(*SAME) CURLIB(*SAME)");
          connected = true;
        }
      } catch (Exception e) {
        logger.warn("AS400 Connector: Transport : Error validating connection", e);
      } finally {
        if (connected) {
          returnConnection(system);
        } else {
          removeConnection(system);
        }
      }
    }
    return connected;
  }

  /**
   * Waits on a private object that nothing notifies, so it returns after waitTime milliseconds or
   * on interrupt; the interrupt flag is set again so the retry loop in validateOrReconnect sees it
   * and stops.
   */
  public void waitForDelay(long waitTime) {
    Object waitObj = new Object();
    synchronized (waitObj) {
      try {
        waitObj.wait(waitTime);
      } catch (InterruptedException ie) {
        logger.warn("The wait for connection has been interrupted!", ie);
        Thread.currentThread().interrupt();
      }
    }
  }

  public void returnConnection(AS400 system) {
    connectionPool.returnConnectionToPool(system);
    logger.debug("AS400 Connector : Transport : Connection " + system.toString() + " returned to the pool " + connectionPool.toString());
  }

  public void removeConnection(AS400 system) {
    if (system != null) {
      connectionPool.removeFromPool(system);
      logger.debug("AS400 Connector : Transport : Connection " + system.toString() + " removed from the pool " + connectionPool.toString());
    } else {
      logger.debug("AS400 Connector : Transport : Null connection can't be removed from the pool " + connectionPool.toString());
    }
  }

  public AS400 getConnection(int operationType) throws AS400TransportException {
    return getConnection(operationType, true);
  }

  /**
   * With validateLicense true the license gate runs first and may close the pool and throw; every
   * failure comes out as AS400TransportException.
   */
  public AS400 getConnection(int operationType, boolean validateLicense) throws AS400TransportException {
    AS400 system = null;
    String endpoint = getIbMiConnectionProperties().getEndpoint();
    String userId = getIbMiConnectionProperties().getUserId();
    String password = getIbMiConnectionProperties().getPassword();
    try {
      if(validateLicense) {
        licenseWarningOrDisconnect();
      }
      if (getConnectionPool() != null) {
        if (ibMiConnectionProperties.getSecureConnection() != null && ibMiConnectionProperties.getSecureConnection()) {
          system = connectionPool.getSecureConnection(endpoint, userId, password);
        } else {
          system = connectionPool.getConnection(endpoint, userId, password, operationType);
        }
        initializeConnection(system, operationType);
      }
    } catch (Exception e) {
      logger.warn("AS400 Connector : Transport : Cannot obtain or initialize the connection", e);
      throw new AS400TransportException("AS400 Connector : Transport : Cannot obtain or initialize the connection", e);
    }
    logger.debug("AS400 Connector : Transport : Connection " + system.toString() + " obtained from pool " + connectionPool.toString());
    return system;
  }

  private void initializeConnection(AS400 system, int operationType) throws PropertyVetoException,
    AS400SecurityException, IOException, ErrorCompletingRequestException, InterruptedException {
    if (!initializedConnections.containsKey(System.identityHashCode(system))) {

      //setup AS400 IASP
      if(ibMiConnectionProperties.getIASP() != null && !"".equals(ibMiConnectionProperties.getIASP().trim())) {
        system.setIASPGroup(ibMiConnectionProperties.getIASP());
      }

      //sign on without GUI prompts
      system.setGuiAvailable(false);
      // With GUI prompts off, validateSignon fails with an exception instead of asking for a user
      // id or password.
      system.validateSignon();

      //setup AS400 jobs
      if(operationType == AS400.COMMAND) {
        CommandCall commandCall = new CommandCall(system);
        // Makes inquiry messages in the server job take their default reply rather than wait for
        // an answer; this is done only for command connections.
        commandCall.run("QSYS/CHGJOB INQMSGRPY(*DFT)");
      }
      Properties connectionProperties = new Properties();
      connectionProperties.put("libraryList", ibMiConnectionProperties.getLibraryList() == null ? "" : ibMiConnectionProperties.getLibraryList());
      initializedConnections.put(System.identityHashCode(system), connectionProperties);
    }
  }


  private void licenseWarningOrDisconnect() throws AS400LicenseException {
    // without a valid license connections are allowed only for the first minutes after load
    if(!validLicense && loadTime.plus(Duration.ofMinutes(5)).isAfter(Instant.now())) {
      logger.warn("Invalid or missing AS400 Connector license - limited connectivity allowed. " +
        "Contact Acme Connectors at licensing@connector-vendor.example to obtain the license");
    } else if(!validLicense) {
      logger.error("Invalid or missing AS400 Connector license. Contact Acme Connectors at " +
        "licensing@connector-vendor.example to obtain the license");
      disconnect();
      throw new AS400LicenseException("AS400 Connector: Transport: Invalid or missing license. " +
        "Contact Acme Connectors at licensing@connector-vendor.example to obtain the license");
    }
  }

  private void validateLicense() throws AS400TransportException {
    // Passes false so this borrow skips the license gate it is setting up; the connection goes
    // back to the pool after validation.
    AS400 as400 = getConnection(AS400.COMMAND, false);
    validLicense = LicenseValidation.getInstance().validateLicense(as400, ibMiConnectionProperties.getLicenseUrl());
    returnConnection(as400);
  }

  public AS400ConnectionPool getConnectionPool() {
    return connectionPool;
  }

  public IBMiConnectionProperties getIbMiConnectionProperties() {
    return ibMiConnectionProperties;
  }

  /**
   * getConnection reads endpoint, credentials and the secure flag from the new object on its next
   * call, but pool and socket settings apply only when a pool is next built.
   */
  public void setIbMiConnectionProperties(IBMiConnectionProperties ibMiConnectionProperties) {
    this.ibMiConnectionProperties = ibMiConnectionProperties;
  }

  public boolean isLastConnectionFailed() {
    return lastConnectionFailed;
  }

  public void setLastConnectionFailed(boolean lastConnectionFailed) {
    this.lastConnectionFailed = lastConnectionFailed;
  }
}

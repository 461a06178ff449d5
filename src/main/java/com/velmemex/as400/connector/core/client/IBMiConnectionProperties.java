/*
 * Holds the settings for reaching an IBM i system through a pool of AS400 connections: endpoint
 * and credentials, how many connections to prestart, pool limits, socket options, CCSID, IASP,
 * library list and the license file location. Every setter returns the same object, so calls can
 * be chained while building the settings. IBMiConnectionProvider reads these values when it builds
 * its pool, when it borrows and first initializes a connection, and when it checks the license.
 */
package com.velmemex.as400.connector.core.client;

import com.ibm.as400.access.AS400;

public class IBMiConnectionProperties {

  private String endpoint;
  private String userId;
  private String password;
  /**
   * Raised to 1 when the pool is filled, so at least one command connection is always prestarted;
   * for example 0 becomes 1 and 3 stays 3.
   */
  private int preStartCountCommand = 1;
  /**
   * Data-queue connections are prestarted only when this is above 0, so the default 0 prestarts
   * none.
   */
  private int preStartCountDataQueue = 0;
  private int operationType = AS400.COMMAND;
  /**
   * Stored per initialized connection under the key libraryList, as an empty string when null.
   */
  private String libraryList;
  /**
   * Handed to LicenseValidation together with a borrowed command connection each time the
   * provider's startConnectionPool runs.
   */
  private String licenseUrl = "as400-license.lic";
  /**
   * When true, connections are borrowed with getSecureConnection, which takes no service type;
   * null counts as false.
   */
  private Boolean secureConnection = false;

  //pool properties
  private long cleanupInterval = 5 * 60 * 1000;
  /**
   * Pool limits are passed to AS400ConnectionPool unchanged and the times are in milliseconds, so
   * the cleanup interval above is 5 * 60 * 1000 = 300000 ms, five minutes; -1 here and in
   * maxUseCount and maxUseTime is the pool's value for no limit.
   */
  private int maxConnections = -1;
  /**
   * 60 * 60 * 1000 = 3600000 ms, one hour.
   */
  private long maxInactivity = 60 * 60 * 1000;
  /**
   * 24 * 60 * 60 * 1000 = 86400000 ms, one day; the product is computed in int and stays below
   * 2147483647, so it does not overflow.
   */
  private long maxLifetime = 24 * 60 * 60 * 1000;
  private int maxUseCount = -1;
  private long maxUseTime = -1;
  /**
   * These Boolean flags are unboxed when handed to the pool, so they must not be null. Otherwise
   * starting the pool fails. A null keepalive or tcpNoDelay is left unset.
   */
  private Boolean isPretestConnections = true;
  private Boolean isRunMaintenance = true;
  private Boolean isThreadUsed = true;

  //socket properties
  private Boolean keepalive;
  /**
   * Socket fields that are never set stay 0 and are passed to SocketProperties as 0, except the
   * buffer sizes, which are then left unset.
   */
  private int loginTimeOut;
  private int receiveBufferSize;
  private int sendBufferSize;
  private int soLinger;
  private int soTimeout;
  private Boolean tcpNoDelay;

  //as400
  private int CCSID;
  /**
   * Applied with setIASPGroup when a connection is first initialized, unless null or only
   * whitespace; the untrimmed value is what gets passed.
   */
  private String IASP;

  public long getCleanupInterval() {
    return cleanupInterval;
  }

  /**
   * Like every pool and socket setter here, this changes nothing in a pool that is already
   * running; the provider reads the value only when it builds a new pool.
   */
  public IBMiConnectionProperties setCleanupInterval(long cleanupInterval) {
    this.cleanupInterval = cleanupInterval;
    return this;
  }

  public int getMaxConnections() {
    return maxConnections;
  }

  public IBMiConnectionProperties setMaxConnections(int maxConnections) {
    this.maxConnections = maxConnections;
    return this;
  }

  public long getMaxInactivity() {
    return maxInactivity;
  }

  public IBMiConnectionProperties setMaxInactivity(long maxInactivity) {
    this.maxInactivity = maxInactivity;
    return this;
  }

  public long getMaxLifetime() {
    return maxLifetime;
  }

  public IBMiConnectionProperties setMaxLifetime(long maxLifetime) {
    this.maxLifetime = maxLifetime;
    return this;
  }

  public int getMaxUseCount() {
    return maxUseCount;
  }

  public IBMiConnectionProperties setMaxUseCount(int maxUseCount) {
    this.maxUseCount = maxUseCount;
    return this;
  }

  public long getMaxUseTime() {
    return maxUseTime;
  }

  public IBMiConnectionProperties setMaxUseTime(long maxUseTime) {
    this.maxUseTime = maxUseTime;
    return this;
  }

  public Boolean getPretestConnections() {
    return isPretestConnections;
  }

  public IBMiConnectionProperties setPretestConnections(Boolean pretestConnections) {
    isPretestConnections = pretestConnections;
    return this;
  }

  public Boolean getRunMaintenance() {
    return isRunMaintenance;
  }

  public IBMiConnectionProperties setRunMaintenance(Boolean runMaintenance) {
    isRunMaintenance = runMaintenance;
    return this;
  }

  public Boolean getThreadUsed() {
    return isThreadUsed;
  }

  public IBMiConnectionProperties setThreadUsed(Boolean threadUsed) {
    isThreadUsed = threadUsed;
    return this;
  }

  public Boolean getKeepalive() {
    return keepalive;
  }

  public IBMiConnectionProperties setKeepalive(Boolean keepalive) {
    this.keepalive = keepalive;
    return this;
  }

  public int getLoginTimeOut() {
    return loginTimeOut;
  }

  public IBMiConnectionProperties setLoginTimeOut(int loginTimeOut) {
    this.loginTimeOut = loginTimeOut;
    return this;
  }

  public int getReceiveBufferSize() {
    return receiveBufferSize;
  }

  public IBMiConnectionProperties setReceiveBufferSize(int receiveBufferSize) {
    this.receiveBufferSize = receiveBufferSize;
    return this;
  }

  public int getSendBufferSize() {
    return sendBufferSize;
  }

  public IBMiConnectionProperties setSendBufferSize(int sendBufferSize) {
    this.sendBufferSize = sendBufferSize;
    return this;
  }

  public int getSoLinger() {
    return soLinger;
  }

  public IBMiConnectionProperties setSoLinger(int soLinger) {
    this.soLinger = soLinger;
    return this;
  }

  public int getSoTimeout() {
    return soTimeout;
  }

  public IBMiConnectionProperties setSoTimeout(int soTimeout) {
    this.soTimeout = soTimeout;
    return this;
  }

  public Boolean getTcpNoDelay() {
    return tcpNoDelay;
  }

  public IBMiConnectionProperties setTcpNoDelay(Boolean tcpNoDelay) {
    this.tcpNoDelay = tcpNoDelay;
    return this;
  }

  public int getPreStartCountCommand() {
    return preStartCountCommand;
  }

  public IBMiConnectionProperties setPreStartCountCommand(int preStartCountCommand) {
    this.preStartCountCommand = preStartCountCommand;
    return this;
  }

  public int getPreStartCountDataQueue() {
    return preStartCountDataQueue;
  }

  public IBMiConnectionProperties setPreStartCountDataQueue(int preStartCountDataQueue) {
    this.preStartCountDataQueue = preStartCountDataQueue;
    return this;
  }

  public int getOperationType() {
    return operationType;
  }

  public IBMiConnectionProperties setOperationType(int operationType) {
    this.operationType = operationType;
    return this;
  }

  public int getCCSID() {
    return CCSID;
  }

  /**
   * The default 0 leaves the pool's CCSID unset; any other value is applied to the pool when it is
   * built.
   */
  public IBMiConnectionProperties setCCSID(int CCSID) {
    this.CCSID = CCSID;
    return this;
  }

  public String getEndpoint() {
    return endpoint;
  }

  public IBMiConnectionProperties setEndpoint(String endpoint) {
    this.endpoint = endpoint;
    return this;
  }

  public String getUserId() {
    return userId;
  }

  /**
   * Read on each borrow, so a changed user id or password is passed to the existing pool on the
   * next getConnection.
   */
  public IBMiConnectionProperties setUserId(String userId) {
    this.userId = userId;
    return this;
  }

  public String getPassword() {
    return password;
  }

  public IBMiConnectionProperties setPassword(String password) {
    this.password = password;
    return this;
  }

  public String getIASP() {
    return IASP;
  }

  public IBMiConnectionProperties setIASP(String IASP) {
    this.IASP = IASP;
    return this;
  }

  public String getLibraryList() {
    return libraryList;
  }

  public IBMiConnectionProperties setLibraryList(String libraryList) {
    this.libraryList = libraryList;
    return this;
  }

  public String getLicenseUrl() {
    return licenseUrl;
  }

  public IBMiConnectionProperties setLicenseUrl(String licenseUrl) {
    this.licenseUrl = licenseUrl;
    return this;
  }

  public Boolean getSecureConnection() {
    return secureConnection;
  }

  /**
   * Read on each borrow, so unlike the pool settings a change affects the next getConnection call
   * of a provider holding this object.
   */
  public IBMiConnectionProperties setSecureConnection(Boolean secureConnection) {
    this.secureConnection = secureConnection;
    return this;
  }
}

/*
 * Records the outcome of one connection check: whether it ended connected, how many reconnect
 * attempts were made, and a capped history of status codes. Exceptions are turned into
 * ConnectionStatusEnum values by their type or by their security return code. The history list is
 * created lazily, so reading it through getConnectionStatus never yields null.
 */
package com.velmemex.as400.connector.core.client;

import com.ibm.as400.access.AS400SecurityException;
import com.ibm.as400.access.ExtendedIllegalStateException;
import com.velmemex.as400.connector.core.enums.ConnectionStatusEnum;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;

public class ConnectionStatus {

  /**
   * Size at which the history is cleared; with 50 entries stored, adding one more leaves a list
   * holding just that entry.
   */
  public static final int MAX_COUNT = 50;
  private boolean isConnected =false;
  /**
   * IBMiConnectionProvider.validateOrReconnect increments this once per reconnect attempt and
   * compares it with its retry limit; the first check is not counted.
   */
  private int attemptCount = 0;
  private List<ConnectionStatusEnum> status;

  public void incrementAttemptCount(){
    attemptCount++;
  }

  public void addConnectionStatus(ConnectionStatusEnum connectionStatus){
    // history is reset once it reaches MAX_COUNT entries
    if (getConnectionStatus().size() < MAX_COUNT){
      getConnectionStatus().add(connectionStatus);
    } else {
      setConnectionStatus(new ArrayList<>());
      getConnectionStatus().add(connectionStatus);
    }
  }

  /**
   * Independent checks, not else-if. An exception that matches none of them adds nothing, and so
   * does a security return code other than USERID_DISABLE or USERID_UNKNOWN.
   */
  public void addConnectionStatus(Exception e){

    if (e instanceof AS400SecurityException){
      int code = ((AS400SecurityException)e).getReturnCode();
      switch (code){
        case AS400SecurityException.USERID_DISABLE:
          addConnectionStatus(ConnectionStatusEnum.USERID_DISABLE);
          break;
        case AS400SecurityException.USERID_UNKNOWN:
          addConnectionStatus(ConnectionStatusEnum.USERID_UNKNOWN);
          break;
        default:
          break;
      }
    }

    if (e instanceof ExtendedIllegalStateException){
      addConnectionStatus(ConnectionStatusEnum.PROPERTY_NOT_SET);
    }

    if (e instanceof ConnectException){
      addConnectionStatus(ConnectionStatusEnum.BAD_CONNECTION);
    }

    if (e instanceof NullPointerException){
      addConnectionStatus(ConnectionStatusEnum.PROPERTY_IS_NULL);
    }
  }

  /**
   * Reads the field directly rather than through getConnectionStatus, so it returns null instead
   * of creating an empty list when nothing has been recorded.
   */
  public ConnectionStatusEnum getLastConnectionStatus(){
    if(status != null && !status.isEmpty()){
      return status.get(status.size() - 1);
    }
    return null;
  }

  public boolean isConnected() {
    return isConnected;
  }

  public void setConnected(boolean connected) {
    isConnected = connected;
  }

  public int getAttemptCount() {
    return attemptCount;
  }

  public void setAttemptCount(int attemptCount) {
    this.attemptCount = attemptCount;
  }

  /**
   * Returns the live list, so entries a caller adds or removes change this status's history.
   */
  public List<ConnectionStatusEnum> getConnectionStatus() {
    if(status == null){
      status = new ArrayList<>();
    }
    return status;
  }

  public void setConnectionStatus(List<ConnectionStatusEnum> status) {
    this.status = status;
  }

}

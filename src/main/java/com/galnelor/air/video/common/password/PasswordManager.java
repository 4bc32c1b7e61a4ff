/*
 * Holds a single password digest string that callers set and read back, nothing more.
 */
package com.galnelor.air.video.common.password;

public class PasswordManager {

  private String passwordDigest;

  public void setPasswordDigest(String passwordDigest) {
	  this.passwordDigest = passwordDigest;
  }

  public String getPasswordDigest() {
	  return passwordDigest;
  }
}

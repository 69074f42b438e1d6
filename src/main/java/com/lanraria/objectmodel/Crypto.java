/*
 * Exposes password hashing and checking to RPC callers; each method passes its arguments straight
 * to the injected PasswordHasher and returns its answer unchanged.
 */
package com.lanraria.objectmodel;

import com.google.inject.Inject;
import com.lanraria.auth.PasswordHasher;
import com.lanraria.objectmodel.core.ObjectModel;
import com.lanraria.rpc.RPCInterface;

@RPCInterface("crypto")
public class Crypto {

  ObjectModel objectModel;
  PasswordHasher passwordTool;

  @Inject
  public Crypto(ObjectModel objectModel, PasswordHasher passwordTool) {

    this.objectModel = objectModel;
    this.passwordTool = passwordTool;
  }

  public String hashPassword(String password) {

    return passwordTool.hash(password);
  }

  /**
   * The stored hash comes first and the plain password second, in the same order passed to verify.
   */
  public boolean verifyPasswordHash(String hash, String password) {

    return passwordTool.verify(hash, password);
  }

  public boolean verifyMasterPassword(String password) {
    return passwordTool.checkPassword(password);
  }
}

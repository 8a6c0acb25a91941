package com.draterio.apputils.db;

import android.database.SQLException;

/**
 * Exception used for indicating problems with the transaction
 */
public class TransactionException extends SQLException {

  private static final long serialVersionUID = -3255708537862783205L;

  /**
   * Extends SQLException, so handlers catching SQLException also receive transaction failures.
   */
  public TransactionException(String error) {
    super(error);
  }
}

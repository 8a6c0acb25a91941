package com.draterio.apputils;

/**
 * Implemented by an Application that can be flagged to close, for example after an account change.
 */
public interface ICloseableApplication {

	void setCloseASAP(boolean closeASAP);
}

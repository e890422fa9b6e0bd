package com.seldalio.common;

import java.io.Serializable;

/**
 * A job's state as the server reports it (SeldalioDefs.STATUS_*).
 */
public class Status implements Serializable {
	private static final long serialVersionUID = 2954146787245337041L;

	public int status;
	public int job;
	public int cancelReason;
}

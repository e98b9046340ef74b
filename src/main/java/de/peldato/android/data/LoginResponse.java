/*
 * Serializable login result holding a code, the user's name, a session, and a message of the day
 * with its URL and Unix-seconds timestamp.
 */
package de.peldato.android.data;

import java.io.Serializable;

/** Represents a login response from peldato */
public class LoginResponse implements Serializable {
	private static final long serialVersionUID = 1L;

	public String code;
	public String name;
	public String session;
	public String motdMessage;
	public String motdUrl;
	public long motdTimestampUnixSeconds;
}

/*
 * Carries one account check: request turns req into JSON text through the base class, and response
 * parses the server's reply text into a CredentialsResponse, returned as Object for the caller to
 * cast.
 */
package com.seldalio.verbs;

import com.seldalio.common.References;

import java.util.ArrayList;
import java.util.List;

/**
 * Verifies an account's credentials. A valid account comes back with its references.
 */
public class Credentials extends Verb
{
	public class CredentialsRequest
	{
		public String account;
		public String username;
		public String password;
	}
	public CredentialsRequest req = new CredentialsRequest();

	public class CredentialsResponse
	{
		public boolean valid = false;
		public List<References> references = new ArrayList<References>();
	}
	public CredentialsResponse resp = new CredentialsResponse();

	public Credentials()
	{
		super("credentials");
	}

	public Object response(String value)
	{
		// An empty reply parses to null, which the server tests expect when the server is down.
		return GetObject(value,CredentialsResponse.class);
	}

	@Override
	public String request()
	{
		return JSONString(req);
	}
}

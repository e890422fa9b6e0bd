/*
 * Wraps another verb under the same name. It stores that verb's JSON request, the device id and a
 * hash of the two, and serializes them as its own request. It has no reply type, so response()
 * returns null.
 */
package com.seldalio.verbs;

import com.seldalio.seldalioShared.SeldalioSharedApplication;
import com.seldalio.utils.MessageHash;

public class Wrapper extends Verb {

	public Wrapper(Verb it)
	{
		super(it.verbName());
		// request and id must both be set before the hash is computed from them.
		request = it.request();
		id = SeldalioSharedApplication.getInstance().getDeviceId_2();
		
		hash =  MessageHash.hash(id, request);
	}
	
	public String id;
	public String hash;
	public String request;   
	
	
	@Override
	public String request() {
		return JSONString(this);
	}

	@Override
	public Object response(String result) {
		return null;
	}
	
}

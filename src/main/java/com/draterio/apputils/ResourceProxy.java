/*
 * Gives typed access to cloud resources of one type T by forwarding every call to its own
 * IFSCloudClient, built in the constructor. The constructor derives an array class from the sample
 * resource once. Each typed get, put or getNoAuthentication call hands that class to the client
 * and casts the returned object to T[]. URL parameters and the compression setting live on that
 * client, so they affect the calls made through this proxy after they are set.
 */
package com.draterio.apputils;

import android.content.Context;

import java.lang.reflect.Array;

public abstract class ResourceProxy<T extends CloudResource> {

	/**
	 * Owned by this proxy alone; each proxy instance builds a new client.
	 */
	private IFSCloudClient client;
	private Class<?> arrayClass;
	
	public ResourceProxy(Context ctx, T resource) {
		client = new IFSCloudClient(ctx);
		// Uses the runtime class of the sample resource, so a subclass instance yields an array
		// class of that subclass rather than of T; the zero-length array exists only to obtain its
		// class.
		Object emptyArray = Array.newInstance(resource.getClass(), 0);
		arrayClass = (Class<?>)emptyArray.getClass();		
	}
	
	@SuppressWarnings("unchecked")
	public T[] put(String url, CloudRecord record) throws UnauthorizedException, OfflineException, CloudException {
        // Because T is erased, this cast checks only that the result is a CloudResource array; a
        // mismatch with T surfaces later, where the caller uses the elements.
        return (T[]) client.put(url, record, arrayClass);		
	}
	
	@SuppressWarnings("unchecked")
	public T[] put(IFSAccount account, String url, CloudRecord record) throws UnauthorizedException, OfflineException, CloudException {
        return (T[]) client.put(account, url, record, arrayClass);
	}
	
	/**
	 * Returns the client's binary result directly; arrayClass plays no part here.
	 */
	public BinaryCloudResult binaryGet(String url) throws UnauthorizedException, OfflineException, CloudException {
        return client.binaryGet(url);
	}
	
	public BinaryCloudResult binaryGet(IFSAccount account, String url) throws UnauthorizedException, OfflineException, CloudException {
        return client.binaryGet(account, url);
	}
	
	@SuppressWarnings("unchecked")
	public T[] get(String url, CloudRecord cloudRecord) throws UnauthorizedException, OfflineException, CloudException {
		return (T[]) client.get(url, cloudRecord, arrayClass);		
	}	
	
	@SuppressWarnings("unchecked")
	public T[] get(IFSAccount account, String url, CloudRecord cloudRecord) throws UnauthorizedException, OfflineException, CloudException {
		return (T[]) client.get(account, url, cloudRecord, arrayClass);		
	}	
	
	@SuppressWarnings("unchecked")
	public T[] get(String url) throws UnauthorizedException, OfflineException, CloudException {
		// Same as the overload taking a CloudRecord, called with a null record.
		return (T[]) client.get(url, null, arrayClass);		
	}
	
	@SuppressWarnings("unchecked")
	public T[] get(IFSAccount account, String url) throws UnauthorizedException, OfflineException, CloudException {
		return (T[]) client.get(account, url, null, arrayClass);		
	}
	
	@SuppressWarnings("unchecked")
	public T[] getNoAuthentication(String url, CloudRecord cloudRecord) throws UnauthorizedException, OfflineException, CloudException {
		return (T[]) client.getNoAuthentication(url, cloudRecord, arrayClass);		
	}	
	
	@SuppressWarnings("unchecked")
	public T[] getNoAuthentication(IFSAccount account, String url, CloudRecord cloudRecord) throws UnauthorizedException, OfflineException, CloudException {
		return (T[]) client.getNoAuthentication(account, url, cloudRecord, arrayClass);		
	}	
	
	@SuppressWarnings("unchecked")	
	public T[] getNoAuthentication(String urlBase, String urlDomainName, CloudRecord cloudRecord) throws UnauthorizedException, OfflineException, CloudException {
		// Takes the base and the domain name as separate strings instead of one full url; both go
		// to the client unchanged.
		return (T[]) client.getNoAuthentication(urlBase, urlDomainName, cloudRecord, arrayClass);
	}
	
	@SuppressWarnings("unchecked")
	public T[] put(String url, CloudRequestRecord requestRecord) throws UnauthorizedException, OfflineException, CloudException {
        // The CloudRequestRecord overloads from here on mirror the CloudRecord ones above,
        // forwarding the other record type to the matching client method.
        return (T[]) client.put(url, requestRecord, arrayClass);		
	}
	
	@SuppressWarnings("unchecked")
	public T[] put(IFSAccount account, String url, CloudRequestRecord requestRecord) throws UnauthorizedException, OfflineException, CloudException {
        return (T[]) client.put(account, url, requestRecord, arrayClass);
	}
	
	@SuppressWarnings("unchecked")
	public T[] get(String url, CloudRequestRecord requestRecord) throws UnauthorizedException, OfflineException, CloudException {
		return (T[]) client.get(url, requestRecord, arrayClass);		
	}	
	
	@SuppressWarnings("unchecked")
	public T[] get(IFSAccount account, String url, CloudRequestRecord requestRecord) throws UnauthorizedException, OfflineException, CloudException {
		return (T[]) client.get(account, url, requestRecord, arrayClass);		
	}	
	
	@SuppressWarnings("unchecked")
	public T[] getNoAuthentication(String url, CloudRequestRecord requestRecord) throws UnauthorizedException, OfflineException, CloudException {
		return (T[]) client.getNoAuthentication(url, requestRecord, arrayClass);		
	}	
	
	@SuppressWarnings("unchecked")
	public T[] getNoAuthentication(IFSAccount account, String url, CloudRequestRecord requestRecord) throws UnauthorizedException, OfflineException, CloudException {
		return (T[]) client.getNoAuthentication(account, url, requestRecord, arrayClass);		
	}	
	
	@SuppressWarnings("unchecked")	
	public T[] getNoAuthentication(String urlBase, String urlDomainName, CloudRequestRecord requestRecord) throws UnauthorizedException, OfflineException, CloudException {
		return (T[]) client.getNoAuthentication(urlBase, urlDomainName, requestRecord, arrayClass);
	}
	
	/**
	 * Declared final, so subclasses cannot replace the credential check; it returns nothing and
	 * reports failure only by throwing.
	 */
	public final void checkCredentials(String url, String domain) throws OfflineException, UnauthorizedException, CloudException {
		client.checkCredentials(url, domain);
	}
    
    /**
     * Parameters stay on this proxy's client for every later call until cleared here.
     */
    public void clearURLParameters() {
    	client.clearURLParameters();
    }
    
    public void setURLParameter(String key, String value) {
    	client.setURLParameter(key, value);
    }    
    
	public void disableCompression() {
		client.disableCompression();
	}
	
	public boolean isOnline() {
		return client.isOnline();
	}
}

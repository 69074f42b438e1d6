/*
 * Polls external storage every ten seconds for an autoregistration config file and, when the file
 * is present, registers the device with the server named in it. check parses the XML, stops
 * SiteRemoteService, may unregister old credentials first, and then calls register. On success
 * register deletes the file, and it reports the result through an AutoRegistrationCallback. The
 * running flag stops a new poll from starting while a registration is still waiting for its
 * callback, and that callback restarts the service once connection info exists.
 */
package com.lanraria.siteremote;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.util.Base64;

import com.google.inject.Inject;
import com.lanraria.core.ContextProvider;
import com.lanraria.util.Log;
import com.lanraria.util.Log.Facility;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class AutoRegistration {
	ContextProvider contextProviderInterface;
	Registration registration;
	
	Thread autoRegisterThread;
	/**
	 * Set from the moment check hands off to an asynchronous registration until its callback runs;
	 * both the polling thread and the registration callback read and write it.
	 */
	boolean running = false;
	public interface AutoRegistrationCallback {
		void completed(ConnectionInfo connectionInfo, RegistrationInfo registrationInfo);
	}
	@Inject
	public AutoRegistration(ContextProvider contextProviderInterface, Registration registration) 
	{
		this.contextProviderInterface = contextProviderInterface;
		this.registration = registration;
		// The thread starts in the constructor, so polling begins as soon as the object is built
		// and lasts until close interrupts it.
		autoRegisterThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				while (true) 
				{
					autoRegister();
					
					try {
						Thread.sleep(10000);
					} catch (InterruptedException e) {
						// An interrupt during the sleep ends the loop; one that arrives while
						// autoRegister runs makes the next sleep throw at once.
						return;
					}
				}
			} 
		}, "SiteRemoteAutoRegisterThread");
		autoRegisterThread.start();
	}

	/**
	 * Ends the checks for the file.
	 */
	public void close() {
		autoRegisterThread.interrupt();
	}

	private void autoRegister() {
		if (true == running) {
			Log.info(Facility.siteRemoteClient, 6000, "Autoregistration autoRegister skipping, still running");
		} else {
				// check returns true only when it has started a registration, so running stays set
				// until the callback below clears it; on false the next poll tries again.
				running = check(new AutoRegistrationCallback() {
				
				@Override
				public void completed(ConnectionInfo conInfo, RegistrationInfo registrationInfo) {
					// The callback's arguments are ignored; whether the service restarts depends
					// on the connection info the Registration object holds after the attempt.
					ConnectionInfo connectionInfo = registration.getConnectionInfo();
					if (connectionInfo != null) {
						Log.info(Facility.siteRemoteClient, 6000, "Autoregistration autoRegister connectionInfo present");
						Context context = contextProviderInterface.getContext();
						context.startService(new Intent(context, SiteRemoteService.class));
						Log.info(Facility.siteRemoteClient, 6000, "Autoregistration autoRegister starting siteremote service");				
					}
					running = false;
					Log.info(Facility.siteRemoteClient, 6000, "Autoregistration autoRegister stopped");
				}
			});
			if (true == running) 
			{
				Log.info(Facility.siteRemoteClient, 6000, "Autoregistration autoRegister started");
			}
		}
	}
	
	/**
	 * Returns true only when an asynchronous registration was started. Returns false for a missing
	 * storage root, a missing or unreadable file, a null context, or a parse or decode error.
	 */
	public boolean check(final AutoRegistrationCallback callback) {
		boolean rProcess = false;
		
		File externalStorageRootDirectory = Environment.getExternalStorageDirectory();
		if (null == externalStorageRootDirectory)
			return false;
		
		final File         autoregistration = new File(externalStorageRootDirectory, "LanraRia/autoregistration.config");

		if (!autoregistration.exists() || !autoregistration.isFile() || !autoregistration.canRead())
			return false;

		Context context = contextProviderInterface.getContext();
		if (context == null)
			return false;

		Log.info(Facility.siteRemoteClient, 6000, "Autoregistration check starting");

		ConnectionInfo connectionInfo = registration.getConnectionInfo();
		// This is the same reference as connectionInfo, so the old user name and password read
		// below are written into it and reach unregister through connectionInfo.
		final ConnectionInfo      oldConnectionInfo = connectionInfo;
		final ConnectionInfo      newConnectionInfo = new ConnectionInfo ();
		final RegistrationInfo registrationInfo = new RegistrationInfo();
		

		try {
			DocumentBuilderFactory	factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			DocumentBuilder		    builder	= factory.newDocumentBuilder();
			// Any app may write the file: entities and DTDs it names outside itself are read as empty.
			builder.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			Document			    doc		= builder.parse(autoregistration);
	
			newConnectionInfo.server   = get(doc, "server");
			// If the port element is missing, get returns null and parseInt throws
			// NumberFormatException; the IllegalArgumentException handler catches it and the whole
			// file is skipped.
			newConnectionInfo.port     = Integer.parseInt(get(doc, "port"));
			newConnectionInfo.userName = get (doc, "user-name");
			String h = get(doc, "password");
			if (h != null)
			{
				// The password is stored Base64-encoded; invalid Base64 throws
				// IllegalArgumentException, which is caught like a parse error.
				newConnectionInfo.password = new String(Base64.decode(h, Base64.DEFAULT), "UTF-8");
			}
		
			registrationInfo.displayName = get(doc, "display-name");
			registrationInfo.street1     = get(doc, "street-1"); 
			registrationInfo.street2     = get(doc, "street-2");
			registrationInfo.postalCode  = get(doc, "postal-code");
			registrationInfo.city        = get(doc, "city");
			registrationInfo.state       = get(doc, "state");
			registrationInfo.country     = get(doc, "country");
			registrationInfo.notes       = get(doc, "notes");
		
			// An absent or empty display name falls back to the device model and serial joined by
			// " - ".
			if (registrationInfo.displayName == null || registrationInfo.displayName.isEmpty () == true)
				{ registrationInfo.displayName = Build.MODEL + " - " + Build.SERIAL; }
		
			// If an exception is thrown after the service stops here, rProcess stays false and the
			// check after the try block starts the service again when connection info exists.
			context.stopService(new Intent(context, SiteRemoteService.class));
			Log.info(Facility.siteRemoteClient, 6000, "Autoregistration check stopping siteremote service");
		
			if (oldConnectionInfo != null) 
			{
				// A set of old credentials is present
		
				oldConnectionInfo.userName = get (doc, "old-user-name");
			
				h = get(doc, "old-password");
		
				// Without both an old user name and an old password there is nothing to
				// unregister, so the new credentials are registered directly.
				if (h == null || oldConnectionInfo.userName == null || h.isEmpty () == true || oldConnectionInfo.userName.isEmpty() == true)	
				{
					register (newConnectionInfo, registrationInfo, autoregistration, callback);
					rProcess = true;
				} 
				else
				{			
					oldConnectionInfo.password = new String(Base64.decode(h, Base64.DEFAULT), "UTF-8");
		
					this.registration.unregister(connectionInfo, new Registration.SendUnregistrationCallable () 
					{						
						@Override
						public void completed(RegistrationError error) {
							// The new credentials are registered whatever error the unregister
							// call reports.
							register (newConnectionInfo, registrationInfo, autoregistration, callback);					
						} 
					});
		
					// Unregistering the old credentials and then registering
					// the new ones initiates an asynchroneous process which
					// needs to finish before this routine can be terminated.
					
					rProcess = true; 
				}
			}
			else
			{
				// No set of old credentials was stored
				register (newConnectionInfo, registrationInfo, autoregistration, callback);
				rProcess = true;
			}
		}
		catch (SAXException e) {
			Log.info(Facility.siteRemoteClient, 6000, "Autoregistration check error", e);
		} catch (IOException e) {
			Log.info(Facility.siteRemoteClient, 6000, "Autoregistration check error", e);
		} catch (ParserConfigurationException e) {
			Log.info(Facility.siteRemoteClient, 6000, "Autoregistration check error", e);
		} catch(IllegalArgumentException e) {
			Log.info(Facility.siteRemoteClient, 6000, "Autoregistration check error", e);
		}			
		   	    
		// This also runs after failures that occur before the service was stopped above.
		if (!rProcess && registration.getConnectionInfo() != null)
		{
			context.startService(new Intent(context, SiteRemoteService.class));
			Log.info(Facility.siteRemoteClient, 6000, "Autoregistration check starting siteremote service");
		}
		return rProcess;
	}

	private void register (ConnectionInfo connectionInfo, RegistrationInfo registrationInfo, final File autoregistration, final AutoRegistrationCallback   callback ) {
		final ConnectionInfo con = connectionInfo;
		final RegistrationInfo registration = registrationInfo;
		Log.info(Facility.siteRemoteClient, 6000, "Autoregistration register");
		this.registration.register (con, registration, Registration.AddMachineBehaviour.AddMachine, new Registration.SendRegistrationCallable()
		{
			@Override
			public void completed(RegistrationError error, String authToken,
					String machineId) {
			if (error == null) 
			{
				Log.info(Facility.siteRemoteClient, 6000, "Autoregistration successful");
				// Deleting the file stops later polls from registering again; after a failure the
				// file is kept and retried on a poll that follows the callback clearing running.
				if (autoregistration.delete() == false)
				{
					Log.e (Facility.siteRemoteClient, 6000, "Autoregistration file could not be deleted");
				}

				callback.completed(con, registration);
			}
			else
			{
				Log.e (Facility.siteRemoteClient, 6000, String.format ("Autoregistration failed, keeping file: code: %s detail: %s message: %s", error.code, error.detail, error.message));
				callback.completed(null, null);
			}
			}
		}
		);			
	}

	/**
	 * Returns the text of the first element with this local name in the configuration namespace,
	 * or null if there is none; the loop returns on its first item.
	 */
	private String get (Document doc, String tagName)
	{
		Node     node;
		NodeList nodeChilds;
		    
		nodeChilds = doc.getElementsByTagNameNS("urn:schemas-lanraria-com:configuration", tagName);
		    
		for (int i = 0; i < nodeChilds.getLength(); i++)
		{				
		 	node = nodeChilds.item(i);
		 		
	 		return node.getTextContent();			
		}
		    
		return null;
	}
}

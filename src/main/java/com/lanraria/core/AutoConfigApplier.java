/*
 * Folds a one-time key=value file, auto-config.ini in the app's files directory, into the default
 * settings before the caller sees them. registerListener asks SettingsManager for the defaults and
 * wraps the caller's callback. On success, if the file exists, each line is read, a password entry
 * is hashed into the settings document at a fixed XPath, the whole document is written to the
 * settings file, and the file is deleted. The caller then gets the same Settings2 object whether
 * the file was absent, applied or failed part way, and load errors are passed straight through.
 */
package com.lanraria.core;

import com.google.inject.Inject;
import com.lanraria.auth.PasswordHasher;
import com.lanraria.config.Settings2;
import com.lanraria.config.SettingsManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class AutoConfigApplier implements ConfigurationRequester
{
    PasswordHasher passwordHasher;
    /**
     * Used both to load the defaults and to name the file that the merged settings are written
     * back to.
     */
    SettingsManager configurations;
    AppContextProvider contextProvider;
    
    @Inject
    public AutoConfigApplier(
        AppContextProvider contextProvider,
        PasswordHasher passwordHasher,
        SettingsManager configurations)
    {
        this.passwordHasher = passwordHasher;
        this.configurations = configurations;
        this.contextProvider = contextProvider;
    }
    
    @Override
    public void registerListener(final SettingsManager.LoadCallback callback)
    {
        // The caller's callback is only invoked from inside this wrapper, so it runs after any
        // auto-config changes have been made to the loaded object.
        configurations.loadDefaults(new SettingsManager.LoadCallback()
        {
            @Override
            public void onLoaded(Settings2 result)
            {        
                // a one-time auto-config file is applied to the settings, saved and then deleted
                final File autoConfigFile = new File(AutoConfigApplier.this.contextProvider.getContext().getFilesDir(), "auto-config.ini"); 
                
                // Without the file, nothing is read or written and control goes straight to the
                // caller's callback.
                if(autoConfigFile.exists())
                {
                    BufferedReader configReader = null;
                    
                    try 
                    {
                      configReader = new BufferedReader(new FileReader(autoConfigFile));
                      // Edits go into the document owned by the loaded result, so the object later
                      // handed to the caller carries them and toXmlString serializes them.
                      final Document document = result.getDocument();
                      final XPathFactory xpathFactory = XPathFactory.newInstance();
                      
                      String line;
                      
                      while((line = configReader.readLine()) != null)
                      {
                          // Splits at the first '=', so "password=a=b" gives key "password" and
                          // value "a=b"; lines with no '=' are skipped.
                          final int split = line.indexOf('=');
                          if (split < 0)
                              continue;
                          final String key = line.substring(0, split);
                          final String origValue = line.substring(split + 1);
                          String value = origValue;
                        
                          // Keys are matched exactly, with no trimming, so " password" does not
                          // match; every other key is read and ignored.
                          if(key.equals("password"))
                          {
                              // Only the hasher's output reaches the document, never the plain
                              // value from the file.
                              value = passwordHasher.hash(value);
                              
                              try
                              {
                                  final XPath xpath = xpathFactory.newXPath();
                                  final Node node = (Node) xpath.evaluate("/LanraRiaConfiguration/Security/DefinePassword/Password", document, XPathConstants.NODE);
                                  node.setTextContent(value);
                              }
                              catch(final XPathExpressionException xee)
                              {
                              }
                          }
                      }
                      
                      FileOutputStream configOut = null;
                      
                      try
                      {
                          // The settings file is overwritten with the whole serialized document,
                          // using the platform default charset for getBytes.
                          configOut = new FileOutputStream(configurations.getSettingsFile());
                          configOut.write(result.toXmlString().getBytes());
                      }
                      finally
                      {
                          // Closing in finally releases the stream even when write throws; that
                          // IOException then reaches the outer catch, and the file is not deleted.
                          if(configOut != null)
                          {
                              configOut.close();
                          }
                      }

                      configReader.close();
                      // The file is deleted only when reading and writing finished without an IOException.
                      // Otherwise it stays and is applied again on the next load.
                      autoConfigFile.delete();
                    }   
                    
                    catch (IOException e) 
                    {
                        
                    }
                    finally
                    {
                        // Covers the paths where an exception skipped the close before the delete.
                        if(configReader != null)
                        {
                            try
                            {
                                configReader.close();
                            }
                            catch(IOException ioe)
                            {
                                
                            }
                        }
                    }
                }
                
                // Reached after every outcome of the file handling, so the caller is always
                // notified once per successful load.
                callback.onLoaded(result);
            }
            
            @Override
            public void onError(Exception e)
            {
                // A load failure is forwarded unchanged and the auto-config file is left
                // untouched.
                callback.onError(e);
            }
        });
    }
}

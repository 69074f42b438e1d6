/*
 * Copies the app's settings file into the blackboard when a SystemEvent reports that "LanraRia
 * Android" has started. readConfiguration parses the settings file and serializes it back to an
 * XML string. updateConfigInBlackboard then writes three entries for the app under the
 * "CtS.SiteRemote.Config.Files." prefix: the set-config method string, the config text, and a
 * FileInfo that describes the file. A null config string, which comes from a missing or unreadable
 * file, removes the entries instead. Each blackboard handle is taken from the manager and closed
 * in a finally block before the next one is opened.
 */
package com.lanraria.siteremote;

import android.content.Context;

import com.lanraria.config.SettingsManager;
import com.lanraria.events.Subscribe;
import com.lanraria.events.SystemEvent;
import com.lanraria.events.SystemEvent.SystemEventType;
import com.lanraria.siteremote.blackboard.BlackboardInterface;
import com.lanraria.siteremote.blackboard.BlackboardManagerInterface;
import com.lanraria.siteremote.blackboard.CtS;
import com.lanraria.siteremote.blackboard.Expirable;
import com.lanraria.siteremote.blackboard.Ref;
import com.lanraria.siteremote.jobs.FileInfo;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.w3c.dom.Document;

public class ConfigComponent {
    private static Logger Log = Logger.getLogger("SiteRemote Client:ConfigComponent");
    SettingsManager configurations;

    Context context;
    BlackboardManagerInterface blackboardManager;

    public ConfigComponent(Context context, BlackboardManagerInterface mgr, SettingsManager configurations) {
        this.context = context;
        this.blackboardManager = mgr;
        this.configurations = configurations;
    }

    @Subscribe
    public void onStatusEvent(SystemEvent status) {
        // The source is tested for null before equals, so an event without a source is ignored.
        if (status.getType() == SystemEventType.AppStarted
                    && status.getSource() != null
                    && status.getSource().equals("LanraRia Android")) {

            updateLanraRiaConfigInBlackboard();
        }
    }

    public void updateLanraRiaConfigInBlackboard() {
        String cfg = readConfiguration();
        updateConfigInBlackboard("LanraRia Android", cfg, "LanraRia Android.SetConfig");
    }

    private void updateConfigInBlackboard(String appName, String cfg, String setConfigMethod) {
        if (cfg != null)
            Log.info("Writing the config file into blackboard.");
        else
            Log.info("Removing the config file from blackboard.");

        // write the "SetConfig" method to blackboard
        String key = CtS.GetSetMethodKey("CtS.SiteRemote.Config.Files.", appName);
        // While a config exists, the setConfigMethod string is stored under the set-method key;
        // when there is no config, that entry is removed.
        BlackboardInterface blackboard = blackboardManager.Get(key);
        try {
            if (cfg != null)
                blackboard.CmpNSetValue(null, setConfigMethod);
            else
                blackboard.Remove(null);
        } catch (Exception ex) {
            Log.warn("Failed to write the config method into blackboard: " + ex.getMessage(), ex);

        } finally {
            blackboard.Close();
        }

        // write the config into blackboard
        boolean saved = false;
        boolean stored = false;
        Ref<Object> oldValue = new Ref<Object>();
        key = CtS.GetContentKey("CtS.SiteRemote.Config.Files.", appName);
        blackboard = blackboardManager.Get(key);
        try {
            // saved keeps the result of CmpNSetValue, which decides below whether the file info is
            // refreshed.
            if (cfg != null)
                saved = blackboard.CmpNSetValue(null, cfg);
            else
                blackboard.Remove(null);
            // read before the board is closed below
            stored = blackboard.TryGetValue(null, oldValue);

        } catch (Exception ex) {
            Log.warn("Failed to write the config into blackboard: " + ex.getMessage(), ex);

        } finally {
            blackboard.Close();
        }

        // The file info is rewritten when the content write returned true, when no content value
        // could be read back, or when cfg is null so that the info entry is removed too; in every
        // other case the existing info is left as it is.
        if (saved || !stored || (cfg == null)) {
            // write the config file info into blackboard
            blackboard = blackboardManager.Get(CtS.GetFileInfoKey("CtS.SiteRemote.Config.Files.", appName));
            try {
                if (cfg == null) {
                    blackboard.Remove(null);
                }
                else
                {
                    // key still holds the content key here, not the file-info key this handle was
                    // opened with.
                    Log.info("Saved config.skacfg into blackboard: " + key);
                    // Size and modification time are read from the file on disk at this moment,
                    // not taken from the string written above.
                    File configFile = configurations.getSettingsFile();
                    FileInfo fileInfo = new FileInfo();
                    fileInfo.name = configFile.getName();
                    fileInfo.directory = configFile.getParent();
                    fileInfo.size = configFile.length();
                    fileInfo.modified = new DateTime(configFile.lastModified());

                    blackboard.SetValue(null, fileInfo);
                }
            } catch (Exception ex) {
                Log.warn("Failed to write the config file info into blackboard: " + ex.getMessage(), ex);

            } finally {
                blackboard.Close();
            }
        }
    }

    /**
     * Logs every key under ctsPath with its stored value, or NOT FOUND when the key has no value;
     * any Throwable, such as a null Value, is caught and logged as a warning.
     */
    private void DumpBlackboard(String ctsPath) {
        Log.info("Dump blackboard: " + ctsPath);
        try {
            BlackboardInterface bl = blackboardManager.Get(ctsPath);
            for (String key : bl.Keys()) {
                Ref<Expirable> outValue = new Ref<Expirable>();
                if (bl.TryGet(key, outValue)) {
                    Log.error("Dump: " + key + ", V = " + outValue.get().Value.toString());
                } else {
                    Log.info("Dump: " + key + ", V = NOT FOUND");
                }
            }
        } catch (Throwable e) {
            Log.warn("Failed to dump blackboard: " + e.getMessage());
        }
    }

    /**
     * Returns null when the file is absent, is not a regular file, or fails to parse or serialize;
     * the caller treats null as a request to remove the entries.
     */
    private String readConfiguration() {
        String cfg = null;
        File cfgFile = configurations.getSettingsFile();
        if (cfgFile.exists() && cfgFile.isFile()) {
            StringWriter writer = null;
            try {
                Document doc = SettingsManager.parseConfigDocument(cfgFile);
                writer = new StringWriter();
                TransformerFactory tf = TransformerFactory.newInstance();
                Transformer transformer = tf.newTransformer();
                // The text starts at the root element, without an XML declaration line.
                transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
                transformer.transform(new DOMSource(doc), new StreamResult(writer));
                cfg = writer.toString();
            } catch (Exception ex) {
                Log.info("Failed to read the config file. Exception: " + ex.getMessage(), ex);
            } finally {
                if (writer != null)
                    try {
                        writer.close();
                    } catch (IOException ex) {
                        Log.info("Failed to close the stream. Exception: " + ex.getMessage(), ex);
                    }
            }
        }
        return cfg;
    }

}

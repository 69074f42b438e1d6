/*
 * Keeps a persistent queue of log messages for the remote client in SQLite. onLogEvent and Add
 * drop any message matched by a filter parsed from the DisabledMessages setting, then store the
 * rest in the log table, with their parameters in the param table. getMessages reads the oldest
 * rows in logid order and reports the logid range it scanned, and the caller passes that range
 * back to deleteMessages once the batch is handled. messageCount mirrors the number of log rows,
 * so limitMessagesTo can trim the oldest rows without counting the table each time.
 */
package com.lanraria.siteremote;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanraria.config.Settings2;
import com.lanraria.config.SettingsManager;
import com.lanraria.events.Subscribe;
import com.lanraria.siteremote.blackboard.Ref;
import com.lanraria.siteremote.jobs.ICommandConnection;
import com.lanraria.util.Log;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class RemoteLogHandler{
  private static Logger logger = Logger.getLogger("SiteRemote Client:LogMessageHandler");

  private final SQLiteDatabase writableDb;
  private final SQLiteDatabase readableDb;
  /**
   * Null when the setting is empty, so Add stores everything; the list is replaced as a whole each
   * time settings are loaded.
   */
  private ArrayList<LogMessageCondition> filters;
  private Context context;
  /**
   * Number of rows in the log table, set from COUNT(*) at construction and adjusted by each
   * successful insert or delete; syncRoot is this same object and guards the recount and the
   * lookup of the range to trim.
   */
  private AtomicInteger messageCount = new AtomicInteger();
  private final Object syncRoot = messageCount;

  public RemoteLogHandler(Context context, ICommandConnection connection, SettingsManager configurations) {
    LogDbOpenHelper helper = new LogDbOpenHelper(context);
    writableDb = helper.getWritableDatabase();
    readableDb = helper.getReadableDatabase();

    // Counts rows already stored by earlier runs, since the database outlives this object.
    RecalculateMessageCount();
    this.context = context;
    readConfigurationAndSetLocationListener(configurations);
  }

  private void readConfigurationAndSetLocationListener(SettingsManager configurations) {

    SettingsManager.LoadCallback configListener = new SettingsManager.LoadCallback() {
      @Override
      public void onLoaded(Settings2 settings) {
        // Each Message element of the XML becomes one condition, and an attribute left empty
        // leaves that part of the condition unchecked.
        String disabled = settings.getString("RemoteMonitoring/LogManager/DisabledMessages");
        // Clearing first means an empty setting removes earlier filters, and a document that fails
        // to parse leaves an empty list that filters nothing.
        filters = null;
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(disabled)) {
          filters = new ArrayList<LogMessageCondition>();
          DocumentBuilder docBuilder;
          try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            try {
              // refuse DOCTYPE declarations so that no external entities are resolved
              factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException unsupported) {
              // the parser does not support this feature; parse without it
            }
            docBuilder = factory.newDocumentBuilder();
            Document c = docBuilder.parse(new InputSource(new StringReader(disabled)));
            NodeList list = c.getElementsByTagName("Message");
            for (int i = 0; i < list.getLength(); i++) {
              // A bad number in Type or Level skips only that element; the other elements still
              // load.
              try {
                Element iel = (Element) list.item(i);
                String type = iel.getAttribute("Type");
                String text = iel.getAttribute("Text");
                String facility = iel.getAttribute("Facility");
                String level = iel.getAttribute("Level");
                LogMessageCondition cond = new LogMessageCondition();
                if (org.apache.commons.lang3.StringUtils.isNotEmpty(type)) {
                  cond.setType(Short.parseShort(type));
                }
                if (org.apache.commons.lang3.StringUtils.isNotEmpty(text)) {
                  cond.setText(text);
                }
                if (org.apache.commons.lang3.StringUtils.isNotEmpty(facility)) {
                  cond.setFacility(facility);
                }
                if (org.apache.commons.lang3.StringUtils.isNotEmpty(level)) {
                  cond.setLevel(Byte.parseByte(level));
                }
                filters.add(cond);
              } catch (Exception ex) {
                logger.info("Failed to read log message filter " + (i + 1) + ".", ex);
              }
            }
          } catch (Exception ex) {
            logger.warn("Failed to read disabled log messages. Exception: " + ex.getMessage(), ex);
          }
        }

      }

      @Override
      public void onError(Exception error) {
        logger.warn("Failed to read configuration. Exception: " + error.getMessage(), error);
      }
    };
    // filters stays null until onLoaded runs, so every message added before then is stored.
    configurations.loadDefaults(configListener);
  }



  @Subscribe
  public void onLogEvent(Log.LogEvent log) {
    Add(new DateTime(log.getTimestamp()), log.getType(), log.getTag(), log.getPriority(), log.getMessage(), log.getParams());
  }

  /**
   * Stores one message unless any filter matches it. The log row and its param rows share one
   * transaction, so a message is kept with all its parameters or not at all; failures are logged
   * and never reach the caller.
   */
  public void Add(DateTime time, int type, String facility, int level, String text, Map<String, String> params) {
    logger.debug(String.format("Added server log message: %s", text));
    try {
      if(filters != null) {
        for(int i = 0; i < filters.size(); i++) {
          if(filters.get(i).IsMatched(type, facility, level, text)) {
            return;
          }
        }
      }
      writableDb.beginTransaction();
      try {
        ContentValues logRow = new ContentValues();
        logRow.put("type", type);
        logRow.put("level", level);
        logRow.put("text", text);
        logRow.put("facility", facility);
        logRow.put("time", time.getMillis());
        // insert returns the new row id, which becomes the logid of the parameters, or -1 on
        // failure.
        long logId = writableDb.insert("log", null, logRow);

        // After a failed insert the transaction ends without being marked successful, so nothing
        // is kept and the counter is unchanged.
        if (logId != -1) {
          if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
              ContentValues paramRow = new ContentValues();
              paramRow.put("logid", logId);
              paramRow.put("key", param.getKey());
              paramRow.put("value", param.getValue());
              writableDb.insert("param", null, paramRow);
            }
          }
          writableDb.setTransactionSuccessful();
          messageCount.addAndGet(1);
        }
      } finally {
        writableDb.endTransaction();
      }
    } catch (Exception ex) {
      logger.warn("Failed to add log message. Exception: " + ex.getMessage(), ex);
    }
  }


  /**
   * One suppression rule: a message matches only when every part that was set agrees with it, so a
   * rule with no parts set matches every message.
   */
  private static class LogMessageCondition{

    public final short DefaultType = -1;
    public final byte DefaultLevel = -1;
    /**
     * mask starts with only None, which IsMatched never tests; each setter adds its part, or
     * removes it when the value is the unset marker.
     */
    private final EnumSet<CompareMask> DefaultMask = EnumSet.of(CompareMask.None);
    private EnumSet<CompareMask> mask = DefaultMask;
    private short type = -1;
    private byte level = -1;
    private String facility;
    private String text;

    public short getType() {
      return type;
    }

    public void setType(short value) {
      this.type = value;
      ChangeMask(CompareMask.Type, value != -1);
    }

    public byte getLevel() {
      return level;
    }

    private void setLevel(byte value) {
      this.level = value;
      ChangeMask(CompareMask.Level, value != -1);
    }

    public String getFacility() {
      return facility;
    }

    public void setFacility(String value) {
      facility = value;
      ChangeMask(CompareMask.Facility, value != null);
    }

    public String getText() {
      return text;
    }

    public void setText(String value) {
      this.text = value;
      ChangeMask(CompareMask.Text, value != null);
    }

    private enum CompareMask {
      None, Level, Type, Facility, Text
    }

    private void ChangeMask(CompareMask changedPart, boolean set) {
      if(set) {
        mask.add(changedPart);
      } else {
        mask.remove(changedPart);
      }
    }

    /**
     * For a rule level below 30 only an exact level counts; from 30 up, any message level at or
     * above it counts. Example: rule level 40 matches levels 40 and 50 but not 20, while rule
     * level 20 matches only 20. Text is a Java regex that must match the whole message, and
     * facility must be equal.
     */
    public boolean IsMatched(int type2, String facility2, int level2, String text2) {

      return !(mask.contains(CompareMask.Level) && level2 != level && ((level < 30) || level2 < level)) &&
          !(mask.contains(CompareMask.Type) && type2 != type) &&
          !(mask.contains(CompareMask.Facility) && !facility2.equals(facility)) &&
          !(mask.contains(CompareMask.Text) && !text2.matches(text));
    }
  }

  /**
   * Holder for one stored row as returned by getMessages; parameters is null when the row has no
   * param entries.
   */
  public class LogMessage {
    public DateTime time;
    public int type;
    public int level;
    public String text;
    public String facility;
    public Map<String, String> parameters;
  }

  /**
   * Caller-supplied test that decides which scanned rows go into the result.
   */
  public interface Predicate {
    boolean call(LogMessage message);
  }

  /**
   * Scans at most count*3 of the oldest rows and returns up to count that the predicate accepts.
   * outStartNumber and outEndNumber get the first and last logid scanned, including rejected rows,
   * or -1 when the table is empty, so deleteMessages with them removes the whole scanned range.
   * Example: count 10 reads at most 30 rows and stops at the tenth accepted one.
   */
  public List<LogMessage> getMessages(int count, Predicate predicate, Ref<Long> outStartNumber, Ref<Long> outEndNumber) {
    if (count <= 0) {
      throw new IllegalArgumentException("limit must be > than 0");
    }

    Cursor c = readableDb.query("log",
        new String[] { "logid", "type", "level", "text", "facility", "time" }, null, null, null, null,
        "logid ASC", Integer.toString(count * 3));

    List<LogMessage> log = new ArrayList<LogMessage>(count);
    outEndNumber.set(-1L);
    outStartNumber.set(-1L);

    try {
      if (c.moveToFirst()) {
        long logid;
        do {
          logid = c.getLong(0);
          // Only the first row visited sets the start number.
          if (outStartNumber.get() == -1) {
            outStartNumber.set(logid);
          }
          LogMessage item = new LogMessage();
          item.type = c.getInt(1);
          item.level = c.getInt(2);
          item.text = c.getString(3);
          item.facility = c.getString(4);
          item.time = new DateTime(c.getLong(5));
          // One param query runs for every row scanned, whether or not the predicate keeps it.
          item.parameters = ReadParameters(logid);
          if (predicate.call(item)) {
            log.add(item);
            if (log.size() == count) {
              break;
            }
          }
        } while (c.moveToNext());
        // logid still holds the last row visited: either the one that filled the list or the last
        // row the cursor had.
        outEndNumber.set(logid);
      }
    } finally {
      c.close();
    }
    return log;
  }

  /**
   * Collects the key/value pairs stored for one log row, and a repeated key keeps the last value
   * read. Returns null rather than an empty map, matching how Add treats missing parameters.
   */
  private Map<String, String> ReadParameters(long logid) {
    Map<String, String> parameters = new HashMap<String, String>();
    Cursor c = readableDb.query("param", new String[] { "key", "value" }, "logid = ?",
        new String[] { Long.toString(logid) }, null, null, null);
    try {
      if (c.moveToFirst()) {
        do {
          parameters.put(c.getString(0), c.getString(1));
        } while (c.moveToNext());
      }
    } finally {
      c.close();
    }

    return parameters.size() == 0 ? null : parameters;
  }

  /**
   * Trims the oldest rows when the counter exceeds maxCountToSave, deleting at least minCutSize
   * rows. Example: count 1050, max 1000, minCut 100 gives max(100, 51) = 100 rows, leaving 950.
   * Returns the rows deleted, 0 when under the limit, or -1 on error.
   */
  public int limitMessagesTo(int maxCountToSave, int minCutSize) {
    try {
      int count = messageCount.get();

      if (count <= maxCountToSave)
        return 0;

      int messageCountForDelete = Math.max(minCutSize, 1 + count - maxCountToSave);
      return deleteOldMessages(messageCountForDelete);

    } catch (Throwable ex) {
      logger.warn("Failed to limit log messages. Exception: " + ex.getMessage(), ex);
    }
    return -1;
  }

  /**
   * Deletes log rows whose logid lies in the inclusive range reported by getMessages; a -1 bound
   * means nothing was scanned, so nothing is deleted. Returns the rows removed, or -1 when the
   * delete failed and was rolled back.
   */
  public int deleteMessages(long startNumber, long endNumber) {

    if (startNumber == -1 || endNumber == -1) {
      return 0;
    }

    int count = -1;
    writableDb.beginTransaction();
    try {
      count = writableDb.delete("log", "logid BETWEEN ? AND ?",
          new String[] { Long.toString(startNumber), Long.toString(endNumber) });
      logger.debug("deleted " + count + " log rows");

      writableDb.setTransactionSuccessful();
    } catch (Exception ex) {
      logger.error("Failed to delete old log rows: " + ex.getMessage(), ex);
    } finally {
      writableDb.endTransaction();
    }
    // The counter drops only by rows actually deleted, so a failed delete leaves it unchanged.
    if (count > 0) {
      messageCount.addAndGet(-count);
    }
    return count;
  }

  private void RecalculateMessageCount() {
    synchronized (syncRoot) {
      Cursor c = readableDb.rawQuery("SELECT COUNT(*) FROM log", null);
      try {
        c.moveToFirst();
        messageCount.set(c.getInt(0));
      } finally {
        c.close();
      }
    }
  }

  /**
   * Finds the logids of the oldest row and of the row count-1 places after it, then deletes that
   * inclusive range. If fewer than count rows exist, the end lookup returns -1 and nothing is
   * deleted.
   */
  private int deleteOldMessages(int count) {
    Ref<DateTime> fromTime = new Ref<DateTime>();
    Ref<DateTime> toTime = new Ref<DateTime>();
    long startNumber;
    long endNumber;
    synchronized (syncRoot) {
      startNumber = getMessageInfo(0, fromTime);
      endNumber = getMessageInfo(count - 1, toTime);
    }
    int deleted = deleteMessages(startNumber, endNumber);

    // Both lookups set their times whenever rows were deleted, and the overflow is recorded as a
    // new log entry.
    if (deleted > 0) {
      String text = "Overflow in LogManager, deleted " + deleted + " messages from the time between " + fromTime.get().toString() + " and "
          + toTime.get().toString() + ".";
      Log.write(Log.Facility.siteRemoteClient, 6000, text);
    }
    return deleted;
  }

  /**
   * Returns the logid of the row at a zero-based position in logid order and stores its time in
   * outTime, or returns -1 and leaves outTime unset when the table has fewer rows.
   */
  private long getMessageInfo(int offset, Ref<DateTime> outTime) {
    Cursor c = readableDb.rawQuery("SELECT logid, time FROM log ORDER BY logid ASC LIMIT 1 OFFSET ?",
        new String[] { ((Integer)offset).toString() });

    try {
      if (!c.moveToFirst())
        return -1;

      outTime.set(new DateTime(c.getLong(1)));
      return c.getLong(0);
    } finally {
      c.close();
    }
  }

  /**
   * Clears the log table when the SiteRemote preferences hold no guid entry; otherwise stored
   * messages are kept for a later run.
   */
  public void close() {
    boolean noGuid = !context.getSharedPreferences("SiteRemote", Context.MODE_PRIVATE).contains("guid");
    if (noGuid) {
      writableDb.delete("log", null, null);
    }
  }

}

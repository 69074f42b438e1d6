package com.lanraria.siteremote.blackboard;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.Duration;

/**
 * Implements a simple, Android persistent Blackboard pattern to save an arbitrary data type
 * under string identifiers.
 */
public abstract class BlackboardBase
    implements BlackboardInterface
{    
  private static Logger Log = Logger.getLogger("SiteRemote Client:Blackboard");  
  
  /**
   * Defines the (beginning of) keys for internal data which should NOT be synchronized to site.
   */
  public static final String SystemPath = "__internal.";
  
  /**
   * Index 0 must stay '*', because IsStar compares against it.
   */
  public static final char[] WildcardChars = { '*', '?' };
  
  /**
   * The key base string for the key that holds the version of the blackboard. 
   */
  public static final String SyncVersionKeyBase = SystemPath + "SyncVersion.";
  
  protected final SQLiteOpenHelper dbHelper;
  
  protected final String keyPrefix;
  
  protected final SerializerFactoryInterface serializerFactory;
  
  /**
   * True only for the one-character pattern "*"; "**" and "a*" give false. Throws on null, so
   * callers check for null first.
   */
  protected static boolean IsStar(String as_KeySearchPattern)
  {
    return as_KeySearchPattern.length() == 1 && as_KeySearchPattern.charAt(0) == WildcardChars[0];
  }
  
  
  
  /**
   * Holds a DB connection for use by {@link BlackboardBase} derivatives.
   */
  protected class DbSession
  {
    public final SQLiteDatabase Connection;
    
    public final boolean IsShared;    
    
    public DbSession(BlackboardBase blackboard)
    {      
      Connection = blackboard.OpenConnection();
      IsShared = false;
    }
    
    public DbSession(SQLiteDatabase ak_Connection)
    {            
      Connection = ak_Connection;
      IsShared = true;
    }
    
    public void beginTransaction() {
      Connection.beginTransaction();      
    }
    
    public void endTransaction() {
      // The transaction is always marked successful before it ends, so every change since
      // beginTransaction is committed.
      Connection.setTransactionSuccessful();
      Connection.endTransaction();
    }
    
    public SQLiteDatabase getConnection() {
      return Connection;
    }
    
    
    public void Close()
    {
      // Shared connections are left open for their owner.
      if (!IsShared)
      {
        Connection.close();
      }
    }
  }
  
  /**
   * Stores the byte that identifies a type in the DB.
   * NOT for use in a SetCommand.
   */
  protected static final byte mc_NullObjectType = -1;

  /**
   * Maps serializer types to DB types,
   * (-1 maps to null in blackboard)
   */
  public static final Class<?>[] mk_TypeTable = new Class<?>[32];

  /**
   * Stores the byte that identifies a type in the DB.
   * Use for selecting a serializer which has been 'registered' with the serializer factory passed to the ctor.
   */
  protected static final byte mc_ObjectType = 13;
  
  static {
    //Possible values for the type of the value at a key
    mk_TypeTable[0] = String[].class;
    mk_TypeTable[1] = byte[].class;
    mk_TypeTable[2] = Byte.class;
    mk_TypeTable[3] = Boolean.class;

    //No type is stored at this index
    mk_TypeTable[9] = null;
    mk_TypeTable[6] = DateTime.class;
    mk_TypeTable[17] = Duration.class;

    mk_TypeTable[7] = Float.class;
    mk_TypeTable[8] = Double.class;

    mk_TypeTable[10] = Short.class;

    mk_TypeTable[11] = Integer.class;
    mk_TypeTable[12] = Long.class;
    //Generic objects are deserialized without a type hint
    mk_TypeTable[13] = null;
    mk_TypeTable[16] = String.class;

    //Add the arrays now
    mk_TypeTable[21] = boolean[].class;
    mk_TypeTable[22] = short[].class;
    mk_TypeTable[23] = int[].class;
    mk_TypeTable[24] = long[].class;
    mk_TypeTable[25] = float[].class;
    mk_TypeTable[26] = double[].class;

    mk_TypeTable[30] = DateTime[].class;
    mk_TypeTable[31] = Duration[].class;
  }
  
  /**
   * Prepares serialized data for storage as a blob in a Blackboard.
   * The returned byte array should be written as-is to the blackboard store, i.e. no more serialization or encryption.
   * The byte array can be decompressed by calling {@link BlackboardBase#DecompressData(byte[])} prior to deserialization.
   */
  public static byte[] CompressData(byte[] ak_Data) {
    //No compression is applied, the data is returned as is
    return ak_Data;
  }

  /**
   * Counterpart to {@link BlackboardBase#CompressData(byte[])}, it reads the data and decompresses it.<br>
   */
  public static byte[] DecompressData(byte[] ak_Data) {
    //No decompression is applied, the data is returned as is
    return ak_Data;
  }
  
  /**
   * Creates a new instance.
   * 
   * @param ao_DbHelper
   *          The SQLiteOpen helper for this Blackboard.
   * @param as_KeyPrefix
   *          A prefix string (incl. namespace identifier) for keys to be ignored in the supplied database.
   *          Note that all keys reported back from this blackboard will be relative to this location,
   *          e.g. Keys() will never contain the prefix.
   * @param ak_SerializerFactory
   * 
   *          A serializer that knows if and how to serialize the object to a byte array and how to reconstitute it
   *          back to the correct type.
   * @throws IllegalArgumentException
   *           - An argument belongs to an invalid range.
   */
  public BlackboardBase(SQLiteOpenHelper ao_DbHelper, String as_KeyPrefix, SerializerFactoryInterface ak_SerializerFactory)
  {        
    if( ao_DbHelper == null )
    {
      throw new IllegalArgumentException("helper is null");
    }
    if( ak_SerializerFactory == null )
    {
      throw new IllegalArgumentException("ak_SerializerFactory");
    }
    
    this.dbHelper = ao_DbHelper;
    this.serializerFactory = ak_SerializerFactory;

    // An empty prefix is normalized to null, so every null check on keyPrefix also covers the
    // empty string.
    keyPrefix = (as_KeyPrefix == null || as_KeyPrefix.isEmpty()) ? null : as_KeyPrefix;
  }

  /**
   * Converts a key search pattern that may contain * or ? (wildcards) to something SQL.LIKE() can handle.
   * The result potentially differs depending on whether there is a prefix.
   * 
   * @param as_KeySearchPattern
   *          The search pattern to check and convert.
   * @param ao_HasWildcards
   *          Receives a value indicating whether as_KeySearchPattern contains wildcards.
   *          Will be set == (as_KeySearchPattern.indexOfAny(mc_WildcardChars) != -1)
   *          but because the prefix may be translated back to a '*' this is not the same as returning by value.
   * @param ao_IsStar
   *          Will be set to true if the search pattern parses to '*' and nothing else, i.e. all items should be returned.
   */
  protected String ConvertSearchPattern(String as_KeySearchPattern, Ref<Boolean> ao_HasWildcards, Ref<Boolean> ao_IsStar)
  {
    String ls_Result = as_KeySearchPattern;
    
    if( StringUtils.equals(keyPrefix, as_KeySearchPattern) ) 
    {
      //when the key prefix is a match, it means we are interested in all children of the current blackboard. The * wildcard is appropriate.
      ao_IsStar.set(false);
      ao_HasWildcards.set(false);
      if(keyPrefix == null) 
      {
        //No prefix is set because the current blackboard is bound to the root, there is no need to search keys for anything
        ls_Result = null;
      }
      else
      {
        ao_HasWildcards.set(true);//because * will match the remainder of the key
        ls_Result = (keyPrefix + "%");
      }      
    }
    else
    {
      ao_IsStar.set(false);
      ao_HasWildcards.set( as_KeySearchPattern != null && StringUtils.indexOfAny(as_KeySearchPattern, WildcardChars) != -1);
      if( ao_HasWildcards.get() )
      {
        ao_IsStar.set( IsStar(as_KeySearchPattern) );
      }

      // A lone "*" is returned unchanged, and ao_IsStar tells the caller that it selects
      // everything.
      if( ao_HasWildcards.get() && !ao_IsStar.get() )
      {
        //Escape the LIKE special characters, then overwrite * with % and ? with _
        ls_Result = StringUtils.replace(as_KeySearchPattern, "/", "//");
        ls_Result = StringUtils.replace(ls_Result, "%", "/%");
        ls_Result = StringUtils.replace(ls_Result,"_", "/_");
        ls_Result = StringUtils.replace(ls_Result,"[", "/[");
        ls_Result = StringUtils.replaceChars(ls_Result,'*', '%');
        ls_Result = StringUtils.replaceChars(ls_Result,'?', '_');        
      }
    }
    
    return ls_Result;
  }
  
  protected DbSession Connect()
  {
      return new DbSession(this);    
  }
  
 
  
  /**
   * Creates and opens a DB connection.
   */
  protected SQLiteDatabase OpenConnection() {
    //ensure that the DB is open for writing
    return dbHelper.getWritableDatabase();
  }

  /**
   * Removes a key.
   * 
   * @param key
   *          The item key to remove.
   * @param makeAbsolute
   *          If true, the key should be prepended by the key root.
   */
  public void Remove(String key, boolean makeAbsolute)
  {
    if(makeAbsolute)
      key = ToAbsoluteKey(key);
    // With makeAbsolute and a prefix, a null key becomes the prefix itself. Only a null key
    // without a prefix is rejected.
    if( key == null ) throw new IllegalArgumentException("key");

    DbSession lk_Connection = Connect();
    try {
        // CreateDeleteCommand must return complete SQL, since execSQL gets no bind arguments here.
        lk_Connection.getConnection().execSQL(this.CreateDeleteCommand(key));
    }
    finally
    {
      lk_Connection.Close();
    }
  }

  /**
   * Converts short item key from {@link BlackboardPair} to absolute key with {@link BlackboardBase#keyPrefix} prepended.
   * 
   * @param as_Key
   *          The key to convert, may be null.
   * @return An absolute key (may contain more segments in front).
   *         The key unchanged if the keyPrefix is null.
   *         The keyPrefix itself if the key is null.
   */
  private String ToAbsoluteKey(String as_Key)
  {
    if( this.keyPrefix != null )
    {
      // For example, prefix "dev." and key "x" give "dev.x", and a null key gives "dev." itself.
      // Without a prefix a null key stays null, which the callers then reject.
      as_Key = as_Key == null ? keyPrefix : (keyPrefix + as_Key);
    }
    
    return as_Key;
  }

  /**
   * Converts absolute key from DB to short item key with {@link BlackboardBase#keyPrefix} trimmed from the start.
   */
  private String ToRelativeKey(String as_Key)
  {
    if( keyPrefix != null )
    {
      // Strips the first keyPrefix.length() characters without comparing them. For example, prefix
      // "dev." and "dev.x" gives "x". A stored key shorter than the prefix throws
      // StringIndexOutOfBoundsException.
      as_Key = as_Key.substring(keyPrefix.length());
    }
    
    return as_Key;
  }

  /**
   * Gets an {@link Expirable} from the blackboard, based on the item key.
   * 
   * @param ar_Item
   *          The item for the supplied key, if it exists.
   * @return True if the key was found, otherwise false.
   */
  private boolean TryGet(String as_Key, boolean ab_MakeAbsolute, Ref<Expirable> ar_Item)
  {
    if( ab_MakeAbsolute ) as_Key = ToAbsoluteKey(as_Key);
    if( as_Key == null ) throw new IllegalArgumentException("key");

    boolean lb_IsFound = false;

    BinarySerializerInterface lk_Serializer = serializerFactory.Create();
    try
    {
      DbSession lk_Connection = Connect();
      try 
      {
      
        String ls_Command = CreateSelectValueCommand(as_Key);
        if (!StringUtils.isEmpty(ls_Command))
        {
            Cursor reader = lk_Connection.getConnection().rawQuery(ls_Command, null);
            try {
                  if (reader.moveToFirst()) {
                    ar_Item.set(GetItemFromReader(reader, lk_Serializer));
                    lb_IsFound = true;
                  }
                  else {
                    ar_Item.set(null);
                  }
            }
            finally {
                reader.close();
            }             
        }
        else
        {
            ar_Item.set(null);
        }
      }
      finally 
      {
        lk_Connection.Close();
      }
    }
    catch(Throwable ex)
    {
      ar_Item.set(null);
    }
    return lb_IsFound;
  }

  protected byte[] SerializeValue(Ref<Byte> ar_ValueType, Object ak_Value, BinarySerializerInterface ak_Serializer)
      throws BlackboardException
  {
		// The type code is set before serializing so the caller can store it with the bytes. A
		// null value gets mc_NullObjectType and no bytes.
		ar_ValueType.set(MapTypeToCode(ak_Value));

		byte[] lk_Value;
		if (ar_ValueType.get() == mc_NullObjectType) {
			// The stored value is Null
			lk_Value = null;
		} else {
			try {
        // Listed types are serialized with their runtime class as a hint. Code 13 is serialized
        // without one, matching the untyped Deserialize used when reading that code.
        if( ar_ValueType.get() != mc_ObjectType )
				  lk_Value = ak_Serializer.Serialize(ak_Value.getClass(), ak_Value);
        else
          lk_Value = ak_Serializer.Serialize(ak_Value);
			} catch ( Exception ex) {
				throw new BlackboardException("Could not serialize this value: "
						+ ex.getMessage(), ex);
			}
		}

		return lk_Value;
  }

  /**
   * Converts a supported {@link Object} into a byte used by the table in the DB
   */
  protected static byte MapTypeToCode(Object ak_Value)
  {
    byte lc_ValueType = mc_NullObjectType;
    if (ak_Value != null)
    {
      Class<?> lk_Type = ak_Value.getClass();
      // Only an exact class match counts, and a subclass or unlisted type falls back to
      // mc_ObjectType. For example, an Integer gives 11, a String 16 and a java.util.Date 13. The
      // table has 32 slots, so every code fits in a byte.
      int li_Index = Arrays.asList(mk_TypeTable).indexOf (lk_Type);
      if( li_Index == -1 )
        li_Index = mc_ObjectType;//don't support value - attempt to *serialize it anyway
      lc_ValueType = (byte)li_Index;
    }
    return lc_ValueType;      
  }

  
  
  /**
   * Deserializes an object from the passed array.
   * 
   * @param valueType
   *          An identifier for the serializer to use to deserialize the supplied byte array.
   * @param ak_Value
   *          The array containing the serialized object.
   * @param ak_Serializer
   *          Used for deserialization.
   * @return An {@link Object} instance that is hopefully of the correct type.
   * @throws BlackboardException
   *           - The value could not be deserialized.
   */
  protected Object DeserializeValue(byte valueType, byte[] ak_Value, BinarySerializerInterface ak_Serializer)
      throws BlackboardException
  {
    if( valueType > mk_TypeTable.length )
    {
      //assume it is an object that needs to be de-serialized
      valueType = mc_ObjectType;
    }
    
    Class<?> lk_Type = mk_TypeTable[valueType];
    try {
      // A null slot, which includes code 13 and every unused code, is deserialized without a type
      // hint.
      return lk_Type != null ? ak_Serializer.Deserialize(lk_Type, ak_Value) : ak_Serializer.Deserialize(ak_Value);
    } catch ( Exception ex ) {
      throw new BlackboardException("Could not deserialize a value: "+ ex.getMessage(), ex);
    }    
  }

  /**
   * Reads the key from the data at the reader's current index.
   */
  protected String GetKeyFromReader(Cursor ao_Reader)
  {
    // Column 0 holds the absolute key, which is returned relative to keyPrefix.
    return ToRelativeKey(ao_Reader.getString(0));
  }

  /**
   * Reads the value from the data at the reader's current index.
   * 
   * @param ao_Reader
   *          The reader from which to read data.
   * @param ao_Serializer
   *          The serializer to use for any deserialization.
   */
  protected Expirable GetItemFromReader(Cursor ao_Reader, BinarySerializerInterface ao_Serializer)
      throws BlackboardException
  {
    // Rows are read by position: column 0 is the absolute key, 1 the serialized value, 2 the type
    // code and 3 the expiration in epoch milliseconds. Every select command a subclass builds for
    // this reader must keep that column order.
    final byte lc_ValueType = (byte)ao_Reader.getInt(2);
    // The column holds epoch milliseconds.
    final DateTime ld_Expiration = new DateTime(ao_Reader.getLong(3));
    Expirable lk_Value;
    if( lc_ValueType == mc_NullObjectType )
    {
      // The stored value is Null
      lk_Value = new Expirable(null, ld_Expiration);
    }
    else
    {
      Object lk_Item = this.DeserializeValue(lc_ValueType, ao_Reader.getBlob(1), ao_Serializer);
      lk_Value = new Expirable(lk_Item, ld_Expiration);
    }
    return lk_Value;
  }

  /**
   * Reads the key and value from the data at the reader's current index.
   * 
   * @param ao_Reader
   *          The reader from which to read data.
   * @param ao_Serializer
   *          The serializer to use for any deserialization.
   */
  protected BlackboardPair GetPairFromReader(Cursor ao_Reader, BinarySerializerInterface ao_Serializer)
      throws BlackboardException
  {
    return new BlackboardPair(GetKeyFromReader(ao_Reader), GetItemFromReader(ao_Reader, ao_Serializer));
  }

  /**
   * Postprocesses (if possible), logs or retries a failed Insert attempt.
   * Default implementation rethrows the supplied exception.
   * 
   * @param as_Key
   *          The absolute key of the item that could not be set.
   * @param ab_Value
   *          The value of the item that could not be set.
   * @param ac_ValueType
   *          A code identifying the type of the value (as recognized by this blackboard) to be set.
   * @param ad_Exception
   *          The exception that caused the insert/update to fail.
   * @throws BlackboardException
   */
  protected void OnInsertFailed(String as_Key, byte[] ab_Value, byte ac_ValueType, DateTime ad_ExpirationTime, Exception ad_Exception)
      throws BlackboardException
  {
    if( ad_Exception instanceof BlackboardException )
      throw (BlackboardException)ad_Exception;
    else
      throw new BlackboardException(ad_Exception.getMessage(), ad_Exception);  
  }

  /**
   * The name of the blackboard table
   */
  protected abstract String GetTableName();

  /**
   * Creates a SQL 'Where' clause that selects the row for the supplied key.
   * <example>For the key 'alpha' this could be:
   * 'key' = 'alpha'
   * </example>
   */
  protected abstract String GetWhereClause(String as_Key);

  /**
   * Gets or creates a string array with parameter values for the result of {@link BlackboardBase#GetWhereClause(String)}.
   * <example>For the where clause "'key'=?" this should be an array with one string, the given key.</example>
   */
  protected abstract String[] GetWhereClauseArgs(String as_Key);

  /**
   * Gets {@link ContentValues} holding the key, the serialized value,
   * the value type as given by {@link BlackboardBase#mk_TypeTable} and the expiration date.
   */
  protected abstract ContentValues GetInsertUpdateValues(String key, byte[] value, byte valueType, DateTime expirationDate);

  /**
   * Creates a statement for SQLiteDatabase.querying all changes.
   */
  protected abstract String CreateSelectChangesCommand(String as_KeyStarted, Long ai_MinVersionExclusive);

  /**
   * Creates a statement for SQLiteDatabase.querying the highest (and hence most recent) version.
   * Version is the first ordinal in the result set.
   */
  protected abstract String CreateMaxVersionCommand(String as_KeyStarted);

  /**
   * Creates a statement for SQLiteDatabase.querying the row of a single key.
   */
  protected abstract String CreateSelectValueCommand(String as_Key);

  protected abstract String CreateSelectAllCommand(String as_KeySearchPattern);

  protected abstract String CreateDeleteAllCommand(String as_KeySearchPattern);

  /**
   * Creates a DELETE statement for SQLiteDatabase.
   * Remember: no formal parameters!
   */
  protected abstract String CreateDeleteCommand(String key);

  /**
   * Creates the where clause for the delete command of rows whose lc_ValueType is null
   * & whose version is less than maxVersion
   */
  protected abstract String CreateDeleteNullsWhereClause(Long maxVersion);

  protected abstract String CreateSelectExpiredCommand(String as_KeySearchPattern);

  protected abstract String CreateDeleteExpiredCommand(String as_KeySearchPattern);

  protected abstract String CreateContainsKeyCommand(String as_Key);

  protected abstract String CreateSelectKeysCommand();

  protected abstract String CreateSelectCountCommand();

  protected abstract String CreateSelectValuesCommand();
  
  @Override
  public boolean TryGetAppliedVersion(Ref<Long> outVersion)
  {
    Ref<Expirable> lr_Value = new Ref<Expirable>(null);
    boolean lb_Success;
    // The version key is absolute and embeds the prefix. For example, prefix "dev." gives
    // "__internal.SyncVersion.dev.", and with no prefix Java string concatenation gives
    // "__internal.SyncVersion.null". It is read with ab_MakeAbsolute false so it is not nested
    // under the prefix.
    String ls_SyncVersionKey = SyncVersionKeyBase + keyPrefix;
    if(!TryGet(ls_SyncVersionKey, false, lr_Value))
    {
      //no entry or could not read it
      outVersion.set(-1L);
      lb_Success = false;
    }
    else {
        // The stored value is a Long, as ApplyChanges writes it.
        outVersion.set((Long)lr_Value.get().Value);
        lb_Success = true;
    }
    return lb_Success;
  }
  
  @Override
  public void RemoveAppliedVersion()
  {
    String ls_SyncVersionKey = SyncVersionKeyBase + keyPrefix;
    Remove(ls_SyncVersionKey, false);
  }
  
  public boolean TryGetChanges(Long ai_MinVersionExclusive, Ref<Long> outVersion, Ref<Collection<BlackboardPair>> outPairs)
  {
    // -1 stands for "no version found".
    outVersion.set(-1L);
    BinarySerializerInterface lk_Serializer = serializerFactory.Create();
    ArrayList<BlackboardPair> lk_Changed = new ArrayList<BlackboardPair>();
    DbSession lk_Connection = this.Connect();
    try 
    {
    
      String ls_Command = CreateSelectChangesCommand(this.keyPrefix, ai_MinVersionExclusive);
        Cursor reader = lk_Connection.getConnection().rawQuery(ls_Command, null);
        try 
        {
          if( reader.moveToFirst() )
          {
          do {
              try
            {
              lk_Changed.add(GetPairFromReader(reader, lk_Serializer));
              // Column 4 is the row version. It is read only after the pair deserialized, so a row
              // that fails to read is skipped and its version does not raise outVersion.
              long ll_Version = reader.getLong(4);
              if(ll_Version > outVersion.get())
                outVersion.set(ll_Version);
            }
            catch(Exception e)
            {        
            Log.debug("Exception in TryGetChanges: " + e.getMessage(), e);
            }
          } while(reader.moveToNext());
        }
        }
        finally
        {
            reader.close();
        }      
    
        // With no changes above ai_MinVersionExclusive, outVersion still receives the highest
        // stored version. It stays -1 if that query returns no row.
        if(lk_Changed.size() == 0)
        {
          ls_Command = CreateMaxVersionCommand(keyPrefix);
            reader = lk_Connection.getConnection().rawQuery(ls_Command, null);
            try 
            {
              if(reader.moveToFirst())
              {
            outVersion.set(reader.getLong(0));
          }
            }
            finally
            {
                reader.close();
            }            
        }    
    }
    finally 
    {
      lk_Connection.Close();
    }
    outPairs.set(lk_Changed);
    
    // True only when at least one changed pair was read.
    return (lk_Changed.size() != 0);
  }

  @Override
  public void ApplyChanges(long ai_Version, Iterable<BlackboardPair> ak_Changes)
      throws BlackboardException
  {
    BinarySerializerInterface lk_Serializer = serializerFactory.Create();
    Exception lk_Exception = null;
    
    DbSession lk_Connection = Connect();
    try {
      // All item changes and the version key are committed together, or not at all if this method
      // throws.
      lk_Connection.beginTransaction();
    
      try {
        for ( final BlackboardPair lk_BlackboardPair : ak_Changes )
        {
          // A failing item is logged and skipped. The loop goes on and the version key is still
          // written, so the version advances past that item.
          try
          {
            final String ls_Key = ToAbsoluteKey(lk_BlackboardPair.Key);
            final Expirable lk_Item = lk_BlackboardPair.Value;
            
            //A null value means the key was deleted, so remove it from the store
            Log.info(String.format("ApplyChanges - inserted/updated Key='%s', Value='%s'", ls_Key, lk_Item.Value == null ? "null" : lk_Item.Value.toString()));
            if( lk_Item.Value == null )
            {
              lk_Connection.getConnection().execSQL(this.CreateDeleteCommand(ls_Key));
            }
            else
            {
              InsertOrUpdate(lk_Connection.getConnection(), ls_Key, lk_Item.Value, lk_Item.ExpirationTime, lk_Serializer);              
            }
          }
          catch (Exception e)
          {
            Log.error("Failed to apply some value (" + (lk_BlackboardPair.Value.Value == null ? "null" : lk_BlackboardPair.Value.Value.getClass()) + "): " + e.getMessage(), e);
          }
        }
        
        //Now set the version key
        String ls_SyncVersionKey = SyncVersionKeyBase + keyPrefix;
        // The version is written last, in the same transaction as the items, with no expiration.
        // Its key is not passed through ToAbsoluteKey.
        InsertOrUpdate(lk_Connection.getConnection(), ls_SyncVersionKey, ai_Version, Expirable.NeverExpiredTime, lk_Serializer);
      }
      catch(Exception ex)
      {
        lk_Exception = ex;
      }
    
      // Only failures outside the per-item handler, such as writing the version key, get here. The
      // transaction is ended without being marked successful before the exception is thrown.
      if(lk_Exception != null)
      {
        lk_Connection.getConnection().endTransaction();
        throw new BlackboardException("Could not apply changes", lk_Exception);
      }
    
      lk_Connection.endTransaction();
    }
    finally
    {
      lk_Connection.Close();
    }
  }
  
  /**
   * Serializes the value and inserts or updates it in the blackboard.
   */
  private void InsertOrUpdate(final SQLiteDatabase db,
                              final String key, final Object value, final DateTime expirationTime,
                              final BinarySerializerInterface ao_Serializer) throws IOException, BlackboardException {
      // The initial 0 is overwritten by SerializeValue.
      final Ref<Byte> lc_ValueType = new Ref<Byte>((byte) 0);
      final byte[] lba_Value = this.SerializeValue(lc_ValueType, value, ao_Serializer);
      
      this.InsertOrUpdate(db, key, lc_ValueType.get(), lba_Value, expirationTime);      
  }
  
  private void InsertOrUpdate(final SQLiteDatabase db,
                              final String key, final byte valueType, final byte[] lba_Value,
                              final DateTime expirationTime) throws BlackboardException {
      final ContentValues lk_ContentValues = GetInsertUpdateValues(key, lba_Value, valueType, expirationTime);
      //This returns the number of rows affected.
      final int updatedCount = db.update(this.GetTableName(), lk_ContentValues, GetWhereClause(key), GetWhereClauseArgs(key));
      // Update first. Only when no row matched is the key treated as new and inserted.
      if (updatedCount <= 0)
      {
        //no row was updated, so the key is new and has to be inserted
        final long insertedRowID = db.insert(GetTableName(), null, lk_ContentValues);
        // insert returns -1 on error, and 0 or below is treated as failure.
        if (insertedRowID <= 0)
        {
          //neither update nor insert worked
          throw new BlackboardException("Could not insert key " + key + " into blackboard");
        }
      }

    
    
  }

  /**
   * Deletes the rows with a null value up to the supplied version.
   * @return The number of deleted rows.
   */
  public int RemoveDeletionChanges(final Long aiVersionMax)
  {    
    final DbSession lk_Connection = Connect();
    
    final int li_RecordsAffected;
  
    try {
      lk_Connection.beginTransaction();
      // whereArgs is null, so the clause from CreateDeleteNullsWhereClause has to carry the
      // version inline.
      try
      {
        li_RecordsAffected = lk_Connection.getConnection().delete(GetTableName(), CreateDeleteNullsWhereClause(aiVersionMax), null);
      }
      catch(RuntimeException ex)
      {
        lk_Connection.getConnection().endTransaction();
        throw ex;
      }
      lk_Connection.endTransaction();
    } finally {
      lk_Connection.Close();
    }
    
    return li_RecordsAffected;
  }
 
  
  @Override
  public Iterable<BlackboardPair> FindAll(final String as_KeySearchPattern)
  {
    final String ls_KeySearchPattern = ToAbsoluteKey(as_KeySearchPattern);
    // A null pattern with a prefix searches for the prefix itself; without a prefix it is
    // rejected.
    if( ls_KeySearchPattern == null ) throw new IllegalArgumentException("as_KeySearchPattern");

    BinarySerializerInterface lk_Serializer = serializerFactory.Create();
    List<BlackboardPair> lk_Pairs = new ArrayList<BlackboardPair>();
    
    final DbSession lk_Connection = Connect();
    try 
    {
        final String ls_SqlCommand = CreateSelectAllCommand(ls_KeySearchPattern);
        final Cursor sqLiteDataReader = lk_Connection.getConnection().rawQuery(ls_SqlCommand, null);
        
        try 
        {
            if (sqLiteDataReader.moveToFirst())
            {
                do
                {
                    //skips erroneous data but continues retrieval
                    try
                    {
                      lk_Pairs.add(GetPairFromReader(sqLiteDataReader, lk_Serializer));
                    }
                    catch(Exception e)
                    {
                      Log.warn("Failed to read a value. Ex: " + e.getMessage(), e);
                    }
                    
                  } while(sqLiteDataReader.moveToNext());
            }
        }
        catch(Exception e)
        {
          //ignore the read error and return what has been read so far
        }
        finally
        {
            sqLiteDataReader.close();
        }
    }
    finally
    {
      lk_Connection.Close();
    }
    return lk_Pairs;    
  }


  /**
   * Removes all blackboard items whose keys match the passed key search pattern.
   * 
   * @param keySearchPattern
   *          A string search pattern to be appended to the keyPrefix.
   */
  @Override
  public void RemoveAll(String keySearchPattern)
  {
    String lsKeySearchPattern = ToAbsoluteKey(keySearchPattern);
    if( lsKeySearchPattern == null ) throw new IllegalArgumentException("keySearchPattern");

    final DbSession lk_Conn = Connect();
    try
    {
      lk_Conn.beginTransaction();
      final String ls_SqlCommand = CreateDeleteAllCommand(lsKeySearchPattern);
      try
      {
        lk_Conn.getConnection().execSQL(ls_SqlCommand);//executes command one time - nonquery with no params.
      }
      catch(RuntimeException ex)
      {
        lk_Conn.getConnection().endTransaction();
        throw ex;
      }
      lk_Conn.endTransaction();
    }
    finally
    {
      lk_Conn.Close();
    }
  }

  @Override
  public Iterable<BlackboardPair> FindExpired()
      throws BlackboardException
  {
    String ls_KeySearchPattern = null;
    if (this.keyPrefix != null)
    {
      // null means no key filter when the blackboard has no prefix.
      ls_KeySearchPattern = this.keyPrefix + "*";
    }
    
    BinarySerializerInterface lk_Serializer = serializerFactory.Create();
    List<BlackboardPair> lk_Pairs = new ArrayList<BlackboardPair>();
    
    DbSession lk_Connection = Connect();
    try
    {
      String ls_SqlCommand = CreateSelectExpiredCommand(ls_KeySearchPattern);
      Cursor reader = lk_Connection.getConnection().rawQuery(ls_SqlCommand, null);
      try {
        if( reader.moveToFirst() )
        {
          do {
          lk_Pairs.add(GetPairFromReader(reader, lk_Serializer));
          } while(reader.moveToNext());
        }
      } catch(Exception ex) {
        // Unlike FindAll, one unreadable row fails the whole call.
        throw new BlackboardException("Failed to read values: "+ex.getMessage(), ex);
      }
      finally 
      {
        reader.close();
      }
    }
    finally
    {
      lk_Connection.Close();
    }
    
      return lk_Pairs;
  }

  @Override
  public void RemoveExpired()
  {
    String ls_KeySearchPattern = null;
    if (this.keyPrefix != null)
    {
      ls_KeySearchPattern = this.keyPrefix + "*";
    }
    
    final DbSession lk_Connection = Connect();
    try {
        final String ls_SqlCommand = CreateDeleteExpiredCommand(ls_KeySearchPattern);
        lk_Connection.getConnection().beginTransaction();
        try
        {
          lk_Connection.getConnection().execSQL(ls_SqlCommand);
        }
        catch(RuntimeException ex)
        {
          lk_Connection.getConnection().endTransaction();
          throw ex;
        }
        lk_Connection.endTransaction();
    }
    finally
    {
      lk_Connection.Close();
    }
  }

  public void Add(String as_Key, Expirable aa_Item)
      throws BlackboardException
  {
    String ls_Key = ToAbsoluteKey(as_Key);
    if( ls_Key == null ) throw new IllegalArgumentException("as_Key");

    BinarySerializerInterface lk_Serializer = serializerFactory.Create();
    Ref<Byte> lc_Type = new Ref<Byte>(null);
    // Serialized before a connection is opened, so a serialization failure leaves the DB
    // untouched.
    byte[] lba_Value = this.SerializeValue(lc_Type, aa_Item.Value, lk_Serializer);

    DbSession lk_Connection = Connect();    
    try
    {
      ContentValues k_ContentValues = GetInsertUpdateValues(ls_Key, lba_Value, lc_Type.get(), aa_Item.ExpirationTime);
      // Plain insert first. A result of 0 or below (insert returns -1 on error) means the row was
      // not written, and the existing row may be replaced only if it has already expired.
      final long lj_Result = lk_Connection.getConnection().insert(this.GetTableName(), null, k_ContentValues);
      
      if (lj_Result <= 0)
      {
        // The insert failed; an existing row may only be overwritten if it has expired
        boolean lb_Success = false;
        
        // The exact absolute key is passed where FindExpired passes a "prefix*" pattern.
        // CreateSelectExpiredCommand must therefore accept both an exact key and a pattern.
        final String ls_SqlCommand = CreateSelectExpiredCommand(ls_Key);
        Cursor lk_Reader = lk_Connection.getConnection().rawQuery(ls_SqlCommand, null);
        try {
          lb_Success = lk_Reader.moveToFirst();
          if( lb_Success )
          {
            final int li_Result = lk_Connection.getConnection().update(this.GetTableName(), k_ContentValues, GetWhereClause(ls_Key), GetWhereClauseArgs(ls_Key));
            // Succeeds only if exactly one row was updated. Zero or several matching rows count as
            // failure.
            lb_Success = li_Result == 1;
          }
        }
        finally 
        {
          lk_Reader.close();
        }
    
        if (!lb_Success)
        {
          // A key that exists and has not expired is rejected with IllegalArgumentException, not
          // BlackboardException.
          throw new IllegalArgumentException("Duplicate keyas_Key");
        }
      }      
    }
    finally
    {
      lk_Connection.Close();
    }
  }

  @Override
  public boolean ContainsKey(String key)
  {
    String ls_Key = ToAbsoluteKey(key);
    if( ls_Key == null ) throw new IllegalArgumentException("key");
    boolean lb_ContainsKey = false;

    final DbSession lk_Connection = Connect();
    try
    {
      final String lk_Command = CreateContainsKeyCommand(ls_Key);
      final Cursor lk_Reader = lk_Connection.getConnection().rawQuery(lk_Command, null);
      try 
      {
      
        // There is one Value. If = 0 then False
      lk_Reader.moveToFirst();
      // The first column holds a count, and any value above 0 means the key exists.
      int li_Value = lk_Reader.getInt(0);
      lb_ContainsKey = li_Value > 0;
      }
      finally {
        lk_Reader.close();
      }

    }
    finally
    {
      lk_Connection.Close();
    }
    return lb_ContainsKey;
  }

  @Override
  public Collection<String> Keys()
  {
    final DbSession lk_Connection = Connect();
    try
    {

      final List<String> lk_Keys = new ArrayList<String>();
      final String lk_Command = CreateSelectKeysCommand();
      final Cursor lk_Reader = lk_Connection.getConnection().rawQuery(lk_Command, null);
      try 
      {
      
        if (lk_Reader.moveToFirst())
        {
          do {
              // Keys are returned relative to the prefix.
              final String lk_Key = GetKeyFromReader(lk_Reader);
              lk_Keys.add(lk_Key);
            } while (lk_Reader.moveToNext());
        }
    }
      finally {
        lk_Reader.close();
      }
      return lk_Keys;
  }
    finally
    {
        lk_Connection.Close();
    }
  }

  @Override
  public void Remove(String as_Key)
  {
    Remove(as_Key, true);
  }

  @Override
  public boolean TryGet(String as_Key, Ref<Expirable> ao_Item)
  {
    if( ao_Item == null ) throw new IllegalArgumentException("outItem should not be null.");
    return TryGet(as_Key, true, ao_Item);
  }

  /**
   * Goes through Set, so an existing key is overwritten. Add(String, Expirable) instead rejects a
   * key that has not expired.
   */
  public void Add(BlackboardPair ar_Item)
      throws BlackboardException
  {
    this.Set(ar_Item.Key, ar_Item.Value);
    
  }

  //clears the blackboard by removing all items
  public void clear()
  {
    // The pattern goes through ToAbsoluteKey, so with prefix "dev." the delete command receives
    // "dev.*".
    RemoveAll("*");
  }

  @Override
  public <TValue> boolean TryGetValue(String as_Key, Ref<TValue> ao_Value)
  {
    if( ao_Value == null ) throw new IllegalArgumentException("outValue should not be null.");

    Ref<Expirable> lr_Value = new Ref<Expirable>(null);
    boolean lb_Success = false;
    if(this.TryGet(as_Key, lr_Value) )
    {
        try {
            // TValue is erased, so this line does not check the type. A mismatch surfaces as a
            // ClassCastException where the caller reads ao_Value.
            @SuppressWarnings("unchecked")
            TValue lk_Value = (TValue)lr_Value.get().Value;//any cast may throw a CCE
            ao_Value.set(lk_Value);
            lb_Success = true;
        }
        catch (Exception cce)
        {
        // value does not match type
        }
    }
    return lb_Success;
  }

  public int size()
  {
    final DbSession lk_Connection = Connect();
    try
    {
      final String lk_Command = CreateSelectCountCommand();
      final Cursor lk_Reader = lk_Connection.getConnection().rawQuery(lk_Command, null);
      
      try
      {
      
        lk_Reader.moveToFirst();
        // The first column of the count query is the number of rows.
        return lk_Reader.getInt(0);
      }
      finally {
        lk_Reader.close();
    }
    }
    finally
    {
        lk_Connection.Close();
    }
  }

  @Override
  public Collection<Expirable> Values()
      throws BlackboardException
  {
    BinarySerializerInterface lk_Serializer = serializerFactory.Create();
    List<Expirable> lk_Values = new ArrayList<Expirable>();
    
    final DbSession lk_Connection = Connect();
    try
    {
    
      final String lk_Command = CreateSelectValuesCommand();
      Cursor reader = lk_Connection.getConnection().rawQuery(lk_Command, null);
      try 
      {
        if( reader.moveToFirst() )
        {
          do {
            Expirable lk_Value = GetItemFromReader(reader, lk_Serializer);
            lk_Values.add(lk_Value);
          } while(reader.moveToNext());
        }
      }
      finally
      {
          reader.close();
      }
    }
    finally
    {
      lk_Connection.Close();
    }
    
    return lk_Values;
  }

  
  @Override
  public Expirable GetN(String as_Key)
  {
    Ref<Expirable> lr_Value = new Ref<Expirable>(null);
    Expirable lk_Value;
    // A stored null comes back as an Expirable whose Value is null. Only a missing or unreadable
    // key gives null itself.
    if(TryGet(as_Key, lr_Value))
    lk_Value = lr_Value.get();
    else
        lk_Value = null;
      return lk_Value;
  }

  @Override
  public <T> T GetNValue(String as_Key)
  {
    Ref<T> lt_Value = new Ref<T>(null);
    T lt_Result;
    // Returns null alike for a missing key, a stored null value and a read failure.
    if( this.TryGetValue(as_Key, lt_Value) )
      lt_Result = lt_Value.get();
    else
      lt_Result = null;
    return lt_Result;
  }

  @Override
  public boolean CmpNSetValue(String as_Key, Object newItem)
      throws BlackboardException
  {
    boolean lb_ValueHasChanged = true;
    
    Ref<Object> lt_OldItem = new Ref<Object>();
    // Writes unless the old and new values are both non-null and equal. A missing key, a stored
    // null or a null newItem always counts as a change. Any write resets the expiration to never.
    if( this.TryGetValue(as_Key, lt_OldItem) && newItem != null && lt_OldItem.get() != null &&
        lt_OldItem.get().equals(newItem) )
    {
        lb_ValueHasChanged = false;
    }
    else
    {
        this.SetValue(as_Key, newItem);
    }
    
    return lb_ValueHasChanged;
  }

  @Override
  public void Set(String as_Key, Object aa_Item, Duration aa_Timeout) throws BlackboardException {
      // The expiration is taken from the current time. For example, a 300000 ms timeout expires
      // 300000 ms after this call.
      Set(as_Key, new Expirable(aa_Item, DateTime.now().plus(aa_Timeout.getMillis())));
  }

  @Override
  public void SetValue(String as_Key, Object aa_Value)
      throws BlackboardException
  {
      // NeverExpiredTime is used, so values set this way never show up in FindExpired or
      // RemoveExpired.
      this.Set(as_Key, new Expirable(aa_Value, Expirable.NeverExpiredTime));  
  }
  
  @Override
  public void Set(String as_Key, Expirable aa_Item)
      throws BlackboardException
  {
    String ls_Key = this.ToAbsoluteKey(as_Key);
    if( ls_Key == null ) throw new IllegalArgumentException("key");

    BinarySerializerInterface lk_Serializer = serializerFactory.Create();
    Ref<Byte> lc_Type = new Ref<Byte>(null);
    
    try
    {
      // Serialized before a connection is opened, so a serialization failure leaves the DB
      // untouched.
      final byte[] lba_Value = SerializeValue(lc_Type, aa_Item.Value, lk_Serializer);

      Exception lk_Exception = null;
      
      DbSession lk_Connection = this.Connect();
      try
      {
        // Runs without an explicit transaction, unlike ApplyChanges.
        InsertOrUpdate(lk_Connection.getConnection(), ls_Key, lc_Type.get(), lba_Value, aa_Item.ExpirationTime);        
      }
      catch(Exception ex)
      {
        //do nothing here, but repackage the exception below
        lk_Exception = ex;
      }
      finally
      {
        lk_Connection.Close();
      }
      
      // OnInsertFailed runs after the connection has been closed. An override that retries has to
      // open its own session.
      if(lk_Exception != null)
        OnInsertFailed(ls_Key, lba_Value, lc_Type.get(), aa_Item.ExpirationTime, 
              new BlackboardException("Failed to set blackboard key '" + ls_Key + "'.\n'" + lk_Exception.getMessage(), lk_Exception));
    }
    catch(BlackboardException ex)
    {
        // BlackboardException from serialization or OnInsertFailed passes through unchanged.
        throw ex;
    }
    
  }
}

/*
 * Converts values to and from byte arrays, using a fixed big-endian DataOutputStream layout for
 * boxed scalars, boxed arrays, strings and Joda instants and durations, and standard Java object
 * serialization for every other type. The static initializer fills two lookup tables keyed by
 * class, one of decoders and one of encoders, each entry forwarding to a private To… or From…
 * method. The typed Serialize and Deserialize pick a table entry by the class the caller passes,
 * falling back to the ObjectOutputStream and ObjectInputStream path when that class has no entry.
 * Each From… method writes exactly the bytes its matching To… method reads, so the two must change
 * together.
 */
package com.lanraria.siteremote.blackboard;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.Duration;

// ------------------------------------------------------------------------------------------

/**
 * Provides default binary serialization helper functions.
 * 
 */

public class BinarySerializer
  implements BinarySerializerInterface
{
  /**
   * Table value type: decoders take a byte array and return the boxed value, and encoders take the
   * value and return its bytes.
   */
  private interface Func<T0, T1>
  {
    T1 convert(T0 input) throws IOException;
  }

  /**
   * Callback that From runs with the value and the DataOutputStream to write into; From owns that
   * stream and closes it afterwards.
   */
  private interface Action<T0, T1>
  {
    void run(T0 input, T1 output) throws IOException;
  }

  /**
   * Decoders keyed by the exact class passed to Deserialize(Class, byte[]); lookup uses map
   * equality on the class, so a subclass or a primitive token such as int.class finds no entry.
   */
  protected final static Map<Class<?>, Func<byte[], Object>> mk_ToTypes;
  /**
   * Encoders with the same 19 keys as mk_ToTypes, so every class that encodes through the table
   * also decodes through it.
   */
  protected final static Map<Class<?>, Func<Object, byte[]>> mk_FromTypes;

  /**
   * Both tables are built in locals and stored in the final fields only at the end, since blank
   * static finals must be assigned exactly once here.
   */
  static
  {
    Map<Class<?>, Func<byte[], Object>> lk_ToTypes;
    Map<Class<?>, Func<Object, byte[]>> lk_FromTypes;

    // A capacity of 32 with the default load factor of 0.75 gives a resize threshold of 24, above
    // the 19 entries added, so the map never rehashes while being filled.
    lk_ToTypes = new HashMap<Class<?>, Func<byte[], Object>>(32);
    lk_ToTypes.put(Boolean.class, new Func<byte[], Object>()
    {
      @Override
      public Object convert(byte[] data) throws IOException
      {
        return ToBoolean(data);
      }
    });

    lk_ToTypes.put(Byte.class, new Func<byte[], Object>()
    {
      @Override
      public Object convert(byte[] data)
      {
        return ToByte(data);
      }
    });

    lk_ToTypes.put(Character.class, new Func<byte[], Object>()
    {
      @Override
      public Object convert(byte[] data) throws IOException
      {
        return ToChar(data);
      }
    });

    lk_ToTypes.put(Short.class, new Func<byte[], Object>()
    {
      @Override
      public Object convert(byte[] data) throws IOException
      {
        return ToInt16(data);
      }
    });

    lk_ToTypes.put(Integer.class, new Func<byte[], Object>()
    {
      @Override
      public Object convert(byte[] data) throws IOException
      {
        return ToInt32(data);
      }
    });

    lk_ToTypes.put(Long.class, new Func<byte[], Object>()
    {
      @Override
      public Object convert(byte[] data) throws IOException
      {
        return ToInt64(data);
      }
    });

    lk_ToTypes.put(String.class, new Func<byte[], Object>()
    {
      @Override
      public Object convert(byte[] data) throws IOException
      {
        return ToString(data);
      }
    });

    lk_ToTypes.put(DateTime.class, new Func<byte[], Object>()
    {
      @Override
      public Object convert(byte[] data) throws IOException
      {
        return ToDateTime(data);
      }
    });

    lk_ToTypes.put(Duration.class, new Func<byte[], Object>()
    {
      @Override
      public Object convert(byte[] data) throws IOException
      {
        return ToTimeSpan(data);
      }
    });

    lk_ToTypes.put(Float.class, new Func<byte[], Object>()
    {
      @Override
      public Object convert(byte[] data) throws IOException
      {
        return ToSingle(data);
      }
    });

    lk_ToTypes.put(Double.class, new Func<byte[], Object>()
    {
      @Override
      public Object convert(byte[] data) throws IOException
      {
        return ToDouble(data);
      }
    });

    // Array keys are boxed array classes, so a primitive array such as int[] has no entry and goes
    // through object serialization instead.
    lk_ToTypes.put(Boolean[].class, new Func<byte[], Object>()
    {
      @Override
      public Object convert(byte[] data) throws IOException
      {
        return ToBooleanArray(data);
      }
    });

    lk_ToTypes.put(Byte[].class, new Func<byte[], Object>()
    {
      @Override
      public Object convert(byte[] data) throws IOException
      {
        return ToByteArray(data);
      }
    });

    lk_ToTypes.put(Character[].class, new Func<byte[], Object>()
    {
      @Override
      public Object convert(byte[] data) throws IOException
      {
        return ToCharArray(data);
      }
    });

    lk_ToTypes.put(Short[].class, new Func<byte[], Object>()
    {
      @Override
      public Object convert(byte[] data) throws IOException
      {
        return ToInt16Array(data);
      }
    });

    lk_ToTypes.put(Integer[].class, new Func<byte[], Object>()
    {
      @Override
      public Object convert(byte[] data) throws IOException
      {
        return ToInt32Array(data);
      }
    });

    lk_ToTypes.put(Long[].class, new Func<byte[], Object>()
    {
      @Override
      public Object convert(byte[] data) throws IOException
      {
        return ToInt64Array(data);
      }
    });

    lk_ToTypes.put(Float[].class, new Func<byte[], Object>()
    {
      @Override
      public Object convert(byte[] data) throws IOException
      {
        return ToSingleArray(data);
      }
    });

    lk_ToTypes.put(Double[].class, new Func<byte[], Object>()
    {
      @Override
      public Object convert(byte[] data) throws IOException
      {
        return ToDoubleArray(data);
      }
    });

    // Every key here mirrors a key in the decoder table; adding a type to one table without the
    // other breaks the round trip for that type.
    lk_FromTypes = new HashMap<Class<?>, Func<Object, byte[]>>(32);
    lk_FromTypes.put(Boolean.class, new Func<Object, byte[]>()
    {
      @Override
      public byte[] convert(Object value) throws IOException
      {
        return FromBoolean(value);
      }
    });

    lk_FromTypes.put(Byte.class, new Func<Object, byte[]>()
    {
      @Override
      public byte[] convert(Object value) throws IOException
      {
        return FromByte(value);
      }
    });

    lk_FromTypes.put(Character.class, new Func<Object, byte[]>()
    {
      @Override
      public byte[] convert(Object value) throws IOException
      {
        return FromChar(value);
      }
    });

    lk_FromTypes.put(Short.class, new Func<Object, byte[]>()
    {
      @Override
      public byte[] convert(Object value) throws IOException
      {
        return FromInt16(value);
      }
    });

    lk_FromTypes.put(Integer.class, new Func<Object, byte[]>()
    {
      @Override
      public byte[] convert(Object value) throws IOException
      {
        return FromInt32(value);
      }
    });

    lk_FromTypes.put(Long.class, new Func<Object, byte[]>()
    {
      @Override
      public byte[] convert(Object value) throws IOException
      {
        return FromInt64(value);
      }
    });

    lk_FromTypes.put(String.class, new Func<Object, byte[]>()
    {
      @Override
      public byte[] convert(Object value) throws IOException
      {
        return FromString(value);
      }
    });

    lk_FromTypes.put(DateTime.class, new Func<Object, byte[]>()
    {
      @Override
      public byte[] convert(Object value) throws IOException
      {
        return FromDateTime(value);
      }
    });

    lk_FromTypes.put(Duration.class, new Func<Object, byte[]>()
    {
      @Override
      public byte[] convert(Object value) throws IOException
      {
        return FromTimeSpan(value);
      }
    });

    lk_FromTypes.put(Float.class, new Func<Object, byte[]>()
    {
      @Override
      public byte[] convert(Object value) throws IOException
      {
        return FromSingle(value);
      }
    });

    lk_FromTypes.put(Double.class, new Func<Object, byte[]>()
    {
      @Override
      public byte[] convert(Object value) throws IOException
      {
        return FromDouble(value);
      }
    });

    lk_FromTypes.put(Boolean[].class, new Func<Object, byte[]>()
    {
      @Override
      public byte[] convert(Object value) throws IOException
      {
        return FromBooleanArray(value);
      }
    });

    lk_FromTypes.put(Byte[].class, new Func<Object, byte[]>()
    {
      @Override
      public byte[] convert(Object value) throws IOException
      {
        return FromByteArray(value);
      }
    });

    lk_FromTypes.put(Character[].class, new Func<Object, byte[]>()
    {
      @Override
      public byte[] convert(Object value) throws IOException
      {
        return FromCharArray(value);
      }
    });

    lk_FromTypes.put(Short[].class, new Func<Object, byte[]>()
    {
      @Override
      public byte[] convert(Object value) throws IOException
      {
        return FromInt16Array(value);
      }
    });

    lk_FromTypes.put(Integer[].class, new Func<Object, byte[]>()
    {
      @Override
      public byte[] convert(Object value) throws IOException
      {
        return FromInt32Array(value);
      }
    });

    lk_FromTypes.put(Long[].class, new Func<Object, byte[]>()
    {
      @Override
      public byte[] convert(Object value) throws IOException
      {
        return FromInt64Array(value);
      }
    });

    lk_FromTypes.put(Float[].class, new Func<Object, byte[]>()
    {
      @Override
      public byte[] convert(Object value) throws IOException
      {
        return FromSingleArray(value);
      }
    });

    lk_FromTypes.put(Double[].class, new Func<Object, byte[]>()
    {
      @Override
      public byte[] convert(Object value) throws IOException
      {
        return FromDoubleArray(value);
      }
    });

    mk_ToTypes = lk_ToTypes;
    mk_FromTypes = lk_FromTypes;
  }

  // ------------------------------------------------------------------------------------------


  protected void Serialize(OutputStream ak_Stream, Object ak_graph)
    throws IOException
  {
    ObjectOutputStream lk_objStream;

    // The constructor writes the object serialization header at once, so the output starts with it
    // even when ak_graph is null.
    lk_objStream = new ObjectOutputStream(ak_Stream);

    try
    {
      lk_objStream.writeObject(ak_graph);
    }

    finally
    {
      // Closing flushes the object stream's internal buffer and also closes ak_Stream; closing a
      // ByteArrayOutputStream has no effect, so Serialize(Object) can still read its contents.
      lk_objStream.close();
    }
  }


  /**
   * Reads one object from ak_Stream and closes it; the constructor reads the stream header first
   * and throws StreamCorruptedException when it does not match.
   */
  protected Object Deserialize(InputStream ak_Stream)
    throws StreamCorruptedException, IOException, ClassNotFoundException
  {
    ObjectInputStream lk_objStream;

    lk_objStream = new ObjectInputStream(ak_Stream);

    try
    {
      // readObject resolves classes by name, so ClassNotFoundException arises when the bytes name
      // a class not on the classpath; the finally block still closes the stream.
      return lk_objStream.readObject();
    }

    finally
    {
      lk_objStream.close();
    }
  }


  /**
   * Produces the complete object-serialization bytes for ak_Value, header included, by writing
   * into an in-memory buffer.
   */
  public byte[] Serialize(Object ak_Value)
    throws IOException
  {
    ByteArrayOutputStream lk_Stream;

    lk_Stream = new ByteArrayOutputStream();
    Serialize(lk_Stream, ak_Value);

    return lk_Stream.toByteArray();
  }


  /**
   * Inverse of Serialize(Object): reads the first object in ak_Data; trailing bytes after that
   * object are not checked.
   */
  public Object Deserialize(byte[] ak_Data)
    throws StreamCorruptedException, IOException, ClassNotFoundException
  {
    ByteArrayInputStream lk_Stream;

    lk_Stream = new ByteArrayInputStream(ak_Data);

    return Deserialize(lk_Stream);
  }


  /**
   * Encodes ak_Value after checking that it is an instance of ak_ValueType; a null ak_Value throws
   * NullPointerException at getClass.
   */
  public byte[] Serialize(Class<?> ak_ValueType, Object ak_Value)
    throws IOException
  {
    Class<? extends Object> lk_ValueType;
    Func<Object, byte[]> lk_FromType;

    lk_ValueType = ak_Value.getClass();

    // isAssignableFrom is also true for the same class, so together the two tests accept the exact
    // type, any subclass and any implementing class.
    if (lk_ValueType == ak_ValueType || ak_ValueType.isAssignableFrom(lk_ValueType))
    {
      // The table is chosen by the declared type, not the runtime class: Serialize(Object.class,
      // 5) passes the check, finds no entry for Object.class and returns object-serialization
      // bytes, whereas Serialize(Integer.class, 5) returns the four bytes 00 00 00 05.
      lk_FromType = mk_FromTypes.get(ak_ValueType);

      return (lk_FromType != null ? lk_FromType.convert(ak_Value) : Serialize(ak_Value));
    }

    else
    {
      // Reached when ak_Value is not an instance of ak_ValueType, for example
      // Serialize(String.class, 5), or with a primitive token such as int.class, since a boxed
      // runtime class is never assignable to a primitive class.
      throw new IllegalArgumentException();
    }
  }


  /**
   * The bytes carry no type tag, so callers must pass the same class that was used to encode; a
   * table decoder reads any input as its own layout.
   */
  public Object Deserialize(Class<?> ak_ValueType, byte[] ak_Data)
    throws IOException, ClassNotFoundException
  {
    Func<byte[], Object> lk_ToType;
    Object lk_Value;
    Class<? extends Object> lk_ValueType;

    lk_ToType = mk_ToTypes.get(ak_ValueType);

    if (lk_ToType != null)
    {
      // Table decoders skip the type check because the key fixes the result type, e.g.
      // Integer.class always yields an Integer.
      lk_Value = lk_ToType.convert(ak_Data);
    }

    else
    {
      // Bytes from a table encoder are not in object-serialization format and typically fail here,
      // with StreamCorruptedException from the header check or EOFException when fewer than four
      // bytes are present.
      lk_Value = Deserialize(ak_Data);
      lk_ValueType = lk_Value.getClass();

      // Same instance test as in Serialize(Class, Object); an object of an unrelated type is
      // rejected even though it was read successfully.
      if (lk_ValueType != ak_ValueType && !ak_ValueType.isAssignableFrom(lk_ValueType))
      {
        throw new IllegalArgumentException();
      }
    }

    return lk_Value;
  }


  // ------------------------------------------------------------------------------------------


  private static Object ToBoolean(byte[] ak_Data) throws IOException
  {
    // Reads the first byte, and DataInputStream treats any non-zero byte as true; empty ak_Data
    // throws EOFException and bytes after the first are ignored.
    final ByteArrayInputStream lk_Stream;
    final DataInputStream lk_DataStream;

    lk_Stream = new ByteArrayInputStream(ak_Data);
    lk_DataStream = new DataInputStream(lk_Stream);

    try
    {
      return lk_DataStream.readBoolean();
    }

    finally
    {
      lk_DataStream.close();
    }
  }


  private static Object ToByte(byte[] ak_Data)
  {
    // Returns the first byte boxed; an empty array throws ArrayIndexOutOfBoundsException rather
    // than the EOFException the stream-based readers throw.
    return ak_Data[0];
  }


  private static Object ToChar(byte[] ak_Data) throws IOException
  {
    // Reads a big-endian UTF-16 code unit from the first two bytes, e.g. 00 41 gives 'A'; fewer
    // than two bytes throw EOFException.
    final ByteArrayInputStream lk_Stream;
    final DataInputStream lk_DataStream;

    lk_Stream = new ByteArrayInputStream(ak_Data);
    lk_DataStream = new DataInputStream(lk_Stream);

    try
    {
      return lk_DataStream.readChar();
    }

    finally
    {
      lk_DataStream.close();
    }
  }


  private static Object ToInt16(byte[] ak_Data) throws IOException
  {
    // Big-endian two's complement over two bytes: FF FE decodes to -2, and any further bytes are
    // ignored.
    final ByteArrayInputStream lk_Stream;
    final DataInputStream lk_DataStream;

    lk_Stream = new ByteArrayInputStream(ak_Data);
    lk_DataStream = new DataInputStream(lk_Stream);

    try
    {
      return lk_DataStream.readShort();
    }

    finally
    {
      lk_DataStream.close();
    }
  }


  private static Object ToInt32(byte[] ak_Data) throws IOException
  {
    // Big-endian: 00 00 01 02 decodes to 258 (1 × 256 + 2); fewer than four bytes throw
    // EOFException.
    final ByteArrayInputStream lk_Stream;
    final DataInputStream lk_DataStream;

    lk_Stream = new ByteArrayInputStream(ak_Data);
    lk_DataStream = new DataInputStream(lk_Stream);

    try
    {
      return lk_DataStream.readInt();
    }

    finally
    {
      lk_DataStream.close();
    }
  }


  private static Object ToInt64(byte[] ak_Data) throws IOException
  {
    // Eight big-endian bytes; ToDateTime and ToTimeSpan reuse this layout.
    final ByteArrayInputStream lk_Stream;
    final DataInputStream lk_DataStream;

    lk_Stream = new ByteArrayInputStream(ak_Data);
    lk_DataStream = new DataInputStream(lk_Stream);

    try
    {
      return lk_DataStream.readLong();
    }

    finally
    {
      lk_DataStream.close();
    }
  }


  private static Object ToSingle(byte[] ak_Data) throws IOException
  {
    // Four bytes read as IEEE 754 single-precision bits, the layout writeFloat produces in
    // FromSingle.
    final ByteArrayInputStream lk_Stream;
    final DataInputStream lk_DataStream;

    lk_Stream = new ByteArrayInputStream(ak_Data);
    lk_DataStream = new DataInputStream(lk_Stream);

    try
    {
      return lk_DataStream.readFloat();
    }

    finally
    {
      lk_DataStream.close();
    }
  }


  private static Object ToDouble(byte[] ak_Data) throws IOException
  {
    final ByteArrayInputStream lk_Stream;
    final DataInputStream lk_DataStream;

    lk_Stream = new ByteArrayInputStream(ak_Data);
    lk_DataStream = new DataInputStream(lk_Stream);

    try
    {
      return lk_DataStream.readDouble();
    }

    finally
    {
      lk_DataStream.close();
    }
  }


  private static Object ToString(byte[] ak_Data) throws IOException
  {
    // readUTF expects a two-byte big-endian length followed by that many bytes of modified UTF-8,
    // e.g. 00 02 68 69 decodes to "hi"; a length beyond the remaining data throws EOFException.
    final ByteArrayInputStream lk_Stream;
    final DataInputStream lk_DataStream;

    lk_Stream = new ByteArrayInputStream(ak_Data);
    lk_DataStream = new DataInputStream(lk_Stream);

    try
    {
      return lk_DataStream.readUTF();
    }

    finally
    {
      lk_DataStream.close();
    }
  }


  private static Object ToDateTime(byte[] ak_Data) throws IOException
  {
    final long lk_Value;

    // The eight bytes hold the instant in epoch milliseconds; the cast unboxes the Long that
    // ToInt64 returns.
    lk_Value = (Long)ToInt64(ak_Data);

    // DateTime(long) applies the default time zone and ISO chronology, so the zone of the encoded
    // DateTime is not restored; only the instant survives the round trip.
    return new DateTime(lk_Value);
  }


  private static Object ToTimeSpan(byte[] ak_Data) throws IOException
  {
    final long lk_Value;

    // Same eight-byte layout as ToDateTime, read as a length in milliseconds.
    lk_Value = (Long)ToInt64(ak_Data);

    return new Duration(lk_Value);
  }


  /**
   * Unlike the other stream-based array decoders, this one does not size its result from the byte
   * length: each byte is one element and reading continues until the data runs out.
   */
  private static Object ToBooleanArray(byte[] ak_Data) throws IOException
  {
    final ByteArrayInputStream lk_Stream;
    final DataInputStream lk_DataStream;

    lk_Stream = new ByteArrayInputStream(ak_Data);
    lk_DataStream = new DataInputStream(lk_Stream);

    try
    {
      final List<Boolean> lk_Values;

      // Capacity equals the byte count, which is exactly the element count since each boolean
      // takes one byte.
      lk_Values = new ArrayList<Boolean>(ak_Data.length);

      try
      {
        // The loop ends only by exception, when readBoolean throws EOFException with no byte left.
        while (true)
        {
          lk_Values.add(lk_DataStream.readBoolean());
        }
      }

      catch (IOException ignore)
      {
        // Catching IOException turns end of data into the normal return: the bytes 01 00 05 give
        // {true, false, true}, and empty ak_Data gives an empty array.
        return lk_Values.toArray(new Boolean[lk_Values.size()]);
      }
    }

    finally
    {
      lk_DataStream.close();
    }
  }


  private static Object ToByteArray(byte[] ak_Data)
  {
    final Byte[] lk_Values;

    // Plain boxing copy with no stream; lengths match one to one, and an empty input gives an
    // empty array.
    lk_Values = new Byte[ak_Data.length];

    for (int i = 0; i != lk_Values.length; ++i)
    {
      lk_Values[i] = ak_Data[i];
    }

    return lk_Values;
  }


  private static Object ToCharArray(byte[] ak_Data) throws IOException
  {
    final ByteArrayInputStream lk_Stream;
    final DataInputStream lk_DataStream;

    lk_Stream = new ByteArrayInputStream(ak_Data);
    lk_DataStream = new DataInputStream(lk_Stream);

    try
    {
      final Character[] lk_Values;

      // Each char takes two bytes, so the count is the length halved by the shift; 5 bytes give 2
      // chars and the odd trailing byte is never read.
      lk_Values = new Character[ak_Data.length >> 1];

      for (int i = 0; i != lk_Values.length; ++i)
      {
        lk_Values[i] = lk_DataStream.readChar();
      }

      return lk_Values;
    }

    finally
    {
      lk_DataStream.close();
    }
  }


  private static Object ToInt16Array(byte[] ak_Data) throws IOException
  {
    final ByteArrayInputStream lk_Stream;
    final DataInputStream lk_DataStream;

    lk_Stream = new ByteArrayInputStream(ak_Data);
    lk_DataStream = new DataInputStream(lk_Stream);

    try
    {
      final Short[] lk_Values;

      // Two bytes per short; a 7-byte input yields 3 values and the last byte is ignored.
      lk_Values = new Short[ak_Data.length >> 1];

      for (int i = 0; i != lk_Values.length; ++i)
      {
        lk_Values[i] = lk_DataStream.readShort();
      }

      return lk_Values;
    }

    finally
    {
      lk_DataStream.close();
    }
  }


  private static Object ToInt32Array(byte[] ak_Data) throws IOException
  {
    final ByteArrayInputStream lk_Stream;
    final DataInputStream lk_DataStream;

    lk_Stream = new ByteArrayInputStream(ak_Data);
    lk_DataStream = new DataInputStream(lk_Stream);

    try
    {
      final Integer[] lk_Values;

      // Four bytes per int: 10 bytes give 10 >> 2 = 2 values, leaving two bytes unread; because
      // the count is fixed before reading, the loop never reaches end of data.
      lk_Values = new Integer[ak_Data.length >> 2];

      for (int i = 0; i != lk_Values.length; ++i)
      {
        lk_Values[i] = lk_DataStream.readInt();
      }

      return lk_Values;
    }

    finally
    {
      lk_DataStream.close();
    }
  }


  private static Object ToInt64Array(byte[] ak_Data) throws IOException
  {
    final ByteArrayInputStream lk_Stream;
    final DataInputStream lk_DataStream;

    lk_Stream = new ByteArrayInputStream(ak_Data);
    lk_DataStream = new DataInputStream(lk_Stream);

    try
    {
      final Long[] lk_Values;

      // Shifting by 3 divides by the eight bytes of a long; 16 bytes give 2 values.
      lk_Values = new Long[ak_Data.length >> 3];

      for (int i = 0; i != lk_Values.length; ++i)
      {
        lk_Values[i] = lk_DataStream.readLong();
      }

      return lk_Values;
    }

    finally
    {
      lk_DataStream.close();
    }
  }


  private static Object ToSingleArray(byte[] ak_Data) throws IOException
  {
    final ByteArrayInputStream lk_Stream;
    final DataInputStream lk_DataStream;

    lk_Stream = new ByteArrayInputStream(ak_Data);
    lk_DataStream = new DataInputStream(lk_Stream);

    try
    {
      final Float[] lk_Values;

      // Four bytes per float, matching FromSingleArray, which writes each element with writeFloat.
      lk_Values = new Float[ak_Data.length >> 2];

      for (int i = 0; i != lk_Values.length; ++i)
      {
        lk_Values[i] = lk_DataStream.readFloat();
      }

      return lk_Values;
    }

    finally
    {
      lk_DataStream.close();
    }
  }


  private static Object ToDoubleArray(byte[] ak_Data) throws IOException
  {
    final ByteArrayInputStream lk_Stream;
    final DataInputStream lk_DataStream;

    lk_Stream = new ByteArrayInputStream(ak_Data);
    lk_DataStream = new DataInputStream(lk_Stream);

    try
    {
      final Double[] lk_Values;

      // Eight bytes per double; input shorter than 8 bytes yields an empty array rather than an
      // error.
      lk_Values = new Double[ak_Data.length >> 3];

      for (int i = 0; i != lk_Values.length; ++i)
      {
        lk_Values[i] = lk_DataStream.readDouble();
      }

      return lk_Values;
    }

    finally
    {
      lk_DataStream.close();
    }
  }


  // ------------------------------------------------------------------------------------------

  private static <T0> byte[] From(final T0 ak_Value, Action<T0, DataOutputStream> writer) throws IOException
  {
    // Shared encoder: writer fills a fresh DataOutputStream over an in-memory buffer, whose bytes
    // are returned; every From… method except FromByte and FromByteArray goes through here,
    // directly or via FromInt64.
    ByteArrayOutputStream lk_Stream;
    DataOutputStream lk_DataStream;

    lk_Stream = new ByteArrayOutputStream();
    lk_DataStream = new DataOutputStream(lk_Stream);

    try
    {
      writer.run(ak_Value, lk_DataStream);
    }

    finally
    {
      // Closing in finally flushes the DataOutputStream into the buffer; if writer throws, the
      // exception still propagates, so no partial array is returned.
      lk_DataStream.close();
    }

    // A no-op on ByteArrayOutputStream, since the close above already pushed every byte into it.
    lk_Stream.flush();

    return lk_Stream.toByteArray();
  }

  private static byte[] FromBoolean(final Object ak_Value) throws IOException
  {
    // The cast throws ClassCastException for a non-Boolean, and unboxing null throws
    // NullPointerException; writeBoolean emits 01 for true and 00 for false.
    return From((Boolean)ak_Value, new Action<Boolean, DataOutputStream>()
    {
      @Override
      public void run(Boolean value, DataOutputStream stream) throws IOException
      {
        stream.writeBoolean(value);
      }
    });
  }


  private static byte[] FromByte(Object ak_Value)
  {
    // One raw byte, matching ToByte; the cast unboxes, so a null value throws
    // NullPointerException.
    return new byte[] { (Byte)ak_Value};
  }


  private static byte[] FromChar(final Object ak_Value) throws IOException
  {
    // writeChar emits the two big-endian bytes of the UTF-16 code unit, 'A' becoming 00 41.
    return From((Character)ak_Value, new Action<Character, DataOutputStream>()
    {
      @Override
      public void run(Character value, DataOutputStream stream) throws IOException
      {
        stream.writeChar(value);
      }
    });
  }


  private static byte[] FromInt16(final Object ak_Value) throws IOException
  {
    return From((Short)ak_Value, new Action<Short, DataOutputStream>()
    {
      @Override
      public void run(Short value, DataOutputStream stream) throws IOException
      {
        stream.writeShort(value);
      }
    });
  }


  private static byte[] FromInt32(final Object ak_Value) throws IOException
  {
    // writeInt emits four big-endian bytes, 258 becoming 00 00 01 02, the layout ToInt32 expects.
    return From((Integer)ak_Value, new Action<Integer, DataOutputStream>()
    {
      @Override
      public void run(Integer value, DataOutputStream stream) throws IOException
      {
        stream.writeInt(value);
      }
    });
  }


  private static byte[] FromInt64(final Object ak_Value) throws IOException
  {
    // Also serves FromDateTime and FromTimeSpan, whose long argument is boxed to Long before this
    // cast.
    return From((Long)ak_Value, new Action<Long, DataOutputStream>()
    {
      @Override
      public void run(Long value, DataOutputStream stream) throws IOException
      {
        stream.writeLong(value);
      }
    });
  }


  private static byte[] FromSingle(final Object ak_Value) throws IOException
  {
    return From((Float)ak_Value, new Action<Float, DataOutputStream>()
    {
      @Override
      public void run(Float value, DataOutputStream stream) throws IOException
      {
        stream.writeFloat(value);
      }
    });
  }


  private static byte[] FromDouble(final Object ak_Value) throws IOException
  {
    return From((Double)ak_Value, new Action<Double, DataOutputStream>()
    {
      @Override
      public void run(Double value, DataOutputStream stream) throws IOException
      {
        stream.writeDouble(value);
      }
    });
  }


  private static byte[] FromString(final Object ak_Value) throws IOException
  {
    // writeUTF prefixes a two-byte length, so an encoded string over 65535 bytes throws
    // UTFDataFormatException; characters outside ASCII take two or three bytes each in modified
    // UTF-8.
    return From((String)ak_Value, new Action<String, DataOutputStream>()
    {
      @Override
      public void run(String value, DataOutputStream stream) throws IOException
      {
        stream.writeUTF(value);
      }
    });
  }


  private static byte[] FromDateTime(Object ak_Value) throws IOException
  {
    final long lk_Ticks;

    // getMillis gives the instant in milliseconds, so zone and chronology are dropped and only the
    // eight-byte instant is written.
    lk_Ticks = ((DateTime)ak_Value).getMillis();

    return FromInt64(lk_Ticks);
  }


  private static byte[] FromTimeSpan(Object ak_Value) throws IOException
  {
    final long lk_Ticks;

    // The duration's length in milliseconds, stored in the layout ToTimeSpan reads.
    lk_Ticks = ((Duration)ak_Value).getMillis();

    return FromInt64(lk_Ticks);
  }


  private static byte[] FromBooleanArray(Object ak_Value) throws IOException
  {
    // One byte per element with no length prefix; ToBooleanArray recovers the count from the total
    // length.
    return From((Boolean[])ak_Value, new Action<Boolean[], DataOutputStream>()
    {
      @Override
      public void run(Boolean[] values, DataOutputStream stream) throws IOException
      {
        // The enhanced for unboxes each element, so a null entry throws NullPointerException
        // partway through and no bytes are returned.
        for (boolean val : values)
        {
          stream.writeBoolean(val);
        }
      }
    });
  }


  private static byte[] FromByteArray(final Object ak_Value)
  {
    final Byte[] lk_Values;
    final byte[] lk_Data;

    // Copies without a stream; a null element throws NullPointerException when unboxed at the
    // assignment.
    lk_Values = (Byte[])ak_Value;
    lk_Data = new byte[lk_Values.length];

    for (int i = 0; i != lk_Data.length; ++i)
    {
      lk_Data[i] = lk_Values[i];
    }

    return lk_Data;
  }


  private static byte[] FromCharArray(Object ak_Value) throws IOException
  {
    return From((Character[])ak_Value, new Action<Character[], DataOutputStream>()
    {
      @Override
      public void run(Character[] values, DataOutputStream stream) throws IOException
      {
        // Two bytes per element and no count prefix; ToCharArray halves the byte length to get the
        // count back.
        for (char val : values)
        {
          stream.writeChar(val);
        }
      }
    });
  }


  private static byte[] FromInt16Array(Object ak_Value) throws IOException
  {
    return From((Short[])ak_Value, new Action<Short[], DataOutputStream>()
    {
      @Override
      public void run(Short[] values, DataOutputStream stream) throws IOException
      {
        // Same unboxing rule as the other array encoders: any null entry aborts the whole
        // encoding.
        for (short val : values)
        {
          stream.writeShort(val);
        }
      }
    });
  }


  private static byte[] FromInt32Array(final Object ak_Value) throws IOException
  {
    return From((Integer[])ak_Value, new Action<Integer[], DataOutputStream>()
    {
      @Override
      public void run(Integer[] values, DataOutputStream stream) throws IOException
      {
        // Four bytes per int, so three values give a 12-byte array, which ToInt32Array divides by
        // four to restore three elements.
        for (int val : values)
        {
          stream.writeInt(val);
        }
      }
    });
  }


  private static byte[] FromInt64Array(final Object ak_Value) throws IOException
  {
    return From((Long[])ak_Value, new Action<Long[], DataOutputStream>()
    {
      @Override
      public void run(Long[] values, DataOutputStream stream) throws IOException
      {
        // Eight bytes per long with no header; the decoded count depends only on the total length.
        for (long val : values)
        {
          stream.writeLong(val);
        }
      }
    });
  }


  private static byte[] FromSingleArray(final Object ak_Value) throws IOException
  {
    return From((Float[])ak_Value, new Action<Float[], DataOutputStream>()
    {
      @Override
      public void run(Float[] values, DataOutputStream stream) throws IOException
      {

        // writeFloat goes through floatToIntBits, which collapses every NaN to one canonical bit
        // pattern, so distinct NaN payloads do not survive the round trip.
        for (float val : values)
        {
          stream.writeFloat(val);
        }
      }
    });
  }


  private static byte[] FromDoubleArray(final Object ak_Value) throws IOException
  {
    return From((Double[])ak_Value, new Action<Double[], DataOutputStream>()
    {
      @Override
      public void run(Double[] values, DataOutputStream stream) throws IOException
      {
        for (double val : values)
        {
          // Eight IEEE 754 bytes per element; writeDouble likewise canonicalizes NaN through
          // doubleToLongBits.
          stream.writeDouble(val);
        }
      }
    });
  }
}

// ------------------------------------------------------------------------------------------
// End-Of-File
// ------------------------------------------------------------------------------------------

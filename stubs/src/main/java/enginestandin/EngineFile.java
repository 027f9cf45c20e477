/*
 * Stand-in for the record-manager engine (not the real engine): one engine file, kept on disk in
 * this stand-in's own plain format and in memory while it is open.
 */
package enginestandin;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class EngineFile
{
  private static final int MAGIC = 0x53464C31;  // "SFL1"

  /** A key segment: 0-based position, length, flags and data type. */
  static final class Segment
  {
    int position;
    int length;
    int flags;
    int type;
  }

  /** A record: its bytes and its usage count (1 after insert, +1 per update). */
  static final class Record
  {
    byte[] data;
    short usage;

    Record(byte[] data, short usage)
    {
      this.data = data;
      this.usage = usage;
    }

    Record copy()
    {
      return new Record(data.clone(), usage);
    }
  }

  final File path;
  int recordLength;
  int pageSize;
  int flags;                 // 1 = variable-length records
  List<Segment[]> keys = new ArrayList<>();
  String owner;              // null when the file has none
  int ownerOption;           // 0 owner needed for every access, 1 read-only access without it
  int nextAddress = 1;
  TreeMap<Integer, Record> records = new TreeMap<>();
  Map<Integer, Engine.Cursor> locks = new HashMap<>();   // Locked address to the cursor that holds it
  int openCount;

  private EngineFile(File path)
  {
    this.path = path;
  }

  boolean isVariable()
  {
    return (flags & 1) != 0;
  }

  /** Builds a file from a create / stat layout buffer. */
  static EngineFile create(File path, byte[] spec)
  {
    EngineFile f = new EngineFile(path);
    f.recordLength = Engine.getShort(spec, 0);
    f.pageSize = Engine.getShort(spec, 2);
    int keyCount = Engine.getShort(spec, 4);
    f.flags = Engine.getShort(spec, 10);
    int at = 16;
    for (int k = 0; k < keyCount; k++)
    {
      List<Segment> segs = new ArrayList<>();
      int segFlags;
      do
      {
        Segment s = new Segment();
        s.position = Engine.getShort(spec, at) - 1;
        s.length = Engine.getShort(spec, at + 2);
        segFlags = Engine.getShort(spec, at + 4);
        s.flags = segFlags;
        s.type = ((segFlags & 0x100) != 0) ? spec[at + 10] & 0xFF : 0;
        segs.add(s);
        at += 16;
      } while ((segFlags & 0x10) != 0);
      f.keys.add(segs.toArray(new Segment[0]));
    }
    return f;
  }

  /** Writes the stat layout; returns its length. */
  int stat(byte[] buf)
  {
    int segCount = 0;
    for (Segment[] k : keys)
      segCount += k.length;
    byte[] out = new byte[16 + 16 * segCount];
    Engine.putShort(out, 0, recordLength);
    Engine.putShort(out, 2, pageSize);
    Engine.putShort(out, 4, keys.size());
    Engine.putInt(out, 6, records.size());
    Engine.putShort(out, 10, flags);
    int at = 16;
    for (int k = 0; k < keys.size(); k++)
    {
      for (Segment s : keys.get(k))
      {
        Engine.putShort(out, at, s.position + 1);
        Engine.putShort(out, at + 2, s.length);
        Engine.putShort(out, at + 4, s.flags);
        out[at + 10] = (byte) s.type;
        out[at + 14] = (byte) k;
        at += 16;
      }
    }
    System.arraycopy(out, 0, buf, 0, Math.min(out.length, buf.length));
    return out.length;
  }

  static EngineFile load(File path) throws IOException
  {
    EngineFile f = new EngineFile(path);
    try (DataInputStream in = new DataInputStream(new FileInputStream(path)))
    {
      if (in.readInt() != MAGIC)
        throw new IOException("Not an engine file: " + path);
      f.recordLength = in.readInt();
      f.pageSize = in.readInt();
      f.flags = in.readInt();
      f.nextAddress = in.readInt();
      f.owner = in.readBoolean() ? in.readUTF() : null;
      f.ownerOption = in.readInt();
      int keyCount = in.readInt();
      for (int k = 0; k < keyCount; k++)
      {
        Segment[] segs = new Segment[in.readInt()];
        for (int i = 0; i < segs.length; i++)
        {
          segs[i] = new Segment();
          segs[i].position = in.readInt();
          segs[i].length = in.readInt();
          segs[i].flags = in.readInt();
          segs[i].type = in.readInt();
        }
        f.keys.add(segs);
      }
      int count = in.readInt();
      for (int i = 0; i < count; i++)
      {
        int address = in.readInt();
        short usage = in.readShort();
        byte[] data = new byte[in.readInt()];
        in.readFully(data);
        f.records.put(address, new Record(data, usage));
      }
    }
    return f;
  }

  void save()
  {
    try (DataOutputStream out = new DataOutputStream(new FileOutputStream(path)))
    {
      out.writeInt(MAGIC);
      out.writeInt(recordLength);
      out.writeInt(pageSize);
      out.writeInt(flags);
      out.writeInt(nextAddress);
      out.writeBoolean(owner != null);
      if (owner != null)
        out.writeUTF(owner);
      out.writeInt(ownerOption);
      out.writeInt(keys.size());
      for (Segment[] segs : keys)
      {
        out.writeInt(segs.length);
        for (Segment s : segs)
        {
          out.writeInt(s.position);
          out.writeInt(s.length);
          out.writeInt(s.flags);
          out.writeInt(s.type);
        }
      }
      out.writeInt(records.size());
      for (Map.Entry<Integer, Record> e : records.entrySet())
      {
        out.writeInt(e.getKey());
        out.writeShort(e.getValue().usage);
        out.writeInt(e.getValue().data.length);
        out.write(e.getValue().data);
      }
    }
    catch (IOException e)
    {
      throw new IllegalStateException("Cannot write " + path, e);
    }
  }

  /** Compares the key of a record with a key value, segment by segment. */
  int compareKey(int key, byte[] record, byte[] keyValue)
  {
    int at = 0;
    for (Segment s : keys.get(key))
    {
      int c = compare(s.type, record, s.position, keyValue, at, s.length, false);
      if (c != 0)
        return ((s.flags & 0x40) != 0) ? -c : c;
      at += s.length;
    }
    return 0;
  }

  /** Compares two records in the order of a key, then by address. */
  int compareRecords(int key, byte[] a, int addrA, byte[] b, int addrB)
  {
    int c = compareKey(key, a, keyOf(key, b));
    return (c != 0) ? c : Integer.compare(addrA, addrB);
  }

  byte[] keyOf(int key, byte[] record)
  {
    int len = 0;
    for (Segment s : keys.get(key))
      len += s.length;
    byte[] out = new byte[len];
    int at = 0;
    for (Segment s : keys.get(key))
    {
      System.arraycopy(record, s.position, out, at, Math.min(s.length, Math.max(0, record.length - s.position)));
      at += s.length;
    }
    return out;
  }

  /** Compares two values of a data type; strings may be compared without case. */
  static int compare(int type, byte[] a, int aoff, byte[] b, int boff, int len, boolean noCase)
  {
    switch (type)
    {
      case 1:   // integer
      case 15:  // autoincrement
      case 20:  // timestamp
        return Long.compare(signed(a, aoff, len), signed(b, boff, len));
      case 14:  // unsigned
        return Long.compareUnsigned(unsigned(a, aoff, len), unsigned(b, boff, len));
      case 2:   // float
        if (len == 4)
          return Float.compare(Float.intBitsToFloat((int) signed(a, aoff, 4)), Float.intBitsToFloat((int) signed(b, boff, 4)));
        return Double.compare(Double.longBitsToDouble(signed(a, aoff, 8)), Double.longBitsToDouble(signed(b, boff, 8)));
      case 3:   // date: day, month, year
        return Long.compare(((long) Engine.getShort(a, aoff + 2) << 16) | ((a[aoff + 1] & 0xFF) << 8) | (a[aoff] & 0xFF),
                            ((long) Engine.getShort(b, boff + 2) << 16) | ((b[boff + 1] & 0xFF) << 8) | (b[boff] & 0xFF));
      case 4:   // time: hundredths, second, minute, hour
        return Long.compare(unsigned(a, aoff, 4), unsigned(b, boff, 4));
      case 11:  // zstring
        len = Math.min(zlen(a, aoff, len), zlen(b, boff, len)) + 1;
        // fall through
      default:
        for (int i = 0; i < len; i++)
        {
          int x = (aoff + i < a.length) ? a[aoff + i] & 0xFF : 0;
          int y = (boff + i < b.length) ? b[boff + i] & 0xFF : 0;
          if (noCase)
          {
            x = Character.toUpperCase(x);
            y = Character.toUpperCase(y);
          }
          if (x != y)
            return Integer.compare(x, y);
        }
        return 0;
    }
  }

  private static int zlen(byte[] a, int off, int max)
  {
    int n = 0;
    while (n < max - 1 && off + n < a.length && a[off + n] != 0)
      n++;
    return n;
  }

  static long unsigned(byte[] a, int off, int len)
  {
    long v = 0;
    for (int i = len - 1; i >= 0; i--)
      v = (v << 8) | ((off + i < a.length) ? a[off + i] & 0xFF : 0);
    return v;
  }

  static long signed(byte[] a, int off, int len)
  {
    long v = unsigned(a, off, len);
    return (len >= 8) ? v : (v << (64 - 8 * len)) >> (64 - 8 * len);
  }

  /** Fills autoincrement segments that are 0 with the highest value + 1. */
  void autoIncrement(byte[] record)
  {
    for (Segment[] key : keys)
    {
      for (Segment s : key)
      {
        if (s.type != 15 || signed(record, s.position, s.length) != 0)
          continue;
        long max = 0;
        for (Record r : records.values())
          max = Math.max(max, signed(r.data, s.position, s.length));
        for (int i = 0; i < s.length; i++)
          record[s.position + i] = (byte) ((max + 1) >> (8 * i));
      }
    }
  }

  /** @return true if the record's value of a key that allows no duplicates is already held by another record */
  boolean duplicates(byte[] record, int exceptAddress)
  {
    for (int k = 0; k < keys.size(); k++)
    {
      if ((keys.get(k)[0].flags & 0x01) != 0)
        continue;
      byte[] value = keyOf(k, record);
      for (Map.Entry<Integer, Record> e : records.entrySet())
        if (e.getKey() != exceptAddress && compareKey(k, e.getValue().data, value) == 0)
          return true;
    }
    return false;
  }

  /** Keeps a fixed-length record at the record length; a variable one at least at it. */
  byte[] shape(byte[] data)
  {
    if (isVariable() && data.length >= recordLength)
      return data;
    return Arrays.copyOf(data, recordLength);
  }
}

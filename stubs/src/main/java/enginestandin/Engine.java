/*
 * Stand-in for the record-manager engine (not the real engine). It serves the engine's operation
 * entry point for the library's JNIBTRV: each call works on the caller's buffers and on engine
 * files kept on disk (EngineFile), with cursors, record locks and transactions per client ID.
 */
package enginestandin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Engine
{
  /** A position block's state: the open file, the key, the current record. */
  static final class Cursor
  {
    byte[] block;
    EngineFile file;
    String client;
    int keyNumber;
    int address;          // Current record, 0 when none
    byte[] image;         // The current record as it was read (kept after a delete, to move on from)
    short readUsage;      // Its usage count when it was read
    int keyAddress;       // Where gets in key order go on from: the current record, except after
    byte[] keyImage;      // a write sent with key -1, which leaves them where they were
    boolean readOnly;
    int singleLock;       // Address held by a single-record lock, 0 when none
  }

  /** What a transaction puts back on abort: a record as it was, or null where it was inserted. */
  private static final class Undo
  {
    EngineFile file;
    int address;
    EngineFile.Record before;
  }

  private static final Map<Integer, Cursor> cursors = new HashMap<>();
  private static final Map<String, EngineFile> files = new HashMap<>();
  private static final Map<String, List<Undo>> transactions = new HashMap<>();
  private static int nextHandle = 1;

  private Engine()
  {
  }

  /**
   * The operation entry point.
   * @param dataLength in: the data buffer bytes sent or room for the reply; out: the bytes returned
   * @return the engine status
   */
  public static synchronized int call(int operation, byte[] posBlock, byte[] data, int[] dataLength,
                                      byte[] key, int keyLength, int keyNumber, byte[] clientId)
  {
    int op = operation % 100;
    int bias = operation - op;    // Lock bias, or the transaction type
    String client = new String(clientId, StandardCharsets.ISO_8859_1);
    switch (op)
    {
      case 0:
        return open(posBlock, data, key, keyLength, keyNumber, client);
      case 14:
        return create(data, dataLength[0], zstring(key, 0, keyLength), keyNumber);
      case 19:
        if (transactions.containsKey(client))
          return 37;
        // The transaction type in the bias is not kept: both types only record undo entries here.
        // In the real engine, an exclusive transaction locks whole files against other clients,
        // while a concurrent one locks only what it touches.
        transactions.put(client, new ArrayList<>());
        return 0;
      case 20:
        return (transactions.remove(client) == null) ? 39 : 0;
      case 21:
        return abort(client) ? 0 : 39;
      case 28:
        reset(client);
        return 0;
      default:
        break;
    }
    Cursor c = cursorOf(posBlock);
    if (c == null)
      return 3;
    int status = operate(c, op, bias, data, dataLength, key, keyNumber);
    EngineFile.Record rec = c.file.records.get(c.address);
    if (rec != null)
      putShort(posBlock, 100, rec.usage);
    return status;
  }

  private static int operate(Cursor c, int op, int bias, byte[] data, int[] dataLength, byte[] key,
                             int keyNumber)
  {
    EngineFile f = c.file;
    switch (op)
    {
      case 1:
        close(c);
        return 0;
      case 2:
        return insert(c, data, dataLength, key, keyNumber);
      case 3:
      case 4:
        return change(c, op, data, dataLength[0], keyNumber);
      case 5: case 6: case 7: case 8: case 9: case 10: case 11: case 12: case 13:
        if (keyNumber < 0 || keyNumber >= f.keys.size())
          return 6;
        c.keyNumber = keyNumber;
        int address = byKey(c, op, key);
        if (address == 0)
          return (op == 5) ? 4 : 9;
        return found(c, address, bias, data, dataLength, key);
      case 15:
        int room = dataLength[0];
        int length = f.stat(data);
        dataLength[0] = Math.min(length, room);
        return (length > room) ? 22 : 0;
      case 22:
        if (!f.records.containsKey(c.address))
          return 8;
        putInt(data, 0, c.address);
        dataLength[0] = 4;
        return 0;
      case 23:
        if (keyNumber == -2)
          return getChunk(c, data, dataLength);
        if (!f.records.containsKey(getInt(data, 0)))
          return 43;
        if (keyNumber >= 0 && keyNumber < f.keys.size())
          c.keyNumber = keyNumber;
        return found(c, getInt(data, 0), bias, data, dataLength, key);
      case 24:
      case 33:
      case 34:
      case 35:
        return found(c, physical(c, op), bias, data, dataLength, null);
      case 27:
        unlock(c, keyNumber, data);
        return 0;
      case 29:
        if (f.owner != null)
          return 51;
        f.owner = zstring(data, 0, dataLength[0]);
        f.ownerOption = keyNumber;
        f.save();
        return 0;
      case 30:
        if (f.owner == null)
          return 51;
        f.owner = null;
        f.save();
        return 0;
      case 36:
      case 37:
      case 38:
      case 39:
        return extended(c, op, bias, data, dataLength);
      case 53:
        return updateChunk(c, data, dataLength[0], keyNumber);
      case 44:
      case 45:
        return percentage(c, op, bias, keyNumber, data, dataLength, key);
      default:
        return 1;
    }
  }

  private static Cursor cursorOf(byte[] posBlock)
  {
    Cursor c = cursors.get(getInt(posBlock, 0));
    return (c != null && c.block == posBlock) ? c : null;
  }

  private static int open(byte[] posBlock, byte[] data, byte[] key, int keyLength, int openMode, String client)
  {
    String name = zstring(key, 0, keyLength);
    File path;
    try
    {
      path = resolve(name);
    }
    catch (IOException e)
    {
      return 2;
    }
    if (path == null || !path.isFile())
      return 12;
    Cursor old = cursorOf(posBlock);
    if (old != null)
      close(old);
    EngineFile f;
    try
    {
      f = fileOf(path);
    }
    catch (IOException e)
    {
      return 2;
    }
    boolean readOnly = (openMode == -2);
    if (f.owner != null && !f.owner.equals(zstring(data, 0, data.length)))
    {
      if (f.ownerOption != 1)
        return 51;
      readOnly = true;
    }
    Cursor c = new Cursor();
    c.block = posBlock;
    c.file = f;
    c.client = client;
    c.readOnly = readOnly;
    c.keyNumber = (openMode >= 0 && openMode < f.keys.size()) ? openMode : 0;
    f.openCount++;
    int handle = nextHandle++;
    cursors.put(handle, c);
    putInt(posBlock, 0, handle);
    return 0;
  }

  /** A path, or a table URI btrv://host/db?table=NAME resolved through the database's FILE.DDF. */
  private static File resolve(String name) throws IOException
  {
    if (!name.startsWith("btrv://"))
      return new File(name);
    String rest = name.substring("btrv://".length());
    int q = rest.indexOf("?table=");
    int slash = rest.indexOf('/');
    if (q < 0 || slash < 0 || slash > q)
      return null;
    String host = rest.substring(0, slash);
    int at = host.indexOf('@');
    String dir = Registry.databaseDirectory(host.substring(at + 1), rest.substring(slash + 1, q));
    if (dir == null)
      return null;
    String table = rest.substring(q + "?table=".length()).split("&")[0];
    File ddf = new File(dir, "FILE.DDF");
    EngineFile dictionary = files.containsKey(ddf.getCanonicalPath()) ? files.get(ddf.getCanonicalPath())
                                                                      : EngineFile.load(ddf);
    for (EngineFile.Record r : dictionary.records.values())
    {
      if (new String(r.data, 2, 20, StandardCharsets.ISO_8859_1).trim().equalsIgnoreCase(table))
        return new File(dir, new String(r.data, 22, 64, StandardCharsets.ISO_8859_1).trim());
    }
    return null;
  }

  private static EngineFile fileOf(File path) throws IOException
  {
    String canonical = path.getCanonicalPath();
    EngineFile f = files.get(canonical);
    if (f == null)
    {
      f = EngineFile.load(path);
      files.put(canonical, f);
    }
    return f;
  }

  private static void close(Cursor c)
  {
    cursors.values().remove(c);
    c.file.locks.values().removeIf(holder -> holder == c);
    putInt(c.block, 0, 0);
    if (--c.file.openCount == 0)
      files.values().remove(c.file);
  }

  private static int create(byte[] data, int length, String name, int keyNumber)
  {
    File path = new File(name);
    if (keyNumber == -1 && path.exists())
      return 59;
    byte[] spec = new byte[Math.max(length, 16)];
    System.arraycopy(data, 0, spec, 0, Math.min(length, data.length));
    EngineFile.create(path, spec).save();
    return 0;
  }

  /** Aborts the client's transaction: puts back every record it changed, latest first. */
  private static boolean abort(String client)
  {
    List<Undo> undo = transactions.remove(client);
    if (undo == null)
      return false;
    List<EngineFile> touched = new ArrayList<>();
    for (int i = undo.size() - 1; i >= 0; i--)
    {
      Undo u = undo.get(i);
      if (u.before == null)
        u.file.records.remove(u.address);
      else
        u.file.records.put(u.address, u.before);
      if (!touched.contains(u.file))
        touched.add(u.file);
    }
    for (EngineFile f : touched)
      f.save();
    return true;
  }

  private static void reset(String client)
  {
    abort(client);
    for (Cursor c : new ArrayList<>(cursors.values()))
    {
      if (c.client.equals(client))
        close(c);
    }
  }

  /** Keeps what a transaction needs to put a record back. */
  private static void remember(Cursor c, int address, EngineFile.Record before)
  {
    List<Undo> undo = transactions.get(c.client);
    if (undo == null)
      return;
    Undo u = new Undo();
    u.file = c.file;
    u.address = address;
    u.before = (before == null) ? null : before.copy();
    undo.add(u);
  }

  private static int insert(Cursor c, byte[] data, int[] dataLength, byte[] key, int keyNumber)
  {
    EngineFile f = c.file;
    if (c.readOnly)
      return 46;
    byte[] rec = new byte[dataLength[0]];
    System.arraycopy(data, 0, rec, 0, dataLength[0]);
    rec = f.shape(rec);
    f.autoIncrement(rec);
    if (f.duplicates(rec, 0))
      return 5;
    int address = f.nextAddress++;
    EngineFile.Record r = new EngineFile.Record(rec, (short) 1);
    f.records.put(address, r);
    remember(c, address, null);
    f.save();
    if (keyNumber >= 0 && keyNumber < f.keys.size())
      c.keyNumber = keyNumber;
    written(c, address, r, keyNumber);
    System.arraycopy(rec, 0, data, 0, Math.min(rec.length, data.length));
    putKey(c, key);
    return 0;
  }

  /** @return the status that refuses a write of the current record, or 0 */
  private static int refusal(Cursor c, EngineFile.Record r)
  {
    if (r == null)
      return 8;
    if (c.readOnly)
      return 46;
    if (lockedByOther(c, c.address))
      return 84;
    return (r.usage != c.readUsage) ? 80 : 0;
  }

  /** Update (3) or delete (4) of the current record. */
  private static int change(Cursor c, int op, byte[] data, int length, int keyNumber)
  {
    EngineFile f = c.file;
    EngineFile.Record r = f.records.get(c.address);
    int refused = refusal(c, r);
    if (refused != 0)
      return refused;
    if (op == 4)
    {
      remember(c, c.address, r);
      f.records.remove(c.address);
      f.locks.remove(c.address);
      f.save();
      return 0;
    }
    byte[] rec = new byte[length];
    System.arraycopy(data, 0, rec, 0, length);
    rec = f.shape(rec);
    if (f.duplicates(rec, c.address))
      return 5;
    remember(c, c.address, r);
    r.data = rec;
    r.usage++;
    f.save();
    written(c, c.address, r, keyNumber);
    return 0;
  }

  /** Finds a record by key for operations 5 to 13; 0 when there is none. */
  private static int byKey(Cursor c, int op, byte[] key)
  {
    EngineFile f = c.file;
    int k = c.keyNumber;
    byte[] value = key;   // The key value, segment after segment
    boolean forward = (op == 5 || op == 6 || op == 8 || op == 9 || op == 12);
    int best = 0;
    byte[] bestData = null;
    for (Map.Entry<Integer, EngineFile.Record> e : f.records.entrySet())
    {
      byte[] d = e.getValue().data;
      int a = e.getKey();
      boolean ok;
      switch (op)
      {
        case 5: ok = f.compareKey(k, d, value) == 0; break;
        case 6: ok = c.keyImage != null && f.compareRecords(k, d, a, c.keyImage, c.keyAddress) > 0; break;
        case 7: ok = c.keyImage != null && f.compareRecords(k, d, a, c.keyImage, c.keyAddress) < 0; break;
        case 8: ok = f.compareKey(k, d, value) > 0; break;
        case 9: ok = f.compareKey(k, d, value) >= 0; break;
        case 10: ok = f.compareKey(k, d, value) < 0; break;
        case 11: ok = f.compareKey(k, d, value) <= 0; break;
        default: ok = true; break;
      }
      if (!ok)
        continue;
      if (bestData == null || (f.compareRecords(k, d, a, bestData, best) < 0) == forward)
      {
        best = a;
        bestData = d;
      }
    }
    return best;
  }

  /** Finds a record in physical order for the steps 24, 33, 34, 35; 0 when there is none. */
  private static int physical(Cursor c, int op)
  {
    Integer a;
    switch (op)
    {
      case 33: a = c.file.records.isEmpty() ? null : c.file.records.firstKey(); break;
      case 34: a = c.file.records.isEmpty() ? null : c.file.records.lastKey(); break;
      case 24: a = c.file.records.higherKey(c.address); break;
      default: a = c.file.records.lowerKey(c.address); break;
    }
    return (a == null) ? 0 : a;
  }

  /** Returns the record found at an address (0: none, status 9) with its lock. */
  private static int found(Cursor c, int address, int bias, byte[] data, int[] dataLength, byte[] key)
  {
    EngineFile.Record r = c.file.records.get(address);
    if (r == null)
      return 9;
    if (!lock(c, address, bias))
      return 84;
    position(c, address, r);
    if (key != null)
      putKey(c, key);
    int n = Math.min(r.data.length, Math.min(dataLength[0], data.length));
    System.arraycopy(r.data, 0, data, 0, n);
    dataLength[0] = n;
    return (n < r.data.length) ? 22 : 0;
  }

  private static void position(Cursor c, int address, EngineFile.Record r)
  {
    c.address = address;
    c.image = r.data.clone();
    c.readUsage = r.usage;
    c.keyAddress = address;
    c.keyImage = c.image;
  }

  /** Positions on a written record; a write sent with key -1 keeps the key-order position. */
  private static void written(Cursor c, int address, EngineFile.Record r, int keyNumber)
  {
    int keyAddress = c.keyAddress;
    byte[] keyImage = c.keyImage;
    position(c, address, r);
    if (keyNumber == -1)
    {
      c.keyAddress = keyAddress;
      c.keyImage = keyImage;
    }
  }

  private static void putKey(Cursor c, byte[] key)
  {
    if (c.keyNumber < c.file.keys.size())
    {
      byte[] k = c.file.keyOf(c.keyNumber, c.image);
      System.arraycopy(k, 0, key, 0, Math.min(k.length, key.length));
    }
  }

  private static boolean lockedByOther(Cursor c, int address)
  {
    Cursor holder = c.file.locks.get(address);
    return holder != null && !holder.client.equals(c.client);
  }

  /** Takes the lock that a bias asks for: 100/200 single record, 300/400 multiple records. */
  private static boolean lock(Cursor c, int address, int bias)
  {
    if (bias < 100 || bias > 400)
      return true;
    // The wait biases (100, 300) also fail at once with 84 here. The real engine waits until the
    // lock is freed.
    if (lockedByOther(c, address))
      return false;
    if (bias <= 200)
    {
      if (c.singleLock != 0 && c.singleLock != address && c.file.locks.get(c.singleLock) == c)
        c.file.locks.remove(c.singleLock);
      c.singleLock = address;
    }
    c.file.locks.put(address, c);
    return true;
  }

  private static void unlock(Cursor c, int keyNumber, byte[] data)
  {
    if (keyNumber == -1)
    {
      int address = getInt(data, 0);
      Cursor holder = c.file.locks.get(address);
      if (holder != null && holder.client.equals(c.client))
        c.file.locks.remove(address);
    }
    else if (keyNumber == -2)
    {
      c.file.locks.values().removeIf(holder -> holder.client.equals(c.client));
    }
    else if (c.singleLock != 0 && c.file.locks.get(c.singleLock) == c)
    {
      c.file.locks.remove(c.singleLock);
    }
    c.singleLock = 0;
  }

  /**
   * Extended get / step (36 next in key order, 37 previous, 38 next physical, 39 previous): the
   * descriptor in the data buffer names the filter terms, the record count and the fields to
   * extract; the reply is the count, then per record its length, address and bytes.
   */
  private static int extended(Cursor c, int op, int bias, byte[] data, int[] dataLength)
  {
    EngineFile f = c.file;
    boolean includeCurrent = getShort(data, 2) == 0x4355;   // "UC"
    int rejectMax = getShort(data, 4);
    int termCount = getShort(data, 6);
    int at = 8;
    int[][] terms = new int[termCount][];
    byte[][] constants = new byte[termCount][];
    for (int i = 0; i < termCount; i++)
    {
      int comp = data[at + 5] & 0xFF;
      terms[i] = new int[] {data[at] & 0xFF, getShort(data, at + 1), getShort(data, at + 3), comp, data[at + 6], 0};
      at += 7;
      if ((comp & 64) != 0)
      {
        terms[i][5] = getShort(data, at);
        at += 2;
      }
      else
      {
        constants[i] = new byte[terms[i][1]];
        System.arraycopy(data, at, constants[i], 0, terms[i][1]);
        at += terms[i][1];
      }
    }
    int wanted = getShort(data, at);
    int fieldCount = getShort(data, at + 2);
    at += 4;
    int[][] fields = new int[fieldCount][];
    for (int i = 0; i < fieldCount; i++, at += 4)
      fields[i] = new int[] {getShort(data, at), getShort(data, at + 2)};
    if (c.image == null)
      return 8;

    byte[] reply = new byte[dataLength[0]];
    int out = 2;
    int count = 0;
    int rejects = 0;
    int status = 0;
    int address = (includeCurrent && f.records.containsKey(c.address)) ? c.address : next(c, op);
    while (count < wanted)
    {
      if (address == 0)
      {
        status = 9;
        break;
      }
      EngineFile.Record r = f.records.get(address);
      if (matches(terms, constants, r.data))
      {
        int length = 0;
        for (int[] fd : fields)
          length += fd[0];
        if (fieldCount == 0)
          length = Math.min(r.data.length, f.recordLength);
        if (out + 6 + length > reply.length)
          break;
        if (!lock(c, address, bias))
        {
          status = 84;
          break;
        }
        putShort(reply, out, length);
        putInt(reply, out + 2, address);
        if (fieldCount == 0)
          System.arraycopy(r.data, 0, reply, out + 6, length);
        for (int i = 0, p = out + 6; i < fieldCount; p += fields[i][0], i++)
          System.arraycopy(r.data, fields[i][1], reply, p, Math.min(fields[i][0], Math.max(0, r.data.length - fields[i][1])));
        out += 6 + length;
        count++;
        position(c, address, r);
        if (out + 6 + length > reply.length)
          break;                 // The buffer is full
      }
      else
      {
        position(c, address, r);
        if (rejectMax > 0 && ++rejects >= rejectMax)
        {
          status = 60;
          break;
        }
      }
      if (count < wanted)
        address = next(c, op);
    }
    putShort(reply, 0, count);
    System.arraycopy(reply, 0, data, 0, out);
    dataLength[0] = out;
    return status;
  }

  /** The record after the current one in the order of an extended operation; 0 when none. */
  private static int next(Cursor c, int op)
  {
    if (op < 38 && c.keyNumber >= c.file.keys.size())
      op += 2;               // A get on a file without that key goes in physical order
    switch (op)
    {
      case 36: return byKey(c, 6, null);
      case 37: return byKey(c, 7, null);
      case 38: return physical(c, 24);
      default: return physical(c, 35);
    }
  }

  /** Evaluates filter terms from left to right; each term's link joins it to the next one. */
  private static boolean matches(int[][] terms, byte[][] constants, byte[] rec)
  {
    boolean result = true;
    int link = 1;
    for (int i = 0; i < terms.length; i++)
    {
      int[] t = terms[i];
      int comp = t[3];
      byte[] other = (constants[i] != null) ? constants[i] : rec;
      int otherOffset = (constants[i] != null) ? 0 : t[5];
      int c = EngineFile.compare(t[0], rec, t[2], other, otherOffset, t[1], (comp & 128) != 0);
      boolean ok;
      switch (comp & 7)
      {
        case 1: ok = c == 0; break;
        case 2: ok = c > 0; break;
        case 3: ok = c < 0; break;
        case 4: ok = c != 0; break;
        case 5: ok = c >= 0; break;
        default: ok = c <= 0; break;
      }
      result = (i == 0) ? ok : (link == 1) ? (result && ok) : (result || ok);
      link = t[4];
    }
    return result;
  }

  /**
   * Get by percentage (44: the place in the data buffer's first 4 bytes, in hundredths of a
   * percent) and find percentage (45: the place of the record whose address is there), in the
   * order of the key number, or physical order for -1 or a key the file does not have.
   */
  private static int percentage(Cursor c, int op, int bias, int keyNumber, byte[] data, int[] dataLength, byte[] key)
  {
    EngineFile f = c.file;
    List<Integer> order = new ArrayList<>(f.records.keySet());
    if (keyNumber >= 0 && keyNumber < f.keys.size())
    {
      c.keyNumber = keyNumber;
      order.sort((x, y) -> f.compareRecords(keyNumber, f.records.get(x).data, x, f.records.get(y).data, y));
    }
    if (order.isEmpty())
      return 9;
    int last = order.size() - 1;
    if (op == 44)
      return found(c, order.get((int) Math.round(last * Math.min(10000, Math.max(0, getInt(data, 0))) / 10000.0)),
                   bias, data, dataLength, key);
    int place = order.indexOf(getInt(data, 0));
    if (place < 0)
      return 43;
    putInt(data, 0, (last == 0) ? 0 : place * 10000 / last);
    dataLength[0] = 4;
    return 0;
  }

  /** Get chunk: record address at 0, chunk offset at 12, length at 16; the bytes come back at 0. */
  private static int getChunk(Cursor c, byte[] data, int[] dataLength)
  {
    int address = getInt(data, 0);
    int offset = getInt(data, 12);
    int length = getInt(data, 16);
    EngineFile.Record r = c.file.records.get(address);
    if (r == null)
      return 43;
    position(c, address, r);
    int n = Math.max(0, Math.min(length, Math.min(r.data.length - offset, data.length)));
    if (n > 0)
      System.arraycopy(r.data, offset, data, 0, n);
    dataLength[0] = n;
    return 0;
  }

  /** Update chunk: offset at 8, length at 12, the chunk bytes at the end of the data sent. */
  private static int updateChunk(Cursor c, byte[] data, int sent, int keyNumber)
  {
    EngineFile f = c.file;
    EngineFile.Record r = f.records.get(c.address);
    int refused = refusal(c, r);
    if (refused != 0)
      return refused;
    int offset = getInt(data, 8);
    int length = getInt(data, 12);
    remember(c, c.address, r);
    byte[] rec = r.data;
    if (offset + length > rec.length)
      rec = Arrays.copyOf(rec, offset + length);
    System.arraycopy(data, sent - length, rec, offset, length);
    r.data = rec;
    r.usage++;
    f.save();
    written(c, c.address, r, keyNumber);
    return 0;
  }

  static String zstring(byte[] b, int off, int max)
  {
    int n = 0;
    while (n < max && off + n < b.length && b[off + n] != 0)
      n++;
    return new String(b, off, n, StandardCharsets.ISO_8859_1);
  }

  static int getShort(byte[] b, int off)
  {
    return (b[off] & 0xFF) | ((b[off + 1] & 0xFF) << 8);
  }

  static int getInt(byte[] b, int off)
  {
    return (b[off] & 0xFF) | ((b[off + 1] & 0xFF) << 8) | ((b[off + 2] & 0xFF) << 16) | ((b[off + 3] & 0xFF) << 24);
  }

  static void putShort(byte[] b, int off, int v)
  {
    b[off] = (byte) v;
    b[off + 1] = (byte) (v >> 8);
  }

  static void putInt(byte[] b, int off, int v)
  {
    putShort(b, off, v);
    putShort(b, off + 2, v >> 16);
  }
}

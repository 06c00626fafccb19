/*
 * Holds one mesh point as an id plus x, y and z coordinates, and converts it to and from Hadoop's
 * binary Writable form and a hex string. Both forms use the same 32-byte layout: the id as an
 * 8-byte long, then x, y and z as 8-byte doubles. Ordering, equality and hashing look at the id
 * alone, so points with the same id but different coordinates count as equal.
 */
package mimevan;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.classification.InterfaceAudience;
import org.apache.hadoop.classification.InterfaceStability;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.WritableComparable;

/**
 * A class to store a single point of the Mesh geometry.
 */
@InterfaceAudience.Public
@InterfaceStability.Stable
public class MR_MeshPoint implements WritableComparable<MR_MeshPoint> {

  long _id;
  double _x, _y, _z;

  public MR_MeshPoint() {
    // A point built this way has id -1 and all coordinates -1.0 until set or readFields fills it.
    _id = -1;
    _x = _y = _z = -1.0;
  }

  public MR_MeshPoint(long id, double x, double y, double z) {
    _id = id;
    _x = x;
    _y = y;
    _z = z;

  }

  /**
   * Reads c[0] to c[2] only, so c needs at least three elements and any extra ones are ignored.
   */
  public MR_MeshPoint(long id, double[] c) {
    _id = id;
    _x = c[0];
    _y = c[1];
    _z = c[2];

  }

  public void set(long id, double x, double y, double z) {
    _id = id;
    _x = x;
    _y = y;
    _z = z;
  }

  public void set(long id, double[] c) {
    _id = id;
    _x = c[0];
    _y = c[1];
    _z = c[2];
  }

  public boolean fromString(String str) {
    byte[] data = MimeVan.fromHexString(str);
    // Each value is read at a fixed offset (0, 8, 16 and 24), matching the order toString writes
    // them in.
    long id = Bytes.toLong(data, 0);
    double x = Bytes.toDouble(data, 8);
    double y = Bytes.toDouble(data, 16);
    double z = Bytes.toDouble(data, 24);

    set(id, x, y, z);
    return true;
  }

  public String toString() {
    return MimeVan.toHexString(Bytes.toBytes(_id))
            + MimeVan.toHexString(Bytes.toBytes(_x))
            + MimeVan.toHexString(Bytes.toBytes(_y))
            + MimeVan.toHexString(Bytes.toBytes(_z));
  }

  public void write(DataOutput out) throws IOException {
    // The field order here must match readFields exactly, or every value after a mismatch is read
    // from the wrong bytes.
    out.writeLong(_id);
    out.writeDouble(_x);
    out.writeDouble(_y);
    out.writeDouble(_z);
  }

  public void readFields(DataInput in) throws IOException {
    long id = in.readLong();
    double x = in.readDouble();
    double y = in.readDouble();
    double z = in.readDouble();
    set(id, x, y, z);
  }

  /**
   * We assume that the geometry id is unique in the mesh. So this should only
   * compare the id.
   */
  public int compareTo(MR_MeshPoint mv) {
    // Long.compare gives the sign without the overflow that subtracting two long ids could cause.
    return Long.compare(_id, mv._id);
  }

  @Override
  public int hashCode() {
    long hash = 2965891L * _id + 66600049L;
    // XORs the high and low 32 bits of the 64-bit value into one int, the same folding
    // Long.hashCode uses.
    return (int) (hash & 0xFFFFFFFFL) ^ (int) ((hash >> 32) & 0xFFFFFFFFL);
  }

  /**
   * We assume that the geometry id is unique in the mesh. So this should only
   * compare the id.
   */
  @Override
  public boolean equals(Object obj) {
    boolean ret = false;
    if (obj instanceof MR_MeshPoint) {
      MR_MeshPoint mv = (MR_MeshPoint) obj;
      if (_id == mv._id) {
        ret = true;
      }
    }
    return ret;
  }
}

/*
 * Feeds single HBase cells to the mapper's vertex parser. A well-formed cell has a qualifier of a
 * prefix, a '_', then the node id as an 8-byte long, and a value of three 8-byte doubles, and
 * yields a point; a malformed one yields null.
 */
package mimevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.Test;

public class MimeVanMapperTest {

    /**
     * 24 bytes holding x=1.0, y=2.0, z=3.0 as big-endian doubles.
     */
    static final byte[] XYZ = Bytes.add( Bytes.toBytes( 1.0 ), Bytes.toBytes( 2.0 ), Bytes.toBytes( 3.0 ) );

    static MR_MeshPoint vertex( byte[] qualifier ) {
	return vertex( qualifier, XYZ );
    }

    static MR_MeshPoint vertex( byte[] qualifier, byte[] value ) {
	// Row and family stay fixed; only qualifier and value vary between the cases.
	return new MimeVanMapper().getMeshVertexFromCell(
	    new KeyValue( Bytes.toBytes( "row" ), Bytes.toBytes( "M" ), qualifier, value ) );
    }

    static void assertVertex( long id, MR_MeshPoint point ) {
	assertEquals( id, point._id );
	assertEquals( 1.0, point._x, 0 );
	assertEquals( 2.0, point._y, 0 );
	assertEquals( 3.0, point._z, 0 );
    }

    @Test
    public void readsWellFormedCells() {
	assertVertex( 1104, vertex( Bytes.add( Bytes.toBytes( "c000003_" ), Bytes.toBytes( 1104L ) ) ) );
	// A prefix whose '_' is not at index 7: the id follows the first '_'.
	assertVertex( 42, vertex( Bytes.add( Bytes.toBytes( "c12_" ), Bytes.toBytes( 42L ) ) ) );
    }

    @Test
    public void rejectsMalformedCells() {
	// Nothing follows the '_', so there is no id.
	assertNull( vertex( Bytes.toBytes( "c000003_" ) ) );
	// The eighth character here is '0', so no '_' separates prefix from id.
	assertNull( vertex( Bytes.add( Bytes.toBytes( "c0000030" ), Bytes.toBytes( 1L ) ) ) );
	// An int id is 4 bytes, not the 8 a long needs.
	assertNull( vertex( Bytes.add( Bytes.toBytes( "c000003_" ), Bytes.toBytes( 1 ) ) ) );
	// A value with only two of the three coordinates.
	assertNull( vertex( Bytes.add( Bytes.toBytes( "c000003_" ), Bytes.toBytes( 1L ) ),
			    Bytes.add( Bytes.toBytes( 1.0 ), Bytes.toBytes( 2.0 ) ) ) );
    }
}

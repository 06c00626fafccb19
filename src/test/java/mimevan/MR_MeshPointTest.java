/*
 * Checks that a mesh point survives both its binary form (write then readFields through Hadoop's
 * in-memory buffers) and its text form (toString then fromString). It also checks that equals,
 * hashCode and compareTo depend on the id alone.
 */
package mimevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.apache.hadoop.io.DataInputBuffer;
import org.apache.hadoop.io.DataOutputBuffer;
import org.junit.Test;

public class MR_MeshPointTest {

    static void assertSamePoint( MR_MeshPoint expected, MR_MeshPoint actual ) {
	assertEquals( expected._id, actual._id );
	// A delta of 0 demands exact equality; 1.5, -0.25 and 3e10 are exact in binary, so any
	// rounding in either form fails here.
	assertEquals( expected._x, actual._x, 0 );
	assertEquals( expected._y, actual._y, 0 );
	assertEquals( expected._z, actual._z, 0 );
    }

    @Test
    public void roundTrips() throws Exception {
	MR_MeshPoint point = new MR_MeshPoint( -1104L, 1.5, -0.25, 3e10 );

	DataOutputBuffer out = new DataOutputBuffer();
	point.write( out );
	// 32 bytes matches a long id plus three doubles at 8 bytes each.
	assertEquals( 32, out.getLength() );
	DataInputBuffer in = new DataInputBuffer();
	in.reset( out.getData(), out.getLength() );
	MR_MeshPoint read = new MR_MeshPoint();
	read.readFields( in );
	assertSamePoint( point, read );

	MR_MeshPoint parsed = new MR_MeshPoint();
	assertTrue( parsed.fromString( point.toString() ) );
	assertSamePoint( point, parsed );
    }

    @Test
    public void equalityAndOrderUseTheIdAlone() {
	MR_MeshPoint a = new MR_MeshPoint( 7, 0, 0, 0 );
	MR_MeshPoint sameId = new MR_MeshPoint( 7, 1, 2, 3 );
	assertEquals( a, sameId );
	assertEquals( a.hashCode(), sameId.hashCode() );
	assertEquals( 0, a.compareTo( sameId ) );

	MR_MeshPoint larger = new MR_MeshPoint( 8, -5, -5, -5 );
	assertNotEquals( a, larger );
	assertTrue( a.compareTo( larger ) < 0 );
	// A negative id sorts below a positive one, so the order is signed.
	assertTrue( larger.compareTo( new MR_MeshPoint( -8, 9, 9, 9 ) ) > 0 );
    }
}

/*
 * Stand-in for the simulation that writes mesh tables into HBase: a small loader, run in source-file
 * mode with the project's classpath. Usage: LoadMesh hbase-site.xml mesh-file
 * Each line of the mesh file (blank lines and lines starting with '#' skipped) is one cell:
 *   table modelID meshType analysisName stepValue rowSuffix meshNumber nodeId x y z
 * where '-' stands for an empty analysis name or row suffix. The row key is
 * MimeVan.getCompleteStartRowkey(...) followed by the suffix, the qualifier "c%06d_" of the mesh
 * number followed by the node id as 8 bytes, and the value x, y, z as three 8-byte doubles. A table
 * that is missing is created with family M.
 */
import java.nio.file.Files;
import java.nio.file.Paths;

import mimevan.MimeVan;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;

public class LoadMesh {
    public static void main(String[] args) throws Exception {
	Configuration conf = HBaseConfiguration.create();
	conf.addResource( new Path( args[0] ) );
	int cells = 0;
	try ( Connection connection = ConnectionFactory.createConnection( conf );
	      Admin admin = connection.getAdmin() ) {
	    for ( String line : Files.readAllLines( Paths.get( args[1] ) ) ) {
		String[] f = line.trim().split( "\\s+" );
		if ( f[0].isEmpty() || f[0].startsWith( "#" ) )
		    continue;
		TableName tableName = TableName.valueOf( f[0] );
		if ( !admin.tableExists( tableName ) ) {
		    HTableDescriptor descriptor = new HTableDescriptor( tableName );
		    descriptor.addFamily( new HColumnDescriptor( "M" ) );
		    admin.createTable( descriptor );
		}
		String analysisName = f[3].equals( "-" ) ? "" : f[3];
		String rowSuffix = f[5].equals( "-" ) ? "" : f[5];
		byte[] row = Bytes.add( MimeVan.getCompleteStartRowkey( f[0], MimeVan.properModelID( f[0], f[1] ), f[2],
								       analysisName, Double.parseDouble( f[4] ) ).array(),
				       Bytes.toBytes( rowSuffix ) );
		byte[] qualifier = Bytes.add( Bytes.toBytes( String.format( "c%06d_", Integer.parseInt( f[6] ) ) ),
					      Bytes.toBytes( Long.parseLong( f[7] ) ) );
		byte[] value = Bytes.add( Bytes.toBytes( Double.parseDouble( f[8] ) ), Bytes.toBytes( Double.parseDouble( f[9] ) ),
					  Bytes.toBytes( Double.parseDouble( f[10] ) ) );
		try ( Table table = connection.getTable( tableName ) ) {
		    table.put( new Put( row ).addColumn( Bytes.toBytes( "M" ), qualifier, value ) );
		}
		cells++;
	    }
	}
	System.out.println( "LoadMesh: wrote " + cells + " cells" );
    }
}

/*
 * Starts a one-node HBase mini cluster once for the class and drives MimeVan.main end to end.
 * Argument errors run in a child JVM and are judged by exit code and output. Mesh runs call main
 * in this JVM and read its printed vertex count and the files it writes. Rows are written with the
 * program's own start-key builder, so each test can place vertices the scan must include or skip.
 * The last test checks the key and scanner builders directly.
 */
package mimevan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs MimeVan.main against an in-process HBase (ZooKeeper on 2181, so the fem preset reaches it
 * with HBase's defaults), then checks the row-key rules that its scans rest on.
 */
public class MimeVanTest {

    static final String MODEL = "a1b2c3d4e5f60718293a4b5c6d7e8f90";
    /**
     * Rows under this model share the table with MODEL's rows, and a run for MODEL must never
     * count them.
     */
    static final String OTHER_MODEL = "0f0e0d0c0b0a09080706050403020100";
    /**
     * The model the fem preset reads, placed in the preset's table by femPresetReadsItsModel.
     */
    static final String FEM_MODEL = "60069901000000006806990100000000";

    static HBaseTestingUtility hbase;
    static String siteFile;
    static Table meshes;

    @BeforeClass
    public static void startHBase() throws Exception {
	hbase = new HBaseTestingUtility();
	hbase.getConfiguration().setInt( "test.hbase.zookeeper.property.clientPort", 2181 );
	hbase.startMiniZKCluster();
	hbase.startMiniHBaseCluster( 1, 1 );
	// main takes the path of an hbase-site.xml as its first argument, so the mini cluster's live
	// configuration is written to a file it can load.
	File site = File.createTempFile( "hbase-site", ".xml" );
	site.deleteOnExit();
	try ( OutputStream out = new FileOutputStream( site ) ) {
	    hbase.getConfiguration().writeXml( out );
	}
	siteFile = site.getAbsolutePath();
	// This table is shared by the mesh tests. Their rows differ by model, type, analysis or step.
	// The missing-mesh test asks for mesh 7, which no test writes.
	meshes = hbase.createTable( TableName.valueOf( "Meshes" ), "M" );
    }

    @AfterClass
    public static void stopHBase() throws Exception {
	hbase.shutdownMiniCluster();
    }

    /** Puts one vertex in the program's layout: start row key plus suffix, "c%06d_" + node id, x y z. */
    static void put( Table table, String model, String type, String name, double step, String suffix,
		     int mesh, long node, double x, double y, double z ) throws Exception {
	// The suffix goes after the start key, and rowKeys shows such a key sorts inside the
	// start/stop range, so the program's scan reaches this row.
	byte[] row = Bytes.add( MimeVan.getCompleteStartRowkey( "", model.getBytes(), type, name, step ).array(),
			       Bytes.toBytes( suffix ) );
	byte[] qualifier = Bytes.add( Bytes.toBytes( String.format( "c%06d_", mesh ) ), Bytes.toBytes( node ) );
	table.put( new Put( row ).addColumn( Bytes.toBytes( "M" ), qualifier,
					     Bytes.add( Bytes.toBytes( x ), Bytes.toBytes( y ), Bytes.toBytes( z ) ) ) );
    }

    /** Runs main in this JVM and returns what it printed. */
    static String runMain( String... args ) throws Exception {
	PrintStream console = System.out;
	ByteArrayOutputStream printed = new ByteArrayOutputStream();
	System.setOut( new PrintStream( printed, true ) );
	try {
	    MimeVan.main( args );
	} finally {
	    // Restoring stdout in finally keeps later output on the console even when main throws.
	    System.setOut( console );
	}
	// Echoes the captured text so it still shows in the test log.
	console.print( printed );
	return printed.toString();
    }

    /** Runs main in a child JVM, where it may call System.exit, and checks its exit code and output. */
    static void assertChild( int exitCode, String expected, String... args ) throws Exception {
	List<String> command = new ArrayList<>( List.of(
	    Paths.get( System.getProperty( "java.home" ), "bin", "java" ).toString(),
	    "-cp", System.getProperty( "java.class.path" ), "mimevan.MimeVan" ) );
	command.addAll( List.of( args ) );
	Process child = new ProcessBuilder( command ).redirectErrorStream( true ).start();
	// All output is read before waitFor, so a child that fills the pipe cannot block forever.
	String output = new String( child.getInputStream().readAllBytes(), StandardCharsets.UTF_8 );
	// The child's output is the failure message, so a wrong exit code shows what it printed.
	assertEquals( output, exitCode, child.waitFor() );
	assertTrue( output, output.contains( expected ) );
    }

    @Test
    public void usageAndArgumentErrors() throws Exception {
	assertChild( 0, "Usage: MimeVan full_path_hbase_site.xml sessionID modelID tableName meshNumber static", "--help" );
	assertChild( 1, "Bad mesh number: one", siteFile, "s", MODEL, "Meshes", "one", "static" );
	// A dynamic run takes two more arguments, the analysis name and the step; a non-numeric step
	// exits with code 1.
	assertChild( 1, "Bad step value: x", siteFile, "s", MODEL, "Meshes", "1", "dynamic", "Load", "x" );
	// Three arguments fall short of the six a static run needs.
	assertChild( 1, "Wrong arguments", siteFile, "s", MODEL );
    }

    @Test
    public void femPresetReadsItsModel() throws Exception {
	Table fem = hbase.createTable( TableName.valueOf( "Simulations_Data_V4CIMNE" ), "M" );
	for ( long node = 1; node <= 3; node++ )
	    put( fem, FEM_MODEL, "static", "", 0, "", 1, node, node, 0, 0 );
	// The fem preset gets no site file, table or model, yet must find these three vertices.
	assertTrue( runMain( "fem" ).contains( "Number of mesh vertices = 3" ) );
    }

    @Test
    public void staticMeshWritesEachVertexOnce() throws Exception {
	Map<Long, double[]> points = new HashMap<>();
	points.put( 1L, new double[] { 0, 0, 0 } );
	points.put( 2L, new double[] { 1.5, 0, -2 } );
	points.put( 3L, new double[] { 0, 1, 0.25 } );
	put( meshes, MODEL, "static", "", 0, "_r1", 1, 1, 0, 0, 0 );
	put( meshes, MODEL, "static", "", 0, "_r1", 1, 2, 1.5, 0, -2 );
	put( meshes, MODEL, "static", "", 0, "_r1", 1, 3, 0, 1, 0.25 );
	// Node 3 appears again in a second row, and the output must still hold it once.
	put( meshes, MODEL, "static", "", 0, "_r2", 1, 3, 0, 1, 0.25 );
	// Mesh 2 and OTHER_MODEL's row below must be left out, so the expected count stays 3.
	put( meshes, MODEL, "static", "", 0, "_r2", 2, 9, 9, 9, 9 );
	put( meshes, OTHER_MODEL, "static", "", 0, "_r1", 1, 8, 8, 8, 8 );

	String printed = runMain( siteFile, "static1", MODEL, "Meshes", "1", "static" );
	// Every point is read back from part-r-00000 in the list_vertices_<session>_<model> directory.
	List<String> lines = Files.readAllLines( Paths.get( "list_vertices_static1_" + MODEL, "part-r-00000" ) );
	assertEquals( points.size(), lines.size() );
	for ( String line : lines ) {
	    MR_MeshPoint point = new MR_MeshPoint();
	    point.fromString( line );
	    // remove returns null for an id seen twice or never expected, and the array comparison
	    // then fails, so each id must appear exactly once.
	    assertArrayEquals( points.remove( point._id ), new double[] { point._x, point._y, point._z }, 0 );
	}
	assertTrue( printed.contains( "Number of mesh vertices = 3" ) );
    }

    @Test
    public void dynamicMeshReadsOnlyItsAnalysisAndStep() throws Exception {
	put( meshes, MODEL, "dynamic", "Load", 1, "_r1", 1, 1, 0, 0, 0 );
	put( meshes, MODEL, "dynamic", "Load", 2, "_r1", 1, 1, 0, 0, 0 );
	put( meshes, MODEL, "dynamic", "Load", 2, "_r2", 1, 2, 1, 0, 0 );
	put( meshes, MODEL, "dynamic", "Heat", 2, "_r1", 1, 3, 0, 1, 0 );
	// Of the four rows, only the two Load rows at step 2 match, giving nodes 1 and 2; the step-1
	// row and the Heat row are skipped.
	assertTrue( runMain( siteFile, "dynamic2", MODEL, "Meshes", "1", "dynamic", "Load", "2" )
		    .contains( "Number of mesh vertices = 2" ) );
    }

    @Test
    public void missingMeshWritesErrorFile() throws Exception {
	// No row holds mesh 7, so the run writes error.txt into its output directory.
	runMain( siteFile, "missing", MODEL, "Meshes", "7", "static" );
	String error = new String( Files.readAllBytes( Paths.get( "list_vertices_missing_" + MODEL, "error.txt" ) ) );
	assertTrue( error, error.contains( "No mesh found" ) );
    }

    static byte[] start( String type, String name, double step ) {
	return MimeVan.getCompleteStartRowkey( "T", MODEL.getBytes(), type, name, step ).array();
    }

    static byte[] stop( String type, String name, double step ) {
	return MimeVan.getCompleteStopRowkey( "T", MODEL.getBytes(), type, name, step ).array();
    }

    @Test
    public void rowKeys() {
	// For static, the name and step passed in leave no trace: eight zeros and sixteen zeros follow
	// the model.
	assertEquals( MODEL + "00000000" + "0000000000000000", Bytes.toString( start( "static", "abc", 1.0 ) ) );
	// For dynamic, the name follows an eight-digit field, and the key ends with the 16 hex digits
	// of the step's IEEE 754 bits; for 1.0 these are 3ff0000000000000.
	assertEquals( MODEL + "00000003" + "abc" + "3ff0000000000000", Bytes.toString( start( "dynamic", "abc", 1.0 ) ) );

	byte[] withSuffix = Bytes.add( start( "dynamic", "abc", 1.0 ), Bytes.toBytes( "_r9" ) );
	assertTrue( Bytes.compareTo( start( "dynamic", "abc", 1.0 ), withSuffix ) < 0 );
	assertTrue( Bytes.compareTo( withSuffix, stop( "dynamic", "abc", 1.0 ) ) < 0 );
	// The stop key of step 1.0 sorts no later than the start key of step 2.0, so a scan of one
	// step ends before the next step's rows.
	assertTrue( Bytes.compareTo( stop( "dynamic", "abc", 1.0 ), start( "dynamic", "abc", 2.0 ) ) <= 0 );

	// The unknown type "moving" yields null start and stop keys and a null scanner.
	assertNull( MimeVan.getCompleteStartRowkey( "T", MODEL.getBytes(), "moving", "", 0 ) );
	assertNull( MimeVan.getCompleteStopRowkey( "T", MODEL.getBytes(), "moving", "", 0 ) );
	assertNull( MimeVan.getMeshDataScanner( "T", MODEL.getBytes(), "moving", "", 0, 1, "c%06d_" ) );
    }
}
